/*
 * Exercises the game table screen against the test server; most tests sign up a new account and
 * use RemotePlayer accounts to create games, invites and surrenders on the server before the table
 * reads them. Refreshes come from the refresh button, the swipe listener or push messages fed to
 * the listener service. pass() then lets network replies and delayed dialog fade-ins finish.
 * Results are read from the list adapter's rows, from every window the window manager holds, or
 * from the intents the table starts. One test builds the recommendation helper over a local
 * database alone, with no server call.
 */
package se.brisatra.quizkampen.act.gametable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.android.gms.gcm.GcmListenerService;
import se.brisatra.quizkampen.act.base.QkWebActivity;
import se.brisatra.quizkampen.act.newgame.QkGameModeSelectorActivity;
import se.brisatra.quizkampen.act.settings.SettingsActivity;
import se.brisatra.quizkampen.act.stats.StatisticsMenuActivity;
import se.brisatra.quizkampen.adapters.GameTableAdapter;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.notifications.QkGcmListenerService;
import se.brisatra.quizkampen.helpers.RecommendedHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.testsupport.AppDriver;
import se.brisatra.quizkampen.testsupport.GameDriver;
import se.brisatra.quizkampen.testsupport.RemotePlayer;

/** The game table (GameTableActivity) against the stand-in server, from a new account. */
@RunWith(RobolectricTestRunner.class)
public class GameTableTest {

    /**
     * The rule gives each test its server; AppDriver calls go to it.
     */
    @Rule
    public ExternalResource server = AppDriver.server();

    @Test
    public void listsGamesBySectionOnRefreshAndClearsTheFinished() {
        final Activity table = AppDriver.signUp("Alice", "secret");
        final RemotePlayer me = RemotePlayer.appUser();
        // The random game's bot opponent marks the your-turn section by name; Cleo's invite waits
        // on her; Dan invites and then gives up, which leaves a finished game.
        final String bot = me.randomGame().optJSONObject("opponent").optString("name");
        me.invite(RemotePlayer.create("Cleo").id);
        final RemotePlayer dan = RemotePlayer.create("Dan");
        dan.giveUp(dan.invite(me.id).optLong("game_id"));

        byDescription(table, "Refresh").performClick();
        AppDriver.settle();

        final List<String> rows = rows(table);
        final int yourTurn = rows.indexOf(bot);
        final int waiting = rows.indexOf("Waiting for");
        final int finished = rows.indexOf("Finished games");
        // The bot's row index must be above 0, so a header comes first, and the sections must
        // appear in order: your turn, waiting, finished.
        assertTrue(rows.toString(), yourTurn > 0 && yourTurn < waiting && waiting < finished);
        assertTrue(rows.toString(), rows.subList(waiting, finished).contains("Waiting for 1 players"));
        assertTrue(rows.toString(), rows.subList(finished, rows.size()).contains("vs Dan"));

        final ListView list = (ListView) table.findViewById(R.id.list);
        assertTextsHaveRoom(list);
        // The clear control is found by content description on freshly built row views; the first
        // one found is clicked and the search stops.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final ArrayList<View> clear = new ArrayList<>();
            list.getAdapter().getView(i, null, list).findViewsWithText(clear, "Clear finished games",
                    View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            if (!clear.isEmpty()) {
                clear.get(0).performClick();
                break;
            }
        }
        AppDriver.settle();
        assertFalse(rows(table).toString(), rows(table).contains("vs Dan"));
    }

