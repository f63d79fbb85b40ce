/*
 * Signs up a player, has a remote player Bob start a game with them and write in its chat, then
 * opens the chat screen with the same extras the game screen passes. It sends two messages back to
 * back, checks that Bob's message and both of its own are shown and that the input is cleared,
 * then deletes all messages through the confirm dialog and expects an empty list. The server rule
 * from AppDriver runs around the test.
 */
package se.brisatra.quizkampen.act.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.testsupport.AppDriver;
import se.brisatra.quizkampen.testsupport.RemotePlayer;

/** The chat of a game (ChatActivity), opened as the game screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Rule
    public ExternalResource server = AppDriver.server();

    @Test
    public void sendsShowsBothSidesAndDeletesAll() {
        final Activity table = AppDriver.signUp("Alice", "secret");
        final RemotePlayer me = RemotePlayer.appUser();
        final RemotePlayer bob = RemotePlayer.create("Bob");
        // Bob's invite answers with the new game's id, which the chat intent needs.
        final long gameId = bob.invite(me.id).optLong("game_id");
        bob.say(gameId, "Hi Alice");
        final ArrayList<View> refresh = new ArrayList<>();
        // The Refresh control is found by its content description, not by its text, and is
        // clicked; settle then runs the work the click started before the chat is opened.
        table.getWindow().getDecorView().findViewsWithText(refresh, "Refresh", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        refresh.get(0).performClick();
        AppDriver.settle();

        final Intent intent = new Intent(table, ChatActivity.class)
                .putExtra(GameActivity.KEY_OPPONENT_ID, bob.id)
                .putExtra(DatabaseHandler.KEY_USER_ID, me.id)
                .putExtra(GameActivity.KEY_GAME_ID, gameId);
        final Activity chat = AppDriver.start(intent);
        // Two messages sent at once, within the same second: both show.
        ((EditText) chat.findViewById(R.id.editText1)).setText("Hello Bob");
        chat.findViewById(R.id.chatSendButton).performClick();
        ((EditText) chat.findViewById(R.id.editText1)).setText("Are you there?");
        chat.findViewById(R.id.chatSendButton).performClick();
        AppDriver.settle();

        final ListView list = (ListView) chat.findViewById(R.id.listView1);
        final List<String> shown = messages(list);
        assertTrue(shown.toString(), shown.contains("Hi Alice") && shown.contains("Hello Bob")
                && shown.contains("Are you there?"));
        // Sending clears the input box.
        assertEquals("", ((EditText) chat.findViewById(R.id.editText1)).getText().toString());

        final ArrayList<View> delete = new ArrayList<>();
        chat.getWindow().getDecorView().findViewsWithText(delete, "Delete messages", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        delete.get(0).performClick();
        // The dialog fades in after a moment.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        AppDriver.settle();
        AppDriver.clickText("YES");
        // All three messages, Bob's included, are gone after the YES.
        assertTrue(messages(list).toString(), messages(list).isEmpty());
    }

    /**
     * Collects the text of every row after the header rows. getView with a null convertView builds
     * a fresh view for each position, so rows that are not currently laid out are read too.
     */
    private static List<String> messages(ListView list) {
        final List<String> out = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            out.addAll(AppDriver.texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }
}
