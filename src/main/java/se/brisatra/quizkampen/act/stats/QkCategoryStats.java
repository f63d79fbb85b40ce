package se.brisatra.quizkampen.act.stats;

import org.json.JSONObject;

import java.util.Locale;

/**
 * How well the user does in one category: an item of the "cat_stats" array of stats/my_stats.
 * The share of correct answers is the server's "correct_frequency" (0..1) when it sends one,
 * else n_questions_correct / n_questions_answered.
 */
public class QkCategoryStats {

    private static final String KEY_CAT_ID = "cat_id";
    private static final String KEY_CAT_NAME = "cat_name";
    private static final String KEY_QUESTIONS_ANSWERED = "n_questions_answered";
    private static final String KEY_QUESTIONS_CORRECT = "n_questions_correct";
    private static final String KEY_CORRECT_FREQUENCY = "correct_frequency";

    private final long categoryId;
    private final String categoryName;
    private final int nQuestionsAnswered;
    private final int nQuestionsCorrect;
    private final float correctFrequency;

    public QkCategoryStats(JSONObject obj) {
        categoryId = obj.optLong(KEY_CAT_ID);
        categoryName = obj.optString(KEY_CAT_NAME, "");
        nQuestionsAnswered = obj.optInt(KEY_QUESTIONS_ANSWERED);
        nQuestionsCorrect = obj.optInt(KEY_QUESTIONS_CORRECT);
        if (obj.has(KEY_CORRECT_FREQUENCY)) {
            correctFrequency = (float) obj.optDouble(KEY_CORRECT_FREQUENCY, 0);
        } else if (nQuestionsAnswered > 0) {
            correctFrequency = nQuestionsCorrect / (float) nQuestionsAnswered;
        } else {
            correctFrequency = 0;
        }
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * The share of correct answers, 0..1.
     */
    public float getCorrectFrequency() {
        return correctFrequency;
    }

    /**
     * The share as a whole percentage, e.g. 0.456 gives "46%".
     */
    public String getCorrectFrequencyString() {
        return String.format(Locale.ENGLISH, "%d%%", Math.round(correctFrequency * 100));
    }
}
