/*
 * Shows a game's score dot that, when tapped after the player has answered, opens a dialog
 * reviewing that question: the question card, the four alternatives with each player's choice
 * marked, time-out rows, and any explanation text, images or video thumbnails. onClick gates
 * showQuestionDialog. That method builds the dialog shell right away but fills the scroll content
 * only on the container's first global layout, because addQuestionCard and addAlternatives size
 * their views from the laid-out width and parent height. The report button calls reportQuestion,
 * which starts the report screen for this user and question.
 */
package se.brisatra.quizkampen.act.game;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.CqmQuestionListAdapter.QuestionsAlternativeWrapper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.ImageQuestion;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuizQuestion;
import se.brisatra.quizkampen.views.AutoFitButton;
import se.brisatra.quizkampen.views.QuestionCardFactory;
import se.brisatra.quizkampen.views.UserAnswerOnReportLinearLayout;

/**
 * Acts as its own click listener; every tap goes to onClick, which opens the review dialog only
 * for answered questions.
 */
public class GameStatusScoreDot extends ScoreDot implements View.OnClickListener {

	private Question question;
	private User mUser;
	private User mOpponent;
	/**
	 * Selects whose point of view the dot represents; getUserAnswer and getOpponentAnswer read it
	 * to decide which side's answer counts as disrupted.
	 */
	private boolean forOpponent;
	/**
	 * Passed as the second format argument of the dialog title.
	 */
	private int index;
	/**
	 * The question read by every builder method below.
	 */
	private Question usedQuestion;

	/**
	 * Set to null at the start of each addAlternatives call and created there only when the
	 * matching answer state is TIMED_OUT; a non-null row is appended under the alternatives.
	 */
	private UserAnswerOnReportLinearLayout userTimedOut;
	private UserAnswerOnReportLinearLayout opponentTimedOut;
	/**
	 * Multiplies the card width handed to the question text style, so text is sized as if the card
	 * were 20% wider.
	 */
	private static float QUESTION_TEXT_SIZE_SCALE_UP = 1.2f;

	/**
	 * The question passed in goes into usedQuestion; registering this as the click listener is
	 * what makes the dot open the dialog.
	 */
	public GameStatusScoreDot(Context context, Question question, int index, User user, User opponent, boolean forOpponent) {
		super(context);
		this.usedQuestion = question;
		this.index = index;
		mUser = user;
		mOpponent = opponent;
		this.forOpponent = forOpponent;
		this.setOnClickListener(this);
	}

	@SuppressLint("StringFormatMatches")
	private String getDialogTitle() {

		// The string resource takes the category name and index as its two format arguments.
		String title = getContext().getResources().getString(R.string.question_info_text);

		// The Arabic version formats with Locale.ENGLISH, so the index is not written with the
		// default locale's digit conventions.
		if (QkLanguageHelper.isArabicVersion(getContext())) {
			title = String.format(Locale.ENGLISH, title, usedQuestion.getCategory().getName(getContext()), index);
		} else {
			title = String.format(title, usedQuestion.getCategory().getName(getContext()), index);
		}
		return title;
	}

	@NonNull
	private CharSequence getUserAnswer() {
		// True exactly when my used type and the opponent's used type differ.
		boolean answeredDifferent = usedQuestion.getMyUsedType() != usedQuestion.getOpponentUsedType() ? true : false;

		String userAnswer;
		if(forOpponent && usedQuestion.getMyAnswer().isAnswered() && answeredDifferent) {
			Log.d("yo", "My answer is on different usedQuestions! "+usedQuestion.getIndex());
			QkUserAnswer myAnswerOnDifferentQuestion = new QkUserAnswer(QkUserAnswerState.QUESTION_DISRUPTED);
			userAnswer = myAnswerOnDifferentQuestion.anwserString(getContext());
		} else {
			userAnswer = usedQuestion.getMyAnswer().anwserString(getContext());
		}
		return userAnswer;
	}

