package se.brisatra.quizkampen.act.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import se.brisatra.quizkampen.models.User;

/**
 * The record of opponents whose invitations the user declined (InviteDialog): their user ids,
 * kept in the app's preferences.
 */
public class DeclinedOpponents {

    private static final String PREFS_NAME = "declined_opponents";
    private static final String KEY_IDS = "declined_opponent_ids";

    public static void addDeclinedOpponent(Context context, User opponent) {
        if (opponent == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> ids = new HashSet<>(prefs.getStringSet(KEY_IDS, new HashSet<String>()));
        ids.add(String.valueOf(opponent.getId()));
        prefs.edit().putStringSet(KEY_IDS, ids).apply();
    }
}
