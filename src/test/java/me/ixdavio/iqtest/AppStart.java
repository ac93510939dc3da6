/*
 * Seeds two contacts, one without an email, and grants the contacts and SMS permissions. It then
 * resolves the launcher activity through the package manager and builds it through setup. After
 * draining the main looper it walks the window's view tree, printing each visible, non-empty text.
 * The output shows what a user would first see.
 */
package me.ixdavio.iqtest;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README): runs the app under Robolectric as a phone would, with the backend
 * replacement and the device stand-ins in place, launches the manifest's launcher activity and
 * prints the texts that it shows. Not a test: Surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registered under the Contacts authority, so the app's contacts queries resolve to this
        // provider.
        ContactsProviderStandIn contacts = Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        contacts.addContact("Amy Adams", "Adams, Amy", "555-0101", "amy@example.com");
        contacts.addContact("Bob Baker", "Baker, Bob", "555-0102", null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match; an empty list, meaning no launcher activity, throws
        // IndexOutOfBoundsException.
        ResolveInfo home = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // The class is loaded by the resolved name and checked with asSubclass; the launcher
        // intent is passed so the activity's getIntent() sees MAIN and LAUNCHER.
        Activity screen = Robolectric.buildActivity(Class.forName(home.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        // Runs the tasks posted during start-up, so texts set asynchronously are in place before
        // printing.
        shadowOf(Looper.getMainLooper()).idle();

        // Prints the simple name of the running application class's superclass, then the screen's
        // class name.
        System.out.println("Started " + app.getClass().getSuperclass().getSimpleName() + ", showing " + screen.getLocalClassName() + ":");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible or gone view hides its whole subtree, so visible children under it are
        // skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons extend TextView, so their labels are printed as well; children are visited
        // depth-first in order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
