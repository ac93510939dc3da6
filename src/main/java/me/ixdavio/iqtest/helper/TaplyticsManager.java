/*
 * Holds the app's remotely tunable settings (quiz length, invite texts, score-page choices, ad
 * headers, copy, links and image URLs) and keeps them current from the Taplytics SDK. The
 * constructor first gives most fields a local default, taken from a resource string or a class
 * constant. It then registers one TaplyticsVar per setting, whose listener overwrites the matching
 * field when the SDK delivers a value, and finally starts the SDK. Once experiments load, the
 * running experiments are joined into a query-style string and reported through the AppController
 * analytics manager, and the ad image for the chosen ad page is downloaded on a background thread.
 * Callers read values through plain getters and see the defaults until the SDK has delivered.
 */
package me.ixdavio.iqtest.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.taplytics.sdk.Taplytics;
import com.taplytics.sdk.TaplyticsExperimentsLoadedListener;
import com.taplytics.sdk.TaplyticsRunningExperimentsListener;
import com.taplytics.sdk.TaplyticsVar;
import com.taplytics.sdk.TaplyticsVarListener;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import me.ixdavio.iqtest.AppController;
import me.ixdavio.iqtest.R;

/**
 * One instance owns all of this state. The SDK listeners and the image download thread write the
 * fields, and the getters read them, so a getter returns whatever was last assigned at the moment
 * it is called.
 */
public class TaplyticsManager {

    /**
     * Uses the simple class name, "TaplyticsManager", as the tag on every log line written here.
     */
    private static final String LOGGING_TAG = TaplyticsManager.class.getSimpleName();

    /**
     * Each boolean default is used twice: once as the initial field value in the constructor and
     * once as the fallback handed to the matching TaplyticsVar. Changing a constant here changes
     * both.
     */
    private static final boolean DEFAULT_LEVEL_0_SHOW_INVITE_MODAL = true;
    private static final boolean DEFAULT_LEVEL_1_SHOW_INVITE_MODAL = false;
    private static final boolean DEFAULT_LEVEL_1_SHOW_INVITER_MESSAGE = true;

    /**
     * Level 1 starts with the purchase option off, the reverse of the invite modal, which is on
     * for level 0.
     */
    private static final boolean DEFAULT_LEVEL_1_SHOW_PURCHASE_FLAG = false;

    /**
     * The ad defaults all start enabled, so the ad pieces show unless a delivered variable turns
     * them off.
     */
    private static final boolean DEFAULT_SHOW_AD_ON_SCORE_PAGE = true;
    private static final boolean DEFAULT_SHOW_BRAIN_SUPPLEMENT_AD = true;
    private static final boolean DEFAULT_SHOW_BRAIN_TRAINING_AD = true;
    private static final boolean DEFAULT_SHOW_OR_ON_AD_PAGE = true;

    /**
     * Backs the boxed Boolean TCPA fields below, which autoboxing fills from these primitive
     * constants.
     */
    private static final boolean DEFAULT_ENABLE_TCPA_PHASE_2_SCORE_PAGE_1 = true;
    private static final boolean DEFAULT_TCPA_PHASE_2_SHOW_PURCHASE_BUTTON = true;

    /**
     * Gathers one "key=value&" piece per running experiment. It starts empty so that a length of
     * zero means no experiment was reported.
     */
    private String _taplyticsExperiments = "";
    /**
     * The int settings below start from decimal text in string resources and are later replaced by
     * numeric SDK values.
     */
    private int _quizLength;
    private String _purchaseBundle;
    private String _smsInviteMessage;
    private String _webLandingPageMessage;
    /**
     * Stored as text, not as a boolean. It starts empty here, while the matching TaplyticsVar is
     * given a resource default, so the field holds that resource text only if a listener assigns
     * it.
     */
    private String _webLandingShowAvatar;
    private String _appInstallPageMessage;
    private String _viewDetailsDialogMessage;
    /**
     * The general score page index. The level 0 and level 1 indexes below are separate values with
     * their own variables.
     */
    private int _scorePage;
    private int _numInvitesRequired;
    private boolean _level0ShowInviteModal;
    private String _level0InviteModalMessage;
    private boolean _level1ShowInviteModal;
    private String _level1InviteModalMessage;
    private int _level0ScorePage;
    private int _level1ScorePage;
    private boolean _level1ShowPurchase;
    private boolean _level1ShowInviterMessage;

    /**
     * Score page ad text, paired with the flag that decides whether the ad shows at all.
     */
    private String _adTextOnScorePage;
    private boolean _showAdOnScorePage;

    private boolean _showBrainSupplementAd;
    private boolean _showBrainTrainingAd;
    private boolean _showOrOnAdPage;

    /**
     * Click targets and copy for the two ad kinds. Each has its own remote variable.
     */
    private String _brainSupplementClickUrl;
    private String _brainTrainingClickUrl;
    private String _brainSupplementAdCopy;
    private String _brainTrainingAdCopy;

