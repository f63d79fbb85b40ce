/*
 * Runs the screen for a single game: it loads the game from the local database or the server, then
 * swaps one of three full-screen views (status table, category choice, question answering) into
 * one root container, using the view ids 500, 600 and 700. Loading fills the shared game field,
 * and runnables queued in onGameLoaded, such as banner setup and the action bar, wait for it and
 * run once. The views call back through the listener methods here: viewAnimatedOffScreen picks the
 * next screen, updateGame uploads finished rounds, and billing callbacks are forwarded to
 * whichever views exist. Refresh broadcasts and pull-to-refresh, with throttling, decide when
 * games are fetched again. Interstitials, a banner and a premium upsell popup are loaded and shown
 * between rounds.
 */
package se.brisatra.quizkampen.act.game;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mopub.mobileads.BellemexPermissionCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.bidding.AdLoaderWrapper;
import se.brisatra.quizkampen.bidding.AmazonManager;
import se.brisatra.quizkampen.bidding.AppnexusManager;
import se.brisatra.quizkampen.bidding.BidProviderFactory;
import se.brisatra.quizkampen.bidding.DTBAdResponseWrapper;
import se.brisatra.quizkampen.bidding.DTBCallbackWrapper;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.callback.QkGsonCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkGameIdTuple;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.PresageHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.facebook.FacebookOnLoginPopupDialogDelegator;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.models.monthlyquiz.QkMontlyQuizWrapper;
import se.brisatra.quizkampen.notifications.QkGcmListenerService;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;
import se.brisatra.quizkampen.views.PremiumPlayIntent;
import se.brisatra.quizkampen.views.mopub.AbstractMoPubInterstitialWrapper;
import se.brisatra.quizkampen.views.mopub.AbstractMoPubViewWrapper;
import se.brisatra.quizkampen.views.mopub.InterstitialWrapperAdListener;
import se.brisatra.quizkampen.views.mopub.MoPubErrorCodeWrapper;
import se.brisatra.quizkampen.views.mopub.MoPubInterstitialWrapper;
import se.brisatra.quizkampen.views.mopub.MoPubViewWrapper;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;

public class GameActivity extends QkBackgroundActivity implements GameActivityActionListner, BragCallback, QkIapHelper.IabListener {
	
	/**
	 * Extra key put on the chat intent; the incoming game id is read under
	 * DatabaseHandler.KEY_GAME_ID instead.
	 */
	public static String KEY_GAME_ID = "KEY_GAME_ID";
	public static String KEY_USER_ID = "KEY_USER_ID";
	/**
	 * A positive value under this key makes onCreate cancel that notification and log an event; 0
	 * or a missing extra skips both.
	 */
	public static String KEY_NOTIFICATION_ID = "KEY_NOTIFICATION_ID";
	/**
	 * When this boolean extra is true, the brag screen opens once, shortly after the first status
	 * screen has been laid out.
	 */
	public static final String KEY_BRAG = "brag";
	public static final String KEY_OPPONENT_ID = "opponent_id";
	private static final int QUESTION_AMOUNT = 3;


	/**
	 * Holds chooseViewId, gameStatusViewId or answerQuestionViewId for the screen now shown, or 0
	 * before the first one; the refresh receiver and animateToolbar compare against it.
	 */
	private int currentViewId;
    private AnswerQuestionView ansView;
    private GameStatusView statusView;
    private CleanableView chooseCategoryView;
    /**
     * Premium upsell popup; it is null whenever it is not showing, because every path that
     * dismisses it also clears it.
     */
    private PopupWindow pw;

    private AmazonManager mAmazonManager;
    private AdLoaderWrapper mAdloader;
    private AppnexusManager mAppnexusManager;
    private ChatButton chatBtn;

    RelativeLayout mBannerWrapper;
    TextView mAdLogView;
    /**
     * Interstitials shown in this activity. While it is below 6, a dismissed interstitial's
     * wrapper is destroyed so the next loadInterstitial builds a new one; from the sixth show on,
     * the wrapper is kept and reused.
     */
    int nShownInterstitals;


	/**
	 * These ids are compile-time constants, which lets viewAnimatedOffScreen use them as case
	 * labels, and they are set as the views' ids.
	 */
	private final int chooseViewId = 500;
	private final int gameStatusViewId = 600;
	private final int answerQuestionViewId = 700;
	private final int ANIMATION_DURATION = 1000;
	private final int ANIMATION_DURATION_SHORT = 500;
	private DataUpdateReceiver dataUpdateReceiver;
    private QkSettingsHelper qkSettings;
    /**
     * Set when a refresh broadcast arrives while another screen is showing; onResume and the end
     * of a round upload act on it, and successful reloads clear it.
     */
    private boolean shouldRefresh;
    private AbstractMoPubViewWrapper mMoPubBannerWrapper;
    private AbstractMoPubInterstitialWrapper mInterstitialWrapper;
    private boolean wantsToBrag;
    private Game game;
    private long gameId;
    private long userId;
    private Class<?> gameType;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * lastRefreshTime 0 means no manual refresh yet; refreshLimit is the minimum gap in
     * milliseconds between manual refreshes, and reloadSettings overwrites both limits from
     * settings.
     */
    private long lastRefreshTime = 0;
	private long refreshLimit = 10000;
	private long autoRefreshLimit = 0;
	/**
	 * Probabilities compared against Random.nextDouble in showPopup; splashFrequency applies to
	 * regular games, lifelineAdFrequency to mode 1.
	 */
	private double splashFrequency;
	private double lifelineAdFrequency;
	/**
	 * Milliseconds, set in reloadSettings as 1000 times the settings value; each step of the
	 * popup's no-button countdown sleeps this long.
	 */
	private int feoSeconds;
	private DatabaseHandler dbHandler;
	/**
	 * Runnables that need a loaded game. The list runs once, as soon as a game is at hand, from
	 * the local load or from the server.
	 */
	List<Runnable> onGameLoaded = new ArrayList<>();
	private Handler handler;
	/**
	 * Set by the receiver: true for REFRESH_GAMES, false for REFRESH_GAMETABLE; onPushRefresh
	 * forces a full reload when it is false.
	 */
	private boolean isShortPush;
	private int mBragMode;
	private User user;

    private RoundStatusView roundStatusView;
	/**
	 * Filled in setUpRoundStatusView; dotVerticalMargin is also the offset slideToView subtracts
	 * so the round status row lands on the score dots.
	 */
	private int dotVerticalMargin;
	private int dotMargin;
	private int actualRowHeight;

	private FacebookOnLoginPopupDialogDelegator mFacebookPopupDelegator;

	private ViewGroup currentViewGroup;
	private LinearLayout scoreDots;

	public AnswerQuestionView getAnsView() {
		return ansView;
	}

	public AbstractMoPubViewWrapper getBannerWrapper() {
		return mMoPubBannerWrapper;
	}

	public AbstractMoPubInterstitialWrapper getInterstitialWrapper() {
		return mInterstitialWrapper;
	}

	/**
	 * The receiver is registered on every resume and unregistered in onPause, so broadcasts only
	 * reach a visible screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (dataUpdateReceiver == null) {
			dataUpdateReceiver = new DataUpdateReceiver();
		}
		updateChatBtnState();
		IntentFilter intentFilter = new IntentFilter("se.brisatra.quizkampen.REFRESH_GAMETABLE");
		intentFilter.addAction("se.brisatra.quizkampen.REFRESH_GAMES");
		registerReceiver(dataUpdateReceiver, intentFilter);

		// A refresh deferred while another screen showed is applied only once the status screen is
		// current.
		if (shouldRefresh && currentViewId == gameStatusViewId) {
			updateActiveGames(false, "_p");
		}

		// When checkVersion reports true, the app is restarted and this screen closes.
		boolean installed = QkSettingsHelper.checkVersion(this);
		if (installed) {
			QkSettingsHelper.startApp(this);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * dataUpdateReceiver is created in onResume, which always runs before onPause, so the check
	 * only guards the null case.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (dataUpdateReceiver != null) {
			unregisterReceiver(dataUpdateReceiver);
		}
	}

	/**
	 * Ad wrappers and views are torn down before super.onDestroy, and the database handler is
	 * closed last.
	 */
	@Override
	protected void onDestroy() {
		if (mMoPubBannerWrapper != null) {
			mMoPubBannerWrapper.destroy();
		}
		if (mInterstitialWrapper != null) {
			mInterstitialWrapper.destroy();
		}
		if (mAdloader != null) {
			mAdloader.destroy();
		}
		clearUpViews();
		super.onDestroy();
		dbHandler.close();
	}

