/*
 * Stores quiz games in a local SQLite table and reconciles them with game data arriving from a
 * server. Reads turn a cursor row into QkDbGameAttributes and then into a QkGame through
 * gameFromAttrs, optionally with questions loaded by the question table helper. Server data goes
 * through saveGames or saveGame: stored rows are loaded, mergeGame combines server values with
 * local progress not yet synced, isDifferent decides whether a write is needed, and the merged
 * attributes are inserted or updated inside a transaction. Each database method gets a handle from
 * DatabaseHandler and releases it with closeDatabase using the key returned beside it. The
 * add...Column methods bring tables created earlier up to the column set that getCreateTableString
 * gives new tables.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.brisatra.quizkampen.connection.common.QkDbGameAttributes;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkGameAttributes;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.UserFactory;

/**
 * The base helper drives its generic queries, such as getFirstRowWithQuery and getRowsWithQuery,
 * through the overridden getRowObject, getCreateTableString and ContentValues builders below.
 */
public class QkGameTableHelper extends AbstractTableHelper<QkGame> {
    /**
     * Used only by getGameWithQuestions, which loads a game's questions before reading the game
     * row.
     */
    private QkQuestionTableHelper questionsTable;

    /**
     * Passed to the base constructor and also used directly by the delete and coin queries, which
     * call TABLE_GAMES instead of getTableName().
     */
    private static final String TABLE_GAMES = "qk_games";
    /**
     * Column names; every read, write, merge and migration below refers to columns only through
     * these constants, so a rename here must be matched by a migration for tables that already
     * exist.
     */
    private final String KEY_CATEGORY_CHOICES = "categoryChoices";
    private final String KEY_GAME_STATE = "game_state";
    private final String KEY_N_CATEGORY_ALT = "nCategoryAlt";
    private final String KEY_N_QUESTIONS_PER_ROUND = "n_questions_per_round";
    private final String KEY_N_ROUNDS = "nRounds";
    private final String KEY_OPPONENT_ANSWERS = "opponent_answers";
    private final String KEY_OPPONENT_NAME = "opponent_name";
    private final String KEY_MY_ANSWERS = "my_answers";
    private final String KEY_UPDATED_AT = "updated_at";
    private final String KEY_IS_RANDOM_GAME = "is_random_game";
    private final String KEY_GAME_ELAPSED_HOURS = "elapsed_hours";
    private final String KEY_IS_MY_TURN = "is_my_turn";
    /**
     * A true value marks a row with local changes not yet sent; getGame can filter on it,
     * mergeGame keeps the stored value, and isDifferent treats any such row as changed.
     */
    private final String KEY_NEEDS_SYNCING = "needs_syncing";
    private final String KEY_USER_ID = "user_id";
    private final String KEY_OPPONENT_ID = "opponent_id";
    private final String KEY_OPPONENT_AVATAR = "opponent_avatar";
    private final String KEY_MY_POINTS = "my_points";
    private final String KEY_HAVE_UNREAD_MESSAGES = "have_unread_messages";
    /**
     * Soft-delete flag set by setGameAsCleared; getGamesForUser hides these rows and saveGames
     * neither rewrites nor returns them.
     */
    private final String KEY_IS_CLEARED = "is_cleared";
    private final String KEY_YOU_GAVE_UP = "you_gave_up";
    private final String KEY_HAVE_SEEN_RESULT = "have_seen_result";
    private final String KEY_SHOW_GIFT = "show_gift";
    private final String KEY_GAME_MODE = "mode";
    private final String KEY_MY_LIFELINES = "my_lifelines";
    private final String KEY_OPPONENT_LIFELINES = "opponent_lifelines";
    /**
     * Per-game coin count that getGameCoinsUnsynced sums over a user's games and
     * setGameCoinsUnsynced overwrites.
     */
    private final String KEY_UNSYNCED_COINS = "unsynced_coins";
    private final String KEY_MY_FREE_LIFELINES = "my_free_lifelines";
    private final String KEY_OPPONENT_FREE_LIFELINES = "opponent_free_lifelines";
    private final String KEY_MY_QUESTION_TYPES = "question_types";
    private final String KEY_OPPONENT_QUESTION_TYPES = "opponent_question_types";
    private final String KEY_IS_IMAGE_QUESTION_DISABLED = "is_image_question_disabled";
    private final String KEY_MUTUAL_ID = "mutual_id";
    private final String KEY_MUTUAL_NAME = "mutual_name";
    private final String KEY_MUTUAL_AVATAR = "mutual_avatar";
    private final String KEY_OPPONENT_AVATAR_URL = "opponent_avatar_url";
    private final String KEY_CARD_IMAGE_URL = "card_image_url";
    private final String KEY_SPECIAL = "special";

    /**
     * The game table name is fixed; only the question helper is supplied by the caller.
     */
    public QkGameTableHelper(QkQuestionTableHelper questionsTable) {
        super(TABLE_GAMES);
        this.questionsTable = questionsTable;
    }

    /**
     * Looks up one row by id; with onlyNeedSyncing the row must also have needs_syncing equal to
     * 1, so in that mode a game with nothing left to sync does not match.
     */
    public QkGame getGame(long gameId, boolean onlyNeedSyncing, SQLiteOpenHelper helper) {
        String query = "id=?";
        String[] args = new String[] { String.valueOf(gameId) };
        if (onlyNeedSyncing) {
            query += " AND "+ KEY_NEEDS_SYNCING+"=1";
        }

        return getFirstRowWithQuery(helper, query, args);
    }

    @Override
    protected QkGame getRowObject(Cursor c) {
        // Rows read through the base helper's generic queries carry no questions.
        return getRowObject(c, null);
    }

