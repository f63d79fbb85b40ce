package se.brisatra.quizkampen.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.act.game.AlternativeButton;
import se.brisatra.quizkampen.act.game.AlternativeButtons;
import se.brisatra.quizkampen.act.game.CakeContainer;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.game.PlayGameButton;
import se.brisatra.quizkampen.act.game.QuestionCard;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;

/**
 * Plays games in end-to-end tests: has the stand-in server start a game against one of its bots,
 * opens it from the game table's row, and presses the game screen's own buttons, cake and cards,
 * running the clock for animations and the question timer.
 */
public final class GameDriver {

    /** How a question gets answered. */
    public enum Answer { RIGHT, WRONG, TIME_OUT }

    private GameDriver() {
    }

    /** A part of the stand-in server's state (e.g. "reports", "games") as text, from AppDriver.server()'s rule. */
    public static String serverState(ExternalResource serverRule, String field) {
        final Object server = ReflectionHelpers.getField(serverRule, "server");
        final Object state = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "mState"), field);
        return String.valueOf(state);
    }

    /**
     * Has the stand-in server start a game against one of its bots (mode 0 classic, 1 lifelines),
     * refreshes the game table and taps the game's row: the game screen the table opens.
     */
    public static GameActivity openBotGame(Activity table, int mode) {
        final String bot;
        try {
            bot = QkApiWrapper.getInstance(table).startNewRandomGame(mode).execute().body()
                    .getJSONObject("game").getJSONObject("opponent").getString("name");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        AppDriver.described(table, R.string.refresh_desc).performClick();
        AppDriver.settle();
        AppDriver.clickRow((ListView) table.findViewById(R.id.list), bot);
        return (GameActivity) AppDriver.followNext();
    }

    /** The id of the game a game screen shows. */
    public static long gameId(GameActivity game) {
        return game.getIntent().getLongExtra(DatabaseHandler.KEY_GAME_ID, 0);
    }

    /** Runs the main looper's clock forward (animations, timers, posted work), in small steps. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** A tap at (x, y) in the view's own coordinates, sent as a down and an up event. */
    public static void tap(View view, float x, float y) {
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The first shown view of a type in the tree, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        final List<T> all = findAll(root, type);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Every shown view of a type in the tree. */
    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        final List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /** The game screen's content. */
    public static View screen(Activity game) {
        return game.getWindow().getDecorView();
    }

    /** Presses the status view's play button and waits for the next screen. */
    public static void pressPlay(GameActivity game) {
        find(screen(game), PlayGameButton.class).performClick();
        idle(1500);
    }

    /** Taps the middle of a cake piece: chooses that category. */
    public static void chooseCategory(GameActivity game, int piece) {
        final CakeContainer cake = find(screen(game), CakeContainer.class);
        final View p = cake.getChildAt(piece);
        tap(cake, p.getLeft() + p.getWidth() / 2f, p.getTop() + p.getHeight() / 2f);
        idle(2500);
    }

    /** The answer button that is right or wrong. */
    public static AlternativeButton button(GameActivity game, boolean right) {
        for (AlternativeButton b : find(screen(game), AlternativeButtons.class).getButtons()) {
            if (b.isCorrect() == right) {
                return b;
            }
        }
        throw new AssertionError("no such answer");
    }

    /** Flips the front card, answers it and taps the card away. */
    public static void answer(GameActivity game, Answer answer) {
        final QuestionCard card = frontCard(game);
        card.performClick();
        idle(1500);
        if (answer == Answer.TIME_OUT) {
            idle(30000);
        } else {
            button(game, answer == Answer.RIGHT).getAlternativeBackgroundView().performClick();
            idle(1500);
        }
        card.performClick();
        idle(1500);
    }

    /** The card in front: the last shown one of the card stack. */
    public static QuestionCard frontCard(GameActivity game) {
        final List<QuestionCard> cards = findAll(screen(game), QuestionCard.class);
        return cards.get(cards.size() - 1);
    }
}