	/**
	 * Sets up ads, billing and settings, reads the game and user from the intent extras, installs
	 * the single root container, then queues post-load work before starting the load so that work
	 * is already in onGameLoaded when the game arrives.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The shared bid loader is set to the interstitial size with the slot id from resources;
		// loadInterstitial(String) later asks it for a bid.
		mAmazonManager = BidProviderFactory.getInstance().getAmazonManager();
		mAdloader = mAmazonManager.getAdLoader(getApplicationContext());
		mAdloader.setSize(AdLoaderWrapper.AdLoaderSize.INTERSTITIAL, getString(R.string.amazon_interstitial_slot_id));

		if (getResources().getBoolean(R.bool.presage_enabled)) {
			PresageHelper.startPresage(getBaseContext());
		}
		// Created on the main thread, so runnables posted to it run on the UI thread.
		handler = new Handler();
		dbHandler = new DatabaseHandler(this);
		// This activity is the billing listener; queryDone, syncedPurchase, syncError and
		// syncFailure below receive its results.
		qkIapHelper = new QkIapHelper(this, dbHandler, getPubKey(), this);
		// Runs before anything reads refreshLimit, the ad frequencies or feoSeconds.
		reloadSettings();

		// Missing extras give 0 ids and a null gameType; loadLocalGame treats a null type as a
		// regular game.
		gameId = getIntent().getLongExtra(DatabaseHandler.KEY_GAME_ID, 0);
		userId = getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
		gameType = (Class<?>) getIntent().getSerializableExtra("game_type");

		int notificationId = getIntent().getIntExtra(KEY_NOTIFICATION_ID, 0);
		if (notificationId > 0) {
			NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nMgr.cancel(notificationId);
			Bundle eventParams = new Bundle();
			eventParams.putLong("user_id", userId);
			eventParams.putLong("quiz_id", gameId);
			FacebookLoggerDelegateProvider.newLogger(this).logEvent("EVENT_INVITE_TO_MQ_PUSH_PRESSED", eventParams);
		}

		if (QkMonthlyQuiz.class.equals(gameType)) {
			QkSettingsHelper.setHasSeenMonthlyQuiz(this, gameId);
		}
		wantsToBrag = getIntent().getBooleanExtra(KEY_BRAG, false);
		// Without an extra, bragging defaults to win mode.
		mBragMode = getIntent().getIntExtra(BragActivity.KEY_BRAG_MODE, BragActivity.BRAG_MODE_WIN);
		dbHandler.updateUnsyncedCoinsCache(userId);
		user = dbHandler.getUser(userId);
		// currentViewGroup is the one container that setAsCurrentView empties and refills for
		// every screen.
		currentViewGroup = new LinearLayout(this);
		currentViewGroup.setId(android.R.id.content);
		setContentView(currentViewGroup);
		// Runs once a game is present. The inner runOnUiThread is needed because it may be drained
		// from a network callback; a finished-game dialog gets this activity as brag callback only
		// when the result is a win.
		onGameLoaded.add(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initBanner();
						if (QkHelper.isCmo()) {
							addCmoControls();
						}
						if (game.shouldShowGameFinishedDialog()) {
							new GameFinishedDialog(getContext(), game, dbHandler, user, game.getGameResult() == GameResult.WIN ? GameActivity.this : null).show();
						}
					}
				});
			}
		});
		loadGameOnStart(gameId);
	}

	/**
	 * Copies limits from the stored settings; for example a feo setting of 1.5 becomes 1500
	 * milliseconds.
	 */
	private void reloadSettings() {
		qkSettings = dbHandler.getSettings();
		refreshLimit = qkSettings.getRefreshFrequency();
		autoRefreshLimit = qkSettings.getAutoFullRefreshFreq();
		splashFrequency = qkSettings.getSplashFrequency();
		lifelineAdFrequency = qkSettings.getLifelineAdFrequency();
		feoSeconds = (int) (1000 * qkSettings.getFeoSeconds());
	}

	/**
	 * A banner wrapper is created only when ads should be shown to this user; otherwise the field
	 * keeps its earlier value.
	 */
	private void initBanner() {
		if (QkSettingsHelper.shouldShowAds(this, user)) {
			mMoPubBannerWrapper = new MoPubViewWrapper(this);
		}
	}

	/**
	 * Attaches the top bid to the interstitial, reads back its keyword string and returns that
	 * string with the highest price it holds, or 0 when the string is null, empty or has no
	 * matching entry.
	 */
	private Pair<String, Float> getAppnexusTopBid(String adUnitId) {
		mAppnexusManager.attachTopBidForInterstitial(mInterstitialWrapper.getDelegate(), adUnitId);
		String appNexusKeywords = mInterstitialWrapper.getKeywords();
		float maxBid = 0.0f;

		// Take the highest price bucket found in the keywords
		if (appNexusKeywords != null && appNexusKeywords.length() > 0) {
			Pattern p = Pattern.compile("pb_\\d+[a-z]+:\\d+\\.\\d+");
			Matcher m = p.matcher(appNexusKeywords);

			// Each match looks like pb_12ab:0.50; the part after the colon is the price. For
			// pb_12ab:0.50 and pb_3x:1.20 the result is 1.20.
			while (m.find()) {
				String[] splitOnComma = appNexusKeywords.substring(m.start(), m.end()).split(":");
				if (splitOnComma.length == 0) {
					continue;
				}
				float bid = Float.parseFloat(splitOnComma[1]);
				if (bid > maxBid) {
					maxBid = bid;
				}
			}
		}
		return new Pair<>(appNexusKeywords, maxBid);
	}

	/**
	 * With bidding enabled, a bid is requested first and the interstitial loads on both success
	 * and failure; success also attaches the bid keywords. The null checks cover a wrapper cleared
	 * by a dismissal before the bid returns.
	 */
	private void loadInterstitial(String adUnitId) {
		if (getResources().getBoolean(R.bool.amazon_bidding_enabled)) {
			mAdloader.loadAd(new DTBCallbackWrapper() {
				@Override
				public void onFailure(Object object) {
					if (mInterstitialWrapper != null) {
						mInterstitialWrapper.load();
					}
				}

				@Override
				public void onSuccess(DTBAdResponseWrapper response) {
					if (mInterstitialWrapper != null) {
						response.getPricePoints(mAdloader.getUsedSize());
						mInterstitialWrapper.setKeywords(response.getMoPubKeywords());
						mInterstitialWrapper.load();
					}
				}
			});
		} else {
			// Callers assign mInterstitialWrapper right before calling this, so it is set on this
			// path.
			mInterstitialWrapper.load();
		}
	}