    /**
     * Maps a full table row into QkDbGameAttributes and builds the game from it. getColumnIndex
     * returns -1 for a column absent from the cursor, so the cursor must come from a query that
     * selects all columns, as getGameWithQuestions does with a null column list.
     */
    protected QkGame getRowObject(Cursor c, List<QkQuestion> questions) {
        long id = c.getLong(c.getColumnIndex("id"));
        String categoryChoices = c.getString(c.getColumnIndex(KEY_CATEGORY_CHOICES));
        int gameState = c.getInt(c.getColumnIndex(KEY_GAME_STATE));
        int nCategoryAlt = c.getInt(c.getColumnIndex(KEY_N_CATEGORY_ALT));
        int nQuestionsPerRound = c.getInt(c.getColumnIndex(KEY_N_QUESTIONS_PER_ROUND));
        int nRounds = c.getInt(c.getColumnIndex(KEY_N_ROUNDS));
        String myanswers = c.getString(c.getColumnIndex(KEY_MY_ANSWERS));
        String opponentanswers = c.getString(c.getColumnIndex(KEY_OPPONENT_ANSWERS));
        String opponentName = c.getString(c.getColumnIndex(KEY_OPPONENT_NAME));

        // is_random_game keeps three states: NULL gives a null Boolean, 0 gives false and any
        // positive value gives true, which matches getContentValuesUpdate leaving the column out
        // when isRandom is null.
        int isRandomIndex = c.getColumnIndex(KEY_IS_RANDOM_GAME);
        Boolean isRandomGame = null;
        if (!c.isNull(isRandomIndex)) {
            isRandomGame = c.getInt(isRandomIndex) > 0 ? true : false;
        }

        boolean isMyTurn = c.getInt(c.getColumnIndex(KEY_IS_MY_TURN)) > 0 ? true : false;
        int elapsedHours = c.getInt(c.getColumnIndex(KEY_GAME_ELAPSED_HOURS));
        long userId = c.getLong(c.getColumnIndex(KEY_USER_ID));
        long opponentId = c.getLong(c.getColumnIndex(KEY_OPPONENT_ID));
        String opponentAvatarCode = c.getString(c.getColumnIndex(KEY_OPPONENT_AVATAR));
        boolean needsSyncing = c.getInt(c.getColumnIndex(KEY_NEEDS_SYNCING)) > 0 ? true : false;
        int myPoints = c.getInt(c.getColumnIndex(KEY_MY_POINTS));
        boolean haveUnreadMessages = c.getInt(c.getColumnIndex(KEY_HAVE_UNREAD_MESSAGES)) > 0 ? true : false;
        // you_gave_up is also three-state; a NULL column stays null instead of becoming false.
        int gaveUpIndex = c.getColumnIndex(KEY_YOU_GAVE_UP);
        Boolean youGaveUp = null;
        if (!c.isNull(gaveUpIndex)) {
            youGaveUp = c.getInt(gaveUpIndex) > 0 ? true : false;
        }
        boolean haveSeenFinalResult = c.getInt(c.getColumnIndex(KEY_HAVE_SEEN_RESULT)) > 0 ? true : false;
        boolean isDeleted = c.getInt(c.getColumnIndex(KEY_IS_CLEARED)) > 0 ? true : false;
        // Unlike the two fields above, a NULL show_gift falls back to false; addShowGiftColumn
        // gives no default, so rows from before that migration hold NULL here.
        int showGiftIndex = c.getColumnIndex(KEY_SHOW_GIFT);
        Boolean showGift = false;
        if (!c.isNull(showGiftIndex)) {
            showGift = c.getInt(showGiftIndex) > 0 ? true : false;
        }
        
        int mode = c.getInt(c.getColumnIndex(KEY_GAME_MODE));
        String myLifelines = c.getString(c.getColumnIndex(KEY_MY_LIFELINES));
        String opponentLifelines = c.getString(c.getColumnIndex(KEY_OPPONENT_LIFELINES));
        long unsyncedCoins = c.getLong(c.getColumnIndex(KEY_UNSYNCED_COINS));
        String myFreeLifelines = c.getString(c.getColumnIndex(KEY_MY_FREE_LIFELINES));
        String opponentFreeLifelines = c.getString(c.getColumnIndex(KEY_OPPONENT_FREE_LIFELINES));
        String myQuestionTypes = c.getString(c.getColumnIndex(KEY_MY_QUESTION_TYPES));
        String opponentQuestionTypes = c.getString(c.getColumnIndex(KEY_OPPONENT_QUESTION_TYPES));
        boolean isImageQuestionDisabled = c.getInt(c.getColumnIndex(KEY_IS_IMAGE_QUESTION_DISABLED)) > 0 ? true : false;
        long mutualId = c.getLong(c.getColumnIndex(KEY_MUTUAL_ID));
        String mutualName = c.getString(c.getColumnIndex(KEY_MUTUAL_NAME));
        String mutualAvatarCode = c.getString(c.getColumnIndex(KEY_MUTUAL_AVATAR));
        String opponentAvatarURL = c.getString(c.getColumnIndex(KEY_OPPONENT_AVATAR_URL));
        String cardImageURL = c.getString(c.getColumnIndex(KEY_CARD_IMAGE_URL));
        String special = c.getString(c.getColumnIndex(KEY_SPECIAL));

        // Argument order must follow the long QkDbGameAttributes constructor exactly; swapping two
        // values of the same type, such as two strings, still compiles but fills the wrong fields.
        QkDbGameAttributes ga = new QkDbGameAttributes(id, categoryChoices, gameState, nCategoryAlt, nQuestionsPerRound,
                nRounds, myanswers, opponentanswers, opponentName, isRandomGame, isMyTurn, elapsedHours, userId,
                opponentId, needsSyncing, opponentAvatarCode, myPoints, haveUnreadMessages, youGaveUp,
                haveSeenFinalResult, isDeleted, showGift, mode, myLifelines, opponentLifelines, unsyncedCoins,
                myFreeLifelines, opponentFreeLifelines, myQuestionTypes, opponentQuestionTypes, isImageQuestionDisabled,
                mutualId, mutualName, mutualAvatarCode, opponentAvatarURL, cardImageURL, special);

        return gameFromAttrs(ga, questions);
    }

    @Override
    protected String getCreateTableString() {
        // New tables get every column at once, so the add...Column migrations are needed only for
        // tables created before those columns existed. The column order here differs from the
        // declarations above, which is harmless because every access goes by column name.
        String CREATE_GAME_TABLE = "CREATE TABLE " + getTableName() + "("
                + "id INTEGER PRIMARY KEY," + KEY_CATEGORY_CHOICES + " TEXT,"
                + KEY_GAME_STATE + " INTEGER,"
                + KEY_N_CATEGORY_ALT + " INTEGER,"
                + KEY_N_QUESTIONS_PER_ROUND + " INTEGER,"
                + KEY_N_ROUNDS + " INTEGER,"
                + KEY_OPPONENT_ANSWERS + " TEXT,"
                + KEY_OPPONENT_NAME + " TEXT,"
                + KEY_OPPONENT_AVATAR + " TEXT,"
                + KEY_MY_ANSWERS + " TEXT,"
                + KEY_UPDATED_AT + " DATETIME,"
                + KEY_IS_RANDOM_GAME + " BOOLEAN,"
                + KEY_GAME_ELAPSED_HOURS + " INTEGER,"
                + KEY_IS_MY_TURN + " BOOLEAN,"
                + KEY_NEEDS_SYNCING + " BOOLEAN,"
                + KEY_HAVE_UNREAD_MESSAGES + " BOOLEAN,"
                + KEY_USER_ID + " INTEGER,"
                + KEY_OPPONENT_ID + " INTEGER,"
                + KEY_MY_POINTS + " INTEGER,"
                + KEY_IS_CLEARED + " BOOLEAN,"
                + KEY_YOU_GAVE_UP + " BOOLEAN,"
                + KEY_HAVE_SEEN_RESULT + " BOOLEAN,"
                + KEY_MY_QUESTION_TYPES + " TEXT,"
                + KEY_SHOW_GIFT + " BOOLEAN,"
                + KEY_GAME_MODE + " INTEGER,"
                + KEY_MY_LIFELINES + " TEXT,"
                + KEY_OPPONENT_LIFELINES + " TEXT,"
                + KEY_UNSYNCED_COINS + " INTEGER DEFAULT 0,"
                + KEY_MY_FREE_LIFELINES + " TEXT, "
                + KEY_OPPONENT_FREE_LIFELINES +" TEXT,"
                + KEY_OPPONENT_QUESTION_TYPES + " TEXT,"
                + KEY_IS_IMAGE_QUESTION_DISABLED + " INTEGER DEFAULT 0,"
                + KEY_MUTUAL_ID + " INTEGER,"
                + KEY_MUTUAL_NAME + " TEXT,"
                + KEY_MUTUAL_AVATAR + " TEXT,"
                + KEY_OPPONENT_AVATAR_URL + " TEXT,"
                + KEY_CARD_IMAGE_URL + " TEXT,"
                + KEY_SPECIAL + " TEXT)";
        return CREATE_GAME_TABLE;
    }

