/*
 * Builds a horizontal row of ScoreDot buttons for one game round, followed by an auto-fitting
 * label showing the round and the opponent's name, then marks the dots one at a time as results
 * arrive. The constructor sizes the dots from the given square size or, when that is zero, from
 * the round height and the dot drawable's aspect ratio. It places the label after the dot row,
 * following layout direction. setWrongResult and addResult share currentDotIndex and fill the dots
 * in order; calls beyond the last dot are ignored.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class RoundStatusView extends RelativeLayout {
	private ArrayList<ScoreDot> scoreDots;
	private FeoAutoFitTextView2 opponentInfoView;

	/**
	 * Index of the next dot to mark. It only grows, and once it equals the dot count, further
	 * results change nothing.
	 */
	int currentDotIndex;

	@SuppressLint("NewApi")
	public RoundStatusView(Context context, int mode, int nbrSquares,
			int matchRoundHeight, int parentHeight, int matchRoundWidth,
			User opponent, int round, int squareWidth, int squareHeight) {
		super(context);

		LinearLayout squaresWrapper = new LinearLayout(context);
		// The row gets the fixed id MY_SCORE_ID so the label's layout rules can refer to it.
		squaresWrapper.setId(ScoreDot.MY_SCORE_ID);
		squaresWrapper.setOrientation(LinearLayout.HORIZONTAL);

		// If either given size is zero, the height becomes matchRoundHeight and the width follows
		// the aspect ratio, for example height 40 and ratio 1.2 give width 48.
		if (squareWidth == 0 || squareHeight == 0) {
			float aspectRatio = ScoreDot.getAspectRatio(context);
			squareHeight = (matchRoundHeight * 1);
			squareWidth = (int) (squareHeight * aspectRatio);
		}
		// Centres the dots vertically in the parent, for example (100 - 40) / 2 = 30. The
		// horizontal gap is 5% of the dot width, truncated, so 48 gives 2.
		int squareYMargin = (parentHeight - matchRoundHeight) / 2;
		int squareXMargin = (int) (squareWidth * .05);

		scoreDots = new ArrayList<ScoreDot>();
		currentDotIndex = 0;

		for (int i = 0; i < nbrSquares; i++) {
			final ScoreDot scoreDot = new ScoreDot(context);
			scoreDots.add(scoreDot);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(squareWidth, squareHeight);

			// The first dot gets no start margin, so the gap appears only between dots.
			if (i == 0) {
				params.setMargins(0, squareYMargin, 0, 0);
			} else {
				ViewHelper.setMarginCompat(getContext(), params, squareXMargin,
						squareYMargin, 0, 0);
			}

			squaresWrapper.addView(scoreDot, params);
		}
		addView(squaresWrapper);

		// The label may use 80% of the width left after one dot and is as tall as a dot, for
		// example 300 - 48 = 252 gives 201.
		int availableSpace = matchRoundWidth - squareWidth;
		int maxNewMatchRoundWidth = (int) (availableSpace * 0.8f);
		int maxNewMatchRoundHeight = (int) (float) squareHeight;

		Resources res = getResources();
		String vs = res.getString(R.string.game_round_vs_xx);
		// Formatting with Locale.ENGLISH makes the round number come out in ASCII digits in the
		// Arabic version. The format takes the round, then the opponent's name.
		if (QkLanguageHelper.isArabicVersion(context)){
			vs = String.format(Locale.ENGLISH, vs, round, opponent.getName());	
		} else {
			vs = String.format(vs, round, opponent.getName());
		}
		
		opponentInfoView = new FeoAutoFitTextView2(context);
		opponentInfoView.setText(vs);
		opponentInfoView.setGravity(Gravity.START);
		// TEXT_ALIGNMENT_VIEW_START exists only from API 17, so older devices rely on the gravity
		// alone.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
			opponentInfoView.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
		}
		
		FeoGraphicsHelper.adaptGravityToRtl(opponentInfoView);

		// Caps the label's text size at 5% of matchRoundWidth.
		opponentInfoView.setMaxSize((int) (matchRoundWidth * 0.05));
		FeoGraphicsHelper.addMiguelStyle1(opponentInfoView);

		// In mode 1 the label is removed from layout, while the dots are still shown.
		if (mode == 1) {
			opponentInfoView.setVisibility(View.GONE);
		}

		RelativeLayout.LayoutParams newMatchRoundParams = new LayoutParams(
				maxNewMatchRoundWidth, maxNewMatchRoundHeight);
		newMatchRoundParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// API 17 and above place the label at the row's end. Older versions choose left or right
		// themselves according to isRTL.
		if (Build.VERSION.SDK_INT >= 17) {
			newMatchRoundParams.addRule(RelativeLayout.END_OF, squaresWrapper.getId());
		} else {
			newMatchRoundParams.addRule(FeoGraphicsHelper.isRTL(getContext()) ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, squaresWrapper.getId());
		}
		// The gap before the label is 2% of matchRoundWidth.
		int opponentInfoMarginLeft = (int)(matchRoundWidth * 0.02f);
		ViewHelper.setMarginCompat(getContext(), newMatchRoundParams, opponentInfoMarginLeft, 0, 0, 0);

		addView(opponentInfoView, newMatchRoundParams);

	}

	/**
	 * Marks the next unused dot as wrong and gives it the wrong-answer description, without
	 * needing an alternative.
	 */
	public void setWrongResult() {
		if (scoreDots.size() > currentDotIndex) {
			final ScoreDot scoreDot = scoreDots.get(currentDotIndex);
			scoreDot.setWrong();
			String text = getContext().getString(R.string.write_missing_wrong);
			scoreDot.setContentDescription(text);
			currentDotIndex++;
		}
	}

	/**
	 * Picks the correct or wrong look and description from the given alternative, then advances to
	 * the next dot.
	 */
	public void addResult(Alternative alternative) {
		if (scoreDots.size() > currentDotIndex) {
			final ScoreDot scoreDot = scoreDots.get(currentDotIndex);
			String text;
			if (alternative.isCorrectAnswer()) {
				text = getContext().getString(R.string.write_missing_correct);
				scoreDot.setCorrect();
			} else {
				text = getContext().getString(R.string.write_missing_wrong);
				scoreDot.setWrong();
			}
			scoreDot.setContentDescription(text);
			currentDotIndex++;
		}
	}

	public FeoAutoFitTextView2 getOpponentInfoView() {
		return opponentInfoView;
	}
}
