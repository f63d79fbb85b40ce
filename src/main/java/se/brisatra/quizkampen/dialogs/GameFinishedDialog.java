/*
 * Builds and shows the end-of-game popup. The game supplies the title and a body view, and that
 * body is given a plain popup background unless it already has one. A share button is added only
 * when a BragCallback was passed, and it asks for the win brag mode. Every completed show also
 * logs a game-finished event.
 */
package se.brisatra.quizkampen.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import se.brisatra.quizkampen.act.game.BragActivity;
import se.brisatra.quizkampen.act.game.BragCallback;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;

/**
 * Shows how a finished game ended: the game's own title and body, OK, and, when a brag callback
 * is given (a won game), a button that shares the result.
 */
public class GameFinishedDialog {

    private final Context mContext;
    private final Game mGame;
    private final DatabaseHandler mDbHandler;
    private final User mUser;
    @Nullable
    private final BragCallback mBragCallback;

    public GameFinishedDialog(Context context, Game game, DatabaseHandler dbHandler, User user) {
        this(context, game, dbHandler, user, null);
    }

    public GameFinishedDialog(Context context, Game game, DatabaseHandler dbHandler, User user, @Nullable BragCallback bragCallback) {
        mContext = context;
        mGame = game;
        mDbHandler = dbHandler;
        mUser = user;
        mBragCallback = bragCallback;
    }

    public void show() {
        // Returns without showing anything when the context is an Activity that is finishing,
        // since a dialog cannot be attached to a closing window.
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) return;

        // The dialog itself is passed to the game along with the user, so the body view can refer
        // back to it.
        View body = mGame.getGameFinishedBody(mContext, false, true, this, mUser);
        if (!(body.getBackground() instanceof PaintDrawable)) {
            body.setBackgroundDrawable(new PaintDrawable(ContextCompat.getColor(mContext, R.color.custom_popup_default_background)));
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(mContext)
                .withTitle(mGame.getGameFinishedTitle(mContext))
                .withBody(body)
                .setCancelable(true);
        // With the four-argument constructor this is null, so only the OK button appears.
        if (mBragCallback != null) {
            builder.addButton(2, mContext.getString(R.string.game_finished_brag), new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    mBragCallback.brag(BragActivity.BRAG_MODE_WIN);
                }
            }, true, true);
        }
        // The OK button has no listener of its own and does nothing beyond what CustomDialog does
        // for a button.
        builder.addButton(0, mContext.getString(R.string.general_ok), null, true, true);
        builder.build().show();

        // Logged after the dialog is built and shown; nothing is logged when show returned early.
        FacebookLoggerDelegateProvider.newLogger(mContext).logEvent(FacebookLoggerDelegate.EVENT_NAME_GAME_FINISHED);
    }
}