    /**
     * Converts the game back to its stored text formats through the ...OnServerFormat getters, the
     * same formats gameFromAttrs parses through QkGaeJsonHelper. id and user_id are left out so an
     * update never moves a row to another id or user; getContentValuesInsert adds them.
     */
    @Override
    protected ContentValues getContentValuesUpdate(QkGame game) {
        ContentValues values = new ContentValues();
        values.put(KEY_CATEGORY_CHOICES, game.getCategoryChoicesOnServerFormat());
        values.put(KEY_GAME_STATE, game.getGameStateOnServerFormat());
        values.put(KEY_N_CATEGORY_ALT, game.getnCategoryAlt());
        values.put(KEY_N_QUESTIONS_PER_ROUND, game.getnQuestionsPerRound());
        values.put(KEY_N_ROUNDS, game.getnRounds());
        values.put(KEY_MY_ANSWERS, game.getMyanswersOnServerFormat());
        values.put(KEY_OPPONENT_ANSWERS, game.getOpponentanswersOnServerFormat());
        values.put(KEY_OPPONENT_NAME, game.getOpponent().getName());
        values.put(KEY_OPPONENT_ID, game.getOpponent().getId());

        // A null isRandom leaves the column out, so an update keeps the stored value and an insert
        // leaves it NULL, which getRowObject reads back as null.
        if (game.isRandom() != null)
            values.put(KEY_IS_RANDOM_GAME, game.isRandom());

        values.put(KEY_IS_MY_TURN, game.isMyTurn());
        values.put(KEY_GAME_ELAPSED_HOURS, game.getElapsedTime());
        values.put(KEY_NEEDS_SYNCING, game.isNeedsSyncing());
        values.put(KEY_MY_POINTS, game.getPoints());
        values.put(KEY_OPPONENT_AVATAR, game.getOpponent().getAvatarCode());
        values.put(KEY_HAVE_UNREAD_MESSAGES, game.isHaveUnreadMessages());
        values.put(KEY_HAVE_SEEN_RESULT, game.isHaveSeenFinalResult());
        // show_gift and special come from the opponent User, mirroring gameFromAttrs, which puts
        // them back onto the opponent it creates.
        values.put(KEY_SHOW_GIFT, game.getOpponent().showGift());
        values.put(KEY_GAME_MODE, game.getMode());
        values.put(KEY_MY_LIFELINES, game.getMyLifelinesOnServerFormat());
        values.put(KEY_OPPONENT_LIFELINES, game.getOpponentLifelines());
        // Stored as a Long to match the INTEGER column and the getLong read in getRowObject.
        values.put(KEY_UNSYNCED_COINS, Long.valueOf(game.getUnsyncedCoins()));
        values.put(KEY_MY_FREE_LIFELINES, game.getMyFreeLifelinesOnServerFormat());
        values.put(KEY_OPPONENT_FREE_LIFELINES, game.getOpponentFreeLifelinesOnServerFormat());
        values.put(KEY_MY_QUESTION_TYPES, game.getMyQuestionTypesOnServerFormat());
        values.put(KEY_OPPONENT_QUESTION_TYPES, game.getOpponentQuestionTypesOnServerFormat());
        values.put(KEY_IS_IMAGE_QUESTION_DISABLED, game.isImageQuestionDisabled());
        // getMutual() is used without a null check, so the game passed in must have a mutual user;
        // gameFromAttrs creates one for every game it builds.
        values.put(KEY_MUTUAL_ID, game.getMutual().getId());
        values.put(KEY_MUTUAL_NAME, game.getMutual().getName());
        values.put(KEY_MUTUAL_AVATAR, game.getMutual().getAvatarCode());
        values.put(KEY_OPPONENT_AVATAR_URL, game.getOpponentAvatarURL());
        values.put(KEY_CARD_IMAGE_URL, game.getCardImageURL());
        values.put(KEY_SPECIAL, game.getOpponent().getSpecial());

        Boolean youGaveUp = game.youGaveUp();

        // Same rule as isRandom: a null value keeps the stored column on update and leaves it NULL
        // on insert.
        if (youGaveUp != null) {
            values.put(KEY_YOU_GAVE_UP, youGaveUp);
        }

        return values;
    }

    /**
     * Adds the soft-delete column with default 0, so existing rows read as not cleared. Nothing
     * checks whether the column exists, so this must run only on a table without it; SQLite
     * rejects a duplicate ADD COLUMN and execSQL then throws.
     */
    public void addIsClearedColumn(SQLiteDatabase db) {
        String ALTER_TBL = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_IS_CLEARED + " DEFAULT 0";
        db.execSQL(ALTER_TBL);
    }

    /**
     * The column is added with no declared type, which SQLite accepts; the same no-existing-column
     * precondition as addIsClearedColumn applies.
     */
    public void addQuestionTypesColumn(SQLiteDatabase db) {
        String ALTER_TBL = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_MY_QUESTION_TYPES;
        db.execSQL(ALTER_TBL);
    }

    /**
     * Also untyped and without a default, so existing rows get a NULL show_gift, which
     * getRowObject maps to false.
     */
    public void addShowGiftColumn(SQLiteDatabase db) {
        String ALTER_TBL = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_SHOW_GIFT;
        db.execSQL(ALTER_TBL);
    }
    
    /**
     * Adds six columns one statement after another, with mode and unsynced_coins defaulting to 0
     * for existing rows; none of the statements checks for an existing column.
     */
    public void addLifelineColumns(SQLiteDatabase db) {
        String ALTER_TBL = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_GAME_MODE + " INTEGER DEFAULT 0";
        db.execSQL(ALTER_TBL);
        ALTER_TBL = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_MY_LIFELINES + " TEXT";
        db.execSQL(ALTER_TBL);
        ALTER_TBL = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_OPPONENT_LIFELINES + " TEXT";
        db.execSQL(ALTER_TBL);
        ALTER_TBL = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_UNSYNCED_COINS + " INTEGER DEFAULT 0";
        db.execSQL(ALTER_TBL);
        ALTER_TBL = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_MY_FREE_LIFELINES + " TEXT";
        db.execSQL(ALTER_TBL);
        ALTER_TBL = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_OPPONENT_FREE_LIFELINES + " TEXT";
        db.execSQL(ALTER_TBL);
    }

