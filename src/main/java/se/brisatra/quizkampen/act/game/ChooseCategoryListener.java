package se.brisatra.quizkampen.act.game;

import android.support.annotation.NonNull;

/**
 * Get notified when a question set (category of questions) is selected
 */
public interface ChooseCategoryListener {
	/**
	 * Receives the chosen question set; it is never null.
	 */
	void onCategorySelected(@NonNull QkQuestionSet questionSet);
}
