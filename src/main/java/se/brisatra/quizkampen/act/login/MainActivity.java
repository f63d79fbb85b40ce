/*
 * Runs the launch and login screen. On create it picks a font size index, then either restarts
 * through the settings version check or tries to log in without user input, from stored settings
 * or from a user id handed over by the lite app. When a login is needed it builds one of two
 * screens: an enterprise email-and-PIN screen, or a standard screen with login, new account or
 * guest, Facebook and VK buttons. The Facebook and VK helpers call back into
 * facebookLoginSucceeded and vkLoginSucceeded, which send the token to the API and then open name
 * selection or the game table. Child screens report back to onActivityResult by request code, and
 * GameTableLauncher starts the game table and finishes the caller.
 */
package se.brisatra.quizkampen.act.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.base.QkWebActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.newgame.FacebookFriend;
import se.brisatra.quizkampen.act.newgame.VkFriend;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkAbstractApiClient;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.client.QkGaeApiClient;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.facebook.AbstractFacebookHelper;
import se.brisatra.quizkampen.facebook.QkFacebookListener;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookOnLoginPopupDialogDelegator;
import se.brisatra.quizkampen.helpers.vk.VkHelper;
import se.brisatra.quizkampen.notifications.QkGcmListenerService;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AutoFitButton;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.vk.QkVkListener;

/**
 * The class is its own touch listener so the Facebook button can play a sound. Its own TextWatcher
 * methods are empty; the enterprise email field uses a separate anonymous watcher.
 */
public class MainActivity extends QkActivity implements QkFacebookListener, QkVkListener, View.OnTouchListener, TextWatcher {

	/**
	 * LoginActivity, CreateUserActivity and NewGameTableUserActivity are all started with a
	 * literal 0, so their results land in this branch too. ChooseUserNameActivity uses this code
	 * explicitly. A result code of 1, which GameTableLauncher sets for a first user, finishes this
	 * screen.
	 */
	public static final int FINISH_ACTIVITY_REQUEST = 0;
	/**
	 * Each language request code names the login path to resume once the language picker returns.
	 * LANGUAGE_ACTIVITY_REQUEST resumes whatever the result code; the Facebook, guest and VK codes
	 * resume only on RESULT_OK.
	 */
	public static final int LANGUAGE_ACTIVITY_REQUEST = 12;
	public static final int FACEBOOK_LANGUAGE_ACTIVITY_REQUEST = 13;
	private static final int GUEST_LANGUAGE_ACTIVITY_REQUEST = 14;
	public static final int VK_LANGUAGE_ACTIVITY_REQUEST = 15;

	private DatabaseHandler dbHandler;

	private AbstractFacebookHelper facebookHelper;

	private VkHelper mVkHelper;

	/**
	 * Created by fetchUserInfoStart and dismissed by fetchUserInfoFinished or connectionError.
	 * Each call to fetchUserInfoStart overwrites it.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Registered at most once, after a PIN request succeeds. It is cleared either by its own
	 * onReceive or by onDestroy.
	 */
	private BroadcastReceiver mLoginSuccessfulBroadcastReceiver;

