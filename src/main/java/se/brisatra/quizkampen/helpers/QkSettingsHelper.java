/*
 * Keeps the app's local settings in two layers: instances carry a snapshot of server-supplied
 * values (ad and popup frequencies, free-game limits, corner promo data, raw override, lifeline
 * and coin-bundle JSON), and static methods read and write SharedPreferences and query the
 * PackageManager. The preferences are split across separate files: PREF_SETTINGS_NAME for user
 * settings and push registration data, PREF_GAME_MODE for seen-flags and counters,
 * PREF_KEY_GAME_REFRESH_LIST for the pending game-refresh queue, plus "cookieStore" and an
 * enterprise file. Push registration flows through setRegId, then shouldUpdateToGameServer, then
 * handleRegId, which calls setIsRegIdUploaded once the server accepts the id. Game refreshing
 * queues ids with appendGameRefreshID and settles them through handleSuccessfullGamesReload or
 * handleFailedGamesReload. The JSON strings on an instance are parsed lazily, and the parsed
 * results are cached in fields on first use.
 */
package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.bellemex.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpCookie;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkJson;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.connection.cookie.SerializableHttpCookie;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.QkCoinsData;
import se.brisatra.quizkampen.models.QkLifelineViewData;
import se.brisatra.quizkampen.models.QkModel;
import se.brisatra.quizkampen.models.User;

public class QkSettingsHelper extends QkModel
{

	/**
	 * Name of a separate preferences file that only the color-scheme methods at the end of the
	 * class use.
	 */
	private static final String PREFERENCE_FILE_NAME_ENTERPRISE = "ENTERPRISE_PREFERENCES";
	/**
	 * Each of these four base keys is combined with a user id by keyForUser, so every user gets
	 * their own registration entries in the PREF_SETTINGS_NAME file.
	 */
	private static final String	KEY_OLD_REG_ID = "old_reg_id";
	private static final String	KEY_REG_ID = "reg_id";
	private static final String	KEY_IS_UPLOADED = "is_uploaded";
    private static final String KEY_VERSION_CODE = "version_code";
	/**
	 * Key inside PREFERENCE_FILE_NAME_ENTERPRISE, not inside the main settings file.
	 */
	private static final String ENTERPRISE_PREF_KEY_COLOR_SCHEME_MANUALLY_SET = "COLOR_SCHEME_MANUALLY_SET";

	/**
	 * Constant id that getId returns for every instance, whatever values it holds.
	 */
	public static final long SETTINGS_ID = 1;
	
	/**
	 * Final because the constructor is their only writer; isWiqEnabled is further gated by the SDK
	 * level in its getter.
	 */
	private final boolean isWiqEnabled, isPromoCodeEnabled, isRecommendedOpponentsEnabled;
	private boolean isCqmEnabled, isUsingLifeLineMode, isFbAnalyticsEnabled, isReviewPopupEnabled;
	private double feoSeconds, premiumPopupFrequency, splashFrequency, lifelineAdFrequency;
	/**
	 * Raw JSON text as received. override feeds getPrice and getMonthlyQuizMenuName, lifelines
	 * feeds getLifelineDetails, and coinBundles feeds getCoinBundleDetails.
	 */
	private String adProvider, override, coinBundles, lifelines;
	private int refreshFrequency,  maxFreeGames, giveUpPointLoss, imageQuestionRetries,
			autoFullRefreshFreq ;
	private long currentUserID, promoID;
	private long freeCoinGenerationTime, freeCoinGenerationAmount, startingCoins;
	/**
	 * Lazy parse caches for the strings above. Each stays null until first use, and it also stays
	 * null if parsing fails, so a later call tries to parse again.
	 */
	private JSONObject overrideJson, lifelinesJson, coinBundlesJson;
	/**
	 * Memo of coin bundle details keyed by sku, filled by getCoinBundleDetails and never cleared
	 * by the shown code.
	 */
	private HashMap<String, QkCoinsData> qkCoinsInventory =
			new HashMap<String, QkCoinsData>();
	/**
	 * Used both as a preferences key for the current user id and as the content-provider path in
	 * getCurrentUserUri.
	 */
	private static final String KEY_CURRENT_USER = "current_user";
	/**
	 * Memo of lifeline details keyed by lifeline type, filled by getLifelineDetails.
	 */
	private HashMap<Integer, QkLifelineViewData> qkLifelineInventory =
			new HashMap<Integer, QkLifelineViewData>();
	/**
	 * Process-wide cache of the background index. -1 means not loaded, so the next
	 * getBackgroundInt reads it from preferences; saveNewBg resets it to -1.
	 */
	private static int bgId = -1;
    private float adFrequency;
	private String cornerImageURL;
	private String cornerURL;
	private String action;

	/**
	 * One-time migration flag for convertBackgroundInt, stored in the PREF_SETTINGS_NAME file.
	 */
	public static final String PREF_BG_CONVERTED = "PREF_BG_CONVERTED";
	private static final String PREF_KEY_RECOMMENDED_SEEN = "PREF_KEY_RECOMMENDED_SEEN";
	private static final String KEY_LIFELINE_RULES = "lifeline_rules";
	public static final String KEY_GDPR_POPUP_SEEN = "GDPR_POPUP_SEEN";

	/**
	 * Name of a preferences file, not a key. Most user settings, the current user id and the push
	 * registration entries live in it.
	 */
	public static final String PREF_SETTINGS_NAME = "PREF_SETTINGS_NAME";

	/**
	 * The stored key is the literal text as written, so changing the literal would make existing
	 * failure counts unreadable.
	 */
	public static final String PREF_KEY_FAILED_ATTEMPTS = "FAILED_ATTEMPST";

	/**
	 * Used both as the file name in getGameRefreshPrefs and as the key of the JSON id list inside
	 * that same file.
	 */
	public static final String PREF_KEY_GAME_REFRESH_LIST = "PREF_KEY_GAME_REFRESH_LIST";

    /**
     * The key actually written is the literal value, which differs from the constant's name. Flags
     * saved under any other text are not read.
     */
    public static final String PREF_KEY_SHOULDREFRESH = "PREF_KEY_SHOULDREFRESH_NEW";

    public static final String PREF_USING_CRITTERCISM = "PREF_USING_CRITTERCISM";
    private static final String KEY_LOCALE_STRING = "langcode";
	public static final String PREF_KEY_SOUND = "SOUND";
	public static final String PREF_KEY_NOTIFICATION = "NOTIFICATION";
	public static final String PREF_KEY_NOTIFICATION_SOUND = "NOTIFICATION_SOUND";
    public static final String PREF_KEY_NOTIFICATION_VIBRATE = "NOTIFICATION_VIBRATE";
	public static final String PREF_KEY_BG = "BG";
	public static final String PREF_KEY_FONT_SIZE = "FONT_SIZE";

	public static final String PREF_KEY_GAME_MODE = "PREF_KEY_GAME_MODE";
	public static final String PREF_KEY_CHALLENGED_USER = "PREF_KEY_CHALLENGED_USER";
	/**
	 * Preferences file name for the feature flags, seen-flags, counters and time stamps below; it
	 * is never used as a key.
	 */
	public static final String PREF_GAME_MODE = "PREF_GAME_MODE";
	public static final String PREF_KEY_MONTHLY_QUIZ = "PREF_KEY_MONTHLY_QUIZ";
	/**
	 * Read with a default of true, so the monthly quiz rules count as due until
	 * setShouldShowMonthlyQuizRules stores false.
	 */
	public static final String PREF_KEY_MONTHLY_QUIZ_SHOULD_SHOW_RULES =
			"PREF_KEY_MONTHLY_QUIZ_SHOULD_SHOW_RULES";
    /**
     * Used alone as a single flag and also as a prefix with a quiz id appended in
     * hasSeenMonthlyQuiz, so the two kinds of entries live under different keys.
     */
    public static final String PREF_KEY_MONTHLY_QUIZ_STATS = "PREF_KEY_MONTHLY_QUIZ_STATS";
	/**
	 * A year is appended to this prefix, so each year gets its own flag.
	 */
	public static final String PREF_HAS_SEEN_YEAR_FINISHED_POPUP = "PREF_HAS_SEEN_YEAR_FINISHED_POPUP";

