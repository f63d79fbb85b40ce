/*
 * Declares the quiz server's HTTP endpoints as Retrofit methods, and Retrofit builds the
 * implementation at runtime. Each method returns an unexecuted Call<JSONObject>, so nothing is
 * sent until a caller executes or enqueues it, and a converter able to produce JSONObject must be
 * registered. Paths are relative and resolve against the Retrofit base URL. Most POSTs take an
 * hmac header as their first argument. Apart from one part map, every argument is a String, so
 * callers format numbers, flags and lists into text themselves. Several endpoints share one server
 * path and differ only in which identity fields they send.
 */
package se.brisatra.quizkampen.connection.client;

import com.squareup.okhttp.RequestBody;

import java.util.Map;

import org.json.JSONObject;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Package-private, so only code in the client package can use a Retrofit-built instance. A
 * returned Call can be executed once; clone it to send the same request again.
 */
interface IQkApiService
{
    //////////////// Users ////////////////////////////////////////////////////////////////////////
    @GET("users/top_list_rating")
    Call<JSONObject> getTopList();

    @FormUrlEncoded
    @POST("users/find_users_facebook")
    Call<JSONObject> searchForFacebookUsers(
            @Header("hmac") String hmac,
            @Field("fids") String facebookIds,
            @Field("token") String accessToken);

    /**
     * The VK counterpart of searchForFacebookUsers, sending vk_id and vk_access_token in place of
     * fids and token.
     */
    @FormUrlEncoded
    @POST("users/find_users_vk")
    Call<JSONObject> searchForVkUsers(
            @Header("hmac") String hmac,
            @Field("vk_id") String vkFriendsIds,
            @Field("vk_access_token") String accessToken);

    /**
     * Both query values are appended to the URL of this GET rather than sent in a body, and a null
     * value omits its parameter.
     */
    @GET("users/top_list_friends")
    Call<JSONObject> getTopListFriends(
            @Header("hmac") String hmac,
            @Query("mode") String gameModes,
            @Query("fids") String friendIds);

    /**
     * Unlike most POSTs here, this one carries no hmac header and no form fields.
     */
    @POST("tv/create_tv_user")
    Call<JSONObject> createTvUser();

    @GET("users/top_list_rating_lifelines")
    Call<JSONObject> getTopListLifelines();

    @GET("users/find_mutual_opponents")
    Call<JSONObject> findMutualOpponents();

    @GET("users/enterprise_settings")
    Call<JSONObject> getEnterpriseSettings();

    @GET("users/find_suggested_opponents")
    Call<JSONObject> findSuggestedOpponents();

    @GET("users/top_list_writers")
    Call<JSONObject> getWritersTopList();

    @FormUrlEncoded
    @POST("users/add_friend")
    Call<JSONObject> addFriend(
            @Header("hmac") String hmac,
            @Field("friend_id") String userFriendId);

    @FormUrlEncoded
    @POST("users/remove_friend")
    Call<JSONObject> removeFriend(
            @Header("hmac") String hmac,
            @Field("friend_id") String userFriendId);

    /**
     * Shares users/create with createUserByVkId: this variant sends fid and token, and the other
     * sends vk_id and vk_access_token, so the server sees only which fields arrive. Passing null
     * for an unused field leaves it out of the body.
     */
    @FormUrlEncoded
    @POST("users/create")
    Call<JSONObject> createUser(
            @Header("hmac") String hmac,
            @Field("name") String userName,
            @Field("email") String email,
            @Field("fid") String facebookId,
            @Field("pwd") String password,
            @Field("token") String accessToken);

    @FormUrlEncoded
    @POST("users/create")
    Call<JSONObject> createUserByVkId(
            @Header("hmac") String hmac,
            @Field("name") String userName,
            @Field("email") String email,
            @Field("vk_id") String vkId,
            @Field("pwd") String password,
            @Field("vk_access_token") String accessToken);

    @FormUrlEncoded
    @POST("users/add_blocked")
    Call<JSONObject> addBlockedUser(
            @Header("hmac") String hmac,
            @Field("blocked_id") String userBlockedId);

    @FormUrlEncoded
    @POST("users/remove_blocked")
    Call<JSONObject> removeBlockedUser(
            @Header("hmac") String hmac,
            @Field("blocked_id") String userBlockedId);

    @POST("users/remove_facebook_connection")
    Call<JSONObject> removeFacebookId();

    @POST("users/remove_vk_connection")
    Call<JSONObject> removeVkId();

    @FormUrlEncoded
    @POST("users/request_pin_email")
    Call<JSONObject> requestLoginPin(
            @Header("hmac") String hmac,
            @Field("email") String userEmail);