	@Override
	protected void onStop() {
		super.onStop();
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Font index, sound cache and image cache are set up before super.onCreate, so they exist
		// before any login layout is inflated.
		initializeFontIndex();

		SoundHandler.getInstance(this); // Filling this singleton cache

		ImageCacheHelper.initCache(this);

		// Window features must be requested before content is set, so this call comes before
		// super.onCreate.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		facebookHelper = new FacebookHelper(this);

		mVkHelper = new VkHelper(this, this);

		dbHandler = new DatabaseHandler(this);

		// When the version check passes, the app is restarted and this screen finishes without a
		// login attempt. Otherwise tryLogin runs; it depends on dbHandler, which is assigned just
		// above.
		if (QkSettingsHelper.checkVersion(this)) {
			QkSettingsHelper.startApp(this);
			finish();
		}
		else {
			tryLogin();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregisters a receiver that is still waiting because the PIN screen never broadcast.
		// Without this, the local broadcast manager would keep referencing a destroyed activity.
		if (mLoginSuccessfulBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginSuccessfulBroadcastReceiver);
			mLoginSuccessfulBroadcastReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The branches exclude each other, so the popup delegator only gets results no earlier
		// branch matched. The VK and Facebook helpers are then given every result, whichever
		// branch ran, so their own login results always reach them. For example, requestCode 0
		// with resultCode 1 finishes the screen and still passes through both helpers.
		if (requestCode == FINISH_ACTIVITY_REQUEST) {
			if (resultCode == 1)
				finish();
		}
		else if (requestCode == LANGUAGE_ACTIVITY_REQUEST) {
			launchLoginActivity();
		}
		else if (requestCode == FACEBOOK_LANGUAGE_ACTIVITY_REQUEST && resultCode == RESULT_OK) {
			startFacebookSession();
		}
		else if (requestCode == GUEST_LANGUAGE_ACTIVITY_REQUEST && resultCode == RESULT_OK) {
			Intent loginIntent = new Intent(this, NewGameTableUserActivity.class);
			startActivityForResult(loginIntent, 0);
		}
		else if (requestCode == VK_LANGUAGE_ACTIVITY_REQUEST && resultCode == RESULT_OK) {
			startVkSession();
		}
		else if (mFacebookPopupDelegator != null) {
			mFacebookPopupDelegator.onActivityResult(requestCode, resultCode, data);
		}

		mVkHelper.onActivityResult(requestCode, resultCode, data);

		facebookHelper.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Runs only while the stored size is -1, meaning it has never been set. Screen width in dp is
	 * widthPixels divided by density. For example, 1080 px at density 3.0 gives 360, so index 0;
	 * 1280 px at 2.0 gives 640, so index 1; 1536 px at 2.0 gives 768, so index 2. Exactly 720 maps
	 * to 1 and exactly 600 maps to 0.
	 */
	public void initializeFontIndex() {
		if (QkSettingsHelper.getFontSize(this) == -1) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			int index;

			int width = displaymetrics.widthPixels;

			float screenSize = width/displaymetrics.density;

			if (screenSize > 720) {
				index = 2;
			}
			else if (screenSize > 600) {
				index = 1;
			}
			else {
				index = 0;
			}

			QkSettingsHelper.setFontSize(this, index);
		}
	}

	private void startFacebookSession() {
		facebookHelper.login(this);
	}

	private void startVkSession() {
		mVkHelper.login();
	}

	/*
     * Start up logged in, launch game table immediately
     */
	private void logReq(long id) {
		// Sends an auto-login for the given id. An explicit "access": false clears the cookies and
		// settings and shows the login screen. Any other success saves the user and opens the game
		// table. An API error also shows the login screen, while onFailure offers a retry that
		// runs tryLogin again.
		QkApiWrapper.getInstance(this)
				.autoLogin(this, id)
				.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
			@Override
			protected void onApiSuccess(JSONObject response) {

				// A missing "access" key counts as granted; only an explicit false denies access.
				if (response.has("access") && !response.optBoolean("access"))
					accessDenied();
				else {
					long userId = QkGaeJsonHelper.saveUserRequest(MainActivity.this, response, dbHandler);

					loginSucceeded(userId, response.optBoolean("show_fb_popup"));
				}

				// Runs after both the granted and the denied branch.
				QkSettingsHelper.handleSuccessfullGamesReload(MainActivity.this);
			}

			private void loginSucceeded(long id, boolean shouldShowFacebookOnLoginPopup){
				QkGcmListenerService.clearNotifications(MainActivity.this);
				// Passes clearBackStack as true, so the game table opens in a fresh task and this
				// screen finishes.
				GameTableLauncher.launchGameTableActivity(MainActivity.this, id, false, shouldShowFacebookOnLoginPopup, true);
			}

			private void accessDenied(){
				QkGaeApiClient.getInstance(MainActivity.this).clearCookies();
				dbHandler.clearSettings();
				initGUI(ProductHelper.getProduct(MainActivity.this));
			}

			@Override
			public void onApiError(JSONObject error) {
				initGUI(ProductHelper.getProduct(MainActivity.this));
			}

			@Override
			public void onFailure(Throwable t) {
				showTryAgainDialog(MainActivity.this);
			}

			private void showTryAgainDialog(final Activity activity){

				final String tryAgainButtonText = activity.getString(R.string.general_try_again);
				final String title = activity.getString(R.string.error_oops_title);
				final String message = activity.getString(R.string.error_oops_mess);

				// The dialog is built on the calling thread but shown on the UI thread. Showing is
				// skipped when the activity is already finishing.
				final CustomDialog dialog = new CustomDialog.Builder(activity)
						.withTitle(title)
						.withText(message)
						.addButton(0, tryAgainButtonText, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								tryLogin();
							}
						}, true, false)
						.build();

				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						if (!activity.isFinishing())
							dialog.show();
					}
				});
			}
		});
	}

	/**
	 * Cookies are initialised first so that any auto-login request carries them. With no stored
	 * settings, only a premium app with a non-zero lite-app user id logs in automatically; every
	 * other case shows the login screen. With settings present, a full refresh goes through
	 * logReq, otherwise the game table opens at once with no network call.
	 */
	private void tryLogin() {

		QkAbstractApiClient.cookieInit(this);

		int product = ProductHelper.getProduct(this);

		QkSettingsHelper settings = dbHandler.getSettings();

		if (settings == null) {
			boolean showGui = true;
			if (QkSettingsHelper.isPremiumApp(this)) {
				long id = QkSettingsHelper.getUserIdFromLiteApp(this);
				// Zero is treated as "no lite-app user".
				if (id != 0) {
					showGui = false;
					// Cookies are loaded before logReq, so the auto-login request is sent with
					// them.
					QkGaeApiClient.getInstance(this).loadCookiesWithContentResolver(this);
					logReq(id);
				}
			}
			if (showGui)
				initGUI(product);
		} else {
			long id = settings.getCurrentUserID();

			long autoFullRefreshFrequency = settings.getAutoFullRefreshFreq();
			boolean shouldMakeFullRefresh = QkRefreshGametableHelper.moreTimeSinceLastFullRefresh(MainActivity.this, autoFullRefreshFrequency);

			// Whether the refresh interval has elapsed decides between a server round trip and
			// opening straight from local data.
			if (shouldMakeFullRefresh ) {
				logReq(id);
			}
			else {
				GameTableLauncher.launchGameTableActivity(this, id, false, false, true);
			}
		}
	}

	/**
	 * When startSelectLanguageActivity returns false, the Facebook login starts immediately.
	 * Otherwise it resumes in onActivityResult under FACEBOOK_LANGUAGE_ACTIVITY_REQUEST with
	 * RESULT_OK.
	 */
	private void facebookLogin() {
		String faceboookLoginText = getString(R.string.login_facebook);
		if (!startSelectLanguageActivity(FACEBOOK_LANGUAGE_ACTIVITY_REQUEST, faceboookLoginText, true))
			startFacebookSession();
	}

	private void launchLoginActivity() {
		Intent loginIntent = new Intent(this, LoginActivity.class);
		startActivityForResult(loginIntent, 0);
	}

	/**
	 * Same pattern as facebookLogin. The guest path continues in NewGameTableUserActivity, either
	 * now or after the language picker returns RESULT_OK.
	 */
	private void guestLogin() {
		if (!startSelectLanguageActivity(GUEST_LANGUAGE_ACTIVITY_REQUEST, getString(R.string.login_play_guest), true)) {
			Intent loginIntent = new Intent(this, NewGameTableUserActivity.class);
			startActivityForResult(loginIntent, 0);
		}
	}

	/**
	 * Stored app data, except the database, is cleared before the login screen is shown. Product 2
	 * picks the enterprise layout and every other value picks the standard one.
	 */
	private void initGUI(int product) {
		QkSettingsHelper.clearAppDataExceptDatabase(this);

		if (product == 2)
			initGUIEnterprise();
		else
			initGUIStandard();
	}

	private void initGUIEnterprise() {
		setContentView(R.layout.activity_main_enterprise);
		setBackground();


		final View go = findViewById(R.id.enterprise_login_first_step);
		final TextView emailView = (TextView)findViewById(R.id.usernameEditText);
		if(emailView!=null)
			emailView.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(@NonNull Editable s) {
					String user = s.toString();
					if (go != null) {
						go.setEnabled(user.contains("@") && user.contains("."));
					}
				}
			});

		if(go!=null){
			go.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If the email view is missing, the PIN request is sent with an empty string.
					final CharSequence email = emailView!=null?emailView.getText():"";
					QkApiWrapper.getInstance(MainActivity.this)
							.requestLoginPin(email.toString())
							.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(MainActivity.this){
						@Override
						protected void onApiSuccess(JSONObject response) {
							final Intent intent = new Intent(MainActivity.this, PinInputActivity.class);
							// Lowercases with Locale.ENGLISH, so the device locale cannot change
							// the letters (for example the Turkish dotted and dotless i).
							intent.putExtra(PinInputActivity.KEY_EMAIL_ADDRESS, email.toString().toLowerCase(Locale.ENGLISH));

							// The null check keeps repeated successful requests from registering
							// several receivers. The filter's action is the PinInputActivity class
							// name.
							if (mLoginSuccessfulBroadcastReceiver == null) {
								mLoginSuccessfulBroadcastReceiver = new LoginSuccessfulBroadcastReceiver();
								LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(mLoginSuccessfulBroadcastReceiver, new IntentFilter(PinInputActivity.class.getName()));
							}
							startActivity(intent);
						}
					});
				}
			});
			// Staging builds get a red "STAGING" label drawn over the whole wrapper, centred at
			// the top.
			if (ProductHelper.isStaging(this)) {
				FeoAutoFitTextView2 textView = new FeoAutoFitTextView2(this);
				textView.setText("STAGING");
				textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
				textView.setTextColor(Color.RED);
				textView.setMaxLines(1);
				textView.setShadowLayer((float) 1.0, 2, 2, Color.argb(255, 255, 255, 255));

				ViewGroup wrapper = (ViewGroup)findViewById(R.id.main_wrapper_view);
				wrapper.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	/**
	 * Both logos keep their drawable's aspect ratio. For example, with a screen width of 1080 and
	 * an 800x200 bitmap, the ratio is 0.25, giving 864x216. The top margin is 7% of the screen
	 * height.
	 */
	private void initLogoSizes() {
		Point qlBtnSize = FeoGraphicsHelper.getBitmapSize(this, R.drawable.loginscreen_toplogo);
		float qlRatio = (float)qlBtnSize.y/(float)qlBtnSize.x;
		float qlWidth = screenWidth * 0.8f;
		float qlHeight = qlWidth * qlRatio;
		int qlIntWidth = (int)qlWidth;
		int qlIntHeight = (int)qlHeight;
		ImageView qlLogo = (ImageView)findViewById(R.id.qk_logo);
		if (qlLogo != null) {
			qlLogo.setScaleType(ImageView.ScaleType.FIT_XY);
			RelativeLayout.LayoutParams qlLp = (RelativeLayout.LayoutParams)qlLogo.getLayoutParams();
			qlLp.width = qlIntWidth;
			qlLp.height = qlIntHeight;
			qlLp.topMargin = (int) (screenHeight * 0.07);
			qlLogo.setLayoutParams(qlLp);
		}
		// The second logo is 20% of the screen width. Its margins are 2.25% and 3.95% of the
		// width, which is 24 and 42 at a width of 1080.
		Point feoBtnSize = FeoGraphicsHelper.getBitmapSize(this, R.drawable.login_feo_logo);
		float feoRatio = (float)feoBtnSize.y/(float)feoBtnSize.x;
		float feoWidth = screenWidth * 0.2f;
		float feoHeight = feoWidth * feoRatio;
		int feoIntWidth = (int)feoWidth;
		int feoIntHeight = (int)feoHeight;
		ImageView feoLogo = (ImageView)findViewById(R.id.feo_logo);
		if (feoLogo != null) {
			feoLogo.setScaleType(ImageView.ScaleType.FIT_XY);
			RelativeLayout.LayoutParams feolLp = (RelativeLayout.LayoutParams)feoLogo.getLayoutParams();
			feolLp.width = feoIntWidth;
			feolLp.height = feoIntHeight;
			int helpMarginLeft = (int) (screenWidth * 0.0225f);
			int helpMarginTop = (int) (screenWidth * 0.0395f);

			feolLp.setMargins(helpMarginLeft, helpMarginTop, 0, 0);

			// API 17 and later align to the parent's start edge, which follows layout direction.
			// Older versions pick right or left from isRTL instead.
			if (Build.VERSION.SDK_INT >= 17) {
				feolLp.addRule(RelativeLayout.ALIGN_PARENT_START);
			}
			else {
				int rule = FeoGraphicsHelper.isRTL(this) ?  RelativeLayout.ALIGN_PARENT_RIGHT :  RelativeLayout.ALIGN_PARENT_LEFT;
				feolLp.addRule(rule);
			}
			feoLogo.setLayoutParams(feolLp);
		}
	}

	/**
	 * Pixduel turns the new-account button into a guest button and marks the user as a guest.
	 * Other products open account creation and mark the user as not a guest. The VK and Facebook
	 * buttons are built in code rather than in the layout.
	 */
	private void initGUIStandard() {
		setContentView(R.layout.activity_main);

		setBackground();

		initLogoSizes();

		TextView newAccountButton = (TextView)findViewById(R.id.newAccountImageButton);

		if (newAccountButton != null) {
			if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL) {
				newAccountButton.setText(R.string.login_play_guest);
				newAccountButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						QkSettingsHelper.setIsGuestUser(MainActivity.this, true);
						guestLogin();
					}
				});
			}
			else {
				newAccountButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						QkSettingsHelper.setIsGuestUser(MainActivity.this, false);
						Intent createUserIntent = new Intent(MainActivity.this, CreateUserActivity.class);
						startActivityForResult(createUserIntent, 0);
					}
				});
			}
		}


		final AutoFitButton loginButton = (AutoFitButton)findViewById(R.id.loginImageButton);
		if (loginButton != null) {
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!startSelectLanguageActivity(LANGUAGE_ACTIVITY_REQUEST, loginButton.getText().toString(), false))
						launchLoginActivity();
				}

			});
		}
		LinearLayout vkButton = new LinearLayout(this);
		vkButton.setBackgroundResource(R.drawable.vk_button_selector);
		vkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Below API 8, both social buttons show an old-version error instead of starting a
				// login.
				if (Build.VERSION.SDK_INT < 8) {
					String text = MainActivity.this.getResources().getString(R.string.old_android_version);
					QkHelper.showErrorCustomOkDialog(MainActivity.this, text);
				}
				else{
					vkLogin();
				}
			}
		});

		LinearLayout facebookButton = new LinearLayout(this);
		facebookButton.setBackgroundResource(R.drawable.facebook_button_selector);
		// onTouch plays a sound on press and returns false, so this click listener still fires.
		facebookButton.setOnTouchListener(this);
		facebookButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT < 8) {
					String text = MainActivity.this.getResources().getString(R.string.old_android_version);
					QkHelper.showErrorCustomOkDialog(MainActivity.this, text);
				}
				else{
					facebookLogin();
				}
			}
		});

		// Both social buttons use this bitmap's ratio at 70% of the screen width. For example,
		// width 1080 and a 500x100 bitmap give 756x151, a text box of 332x45, and a VK text box of
		// 431x58.
		Point fbBtnSize = FeoGraphicsHelper.getBitmapSize(this, R.drawable.login_facebook_down);

		float fbRatio = (float) fbBtnSize.y / (float) fbBtnSize.x;
		float fbWidth = screenWidth * 0.7f;
		float fbHeight = fbWidth * fbRatio;

		int fbIntWidth = (int) fbWidth;
		int fbIntHeight = (int) fbHeight;

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(fbIntWidth, fbIntHeight);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		RelativeLayout.LayoutParams vkLp = new RelativeLayout.LayoutParams(fbIntWidth,fbIntHeight);
		vkLp.addRule(RelativeLayout.CENTER_IN_PARENT);

		float fbTextWidthRatio = 0.44f; // Text width vs button width
		float fbTextHeightRatio = 0.30f; // Text height vs button height

		int textWidth = (int) (fbWidth * fbTextWidthRatio);
		int textHeight = (int) (fbHeight * fbTextHeightRatio);

		String faceboookLoginText = getString(R.string.login_facebook);
		String vkLoginText = getString(R.string.login_vk);

		FeoAutoFitTextView2 facebookLoginText = new FeoAutoFitTextView2(this);
		facebookLoginText.setText(faceboookLoginText);
		facebookLoginText.setSingleLine();
		facebookLoginText.setTextColor(Color.WHITE);

		FeoAutoFitTextView2 vkSignInText = new FeoAutoFitTextView2(this);
		vkSignInText.setText(vkLoginText);
		vkSignInText.setSingleLine();
		vkSignInText.setTextColor(Color.WHITE);

		// The text offsets are fractions of the button size. At 756x151.2 they give a top offset
		// of 90 and a start offset of 196.
		float topRatio = 0.59574467f;
		float startRatio = 0.26050420168067f;
		int topOffset = (int) (fbHeight * topRatio);
		int startOffset = (int) (fbWidth * startRatio);

		android.widget.LinearLayout.LayoutParams signInTextViewParams = new LinearLayout.LayoutParams(textWidth, textHeight);
		android.widget.LinearLayout.LayoutParams signInVkTextViewParams = new LinearLayout.LayoutParams((int)(textWidth *1.3f), (int)( textHeight*1.3f));
        signInVkTextViewParams.gravity = Gravity.CENTER_VERTICAL;

		signInVkTextViewParams.setMargins(startOffset, 0, 0, 0);

		// In RTL, setMarginCompat places the start offset on the start side. In LTR, plain
		// setMargins puts it on the left. The VK text is centred vertically and only has its left
		// margin set.
		if (FeoGraphicsHelper.isRTL(this))
			ViewHelper.setMarginCompat(this, signInTextViewParams, startOffset, topOffset, 0, 0);
		else
			signInTextViewParams.setMargins(startOffset, topOffset, 0, 0);

		facebookButton.addView(facebookLoginText, signInTextViewParams);
		vkButton.addView(vkSignInText, signInVkTextViewParams);

		RelativeLayout newAccountFacebookImageButtonWrapper = (RelativeLayout) findViewById(R.id.newAccountFacebookImageButtonWrapper);

		// This lookup has no null check, so activity_main must define the wrapper.
		newAccountFacebookImageButtonWrapper.addView(facebookButton, lp);

        // The VK button is always built, but it is attached only when shouldShowVk allows it.
        if(VkHelper.shouldShowVk(this)){
            RelativeLayout newAccountVkImageButtonWrapper = (RelativeLayout) findViewById(R.id.newAccountVkImageButtonWrapper);
            newAccountVkImageButtonWrapper.addView(vkButton,vkLp);
        }

		addHelpButton();
	}

	private void vkLogin() {
		String vkLoginText = getString(R.string.login_vk);
		if (!startSelectLanguageActivity(VK_LANGUAGE_ACTIVITY_REQUEST, vkLoginText, true))
			startVkSession();
	}

	/**
	 * Non-enterprise products below API 11 get a static background and have the new login frame
	 * hidden. From API 11, two sun images are sized to a square twice the screen width and the
	 * frame is shifted. For example, at 1080x1920 the square is 2160, translationX is -540 (+540
	 * in RTL because -1 times -1 is 1) and translationY is -120.
	 */
	private void setBackground() {
		ViewGroup wrapperView = (ViewGroup)findViewById(R.id.main_wrapper_view);

		if (wrapperView != null)
			wrapperView.setBackgroundColor(QkBackgroundActivity.getBackgroundColorInt(this));

		if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			if (Build.VERSION.SDK_INT < 11) {
				if (wrapperView != null)
					wrapperView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg));
				FrameLayout newLoginScreen = (FrameLayout) findViewById(R.id.new_loginscreen_frame);
				if (newLoginScreen != null)
					newLoginScreen.setVisibility(View.GONE);
			} else {
				ImageView loginScreenSpinSrc = (ImageView) findViewById(R.id.loginscreen_spinsun_right);
				ImageView loginScreenSpinOther = (ImageView) findViewById(R.id.loginscreen_spinsun_left);
				FrameLayout loginscreenFrame = (FrameLayout) findViewById(R.id.loginscreen_frame);
				int dimensionToUse = screenWidth * 2;
				int screenOffset = screenWidth / 2;
				FrameLayout.LayoutParams lParam = new FrameLayout.LayoutParams(dimensionToUse, dimensionToUse);
				int MULTIPLIER_TRANSLATE_X = -1;
				int MULTIPLIER_TRANSLATE_Y = -1;

				if (FeoGraphicsHelper.isRTL(this)) {
					MULTIPLIER_TRANSLATE_X *= MULTIPLIER_TRANSLATE_Y;
				}

				int translationXOffset = MULTIPLIER_TRANSLATE_X * screenOffset;
				int translationYOffset = MULTIPLIER_TRANSLATE_Y * (dimensionToUse - screenHeight) / 2; // Put in the middle

				if (loginscreenFrame != null) {
					loginscreenFrame.setLayoutParams(lParam);
					loginscreenFrame.setTranslationX(translationXOffset);
					loginscreenFrame.setTranslationY(translationYOffset);
				}
				if (loginScreenSpinOther != null)
					loginScreenSpinOther.setLayoutParams(lParam);
				if (loginScreenSpinSrc != null)
					loginScreenSpinSrc.setLayoutParams(lParam);

				// setDuration takes milliseconds, so one full turn takes 125 seconds. Pixduel
				// leaves the right sun still, while the left sun always turns in the opposite
				// direction.
				int animLength = 125000;

				if(ProductHelper.getProduct(this)!=ProductHelper.PRODUCT_PIXDUEL)
					animateSun(loginScreenSpinSrc, 360f, animLength);
				animateSun(loginScreenSpinOther, -360f, animLength);
			}
		}
	}

	/**
	 * Rotates around the view's own centre at constant speed, forever. The alpha of 0.15 is
	 * applied only to Quizkampen outside the Indian version, on API 11 and later.
	 */
	private void animateSun(ImageView sunView, float degrees, int animLength) {
		if (Build.VERSION.SDK_INT >= 11) {
			if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN && !QkLanguageHelper.isIndianVersion(this))
				sunView.setAlpha(0.15f);
		}

		RotateAnimation spin = new RotateAnimation(
				0f,
				degrees,
				RotateAnimation.RELATIVE_TO_SELF,
				0.5f,
				RotateAnimation.RELATIVE_TO_SELF,
				0.5f);
		spin.setInterpolator(new LinearInterpolator());
		spin.setRepeatCount(RotateAnimation.INFINITE);
		spin.setDuration(animLength);

		sunView.startAnimation(spin);
	}

	/**
	 * Places a half-transparent " ?" in the bottom end corner. Its margins are 4% and 2.5% of the
	 * screen width and its text size is 10% of the width in pixels; at a width of 1080 that is 43,
	 * 27 and 108 px. Clicking opens the backend help page in QkWebActivity, and for enterprise the
	 * URL is tokenized first.
	 */
	private void addHelpButton() {
		RelativeLayout main = (RelativeLayout) findViewById(R.id.main_wrapper_view);
		String questionMark = " ?";

		float opacity = 0.5f;
		TextView helpButton = FeoGraphicsHelper.getRegularTextView(this, questionMark, 40);

		if(Build.VERSION.SDK_INT > 16)
			helpButton.setAlpha(opacity);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		if (Build.VERSION.SDK_INT >= 17)
			lp.addRule(RelativeLayout.ALIGN_PARENT_END);
		else
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		int helpMarginRight = (int)(screenWidth * 0.04f);
		int helpMarginBottom = (int)(screenWidth * 0.025f);

		ViewHelper.setMarginCompat(this, lp, 0, 0, helpMarginRight, helpMarginBottom);

		// On API 17 and later the end margin is set as well as the compat margins, so the spacing
		// holds under either layout direction.
		if (Build.VERSION.SDK_INT >= 17)
			lp.setMarginEnd(helpMarginRight);

		float helpButtonTextSize = screenWidth * 0.1f;

		helpButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, helpButtonTextSize);


		if(main != null)
			main.addView(helpButton, lp);

		helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String supportURL = String.format("%s/help?app=1", ProductHelper.getBackendLink(MainActivity.this));
				if(ProductHelper.getProduct(MainActivity.this)==ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE){
					supportURL = QkEnterpriseConfigurationHelper.getInstance(MainActivity.this).tokenizeUrl(supportURL);
				}

				Intent cornerIntent = new Intent(MainActivity.this, QkWebActivity.class);
				cornerIntent.putExtra("KEY_URL", supportURL);
				startActivity(cornerIntent);
			}
		});
	}

	@Override
	public void facebookLoginSucceeded(final String fid, final String email, String name, String accessToken) {
		// Nothing is sent without an access token.
		if (accessToken != null) {

			QkApiWrapper.getInstance(this)
					.loginUsingFacebook(fid, accessToken)
					.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

						// Stays false unless a success response passes hasMoreThanPopUp. It is set
						// before the first-login branch, so a first login can also show the popup.
						private boolean mShouldShowFacebookOnLoginPopup = false;

						@Override
						protected void onApiSuccess(JSONObject response) {

							if (QkGaeJsonHelper.hasMoreThanPopUp(response)) {

								mShouldShowFacebookOnLoginPopup = response.optBoolean("show_fb_popup");

								// A first Facebook login goes to username selection with the email
								// and Facebook id. It uses FINISH_ACTIVITY_REQUEST, so a result of
								// 1 from there finishes this screen.
								if (response.has("FACEBOOK_FIRST_LOGIN"))
									firstLogin();
								else {
									long id = QkGaeJsonHelper.saveUserRequest(MainActivity.this, response, dbHandler);
									loginSucceded(id, response.optBoolean("show_fb_popup"));
								}
							}
						}

						public void loginSucceded(long id, boolean shouldShowFacebookOnLoginPopup) {
							GameTableLauncher.launchGameTableActivity(MainActivity.this, id, false, shouldShowFacebookOnLoginPopup, true);
						}

						public void firstLogin() {
							Intent userIntent = new Intent(MainActivity.this, ChooseUserNameActivity.class);
							userIntent.putExtra("email", email);
							userIntent.putExtra("facebook_id", fid);
							startActivityForResult(userIntent, FINISH_ACTIVITY_REQUEST);

						}

						// Closes the progress dialog and shows the friends popup only when the
						// flag is set and no tutorial bubble is on screen.
						@Override
						protected void onFinish() {
							super.onFinish();
							fetchUserInfoFinished();

							if(mShouldShowFacebookOnLoginPopup && !TutorialBubbleView.isShowing()){
								showFacebookFriendsOnLoginPopup();
							}
						}
					}
			);
		}
	}

	@Override
	public void vkLoginSucceeded(final String vkId, final String email, String name, String accessToken) {
		// Same flow as the Facebook login, except the first-login key is "vk_first_login" and the
		// VK id is passed on. The popup flag is read from the same "show_fb_popup" key.
		if (accessToken != null) {

			QkApiWrapper.getInstance(this)
					.loginUsingVk(vkId, accessToken)
					.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

						@Override
						protected void onApiSuccess(JSONObject response) {
							if (response.has("vk_first_login"))
								firstLogin();
							else {
								long id = QkGaeJsonHelper.saveUserRequest(MainActivity.this, response, dbHandler);
								loginSucceded(id, response.optBoolean("show_fb_popup"));
							}
						}

						void loginSucceded(long id, boolean shouldShowFacebookOnLoginPopup) {
							GameTableLauncher.launchGameTableActivity(MainActivity.this, id, false, shouldShowFacebookOnLoginPopup, true);
						}

						void firstLogin() {
							Intent userIntent = new Intent(MainActivity.this, ChooseUserNameActivity.class);
							userIntent.putExtra("email", email);
							userIntent.putExtra("vk_id", vkId);
							startActivityForResult(userIntent, FINISH_ACTIVITY_REQUEST);

						}
					}
			);
		}
	}

	@Override
	public void fetchUserInfoStart() {
		// The dialog is created on the UI thread, so this method can be called from any thread.
		final String loading = this.getResources().getString(R.string.general_loading);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog = ProgressDialog.show(MainActivity.this, "", loading);
			}
		});
	}

	@Override
	public void fetchUserInfoFinished() {
		// Dismissal is posted to the main looper, so the helpers can call this from a background
		// thread. Nothing happens when no dialog is showing.
		Handler fetchUserHandler = new Handler(Looper.getMainLooper());

		fetchUserHandler.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
		});
	}

	@Override
	public void friendListReceived(List<String> fids, Map<String, String> fidNameMap,
	                               List<FacebookFriend> friends) {

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Sound 1 plays on ACTION_DOWN only. Returning false leaves the event to the button's
		// click handling.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				SoundHandler.getInstance(this).playSound(this, 1);
				break;
			default:
				break;
		}

		return false;
	}

	@Override
	public void vkFriendListReceived(List<String> vkFids, Map<String, String> fidNameMap,
	                                 List<VkFriend> friends) {

	}

	@Override
	public void connectionError() {

		// Runs on the main looper. It dismisses any dialog, then shows the connection error unless
		// the activity is finishing.
		Handler fetchUserHandler = new Handler(Looper.getMainLooper());

		fetchUserHandler.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null)
					progressDialog.dismiss();

				if (!MainActivity.this.isFinishing()) {
					QkHelper.showConnectionErrorCustomDialog(MainActivity.this);
				}
			}
		});
	}

	@Override
	public void onCancel() {

	}

	/**
	 * Shared by this screen's login callbacks. Passing isFirstUser sets result code 1, which a
	 * caller's FINISH_ACTIVITY_REQUEST check treats as a reason to finish.
	 */
	public static class GameTableLauncher {

		/**
		 * The action of the finish broadcast, which is sent with sendBroadcast rather than the
		 * local broadcast manager.
		 */
		public static String ACTION_FINISH = "finish";

		/**
		 * 1. Start game table and pass userId as argument
		 * 2. finish() ourself.
		 * 3. Optionally add clear-task flags and send a finish broadcast to opened activities.
		 */
		public static void launchGameTableActivity(@NonNull Activity activity, long userId, boolean isFirstUser, boolean shouldShowFacebookOnLoginPopup, boolean clearBackStack){
			Intent loginIntent = new Intent(activity, GameTableActivity.class);
			loginIntent.putExtra(DatabaseHandler.KEY_USER_ID, userId);
			loginIntent.putExtra(GameTableActivity.SHOW_FB_ON_LOGIN_POPUP, shouldShowFacebookOnLoginPopup);
			if(clearBackStack)
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(loginIntent);

			// The result is set before finish() so that it is delivered to the caller.
			if(isFirstUser)
				activity.setResult(1);

			if(clearBackStack){
				// The clear-task flags were added to loginIntent before startActivity. The finish
				// broadcast below is sent only when clearBackStack is true.
				Intent intent = new Intent();
				intent.setAction(ACTION_FINISH);
				activity.sendBroadcast(intent);
			}

			activity.finish();
		}
	}

	private FacebookOnLoginPopupDialogDelegator mFacebookPopupDelegator;

	/**
	 * Extra key read as a boolean by the receiver below; it defaults to false when absent.
	 */
	static final String KEY_ACTION_FINISH = MainActivity.class.getCanonicalName() + ".KEY_ACTION_FINISH";

	/**
	 * Unregisters on its first message, so each registration handles one broadcast. The screen
	 * finishes only when KEY_ACTION_FINISH is true.
	 */
	private final class LoginSuccessfulBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			mLoginSuccessfulBroadcastReceiver = null;

			if(intent.getBooleanExtra(KEY_ACTION_FINISH, false)) {
				MainActivity.this.finish();
			}
		}
	}

	/**
	 * Reads the current user id from a new DatabaseHandler's settings. It keeps the delegator so
	 * later activity results can reach it, and leaves the decision to show the popup to
	 * showIfShould.
	 */
	private void showFacebookFriendsOnLoginPopup() {

		long mUserId = new DatabaseHandler(this).getSettings().getCurrentUserID();

		mFacebookPopupDelegator = FacebookOnLoginPopupDialogDelegator.newInstance(this, mUserId);

		mFacebookPopupDelegator.showIfShould(this);
	}
}
