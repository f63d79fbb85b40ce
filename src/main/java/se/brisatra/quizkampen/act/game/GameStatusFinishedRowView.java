package se.brisatra.quizkampen.act.game;

import android.content.Context;

import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;

/**
 * A played round: both dot rows. When a game ended early, the side without dots tells why
 * (gave up or timed out).
 */
public class GameStatusFinishedRowView extends GameStatusRowView {

    public GameStatusFinishedRowView(Context context, int rowHeight, int rowWidth, QkRound round, User user, User opponent, Game game) {
        super(context, rowHeight, rowWidth, round, user, opponent, game);
        if (!myDotsAreShowing && (game.youGaveUp() || game.youTimedOut())) {
            addMyTurnText(context);
        }
        if (!opponentDotsAreShowing && (game.opponentGaveUp() || game.opponentTimedOut())) {
            addOpponentTurnText(context);
        }
    }
}
