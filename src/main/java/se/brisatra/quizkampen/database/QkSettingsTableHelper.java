/*
 * Stores app settings as one SQLite table and converts rows to and from QkSettingsHelper objects,
 * building on AbstractTableHelper, which receives the table name through the constructor. The
 * overridden hooks give the base class the full schema for a new table, a reader that turns the
 * current cursor row into a settings object, and a writer that turns an object back into column
 * values. The public add* methods upgrade a table created by an older schema, each issuing ALTER
 * TABLE ... ADD COLUMN for columns that the create statement already includes. The earlier add*
 * methods run their ALTER statements unconditionally, while the later ones first check whether the
 * column is already present.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import se.brisatra.quizkampen.helpers.QkSettingsHelper;

public class QkSettingsTableHelper extends AbstractTableHelper<QkSettingsHelper> {
	
	/**
	 * Passed once to the base constructor. The add* methods read the name back through
	 * getTableName() rather than this constant.
	 */
	private static final String TABLE_SETTINGS = "qk_settings";
	
	/**
	 * Each KEY_ constant is a column name shared by the create statement, the reader, the writer
	 * and the upgrade methods. Renaming a value changes all of them at once, but a table already
	 * on a device keeps the old column name.
	 */
	private static final String KEY_SPLASH_FREQUENCY= "splash_freq";
	private static final String KEY_AD_PROVIDER = "ad_provider";
	private static final String KEY_FEO_SECONDS = "feo_seconds";
	private static final String KEY_GIVE_UP_POINT_LOSS = "give_up_point_loss";
	private static final String KEY_MAX_N_FREE_GAMES = "max_free_games";
	private static final String KEY_PREMIUM_POPUP_FREQUENCY = "ppf";
	private static final String KEY_CURRENT_USER_ID = "current_user_id";
	private static final String KEY_REFRESH_FREQUENCY = "refresh_frequency";
	private static final String KEY_FULL_REFRESH_FREQUENCY = "full_refresh_frequency";
	private static final String KEY_CORNER_IMAGE_URL = "KEY_CORNER_IMAGE_URL";
	private static final String KEY_CORNER_URL = "KEY_CORNER_URL";
	private static final String KEY_CORNER_ACTION = "KEY_CORNER_ACTION";
	private static final String KEY_OVERRIDE = "KEY_OVERRIDE";
	private static final String KEY_COIN_BUNDLES = "coin_bundles";
	private static final String KEY_LIFELINES = "lifelines";
	private static final String KEY_COIN_GENERATION_TIME = "free_coin_generation_time";
	private static final String KEY_COIN_GENERATION_AMOUNT = "n_free_coins_per_generation";
	private static final String KEY_LIFELINE_AD_FREQUENCY = "lifeline_ad_frequency";
	private static final String KEY_IS_USING_LIFELINE_MODE = "is_using_lifeline_mode";
	private static final String KEY_STARTING_COINS = "n_starting_coins";
	private static final String KEY_IMAGE_QUESTION_RETRIES = "n_image_question_retries";
	private static final String KEY_FB_IS_ANALYTICS_ENABLED = "fba_enabled";
	private static final String KEY_CQM_ENABLED = "cqm_enabled";
	private static final String KEY_REVIEW_POPUP_ENABLED = "review_popup_enabled";
	private static final String KEY_WIQ_ENABLED = "wiq_enabled";
	private static final String KEY_PROMO_CODE_ENABLED = "promo_code_enabled";
	private static final String KEY_RECOMMENDED_OPPONENTS_ENABLED = "recommended_opponents_enabled";
	private static final String KEY_AD_FREQUENCY = "ad_frequency";
	private static final String KEY_PROMO_ID = "promo_id";
	
	/**
	 * The helper holds no per-instance state of its own beyond what the base class keeps for the
	 * table name.
	 */
	public QkSettingsTableHelper() {
		super(TABLE_SETTINGS);
	}

	/**
	 * Looks up every column by name through getColumnIndex, so the physical column order in the
	 * table does not matter. Every column listed here must exist, because a missing one yields
	 * index -1. The upgrade methods therefore have to run on an older table before any row is
	 * read.
	 */
	@Override
	protected QkSettingsHelper getRowObject(Cursor cursor) {
		float splashFrequency = cursor.getFloat(cursor.getColumnIndex(KEY_SPLASH_FREQUENCY));
		String adProvider = cursor.getString(cursor.getColumnIndex(KEY_AD_PROVIDER));
		float premiumPopupFrequency = cursor.getFloat(cursor.getColumnIndex(KEY_PREMIUM_POPUP_FREQUENCY));
		float lifelineAdFrequency = cursor.getFloat(cursor.getColumnIndex(KEY_LIFELINE_AD_FREQUENCY));
		int maxFreeGames = cursor.getInt(cursor.getColumnIndex(KEY_MAX_N_FREE_GAMES));
		int giveUpPointLoss = cursor.getInt(cursor.getColumnIndex(KEY_GIVE_UP_POINT_LOSS));
		int feoSeconds = cursor.getInt(cursor.getColumnIndex(KEY_FEO_SECONDS));
		// Read as long to match the INTEGER column. SQLite integers are 64-bit, so the full id
		// range comes back.
		long currentUserId = cursor.getLong(cursor.getColumnIndex(KEY_CURRENT_USER_ID));
		int refreshFreq = cursor.getInt(cursor.getColumnIndex(KEY_REFRESH_FREQUENCY));
		int fullRefreshFreq = cursor.getInt(cursor.getColumnIndex(KEY_FULL_REFRESH_FREQUENCY));
		String cornerImgURL = cursor.getString(cursor.getColumnIndex(KEY_CORNER_IMAGE_URL));
		String cornerURL = cursor.getString(cursor.getColumnIndex(KEY_CORNER_URL));
		String cornerAction = cursor.getString(cursor.getColumnIndex(KEY_CORNER_ACTION));
		String override = cursor.getString(cursor.getColumnIndex(KEY_OVERRIDE));
		// The coin bundle and lifeline columns hold strings whose format is decided by
		// QkSettingsHelper; this class stores and returns them unchanged.
		String coin_bundles = cursor.getString(cursor.getColumnIndex(KEY_COIN_BUNDLES));
		String lifelines = cursor.getString(cursor.getColumnIndex(KEY_LIFELINES));
		long freeCoinGenerationTime = cursor.getLong(cursor.getColumnIndex(KEY_COIN_GENERATION_TIME));
		long freeCoinGenerationAmount = cursor.getLong(cursor.getColumnIndex(KEY_COIN_GENERATION_AMOUNT));
		long nStartingCoins = cursor.getLong(cursor.getColumnIndex(KEY_STARTING_COINS));
		// Boolean columns are stored as integers. Any value above zero reads as true, and zero or
		// a negative number reads as false; for example, a stored 1 gives true and a stored 0
		// gives false.
		boolean isUsingLifelineMode;
		if(cursor.getInt(cursor.getColumnIndex(KEY_IS_USING_LIFELINE_MODE)) > 0) isUsingLifelineMode = true;
		else isUsingLifelineMode = false;
		int nImageQuestionRetries = cursor.getInt(cursor.getColumnIndex(KEY_IMAGE_QUESTION_RETRIES));
		boolean isFbAnalyticsEnabled;
		if (cursor.getInt(cursor.getColumnIndex(KEY_FB_IS_ANALYTICS_ENABLED)) > 0) isFbAnalyticsEnabled = true;
		else isFbAnalyticsEnabled = false;
		boolean isCqmEnabled;
		if (cursor.getInt(cursor.getColumnIndex(KEY_CQM_ENABLED)) > 0) isCqmEnabled = true;
		else isCqmEnabled = false;
		boolean isPopupReviewEnabled;
		if (cursor.getInt(cursor.getColumnIndex(KEY_REVIEW_POPUP_ENABLED)) > 0) isPopupReviewEnabled = true;
		else isPopupReviewEnabled = false;
		boolean isWiqEnabled;
		if (cursor.getInt(cursor.getColumnIndex(KEY_WIQ_ENABLED)) > 0) isWiqEnabled = true;
		else isWiqEnabled = false;
		boolean isPromoCodeEnabled;
		if (cursor.getInt(cursor.getColumnIndex(KEY_PROMO_CODE_ENABLED)) > 0) isPromoCodeEnabled = true;
		else isPromoCodeEnabled = false;
		// Same greater-than-zero test as the flags above, written as a single expression.
		boolean isRecommendedOpponentsEnabled = cursor.getInt(cursor.getColumnIndex(KEY_RECOMMENDED_OPPONENTS_ENABLED)) > 0;
		float adFrequency = cursor.getFloat(cursor.getColumnIndex(KEY_AD_FREQUENCY));
		long promoID = cursor.getLong(cursor.getColumnIndex(KEY_PROMO_ID));
		// Arguments are positional, so this order must follow the QkSettingsHelper constructor's
		// parameter list, not the column order. Several neighbouring arguments share a type (three
		// ints first, then two floats), so swapping two of them would still compile and silently
		// mix up the settings.
		return new QkSettingsHelper(
				feoSeconds,
				maxFreeGames,
				giveUpPointLoss,
				premiumPopupFrequency,
				splashFrequency,
				adProvider,
				currentUserId,
				refreshFreq,
				fullRefreshFreq,
				cornerImgURL,
				cornerURL ,
				cornerAction,
				override,
				coin_bundles,
				lifelines,
				freeCoinGenerationTime,
				freeCoinGenerationAmount,
				lifelineAdFrequency,
				isUsingLifelineMode,
				nStartingCoins,
				nImageQuestionRetries,
				isFbAnalyticsEnabled,
				isCqmEnabled,
				isPopupReviewEnabled,
				isWiqEnabled,
				isPromoCodeEnabled,
				isRecommendedOpponentsEnabled,
				adFrequency,
				promoID);
	}

	/**
	 * Used only when the table does not exist yet, so a fresh install gets every column here and
	 * never needs the add* methods. Any new column must be added both here and in a matching add*
	 * method, or existing installs will lack it.
	 */
	@Override
	protected String getCreateTableString() {
		return "CREATE TABLE " + TABLE_SETTINGS
                + "(" 
                + "id INTEGER PRIMARY KEY,"
                + KEY_SPLASH_FREQUENCY + " REAL,"
                + KEY_AD_PROVIDER + " TEXT,"
                + KEY_PREMIUM_POPUP_FREQUENCY + " REAL,"
                + KEY_LIFELINE_AD_FREQUENCY + " REAL,"
                + KEY_MAX_N_FREE_GAMES + " INTEGER,"
                + KEY_GIVE_UP_POINT_LOSS + " INTEGER,"
                + KEY_FEO_SECONDS + " INTEGER,"
                + KEY_CURRENT_USER_ID + " INTEGER,"
                + KEY_REFRESH_FREQUENCY + " INTEGER,"
                + KEY_FULL_REFRESH_FREQUENCY + " INTEGER, "
                + KEY_CORNER_IMAGE_URL + " STRING,"
                + KEY_CORNER_URL + " STRING, "
                + KEY_CORNER_ACTION + " STRING, "
                + KEY_OVERRIDE + " STRING, "
                + KEY_COIN_BUNDLES + " STRING, "
                + KEY_LIFELINES + " STRING,"
                + KEY_COIN_GENERATION_TIME + " INTEGER, "
                + KEY_COIN_GENERATION_AMOUNT + " INTEGER,"
                + KEY_STARTING_COINS + " INTEGER,"
                + KEY_IMAGE_QUESTION_RETRIES + " INTEGER,"
                + KEY_FB_IS_ANALYTICS_ENABLED + " BOOLEAN,"
                + KEY_CQM_ENABLED + " BOOLEAN,"
                + KEY_REVIEW_POPUP_ENABLED + " BOOLEAN,"
                + KEY_IS_USING_LIFELINE_MODE + " BOOLEAN,"
                + KEY_WIQ_ENABLED + " BOOLEAN,"
                + KEY_PROMO_CODE_ENABLED + " BOOLEAN,"
                + KEY_RECOMMENDED_OPPONENTS_ENABLED + " BOOLEAN,"
                + KEY_AD_FREQUENCY + " REAL,"
                + KEY_PROMO_ID + " INTEGER"
                + ")";
	}
	
	/**
	 * Unconditional ALTER TABLE. SQLite raises an error when adding a column that already exists,
	 * so this must run only once, on a table without the column.
	 */
	public void addFreqColumn(SQLiteDatabase db) {
		String ADD_DATE = "ALTER TABLE " + getTableName() 
                + " ADD COLUMN " + KEY_FULL_REFRESH_FREQUENCY + " INTEGER";
		db.execSQL(ADD_DATE);
	}
	
	/**
	 * Three separate statements run in order. If a later one fails, the columns already added stay
	 * unless the caller wraps the calls in a transaction. Like addFreqColumn, this has no
	 * existence check.
	 */
	public void addUrlColumns(SQLiteDatabase db) {
		String ADD_IMAGE_URL = "ALTER TABLE " + getTableName() 
                + " ADD COLUMN " + KEY_CORNER_IMAGE_URL + " STRING";
		String ADD_URL = "ALTER TABLE " + getTableName() 
                + " ADD COLUMN " + KEY_CORNER_URL + " STRING";
		String ADD_ACTION = "ALTER TABLE " + getTableName() 
                + " ADD COLUMN " + KEY_CORNER_ACTION + " STRING";
		db.execSQL(ADD_IMAGE_URL);
		db.execSQL(ADD_URL);
		db.execSQL(ADD_ACTION);
	}
	
	/**
	 * Unconditional, like the methods above. It must only be called on a table that lacks the
	 * override column.
	 */
	public void addOverrideColumn(SQLiteDatabase db) {
		String sqlQuery = "ALTER TABLE " + getTableName() 
                + " ADD COLUMN " + KEY_OVERRIDE + " STRING";
		db.execSQL(sqlQuery);
	}
	
	/**
	 * Adds six columns one statement at a time, reusing sqlQuery. The order here does not matter
	 * to the reader, which finds columns by name. There is no existence check, so a second call
	 * fails on the first column.
	 */
	public void addLifelineCoins(SQLiteDatabase db) {
		String sqlQuery = "ALTER TABLE " + getTableName() 
                + " ADD COLUMN " + KEY_COIN_BUNDLES + " STRING";
		db.execSQL(sqlQuery);
		sqlQuery =  "ALTER TABLE " + getTableName() 
                + " ADD COLUMN " + KEY_LIFELINES + " STRING";
		db.execSQL(sqlQuery);
		sqlQuery =  "ALTER TABLE " + getTableName() 
                + " ADD COLUMN " + KEY_COIN_GENERATION_AMOUNT + " INTEGER";
		db.execSQL(sqlQuery);
		sqlQuery =  "ALTER TABLE " + getTableName() 
                + " ADD COLUMN " + KEY_COIN_GENERATION_TIME + " INTEGER";
		db.execSQL(sqlQuery);
		sqlQuery = "ALTER TABLE " + getTableName() 
                + " ADD COLUMN " + KEY_LIFELINE_AD_FREQUENCY+ " REAL";
		db.execSQL(sqlQuery);
		sqlQuery = "ALTER TABLE " + getTableName() 
                + " ADD COLUMN " + KEY_IS_USING_LIFELINE_MODE+ " BOOLEAN";
		db.execSQL(sqlQuery);
	}
	
	/**
	 * SELECT with LIMIT 0 returns no rows, but the cursor still carries the table's column names.
	 * That makes getColumnIndex a cheap test for whether the column exists, where -1 means absent.
	 * Because of this test, calling the method again does nothing.
	 */
	public void addStartingCoins(SQLiteDatabase db) {
		Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
		if (alreadyExistCursor.getColumnIndex(KEY_STARTING_COINS) != -1) {
		    // Column Exists
			alreadyExistCursor.close();
		}
		else {
			// The probe cursor is closed on both branches before any ALTER runs, so it is not left
			// open while the schema changes.
			alreadyExistCursor.close();
			// DEFAULT 0 fills the new column with 0 in rows that already exist, instead of leaving
			// it NULL.
			String ADD_PREMIUM = "ALTER TABLE " + getTableName() 
	                + " ADD COLUMN " + KEY_STARTING_COINS + " INTEGER DEFAULT 0";
			db.execSQL(ADD_PREMIUM);
		}
	}
	
	/**
	 * Same check-then-add pattern as addStartingCoins, also with DEFAULT 0 for existing rows.
	 */
	public void addImageQuestionRetries(SQLiteDatabase db) {
		Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
		if (alreadyExistCursor.getColumnIndex(KEY_IMAGE_QUESTION_RETRIES) != -1) {
		    // Column Exists
			alreadyExistCursor.close();
		}
		else {
			alreadyExistCursor.close();
			String ADD = "ALTER TABLE " + getTableName() 
	                + " ADD COLUMN " + KEY_IMAGE_QUESTION_RETRIES + " INTEGER DEFAULT 0";
			db.execSQL(ADD);
		}
	}
	
	/**
	 * Check-then-add without a DEFAULT, so rows that already exist hold NULL in this column until
	 * the settings are next written.
	 */
	public void addIsFbAnalyticsEnabled(SQLiteDatabase db) {
		Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
		if (alreadyExistCursor.getColumnIndex(KEY_FB_IS_ANALYTICS_ENABLED) != -1) {
		    // Column Exists
			alreadyExistCursor.close();
		}
		else {
			alreadyExistCursor.close();
			String sqlQuery = "ALTER TABLE " + getTableName() 
	                + " ADD COLUMN " + KEY_FB_IS_ANALYTICS_ENABLED + " BOOLEAN";
			db.execSQL(sqlQuery);
		}
	}
	
	/**
	 * Same check-then-add pattern; existing rows get NULL for this flag until rewritten.
	 */
	public void addIsCqmEnabled(SQLiteDatabase db) {
		Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
		if (alreadyExistCursor.getColumnIndex(KEY_CQM_ENABLED) != -1) {
		    // Column Exists
			alreadyExistCursor.close();
		}
		else {
			alreadyExistCursor.close();
			String sqlQuery = "ALTER TABLE " + getTableName() 
	                + " ADD COLUMN " + KEY_CQM_ENABLED + " BOOLEAN";
			db.execSQL(sqlQuery);
		}
	}
	
	/**
	 * Same check-then-add pattern as the other flag columns.
	 */
	public void addIsReviewPopupEnabled(SQLiteDatabase db) {
		Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
		if (alreadyExistCursor.getColumnIndex(KEY_REVIEW_POPUP_ENABLED) != -1) {
		    // Column Exists
			alreadyExistCursor.close();
		}
		else {
			alreadyExistCursor.close();
			String sqlQuery = "ALTER TABLE " + getTableName() 
	                + " ADD COLUMN " + KEY_REVIEW_POPUP_ENABLED + " BOOLEAN";
			db.execSQL(sqlQuery);
		}
	}
	
	/**
	 * Same check-then-add pattern; calling it again is a no-op.
	 */
	public void addIsWiqEnabled(SQLiteDatabase db) {
		Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
		if (alreadyExistCursor.getColumnIndex(KEY_WIQ_ENABLED) != -1) {
		    // Column Exists
			alreadyExistCursor.close();
		}
		else {
			alreadyExistCursor.close();
			String sqlQuery = "ALTER TABLE " + getTableName() 
	                + " ADD COLUMN " + KEY_WIQ_ENABLED + " BOOLEAN";
			db.execSQL(sqlQuery);
		}
	}
	
	/**
	 * Same check-then-add pattern as the other flag columns.
	 */
	public void addIsPromoCodeEnabled(SQLiteDatabase db) {
		Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
		if (alreadyExistCursor.getColumnIndex(KEY_PROMO_CODE_ENABLED) != -1) {
		    // Column Exists
			alreadyExistCursor.close();
		}
		else {
			alreadyExistCursor.close();
			String sqlQuery = "ALTER TABLE " + getTableName() 
	                + " ADD COLUMN " + KEY_PROMO_CODE_ENABLED + " BOOLEAN";
			db.execSQL(sqlQuery);
		}
	}
	
	/**
	 * Same check-then-add pattern; the reader treats this column as true only when it is greater
	 * than zero.
	 */
	public void addIsRecommendedOpponentsEnabled(SQLiteDatabase db) {
		Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
		if (alreadyExistCursor.getColumnIndex(KEY_RECOMMENDED_OPPONENTS_ENABLED) != -1) {
		    // Column Exists
			alreadyExistCursor.close();
		}
		else {
			alreadyExistCursor.close();
			String sqlQuery = "ALTER TABLE " + getTableName() 
	                + " ADD COLUMN " + KEY_RECOMMENDED_OPPONENTS_ENABLED + " BOOLEAN";
			db.execSQL(sqlQuery);
		}
	}
	
	/**
	 * Same check-then-add pattern, adding a REAL column that the reader reads with getFloat.
	 */
	public void addAdFrequency(SQLiteDatabase db) {
		Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
		if (alreadyExistCursor.getColumnIndex(KEY_AD_FREQUENCY) != -1) {
		    // Column Exists
			alreadyExistCursor.close();
		}
		else {
			alreadyExistCursor.close();
			String sqlQuery = "ALTER TABLE " + getTableName() 
	                + " ADD COLUMN " + KEY_AD_FREQUENCY + " REAL";
			db.execSQL(sqlQuery);
		}
	}
	
	/**
	 * Same check-then-add pattern, adding an INTEGER column that the reader reads with getLong.
	 */
	public void addPromoID(SQLiteDatabase db) {
		Cursor alreadyExistCursor = db.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
		if (alreadyExistCursor.getColumnIndex(KEY_PROMO_ID) != -1) {
		    // Column Exists
			alreadyExistCursor.close();
		}
		else {
			alreadyExistCursor.close();
			String sqlQuery = "ALTER TABLE " + getTableName() 
	                + " ADD COLUMN " + KEY_PROMO_ID + " INTEGER";
			db.execSQL(sqlQuery);
		}
	}
	
	/**
	 * Writes every column, including id, from the settings object, so an update replaces all
	 * stored values rather than only the changed ones. Java booleans go in as Boolean values,
	 * which SQLite stores as 1 or 0, and the reader's greater-than-zero test turns them back into
	 * true or false.
	 */
	@Override
	protected ContentValues getContentValuesUpdate(QkSettingsHelper settings) {
		ContentValues values = new ContentValues();
		// The row's id comes from the object, not from a key that SQLite generates.
		values.put("id", settings.getId());
		values.put(KEY_AD_PROVIDER, settings.getAdProvider());
		values.put(KEY_FEO_SECONDS, settings.getFeoSeconds());
		values.put(KEY_GIVE_UP_POINT_LOSS, settings.getGiveUpPointLoss());
		values.put(KEY_MAX_N_FREE_GAMES, settings.getMaxFreeGames());
		values.put(KEY_PREMIUM_POPUP_FREQUENCY, settings.getPremiumPopupFrequency());
		values.put(KEY_LIFELINE_AD_FREQUENCY, settings.getLifelineAdFrequency());
		values.put(KEY_SPLASH_FREQUENCY, settings.getSplashFrequency());
		values.put(KEY_CURRENT_USER_ID, settings.getCurrentUserID());
		values.put(KEY_REFRESH_FREQUENCY, settings.getRefreshFrequency());
		values.put(KEY_FULL_REFRESH_FREQUENCY, settings.getAutoFullRefreshFreq());
		values.put(KEY_CORNER_IMAGE_URL, settings.getCornerImageURL());
		values.put(KEY_CORNER_URL, settings.getCornerURL());
		values.put(KEY_CORNER_ACTION, settings.getAction());
		values.put(KEY_OVERRIDE, settings.getOverride());
		values.put(KEY_COIN_BUNDLES, settings.getCoinBundles());
		values.put(KEY_LIFELINES, settings.getLifelines());
		values.put(KEY_COIN_GENERATION_AMOUNT, settings.getFreeCoinGenerationAmount());
		values.put(KEY_COIN_GENERATION_TIME, settings.getFreeCoinGenerationTime());
		values.put(KEY_IS_USING_LIFELINE_MODE, settings.isUsingLifeLineMode());
		values.put(KEY_STARTING_COINS, settings.getStartingCoins());
		values.put(KEY_IMAGE_QUESTION_RETRIES, settings.getImageQuestionRetries());
		values.put(KEY_FB_IS_ANALYTICS_ENABLED, settings.isFbAnalyticsEnabled());
		values.put(KEY_CQM_ENABLED, settings.isCqmEnabled());
		values.put(KEY_REVIEW_POPUP_ENABLED, settings.isReviewPopupEnabled());
		values.put(KEY_WIQ_ENABLED, settings.isWiqEnabled());
		values.put(KEY_PROMO_CODE_ENABLED, settings.isPromoCodeEnabled());
		values.put(KEY_RECOMMENDED_OPPONENTS_ENABLED, settings.isRecommendedOpponentsEnabled());
		values.put(KEY_AD_FREQUENCY, settings.getAdFrequency());
		values.put(KEY_PROMO_ID, settings.getPromoID());
		return values;
	}

	/**
	 * Insert uses exactly the same values as update, id included. A new column therefore needs
	 * only one put line, in getContentValuesUpdate.
	 */
	@Override
	protected ContentValues getContentValuesInsert(QkSettingsHelper settings) {
		return getContentValuesUpdate(settings);
	}
	
}
