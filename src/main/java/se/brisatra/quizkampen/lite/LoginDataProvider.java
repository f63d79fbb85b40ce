/*
 * Content provider over a SQLite file holding a cookies table and a users table, reached through
 * content URIs built from the package name. onCreate must run first: it fills the static URIs and
 * matcher and opens the database. insert, delete and update route through the matcher and notify
 * observers. query instead tests the lowercased URI text, reads the users table for the current
 * user, and for cookies returns one row built from the auth cookie held in settings.
 */
package se.brisatra.quizkampen.lite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpCookie;
import java.util.Locale;

import se.brisatra.quizkampen.connection.cookie.SerializableHttpCookie;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

public class LoginDataProvider extends ContentProvider {

    private static final String TAG = "CookiesProvider";

    private SQLiteDatabase cookiesDB;
    private static final String USER_TABLE = "users";
    private static final String COOKIES_TABLE = "cookies";

    /**
     * Both stay null until onCreate builds them; insert uses CONTENT_URI as the base of every
     * returned row URI.
     */
    private static Uri CONTENT_URI;
    private static Uri CURR_USER;

    /**
     * These must equal the literal 1, 2 and 3 passed to addURI in onCreate, since the switches
     * compare match results against them.
     */
    private static final int COOKIES = 1;
    private static final int COOKIE_NAME = 2;
    private static final int CURRENT_USER = 3;

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String CURRENT_USER_STRING = "CURRENT_USER";
    public static final String KEY_COOKIE = "cookie";
    public static final String KEY_LOCALE = "locale";
    public static final String DATABASE_NAME = "cookies.db";

    private static final int DATABASE_VERSION = 2;
    private static String packageName;

    private static UriMatcher uriMatcher;

    private static class CookiesDatabaseHelper extends SQLiteOpenHelper {

        /**
         * Cookie rows are keyed by name, so inserting an existing name makes insert return -1 and
         * the provider throw SQLException.
         */
        private static final String DATABASE_CREATE = "create table cookies " +
                "(name TEXT primary key, cookie TEXT);";

        private static final String DATABASE_CREATE2 = "create table users " +
            "(name primary key, id INTEGER, locale TEXT);";

        public CookiesDatabaseHelper(Context _context, String _name, SQLiteDatabase.CursorFactory _factory,
                                     int _version)
        {
            super(_context, _name, _factory, _version);
        }

        @Override
        public void onCreate(SQLiteDatabase _db) {
            _db.execSQL(DATABASE_CREATE);
            _db.execSQL(DATABASE_CREATE2);
        }

        @Override
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
            if (_oldVersion < 1) {
                String DROP_TBL1 = "DROP TABLE IF EXISTS cookies";
                String DROP_TBL2 = "DROP TABLE IF EXISTS users";
                _db.execSQL(DROP_TBL1);
                _db.execSQL(DROP_TBL2);
                onCreate(_db);
            }
            // Databases below version 2 get the locale column added in place, keeping their rows.
            if (_oldVersion < 2) {
                addLocaleColumn(_db);
            }
        }

