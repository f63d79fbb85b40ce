/*
 * Builds the authenticated Retrofit calls that the game screens use to reach the quiz backend, and
 * shows a loading dialog while a request may be running. A static factory picks a subclass, based
 * on the product stored in a Context, and every request goes through the shared IQkApiService held
 * in mService. Most request methods first turn their arguments into strings, call
 * showProgressDialog, then build a signature string with generateBaseAuthString and usually
 * Base64-encode it before passing it to the service with the same values. Dialogs pile up in a
 * FIFO queue, one per showProgressDialog call, and a single Timer removes the oldest after 45
 * seconds. Many optional features throw through unsupportedByServer unless a subclass overrides
 * them.
 */
package se.brisatra.quizkampen.connection.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.act.stats.TopListItem;
import se.brisatra.quizkampen.act.stats.TopListValueComparator;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkJson;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.billing.Base64;
import se.brisatra.quizkampen.helpers.billing.Purchase;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuizAnswers;

/**
 * Abstract base for the server-specific wrappers: holds the service, the dialog queue and the
 * signing helpers, while the non-final methods can be overridden per server.
 */
@SuppressWarnings("SameParameterValue")
public abstract class QkApiWrapper {

	/**
	 * Static, so every instance and the login path share the result of the most recent product
	 * check; it stays false until getInstance gets a non-null Context.
	 */
	private static boolean isEnterprise;

	/**
	 * Host for progress dialogs; while null, showProgressDialog does nothing and
	 * removeProgressDialog's posted task exits early.
	 */
	private Activity mActivityForDialog;

	/**
	 * Package-visible so invalidateService and subclasses can reach it; isInitialized treats null
	 * here as "not ready".
	 */
	IQkApiService mService;
	/**
	 * Dialogs are added at the tail and removed from the head, so each removal closes the oldest
	 * dialog still open.
	 */
	private Queue<ProgressDialog> mProgressDialogs = new ArrayDeque<>();
	/**
	 * Only one timer is live at a time: each new showProgressDialog cancels the previous one
	 * before scheduling its own.
	 */
	private Timer mTimer;

	QkApiWrapper(@NonNull IQkApiService service) {
		mService = service;
	}

	/**
	 * Tags passed as the reload parameter of getActiveGames and loadGame to say what triggered the
	 * refresh; ReloadType marks parameters that expect one of them.
	 */
	public static final String RELOAD_FIRST = "_f";                  // first load of the game
	public static final String RELOAD_MANUAL = "_m";
	public static final String RELOAD_TIME_OUT = "_t";
	public static final String RELOAD_PUSH = "_p";
	public static final String RELOAD_PUSH_TIME_OUT = "_pt";

	/**
	 * A null Context keeps the enterprise flag from the last non-null call, so the first call
	 * should pass a Context; otherwise the flag stays false and the Gae wrapper is chosen.
	 */
	@Contract("!null -> !null")
	public static QkApiWrapper getInstance(@Nullable Context preferActivity) {

		if (preferActivity != null) {
			isEnterprise = ProductHelper.getProduct(preferActivity) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE;
		}

		// The same static flag later makes login choose loginUsingEmail instead of login.
		if(isEnterprise){
			return QkEnterpriseApiWrapper.getInstance(preferActivity);
		}
		else{
			return QkGaeApiWrapper.getInstance(preferActivity);
		}
	}

	/**
	 * After this, isInitialized reports false for the instance until a new service is set.
	 */
	static void invalidateService(QkApiWrapper instance) {
		instance.mService = null;
	}

	/**
	 * The game id array is signed as its JSON text, for example [5,7] becomes the string "[5,7]",
	 * and that signature is passed on without Base64 encoding.
	 */
	public final Call<JSONObject> getGames(@NonNull JSONArray gameIds) {
		String paramsString = gameIds.toString();

		showProgressDialog();
		return mService.getGames(generateBaseAuthString(paramsString), paramsString);
	}

	public final Call<JSONObject> getActiveGames(@ReloadType String reloadParam) {
		showProgressDialog();
		return mService.getActiveGames(reloadParam);
	}

	public final Call<JSONObject> getGameStats() {
		showProgressDialog();
		return mService.getGameStats();
	}

	public final Call<JSONObject> getCategories() {
		showProgressDialog();
		return mService.getCategories();
	}

	public final Call<JSONObject> getTopList() {
		showProgressDialog();
		return mService.getTopList();
	}

