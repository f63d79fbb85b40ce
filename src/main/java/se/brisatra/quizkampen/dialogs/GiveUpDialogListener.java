package se.brisatra.quizkampen.dialogs;

import se.brisatra.quizkampen.act.game.GameActivity;

/**
 * Told how giving up a game ended: the server took the give-up (with the title and text to
 * show), or the game is gone and was removed from the database.
 */
public interface GiveUpDialogListener {
    void userGaveUp(String title, String body);

    void removedGameFromDb();

    GameActivity getGameActivity();
}
