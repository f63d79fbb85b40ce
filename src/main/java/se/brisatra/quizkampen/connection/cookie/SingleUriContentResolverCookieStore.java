package se.brisatra.quizkampen.connection.cookie;

import android.content.Context;
import android.database.Cursor;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.lite.LoginDataProvider;

/**
 * Reads the session cookies the lite app publishes through its LoginDataProvider ("cookies"), so
 * the premium app can continue the same session.
 */
public class SingleUriContentResolverCookieStore {

    private final Context mContext;
    private final List<HttpCookie> mCookies = new ArrayList<>();

    public SingleUriContentResolverCookieStore(Context context) {
        mContext = context;
    }

    /**
     * Loads the cookies; without the lite app, or without a session there, none are loaded.
     */
    public void initialize() {
        mCookies.clear();
        Cursor c = mContext.getContentResolver().query(QkSettingsHelper.getCookieUri(mContext, true),
                null, null, null, null);
        if (c == null) {
            return;
        }
        try {
            int column = c.getColumnIndex(LoginDataProvider.KEY_COOKIE);
            while (column != -1 && c.moveToNext()) {
                HttpCookie cookie = new SerializableHttpCookie(false).decode(c.getString(column));
                if (cookie != null) {
                    mCookies.add(cookie);
                }
            }
        } finally {
            c.close();
        }
    }

    public List<HttpCookie> getCookies() {
        return mCookies;
    }
}
