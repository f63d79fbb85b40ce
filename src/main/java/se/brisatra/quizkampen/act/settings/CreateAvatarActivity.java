/*
 * Lets a user build an avatar from five stacked image layers, one horizontal ViewPager per layer,
 * and stores it as a ten-digit code with two digits per layer. onCreate fills avatarMax and the
 * crown and dice flags first, because the adapters built in createAvatarTable read them to count
 * pages. It then turns the stored code into pager positions. Each adapter's filterIndex turns a
 * position back into a part number, skipping hidden parts and mirroring in right-to-left layouts;
 * generateAvatarCode joins those numbers, and every finishUpdate redraws the preview from that
 * code. Saving sends the code to the server and writes the user to the local database only after
 * the call succeeds.
 */
package se.brisatra.quizkampen.act.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.login.MainActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.BuyPremiumDialog;
import se.brisatra.quizkampen.dialogs.BuyPremiumDialogListener;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AutoFitButton;

public class CreateAvatarActivity extends QkBackgroundActivity implements BuyPremiumDialogListener {

	/**
	 * Highest part number per layer, indexed by layer 0 to 4. A layer offers parts 0 through this
	 * value minus its hidden parts, so this array must be filled before any adapter counts pages.
	 */
	private int[] avatarMax = new int[5];

	private Activity activity;

	private User user;

	private DatabaseHandler dbHandler;

	/**
	 * Intent extra flag. When true, the step indicator shows, the avatar starts randomized, saving
	 * moves on to the game table, and back leaves without asking.
	 */
	public static final String KEY_IS_IN_WELCOME_FLOW = CreateAvatarActivity.class.getCanonicalName() + ".IS_IN_LOGIN_FLOW";
	/**
	 * Part numbers that getCount, filterIndex and onCreate skip: crownIndex in layer 4 unless
	 * showCrown is set, diceIndex in layer 1 unless showDiceEyes is set, and the three parts from
	 * santaIndex in layer 4 in Arabic builds.
	 */
	private static final int crownIndex = 12;
	private static final int diceIndex = 20;
	private static final int santaIndex = 13;
	private boolean showCrown, showDiceEyes;
	/**
	 * Code last loaded or sent for saving. onBackPressed compares the pagers' current code with it
	 * to decide whether to ask about unsaved changes.
	 */
	private String currentAvatarCode;

	/**
	 * Parallel arrays indexed by layer, filled by createAvatarTable.
	 */
	private ViewPager avatarRows[] = new ViewPager[5];
	private ImagePagerAdapter[] avatarRowsAdapter = new ImagePagerAdapter[5];
	private ImageView imageAvatar;

	/**
	 * Composes the avatar layers described by the avatar code and shows them in the given view.
	 *
	 * @param c
	 * @param out
	 * @param avatarCode
	 *            two digits per avatar layer
	 */
	private static void generateAvatarBitmap(Context c, ImageView out, String avatarCode) {
		Canvas avatarImage = new Canvas();
		final int typeCount = 5;
		Bitmap bmOverlay = null;

		for (int typeIndex = 0; typeIndex < typeCount; typeIndex++) {
			final int index = Integer.parseInt(avatarCode.substring(typeIndex * 2, typeIndex * 2 + 2));


			// Layer 0 is the base: it is copied into a mutable ARGB_8888 bitmap so later layers
			// can be drawn onto it through the canvas. Each layer is drawn at the origin without
			// scaling. For example, code 0112050300 stacks part 1 of layer 0, then parts 12, 5, 3
			// and 0 of layers 1 to 4.
			if (typeIndex == 0) {
				bmOverlay = generateAvatarTypeBitmap(c, typeIndex, index).copy(Bitmap.Config.ARGB_8888, true);
				avatarImage = new Canvas(bmOverlay);
			} else {
				Paint paint = new Paint();
				paint.setFilterBitmap(false);
				Bitmap avatarSnippetBitmap = generateAvatarTypeBitmap(c, typeIndex, index);
				if (avatarSnippetBitmap != null) {
					avatarImage.drawBitmap(avatarSnippetBitmap, 0, 0, paint);
				}
			}
			out.setImageBitmap(bmOverlay);

		}
	}

