package se.brisatra.quizkampen.testsupport;

import org.json.JSONObject;

import se.brisatra.quizkampen.connection.cookie.SharedPreferencesCookieStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Another player on the stand-in server (or the test's own user from a second device): it speaks
 * the server's HTTP API directly, the way the app's client does, with its own session cookie.
 */
public final class RemotePlayer {

    public final long id;
    public final String name;
    private final String cookie;

    private RemotePlayer(long id, String name, String cookie) {
        this.id = id;
        this.name = name;
        this.cookie = cookie;
    }

    /** Makes a new account on the server; more fields (e.g. "fid", a Facebook id) may follow. */
    public static RemotePlayer create(String name, String... fields) {
        final String[] all = new String[fields.length + 4];
        all[0] = "name";
        all[1] = name;
        all[2] = "pwd";
        all[3] = "secret";
        System.arraycopy(fields, 0, all, 4, fields.length);
        final String[] cookie = new String[1];
        final JSONObject answer = post("users/create", null, cookie, all);
        return new RemotePlayer(answer.optJSONObject("user").optLong("user_id"), name, cookie[0]);
    }

    /** The app's own user, through the session cookie the app keeps (as from a second device). */
    public static RemotePlayer appUser() {
        for (java.net.HttpCookie cookie : new SharedPreferencesCookieStore(
                org.robolectric.RuntimeEnvironment.getApplication()).getCookies()) {
            if (cookie.getName().equals("auth")) {
                final String header = "auth=" + cookie.getValue();
                final JSONObject user = post("users/current_user_games_t", header, null).optJSONObject("user");
                return new RemotePlayer(user.optLong("user_id"), user.optString("name"), header);
            }
        }
        throw new AssertionError("the app holds no session");
    }

    /** Invites a player to a game (classic mode); answers the new game as this player sees it. */
    public JSONObject invite(long opponentId) {
        return call("games/create_game", "opponent_id", String.valueOf(opponentId), "mode", "0").optJSONObject("game");
    }

    /** Starts a random game against the server's bot; answers the new game. */
    public JSONObject randomGame() {
        return call("games/start_random_game", "mode", "0").optJSONObject("game");
    }

    /** One game as this player sees it now. */
    public JSONObject game(long gameId) {
        return call("games/load", "game_id", String.valueOf(gameId)).optJSONObject("game");
    }

    public void decline(long gameId) {
        call("games/accept", "game_id", String.valueOf(gameId), "accept", "0");
    }

    public void giveUp(long gameId) {
        call("games/give_up", "game_id", String.valueOf(gameId));
    }

    public void say(long gameId, String text) {
        call("games/send_message", "game_id", String.valueOf(gameId), "text", text);
    }

    public JSONObject call(String path, String... fields) {
        return post(path, cookie, null, fields);
    }

    private static JSONObject post(String path, String cookie, String[] newCookie, String... fields) {
        try {
            final StringBuilder body = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                body.append(body.length() == 0 ? "" : "&").append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            final HttpURLConnection http = (HttpURLConnection)
                    new URL("http://localhost:" + AppDriver.PORT + "/" + path).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (cookie != null) {
                http.setRequestProperty("Cookie", cookie);
            }
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            final int status = http.getResponseCode();
            final InputStream in = status < 300 ? http.getInputStream() : http.getErrorStream();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            if (status >= 300) {
                throw new AssertionError(path + " answered " + status + ": " + bytes);
            }
            if (newCookie != null) {
                newCookie[0] = http.getHeaderField("Set-Cookie").split(";")[0];
            }
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
