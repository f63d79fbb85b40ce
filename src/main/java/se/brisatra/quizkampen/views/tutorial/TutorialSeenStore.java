package se.brisatra.quizkampen.views.tutorial;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * How many times each tutorial (by id) has been seen, kept in the preferences.
 */
public class TutorialSeenStore {

    private static final String PREFS_NAME = "TUTORIAL_SEEN";
    private static final String KEY_PREFIX = "tutorial_";

    /**
     * Counts one more showing of the tutorial.
     */
    public static void setTutorialSeen(@NonNull Context context, int tutorialId) {
        int seen = getTutorialSeen(context, tutorialId);
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(KEY_PREFIX + tutorialId, seen + 1)
                .apply();
    }

    /**
     * The number of times the tutorial has been seen; 0 when never.
     */
    public static int getTutorialSeen(@NonNull Context context, int tutorialId) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_PREFIX + tutorialId, 0);
    }
}