    @FormUrlEncoded
    @POST("users/update_avatar")
    Call<JSONObject> updateAvatarCode(
            @Header("hmac") String hmac,
            @Field("avatar_code") String avatarCode);

    /**
     * The device type is a caller-supplied string sent alongside the token, not fixed by this
     * declaration.
     */
    @FormUrlEncoded
    @POST("users/add_device_token_android")
    Call<JSONObject> updateRegistrationId(
            @Header("hmac") String hmac,
            @Field("device_token") String deviceToken,
            @Field("device_type") String deviceType);

    /**
     * Same path as updateUserSettingsVk; each profile value is its own field, so a null argument
     * leaves that setting out of the request.
     */
    @FormUrlEncoded
    @POST("users/update_user")
    Call<JSONObject> updateUserSettings(
            @Header("hmac") String hmac,
            @Field("name") String userName,
            @Field("email") String email,
            @Field("fid") String facebookId,
            @Field("pwd") String password,
            @Field("token") String accessToken,
            @Field("tagline") String tagline);

    @FormUrlEncoded
    @POST("users/update_user")
    Call<JSONObject> updateUserSettingsVk(
            @Header("hmac") String hmac,
            @Field("name") String userName,
            @Field("email") String email,
            @Field("vk_id") String vkId,
            @Field("pwd") String password,
            @Field("vk_access_token") String accessToken,
            @Field("tagline") String tagline);

    /**
     * No hmac header is attached to this or the other parameterless GETs.
     */
    @GET("stats/my_stats")
    Call<JSONObject> getUserStats();

    @FormUrlEncoded
    @POST("users/can_give_premium")
    Call<JSONObject> canGivePremium(
            @Header("hmac") String hmac,
            @Field("user_id") String receiverId);

    /**
     * Data and signature are forwarded as two separate form fields exactly as given; nothing here
     * checks them beyond form encoding.
     */
    @FormUrlEncoded
    @POST("users/add_coins_android")
    Call<JSONObject> addCoins(
            @Header("hmac") String hmac,
            @Field("data") String androidData,
            @Field("signature") String androidSignature);

    @FormUrlEncoded
    @POST("users/forgot_pwd")
    Call<JSONObject> resetPassword(
            @Header("hmac") String hmac,
            @Field("email") String userEmail);

    /**
     * Sends the receiving user id together with three separate purchase strings, each as its own
     * form field.
     */
    @FormUrlEncoded
    @POST("users/give_premium")
    Call<JSONObject> givePremium(
            @Header("hmac") String hmac,
            @Field("user_id") String userId,
            @Field("android_receipt") String androidReceipt,
            @Field("android_data") String androidData,
            @Field("android_signature") String androidSignature);

    @FormUrlEncoded
    @POST("users/login_facebook_user")
    Call<JSONObject> loginUsingFacebook(
            @Header("hmac") String hmac,
            @Field("facebook_id") String facebookId,
            @Field("token") String accessToken);

    @FormUrlEncoded
    @POST("users/login_vk_user")
    Call<JSONObject> loginUsingVk(
            @Header("hmac") String hmac,
            @Field("vk_id") String vkId,
            @Field("vk_access_token") String accessToken);

    /**
     * loginUsingEmail and login both post to users/login with pwd; one identifies the user by an
     * email field and the other by a name field.
     */
    @FormUrlEncoded
    @POST("users/login")
    Call<JSONObject> loginUsingEmail(
            @Header("hmac") String hmac,
            @Field("email") String userEmailTag,
            @Field("pwd") String password);

    @FormUrlEncoded
    @POST("users/promo_code")
    Call<JSONObject> postPromotionalCode(
            @Header("hmac") String hmac,
            @Field("code") String code);

    @FormUrlEncoded
    @POST("users/login")
    Call<JSONObject> login(
            @Header("hmac") String hmac,
            @Field("name") String username,
            @Field("pwd") String password);

    @FormUrlEncoded
    @POST("users/find_user")
    Call<JSONObject> searchForUser(
            @Header("hmac") String hmac,
            @Field("opponent_name") String username);

    /**
     * Posts to current_user_games_f, sending the caller's local time as dt together with the user
     * id.
     */
    @FormUrlEncoded
    @POST("users/current_user_games_f")
    Call<JSONObject> autoLogin(
            @Header("hmac") String hmac,
            @Field("dt") String localTime,
            @Field("id") String userId);

    //////////////// Games ////////////////////////////////////////////////////////////////////////
    @FormUrlEncoded
    @POST("games/accept")
    Call<JSONObject> processGameRequest(
            @Header("hmac") String hmac,
            @Field("accept") String accept,
            @Field("game_id") String gameId);