	/**
	 * Every number is turned into its decimal string once, and those same strings are signed and
	 * sent, so the signature matches the values the server receives; no progress dialog is shown
	 * for votes.
	 */
	public final Call<JSONObject> voteQuestion(int questionType, long questionId, String updateType, int vote, long gameId, int questionNumber) {
		String questionTypeString = String.valueOf(questionType);
		String questionIdString = String.valueOf(questionId);
		String voteString = String.valueOf(vote);
		String gameIdString = String.valueOf(gameId);
		String questionNumberString = String.valueOf(questionNumber);

		// The sort inside generateBaseAuthString makes the argument order here irrelevant to the
		// signature; only the set of non-null values counts.
		String base64 = generateBaseAuthString(
				questionTypeString,
				questionIdString,
				updateType,
				voteString,
				gameIdString,
				questionNumberString
		);

		return mService.voteQuestion(
				Base64.encode(base64.getBytes()),
				questionTypeString,
				questionIdString,
				updateType,
				voteString,
				gameIdString,
				questionNumberString);
	}

	public final Call<JSONObject> getUserStats() {
		return mService.getUserStats();
	}

	/**
	 * Each error flag becomes "1" or "0", and the user, comment, timestamp, id and type of the
	 * question go into the signature with them.
	 */
	public final Call<JSONObject> reportQuestion(
			@NonNull QkQuestion question,
			@NonNull User loggedInUser,
			@NonNull String comment,
			boolean factualError,
			boolean spellingError,
			boolean categoryError,
			boolean inappropriateError) {
		// Base Auth String
		String userId = loggedInUser.getStringId();
		String userName = loggedInUser.getName();

		String questionTimeStamp = question.getTimestamp();
		String questionIdString = question.getStringId();
		String questionCommentString = comment;
		String questionFactualString = factualError ? "1" : "0";
		String questionSpellingString = spellingError ? "1" : "0";
		String questionCategoryString = categoryError ? "1" : "0";
		String questionInappropriateString = inappropriateError ? "1" : "0";
		String questionType = String.valueOf(question.getType());

		showProgressDialog();
		String base64 = generateBaseAuthString(
				userId,
				userName,
				questionCommentString,
				questionTimeStamp,
				questionIdString,
				questionFactualString,
				questionSpellingString,
				questionCategoryString,
				questionInappropriateString,
				questionType
		);

		return mService.reportQuestion(
				Base64.encode(base64.getBytes()),
				userId,
				userName,
				questionCommentString,
				questionTimeStamp,
				questionIdString,
				questionFactualString,
				questionSpellingString,
				questionCategoryString,
				questionInappropriateString,
				questionType);
	}

	/**
	 * The client id is a fixed string that is signed along with the new registration id.
	 */
	public final Call<JSONObject> updateRegistrationId(String newRegistrationId) {
		showProgressDialog();
		String clientId = "1";

		String authString = generateBaseAuthString(newRegistrationId, clientId);

		return mService.updateRegistrationId(Base64.encode(authString.getBytes()),
				newRegistrationId,
				clientId);
	}

	/**
	 * The password is never sent as typed: it is mixed with the salt from getRandomString, and
	 * that result is both signed and sent.
	 */
	public final Call<JSONObject> login(@NonNull Context context, @NonNull String name, @NonNull String password) {
		String securedPassword = QkHelper.generatePseudoEncryption(password, getRandomString(context));

		showProgressDialog();
		String authString = generateBaseAuthString(name, securedPassword);
		// Enterprise products log in by email, the others by name, and both calls get the same
		// arguments.
		return isEnterprise
				? mService.loginUsingEmail(Base64.encode(authString.getBytes()), name, securedPassword)
				: mService.login(Base64.encode(authString.getBytes()), name, securedPassword);
	}

	/**
	 * The opponent is given as a User here; the overload below takes a raw numeric id and builds
	 * the same request.
	 */
	public final Call<JSONObject> startNewGame(@NonNull User user, int mode, boolean wasRecommended) {
		String opponentIdString = user.getStringId();
		String modeString = String.valueOf(mode);
		String recommendedString = wasRecommended ? "1" : "0";

		showProgressDialog();
		// The inner call already joins the sorted values; the outer call gets that single string,
		// so it returns it unchanged.
		String authString = generateBaseAuthString(generateBaseAuthString(opponentIdString, modeString, recommendedString));
		return mService.startNewGame(Base64.encode(authString.getBytes()),
				opponentIdString,
				modeString,
				recommendedString);
	}

