package se.brisatra.quizkampen.models;

/**
 * Outcome of a game from the player's side.
 */
public enum GameResult {
    WIN,
    LOSS,
    DRAW,
    TIMED_OUT,
    GIVE_UP
}
