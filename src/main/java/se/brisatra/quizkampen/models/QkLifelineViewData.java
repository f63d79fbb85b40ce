/*
 * Holds a lifeline type and its coin price, and maps a type number to the drawable for its trimmed
 * icon, active or inactive. Types 1 to 3 each have their own image; any other value, including 0
 * or a negative one, gets the type 4 image.
 */
package se.brisatra.quizkampen.models;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;

/**
 * A lifeline type as offered to the player, with the price in coins from the server's settings
 * ("lifelines" → type → {"cost"}).
 */
public class QkLifelineViewData {

    public int type;
    private long cost;

    public void setType(int type) {
        this.type = type;
    }

    /**
     * A null object keeps the previous cost. An object without "cost" sets it to 0, because
     * optLong returns 0 for a missing key.
     */
    public void setData(JSONObject data) {
        if (data != null) {
            cost = data.optLong("cost");
        }
    }

    public long getCost() {
        return cost;
    }

    public static int getActiveTrimmedImage(int type) {
        switch (type) {
            case 1:
                return R.drawable.lifeline_trimmed_1;
            case 2:
                return R.drawable.lifeline_trimmed_2;
            case 3:
                return R.drawable.lifeline_trimmed_3;
            default:
                return R.drawable.lifeline_trimmed_4;
        }
    }

    public static int getInactiveTrimmedImage(int type) {
        switch (type) {
            case 1:
                return R.drawable.lifeline_trimmed_inactive_1;
            case 2:
                return R.drawable.lifeline_trimmed_inactive_2;
            case 3:
                return R.drawable.lifeline_trimmed_inactive_3;
            default:
                return R.drawable.lifeline_trimmed_inactive_4;
        }
    }
}