	public final Call<JSONObject> startNewGame(long userId, int mode, boolean wasRecommended) {
		String opponentIdString = String.valueOf(userId);
		String modeString = String.valueOf(mode);
		String recommendedString = wasRecommended ? "1" : "0";

		showProgressDialog();
		String authString = generateBaseAuthString(generateBaseAuthString(opponentIdString, modeString, recommendedString));
		return mService.startNewGame(Base64.encode(authString.getBytes()),
				opponentIdString,
				modeString,
				recommendedString);
	}

	public final Call<JSONObject> startNewRandomGame(int mode) {
		String modeString = String.valueOf(mode);

		showProgressDialog();
		String authString = generateBaseAuthString(modeString);

		return mService.startNewRandomGame(Base64.encode(authString.getBytes()), modeString);
	}

	public final Call<JSONObject> resetPassword(@NonNull String email) {
		showProgressDialog();
		String authString = generateBaseAuthString(email);

		return mService.resetPassword(Base64.encode(authString.getBytes()), email);
	}

	/**
	 * Without a stored registration id for this user, both regIdLocal and userIdString stay null,
	 * so generateBaseAuthString drops them and the request carries neither value.
	 */
	public final Call<JSONObject> autoLogin(@NonNull Context context, long userId) {
		String regIdLocal = QkSettingsHelper.getRegId(context, userId);
		String userIdString = null;
		if (regIdLocal != null) {
			userIdString = String.valueOf(userId);
		}

		showProgressDialog();
		String authString = generateBaseAuthString(regIdLocal, userIdString);
		return mService.autoLogin(Base64.encode(authString.getBytes()), regIdLocal, userIdString);
	}

	public final Call<JSONObject> addBlockedUser(@NonNull User user) {
		String userIdString = user.getStringId();
		showProgressDialog();
		String authString = generateBaseAuthString(userIdString);

		return mService.addBlockedUser(Base64.encode(authString.getBytes()), userIdString);
	}

	public final Call<JSONObject> removeBlockedUser(@NonNull User user) {
		String userIdString = user.getStringId();
		showProgressDialog();
		String authString = generateBaseAuthString(userIdString);

		return mService.removeBlockedUser(Base64.encode(authString.getBytes()), userIdString);
	}

	public final Call<JSONObject> updateAvatarCode(@NonNull String newAvatarCode) {
		showProgressDialog();
		String authString = generateBaseAuthString(newAvatarCode);

		return mService.updateAvatarCode(Base64.encode(authString.getBytes()), newAvatarCode);
	}

	public final Call<JSONObject> addFriend(@NonNull User user) {
		String userIdString = user.getStringId();
		showProgressDialog();
		String authString = generateBaseAuthString(userIdString);

		return mService.addFriend(Base64.encode(authString.getBytes()), userIdString);
	}

	/**
	 * Friend ids are serialised by Gson to a JSON array, for example ids 12 and 34 give "[12,34]";
	 * like getGames, the signature is passed on without Base64 encoding.
	 */
	public final Call<JSONObject> getTopListFriends(int mode, List<Long> friendIds) {

		showProgressDialog();

		String modeString = String.valueOf(mode);
		String friendsIdJsonList = new GsonBuilder().create().toJson(friendIds);
		String authString = generateBaseAuthString(modeString, friendsIdJsonList);

		return mService.getTopListFriends(authString, modeString, friendsIdJsonList);
	}

	public final Call<JSONObject> removeFriend(@NonNull User user) {
		String userIdString = user.getStringId();
		showProgressDialog();
		String authString = generateBaseAuthString(userIdString);

		return mService.removeFriend(Base64.encode(authString.getBytes()), userIdString);
	}

	/**
	 * The game object is marked declined locally before the request is built, so its state changes
	 * even if the request later fails.
	 */
	public Call<JSONObject> declineInvitation(@NonNull final Game game) {
		game.declineInvitation();
		return processGameRequest(false, game.getStringId());
	}

	public final Call<JSONObject> acceptInvitation(@NonNull final QkGame game) {
		game.acceptInvitation();
		return new Call<JSONObject>() {
			@Override
			public Response<JSONObject> execute() throws IOException {
				throw new UnsupportedOperationException("Unimplemented: Synchronous execution of this mockup");
			}

			@Override
			public void enqueue(Callback<JSONObject> callback) {
				// enqueue calls the callback synchronously on the caller's thread with an empty
				// JSON object, and a null callback is ignored; execute, cancel and clone all throw
				// UnsupportedOperationException.
				try {
					if (callback != null) {
						callback.onResponse(Response.success(new JSONObject("{}")), null);
					}
				} catch (JSONException e) {

				}
			}

			@Override
			public void cancel() {
				throw new UnsupportedOperationException("Unimplemented: Cancellation of execution of this mockup");
			}

			@Override
			public Call<JSONObject> clone() {
				throw new UnsupportedOperationException("Unimplemented: Cloning of this mockup");
			}
		};
	}

