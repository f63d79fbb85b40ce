/*
 * Shows an incoming game invitation and lets the player accept or decline it, keeping the local
 * database and the server in step. Declining updates the game model and the local
 * declined-opponents list at once, and removes the stored game only once the server confirms.
 * Accepting stores the game first; after server success it marks the game as the player's turn and
 * stores it again. The optional listener hears of acceptance and, when the dialog is dismissed, of
 * the game id.
 */
package se.brisatra.quizkampen.dialogs;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.settings.DeclinedOpponents;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;

public class InviteDialog {
    private final Game mGame;
    private final CustomDialog mDialog;
    private final DatabaseHandler mDbHandler;
    private final InviteDialogListener mListener;
    private final Activity activity;


    /**
     * The game must be a QkGame at runtime, since both button handlers cast it for the database
     * and API calls.
     */
    public InviteDialog(@NonNull Activity context, final Game game, DatabaseHandler dbHandler, @Nullable InviteDialogListener listener) {
        mDbHandler = dbHandler;
        mGame = game;
        mListener = listener;
        activity = context;
        mDialog = initDialog(context);
    }

    private CustomDialog initDialog(@NonNull final Context context) {
        User opponent = mGame.getOpponent();
        User mutual = mGame.getMutual();
        // A missing mutual friend, or one with id 0, gives the plain invitation text. Otherwise
        // the text names both the opponent and the mutual friend.
        String invitationText = mutual == null || mutual.getId() == 0 ?
                context.getString(R.string.games_x_invites_you, opponent.getName()) :
                context.getString(R.string.games_x_friend_of_x_invites_you, opponent.getName(), mutual.getName());

        return new CustomDialog.Builder(context)
                .withTitle(R.string.games_new_game)
                .withText(invitationText)
                .addButton(1, context.getString(R.string.general_no),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull View v) {
                                // The local model and the declined list change before the request
                                // is sent, so they are already updated whatever the server
                                // replies.
                                mGame.declineInvitation();
                                DeclinedOpponents.addDeclinedOpponent(context, mGame.getOpponent());
                                QkApiWrapper
                                        .getInstance(activity)
                                        .declineInvitation(mGame)
                                        .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {
                                            @Override
                                            protected void onApiSuccess(JSONObject responseBody) {
                                                // The stored game is removed only after the server
                                                // accepts the decline.
                                                mDbHandler.removeGame((QkGame) mGame);
                                            }
                                        });
                            }
                        }, true, true)
                .addButton(0, context.getString(R.string.general_yes),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull final View v) {
                                // The game is saved and the listener notified right away, before
                                // any server reply. On server success the listener is called a
                                // second time.
                                mDbHandler.saveGame((QkGame) mGame);
                                if (mListener != null) {
                                    mListener.invitationAccepted();
                                }
                                QkApiWrapper
                                        .getInstance(activity)
                                        .acceptInvitation((QkGame) mGame)
                                        .enqueue(new QkErrorAgnosticCallback(activity) {
                                            @Override
                                            protected void onApiSuccess(JSONObject responseBody) {
                                                // After server success the state becomes MY_TURN and
                                                // the game is saved again, replacing the copy stored
                                                // at click time.
                                                mGame.setGameState(GameState.MY_TURN);
                                                mDbHandler.saveGame((QkGame) mGame);
                                                if (mListener != null){
                                                    mListener.invitationAccepted();
                                                }
                                            }
                                        });
                            }
                        }, true, true)
                .setDismissListener(new Runnable() {
                    @Override
                    public void run() {
                        // Runs when the dialog is dismissed and reports the id of the game whose
                        // invitation was on screen.
                        if (mListener != null) {
                            mListener.isShown(mGame.getId());
                        }
                    }
                })
                .build();
    }

    public void show() {
        mDialog.show();
    }
}
