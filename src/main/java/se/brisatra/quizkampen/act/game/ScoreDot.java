/*
 * A button whose background is a state-list drawable that reacts to four custom states: correct,
 * wrong, regular explanation and video explanation. Each setter changes a flag and calls
 * refreshDrawableState, so onCreateDrawableState adds the matching attributes and the drawable
 * redraws. The background resource depends on which product the app is running as.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.widget.Button;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;

public class ScoreDot extends Button {

	public ScoreDot(Context context) {
		super(context);

		setBackgroundResource(ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE ? R.drawable.score_dot_with_badges : R.drawable.score_selector);

	}

	/**
	 * Width-to-height ratio of the grey dot drawable, which RoundStatusView uses when it is given
	 * no square size.
	 */
	public static float getAspectRatio(Context context) {
		return FeoGraphicsHelper.getAspectRatio(context, R.drawable.game_grey_scoredot);
	}

	public static final int MY_SCORE_ID = 60;
	public static final int OPPONENT_SCORE_ID = 80;

	private boolean isCorrect;
	private boolean isWrong;
	private boolean hasRegularExplanation;
	private boolean hasVideoExplanation;

	private static final int[] STATE_CORRECT = { R.attr.state_correct };
	private static final int[] STATE_WRONG = { R.attr.state_wrong };
	private static final int[] STATE_REGULAR_EXPLANATION = { R.attr.state_explanation_regular };
	private static final int[] STATE_VIDEO_EXPLANATION = { R.attr.state_explanation_video };

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Three extra slots are enough: the setters keep correct and wrong from both being set at
		// once, so at most three custom states are merged.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
		if (this.isCorrect) {
			mergeDrawableStates(drawableState, STATE_CORRECT);
		}
		if (this.isWrong) {
			mergeDrawableStates(drawableState, STATE_WRONG);
		}
		if (this.hasRegularExplanation) {
			mergeDrawableStates(drawableState, STATE_REGULAR_EXPLANATION);
		}
		if (this.hasVideoExplanation) {
			mergeDrawableStates(drawableState, STATE_VIDEO_EXPLANATION);
		}

		return drawableState;
	}

	/**
	 * setWrong and setCorrect clear each other, so a dot can show only one result at a time.
	 */
	public void setWrong() {
		this.isWrong = true;
		this.isCorrect = false;
		refreshDrawableState();
	}

	public void setCorrect() {
		this.isWrong = false;
		this.isCorrect = true;
		refreshDrawableState();
	}

	/**
	 * The explanation flags are only ever switched on; nothing in this class clears them.
	 */
	void setHasRegularExplanation() {
		this.hasRegularExplanation = true;
		refreshDrawableState();
	}

	void setHasVideoExplanation() {
		this.hasVideoExplanation = true;
		refreshDrawableState();
	}
}
