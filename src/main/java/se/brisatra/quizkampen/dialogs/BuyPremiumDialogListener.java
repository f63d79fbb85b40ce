package se.brisatra.quizkampen.dialogs;

/**
 * Told how the player left the buy-premium dialog.
 */
public interface BuyPremiumDialogListener {
    void canceledDialog();

    void openedGooglePlay();
}
