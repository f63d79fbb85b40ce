/*
 * Runs the main game list screen. On create it loads settings and the user from the local
 * database, may show an upgrade popup and then a GDPR consent popup, and builds the list, play
 * button, footer and optional banner before the first refresh. Games from the database, plus
 * qualifying monthly quizzes, are sorted by divideGames into your-turn, recommended, waiting and
 * finished sections, which four GameTableAdapters show through one MergeListAdapter. Server
 * refreshes go through refreshGames or refreshGamesInList, which share a single refreshing flag.
 * Both end in updateViewWithGames, which rebuilds the sections, the dialogs, the corner button and
 * the action bar.
 */
package se.brisatra.quizkampen.act.gametable;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.loopj.android.image.WebImageCache;
import com.nineoldandroids.view.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.base.QkWebActivity;
import se.brisatra.quizkampen.act.game.BragActivity;
import se.brisatra.quizkampen.act.game.BragCallback;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.game.MonthlyQuizRuleActivity;
import se.brisatra.quizkampen.act.game.TutorialGameTable1;
import se.brisatra.quizkampen.act.game.TutorialGameTable3;
import se.brisatra.quizkampen.act.login.NewGameTableUserActivity;
import se.brisatra.quizkampen.act.newgame.NewGameActivity;
import se.brisatra.quizkampen.act.newgame.ShareActivity;
import se.brisatra.quizkampen.act.settings.SettingsActivity;
import se.brisatra.quizkampen.act.stats.StatisticsMenuActivity;
import se.brisatra.quizkampen.adapters.GameTableAdapter;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.bidding.AdLoaderWrapper;
import se.brisatra.quizkampen.bidding.AmazonManager;
import se.brisatra.quizkampen.bidding.AppnexusManager;
import se.brisatra.quizkampen.bidding.BidProviderFactory;
import se.brisatra.quizkampen.bidding.DTBAdResponseWrapper;
import se.brisatra.quizkampen.bidding.DTBCallbackWrapper;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkGameIdTuple;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.InviteDialog;
import se.brisatra.quizkampen.dialogs.InviteDialogListener;
import se.brisatra.quizkampen.dialogs.PromoDialog;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.BigQueryEventsHelper;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.PromoDialogHelper;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.RecommendedHelper;
import se.brisatra.quizkampen.helpers.bigquery.AbstractBigQueryLoggerDelegate;
import se.brisatra.quizkampen.helpers.bigquery.BigQueryLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.facebook.FacebookOnLoginPopupDialogDelegator;
import se.brisatra.quizkampen.helpers.vk.VkHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.notifications.QkGcmListenerService;
import se.brisatra.quizkampen.notifications.QkNotificationFactory;
import se.brisatra.quizkampen.notifications.QkRegistrationIntentService;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;
import se.brisatra.quizkampen.views.NotificationView;
import se.brisatra.quizkampen.views.mopub.AbstractMoPubViewWrapper;
import se.brisatra.quizkampen.views.mopub.BannerWrapperAdListener;
import se.brisatra.quizkampen.views.mopub.MoPubErrorCodeWrapper;
import se.brisatra.quizkampen.views.mopub.MoPubViewWrapper;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

/**
 * The interfaces bring in the invite dialog callbacks (invitationAccepted, isShown), the
 * finished-section clear callback (clearGames) and the corner button callbacks (onTvClick,
 * onURLClick).
 */