	/**
	 * Mirrors getUserAnswer: on my own dot, an opponent answer given under a different used type
	 * is shown as QUESTION_DISRUPTED.
	 */
	@NonNull
	private CharSequence getOpponentAnswer() {
		boolean answeredDifferent = usedQuestion.getMyUsedType() != usedQuestion.getOpponentUsedType() ? true : false;

		String opponentAnswer;
		if(!forOpponent && usedQuestion.getOpponentAnswer().isAnswered() && answeredDifferent) {
			QkUserAnswer answerOnDifferentQuestion = new QkUserAnswer(QkUserAnswerState.QUESTION_DISRUPTED);
			opponentAnswer = answerOnDifferentQuestion.anwserString(getContext());
		} else {
			opponentAnswer = usedQuestion.getOpponentAnswer().anwserString(getContext());
		}
		return opponentAnswer;
	}

	/**
	 * Builds a vertical body with a scroll view on top and a bottom bar holding the report button,
	 * wraps it in a CustomDialog and shows it. The question content is added later by a one-shot
	 * layout listener, once the container has real dimensions.
	 */
	public void showQuestionDialog() {
		final Context c = getContext();

		final LinearLayout bodyView = new LinearLayout(c);
		final RelativeLayout bottomLayout = new RelativeLayout(c);
		final TextView reportQuestionButton = new AutoFitButton(c);
		final RelativeLayout.LayoutParams reportButtonLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		final FrameLayout.LayoutParams bottomLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Quarter margins are scaled back up below; the int cast truncates first, so for example
		// an 18 px margin gives 4, and 4 * 4 pads 16 px.
		final int topMargins = (int) (getContext().getResources().getDimension(R.dimen.qk_top_margin) / 4);
		final int sideMargins = (int) (getContext().getResources().getDimension(R.dimen.qk_side_margin) / 4);
		bodyView.setOrientation(LinearLayout.VERTICAL);

		// Screen size, used for the initial scroll height; API 13+ uses getSize, older devices use
		// the deprecated width and height getters.
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size;
		if (Build.VERSION.SDK_INT >= 13) {
			size = new Point();
			display.getSize(size);
		} else {
			size = new Point(display.getWidth(), display.getHeight());
		}

		/**
		 * Scrollable container for the question card
		 */
		final ScrollView scrollView = new ScrollView(c);
		final ViewGroup contentContainer = new LinearLayout(c);
		scrollView.addView(contentContainer, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));

