package se.brisatra.quizkampen.act.gametable;

/**
 * Told when the player asks to clear the finished games from the table.
 */
public interface ClearedGamesListener {
    void clearGames();
}
