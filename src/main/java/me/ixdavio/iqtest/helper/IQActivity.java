/*
 * Base activity that wraps each new base context with Calligraphy's context wrapper, so subclasses
 * get its font handling.
 */
package me.ixdavio.iqtest.helper;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class IQActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