    public static final String PREF_KEY_LIFELINES_ENABLED = "PREF_KEY_LIFELINES_ENABLED";
    public static final String PREF_KEY_CQM_SEEN = "PREF_KEY_CQM_SEEN";
    public static final String PREF_KEY_CQM_ENABLED = "PREF_KEY_CQM_ENABLED";

	public static final String PREF_HAS_SEEN_OLD_QUIZZES_UNPLAYED = "PREF_HAS_SEEN_OLD_QUIZZES_UNPLAYED";
	public static final String PREF_KEY_WIQ_SEEN = "PREF_KEY_WIQ_SEEN";
	public static final String PREF_KEY_IS_GUEST_USER = "PREF_KEY_IS_GUEST_USER";

	/**
	 * These five keys are all stored in the PREF_GAME_MODE file.
	 */
	private static final String KEY_HIDE_RECOMMENDED_TIME = "HIDE_RECOMMENDED_TIME";
	private static final String KEY_VOTE_BACKOFF = "VOTE_BACKOFF";
	private static final String KEY_HIDE_VOTE_UNTIL_TIME = "HIDE_VOTE_UNTIL_TIME";
	private static final String KEY_ALL_QUIZZES_LAST_UPDATED = "ALL_QUIZZES_LAST_UPDATED";
	private static final String KEY_OGURY_EULA_SHOWN = "OGURY_EULA_SHOWN";

