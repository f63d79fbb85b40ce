package se.brisatra.quizkampen.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A lifeline used on a question. Types: 1 removes two wrong answers (removed lists their server
 * indices), 2 shows stats, 3 allows two guesses (guarded lists the guarded indices), 4 adds time.
 */
public class QkLifeline {

    private static final String KEY_TYPE = "type";
    private static final String KEY_GUARDED = "guarded";
    private static final String KEY_REMOVED = "removed";

    /**
     * The lifeline types this client knows, which are also the indices into the free-lifeline
     * lists.
     */
    public static final int[] LIFELINES_SUPPORT = {1, 2, 3, 4};

    public int type;
    public ArrayList<Integer> guarded;
    public ArrayList<Integer> removed;

    public static QkLifeline fromServerFormat(JSONObject json) {
        QkLifeline lifeline = new QkLifeline();
        if (json != null) {
            lifeline.type = json.optInt(KEY_TYPE);
            lifeline.guarded = intList(json.optJSONArray(KEY_GUARDED));
            lifeline.removed = intList(json.optJSONArray(KEY_REMOVED));
        }
        return lifeline;
    }

    public JSONObject toServerFormat() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_TYPE, type);
            if (guarded != null) {
                json.put(KEY_GUARDED, new JSONArray(guarded));
            }
            if (removed != null) {
                json.put(KEY_REMOVED, new JSONArray(removed));
            }
        } catch (JSONException ignore) {
        }
        return json;
    }

    private static ArrayList<Integer> intList(JSONArray array) {
        if (array == null) {
            return null;
        }
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optInt(i));
        }
        return list;
    }
}