	/**
	 * Looks up the drawable avatar_<index>_<diceIndex>, where index is the layer and diceIndex the
	 * part. getIdentifier returns 0 when no such drawable exists, and the lookup then falls back
	 * to part 0 of that layer; for example, a missing avatar_3_42 gives avatar_3_0.
	 */
	private static Bitmap generateAvatarTypeBitmap(Context c, int index, int diceIndex) {
		String resourceName = "avatar_" + index + "_" + diceIndex;
		int resourceIdentifier = c.getResources().getIdentifier(resourceName, "drawable", c.getPackageName());

		if (resourceIdentifier == 0) {
			resourceName = "avatar_" + index + "_" + 0;
			resourceIdentifier = c.getResources().getIdentifier(resourceName, "drawable", c.getPackageName());
		}

		return FeoGraphicsHelper.decodeResource(c, resourceIdentifier);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avatar_creation);

		// The layout may lack the step indicator; when present, it is shown only in the welcome
		// flow.
		final View stepIndicatorView = findViewById(R.id.welcome_step_indicator);
		if (stepIndicatorView != null) {
			stepIndicatorView.setVisibility(getIntent().getExtras().getBoolean(KEY_IS_IN_WELCOME_FLOW, false) ? View.VISIBLE : View.GONE);
		}

		activity = this;

		dbHandler = new DatabaseHandler(this);
		// The extras bundle and the user it names are used without null checks, so both must
		// exist.
		final long id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
		user = dbHandler.getUser(id);


		if (user.isQuestionContributor()) {
			showCrown = true;
		}

		if (user.isBoardGamePlayer()) {
			showDiceEyes = true;
		}

		// Part limits depend on the build language. Parts above these limits are never offered,
		// and stored numbers above them are reset to 0 further down.
		if (QkLanguageHelper.isAsianVersion(this)) {
			avatarMax[0] = 3;
			avatarMax[1] = 95;
			avatarMax[2] = 65;
			avatarMax[3] = 99;
			avatarMax[4] = 16;
			if (getString(R.string.lang_code).equals("idr")) {
				avatarMax[4] = 17;
			}
		} else {
			avatarMax[0] = 3;
			avatarMax[1] = 60;
			avatarMax[2] = 32;
			avatarMax[3] = 93;
			avatarMax[4] = 23;
			if (getString(R.string.lang_code).equals("in")) {
				avatarMax[0] = 7;
			}
			if (QkLanguageHelper.isArabicVersion(this)) {
				avatarMax[3] = 95;
			}
		}


		LinearLayout g = (LinearLayout) findViewById(R.id.avatarTable);

		// The frame is 45% of the screen width, and its height is w divided by the ratio
		// getAspectRatio reports for avatar_roll. For example, a width of 1080 px gives w = 486,
		// and a ratio of 0.9 would give h = 540.
		final float w = ((float) screenWidth) * 0.45f;
		final float h = w / FeoGraphicsHelper.getAspectRatio(this, R.drawable.avatar_roll);

		final View v = createAvatarTable(this, w, h);
		final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams((int) w, (int) h);
		g.addView(v, layout);

