/*
 * Builds one server reply with four users and reads it through QkApiWrapper.handleTopListRequest
 * once for each of two keys. The rating list is passed to TopListAdapter, and the test checks the
 * rank, name and value text of each rendered row. The lifelines list is checked directly on its
 * items. A Robolectric activity is the context for both the wrapper and the adapter.
 */
package se.brisatra.quizkampen.act.stats;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;

/**
 * A leaderboard reply is ordered by its value, highest first, and the rows show the ranks 1, 2,
 * 3... with each user's value.
 */
@RunWith(RobolectricTestRunner.class)
public class TopListTest {

    /**
     * Builds one user entry as the reply carries it: user_id is a string, while rating and
     * rating_lifelines are numbers, so one reply can be sorted by either key.
     */
    private static JSONObject user(long id, String name, long rating, long lifelines) throws Exception {
        return new JSONObject().put("user_id", String.valueOf(id)).put("name", name)
                .put("avatar_code", "0000000000").put("rating", rating).put("rating_lifelines", lifelines);
    }

    @Test
    public void rowsAreOrderedByValueAndRankedFromOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject reply = new JSONObject().put("users", new JSONArray()
                .put(user(1, "Ann", 1200, 40))
                .put(user(2, "Bo", 1500, 10))
                .put(user(3, "Cid", 900, 70))
                .put(user(4, "Dee", 1500, 20)));

        List<TopListItem> byRating = QkApiWrapper.getInstance(activity).handleTopListRequest(reply, "rating");
        List<TopListItem> byLifelines = QkApiWrapper.getInstance(activity).handleTopListRequest(reply, "rating_lifelines");

        // Equal values keep the server's order.
        String[] names = {"Bo", "Dee", "Ann", "Cid"};
        // Bo and Dee both have 1500; Bo is second in the reply and Dee fourth, so Bo comes first.
        // Ann (1200) and Cid (900) follow. Values are expected as the strings the row shows.
        String[] values = {"1500", "1500", "1200", "900"};
        TopListAdapter adapter = new TopListAdapter(activity);
        adapter.refreshTopList(byRating);
        // Gives getView a parent view group to build each row against.
        FrameLayout parent = new FrameLayout(activity);
        assertEquals(4, adapter.getCount());
        for (int i = 0; i < names.length; i++) {
            View row = adapter.getView(i, null, parent);
            // The rank text is the list position plus one, so position 0 reads "1".
            assertEquals(String.valueOf(i + 1), ((TextView) row.findViewById(R.id.posText)).getText().toString());
            assertEquals(names[i], ((TextView) row.findViewById(R.id.usernameText)).getText().toString());
            assertEquals(values[i], ((TextView) row.findViewById(R.id.scoreText)).getText().toString());
        }

        // The same reply read by another key is ordered by that key.
        assertEquals("Cid", byLifelines.get(0).getOpponent().getName());
        // By rating_lifelines the order is Cid 70, Ann 40, Dee 20, Bo 10. The value comes back as
        // the string "70", and Bo ends at index 3.
        assertEquals("70", byLifelines.get(0).getValue());
        assertEquals("Bo", byLifelines.get(3).getOpponent().getName());
    }
}