	/**
	 * Shared by accept and decline flows: the boolean is sent as "1" or "0" together with the game
	 * id.
	 */
	private Call<JSONObject> processGameRequest(boolean accept, @NonNull String gameIdString) {
		String acceptString = String.valueOf(accept ? 1 : 0);
		showProgressDialog();
		String authString = generateBaseAuthString(acceptString, gameIdString);

		return mService.processGameRequest(Base64.encode(authString.getBytes()),
				acceptString,
				gameIdString);
	}

	public Call<JSONObject> giveUpGame(@NonNull Game game) {
		String gameId = game.getStringId();
		showProgressDialog();
		String authString = generateBaseAuthString(gameId);

		return mService.giveUpGame(Base64.encode(authString.getBytes()), gameId);
	}

	/**
	 * Sends the player's answers and question types for the current round as JSON arrays, for
	 * example answers 0,2,1 become "[0,2,1]".
	 */
	public final Call<JSONObject> uploadRound(@NonNull QkGame game, @NonNull User loggedInUser) {
		List<Integer> answers = game.getMyanswers();
		List<Integer> questionTypes = game.getMyQuestionTypes();
		String myCurrentCategoryChoiceList = null;
		String gameJsonString = null;

		JSONArray answersJson = new JSONArray();
		JSONArray questionTypesJson = new JSONArray();
		for (int answer : answers) {
			answersJson.put(answer);
		}

		for (int questionType : questionTypes) {
			questionTypesJson.put(questionType);
		}

		// When the game has category choices, only the last character is sent, for example "312"
		// sends "2", and the full game JSON is left out; with no choices, the whole game is
		// serialised instead.
		String categories = game.getCategoryChoicesOnServerFormat();
		if (categories != null && categories.length() > 0) {
			myCurrentCategoryChoiceList = categories.substring(categories.length() - 1);
		} else {
			gameJsonString = QkGaeJsonHelper.jsonFromGame(game, loggedInUser);
		}
		String answersString = answersJson.toString();
		String questionTypesString = questionTypesJson.toString();
		String imageQuestionDisabled = game.isImageQuestionDisabled() ? "1" : "0";
		String lifelinesString = null;
		// Lifelines are included only in mode 1; in other modes the null value drops out of both
		// the signature and the request.
		if (game.getMode() == 1) {
			lifelinesString = game.getMyLifelinesOnServerFormat();
		}
		String gameIdString = game.getStringId();

		showProgressDialog();
		// Of myCurrentCategoryChoiceList and gameJsonString, exactly one is non-null, so the
		// signature always covers one of the two.
		String authString = generateBaseAuthString(
				answersString, questionTypesString, imageQuestionDisabled,
				lifelinesString, gameIdString, myCurrentCategoryChoiceList, gameJsonString);

		return mService.uploadRound(Base64.encode(authString.getBytes()), answersString,
				questionTypesString, imageQuestionDisabled, lifelinesString,
				gameIdString, myCurrentCategoryChoiceList, gameJsonString);
	}

	public final Call<JSONObject> loadGame(long gameId, @ReloadType String reloadType) {
		String gameIdString = String.valueOf(gameId);
		showProgressDialog();
		String authString = generateBaseAuthString(gameIdString);

		return mService.loadGame(Base64.encode(authString.getBytes()), gameIdString, reloadType);
	}

	/**
	 * Sent without a progress dialog, so logging never shows a loading spinner.
	 */
	public Call<JSONObject> logEvent(@NonNull String name, String timestamp, String param1) {
		String authString = generateBaseAuthString(name, timestamp, param1);

		return mService.logEvent(Base64.encode(authString.getBytes()), name, timestamp, param1);
	}

	public Call<JSONObject> getQuiz(@NonNull String quizId) {
		showProgressDialog();
		String authString = generateBaseAuthString(quizId);

		return mService.getQuiz(Base64.encode(authString.getBytes()), quizId);
	}

	public Call<JSONObject> getAllQuizzes() {
		return mService.getAllQuizzes();
	}