    /**
     * Chooses which ad image URL fetchAdImage downloads. The values 2 to 5 pick the matching
     * numbered URL, and any other value falls back to a default resource URL.
     */
    private int _adPageIndex;
    /**
     * Only page 1 has a header alone. Pages 2 to 5 also carry copy, a page URL and an image URL.
     */
    private String _adPage1Header;
    private String _adPage2Header;
    private String _adPage3Header;
    private String _adPage4Header;
    private String _adPage5Header;

    private String _adPage2Copy;
    private String _adPage3Copy;
    private String _adPage4Copy;
    private String _adPage5Copy;

    private String _adPage2Url;
    private String _adPage3Url;
    private String _adPage4Url;
    private String _adPage5Url;

    private String _adImage2Url;
    private String _adImage3Url;
    private String _adImage4Url;
    private String _adImage5Url;
    /**
     * Stays null until the download thread in fetchAdImage assigns either the fetched image or the
     * bundled fallback.
     */
    private Bitmap _adBitmap;

    /**
     * Has no constructor default. It is assigned only by its variable listener, so it reads null
     * until that listener runs.
     */
    private String _scoreNeverSharedFunctionType;

    /**
     * The three lines that getScorePage1InviteButtonText joins with newlines.
     */
    private String _scorePage1InviteButtonLine1;
    private String _scorePage1InviteButtonLine2;
    private String _scorePage1InviteButtonLine3;

    private String _tcpaPhase2NoThanksButtonMessage;
    /**
     * Boxed Booleans, unboxed on return by isShowTcpaPhase2ScorePage and
     * isShowTcpaPhase2PurchaseButton.
     */
    private Boolean _tcpaPhase2ScorePage1Enable;
    private Boolean _tcpaPhase2ShowPurchaseButton;

    /**
     * Kept for resource lookups after construction: the default ad image URL and the fallback
     * drawable in fetchAdImage.
     */
    private Context _context;

