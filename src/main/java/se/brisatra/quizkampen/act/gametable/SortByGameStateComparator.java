package se.brisatra.quizkampen.act.gametable;

import java.util.Comparator;

import se.brisatra.quizkampen.models.GameState;

/**
 * Orders the game table's cells: the play-button cell first, then games where it is your turn,
 * invitations, games waiting for acceptance, games where the opponent plays and finished games.
 * Within a group the most recently active game comes first (fewest minutes since the last move);
 * cells without a game (the waiting summary, a recommended opponent) come after the games of
 * their group. Invitation cells have no cell type and are sorted by their game's state.
 */
public class SortByGameStateComparator implements Comparator<GameTableCell> {

    @Override
    public int compare(GameTableCell left, GameTableCell right) {
        int byRank = Integer.compare(rank(left), rank(right));
        if (byRank != 0) {
            return byRank;
        }
        boolean leftHasGame = left.getQkGame() != null;
        boolean rightHasGame = right.getQkGame() != null;
        if (leftHasGame && rightHasGame) {
            return Integer.compare(left.getQkGame().getElapsedTime(), right.getQkGame().getElapsedTime());
        }
        if (leftHasGame != rightHasGame) {
            return leftHasGame ? -1 : 1;
        }
        return 0;
    }

    private static int rank(GameTableCell cell) {
        if (cell.getGameTableCellType() == GameTableCellType.PLAY_BUTTON) {
            return 0;
        }
        GameState state = cell.getGameState();
        if (state == null) {
            return 6;
        }
        switch (state) {
            case MY_TURN:
                return 1;
            case INVITE:
                return 2;
            case WAITING_ACCEPT:
                return 3;
            case OPPONENT_TURN:
                return 4;
            case FINISHED:
                return 5;
            default:
                return 6;
        }
    }
}
