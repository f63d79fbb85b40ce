/*
 * Shows a yes/no popup whose title, text and confirm label come from the game. Confirming logs a
 * gave-up event and then hands the opponent and the listener to the game's giveUpCallback. From
 * there the game reports the outcome through the listener: either the give-up was accepted, or the
 * game was removed from the database. Choosing no or cancelling starts nothing.
 */
package se.brisatra.quizkampen.dialogs;

import android.support.annotation.NonNull;
import android.view.View;

import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;

/**
 * Asks whether the player really gives up the game; on yes the game gives up through the server
 * and tells the listener how it went.
 */
public class GiveUpGameDialog {

    private final GameActivity mActivity;
    private final Game mGame;
    private final GiveUpDialogListener mListener;

    public GiveUpGameDialog(GameActivity activity, Game game, DatabaseHandler dbHandler, GiveUpDialogListener listener, User user) {
        mActivity = activity;
        mGame = game;
        mListener = listener;
    }

    public void show() {
        // Returns without a dialog when the activity is finishing, so no window is attached to a
        // closing activity.
        if (mActivity.isFinishing()) return;
        new CustomDialog.Builder(mActivity)
                .withTitle(mGame.getGiveupDialogTitle(mActivity))
                .withText(mGame.getGiveupText(mActivity))
                .addButton(1, mGame.getGiveupButtonTitle(mActivity), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        // The event is logged before giveUpCallback, so it is recorded even if the
                        // give-up later fails.
                        FacebookLoggerDelegateProvider.newLogger(mActivity).logEvent(FacebookLoggerDelegate.EVENT_NAME_GAVE_UP);
                        mGame.giveUpCallback(mActivity, mGame.getOpponent(), mListener);
                    }
                }, true, true)
                .addButton(0, mActivity.getString(se.brisatra.quizkampen.base.R.string.general_no), null, true, true)
                .setCancelable(true)
                .build()
                .show();
    }
}
