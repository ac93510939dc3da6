package me.ixdavio.iqtest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    @Test
    public void homeScreen() {
        System.out.println("idle at start: " + shadowOf(Looper.getMainLooper()).isIdle() + " " + AppController.getTaplyticsManager().getTaplyticsExperimentString() + " events=" + backend.BackendServer.get().getEvents().size());
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        TextView header = home.findViewById(R.id.logo_header);
        assertEquals(home.getString(R.string.default_logo_header_message_non_viral), header.getText().toString());
        home.findViewById(R.id.sign_up_tos_message).performClick();
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(home.getString(R.string.default_tos_web_url), browser.getDataString());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