		//Add the different views to content containers then add containers to bodyview.
		((LinearLayout) contentContainer).setOrientation(LinearLayout.VERTICAL);
		// Pads the content with roughly the full side margin and half the top margin.
		contentContainer.setPadding(sideMargins * 4, topMargins * 2, sideMargins * 4, topMargins * 2);
		reportQuestionButton.setText(R.string.game_report_q);
		// The bar reuses this dot's own padding and adds a quarter top margin above and below.
		bottomLayout.setPadding(getPaddingLeft(), getPaddingTop() + topMargins, getPaddingRight(), getPaddingBottom() + topMargins);
		reportQuestionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {
				reportQuestion();
			}
		});

		reportButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		// RoundRectShape takes x/y radius pairs for the top-left, top-right, bottom-right and
		// bottom-left corners, so only the bottom corners are rounded, by 5 px.
		float[] bottomShape = new float[] { 0, 0, 0, 0, 5, 5, 5, 5 };
		Shape roundRectBottomShape = new RoundRectShape(bottomShape, null, null);

		ShapeDrawable bottomLayoutBackgroundColorLayer = new ShapeDrawable(roundRectBottomShape);
		ShapeDrawable bottomLayoutBackgroundBlackLayer = new ShapeDrawable(roundRectBottomShape);

		bottomLayout.addView(reportQuestionButton, reportButtonLayoutParams);
		// Monthly quiz questions cannot be reported, so the button is removed from the layout
		// entirely.
		if (usedQuestion instanceof QkMonthlyQuizQuestion) {
			reportQuestionButton.setVisibility(View.GONE);
		}
		bottomLayoutBackgroundColorLayer.getPaint().setColor(QkBackgroundActivity.getActionbarBackgroundColorInt(c));
		/**
		 * measure() may throw a NullPointerException here; it is ignored so the gradient can still be created.
		 */
		try {
			// Measuring with 0, 0 (UNSPECIFIED) gives the bar's wrap-content size, which sets the
			// gradient's length.
			bottomLayout.measure(0,0);
		} catch (NullPointerException e) { /* Do nothing */ }
		// A vertical gradient through the bar's horizontal middle, running from colour 0 (fully
		// transparent) at the top to the parsed colour at the measured height.
		bottomLayoutBackgroundBlackLayer.getPaint().setShader(new LinearGradient(bottomLayout.getMeasuredWidth() / 2, 0f, bottomLayout.getMeasuredWidth() / 2, bottomLayout.getMeasuredHeight(), 0, Color.parseColor("#3F000000"), Shader.TileMode.CLAMP));


		//Body View

		float[] bodyShape = new float[] { 0, 0, 0, 0, 10, 10, 10, 10 };
		// Same corner layout as the bottom bar, but with radius 10.
		Shape roundRectBodyShape = new RoundRectShape(bodyShape, null, null);

		ShapeDrawable bodyMainLayoutBackgroundColorLayer = new ShapeDrawable(roundRectBodyShape);
		bodyMainLayoutBackgroundColorLayer.getPaint().setColor(ContextCompat.getColor(c, R.color.score_dot_popup_background));

		// setBackground exists only from API 16; older versions need the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16) {
			bodyView.setBackground(bodyMainLayoutBackgroundColorLayer);
		} else {
			bodyView.setBackgroundDrawable(bodyMainLayoutBackgroundColorLayer);
		}


		// Provisional scroll height of 5/7 of the screen (a 1920 px screen gives 1371); the layout
		// listener later replaces it with the content height, capped.
		bodyView.addView(scrollView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, size.y * 5 / 7));
		bodyView.addView(bottomLayout, bottomLayoutParams);
		bodyView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// The dialog is built while the scroll content is still empty; the close button and
		// cancelable flag let the user dismiss it.
		final CustomDialog cd = new CustomDialog.Builder(c).withTitle(getDialogTitle())
				.withBody(bodyView).setShowClose(true).setCancelable(true).build();

		/**
		 * Wait until layout is ready then fill inn the stuff
		 */

		final ViewTreeObserver observer = contentContainer.getViewTreeObserver();
		// Filling the content needs contentContainer.getWidth() and the scroll view's height,
		// which are zero until the dialog has laid out.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			/**
			 * Using this boolean to block from being called multiple times.
			 */
			private boolean isExecuted = false;

			@Override
			public void onGlobalLayout() {
				// Global layout fires again after the content is added, so the flag keeps the
				// views from being added twice.
				if (!isExecuted) {
					isExecuted = true;
					ViewTreeObserver vto = observer;
					// The observer fetched before the dialog was shown may no longer be alive once
					// the view is attached to the dialog window; removing the listener through a
					// dead observer throws, so a fresh one is taken.
					if (!vto.isAlive()) {
						vto = contentContainer.getViewTreeObserver();
					}

					if (Build.VERSION.SDK_INT >= 16) {
						vto.removeOnGlobalLayoutListener(this);
					} else {
						//noinspection deprecation
						vto.removeGlobalOnLayoutListener(this);
					}


					// Caps the scroll view at 7/11 of the screen height; 1920 * 7 / 11 gives 1221
					// with integer division.
					final int scrollViewMaxHeight;
					final Display display = ((WindowManager) bodyView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					final Point size = new Point();
					if (Build.VERSION.SDK_INT >= 13) {
						display.getSize(size);
						scrollViewMaxHeight = size.y * 7 / 11;
					} else {
						scrollViewMaxHeight = display.getHeight() * 7 / 11;
					}

					// Card, then alternatives, then the optional explanation; this is the
					// top-to-bottom order in the container.
					addQuestionCard(contentContainer);
					addAlternatives(contentContainer);

					if (!usedQuestion.getExplanation().isEmpty()) {
						addExplanationViews(contentContainer, usedQuestion.getExplanation());
					}
					// UNSPECIFIED measure yields the full content height. The scroll view takes
					// the smaller value: 900 px of content stays 900, while 1500 px is capped at
					// 1221 and scrolls.
					contentContainer.measure(0, 0);

					scrollView.getLayoutParams().height = Math.min(contentContainer.getMeasuredHeight(), scrollViewMaxHeight);
				}
			}
		});

		// When the context is an Activity, showing is posted through runOnUiThread; otherwise the
		// dialog is shown directly.
		if (c instanceof Activity) {
			((Activity) c).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cd.show();
				}
			});
		} else {
			cd.show();
		}
	}

	/**
	 * Add video, image or text to {@param contentContainer}
	 *
	 * @param contentContainer to contain the {@param explanation}
	 * @param explanation the explanation whose text, images and videos are shown
	 */
	private void addExplanationViews(@NonNull ViewGroup contentContainer, @NonNull QkQuestion.AnswerExplanation explanation) {
		// Animates children appearing, so images whose bitmaps arrive later fade in instead of
		// popping. LayoutTransition needs API 11.
		if (Build.VERSION.SDK_INT >= 11) {
			contentContainer.setLayoutTransition(new LayoutTransition());
		}

		final Context context = getContext();
		TextView explanationLabel = new TextView(context);
		// The header string is the default text; when the explanation has text, the template with
		// that text replaces it.
		explanationLabel.setText(Html.fromHtml(context.getString(R.string.explanation_header)));

		LinearLayout.LayoutParams explanationLabelLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Compound assignment narrows the float dimension into the int margin, dropping any
		// fraction.
		explanationLabelLayoutParams.topMargin += getContext().getResources().getDimension(R.dimen.qk_top_margin);
		explanationLabelLayoutParams.bottomMargin += getContext().getResources().getDimension(R.dimen.qk_top_margin);

		if(!TextUtils.isEmpty(explanation.getText())) {
			explanationLabel.setText(Html.fromHtml(context.getString(R.string.explanation_template, explanation.getText())));
		}

		contentContainer.addView(explanationLabel, explanationLabelLayoutParams);

		// This one params object is shared by every explanation image and every video thumbnail
		// below.
		RelativeLayout.LayoutParams explanationMediaLayoutParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		explanationMediaLayoutParams.bottomMargin += context.getResources().getDimension(R.dimen.qk_top_margin);

		// A null link array adds nothing. Each link gets an empty ImageView in the container at
		// once; the bitmap is set when loading completes and is then dropped from the image cache.
		// A failed or cancelled load leaves the view empty.
		if (explanation.getImageLinks() != null) {
			int imageLinkAmount = explanation.getImageLinks().length;
			ImageLoader imageLoader = ImageCacheHelper.getImageLoader(context);
			for (int i = 0; i < imageLinkAmount; i++) {
				final ImageView explanationMediaImageView = new ImageView(context);
				explanationMediaImageView.setAdjustViewBounds(true);

				imageLoader.loadImage(explanation.getImageLinks()[i], new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String s, View view) {
						/*  Do nothing */
					}

					@Override
					public void onLoadingFailed(String s, View view, FailReason failReason) {
						/*  Do nothing */
					}

					@Override
					public void onLoadingComplete(String s, View view, Bitmap bitmap) {
						explanationMediaImageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
						ImageCacheHelper.removeImageFromCache(s, context);
					}

					@Override
					public void onLoadingCancelled(String s, View view) {
						/*  Do nothing */
					}
				});

				contentContainer.addView(explanationMediaImageView, explanationMediaLayoutParams);
			}
		}

		if (explanation.getYoutubeIds() != null) {
			int youtubeIdAmount = explanation.getYoutubeIds().length;
			ImageLoader imageLoader = ImageCacheHelper.getImageLoader(context);

			// Checked once, before the loop; every thumbnail's click listener reads this value.
			boolean isYoutubeInstalled = QkSettingsHelper.isPackageInstalled(context, "com.google.android.youtube");

			for (int i = 0; i < youtubeIdAmount; i++) {
				final ImageView isYoutubeInstalledImageView = new ImageView(context);
				isYoutubeInstalledImageView.setAdjustViewBounds(true);

				// The anonymous listener needs a final copy of the loop index to pick its own
				// video id.
				final int iAsFinal = i;
				isYoutubeInstalledImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(@NonNull View v) {
						// With the YouTube app installed, the watch-page intent starts directly.
						// Otherwise data and type are replaced by the raw id as video/mp4, and the
						// intent starts only if some activity resolves it; with no match,
						// startActivity would throw.
						final Intent youtube = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, "https://www.youtube.com/watch?v=%s", explanation.getYoutubeIds()[iAsFinal])));
						if (isYoutubeInstalled) {
							getContext().startActivity(youtube);
						} else {
							youtube.setDataAndType(Uri.parse(explanation.getYoutubeIds()[iAsFinal]), "video/mp4");
							final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(youtube, PackageManager.MATCH_DEFAULT_ONLY);
							if (!list.isEmpty()) {
								getContext().startActivity(youtube);
							}
						}
					}
				});

				// Loads the video's preview image from the public thumbnail URL built from its id;
				// loading works like the explanation images above.
				imageLoader.loadImage(String.format(Locale.ENGLISH, "http://img.youtube.com/vi/%s/0.jpg", explanation.getYoutubeIds()[i]), new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String s, View view) {
						/*  Do nothing */
					}

					@Override
					public void onLoadingFailed(String s, View view, FailReason failReason) {
						/*  Do nothing */
					}

					@Override
					public void onLoadingComplete(String s, View view, Bitmap bitmap) {
						isYoutubeInstalledImageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
						ImageCacheHelper.removeImageFromCache(s, context);
					}

					@Override
					public void onLoadingCancelled(String s, View view) {
						/*  Do nothing */
					}
				});

				// Stacks the thumbnail and the play icon in one RelativeLayout; the icon is added
				// second, so it draws on top, centred.
				RelativeLayout youtubeLinkLayout = new RelativeLayout(getContext());
				youtubeLinkLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				ImageView youtubeLinkButton = new ImageView(getContext());
				youtubeLinkButton.setImageResource(R.drawable.stats_extra_explanation_video_icon);
				RelativeLayout.LayoutParams youtubeLinkButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

				youtubeLinkButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

				youtubeLinkLayout.addView(isYoutubeInstalledImageView, explanationMediaLayoutParams);
				youtubeLinkLayout.addView(youtubeLinkButton, youtubeLinkButtonLayoutParams);

				contentContainer.addView(youtubeLinkLayout);
			}
		}
	}

	private void addQuestionCard(@NonNull ViewGroup contentContainer) {
		final Context context = getContext();

		FrameLayout statementViewGroup = new FrameLayout(context);
		// The inner width excludes the container padding; the card height is a fixed fraction of
		// that width.
		int width = contentContainer.getWidth() - contentContainer.getPaddingLeft() - contentContainer.getPaddingRight();
		int height = (int) (width * 0.63468015F);

		int TopBarMargin = (int) context.getResources().getDimension(R.dimen.topbar_margin);
		int SideMargin = (int) context.getResources().getDimension(R.dimen.qk_side_margin);

		// Create Question Text
		TextView question = new TextView(context);
		question.setText(usedQuestion.getQuestion());
		question.setGravity(Gravity.CENTER);

		question.setContentDescription(usedQuestion.getQuestion());
		QuestionCardFactory.addQuestionTextStyle(context, question, width * QUESTION_TEXT_SIZE_SCALE_UP);
		QuestionCardFactory.addEmptyFrontCardBackground(context, statementViewGroup, width);
		QuestionCardFactory.addQkWatermark(context, statementViewGroup, width);
		// Create Layout Params for statement text
		FrameLayout.LayoutParams quesParams = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);


		// Image cards lay white bold text on a rounded translucent backdrop, pushed down a fifth
		// of the card height (a 400 px card adds 80 px of top margin).
		if (usedQuestion.getType() == 1 && usedQuestion instanceof ImageQuestion) {
			QuestionCardFactory.createURLImageQuestion(context, statementViewGroup, width, height, ((ImageQuestion) usedQuestion).getUrl(), ((ImageQuestion) usedQuestion), false);
			question.setTextColor(Color.WHITE);
			question.setTypeface(question.getTypeface(), Typeface.BOLD);
			ViewHelper.setBackgroundCompat(question, new QuestionCardFactory.RoundCornerDrawable(5, Color.argb(127, 0, 0, Color.parseColor("#77000000"))));
			quesParams.topMargin += height / 5;
		}

		quesParams.gravity = Gravity.CENTER;
		// Text wraps at 5/7 of the card width, for example 500 px on a 700 px card.
		question.setMaxWidth(width * 5 / 7);
		question.setPadding(0, TopBarMargin, 0, TopBarMargin);
		statementViewGroup.addView(question, quesParams);

		// Set parent layoutParams
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		layoutParams.bottomMargin = (int) context.getResources().getDimension(R.dimen.qk_top_margin);

		if (usedQuestion.getType() == 1) {
			String copyrightTextString = null;
			ImageQuestion imageQuestion = ((ImageQuestion) usedQuestion);
			if (imageQuestion.isLogoImage()){
				copyrightTextString = imageQuestion.getCopyright();
			} else {
				String credits = imageQuestion.getCopyright();
				if (credits != null && !credits.isEmpty()) {
					String creditsTitle = context.getString(R.string.photo_credit);
					copyrightTextString = String.format("%s %s", creditsTitle, credits);
				}
			}
			QuestionCardFactory.createImageQuestionCopyright(context, statementViewGroup, width, copyrightTextString);
			}

		contentContainer.addView(statementViewGroup, layoutParams);

		// The card is added either way, but it only shows when my answer reports isAnswered.
		statementViewGroup.setVisibility(usedQuestion.getMyAnswer().isAnswered() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Fills four alternative views, marks my answer and the opponent's by server index, and lays
	 * them out as two rows of two. Any time-out rows follow the grid.
	 */
	private void addAlternatives(@NonNull ViewGroup contentContainer) {
		final Context context = getContext();
		List<QuestionsAlternativeWrapper> questionAlternatives = new ArrayList<>();

		// Only the first wrapper is built with true and gets 0 as its second stats argument; the
		// other three get false and 3.
		QuestionsAlternativeWrapper a1 = new QuestionsAlternativeWrapper(context, true);
		questionAlternatives.add(a1);

		QuestionsAlternativeWrapper a2 = new QuestionsAlternativeWrapper(context, false);
		questionAlternatives.add(a2);
		QuestionsAlternativeWrapper a3 = new QuestionsAlternativeWrapper(context, false);
		questionAlternatives.add(a3);
		QuestionsAlternativeWrapper a4 = new QuestionsAlternativeWrapper(context, false);
		questionAlternatives.add(a4);

		userTimedOut =  null;
		opponentTimedOut =  null;

		// Monthly quiz alternatives show answer percentages from the question stats: the correct
		// one first, then the three wrong ones. Other questions pass null.
		if (usedQuestion instanceof QkMonthlyQuizQuestion) {
			questionAlternatives.get(0).setQuestionStats(usedQuestion.getStats().getCorrectAnswerPercent(), 0);
			questionAlternatives.get(1).setQuestionStats(usedQuestion.getStats().getWrong1AnswerPercent(), 3);
			questionAlternatives.get(2).setQuestionStats(usedQuestion.getStats().getWrong2AnswerPercent(), 3);
			questionAlternatives.get(3).setQuestionStats(usedQuestion.getStats().getWrong3AnswerPercent(), 3);
		} else {
			questionAlternatives.get(0).setQuestionStats(null, 0);
			questionAlternatives.get(1).setQuestionStats(null, 3);
			questionAlternatives.get(2).setQuestionStats(null, 3);
			questionAlternatives.get(3).setQuestionStats(null, 3);
		}

		questionAlternatives.get(0).setText(usedQuestion.getAlternativ(0).getAlternative());
		questionAlternatives.get(1).setText(usedQuestion.getAlternativ(1).getAlternative());
		questionAlternatives.get(2).setText(usedQuestion.getAlternativ(2).getAlternative());
		questionAlternatives.get(3).setText(usedQuestion.getAlternativ(3).getAlternative());

		// When the opponent has not answered, the alternative count stands in as the opponent
		// index; it matches no alternative whose server index is below that count.
		int myIndex = usedQuestion.getMyAnswer().getAnswer().getServerIndex();
		int opponentIndex = usedQuestion.getOpponentAnswer().getState() != QkUserAnswerState.NOT_ANSWERED ? usedQuestion.getOpponentAnswer().getAnswer().getServerIndex() : usedQuestion.getAlternatives().size();


		// Wrapper x takes the text of alternative x, and the answer marks are matched on that
		// alternative's server index, not on its position in the list.
		for (int x = 0; x < questionAlternatives.size(); x++) {
			Alternative alt = usedQuestion.getAlternatives().get(x);
			int altIndex = alt.getServerIndex();

			if (altIndex == myIndex) {
				questionAlternatives.get(x).setShowYourAnswer();
			}
			if (altIndex == opponentIndex) {
				// Monthly quiz alternatives show a flag; regular games label the alternative with
				// the opponent's name.
				if (usedQuestion instanceof QkMonthlyQuizQuestion) {
					questionAlternatives.get(x).showFlag();
				} else {
					questionAlternatives.get(x).setShowOpponentAnswer(mOpponent.getName());
				}
			}
		}

		// The parent is the scroll view, whose height is the provisional 5/7-screen value at this
		// point. A 900 px parent gives 90 px time-out rows and a text size of 30.
		final int answerViewCompleteHeight = ((View) contentContainer.getParent()).getHeight() / 10;
		final LinearLayout.LayoutParams qplp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, answerViewCompleteHeight);

		final int fontSize  = ((View) contentContainer.getParent()).getHeight() / 30;

		/**
		 * Add time out views if neccessary.
		 */
		if (usedQuestion.getMyAnswer().getState() == QkUserAnswerState.TIMED_OUT) {
		    userTimedOut = new UserAnswerOnReportLinearLayout(context, usedQuestion.getMyAnswer(), LinearLayout.LayoutParams.FILL_PARENT, mUser, answerViewCompleteHeight);
			userTimedOut.setTextSize(fontSize);
		}
		if (usedQuestion.getOpponentAnswer().getState() == QkUserAnswerState.TIMED_OUT) {
			opponentTimedOut = new UserAnswerOnReportLinearLayout(context, usedQuestion.getOpponentAnswer(), LinearLayout.LayoutParams.WRAP_CONTENT, mOpponent, answerViewCompleteHeight);
			opponentTimedOut.setTextSize(fontSize);
		}

		// Half the rectangle radius is used as the margin around each alternative and below each
		// row.
		int m = (int) (getResources().getDimension(R.dimen.qk_rectangle_radius) / 2);
		int j;
		LinearLayout box1 = new LinearLayout(context);
		box1.setOrientation(LinearLayout.HORIZONTAL);
		// Weight 1 on both children splits each row into two equal columns. The padding below is
		// in raw pixels.
		for (j = 0; j < 2; j++) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			lp.setMargins(m, m, m, m);
			QuestionsAlternativeWrapper a = questionAlternatives.get(j);
			a.setPadding(4, 2, 4, 2);
			box1.addView(a, lp);
		}

		LinearLayout box2 = new LinearLayout(context);
		box2.setOrientation(LinearLayout.HORIZONTAL);
		for (j = 2; j < 4; j++) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			lp.setMargins(m, m, m, m);
			QuestionsAlternativeWrapper a = questionAlternatives.get(j);
			a.setPadding(4, 2, 4, 2);
			box2.addView(a, lp);
		}

		// Row height is a third of the container width; regular questions take 82% of that, after
		// integer division (1000 / 3 = 333, then 273).
		int height;
		if (usedQuestion instanceof QkMonthlyQuizQuestion) {
			height = contentContainer.getWidth() / 3;
		} else {
			height = (int) (contentContainer.getWidth() / 3 * 0.82);
		}

		// Both rows share this params object, so they get the same height and bottom margin.
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, height);
		lp.setMargins(0, 0, 0, m);
		contentContainer.addView(box1, lp);
		contentContainer.addView(box2, lp);

		// Time-out rows go after the grid: the user's first, then the opponent's.
		if (userTimedOut != null) {
		    contentContainer.addView(userTimedOut, qplp);
		}
		if (opponentTimedOut != null) {
			contentContainer.addView(opponentTimedOut, qplp);
		}
	}

	/**
	 * Opens ReportQuestionActivity with the user id, question id and question type as extras,
	 * using the database key names.
	 */
	private void reportQuestion() {
		Context c = getContext();
		Intent i = new Intent(c, ReportQuestionActivity.class);
		i.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
		i.putExtra(DatabaseHandler.KEY_QUESTION_ID, usedQuestion.getId());
		i.putExtra(DatabaseHandler.KEY_QUESTION_TYPE, usedQuestion.getType());
		c.startActivity(i);
	}

	@Override
	public void onClick(View v) {
		/**
		 * Can't show the dialog if we don't have any users answer on the question.
		 */
		if (usedQuestion.getMyAnswer().getState() != QkUserAnswerState.NOT_ANSWERED) {
			showQuestionDialog();
		}
	}
}
