/*
 * Reads an authentication cookie left by an older storage scheme, either from the cookies table in
 * cookies.db or from the cookie_auth entry of a shared-preferences file. The helper opens the
 * database at version 2 but creates and upgrades nothing, so it can only read a table that already
 * exists. getEncodedAuthCookie chooses the source. Comparing the two constant strings there is
 * always false, so the database path is taken. Both readers return null when no cookie is found.
 */
package se.brisatra.quizkampen.connection.cookie;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Locale;

/** (Legacy) store of cookies DBHelper for sqlite. */
public class LegacyCookieStoreSQLiteOpenHelper extends SQLiteOpenHelper {
    public static final int LEGACY_DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "cookies.db";
    static final String LEGACY_AUTH_COOKIE_NAME = "auth";

    private static final String LEGACY_AUTH_COOKIE_NAME_IN_PREFS = "cookie_auth";
    private static final String LEGACY_COOKIE_PREFS_FILE = "CookiePrefsFile";
    private static final String COOKIES_TABLE = "cookies";
    private static final String KEY_NAME = "name";
    private static final String KEY_COOKIE = "cookie";

    private final Context mContext;

    public LegacyCookieStoreSQLiteOpenHelper(@NonNull final Context context) {
        super(context, DATABASE_NAME, null, LEGACY_DATABASE_VERSION);
        mContext = context;
    }

    /**
     * No table is created here. On a fresh install the query below fails with SQLiteException,
     * which is caught, and the method returns null.
     */
    @Override
    public void onCreate(@NonNull final SQLiteDatabase db) {}

    /**
     * Left empty, so opening a database file stored at an older version leaves its schema as it
     * was.
     */
    @Override
    public void onUpgrade(@NonNull final SQLiteDatabase db, final int oldVersion, final int newVersion) {}

    @Nullable
    public String getEncodedAuthCookie() {
        // Build flavor check: the premium flavor keeps the cookie in preferences
        return "lite".contentEquals("premium")
                ? getEncodedAuthCookieFromPremiumPreferences(mContext)
                : getEncodedAuthCookieFromLiteDatabase();
    }
    
    @Nullable
    public String getEncodedAuthCookieFromLiteDatabase() {
        String result = null;
        Cursor cursor = null;

        try {
            final SQLiteDatabase db = this.getReadableDatabase();
            // This is a DISTINCT query for the cookie column in rows whose name is "auth". Only
            // the first returned row is read.
            cursor = db.query(
                    true,
                    COOKIES_TABLE,
                    new String[]{KEY_COOKIE}, // Columns to select
                    String.format(Locale.ENGLISH, "%s = ?", KEY_NAME),
                    new String[]{LEGACY_AUTH_COOKIE_NAME}, // Selection args
                    null,
                    null,
                    null, // Order by
                    null);

            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(KEY_COOKIE));
            }
        } catch (final SQLiteException e) {
            // On a database error the failure is logged and result stays null.
            Log.e(LegacyCookieStoreSQLiteOpenHelper.class.getName(), e.getLocalizedMessage(), e);
        } finally {
            // The cursor stays null if getReadableDatabase or the query threw, hence the check
            // before closing it.
            if(cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    @Nullable
    public String getEncodedAuthCookieFromPremiumPreferences(@NonNull final Context context) {
        // The preferences file is opened in private mode, and the stored string is returned as is,
        // or null if the key is absent.
        return context
                .getSharedPreferences(LEGACY_COOKIE_PREFS_FILE, Context.MODE_PRIVATE)
                .getString(LEGACY_AUTH_COOKIE_NAME_IN_PREFS, null);
    }
}
