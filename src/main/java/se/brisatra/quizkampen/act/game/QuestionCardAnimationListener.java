package se.brisatra.quizkampen.act.game;

import android.view.ViewGroup;

/**
 * Follows a QuestionCard through its life: in, flip to the question, fly out.
 */
public interface QuestionCardAnimationListener {
    void cardWillFlip();

    void startingFlip();

    void questionCardHasFlipped();

    void cardWillFlyOut();

    void cardHasFlewnOut(ViewGroup card);

    void cardHasAnimatedIn();

    void cardFailed();
}