	public Call<JSONObject> getGlobalQuizTopList(@NonNull String quizId) {
		showProgressDialog();
		String authString = generateBaseAuthString(quizId);

		return mService.getGlobalQuizTopList(Base64.encode(authString.getBytes()), quizId);
	}

	/**
	 * Friend ids are JSON-encoded with Gson and signed with the quiz id; no progress dialog is
	 * shown, which also holds for the other friend quiz calls below.
	 */
	public Call<JSONObject> getFriendsQuizTopList(@NonNull String quizId, @NonNull List<Long> friendIds) {
		String friendIdsString = new GsonBuilder().create().toJson(friendIds);
		String authString = generateBaseAuthString(quizId, friendIdsString);

		return mService.getFriendsQuizTopList(Base64.encode(authString.getBytes()), quizId, friendIdsString);
	}

	public Call<JSONObject> getYearlyFriendsQuizTopList(@NonNull List<Long> friendIds, int year) {
		String yearString = String.valueOf(year);
		String friendIdsString = new GsonBuilder().create().toJson(friendIds);
		String authString = generateBaseAuthString(yearString, friendIdsString);

		return mService.getYearlyFriendsQuizTopLost(Base64.encode(authString.getBytes()), yearString, friendIdsString);
	}

	public Call<JSONObject> getFriendsThatHasNotPlayedQuiz(long quizId, @NonNull List<Long> friendIds) {
		String quizIdString = String.valueOf(quizId);
		String friendIdsString = new GsonBuilder().create().toJson(friendIds);
		String authString = generateBaseAuthString(quizIdString, friendIdsString);

		return mService.getFriendsThatHasNotPlayedQuiz(Base64.encode(authString.getBytes()), quizIdString, friendIdsString);
	}

	public Call<JSONObject> inviteFriendsToQuiz(long quizId, @NonNull List<Long> friendIds) {
		String quizIdString = String.valueOf(quizId);
		String friendIdsString = new GsonBuilder().create().toJson(friendIds);
		String authString = generateBaseAuthString(quizIdString, friendIdsString);
		return mService.inviteFriendsToQuiz(Base64.encode(authString.getBytes()), quizIdString, friendIdsString);
	}

	/**
	 * The answer list is serialised by Gson as JSON, and giving up is sent as "1" or "0".
	 */
	public Call<JSONObject> postQuizAnswers(@NonNull String quizId, @NonNull QkMonthlyQuizAnswers quizAnswers) {
		showProgressDialog();
		String answersString = new GsonBuilder().create().toJson(quizAnswers.getAnswers());
		String giveUpString = quizAnswers.didGiveUp() ? "1" : "0";
		String authString = generateBaseAuthString(quizId, answersString, giveUpString);

		return mService.postQuizAnswers(Base64.encode(authString.getBytes()), quizId, answersString, giveUpString);
	}

	public Call<JSONObject> searchForUser(String searchString) {
		showProgressDialog();
		String authString = generateBaseAuthString(searchString);

		return mService.searchForUser(Base64.encode(authString.getBytes()), searchString);
	}

	/**
	 * The password is salted only when it is non-empty, so an empty or null password is sent as
	 * null and drops out of the signature.
	 */
	public final Call<JSONObject> updateUserSettings(@NonNull Context context, String name, String email, String facebookId, String password, String accessToken, String tagline) {
		// only updates those parameters set
		String securedPassword = null;
		if (!TextUtils.isEmpty(password)) {
			securedPassword = QkHelper.generatePseudoEncryption(password, getRandomString(context));
		}

		showProgressDialog();

		String authString = generateBaseAuthString(
				name,
				email,
				facebookId,
				securedPassword,
				accessToken,
				tagline
		);

		return mService.updateUserSettings(Base64.encode(authString.getBytes()),
				name,
				email,
				facebookId,
				securedPassword,
				accessToken,
				tagline
		);
	}

	/**
	 * Same flow as updateUserSettings, except that the social id goes to the Vk endpoint.
	 */
	public final Call<JSONObject> updateUserSettingsVk(@NonNull Context context, String name, String email, String vkId, String password, String accessToken, String tagline) {
		// only updates those parameters set
		String securedPassword = null;
		if (!TextUtils.isEmpty(password)) {
			securedPassword = QkHelper.generatePseudoEncryption(password, getRandomString(context));
		}

		showProgressDialog();

		String authString = generateBaseAuthString(
				name,
				email,
				vkId,
				securedPassword,
				accessToken,
				tagline
		);

		return mService.updateUserSettingsVk(Base64.encode(authString.getBytes()),
				name,
				email,
				vkId,
				securedPassword,
				accessToken,
				tagline
		);
	}