	/**
	 * Adds a panel of 400dp with a load button, a show button and a scrolling log of ad reports;
	 * it is built only when QkHelper.isCmo() holds and only attached on API 14 and later.
	 */
	@SuppressLint("SetTextI18n")
	private void addCmoControls() {
		LinearLayout cmoControls = new LinearLayout(this);
		cmoControls.setId(R.id.cmo_controls);
		cmoControls.setOrientation(LinearLayout.VERTICAL);
		Button showButton = new Button(this);
		Button loadButton = new Button(this);
		ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				DpHelper.asIntPixels(100, GameActivity.this));
		showButton.setBackgroundColor(0xff00ff00);
		showButton.setText("Show interstitial");
		mAdLogView = new TextView(this);
		mAdLogView.setMovementMethod(ScrollingMovementMethod.getInstance());
		mAdLogView.setBackgroundColor(0xffffffff);
		mAdLogView.setTextColor(0xff000000);
		mAdLogView.setTextSize(12);
		mAdLogView.setVerticalScrollBarEnabled(true);
		mAdLogView.setGravity(Gravity.BOTTOM);
		mAdLogView.setPadding(12, 0, 12, 0);
		// Starts with the last report, or empty text when no interstitial wrapper exists yet.
		mAdLogView.setText(mInterstitialWrapper == null ? "" : mInterstitialWrapper.getLastReport());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Before each text change the log fades out over 500 ms and back in over 500 ms.
			mAdLogView.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					if (Build.VERSION.SDK_INT >= 14) {
						mAdLogView.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(@NonNull Animator animation) {
							}

							@Override
							public void onAnimationEnd(@NonNull Animator animation) {
								if (Build.VERSION.SDK_INT >= 14) {
									mAdLogView.animate().alpha(1.0f).setDuration(500).start();
								}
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

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
				}
			});
			LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					DpHelper.asIntPixels(200, GameActivity.this));
			// Showing still goes through showPopUp, so the frequency roll and the ready check can
			// mean nothing appears.
			showButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mInterstitialWrapper != null) {
						showPopUp();
					} else {
						Toast.makeText(GameActivity.this, "There's no interstitial loaded", Toast.LENGTH_LONG).show();
					}
				}
			});
			loadButton.setBackgroundColor(0xff0000ff);
			loadButton.setText("Load interstitial");
			// Under isCmo loadInterstitial always builds a new wrapper; with bidding enabled the
			// bid loader is also forced to refresh.
			loadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getResources().getBoolean(R.bool.amazon_bidding_enabled)) {
						loadInterstitial();
						mAdloader.forceRefresh();
					} else {
						loadInterstitial();
					}
				}
			});
			cmoControls.addView(loadButton, buttonLayoutParams);
			cmoControls.addView(showButton, buttonLayoutParams);
			cmoControls.addView(mAdLogView, textViewLayoutParams);
			parent.addView(cmoControls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DpHelper.asIntPixels(400, GameActivity.this)));
		}
	}

	/**
	 * Creates the interstitial wrapper if needed and starts loading an interstitial.
	 */
	private void loadInterstitial() {
		// Nothing happens when a wrapper already exists, unless isCmo holds, in which case a new
		// wrapper with the cmo ad unit replaces the old one on every call.
		if (mInterstitialWrapper == null || QkHelper.isCmo()) {
			final String interstitialAdUnitId = getString(QkHelper.isCmo() ? R.string.mopub_fullscreen_id_android_cmo : R.string.mopub_fullscreen_id_android);
			mInterstitialWrapper = new MoPubInterstitialWrapper(this, interstitialAdUnitId);
			mInterstitialWrapper.setInterstitialAdListener(new InterstitialWrapperAdListener() {
				@Override
				protected void onInterstitialDismissed(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
					// Restores the regular screen on Kindle devices after the full-screen ad.
					handleKindle();

					if (nShownInterstitals < 6) {
						mInterstitialWrapper.destroy();
						mInterstitialWrapper = null;
					}
				}

				@Override
				protected void onInterstitialLoaded(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
					if (mAdLogView != null) {
						// Appends a timestamp in HH:mm:ss and the load report to the log panel,
						// when that panel exists.
						mAdLogView.append("\n\n" + new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date()) + " SUCCESSFUL INTERSTITIAL LOAD:\n" + interstitialWrapper.getLastReport());
					}
					if (mInterstitialWrapper != null) {
					}
				}

				@Override
				protected void onInterstitialShown(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
					Log.i("INTERSTITIAL SHOWN", interstitialWrapper.getDelegate().getClass().getCanonicalName());
					nShownInterstitals++;
				}

				@Override
				protected void onInterstitialFailed(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper, @NonNull MoPubErrorCodeWrapper errorCode) {
					super.onInterstitialFailed(interstitialWrapper, errorCode);
					Log.e("INTERSTITIAL FAILED", String.valueOf(errorCode.getCode()));
					if (mAdLogView != null) {
						mAdLogView.append("\n\n" + new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date()) + " INTERSTITIAL FAILED TO LOAD: " + errorCode.getCode().name());
					}
				}
			});
			// The screen size is passed to the ad wrapper as local extras before loading starts.
			Map<String, Object> extras = new HashMap<>();
			extras.put("screenWidth", screenWidth);
			extras.put("screenHeight", screenHeight);
			mInterstitialWrapper.setLocalExtras(extras);
			loadInterstitial(interstitialAdUnitId);
		}
	}

	/**
	 * Walks the tree depth first, detaching each background drawable's callback and emptying every
	 * group; AdapterView is skipped because its removeAllViews throws
	 * UnsupportedOperationException.
	 */
	private void unbindDrawables(View view) {
		if (view != null && view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			if (!(view instanceof AdapterView)) {
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	/**
	 * Needs both game and user loaded; it passes the opponent, user and game ids to the chat
	 * screen.
	 */
	private void openChatActivity() {
		Intent chatIntent = new Intent(this, ChatActivity.class);
		chatIntent.putExtra(KEY_OPPONENT_ID, game.getOpponent().getId());
		chatIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
		chatIntent.putExtra(KEY_GAME_ID, game.getId());
		startActivity(chatIntent);
	}

	/**
	 * Builds the action bar buttons once a game exists: at once when game is set, otherwise queued
	 * in onGameLoaded and run by gameLoaded or loadGameOnStart.
	 */
	@Override
	public void initActionBar() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						chatBtn = new ChatButton(GameActivity.this);
						updateChatBtnState();
						chatBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The chat opens only after the messages request succeeds; then
								// the unread flag is cleared in the database and on the game, and
								// the game is saved.
								QkApiWrapper.getInstance(GameActivity.this).getMessages().enqueue(new QkErrorAgnosticCallback(GameActivity.this) {
									@Override
									protected void onApiSuccess(JSONObject responseBody) {
										dbHandler.updateUnreadMessages(user.getId(), game.getOpponent().getId());
										game.setHaveUnreadMessages(false);
										saveCurrentGame();
										openChatActivity();
									}
								});
							}
						});

						// For non-human opponents the chat button is hidden but still added to the
						// bar.
						if (game.getOpponent().isNotHuman()) {
							chatBtn.setVisibility(View.GONE);
						}

						ImageView storeBtn = new ImageView(GameActivity.this);
						storeBtn.setImageResource(R.drawable.actionbar_shop_selector);
						storeBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (statusView != null) {
									statusView.openCoinsStore();
								}

							}
						});
						List<ImageView> imageViewList = new ArrayList<>();

						// The enterprise product gets no refresh button.
						if(ProductHelper.getProduct(GameActivity.this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE){

							String refreshString = getResources().getString(R.string.refresh_desc);

							ImageView refreshBtn = new ImageView(GameActivity.this);
							refreshBtn.setImageResource(R.drawable.actionbar_refresh_selector);
							refreshBtn.setContentDescription(refreshString);
							refreshBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									onManualReload();
								}
							});
							imageViewList.add(refreshBtn);
						}
						// The store button appears only for mode 1 games and when the product is
						// not Fulmium.
						if (game.getMode() == 1 && !ProductHelper.isFulmium(GameActivity.this)) {
							imageViewList.add(storeBtn);
						}

						imageViewList.add(chatBtn);
						generateActionBar(imageViewList);

						// The first monthly quiz question is read with get(0), so the quiz must
						// hold at least one question.
						if (game instanceof QkMonthlyQuiz) {
							((QkMonthlyQuiz) game).getQuestions(GameActivity.this).get(0).getCategory()
									.setQuestionCardBack(GameActivity.this, new ImageView(GameActivity.this), "");
						}
					}
				});
			}
		};
		if (game == null) {
			onGameLoaded.add(r);
		} else {
			r.run();
		}
	}

	/**
	 * Shows the status screen for the loaded game and then drains the queue; shouldRefresh is
	 * cleared first because the game just came from a load.
	 */
	private void gameLoaded() {
		if (isTestQuestionGame()) {
            supportFinishAfterTransition();
		} else {
			if (game.getMode() == 1) {
				SoundHandler.getInstance(this).initLifelineSounds();
			}
			shouldRefresh = false;
			showGameStatusView(false);
			for (Runnable r : onGameLoaded) {
				r.run();
			}
			onGameLoaded.clear();
		}
	}

	private boolean isTestQuestionGame() {
		return false;
	}

	/**
	 * A local game with questions is shown at once; otherwise it is fetched with reload type _f.
	 * If a local game without questions exists, the queued runnables run now against it and the
	 * later gameLoaded finds an empty queue.
	 */
	private void loadGameOnStart(long gameId) {
		loadLocalGame();
		if (game != null && game.isHaveQuestions() && !isTestQuestionGame()) {
			gameLoaded();

		} else {
			loadGame(gameId, "_f");
		}

		if (game != null) {
			for (Runnable r : onGameLoaded) {
				r.run();
			}
			onGameLoaded.clear();
		}
	}

	private void loadGame(long gameId, String reloadType) {
		// Captured before the request starts. It is true when no local game exists or it has no
		// questions. In that case the error dialog's OK closes the screen. Otherwise OK shows the
		// game that is already held.
		final boolean finishOnFailure = game == null || !game.isHaveQuestions();
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(true);
		}

		// Monthly quizzes use the quiz endpoint; any other or missing type uses the regular game
		// endpoint.
		if (gameType != null && QkMonthlyQuiz.class.isAssignableFrom(gameType)) {
			QkApiWrapper.getInstance(this).getQuiz(String.valueOf(gameId))
					.enqueue(new QkGsonCallback<QkMontlyQuizWrapper>(this, QkMontlyQuizWrapper.class) {
						@Override
						protected void onApiSuccess(QkMontlyQuizWrapper deserializedObject) {

							QkMonthlyQuiz quiz = deserializedObject.getQuiz();
							// Local answers win when they outnumber the server's: with 5 stored
							// locally and 3 from the server, the 5 local answers are copied onto
							// the new quiz.
							if (game != null && ((QkMonthlyQuiz) game).getMonthlyQuizAnswers().size() > quiz.getMonthlyQuizAnswers().size()) {
								quiz.getAnswers().setAnswers(((QkMonthlyQuiz) game).getMonthlyQuizAnswers());
							}
							quiz.setOpponentName(getString(R.string.monthly_quiz_country));
							// The save flag tells whether the quiz already has a database row.
							quiz.save(GameActivity.this, quiz.isInDatabase(GameActivity.this));
							game = quiz;
							gameLoaded();
						}

						@Override
						protected void onApiError(JSONObject responseBody) {
							super.onApiError(responseBody);
						}

						@Override
						protected void onFinish() {
							super.onFinish();
							if (swipeRefreshLayout != null) {
								swipeRefreshLayout.setRefreshing(false);
							}
						}
					});
		} else {
			// reloadType is passed through as given: _f on first load, _m on a manual reload.
			QkApiWrapper.getInstance(this).loadGame(gameId, reloadType)
					.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
						@Override
						protected void onApiSuccess(JSONObject responseBody) {
							JSONObject gameObj = responseBody.optJSONObject("game");
							game = QkGaeJsonHelper.gameFromJson(GameActivity.this,
									gameObj, dbHandler, user);
							gameLoaded();
						}

						@Override
						public void onFailure(Throwable t) {
							// The dialog is only shown while the activity is not finishing, and
							// show is posted to the UI thread.
							if (!isFinishing()) {
								final CustomDialog connectionErrorDialog = new CustomDialog.Builder(GameActivity.this)
									.withTitle(getString(R.string.error_oops_title))
									.withText(getString(R.string.error_oops_mess))
									.addButton(0, getString(R.string.general_ok), new View.OnClickListener() {
										@Override
										public void onClick(@NonNull View v) {
											if (finishOnFailure) {
												finish();
											} else {
												gameLoaded();
											}
										}
									}, true, false)
									.build();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										connectionErrorDialog.show();
									}
								});
							}
						}

						@Override
						public void onFinish() {
							super.onFinish();
							if (swipeRefreshLayout != null) {
								swipeRefreshLayout.setRefreshing(false);
							}
						}
					});
		}
	}

	/**
	 * Each view runs its own cleanup and its reference is cleared, so later callbacks such as
	 * queryDone skip it.
	 */
	private void clearUpViews() {
		if (ansView != null) {
			ansView.clearView();
			ansView = null;
		}
		if (statusView != null) {
			statusView.clearView();
			statusView = null;
		}
		if (chooseCategoryView != null) {
			chooseCategoryView.cleanView();
			chooseCategoryView = null;
		}
	}

	/**
	 * Empties the container, drops references to the old screens, then adds the new one. After its
	 * first layout the view's height is fixed: the params are MATCH_PARENT, which is -1 and never
	 * above screenHeight, so it becomes screenHeight; a larger explicit height becomes the
	 * measured height plus the toolbar height.
	 */
	private void setAsCurrentView(final ViewGroup view, int id) {
		unbindDrawables(currentViewGroup);
		clearUpViews();
		currentViewId = id;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					// The listener removes itself first, so the height is adjusted only once per
					// view.
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				if (view.getLayoutParams().height > screenHeight) {
					view.getLayoutParams().height = view.getHeight() + getToolbar().getHeight();
				} else {
					view.getLayoutParams().height = screenHeight;
				}
				view.requestLayout();
			}
		});
		currentViewGroup.addView(view, lp);

	}

    /**
     * Starts an interstitial load only when ads should be shown to this user.
     */
    public void handleInterstitial() {
		if (QkSettingsHelper.shouldShowAds(this, user)) {
			loadInterstitial();
		}
	}

    /**
     * The enterprise product gets the linear category view, which animates in at once; other
     * products get the circular view with this activity as listener.
     */
    public void showChooseCategoryView() {
        doHideActionbar();
		View newCCV;
		if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			newCCV = new CircularChooseCategoryView(this, screenWidth, screenHeight, this, game.getCurrentRound(), game.getOpponent());
		} else {
			newCCV = new LinearChooseCategoryView(this, screenWidth, screenHeight, game.getOpponent().getName(), game.getCurrentRound());
			((LinearChooseCategoryView) newCCV).animateViewsIn();
		}
        newCCV.setId(chooseViewId);
        setAsCurrentView((ViewGroup) newCCV, chooseViewId);
        chooseCategoryView = (CleanableView) newCCV;
    }

	@SuppressWarnings("deprecation")
	public void handleKindle() {
		if (isKindleFire()) {
			setRegularScreen();
		}
	}

    /**
     * The interstitial load starts here so an ad can be ready when the round ends. The round
     * status view is built only when a question set is chosen, since setUpRoundStatusView reads
     * it, and it is handed to the answer view.
     */
    public void showAnswerQuestionView() {
        doHideActionbar();
		if (isKindleFire()) {
			setFullScreen();
		}
		handleInterstitial();
		setImageQuestionDisabled();
		if (game.getCurrentRound().getChosenQuestionSet() != null) {
			setUpRoundStatusView();
		}


		AnswerQuestionView newAnsView = new AnswerQuestionView(this, screenWidth, screenHeight, this, game, user, dbHandler, qkSettings, qkIapHelper, roundStatusView);
        newAnsView.setId(answerQuestionViewId);
        setAsCurrentView(newAnsView, answerQuestionViewId);
        ansView = newAnsView;
    }

	/**
	 * Image questions are off when the game says so or TalkBack is in use, except that TalkBack is
	 * ignored for the PIXDUEL product. The value is ORed with the game's own, so once true it
	 * stays true.
	 */
	private void setImageQuestionDisabled() {
		boolean gameIsImageQuestionDisabled = game.isImageQuestionDisabled();
		boolean deviceIsImageQuestionDisabled = QkHelper.isUsingTalkBack(this);
		if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL) {
			deviceIsImageQuestionDisabled = false;
		}

		boolean imageQuestionDisabled = gameIsImageQuestionDisabled || deviceIsImageQuestionDisabled;

		game.isImageQuestionDisabled(imageQuestionDisabled);
	}

	/**
	 * chatBtn exists only after initActionBar ran against a loaded game, so game is set whenever
	 * this reaches the game.
	 */
	private void updateChatBtnState() {
		if (chatBtn != null) {
			chatBtn.setHaveNewMessages(game.isHaveUnreadMessages());
		}
	}

	/**
	 * Results go to the ad library's permission callback and then to the status view's play
	 * button, when a status view is showing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		BellemexPermissionCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (statusView != null) {
			statusView.getPlayGameButton().onPermissionsAccepted();
		}
	}

	/**
	 * Wraps a new status view in a FrameLayout, a ScrollView and a fresh SwipeRefreshLayout. When
	 * coming from the answer screen with a round status view, that view moves into the frame and
	 * slides onto the score dots; otherwise the action bar is shown at once.
	 */
	@SuppressWarnings("deprecation")
    public void showGameStatusView(boolean animateIn) {

		FrameLayout frameLayout = new FrameLayout(this);

        final GameStatusView statusView = new GameStatusView(this, screenWidth, screenHeight, this, animateIn, game, user, dbHandler, qkSettings, qkIapHelper);
        statusView.setId(gameStatusViewId);

		/*
        * When coming from the answer view, the action bar is shown
        * from the animateToolbar(currentViewId) method
        * */
		if (roundStatusView == null || currentViewId != answerQuestionViewId) {
			doShowActionbar();
		} else {
			ViewGroup parent = (ViewGroup)roundStatusView.getParent();
			parent.removeView(roundStatusView);
			frameLayout.addView(roundStatusView);
			animateScoreDots(statusView);
		}

		frameLayout.addView(statusView);

		// Keeps the round status view drawn above the status table.
		if(roundStatusView != null) {
			roundStatusView.bringToFront();
		}

		ScrollView scrollView = new ScrollView(getContext());
		scrollView.setFillViewport(true);
		scrollView.addView(frameLayout);

		// The previous refresh layout loses its listener and spinner so it cannot trigger reloads
		// after replacement.
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setOnRefreshListener(null);
			swipeRefreshLayout.setRefreshing(false);
		}
		SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(getContext());
		swipeRefreshLayout.addView(scrollView);
        setAsCurrentView(swipeRefreshLayout, gameStatusViewId);
		updateChatBtnState();
        // Assigned after setAsCurrentView, because its clearUpViews sets statusView to null.
        this.statusView = statusView;
		this.swipeRefreshLayout = swipeRefreshLayout;

		// After the first layout with a game present, the brag screen opens 100 ms later if
		// requested; wantsToBrag is cleared first so it happens once. If game is still null the
		// listener stays and retries on the next layout.
		statusView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (game == null || getContext() == null) {
					return;
				}
				statusView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				statusView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (game == null || getContext() == null) {
							return;
						}
						if (wantsToBrag) {
							wantsToBrag = false;
							brag(mBragMode);
						}
					}
				}, 100);
			}
		});

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				onManualReload();
			}
		});
	}

	public Activity getContext() {
		return this;
	}

	private void saveCurrentGame() {
		game.saveGame(this, user);
	}
	/**
	 * Monthly quizzes post their answers and, on success or failure, show the status screen and
	 * maybe the finished dialog; success swaps in the server copy. Regular games are saved, the
	 * round is uploaded, and the end either runs a deferred push refresh or redraws the status
	 * screen.
	 */
	public void updateGame(final boolean animateIn) {
		// Any game that is not a QkGame is treated as a monthly quiz here.
		if (!(game instanceof QkGame)) {
			// With exactly 18 answers the quiz is flagged for syncing and saved before the post,
			// so the flag is stored even if the request fails.
			if (((QkMonthlyQuiz) game).getMonthlyQuizAnswers().size() == 18) {
				((QkMonthlyQuiz) game).setNeedsSync(true);
				((QkMonthlyQuiz) game).save(this, true);
			}
			QkApiWrapper.getInstance(this).postQuizAnswers(game.getStringId(), ((QkMonthlyQuiz) game).getAnswers())
					.enqueue(new QkGsonCallback<QkMontlyQuizWrapper>(this, QkMontlyQuizWrapper.class) {
						@Override
						protected void onApiSuccess(QkMontlyQuizWrapper deserializedObject) {
							QkMonthlyQuiz quiz = deserializedObject.getQuiz();
							quiz.setOpponentName(getString(R.string.monthly_quiz_country));
							quiz.setNeedsSync(false);
							quiz.save(GameActivity.this, true);
							game = quiz;
						}

						@Override
						protected void onFinish() {
							super.onFinish();
							showGameStatusView(animateIn);
							if (game.shouldShowGameFinishedDialog()) {
								new GameFinishedDialog(getContext(), game, dbHandler, user, game.getGameResult() == GameResult.WIN ? GameActivity.this : null).show();
							}
						}
					});
		} else {
			saveCurrentGame();
			if (swipeRefreshLayout != null) {
				swipeRefreshLayout.setRefreshing(true);
			}

			QkGame qkGame = (QkGame) game;
			QkApiWrapper.getInstance(this).uploadRound(qkGame, user)
					.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
						@Override
						protected void onApiSuccess(JSONObject responseBody) {
							// Coins are saved before the game is rebuilt, and the unsynced count
							// is then read back onto the user.
							QkGaeJsonHelper.saveCoins(responseBody.optJSONObject("coins"), user, dbHandler);

							QkGame game = QkGaeJsonHelper.gameFromUpdateGameRequest(GameActivity.this,
									responseBody, dbHandler, user);
							long unSyncedCoins = dbHandler.getUserCoinsUnsynced(user.getId());
							user.setUnsyncedCoins(unSyncedCoins);
							GameActivity.this.game = game;
						}

						@Override
						protected void onFinish() {
							super.onFinish();
							if (swipeRefreshLayout != null) {
								swipeRefreshLayout.setRefreshing(false);
							}
							if (shouldRefresh) {
								onPushRefresh(animateIn);
							} else {
								showGameStatusView(animateIn);
							}
						}
					});
		}
	}

	/**
	 * Shows a ready interstitial with the given probability: with 0.25 a roll of 0.1 shows it and
	 * 0.7 does not. A frequency of 0 never shows one and 1 always does, since nextDouble is below
	 * 1.
	 */
	private void showPopup(double frequency) {
		Random random = new Random();
		double randomDouble = random.nextDouble();

		if (randomDouble < frequency) {
			if (mInterstitialWrapper != null && mInterstitialWrapper.isReady()) {
				mInterstitialWrapper.isTakeover();
				mInterstitialWrapper.show();
			}
		}
	}

    /**
     * Mode 1 games use the lifeline frequency, all others the splash frequency.
     */
    private void showPopUp () {
        if(game.getMode() == 1) {
            showPopup(lifelineAdFrequency);
        } else {
            showPopup(splashFrequency);
        }
        return;
    }

    /**
     * Called when a screen has animated away; the switch is posted so it runs after the animation
     * callback returns. Category choice leads to answering, status leads to category choice or
     * answering, and answering leads to a possible ad and then the status update.
     */
    @Override
    public void viewAnimatedOffScreen(View v) {
    	final int viewId = v.getId();
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (viewId) {
                    case chooseViewId:
                        showAnswerQuestionView();
                        break;
                    case gameStatusViewId:
						// The cmo panel is removed when leaving the status screen and added again
						// by continueGameAfterInterstitial.
						if (QkHelper.isCmo()) {
							ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
							parent.removeView(findViewById(R.id.cmo_controls));
						}
                        if (game.shouldChooseCategoryState()) {
                            showChooseCategoryView();
                        } else {
                            showAnswerQuestionView();
                        }
                        break;
                    case answerQuestionViewId:
						if (QkSettingsHelper.shouldShowAds(GameActivity.this, user)) {
							int round = 0;
							// The ad frequency is turned into a round interval: 0.34 gives
							// round(2.94) = 3, so rounds 3, 6 and so on roll for an ad. A
							// frequency of 0 leaves the interval 0 and no ad is tried.
							if (dbHandler.getSettings().getAdFrequency() != 0) {
								round = Math.round(1 / dbHandler.getSettings().getAdFrequency());
							}
							int roundNr = game.getLastPlayedRound();
							if (round != 0 && roundNr % round == 0) {
								// This is a second gate: showPopUp still rolls the splash or
								// lifeline frequency.
								showPopUp();
							}
						}
						continueGameAfterInterstitial();
                        break;
                }
            }
        });

    }

	/**
	 * When readyForUpdate is false the round is uploaded through updateGame; when it is true the
	 * game is only saved locally and the status screen is shown.
	 */
	private void continueGameAfterInterstitial() {
		handleKindle();
		if (!game.readyForUpdate()) {
			updateGame(true);
		} else {
			saveCurrentGame();
			showGameStatusView(true);
		}
		if (QkHelper.isCmo()) {
			addCmoControls();
		}
	}

	/**
	 * Puts the banner wrapper back to 50dp and dismisses the premium popup if it is showing.
	 */
	public void onTakeoverDismissed() {
		//restore bellemex banner
		if (mBannerWrapper != null) {
			mBannerWrapper.getLayoutParams().height = DpHelper.asIntPixels(50, this);
		}

		if (pw != null && pw.isShowing()) {
			pw.dismiss();
			pw = null;
		}
	}

	/**
	 * Acts only while the premium popup shows and a banner exists. The banner view is moved from
	 * its parent into the popup's banner wrapper, centred; the wrapper goes back to 50dp unless a
	 * takeover interstitial is ready, in which case that interstitial is reported as shown.
	 */
	public void onNoAdReceivedFromBellemex() {
		if (pw != null && pw.isShowing() && mMoPubBannerWrapper != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			if (!(mInterstitialWrapper.isReady() && mInterstitialWrapper.isTakeover())) {
				//restore bellemex banner
				mBannerWrapper.getLayoutParams().height = DpHelper.asIntPixels(50, this);
			} else if (mInterstitialWrapper.isReady() && mInterstitialWrapper.isTakeover()) {

				mInterstitialWrapper.onInterstitialShown();
			}
			ViewHelper.removeFromParent(mMoPubBannerWrapper.getView());
			mBannerWrapper.addView(mMoPubBannerWrapper.getView(), params);
		}
	}

	/**
	 * Builds the full-screen premium popup, sizing its parts as fractions of the screen. With a
	 * 1080 by 1920 screen: side margins 27, bottom margin 48, no button 216 wide, buy button 486,
	 * top logo 648, description 864 and feo logo 216. Any exception during setup is printed and
	 * the rest is skipped.
	 */
	@SuppressWarnings("deprecation")
	private void initiatePopupWindow() {
		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.popup_window, (ViewGroup) findViewById(R.id.popup_view));
			layout.setBackgroundColor(getBackgroundColorInt(this));
			layout.getRootView().setId(android.R.id.content);

			// The banner is moved into the popup by the same steps as onNoAdReceivedFromBellemex.
			if (mMoPubBannerWrapper != null) {
				this.mBannerWrapper = (RelativeLayout) layout.findViewById(R.id.banner_wrapper);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				if (!(mInterstitialWrapper.isReady() && mInterstitialWrapper.isTakeover())) {
					//restore bellemex banner
					mBannerWrapper.getLayoutParams().height = DpHelper.asIntPixels(50, this);
				} else if (mInterstitialWrapper.isReady() && mInterstitialWrapper.isTakeover()) {

					mInterstitialWrapper.onInterstitialShown();
				}
				ViewHelper.removeFromParent(mMoPubBannerWrapper.getView());
				mBannerWrapper.addView(mMoPubBannerWrapper.getView(), params);
			}

            pw = new PopupWindow(layout, screenWidth, screenHeight, true);
            pw.setAnimationStyle(R.style.AnimationPopup);
			pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					handleKindle();
				}
			});


			RelativeLayout wrapper = (RelativeLayout) layout.findViewById(R.id.popup_button_wrapper);

			float verticalMarginPercentage = 0.025f;
			int bottomMargin = (int) (screenHeight * verticalMarginPercentage);
			int sideMargin = (int) (screenWidth * verticalMarginPercentage);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) wrapper.getLayoutParams();
			lp.setMargins(sideMargin, 0, sideMargin, bottomMargin);
			wrapper.setLayoutParams(lp);

			String no = getString(R.string.general_no_thanks);
			float noButtonWidthPercentage = 0.2f;
			int noButtonWidth = (int) (screenWidth * noButtonWidthPercentage);
			final ImageShrinkTitleButton2 noButton = new ImageShrinkTitleButton2(getContext(), no, null,
					noButtonWidth, R.drawable.premium_button_no_selector, R.drawable.premium_button_no_up, false);
			noButton.addRedStyle();
			noButton.setOnClickListener(cancel_button_click_listener);
			// The no button starts disabled and showing 5; the countdown below enables it.
			noButton.setTitleText(String.valueOf(5));
			noButton.setEnabled(false);
			RelativeLayout.LayoutParams noBtnLayout = new RelativeLayout.LayoutParams(noButtonWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			noBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			noBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			int leftMargin = (int) (0.01f * screenWidth);
			noBtnLayout.setMargins(leftMargin, 0, 0, 0);
			wrapper.addView(noButton, noBtnLayout);
			String upgradeTitle = getString(R.string.upgrade_premium_desc);
			String upgradePrice = String.format("(%s)", qkSettings.getPrice(this));

			float buyButtonWidthPercentage = 0.45f;
			int buyButtonWidth = (int) (screenWidth * buyButtonWidthPercentage);
			ImageShrinkTitleButton2 buyButton = new ImageShrinkTitleButton2(getContext(), upgradeTitle, upgradePrice,
					buyButtonWidth, R.drawable.premium_upgrade_button_selector, R.drawable.premium_upgrade_button_up, true);
			buyButton.addGreenStyle();
			buyButton.setOnClickListener(buy_premium_click_listener);
			RelativeLayout.LayoutParams premiumBtnLayout = new RelativeLayout.LayoutParams(buyButtonWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

			premiumBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			premiumBtnLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
			wrapper.addView(buyButton, premiumBtnLayout);
			ImageView qlLogo = (ImageView) layout.findViewById(R.id.premium_big_logo);

			float qlLogoWidthPercentage = 0.6f;
			float qlWidth = screenWidth * qlLogoWidthPercentage;
			// Height follows the drawable's aspect ratio: a ratio of 2 makes the logo half as tall
			// as it is wide.
			float qlHeight = qlWidth * (1 / FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.premium_toplogo));


			float qlMarginPercentage = 0.1f;
			qlLogo.setScaleType(ImageView.ScaleType.FIT_XY);
			RelativeLayout.LayoutParams qlLp = (RelativeLayout.LayoutParams) qlLogo.getLayoutParams();
			qlLp.width = (int) qlWidth;
			qlLp.height = (int) qlHeight;
			// The logo's bottom margin is 10% of its own height.
			qlLp.setMargins(0, 0, 0, (int) (qlMarginPercentage * qlHeight));
			qlLogo.setLayoutParams(qlLp);

			ImageView description = (ImageView) layout.findViewById(R.id.premium_description);
			float descriptionWidthPercentage = 0.8f;
			float descriptionWidth = screenWidth * descriptionWidthPercentage;
			float descriptionHeight = descriptionWidth / FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.premium_texts);
			description.setScaleType(ImageView.ScaleType.FIT_CENTER);
			RelativeLayout.LayoutParams descriptionLp = (RelativeLayout.LayoutParams) description.getLayoutParams();
			descriptionLp.width = (int) descriptionWidth;
			descriptionLp.height = (int) descriptionHeight;
			description.setLayoutParams(descriptionLp);

			float feoLogoSizePercentage = 0.2f;
			float feoWidth = screenWidth * feoLogoSizePercentage;
			float feoHeight = feoWidth * (1 / FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.gametable_feo_logo_bottom));
			ImageView feoLogo = (ImageView) layout.findViewById(R.id.premium_feo_logo);
			feoLogo.setScaleType(ImageView.ScaleType.FIT_XY);
			RelativeLayout.LayoutParams feoLp = (RelativeLayout.LayoutParams) feoLogo.getLayoutParams();
			feoLp.width = (int) feoWidth;
			feoLp.height = (int) feoHeight;
			feoLogo.setLayoutParams(feoLp);
			pw.showAtLocation(layout, Gravity.BOTTOM, 0, 0);

			/*
			 * Counts down on the no button before it is enabled
			 */
			Runnable runnable = new Runnable() {
				public void run() {
					int i = 4;
					for (; i >= 0; i--) {
						try {
							Thread.sleep(feoSeconds);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						final int counter = i;
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (counter == 0) {
									noButton.setEnabled(true);
									noButton.setTitleText(getString(R.string.general_no_thanks));
								} else {
									noButton.setTitleText("" + counter);
								}
							}
						});
					}
				}
			};
			Thread countDownThread = new Thread(runnable);
			countDownThread.start();

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Opens the premium purchase screen.
	 */
	private View.OnClickListener buy_premium_click_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new PremiumPlayIntent(getContext());
			getContext().startActivity(intent);
		}

	};

	/**
	 * Closes the popup and rebuilds the banner: the old banner is destroyed and initBanner creates
	 * a new one if ads still apply; exceptions in that step are ignored.
	 */
	private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (pw != null && pw.isShowing()) {
						pw.dismiss();
					}
					pw = null;
					try {
						if (mMoPubBannerWrapper != null) {
							mMoPubBannerWrapper.destroy();
						}
						initBanner();
					} catch (Exception e) {
					}
				}
			});
		}

	};

	/**
	 * The game is told first, then the answer view and the status view may consume the press;
	 * otherwise views are cleared and the activity goes back. An IllegalStateException from the
	 * default handling falls back to supportFinishAfterTransition.
	 */
	@Override
	public void onBackPressed() {
		if (game != null) {
			game.onBackPressed(ansView);
		}
		if (ansView != null && ansView.onBackPressed()) {
			return;
		} else if (statusView != null && statusView.onBackPressed()) {
			return;
		}

		clearUpViews();
        try {
            super.onBackPressed();
        } catch (IllegalStateException ex) {
            supportFinishAfterTransition();
        }
    }

	// GameActivityActionListner
	@Override
	public void reloadView() {
		// Re-syncs through updateGame, which redraws the status screen without the slide-in.
		updateGame(false);
	}

	/**
	 * Re-reads the ids and type from the intent. A null type or a QkGame subtype loads from the
	 * database with questions, a monthly quiz type loads the stored quiz, and any other type also
	 * uses the database. The result may be null when nothing is stored.
	 */
	private void loadLocalGame() {
		gameId = getIntent().getLongExtra(DatabaseHandler.KEY_GAME_ID, 0);
		userId = getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
		gameType = (Class<?>) getIntent().getSerializableExtra("game_type");

		if (gameType == null || QkGame.class.isAssignableFrom(gameType)) {
			game = dbHandler.getGameWithQuestions(gameId, userId);
		} else {
			if (gameType != null && QkMonthlyQuiz.class.isAssignableFrom(gameType)) {
				game = QkMonthlyQuiz.getSingle(this, gameId);
			} else {
				game = dbHandler.getGameWithQuestions(gameId, userId);
			}
		}
	}

	/**
	 * Redraws from the database copy only, with no server request.
	 */
	public void reloadViewLocal() {
		loadLocalGame();
		showGameStatusView(false);
	}

	/**
	 * Full reload of all active games. The shared refreshing flag lets one reload run at a time;
	 * when one is already running, the status screen is only redrawn. On success the stored games,
	 * user, local game and settings are refreshed and notifications are cleared; the finish
	 * handler always redraws, reading the local game first if none is held.
	 */
	private void updateActiveGames(final boolean shouldAnimateIn, String reloadType) {
		if (!QkRefreshGametableHelper.getHandler().isRefreshing()) {
			QkRefreshGametableHelper.getHandler().setRefreshing();
			QkApiWrapper.getInstance(this).getActiveGames(reloadType)
					.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
						private boolean mShouldShowFacebookPopup = false;

						@Override
						protected void onApiSuccess(JSONObject responseBody) {
							QkGameIdTuple gt = QkGaeJsonHelper.saveUserRequestActiveGames(GameActivity.this,
									responseBody, dbHandler);
							// Update the user reference if the response returned one
							User user = gt == null ? null : dbHandler.getUser(gt.getUid());
							if (user != null) {
								GameActivity.this.user = user;
							}

							QkGcmListenerService.clearNotifications(getContext());
							loadLocalGame();
							reloadSettings();
							shouldRefresh = false;
							QkSettingsHelper.handleSuccessfullGamesReload(GameActivity.this);
						}

						@Override
						protected void onApiError(JSONObject obj) {
							super.onApiError(obj);
							QkSettingsHelper.handleFailedGamesReload(mContext);
						}

						@Override
						public void onFailure(Throwable error) {
							super.onFailure(error);
							QkSettingsHelper.handleFailedGamesReload(mContext);
						}

						@Override
						protected void onFinish() {
							super.onFinish();
							QkApiWrapper.getInstance(GameActivity.this).cancelProgressDialog();
							if (game == null) {
								loadLocalGame();
							}
							showGameStatusView(shouldAnimateIn);
							if (mShouldShowFacebookPopup && !TutorialBubbleView.isShowing()) {
								showFacebookFriendsOnLoginPopup();
							}
						}
					});
		} else {
			showGameStatusView(shouldAnimateIn);
		}
	}

	/**
	 * Refreshes only the game ids saved in the refresh list. A null list or a running refresh just
	 * redraws the status screen; notifications are cleared whenever no refresh was running, and
	 * the list is cleared after a successful save.
	 */
	private void refreshGamesInList(final boolean animate) {
		if (!QkRefreshGametableHelper.getHandler().isRefreshing()) {
			Context c = getContext();
			JSONArray ids = QkSettingsHelper.getGameRefreshList(c);
			if (ids != null) {
				QkRefreshGametableHelper.getHandler().setRefreshing();
				QkApiWrapper.getInstance(this).getGames(ids)
						.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
							@Override
							protected void onApiSuccess(JSONObject responseBody) {
								QkGaeJsonHelper.saveGames(GameActivity.this, responseBody.optJSONArray("games"),
										user, dbHandler);
								QkGaeJsonHelper.saveCoins(responseBody.optJSONObject("coins"), user, dbHandler);
								loadLocalGame();
								showGameStatusView(animate);
								shouldRefresh = false;
								QkSettingsHelper.clearGameRefreshID(getContext());
							}

							@Override
							protected void onApiError(JSONObject obj) {
								super.onApiError(obj);
								QkSettingsHelper.handleFailedGamesReload(mContext);
								showGameStatusView(animate);
							}

							@Override
							public void onFailure(Throwable error) {
								super.onFailure(error);
								QkSettingsHelper.handleFailedGamesReload(mContext);
								showGameStatusView(animate);
							}
						});
			} else {
				showGameStatusView(animate);
			}
			QkGcmListenerService.clearNotifications(c);
		} else {
			showGameStatusView(animate);
		}
	}

	/**
	 * Throttles manual reloads: with refreshLimit 10000, a second request 4 seconds after the
	 * first stops the spinner, shows a progress dialog and returns without a request. The first
	 * call passes because lastRefreshTime is 0. It needs a loaded game.
	 */
	private void onManualReload() {
		long timeSinceLastRefresh = 0;

		if (lastRefreshTime != 0) {
			timeSinceLastRefresh = System.currentTimeMillis() - lastRefreshTime;
		}
		if (timeSinceLastRefresh != 0
				&& timeSinceLastRefresh <= refreshLimit) {
			if (!isFinishing()) {
				if (swipeRefreshLayout != null) {
					swipeRefreshLayout.setRefreshing(false);
				}
				FeoGraphicsHelper.showProgressDialog(getContext());
			}
			return;
		}
		lastRefreshTime = System.currentTimeMillis();

		// A game in sync state re-uploads through reloadView; otherwise it is reloaded from the
		// server with type _m.
		if (game.isInSyncstate()) {
			reloadView();
		} else {
			loadGame(game.getId(), "_m");
		}
	}

	/**
	 * A full reload with type _pt runs when enough time has passed since the last full refresh or
	 * the push was not short; a REFRESH_GAMETABLE push therefore always reloads everything.
	 * Otherwise listed games are refreshed, or, with none listed, the status screen is redrawn.
	 */
	private void onPushRefresh(boolean animate) {
		long limit = autoRefreshLimit;
		boolean shouldMakeFullRefresh = QkRefreshGametableHelper
				.moreTimeSinceLastFullRefresh(this, limit);
		boolean hasGamesToRefresh = QkSettingsHelper.hasGamesToRefresh(this);

		if (shouldMakeFullRefresh || !isShortPush) {
			updateActiveGames(animate, "_pt");
		} else {
			if (hasGamesToRefresh) {
				refreshGamesInList(animate);
			} else {
				showGameStatusView(animate);
				shouldRefresh = false;
			}
		}
	}

	/**
	 * Billing results go to whichever of the status and answer views exist; on the category screen
	 * both are null and the result is dropped.
	 */
	@Override
	public void queryDone() {
		if (statusView != null) {
			statusView.queryDone();
		}
		if (ansView != null) {
			ansView.queryDone();
		}
	}

	@Override
	public void syncedPurchase() {
		if (statusView != null) {
			statusView.syncedPurchase();
		}
		if (ansView != null) {
			ansView.syncedPurchase();
		}
	}

	@Override
	public void syncError() {
		if (statusView != null) {
			statusView.syncError();
		}
		if (ansView != null) {
			ansView.syncError();
		}
	}

	@Override
	public void syncFailure() {
		if (statusView != null) {
			statusView.syncFailure();
		}
		if (ansView != null) {
			ansView.syncFailure();
		}
	}

	/**
	 * The game is flagged for syncing before saving, so the stored copy carries the flag.
	 */
	@Override
	public void saveanswers() {
		game.setNeedsSyncing(true);
		saveCurrentGame();
	}

	/**
	 * Captures the part of the window covered by the current screen, from its top in the window
	 * down its height, into an image, then opens the brag screen with its path and the mode. Mode
	 * 0 also passes the user id and opponent name. The enterprise product skips this, and a
	 * NullPointerException is logged instead of thrown.
	 */
	@Override
	public void brag(@BragActivity.BragMode int bragMode) {
		if(ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			View root = getWindow().getDecorView();
			/**
			 * Only the area of the current view group is captured, starting at its
			 * position in the window
			 */
			int[] location = new int[2];
			currentViewGroup.getLocationInWindow(location);
			int yOffset = location[1];
			int yHeight = currentViewGroup.getHeight();
			try {
				String path = FeoGraphicsHelper.saveViewAsImage(root, this, yOffset, yHeight);
				Intent bragIntent = new Intent(this, BragActivity.class);
				bragIntent.putExtra("KEY_SCREENSHOT", path);
				bragIntent.putExtra(BragActivity.KEY_BRAG_MODE, bragMode);
				if (bragMode == 0) {
					bragIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
					bragIntent.putExtra("opponent", game.getOpponent().getName());
				}
				startActivity(bragIntent);
			} catch (NullPointerException e) {
				Log.e(GameActivity.class.getName(), "brag()", e);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request may belong to in-app billing or to Facebook; billing is tried first
		boolean handled = false;
		if (qkIapHelper != null) {
			handled = qkIapHelper.handleActivityResult(requestCode, resultCode, data);
		}

		if (!handled) {
			super.onActivityResult(requestCode, resultCode, data);
		}

		// The Facebook delegator exists only after its popup was requested, and it gets only
		// results billing did not take.
		if (!handled && mFacebookPopupDelegator != null) {
			mFacebookPopupDelegator.onActivityResult(requestCode, resultCode, data);
		}
    }

	/**
	 * Needs a loaded user; the delegator decides itself whether the popup appears.
	 */
	private void showFacebookFriendsOnLoginPopup() {
		mFacebookPopupDelegator = FacebookOnLoginPopupDialogDelegator.newInstance(this, user.getId());
		mFacebookPopupDelegator.showIfShould(this);
	}

	/**
	 * Slides viewFrom vertically onto viewTo minus a top margin and runs callback when the 500 ms
	 * animation ends. Overshoot shrinks with distance: from y 200 to y 1100 with margin 40 on a
	 * 1920 high screen, deltaY is 860 and tension is 1.3 minus 0.448, about 0.85.
	 */
	private void slideToView(final View viewFrom, View viewTo, int fromViewTopMargin, final Runnable callback) {
		int[] fromPosition = new int[2];
		viewFrom.getLocationOnScreen(fromPosition);
		float fromPositionY = fromPosition[1];
		int[] toPosition = new int[2];
		viewTo.getLocationOnScreen(toPosition);
		int toPositionY = toPosition[1];
		float deltaY = (toPositionY - fromPositionY) - fromViewTopMargin;
		float tension = 1.3f - (deltaY / screenHeight);

		Animation slideAnimation = new TranslateAnimation(0, 0, 0, deltaY);
		slideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				callback.run();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		slideAnimation.setDuration(500);
		slideAnimation.setInterpolator(new OvershootInterpolator(tension));
		viewFrom.startAnimation(slideAnimation);
	}

	public void animateScoreDots(final GameStatusView statusView) {
		// The top padding matches the toolbar height while the action bar is still hidden after
		// the answer screen; it is removed once the bar is shown again.
		statusView.setPadding(0, getToolbar().getHeight(), 0, 0);
		// Get score dots from the game status table
		GameStatusTable table = null;
        // The loop keeps the last GameStatusTable child, and the code below needs one to exist.
        for (int i = 0; i < statusView.getChildCount(); i++) {
            if (statusView.getChildAt(i) instanceof GameStatusTable) {
                table = (GameStatusTable) statusView.getChildAt(i);
            }
        }
		scoreDots = table.getLatestScoreDots(290 - 230);
		// With score dots, the dots stay hidden until layout, then after 600 ms the round status
		// view slides onto them, the two swap visibility, and 30 ms later the toolbar returns.
		// Without dots the round status view is dropped and the bar shown at once.
		if (scoreDots != null) {
			scoreDots.setVisibility(View.INVISIBLE);
			scoreDots.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						scoreDots.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						scoreDots.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}

					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							roundStatusView.getOpponentInfoView().setVisibility(View.GONE);
							slideToView(roundStatusView, scoreDots, dotVerticalMargin, new Runnable() {
								@Override
								public void run() {
									roundStatusView.setVisibility(View.GONE);
									scoreDots.setVisibility(View.VISIBLE);
									new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
										@Override
										public void run() {
											// animateToolbar only shows the bar if the status
											// screen is still current when this delayed step runs.
											animateToolbar(gameStatusViewId);
											statusView.setPadding(0, 0, 0, 0);
											roundStatusView = null;
										}
									}, 30);
								}
							});
						}
					}, 600);
				}
			});
		} else {
			roundStatusView.setVisibility(View.GONE);
			doShowActionbar();
			statusView.setPadding(0, 0, 0, 0);
			roundStatusView = null;
		}
	}
	public RoundStatusView getRoundStatusView() {
		return roundStatusView;
	}

	/**
	 * REFRESH_GAMETABLE asks for a full reload and REFRESH_GAMES for a short one. On the status
	 * screen the refresh runs at once; otherwise it is deferred through the outer shouldRefresh,
	 * which the local variable of the same name shadows.
	 */
	private class DataUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean shouldRefresh = false;
			if (intent.getAction().equals("se.brisatra.quizkampen.REFRESH_GAMETABLE")) {
				shouldRefresh = true;
				isShortPush = false;
			} else if (intent.getAction().equals("se.brisatra.quizkampen.REFRESH_GAMES")) {
				shouldRefresh = true;
				isShortPush = true;
			}
			if (shouldRefresh) {
                if (currentViewId == gameStatusViewId) {
                    onPushRefresh(false);
                } else {
                    GameActivity.this.shouldRefresh = true;
                }
			}

		}
	}

	/**
	 * Delayed callers pass the screen they started on, so a call that arrives after the screen
	 * changed does nothing.
	 */
	public void animateToolbar(int currentViewId) {
		if(currentViewId != this.currentViewId) {
			return;
		} else {
			doShowActionbar();
		}
	}

	/**
	 * Sizes the round status row like a status table row. With a 1080 by 1920 screen, 6 rounds and
	 * row ratio 5: table height 1920 - 768 = 1152, rows 192 high and 960 wide, dotMargin 60 and
	 * vertical padding 12. With ratio 6 the row would be 1152 wide, above the table width of 1026,
	 * so it is clamped to 1026 by 171 and marginScale becomes 1. The game needs at least one
	 * round, or the division throws.
	 */
	public void setUpRoundStatusView () {

		int tableWidth = (int) (screenWidth * 0.95);
		int headerHeight = (int) (0.2 * screenHeight);
		int tableHeight = screenHeight - headerHeight * 2;

		ArrayList<QkRound> rounds = game.getRounds();
		int rowHeight = tableHeight/rounds.size();
		float ratio = GameStatusRowView.getAspectRatio(this);
		int rowWidth = (int) (rowHeight *  ratio);
		float marginScale = 0.2f;
		if (rowWidth > tableWidth) {
			rowWidth = tableWidth;
			rowHeight = (int) (rowWidth / ratio);
			marginScale = 1;
		}
		actualRowHeight = rowHeight;
		dotMargin = (int) ((screenWidth - rowWidth) / 2.0f);
		dotVerticalMargin = (int) (dotMargin * marginScale);

		double dotHorizontalMarginPercentage = 0.05;
		// Horizontal padding is the side margin plus 5% of the row height: 60 + 9 = 69 in the
		// example above.
		int dotHorizontalMargin = dotMargin + (int) ((float) rowHeight * dotHorizontalMarginPercentage);
		float scale = 0.55f;
		int dotHeight = (int) (rowHeight * scale);
		float scoreDotRatio = ScoreDot.getAspectRatio(this);
		int dotWidth = (int) (dotHeight * scoreDotRatio);

		QkRound round = game.getCurrentRound();
		int roundNr = round.getRoundNbr();
		QkQuestionSet questionSet = round.getChosenQuestionSet();

		// getChosenQuestionSet must be non-null here; showAnswerQuestionView checks that before
		// calling.
		roundStatusView = new RoundStatusView(this, game.getMode(), questionSet.getQuestions().size(),
				rowHeight, actualRowHeight, rowWidth, game.getOpponent(), roundNr,
				dotWidth, dotHeight);
		roundStatusView.setPadding(dotHorizontalMargin, dotVerticalMargin, dotHorizontalMargin, dotVerticalMargin);
		// Starts hidden; showGameStatusView later moves it into the status screen and
		// animateScoreDots animates it there.
		roundStatusView.setVisibility(View.GONE);
	}
}
