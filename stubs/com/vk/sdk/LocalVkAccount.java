package com.vk.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the VK SDK stand-in (there is no VK service on this machine): the one local account
 * that a login signs in, and its short friend list, which the API requests answer from.
 */
public final class LocalVkAccount {

    public static final String USER_ID = "200000001";
    public static final String FIRST_NAME = "Local";
    public static final String LAST_NAME = "VK User";
    public static final String EMAIL = "vk.user@localhost";

    private static final String[][] FRIENDS = {
            {"200000002", "Ivan", "Friend"},
            {"200000003", "Olga", "Friend"},
    };

    private LocalVkAccount() {
    }

    static JSONObject user(String id, String first, String last) throws JSONException {
        return new JSONObject().put("id", Long.parseLong(id)).put("first_name", first).put("last_name", last);
    }

    public static JSONObject me() throws JSONException {
        return user(USER_ID, FIRST_NAME, LAST_NAME);
    }

    public static JSONArray friends() throws JSONException {
        final JSONArray items = new JSONArray();
        for (String[] f : FRIENDS) {
            items.put(user(f[0], f[1], f[2]));
        }
        return items;
    }
}