    /**
     * All three values travel as text, so the caller converts the opponent id, mode and
     * recommendation flag to strings before calling.
     */
    @FormUrlEncoded
    @POST("games/create_game")
    Call<JSONObject> startNewGame(
            @Header("hmac") String hmac,
            @Field("opponent_id") String opponentId,
            @Field("mode") String gameMode,
            @Field("was_recommended") String wasRecommended);

    @FormUrlEncoded
    @POST("games/start_random_game")
    Call<JSONObject> startNewRandomGame(
            @Header("hmac") String hmac,
            @Field("mode") String gameMode);

    @POST("games/start_bot_game")
    Call<JSONObject> startNewBotGame();

    @FormUrlEncoded
    @POST("games/give_up")
    Call<JSONObject> giveUpGame(
            @Header("hmac") String hmac,
            @Field("game_id") String gameId);

    @FormUrlEncoded
    @POST("games/short_games")
    Call<JSONObject> getGames(
            @Header("hmac") String hmac,
            @Field("gids") String gameIdsJSONArray);

    /**
     * The path is "games" followed directly by reloadSuffix with no separator, and encoded = true
     * keeps slashes in it unescaped. A suffix such as "/x" therefore yields games/x, and an empty
     * one yields games. Retrofit rejects a null path value, so callers pass an empty string rather
     * than null.
     */
    @FormUrlEncoded
    @POST("games{reloadSuffix}")
    Call<JSONObject> loadGame(
            @Header("hmac") String hmac,
            @Field("game_id") String gameId,
            @Path(value = "reloadSuffix", encoded = true) String shouldReload);

    @FormUrlEncoded
    @POST("games/upload_round_answers")
    Call<JSONObject> uploadRound(
            @Header("hmac") String hmac,
            @Field("answers") String answers,
            @Field("question_types") String questionTypes,
            @Field("is_image_question_disabled") String isImageDisabled,
            @Field("lifelines") String lifelines,
            @Field("game_id") String gameId,
            @Field("cat_choice") String category,
            @Field("debug_game") String debug);

    /**
     * Uses the same suffix scheme as loadGame, appended to users/current_user_games. This POST
     * sends neither an hmac header nor any form field.
     */
    @POST("users/current_user_games{reloadSuffix}")
    Call<JSONObject> getActiveGames(
            @Path(value = "reloadSuffix", encoded = true) String shouldReload);

    /**
     * Message text is form-encoded, so characters such as & and = in it are escaped rather than
     * splitting fields.
     */
    @FormUrlEncoded
    @POST("games/send_message")
    Call<JSONObject> postMessage(
            @Header("hmac") String hmac,
            @Field("game_id") String gameId,
            @Field("text") String message);

    //////////////// Crowd Question ///////////////////////////////////////////////////////////////

    @Multipart
    @POST("web/write_question")
    Call<JSONObject> postQuestion(
            @Part("question") String question,
            @Part("correct") String correctAnswer,
            @Part("wrong1") String wrongAnswer1,
            @Part("wrong2") String wrongAnswer2,
            @Part("wrong3") String wrongAnswer3,
            @Part("cat_id") String categoryId,
            @Part("user_name") String userName,
            @Part("user_id") String userId,
            @Part("question_type") @QkApiWrapper.QuestionType String questionType,
            @Part("image_type") String imageType,
            @PartMap Map<String, RequestBody> requestBodyMap);

    /**
     * Each vote detail, including stars, time and both complaint values, is sent as a preformatted
     * string field.
     */
    @FormUrlEncoded
    @POST("crowdquestions/vote")
    Call<JSONObject> postCqmVote(
            @Header("hmac") String hmac,
            @Field("crowdquestion_id") String cqmId,
            @Field("stars") String stars,
            @Field("time") String time,
            @Field("answer") String answer,
            @Field("complaints") String complaints,
            @Field("no_complaints") String noComplaints);

    @GET("crowdquestions/questions")
    Call<JSONObject> getQuestionsToRate();

    /**
     * These four listing calls page through the user's own questions by the page query value, one
     * status per endpoint.
     */
    @GET("crowdquestions/my_unrated_questions")
    Call<JSONObject> getUnratedQuestions(@Header("hmac") String hmac, @Query("page") String page);

    @GET("crowdquestions/my_editor_approved_questions")
    Call<JSONObject> getEditorApprovedQuestions(@Header("hmac") String hmac, @Query("page") String page);

    @GET("crowdquestions/my_declined_questions")
    Call<JSONObject> getDeclinedQuestions(@Header("hmac") String hmac, @Query("page") String page);

