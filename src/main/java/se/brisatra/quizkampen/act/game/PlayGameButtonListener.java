package se.brisatra.quizkampen.act.game;

/**
 * The actions of the status screen's big button; which one fires depends on the game state.
 */
public interface PlayGameButtonListener {
    void playGamePressed();

    void synchGamePressed();

    void rematchGamePressed();

    void topListPressed();

    GameActivity getGameActivity();
}