		AutoFitButton saveAvatarButton = (AutoFitButton) findViewById(R.id.saveAvatarButton);
		if (saveAvatarButton != null) {
			saveAvatarButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Saving reads the code from the pagers. The local database is written only
					// once the server call succeeds, and in the welcome flow this screen then
					// closes and the game table opens for the same user id.
					String avatarCode = generateAvatarCode();
					user.setAvatarCode(avatarCode);
					currentAvatarCode = user.getAvatarCode();
					QkApiWrapper.getInstance(activity)
							.updateAvatarCode(avatarCode)
							.enqueue(new QkErrorAgnosticCallback(activity) {
								@Override
								protected void onApiSuccess(JSONObject responseBody) {
									saveUser();
									if (getIntent().getExtras().getBoolean(KEY_IS_IN_WELCOME_FLOW, false)) {
										supportFinishAfterTransition();
										MainActivity.GameTableLauncher.launchGameTableActivity(CreateAvatarActivity.this, id, true, false, true);
									}
								}
							});
				}
			});
		}

		if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE && saveAvatarButton != null) {
			saveAvatarButton.setText(R.string.welcome_flow_step_2_next);
		}

		imageAvatar = (ImageView) findViewById(R.id.imageAvatar);
		if (imageAvatar != null) {
			// measure(0, 0) passes an unspecified measure spec, so the measured width is the
			// avatar view's natural size before any layout pass.
			imageAvatar.measure(0, 0);
			if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
				final View randomizeAvatar = findViewById(R.id.randomize_avatar);
				if (randomizeAvatar != null) {
					// figure out dimens for button
					final ViewGroup.LayoutParams randBtnParams = randomizeAvatar.getLayoutParams();
					// The side is 1.1 × width / 1.2, about 92% of the avatar width (120 px gives
					// 110). The left margin grows by the avatar width to place the button beside
					// it. The cast requires the button to sit in a RelativeLayout.
					randBtnParams.height = randBtnParams.width = (int) (1.1 * (imageAvatar.getMeasuredWidth() / 1.2));
					RelativeLayout.LayoutParams rellayout = (RelativeLayout.LayoutParams) randBtnParams;
					rellayout.leftMargin += imageAvatar.getMeasuredWidth();

					randomizeAvatar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(@NonNull View v) {
							CreateAvatarActivity.this.randomizeAvatar();
						}
					});
				}
			} else {
				// Products other than the enterprise one hide the randomize button.
				final View randomizeAvatar = findViewById(R.id.randomize_avatar);
				if (randomizeAvatar != null) {
					randomizeAvatar.setVisibility(View.GONE);
				}
			}
		}

		// A user without a code starts with part 0 in every layer.
		if (user.getAvatarCode() == null) {
			String avatarCodeStr = "0000000000";
			user.setAvatarCode(avatarCodeStr);
		}
		currentAvatarCode = user.getAvatarCode();

		boolean isRtl = FeoGraphicsHelper.isRTL(this);
		boolean isArab = QkLanguageHelper.isArabicVersion(this);

		// Turns each stored part number into a pager position, the inverse of filterIndex. Numbers
		// above avatarMax become 0, and a hidden part at or below the number shifts it down by
		// one, or by three for the santaIndex block.
		for (int typeIndex = 0; typeIndex < avatarRows.length; typeIndex++) {
			int index = Integer.parseInt(user.getAvatarCode().substring(typeIndex * 2, typeIndex * 2 + 2));
			if (index > avatarMax[typeIndex]) {
				index = 0;
			}

			if (isRtl) {
				index = avatarMax[typeIndex] - index;

				// In right-to-left layouts positions run from the highest part down, so the number
				// and the thresholds are mirrored. For example, in layer 1 with max 60 and no dice
				// eyes, stored 0 mirrors to 60, which is at least 40, so it becomes position 59;
				// filterIndex(59) gives 0 back.
				if ((typeIndex == 1 && !showDiceEyes && index >= (avatarMax[typeIndex] - diceIndex))) {
					index--;
				}
				if (typeIndex == 4 && !showCrown && index >= (avatarMax[typeIndex] - crownIndex)) {
					index--;
				}
				if (typeIndex == 4 && isArab && index >= (avatarMax[typeIndex] - santaIndex)) {
					index -= 3;
				}
			} else {
				// Example, layer 4 in an Arabic build without the crown: stored 16 drops to 15 at
				// the crown step and to 12 at the santa step. filterIndex(12) maps 12 to 13 and
				// then to 16.
				if ((typeIndex == 1 && !showDiceEyes && index >= diceIndex)) {
					index--;
				}
				if (typeIndex == 4 && !showCrown && index >= crownIndex) {
					index--;
				}
				if (typeIndex == 4 && isArab && index >= santaIndex) {
					index -= 3;
				}
			}

			avatarRows[typeIndex].setCurrentItem(index);
		}

		// Users without premium features get the premium dialog, and both of its listener
		// callbacks at the end of this class finish the activity.
		if (!QkSettingsHelper.hasPremiumFeatures(this, user)) {
			String title = getString(R.string.menu_avatar);
			String message = getString(R.string.premium_avatar_mess);

			final BuyPremiumDialog dialog = new BuyPremiumDialog(this, this, title, message);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dialog.show();
				}
			});
		}

		// In the welcome flow, a random avatar replaces the positions set above, while
		// currentAvatarCode keeps the stored code.
		if (getIntent().getExtras().getBoolean(KEY_IS_IN_WELCOME_FLOW, false)) {
			randomizeAvatar();
		}

	}

	/**
	 * Picks a random position in each layer from that adapter's count, so hidden parts are never
	 * chosen, and scrolls there smoothly. The pagers' finishUpdate then redraws the preview.
	 */
	private void randomizeAvatar() {
		final Random r = new Random();
		for (int typeIndex = 0; typeIndex < avatarRows.length; typeIndex++) {
			avatarRows[typeIndex].setCurrentItem(r.nextInt(avatarRowsAdapter[typeIndex].getCount()), true);
		}
	}

	@Override
	public void onBackPressed() {

		// In the welcome flow, back always leaves without asking.
		if (getIntent().getExtras().getBoolean(CreateAvatarActivity.KEY_IS_IN_WELCOME_FLOW)) {
			super.onBackPressed();
		} else {
			final String avatarCode = generateAvatarCode();
			// An unchanged avatar leaves at once. Otherwise a dialog offers to save, and its
			// dismiss listener finishes the activity.
			if (avatarCode.equals(currentAvatarCode)) {
				super.onBackPressed();
			} else {
				new CustomDialog.Builder(this)
					.withTitle(R.string.settings_save_avatar)
					.withText(R.string.menu_want_save_avatar)
					.addButton(1, getString(R.string.general_dont_save), null, true, true)
					.addButton(0, getString(R.string.general_save), new View.OnClickListener() {
						@Override
						public void onClick(@NonNull View v) {
							user.setAvatarCode(avatarCode);
							currentAvatarCode = user.getAvatarCode();
							QkApiWrapper.getInstance(activity)
									.updateAvatarCode(avatarCode)
									.enqueue(new QkErrorAgnosticCallback(activity) {
												 @Override
												 protected void onApiSuccess(JSONObject responseBody) {
													 saveUser();
												 }
											}
									);
						}
					}, true, true)
					.setDismissListener(new Runnable() {

						@Override
						public void run() {
							supportFinishAfterTransition();
						}
					})
					.build().show();
			}
		}
	}

	/**
	 * Builds a vertical stack of the five pagers, layer 0 at the top, inside a wrapper whose
	 * background is avatar_roll masked with the activity's background colour.
	 */
	private View createAvatarTable(Context c, float width, float height) {
		// Row heights as fractions of the frame height
		final float[] sizeRates = new float[]{0.17142858f, 0.12527473f, 0.14945056f, 0.2f, 0.22857143f};

		// The five row fractions plus the top and bottom fractions add up to 1.0, so the rows fill
		// the frame height. For example, a 540 px frame gives margins of 29 and 37 px and rows of
		// 92, 67, 80, 108 and 123 px, and a 486 px width gives side margins of 58 px.
		final int top = (int) (0.054945055f * height);
		final int bottom = (int) (0.07032967f * height);
		final int margin = (int) (0.12096774f * width);

		final LinearLayout scrollWrapper = new LinearLayout(c);
		scrollWrapper.setOrientation(LinearLayout.VERTICAL);

		final int bgcolor = getBackgroundColorInt(this);
		Drawable d = FeoGraphicsHelper.getMaskDrawable(this, R.drawable.avatar_roll_alpha, R.drawable.avatar_roll, bgcolor);

		scrollWrapper.setBackgroundDrawable(d);

		final LinearLayout g = new LinearLayout(c);
		g.setOrientation(LinearLayout.VERTICAL);

		for (int typeIndex = 0; typeIndex < avatarMax.length; typeIndex++) {

			avatarRows[typeIndex] = new ViewPager(c);
			avatarRowsAdapter[typeIndex] = new ImagePagerAdapter(typeIndex);
			avatarRows[typeIndex].setAdapter(avatarRowsAdapter[typeIndex]);

			final int h = (int)(sizeRates[typeIndex] * height);
			final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, h);
			g.addView(avatarRows[typeIndex], layout);
		}

		LinearLayout.LayoutParams a = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		a.setMargins(margin, top, margin, bottom);

		scrollWrapper.addView(g, a);
		return scrollWrapper;
	}

	private void saveUser() {
		dbHandler.saveUser(user);
	}

	/**
	 * Joins the part number of each layer, written with at least two digits, so parts 1, 12, 5, 3
	 * and 0 give 0112050300. Numbers come from filterIndex, so hidden parts and right-to-left
	 * mirroring are already undone. Arabic builds format with the English locale.
	 */
	private String generateAvatarCode() {
		NumberFormat myFormat;
		if (QkLanguageHelper.isArabicVersion(this)) {
			myFormat = NumberFormat.getInstance(Locale.ENGLISH);
		} else {
			myFormat = NumberFormat.getInstance();
		}
		myFormat.setMinimumIntegerDigits(2);

		final StringBuilder avatarCodeSb = new StringBuilder();
		for (ViewPager vp : avatarRows) {
			final int value = vp.getCurrentItem();
			avatarCodeSb.append(myFormat.format(((ImagePagerAdapter)vp.getAdapter()).filterIndex(value)));
		}
		return avatarCodeSb.toString();
	}

	/**
	 * Supplies one layer's parts to its pager. Positions run from 0 to getCount() - 1, and
	 * filterIndex maps each one to the part number that picks the drawable.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		public int avatarType;

		public ImagePagerAdapter(int avatarType) {
			this.avatarType = avatarType;
		}

		@Override
		public int getCount() {
			boolean isArabic = QkLanguageHelper.isArabicVersion(CreateAvatarActivity.this);
			int count = avatarMax[avatarType] + 1;
			if (avatarType == 1 && !showDiceEyes) {
				count--;
			}
			if (avatarType == 4 && !showCrown) {
				count--;
			}
			if (avatarType == 4 && isArabic) {
				count -= 3;
			}
			return count;
		}

		/**
		 * Left to right, each hidden part at or below the running number pushes it up. Layer 1
		 * without dice eyes maps positions 0 to 19 unchanged and 20 onward to 21 onward, so part
		 * 20 never shows.
		 */
		public int filterIndex(int index) {
			int filteredIndex = index;



			boolean isRtl = FeoGraphicsHelper.isRTL(CreateAvatarActivity.this);
			boolean isArab = QkLanguageHelper.isArabicVersion(CreateAvatarActivity.this);

			// Right to left, position 0 shows the highest visible part. The number is mirrored
			// against avatarMax, lowered by the hidden count so the range starts at 0 again, then
			// pushed past hidden parts. For example, layer 1 with max 60 and no dice eyes maps
			// position 0 to 60 and position 59 to 0.
			if (isRtl) {
				filteredIndex = avatarMax[avatarType] - index;



				if ((avatarType == 1 && !showDiceEyes) ||
						(avatarType == 4 && !showCrown)) {
					filteredIndex--;
				}

				if (avatarType == 4 && isArab) {
					filteredIndex -= 3;
				}

				if (avatarType == 1 && !showDiceEyes && filteredIndex >= diceIndex) {
					filteredIndex++;
				}
				if (avatarType == 4 && !showCrown  && filteredIndex >= crownIndex) {
					filteredIndex++;
				}

				if (avatarType == 4 && isArab && filteredIndex >= santaIndex) {
					filteredIndex += 3;
				}

			} else {
				if (avatarType == 1 && !showDiceEyes && filteredIndex >= diceIndex) {
					filteredIndex++;
				}
				if (avatarType == 4 && !showCrown && filteredIndex >= crownIndex) {
					filteredIndex++;
				}

				if (avatarType == 4 && isArab && filteredIndex >= santaIndex) {
					filteredIndex += 3;
				}
			}

			return filteredIndex;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}


		/**
		 * Each page is a plain ImageView holding its part's drawable. The view is also the key
		 * object returned here, which isViewFromObject relies on.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Context c = CreateAvatarActivity.this;

			ImageView iv = new ImageView(c);

			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			int index = filterIndex(position);
			Drawable avatarImage = getAvatarDrawable(avatarType, index);

			iv.setImageDrawable(avatarImage);
			container.addView(iv, 0);
			return iv;
		}

		/**
		 * ViewPager calls this after its pages change. The preview is rebuilt from all five
		 * pagers' positions, not just this one's.
		 */
		@Override
		public void finishUpdate(ViewGroup container) {
			/*
			 * Now, we want to update the avatar picture.
			 */
			generateAvatarBitmap(CreateAvatarActivity.this, imageAvatar, generateAvatarCode());
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((ImageView) object);
		}
	}

	/**
	 * Uses the same lookup and part-0 fallback as generateAvatarTypeBitmap, wrapped with this
	 * activity's resources so the drawable takes the screen density.
	 */
	private Drawable getAvatarDrawable(int index, int diceIndex) {
		String resourceName = "avatar_" + index + "_" + diceIndex;
		int resourceIdentifier = getResources().getIdentifier(resourceName, "drawable", getPackageName());

		if (resourceIdentifier == 0) {
			resourceName = "avatar_" + index + "_" + 0;
			resourceIdentifier = getResources().getIdentifier(resourceName, "drawable", getPackageName());
		}

		Bitmap avatarSnippetBitmap = FeoGraphicsHelper.decodeResource(this, resourceIdentifier);
		return new BitmapDrawable(getResources(), avatarSnippetBitmap);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbHandler.close();
	}

	/**
	 * Both premium dialog outcomes close the avatar screen.
	 */
	@Override
	public void canceledDialog() {
		finish();
	}

	@Override
	public void openedGooglePlay() {
		finish();
	}

}
