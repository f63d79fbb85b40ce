package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the Facebook SDK stand-in (there is no Facebook service on this machine): the one local
 * account that a login signs in, and its short friend list, which the me and friends requests
 * answer from. Ids are numeric strings, as the app parses them as numbers.
 */
public final class LocalFacebookAccount {

    public static final String USER_ID = "100000000000001";
    public static final String NAME = "Local Facebook User";
    public static final String EMAIL = "facebook.user@localhost";

    static final String[][] FRIENDS = {
            {"100000000000002", "Alex Friend"},
            {"100000000000003", "Kim Friend"},
            {"100000000000004", "Sam Friend"},
    };

    private LocalFacebookAccount() {
    }

    static JSONObject me(String fields) throws JSONException {
        final JSONObject me = new JSONObject();
        final String wanted = fields == null ? "id,name" : fields;
        for (String field : wanted.split(",")) {
            final String f = field.trim();
            if ("id".equals(f)) me.put("id", USER_ID);
            else if ("name".equals(f)) me.put("name", NAME);
            else if ("email".equals(f)) me.put("email", EMAIL);
        }
        return me;
    }

    static JSONArray friends(int offset, int limit) throws JSONException {
        final JSONArray page = new JSONArray();
        for (int i = offset; i < FRIENDS.length && i < offset + limit; i++) {
            page.put(new JSONObject().put("id", FRIENDS[i][0]).put("name", FRIENDS[i][1]));
        }
        return page;
    }

    public static java.util.List<String> friendIds() {
        final java.util.List<String> ids = new java.util.ArrayList<>();
        for (String[] friend : FRIENDS) {
            ids.add(friend[0]);
        }
        return ids;
    }

    static int friendCount() {
        return FRIENDS.length;
    }
}
