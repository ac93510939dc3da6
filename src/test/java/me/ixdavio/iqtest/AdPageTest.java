/*
 * Robolectric tests of the NoThanks ad page, reached through PreInvitePage's "no thanks" button.
 * Each test sets a running Taplytics experiment with its variables and opens the page with
 * openAdPage. It then checks the title, the copy, the URLs that clicks send to the browser, and
 * the centre pixel of the ad image. Experiments are cleared after each test so one test's
 * variables do not carry into the next.
 */
package me.ixdavio.iqtest;

import static me.ixdavio.iqtest.AppTestSupport.launch;
import static me.ixdavio.iqtest.AppTestSupport.waitFor;
import static me.ixdavio.iqtest.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taplytics.sdk.Taplytics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdPageTest {

    @After
    public void stopExperiments() {
        // Running experiments are static state in Taplytics, so without this a later test would
        // see the earlier one's variables.
        Taplytics.clearRunningExperiments();
    }

    /** Waits for the ad image, then opens the ad page from PreInvitePage's "no thanks". */
    private static NoThanks openAdPage() throws Exception {
        // An ImageView holding the bundled ad drawable is the argument getAdDrawable needs.
        final ImageView sizer = new ImageView(RuntimeEnvironment.getApplication());
        sizer.setImageResource(R.drawable.lumosity);
        // Polls until an ad drawable can be had; a NullPointerException counts as not ready, the
        // same as a null result.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    return AppController.getTaplyticsManager().getAdDrawable(sizer) != null;
                } catch (NullPointerException notYetFetched) {
                    return false;
                }
            }
        });
        // The click only records a start intent under Robolectric; waitForStarted picks it up and
        // checks its class, and launch builds NoThanks from that intent.
        launch(PreInvitePage.class, null).findViewById(R.id.no_thanks_button).performClick();
        return launch(NoThanks.class, waitForStarted(NoThanks.class));
    }

    private static String title(NoThanks adPage) {
        return ((TextView) adPage.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static String clickAndGetUrl(View view) {
        view.performClick();
        // getNextStartedActivity pops the intent from Robolectric's queue, so each call after a
        // click sees that click's intent.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getDataString();
    }

    private static int adPixel(NoThanks adPage) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) adPage.findViewById(R.id.variable_ad_image)).getDrawable()).getBitmap();
        // Sampling the centre pixel tells which bitmap is shown without comparing whole images;
        // the tests expect a fixed colour for each image.
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    @Test
    public void firstVariationShowsBothAdsAndReportsTheExperiment() throws Exception {
        // ad_page_index 1 selects the variation with both text ads and the "or" separator.
        Taplytics.setRunningExperiment("ad page", "brain ads", java.util.Collections.<String, Object>singletonMap("ad_page_index", 1));
        NoThanks adPage = openAdPage();

        assertEquals(adPage.getString(R.string.default_ad_page_header_1), title(adPage));
        assertEquals(View.VISIBLE, adPage.findViewById(R.id.or_separator).getVisibility());
        TextView supplement = adPage.findViewById(R.id.brain_supplement_ad);
        Spanned copy = (Spanned) supplement.getText();
        // The copy must carry an underline span covering exactly "tap here"; with no span, [0]
        // throws ArrayIndexOutOfBoundsException.
        UnderlineSpan underline = copy.getSpans(0, copy.length(), UnderlineSpan.class)[0];
        assertEquals("tap here", copy.subSequence(copy.getSpanStart(underline), copy.getSpanEnd(underline)).toString());
        assertEquals(adPage.getString(R.string.default_brain_supplement_click_url), clickAndGetUrl(supplement));
        assertEquals(adPage.getString(R.string.default_brain_training_click_url), clickAndGetUrl(adPage.findViewById(R.id.brain_training_ad)));

        boolean reported = false;
        // "|=" keeps the result true once any event matches: the event "taplytics_experiment" with
        // message "experiment=variation&", here "ad page=brain ads&".
        for (Map<String, String> event : BackendServer.get().getEvents()) {
            reported |= event.get("event").equals("taplytics_experiment") && event.get("message").equals("ad page=brain ads&");
        }
        assertTrue(reported);
    }

    @Test
    public void thirdVariationShowsItsHeaderAndTheDownloadedAd() throws Exception {
        Map<String, Object> variables = new HashMap<String, Object>();
        variables.put("ad_page_index", 3);
        // Only the header variable is set, so the title takes "Think bigger" while the copy falls
        // back to default_ad_page_copy_3.
        variables.put("ad_page_header_3", "Think bigger");
        Taplytics.setRunningExperiment("ad page", "third", variables);
        NoThanks adPage = openAdPage();

        assertEquals("Think bigger", title(adPage));
        assertEquals(adPage.getString(R.string.default_ad_page_copy_3), ((TextView) adPage.findViewById(R.id.variable_ad_copy)).getText().toString());
        // Centre colour of the image served for this variation.
        assertEquals(Color.rgb(120, 60, 170), adPixel(adPage));
        assertEquals(adPage.getString(R.string.default_ad_page_url_3), clickAndGetUrl(adPage.findViewById(R.id.variable_ad_image)));
    }

    @Test
    public void adImageTheServerLacksFallsBackToLumosity() throws Exception {
        // The image URL points at a path the backend lacks and no ad_page_index is set. The page
        // shows header 2 and the centre colour of the bundled drawable instead of a downloaded
        // one.
        Taplytics.setRunningExperiment("ad image", "missing", java.util.Collections.<String, Object>singletonMap("ad_image_2_url",
                RuntimeEnvironment.getApplication().getString(R.string.api_url_base) + "/ads/missing.png"));
        NoThanks adPage = openAdPage();

        assertEquals(adPage.getString(R.string.default_ad_page_header_2), title(adPage));
        assertEquals(Color.rgb(245, 140, 30), adPixel(adPage));
    }
}