public class GameTableActivity extends QkBackgroundActivity implements
        InviteDialogListener, ClearedGamesListener, CornerButtonListner {

    /**
     * Actions handled by DataUpdateReceiver while the activity is resumed.
     * REFRESH_GAMETABLE_INTENT triggers refreshGames("_p"); REFRESH_GAMES_INTENT goes through
     * onPushRefresh, which picks the kind of refresh itself.
     */
    public static final String REFRESH_GAMETABLE_INTENT = "se.brisatra.quizkampen.REFRESH_GAMETABLE";
    public static final String REFRESH_GAMES_INTENT = "se.brisatra.quizkampen.REFRESH_GAMES";

    /**
     * Boolean extra read at the end of onCreate. It shows the Facebook friends popup instead of
     * the manual refresh, but only when the GDPR popup is not due and no tutorial bubble is
     * showing.
     */
    public static final String SHOW_FB_ON_LOGIN_POPUP = GameTableActivity.class.getName() + ".KEY_SHOW_FB_ON_LOGIN_POPUP";

    /**
     * Boolean extra on the logout broadcast from the settings screen; when it is true,
     * LogOutSuccessfulBroadcastReceiver finishes this activity.
     */
    public static final String KEY_ACTION_FINISH = GameTableActivity.class.getName() + ".KEY_ACTION_FINISH";

    public static final String KEY_NEW_GAME_MODE = "NEW_GAME_MODE";
    /**
     * Cap handed to RecommendedHelper in onCreate.
     */
    public static final int MAX_RECOMMENDED_OPPONENTS = 5;
    /**
     * Extra carrying the game's Class object to GameActivity, so that screen knows which Game
     * implementation the id belongs to.
     */
    public static final String INTENT_KEY_GAME_TYPE = "game_type";
    /**
     * In the incoming intent this holds the string formatted into the inactive-player dialog in
     * onStart. The same key is sent on to ShareActivity as a boolean.
     */
    public static final String INTENT_KEY_INACTIVE_PLAYER = "inactive_player";
    /**
     * Milliseconds after which hideBannerRunnable dismisses the banner loading dialog, even if the
     * banner has not yet reported success or failure.
     */
    public static final int BANNER_LIMIT = 4000;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Preference flag, kept in the PREF_GAME_MODE file, that limits the corner_shown analytics
     * event to a single logging.
     */
    private static final String KEY_CORNER_SHOWN = "corner_shown";

    private User mUser;
    private DatabaseHandler mDatabaseHandler;
    private AbstractFacebookLoggerDelegate fbLogger;
    private AbstractBigQueryLoggerDelegate bqLogger;
    /**
     * Settings snapshot read once in onCreate. qkSettings below is a second snapshot that
     * reloadSettings replaces after each successful full refresh, so methods reading one or the
     * other can see different values.
     */
    private QkSettingsHelper qkSettingsHelper;
    private AmazonManager mAmazonManager;
    private AdLoaderWrapper mAdloader;
    private AppnexusManager mAppnexusManager;

    /**
     * Section lists. They are created once in onCreate, wrapped by the adapters, and afterwards
     * only cleared and refilled in place, so the adapters keep pointing at them.
     */
    private ArrayList<GameTableCell> recommendedOpponentsCells;
    private ArrayList<GameTableCell> yourTurnGames;
    private ArrayList<GameTableCell> activeGames;
    private ArrayList<GameTableCell> finishedGames;
    /**
     * Filled by divideGames and emptied by handleInviteGames and handleFinishedGames once their
     * dialogs have been queued.
     */
    private ArrayList<GameTableCell> inviteNotifyGames;
    private ArrayList<GameTableCell> finishedNotifyGames;
    private ArrayList<User> recommendedOpponents;
    /**
     * Ids of games whose invite dialog is open. It keeps handleInviteGames from opening a second
     * dialog for the same game; isShown removes an id.
     */
    private ArrayList<Long> showingInviteDialogs;

    private GameTableAdapter recommendedOpponentsAdapter;

    private GameTableAdapter finishedGamesAdapter;

    private GameTableAdapter yourTurnGamesAdapter;

    private GameTableAdapter activeGamesAdapter;

    /**
     * Chains the four section adapters in the order added in initGUI: your turn, recommended,
     * waiting for opponent, finished.
     */
    private MergeListAdapter mergeAdapter;

    private ListView listView;

    private AbstractMoPubViewWrapper mMoPubBannerWrapper;

    private SwipeRefreshLayout swipeRefreshLayout;

    private FrameLayout playButton;

    /**
     * Holds this activity for the anonymous listeners below, which need it as an Activity.
     */
    private GameTableActivity activity;

    private ImageView statisticsBtn;

    private LinearLayout tvViewWrapper;

    private View tvButton;

    /**
     * First list header. It holds the avatar, the user name, the tag line and cornerWrapper.
     */
    private View mLoggedInView;

    /**
     * Container in mLoggedInView for either the image corner (corner) or the native corner
     * (nativeCornerButton). addActionButton empties it and rebuilds it.
     */
    private RelativeLayout cornerWrapper;

    private QkCornerButton nativeCornerButton;

    private DataUpdateReceiver dataUpdateReceiver;

    /**
     * Latest settings snapshot; see qkSettingsHelper above.
     */
    private QkSettingsHelper qkSettings;

    private CornerButton corner;

    private CustomFontTextView usernameText;

    private ImageView userAvatar;

    private RecommendedHelper recommendedHelper;

    private List<Game> games;

    private ProgressDialog progressDialog;

    /**
     * Thresholds passed to QkRefreshGametableHelper.moreTimeSinceLastFullRefresh. reloadSettings
     * overwrites them with server values in onCreate and after each full refresh.
     */
    private int autoRefreshLimit = 0;
    private int manualRefreshLimit = 10000;

    /**
     * Created and registered on the first settings-button click; removed by the receiver itself on
     * its first broadcast, and again in onDestroy.
     */
    private BroadcastReceiver mLogOutSuccessfulBroadcastReceiver;

    /**
     * Main-thread handler. showBannerProgressDialog posts hideBannerRunnable to it with the
     * BANNER_LIMIT delay, and onDestroy removes the pending runnable.
     */
    private Handler handler = new Handler();
    private Runnable hideBannerRunnable = new Runnable() {
        public void run() {
            hideBannerProgressDialog();
        }
    };

    private FacebookOnLoginPopupDialogDelegator mFacebookPopupDelegator;

    /**
     * While either flag is true, onResume skips the initial load (local games, push registration,
     * refresh). The popup's dismiss or accept handler then does that work itself.
     */
    private boolean isUpgradePopupShowing = false;
    private boolean isGDPRPopupShowing = false;

    /**
     * Exists only when QkHelper.isCmo() is true. Each banner load result is appended to it as a
     * timestamped line.
     */
    TextView mAdLogView;

    @Override
    protected void onDestroy() {
        // The banner is destroyed before the base teardown. The pending dialog timeout is removed
        // so it cannot run after destruction, and the database is closed last because the calls
        // before it do not use it.
        if (mMoPubBannerWrapper != null) {
            mMoPubBannerWrapper.destroy();
        }
        super.onDestroy();
        handler.removeCallbacks(hideBannerRunnable);
        if (mLogOutSuccessfulBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogOutSuccessfulBroadcastReceiver);
        }
        mDatabaseHandler.close();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while either game-table tutorial is active, so a tutorial cannot be
        // left half-finished by pressing back.
        if ((tutorialGameTable1 == null || !tutorialGameTable1.isActive()) && (tutorialGameTable3 == null || !tutorialGameTable3.isActive())) {
            super.onBackPressed();
        }
    }

    /**
     * Find what resolution prefix we should use to show the correct cornerbutton.
     *
     * @return string with the correct resolution prefix
     */
    private String getSizeSuffix() {
        // The switch compares exact density buckets. For example, densityDpi 320 (DENSITY_XHIGH)
        // gives "xhdpi", while 480, 560, 640 or any unlisted value gives "xxhdpi". addActionButton
        // swaps this value into the "RES" placeholder of the corner image URL.
        String suffix = "";
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                suffix = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                suffix = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                suffix = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                suffix = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_560:
            default:
                suffix = "xxhdpi";
                break;
        }

        return suffix;
    }


    private void addCorner(View view) {
        // Pins the image corner to the top-right of cornerWrapper. Any right padding is set on the
        // view in addActionButton, not here.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        cornerWrapper.addView(view, lp);
    }

    private void addNativeCorner(View view) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // On API 17 and up ALIGN_PARENT_END is used, which follows right-to-left layouts; older
        // versions only support ALIGN_PARENT_RIGHT.
        if (Build.VERSION.SDK_INT >= 17) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // The native corner gets right padding equal to the side margin, so it lines up with the
        // rest of the list content.
        int margin = (int) getResources().getDimension(R.dimen.qk_side_margin);
        view.setPadding(0, 0, margin, 0);

        cornerWrapper.addView(view, lp);
    }

    private void addAboveStartNewGameButton() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The TV button is inflated into tvViewWrapper, the second list header, so it appears
        // above the play button in the your-turn section. A click leads to the confirmation dialog
        // in openTVView.
        tvButton = inflater.inflate(R.layout.game_table_start_tv, null, false);
        tvViewWrapper.addView(tvButton, lp);

        tvButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onTvClick();
            }
        });
    }

    private void showButtonAboveStartNewGame() {
        if (tvButton != null) {
            tvButton.setVisibility(View.VISIBLE);
        }
        if (nativeCornerButton != null) {
            nativeCornerButton.setVisibility(View.GONE);
        }
        // The whole corner wrapper is hidden in TV mode, so neither corner variant can show next
        // to the TV button.
        cornerWrapper.setVisibility(View.GONE);
    }

    private void showCornerButton() {
        // Looked up before the checks, because a fullscreen_promo action is only visible when a
        // promo dialog exists for the stored promo id.
        PromoDialog cornerPromoPopup = PromoDialogHelper.getInstance().getPromoDialogById(qkSettingsHelper.getPromoID());
        if (tvButton != null) {
            tvButton.setVisibility(View.GONE);
        }

        if (corner != null) {
            // The corner stays hidden when there is no action, or when the action is
            // fullscreen_promo but no promo dialog exists. This guard also ensures that the
            // ternary below calls getActionUrl only on a non-null promo.
            if (qkSettingsHelper.getAction() == null || (qkSettingsHelper.getAction().equals("fullscreen_promo") && cornerPromoPopup == null)) {
                corner.setVisibility(View.GONE);
            } else {
                SharedPreferences prefs = getSharedPreferences("PREF_GAME_MODE", MODE_PRIVATE);
                // The flag is written before logging, so corner_shown is sent once in total rather
                // than on every rebuild. It logs the promo's action URL for fullscreen_promo and
                // the corner URL otherwise.
                if (!prefs.getBoolean(KEY_CORNER_SHOWN, false)) {
                    prefs.edit().putBoolean(KEY_CORNER_SHOWN, true).apply();
                    BigQueryEventsHelper.logEvent(
                            bqLogger,
                            "corner_shown",
                            null,
                            (qkSettingsHelper.getAction().equals("fullscreen_promo")) ? cornerPromoPopup.getActionUrl() : qkSettingsHelper.getCornerURL());
                }
                corner.setVisibility(View.VISIBLE);
            }
        }

        if (nativeCornerButton != null) {
            nativeCornerButton.setVisibility(View.GONE);
        }
        // The wrapper is made visible even when corner was hidden above. Only the inner view
        // decides what the user sees.
        cornerWrapper.setVisibility(View.VISIBLE);
    }

    private void showNativeCornerButton() {
        if (tvButton != null) {
            tvButton.setVisibility(View.GONE);
        }

        if (nativeCornerButton != null) {
            nativeCornerButton.setVisibility(View.VISIBLE);
        }

        if (corner != null) {
            corner.setVisibility(View.GONE);
        }

        cornerWrapper.setVisibility(View.VISIBLE);
    }

    private void addActionButton() {
        // Runs on every updateViewWithGames. It tears down whichever button existed and nulls the
        // fields, so each call builds the chosen button from scratch.
        if (corner != null || nativeCornerButton != null) {
            cornerWrapper.removeAllViews();
            corner = null;
            nativeCornerButton = null;
        }
        if (tvButton != null) {
            tvViewWrapper.removeAllViews();
            tvButton = null;
        }

        String action = qkSettings.getAction();
        String cornerImageUrl = qkSettings.getCornerImageURL();
        // Null action and URL are turned into empty strings so the equals checks below cannot
        // throw. The branches are checked in order: tv_full, then tvn, then any non-empty image
        // URL. If none match, the wrappers simply stay empty.
        action = action == null ? "" : action;
        cornerImageUrl = cornerImageUrl == null ? "" : cornerImageUrl;

        boolean firstLoadCorner = false;

        if (action.equals("tv_full")) { // TV button above the "Play" button
            // Always true here, because the teardown above has just nulled tvButton; the same
            // holds for the nativeCornerButton and corner checks below.
            if (tvButton == null) {
                addAboveStartNewGameButton();
            }
            showButtonAboveStartNewGame();
        } else if (action.equals("tvn")) { // Native button
            if (nativeCornerButton == null) {
                nativeCornerButton = new QkCornerButton(this, this);
                addNativeCorner(nativeCornerButton);
            }
            showNativeCornerButton();
        } else if (!cornerImageUrl.equals("")) { // Image corner button

            // The web image cache is cleared before every corner image load.
            WebImageCache cache = new WebImageCache(getBaseContext());
            cache.clear();

            if (corner == null) {
                corner = new CornerButton(this);
                firstLoadCorner = true;
            }
            corner.setCornerButtonListner(this);

            String suffix = getSizeSuffix();
            // For example, an image URL containing "RES" on a 320 dpi screen has "RES" replaced
            // with "xhdpi".
            cornerImageUrl = cornerImageUrl.replace("RES", suffix);
            String url = qkSettings.getCornerURL();

            // The tvc action gets the same right padding as the native corner. Padding is reset to
            // zero otherwise, because the corner view may be reused.
            if (action.equals("tvc")) {
                int margin = (int) getResources().getDimension(R.dimen.qk_side_margin);
                corner.setPadding(0, 0, margin, 0);
            } else {
                corner.setPadding(0, 0, 0, 0);
            }

            corner.setCornerURL(url, cornerImageUrl, action);

            // only add the corner view the first time it is created
            if (firstLoadCorner) {
                addCorner(corner);
            }

            showCornerButton();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Check if a new version is available
        boolean installed = QkSettingsHelper.checkVersion(this);
        if (installed) {
            QkSettingsHelper.startApp(this);
            finish();
        }

        if (dataUpdateReceiver == null) {
            dataUpdateReceiver = new DataUpdateReceiver();
        }
        IntentFilter intentFilter = new IntentFilter(REFRESH_GAMETABLE_INTENT);
        intentFilter.addAction(REFRESH_GAMES_INTENT);
        // Registered on every resume and unregistered in onPause, so push-driven refreshes only
        // run while this screen is in front.
        registerReceiver(dataUpdateReceiver, intentFilter);


        // The user is reloaded from the database by id, so changes saved by other screens while
        // this one was paused show in the header.
        mUser = mDatabaseHandler.getUser(mUser.getId());

        mDatabaseHandler.saveCurrentUser(mUser.getId(), QkSettingsHelper.getSelectedLanguage(this), this);

        setCurrentUserGfx(); //always update gfx for current user

        // The initial load is held back while the upgrade or GDPR popup is open; their handlers
        // run these same three calls when dismissed or accepted.
        if (!isGDPRPopupShowing && !isUpgradePopupShowing) {
            updateWithGamesFromLocalDb(true);
            registerForPushNotifications();
            onResumeRefresh();
        }

        // The tutorial only runs for guest users. Tutorial 3 clears the guest flag, so it stops
        // running after that.
        if (QkSettingsHelper.isGuestUser(this)) {
            initTutorial();
        }
    }

    private void reloadSettings() {
        // Replaces the settings snapshot and both refresh thresholds. It is called in onCreate and
        // after each successful full refresh in refreshGames.
        qkSettings = mDatabaseHandler.getSettings();
        manualRefreshLimit = qkSettings.getRefreshFrequency();
        autoRefreshLimit = qkSettings.getAutoFullRefreshFreq();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That exception is ignored here, so a pause without a matching registration
        // does not crash.
        try {
            if (dataUpdateReceiver != null) {
                unregisterReceiver(dataUpdateReceiver);
            }
        } catch (IllegalArgumentException e) {
            // By default ignore these errors
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The locale is loaded before any view is inflated, so inflated layouts and strings use
        // the selected language.
        if (QkLanguageHelper.isUsingMultiLanguage(this)) {
            QkLanguageHelper.loadLocale(this);
        }

        this.activity = this;

        mDatabaseHandler = new DatabaseHandler(this);
        mDatabaseHandler.resetStack();

        qkSettingsHelper = mDatabaseHandler.getSettings();

        fbLogger = FacebookLoggerDelegateProvider.newLogger(this);
        bqLogger = BigQueryLoggerDelegateProvider.newLogger(this);
        mAmazonManager = BidProviderFactory.getInstance().getAmazonManager();
        mAdloader = mAmazonManager.getAdLoader(getApplicationContext());
        // The bid ad loader is set to auto-refresh every 30 and to the banner size. It is only
        // used by loadBanner when bidding is enabled.
        mAdloader.setAutoRefresh(30);
        mAdloader.setSize(AdLoaderWrapper.AdLoaderSize.BANNER, getString(R.string.amazon_banner_slot_id));
        // The upgrade popup is shown at most once a day (see shouldShowUpgradePopup). It cannot be
        // cancelled and can only be closed through its close button.
        if (shouldShowUpgradePopup()) {
            LayoutInflater inflater = (LayoutInflater) GameTableActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup body = (ViewGroup) inflater.inflate(R.layout.upgrade_popup, null, false);
            body.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            body.findViewById(R.id.upgradeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent buttonAction = new Intent(Intent.ACTION_VIEW);
                    buttonAction.setData(Uri.parse("https://play.google.com/store/apps/details?id=se.brisatra.quizkampen.de.lite"));
                    startActivity(buttonAction);
                }
            });

            // Runs when the upgrade popup is dismissed. It either chains into the GDPR popup or
            // performs the initial load that onResume skipped.
            Runnable onUpgradePopupDismissed = new Runnable() {

                @Override
                public void run() {
                    isUpgradePopupShowing = false;

                    if (!QkSettingsHelper.hasSeenGDPRPopup(GameTableActivity.this)) {
                        showGDPRPopup();
                    } else {
                        QkSettingsHelper.setHasSeenGDPRPopup(GameTableActivity.this);
                        updateWithGamesFromLocalDb(true);
                        registerForPushNotifications();
                        onResumeRefresh();
                    }
                }
            };

            // The count is read before it is incremented, so the close button appears while the
            // previous count is 0 to 5. The first six popups can be closed; from the seventh on
            // there is no close button.
            int numberOfPopupsShown = QkSettingsHelper.getNumberOfUpgradePopupsShown(this);
            QkSettingsHelper.incrementNumberOfUpgradePopupsShown(this);
            new CustomDialog.Builder(this)
                    .withTitle(R.string.general_info)
                    .setShowClose(numberOfPopupsShown <= 5)
                    .setCancelable(false)
                    .setDismissListener(onUpgradePopupDismissed)
                    .withBody(body)
                    .shouldSlideIn()
                    .build()
                    .show();

            QkSettingsHelper.setUpgradePopupLastShown(this);

            isUpgradePopupShowing = true;
        }

        reloadSettings();

        // A full refresh is queued when lifeline and coin data is missing or the starting coin
        // count is 0.
        if (!qkSettings.hasLifelineAndCoinsData() || qkSettings.getStartingCoins() == 0) {
            QkRefreshGametableHelper.setPrepareFullRefresh(this);
        }

        // Get the current user
        long id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        mUser = mDatabaseHandler.getUser(id);
        mUser.setFulmium(ProductHelper.isFulmium(this));

        mDatabaseHandler.saveUser(mUser);

        QkSettingsHelper.setCurrentUserId(this, mUser);

        // Open the game mode selector for an invited Facebook friend
        if (getIntent().hasExtra(QkNotificationFactory.INTENT_KEY_INVITE_FACEBOOK_FRIEND)) {
            User opponent = getIntent().getParcelableExtra("opponent");

            if (getIntent().hasExtra(QkNotificationFactory.KEY_BIGQUERY_EVENT_NAME)) {
                String eventName = getIntent().getStringExtra(QkNotificationFactory.KEY_BIGQUERY_EVENT_NAME);
                BigQueryEventsHelper.logEvent(bqLogger, eventName,
                        null, String.valueOf(opponent.getId()));
            }

            QkPermissionsHelper.openGameModeSelector(this, mUser, opponent, mDatabaseHandler);

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(QkNotificationFactory.ID_FACEBOOK_INVITE_NOTIFICATION);
        }

        qkIapHelper = new QkIapHelper(this, mDatabaseHandler, getPubKey(), null);

        // The list of already show dialogs, do not show again.
        showingInviteDialogs = new ArrayList<>();

        // Created before initGUI, because the adapters built there wrap these exact list
        // instances.
        recommendedOpponentsCells = new ArrayList<GameTableCell>();
        yourTurnGames = new ArrayList<GameTableCell>();
        activeGames = new ArrayList<GameTableCell>();
        finishedGames = new ArrayList<GameTableCell>();
        inviteNotifyGames = new ArrayList<GameTableCell>();
        finishedNotifyGames = new ArrayList<GameTableCell>();

        // The skip and hide listeners passed here are final fields whose initializers run during
        // construction, before onCreate, so they are already set.
        this.recommendedHelper = new RecommendedHelper(
                this.getContext(),
                this.mUser,
                this.mDatabaseHandler,
                this.qkSettingsHelper,
                this.recommendedOpponents,
                onSkipClickListener,
                onHideRecommendedClickListener,
                MAX_RECOMMENDED_OPPONENTS
        );

        // Runs after recommendedHelper is created, because initGUI calls
        // recommendedHelper.setRecommendedHeader.
        initGUI();

        if (qkSettings.isRecommendedOpponentsEnabled()) {
            // When the recommendations finish loading, the sections are rebuilt so the recommended
            // cell can appear.
            recommendedHelper.loadRecommendedOppponents(games, new Runnable() {
                @Override
                public void run() {
                    divideGames();
                    refreshListData();
                }
            });
        }
        // Startup order: the GDPR popup if it has not been seen and the upgrade popup is not open;
        // otherwise the Facebook friends popup if requested; otherwise a manual refresh. When the
        // GDPR popup opens, its accept handler performs the load instead.
        if (!isUpgradePopupShowing && !QkSettingsHelper.hasSeenGDPRPopup(this)) {
            showGDPRPopup();
        } else if (getIntent().getBooleanExtra(SHOW_FB_ON_LOGIN_POPUP, false) && !TutorialBubbleView.isShowing()) {
            showFacebookFriendsOnLoginPopup();
        } else {
            onManualRefresh();
        }
    }

    private void showGDPRPopup() {
        // Accepting records consent and then runs the same initial load that onResume skips while
        // the popup is open.
        OnClickListener onAcceptClick = new OnClickListener() {
            @Override
            public void onClick(View view) {
                isGDPRPopupShowing = false;
                QkSettingsHelper.setHasSeenGDPRPopup(GameTableActivity.this);
                updateWithGamesFromLocalDb(true);
                registerForPushNotifications();
                onResumeRefresh();
            }
        };

        OnClickListener onReadMoreClick = new OnClickListener() {
            @Override
            public void onClick(final View v) {
                String url = "https://www.company.example/privacy.html";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        };

        new CustomDialog.Builder(this)
                .withTitle(R.string.gdpr_popup_title)
                .withText(R.string.gdpr_popup_message)
                .addButton(2, getString(R.string.general_terms_of_service), onReadMoreClick, false, false)
                .addButton(0, getString(R.string.gdpr_ok), onAcceptClick, true, false)
                .setShowClose(false)
                .setCancelable(false)
                .build()
                .show();

        // The flag is set after show() because the dialog does not block. onResume checks the flag
        // to hold back the load until accept.
        isGDPRPopupShowing = true;
    }

    /**
     * Has been more than a day since last shown
     */
    private boolean shouldShowUpgradePopup() {
        // Only on API 17 and up. For example, if the popup was last shown at time T, a check at T
        // plus 23 hours returns false and one at T plus 25 hours returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && QkSettingsHelper.getUpgradePopupLastShown(this) + TimeUnit.DAYS.toMillis(1) < Calendar.getInstance().getTimeInMillis();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls, such as the inactive-player
        // check in onStart, see the newest launch extras.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The extra is not removed here, so the dialog appears on every start while this intent is
        // current. Choosing yes opens ShareActivity for the current user.
        if (getIntent().hasExtra(INTENT_KEY_INACTIVE_PLAYER)) {
            new CustomDialog.Builder(this)
                    .withTitle(getString(R.string.inactive_player_title))
                    .addButton(1, getString(R.string.general_cancel), null, true, false)
                    .addButton(0, getString(R.string.general_yes), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(GameTableActivity.this, ShareActivity.class);
                            intent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
                            intent.putExtra(INTENT_KEY_INACTIVE_PLAYER, true);
                            startActivity(intent);
                        }
                    }, true, false)
                    .withText(String.format(getString(R.string.inactive_player_message), getIntent().getStringExtra(INTENT_KEY_INACTIVE_PLAYER)))
                    .setCancelable(true)
                    .setShowClose(true)
                    .build()
                    .show();

        }
    }

    private void registerForPushNotifications() {
        // Check device for Play Services APK. If check succeeds proceed with GCM registration.
        if (checkPlayServices()) {
            Intent intent = new Intent(GameTableActivity.this, QkRegistrationIntentService.class);
            startService(intent);
        }
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false. A user-resolvable problem shows the Play
        // Services error dialog; any other problem only logs.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    private void setCurrentUserGfx() {
        usernameText.setText(mUser.getName());

        int textSize = FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.font_size_nickname);
        // The size is set in pixels, so the styled pixel value is not rescaled. For example, a 20
        // px attribute becomes 26 px.
        usernameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 1.3f);

        AvatarFactory.setAvatarForUser(activity,
                userAvatar,
                mUser,
                false,
                null);
    }

    private void addPlayButtonLifelineNotification() {
        // The server flags for lifeline mode and CQM are copied into preferences first, because
        // shouldShowNewGameModeNotfication reads them from there.
        QkSettingsHelper.setLifelinesEnabled(getContext(), qkSettings.isUsingLifeLineMode());
        QkSettingsHelper.setCqmEnabled(getContext(), qkSettings.isCqmEnabled());
        if (QkSettingsHelper.shouldShowNewGameModeNotfication(getContext())) {
            NotificationView notificationView = new NotificationView(getContext());
            FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The badge sits in the play button's top-right corner with 10 dp top and right
            // margins.
            nlp.gravity = Gravity.RIGHT | Gravity.TOP;
            int topMargin = DpHelper.asIntPixels(10f, getContext());
            int rightMargin = DpHelper.asIntPixels(10f, getContext());
            nlp.setMargins(0, topMargin, rightMargin, 0);
            playButton.addView(notificationView, nlp);

        }
    }

    private Pair<String, Float> getAppnexusTopBid(String bannerId) {
        // The top bid is first attached to the banner view; the banner's resulting keywords are
        // then scanned.
        mAppnexusManager.attachTopBidForBanner(mMoPubBannerWrapper.getView(), bannerId);
        String appNexusKeywords = mMoPubBannerWrapper.getKeywords();

        float importantBid = 0f;

        if (appNexusKeywords != null && appNexusKeywords.length() > 0) {
            // Matches price-bucket tokens shaped like pb_<digits><letters>:<digits>.<digits> and
            // keeps the largest number after the colon. For example, "pb_10ab:0.50,pb_5c:1.20"
            // yields 1.20. The result is 0 when the keywords are empty or nothing matches; the
            // keywords are returned unchanged.
            Pattern priceBucketTag = Pattern.compile("pb_\\d+[a-z]+:\\d+\\.\\d+");
            Matcher matcher = priceBucketTag.matcher(appNexusKeywords);
            while (matcher.find()) {
                String m = appNexusKeywords.substring(matcher.start(), matcher.end());
                String[] kvSplit = m.split(":");
                if (kvSplit.length != 0) {
                    float f = Float.parseFloat(kvSplit[1]);
                    if (f > importantBid)
                        importantBid = f;
                }
            }
        }

        return new Pair<>(appNexusKeywords, importantBid);
    }

    private void loadBanner(String bannerId) {
        // With bidding enabled, the banner's own auto-refresh is switched off and the bid loader
        // drives each load: success adds its keywords to the banner, failure loads the banner
        // without them. Without bidding, the banner refreshes itself.
        if (getResources().getBoolean(R.bool.amazon_bidding_enabled)) {
            mMoPubBannerWrapper.setAutoRefreshEnabled(false);
            mAdloader.loadAd(new DTBCallbackWrapper() {
                @Override
                public void onFailure(Object adError) {
                    //if amazon fails, load banner without keywords
                    mMoPubBannerWrapper.loadAd();
                }

                @Override
                public void onSuccess(DTBAdResponseWrapper amazonResponse) {
                    String keywords = amazonResponse.getMoPubKeywords();
                    mMoPubBannerWrapper.setKeywords(keywords);
                    mMoPubBannerWrapper.loadAd();
                }
            });
        } else {
            mMoPubBannerWrapper.setAutoRefreshEnabled(true);
            mMoPubBannerWrapper.loadAd();
        }
    }

    @SuppressLint("SetTextI18n")
    private void initGUI() {
        setContentView(R.layout.game_table);


        // Everything about the banner, including the loading dialog and the debug log view, is
        // built only when ads should be shown to this user.
        if (QkSettingsHelper.shouldShowAds(this, mUser)) {
            LinearLayout gameTableParent = (LinearLayout) findViewById(R.id.game_table_parent);

            final String bannerId = getString(QkHelper.isCmo() ? R.string.mopub_banner_id_android_cmo : R.string.mopub_banner_id_android);

            // The loading dialog opens before the banner exists. It is closed by the banner
            // callbacks or by the BANNER_LIMIT timeout, whichever comes first.
            showBannerProgressDialog();
            try {
                // If construction throws, the wrapper stays null and every later banner step is
                // skipped. The timeout still closes the loading dialog.
                mMoPubBannerWrapper = new MoPubViewWrapper(this);
                mMoPubBannerWrapper.setAutoRefreshEnabled(false);
            } catch (Exception e) {
                Log.e(getClass().getCanonicalName(), "WebView probably not found", e);
            }

            if (mMoPubBannerWrapper != null) {
                mMoPubBannerWrapper.setBannerAdListener(new BannerWrapperAdListener() {
                    @Override
                    public void onBannerLoaded(@NonNull AbstractMoPubViewWrapper bannerWrapper) {
                        Log.e("BANNER LOADED", "");
                        String report = bannerWrapper.getLastReport();
                        if (mAdLogView != null && !TextUtils.isEmpty(report)) {
                            mAdLogView.append("\n\n" + new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date()) + " SUCCESSFUL LOAD:\n" + report);
                        }
                        hideBannerProgressDialog();
                    }

                    @Override
                    public void onBannerFailed(@NonNull AbstractMoPubViewWrapper bannerWrapper, @NonNull MoPubErrorCodeWrapper errorCode) {
                        Log.e("BANNER FAILED TO LOAD", errorCode.getCode().name());
                        if (mAdLogView != null) {
                            mAdLogView.append("\n\n" + new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date()) + " BANNER FAILED TO LOAD: " + errorCode.getCode().name());
                        }
                        hideBannerProgressDialog();
                    }
                });

                mMoPubBannerWrapper.setAdUnitId(bannerId);
                loadBanner(bannerId);
            }

            // Only the width (full) and height (50 dp) of these window params take effect.
            // LinearLayout.addView turns foreign layout params into its own by copying the size.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
            lp.width = LayoutParams.MATCH_PARENT;
            lp.height = DpHelper.asIntPixels(50f, this);
            lp.gravity = Gravity.BOTTOM;

            // Debug view shown only when isCmo is true: a scrolling ad log with a manual refresh
            // button, added to the bottom of the game table.
            if (QkHelper.isCmo()) {
                mAdLogView = new TextView(this);
                mAdLogView.setMovementMethod(ScrollingMovementMethod.getInstance());
                mAdLogView.setBackgroundColor(Color.WHITE);
                mAdLogView.setTextColor(Color.BLACK);
                mAdLogView.setTextSize(12f);
                mAdLogView.setVerticalScrollBarEnabled(true);
                mAdLogView.setGravity(Gravity.BOTTOM);
                mAdLogView.setPadding(12, 0, 12, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // On each text change the log fades out over 500 ms and then back in over 500
                    // ms.
                    mAdLogView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                mAdLogView.animate().alpha(0f).setDuration(500L).setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(@NonNull Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(@NonNull Animator animation) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                            mAdLogView.animate().alpha(1f).setDuration(500L).start();
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).start();
                            }
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                }
                if (mMoPubBannerWrapper != null) {
                    mAdLogView.setText(mMoPubBannerWrapper.getLastReport());
                }
                if (gameTableParent != null) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) gameTableParent.getLayoutParams();
                    // The parent's bottom margin grows by 50 dp to make room for the refresh
                    // button.
                    layoutParams.bottomMargin = layoutParams.bottomMargin + DpHelper.asIntPixels(50, this);
                    Button cmoRefreshButton = new Button(this);
                    gameTableParent.addView(cmoRefreshButton, lp);
                    LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpHelper.asIntPixels(250, this));
                    textViewLayoutParams.gravity = Gravity.BOTTOM;
                    gameTableParent.addView(mAdLogView, textViewLayoutParams);
                    // The manual refresh forces the bid loader when bidding is enabled, and the
                    // banner itself otherwise, matching how loadBanner drives loading.
                    cmoRefreshButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getResources().getBoolean(R.bool.amazon_bidding_enabled)) {
                                mAdloader.forceRefresh();
                            } else {
                                mMoPubBannerWrapper.forceRefresh();
                            }
                        }
                    });
                    cmoRefreshButton.setBackgroundColor(Color.GREEN);
                    cmoRefreshButton.setText("Refresh ad");
                }
            }

            if (mMoPubBannerWrapper != null) {
                insertBanner(mMoPubBannerWrapper.getView());
            }
        }


        int sidePadding = (int) getResources().getDimension(R.dimen.qk_side_margin);
        // For example, a screenWidth of 1080 px with a 48 px side margin gives a 984 px play
        // button.
        int buttonWidth = screenWidth - sidePadding * 2;
        playButton = NewGameTableUserActivity.createPlayButton(this, buttonWidth);
        addPlayButtonLifelineNotification();

        listView = (ListView) findViewById(R.id.list);

        if (QkSettingsHelper.shouldShowAds(this, mUser)) {
            listView.setPadding(sidePadding, 0, sidePadding, 80);
        }

        if (QkSettingsHelper.shouldShowAds(activity, mUser))
            listView.setPadding(sidePadding, 0, sidePadding, 50);

        yourTurnGamesAdapter = new GameTableAdapter(getContext(), yourTurnGames, mUser);

        yourTurnGamesAdapter.setOnGameTableClickListener(gameTableClickListener);
        // The play button belongs to the your-turn adapter, so it is drawn inside that section of
        // the list.
        yourTurnGamesAdapter.setPlayButton(playButton);

        recommendedOpponentsAdapter = new GameTableAdapter(getContext(), recommendedOpponentsCells, mUser);
        recommendedOpponentsAdapter.setOnGameTableClickListener(gameTableClickListener);

        recommendedHelper.setRecommendedHeader(recommendedOpponentsAdapter);

        activeGamesAdapter = new GameTableAdapter(getContext(), activeGames, mUser);
        activeGamesAdapter.setQkHeaderView(new QkHeaderView(getContext(), R.string.games_waiting_for, (int) getResources().getDimension(R.dimen.qk_list_top_margin), true));
        activeGamesAdapter.setOnGameTableClickListener(gameTableClickListener);

        //DEF FINISHED
        finishedGamesAdapter = new GameTableAdapter(getContext(),
                finishedGames,
                mUser);
        QkHeaderView qkHeaderView = new QkHeaderView(
                getContext(),
                R.string.games_finished_games,
                (int) getResources().getDimension(R.dimen.qk_list_top_margin),
                true);
        qkHeaderView.setClearButton(onClearClickListener);
        finishedGamesAdapter.setQkHeaderView(qkHeaderView);

        finishedGamesAdapter.setOnGameTableClickListener(gameTableClickListener);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);

        // The order in which adapters are added is the on-screen order of the sections.
        mergeAdapter = new MergeListAdapter();

        mergeAdapter.addAdapter(yourTurnGamesAdapter);
        mergeAdapter.addAdapter(recommendedOpponentsAdapter);

        mergeAdapter.addAdapter(activeGamesAdapter);
        mergeAdapter.addAdapter(finishedGamesAdapter);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLoggedInView = inflater.inflate(R.layout.logged_in_avatar_fragment, null, false);

        usernameText = (CustomFontTextView) mLoggedInView.findViewById(R.id.usernameText);
        cornerWrapper = (RelativeLayout) mLoggedInView.findViewById(R.id.cornerWrapper);
        userAvatar = (ImageView) mLoggedInView.findViewById(R.id.avatarImage);

        // Enterprise builds show the user's tag line in place of the logged-in text and make the
        // name bold.
        if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            ((TextView) mLoggedInView.findViewById(R.id.loggedInAsText)).setText(mUser.getTagLine());

            usernameText.setTypeface(usernameText.getTypeface(), Typeface.BOLD);
        }
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) cornerWrapper.getLayoutParams();
        // A negative right margin equal to the list's side padding pulls the corner wrapper out to
        // the right edge of the screen.
        lp.setMargins(0, 0, -sidePadding, 0);


        ViewGroup brisaTraView = (ViewGroup) inflater.inflate(R.layout.brisatra_banner, null, false);
        ImageView gameTableFacebookButton = (ImageView) brisaTraView.findViewById(R.id.gametable_facebook_button);
        ImageView gameTableVkButton = (ImageView) brisaTraView.findViewById(R.id.gametable_vk_button);
        ImageView gameTableTwitterButton = (ImageView) brisaTraView.findViewById(R.id.gametable_twitter_button);

        if (!VkHelper.shouldShowVk(this)) {
            gameTableVkButton.setVisibility(View.GONE);
        } else {
            gameTableVkButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = String.format("%s/?redirect=vk", ProductHelper.getBackendLink(GameTableActivity.this));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            });
        }

        if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            String FacebookDesc = getResources().getString(R.string.facebook_desc);
            gameTableFacebookButton.setContentDescription(FacebookDesc);

            String twitterDesc = getResources().getString(R.string.twitter_desc);
            gameTableTwitterButton.setContentDescription(twitterDesc);

            gameTableFacebookButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String url = String.format("%s/?redirect=facebook", ProductHelper.getBackendLink(GameTableActivity.this));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            });
            gameTableTwitterButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = String.format("%s/?redirect=twitter", ProductHelper.getBackendLink(GameTableActivity.this));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            });

            FeoAutoFitTextView2 copyrightText = (FeoAutoFitTextView2) brisaTraView.findViewById(R.id.gametable_copyright_year_text);
            copyrightText.setWidth((int) (screenWidth * 0.5f)); //TODO create setter
            copyrightText.setTextColor(0x80FFFFFF); //TODO set in xml
            copyrightText.setText(createCopyrightText());
        } else {
            gameTableFacebookButton.setVisibility(View.GONE);
            gameTableTwitterButton.setVisibility(View.GONE);

            brisaTraView.removeView(gameTableFacebookButton);
            brisaTraView.removeView(gameTableTwitterButton);
            QkEnterpriseConfigurationHelper instance = QkEnterpriseConfigurationHelper.getInstance(this);
            ImageView target = (ImageView) brisaTraView.findViewById(R.id.imageView1);
            instance.loadCompanyLogo(this, target, false);

            target.setMaxWidth(FeoGraphicsHelper.getWidth(this, R.drawable.gametable_feo_logo_bottom));
        }

        CustomFontTextView version = (CustomFontTextView) brisaTraView.findViewById(R.id.version);
        ViewHelper.setAlpha(version, 0.5f);
        try {
            String pkg = getPackageName();
            // The package's versionName is appended to the label. Staging builds show it large and
            // red, and a missing package entry shows " ?".
            version.setText(version.getText() + " " + getPackageManager().getPackageInfo(pkg, 0).versionName);
            if (ProductHelper.isStaging(this)) {
                version.setTextColor(Color.RED);
                version.setShadowLayer(1.0f, 2.0f, 2.0f, Color.argb(255, 255, 255, 255));
                version.setTextSize(30.0f);
            }
        } catch (PackageManager.NameNotFoundException e) {
            version.setText(version.getText() + " ?");
        }

        listView.addFooterView(brisaTraView);
        listView.setClipChildren(false);


        tvViewWrapper = new LinearLayout(this);
        // Both headers are added before setAdapter, which older Android versions require. Header
        // order matters: list position 0 is mLoggedInView, 1 is tvViewWrapper, and merge item 0
        // starts at position 2.
        listView.addHeaderView(mLoggedInView);
        listView.addHeaderView(tvViewWrapper);
        listView.setAdapter(mergeAdapter);

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A play-button tap plays sound 2 and opens the new game screen.
                SoundHandler.getInstance(activity).playSound(activity, 2);
                showNewGameActivity();
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                onManualRefresh();
            }
        });
    }

    private TutorialGameTable1 tutorialGameTable1;
    private TutorialGameTable3 tutorialGameTable3;

    private void initTutorial() {
        int radius = DpHelper.dipsToIntPixels(37f, getContext());


        // The same 37 dp radius is used for all four corners of the highlighted rectangle, as four
        // x/y pairs.
        final int[] cornerRadius = new int[]{radius, radius, radius, radius, radius, radius, radius, radius};
        // Tutorial 1 highlights the play button whenever it has not been recorded as seen.
        boolean shouldShowTutorialTable1 = !TutorialView.isSeen(getContext(), TutorialGameTable1.ID, TutorialGameTable1.SEEN_TIME);
        if (shouldShowTutorialTable1) {
            tutorialGameTable1 = new TutorialGameTable1(getContext(), false, null);
            tutorialGameTable1.addTargetView(new TutorialTarget(playButton, TutorialTarget.TargetViewType.ROUNDED_RECT, cornerRadius));
            tutorialGameTable1.insert();
            tutorialGameTable1.show();
            tutorialGameTable1.step();
        }

        // Tutorial 3 needs tutorial 1 already seen, tutorial 3 unseen, and more than one your-turn
        // cell. divideGames always appends an empty cell to that list, so more than one means at
        // least one real your-turn game.
        boolean shouldShowTutorialTable3 =
                TutorialView.isSeen(getContext(), TutorialGameTable1.ID, TutorialGameTable1.SEEN_TIME)
                        && !TutorialView.isSeen(getContext(), TutorialGameTable3.ID, TutorialGameTable3.SEEN_TIME)
                        && yourTurnGames.size() > 1;
        if (shouldShowTutorialTable3) {
            tutorialGameTable3 = new TutorialGameTable3(getContext(), false, null);
            tutorialGameTable3.insert();

            // The target view only exists after layout, so a listener that removes itself waits
            // for the first layout pass. It uses the removal method that matches the API level.
            listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // Child 3 is the row for merge item 1, because the two headers take positions
                    // 0 and 1 when the list is at the top. If that item is not a game cell, or
                    // there are too few rows, the tutorial is removed. Showing it clears the guest
                    // flag.
                    if (listView.getChildCount() > 3) {
                        View childView = listView.getChildAt(3);
                        Object gameTableCell = mergeAdapter.getItem(1);
                        if (!(gameTableCell instanceof GameTableCell)) {
                            tutorialGameTable3.removeAndClear();
                            tutorialGameTable3 = null;
                            return;
                        }
                        tutorialGameTable3.addTargetView(new TutorialTarget(childView, TutorialTarget.TargetViewType.ROUNDED_RECT, cornerRadius));
                        tutorialGameTable3.show();
                        tutorialGameTable3.step();
                        QkSettingsHelper.setIsGuestUser(GameTableActivity.this, false);
                    } else {
                        tutorialGameTable3.removeAndClear();
                        tutorialGameTable3 = null;
                    }

                }
            });
        }
    }

    private void showBannerProgressDialog() {
        // Nothing is shown for a finishing activity. The timeout is still not posted in that case,
        // because of the early return.
        if (isFinishing()) {
            return;
        }
        final String loading = getResources().getString(R.string.general_loading);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = ProgressDialog.show(GameTableActivity.this, "", loading);
            }
        });
        handler.postDelayed(hideBannerRunnable, BANNER_LIMIT);
    }

    private void hideBannerProgressDialog() {
        // Posted to the main looper, so it runs on the UI thread whichever thread the banner
        // callback comes from. The field is nulled afterwards, so a later call (callback and then
        // timeout) finds nothing to dismiss.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        });
    }

    private void handleFinishedGames() {
        for (GameTableCell gameCell : finishedNotifyGames) {
            final Game game = gameCell.getQkGame();
            // Only games flagged to show their result get a dialog. A win also gets a brag
            // callback that reopens the game in GameActivity with brag extras.
            if (game.shouldShowResult()) {
                final GameFinishedDialog gameFinishedDialog;

                if (game.getGameResult() == GameResult.WIN) {
                    BragCallback bragCallback = new BragCallback() {

                        @Override
                        public void brag(@BragActivity.BragMode int bragMode) {
                            Intent gameIntent = new Intent(GameTableActivity.this, GameActivity.class);
                            gameIntent.putExtra(DatabaseHandler.KEY_GAME_ID, game.getId());
                            gameIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
                            gameIntent.putExtra("brag", true);
                            gameIntent.putExtra(BragActivity.KEY_BRAG_MODE, bragMode);
                            gameIntent.putExtra(INTENT_KEY_GAME_TYPE, game.getClass());
                            GameTableActivity.this.startActivity(gameIntent);
                        }

                    };
                    gameFinishedDialog = new GameFinishedDialog(this, game, mDatabaseHandler, mUser, bragCallback);
                } else {
                    gameFinishedDialog = new GameFinishedDialog(this, game, mDatabaseHandler, mUser);

                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        gameFinishedDialog.show();
                    }
                });
            }
        }
        // Cleared after queuing, so each result dialog is produced once per rebuild of the list.
        finishedNotifyGames.clear();
    }

    private void handleInviteGames() {
        for (GameTableCell gameCell : inviteNotifyGames) {
            final Game game = gameCell.getQkGame();

            // The cast requires every invite game to be a QkGame. Games that fail the permission
            // check get no dialog.
            final boolean valid = QkPermissionsHelper.checkInviteGamePermission(mDatabaseHandler, mUser, getContext(), (QkGame) game);
            if (valid) {
                final InviteDialog inviteDialog = new InviteDialog(this, game, mDatabaseHandler, this);
                // The dialog object is built even for a duplicate, but it is only shown when this
                // game id is not already open.
                if (!showingInviteDialogs.contains(game.getId())) {
                    showingInviteDialogs.add(game.getId());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            inviteDialog.show();
                        }
                    });
                }
            }
        }
        inviteNotifyGames.clear();
    }

    private void refreshListData() {
        // Every list is sorted with the same comparator before the adapters are told to redraw.
        Collections.sort(yourTurnGames, new SortByGameStateComparator());
        Collections.sort(activeGames, new SortByGameStateComparator());
        Collections.sort(finishedGames, new SortByGameStateComparator());
        Collections.sort(finishedNotifyGames, new SortByGameStateComparator());
        Collections.sort(inviteNotifyGames, new SortByGameStateComparator());

        yourTurnGamesAdapter.notifyDataSetChanged();

        // The recommended section is only refreshed when the feature is on and divideGames
        // actually produced recommended cells.
        if (qkSettings.isRecommendedOpponentsEnabled() && recommendedOpponentsCells.size() > 0 && recommendedOpponentsAdapter != null) {
            recommendedHelper.refreshRecommendedOpponents(games, recommendedOpponentsCells, recommendedOpponentsAdapter);
        }

        activeGamesAdapter.notifyDataSetChanged();
        finishedGamesAdapter.notifyDataSetChanged();

    }

    private void updateWithGamesFromLocalDb() {
        updateWithGamesFromLocalDb(false);
    }

    private void updateWithGamesFromLocalDb(boolean showAlerts) {
        final List<QkMonthlyQuiz> quizzes = QkMonthlyQuiz.getAllWithoutQuestionsInGameTable(this);
        // A fresh list from the database, to which qualifying monthly quizzes are appended.
        games = mDatabaseHandler.getGames(mUser);

        for (QkMonthlyQuiz quiz : quizzes) {
            // A quiz stays if it was not given up, is not cleared, and either its published range
            // has not ended or it already has at least one answer. For example, a quiz whose range
            // ended yesterday stays if the user answered a question and is dropped if not.
            if (
                    quiz != null &&
                            (quiz.getAnswers() == null || !quiz.getAnswers().didGiveUp()) &&
                            (
                                    Calendar.getInstance().getTime().compareTo(quiz.getPublishedDaterange().getUpper()) <= 0 ||
                                            (
                                                    quiz.getAnswers() != null &&
                                                            quiz.getAnswers().getAnswers() != null &&
                                                            quiz.getAnswers().getAnswers().size() != 0
                                            )
                            ) &&
                            (!quiz.isCleared())
                    ) {
                games.add(quiz);
            }
        }

        updateViewWithGames(games, showAlerts);
    }

    private void showDialogForFinishedQuizzes(List<QkMonthlyQuiz> quizzes) {
        for (QkMonthlyQuiz quiz : quizzes) {
            // A finished quiz's dialog appears once per quiz id. It needs the finished state, no
            // timeout, at least 18 loaded questions, and no earlier record of being seen; the
            // record is written right after showing.
            if (quiz.getGameState() == GameState.FINISHED &&
                    quiz.shouldShowGameFinishedDialog() &&
                    !quiz.youTimedOut() &&
                    !QkSettingsHelper.hasSeenMonthlyQuizFinished(this, quiz.getId()) &&
                    quiz.getQuestions(this) != null &&
                    quiz.getQuestions(this).size() >= 18) {
                GameFinishedDialog dialog = new GameFinishedDialog(getContext(), quiz, mDatabaseHandler, mUser, null);
                dialog.show();
                QkSettingsHelper.setHasSeenMonthlyQuizFinished(this, quiz.getId());
            }
        }
    }

    private void divideGames() {
        // Every section list is emptied first, so repeated calls never duplicate cells.
        yourTurnGames.clear();
        activeGames.clear();
        inviteNotifyGames.clear();
        finishedGames.clear();
        finishedNotifyGames.clear();
        recommendedOpponentsCells.clear();

        // The recently challenged id is read and reset in one step, so the add-friend question is
        // asked at most once per challenge.
        long recentlyChallengedId = QkSettingsHelper.getRecentlyChallengedUser(this);
        QkSettingsHelper.setRecentlyChallengedUser(this, null);
        User shouldAskAddFriend = null;

        ArrayList<User> waitingUsers = new ArrayList<User>();
        int nWaitingAcceptGames = 0;

        if (games != null) {

            for (Game game : games) {
                // WAITING_ACCEPT games get no cells of their own; they are counted and their
                // opponents collected. Other states map to one section each, and unknown states
                // are dropped.
                switch (game.getGameState()) {
                    case WAITING_ACCEPT:
                        nWaitingAcceptGames++;
                        User opponent = game.getOpponent();
                        waitingUsers.add(opponent);
                        if (opponent.getId() == recentlyChallengedId) {
                            shouldAskAddFriend = opponent;
                        }
                        break;

                    case MY_TURN:
                        yourTurnGames.add(new GameTableCell(game));
                        break;

                    case OPPONENT_TURN:
                        activeGames.add(new GameTableCell(game));
                        break;

                    case INVITE:
                        inviteNotifyGames.add(new GameTableCell(game));
                        break;

                    case FINISHED:
                        finishedGames.add(new GameTableCell(game));
                        break;

                    default:
                        break;
                }
                // Independent of state, any game flagged to show its result is also queued for
                // handleFinishedGames.
                if (game.shouldShowResult()) {
                    finishedNotifyGames.add(new GameTableCell(game));
                }
            }

        }

        // Recommended opponents are only offered when there is no your-turn game. The first time
        // any appear, the visible event is logged to both analytics loggers.
        if (qkSettings.isRecommendedOpponentsEnabled() && (yourTurnGames.size() == 0)) {
            recommendedHelper.refreshRecommendedOpponents(games, recommendedOpponentsCells, recommendedOpponentsAdapter);
            if (recommendedOpponentsCells.size() > 0 && !QkSettingsHelper.hasSeenRecommendedOpponents(this)) {
                FbEventsHelper.recommendedOpponentsVisible(fbLogger, qkSettingsHelper);
                BigQueryEventsHelper.recommendedOpponentsVisible(bqLogger);
                QkSettingsHelper.setHasSeenRecommendedOpponents(this);
            }
        }
        if (nWaitingAcceptGames > 0) {
            // All waiting games collapse into one summary cell at the end of the waiting section.
            // For example, three waiting games give one cell with count 3 and those three
            // opponents.
            activeGames.add(new GameTableCell(nWaitingAcceptGames, waitingUsers));
        }

        // Always added, so the your-turn section never ends up empty.
        yourTurnGames.add(new GameTableCell());

        if (shouldAskAddFriend != null) {
            askFriend(shouldAskAddFriend);
        }
    }

    private void askFriend(final User friend) {
        //If not a friend
        if (!mDatabaseHandler.isFriend(mUser.getId(), friend.getId())) {
            new CustomDialog.Builder(this)
                    .withTitle(R.string.add_friend_desc)
                    .withText(String.format(getString(R.string.games_add_friend), friend.getName()))
                    .addButton(0, getString(R.string.general_yes), new OnClickListener() {
                        @Override
                        public void onClick(@NonNull View view) {
                            QkPermissionsHelper.checkAddFriendPermissions(mDatabaseHandler, mUser, friend, activity);
                        }
                    }, true, false)
                    .addButton(1, getString(R.string.general_no), null, true, false)
                    .build()
                    .show();
        }
    }

    private void updateViewWithGames(List<Game> games, boolean showAlertViews) {
        // A null list is replaced by an empty one, so divideGames and the quiz scan below always
        // get a list.
        if (games == null) {
            games = new ArrayList<Game>();
        }
        this.games = games;

        divideGames();
        refreshListData();

        // Finished-quiz dialogs are checked on every call. Invite and result dialogs only appear
        // when showAlertViews is true.
        final List<QkMonthlyQuiz> quizzes = new ArrayList<QkMonthlyQuiz>();
        for (Game game : games) {
            if (game instanceof QkMonthlyQuiz) {
                quizzes.add((QkMonthlyQuiz) game);
            }
        }
        showDialogForFinishedQuizzes(quizzes);
        if (showAlertViews) {
            handleInviteGames();
            handleFinishedGames();
        }

        // The corner button and the action bar are rebuilt every time, since both depend on the
        // current settings and games.
        addActionButton();
        initActionBar();
    }

    private Activity getContext() {
        // Returns this activity, so anonymous classes can use it where an Activity or a Context is
        // needed.
        return this;
    }

    private void refreshGames(String reloadType) {
        // The refreshing flag is shared with refreshGamesInList, so only one server refresh of
        // either kind runs at a time.
        if (QkRefreshGametableHelper.getHandler().isRefreshing()) {
            return; // Aka, only do one refresh at a time
        }
        // update purchases to server
        QkIapHelper.syncPurchasesToServer(this, mDatabaseHandler, null, null);

        // The spinner and the shared flag are set before the request; onFinish stops the spinner.
        swipeRefreshLayout.setRefreshing(true);
        QkRefreshGametableHelper.getHandler().setRefreshing();

        QkApiWrapper.getInstance(this).getActiveGames(reloadType).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

            private boolean mShouldShowFacebookPopup = false;

            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                // A null body leaves the list untouched.
                if (responseBody == null) {
                    return;
                }
                // Remembered here and acted on in onFinish, once the spinner is off.
                mShouldShowFacebookPopup = responseBody.optBoolean("show_fb_popup");
                QkSettingsHelper.clearGameRefreshID(mContext);
                QkGameIdTuple gameTuple = QkGaeJsonHelper.saveUserRequestActiveGames(GameTableActivity.this, responseBody, mDatabaseHandler);
                if (gameTuple != null) {
                    User user = mDatabaseHandler.getUser(gameTuple.getUid());

                    if (games == null) {
                        games = new ArrayList<>();
                    }
                    // The games list is emptied and refilled in place, so any holder of this list
                    // sees the new games. The user is replaced only when the response names one
                    // found in the database.
                    games.clear();
                    games.addAll(gameTuple.getGames());
                    if (user != null) {
                        mUser = user;
                    }
                }
                // After saving, settings are reloaded, game notifications cleared and the reload
                // recorded. The view is then rebuilt with alert dialogs enabled.
                reloadSettings();
                QkGcmListenerService.clearNotifications(getContext());
                QkSettingsHelper.handleSuccessfullGamesReload(mContext);

                updateViewWithGames(games, true);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                swipeRefreshLayout.setRefreshing(false);

                if (mShouldShowFacebookPopup && (!TutorialBubbleView.isShowing())) {
                    showFacebookFriendsOnLoginPopup();
                }
            }

        });
    }


    private void onResumeRefresh() {
        long limit = 600000; // 10 minutes
        // Resume picks the heaviest needed refresh: a full "_t" refresh after 10 minutes,
        // otherwise "_p" when flagged, otherwise a refresh of the listed games if any.
        boolean shouldMakeFullRefresh = QkRefreshGametableHelper.moreTimeSinceLastFullRefresh(this, limit);

        if (shouldMakeFullRefresh) {
            refreshGames("_t");
        } else if (QkSettingsHelper.shouldRefreshGames(this)) {
            refreshGames("_p");
        } else if (QkSettingsHelper.hasGamesToRefresh(this)) {
            refreshGamesInList();
        }
        // Enterprise builds reload the user to show an updated tag line.
        if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            mUser = mDatabaseHandler.getUser(mUser.getId());

            TextView tagLine = (TextView) mLoggedInView.findViewById(R.id.loggedInAsText);
            tagLine.setText(mUser.getTagLine());
        }

    }

    private void onPushRefresh() {
        // Uses the server's automatic full-refresh threshold. Unlike onResumeRefresh, the final
        // fallback refreshes the listed games without first checking whether any are listed.
        long limit = autoRefreshLimit;
        boolean shouldMakeFullRefresh = QkRefreshGametableHelper.moreTimeSinceLastFullRefresh(this, limit);

        if (qkSettings.isRecommendedOpponentsEnabled()) {
            recommendedHelper.refreshRecommendedOpponents(games, recommendedOpponentsCells, recommendedOpponentsAdapter);
        }
        if (shouldMakeFullRefresh) {
            refreshGames("_pt");
        } else if (QkSettingsHelper.shouldRefreshGames(this)) {
            refreshGames("_p");
        } else {
            refreshGamesInList();
        }
    }

    private void onManualRefresh() {
        // Reads the recommended flag from the onCreate snapshot, and compares against
        // manualRefreshLimit from the latest settings.
        if (qkSettingsHelper.isRecommendedOpponentsEnabled()) {
            recommendedHelper.refreshRecommendedOpponents(games, recommendedOpponentsCells, recommendedOpponentsAdapter);
        }

        boolean shouldMakeFullRefresh = QkRefreshGametableHelper.moreTimeSinceLastFullRefresh(this, manualRefreshLimit);

        if (shouldMakeFullRefresh) {
            refreshGames("_m");
        } else if (QkSettingsHelper.hasGamesToRefresh(this)) {
            refreshGamesInList();
        } else {
            FeoGraphicsHelper.showProgressDialog(this.getContext());
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void refreshGamesInList() {

        // Shares the single-refresh flag with refreshGames.
        if (QkRefreshGametableHelper.getHandler().isRefreshing()) {
            return;
        }

        Context context = getContext();
        // No stored list means no request is made; notifications are still cleared at the end.
        JSONArray jArray = QkSettingsHelper.getGameRefreshList(context);

        if (jArray != null) {
            swipeRefreshLayout.setRefreshing(true);

            QkRefreshGametableHelper.getHandler().setRefreshing();

            QkApiWrapper.getInstance(this).getGames(jArray).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

                @Override
                protected void onApiSuccess(JSONObject responseBody) {
                    // Saves the returned games and coins, then rebuilds from the database with
                    // alerts, before clearing the stored refresh id.
                    QkGaeJsonHelper.saveGames(GameTableActivity.this, responseBody.optJSONArray("games"), mUser, mDatabaseHandler);
                    QkGaeJsonHelper.saveCoins(responseBody.optJSONObject("coins"), mUser, mDatabaseHandler);
                    updateWithGamesFromLocalDb(true);

                    QkSettingsHelper.clearGameRefreshID(getContext());
                }

                @Override
                protected void onFinish() {
                    super.onFinish();

                    swipeRefreshLayout.setRefreshing(false);
                }
            });

        }
        QkGcmListenerService.clearNotifications(context);
    }

    private void showNewGameActivity() {
        Intent newGameIntent = new Intent(this, NewGameActivity.class);

        Bundle bundle = new Bundle();
        // The new game screen receives the current recommended opponents along with the user id.
        bundle.putParcelableArrayList("key_recommended_opponents", recommendedHelper.getRecommendedOpponents());
        bundle.putLong(DatabaseHandler.KEY_USER_ID, mUser.getId());
        newGameIntent.putExtras(bundle);

        startActivity(newGameIntent);
    }

    private void showSettingsActivity() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        settingsIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());

        startActivity(settingsIntent);
    }

    private void showStatisticsActivity() {
        Intent statisticsIntent = new Intent(this, StatisticsMenuActivity.class);
        statisticsIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());

        startActivity(statisticsIntent);
    }

    @Override
    public void initActionBar() {
        // Rebuilt on every updateViewWithGames, so the badge can appear or disappear as the games
        // change.
        statisticsBtn = new ImageView(this);
        statisticsBtn.setImageResource(R.drawable.gametable_stats_selector);
        String statsString = this.getResources().getString(R.string.stats_stats);
        statisticsBtn.setContentDescription(statsString);
        statisticsBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showStatisticsActivity();
            }

        });

        // The labelled block ends the search at the first monthly quiz where it is the user's turn
        // and the quiz stats are unseen. The stats button is then wrapped to carry a badge.
        outer:
        {
            if (games != null) {
                for (Game game : games) {
                    if (game instanceof QkMonthlyQuiz && game.getGameState() == GameState.MY_TURN && !QkSettingsHelper.hasSeenMonthlyQuizStats(this)) {
                        statisticsBtn = new ImageViewNotificationWrapperHack(this, statisticsBtn);
                        ((ImageViewNotificationWrapperHack) statisticsBtn).addNotification();
                        break outer;
                    }
                }
            }
        }

        ImageView settingsBtn = new ImageView(this);
        settingsBtn.setImageResource(R.drawable.gametable_settings_selector);
        String settingsString = this.getResources().getString(R.string.settings_desc);
        settingsBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The logout receiver is registered once, on the first settings tap; its action is
                // the SettingsActivity class name.
                if (mLogOutSuccessfulBroadcastReceiver == null) {
                    LocalBroadcastManager.getInstance(GameTableActivity.this)
                            .registerReceiver(
                                    mLogOutSuccessfulBroadcastReceiver = new LogOutSuccessfulBroadcastReceiver(),
                                    new IntentFilter(SettingsActivity.class.getName())
                            );
                }

                showSettingsActivity();
            }

        });
        settingsBtn.setContentDescription(settingsString);

        ArrayList<ImageView> buttons = new ArrayList<ImageView>();
        // Enterprise builds have no refresh button; the others place it first.
        if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            ImageView refreshBtn = new ImageView(this);
            refreshBtn.setImageResource(R.drawable.actionbar_refresh_selector);
            String refreshString = this.getResources().getString(R.string.refresh_desc);
            refreshBtn.setContentDescription(refreshString);
            refreshBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onManualRefresh();
                }

            });
            buttons.add(refreshBtn);
        }
        buttons.add(statisticsBtn);
        buttons.add(settingsBtn);

        generateActionBar(buttons);
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards results to the Facebook popup delegator, if showFacebookFriendsOnLoginPopup has
        // created one.
        if (mFacebookPopupDelegator != null) {
            mFacebookPopupDelegator.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void invitationAccepted() {
        // Reloads from the database without alert dialogs.
        updateWithGamesFromLocalDb();
    }

    @Override
    public void clearGames() {
        // Requires games to be non-null. Finished QkGames are marked cleared in the database and
        // finished monthly quizzes are cleared and saved. The reload then drops them, because
        // updateWithGamesFromLocalDb skips cleared quizzes.
        for (Game game : games) {
            if (game instanceof QkGame && game.getGameState() == GameState.FINISHED) {
                mDatabaseHandler.setGameAsCleared((QkGame) game);
            } else {
                if (game instanceof QkMonthlyQuiz && game.getGameState() == GameState.FINISHED) {
                    ((QkMonthlyQuiz) game).clear();
                    ((QkMonthlyQuiz) game).save(this);
                }
            }
        }
        updateWithGamesFromLocalDb();
    }

    @Override
    public void isShown(long id) {
        // id is a primitive long, so Java picks ArrayList.remove(Object) with a boxed Long, and
        // the id is removed by value rather than by index.
        showingInviteDialogs.remove(id);
    }

    private class DataUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // REFRESH_GAMETABLE_INTENT forces the "_p" full refresh; REFRESH_GAMES_INTENT lets
            // onPushRefresh choose.
            if (intent.getAction().equals(REFRESH_GAMETABLE_INTENT)) {
                refreshGames("_p");
            } else if (intent.getAction().equals(REFRESH_GAMES_INTENT)) {
                onPushRefresh();
            }
        }
    }

    private final OnClickListener onClearClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            clearGames();
        }

    };

    private final OnClickListener onSkipClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Logs a skip for the opponent currently shown, then advances the recommended cell to
            // the next opponent.
            int index = recommendedHelper.getCurrentRecommendedIndex();
            User skippedRecommended = recommendedHelper.getRecommendedOpponentAt(index);
            FbEventsHelper.recommendedSkipOpponent(fbLogger, qkSettingsHelper, skippedRecommended);
            BigQueryEventsHelper.recommendedSkipOpponent(BigQueryLoggerDelegateProvider.newLogger(activity));
            recommendedHelper.nextRecommendedOpponent(games, recommendedOpponentsCells, recommendedOpponentsAdapter);
        }

    };

    private final OnClickListener onHideRecommendedClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int index = recommendedHelper.getCurrentRecommendedIndex();
            User skippedRecommended = recommendedHelper.getRecommendedOpponentAt(index);
            FbEventsHelper.recommendedSkipOpponent(fbLogger, qkSettingsHelper, skippedRecommended);
            FbEventsHelper.recommendedHideOpponents(fbLogger, qkSettingsHelper);
            BigQueryEventsHelper.recommendedHideOpponents(BigQueryLoggerDelegateProvider.newLogger(activity));
            // Empties the recommended section at once and stores a hide-until time one week from
            // now. For example, a tap now hides recommendations until this same time seven days
            // later.
            recommendedOpponentsCells.clear();
            recommendedOpponentsAdapter.notifyDataSetChanged();

            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.WEEK_OF_YEAR, 1);

            QkSettingsHelper.setHideRecommendedTime(activity, cal.getTimeInMillis());
        }

    };

    final GameTableAdapter.OnGameTableClickListener gameTableClickListener = new GameTableAdapter.OnGameTableClickListener() {

        @Override
        public void onGameTableClick(GameTableCell gameTableCell) {
            GameTableCellType type = gameTableCell.getGameTableCellType();
            // Three cases: the waiting summary cell opens a dialog listing the waiting players, a
            // recommended cell opens the challenge dialog, and any other cell opens its game.
            if (type.equals(GameTableCellType.WAITING_ACCEPT)) {
                String waitingOn = activity.getString(R.string.games_waiting_for);
                QkHelper.showCustomOkDialog(activity, waitingOn, gameTableCell.getWaitingPlayersString());
            } else if (type.equals(GameTableCellType.RECOMMENDED_OPPONENT)) {
                showChallengeOpponentDialog(gameTableCell.getUser());
            } else {
                SoundHandler.getInstance(activity).playSound(activity, 2);
                Game game = gameTableCell.getQkGame();
                // A monthly quiz opens its rules screen first while rules should show, it is the
                // user's turn and the user has not timed out; otherwise GameActivity opens with
                // the game id, class and user.
                if (game instanceof QkMonthlyQuiz
                        && QkSettingsHelper.shouldShowMonthlyQuizRules(GameTableActivity.this)
                        && game.getGameState() == GameState.MY_TURN
                        && !game.youTimedOut()) {
                    Intent intent = new Intent(GameTableActivity.this, MonthlyQuizRuleActivity.class);
                    intent.putExtra("quiz_id", game.getId());
                    intent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
                    startActivity(intent);
                } else {
                    Intent gameIntent = new Intent(activity, GameActivity.class);
                    gameIntent.putExtra(DatabaseHandler.KEY_GAME_ID, game.getId());
                    gameIntent.putExtra(INTENT_KEY_GAME_TYPE, game.getClass());
                    gameIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
                    activity.startActivity(gameIntent);
                }
            }
        }

    };

    /**
     * An ImageView that keeps the original button inside its own FrameLayout, so a notification
     * badge can be layered over it.
     */
    public static class ImageViewNotificationWrapperHack extends ImageView {

        public ImageView imageView;
        public FrameLayout frameLayout;

        public ImageViewNotificationWrapperHack(Context context, ImageView imageView) {
            super(context);
            this.imageView = imageView;
            this.frameLayout = new FrameLayout(context);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            frameLayout.addView(imageView, lp);
        }

        public void addNotification() {
            NotificationView notificationView = new NotificationView(getContext(), true);
            FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The badge sits top-right with 2 dp top and 4 dp right margins.
            nlp.gravity = Gravity.RIGHT | Gravity.TOP;
            int topMargin = DpHelper.asIntPixels(2f, getContext());
            int rightMargin = DpHelper.asIntPixels(4f, getContext());
            nlp.setMargins(0, topMargin, rightMargin, 0);
            frameLayout.addView(notificationView, nlp);
        }

    }

    private void openTVView() {
        // Yes leaves the app for the TV app; no just closes the dialog.
        new CustomDialog.Builder(this)
                .withTitle(R.string.itv_allow_tv_login_title)
                .withText(R.string.itv_leaving_app_mess)
                .addButton(0, getString(R.string.general_yes), new OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        TvHelper.openTvApp(GameTableActivity.this);
                    }
                }, true, false)
                .addButton(1, getString(R.string.general_no), null, true, false)
                .build()
                .show();
    }

    @Override
    public void onTvClick() {
        openTVView();
    }

    @Override
    public void onURLClick() {

        // The action is read from the onCreate snapshot, while the URL and promo id come from the
        // latest settings.
        String url = qkSettings.getCornerURL();
        long promoID = qkSettings.getPromoID();

        if (qkSettingsHelper.getAction() != null && !qkSettingsHelper.getAction().equals("fullscreen_promo")) {
            Intent cornerIntent;

            // URLs with the market scheme open through ACTION_VIEW; any other URL opens in
            // QkWebActivity. Both paths log corner_pressed with the URL.
            if (url.startsWith("market")) {
                cornerIntent = new Intent(Intent.ACTION_VIEW);
                cornerIntent.setData(Uri.parse(url));
            } else {
                cornerIntent = new Intent(this, QkWebActivity.class);
                cornerIntent.putExtra("KEY_URL", url);
            }

            BigQueryEventsHelper.logEvent(bqLogger, "corner_pressed", null, url);

            startActivity(cornerIntent);

        } else {
            // For fullscreen_promo or a null action, the promo dialog with the stored id is shown
            // and logged. Nothing happens if no dialog with that id exists.
            PromoDialog cornerPromoPopup = PromoDialogHelper.getInstance().getPromoDialogById(promoID);
            if (cornerPromoPopup != null) {
                BigQueryEventsHelper.logEvent(bqLogger, "corner_pressed", null, cornerPromoPopup.getActionUrl());
                cornerPromoPopup.showPopup(this);
            }
        }
    }

    private void showFacebookFriendsOnLoginPopup() {
        // Kept in a field so onActivityResult can forward results to the same delegator.
        mFacebookPopupDelegator = FacebookOnLoginPopupDialogDelegator.newInstance(this, mUser.getId());

        mFacebookPopupDelegator.showIfShould(this);
    }

    public void showChallengeOpponentDialog(User opponent) {
        final User finalOpponent = opponent;

        // Adding the opponent as a friend, or successfully opening a game with them, refreshes the
        // recommended section so it can change.
        Runnable addFriendCallback = new Runnable() {
            @Override
            public void run() {
                mDatabaseHandler.addFriend(mUser, finalOpponent);
                recommendedHelper.refreshRecommendedOpponents(games, recommendedOpponentsCells, recommendedOpponentsAdapter);
            }
        };

        Runnable startGameCallback = new Runnable() {
            @Override
            public void run() {
                boolean valid = QkPermissionsHelper.openGameModeSelector(activity, mUser, finalOpponent, mDatabaseHandler, true);
                if (valid) {
                    //The opponent previously invited won't be shown as recommended
                    //but the other recommended opponents might have changed in importance
                    recommendedHelper.refreshRecommendedOpponents(games, recommendedOpponentsCells, recommendedOpponentsAdapter);
                }
            }
        };

        recommendedHelper.showChallengeOpponentDialog(opponent, addFriendCallback, startGameCallback);
    }

    public String createCopyrightText() {
        String appName = getResources().getString(com.bellemex.R.string.app_name);
        int releaseYear = getResources().getInteger(R.integer.release_year);

        SimpleDateFormat sdf = new SimpleDateFormat("yy", Locale.ENGLISH);
        String currentYear = sdf.format(new Date());
        String feo = getResources().getString(R.string.feo_media);

        // The release year is printed in full and the current year as two digits from the "yy"
        // pattern, giving "name - © <release>/<yy> <feo_media>". The English locale keeps the
        // digits Western.
        return String.format(Locale.ENGLISH, "%s - © %d/%s %s", appName, releaseYear, currentYear, feo);
    }

    private final class LogOutSuccessfulBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver unregisters itself on its first broadcast and finishes the activity
            // only when KEY_ACTION_FINISH is true.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            if (intent.getBooleanExtra(KEY_ACTION_FINISH, false)) {
                finish();
            }
        }
    }
}
