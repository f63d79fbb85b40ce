/*
 * Drives the new-game screen end to end against the test server from AppDriver.server(). Each test
 * signs a fresh player up, clicks "Start a new game" on the table and follows the started
 * activity, then clicks rows and checks both the views and the server's answers. RemotePlayer
 * creates the other players and reads game and friend lists back through the
 * users/current_user_games_t call, so the assertions see what the server stored, not just what the
 * screen shows. The private helpers inflate every adapter row, so rows scrolled off screen are
 * checked too.
 */
package se.brisatra.quizkampen.act.newgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.testsupport.AppDriver;
import se.brisatra.quizkampen.testsupport.RemotePlayer;

/** Starting games from the table's "Start a new game" button (NewGameActivity and what it opens). */
@RunWith(RobolectricTestRunner.class)
public class NewGameTest {

    /**
     * JUnit runs this ExternalResource around each test method, starting AppDriver's server before
     * the test and stopping it after.
     */
    @Rule
    public ExternalResource server = AppDriver.server();

    @Test
    public void rowsAndRandomOpponentInClassicAndLifelineMode() {
        final Activity newGame = openNewGame();
        final List<String> rows = rows((ListView) newGame.findViewById(R.id.basicList));
        // The row list is passed as the message, so a failure prints every row text that was
        // found.
        assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList(
                "Find opponent", "Facebook friends", "Random opponent", "Friends", "Invite friends")));

        pickRandom(newGame, "Classic");
        pickRandom(newGame, "Lifelines");
        // Games come back in the order the two picks made them: the test expects mode 0 for
        // Classic, then mode 1 for Lifelines.
        final JSONArray games = myGames();
        assertEquals(2, games.length());
        assertEquals(0, games.optJSONObject(0).optInt("mode"));
        assertEquals(1, games.optJSONObject(1).optInt("mode"));
    }

    @Test
    public void searchFindsAndChallengesAndNoHitsSaysSo() {
        // Created before the search so the server has a player of that name to find.
        final RemotePlayer bob = RemotePlayer.create("Bob");
        final Activity newGame = openNewGame();
        AppDriver.clickRow((ListView) newGame.findViewById(R.id.basicList), "Find opponent");
        final SearchUserAddActivity search = (SearchUserAddActivity) AppDriver.followNext();

        // Submits the query the way the search view's listener would, without typing; settle then
        // lets the server's reply reach the screen.
        search.onQueryTextSubmit("Nobody");
        AppDriver.settle();
        final TextView noHits = (TextView) search.findViewById(R.id.noResultText);
        assertEquals(View.VISIBLE, noHits.getVisibility());
        assertEquals("No players found", noHits.getText().toString());

        search.onQueryTextSubmit("Bob");
        AppDriver.settle();
        // The no-hits text must hide again once a search has results.
        assertEquals(View.GONE, noHits.getVisibility());
        AppDriver.clickRow((ListView) search.findViewById(R.id.basicList), "Bob");
        AppDriver.followNext();
        AppDriver.clickText("Classic");
        assertEquals(GameTableActivity.class.getName(), AppDriver.nextStartedIntent().getComponent().getClassName());
        // Read from the opponent's side: the challenge must exist there as exactly one game whose
        // state is 0.
        final JSONArray bobsGames = bob.call("users/current_user_games_t").optJSONObject("user").optJSONArray("games");
        assertEquals(1, bobsGames.length());
        assertEquals(0, bobsGames.optJSONObject(0).optInt("state"));
    }

    @Test
    public void addsAndRemovesAFriend() {
        RemotePlayer.create("Bob");
        final Activity newGame = openNewGame();
        AppDriver.clickRow((ListView) newGame.findViewById(R.id.basicList), "Find opponent");
        final SearchUserAddActivity search = (SearchUserAddActivity) AppDriver.followNext();
        search.onQueryTextSubmit("Bob");
        AppDriver.settle();
        // Clicks the Add button in the searched player's row; the server's friend list must then
        // hold one entry.
        clickRowButton((ListView) search.findViewById(R.id.basicList), "Bob", "Add");
        assertEquals(1, friends().length());

        // Opens the new-game screen a second time so its list is rebuilt and now holds the added
        // friend.
        final Activity again = openNewGameFrom(null);
        final ListView list = (ListView) again.findViewById(R.id.basicList);
        assertTrue(rows(list).contains("Bob"));
        AppDriver.clickText("Edit");
        clickRowButton(list, "Bob", "Remove");
        assertEquals(0, friends().length());
        // Checked on the same ListView taken before Edit, so the shown rows must update without
        // reopening the screen.
        assertFalse(rows(list).contains("Bob"));
    }

    @Test
    public void facebookFriendsWhoPlayAreListed() {
        // Two players with different fid values; only the first is expected in the list after
        // connecting.
        RemotePlayer.create("Fay", "fid", "100000000000002");
        RemotePlayer.create("Stranger", "fid", "100000000000099");
        final Activity newGame = openNewGame();
        AppDriver.clickRow((ListView) newGame.findViewById(R.id.basicList), "Facebook friends");
        final Activity friends = AppDriver.followNext();
        // Not yet linked to Facebook: the screen asks to connect, and the stand-in's login answers.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Answers the connect prompt; the one-second idles before and after run the delayed
        // main-looper work, so both the prompt and the login's reply are handled.
        AppDriver.clickText("YES");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        AppDriver.settle();
        final List<String> rows = rows((ListView) friends.findViewById(R.id.basicList));
        assertTrue(rows.toString(), rows.contains("Fay"));
        assertFalse(rows.toString(), rows.contains("Stranger"));
    }

    /**
     * Opens the random-opponent screen, picks the mode by its text and checks that the game table
     * was started next; the new game is left on the server for myGames to read.
     */
    private static void pickRandom(Activity newGame, String mode) {
        AppDriver.clickRow((ListView) newGame.findViewById(R.id.basicList), "Random opponent");
        AppDriver.followNext();
        AppDriver.clickText(mode);
        assertEquals(GameTableActivity.class.getName(), AppDriver.nextStartedIntent().getComponent().getClassName());
    }

    private static Activity openNewGame() {
        return openNewGameFrom(AppDriver.signUp("Alice", "secret"));
    }

    /**
     * Clicks the "Start a new game" text on whatever screen shows it and returns the activity that
     * click started.
     */
    private static Activity openNewGameFrom(Activity table) {
        AppDriver.clickText("Start a new game");
        return AppDriver.followNext();
    }

    private static JSONArray myGames() {
        return RemotePlayer.appUser().call("users/current_user_games_t").optJSONObject("user").optJSONArray("games");
    }

    private static JSONArray friends() {
        final JSONObject user = RemotePlayer.appUser().call("users/current_user_games_t").optJSONObject("user");
        return user.optJSONArray("friends");
    }

    /**
     * Builds a new view for each adapter position with a null convertView, so rows beyond the
     * visible part of the list are included; every text in each row is collected in order.
     */
    private static List<String> rows(ListView list) {
        final List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.addAll(AppDriver.texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    /**
     * Finds the first row whose texts contain the row name, then clicks the first view in it whose
     * text contains the button text; View.findViewsWithText matches ignoring case. The click runs
     * the listener the adapter set on that fresh view, and settle waits for the server's reply.
     */
    private static void clickRowButton(ListView list, String row, String button) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final View view = list.getAdapter().getView(i, null, list);
            if (AppDriver.texts(view).contains(row)) {
                final ArrayList<View> found = new ArrayList<>();
                view.findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
                found.get(0).performClick();
                AppDriver.settle();
                return;
            }
        }
        // Reached only when no row carries the name, so a missing player fails with that name in
        // the message.
        throw new AssertionError("no row " + row);
    }
}