	/**
	 * Like acceptInvitation, this returns a Call that never reaches the server: enqueue reports an
	 * empty JSON object at once.
	 */
	public final Call<JSONObject> getMessages() {
		return new Call<JSONObject>() {
			@Override
			public Response<JSONObject> execute() throws IOException {
				throw new UnsupportedOperationException("Unimplemented: Synchronous execution of this mockup");
			}

			@Override
			public void enqueue(Callback<JSONObject> callback) {
				try {
					if (callback != null) {
						callback.onResponse(Response.success(new JSONObject("{}")), null);
					}
				} catch (JSONException e) {

				}
			}

			@Override
			public void cancel() {
				throw new UnsupportedOperationException("Unimplemented: Cancellation of execution of this mockup");
			}

			@Override
			public Call<JSONObject> clone() {
				throw new UnsupportedOperationException("Unimplemented: Cloning of this mockup");
			}
		};
	}

	public final Call<JSONObject> postMessage(long gameId, @NonNull QkMessage message) {
		String gameIdString = String.valueOf(gameId);
		String messageString = message.getMessage();
		showProgressDialog();
		String authString = generateBaseAuthString(gameIdString, messageString);

		return mService.postMessage(Base64.encode(authString.getBytes()), gameIdString, messageString);
	}

	/**
	 * Throws as soon as it is called, so the methods that return this throw at the call site,
	 * before any Call object exists; a subclass has to override them to support the feature.
	 */
	private Call<JSONObject> unsupportedByServer(){
		throw new UnsupportedOperationException("Operation not supported by this server.");
	}

	public Call<JSONObject> getEnterpriseSettings() {
		return unsupportedByServer();
	}

	public Call<JSONObject> startNewBotGame() {
		return unsupportedByServer();
	}

	public Call<JSONObject> getTopListLifelines() {
		return unsupportedByServer();
	}

	public Call<JSONObject> removeFacebookId() {
		return unsupportedByServer();
	}

	public Call<JSONObject> removeVkId() {
		return unsupportedByServer();
	}

	public Call<JSONObject> searchForFacebookUsers(@NonNull String accessToken, @NonNull List<String> facebookIds) {
		return unsupportedByServer();
	}

	public Call<JSONObject> searchForVkUsers(@NonNull String accessToken, @NonNull String vkIds) {
		return unsupportedByServer();
	}

	public Call<JSONObject> canGivePremium(long userId) {
		return unsupportedByServer();
	}

	public Call<JSONObject> createUser(@NonNull Context context,
									 @NonNull String name,
									 String email,
									 @NonNull String password) {
		return unsupportedByServer();
	}

	public Call<JSONObject> createUser(@NonNull Context context,
									 @NonNull String name,
									 String email,
									 @Nullable String id,
									 @Nullable String password,
									 String accessToken) {
		return unsupportedByServer();
	}

	public Call<JSONObject> createUserByVkId(@NonNull Context context,
												@NonNull String name,
												String email,
												@Nullable String id,
												@Nullable String password,
												String accessToken) {
		return unsupportedByServer();
	}

	public Call<JSONObject> addFacebookId(@NonNull Context context, @NonNull String facebookId, @NonNull String token) {
		return unsupportedByServer();
	}

	public Call<JSONObject> addVkId(@NonNull Context context, @NonNull String vkId, @NonNull String token) {
		return unsupportedByServer();
	}

	public Call<JSONObject> loginUsingFacebook(@NonNull String id, @NonNull String accessToken){
		return unsupportedByServer();
	}

	public Call<JSONObject> loginUsingVk(@NonNull String id, @NonNull String accessToken){
		return unsupportedByServer();
	}

	public Call<JSONObject> findSuggestedOpponents(){
		return unsupportedByServer();
	}

	/**
	 * Unlike its neighbours, this one calls the service directly after showing a dialog.
	 */
	public Call<JSONObject> findMutualOpponents() {
		showProgressDialog();
		return mService.findMutualOpponents();
	}

	public Call<JSONObject> createTvUser(){
		return unsupportedByServer();
	}

	public Call<JSONObject> givePremium(long userId, @NonNull Purchase purchase){
		return unsupportedByServer();
	}

	public Call<JSONObject> addCoins(@NonNull Purchase purchase){
		return unsupportedByServer();
	}

