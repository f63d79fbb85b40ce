/*
 * Signup screen that asks only for a username. onCreate opens the database, builds the layout in
 * initGUI and then lays a tutorial over the username field. Both the keyboard's Done action and
 * the tutorial's OK button call submitUsername, which sends a createUser request. When the
 * response says the user is logged in, it saves the user and moves to GameTableActivity with the
 * new id, finishing this screen. The DatabaseHandler opened in onCreate is used by that save step
 * and closed in onDestroy.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.TutorialGameTable0;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.QkStringHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.views.CustomFontTextView;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;

public class NewGameTableUserActivity extends QkBackgroundActivity {

	private QkSettingsHelper qkSettingsHelper;
	private AbstractFacebookLoggerDelegate logger;

	private DatabaseHandler dbHandler;

	private EditText usernameEditText;
	private TutorialGameTable0 tutorialGameTable0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger = FacebookLoggerDelegateProvider.newLogger(this);

		dbHandler = new DatabaseHandler(this);
		qkSettingsHelper = dbHandler.getSettings();
		
		// initGUI must run before initTutorial, because the tutorial targets usernameEditText,
		// which only initGUI assigns.
		initGUI();
		initTutorial();

	}

	private void initGUI() {

		// Create GUI parts
		ScrollView scrollView = new ScrollView(this);
		LinearLayout ll = new LinearLayout(this);

		ll.setOrientation(LinearLayout.VERTICAL);

		// margins
		int sidePadding = (int) getResources().getDimension(
				R.dimen.qk_side_margin);
		ll.setPadding(sidePadding, 0, sidePadding, 0);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View loggedInView = inflater.inflate(R.layout.logged_in_avatar_fragment, null, false);

		TextView userNameTextView = (TextView) loggedInView
				.findViewById(R.id.usernameText);

		usernameEditText = (EditText) loggedInView.findViewById(R.id.usernameEditText);

		// The inflated fragment holds both a name label and an edit field. Hiding the label and
		// showing the field turns it into the input for the new username.
		userNameTextView.setVisibility(View.GONE);
		usernameEditText.setVisibility(View.VISIBLE);

		usernameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


				// Masking with IME_MASK_ACTION keeps only the action bits, so Done is recognised
				// even when option flags are set. Returning true marks Done as consumed, while
				// false leaves other actions to the default handling.
				switch (actionId & EditorInfo.IME_MASK_ACTION) {
					case EditorInfo.IME_ACTION_DONE:
						submitUsername();
						break;
					default:
						return false;
				}
				return true;
			}

		});

		View brisaTraView = inflater.inflate(R.layout.brisatra_banner, null, false);


		ll.addView(loggedInView);

		int marginSize = sidePadding;
		// The play button spans the screen minus the side padding on both sides, e.g. a 720 px
		// screen with 24 px padding gives 672 px. Its height comes from the theme's list item
		// height.
		int w = screenWidth - marginSize*2;
		int h = FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.list_item_height);

		FrameLayout playButton = createPlayButton(this, w);
		playButton.setBackgroundResource(R.drawable.gametable_start_game_alone_selector);
		playButton.setClickable(true);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);

		ll.addView(playButton, lp);

		ll.addView(brisaTraView);

		CustomFontTextView version = (CustomFontTextView) brisaTraView.findViewById(R.id.version);
		ViewHelper.setAlpha(version, 0.5f);
		// Appends the installed versionName to the label's existing text, or "?" if the package
		// info lookup fails.
		try {
			String pkgName = getPackageName();
			version.setText(version.getText() + " " + getPackageManager().getPackageInfo(pkgName, 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			version.setText(version.getText() + " " + "?");
			// We don't care. Just show version.
		}

		scrollView.addView(ll);

		setContentView(scrollView);

	}

	/**
	 * Email and password are sent as null, so the account is created from the trimmed username
	 * alone. The request is asynchronous: nothing runs here after enqueue, and all further work
	 * happens in the callback.
	 */
	private void submitUsername() {
		String username = usernameEditText.getText().toString().trim();
		String email = null;
		String password = null;

		QkApiWrapper
				.getInstance(NewGameTableUserActivity.this)
				.createUser(NewGameTableUserActivity.this, username, email, password)
				.enqueue(
						new QkErrorDialogAgnosticErrorTriggersDialogCallback(
								NewGameTableUserActivity.this) {
							@Override
							protected void onApiSuccess(JSONObject responseBody) {
								// Only a response with logged_in true saves the user and leaves
								// the screen. Any other successful response keeps the user here
								// with no further action.
								if (responseBody.has("logged_in")
										&& responseBody.optBoolean("logged_in")) {
									long user_id = QkGaeJsonHelper
											.saveUserRequest(
													NewGameTableUserActivity.this,
													responseBody, dbHandler);
									createdUser(user_id);
								}

							}
						});

	}

	/**
	 * Passes the saved user id to GameTableActivity under KEY_USER_ID and sets result code 1 for
	 * whatever started this activity for a result. It then finishes, so Back does not return to
	 * signup.
	 */
	private void createdUser(long user_id) {
		Intent loginIntent = new Intent(NewGameTableUserActivity.this,
				GameTableActivity.class);
		loginIntent.putExtra(DatabaseHandler.KEY_USER_ID, user_id);
		startActivity(loginIntent);
		setResult(1);
		finish();
	}

	public static FrameLayout createPlayButton(@NonNull Context context, int w) {
		// Create GUI parts
		FrameLayout playButton = new FrameLayout(context);
		playButton.setTag(R.id.TAG_PLAY_BUTTON, 1);

        String startNewGameString = context.getString(R.string.game_start_new_game_button);
        startNewGameString = QkStringHelper.filterString(startNewGameString);
        float restWidth = w;
        // Sizes are fractions of w: for w = 480 this gives startMargin 20 on each side and
        // textMaxWidth 320, leaving the end of the row for the plus icon.
        int startMargin =  (int) (restWidth * 0.04166666666666666666666666f);

        int textMaxWidth = (int) (restWidth * 0.6666666666666666666666666666666f);
        FeoAutoFitTextView2 startNewGameText = new FeoAutoFitTextView2(context);
        startNewGameText.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        startNewGameText.setText(startNewGameString);
        startNewGameText.setSingleLine(true);

		float textSize = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_huge);
        startNewGameText.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        FeoGraphicsHelper.addGreenStyle(startNewGameText);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(textMaxWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        startNewGameText.setGravity(Gravity.START);
		// setTextAlignment exists only from API 17, so older right-to-left devices rely on
		// Gravity.START alone.
		if (FeoGraphicsHelper.isRTL(context) && Build.VERSION.SDK_INT >= 17) {
			startNewGameText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		}
		lp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        se.brisatra.quizkampen.helpers.ViewHelper.setMarginCompat(context, lp, startMargin, 0, startMargin, 0);
        playButton.addView(startNewGameText, lp);

        FrameLayout plusWrapper = new FrameLayout(context);
        // For w = 480 the plus wrapper is 100 px wide and the icon 45 px wide (480 × 0.175 / 1.85
        // ≈ 45.4, truncated). The height multiplies that width by one over the drawable's aspect
        // ratio, e.g. 45 × (1 / 1.5) = 30.
        int plusWrapperWidth = (int) (w * 0.20833333333333333333333333f);
        int plusWidth = (int) (w * 0.175f / 1.85f);
        int plusHeight = (int) (plusWidth * (1f / FeoGraphicsHelper.getAspectRatio(context,R.drawable.gametable_start_game_plus)));
		ImageView plus = new ImageView(context);
		plus.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int startGamePlusId = R.drawable.gametable_start_game_plus;
		// Mirror the plus icon for right-to-left layouts
		plus.setImageDrawable(FeoGraphicsHelper.isRTL(context)?
				FeoGraphicsHelper.flipDrawable(context,startGamePlusId):
				ContextCompat.getDrawable(context,startGamePlusId));
		FrameLayout.LayoutParams plusParams = new FrameLayout.LayoutParams(plusWidth, plusHeight);
        plusParams.gravity = Gravity.CENTER;
        plusWrapper.addView(plus, plusParams);
        FrameLayout.LayoutParams imageLP = new FrameLayout.LayoutParams(plusWrapperWidth, FrameLayout.LayoutParams.MATCH_PARENT);

		// Gravity.END puts the plus on the trailing side, opposite the text anchored at START:
		// right in left-to-right layouts, left in right-to-left ones.
		imageLP.gravity = Gravity.END;
        playButton.addView(plusWrapper, imageLP);
		return playButton;
	}

	@Override
	public void initActionBar() {
		// statistics button
		ImageView statisticsBtn = new ImageView(this);
		statisticsBtn.setImageResource(R.drawable.gametable_stats_selector);
		String statsString = getResources().getString(R.string.stats_stats);
		statisticsBtn.setContentDescription(statsString);

		// preferences / settings button
		ImageView settingsBtn = new ImageView(this);
		settingsBtn.setImageResource(R.drawable.gametable_settings_selector);
		String settingsString = getResources().getString(R.string.settings_desc);
		settingsBtn.setContentDescription(settingsString);
		settingsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});

		statisticsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		// Buttons reach generateActionBar in list order: refresh when it is added, then
		// statistics, then settings.
		ArrayList<ImageView> buttons = new ArrayList<>();
		// Refresh button
		if (ProductHelper.getProduct(this) != ProductHelper.getProduct(this)) {
			ImageView refreshBtn = new ImageView(this);
			refreshBtn.setImageResource(R.drawable.actionbar_refresh_selector);
			String refreshString = getResources().getString(R.string.refresh_desc);
			refreshBtn.setContentDescription(refreshString);
			refreshBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			buttons.add(refreshBtn);
		}
		buttons.add(statisticsBtn);
		buttons.add(settingsBtn);
		generateActionBar(buttons);
	}

	/**
	 * Lets the tutorial's OK button submit the username the same way the keyboard's Done action
	 * does.
	 */
	private View.OnClickListener onOkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			submitUsername();
		}
	};

	public void initTutorial() {
		// The target is outlined as a rounded rectangle given eight equal radius values of 10 dp
		// converted to pixels.
		int rd = DpHelper.dipsToIntPixels(10.0f, this);
		int[] rdArr = {rd,rd,rd,rd,rd,rd,rd,rd};
		tutorialGameTable0 = new TutorialGameTable0(this, false, null, onOkClickListener);
		tutorialGameTable0.addTargetView(new TutorialTarget(usernameEditText, TutorialTarget.TargetViewType.ROUNDED_RECT, rdArr));
		tutorialGameTable0.insert();
		tutorialGameTable0.show();
		tutorialGameTable0.step();

	}



	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Closes the DatabaseHandler opened in onCreate, which the signup callback also uses to
		// save the user.
		super.onDestroy();
		dbHandler.close();
	}
}
