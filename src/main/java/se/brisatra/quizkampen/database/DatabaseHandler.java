/*
 * Owns the app's SQLite file and the typed reads and writes on it. Any number of handlers can be
 * made, but shared keeps one per application context, and every handler's getWritableDatabase and
 * getReadableDatabase route to that instance's connection, which close leaves open. Each method
 * wraps its work in getDatabase and closeDatabase, which only record the use under a numbered key
 * in a static registry. Games, questions and settings go through their table helpers; users,
 * friends, blocked users, messages and category names are handled here with direct SQL.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.connection.common.QkGameAttributes;
import se.brisatra.quizkampen.helpers.QkLanguage;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.lite.LoginDataProvider;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.UserFactory;

/**
 * The app's database: users, friends, blocked users, games (qk_games), questions, messages,
 * category names and settings (qk_settings). Every DatabaseHandler of the process works on one
 * shared connection, so handlers made by different screens and threads never lock each other out.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Intent extras; the same values as GameActivity's keys, since callers use both names.
     */
    public static final String KEY_USER_ID = "KEY_USER_ID";
    public static final String KEY_GAME_ID = "KEY_GAME_ID";
    public static final String KEY_QUESTION_ID = "KEY_QUESTION_ID";
    public static final String KEY_QUESTION_TYPE = "KEY_QUESTION_TYPE";

    private static final String DATABASE_NAME = "quizkampen.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files the next time they are
     * opened.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_USERS = "qk_users";
    private static final String TABLE_FRIENDS = "qk_friends";
    private static final String TABLE_BLOCKED = "qk_blocked";
    private static final String TABLE_MESSAGES = "qk_messages";
    private static final String TABLE_CATEGORIES = "qk_categories";

    /**
     * userFromCursor reads these columns by position, so their order here is binding: 0 is id, 16
     * tagline, 18 to 20 the coin fields, 21 unsynced_coins.
     */
    private static final String[] USER_COLUMNS = {
            "id", "name", "email", "avatar_code", "gender", "facebook_id", "vk_id", "feo", "qc",
            "board_game_player", "apn_token", "apn_token_uploaded", "fulmium", "show_gift", "tv_token",
            "real_name", "tagline", "special", "n_coins", "n_coins_to_generate", "next_coin_generation",
            "unsynced_coins", "latest_message"};

    /**
     * The one handler whose connection every handler uses, and the application context it was
     * built for.
     */
    private static DatabaseHandler sShared;
    private static Context sSharedContext;
    /**
     * Keys such as "WRITE#3" mapped to the connection in use; it tracks uses and never opens or
     * closes anything.
     */
    private static final Map<String, SQLiteDatabase> sOpenDatabases = new HashMap<>();
    /**
     * Only ever incremented, so each key in the registry is distinct.
     */
    private static int sOpenCounter;

    private final Context mContext;
    private final QkQuestionTableHelper questionsTable;
    private final QkGameTableHelper gamesTable;
    private final QkSettingsTableHelper settingsTable;

    public DatabaseHandler(Context context) {
        // The application context is preferred so a handler made from a screen does not hold on to
        // that screen; the given context is used only when it has none.
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        questionsTable = new QkQuestionTableHelper(mContext);
        // The game helper is given the question helper, so both work against the same question
        // table object.
        gamesTable = new QkGameTableHelper(questionsTable);
        settingsTable = new QkSettingsTableHelper();
    }

    private static synchronized DatabaseHandler shared(Context appContext) {
        // A different application context replaces the shared handler; calls with the same context
        // reuse the existing one.
        if (sShared == null || sSharedContext != appContext) {
            sShared = new DatabaseHandler(appContext);
            sSharedContext = appContext;
        }
        return sShared;
    }

    private boolean isShared() {
        return this == sShared;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        DatabaseHandler shared = shared(mContext);
        // Only the shared handler opens through SQLiteOpenHelper, so onCreate and onUpgrade run on
        // its table helpers; every other handler just borrows its connection.
        return shared == this ? super.getWritableDatabase() : shared.getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Reads get the same read-write connection as writes, never a separate read-only handle.
        return getWritableDatabase();
    }

    /**
     * The shared connection stays open for the process; closing a handler only releases it.
     */
    @Override
    public synchronized void close() {
        // Closing any other handler is allowed because such a handler never opened a connection of
        // its own.
        if (!isShared()) {
            super.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // unsynced_coins defaults to 0 because saveUser never writes it, so a newly inserted user
        // reads back 0.
        db.execSQL("CREATE TABLE " + TABLE_USERS + "(id INTEGER PRIMARY KEY, name TEXT, email TEXT,"
                + " avatar_code TEXT, gender TEXT, facebook_id TEXT, vk_id TEXT, feo INTEGER, qc INTEGER,"
                + " board_game_player INTEGER, apn_token TEXT, apn_token_uploaded INTEGER, fulmium INTEGER,"
                + " show_gift INTEGER, tv_token TEXT, real_name TEXT, tagline TEXT, special TEXT,"
                + " n_coins INTEGER, n_coins_to_generate INTEGER, next_coin_generation INTEGER,"
                + " unsynced_coins INTEGER DEFAULT 0, latest_message TEXT)");
        // The composite key lets addRelation's CONFLICT_REPLACE overwrite an existing pair instead
        // of adding a duplicate.
        db.execSQL("CREATE TABLE " + TABLE_FRIENDS + "(user_id INTEGER, friend_id INTEGER, name TEXT,"
                + " avatar_code TEXT, tagline TEXT, PRIMARY KEY(user_id, friend_id))");
        db.execSQL("CREATE TABLE " + TABLE_BLOCKED + "(user_id INTEGER, blocked_id INTEGER, name TEXT,"
                + " avatar_code TEXT, tagline TEXT, PRIMARY KEY(user_id, blocked_id))");
        // The id is the server's message id as text; saveMessage uses it to skip messages already
        // stored.
        db.execSQL("CREATE TABLE " + TABLE_MESSAGES + "(id TEXT PRIMARY KEY, text TEXT, to_id INTEGER,"
                + " from_id INTEGER, created_at TEXT, is_read INTEGER, ruby_id INTEGER)");
        // A cache from category id to the last name received, filled by saveQuestions.
        db.execSQL("CREATE TABLE " + TABLE_CATEGORIES + "(id INTEGER PRIMARY KEY, name TEXT)");
        gamesTable.create(db);
        questionsTable.create(db);
        settingsTable.create(db);
    }

    /**
     * Brings tables from older installs up to the current columns; each step runs only where its
     * column is missing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each guarded step adds its column only when hasColumn cannot find it, so running the
        // upgrade again leaves those columns alone.
        String games = gamesTable.getTableName();
        if (!hasColumn(db, games, "is_cleared")) gamesTable.addIsClearedColumn(db);
        if (!hasColumn(db, games, "question_types")) gamesTable.addQuestionTypesColumn(db);
        if (!hasColumn(db, games, "show_gift")) gamesTable.addShowGiftColumn(db);
        if (!hasColumn(db, games, "mode")) gamesTable.addLifelineColumns(db);
        // These calls have no check here, so they run on every upgrade and whatever guard applies
        // sits inside the helper.
        gamesTable.addOpponentQuestionTypesColumn(db);
        gamesTable.addIsImageQuestionDisabledColumn(db);
        gamesTable.addMutualOpponentColumns(db);
        gamesTable.addCustomGameImagesColumns(db);

        String settings = settingsTable.getTableName();
        if (!hasColumn(db, settings, "refresh_frequency")) settingsTable.addFreqColumn(db);
        if (!hasColumn(db, settings, "KEY_CORNER_IMAGE_URL")) settingsTable.addUrlColumns(db);
        if (!hasColumn(db, settings, "KEY_OVERRIDE")) settingsTable.addOverrideColumn(db);
        if (!hasColumn(db, settings, "coin_bundles")) settingsTable.addLifelineCoins(db);
        settingsTable.addStartingCoins(db);
        settingsTable.addImageQuestionRetries(db);
        settingsTable.addIsFbAnalyticsEnabled(db);
        settingsTable.addIsCqmEnabled(db);
        settingsTable.addIsReviewPopupEnabled(db);
        settingsTable.addIsWiqEnabled(db);
        settingsTable.addIsPromoCodeEnabled(db);
        settingsTable.addIsRecommendedOpponentsEnabled(db);
        settingsTable.addAdFrequency(db);
        settingsTable.addPromoID(db);
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        // LIMIT 0 returns no rows, but the cursor still carries the table's column names, so the
        // check is cheap.
        Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        try {
            return c.getColumnIndex(column) != -1;
        } finally {
            c.close();
        }
    }

    //region open handles

    /**
     * A handle for one unit of work, with the key that closeDatabase takes back. mode is "READ"
     * or "WRITE"; both give the shared connection.
     */
    public static synchronized Pair<String, SQLiteDatabase> getDatabase(String mode, SQLiteOpenHelper helper) {
        // Any mode other than "READ" asks for the writable database; both end up on the shared
        // connection.
        SQLiteDatabase db = "READ".equals(mode) ? helper.getReadableDatabase() : helper.getWritableDatabase();
        // Pre-increment, so the first key is "READ#1" or "WRITE#1"; a write after two earlier uses
        // gets "WRITE#3".
        String key = mode + "#" + (++sOpenCounter);
        sOpenDatabases.put(key, db);
        return Pair.create(key, db);
    }

    public static synchronized void closeDatabase(String key) {
        // This only drops the key; the connection stays open, and an unknown key is ignored.
        sOpenDatabases.remove(key);
    }

    /**
     * Forgets every handle still registered, e.g. after a screen was torn down mid-work.
     */
    public void resetStack() {
        // Locks the same monitor as the static synchronized getDatabase and closeDatabase, so
        // clearing cannot interleave with them.
        synchronized (DatabaseHandler.class) {
            sOpenDatabases.clear();
        }
    }

    //endregion

    //region users and coins

    public User getUser(long userId) {
        Pair<String, SQLiteDatabase> pair = getDatabase("READ", this);
        Cursor c = pair.second.query(TABLE_USERS, USER_COLUMNS, "id=?", new String[]{String.valueOf(userId)},
                null, null, null);
        try {
            // No row for the id gives null.
            return c.moveToFirst() ? userFromCursor(c) : null;
        } finally {
            c.close();
            closeDatabase(pair.first);
        }
    }

    private static User userFromCursor(Cursor c) {
        // createUser takes id, name, avatar_code (index 3) and tagline (index 16); the remaining
        // fields are set one by one below.
        User user = UserFactory.createUser(c.getLong(0), c.getString(1), c.getString(3), c.getString(16));
        user.setEmail(c.getString(2));
        user.setGender(c.getString(4));
        user.setFacebookId(c.getString(5));
        user.setVkId(c.getString(6));
        // Flags are stored as INTEGER 0 or 1; any non-zero value reads as true.
        user.setOef(c.getInt(7) != 0);
        user.setQuestionContributor(c.getInt(8) != 0);
        user.setBoardGamePlayer(c.getInt(9) != 0);
        user.setApnTokenDeprecated(c.getString(10));
        user.setApnTokenUploaded(c.getInt(11) != 0);
        user.setFulmium(c.getInt(12) != 0);
        user.setShowGift(c.getInt(13) != 0);
        user.setTvToken(c.getString(14));
        user.setRealName(c.getString(15));
        user.setSpecial(c.getString(17));
        // The coin columns stay NULL until coins are saved for this user, and in that case
        // setCoins is never called.
        if (!c.isNull(18)) {
            user.setCoins(c.getLong(18), c.getLong(19), c.getLong(20));
        }
        user.setUnsyncedCoins(c.getLong(21));
        return user;
    }

    /**
     * Inserts or updates the user. The unsynced-coins cache and the latest-message mark are kept;
     * the coin columns are written only when the user has coins.
     */
    public void saveUser(User user) {
        ContentValues v = new ContentValues();
        v.put("name", user.getName());
        v.put("email", user.getEmail());
        v.put("avatar_code", user.getAvatarCode());
        v.put("gender", user.getGender());
        v.put("facebook_id", user.getFacebookId());
        v.put("vk_id", user.getVkId());
        // Comparing through Boolean.TRUE stores false when isFeo returns null.
        v.put("feo", Boolean.TRUE.equals(user.isFeo()));
        v.put("qc", user.isQuestionContributor());
        v.put("board_game_player", user.isBoardGamePlayer());
        v.put("apn_token", user.getApnTokenDeprecated());
        v.put("apn_token_uploaded", user.isApnTokenUploaded());
        v.put("fulmium", user.isFulmium());
        v.put("show_gift", user.showGift());
        v.put("tv_token", user.getTvToken());
        v.put("real_name", user.getRealName());
        v.put("tagline", user.getTagLine());
        v.put("special", user.getSpecial());
        // Without coins the coin columns are left out of the values, so an update keeps the stored
        // coins and an insert leaves them NULL.
        if (user.getCoins() != null) {
            putCoins(v, user.getCoins());
        }
        upsert(TABLE_USERS, v, user.getId());
    }

    private static void putCoins(ContentValues v, QkCoins coins) {
        v.put("n_coins", coins.nCoins);
        v.put("n_coins_to_generate", coins.nCoinsToGenerate);
        v.put("next_coin_generation", coins.nextCoinGenerationTime);
    }

    private void upsert(String table, ContentValues v, long id) {
        Pair<String, SQLiteDatabase> pair = getDatabase("WRITE", this);
        try {
            // The update touches only the columns in v, so unsynced_coins and latest_message keep
            // their values. If no row has the id (a new user with id 7, say), the id is added to
            // the values and the row is inserted.
            if (pair.second.update(table, v, "id=?", new String[]{String.valueOf(id)}) == 0) {
                v.put("id", id);
                pair.second.insert(table, null, v);
            }
        } finally {
            closeDatabase(pair.first);
        }
    }

    /**
     * A user with no row is not created; the update changes nothing.
     */
    private void updateUser(long userId, ContentValues v) {
        Pair<String, SQLiteDatabase> pair = getDatabase("WRITE", this);
        try {
            pair.second.update(TABLE_USERS, v, "id=?", new String[]{String.valueOf(userId)});
        } finally {
            closeDatabase(pair.first);
        }
    }

    public void setUserCoins(long userId, QkCoins coins) {
        // A null coin set is ignored, so the stored coins stay as they are.
        if (coins == null) {
            return;
        }
        ContentValues v = new ContentValues();
        putCoins(v, coins);
        updateUser(userId, v);
    }

    public QkCoins getUserCoins(long userId) {
        User user = getUser(userId);
        // Null when the user has no row or no coins stored.
        return user != null ? user.getCoins() : null;
    }

    /**
     * Coins spent in games but not yet synced: the sum over the user's games.
     */
    public long getUserCoinsUnsynced(long userId) {
        // Computed fresh from the game rows, unlike the unsynced_coins column, which holds a
        // cached copy.
        return gamesTable.getGameCoinsUnsynced(userId, this);
    }

    /**
     * Sets the user's cached unsynced-coin balance, which getUser hands out.
     */
    public void setUserCoinsUnsynced(long userId, long coins) {
        ContentValues v = new ContentValues();
        v.put("unsynced_coins", coins);
        updateUser(userId, v);
    }

    public void updateUnsyncedCoinsCache(long userId) {
        // Recomputes the total from the games and writes it into the cached column.
        setUserCoinsUnsynced(userId, getUserCoinsUnsynced(userId));
    }

    /**
     * Publishes the logged-in user and language through LoginDataProvider's current_user row, for
     * the companion app.
     */
    public void saveCurrentUser(long userId, QkLanguage language, Context context) {
        ContentValues v = new ContentValues();
        v.put(LoginDataProvider.KEY_ID, userId);
        // A null language stores a null locale.
        v.put(LoginDataProvider.KEY_LOCALE, language != null ? QkLanguage.serialize(language) : null);
        // The authority comes from this app's own package name plus ".provider", so the row goes
        // to this package's provider.
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".provider/current_user");
        try {
            // Only android.database.SQLException is caught here.
            context.getContentResolver().insert(uri, v);
        } catch (SQLException ignore) {
            // the provider refused the row; the companion app then sees no current user
        }
    }

    //endregion

    //region friends and blocked users

    private void addRelation(String table, String otherColumn, User user, User other) {
        // The other user's name, avatar and tagline are copied into the row, so getFriends can
        // list people without a qk_users row for them; adding the pair again replaces the copy.
        ContentValues v = new ContentValues();
        v.put("user_id", user.getId());
        v.put(otherColumn, other.getId());
        v.put("name", other.getName());
        v.put("avatar_code", other.getAvatarCode());
        v.put("tagline", other.getTagLine());
        Pair<String, SQLiteDatabase> pair = getDatabase("WRITE", this);
        try {
            pair.second.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            closeDatabase(pair.first);
        }
    }

    /**
     * A null where clause deletes every row of the table, which clearSettings relies on.
     */
    private void delete(String table, String where, String... args) {
        Pair<String, SQLiteDatabase> pair = getDatabase("WRITE", this);
        try {
            pair.second.delete(table, where, args);
        } finally {
            closeDatabase(pair.first);
        }
    }

    public void addFriend(User user, User friend) {
        addRelation(TABLE_FRIENDS, "friend_id", user, friend);
    }

    public void removeFriend(long userId, long friendId) {
        delete(TABLE_FRIENDS, "user_id=? AND friend_id=?", String.valueOf(userId), String.valueOf(friendId));
    }

    public void removeAllFriends(long userId) {
        delete(TABLE_FRIENDS, "user_id=?", String.valueOf(userId));
    }

    public boolean isFriend(long userId, long friendId) {
        Pair<String, SQLiteDatabase> pair = getDatabase("READ", this);
        Cursor c = pair.second.query(TABLE_FRIENDS, new String[]{"friend_id"}, "user_id=? AND friend_id=?",
                new String[]{String.valueOf(userId), String.valueOf(friendId)}, null, null, null);
        try {
            // True only if the pair has a row.
            return c.moveToFirst();
        } finally {
            c.close();
            closeDatabase(pair.first);
        }
    }

    /**
     * The user's friends sorted by name; empty when there are none.
     */
    public ArrayList<User> getFriends(long userId) {
        ArrayList<User> friends = new ArrayList<>();
        Pair<String, SQLiteDatabase> pair = getDatabase("READ", this);
        Cursor c = pair.second.query(TABLE_FRIENDS, new String[]{"friend_id", "name", "avatar_code", "tagline"},
                "user_id=?", new String[]{String.valueOf(userId)}, null, null, "name COLLATE NOCASE");
        try {
            while (c.moveToNext()) {
                // These users carry only the four copied fields.
                friends.add(UserFactory.createUser(c.getLong(0), c.getString(1), c.getString(2), c.getString(3)));
            }
        } finally {
            c.close();
            closeDatabase(pair.first);
        }
        return friends;
    }

    public void addBlockedUser(User user, User blocked) {
        addRelation(TABLE_BLOCKED, "blocked_id", user, blocked);
    }

    public void removeAllBlockedUsers(long userId) {
        delete(TABLE_BLOCKED, "user_id=?", String.valueOf(userId));
    }

    //endregion

    //region games and questions

    public void saveGame(QkGame game) {
        gamesTable.save(this, game, game.getId());
    }

    public QkGame saveGame(QkGameAttributes attributes) {
        return gamesTable.saveGame(attributes, this);
    }

    public ArrayList<Game> saveGames(ArrayList<QkGameAttributes> attributes) {
        // Copies the result into a list typed by the Game interface.
        return new ArrayList<Game>(gamesTable.saveGames(attributes, this));
    }

    /**
     * The user's games that are not cleared, without questions.
     */
    public List<Game> getGames(User user) {
        return gamesTable.getGamesForUser(user, this);
    }

    public QkGame getGame(long gameId, long userId) {
        return gamesTable.getGame(gameId, false, this);
    }

    public Game getGameWithQuestions(long gameId, long userId) {
        return gamesTable.getGameWithQuestions(gameId, this);
    }

    public boolean isGameExisting(long gameId) {
        return gamesTable.getGame(gameId, false, this) != null;
    }

    /**
     * A running or invited game between the user and this opponent, or null.
     */
    public Game getActiveGameBetween(User user, long opponentId) {
        // Takes the first non-cleared game with this opponent that is active or pending, and scans
        // the list in the order getGames returns it.
        for (Game game : getGames(user)) {
            if (game.getOpponent().getId() == opponentId && game.isActiveOrPendingGame()) {
                return game;
            }
        }
        return null;
    }

    public int getNofActiveGames(User user) {
        int n = 0;
        for (Game game : getGames(user)) {
            if (game.isActiveOrPendingGame()) {
                n++;
            }
        }
        return n;
    }

    public void removeGame(QkGame game) {
        // The game's questions are removed first, then the game row itself.
        questionsTable.deleteQuestionsWithGameIds(this, String.valueOf(game.getId()));
        gamesTable.delete(this, game.getId());
    }

    public void setGameAsCleared(QkGame game) {
        gamesTable.setGameAsCleared(game, this);
    }

    /**
     * Deletes the stored games, and their questions, whose ids the server no longer lists.
     */
    public void deleteGamesNotIn(ArrayList<Long> gameIds) {
        gamesTable.deleteGamesAndQuestionsNotInArray(this, gameIds, questionsTable);
    }

    /**
     * Stores the game's questions and remembers their category names for getLegacyCategoryName.
     */
    public void saveQuestions(ArrayList<QkQuestion> questions, long gameId) {
        // Questions go through their helper first; the category cache is written afterwards under
        // a handle of its own.
        questionsTable.saveQuestions(this, questions, gameId);
        Pair<String, SQLiteDatabase> pair = getDatabase("WRITE", this);
        try {
            for (QkQuestion q : questions) {
                // Questions without a category name leave any earlier name in place; otherwise
                // CONFLICT_REPLACE keeps the latest name for each id.
                if (q.getCategoryName() != null) {
                    ContentValues v = new ContentValues();
                    v.put("id", q.getCategoryId());
                    v.put("name", q.getCategoryName());
                    pair.second.insertWithOnConflict(TABLE_CATEGORIES, null, v, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        } finally {
            closeDatabase(pair.first);
        }
    }

    public QkQuestion getQuestion(long questionId, int type) {
        return questionsTable.getQuestion(this, questionId, type);
    }

    /**
     * The name last sent by the server for this category id; "" when none is known.
     */
    public String getLegacyCategoryName(long categoryId) {
        Pair<String, SQLiteDatabase> pair = getDatabase("READ", this);
        Cursor c = pair.second.query(TABLE_CATEGORIES, new String[]{"name"}, "id=?",
                new String[]{String.valueOf(categoryId)}, null, null, null);
        try {
            // Gives "" both when the id has no row and when its stored name is NULL.
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        } finally {
            c.close();
            closeDatabase(pair.first);
        }
    }

    //endregion

    //region messages

    /**
     * Stores a message from the server once. True when it was new, unread and written by someone
     * other than the logged-in user, i.e. when it makes the game's chat unread.
     */
    public boolean saveMessage(QkMessage message) {
        Pair<String, SQLiteDatabase> pair = getDatabase("WRITE", this);
        SQLiteDatabase db = pair.second;
        try {
            Cursor c = db.query(TABLE_MESSAGES, new String[]{"id"}, "id=?", new String[]{message.getId()},
                    null, null, null);
            // A message already stored returns false and is not rewritten, even if it is unread.
            boolean exists = c.moveToFirst();
            // The cursor is closed before the insert on the same connection.
            c.close();
            if (exists) {
                return false;
            }
            ContentValues v = new ContentValues();
            v.put("id", message.getId());
            v.put("text", message.getMessage());
            v.put("to_id", message.getToId());
            v.put("from_id", message.getFromId());
            v.put("created_at", message.getSentDate());
            v.put("is_read", message.isRead());
            v.put("ruby_id", message.getRubyId());
            db.insert(TABLE_MESSAGES, null, v);
        } finally {
            closeDatabase(pair.first);
        }
        // Settings are read only after the write handle is released. Without a settings row the
        // current user id is taken as 0.
        QkSettingsHelper settings = getSettings();
        long currentUserId = settings != null ? settings.getCurrentUserID() : 0;
        // For example, an unread message from user 5 while user 9 is logged in returns true; the
        // same message sent by user 9 returns false.
        return !message.isRead() && message.getFromId() != currentUserId;
    }

    /**
     * Matches either direction of the conversation; betweenArgs orders its values (u, o, o, u) to
     * fill these four placeholders.
     */
    private static final String BETWEEN = "((from_id=? AND to_id=?) OR (from_id=? AND to_id=?))";

    private static String[] betweenArgs(long userId, long opponentId) {
        String u = String.valueOf(userId);
        String o = String.valueOf(opponentId);
        return new String[]{u, o, o, u};
    }

    /**
     * The messages between the two players, oldest first.
     */
    public ArrayList<QkMessage> getMessages(long userId, long opponentId) {
        ArrayList<QkMessage> messages = new ArrayList<>();
        Pair<String, SQLiteDatabase> pair = getDatabase("READ", this);
        Cursor c = pair.second.query(TABLE_MESSAGES,
                new String[]{"id", "text", "to_id", "from_id", "created_at", "is_read", "ruby_id"},
                BETWEEN, betweenArgs(userId, opponentId), null, null, "created_at, rowid");
        try {
            while (c.moveToNext()) {
                QkMessage m = new QkMessage(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3), c.getString(4));
                m.setRead(c.getInt(5) != 0);
                m.setRubyId(c.getLong(6));
                messages.add(m);
            }
        } finally {
            c.close();
            closeDatabase(pair.first);
        }
        return messages;
    }

    public void removeAllMessages(long userId, long opponentId) {
        // Removes the messages in both directions between the two players.
        delete(TABLE_MESSAGES, BETWEEN, betweenArgs(userId, opponentId));
    }

    /**
     * Marks the chat between the players as read, in the messages and in their games.
     */
    public void updateUnreadMessages(long userId, long opponentId) {
        ContentValues v = new ContentValues();
        v.put("is_read", 1);
        Pair<String, SQLiteDatabase> pair = getDatabase("WRITE", this);
        try {
            pair.second.update(TABLE_MESSAGES, v, BETWEEN, betweenArgs(userId, opponentId));
        } finally {
            closeDatabase(pair.first);
        }
        // The games are updated only after the message handle is released.
        gamesTable.sethaveReadMessages(userId, opponentId, this);
    }

    private String newestMessageDate(long userId) {
        Pair<String, SQLiteDatabase> pair = getDatabase("READ", this);
        String u = String.valueOf(userId);
        // An aggregate query always returns one row. With no messages MAX gives NULL, so
        // moveToFirst succeeds and the method returns null.
        Cursor c = pair.second.query(TABLE_MESSAGES, new String[]{"MAX(created_at)"}, "from_id=? OR to_id=?",
                new String[]{u, u}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
            closeDatabase(pair.first);
        }
    }

    /**
     * The sent date of the user's newest stored message, or the date marked by
     * updateLatestMessage when the messages were removed since; null when neither exists.
     */
    public String getLatestMessage(long userId) {
        // Prefers the newest stored message and falls back to the date saved in the user row.
        String newest = newestMessageDate(userId);
        if (newest != null) {
            return newest;
        }
        Pair<String, SQLiteDatabase> pair = getDatabase("READ", this);
        Cursor c = pair.second.query(TABLE_USERS, new String[]{"latest_message"}, "id=?",
                new String[]{String.valueOf(userId)}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
            closeDatabase(pair.first);
        }
    }

    /**
     * Marks the sent date of the user's newest message, so it is still known after the messages
     * are removed.
     */
    public void updateLatestMessage(long userId) {
        String newest = newestMessageDate(userId);
        // With no messages, nothing is written, so an earlier mark survives.
        if (newest != null) {
            ContentValues v = new ContentValues();
            v.put("latest_message", newest);
            updateUser(userId, v);
        }
    }

    //endregion

    //region settings

    /**
     * The single settings row, or null before the first login.
     */
    public QkSettingsHelper getSettings() {
        // The settings live in the one row whose id is SETTINGS_ID.
        return settingsTable.getFirstRowWithQuery(this, "id=?",
                new String[]{String.valueOf(QkSettingsHelper.SETTINGS_ID)});
    }

    public void saveSettings(QkSettingsHelper settings) {
        // The helper updates the row with this id, or inserts it when absent.
        settingsTable.save(this, settings, settings.getId());
    }

    public void clearSettings() {
        // A null where clause removes the whole settings table's rows, so getSettings returns null
        // until settings are saved again.
        delete(settingsTable.getTableName(), null);
    }

    //endregion
}