	/**
	 * Text questions are sent with a null question type and a null part map, so no multipart image
	 * body is attached.
	 */
	public final Call<JSONObject> postQuestion(@NonNull String question,
											 @NonNull String correctAnswer,
											 @NonNull String wrong1,
											 @NonNull String wrong2,
											 @NonNull String wrong3,
											 long category,
											 @NonNull String userId,
											 @NonNull String userName) {

		showProgressDialog();
		return mService.postQuestion(question, correctAnswer, wrong1, wrong2, wrong3, String.valueOf(category),
				userName, userId, null, "0", null);
	}

	public final Call<JSONObject> postImageQuestion(@NonNull String question,
												@NonNull String correctAnswer,
												@NonNull String wrong1,
												@NonNull String wrong2,
												@NonNull String wrong3,
												long category,
												@NonNull String userId,
												@NonNull String userName,
												@NonNull byte[] imageData) {

		showProgressDialog();
		// Holds a single multipart part, so the capacity of 1 fits.
		Map<String, RequestBody> partWrapper = new HashMap<>(1);
		// The key closes the quoted part name and adds a filename attribute, so the part header
		// sent reads name="image_data"; filename="upload.png" and the PNG bytes arrive as an
		// uploaded file.
		partWrapper.put(
				String.format(Locale.ENGLISH,
						"image_data\"; filename=\"%s",
						"upload.png"
				),
				RequestBody.create(MediaType.parse("image/png"),
						imageData
				)
		);

		return mService.postQuestion(question, correctAnswer, wrong1, wrong2, wrong3, String.valueOf(category),
				userName, userId, QUESTION_TYPE_IMAGE, "image/png", partWrapper);
	}

	public final Call<JSONObject> getWritersTopList() {
		showProgressDialog();
		return mService.getWritersTopList();
	}

	public Call<JSONObject> cancelSubmittedQuestion(long questionId){
		return unsupportedByServer();
	}

	public Call<JSONObject> getCrowdApprovedQuestions(int page) {
		return unsupportedByServer();
	}

	public Call<JSONObject> getEditorApprovedQuestions(int page) {
		return unsupportedByServer();
	}

	public Call<JSONObject> getUnratedQuestions(int page) {
		return unsupportedByServer();
	}

	public Call<JSONObject> getDeclinedQuestions(int page) {
		return unsupportedByServer();
	}

	public Call<JSONObject> getComplaintTypes() {
		return unsupportedByServer();
	}

	public Call<JSONObject> postCqmVote(long questionId, int vote, float time, int correctAnswer, ArrayList<String> complaints, ArrayList<String> noComplaints) {
		return unsupportedByServer();
	}

	public Call<JSONObject> requestLoginPin(@NonNull String email){
		return unsupportedByServer();
	}

	public Call<JSONObject> getQuestionsToRate() {
		return unsupportedByServer();
	}

	public Call<JSONObject> postPromotionalCode(@NonNull CharSequence code) {
		return unsupportedByServer();
	}

	/**
	 * Null-safe: a missing instance and an instance whose service was cleared by invalidateService
	 * both count as not ready.
	 */
	public static boolean isInitialized(QkApiWrapper instance) {
		return instance != null && instance.mService != null;
	}

	static final String QUESTION_TYPE_TEXT = "0";
	static final String QUESTION_TYPE_IMAGE = "1";

	/**
	 * Empty marker annotation for the QUESTION_TYPE constants; it takes no values, so nothing is
	 * checked.
	 */
	@interface QuestionType { }

	/**
	 * Source-only marker for parameters that should get a RELOAD_ constant; with no value list,
	 * the compiler enforces nothing.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface ReloadType {}

	void setActivityForDialog(@NonNull Activity activity) {
		mActivityForDialog = activity;
	}

	/**
	 * Each call adds exactly one dialog to the queue, so a burst of N requests opens N dialogs,
	 * and they close one at a time through removeProgressDialog.
	 */
	void showProgressDialog() {
		if(mActivityForDialog != null) {
			// Dialogs and their Views have to be created on the UI thread, so all the work is
			// posted there.
			mActivityForDialog.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again on the UI thread because the activity may have finished, or
					// the field changed, after the Runnable was posted.
					if (mActivityForDialog == null || mActivityForDialog.isFinishing()) {
						return;
					}
					// Only the newest request's timeout survives: with two calls 10 s apart, the
					// first timer is cancelled, and 45 s after the second call only the oldest
					// dialog is removed, which leaves the other open.
					if (mTimer != null) {
						mTimer.cancel();
					}
					mTimer = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							removeProgressDialog();
						}
					};
					// 45000 ms is the safety timeout after which one dialog is removed, even if no
					// response arrived.
					mTimer.schedule(task, 45000);