    public void addOpponentQuestionTypesColumn(SQLiteDatabase db) {
        // A LIMIT 0 query returns no rows but still reports the table's columns, so getColumnIndex
        // shows whether the column is present; when it is, the method returns without altering
        // anything, so a repeated call changes nothing.
        Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM "+ getTableName() +" LIMIT 0", null);
        if ( alreadyExistCursor.getColumnIndex(KEY_OPPONENT_QUESTION_TYPES) != -1 ) {
            alreadyExistCursor.close();
            return;
        } else {
            alreadyExistCursor.close();
        }
        String ALTER_TBL = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_OPPONENT_QUESTION_TYPES +" TEXT";
        db.execSQL(ALTER_TBL);
    }

    public void addIsImageQuestionDisabledColumn(SQLiteDatabase db) {
        Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM "+ getTableName() +" LIMIT 0", null);
        if ( alreadyExistCursor.getColumnIndex(KEY_IS_IMAGE_QUESTION_DISABLED) != -1 ) {
            alreadyExistCursor.close();
            return;
        } else {
            alreadyExistCursor.close();
        }
        // No DEFAULT is given here, unlike the create statement's DEFAULT 0, so rows that existed
        // before this migration hold NULL in the new column.
        String ALTER_TBL = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_IS_IMAGE_QUESTION_DISABLED +" INTEGER";
        db.execSQL(ALTER_TBL);
    }

    public void addMutualOpponentColumns(SQLiteDatabase db) {
        Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM "+ getTableName() +" LIMIT 0", null);
        // Only mutual_id is probed; when it exists, all three mutual columns are taken as present
        // and none is added.
        if ( alreadyExistCursor.getColumnIndex(KEY_MUTUAL_ID) != -1 ) {
            alreadyExistCursor.close();
            return;
        } else {
            alreadyExistCursor.close();
        }
        String ALTER_TBL = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_MUTUAL_ID +" INTEGER";
        db.execSQL(ALTER_TBL);
        ALTER_TBL = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_MUTUAL_NAME +" TEXT";
        db.execSQL(ALTER_TBL);
        ALTER_TBL = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_MUTUAL_AVATAR +" TEXT";
        db.execSQL(ALTER_TBL);
    }

    public void addCustomGameImagesColumns(SQLiteDatabase db) {
        Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM "+ getTableName() +" LIMIT 0", null);
        // Only opponent_avatar_url is probed; its presence skips adding all three columns.
        if ( alreadyExistCursor.getColumnIndex(KEY_OPPONENT_AVATAR_URL) != -1 ) {
            alreadyExistCursor.close();
            return;
        } else {
            alreadyExistCursor.close();
        }

        String ALTER_TBL = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_OPPONENT_AVATAR_URL +" TEXT";
        db.execSQL(ALTER_TBL);
        ALTER_TBL = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_CARD_IMAGE_URL +" TEXT";
        db.execSQL(ALTER_TBL);
        ALTER_TBL = "ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_SPECIAL +" TEXT";
        db.execSQL(ALTER_TBL);
    }

    /**
     * Returns the user's games that are not cleared; both 0 and NULL in is_cleared count as not
     * cleared. The QkGame rows are copied into a list typed by the Game interface, and a null
     * result from getRowsWithQuery yields an empty list, not null.
     */
    public ArrayList<Game> getGamesForUser(User user, SQLiteOpenHelper helper) {
        String query = KEY_USER_ID + "=? AND (" + KEY_IS_CLEARED + "=0 OR " + KEY_IS_CLEARED + " IS NULL)";
        String[] args = new String[]{String.valueOf(user.getId())};
        ArrayList<QkGame> games = getRowsWithQuery(helper, query, args, null);
        ArrayList<Game> ret = new ArrayList<Game>();

        if (games != null) {
            for (QkGame game : games) {
                ret.add(game);
            }
        }
        return ret;
    }

    /**
     * Marks a game cleared instead of deleting it; the row stays so saveGames can still find the
     * id and skip later server copies of that game.
     */
    public void setGameAsCleared(QkGame game, SQLiteOpenHelper helper) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", helper);
        SQLiteDatabase db = pair.second;
        ContentValues values = new ContentValues();
        values.put(KEY_IS_CLEARED, 1);