    @Test
    public void swipeAndPushesRefreshTheTable() {
        final Activity table = AppDriver.signUp("Alice", "secret");
        final RemotePlayer me = RemotePlayer.appUser();

        RemotePlayer.create("Bob").invite(me.id);
        // Reads the SwipeRefreshLayout's private listener field by reflection and calls onRefresh
        // as a swipe would.
        final Object swipeListener = ReflectionHelpers.getField(table.findViewById(R.id.swipe), "mListener");
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) swipeListener).onRefresh();
        pass();
        assertTrue(AppDriver.allWindowTexts().toString(), AppDriver.allWindowTexts().contains("Bob invites you to a game"));

        // A push without a game refreshes the whole table, one with a game id refreshes that game.
        RemotePlayer.create("Cleo").invite(me.id);
        // An empty bundle has no g key, so it is the push without a game.
        push(new Bundle());
        assertTrue(AppDriver.allWindowTexts().toString(), AppDriver.allWindowTexts().contains("Cleo invites you to a game"));

        final Bundle gamePush = new Bundle();
        // The g key carries the game id as a string.
        gamePush.putString("g", String.valueOf(RemotePlayer.create("Dan").invite(me.id).optLong("game_id")));
        push(gamePush);
        assertTrue(AppDriver.allWindowTexts().toString(), AppDriver.allWindowTexts().contains("Dan invites you to a game"));
    }

    @Test
    public void invitationDialogAcceptsAndDeclines() {
        final Activity table = AppDriver.signUp("Alice", "secret");
        final RemotePlayer me = RemotePlayer.appUser();
        final RemotePlayer bob = RemotePlayer.create("Bob");
        final RemotePlayer cleo = RemotePlayer.create("Cleo");
        final long bobGame = bob.invite(me.id).optLong("game_id");
        final long cleoGame = cleo.invite(me.id).optLong("game_id");

        byDescription(table, "Refresh").performClick();
        pass();
        clickInDialog("Bob invites you to a game", "YES");
        clickInDialog("Cleo invites you to a game", "NO");

        // Accepting is local (the invitee accepts on the server by playing its first round).
        assertEquals(0, bob.game(bobGame).optInt("state"));
        assertEquals(4, cleo.game(cleoGame).optInt("state"));
        final List<String> rows = rows(table);
        // The text just before Bob's name is Your turn, so the accepted game sits in that section.
        assertEquals(rows.toString(), "Your turn", rows.get(rows.indexOf("Bob") - 1));

        // The declined game does not come back at the next refresh (as a finished "Tie").
        byDescription(table, "Refresh").performClick();
        pass();
        assertFalse(rows(table).toString(), rows(table).contains("Finished games") || rows(table).contains("vs Cleo"));
    }

    @Test
    public void recommendedOpponentOpensItsDialogAndChallenges() {
        AppDriver.signUp("Alice", "secret");
        final RemotePlayer me = RemotePlayer.appUser();
        final RemotePlayer bob = RemotePlayer.create("Bob");
        final RemotePlayer yuri = RemotePlayer.create("Yuri");
        // Bob's given-up game ties him to the user, and Yuri's invite ties Yuri to Bob.
        bob.giveUp(bob.invite(me.id).optLong("game_id"));
        yuri.invite(bob.id);
        // A week later the recommendations are fetched again, at the table's next start.
        RecommendedHelper.clearRecommendedCache(RuntimeEnvironment.getApplication());
        final Activity table = AppDriver.launch();
        // launch may first show another screen; followNext then moves on to the one it started.
        if (!(table instanceof GameTableActivity)) {
            AppDriver.followNext();
        }
        // The table's open monthly quiz is a game of the user's turn, so the table itself lists no
        // recommendation: the new-game screen gets the ones the table fetched.
        AppDriver.clickText("Start a new game");
        final ListView newGame = (ListView) AppDriver.followNext().findViewById(R.id.basicList);
        AppDriver.clickRow(newGame, "Yuri");
        pass();
        assertTrue(AppDriver.allWindowTexts().contains("Recommended opponents"));
        AppDriver.clickText("Play");
        final Intent selector = AppDriver.nextStartedIntent();
        assertEquals(QkGameModeSelectorActivity.class.getName(), selector.getComponent().getClassName());
        // The selector gets Yuri's id as the opponent; 0 would mean the extra is missing.
        assertEquals(yuri.id, selector.getLongExtra(QkGameModeSelectorActivity.KEY_OPPONENT_ID, 0));
    }

    @Test
    public void nextRecommendedOpponentAfterTheListShrankShowsTheFirst() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final DatabaseHandler db = new DatabaseHandler(activity);
        // Stores a user with id 1, no games and recommendations enabled in the local database, so
        // getUser(1) returns her and getSettings has the flag set.
        QkGaeJsonHelper.saveUserRequest(activity, new JSONObject()
                .put("user", new JSONObject().put("user_id", 1).put("name", "Ann").put("games", new JSONArray()))
                .put("settings", new JSONObject().put("recommended_opponents_enabled", true)), db);
        final User me = db.getUser(1);
        final ArrayList<User> recommended = new ArrayList<>(Arrays.asList(new User(7, "Yuri", "", ""), new User(8, "Zed", "", "")));
        // Two recommendations in order, Yuri before Zed.
        final RecommendedHelper helper = new RecommendedHelper(activity, me, db, db.getSettings(), recommended, null, null, 5);
        final ArrayList<GameTableCell> cells = new ArrayList<>();
        final GameTableAdapter adapter = new GameTableAdapter(activity, cells, me);
        // With no games yet, the first recommendation, Yuri, fills the first cell.
        helper.refreshRecommendedOpponents(db.getGames(me), cells, adapter);
        assertEquals("Yuri", cells.get(0).getUser().getName());

        // Meanwhile Ann invites Zed, so only Yuri is left to recommend.
        QkGaeJsonHelper.gameFromJson(activity, new JSONObject().put("game_id", 9).put("state", 0).put("your_turn", false)
                .put("mode", 0).put("messages", new JSONArray()).put("your_answers", new JSONArray())
                .put("opponent_answers", new JSONArray()).put("cat_choices", new JSONArray())
                .put("your_question_types", new JSONArray()).put("opponent_question_types", new JSONArray())
                .put("opponent", new JSONObject().put("user_id", 8).put("name", "Zed")), db, me);
        // Once Zed's game is stored, only Yuri is left, and moving to the next opponent must show
        // the first again, Yuri at index 0.
        helper.nextRecommendedOpponent(db.getGames(me), cells, adapter);
        assertEquals("Yuri", cells.get(0).getUser().getName());
    }

    @Test
    public void cornerStatsAndSettingsButtonsOpenTheirScreens() {
        final Activity table = AppDriver.signUp("Alice", "secret");

        final ViewGroup corner = (ViewGroup) table.findViewById(R.id.cornerWrapper);
        // The corner's first child must be the corner button that opens the news page.
        assertTrue(corner.getChildAt(0) instanceof CornerButton);
        corner.getChildAt(0).performClick();
        final Intent web = AppDriver.nextStartedIntent();
        assertEquals(QkWebActivity.class.getName(), web.getComponent().getClassName());
        // The web screen gets the news info page on the local server as its URL extra.
        assertEquals("http://localhost:8099/?infopage=news", web.getStringExtra(QkWebActivity.KEY_URL));

        byDescription(table, "Statistics").performClick();
        assertEquals(StatisticsMenuActivity.class, AppDriver.followNext().getClass());
        byDescription(table, "Settings").performClick();
        assertEquals(SettingsActivity.class, AppDriver.followNext().getClass());
    }

    @Test
    public void theUpgradePopupShowsOnItsOwnGroundAndItsButtonOpensTheStore() {
        final Activity table = AppDriver.signUp("Alice", "secret");
        pass(); // the popup fades in after a delay of the main looper's clock
        final ShadowWindowManagerImpl wm = Shadow.extract(table.getSystemService(android.content.Context.WINDOW_SERVICE));
        final ArrayList<View> text = new ArrayList<>();
        // Searches every window the window manager holds, since the popup's text is looked for
        // outside the table's own window.
        for (View window : wm.getViews()) {
            window.findViewsWithText(text, table.getString(R.string.upgrade_popup_text), View.FIND_VIEWS_WITH_TEXT);
        }
        // Its body is drawn opaque, not over the table behind it.
        final android.graphics.drawable.Drawable ground = ((View) text.get(0).getParent()).getBackground();
        // The popup text's parent background must report itself opaque.
        assertEquals(android.graphics.PixelFormat.OPAQUE, ground.getOpacity());

        AppDriver.clickText(table.getString(R.string.upgrade_popup_button));
        final Intent store = AppDriver.nextStartedIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent is a VIEW of a details page for an app id.
        assertTrue(store.getDataString(), store.getDataString().contains("details?id="));
    }

    /**
     * Lays each row of the table out at the list's width: every shown text gets room, none is
     * squeezed to nothing or wrapped a letter a line (more lines than words).
     */
    private static void assertTextsHaveRoom(ListView list) {
        // Content width leaves out the list's padding; a 1080 px list with 16 px on each side
        // gives 1048.
        final int width = list.getWidth() - list.getPaddingLeft() - list.getPaddingRight();
        for (View row : AppDriver.rows(list)) {
            // Exact width and unbounded height, so each row takes its natural height at that
            // width.
            row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
            for (TextView text : GameDriver.findAll(row, TextView.class)) {
                final String shown = text.getText().toString().trim();
                if (!shown.isEmpty()) {
                    // Lines must not outnumber words: "vs Dan" has 2 words, so a third line would
                    // fail.
                    assertTrue(shown, text.getWidth() > 0 && text.getLineCount() <= shown.split("\\s+").length);
                }
            }
        }
    }

    /** Lets the network answer, then a second pass, so that the dialogs' delayed fade-ins run. */
    static void pass() {
        AppDriver.settle();
        // One second on the main looper's clock runs the fade-ins posted with a delay; the second
        // settle handles whatever they start.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        AppDriver.settle();
    }

    /** Delivers a push message the way the push service hands it to the app's listener. */
    private static void push(Bundle data) {
        // deliver must report that a listener took the message; the service it starts is then
        // built and run by hand through Robolectric.
        assertTrue("no push listener", GcmListenerService.deliver(RuntimeEnvironment.getApplication(), "sender", data));
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(QkGcmListenerService.class, intent).create().startCommand(0, 1);
        pass();
    }

    /** The texts of every row of the table's list, headers and sections included, in order. */
    private static List<String> rows(Activity table) {
        final ListView list = (ListView) table.findViewById(R.id.list);
        final ListAdapter adapter = list.getAdapter();
        final List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds each row fresh from the adapter instead of reading on-screen children, so
            // rows off screen are included too.
            out.addAll(AppDriver.texts(adapter.getView(i, null, list)));
        }
        return out;
    }

    private static View byDescription(Activity activity, String description) {
        final ArrayList<View> found = new ArrayList<>();
        // Matches by content description anywhere under the activity's decor view and returns the
        // first match.
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("no view described as " + description, found.isEmpty());
        return found.get(0);
    }

    /** Clicks a button of the shown dialog that holds the given text. */
    private static void clickInDialog(String text, String button) {
        // Dialogs sit in windows of their own, so every window the window manager holds is
        // searched.
        final ShadowWindowManagerImpl wm = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE));
        for (View window : wm.getViews()) {
            final ArrayList<View> found = new ArrayList<>();
            window.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                // The nearest enclosing view that holds the button is that dialog.
                final ArrayList<View> buttons = new ArrayList<>();
                // Walks up from the matched text through its parents until a view containing the
                // button text turns up or the root has been passed.
                for (View at = found.get(0); buttons.isEmpty() && at != null;
                        at = at.getParent() instanceof View ? (View) at.getParent() : null) {
                    at.findViewsWithText(buttons, button, View.FIND_VIEWS_WITH_TEXT);
                }
                // Fails with the dialog's text as message when no enclosing view held the button.
                assertNotNull(text, buttons.isEmpty() ? null : buttons);
                buttons.get(0).performClick();
                AppDriver.settle();
                return;
            }
        }
        // Reached only when no window shows the text; the message lists every window's texts.
        throw new AssertionError("no dialog shows " + text + " in " + AppDriver.allWindowTexts());
    }
}