					String loadingMessage = mActivityForDialog.getResources().getString(R.string.general_loading);
					if (mProgressDialogs != null && mActivityForDialog != null) {
						mProgressDialogs.add(ProgressDialog.show(mActivityForDialog, "", loadingMessage));
					}
				}
			});
		}
	}

	/**
	 * The timer thread and callers can both reach this; the actual removal is posted to the main
	 * looper, so the queue is only touched on the UI thread.
	 */
	private synchronized void removeProgressDialog(){
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			@Override
			public void run(){
				if (mActivityForDialog == null) {
					return;
				}

				// Removes at most one dialog per call, always the oldest; an empty queue does
				// nothing.
				if (!mProgressDialogs.isEmpty()) {
					ProgressDialog progressDialog = mProgressDialogs.remove();
					try {
						progressDialog.cancel();
					} catch (Exception e) { // catch dismissing dialog on dead activity
					}
				}
			}
		});
	}

	/**
	 * Closes one dialog and stops the pending timeout; other dialogs still in the queue stay open
	 * until later calls.
	 */
	public void cancelProgressDialog() {
		removeProgressDialog();
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	/**
	 * Gives the salt that login and the user-settings updates mix into passwords. It comes from
	 * the password_salt resource, and a fixed literal replaces it when QkHelper.isSwedenOrNorway
	 * is true, so the salt depends on that check.
	 */
	static String getRandomString(@NonNull Context c) {
		String key = c.getString(R.string.password_salt);

		if(QkHelper.isSwedenOrNorway(c)) {
			key = "3,141 592 653 589 793";
		} else if(ProductHelper.getProduct(c) != 2 && QkGaeApiClient.getInstance(c).isDevelopmentServer()) {
		}

		return key;
	}

	/**
	 * Builds the string that callers sign: null entries are skipped, the rest are sorted by String
	 * natural order (by char, not by number) and joined with no separator. For example ("b", null,
	 * "a", "10", "9") gives "109ab", since "10" sorts before "9".
	 */
	String generateBaseAuthString(@NonNull String... params) {
		List<String> paramList = new ArrayList<>();
		StringBuilder retString = new StringBuilder();

		// Drop null params, then sort the rest in alphabetical order
		for (String param : params) {
			if (param != null) {
				paramList.add(param);
			}
		}

		// Sorting makes the result independent of argument order, so callers may list parameters
		// in any order as long as the set is the same.
		Collections.sort(paramList);

		for (String param : paramList) {
			retString.append(param);
		}

		return retString.toString();
	}

	/**
	 * Expects a "users" array in the response and turns each entry into a TopListItem whose value
	 * is the long found under valueString; the list comes back sorted by TopListValueComparator.
	 */
	public final List<TopListItem> handleTopListRequest(@NonNull JSONObject jsonObject, String valueString) {
		JSONArray jsonArray = jsonObject.optJSONArray(KEY_USERS);

		List<TopListItem> topListItems = new ArrayList<>();

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.optJSONObject(i);
			String id = QkJson.getString(json, KEY_USER_ID);
			String avatarCode = QkJson.getString(json, KEY_AVATAR_CODE);
			String nameString = QkJson.getString(json, KEY_NAME);
			String tagLine = QkJson.getString(json, KEY_TAGLINE);

			long userId = 0;
			// Non-numeric or empty ids fall back to user id 0 instead of throwing, for example
			// "abc" gives 0 and "42" gives 42.
			if (!TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id)) {
				userId = Long.parseLong(id);
			}
			User user = new User(userId, nameString, avatarCode, tagLine);

			// optLong gives 0 when the key is missing or not numeric, so such users show a value
			// of "0".
			String stringValue = String.valueOf(json.optLong(valueString));
			TopListItem topListItem = new TopListItem(stringValue, user);

			topListItems.add(topListItem);
		}

		// Sorted after all items are parsed, so the server's order of entries does not matter.
		Collections.sort(topListItems, new TopListValueComparator());
		return topListItems;
	}

	/* JSON KEY STRINGS */
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_AVATAR_CODE = "avatar_code";
	private static final String KEY_NAME = "name";
	private static final String KEY_TAGLINE = "tagline";
	private static final String KEY_USERS = "users";
}
