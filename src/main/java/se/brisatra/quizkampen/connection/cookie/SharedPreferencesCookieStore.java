package se.brisatra.quizkampen.connection.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A CookieStore kept in the preferences file "cookieStore", so the session survives restarts.
 * Each cookie is stored under "<server>|<name>", where server is the scheme, host and port it
 * came from, and its value is the cookie encoded by SerializableHttpCookie(false).
 */
public class SharedPreferencesCookieStore implements CookieStore {

    private static final String PREFS_NAME = "cookieStore";
    private static final String AUTH_COOKIE = "auth";

    private final SharedPreferences mPrefs;

    public SharedPreferencesCookieStore(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String server(URI uri, HttpCookie cookie) {
        if (uri != null && uri.getHost() != null) {
            String scheme = uri.getScheme() != null ? uri.getScheme() : "http";
            return scheme + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
        }
        String host = cookie.getDomain() != null ? cookie.getDomain() : (uri != null ? uri.toString() : "");
        return "http://" + host;
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        if (cookie.getDomain() == null && uri != null) {
            cookie.setDomain(uri.getHost() != null ? uri.getHost() : uri.toString());
        }
        String key = server(uri, cookie) + "|" + cookie.getName();
        SharedPreferences.Editor editor = mPrefs.edit();
        // drop other copies of the cookie stored under another server
        for (String existing : mPrefs.getAll().keySet()) {
            if (existing.endsWith("|" + cookie.getName()) && !existing.equals(key)) {
                editor.remove(existing);
            }
        }
        if (cookie.hasExpired()) {
            editor.remove(key);
        } else {
            editor.putString(key, new SerializableHttpCookie(false).encode(cookie));
        }
        editor.commit();
    }

    /**
     * All stored cookies go to every request: the app talks to one server at a time.
     */
    @Override
    public List<HttpCookie> get(URI uri) {
        return getCookies();
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                HttpCookie cookie = new SerializableHttpCookie(false).decode((String) entry.getValue());
                if (cookie != null && !cookie.hasExpired()) {
                    cookies.add(cookie);
                }
            }
        }
        return cookies;
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> uris = new ArrayList<>();
        for (String key : mPrefs.getAll().keySet()) {
            int bar = key.lastIndexOf('|');
            if (bar > 0) {
                uris.add(URI.create(key.substring(0, bar)));
            }
        }
        return uris;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        String suffix = "|" + cookie.getName();
        boolean removed = false;
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : mPrefs.getAll().keySet()) {
            if (key.endsWith(suffix)) {
                editor.remove(key);
                removed = true;
            }
        }
        editor.commit();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean any = !mPrefs.getAll().isEmpty();
        mPrefs.edit().clear().commit();
        return any;
    }

    /**
     * The server the auth cookie came from, as a base URL ending in "/", or null without one.
     */
    public synchronized String getUrlFromAuthCookie() {
        for (String key : mPrefs.getAll().keySet()) {
            if (key.endsWith("|" + AUTH_COOKIE)) {
                return key.substring(0, key.length() - AUTH_COOKIE.length() - 1) + "/";
            }
        }
        return null;
    }
}