        db.update(getTableName(), values, "id = ?", new String[]{String.valueOf(game.getId())});
        DatabaseHandler.closeDatabase(pair.first);
    }

    @Override
    protected ContentValues getContentValuesInsert(QkGame game) {
        ContentValues values = getContentValuesUpdate(game);

        // The insert adds the two identity columns that the update values leave out.
        values.put("id", game.getId());
        values.put(KEY_USER_ID, game.getUserId());

        return values;
    }

    /**
     * Questions are fetched first through the question helper, which manages its own database
     * access, and are attached while the game row is built; returns null when no row has this id.
     */
    public QkGame getGameWithQuestions(long gameId, SQLiteOpenHelper helper) {
        List<QkQuestion> questions = this.questionsTable.getQuestions(helper, gameId);

        String query = "id=?";
        String[] args = new String[] { String.valueOf(gameId) };
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("READ", helper);
        SQLiteDatabase db = pair.second;

        // A null column list selects every column, which getRowObject needs.
        Cursor c = db.query(getTableName(), null, query, args, null, null, null, null);
        QkGame row = null;

        if (c.moveToFirst()) {
            row = getRowObject(c, questions);
        }

        c.close();
        DatabaseHandler.closeDatabase(pair.first);
        return row;
    }

    /**
     * oldIds must be a comma-separated list of numeric ids, as built by
     * deleteGamesAndQuestionsNotInArray, because it is placed directly into the IN clause; an
     * empty string opens no database and deletes nothing.
     */
    private void deleteGamesInArray(SQLiteOpenHelper helper, String oldIds) {
        if (oldIds.length() > 0) {
            Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", helper);
            SQLiteDatabase db = pair.second;
            String query = " id in (" + oldIds + ")";
            db.delete(TABLE_GAMES, query, null);
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    /**
     * Sets have_unread_messages to 0 on games stored for this user against this opponent; only
     * that one pairing is matched, while sethaveReadMessages covers both pairings.
     */
    public void setUnreadMessagesOnAllMessages(long userId, long opponentId, SQLiteOpenHelper helper) {


        String[] selectionArgs = {String.valueOf(opponentId), String.valueOf(userId)};
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", helper);
        SQLiteDatabase db = pair.second;

        ContentValues cv = new ContentValues();
        cv.put(KEY_HAVE_UNREAD_MESSAGES, 0);
        String selection = KEY_OPPONENT_ID + "=? AND " + KEY_USER_ID + "=?";
        db.update(getTableName(), cv, selection, selectionArgs);


        DatabaseHandler.closeDatabase(pair.first);
    }

    // delete all games and questions not submitted by server
    public void deleteGamesAndQuestionsNotInArray(
            SQLiteOpenHelper helper,
            ArrayList<Long> gameIds,
            QkQuestionTableHelper questionsHelper) {

        // A read handle is enough to collect ids; the deletes further down open their own write
        // handles after this one is closed.
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("READ", helper);
        SQLiteDatabase db = pair.second;

        // Joins the server ids with commas; for example [4, 9, 12] yields "4,9,12", giving the
        // condition id NOT in (4,9,12).
        StringBuilder gameIdStringBuilder = new StringBuilder();
        int count = 0;
        for (long gameId : gameIds) {
            if (count != 0) {
                gameIdStringBuilder.append(",");
            }
            gameIdStringBuilder.append(gameId);
            count++;
        }

        // The condition has no user filter, so it selects every stored game, of any user, whose id
        // is missing from the list.
        String query = " id NOT in (" + gameIdStringBuilder.toString() + ")";
        Cursor c = db.query(TABLE_GAMES, new String[] { "id" },
                query, null, null, null, null);

        // Collects the ids to remove in the same comma-separated form that deleteGamesInArray
        // expects.
        StringBuilder idString = new StringBuilder();

        if (c.moveToFirst()) {
            count = 0;
            do {
                if (count != 0) {
                    idString.append(",");
                }
                long gameToDelete = c.getLong(c.getColumnIndex("id"));
                idString.append(gameToDelete);
                count++;
            } while (c.moveToNext());
        }
        c.close();

        DatabaseHandler.closeDatabase(pair.first);
        // delete locally
        String oldIds = idString.toString();
        // Questions are removed before their games, both keyed by the same id string, which is
        // empty when every stored game was in the server list.
        questionsHelper.deleteQuestionsWithGameIds(helper, oldIds);
        deleteGamesInArray(helper, oldIds);
    }

    /**
     * Loads the stored state of every game id in gas with one query, keyed by id; ids without a
     * row are absent from the map, and saveGame treats those as new games. It uses the caller's
     * db, so it runs inside the saveGames transaction.
     */
    private Map<Long, QkDbGameAttributes> getGameDbAttributes(ArrayList<QkGameAttributes> gas,
                                                              SQLiteDatabase db) {
        StringBuilder gameIdStringBuilder = new StringBuilder();
        int count = 0;
        for (QkGameAttributes ga : gas) {
            if (count != 0) {
                gameIdStringBuilder.append(",");
            }
            gameIdStringBuilder.append(ga.id);
            count++;
        }
        String query = " id in (" + gameIdStringBuilder.toString() + ")";
        // A null column list loads every column; getGameAttributesFromCursor then looks columns up
        // by name.
        Cursor c = db.query(getTableName(), null, query, null, null, null, null);
        Map<Long, QkDbGameAttributes> gdbMap = new HashMap<Long, QkDbGameAttributes>();

        if (c.moveToFirst()) {
            do {
                QkDbGameAttributes gdba = getGameAttributesFromCursor(c);
                // The id is the primary key, so each stored game gives exactly one map entry even
                // if gas repeats an id.
                gdbMap.put(new Long(gdba.id), gdba);
            } while (c.moveToNext());
        }

        c.close();

        return gdbMap;
    }

    /**
     * Merges a batch of server games in one transaction, so the writes are committed together or
     * rolled back together. The returned list holds merged games without questions, in the order
     * of gas, leaving out any game the user has cleared.
     */
    public ArrayList<QkGame> saveGames(ArrayList<QkGameAttributes> gas, SQLiteOpenHelper helper) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", helper);
        SQLiteDatabase db = pair.second;
        ArrayList<QkGame> games = new ArrayList<QkGame>();

        try {
            db.beginTransaction();
            Map<Long, QkDbGameAttributes> gdbMap = getGameDbAttributes(gas, db);
            // Unread messages are shared per opponent: if any incoming or stored game against an
            // opponent has unread messages, every incoming game against that opponent is flagged.
            // With two incoming games against opponent 7 and only one flagged, both are saved
            // flagged.
            Map<Long, Boolean> opponentsWithUnreadMessages = new HashMap<Long, Boolean>();

            for (QkGameAttributes ga : gas) {
                if (ga.haveUnreadMessages) {
                    opponentsWithUnreadMessages.put(ga.opponent.getId(), true);
                }
            }

            // Stored rows contribute as well, so a flag already stored for one game against an
            // opponent spreads to that opponent's other incoming games.
            for (QkDbGameAttributes a : gdbMap.values()) {
                if (a.haveUnreadMessages) {
                    opponentsWithUnreadMessages.put(a.opponentId, true);
                }
            }

            for (QkGameAttributes ga : gas) {
                QkDbGameAttributes gDb = gdbMap.get(new Long(ga.id));

                long opponentId = ga.opponent.getId();
                if (opponentsWithUnreadMessages.containsKey(opponentId)) {
                    ga.haveUnreadMessages = true;
                }

                // Cleared games are neither written nor returned, so a game the user cleared stays
                // hidden even while the server still lists it; its unread flag still counted
                // toward the opponent above.
                if (gDb != null && gDb.isDeleted) {
                    continue;
                }

                QkGame g = saveGame(ga, gDb, db);
                games.add(g);
            }

            // Without this call endTransaction rolls back every write of the batch, for example
            // when saveGame throws partway through.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            DatabaseHandler.closeDatabase(pair.first);
        }
        return games;
    }

    /**
     * Reads the subset of stored columns that mergeGame and isDifferent compare against, through
     * the shorter QkDbGameAttributes constructor; name, points, rounds, user and mutual columns
     * are not read.
     */
    private QkDbGameAttributes getGameAttributesFromCursor(Cursor c) {
        long id = c.getLong(c.getColumnIndex("id"));
        boolean needsSyncing = c.getInt(c.getColumnIndex(KEY_NEEDS_SYNCING)) > 0 ? true : false;
        int dbGameState = c.getInt(c.getColumnIndex(KEY_GAME_STATE));
        String oldCategoryChoices = c.getString(c.getColumnIndex(KEY_CATEGORY_CHOICES));
        c.getInt(c.getColumnIndex(KEY_GAME_STATE));
        String oldMyanswers = c.getString(c.getColumnIndex(KEY_MY_ANSWERS));
        String oldOpponentAnswers = c.getString(c.getColumnIndex(KEY_OPPONENT_ANSWERS));

        boolean oldIsMyTurn = c.getInt(c.getColumnIndex(KEY_IS_MY_TURN)) > 0 ? true : false;

        boolean haveUnreadMessages = c.getInt(c.getColumnIndex(KEY_HAVE_UNREAD_MESSAGES)) > 0 ? true : false;
        boolean haveSeenFinalResult = c.getInt(c.getColumnIndex(KEY_HAVE_SEEN_RESULT)) > 0 ? true : false;
        boolean isDeleted = c.getInt(c.getColumnIndex(KEY_IS_CLEARED)) > 0 ? true : false;
        int elapsedMinutes = c.getInt(c.getColumnIndex(KEY_GAME_ELAPSED_HOURS));
        boolean showGift = c.getInt(c.getColumnIndex(KEY_SHOW_GIFT)) > 0 ? true : false;
        int mode = c.getInt(c.getColumnIndex(KEY_GAME_MODE));
        String myLifelines = c.getString(c.getColumnIndex(KEY_MY_LIFELINES));
        String opponentLifelines = c.getString(c.getColumnIndex(KEY_OPPONENT_LIFELINES));
        int unsyncedCoins = c.getInt(c.getColumnIndex(KEY_UNSYNCED_COINS));
        String myFreeLifelines = c.getString(c.getColumnIndex(KEY_MY_FREE_LIFELINES));
        String opponentFreeLifelines = c.getString(c.getColumnIndex(KEY_OPPONENT_FREE_LIFELINES));
        String oldMyQuestionTypes = c.getString(c.getColumnIndex(KEY_MY_QUESTION_TYPES));
        String oldOpponentQuestionTypes = c.getString(c.getColumnIndex(KEY_OPPONENT_QUESTION_TYPES));
        boolean isImageQuestionDisabled = c.getInt(c.getColumnIndex(KEY_IS_IMAGE_QUESTION_DISABLED)) > 0 ? true : false;
        String opponentAvatarURL = c.getString(c.getColumnIndex(KEY_OPPONENT_AVATAR_URL));
        String cardImageURL = c.getString(c.getColumnIndex(KEY_CARD_IMAGE_URL));
        String special = c.getString(c.getColumnIndex(KEY_SPECIAL));

        QkDbGameAttributes gameAttrs = new QkDbGameAttributes(id, needsSyncing, dbGameState, oldCategoryChoices, oldMyanswers, oldOpponentAnswers, oldIsMyTurn,
                haveUnreadMessages, haveSeenFinalResult, isDeleted, elapsedMinutes, showGift, mode, myLifelines, opponentLifelines, unsyncedCoins, myFreeLifelines,
                opponentFreeLifelines, oldMyQuestionTypes, oldOpponentQuestionTypes, isImageQuestionDisabled, opponentAvatarURL, cardImageURL, special);
        // The shorter constructor takes no opponent id, so it is set afterwards; saveGames needs
        // it to spread unread flags across an opponent's games.
        gameAttrs.opponentId = c.getLong(c.getColumnIndex(KEY_OPPONENT_ID));
        return gameAttrs;
    }

    /**
     * Single-id form of getGameDbAttributes; returns null when the id is not stored, which
     * saveGame then treats as an insert.
     */
    private QkDbGameAttributes getGameAttributes(long id, SQLiteDatabase db) {
        Cursor c = db.query(getTableName(), null, "id=?", new String[] { String.valueOf(id) }, null, null, null, null);
        QkDbGameAttributes gameAttrs = null;

        if (c.moveToFirst()) {

            gameAttrs = getGameAttributesFromCursor(c);
        }

        c.close();

        return gameAttrs;
    }

    /**
     * Builds a full row image from merged attributes, including user_id; id is added by saveGame
     * only when inserting.
     */
    private ContentValues contentValuesFromGameAttributes(QkDbGameAttributes g) {
        ContentValues values = new ContentValues();
        values.put(KEY_CATEGORY_CHOICES, g.categoryChoices);
        values.put(KEY_GAME_STATE, g.gameState);
        values.put(KEY_N_CATEGORY_ALT, g.nCategoryAlt);
        values.put(KEY_N_QUESTIONS_PER_ROUND, g.nQuestionsPerRound);
        values.put(KEY_N_ROUNDS, g.nRounds);
        values.put(KEY_MY_ANSWERS, g.myAnswers);
        values.put(KEY_OPPONENT_ANSWERS, g.opponentAnswers);
        values.put(KEY_OPPONENT_NAME, g.opponentName);

        // A null isRandomGame or youGaveUp is left out, so an update keeps whatever the row
        // already holds for it.
        if (g.isRandomGame != null) {
            values.put(KEY_IS_RANDOM_GAME, g.isRandomGame);
        }

        values.put(KEY_IS_MY_TURN, g.isMyTurn);
        values.put(KEY_GAME_ELAPSED_HOURS, g.elapsedHours);
        values.put(KEY_NEEDS_SYNCING, g.needsSyncing);
        values.put(KEY_USER_ID, g.userId);
        values.put(KEY_OPPONENT_ID, g.opponentId);
        values.put(KEY_MY_POINTS, g.myPoints);
        values.put(KEY_HAVE_SEEN_RESULT, g.haveSeenFinalResult);
        values.put(KEY_HAVE_UNREAD_MESSAGES, g.haveUnreadMessages);

        if (g.youGaveUp != null) {
            values.put(KEY_YOU_GAVE_UP, g.youGaveUp);
        }

        values.put(KEY_OPPONENT_AVATAR, g.opponentAvatarCode);
        values.put(KEY_SHOW_GIFT, g.showGift);
        values.put(KEY_GAME_MODE, g.mode);
        values.put(KEY_MY_LIFELINES, g.myLifelines);
        values.put(KEY_OPPONENT_LIFELINES, g.opponentLifelines);
        values.put(KEY_UNSYNCED_COINS, Long.valueOf(g.unsyncedCoins));
        values.put(KEY_MY_FREE_LIFELINES, g.myFreeLifelines);
        values.put(KEY_OPPONENT_FREE_LIFELINES, g.opponentFreeLifelines);
        values.put(KEY_MY_QUESTION_TYPES, g.myQuestionTypes);
        values.put(KEY_OPPONENT_QUESTION_TYPES, g.opponentQuestionTypes);
        values.put(KEY_IS_IMAGE_QUESTION_DISABLED, g.isImageQuestionDisabled);
        values.put(KEY_MUTUAL_ID, g.mutualId);
        values.put(KEY_MUTUAL_NAME, g.mutualName);
        values.put(KEY_MUTUAL_AVATAR, g.mutualAvatarCode);
        values.put(KEY_OPPONENT_AVATAR_URL, g.opponentAvatarURL);
        values.put(KEY_CARD_IMAGE_URL, g.cardImageURL);
        values.put(KEY_SPECIAL, g.special);

        return values;
    }

    /**
     * Starts from the server's values with needs_syncing cleared, then, when a stored row exists,
     * restores local state the server must not overwrite.
     */
    private QkDbGameAttributes mergeGame(QkGameAttributes g, QkDbGameAttributes gDB, SQLiteDatabase db) {
        QkDbGameAttributes mergedAttributes = new QkDbGameAttributes();
        mergedAttributes.id = g.id;
        mergedAttributes.categoryChoices = g.choosenCategories;
        mergedAttributes.gameState = g.gameStatus;
        mergedAttributes.nCategoryAlt = g.nCategoryAlt;
        mergedAttributes.nQuestionsPerRound = g.nQuestionsPerRound;
        mergedAttributes.myAnswers = g.myanswers;
        mergedAttributes.opponentAnswers = g.opponentanswers;
        mergedAttributes.opponentName = g.opponent.getName();
        mergedAttributes.isRandomGame = g.isRandomGame;
        mergedAttributes.isMyTurn = g.isMyTurn;
        mergedAttributes.elapsedHours = g.elapsedHours;
        mergedAttributes.needsSyncing = false;
        mergedAttributes.userId = g.userId;
        mergedAttributes.opponentId = g.opponent.getId();
        mergedAttributes.myPoints = g.myPoints;
        mergedAttributes.showGift = g.showGift;
        mergedAttributes.mode = g.mode;
        mergedAttributes.myLifelines = g.myLifelines;
        mergedAttributes.opponentLifelines = g.opponentLifelines;
        mergedAttributes.unsyncedCoins = g.unsyncedCoins;
        mergedAttributes.myFreeLifelines = g.myFreeLifelines;
        mergedAttributes.opponentFreeLifelines = g.opponentFreeLifelines;
        mergedAttributes.myQuestionTypes = g.myQuestionTypes;
        mergedAttributes.opponentQuestionTypes = g.opponentQuestionTypes;
        mergedAttributes.isImageQuestionDisabled = g.isImageQuestionDisabled;
        // A missing mutual user becomes id 0 with null name and avatar.
        mergedAttributes.mutualId = g.mutual != null ? g.mutual.getId() : 0;
        mergedAttributes.mutualName = g.mutual != null ? g.mutual.getName() : null;
        mergedAttributes.mutualAvatarCode = g.mutual != null ? g.mutual.getAvatarCode() : null;

        // A server value for unread messages is used when present; without one, the stored flag is
        // kept, or false for a new game.
        if (g.haveUnreadMessages != null) {
            mergedAttributes.haveUnreadMessages = g.haveUnreadMessages;
        }
        else {
            mergedAttributes.haveUnreadMessages = gDB != null ? gDB.haveUnreadMessages : Boolean.FALSE;
        }

        mergedAttributes.youGaveUp = g.youGaveUp;
        mergedAttributes.nRounds = g.nRounds;
        mergedAttributes.opponentAvatarCode = g.opponent.getAvatarCode();
        mergedAttributes.opponentAvatarURL = g.opponentAvatarURL;
        mergedAttributes.cardImageURL = g.cardImageURL;
        mergedAttributes.special = g.opponent.getSpecial();

        // an ongoing local state is kept over an invitation state from the server
        if (gDB != null) {
            int dbGameState = gDB.gameState;
            String oldMyanswers = gDB.myAnswers;

            String oldOpponentAnswers = gDB.opponentAnswers;
            String oldCategoryChoices = gDB.categoryChoices;
            String oldMylifelines = gDB.myLifelines;
            String oldMyQuestionTypes = gDB.myQuestionTypes;
            long oldUnsyncedCoins = gDB.unsyncedCoins;
            String oldFreeLifelines = gDB.myFreeLifelines;
            boolean oldIsMyTurn = gDB.isMyTurn;
            boolean needsSyncing = gDB.needsSyncing;
            boolean oldIsImageQuestionDisabled = gDB.isImageQuestionDisabled;

            // Sync state and whether the final result was seen come only from the stored row; the
            // server attributes are not consulted for either.
            mergedAttributes.needsSyncing = needsSyncing;
            mergedAttributes.haveSeenFinalResult = gDB.haveSeenFinalResult;

            if (QkGame.isInvitationState(g.gameStatus) && QkGame.isOngoingState(dbGameState)) {
                mergedAttributes.gameState = dbGameState;
            }

            // Unread messages can only be added here: the result is true when either source is
            // true, so a server false never clears a stored true.
            if (gDB.haveUnreadMessages != null) {
                mergedAttributes.haveUnreadMessages = (mergedAttributes.haveUnreadMessages || gDB.haveUnreadMessages);
            }

            // Local answers count as ahead when the stored my-answers string is longer than the
            // server's while both opponent-answer strings have the same length. For example,
            // stored length 6 against server length 4, with opponent strings both of length 4,
            // keeps the stored answers together with the lifelines, coins, question types and
            // image flag stored with them.
            if (oldMyanswers.length() > g.myanswers.length()
                    && (oldOpponentAnswers.length() - g.opponentanswers.length()) == 0 /*
                                                                                        * do not let the server
                                                                                        * overwrite local answers
                                                                                        * that are not synced yet
                                                                                        */) {
                mergedAttributes.myAnswers = oldMyanswers;
                mergedAttributes.myLifelines = oldMylifelines;
                mergedAttributes.unsyncedCoins = oldUnsyncedCoins;
                mergedAttributes.myFreeLifelines = oldFreeLifelines;
                mergedAttributes.myQuestionTypes = oldMyQuestionTypes;
                mergedAttributes.isImageQuestionDisabled = oldIsImageQuestionDisabled;

                // When the stored row says it is not this player's turn, the merged row is marked
                // for syncing even if the stored row was not.
                if (!oldIsMyTurn) {
                    mergedAttributes.needsSyncing = true;
                }

                // Stored category choices replace the server's only inside this branch, and only
                // when the stored string is longer.
                if (oldCategoryChoices.length() > g.choosenCategories.length()) {
                    mergedAttributes.categoryChoices = oldCategoryChoices;
                }
            }
        } else {
            mergedAttributes.id = g.id;

            // A game first seen already finished is stored with its final result marked as seen.
            if (QkGame.isFinishedState(g.gameStatus)) {
                mergedAttributes.haveSeenFinalResult = true;
            }
        }

        return mergedAttributes;
    }

    /**
     * Builds the opponent and mutual users from the flat attributes, passes everything to
     * QkGaeJsonHelper to parse the stored server-format strings, then sets the two flags its
     * parameter list lacks. Questions are non-null only on the getGameWithQuestions path; every
     * other caller passes null.
     */
    private static QkGame gameFromAttrs(QkDbGameAttributes gDB, List<QkQuestion> questions) {
        User opponent = UserFactory.createUser(gDB.opponentId, gDB.opponentName, gDB.opponentAvatarCode, null);
        opponent.setShowGift(gDB.showGift);
        opponent.setSpecial(gDB.special);

        // A mutual user is created even when mutualId is 0 and the name is null.
        User mutual = UserFactory.createUser(gDB.mutualId, gDB.mutualName, gDB.mutualAvatarCode, null);
        QkGame game = QkGaeJsonHelper.fromServerFormatToQkGame(
                gDB.id,
                gDB.nCategoryAlt,
                gDB.nRounds,
                gDB.nQuestionsPerRound,
                gDB.categoryChoices,
                gDB.opponentAnswers,
                gDB.myAnswers,
                gDB.gameState,
                gDB.isMyTurn,
                questions,
                gDB.elapsedHours,
                opponent,
                gDB.isRandomGame,
                gDB.myPoints,
                gDB.userId,
                gDB.haveUnreadMessages,
                gDB.youGaveUp,
                gDB.mode,
                gDB.myLifelines,
                gDB.opponentLifelines,
                gDB.unsyncedCoins,
                gDB.myFreeLifelines,
                gDB.opponentFreeLifelines,
                gDB.myQuestionTypes,
                gDB.opponentQuestionTypes,
                gDB.isImageQuestionDisabled,
                mutual,
                gDB.opponentAvatarURL,
                gDB.cardImageURL);

        game.setHaveSeenFinalResult(gDB.haveSeenFinalResult);
        game.setNeedsSyncing(gDB.needsSyncing);

        return game;
    }

    /**
     * Returns true when the stored row must be rewritten. A stored row with needs_syncing set
     * always counts as different, while server fields left null, such as the unread flag, question
     * types and lifelines, are not compared, so their absence alone never forces a write.
     */
    private boolean isDifferent(QkGameAttributes g, QkDbGameAttributes gDB) {
        boolean isSame = (!gDB.needsSyncing) && gDB.gameState == g.gameStatus && g.choosenCategories.equals(gDB.categoryChoices);
        isSame = isSame && gDB.myAnswers.equals(g.myanswers) && gDB.opponentAnswers.equals(g.opponentanswers) && (gDB.isMyTurn == g.isMyTurn);
        isSame = isSame && (g.haveUnreadMessages == null || gDB.haveUnreadMessages == g.haveUnreadMessages);
        isSame = isSame && g.showGift.equals(gDB.showGift);
        isSame = isSame && g.mode == gDB.mode;
        isSame = isSame && g.isImageQuestionDisabled == gDB.isImageQuestionDisabled;
        isSame = isSame && g.unsyncedCoins == gDB.unsyncedCoins;

        if (g.myQuestionTypes != null) {
            isSame = isSame && g.myQuestionTypes.equals(gDB.myQuestionTypes);
        }

        if (g.opponentQuestionTypes != null) {
            isSame = isSame && g.opponentQuestionTypes.equals(gDB.opponentQuestionTypes);
        }

        // Lifelines, free or regular, are compared only when the server sent both the player's and
        // the opponent's value.
        if (g.myFreeLifelines != null && g.opponentFreeLifelines != null) {
            isSame = isSame && g.myFreeLifelines.equals(gDB.myFreeLifelines);
            isSame = isSame && g.opponentFreeLifelines.equals(gDB.opponentFreeLifelines);
        }

        if (g.myLifelines != null && g.opponentLifelines != null) {
            isSame = isSame && g.myLifelines.equals(gDB.myLifelines);
            isSame = isSame && g.opponentLifelines.equals(gDB.opponentLifelines);
        }

        // Elapsed time is compared at a coarser unit once it grows larger.
        if (g.elapsedHours < 60) {
            // Below 60 the two values must differ by less than 1 to count as the same.
            isSame = isSame && Math.abs(g.elapsedHours - gDB.elapsedHours) < 1;
        } else if (g.elapsedHours < 60 * 48) {
            // From 60 up to below 2880 (60 * 48) the values are compared after dividing each by
            // 60; at 2880 or more elapsed time is not compared at all, so on its own it never
            // triggers a write.
            isSame = isSame && Math.abs((g.elapsedHours / 60) - (gDB.elapsedHours / 60)) < 1;
        }

        // Every caller passes a stored row found by the same id, so this check holds for them.
        isSame = isSame && gDB.id == g.id;

        return !isSame;
    }

    /**
     * Writes inside the caller's transaction: inserts when gDB is null, updates by id when
     * isDifferent reports a change, and otherwise writes nothing. The merged game, without
     * questions, is returned in every case.
     */
    public QkGame saveGame(QkGameAttributes g, QkDbGameAttributes gDB, SQLiteDatabase db) {
        QkDbGameAttributes mergedAttributes = mergeGame(g, gDB, db);
        // isDifferent receives the raw server values and the stored row, not the merged
        // attributes.
        if (gDB == null || isDifferent(g, gDB)) {
            ContentValues values = contentValuesFromGameAttributes(mergedAttributes);

            if (gDB == null) {
                // contentValuesFromGameAttributes omits id, so a new row gets it here; user_id is
                // put again with the same value.
                values.put("id", mergedAttributes.id);
                values.put(KEY_USER_ID, mergedAttributes.userId);

                db.insert(getTableName(), null, values);
            } else {
                String[] args = { String.valueOf(g.id) };
                db.update(getTableName(), values, "id = ?", args);
            }
        }

        return gameFromAttrs(mergedAttributes, null);
    }

    /**
     * Single-game form of saveGames that neither spreads unread flags across an opponent's games
     * nor skips cleared rows. It commits, releases the write handle, then rereads the game with
     * its questions through getGameWithQuestions.
     */
    public QkGame saveGame(QkGameAttributes g, SQLiteOpenHelper helper) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", helper);
        SQLiteDatabase db = pair.second;

        try {
            db.beginTransaction();

            // A null result means no stored row, so saveGame inserts.
            QkDbGameAttributes gDB = getGameAttributes(g.id, db);
            saveGame(g, gDB, db);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            DatabaseHandler.closeDatabase(pair.first);
        }
        return getGameWithQuestions(g.id, helper);
    }

    /**
     * Clears unread flags on games between the two users in both directions: rows where the local
     * user is user_id and the other is opponent_id, plus the reverse pairing. The argument array
     * order must match the four placeholders.
     */
    public void sethaveReadMessages(long localUserId, long localOpponentId, SQLiteOpenHelper helper) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", helper);
        SQLiteDatabase db = pair.second;

        String query = "((" + KEY_USER_ID + "=? AND " + KEY_OPPONENT_ID + "=?) OR " +
                "(" + KEY_USER_ID + "=? AND " + KEY_OPPONENT_ID + "=?))";

        String myId = String.valueOf(localUserId);
        String opponentId = String.valueOf(localOpponentId);

        ContentValues values = new ContentValues();
        values.put(KEY_HAVE_UNREAD_MESSAGES, "0");

        db.update(getTableName(), values, query,
                new String[]{myId, opponentId, opponentId, myId});

        DatabaseHandler.closeDatabase(pair.first);
    }

    /**
     * Sets show_gift to 0 on every row whose user_id or whose opponent_id equals the given id; the
     * same id fills both placeholders.
     */
    public void setShowGift(long opponentId, SQLiteOpenHelper helper) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", helper);
        SQLiteDatabase db = pair.second;

        String query = "((" + KEY_USER_ID + "=? ) OR " +
                "(" + KEY_OPPONENT_ID + "=?))";

        String id = String.valueOf(opponentId);

        ContentValues values = new ContentValues();
        values.put(KEY_SHOW_GIFT, "0");

        db.update(getTableName(), values, query,
                new String[]{id, id});

        DatabaseHandler.closeDatabase(pair.first);
    }


    /**
     * Sums unsynced_coins over this user's games; rows holding 0 are filtered out by the query,
     * and with no matching rows the sum stays 0. For example, games holding 3 and 5 coins give 8.
     */
    public long getGameCoinsUnsynced(long mUserId, SQLiteOpenHelper mDbHelper) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", mDbHelper);
        SQLiteDatabase db = pair.second;

        String query = "(" + KEY_USER_ID + "=? AND " + KEY_UNSYNCED_COINS + " != 0)";

        String id = String.valueOf(mUserId);

        Cursor cursor = db.query(TABLE_GAMES, null, query,
                new String[]{id}, null, null, null, null);

        long unsyncedCoins = 0;

        if (cursor.moveToFirst()) {
            do {
                unsyncedCoins = unsyncedCoins + cursor.getLong(cursor.getColumnIndex(KEY_UNSYNCED_COINS));
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseHandler.closeDatabase(pair.first);
        return unsyncedCoins;
    }

    /**
     * Replaces the game's unsynced coin count instead of adding to it; when no row has this id,
     * nothing changes.
     */
    public void setGameCoinsUnsynced(long gameId, long coins, SQLiteOpenHelper mDbHelper) {
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", mDbHelper);
        SQLiteDatabase db = pair.second;

        String query = "( id=? )";

        String id = String.valueOf(gameId);

        ContentValues values = new ContentValues();
        values.put(KEY_UNSYNCED_COINS, coins);

        db.update(getTableName(), values, query,
                new String[]{id});

        DatabaseHandler.closeDatabase(pair.first);
    }
}