	/**
	 * Records that the EULA prompt was shown. Within this class the flag is only ever set to true
	 * and never cleared.
	 */
	public static void setOguryEulaShown(Context c) {
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE,
				Context.MODE_PRIVATE);
		sharedSettings.edit().putBoolean(KEY_OGURY_EULA_SHOWN, true).apply();
	}

	public static boolean oguryEulaShown(Context c) {
		return c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE)
				.getBoolean(KEY_OGURY_EULA_SHOWN, false);
	}

	/**
	 * Stores the current wall-clock time in epoch milliseconds, taken from Calendar.
	 */
	public static void setAllQuizzesLastUpdatedTime(Context c) {
		c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE)
				.edit().putLong(KEY_ALL_QUIZZES_LAST_UPDATED,
				Calendar.getInstance().getTimeInMillis()).apply();
	}

	/**
	 * Returns 0 when no update has been recorded, which reads as long ago for any time comparison.
	 */
	public static long getAllQuizzesLastUpdatedTime(Context c) {
		return c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE)
				.getLong(KEY_ALL_QUIZZES_LAST_UPDATED, 0L);
	}

	/**
	 * The time is stored exactly as given; the caller decides what it means. The getter returns 0
	 * when nothing has been stored.
	 */
	public static void setHideVoteUntilTime(Context c, long time) {
		c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE)
				.edit().putLong(KEY_HIDE_VOTE_UNTIL_TIME, time).apply();
	}

	public static long getHideVoteUntilTime(Context c) {
		return c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE)
				.getLong(KEY_HIDE_VOTE_UNTIL_TIME, 0L);
	}

	/**
	 * Stored as given and read back with a default of 0; this class never interprets the value.
	 */
	public static void setVoteBackoff(Context c, long time) {
		c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE)
				.edit().putLong(KEY_VOTE_BACKOFF, time).apply();
	}

	public static long getVoteBackoff(Context c) {
		return c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE)
				.getLong(KEY_VOTE_BACKOFF, 0L);
	}

	/**
	 * Same storage pattern as the vote keys: the value is stored raw, and 0 is returned when
	 * nothing was saved.
	 */
	public static void setHideRecommendedTime(Context c, long time) {
		c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE)
				.edit().putLong(KEY_HIDE_RECOMMENDED_TIME, time).apply();
	}

	public static long getHideRecommendedTime(Context c) {
		return c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE)
				.getLong(KEY_HIDE_RECOMMENDED_TIME, 0L);
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not present, so reaching
	 * the next line means it exists. GET_ACTIVITIES only widens what is returned.
	 */
	public static boolean isPackageInstalled(@NonNull Context context,
	                                         @NonNull String packageName) {
		PackageManager packageManager = context.getPackageManager();
		boolean installed;
		try {
			packageManager.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	public static void setNotification(@NonNull Context context, boolean enabled) {
		// Toggles only when the stored state differs from the wanted one; the two branches
		// together amount to enabled != isUsingNotification. For example, stored true with enabled
		// false flips the value to false, and stored true with enabled true does nothing.
		if ((!enabled && isUsingNotification(context)) ||
				(enabled && !isUsingNotification(context))) {
			toggleNotification(context);
		}
	}

	public boolean isWiqEnabled() {
		// Requires API level 11 or higher
		return isWiqEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public boolean isPromoCodeEnabled() {
		return isPromoCodeEnabled;
	}

	public boolean isRecommendedOpponentsEnabled() {
		return isRecommendedOpponentsEnabled;
	}

	public boolean isReviewPopupEnabled() {
		return isReviewPopupEnabled;
	}

	@Nullable
	public static HttpCookie getAuthCookie(@NonNull Context context) {
		// Scans every entry of the "cookieStore" preferences file for a key containing "|auth".
		SharedPreferences cookieStore = context.getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
		Map<String, ?> keys = cookieStore.getAll();

		HttpCookie ret = null;
		// When several keys match, the one visited last wins, and SharedPreferences.getAll gives
		// no fixed order. A matching entry whose value is not a String makes the cast throw
		// ClassCastException.
		for (Map.Entry<String, ?> entry : keys.entrySet()) {
			if (entry.getKey().contains("|auth")) {
				ret = new SerializableHttpCookie(false).decode((String) entry.getValue());
			}
		}

		return ret;
	}

	/**
	 * Copies each argument into its field. The three corner fields are stored only under the
	 * condition below; otherwise they stay null until the corner setters are called.
	 */
	public QkSettingsHelper(double feoSeconds, int maxFreeGames,
			int giveUpPointLoss, double premiumPopupFrequency, double splashFrequency,
			String adProvider, long currentUserID, int refreshFrequency, int autoFullRefreshFreq,
			String cornerImageURL, String cornerURL, String action, String override, String coinBundles,
			String lifelines, long freeCoinGenerationTime, long freeCoinGenerationAmount,
			double lifelineAdFrequency, boolean isUsingLifeLineMode, long startingCoins,
			int imageQuestionRetries, boolean isFbAnalyticsEnabled, boolean isCqmEnabled,
			boolean isReviewPopupEnabled, boolean isWiqEnabled, boolean isPromoCodeEnabled,
			boolean isRecommendedOpponentsEnabled, float adFrequency, long promoID) {
		
		this.feoSeconds = feoSeconds;
		this.maxFreeGames = maxFreeGames;
		this.giveUpPointLoss = giveUpPointLoss;
		this.premiumPopupFrequency = premiumPopupFrequency;
		this.splashFrequency = splashFrequency;
		this.adProvider = adProvider;
		this.currentUserID = currentUserID;
		this.refreshFrequency = refreshFrequency;
		this.autoFullRefreshFreq = autoFullRefreshFreq;
		this.override = override;
		this.coinBundles = coinBundles;
		this.lifelines = lifelines;
		this.freeCoinGenerationAmount = freeCoinGenerationAmount;
		this.freeCoinGenerationTime = freeCoinGenerationTime;
		this.lifelineAdFrequency = lifelineAdFrequency;
		this.isUsingLifeLineMode = isUsingLifeLineMode;
		this.startingCoins = startingCoins;
		this.imageQuestionRetries = imageQuestionRetries;
		this.isFbAnalyticsEnabled = isFbAnalyticsEnabled;
		this.isCqmEnabled = isCqmEnabled;
		this.isReviewPopupEnabled = isReviewPopupEnabled;
		this.isWiqEnabled = isWiqEnabled;
		this.isPromoCodeEnabled = isPromoCodeEnabled;
		this.isRecommendedOpponentsEnabled = isRecommendedOpponentsEnabled;
		this.adFrequency = adFrequency;
		this.promoID = promoID;
		// Only keep the corner info if there is a url, an Active TV action or a promo
		boolean hasCornerUrl = cornerURL != null && !cornerURL.equals("");
		boolean hasActiveTv = "tv_full".equals(action) || "tvn".equals(action);

		if (hasCornerUrl || hasActiveTv || promoID > 0) {
			this.cornerImageURL = cornerImageURL;
			this.cornerURL = cornerURL;
			this.action = action;
		}
	}

	/**
	 * Returns null both when no list is stored and when the stored text is not a valid JSON array.
	 */
	public static JSONArray getGameRefreshList(Context c) {
		SharedPreferences sharedPreferences = getGameRefreshPrefs(c);
		String gamesJson = sharedPreferences.getString(PREF_KEY_GAME_REFRESH_LIST, null);
		JSONArray games = null;
		if (gamesJson != null) {
			try {
				games = new JSONArray(gamesJson);
			} catch (JSONException e) {
				// Leave games null;
			}
		}
		return games;
	}

	/**
	 * Deletes every entry in the app's data directory except "lib" and "databases", recursing into
	 * folders. The result is true only if every deletion reported success.
	 */
	public static boolean clearAppDataExceptDatabase(@NonNull Context context) {
		File cacheDirectory = context.getCacheDir();
		// The parent of the cache directory is the app's private data directory, which holds
		// cache, preferences, files and databases.
		File applicationDirectory = new File(cacheDirectory.getParent());
		boolean success = true;
		if (applicationDirectory.exists()) {
			String[] fileNames = applicationDirectory.list();
			for (String fileName : fileNames) {
				if (!fileName.equals("lib") && !fileName.equals("databases")) {
					success &= deleteFile(new File(applicationDirectory, fileName));
				}
			}
		} else {
			// Returns false without deleting anything when the data directory is missing.
			success = false;
		}

		return success;
	}

	/**
	 * Deletes children first, because File.delete only removes empty directories. The returned
	 * value is the result of deleting the given file itself.
	 */
	private static boolean deleteFile(@NonNull File file) {
		boolean success = true;
		if (file.isDirectory()) {
			String[] children = file.list();
			for (String aChildren : children) {
				success &= deleteFile(new File(file, aChildren));
			}
		}
		return file.delete();
	}

	/**
	 * Parses override on every call without using overrideJson. It returns "" when override is
	 * null or is not valid JSON, and otherwise returns whatever QkJson.getString gives for
	 * QUIZZES_MENU_NAME.
	 */
	public String getMonthlyQuizMenuName() {
		String s = "";
		try {
			if (override != null) {
				s = QkJson.getString(new JSONObject(override), "QUIZZES_MENU_NAME");
			}
		} catch (JSONException ignored) {}
		return s;
	}

	public float getAdFrequency() {
		return adFrequency;
	}

	/**
	 * True whenever any text is stored under the list key, even "[]" or unparsable text.
	 * clearGameRefreshID is what makes this false.
	 */
	public static boolean hasGamesToRefresh(Context c) {
		SharedPreferences sharedPreferences = getGameRefreshPrefs(c);
		String gamesJson = sharedPreferences.getString(PREF_KEY_GAME_REFRESH_LIST, null);
		return gamesJson != null;
	}

	/**
	 * After a successful reload, requests a full refresh and then resets all pending-refresh
	 * state: the id list, the should-refresh flag and the failure counter.
	 */
	public static void handleSuccessfullGamesReload(Context c) {
		 QkRefreshGametableHelper.setFullRefresh(c);
		 clearGameRefreshID(c);
		 clearShouldRefreshGames(c);
		 clearFailedAttempts(c);

	}

	public static void clearFailedAttempts(Context c) {
		setFailedAttempts(0, c);
	}

	/**
	 * Uses commit, so the count is on disk before the method returns.
	 */
	public static void setFailedAttempts(int nFails, Context c) {
		SharedPreferences sharedPreferences = getGameRefreshPrefs(c);
		SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
		prefsEditor.putInt(PREF_KEY_FAILED_ATTEMPTS, nFails);
		prefsEditor.commit();
	}

	/**
	 * Counts consecutive failed reloads. After too many, it stops retrying the queued ids and
	 * falls back to a full refresh.
	 */
	public static void handleFailedGamesReload(Context c) {
		int nFails = getGameRefreshPrefs(c)
				.getInt(PREF_KEY_FAILED_ATTEMPTS, 0);
		// Trace from 0: failures one to three raise the count to 1, 2 and 3. The fourth failure
		// sees 3 > 2, resets the count to 0, requests a full refresh and clears the queued ids and
		// the flag.
		if (nFails > 2) {
			clearFailedAttempts(c);
			QkRefreshGametableHelper.setFullRefresh(c);
			clearGameRefreshID(c);
			clearShouldRefreshGames(c);
		} else {
			setFailedAttempts(nFails + 1, c);
		}
	}

	/**
	 * Adds a game id to the pending-refresh JSON list unless it is already there. If the stored
	 * list is unreadable, a new list is started and replaces it on write.
	 */
	public static void appendGameRefreshID(Context c, long gid) {
		SharedPreferences sharedPreferences = getGameRefreshPrefs(c);
		JSONArray games = getGameRefreshList(c);
		if (games == null) {
			games = new JSONArray();
		}
		boolean contains = false;
		// Linear duplicate check. optLong yields 0 for entries that are not numbers. Example: with
		// [12,40] stored, adding 40 writes nothing, while adding 7 stores [12,40,7].
		for (int i = 0; i < games.length(); i++) {
			long cgid = games.optLong(i);
			if (cgid == gid) {
				contains = true;
				break;
			}
		}
		if (!contains) {
			games.put(gid);

			String gamesJson = games.toString();
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			prefsEditor.putString(PREF_KEY_GAME_REFRESH_LIST, gamesJson);
			prefsEditor.commit();
		}
	}

	/**
	 * Counter kept under "nUpgradePopups" in the PREF_SETTINGS_NAME file; it is 0 if never
	 * incremented.
	 */
	public static int getNumberOfUpgradePopupsShown(Context activity) {
		SharedPreferences sharedSettings = activity.getSharedPreferences(
				PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		int nTimes = sharedSettings.getInt("nUpgradePopups", 0);
		return nTimes;
	}

	/**
	 * Reads the current count and writes count + 1 through apply.
	 */
	public static void incrementNumberOfUpgradePopupsShown(Context activity) {
		SharedPreferences sharedSettings = activity.getSharedPreferences(
				PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedSettings.edit();
		int n = getNumberOfUpgradePopupsShown(activity);
		edit.putInt("nUpgradePopups", n + 1);
		edit.apply();
	}

	/**
	 * Returns 0 when no showing has been recorded; otherwise the epoch milliseconds stored by
	 * setUpgradePopupLastShown.
	 */
	public static long getUpgradePopupLastShown(Context activity) {
		SharedPreferences sharedSettings = activity.getSharedPreferences(
				PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		return sharedSettings.getLong("upgradePopupLastSeen", 0);
	}

	public static void setUpgradePopupLastShown(Context activity) {
		SharedPreferences sharedSettings = activity.getSharedPreferences(
				PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedSettings.edit();
		edit.putLong("upgradePopupLastSeen", Calendar.getInstance().getTimeInMillis());
		edit.apply();
	}

	/**
	 * Returns a boxed Boolean, but the preference read always yields a value (false by default),
	 * so the result is not null.
	 */
	public static Boolean hasSeenGDPRPopup(Context c) {
		return c.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE)
				.getBoolean(KEY_GDPR_POPUP_SEEN, false);
	}

	public static void setHasSeenGDPRPopup(Context c) {
		c.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE)
				.edit().putBoolean(KEY_GDPR_POPUP_SEEN, true).apply();
	}

	/**
	 * Stores false explicitly instead of removing the key; shouldRefreshGames treats both cases as
	 * false.
	 */
	public static void clearShouldRefreshGames(Context c) {
		SharedPreferences sharedPreferences = getGameRefreshPrefs(c);
		SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
		prefsEditor.putBoolean(PREF_KEY_SHOULDREFRESH, false);
		prefsEditor.commit();
	}

	/**
	 * Uses commit, so the flag is on disk before the method returns.
	 */
	public static void setShouldRefreshGames(Context c) {
		SharedPreferences sharedPreferences = getGameRefreshPrefs(c);
		SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
		prefsEditor.putBoolean(PREF_KEY_SHOULDREFRESH, true);
		prefsEditor.commit();
	}

	public static boolean shouldRefreshGames(Context c) {
		SharedPreferences sharedPreferences = getGameRefreshPrefs(c);
		return sharedPreferences.getBoolean(PREF_KEY_SHOULDREFRESH, false);

	}

	/**
	 * Passing null to putString removes the key, which also makes hasGamesToRefresh return false.
	 */
	public static void clearGameRefreshID(Context c) {
		SharedPreferences sharedPreferences = getGameRefreshPrefs(c);
		SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
		prefsEditor.putString(PREF_KEY_GAME_REFRESH_LIST, null);
		prefsEditor.commit();
	}

	public static boolean shouldShowMonthlyQuizRules(Context c) {
		return c.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE)
				.getBoolean(PREF_KEY_MONTHLY_QUIZ_SHOULD_SHOW_RULES, true);
	}

	public static void setShouldShowMonthlyQuizRules(Context c, boolean should) {
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_SETTINGS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedSettings.edit();
		editor.putBoolean(PREF_KEY_MONTHLY_QUIZ_SHOULD_SHOW_RULES, should);
		editor.apply();
	}

	/**
	 * Every refresh-queue read and write goes through this one preferences file.
	 */
	public static SharedPreferences getGameRefreshPrefs(Context c) {
		SharedPreferences sharedPreferences = c.getSharedPreferences(PREF_KEY_GAME_REFRESH_LIST,
                Context.MODE_PRIVATE);
		return sharedPreferences;
	}

	/**
	 * Appends the id to the base key, so regIdKey(42) gives "reg_id42".
	 */
	public static String keyForUser(long userId, String key) {
		return key+userId;
	}

	public static String oldIdKey(long userId) {
		return keyForUser(userId, KEY_OLD_REG_ID);
	}

	public static String regIdKey(long userId) {
		return keyForUser(userId, KEY_REG_ID);
	}

	public static String uploadedKey(long userId) {
		return keyForUser(userId, KEY_IS_UPLOADED);
	}

	public static String versionCodeKey(long userId) {
		return keyForUser(userId, KEY_VERSION_CODE);
	}

	/**
	 * Returns the previous registration id that setRegId keeps when the id changes. It is null
	 * when none is kept or after setIsRegIdUploaded removed it.
	 */
	public static String getOldRegId(Context activity, long userId) {
		SharedPreferences sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME,
				Context.MODE_PRIVATE);
		String key = oldIdKey(userId);
		String oldId = sharedSettings.getString(key, null);

		return oldId;
	}

	public static String getRegId(Context activity, long userId) {
		SharedPreferences sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME,
				Context.MODE_PRIVATE);
		String key = regIdKey(userId);
		return sharedSettings.getString(key, null);
	}

	/**
	 * Moves a registration token from the user's database row into preferences and marks it as
	 * uploaded. Nothing happens if the row holds no token.
	 */
	public static void moveRegIdFromSqlite(Context activity, User user, DatabaseHandler dbHandler) {
		String regId = user.getApnTokenDeprecated();
		if (regId != null) {
			SharedPreferences sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedSettings.edit();
			String regKey = regIdKey(user.getId());
			editor.putString(regKey, regId);
			String uploadKey = uploadedKey(user.getId());
			editor.putBoolean(uploadKey, true);
			// The database copy is cleared only after the preferences write succeeded, so a failed
			// commit leaves the token where it was.
			boolean commited = editor.commit();
			if (commited) {
				user.setApnTokenDeprecated(null);
				dbHandler.saveUser(user);
			}
		}
	}

	/**
	 * Stores a new registration id for a user. A null regId writes nothing, but the empty editor
	 * is still committed.
	 */
	public static void setRegId(Context activity, long userId, String regId) {
		SharedPreferences sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME,
                Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedSettings.edit();
		String oldKey = oldIdKey(userId);
		String regKey = regIdKey(userId);
		// The id currently stored becomes the candidate old id. Example: stored "A", new "B" gives
		// old_reg_id "A", reg_id "B" and is_uploaded false; new "A" only sets is_uploaded to true.
		String oldId = sharedSettings.getString(regKey, null);
		if (regId != null) {
			boolean newIdSameAsOld = regId.equals(oldId);
			// Keep the previous id when it changes
			if (oldId != null && !newIdSameAsOld) {
				editor.putString(oldKey, oldId);
			}

			editor.putString(regKey, regId);
			String uploadKey = uploadedKey(userId);
			// An id equal to the stored one is treated as already uploaded; any other id must be
			// sent again by handleRegId.
			if (newIdSameAsOld) {
				editor.putBoolean(uploadKey, true); // it's uploaded if we have the same id
			} else {
				editor.putBoolean(uploadKey, false); // not the same id
			}

			String versionKey = versionCodeKey(userId);
            int versionCode = getVersionCode(activity);
            // getVersionCode returns 0 when it cannot read the package, and 0 is not stored, so
            // the previous version code is kept.
            if (versionCode > 0) {
                editor.putInt(versionKey, versionCode);
            }
		}

		editor.commit();
	}

	/**
	 * Defaults to false, so a user with no entry counts as not uploaded.
	 */
	public static boolean isRegIdUploaded(Context activity, long userId) {
		SharedPreferences sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME,
                Context.MODE_PRIVATE);

		String key = uploadedKey(userId);
		boolean isUploaded = sharedSettings.getBoolean(key, false);
		return isUploaded;
	}

    /**
     * Writes only the upload flag under uploadedKey(userId); the stored version code is written
     * only in setRegId.
     */
    public static void setVersionCode(Context activity, long userId, boolean isUploaded) {
        SharedPreferences sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedSettings.edit();
        String key = uploadedKey(userId);
        editor.putBoolean(key, isUploaded);
        editor.commit();
    }

    /**
     * Returns 0 when no version code has been stored for this user; haveOldRegId treats 0 as
     * stale.
     */
    public static int getStoredVersionCode(Context activity, long userId) {
        SharedPreferences sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME,
                Context.MODE_PRIVATE);
        String key = versionCodeKey(userId);
        return sharedSettings.getInt(key, 0);
    }

	/**
	 * Sets the upload flag and, in the same commit, drops the saved previous id for the user.
	 */
	public static void setIsRegIdUploaded(Context activity, long userId, boolean isUploaded) {
		SharedPreferences sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME,
                Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedSettings.edit();
		String uploadKey = uploadedKey(userId);
		editor.putBoolean(uploadKey, isUploaded);
		String oldKey = oldIdKey(userId);
		editor.remove(oldKey);
		editor.commit();
	}

	/**
	 * One-time migration of the stored background index from the old numbering to the new.
	 * PREF_BG_CONVERTED guards it, so later calls return at once.
	 */
	public static void convertBackgroundInt(Activity activity) {
		SharedPreferences sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME,
				Context.MODE_PRIVATE);
		boolean isConverted = sharedSettings.getBoolean(PREF_BG_CONVERTED, false);
		if (!isConverted) {
			SharedPreferences.Editor editor = sharedSettings.edit();

			int bgIndex = getBackgroundInt(activity);
			int newIndex = 0;
			// Old index to new index. Several old values share a new one (3 and 4 both map to 2),
			// and any old value outside 0 to 9 falls through to 0.
			switch (bgIndex) {
				// old = new
				case 0:
					newIndex = 0;
					break;
				case 1:
					newIndex = 5;
					break;
				case 2:
					newIndex = 4;
					break;
				case 3:
				case 4:
					newIndex = 2;
					break;
				case 5:
					newIndex = 0;
					break;
				case 6:
					newIndex = 5;
					break;
				case 7:
					newIndex = 1;
					break;
				case 8:
					newIndex = 6;
					break;
				case 9:
					newIndex = 8;
					break;

			}
			// saveNewBg writes through its own editor with apply and resets the cache; the
			// converted flag is committed separately afterwards.
			saveNewBg(activity, newIndex);
			editor.putBoolean(PREF_BG_CONVERTED, true);
			editor.commit();
		}
	}

	/**
	 * True when no version code has been stored for this user or the app's current version code
	 * differs from the stored one.
	 */
	public static boolean haveOldRegId(Context activity, long userId) {
        int currentId = getVersionCode(activity);
        int storedId = getStoredVersionCode(activity, userId);

        return storedId == 0 || currentId != storedId;
	}

	/**
	 * Registration is needed when the user has no id or the id was stored under a different app
	 * version.
	 */
	public static boolean shouldCallRegister(Context activity, long userId) {
		return getRegId(activity, userId) == null || haveOldRegId(activity, userId);
	}

	/**
	 * Default true: sound counts as on until toggleSound stores false.
	 */
	public static boolean isUsingSound(Context activity) {
		return activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_KEY_SOUND, true);
	}

	public static boolean isUsingNotification(Context activity) {
		return activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_KEY_NOTIFICATION, true);
	}

	public static boolean isUsingNotificationSound(Context activity) {
		return activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_KEY_NOTIFICATION_SOUND, true);
	}

	/**
	 * True only when an id exists and has not yet been marked as uploaded.
	 */
	public static boolean shouldUpdateToGameServer(Context activity, long userId) {
		return !isRegIdUploaded(activity, userId) && getRegId(activity, userId) != null;
	}

	/**
	 * Sends a pending registration id to the server without blocking.
	 */
	public static void handleRegId(final Context context, final long userId) {
		if (shouldUpdateToGameServer(context, userId)) {
			final String newRegId = getRegId(context, userId);
			// The request is enqueued, so this method returns before any answer. Only onApiSuccess
			// marks the id as uploaded; until then shouldUpdateToGameServer stays true and a later
			// call sends it again.
			QkApiWrapper.getInstance(context).updateRegistrationId(newRegId)
					.enqueue(new QkErrorAgnosticCallback(context) {
						@Override
						protected void onApiSuccess(JSONObject responseBody) {
							QkSettingsHelper.setIsRegIdUploaded(context, userId,true);
						}
					});
		}
	}

	/**
	 * Reads versionCode from the app's own PackageInfo and returns 0 if the lookup throws.
	 */
	public static int getVersionCode(Context activity) {
		PackageInfo pInfo;
		int version = 0;
		try {
			pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * 0 means no current user, as hasCurrentUser relies on.
	 */
	public static long getCurrentUserId(Context context) {
		return context.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE)
				.getLong(KEY_CURRENT_USER, 0);
	}

	public static boolean hasCurrentUser(Context context) {
		return getCurrentUserId(context) != 0;
	}

	/**
	 * Persists user.getId() with apply; user must not be null.
	 */
	public static void setCurrentUserId(Context context, User user) {
		SharedPreferences sharedSettings = context.getSharedPreferences(PREF_SETTINGS_NAME,
				Context.MODE_PRIVATE);
		long currentUserId = user.getId();
		SharedPreferences.Editor editor = sharedSettings.edit();
		editor.putLong(KEY_CURRENT_USER, currentUserId);
		editor.apply();
	}

	/**
	 * Vibration defaults to off, unlike sound and notifications, which default to on.
	 */
	public static boolean isUsingNotificationVibrate(Context activity) {
		return activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_KEY_NOTIFICATION_VIBRATE, false);
	}

	/**
	 * The write uses apply, and afterwards the cache is reset so the next getBackgroundInt reads
	 * the new index from preferences.
	 */
	public static void saveNewBg(Activity activity, int index) {
		SharedPreferences sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedSettings.edit();
		editor.putInt(PREF_KEY_BG, index);
		editor.apply();
		bgId = -1;
	}

	/**
	 * Loads the index from preferences once and then serves it from the static cache until
	 * saveNewBg resets it.
	 */
	public static int getBackgroundInt(@NonNull Context context) {
		if (bgId == -1) {
			bgId = context.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE)
					.getInt(PREF_KEY_BG, 0);
		}
		return bgId;
	}

	/**
	 * Reads the index straight from preferences instead of the cache and looks up a drawable named
	 * "bg_" plus the index, for example "bg_5". getIdentifier returns 0 when no drawable has that
	 * name.
	 */
	public static void setBackgroundDrawable(Activity activity) {
		int bgId = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE).getInt(PREF_KEY_BG, 0);
		String bgDrawableName = "bg_" + bgId;
		int resID = activity.getResources().getIdentifier(bgDrawableName, "drawable", activity.getPackageName());
		activity.getWindow().setBackgroundDrawableResource(resID);
	}

	/**
	 * Flips the stored value, treating a missing key as false, so the first toggle turns vibration
	 * on.
	 */
	public static void toggleNotificationVibrate(Context activity) {
		SharedPreferences sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME,
                Context.MODE_PRIVATE);
		boolean usingNotificationVibrate = sharedSettings.getBoolean(PREF_KEY_NOTIFICATION_VIBRATE, false);
		SharedPreferences.Editor editor = sharedSettings.edit();
        editor.putBoolean(PREF_KEY_NOTIFICATION_VIBRATE, !usingNotificationVibrate);
        editor.apply();
	}

	/**
	 * A missing key counts as true, so the first toggle turns notification sound off.
	 */
	public static void toggleNotificationSound(Context activity) {
		SharedPreferences sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		boolean usingNotificationSound = sharedSettings.getBoolean(PREF_KEY_NOTIFICATION_SOUND, true);
		SharedPreferences.Editor editor = sharedSettings.edit();
		editor.putBoolean(PREF_KEY_NOTIFICATION_SOUND, !usingNotificationSound);
		editor.apply();
	}

	/**
	 * A missing key counts as true, so the first toggle turns notifications off; setNotification
	 * uses this to reach a wanted state.
	 */
	public static void toggleNotification(Context activity) {
		SharedPreferences sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		boolean usingNotification = sharedSettings.getBoolean(PREF_KEY_NOTIFICATION, true);
		SharedPreferences.Editor editor = sharedSettings.edit();
		editor.putBoolean(PREF_KEY_NOTIFICATION, !usingNotification);
		editor.apply();
	}

	/**
	 * Same as getSelectedLanguage but returns null if no language has been set
	 * */
	@Nullable
	public static QkLanguage getSelectedLanguageNullIfNone(Context activity) {
		// Reads the stored text under "langcode", which is null when no language was ever chosen.
		SharedPreferences sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		String localeString = sharedSettings.getString(KEY_LOCALE_STRING, null);

		return QkLanguage.deserializeNullIfNull(activity, localeString);
	}

	@NonNull
	public static QkLanguage getSelectedLanguage(Context activity) {

		// Passes the stored text, which may be null, on to QkLanguage.deserialize.
		SharedPreferences sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		String localeString = sharedSettings.getString(KEY_LOCALE_STRING, null);

		return QkLanguage.deserialize(activity, localeString);
	}

	public static void setSelectedLanguage(Activity activity, QkLanguage language) {
		// A null language is ignored. Otherwise the choice is committed to disk before the
		// activity's locale is changed.
		if(language != null) {
			SharedPreferences sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedSettings.edit();

			editor.putString(KEY_LOCALE_STRING, QkLanguage.serialize(language));

			editor.commit();

			QkLanguageHelper.setLocale(activity, language.getLangCode(), language.getCountryCode());
		}
	}

	/**
	 * Same default of true as isUsingSound, but this method writes with commit, not apply.
	 */
	public static void toggleSound(Activity activity) {
		SharedPreferences sharedSettings = activity.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		boolean usingSound = sharedSettings.getBoolean(PREF_KEY_SOUND, true);
		SharedPreferences.Editor editor = sharedSettings.edit();

		editor.putBoolean(PREF_KEY_SOUND, !usingSound);
		editor.commit();
	}


	/**
	 * True if any one of five checks passes: the premium package, two user flags, the product
	 * helper's flag, or product code 2.
	 */
	public static boolean hasPremiumFeatures(Context context, User user) {
		boolean isPremium = isPremiumApp(context);
		return (isPremium || user.isFulmium() || user.isFeo() || ProductHelper.isFulmium(context)
				|| ProductHelper.getProduct(context) == 2);
	}

	/**
	 * Ads are hidden for the premium package, users with isFeo set, or product code 2. Unlike
	 * hasPremiumFeatures, the fulmium checks do not hide ads.
	 */
	public static boolean shouldShowAds(Context context, User user) {
		boolean isPremium = isPremiumApp(context);
		boolean hide = isPremium
				|| user.isFeo()
				|| ProductHelper.getProduct(context) == 2;
		return !hide;
	}


	/**
	 * Starts with the app_name resource and replaces it with the label the PackageManager reports;
	 * if the lookup fails, the resource string is kept.
	 */
	public static String getApplicationName(Context context) {
		String applicationName = context.getString(R.string.app_name);
		String packageName = context.getPackageName();
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo( packageName, 0);
			applicationName = (String) pm.getApplicationLabel(ai);
		} catch (final PackageManager.NameNotFoundException ignored) {
		}
		return applicationName;
	}

	/**
	 * Compares the end of the lowercased package name with a constant built by reversing a
	 * literal.
	 */
	public static boolean isPremiumApp(Context context) {
		boolean isPremium = false;

		String pk = context.getPackageName().toLowerCase();
		String mre = new StringBuffer("muimerp").reverse().toString();

		int mreLen = mre.length();
		int pkLen = pk.length();

		// The package name must be strictly longer than the constant. Example: a 20-character name
		// and a 7-character constant compare characters 13 to 19.
		if(pkLen > mreLen) {
			String compareStr = pk.substring(pkLen - mreLen, pkLen);
			isPremium = compareStr.equals(mre);
		}

		return isPremium;
	}

	/**
	 * String.replace removes every occurrence of both suffix texts, not only the one at the end.
	 */
	public static String getPackageBasename(Context context) {
		String baseName = context.getPackageName().replace(".premium", "");
		baseName = baseName.replace(".lite", "");
		return baseName;
	}

	public static Uri getUri(Context context, String subUri) {
		String baseName = context.getPackageName();
		final String urlString = "content://" + baseName + ".provider/" + subUri;
		return Uri.parse(urlString);
	}

	/**
	 * The path is the same key used for the current user id in preferences.
	 */
	public static Uri getCurrentUserUri(Context context, boolean lite) {
		return lite ? getLiteUri(context, KEY_CURRENT_USER)
				: getUri(context, KEY_CURRENT_USER);
	}

	public static Uri getCookieUri(Context context, boolean lite) {
		return lite ? getLiteUri(context, "cookies")
				: getUri(context, "cookies");
	}

	/**
	 * Swaps ".premium" for ".lite" in the own package name. From a package without ".premium" this
	 * points at the app's own provider.
	 */
	public static Uri getLiteUri(Context context, String subUri) {
		String baseName = context.getPackageName();
		final String urlString = "content://" + baseName.replace(".premium", ".lite") + ".provider/" + subUri;
		return Uri.parse(urlString);
	}

	/**
	 * Attempt to get a user id from the lite app if it is installed
	 */
	public static long getUserIdFromLiteApp(Context context) {
		// Get the current user from the content provider
		long id = 0;
		// Reads the "id" column of the first row. The result stays 0 when the provider is missing,
		// returns no cursor or no rows, or the query throws.
		try {
			Uri uri = getCurrentUserUri(context, true);
			Cursor c = context.getContentResolver().query(uri, null, null, null, null);
			if(c != null) {
				if(c.moveToFirst()) {
					id = c.getLong(c.getColumnIndex("id"));
				}
				c.close();
			}
		} catch (Exception e) {
			Log.d("sdfkjklsfj",e.getMessage());
		}
		return id;
	}

	/**
	 * Same query as getUserIdFromLiteApp, but reads the "locale" column. Returns null on any
	 * failure or when there are no rows.
	 */
	public static String getUserLocaleFromLiteApp(Context context) {
		String locale = null;
		try {
			Uri uri = getCurrentUserUri(context, true);
			Cursor c = context.getContentResolver().query(uri, null, null, null, null);
			if(c != null) {
				if(c.moveToFirst()) {
					locale = c.getString(c.getColumnIndex("locale"));
				}
				c.close();
			}
		} catch (Exception ignored) {}
		return locale;
	}

	/**
	 * Returns whether the other app package is installed, unless it is this package itself.
	 */
	public static boolean checkVersion(Context context) {
		PackageManager packageManager;
		String pName;
		boolean installed = false;
		// The package to check depends on the SDK level: a fixed package name from API 17 on, or
		// the name from QkLanguageHelper below that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			pName = "se.brisatra.quizkampen.de.lite";
		} else {
			pName = QkLanguageHelper.getPremiumAppName(context);
		}
		String pk = context.getPackageName().toLowerCase();
		// The own package is never reported as installed, so the result is false when both names
		// match.
		if (!pk.equals(pName)) {
			packageManager = context.getPackageManager();
			try {
				PackageInfo info = packageManager.getPackageInfo(pName, 0);
				if(info != null) {
					installed = true;
				} else {
					installed = false;
				}
			}catch(PackageManager.NameNotFoundException e) {
				installed = false;
			}
		}
		return installed;
	}

	/**
	 * True if any signing certificate of this package has the standard Android debug subject name.
	 */
	public static boolean isDebuggable(Context ctx) {
		X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
		boolean debuggable = false;

		try
		{
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),PackageManager.GET_SIGNATURES);
			Signature signatures[] = pinfo.signatures;

			// Each signature is parsed as an X.509 certificate, and the loop stops at the first
			// match. A lookup or certificate error leaves the result false.
			for ( int i = 0; i < signatures.length;i++ )
			{
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
				X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
				debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
				if (debuggable)
					break;
			}
		}
		catch (PackageManager.NameNotFoundException ignored)
		{
		}
		catch (CertificateException ignored)
		{
		}
		return debuggable;
	}

	/**
	 * Launches the other app, chosen by the same SDK rule as checkVersion.
	 */
	public static void startApp(Context context){
		String packageName;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			packageName = "se.brisatra.quizkampen.de.lite";
		} else {
			packageName = QkLanguageHelper.getPremiumAppName(context);
		}
		PackageManager pm = context.getPackageManager();
		try {
			// getLaunchIntentForPackage returns null when there is nothing to launch; the
			// resulting exception from startActivity is caught, so the call does nothing.
			Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
			context.startActivity(launchIntent);
		} catch(Exception ignored) {

		}
	}


	/**
	 * Reads a two-letter code from fixed character positions in the lowercased package name.
	 */
	private static String getCoutryAbbreviation(Context context) {
		String pk = context.getPackageName().toLowerCase();
		int pkLen = pk.length();
		String compareStr = "sv";
		// Only names longer than 23 characters are read, and the code is taken from the characters
		// at positions 23 and 24. Shorter names give "sv".
		if(pkLen > 23) {
			compareStr = pk.substring(23, 25);
		}
		return compareStr;
	}

	/**
	 * Maps the code from getCoutryAbbreviation to a fraction between 0 and 1, for example "de" to
	 * 0.05. Any code not listed, including "sv", gives 0. The float literals widen to double, so
	 * the values are close to, but not exactly, the decimals written.
	 */
	public static double crittercismFreq(Context context) {
		double freq = 0.00f;
		String compareStr = getCoutryAbbreviation(context);

		if(!compareStr.equals("sv")) {
			if(compareStr.equals("no")) {
				freq = 0.5f;
			} else if(compareStr.equals("de")) {
				freq = 0.05f; // 5% of the audience
			} else if(compareStr.equals("us")) {
				freq = 1.0f;
			} else if(compareStr.equals("uk")) {
				freq = 1.0f;
			} else if(compareStr.equals("es")) {
				freq = 1.0f;
			}
		}
		return freq;
	}

	/**
	 * Ignores its argument and returns true.
	 */
	public static boolean shouldCalculateUnreadMessageCheck(Context c) {
		return true;
	}

	/**
	 * Example: gameModeKey(1) gives "PREF_KEY_GAME_MODE_1", stored in the PREF_GAME_MODE file.
	 */
	public static String gameModeKey(int gameMode) {
		return PREF_KEY_GAME_MODE + "_" + gameMode;
	}

	public static int getGameModesStarted(Context context, int gameMode) {
		String key = gameModeKey(gameMode);
		SharedPreferences sharedSettings = context.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		return sharedSettings.getInt(key, 0);
	}

	/**
	 * Reads the count, adds one and writes it back with apply; a missing key counts as 0.
	 */
	public static void incGameModesStarted(Context context, int gameMode) {
		String key = gameModeKey(gameMode);
		SharedPreferences sharedSettings = context.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		int v = sharedSettings.getInt(key, 0);
		v++;
		SharedPreferences.Editor editor = sharedSettings.edit();
		editor.putInt(key, v);
		editor.apply();
	}

	public static boolean getLifelinesEnabled(Context context) {
		return context.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE).getBoolean(PREF_KEY_LIFELINES_ENABLED, false);
	}

	/**
	 * Writes only when the value changes.
	 */
	public static void setLifelinesEnabled(Context context, boolean newValue) {
		SharedPreferences sharedSettings = context.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		boolean previousValue = getLifelinesEnabled(context);
		if (previousValue != newValue) {
			SharedPreferences.Editor editor = sharedSettings.edit();
			editor.putBoolean(PREF_KEY_LIFELINES_ENABLED, newValue);

			// Turning the flag from off to on resets the started count of game mode 0.
			// shouldShowNewGameModeNotfication then waits for more than three mode-0 games played
			// after enabling.
			if (!previousValue && newValue) {
				int type = 0;
				editor.putInt(gameModeKey(type), 0); // Reset the started count of game mode 0

			}
			editor.apply();
		}
	}

	/**
	 * Example: enabled, with 4 mode-0 games started and none of mode 1, gives true; a single
	 * mode-1 game hides it for good.
	 */
	public static boolean shouldShowNewGameModeNotfication(Context c) {
		return getLifelinesEnabled(c) && // The game mode is enabled
				getGameModesStarted(c, 0) > 3 && // The user has already played more than 3 normal games
				getGameModesStarted(c, 1) == 0; // The user has not yet played this game mode
	}

	public static boolean getCqmEnabled(Context context) {
		return context.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE).getBoolean(PREF_KEY_CQM_ENABLED, false);
	}

	/**
	 * Like setLifelinesEnabled, this writes only on change, but it resets no counters.
	 */
	public static void setCqmEnabled(Context context, boolean newValue) {
		SharedPreferences sharedSettings = context.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		if (getCqmEnabled(context) != newValue) {
			sharedSettings.edit().putBoolean(PREF_KEY_CQM_ENABLED, newValue).apply();
		}
	}

	/**
	 * All four checks must pass, and product code 2 never gets the notification.
	 */
	public static boolean shouldShowNewCqmNotification(Context c) {
		return getCqmEnabled(c) && !hasSeenCqm(c) && !hasCqmExpired()
				&& ProductHelper.getProduct(c) != 2;
	}

	public static boolean hasSeenOldQuizzesUnplayed(Context c) {
		return c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE)
				.getBoolean(PREF_HAS_SEEN_OLD_QUIZZES_UNPLAYED, false);
	}

	/**
	 * The key is the prefix plus the year, for example PREF_HAS_SEEN_YEAR_FINISHED_POPUP followed
	 * by the year number.
	 */
	public static boolean hasSeenYearFinishedPopupForYear(Context c, int year) {
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		return sharedSettings.getBoolean(PREF_HAS_SEEN_YEAR_FINISHED_POPUP + year, false);
	}

	public static void sethasSeenYearFinishedPopupForYear(Context c, int year) {
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		sharedSettings.edit().putBoolean(PREF_HAS_SEEN_YEAR_FINISHED_POPUP + year, true).apply();
	}

	public static void setHasSeenOldQuizzesUnplayed(Context c) {
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		sharedSettings.edit().putBoolean(PREF_HAS_SEEN_OLD_QUIZZES_UNPLAYED, true).apply();
	}

	public static boolean hasSeenCqm(Context c) {
		return c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE).getBoolean(PREF_KEY_CQM_SEEN, false);
	}

	public static void setHasSeenCqm(Context c) {
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		sharedSettings.edit().putBoolean(PREF_KEY_CQM_SEEN, true).apply();
	}

	public static boolean hasSeenMonthlyQuizStats(Context c) {
		return c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE).getBoolean(PREF_KEY_MONTHLY_QUIZ_STATS, false);
	}

	public static void setHasSeenMonthlyQuizStats(Context c) {
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		sharedSettings.edit().putBoolean(PREF_KEY_MONTHLY_QUIZ_STATS, true).apply();
	}

	/**
	 * The quiz id is appended to PREF_KEY_MONTHLY_QUIZ_STATS, so these entries are separate from
	 * the single flag read by hasSeenMonthlyQuizStats.
	 */
	public static boolean hasSeenMonthlyQuiz(Context c, long quizId) {
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		return sharedSettings.getBoolean(PREF_KEY_MONTHLY_QUIZ_STATS + quizId, false);
	}

	public static void setHasSeenMonthlyQuiz(Context c, long quizId) {
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		sharedSettings.edit().putBoolean(PREF_KEY_MONTHLY_QUIZ_STATS + quizId, true).apply();
	}

	/**
	 * Uses the PREF_KEY_MONTHLY_QUIZ prefix with the quiz id, a different key from
	 * hasSeenMonthlyQuiz for the same id.
	 */
	public static boolean hasSeenMonthlyQuizFinished(Context c, long quizId) {
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		return sharedSettings.getBoolean(PREF_KEY_MONTHLY_QUIZ + quizId, false);
	}

	public static void setHasSeenMonthlyQuizFinished(Context c, long quizId) {
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		sharedSettings.edit().putBoolean(PREF_KEY_MONTHLY_QUIZ + quizId, true).apply();
	}

	public static boolean hasSeenRecommendedOpponents(Context c) {
		return c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE)
				.getBoolean(PREF_KEY_RECOMMENDED_SEEN, false);
	}

	public static void setHasSeenRecommendedOpponents(Context c) {
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		sharedSettings.edit().putBoolean(PREF_KEY_RECOMMENDED_SEEN, true).apply();
	}

	public static boolean shouldShowNewWiqNotification(Context c) {
		return getWiqEnabled(c) && !hasSeenWiq(c);
	}

	/**
	 * Builds a DatabaseHandler and loads the settings on every call. No stored settings gives
	 * false; otherwise the instance check, including its SDK gate, decides.
	 */
	public static boolean getWiqEnabled(Context c) {
		QkSettingsHelper settingsHelper = new DatabaseHandler(c).getSettings();
		return settingsHelper != null && settingsHelper.isWiqEnabled();
	}

	public static boolean hasSeenWiq(Context c) {
		return c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE)
				.getBoolean(PREF_KEY_WIQ_SEEN, false);
	}

	public static void setHasSeenWiq(Context c) {
		SharedPreferences sharedSettings = c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE);
		sharedSettings.edit().putBoolean(PREF_KEY_WIQ_SEEN, true).apply();
	}

	/**
	 * Compares the current time with a fixed calendar date, taken as local midnight. The result is
	 * true only strictly after that moment.
	 */
	public static boolean hasCqmExpired() {
		final Calendar now = new GregorianCalendar();
		Calendar expire = new GregorianCalendar(2016, Calendar.MARCH, 1);
		return now.getTimeInMillis() - expire.getTimeInMillis() > 0;
	}

	/**
	 * Decided only by the product code, not by any stored preference.
	 */
	public static boolean isOnlyUsingLifelineMode(Context context) {
		return ProductHelper.getProduct(context) == 1;
	}

	public static void setIsGuestUser(Context c, boolean value) {
		c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE)
				.edit()
				.putBoolean(PREF_KEY_IS_GUEST_USER, value)
				.apply();
	}

	public static boolean isGuestUser(Context c) {
		return c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE)
				.getBoolean(PREF_KEY_IS_GUEST_USER, false);
	}

	/**
	 * A null user stores -1, the same value the getter returns when nothing was ever stored.
	 */
	public static void setRecentlyChallengedUser(Context c, User user) {
		long challengedUserId = user == null ? -1 : user.getId();
		c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE)
				.edit()
				.putLong(PREF_KEY_CHALLENGED_USER, challengedUserId)
				.apply();
	}

	/**
	 * -1 means no user has been recorded or the last call passed null.
	 */
	public static long getRecentlyChallengedUser(Context c) {
		return c.getSharedPreferences(PREF_GAME_MODE, Context.MODE_PRIVATE)
				.getLong(PREF_KEY_CHALLENGED_USER, -1);
	}

	/**
	 * Stores the font size setting.
	 *
	 * Valid values are 0 for small font, 1 for normal font and 2 for large font.
	 */
	public static void setFontSize(Context c, int sizeIndex) {
		// Example: 5 is stored as 2, -3 as 0, and 1 as 1.
		int min = Math.min(Math.max(sizeIndex, 0), 2); // Enforce interval between 0 and 2
		c.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE).edit()
				.putInt(PREF_KEY_FONT_SIZE, min).apply();
	}

	/**
	 * Returns -1 when no size was ever stored, which is distinct from the valid range 0 to 2.
	 */
	public static int getFontSize(Context c) {
		return c.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE)
				.getInt(PREF_KEY_FONT_SIZE, -1);
	}

	public long getCurrentUserID() {
		return currentUserID;
	}

	public void setCurrentUserID(long currentUserID) {
		this.currentUserID = currentUserID;
	}

	public boolean isFbAnalyticsEnabled() {
		return isFbAnalyticsEnabled;
	}

	public boolean isCqmEnabled() {
		return isCqmEnabled;
	}

	public boolean isUsingLifeLineMode() {
		return isUsingLifeLineMode;
	}

	public String getAction() {
		return action;
	}

	public String getCornerImageURL() {
		return cornerImageURL;
	}

	public void setCornerImageURL(String cornerImageURL) {
		this.cornerImageURL = cornerImageURL;
	}

	public String getCornerURL() {
		return cornerURL;
	}

	public void setCornerURL(String cornerURL) {
		this.cornerURL = cornerURL;
	}

	public long getPromoID() {
		return promoID;
	}
	/**
	 * Starts from the upgrade_price resource and replaces it with UPGRADE_PRICE from the override
	 * JSON when that value is present and not empty.
	 */
	public String getPrice(Context c) {
		String price = c.getString(se.brisatra.quizkampen.base.R.string.upgrade_price);
		if (override == null) {
			Log.d("yo", "override json is null!");
		} else {
			// Parsed once and cached in overrideJson. If parsing fails the cache stays null, the
			// resource price is used, and the next call tries to parse again.
			if (overrideJson == null) {
				try {
					overrideJson = new JSONObject(override);
				} catch (JSONException ignored) {}
				Log.d("yo", "Using override json from server="+override);
			}

			if (overrideJson != null) {
				String overridePrice = QkJson.getString(overrideJson, "UPGRADE_PRICE");
				if (overridePrice != null && !overridePrice.isEmpty()) {
					price = overridePrice;
					Log.d("yo", "Using override price!");
				}
			}
		}
		return price;
	}

	/**
	 * Both strings must be non-null and non-empty; whitespace or invalid JSON still counts as
	 * data.
	 */
	public boolean hasLifelineAndCoinsData() {
		return lifelines != null && coinBundles != null
				&& !lifelines.isEmpty() && !coinBundles.isEmpty();
	}

	public long getStartingCoins() {
		return startingCoins;
	}

	/**
	 * Returns the memoized entry for a type when there is one. If lifelines is null, it returns
	 * null and caches nothing.
	 */
	public QkLifelineViewData getLifelineDetails(int type) {
		QkLifelineViewData qkLifelineViewData;
		if (qkLifelineInventory.containsKey(type)) {
			qkLifelineViewData = qkLifelineInventory.get(type);
		} else if (lifelines == null) {
			Log.d("yo", "lifelines json is null!");
			qkLifelineViewData = null;
		} else {
			// A parse failure leaves lifelinesJson null. The entry below is then built with null
			// data and still cached, so that type keeps null data for the life of this instance.
			if (lifelinesJson == null) {
				try {
					lifelinesJson = new JSONObject(lifelines);
				} catch (JSONException ignored) {}
				Log.d("yo", "Using lifeline json from server="+lifelines);
			}

			qkLifelineViewData = new QkLifelineViewData();
			qkLifelineViewData.setType(type);
			// Lifeline types are looked up as string keys, so type 3 reads the object under "3"; a
			// missing key gives null data.
			qkLifelineViewData.setData(lifelinesJson == null ? null : lifelinesJson.optJSONObject("" + type));

			qkLifelineInventory.put(type, qkLifelineViewData);
		}
		return qkLifelineViewData;
	}

	/**
	 * Same memo-and-parse pattern as getLifelineDetails, keyed by sku. A null coinBundles returns
	 * null without caching, and a missing sku caches an entry with null data.
	 */
	public QkCoinsData getCoinBundleDetails(String sku) {
		QkCoinsData qkCoinsData;
		if (qkCoinsInventory.containsKey(sku)) {
			qkCoinsData = qkCoinsInventory.get(sku);
		} else if (coinBundles == null) {
			Log.d("yo", "Coins bundle json is null!");
			qkCoinsData = null;
		} else {
			if (coinBundlesJson == null) {
				try {
					coinBundlesJson = new JSONObject(coinBundles);
				} catch (JSONException ignored) {}
				Log.d("yo", "Using coins bundle json from server="+coinBundles);
			}

			qkCoinsData = new QkCoinsData(sku);
			qkCoinsData.setData(coinBundlesJson == null ? null : coinBundlesJson.optJSONObject(sku));

			qkCoinsInventory.put(sku, qkCoinsData);
		}
		return qkCoinsData;
	}

	public int getAutoFullRefreshFreq() {
		return autoFullRefreshFreq;
	}

	public int getImageQuestionRetries() {
		return imageQuestionRetries;
	}

	public double getFeoSeconds() {
		return feoSeconds;
	}

	public int getMaxFreeGames() {
		return maxFreeGames;
	}

	public int getGiveUpPointLoss() {
		return giveUpPointLoss;
	}

	public double getPremiumPopupFrequency() {
		return premiumPopupFrequency;
	}

	public double getSplashFrequency() {
		return splashFrequency;
	}

	public String getAdProvider() {
		return adProvider;
	}

	public int getRefreshFrequency() {
		return refreshFrequency;
	}

	public void setRefreshFrequency(int refreshFrequency) {
		this.refreshFrequency = refreshFrequency;
	}

	public double getLifelineAdFrequency() {
		return lifelineAdFrequency;
	}

	public String getOverride() {
		return override;
	}

	public String getLifelines() {
		return lifelines;
	}

	public String getCoinBundles() {
		return coinBundles;
	}

	public long getFreeCoinGenerationTime() {
		return freeCoinGenerationTime;
	}

	public long getFreeCoinGenerationAmount() {
		return freeCoinGenerationAmount;
	}

	/**
	 * Every instance reports SETTINGS_ID, whatever values it holds.
	 */
	@Override
	public long getId() {
		return SETTINGS_ID;
	}

	/**
	 * Throws IllegalAccessError unless the product code is 2, the one the message treats as
	 * enterprise. Callers must check the product before calling.
	 */
	public static boolean hasColorSchemeBeenManuallySet(@NonNull Context context) {
		if (ProductHelper.getProduct(context) != 2) {
			throw new IllegalAccessError("Something is weird because QkSettingsHelper#hasColorSchemeBeenManuallySet is being called in a non-enterprise build");
		}

		return context.getSharedPreferences(PREFERENCE_FILE_NAME_ENTERPRISE,
				Context.MODE_PRIVATE).getBoolean(ENTERPRISE_PREF_KEY_COLOR_SCHEME_MANUALLY_SET, false);
	}

	/**
	 * Stores whether the color scheme has been manually set. Only has an effect in enterprise builds.
	 *
	 * @param context used to store the preference
	 */
	public static void setColorSchemeManuallyHasBeenSet(@NonNull Context context, boolean hasBeenManuallySet) {
		// For any other product code the call does nothing, unlike the getter, which throws.
		if (ProductHelper.getProduct(context) == 2) {
			context.getSharedPreferences(PREFERENCE_FILE_NAME_ENTERPRISE, Context.MODE_PRIVATE)
					.edit().putBoolean(ENTERPRISE_PREF_KEY_COLOR_SCHEME_MANUALLY_SET, hasBeenManuallySet).apply();
		}
	}
}
