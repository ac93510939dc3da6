/*
 * Shows one of five ad page variants, picked by an index that AppController's Taplytics manager
 * supplies. onCreate sets up the toolbar, sends a "view" analytics event naming the index, then
 * calls exactly one show method. Each show method inflates a layout into the same ViewStub and
 * fills the header, copy and image or ads from that manager's getters. It then attaches click
 * listeners that send a "click" event and open the configured URL in a browser with ACTION_VIEW.
 * Variants two to five share one layout and differ only in the getters and event text they use;
 * variant one has its own layout with two text ads that can be turned on or off.
 */
package me.ixdavio.iqtest;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import me.ixdavio.iqtest.helper.IQActivity;

public class NoThanks extends IQActivity
{
    /**
     * Tag for the debug log written at the end of onCreate.
     */
    private static final String LOGGING_TAG = NoThanks.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_thanks);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar was just installed as the support action bar, so this enables the up arrow
        // on that toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The index is read once and used both for the analytics text and for the dispatch, so an
        // index of 3 sends "ad page 3" and shows the third variation.
        int adPageIndex = AppController.getTaplyticsManager().getAdPageIndex();
        AppController.getAnalyticsManager().emitEventMessage("view", String.format("ad page %d", adPageIndex));
        // Case 2 shares its body with default, so an index of 0, 6 or any other value outside 1,
        // 3, 4 and 5 shows the second variation.
        switch (adPageIndex) {
            case 1:
                showAdPageFirstVariation();
                break;
            case 3:
                showAdPageThirdVariation();
                break;
            case 4:
                showAdPageFourthVariation();
                break;
            case 5:
                showAdPageFifthVariation();
                break;
            case 2:
            default:
                showAdPageSecondVariation();
        }
        Log.d(LOGGING_TAG, "Ad Page activity created [page=" + adPageIndex + "].");
    }

    /**
     * Each ad is shown or hidden on its own flag, so zero, one or both can appear on the page.
     */
    private void showAdPageFirstVariation() {
        // A ViewStub can be inflated only once, and each variation inflates it exactly once per
        // onCreate, because the switch calls only one show method.
        ViewStub stub = (ViewStub) findViewById(R.id.viewStub);
        stub.setLayoutResource(R.layout.content_no_thanks);
        stub.inflate();

        // set header
        String pageHeader = AppController.getTaplyticsManager().getAdPage1Header();
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(pageHeader);

        // show/hide "or" separator
        TextView orSeparator = (TextView) findViewById(R.id.or_separator);
        if (!AppController.getTaplyticsManager().isShowOrOnAdPage()) {
            // INVISIBLE keeps the separator's space, so the ads around it do not shift when it is
            // hidden.
            orSeparator.setVisibility(View.INVISIBLE);
        }

        // set copy for brain-supplement ad
        final TextView brainSupplementAd = (TextView) findViewById(R.id.brain_supplement_ad);
        if (AppController.getTaplyticsManager().isShowBrainSupplementAd()) {
            // The "tap here" phrase comes from string resources, but the ad copy comes from the
            // remote manager, so the two must match exactly for the underline to appear.
            String tapHereString = getBaseContext().getString(R.string.default_tap_here_underline_string);
            String brainSupplementAdCopy = AppController.getTaplyticsManager().getBrainSupplementAdCopy();
            SpannableString content = new SpannableString(brainSupplementAdCopy);
            // indexOf finds only the first match; for example, the copy "Smart pills! Tap here"
            // with the phrase "Tap here" gives index 13 and an underline over characters 13 to 21.
            // When the phrase is absent, indexOf returns -1 and the copy is shown without an
            // underline.
            int tapHereIndex = brainSupplementAdCopy.indexOf(tapHereString);
            if (tapHereIndex >= 0) {
                content.setSpan(new UnderlineSpan(), tapHereIndex, tapHereIndex + tapHereString.length(), 0);
            }
            brainSupplementAd.setText(content);

            // onClick for ad link
            brainSupplementAd.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The URL is read at click time, not at setup, so the current value from the
                    // manager is the one that opens.
                    AppController.getAnalyticsManager().emitEventMessage("click", "clicked brain supplement ad");
                    String clickUrl = AppController.getTaplyticsManager().getBrainSupplementClickUrl();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                    startActivity(browserIntent);
                }
            });
        }
        else // hide it
        {
            // A hidden ad gets no click listener. INVISIBLE keeps its space in the layout.
            brainSupplementAd.setVisibility(View.INVISIBLE);
        }

        // set copy for brain-training ad
        final TextView brainTrainingAd = (TextView) findViewById(R.id.brain_training_ad);
        // Same steps as the supplement ad, but with the training ad's copy, click URL and event
        // text.
        if (AppController.getTaplyticsManager().isShowBrainTrainingAd()) {
            String tapHereString = getBaseContext().getString(R.string.default_tap_here_underline_string);
            String brainTrainingAdCopy = AppController.getTaplyticsManager().getBrainTrainingAdCopy();
            SpannableString content = new SpannableString(brainTrainingAdCopy);
            int tapHereIndex = brainTrainingAdCopy.indexOf(tapHereString);
            if (tapHereIndex >= 0) {
                content.setSpan(new UnderlineSpan(), tapHereIndex, tapHereIndex + tapHereString.length(), 0);
            }
            brainTrainingAd.setText(content);

            // onClick for ad link
            brainTrainingAd.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AppController.getAnalyticsManager().emitEventMessage("click", "clicked brain training ad");
                    String clickUrl = AppController.getTaplyticsManager().getBrainTrainingClickUrl();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                    startActivity(browserIntent);
                }
            });
        }
        else // hide it
        {
            brainTrainingAd.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses the shared variable layout. The header, copy, image and click URL all come from the
     * page-2 getters.
     */
    private void showAdPageSecondVariation() {
        ViewStub stub = (ViewStub) findViewById(R.id.viewStub);
        stub.setLayoutResource(R.layout.content_variable_ad_page);
        stub.inflate();

        // set header
        String pageHeader = AppController.getTaplyticsManager().getAdPage2Header();
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(pageHeader);

        // set copy
        String adCopy = AppController.getTaplyticsManager().getAdPage2Copy();
        TextView adCopyTextView = (TextView) findViewById(R.id.variable_ad_copy);
        adCopyTextView.setText(adCopy);

        // set image
        final ImageView adImageView = (ImageView) findViewById(R.id.variable_ad_image);
        // The bitmap is taken as returned and set directly. CENTER_INSIDE scales it down to fit
        // the view without cropping, and never scales it up.
        Bitmap adImageBitmap = AppController.getTaplyticsManager().getAdDrawable(adImageView);
        adImageView.setImageBitmap(adImageBitmap);
        adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Only the image is clickable here; the copy text view gets no listener.
        adImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppController.getAnalyticsManager().emitEventMessage("click", "clicked on ad page 2");
                String clickUrl = AppController.getTaplyticsManager().getAdPage2Url();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Same steps as the second variation, using the page-3 getters and event text.
     */
    private void showAdPageThirdVariation() {
        ViewStub stub = (ViewStub) findViewById(R.id.viewStub);
        stub.setLayoutResource(R.layout.content_variable_ad_page);
        stub.inflate();

        // set header
        String pageHeader = AppController.getTaplyticsManager().getAdPage3Header();
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(pageHeader);

        // set copy
        String adCopy = AppController.getTaplyticsManager().getAdPage3Copy();
        TextView adCopyTextView = (TextView) findViewById(R.id.variable_ad_copy);
        adCopyTextView.setText(adCopy);

        // set image
        final ImageView adImageView = (ImageView) findViewById(R.id.variable_ad_image);
        Bitmap adImageBitmap = AppController.getTaplyticsManager().getAdDrawable(adImageView);
        adImageView.setImageBitmap(adImageBitmap);
        adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        adImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppController.getAnalyticsManager().emitEventMessage("click", "clicked on ad page 3");
                String clickUrl = AppController.getTaplyticsManager().getAdPage3Url();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Same steps as the second variation, using the page-4 getters and event text.
     */
    private void showAdPageFourthVariation() {
        ViewStub stub = (ViewStub) findViewById(R.id.viewStub);
        stub.setLayoutResource(R.layout.content_variable_ad_page);
        stub.inflate();

        // set header
        String pageHeader = AppController.getTaplyticsManager().getAdPage4Header();
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(pageHeader);

        // set copy
        String adCopy = AppController.getTaplyticsManager().getAdPage4Copy();
        TextView adCopyTextView = (TextView) findViewById(R.id.variable_ad_copy);
        adCopyTextView.setText(adCopy);

        // set image
        final ImageView adImageView = (ImageView) findViewById(R.id.variable_ad_image);
        Bitmap adImageBitmap = AppController.getTaplyticsManager().getAdDrawable(adImageView);
        adImageView.setImageBitmap(adImageBitmap);
        adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        adImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppController.getAnalyticsManager().emitEventMessage("click", "clicked on ad page 4");
                String clickUrl = AppController.getTaplyticsManager().getAdPage4Url();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Same steps as the second variation, using the page-5 getters and event text.
     */
    private void showAdPageFifthVariation() {
        ViewStub stub = (ViewStub) findViewById(R.id.viewStub);
        stub.setLayoutResource(R.layout.content_variable_ad_page);
        stub.inflate();

        // set header
        String pageHeader = AppController.getTaplyticsManager().getAdPage5Header();
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(pageHeader);

        // set copy
        String adCopy = AppController.getTaplyticsManager().getAdPage5Copy();
        TextView adCopyTextView = (TextView) findViewById(R.id.variable_ad_copy);
        adCopyTextView.setText(adCopy);

        // set image
        final ImageView adImageView = (ImageView) findViewById(R.id.variable_ad_image);
        Bitmap adImageBitmap = AppController.getTaplyticsManager().getAdDrawable(adImageView);
        adImageView.setImageBitmap(adImageBitmap);
        adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        adImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppController.getAnalyticsManager().emitEventMessage("click", "clicked on ad page 5");
                String clickUrl = AppController.getTaplyticsManager().getAdPage5Url();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                startActivity(browserIntent);
            }
        });
    }
}
