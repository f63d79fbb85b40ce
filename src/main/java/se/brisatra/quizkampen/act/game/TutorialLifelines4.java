package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

/**
 * Lifelines tutorial: coins. Its first bubble hands the player the starting coins (the coin
 * count runs up from the balance without them, as User.getCurrentCoins shows it until this
 * tutorial is seen), the second tells that lifelines cost coins once the free ones are used.
 */
public class TutorialLifelines4 extends TutorialBubbleSequence {

    public static final int ID = 4;
    public static final int SEEN_TIME = 1;

    /**
     * Told to run the coin count from startCoins to endCoins.
     */
    public interface TutCoinsListener {
        void getCoins(long startCoins, long endCoins);
    }

    private final QkSettingsHelper qkSettingsHelper;
    private final User user;
    @Nullable
    private final TutCoinsListener tutCoinsListener;

    public TutorialLifelines4(Context context, boolean autoUpdateLayout,
                              @Nullable AnimationFactory.VisibilityListener visibilityListener,
                              @NonNull QkSettingsHelper qkSettingsHelper, @NonNull User user,
                              @Nullable TutCoinsListener tutCoinsListener) {
        super(context, ID, SEEN_TIME, autoUpdateLayout, visibilityListener);
        this.qkSettingsHelper = qkSettingsHelper;
        this.user = user;
        this.tutCoinsListener = tutCoinsListener;
        addBubble(R.string.tut_lifelines_4_coins, 0.05f, TutorialSpeechBubble.Alignment.TOP);
        addBubble(R.string.tut_lifelines_4_cost, 0.05f, TutorialSpeechBubble.Alignment.TOP);
    }

    @Override
    protected boolean onStep(int step) {
        boolean shown = super.onStep(step);
        if (shown && step == 0 && tutCoinsListener != null) {
            tutCoinsListener.getCoins(user.getCoinsBeforeTutorialRattle(qkSettingsHelper), user.getCoinsAfterTutorialRattle());
        }
        return shown;
    }
}
