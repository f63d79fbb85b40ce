/*
 * Shows one stored question with its four alternatives coloured by correctness and sends the
 * user's report on it to the server. onCreate reads the user id, question id and question type
 * from the intent extras and loads both records through DatabaseHandler. It then fills the layout
 * and, for image questions, loads the picture and adds a credit label once the bitmap arrives.
 * onClick collects the comment and the four error checkboxes and passes them, with the loaded
 * question and user, to QkApiWrapper.reportQuestion. The activity closes itself from the
 * error-dialog callback, and only when the report had some content.
 */
package se.brisatra.quizkampen.act.game;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AutoFitButton;
import se.brisatra.quizkampen.views.CustomFontTextView;
import se.brisatra.quizkampen.views.QuestionCardFactory;

public class ReportQuestionActivity extends QkBackgroundActivity implements
		View.OnClickListener {

	/**
	 * Loaded once in onCreate and reused by onClick to build the report request.
	 */
	private QkQuestion question;
	private User user;
	private DatabaseHandler dbHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dbHandler = new DatabaseHandler(this);

		// getExtras() must not be null here; a missing long or int extra reads as 0, and that 0 is
		// then passed to the database lookups.
		long user_id = getIntent().getExtras().getLong(
				DatabaseHandler.KEY_USER_ID);
		final long question_id = getIntent().getExtras().getLong(
				DatabaseHandler.KEY_QUESTION_ID);
		final int question_type = getIntent().getExtras().getInt(
				DatabaseHandler.KEY_QUESTION_TYPE);
		user = dbHandler.getUser(user_id);
		// The type from the extras only guides the lookup; the image branch below tests the
		// returned question's own getType().
		question = dbHandler.getQuestion(question_id, question_type);

		setContentView(R.layout.report_question);

		CustomFontTextView questionCategory = (CustomFontTextView) findViewById(R.id.questionCategory);
		final TextView questionText = (TextView) findViewById(R.id.questionText);

		final View rectangleQuestion1 = findViewById(R.id.rectangle_question1);
		final TextView answerQuestion1 = (TextView) findViewById(R.id.answer_question1);

		final View rectangleQuestion2 = findViewById(R.id.rectangle_question2);
		final TextView answerQuestion2 = (TextView) findViewById(R.id.answer_question2);

		final View rectangleQuestion3 = findViewById(R.id.rectangle_question3);
		final TextView answerQuestion3 = (TextView) findViewById(R.id.answer_question3);

		final View rectangleQuestion4 = findViewById(R.id.rectangle_question4);
		final TextView answerQuestion4 = (TextView) findViewById(R.id.answer_question4);

		questionCategory.setText(question.getCategory().getName(getContext()));
		questionText.setText(question.getQuestion());

		// The cast to QkImageQuestion, both here and inside the listener, depends on type 1 always
		// producing that subclass.
		if (question.getType() == 1) { // image question
			final ImageView imageView = (ImageView) findViewById(R.id.imageView);
			ImageLoader loader = ImageCacheHelper.getImageLoader(getContext());
			// The image height is 20% of the base class's screenHeight, for example 1920 gives
			// 384. The listener captures the same value for the credit label.
			final int height = (int) (this.screenHeight * 0.2f);
			loader.displayImage(((QkImageQuestion) question).getUrl(),
					imageView, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							((ImageView) view).setImageBitmap(loadedImage);

							String copyrightTextString = null;
							QkImageQuestion imageQuestion = (QkImageQuestion) question;
							if (imageQuestion.isLogoImage()) {
								// Make logo image copyright label
								copyrightTextString = imageQuestion
										.getCopyright();
							} else {
								String copyrightText = imageQuestion
										.getCopyright();
								if (copyrightText != null
										&& !copyrightText.isEmpty()) {
									String photoCreditText = getString(R.string.photo_credit);
									copyrightTextString = String.format(
											"%s %s", photoCreditText,
											copyrightText);
								}
							}
							
							// Measures the loaded view with no size limits, then builds the credit
							// label in the image wrapper with the same height used for the image
							// view.
							view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
							QuestionCardFactory.createImageQuestionCopyright(
									ReportQuestionActivity.this,
									(ViewGroup) findViewById(R.id.report_question_image_wrapper),
									height, copyrightTextString);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {

						}
					});

			// Fixes the image view to the computed height and makes it visible; the view is
			// otherwise left at its layout size and visibility.
			ViewGroup.LayoutParams lp = imageView.getLayoutParams();
			lp.height = height;
			imageView.setVisibility(View.VISIBLE);
			imageView.setLayoutParams(lp);
		}

		Resources res = getResources();

		Drawable rectangleGreenDrawable = res
				.getDrawable(R.drawable.report_question_rectangle_green);
		Drawable rectangleRedDrawable = res
				.getDrawable(R.drawable.report_question_rectangle_red);

		// Each of the four rectangles is green when its alternative is the correct answer and red
		// otherwise. The question must have at least four alternatives, or get() throws.
		if (question.getAlternatives().get(0).isCorrectAnswer()) {
			rectangleQuestion1.setBackgroundDrawable(rectangleGreenDrawable);
		} else {
			rectangleQuestion1.setBackgroundDrawable(rectangleRedDrawable);
		}

		if (question.getAlternatives().get(1).isCorrectAnswer()) {
			rectangleQuestion2.setBackgroundDrawable(rectangleGreenDrawable);
		} else {
			rectangleQuestion2.setBackgroundDrawable(rectangleRedDrawable);
		}

		if (question.getAlternatives().get(2).isCorrectAnswer()) {
			rectangleQuestion3.setBackgroundDrawable(rectangleGreenDrawable);
		} else {
			rectangleQuestion3.setBackgroundDrawable(rectangleRedDrawable);
		}

		if (question.getAlternatives().get(3).isCorrectAnswer()) {
			rectangleQuestion4.setBackgroundDrawable(rectangleGreenDrawable);
		} else {
			rectangleQuestion4.setBackgroundDrawable(rectangleRedDrawable);
		}

		answerQuestion1.setText(question.getAlternativ(0).getAlternative());
		answerQuestion2.setText(question.getAlternativ(1).getAlternative());
		answerQuestion3.setText(question.getAlternativ(2).getAlternative());
		answerQuestion4.setText(question.getAlternativ(3).getAlternative());

		// The dimension is truncated to whole pixels and used as the first margin argument of each
		// answer label, with zero for the other three sides.
		int qk_side_margin = (int) getResources().getDimension(
				R.dimen.qk_side_margin);
		ViewHelper.setMarginCompat(this, answerQuestion1, qk_side_margin, 0, 0, 0);
		ViewHelper.setMarginCompat(this, answerQuestion2, qk_side_margin, 0, 0, 0);
		ViewHelper.setMarginCompat(this, answerQuestion3, qk_side_margin, 0, 0, 0);
		ViewHelper.setMarginCompat(this, answerQuestion4, qk_side_margin, 0, 0, 0);

		AutoFitButton reportQuestionBtn = (AutoFitButton) findViewById(R.id.reportQuestionButton);
		reportQuestionBtn.setOnClickListener(this);

	}

	/**
	 * Returns the activity itself, for calls that need a Context or an Activity.
	 */
	private Activity getContext() {
		return this;
	}

	@Override
	public void onClick(View v) {
		// The comment and checkbox values are read at click time, so every tap sends a fresh
		// request with the form's current contents.
		EditText questionCommentView = (EditText) findViewById(R.id.questionComment);
		final String questionComment = questionCommentView.getText()
				.toString();

		final CheckBox factualErrorCheckbox = (CheckBox) findViewById(R.id.factualErrorCheckbox);
		final CheckBox spellingErrorCheckbox = (CheckBox) findViewById(R.id.spellingErrorCheckbox);
		final CheckBox categoryErrorCheckbox = (CheckBox) findViewById(R.id.categoryErrorCheckbox);
		final CheckBox inappropriateErrorCheckbox = (CheckBox) findViewById(R.id.inappropriateErrorCheckbox);

		final boolean factualError;
		final boolean spellingError;
		final boolean categoryError;
		final boolean inappropriateError;

		factualError = factualErrorCheckbox.isChecked();
		spellingError = spellingErrorCheckbox.isChecked();
		categoryError = categoryErrorCheckbox.isChecked();
		inappropriateError = inappropriateErrorCheckbox.isChecked();

		View parent = (View) factualErrorCheckbox;
		parent = (View) parent.getParent();
		parent = (View) parent.getParent();

		QkApiWrapper.getInstance(this)
				.reportQuestion(question, user,
						questionComment, factualError, spellingError,
						categoryError, inappropriateError)
				.enqueue(new QkErrorTriggersDialogCallback(this) {

					@Override
					protected void onApiSuccess(JSONObject responseBody) {

					}

					// Finishes only if the report carried something. It rechecks the checkboxes'
					// current state but uses the comment captured at click time. For example, with
					// no box ticked and an empty comment, the activity stays open after the dialog
					// closes.
					@Override
					protected void onErrorDialogDismissed() {
						if (factualErrorCheckbox.isChecked()
								|| spellingErrorCheckbox.isChecked()
								|| categoryErrorCheckbox.isChecked()
								|| inappropriateErrorCheckbox.isChecked()
								|| !TextUtils.isEmpty(questionComment)) {
							ReportQuestionActivity.this.finish();
						}
					}

				});
	};

}
