package se.brisatra.quizkampen.dialogs;

/**
 * Told when the player accepts an invitation, and when the invitation dialog of a game has been
 * shown (by game id).
 */
public interface InviteDialogListener {
    void invitationAccepted();

    void isShown(long gameId);
}