    @GET("crowdquestions/my_crowd_approved_questions")
    Call<JSONObject> getCrowdApprovedQuestions(@Header("hmac") String hmac, @Query("page") String page);

    @FormUrlEncoded
    @POST("crowdquestions/cancel_submitted_question")
    Call<JSONObject> cancelSubmittedQuestion(
            @Header("hmac") String hmac,
            @Field("q_id") String crowdQuestionId);

    //////////////// Stats ////////////////////////////////////////////////////////////////////////
    @GET("stats/my_game_stats")
    Call<JSONObject> getGameStats();

    //////////////// Quizzes //////////////////////////////////////////////////////////////////////
    @GET("quizzes/")
    Call<JSONObject> getQuiz(@Header("hmac") String hmac, @Query("quiz_id") String quizId);

    /**
     * Uses the same quizzes/ path as getQuiz but sends no quiz_id or hmac, so the server receives
     * the bare listing request.
     */
    @GET("quizzes/")
    Call<JSONObject> getAllQuizzes();

    /**
     * Mixes a URL query and a form body: quiz_id goes into the URL, while answer_dicts and give_up
     * go into the encoded body. Annotation order does not matter to Retrofit.
     */
    @POST("quizzes/my_answers")
    @FormUrlEncoded
    Call<JSONObject> postQuizAnswers(
            @Header("hmac") String hmac,
            @Query("quiz_id") String quizId,
            @Field("answer_dicts") String answersDict,
            @Field("give_up") String giveUp);

    @GET("quizzes/global_toplist")
    Call<JSONObject> getGlobalQuizTopList(@Header("hmac") String hmac, @Query("quiz_id") String quizId);

    /**
     * facebook_ids travels as a single query string, so the caller joins the ids itself.
     */
    @GET("quizzes/friends_toplist")
    Call<JSONObject> getFriendsQuizTopList(
            @Header("hmac") String hmac,
            @Query("quiz_id") String quizId,
            @Query("facebook_ids") String friendFacebookIds);

    /**
     * Filters by year instead of quiz id, and otherwise matches getFriendsQuizTopList.
     */
    @GET("quizzes/yearly_friends_toplist")
    Call<JSONObject> getYearlyFriendsQuizTopLost(
            @Header("hmac") String hmac,
            @Query("year") String year,
            @Query("facebook_ids") String friendFacebookIds);

    @GET("quizzes/friends_not_played")
    Call<JSONObject> getFriendsThatHasNotPlayedQuiz(
            @Header("hmac") String hmac,
            @Query("quiz_id") String quizId,
            @Query("facebook_ids") String facebookIds);

    /**
     * The friend list is sent as one preformatted form field rather than as repeated fields.
     */
    @POST("quizzes/invite_friends")
    @FormUrlEncoded
    Call<JSONObject> inviteFriendsToQuiz(
            @Header("hmac") String hmac,
            @Field("quiz_id") String quizId,
            @Field("friends") String inviteFriendsBody);

    //////////////// Misc /////////////////////////////////////////////////////////////////////////
    @POST("events")
    @FormUrlEncoded
    Call<JSONObject> logEvent(
            @Header("hmac") String hmac,
            @Field("name") String eventName,
            @Field("timestamp") String timestamp,
            @Field("param1") String param1);

    /**
     * Each report reason is its own string field, so one report can flag several reasons at once;
     * the timestamp is also supplied by the caller.
     */
    @FormUrlEncoded
    @POST("web/report_question")
    Call<JSONObject> reportQuestion(
            @Header("hmac") String hmac,
            @Field("user_id") String userId,
            @Field("user_name") String userName,
            @Field("comment") String comment,
            @Field("timestamp") String timestamp,
            @Field("q_id") String questionId,
            @Field("fact") String factualError,
            @Field("spelling") String spellingError,
            @Field("cat") String wrongCategory,
            @Field("content") String irrelevant,
            @Field("type") String technicalError);

    @GET("crowdquestions/complaint_types")
    Call<JSONObject> getComplaintTypes();

    @GET("web/categories")
    Call<JSONObject> getCategories();

    /**
     * Sends the game id and the given answer alongside the vote, with every value, including the
     * vote itself, passed as text.
     */
    @FormUrlEncoded
    @POST("questions/vote")
    Call<JSONObject> voteQuestion(
            @Header("hmac") String hmac,
            @Field("question_type") String questionType,
            @Field("question_id") String questionId,
            @Field("vote_type") String voteType,
            @Field("vote") String vote,
            @Field("game_id") String gameId,
            @Field("answer") String answer);
}
