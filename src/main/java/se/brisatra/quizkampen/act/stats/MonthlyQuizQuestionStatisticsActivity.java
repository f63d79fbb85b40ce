/*
 * Builds a scrolling statistics page for one monthly quiz, entirely in onCreate. The quiz is
 * looked up by the KEY_GAME_ID extra. Each question gets its own inflated card with a position
 * label, the question text or image, a bar split by the correct-answer percentage, and a 2×2 grid
 * of the four alternatives with their answer percentages. In that grid the user's own answer and
 * the opponent's answer are marked. Each card has a details section, and a tag on its indicator
 * records whether the next tap expands or collapses it.
 */
package se.brisatra.quizkampen.act.stats;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.CqmQuestionListAdapter;
import se.brisatra.quizkampen.adapters.QuestionCardDrawable;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuizQuestion;
import se.brisatra.quizkampen.views.QuestionCardFactory;

public class MonthlyQuizQuestionStatisticsActivity extends QkBackgroundActivity {

	private QkMonthlyQuiz mQuiz;
	private User mUser;
	/**
	 * The vertical container that every question card is appended to, in question order.
	 */
	private LinearLayout mContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_monthly_quiz_question_statistics_activity);

		mQuiz = QkMonthlyQuiz.getSingle(this, getIntent().getLongExtra(DatabaseHandler.KEY_GAME_ID, 0));

		DatabaseHandler db = new DatabaseHandler(this);
		mUser = db.getUser(getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));

		mContainer = (LinearLayout) findViewById(R.id.stats_container);

		// Formats the full month name in the device locale and is applied to the lower bound of
		// the quiz's publish range.
		DateFormat df =  new SimpleDateFormat("MMMM", Locale.getDefault());

		TextView quizNameTextView = (TextView) findViewById(R.id.quiz_name);
		quizNameTextView.setText(mQuiz.getName());

		TextView quizMonthTextView = (TextView) findViewById(R.id.quiz_month);
		quizMonthTextView.setText(df.format(mQuiz.getPublishedDaterange().getLower()));

		// The index i also selects this question's entry in getMonthlyQuizAnswers below, so that
		// list is read in the same order as the questions.
		for (int i = 0; i < mQuiz.getQuestions(this).size(); i++) {
			QkMonthlyQuizQuestion question = mQuiz.getQuestions(this).get(i);

			ViewGroup qStatsView = (ViewGroup) getLayoutInflater().inflate(R.layout.your_question_stats_list_item, mContainer, false);

			// Corner radius is derived from the screen width so the card shape scales with the
			// display.
			int radius = (int) QuestionCardFactory.getCardCornerRadius(screenWidth);
			final ViewGroup questionCard = (ViewGroup) qStatsView.findViewById(R.id.questionCard);
			questionCard.setBackgroundDrawable(new QuestionCardDrawable(radius, Color.parseColor("#F6F6F6"), Color.parseColor("#C8C8C8")));

			FrameLayout catWrapper = (FrameLayout) qStatsView.findViewById(R.id.categoryWrapper);
			// The label reads position over total: the third of ten questions shows "3/10".
			TextView labelWrapper = QuestionCardFactory.getCategoryLabel(this, screenWidth, -11225040, String.valueOf(i+1) + "/" + mQuiz.getQuestions(this).size());
			catWrapper.addView(labelWrapper);

			TextView questionText = (TextView) qStatsView.findViewById(R.id.questionText);
			questionText.setText(question.getQuestion());
			QuestionCardFactory.addQuestionTextStyle(this, questionText, screenWidth);
			ViewHelper.removeFromParent(qStatsView.findViewById(R.id.submissionInformation));
			ViewHelper.removeFromParent(qStatsView.findViewById(R.id.approvedInformation));

			// The correct-answer bar is inflated separately and inserted as the card's second
			// child, at index 1.
			LinearLayout correctBar = (LinearLayout) getLayoutInflater().inflate(R.layout.mq_question_stats_correct_bar, questionCard, false);

			((TextView) correctBar.findViewById(R.id.percent_correct)).setText(String.format(getString(R.string.monthly_quiz_percent_correct_answered), question.getStats().getCorrectAnswerPercent()));

			LinearLayout.LayoutParams greenParams = (LinearLayout.LayoutParams) correctBar.findViewById(R.id.green_part).getLayoutParams();
			LinearLayout.LayoutParams greyParams  = (LinearLayout.LayoutParams) correctBar.findViewById(R.id.grey_part).getLayoutParams();

			// The weights split the bar width by percentage: 70% correct gives green 0.7 and grey
			// 0.3.
			greenParams.weight = question.getStats().getCorrectAnswerPercent() / 100.0f;
			greyParams.weight = (100 - question.getStats().getCorrectAnswerPercent()) / 100.0f;

			questionCard.addView(correctBar, 1);

			final ViewGroup collapsable = (ViewGroup) qStatsView.findViewById(R.id.collapsable);
			final ImageView collapsableIndicator = (ImageView) qStatsView.findViewById(R.id.collapsableIndicator);
			// The tag holds the toggle state: true means the next click shows the collapsable
			// section and swaps in the collapse arrow, and false means it hides the section again.
			collapsableIndicator.setTag(true);

			collapsableIndicator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if((boolean)collapsableIndicator.getTag()){
						collapsableIndicator.setTag(false);
						collapsableIndicator.setImageResource(R.drawable.questions_arrow_collapse);
						collapsable.setVisibility(View.VISIBLE);
					}else{
						collapsableIndicator.setTag(true);
						collapsableIndicator.setImageResource(R.drawable.questions_arrow_expand);
						collapsable.setVisibility(View.GONE);
					}
				}
			});

			// A tap anywhere on the card is forwarded to the indicator, so both share one toggle
			// state.
			qStatsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					collapsableIndicator.performClick();
				}
			});

			if (!TextUtils.isEmpty(question.getUrl())) {
				// The image is 20dp narrower than the screen, and its height is that width times a
				// fixed factor.
				int imgWidth = screenWidth - DpHelper.asIntPixels(20, this);
				int imgHeight = (int) (imgWidth * 0.63468015f);

				ViewGroup imageFrame = (ViewGroup) qStatsView.findViewById(R.id.image_frame);

				QuestionCardFactory.createURLImageQuestion(this, imageFrame, screenWidth - DpHelper.asIntPixels(20, this), imgHeight, question.getUrl(), question, true);

				String copyrightTextString = null;

				if (question.isLogoImage()) {
					copyrightTextString = question.getCopyright();
				} else {
					String credits = question.getCopyright();

					if (credits != null && !credits.isEmpty()) {
						String creditsTitle = getString(R.string.photo_credit);
						copyrightTextString = String.format("%s %s", creditsTitle, credits);
					}
				}

				QuestionCardFactory.createImageQuestionCopyright(this, imageFrame, imgHeight, copyrightTextString);
				QuestionCardFactory.createImageQuestionLabel(this, imageFrame, imgWidth, imgHeight, imgWidth, QuestionCardFactory.getCardCornerRadius(imgWidth), question, QuestionCardFactory.DISCLAIMER_VIEW_ID, 0);

				// For logo images, the disclaimer view is hidden if the card contains one.
				if (question.isLogoImage()) {
					View copyRightext = questionCard.findViewById(QuestionCardFactory.DISCLAIMER_VIEW_ID);
					if (copyRightext != null) {
						copyRightext.setVisibility(View.INVISIBLE);
					}
				}

				// When an image is shown, the question text view is hidden.
				questionText.setVisibility(View.GONE);

			} else {

				// A text-only question is pushed 65dp down and drawn in gray instead.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) questionText.getLayoutParams();
				params.topMargin = DpHelper.asIntPixels(65, this);
				questionText.setTextColor(Color.GRAY);
				questionText.requestLayout();

			}

			// Slot 0 is built with true and the others with false. Slot 0 then receives the
			// correct-answer percentage and slots 1–3 the wrong-answer percentages, so slot 0
			// always holds the correct alternative.
			List<CqmQuestionListAdapter.QuestionsAlternativeWrapper> questionAlternatives = new ArrayList<>();
			questionAlternatives.add(new CqmQuestionListAdapter.QuestionsAlternativeWrapper(this, true));
			questionAlternatives.add(new CqmQuestionListAdapter.QuestionsAlternativeWrapper(this, false));
			questionAlternatives.add(new CqmQuestionListAdapter.QuestionsAlternativeWrapper(this, false));
			questionAlternatives.add(new CqmQuestionListAdapter.QuestionsAlternativeWrapper(this, false));

			questionAlternatives.get(0).setQuestionStats(question.getStats().getCorrectAnswerPercent(), 0);
			questionAlternatives.get(1).setQuestionStats(question.getStats().getWrong1AnswerPercent(), 3);
			questionAlternatives.get(2).setQuestionStats(question.getStats().getWrong2AnswerPercent(), 3);
			questionAlternatives.get(3).setQuestionStats(question.getStats().getWrong3AnswerPercent(), 3);

			// The texts come from getAlternativ(0..3) in the same slot order as the percentages
			// above.
			questionAlternatives.get(0).setText(question.getAlternativ(0).getAlternative());
			questionAlternatives.get(1).setText(question.getAlternativ(1).getAlternative());
			questionAlternatives.get(2).setText(question.getAlternativ(2).getAlternative());
			questionAlternatives.get(3).setText(question.getAlternativ(3).getAlternative());

			// Both indexes are server indexes. The loop compares them with each alternative's
			// getServerIndex, so a marker lands on display slot x whatever the server order. Both
			// markers can land on the same slot.
			int myIndex = mQuiz.getMonthlyQuizAnswers().get(i).getIndex();
			int opponentIndex = question.getOpponentAnswer().getAnswer().getServerIndex();

			for(int x = 0; x < 4; x++){
				Alternative alt = question.getAlternatives().get(x);

				if(alt.getServerIndex() == myIndex){
					questionAlternatives.get(x).setShowYourAnswer();
				}

				if(alt.getServerIndex() == opponentIndex){
					questionAlternatives.get(x).showFlag();
				}

			}

			// The margin around each alternative is half the rectangle radius dimension; for
			// example, 16px gives 8px.
			int m = (int)(getResources().getDimension(R.dimen.qk_rectangle_radius) / 2f);

			LinearLayout row1 = new LinearLayout(this);
			row1.setOrientation(LinearLayout.HORIZONTAL);
			// Each alternative gets weight 1, so a row splits into two equal columns: slots 0 and
			// 1 here, slots 2 and 3 in the second row.
			for(int j = 0; j < 2; j++){
				LinearLayout.LayoutParams lp = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				lp.setMargins(m, m, m, m);
				row1.addView(questionAlternatives.get(j), lp);
			}

			LinearLayout row2 = new LinearLayout(this);
			row2.setOrientation(LinearLayout.HORIZONTAL);
			for(int j = 2; j < 4; j++){
				LinearLayout.LayoutParams lp = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				lp.setMargins(m, m, m, m);
				row2.addView(questionAlternatives.get(j), lp);
			}

			LinearLayout qAlts =  (LinearLayout) qStatsView.findViewById(R.id.questionAlternatives);
			// Only the first row gets a bottom margin, which leaves a gap of m between the two
			// rows.
			LinearLayout.LayoutParams lp = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 0, 0, m);
			qAlts.addView(row1, lp);
			qAlts.addView(row2);

			mContainer.addView(qStatsView);
		}
	}
}
