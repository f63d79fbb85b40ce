package se.brisatra.quizkampen.act.gametable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class SortByGameStateComparatorTest {

    /** A game that answers only its state, id and minutes since the last move. */
    private static Game game(final long id, final GameState state, final int elapsedMinutes) {
        return (Game) Proxy.newProxyInstance(Game.class.getClassLoader(), new Class<?>[]{Game.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "getGameState":
                        return state;
                    case "getElapsedTime":
                        return elapsedMinutes;
                    case "getId":
                        return id;
                    case "toString":
                        return "game " + id;
                    case "hashCode":
                        return (int) id;
                    case "equals":
                        return proxy == args[0];
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            }
        });
    }

    /**
     * The order divideGames/refreshListData give the table: the play button (appended last) comes
     * first, then your turn (most recent first), invitations, the others' turns with the waiting
     * summary after their games, and finished games. Invitation cells have no cell type.
     */
    @Test
    public void playButtonFirstThenYourTurnThenTheOthers() {
        GameTableCell finished = new GameTableCell(game(1, GameState.FINISHED, 1));
        GameTableCell oldMyTurn = new GameTableCell(game(2, GameState.MY_TURN, 300));
        GameTableCell opponentTurn = new GameTableCell(game(3, GameState.OPPONENT_TURN, 2));
        GameTableCell invite = new GameTableCell(game(4, GameState.INVITE, 50));
        GameTableCell newMyTurn = new GameTableCell(game(5, GameState.MY_TURN, 5));
        GameTableCell waitingSummary = new GameTableCell(2, new ArrayList<User>());
        GameTableCell playButton = new GameTableCell();

        List<GameTableCell> cells = new ArrayList<>(Arrays.asList(
                finished, waitingSummary, oldMyTurn, opponentTurn, invite, newMyTurn, playButton));
        Collections.sort(cells, new SortByGameStateComparator());

        assertNull(invite.getGameTableCellType());
        assertEquals(Arrays.asList(playButton, newMyTurn, oldMyTurn, invite, opponentTurn, waitingSummary, finished), cells);

        // The your-turn section as the game table builds it: games, then the play button.
        List<GameTableCell> yourTurn = new ArrayList<>(Arrays.asList(oldMyTurn, newMyTurn, playButton));
        Collections.sort(yourTurn, new SortByGameStateComparator());
        assertSame(playButton, yourTurn.get(0));
        assertSame(newMyTurn, yourTurn.get(1));
    }
}
