package se.brisatra.quizkampen.act.game;

/**
 * Told when the answer time of a TimerView has run out.
 */
public interface TimerViewListener {
    void timerHasTimedOut();
}
