/*
 * Stacks one status row per round vertically, all the same size, derived from the available height
 * and the row background's aspect ratio and capped at a maximum width. Each round's state chooses
 * the row class, and plain rows receive a turn text when a player gave up or timed out.
 * getLatestScoreDots later finds a dot row inside the most recent answered round by its view id.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;

public class GameStatusTable extends LinearLayout {
    private Game game;
    private int actualRowHeight;
    private int actualRowWidth;
    private User user;

    public GameStatusTable(Context context, int tableHeight, int maxWidth, Game game, User user, int tableRowMargin) {
        super(context);
        setOrientation(VERTICAL);
        this.game = game;
        this.user = user;

        // Lets child views draw outside their own bounds.
        setClipChildren(false);

        ArrayList<QkRound> rounds = game.getRounds();
        int nRows = rounds.size();
        // Height is shared equally: 720 px over 6 rounds gives 120 px, and a 7.1666665 ratio then
        // gives an 860 px width. An empty round list would divide by zero.
        int rowHeight = tableHeight / nRows;
        float ratio = GameStatusRowView.getAspectRatio(context);
        int rowWidth = (int) (rowHeight * ratio);

        // If the width exceeds maxWidth, height is recomputed from the capped width: maxWidth 700
        // gives a 97 px height.
        if (rowWidth > maxWidth) {
            rowWidth = maxWidth;
            rowHeight = (int) (rowWidth / ratio);
        }
        actualRowHeight = rowHeight;
        actualRowWidth = rowWidth;
        // One params object is shared by all rows, so each has the same size and a bottom margin,
        // the last row included.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(actualRowWidth, actualRowHeight);
        lp.setMargins(0, 0, 0, tableRowMargin);
        for (int i = 0; i < nRows; i++) {
            QkRound round = rounds.get(i);
            addRow(context, lp, round);
        }
    }

    /**
     * 30% of the row height: 120 px gives 36.
     */
    public int getHeightOfBump() {
        return (int) ((float) actualRowHeight * 0.3);
    }

    private void addRow(Context context, LinearLayout.LayoutParams lp, QkRound round) {
        GameStatusRowView row;
        // Finished rounds are checked first, then the current round by reference equality; any
        // other round gets a plain row.
        if (round.isRoundFinished()) {
            row = new GameStatusFinishedRowView(context, actualRowHeight, actualRowWidth, round, user, game.getOpponent(), game);
        } else if (game.getCurrentRound() == round) {
            row = new GameStatusCurrentRowView(context, actualRowHeight, actualRowWidth, round, user, game.getOpponent(), game.isMyTurn(), game);
        } else {
            row = new GameStatusRowView(context, actualRowHeight, actualRowWidth, round, user, game.getOpponent(), game);
            if (game.youGaveUp() || game.youTimedOut()) {
                row.addMyTurnText(context);
            } else if (game.opponentGaveUp() || game.opponentTimedOut()) {
                row.addOpponentTurnText(context);
            }
        }
        addView(row, lp);
    }

    /**
     * Uses the current round if the user has answered it, otherwise the previous one. Rows were
     * added in round order, so round n is child n−1; in round 1 before answering, the index is −1,
     * getChildAt returns null, and the method returns null. If several children match the id, the
     * last one is returned.
     */
    public LinearLayout getLatestScoreDots(int scoreDotsId) {
        LinearLayout scoreDots = null;
        int roundNr;

        if (game.getCurrentRound().userHasAnsweredQuestions()) {
            roundNr = game.getCurrentRound().getRoundNbr();
        } else {
            roundNr = game.getCurrentRound().getRoundNbr() - 1;
        }
        GameStatusRowView lastFinishedRow = ((GameStatusRowView) getChildAt(roundNr - 1));

        if (lastFinishedRow != null) {
            for (int i = 0; i < lastFinishedRow.getChildCount(); i++) {
                View childView = lastFinishedRow.getChildAt(i);
                if (childView instanceof LinearLayout && childView.getId() == scoreDotsId) {
                    scoreDots = (LinearLayout) childView;
                }
            }
        }
        return scoreDots;
    }
}
