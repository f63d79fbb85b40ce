package se.brisatra.quizkampen.act.game;

import android.content.Context;

import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;

/**
 * The row of the round being played: the side whose turn it is shows the turn text instead of
 * dots it doesn't have yet.
 */
public class GameStatusCurrentRowView extends GameStatusRowView {

    public GameStatusCurrentRowView(Context context, int rowHeight, int rowWidth, QkRound round, User user, User opponent, boolean isMyTurn, Game game) {
        super(context, rowHeight, rowWidth, round, user, opponent, game);
        if (isMyTurn) {
            if (!myDotsAreShowing) {
                addMyTurnText(context);
            }
        } else if (!opponentDotsAreShowing) {
            addOpponentTurnText(context);
        }
    }
}