        public void addLocaleColumn(SQLiteDatabase _db) {
            String ALTER_TBL = "ALTER TABLE users ADD COLUMN locale TEXT";
            _db.execSQL(ALTER_TBL);
        }
    }

    // Puts the cookie name first, matching the leading "name=?" placeholder.
    private static String[] prependArg(String first, String[] args) {
        // With no caller arguments the name is the only bound value; otherwise name "auth" with
        // args {"x"} gives {"auth", "x"}.
        if (args == null) {
            return new String[] { first };
        }
        String[] result = new String[args.length + 1];
        result[0] = first;
        System.arraycopy(args, 0, result, 1, args.length);
        return result;
    }

    @Override
    public boolean onCreate()
    {
        Context context = getContext();
        packageName = context.getPackageName();

        CONTENT_URI = Uri.parse("content://" + packageName + ".provider/cookies");
        CURR_USER = Uri.parse("content://" + packageName + ".provider/current_user");

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(packageName + ".provider", "cookies", 1);
        uriMatcher.addURI(packageName + ".provider", "cookies/*", 2);
        uriMatcher.addURI(packageName + ".provider", "current_user", 3);

        CookiesDatabaseHelper dbHelper = new CookiesDatabaseHelper(
                context, DATABASE_NAME, null, DATABASE_VERSION);

        cookiesDB = dbHelper.getWritableDatabase();
        return(cookiesDB != null);
    }

    @Override
    public String getType(Uri uri) {
        String mime = "";
        // Unmatched URIs throw; the whole cookie set uses the dir MIME form, a single cookie and
        // the current user the item form.
        switch (uriMatcher.match(uri)){
            case COOKIES:
                mime =  "vnd.android.cursor.dir/vnd." + packageName + ".provider";
                break;
            case COOKIE_NAME:
                mime =  "vnd.android.cursor.item/vnd." + packageName + ".provider";
                break;
            case CURRENT_USER:
                mime =  "vnd.android.cursor.item/vnd." + packageName + ".provider";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI : " + uri);
        }
        return mime;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        long id = 0;

        switch (uriMatcher.match(uri)){
            case COOKIES:
                // Insert the new row, will return the row number if successful.
                id = cookiesDB.insert(COOKIES_TABLE, "quake", values);
                break;
            case CURRENT_USER:
                // The caller's values are changed in place to force the row name, and replace
                // overwrites the earlier current-user row with that key instead of failing.
                values.put(KEY_NAME, CURRENT_USER_STRING);
                id = cookiesDB.replace(USER_TABLE, "quake", values);
                break;
            default:

        }


        // insert and replace signal failure with -1, and unmatched codes, including a single
        // cookie URI, leave id at 0, so only a positive row id reaches the success path.
        if (id > 0) {
            // Return a URI to the newly inserted row on success.
            Uri _uri = ContentUris.withAppendedId(CONTENT_URI, id);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }

        throw new SQLException("Failed to insert row into" + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)){
            case COOKIES:
                count = cookiesDB.delete(
                        COOKIES_TABLE,
                        where,
                        whereArgs);
                break;

            case CURRENT_USER:
                where = KEY_NAME + "=\"" + CURRENT_USER_STRING + '\"';
                count = cookiesDB.delete(
                        USER_TABLE,
                        where,
                        whereArgs);
                break;

            case COOKIE_NAME:
                // For "cookies/auth" the segments are ["cookies", "auth"], so index 1 is the name;
                // a where of "cookie LIKE ?" with args {"a%"} becomes "name=? AND (cookie LIKE ?)"
                // bound to {"auth", "a%"}.
                String name = uri.getPathSegments().get(1);
                // Append to the where clause.
                where = KEY_NAME + "=?" +
                        (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                // Perform the delete.
                count = cookiesDB.delete(COOKIES_TABLE, where, prependArg(name, whereArgs));
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Notify any observers of the change in the data set.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;
        String name;

        // There is no current-user case, so updating that URI throws; the current user is written
        // through insert.
        switch (uriMatcher.match(uri)){
            case COOKIES:
                count = cookiesDB.update(
                        COOKIES_TABLE,
                        values,
                        where,
                        whereArgs);
                break;

            case COOKIE_NAME:
                name = uri.getPathSegments().get(1);
                // Same selection rule as delete: the path name binds to the leading placeholder
                // and any caller clause is ANDed in parentheses.
                count = cookiesDB.update(
                        COOKIES_TABLE,
                        values,
                        KEY_NAME + "=?" + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        prependArg(name, whereArgs));
                break;

            default:
                throw new IllegalArgumentException("Unknown" + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private HttpCookie getAuthCookieFromPrefs()
    {
        return QkSettingsHelper.getAuthCookie(getContext());
    }

    @Override
    public Cursor query(Uri _uri, String[] projection, String where, String[] whereArgs,
                        String sortOrder)
    {

        // A new handler is built per query; without settings the query returns null instead of a
        // cursor.
        DatabaseHandler handler = new DatabaseHandler(getContext());
        Cursor c = null;
        if(handler.getSettings() == null) return c;
        // Routing uses substrings rather than the matcher, checking current_user first, so any URI
        // containing "cookies", such as "cookies/auth", gets the same auth cookie row.
        String rUri = _uri.toString().toLowerCase(Locale.ENGLISH);

        if(rUri.contains("current_user")) {
            SQLiteQueryBuilder _queryBuilder = new SQLiteQueryBuilder();
            _queryBuilder.setTables(USER_TABLE);
            // The builder ANDs this fixed condition with the caller's selection, limiting results
            // to the current-user row.
            _queryBuilder.appendWhere(KEY_NAME + "=\"" + CURRENT_USER_STRING + '\"');
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = KEY_NAME;
            }

            c = _queryBuilder.query(
                    cookiesDB,
                    projection,
                    where,
                    whereArgs,
                    null,
                    null,
                    sortOrder);
            c.setNotificationUri(getContext()
                    .getContentResolver(),
                    _uri);
        }
        else if(rUri.contains("cookies")) {
            HttpCookie authCookie = getAuthCookieFromPrefs();

            // Projection, selection and sort order are ignored here: the cursor has the name and
            // cookie columns and one row.
            MatrixCursor matrixCursor = new MatrixCursor(new String[] { KEY_NAME, KEY_COOKIE }, 1);
            String name = authCookie.getName();
            Object[] values = { name, new SerializableHttpCookie(false).encode(authCookie) };
            matrixCursor.addRow(values);
            matrixCursor.setNotificationUri(getContext().getContentResolver(), _uri);
            c = matrixCursor;
        }
        else
            throw new IllegalAccessError(
                "Unsupported uri for " + getClass().getName() + ": " + _uri);
        return c;
    }

}