    /**
     * Must be called with a usable Context, since every default is read from its resources before
     * any SDK work starts. Registering the variables and starting the SDK both happen inside this
     * constructor.
     */
    public TaplyticsManager(Context context) {
        this._context = context;

        this._purchaseBundle = _context.getString(R.string.default_purchase_iap);
        this._smsInviteMessage = _context.getString(R.string.default_sms_invite_text_string);
        // The web landing message defaults to empty, so generateInviteAttributes leaves out
        // "&landing=" until a non-empty value arrives.
        this._webLandingPageMessage = "";
        this._webLandingShowAvatar = "";
        this._appInstallPageMessage = _context.getString(R.string.default_app_install_page_text);
        this._viewDetailsDialogMessage = _context.getString(R.string.default_view_details_dialog_message);

        // Integer.valueOf needs each of these resources to hold plain decimal text such as "10".
        // Any other text throws NumberFormatException out of the constructor.
        this._quizLength = Integer.valueOf(_context.getString(R.string.default_quiz_length));
        this._numInvitesRequired = Integer.valueOf(_context.getString(R.string.default_num_sms_invites_required));
        this._scorePage = Integer.valueOf(_context.getString(R.string.default_score_page));

        // The level flags come from the class constants rather than resources, unlike the string
        // settings.
        this._level0ShowInviteModal = DEFAULT_LEVEL_0_SHOW_INVITE_MODAL;
        this._level1ShowInviteModal = DEFAULT_LEVEL_1_SHOW_INVITE_MODAL;

        this._level0InviteModalMessage = _context.getString(R.string.default_level_0_invite_modal_message);
        this._level1InviteModalMessage = _context.getString(R.string.default_level_1_invite_modal_message);

        this._level0ScorePage = Integer.valueOf(_context.getString(R.string.default_level_0_score_page));
        this._level1ScorePage = Integer.valueOf(_context.getString(R.string.default_level_1_score_page));

        this._level1ShowPurchase = DEFAULT_LEVEL_1_SHOW_PURCHASE_FLAG;
        this._level1ShowInviterMessage = DEFAULT_LEVEL_1_SHOW_INVITER_MESSAGE;

        this._adTextOnScorePage = _context.getString(R.string.default_ad_text_on_score_page);
        this._showAdOnScorePage = DEFAULT_SHOW_AD_ON_SCORE_PAGE;

        this._showBrainSupplementAd = DEFAULT_SHOW_BRAIN_SUPPLEMENT_AD;
        this._showBrainTrainingAd = DEFAULT_SHOW_BRAIN_TRAINING_AD;
        this._showOrOnAdPage = DEFAULT_SHOW_OR_ON_AD_PAGE;

        this._brainSupplementClickUrl = _context.getString(R.string.default_brain_supplement_click_url);
        this._brainTrainingClickUrl = _context.getString(R.string.default_brain_training_click_url);

        this._brainSupplementAdCopy = _context.getString(R.string.default_brain_supplement_ad_copy);
        this._brainTrainingAdCopy = _context.getString(R.string.default_brain_training_ad_copy);

        // The same parse rule applies: the default ad page index resource must be decimal text.
        this._adPageIndex = Integer.valueOf(_context.getString(R.string.default_ad_page_index));

        this._adPage1Header = _context.getString(R.string.default_ad_page_header_1);
        this._adPage2Header = _context.getString(R.string.default_ad_page_header_2);
        this._adPage3Header = _context.getString(R.string.default_ad_page_header_3);
        this._adPage4Header = _context.getString(R.string.default_ad_page_header_4);
        this._adPage5Header = _context.getString(R.string.default_ad_page_header_5);

        this._adPage2Copy = _context.getString(R.string.default_ad_page_copy_2);
        this._adPage3Copy = _context.getString(R.string.default_ad_page_copy_3);
        this._adPage4Copy = _context.getString(R.string.default_ad_page_copy_4);
        this._adPage5Copy = _context.getString(R.string.default_ad_page_copy_5);

        this._adPage2Url = _context.getString(R.string.default_ad_page_url_2);
        this._adPage3Url = _context.getString(R.string.default_ad_page_url_3);
        this._adPage4Url = _context.getString(R.string.default_ad_page_url_4);
        this._adPage5Url = _context.getString(R.string.default_ad_page_url_5);

        this._adImage2Url = _context.getString(R.string.default_ad_image_2_url);
        this._adImage3Url = _context.getString(R.string.default_ad_image_3_url);
        this._adImage4Url = _context.getString(R.string.default_ad_image_4_url);
        this._adImage5Url = _context.getString(R.string.default_ad_image_5_url);

        this._scorePage1InviteButtonLine1 = _context.getString(R.string.default_score_page_1_invite_button_line_1);
        this._scorePage1InviteButtonLine2 = _context.getString(R.string.default_score_page_1_invite_button_line_2);
        this._scorePage1InviteButtonLine3 = _context.getString(R.string.default_score_page_1_invite_button_line_3);

        // The TCPA no-thanks text reads a resource whose name lacks the "default_" prefix the
        // others use. It is still the starting value that the listener may replace.
        this._tcpaPhase2NoThanksButtonMessage = _context.getString(R.string.tcpa_no_thanks_invite_button_text);
        this._tcpaPhase2ScorePage1Enable = DEFAULT_ENABLE_TCPA_PHASE_2_SCORE_PAGE_1;
        this._tcpaPhase2ShowPurchaseButton = DEFAULT_TCPA_PHASE_2_SHOW_PURCHASE_BUTTON;

        // Each block below follows one pattern: a remote variable name, a default, and a listener
        // that logs the delivered value and stores it in one field. Number.intValue accepts any
        // numeric type the SDK delivers, so 12.0 becomes 12 and 12.9 is truncated to 12.
        new TaplyticsVar<Integer>(
                "quiz_question_length",
                Integer.valueOf(_context.getString(R.string.default_quiz_length)),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Quiz length loaded [value=" + value + "].");
                        // Read by getQuizLength and generateInviteAttributes, and reported in the
                        // analytics event after experiments load.
                        _quizLength = ((Number) value).intValue();
                    }
                }
        );

        new TaplyticsVar<Integer>(
                "sms_num_invites_quiz",
                Integer.valueOf(_context.getString(R.string.default_num_sms_invites_required)),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "SMS num invites loaded [value=" + value + "].");
                        // The cast needs a Number. A value of any other type would throw
                        // ClassCastException inside the listener and leave the field unchanged.
                        _numInvitesRequired = ((Number) value).intValue();
                    }
                }
        );

        new TaplyticsVar<String>(
                "iap_purchase_bundle_string",
                _context.getString(R.string.default_purchase_iap),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "IAP string loaded [value=" + value + "].");
                        // A String cast, so a non-string value would throw here and the previous
                        // bundle string would stay.
                        _purchaseBundle = (String) value;
                    }
                }
        );

        // This message is always appended last by generateInviteAttributes as the sms_text
        // attribute.
        new TaplyticsVar<String>(
                "sms_text_invite_message",
                _context.getString(R.string.default_sms_invite_text_string),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "SMS Invite string loaded [value=" + value + "].");
                        _smsInviteMessage = (String) value;
                    }
                }
        );

        // The empty default keeps the landing attribute out of the invite string unless a
        // non-empty value is delivered.
        new TaplyticsVar<String>(
                "web_landing_page_message",
                "",
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Web landing string loaded [value=" + value + "].");
                        _webLandingPageMessage = (String) value;
                    }
                }
        );

        // The default given to the SDK here is a resource, while the field itself started empty in
        // the constructor.
        new TaplyticsVar<String>(
                "web_landing_show_avatar",
                _context.getString(R.string.default_show_avatar_on_landing),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Web landing show avatar [value=" + value + "].");
                        _webLandingShowAvatar = (String) value;
                    }
                }
        );

        // Feeds the "&install=" attribute, which is added only when this text is non-empty.
        new TaplyticsVar<String>(
                "app_install_page_message",
                _context.getString(R.string.default_app_install_page_text),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "App install string loaded [value=" + value + "].");
                        _appInstallPageMessage = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "view_details_dialog_message",
                _context.getString(R.string.default_view_details_dialog_message),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "View details string loaded [value=" + value + "].");
                        _viewDetailsDialogMessage = (String) value;
                    }
                }
        );

        // A Number like the other int settings. Nothing here checks it against a range of valid
        // pages.
        new TaplyticsVar<Integer>(
                "score_page",
                Integer.valueOf(_context.getString(R.string.default_score_page)),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Score page index loaded [value=" + value + "].");
                        _scorePage = ((Number) value).intValue();
                    }
                }
        );

        // A Boolean cast, so the SDK must deliver a boolean for this variable.
        new TaplyticsVar<Boolean>(
                "level_0_show_invite_modal",
                DEFAULT_LEVEL_0_SHOW_INVITE_MODAL,
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Level 0 show invite modal [value=" + value + "].");
                        _level0ShowInviteModal = (Boolean) value;
                    }
                }
        );

        // The level 0 modal text is used together with the level 0 show flag above.
        new TaplyticsVar<String>(
                "level_0_invite_modal_message",
                _context.getString(R.string.default_level_0_invite_modal_message),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Level 0 invite modal message [value=" + value + "].");
                        _level0InviteModalMessage = (String) value;
                    }
                }
        );

        // Defaults to false, so the level 1 modal stays hidden unless this variable turns it on.
        new TaplyticsVar<Boolean>(
                "level_1_show_invite_modal",
                DEFAULT_LEVEL_1_SHOW_INVITE_MODAL,
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Level 1 show invite modal [value=" + value + "].");
                        _level1ShowInviteModal = (Boolean) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "level_1_invite_modal_message",
                _context.getString(R.string.default_level_1_invite_modal_message),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Level 1 invite modal message [value=" + value + "].");
                        _level1InviteModalMessage = (String) value;
                    }
                }
        );

        // The level 0 and level 1 score page indexes are parsed the same way as the general score
        // page.
        new TaplyticsVar<Integer>(
                "level_0_score_page",
                Integer.valueOf(_context.getString(R.string.default_level_0_score_page)),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Level 0 score page [value=" + value + "].");
                        _level0ScorePage = ((Number) value).intValue();
                    }
                }
        );

        new TaplyticsVar<Integer>(
                "level_1_score_page",
                Integer.valueOf(_context.getString(R.string.default_level_1_score_page)),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Level 1 score page [value=" + value + "].");
                        _level1ScorePage = ((Number) value).intValue();
                    }
                }
        );

        // Defaults to false through DEFAULT_LEVEL_1_SHOW_PURCHASE_FLAG.
        new TaplyticsVar<Boolean>(
                "level_1_show_purchase",
                DEFAULT_LEVEL_1_SHOW_PURCHASE_FLAG,
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Level 1 show purchase [value=" + value + "].");
                        _level1ShowPurchase = (Boolean) value;
                    }
                }
        );

        // Included as level1showinviter in the analytics event emitted after experiments load.
        new TaplyticsVar<Boolean>(
                "level_1_show_inviter_message",
                DEFAULT_LEVEL_1_SHOW_INVITER_MESSAGE,
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Level 1 show inviter message [value=" + value + "].");
                        _level1ShowInviterMessage = (Boolean) value;
                    }
                }
        );

        // The score page ad flag and the ad text below are separate variables, so either can
        // change without the other.
        new TaplyticsVar<Boolean>(
                "show_ad_on_score_page",
                DEFAULT_SHOW_AD_ON_SCORE_PAGE,
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Show ad on score page [value=" + value + "].");
                        _showAdOnScorePage = (Boolean) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "ad_text_on_score_page",
                _context.getString(R.string.default_ad_text_on_score_page),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad text on score page [value=" + value + "].");
                        _adTextOnScorePage = (String) value;
                    }
                }
        );

        // The two ad kinds have independent show flags, and the "or" flag below is a third
        // setting.
        new TaplyticsVar<Boolean>(
                "show_brain_supplement_ad",
                DEFAULT_SHOW_BRAIN_SUPPLEMENT_AD,
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Show brain supplement ad [value=" + value + "].");
                        _showBrainSupplementAd = (Boolean) value;
                    }
                }
        );

        new TaplyticsVar<Boolean>(
                "show_brain_training_ad",
                DEFAULT_SHOW_BRAIN_TRAINING_AD,
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Show brain training ad [value=" + value + "].");
                        _showBrainTrainingAd = (Boolean) value;
                    }
                }
        );

        new TaplyticsVar<Boolean>(
                "show_or_on_ad_page",
                DEFAULT_SHOW_OR_ON_AD_PAGE,
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Show or on ad page [value=" + value + "].");
                        _showOrOnAdPage = (Boolean) value;
                    }
                }
        );

        // The click URL variables carry an "android_" prefix, unlike the ad copy variables below.
        new TaplyticsVar<String>(
                "android_brain_supplement_click_url",
                _context.getString(R.string.default_brain_supplement_click_url),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Brain supplement click url [value=" + value + "].");
                        _brainSupplementClickUrl = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "android_brain_training_click_url",
                _context.getString(R.string.default_brain_training_click_url),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Brain training click url [value=" + value + "].");
                        _brainTrainingClickUrl = (String) value;
                    }
                }
        );

        // The remote variable name is used exactly as spelled here, and a value delivered under it
        // fills _brainSupplementAdCopy.
        new TaplyticsVar<String>(
                "brain_supplmenet_ad_copy",
                _context.getString(R.string.default_brain_supplement_ad_copy),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Brain supplement ad copy [value=" + value + "].");
                        _brainSupplementAdCopy = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "brain_training_ad_copy",
                _context.getString(R.string.default_brain_training_ad_copy),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Brain training ad copy [value=" + value + "].");
                        _brainTrainingAdCopy = (String) value;
                    }
                }
        );

        // The index stored here is read by fetchAdImage. That call runs only after the running
        // experiments callback, so a loaded value is normally in place by then.
        new TaplyticsVar<Integer>(
                "ad_page_index",
                Integer.valueOf(_context.getString(R.string.default_ad_page_index)),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad Page index [value=" + value + "].");
                        _adPageIndex = ((Number) value).intValue();
                    }
                }
        );

        // Only page 1's header has no matching copy, URL or image variable.
        new TaplyticsVar<String>(
                "ad_page_header_1",
                _context.getString(R.string.default_ad_page_header_1),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad page header 1 [value=" + value + "].");
                        _adPage1Header = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "ad_page_header_2",
                _context.getString(R.string.default_ad_page_header_2),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad page header 2 [value=" + value + "].");
                        _adPage2Header = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "ad_page_header_3",
                _context.getString(R.string.default_ad_page_header_3),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad page header 3 [value=" + value + "].");
                        _adPage3Header = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "ad_page_header_4",
                _context.getString(R.string.default_ad_page_header_4),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad page header 4 [value=" + value + "].");
                        _adPage4Header = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "ad_page_header_5",
                _context.getString(R.string.default_ad_page_header_5),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad page header 5 [value=" + value + "].");
                        _adPage5Header = (String) value;
                    }
                }
        );

        // Page copy exists only for pages 2 to 5, matching the header numbering above.
        new TaplyticsVar<String>(
                "ad_page_2_copy",
                _context.getString(R.string.default_ad_page_copy_2),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad page copy 2 [value=" + value + "].");
                        _adPage2Copy = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "ad_page_3_copy",
                _context.getString(R.string.default_ad_page_copy_3),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad page copy 3 [value=" + value + "].");
                        _adPage3Copy = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "ad_page_4_copy",
                _context.getString(R.string.default_ad_page_copy_4),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad page copy 4 [value=" + value + "].");
                        _adPage4Copy = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "ad_page_5_copy",
                _context.getString(R.string.default_ad_page_copy_5),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad page copy 5 [value=" + value + "].");
                        _adPage5Copy = (String) value;
                    }
                }
        );

        // The page URLs for pages 2 to 5 are exposed through their getters only and do not take
        // part in the image download.
        new TaplyticsVar<String>(
                "ad_page_2_url",
                _context.getString(R.string.default_ad_page_url_2),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad page url 2 [value=" + value + "].");
                        _adPage2Url = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "ad_page_3_url",
                _context.getString(R.string.default_ad_page_url_3),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad page url 3 [value=" + value + "].");
                        _adPage3Url = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "ad_page_4_url",
                _context.getString(R.string.default_ad_page_url_4),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad page url 4 [value=" + value + "].");
                        _adPage4Url = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "ad_page_5_url",
                _context.getString(R.string.default_ad_page_url_5),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad page url 5 [value=" + value + "].");
                        _adPage5Url = (String) value;
                    }
                }
        );

        // The image URLs are read only by fetchAdImage and by the analytics event, which reports
        // all four.
        new TaplyticsVar<String>(
                "ad_image_2_url",
                _context.getString(R.string.default_ad_image_2_url),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad image url 2 [value=" + value + "].");
                        _adImage2Url = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "ad_image_3_url",
                _context.getString(R.string.default_ad_image_3_url),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad image url 3 [value=" + value + "].");
                        _adImage3Url = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "ad_image_4_url",
                _context.getString(R.string.default_ad_image_4_url),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad image url 4 [value=" + value + "].");
                        _adImage4Url = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "ad_image_5_url",
                _context.getString(R.string.default_ad_image_5_url),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Ad image url 5 [value=" + value + "].");
                        _adImage5Url = (String) value;
                    }
                }
        );

        // This listener is the only place that assigns _scoreNeverSharedFunctionType.
        new TaplyticsVar<String>(
                "android_score_never_shared_type",
                _context.getString(R.string.default_score_never_shared_function_type),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Score never shared type [value=" + value + "].");
                        _scoreNeverSharedFunctionType = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "android_score_1_button_line_1",
                _context.getString(R.string.default_score_page_1_invite_button_line_1),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Score invite button line 1 [value=" + value + "].");
                        _scorePage1InviteButtonLine1 = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "android_score_1_button_line_2",
                _context.getString(R.string.default_score_page_1_invite_button_line_2),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Score invite button line 2 [value=" + value + "].");
                        _scorePage1InviteButtonLine2 = (String) value;
                    }
                }
        );

        new TaplyticsVar<String>(
                "android_score_1_button_line_3",
                _context.getString(R.string.default_score_page_1_invite_button_line_3),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Score invite button line 3 [value=" + value + "].");
                        _scorePage1InviteButtonLine3 = (String) value;
                    }
                }
        );

        // This variable drives _tcpaPhase2ScorePage1Enable, which isShowTcpaPhase2ScorePage reads.
        new TaplyticsVar<Boolean>(
                "android_enable_tcpa_phase_2_score_page",
                DEFAULT_ENABLE_TCPA_PHASE_2_SCORE_PAGE_1,
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Android TCPA phase 2 enable [value=" + value + "].");
                        _tcpaPhase2ScorePage1Enable = (Boolean) value;
                    }
                }
        );

        // The no-thanks text variable overrides the value read from the tcpa_no_thanks resource in
        // the constructor.
        new TaplyticsVar<String>(
                "android_tcpa_no_thanks_button_text",
                _context.getString(R.string.tcpa_no_thanks_invite_button_text),
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Android TCPA phase 2 no thanks text [value=" + value + "].");
                        _tcpaPhase2NoThanksButtonMessage = (String) value;
                    }
                }
        );

        // This variable drives _tcpaPhase2ShowPurchaseButton, which isShowTcpaPhase2PurchaseButton
        // reads.
        new TaplyticsVar<Boolean>(
                "android_enable_tcpa_phase_2_purchase_link",
                DEFAULT_TCPA_PHASE_2_SHOW_PURCHASE_BUTTON,
                new TaplyticsVarListener() {
                    @Override
                    public void variableUpdated(Object value) {
                        Log.d(LOGGING_TAG, "Android TCPA phase 2 enable [value=" + value + "].");
                        _tcpaPhase2ShowPurchaseButton = (Boolean) value;
                    }
                }
        );

        // Init Taplytics
        String taplyticsKey = _context.getString(R.string.taplytics_api_key);
        // Starts the SDK with the key from resources. All the variables above are registered
        // before this call, and loaded() fires once the SDK reports that experiments are loaded.
        Taplytics.startTaplytics(_context, taplyticsKey, null, new TaplyticsExperimentsLoadedListener() {
            @Override
            public void loaded() {
                // Asks the SDK for the running experiments and their variations. The reporting and
                // the image download both happen in this nested callback.
                Taplytics.getRunningExperimentsAndVariations(new TaplyticsRunningExperimentsListener() {
                    @Override
                    public void runningExperimentsAndVariation(Map<String, String> experimentsAndVariations) {
                        // Each entry becomes "key=value&". For example, a map holding exp1 to A
                        // and exp2 to B yields "exp1=A&exp2=B&" in the map's iteration order,
                        // always ending with a trailing ampersand.
                        for (Map.Entry<String, String> entry : experimentsAndVariations.entrySet()) {
                            Log.d(LOGGING_TAG, "Experiment [key=" + entry.getKey() + ", value=" + entry.getValue() + "].");
                            _taplyticsExperiments = _taplyticsExperiments.concat(entry.getKey()).concat("=").concat(entry.getValue()).concat("&");
                        }

                        // With no running experiments the string stays empty and the experiment
                        // event is skipped.
                        if (_taplyticsExperiments.length() > 0) {
                            AppController.getAnalyticsManager().emitEventMessage("taplytics_experiment", _taplyticsExperiments);
                        }

                        // Emits a snapshot of the main settings as they stand when this callback
                        // runs, which includes any values the listeners have already stored.
                        AppController.getAnalyticsManager().emitEventMessage("taplytics",
                                "Taplytics loaded [sms_text=" + _smsInviteMessage
                                        + ", quiz_length=" + _quizLength
                                        + ", invites=" + _numInvitesRequired
                                        + ", purchase=" + _purchaseBundle
                                        + ", web_message=" + _webLandingPageMessage
                                        + ", app_install=" + _appInstallPageMessage
                                        + ", score_page=" + _scorePage
                                        + ", view_details=" + _viewDetailsDialogMessage
                                        + ", adimage2url=" + _adImage2Url
                                        + ", adimage3url=" + _adImage3Url
                                        + ", adimage4url=" + _adImage4Url
                                        + ", adimage5url=" + _adImage5Url
                                        + ", level1showinviter=" + _level1ShowInviterMessage
                                        + "]."
                        );

                        // Runs after the event is emitted, so _adPageIndex and the image URLs it
                        // reads carry any values delivered by then.
                        fetchAdImage();
                    }
                });

                // Logs the values held when loaded() runs. It does not wait for the running
                // experiments callback above.
                Log.d(LOGGING_TAG, "Taplytics initialized "
                                + "[sms_text=" + _smsInviteMessage
                                + ",quiz_length=" + _quizLength
                                + ", invites=" + _numInvitesRequired
                                + ", purchase=" + _purchaseBundle
                                + ", web_message=" + _webLandingPageMessage
                                + ", app_install=" + _appInstallPageMessage
                                + ", score_page=" + _scorePage
                                + ", view_details=" + _viewDetailsDialogMessage
                                + "]."
                );
            }
        });
    }

    /**
     * Returns the "key=value&" string. It is empty before the experiments callback runs or when no
     * experiment is running.
     */
    public String getTaplyticsExperimentString() {
        return _taplyticsExperiments;
    }

    /**
     * Returns the resource default until the iap_purchase_bundle_string listener stores a
     * delivered string.
     */
    public String getPurchaseBundleString() {
        return _purchaseBundle;
    }

    /**
     * Returns the parsed resource default until a numeric value arrives, truncated to int as
     * described above.
     */
    public int getQuizLength() {
        return _quizLength;
    }

    public int getNumSmsInvitesRequired() {
        return _numInvitesRequired;
    }

    public String getSmsInviteMessage() {
        return _smsInviteMessage;
    }

    /**
     * Returns empty unless a landing message was delivered, which is what the length checks in
     * generateInviteAttributes rely on.
     */
    public String getWebLandingPageMessage() {
        return _webLandingPageMessage;
    }

    /**
     * Returns the empty string set in the constructor unless the avatar listener has assigned a
     * value.
     */
    public String getWebLandingShowAvatar() {
        return _webLandingShowAvatar;
    }

    public String getAppInstallPageMessage() {
        return _appInstallPageMessage;
    }

    public String getViewDetailsDialogMessage() {
        return _viewDetailsDialogMessage;
    }

    public int getScorePage() {
        return _scorePage;
    }

    /**
     * The level 0 flag defaults to true and the level 1 flag to false, through the class
     * constants.
     */
    public boolean isLevel0ShowInviteModal() {
        return _level0ShowInviteModal;
    }

    public String getLevel0InviteModalMessage() {
        return _level0InviteModalMessage;
    }

    public boolean isLevel1ShowInviteModal() {
        return _level1ShowInviteModal;
    }

    public String getLevel1InviteModalMessage() {
        return _level1InviteModalMessage;
    }

    public int getLevel0ScorePage() {
        return _level0ScorePage;
    }

    public int getLevel1ScorePage() {
        return _level1ScorePage;
    }

    public boolean isLevel1ShowPurchase() {
        return _level1ShowPurchase;
    }

    public boolean isLevel1ShowInviterMessage() {
        return _level1ShowInviterMessage;
    }

    public boolean isShowAdOnScorePage() {
        return _showAdOnScorePage;
    }

    public String getAdTextOnScorePage() {
        return _adTextOnScorePage;
    }

    public boolean isShowBrainSupplementAd() {
        return _showBrainSupplementAd;
    }

    public boolean isShowBrainTrainingAd() {
        return _showBrainTrainingAd;
    }

    public boolean isShowOrOnAdPage() {
        return _showOrOnAdPage;
    }

    public String getBrainSupplementClickUrl() {
        return _brainSupplementClickUrl;
    }

    public String getBrainTrainingClickUrl() {
        return _brainTrainingClickUrl;
    }

    public String getBrainSupplementAdCopy() {
        return _brainSupplementAdCopy;
    }

    public String getBrainTrainingAdCopy() {
        return _brainTrainingAdCopy;
    }

    /**
     * Returns the raw index. Only 2 to 5 select a configured image in fetchAdImage; other values
     * are returned here unchanged.
     */
    public int getAdPageIndex() {
        return _adPageIndex;
    }

    public String getAdPage1Header() {
        return _adPage1Header;
    }

    public String getAdPage2Header() {
        return _adPage2Header;
    }

    public String getAdPage3Header() {
        return _adPage3Header;
    }

    public String getAdPage4Header() {
        return _adPage4Header;
    }

    public String getAdPage5Header() {
        return _adPage5Header;
    }

    public String getAdPage2Copy() {
        return _adPage2Copy;
    }

    public String getAdPage3Copy() {
        return _adPage3Copy;
    }

    public String getAdPage4Copy() {
        return _adPage4Copy;
    }

    public String getAdPage5Copy() {
        return _adPage5Copy;
    }

    public String getAdPage2Url() {
        return _adPage2Url;
    }

    public String getAdPage3Url() {
        return _adPage3Url;
    }

    public String getAdPage4Url() {
        return _adPage4Url;
    }

    public String getAdPage5Url() {
        return _adPage5Url;
    }

    /**
     * Scales the downloaded ad bitmap to the intrinsic size of the drawable already set on the
     * given ImageView. For example, a 300x250 placeholder yields a new filtered 300x250 bitmap.
     * The view must already hold a drawable, and the download thread must have assigned _adBitmap
     * first.
     */
    public Bitmap getAdDrawable(ImageView imageView) {
        int width = imageView.getDrawable().getIntrinsicWidth();
        int height = imageView.getDrawable().getIntrinsicHeight();
        // Passing true enables bilinear filtering when resizing. Each call creates a new bitmap
        // from the shared source image.
        return Bitmap.createScaledBitmap(_adBitmap, width, height, true);
    }

    /**
     * Returns null until the variable listener for this setting has run, because no default is
     * assigned in the constructor.
     */
    public String getScoreNeverSharedFunctionType() {
        return _scoreNeverSharedFunctionType;
    }

    /**
     * Joins the three stored lines with newlines. For example, "Invite", "3 friends" and "to
     * unlock" give "Invite\n3 friends\nto unlock". A null line would be appended as the text
     * "null".
     */
    public String getScorePage1InviteButtonText() {
        StringBuffer inviteButtonText = new StringBuffer();
        inviteButtonText.append(_scorePage1InviteButtonLine1);
        inviteButtonText.append("\n");
        inviteButtonText.append(_scorePage1InviteButtonLine2);
        inviteButtonText.append("\n");
        inviteButtonText.append(_scorePage1InviteButtonLine3);
        return inviteButtonText.toString();
    }

    /**
     * Unboxes the stored Boolean, which starts from DEFAULT_ENABLE_TCPA_PHASE_2_SCORE_PAGE_1.
     */
    public boolean isShowTcpaPhase2ScorePage() {
        return _tcpaPhase2ScorePage1Enable;
    }

    /**
     * Returns the no-thanks button text, either from the resource or from the delivered variable.
     */
    public String getTcpaPhase2ScorePageNoThanksMessage() {
        return _tcpaPhase2NoThanksButtonMessage;
    }

    /**
     * Unboxes the stored Boolean that the purchase link variable updates.
     */
    public boolean isShowTcpaPhase2PurchaseButton() {
        return _tcpaPhase2ShowPurchaseButton;
    }

    /**
     * Picks the image URL for the current ad page and downloads it off the calling thread. The
     * result goes into _adBitmap rather than being returned, so callers learn of it only by
     * reading that field later.
     */
    private void fetchAdImage() {
        String adImageUrl;

        // The index maps straight to the numbered URL fields, since page 1 has no image URL of its
        // own.
        switch (_adPageIndex) {
            case 2:
                adImageUrl = _adImage2Url;
                break;
            case 3:
                adImageUrl = _adImage3Url;
                break;
            case 4:
                adImageUrl = _adImage4Url;
                break;
            case 5:
                adImageUrl = _adImage5Url;
                break;
            // Any index outside 2 to 5, such as 0, 1 or 6, uses the default image URL from
            // resources.
            default:
                adImageUrl = _context.getString(R.string.default_ad_image_url);
                break;
        }

        // The download runs on a new thread because Android does not allow network access on the
        // main thread. Nothing signals when it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // adImageUrl is effectively final, which is what lets this anonymous Runnable
                // capture it.
                _adBitmap = getBitmapFromUrl(adImageUrl);

                // When the download or decode fails, a bundled drawable resource is decoded
                // instead, so _adBitmap normally ends up non-null once the thread finishes.
                if (_adBitmap == null) {
                    Log.e(LOGGING_TAG, "Couldn't get image, default to lumosity");
                    _adBitmap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.lumosity);
                }
            }
        }).start();
    }

    /**
     * Returns the decoded bitmap, or null when opening, reading or decoding the URL fails. Every
     * exception is caught and logged rather than thrown.
     */
    private Bitmap getBitmapFromUrl(String url) {
        Log.d(LOGGING_TAG, "Trying to fetch image [url=" + url + "].");

        Bitmap bitmap;

        try {
            // For http and https URLs, URL.getContent returns the response body as an InputStream.
            // Other content types would fail the cast and end in the catch block.
            InputStream in = (InputStream) new URL(url).getContent();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();

            // BitmapFactory.decodeStream returns null for data it cannot decode. getWidth then
            // throws NullPointerException, which the catch below turns into a null result.
            Log.d(LOGGING_TAG, "Successfully fetched image [w=" + bitmap.getWidth() + ", h=" + bitmap.getHeight() + "].");
        } catch (Exception e) {
            Log.e(LOGGING_TAG, "Couldn't fetch image [e=" + e + "].");
            // A null result tells fetchAdImage to fall back to the bundled image.
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Builds a query-style string of invite settings. For example, quiz length 10, landing "Hi",
     * an empty avatar and install text, and SMS text "Join" give
     * "length=10&landing=Hi&sms_text=Join". Values are appended exactly as stored.
     */
    public String generateInviteAttributes() {
        StringBuffer attributes = new StringBuffer();
        // The length attribute comes first and is always present, so every later attribute starts
        // with "&".
        attributes.append("length=").append(getQuizLength());

        // Empty texts are skipped. With the constructor defaults, landing and show_avatar are
        // omitted until non-empty values are delivered.
        if (getWebLandingPageMessage().length() > 0) {
            attributes.append("&landing=").append(getWebLandingPageMessage());
        }

        if (getWebLandingShowAvatar().length() > 0) {
            attributes.append("&show_avatar=").append(getWebLandingShowAvatar());
        }

        if (getAppInstallPageMessage().length() > 0) {
            attributes.append("&install=").append(getAppInstallPageMessage());
        }

        // sms_text is always added and always last, even when the message is empty.
        attributes.append("&sms_text=").append(getSmsInviteMessage());

        return attributes.toString();
    }
}
