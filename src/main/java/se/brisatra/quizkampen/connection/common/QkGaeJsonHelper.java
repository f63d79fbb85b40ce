/*
 * Turns server JSON for users, games, questions, settings, messages and monthly quizzes into model
 * objects, and writes most of them to the local database through DatabaseHandler. The main path is
 * saveUserRequestHelper: it reads the user payload, prunes stored games, builds the current user,
 * replaces the blocked and friend lists, and builds games through fromJsonHelper and
 * QkCommonJsonHelper. It also merges monthly quizzes with their stored copies, then saves the user
 * and settings. Per-game answers, category choices and question types travel as compact strings,
 * one character per slot. fromServerFormatToQkGame reads those strings back into rounds, question
 * sets and questions. The only shared mutable state is the static flag that stops a second
 * background quiz save from running while one is already in progress.
 */
package se.brisatra.quizkampen.connection.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.google.gson.GsonBuilder;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.act.game.QkQuestionSet;
import se.brisatra.quizkampen.act.game.QkRound;
import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.PromoDialogHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.GsonModel;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.QkStats;
import se.brisatra.quizkampen.models.QkVote;
import se.brisatra.quizkampen.models.SQLiteModel;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;

/**
 * Holds only static members: JSON key names, one static flag, and static parse and save methods,
 * so it is used without creating an instance.
 */
public class QkGaeJsonHelper {
    /**
     * Wrapper key of an update-game response; gameFromUpdateGameRequest reads the game object from
     * under it.
     */
    private static final String KEY_UPDATE_GAME = "game";

    private static final String KEY_QUESTION_ID = "q_id";
    private static final String KEY_QUESTION_ANSWER_TIME = "answer_time";
    private static final String KEY_TEXT = "text";
    private static final String KEY_TO_ID = "to";
    private static final String KEY_FROM_ID = "from";
    private static final String KEY_QUESTION = "question";
    private static final String KEY_CATEGORY = "cat_name";
    private static final String KEY_CATEGORY_ID = "cat_id";
    /**
     * Prefix for the three wrong answers: the question parsers append 1 to 3 to it, so the keys
     * they read are wrong1, wrong2 and wrong3.
     */
    private static final String KEY_ALTERNATIVE_X = "wrong";
    private static final String KEY_QUESTION_TIMESTAMP = "timestamp";
    private static final String KEY_DATE_TIME = "created_at";
    private static final String KEY_ID = "id";
    /**
     * Read per game by fromJsonHelper, and by removeOldGames to build the list of game ids to keep
     * in the database.
     */
    private static final String KEY_GAME_ID = "game_id";
    private static final String KEY_PROMO_ID = "promo_id";
    /**
     * Holds the player's answers as a JSON int array, one alternative index per answered question,
     * which fromJsonHelper packs into a digit string.
     */
    private static final String KEY_MY_ANSWERS = "your_answers";
    private static final String KEY_OPPONENT_ANSWERS = "opponent_answers";
    private static final String KEY_GAME_STATE = "state";
    private static final String KEY_MY_LIFELINES = "your_lifelines";
    private static final String KEY_OPPONENT_LIFELINES = "opponent_lifelines";
    private static final String KEY_MY_FREE_LIFELINES = "your_lifelines_left";
    private static final String KEY_OPPONENT_FREE_LIFELINES = "opponent_lifelines_left";
    private static final String KEY_QUESTION_STATS = "stats";
    private static final String KEY_GAME_POINTS = "rating_bonus";
    private static final String KEY_GAME_ELAPSED_MINUTES = "elapsed_min";
    private static final String KEY_GAME_MODE = "mode";
    private static final String KEY_OPPONENT_USED_QUESTION_TYPES = "opponent_question_types";
    private static final String KEY_MY_USED_QUESTION_TYPES = "your_question_types";
    private static final String KEY_IS_IMAGE_QUESTION_DISABLED = "is_image_question_disabled";

    private static final String KEY_CARD_IMAGE = "card_image";

    private static final String KEY_QUESTION_CORRECT = "correct";

    private static final String KEY_IMAGE_URL = "image_url";
    private static final String KEY_COPYRIGHT = "image_copyright";
    private static final String KEY_CENTER = "image_center";
    private static final String KEY_PROFILE = "image_profilepic";
    private static final String KEY_LOGO = "image_logotype";

    /**
     * Top-level key of the user object in a user request payload; saveUserRequestHelper returns
     * null when it is absent.
     */
    public static final String KEY_USER_INFO = "user";

    private static final String KEY_SETTINGS_FREE_COIN_GENERATION_TIME = "free_coin_generation_time";
    private static final String KEY_SETTINGS_FREE_COIN_AMOUNT = "n_free_coins_per_generation";
    private static final String KEY_SETTINGS_STARTING_COINS = "n_starting_coins";

    private static final String KEY_USER_COINS = "coins";
    private static final String KEY_USER_BOARD_GAME_PLAYER = "board_game_player";
    private static final String KEY_USER_QUESTION_CONTRIBUTOR = "qc";
    public static final String KEY_USER_AVATAR_CODE = "avatar_code";
    private static final String KEY_USER_REAL_NAME = "real_name";
    private static final String KEY_USER_VK_ID = "vk_id";

    public static final String KEY_EXPLANATION_YOUTUBE_ID = "youtube_id";
    public static final String KEY_EXPLANATION_VIDEOS = "videos";
    public static final String KEY_EXPLANATION_IMAGE_URL = "url";
    public static final String KEY_EXPLANATION_IMAGES = "images";
    /**
     * Same key text as KEY_TEXT, but read inside an explanation object rather than a message
     * object.
     */
    public static final String KEY_EXPLANATION_TEXT = "text";

    private static final String KEY_TV_ACTION = "action";
    private static final String KEY_TV_IMG_URL = "image";
    private static final String KEY_TV_URL = "url";

    private static final String KEY_REFRESH_FREQUENCY = "refresh_frequency";

    private static final String KEY_USER_GENDER = "gender";

    /**
     * Has the same value as KEY_USER_ID; userFromJson reads the id through this constant, and
     * jsonFromGame writes the owner id through it.
     */
    private static final String KEY_USER_USERID = "user_id";
    private static final String KEY_USER_EMAIL = "email";
    private static final String KEY_USER_FACEBOOK_ID = "facebook_id";
    private static final String KEY_USER_FRIENDS = "friends";
    private static final String KEY_USER_SHOW_GIFT = "show_gift";

    private static final String KEY_SPECIAL = "special";

    /**
     * Read both from a user object and from the settings object; saveUserRequestHelper copies the
     * settings value into the user JSON before the user is parsed.
     */
    public static final String KEY_USER_FEO = "feo";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_NAME = "name";
    public static final String KEY_USER_FULMIUM = "fulmium";

    public static final String KEY_TAGLINE = "tagline";

    public static final String KEY_POTENTIAL_OPPONENTS = "opponents";

    private static final String KEY_OPPONENT_AVATAR = "opponent_avatar";

    private static final String KEY_OVERRIDE_DICT = "override";
    private static final String KEY_TV_DICT = "corner";

    private static final String KEY_RUBY_ID = "ruby_id";

    private static final String KEY_TT2 = "tt2";

    private static final String KEY_CQM_ENABLED = "cqm_enabled";

    private static final String KEY_FB_ANALYTICS_ENABLED = "fba_enabled";
    private static final String KEY_CATEGORY_CHOICES = "cat_choices";
    public static final String KEY_USER_SETTINGS = "settings";
    private static final String KEY_CATEGORY_OBJECT = "category";
    private static final String KEY_CATEGORY_COLOR_INSIDE_OBJECT = "color";
    private static final String KEY_CATEGORY_NAME_INSIDE_OBJECT = "name";
    private static final String KEY_CATEGORY_ID_INSIDE_OBJECT = "cat_id";
    private static final String KEY_WIQ_ENABLED = "wiq_enabled";

    public static final String KEY_SHOW_FACEBOOK_ON_LOGIN_POPUP = "show_fb_popup";
    private static final String KEY_IMAGE_QUESTIONS = "image_questions";
    /**
     * Position of an image question inside the game, read from the wrapper object rather than
     * taken from the question's place in the array.
     */
    private static final String KEY_INDEX = "index";
    private static final String KEY_MUTUAL = "mutual";
    private static final String KEY_SETTINGS_LIFELINES = "lifelines";
    private static final String KEY_LIFELINES_ENABLED = "lifelines_enabled";
    private static final String KEY_AD_FREQUENCY_FOR_LIFELINES = "ad_frequency_for_lifelines";
    private static final String KEY_AD_FREQUENCY = "ad_frequency";
    private static final String KEY_GIVE_UP_POINT_LOSS = "give_up_point_loss";
    private static final String KEY_PREMIUM_POPUP_FREQUENCY = "ppf";
    private static final String KEY_SPLASH_FREQUENCY = "splash_freq";
    private static final String KEY_TV_LINK_ANDROID = "android_link";
    private static final String KEY_AD_PROVIDER = "ad_provider";
    private static final String KEY_MAX_N_FREE_GAMES = "max_free_games";
    /**
     * Read by createSettings with optDouble, so a missing value reaches QkSettingsHelper as NaN.
     */
    private static final String KEY_FEO_SECONDS = "feos";
    private static final String KEY_VOTE = "vote";
    private static final String KEY_IS_MY_TURN = "your_turn";
    private static final String KEY_ACTIVE_GAMES = "games";
    private static final String KEY_YOU_GAVE_UP = "you_gave_up";
    private static final String KEY_QUESTIONS = "questions";
    private static final String KEY_MESSAGES = "messages";
    private static final String KEY_OPPONENT_HASH = "opponent";
    private static final String KEY_REVIEW_POPUP_ENABLED = "review_popup_enabled";
    private static final String KEY_QUIZZES = "quizzes";
    private static final String KEY_RECOMMENDED_OPPONENTS_ENABLED = "recommended_opponents_enabled";
    private static final String KEY_FULL_REFRESH_FREQUENCY = "refresh_table_freq";

    private static final String KEY_IMAGE_QUESTION_RETRIES = "n_image_question_retries";

    private static final String KEY_SETTINGS_COIN_BUNDLES = "coin_bundles";
    private static final String KEY_EXPLANATION = "extra_explanation";

    private static final String KEY_PROMO_CODE_ENABLED = "promo_code_enabled";

    /**
     * Set while a background task is saving monthly quizzes, and cleared when that task finishes
     * or is cancelled. A task that starts while the flag is set saves nothing, so its batch is
     * dropped rather than queued. It is volatile so the background thread and the UI-thread
     * callbacks see each other's writes.
     */
    private static volatile boolean mIsAsyncRunning;


    /**
     * Rebuilds a QkGame from flat inputs: nRounds rounds, each holding nCategoryAlt question sets
     * of nQuestionsPerRound questions, taken in order from one flat question list. The question at
     * round r, set c, slot q sits at r*nCategoryAlt*nQuestionsPerRound + c*nQuestionsPerRound + q.
     * With 6 rounds, 3 sets and 3 questions, round 1, set 2, slot 0 is index 9+6+0 = 15. Answer,
     * question-type and lifeline data is applied only to the set chosen in each round, indexed per
     * round as r*nQuestionsPerRound + q. chosenCategories, myAnswers and opponentAnswers must be
     * non-null because their lengths are read directly.
     */
    public static QkGame fromServerFormatToQkGame(long gameId, int nCategoryAltInput, int nRounds, int nQuestionsPerRound,
                                                  String chosenCategories, String opponentAnswers, String myAnswers,
                                                  int gameState, boolean isMyTurn, List<QkQuestion> questions,
                                                  int gameElapsedMinutes, User opponent, Boolean haveUnsyncedGiveUp,
                                                  int currentUserRating, long currentUserId, boolean haveMessages,
                                                  Boolean gameGaveUp, int mode, String myLifelines,
                                                  String opponentLifelines, long unsyncedCoins, String myFreeLifelines,
                                                  String opponentFreeLifelines, String myQuestionTypes,
                                                  String opponentQuestionTypes, boolean isImageQuestionDisabled,
                                                  User mutualUser, String opponentAvatarURL, String cardImageURL) {
        ArrayList<QkRound> rounds = new ArrayList<>();

        // A zero category count from the caller is treated as the usual three choices per round;
        // any other value is used as given.
        int nCategoryAlt = nCategoryAltInput;

        if (nCategoryAltInput == 0){
            nCategoryAlt = 3;
        }

        // The flat list must hold exactly one question per slot: 3 per round, 6 rounds and 3 sets
        // gives 54. Any other size, such as 53, discards every question, so each slot gets an
        // empty QkQuestion and the game is flagged as having no questions.
        if(questions != null){
            int nQuestions = questions.size();
            int expectedNQuestions = nQuestionsPerRound * nRounds*nCategoryAlt;

            if(nQuestions != expectedNQuestions){//invalid number of questions, just give no questions
                questions = null;
            }
        }

        // Parsed only for mode 1. Malformed lifeline JSON is ignored and leaves this null, which
        // makes getLifelines return empty lists for every question.
        JSONArray myLifelinesJsonArray = null;



        if(mode == 1){
            if(myLifelines != null)
            {
                try {
                    myLifelinesJsonArray = new JSONArray(myLifelines);
                } catch (JSONException ignore) { }
            }

            if(opponentLifelines != null)
            {
                try {
                    new JSONArray(opponentLifelines);
                } catch (JSONException ignore) { }
            }
        }

        for (int roundIndex = 0; roundIndex < nRounds; roundIndex++)
        {
            // Offset in the flat list of this round's first question, for example 2*3*3 = 18 for
            // the third round with default sizes.
            int startRoundIndex = roundIndex * nCategoryAlt * nQuestionsPerRound;

            ArrayList<QkQuestionSet> sets = new ArrayList<>();
            // The round is added to the game before its sets are filled, and the sets list is
            // shared with the round, so sets added below appear in it.
            QkRound round = new QkRound(sets);
            // Round numbers are 1-based, while roundIndex and every string index below are
            // 0-based.
            round.setRoundNbr(roundIndex+1);
            rounds.add(round);

            // -1 means no set was chosen for this round, so no set matches and no answers are
            // applied to any of its questions.
            int choosenQuestionSet = -1;

            // chosenCategories has one digit per round that has been played. With "20", round 0
            // chose set 2, round 1 chose set 0, and rounds 2 to 5 keep -1. A character that is not
            // a digit makes Integer.parseInt throw NumberFormatException.
            if(chosenCategories.length() > roundIndex)
            {
                choosenQuestionSet = Integer.parseInt(chosenCategories.substring(roundIndex, roundIndex+1));
            }

            for(int categoryIndex = 0; categoryIndex < nCategoryAlt; categoryIndex++)
            {
                List<Question> questions1 = new ArrayList<>();
                // First flat index of this set: the round offset plus one block of
                // nQuestionsPerRound per earlier set.
                int starSetIndex = startRoundIndex + categoryIndex * nQuestionsPerRound;

                QkQuestionSet set = new QkQuestionSet(questions1, categoryIndex);
                sets.add(set);

                // Only one set per round can match the chosen index, and that set also becomes the
                // round's chosen question set.
                boolean currentSetWasChoosen = false;
                if (categoryIndex == choosenQuestionSet)
                {
                    currentSetWasChoosen = true;
                    round.setChosenQuestionSet(set);
                }

                for(int questionIndex = 0; questionIndex < nQuestionsPerRound; questionIndex++)
                {
                    int index = starSetIndex + questionIndex;

                    QkQuestion question;
                    if(questions != null)// add questions from server response
                    {
                        // Safe from index overflow, because the size check above guarantees the
                        // list has every slot when it is non-null.
                        question = questions.get(index);
                    }
                    else //add new questions without questions
                    {
                        // Placeholder question, so the round and set structure exists even before
                        // question content has arrived.
                        question = new QkQuestion();
                    }

                    questions1.add(question);

                    // Answers, types and lifelines are stored per round position, not per set,
                    // because a player answers only the chosen set of each round.
                    if (currentSetWasChoosen)
                    {
                        // A missing answer digit gives -1, which is passed through to the question
                        // as its answer index.
                        int opponentChoice = getChoosenAlternative(opponentAnswers, nQuestionsPerRound, roundIndex, questionIndex);
                        int myChoice = getChoosenAlternative(myAnswers, nQuestionsPerRound, roundIndex, questionIndex);
                        question.setMyAnswerByIndex(myChoice);
                        question.setOpponentAnswerByIndex(opponentChoice);

                        // Image question type used for each answer; a missing string or digit
                        // gives the default 9 from getImageTypeAnswered.
                        int type = getImageTypeAnswered(myQuestionTypes, nQuestionsPerRound, roundIndex, questionIndex);
                        question.setMyUsedType(type);

                        int opponentType = getImageTypeAnswered(opponentQuestionTypes, nQuestionsPerRound, roundIndex, questionIndex);
                        question.setOpponentUsedType(opponentType);

                        // Lifelines are attached only in mode 1 and only for the player, taken
                        // from the same per-round position as the answers.
                        if(mode == 1){
                            ArrayList<QkLifeline> myLifelinesList = getLifelines(myLifelinesJsonArray, nQuestionsPerRound, roundIndex, questionIndex);
                            question.setMyLifelines(myLifelinesList);
                        }
                    }
                }

            }

        }

        // Comma-separated lifeline ids, such as "1,3", become [1, 3]; a null string stays null in
        // the game.
        ArrayList<Integer> myFreeLifelinesObject = getFreeLifelinesOnClientFromServerFormat(myFreeLifelines);
        ArrayList<Integer> opponentFreeLifelinesObject = getFreeLifelinesOnClientFromServerFormat(opponentFreeLifelines);

        // The raw lifeline JSON strings are passed to the game unchanged, next to the parsed
        // per-question lifelines.
        QkGame game = new QkGame(gameId, rounds, opponent, isMyTurn, nRounds, currentUserRating,
                haveUnsyncedGiveUp, gameElapsedMinutes, currentUserId, gameGaveUp, mode, myLifelines, opponentLifelines,
                unsyncedCoins, myFreeLifelinesObject, opponentFreeLifelinesObject, isImageQuestionDisabled, mutualUser, opponentAvatarURL, cardImageURL);

        game.setnQuestionsPerRound(nQuestionsPerRound);
        game.setnCategoryAlt(nCategoryAlt);
        // The server's state code is mapped by the game itself, not here.
        game.setGameStateFromServerFormat(gameState);
        // False both when no questions were sent and when the count check above dropped them.
        game.setHaveQuestions(questions != null);
        game.setHaveUnreadMessages(haveMessages);

        return game;
    }

    /**
     * Builds one attribute set per game entry in order, skips null results, and hands the whole
     * batch to QkCommonJsonHelper.createGames along with the database handler.
     */
    private static ArrayList<Game> gamesFromJson(@NonNull Context context, JSONArray jsonGames, DatabaseHandler dbHandler,
                                                 User currentUser) {
        ArrayList<QkGameAttributes> gameAttributes = new ArrayList<>();

        for (int i = 0; i < jsonGames.length(); i++) {
            JSONObject jsonGame = jsonGames.optJSONObject(i);
            QkGameAttributes ga = fromJsonHelper(context, jsonGame, currentUser);
            if(ga != null)
            {
                gameAttributes.add(ga);
            }
        }

        return QkCommonJsonHelper.createGames(gameAttributes, dbHandler);
    }

    /**
     * Single-game form of gamesFromJson: parse the attributes, then let
     * QkCommonJsonHelper.createGame build the game with the database handler.
     */
    public static QkGame gameFromJson(@NonNull Context context, JSONObject jsonGame, DatabaseHandler dbHandler, User user) {
        QkGameAttributes ga = fromJsonHelper(context, jsonGame, user);

        return QkCommonJsonHelper.createGame(ga, dbHandler);
    }

    /**
     * Concatenates the ints with no separator, so [2, 0, 1] becomes "201". Readers take one
     * character per slot, so positions stay aligned only when every value is a single digit; -1
     * would take two characters. A null array gives null and an empty array gives "".
     */
    private static String jsonIntArrayToCompactString(JSONArray array)
    {
        if(array == null)
        {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for(int i=0; i < array.length(); i++)
        {
            int x = array.optInt(i);
            sb.append(x);
        }

        return sb.toString();
    }

    /**
     * Collects everything one game needs from its JSON object and returns it as a
     * QkGameAttributes. Sizes are fixed at 6 rounds, 3 questions per round and 3 category choices
     * whatever the payload holds. Int arrays are packed into digit strings, the opponent and
     * optional mutual user are parsed, and regular questions are followed by image questions. The
     * opponent and messages entries must be present, and currentUser must be non-null, because all
     * three are dereferenced directly.
     */
    private static QkGameAttributes fromJsonHelper(@NonNull Context context, JSONObject jsonGame, User currentUser) {
        long gameId = jsonGame.optLong(KEY_GAME_ID);
        int nQuestionsPerRound = 3;
        int nRounds = 6;
        int nCategoryAlternative = 3;

        // A missing answers array gives null here, not an empty string.
        String mAnswers = jsonIntArrayToCompactString(jsonGame.optJSONArray(KEY_MY_ANSWERS));

        String oppAnswers = jsonIntArrayToCompactString(jsonGame.optJSONArray(KEY_OPPONENT_ANSWERS));

        String categoryChoices = jsonIntArrayToCompactString(jsonGame.optJSONArray(KEY_CATEGORY_CHOICES));
        if(TextUtils.isEmpty(categoryChoices)){
        }

        String myUsedQuestionTypes = jsonIntArrayToCompactString(jsonGame.optJSONArray(KEY_MY_USED_QUESTION_TYPES));
        String opponentUsedQuestionTypes = jsonIntArrayToCompactString(jsonGame.optJSONArray(KEY_OPPONENT_USED_QUESTION_TYPES));


        // Parsed without a null check: userFromJson reads from the object directly, so a game
        // without an opponent object cannot be parsed.
        JSONObject potentialOpponent = jsonGame.optJSONObject(KEY_OPPONENT_HASH);
        User opponent = userFromJson(potentialOpponent);

        // The mutual user is optional and stays null when absent.
        JSONObject potentialMutual = jsonGame.optJSONObject(KEY_MUTUAL);
        User mutual = null;
        if(potentialMutual != null) {
            mutual = userFromJson(potentialMutual);
        }

        boolean isMyTurn = jsonGame.optBoolean(KEY_IS_MY_TURN);
        JSONArray questionsJson = jsonGame.optJSONArray(KEY_QUESTIONS);
        int userPoints = jsonGame.optInt(KEY_GAME_POINTS);
        int gameElapsedMinutes = jsonGame.optInt(KEY_GAME_ELAPSED_MINUTES);
        // Always false here, so games parsed from this payload start with no unread messages.
        Boolean haveUnreadMessages = false;

        int gameState = jsonGame.optInt(KEY_GAME_STATE);
        int mode = jsonGame.optInt(KEY_GAME_MODE);

        String cardImageURL = null;
        String opponentAvatarURL = null;
        // Only the xhdpi URL of the card image and of the opponent avatar is kept; each stays null
        // when its object or URL is missing.
        if(jsonGame.has(KEY_CARD_IMAGE)){
            if(jsonGame.optJSONObject(KEY_CARD_IMAGE).has("url_xhdpi")) {
                cardImageURL = jsonGame.optJSONObject(KEY_CARD_IMAGE).optString("url_xhdpi");
            }
        }

        if(jsonGame.has(KEY_OPPONENT_AVATAR)){
            if(jsonGame.optJSONObject(KEY_OPPONENT_AVATAR).has("url_xhdpi")) {
                opponentAvatarURL = jsonGame.optJSONObject(KEY_OPPONENT_AVATAR).optString("url_xhdpi");
            }
        }
        // The opponent object is read a second time here only to copy its special string onto the
        // already-built opponent user.
        String special = jsonGame.optJSONObject(KEY_OPPONENT_HASH).optString(KEY_SPECIAL);
        opponent.setSpecial(special);
        String myJsonLifelines = null;
        String opponentJsonLifelines = null;
        // Lifelines are kept as raw JSON array text, and only when both the player's and the
        // opponent's arrays are present; otherwise both stay null.
        if(jsonGame.has(KEY_MY_LIFELINES) && jsonGame.has(KEY_OPPONENT_LIFELINES)){
            JSONArray myLifelinesArray = jsonGame.optJSONArray(KEY_MY_LIFELINES);
            JSONArray opponentLifelinesArray = jsonGame.optJSONArray(KEY_OPPONENT_LIFELINES);
            if(myLifelinesArray != null && opponentLifelinesArray != null){
                myJsonLifelines = myLifelinesArray.toString();
                opponentJsonLifelines = opponentLifelinesArray.toString();
            }
        }


        ArrayList<QkQuestion> questions = null;

        // The player's gave-up flag; optBoolean gives false when the key is missing.
        boolean upercase_give_up = jsonGame.optBoolean(KEY_YOU_GAVE_UP);

        List<QkCategory> customCategories = new ArrayList<>();

        // When there is no questions array, questions stays null and no custom categories are
        // collected.
        if (questionsJson != null) {
            questions = new ArrayList<>();
            for (int i = 0; i < questionsJson.length(); i++) {
                JSONObject questionJson = questionsJson.optJSONObject(i);

                // Regular questions take their array position as their index; image questions
                // below take theirs from the wrapper's index field.
                QkQuestion question = questionFromJson(context, questionJson, i);
                // A question without a category object yields null and is not added, so this list
                // can be shorter than the question list.
                QkCategory customCategory = customCategoryFromJson(questionJson);

                if (customCategory != null) {
                    customCategories.add(customCategory);
                }

                questions.add(question);
            }

            // Image questions are read only when regular questions exist, and are appended after
            // all of them.
            JSONArray imageQuestionsJson = jsonGame.optJSONArray(KEY_IMAGE_QUESTIONS);
            if (imageQuestionsJson != null) {
                for (int i = 0; i < imageQuestionsJson.length(); i++) {
                    JSONObject imageQuestionJson = imageQuestionsJson.optJSONObject(i);

                    QkQuestion question = imageQuestionFromJson(context, imageQuestionJson);

                    questions.add(question);
                }
            }
        }

        JSONArray messagesJson = jsonGame.optJSONArray(KEY_MESSAGES);
        ArrayList<QkMessage> messages = new ArrayList<>();

        // The messages array must be present, because its length is read without a null check.
        for (int i = 0; i < messagesJson.length(); i++) {
            JSONObject messageJson = messagesJson.optJSONObject(i);

            QkMessage message = messageFromJSON(messageJson);

            messages.add(message);
        }

        // Taken from the opponent's show_gift flag, parsed earlier in userFromJson.
        boolean giftReceived = opponent.showGift();

        // Zero, because coins in a game freshly parsed from the server have not yet been changed
        // locally.
        int unsyncedCoins = 0;

        // Free lifeline arrays are turned into comma-separated strings, the form that
        // getFreeLifelinesOnClientFromServerFormat turns back into lists.
        String myFreeLifelinesString = getFreeLifelinesOnServerFormat(jsonGame.optJSONArray(KEY_MY_FREE_LIFELINES));
        String opponentFreeLifelinesString = getFreeLifelinesOnServerFormat(jsonGame.optJSONArray(KEY_OPPONENT_FREE_LIFELINES));

        boolean isImageQuestionDisabled = jsonGame.optBoolean(KEY_IS_IMAGE_QUESTION_DISABLED);

        return new QkGameAttributes(questions, messages, gameId, nCategoryAlternative, nRounds,
                nQuestionsPerRound, categoryChoices, customCategories, oppAnswers, mAnswers, gameState,
                isMyTurn, gameElapsedMinutes, opponent, userPoints, currentUser.getId(), haveUnreadMessages,
                upercase_give_up, giftReceived, mode, myJsonLifelines, opponentJsonLifelines, unsyncedCoins, myFreeLifelinesString,
                opponentFreeLifelinesString, myUsedQuestionTypes, opponentUsedQuestionTypes, isImageQuestionDisabled,
                mutual, opponentAvatarURL, cardImageURL);
    }

    /**
     * Reads one digit from a per-round answer string at round*nQuestionsRound + question. With 3
     * questions per round, round 2, question 1 is index 7, so "0120" (length 4) gives -1 and
     * "01201201" gives 1. answerString must be non-null.
     */
    private static int getChoosenAlternative(String answerString, int nQuestionsRound, int round, int question){
        int index = round*nQuestionsRound + question;

        int choosenAlt = -1;
        if(answerString.length() > index){
            choosenAlt = Integer.parseInt(answerString.substring(index, index+1));
        }

        return choosenAlt;
    }

    /**
     * Splits a comma-separated list into ints: "1,3" gives [1, 3]. An empty string splits into one
     * empty piece, which is skipped, giving an empty list; null gives null. A non-numeric piece
     * makes Integer.valueOf throw NumberFormatException.
     */
    private static ArrayList<Integer> getFreeLifelinesOnClientFromServerFormat(String freeLifelines){
        ArrayList<Integer> freeLifelinesResult = null;
        if(freeLifelines == null){
            freeLifelinesResult = null;
        }else{
            String[] freeLifelinesSplit = freeLifelines.split(",");
            freeLifelinesResult = new ArrayList<>();
            for (String freeLifeline : freeLifelinesSplit) {
                if (!freeLifeline.isEmpty()) {
                    freeLifelinesResult.add(Integer.valueOf(freeLifeline));
                }
            }
        }
        return freeLifelinesResult;
    }

    /**
     * Joins the array's ints with commas, adding a comma after every element except the last: [1,
     * 3] gives "1,3" and an empty array gives "". A null array gives null, and optInt turns a
     * non-numeric entry into 0.
     */
    private static String getFreeLifelinesOnServerFormat(JSONArray freeLifelinesJson){
        String result;
        if(freeLifelinesJson == null){
            result = null;
        } else {
            StringBuilder sb = new StringBuilder();


            for (int i = 0; i < freeLifelinesJson.length(); i++) {
                int lifeline = freeLifelinesJson.optInt(i);
                sb.append(lifeline);

                if (i != freeLifelinesJson.length() - 1) {
                    sb.append(",");
                }
            }

            result = sb.toString();
        }

        return result;
    }

    /**
     * The JSON holds one inner array of lifeline objects per answered position, indexed as
     * nQuestionsRound*round + question. A null outer array, an index past its end, or an empty or
     * missing inner array all give an empty list, so the result is never null.
     */
    private static ArrayList<QkLifeline> getLifelines(JSONArray jsonLifelines, int nQuestionsRound, int round, int question){
        ArrayList<QkLifeline> qkLifelines = new ArrayList<>();
        if(jsonLifelines != null){
            int index = nQuestionsRound*round + question;
            if(index < jsonLifelines.length()){
                JSONArray tempJsonQuestionLifelines = jsonLifelines.optJSONArray(index);
                if(tempJsonQuestionLifelines != null && tempJsonQuestionLifelines.length() != 0){
                    JSONArray jsonQuestionLifelines = tempJsonQuestionLifelines;
                    for (int i = 0; i < jsonQuestionLifelines.length(); i++) {
                        JSONObject jsonLifeline = jsonQuestionLifelines.optJSONObject(i);
                        QkLifeline qkLifeline = QkLifeline.fromServerFormat(jsonLifeline);
                        qkLifelines.add(qkLifeline);
                    }
                }

            }
        }


        return qkLifelines;
    }

    /**
     * Same per-round indexing as getChoosenAlternative. A null string, or one too short for the
     * index, gives the default type 9 instead of -1.
     */
    private static int getImageTypeAnswered(String typeString, int nQuestionsRound, int round, int qIndex){
        int index = round*nQuestionsRound + qIndex;
        int type = 9;

        if(typeString != null) {
            if (typeString.length() > index) {
                type = Integer.parseInt(typeString.substring(index, index + 1));
            }
        }

        return type;
    }

    /**
     * Returns null when the coins object is absent, which lets userFromJson keep the user's
     * existing coins.
     */
    private static QkCoins coinsObjectFromJson(JSONObject userCoinsJSON){
        QkCoins qkCoins = null;

        if(userCoinsJSON != null){
            qkCoins = new QkCoins();

            qkCoins.nCoins = userCoinsJSON.optLong("n_coins");
            qkCoins.nCoinsToGenerate = userCoinsJSON.optLong("n_coins_to_generate");

            // optDouble returns NaN for a missing key, so the has check below replaces that with
            // 0.0 before the future generation time is computed.
            Double nextCoinsGenerationSeconds = userCoinsJSON.optDouble("next_coin_generation");

            if(!userCoinsJSON.has("next_coin_generation")){
                nextCoinsGenerationSeconds = 0.0;
            }

            qkCoins.nextCoinGenerationTime = QkCoins.generateFutureCoinsGenerationTime(nextCoinsGenerationSeconds);
        }

        return qkCoins;
    }

    /**
     * jsonUser must be non-null, since optLong and optBoolean are called on it directly. Most text
     * fields go through QkJson.getString, but the tagline uses optString, which gives "" rather
     * than null when it is missing. Missing booleans read as false and a missing id reads as 0.
     */
    public static User userFromJson(JSONObject jsonUser) {
        String name = QkJson.getString(jsonUser, KEY_USER_NAME);
        String gender = QkJson.getString(jsonUser, KEY_USER_GENDER);
        long id = jsonUser.optLong(KEY_USER_USERID);
        String facebookId = QkJson.getString(jsonUser, KEY_USER_FACEBOOK_ID);
        String vkId = QkJson.getString(jsonUser, KEY_USER_VK_ID);
        String email = QkJson.getString(jsonUser, KEY_USER_EMAIL);
        String avatarCode = QkJson.getString(jsonUser, KEY_USER_AVATAR_CODE);
        boolean oefEnabled = jsonUser.optBoolean(KEY_USER_FEO);
        boolean fulmiumEnabled = jsonUser.optBoolean(KEY_USER_FULMIUM);
        boolean isQC = jsonUser.optBoolean(KEY_USER_QUESTION_CONTRIBUTOR);
        boolean isBoardGamePlayer = jsonUser.optBoolean(KEY_USER_BOARD_GAME_PLAYER);
        boolean showGift = jsonUser.optBoolean(KEY_USER_SHOW_GIFT);
        String taglineText = jsonUser.optString(KEY_TAGLINE);
        String tvToken = QkJson.getString(jsonUser, KEY_TT2);

        String realName = QkJson.getString(jsonUser, KEY_USER_REAL_NAME);

        // createUser receives the main fields; the flags and strings it does not take are set
        // afterwards on the returned user.
        User u = QkCommonJsonHelper.createUser(id, name, email, facebookId, avatarCode, isQC, oefEnabled, gender, taglineText, vkId);
        u.setFulmium(fulmiumEnabled);
        u.setTvToken(tvToken);
        u.setBoardGamePlayer(isBoardGamePlayer);
        u.setShowGift(showGift);
        u.setRealName(realName);

        // Coins are set only when a coins object is present.
        JSONObject userCoinsJson = jsonUser.optJSONObject(KEY_USER_COINS);
        QkCoins qkCoins = coinsObjectFromJson(userCoinsJson);
        if(qkCoins != null){
            u.setCoins(qkCoins);
        }

        return u;
    }

    /**
     * Builds a regular question. Alternative 0 is always the correct answer, and 1 to 3 come from
     * wrong1 to wrong3, so the correct answer's index is 0 before any display order is applied.
     * Stats are kept as raw JSON text, which questionStatsFromJSON(String) parses later. index is
     * the caller's position for this question in the game.
     */
    public static QkQuestion questionFromJson(@NonNull Context context, JSONObject jsonQuestion, int index) {
        long id = jsonQuestion.optLong(KEY_QUESTION_ID);
        String question = QkJson.getString(jsonQuestion, KEY_QUESTION);
        String category = QkJson.getString(jsonQuestion, KEY_CATEGORY);
        int categoryId = jsonQuestion.optInt(KEY_CATEGORY_ID);
        String timestamp = QkJson.getString(jsonQuestion, KEY_QUESTION_TIMESTAMP);

        ArrayList<Alternative> alternatives = new ArrayList<Alternative>();
        for(int i = 0; i <= 3; i++){
            String alt;
            if(i == 0){
                alt = QkJson.getString(jsonQuestion, KEY_QUESTION_CORRECT);
            } else {
                alt = QkJson.getString(jsonQuestion, KEY_ALTERNATIVE_X + i);
            }
            QuestionAlternative alternative = new QuestionAlternative(alt, i);
            alternatives.add(alternative);
        }

        JSONObject statsObj = jsonQuestion.optJSONObject(KEY_QUESTION_STATS);
        String stats = null;
        if (statsObj != null) {
            stats = statsObj.toString();
        }

        // optDouble gives NaN for a missing key, so the has check turns a missing answer time into
        // null rather than NaN.
        Double answerTimeDouble = jsonQuestion.optDouble(KEY_QUESTION_ANSWER_TIME);
        Float answerTime = jsonQuestion.has(KEY_QUESTION_ANSWER_TIME) ? answerTimeDouble.floatValue() : null;

        // Looks for a category object on the question itself; none gives null.
        QkCategory customCategory = customCategoryFromJson(jsonQuestion);
        QkQuestion.AnswerExplanation explanation = explanationFromJson(jsonQuestion.optJSONObject(KEY_EXPLANATION));

        JSONObject voteObjectInQuestion = jsonQuestion.optJSONObject(KEY_VOTE);

        // Gson maps the vote object onto QkVote; a question without one keeps a null vote.
        QkVote vote = null;
        if(voteObjectInQuestion != null)
            vote = new GsonBuilder().create().fromJson(voteObjectInQuestion.toString(), QkVote.class);

        return new QkQuestion(context, question, alternatives, category, categoryId, id, timestamp, index, stats, answerTime, customCategory, explanation, vote);
    }

    /**
     * Returns null for a null input. Each image entry contributes its url and each video entry its
     * youtube_id. A missing images or videos array stays null rather than becoming empty, while a
     * missing text becomes "" through optString.
     */
    @Nullable
    public static QkQuestion.AnswerExplanation explanationFromJson(@Nullable JSONObject jsonExplanation){
        QkQuestion.AnswerExplanation explanation = null;

        if(jsonExplanation != null){
            JSONArray imagesJson = jsonExplanation.optJSONArray(KEY_EXPLANATION_IMAGES);
            JSONArray videosJson = jsonExplanation.optJSONArray(KEY_EXPLANATION_VIDEOS);

            String[] images = null;
            String[] videos = null;

            if(imagesJson != null){
                images = new String[imagesJson.length()];

                for (int i = 0; i < images.length; i++) {
                    JSONObject image = imagesJson.optJSONObject(i);
                    images[i] = image.optString(KEY_EXPLANATION_IMAGE_URL);
                }
            }

            if(videosJson != null){
                videos = new String[videosJson.length()];

                for (int i = 0; i < videos.length; i++) {
                    JSONObject video = videosJson.optJSONObject(i);
                    videos[i] = video.optString(KEY_EXPLANATION_YOUTUBE_ID);
                }
            }

            explanation = new QkQuestion.AnswerExplanation(jsonExplanation.optString(KEY_EXPLANATION_TEXT), images, videos);
        }

        return explanation;
    }

    /**
     * Reads an image question from a wrapper that holds its index and a nested question object,
     * which must be present. Alternatives and stats use the same layout as questionFromJson. The
     * image fields choose the display style: centre crop, profile picture, or centre inside for
     * logos. The custom category is searched for on the wrapper, then under the wrapper's question
     * object.
     */
    private static QkImageQuestion imageQuestionFromJson(@NonNull Context context, JSONObject jsonQuestionWrapper) {
        JSONObject jsonQuestion = jsonQuestionWrapper.optJSONObject(KEY_QUESTION);

        int index = jsonQuestionWrapper.optInt(KEY_INDEX);

        long id = jsonQuestion.optLong(KEY_QUESTION_ID);
        String question = QkJson.getString(jsonQuestion, KEY_QUESTION);
        String category = QkJson.getString(jsonQuestion, KEY_CATEGORY);
        int categoryId = jsonQuestion.optInt(KEY_CATEGORY_ID);
        String timestamp = QkJson.getString(jsonQuestion, KEY_QUESTION_TIMESTAMP);

        ArrayList<Alternative> alternatives = new ArrayList<Alternative>();

        String url = QkJson.getString(jsonQuestion, KEY_IMAGE_URL);
        String copyright = QkJson.getString(jsonQuestion, KEY_COPYRIGHT);
        boolean isCenterCrop = jsonQuestion.optBoolean(KEY_CENTER);
        boolean isProfilePic = jsonQuestion.optBoolean(KEY_PROFILE);
        boolean isCenterInside = jsonQuestion.optBoolean(KEY_LOGO);

        for(int i = 0; i <= 3; i++){
            String alt;
            if(i == 0){
                alt = QkJson.getString(jsonQuestion, KEY_QUESTION_CORRECT);
            } else {
                alt = QkJson.getString(jsonQuestion, KEY_ALTERNATIVE_X + i);
            }
            QuestionAlternative alternative = new QuestionAlternative(alt, i);
            alternatives.add(alternative);
        }

        JSONObject statsObj = jsonQuestion.optJSONObject(KEY_QUESTION_STATS);
        String stats = null;
        if (statsObj != null) {
            stats = statsObj.toString();
        }

        Double answerTimeDouble = jsonQuestion.optDouble(KEY_QUESTION_ANSWER_TIME);
        Float answerTime = jsonQuestion.has(KEY_QUESTION_ANSWER_TIME) ? answerTimeDouble.floatValue() : null;

        QkCategory customCategory = customCategoryFromJson(jsonQuestionWrapper);
        QkQuestion.AnswerExplanation explanation = explanationFromJson(jsonQuestion);
        JSONObject voteObjectInQuestion = jsonQuestion.optJSONObject(KEY_VOTE);

        QkVote vote = null;
        if(voteObjectInQuestion != null)
            vote = new GsonBuilder().create().fromJson(voteObjectInQuestion.toString(), QkVote.class);

        return new QkImageQuestion(context, question, alternatives, category, categoryId, id, timestamp, index, url, copyright, null,
                isProfilePic, isCenterInside, isCenterCrop, stats, answerTime, customCategory, explanation, vote);
    }

    /**
     * Builds the small upload payload for a game: owner id, answers, category choices and state,
     * each in the game's server format. If put throws JSONException, the keys written so far are
     * still returned.
     */
    public static String jsonFromGame(QkGame game, User owner) {
        JSONObject gameJson = new JSONObject();
        try {
            gameJson.put(KEY_USER_USERID, owner.getId());
            gameJson.put(KEY_MY_ANSWERS, game.getMyanswersOnServerFormat());
            gameJson.put(KEY_CATEGORY_CHOICES, game.getCategoryChoicesOnServerFormat());
            gameJson.put(KEY_GAME_STATE, game.getGameStateOnServerFormat());

        } catch (JSONException ignore) {
        }

        return gameJson.toString();
    }

    /**
     * Replaces the stored friend list: every friend of the current user is removed first, then
     * each entry is parsed and added, so a friend left out of the payload is dropped.
     */
    private static void handleFriends(JSONArray friendsJson, DatabaseHandler dbHandler, User currentUser) {
        dbHandler.removeAllFriends(currentUser.getId());

        for (int i = 0; i < friendsJson.length(); i++) {
            JSONObject friendObj = friendsJson.optJSONObject(i);
            User friend = userFromJson(friendObj);
            dbHandler.addFriend(currentUser, friend);
        }
    }

    /**
     * Reads every app setting from the settings object and passes it to QkSettingsHelper with
     * local defaults. Missing ints read as 0 and missing doubles as NaN. Explicit defaults are:
     * analytics enabled true, cqm, wiq, promo codes and recommended opponents false, review popup
     * true except in the enterprise product, and interstitial ad frequency 1.
     */
    public static QkSettingsHelper createSettings(@NonNull Context context, JSONObject jsonSettings, long currentUserId) {
        double feoSeconds;
        int maxFreeGames;
        int giveUpPointLoss;
        double premiumPopupFrequency;
        double splashFrequency;
        String adProvider;
        double lifelineAdFrequency;
        int numberOfGamesBeforeUpdate;
        int numberOfGamesBeforeFullRefresh;
        String tvImageURL;
        String tvActionURL;
        String tvAction;
        boolean cqm_enabled;
        long rubyID;
        boolean wiqEnabled;
        boolean promoCodeEnabled;
        float interstitialAdFrequencyBetweenGames;
        String jsonStringOverrides;
        String jsonStringCoinBundles;
        String jsonStringLifelines;

        feoSeconds = jsonSettings.optDouble(KEY_FEO_SECONDS);
        maxFreeGames = jsonSettings.optInt(KEY_MAX_N_FREE_GAMES);
        giveUpPointLoss = jsonSettings.optInt(KEY_GIVE_UP_POINT_LOSS);
        premiumPopupFrequency = jsonSettings.optDouble(KEY_PREMIUM_POPUP_FREQUENCY);
        splashFrequency = jsonSettings.optDouble(KEY_SPLASH_FREQUENCY);
        adProvider = QkJson.getString(jsonSettings, KEY_AD_PROVIDER);
        lifelineAdFrequency = jsonSettings.optDouble(KEY_AD_FREQUENCY_FOR_LIFELINES);
        numberOfGamesBeforeUpdate = jsonSettings.optInt(KEY_REFRESH_FREQUENCY);
        numberOfGamesBeforeFullRefresh = jsonSettings.optInt(KEY_FULL_REFRESH_FREQUENCY);

        // The override, coin bundle and lifeline objects are not parsed here; they are stored as
        // JSON text, or null when absent.
        JSONObject overrideJson = jsonSettings.optJSONObject(KEY_OVERRIDE_DICT);
        JSONObject coinBundles = jsonSettings.optJSONObject(KEY_SETTINGS_COIN_BUNDLES);
        JSONObject lifelineSettings = jsonSettings.optJSONObject(KEY_SETTINGS_LIFELINES);

        jsonStringOverrides = null;
        jsonStringCoinBundles = null;
        jsonStringLifelines = null;

        if (overrideJson != null) {
            jsonStringOverrides = overrideJson.toString();
        }

        if (coinBundles != null) {
            jsonStringCoinBundles = coinBundles.toString();
        }

        if (lifelineSettings != null) {
            jsonStringLifelines = lifelineSettings.toString();
        }

        boolean useLifelines = jsonSettings.optBoolean(KEY_LIFELINES_ENABLED);

        // TV corner settings; without the object, the image, URL and action stay null and rubyID
        // stays 0.
        JSONObject tvDict = jsonSettings.optJSONObject(KEY_TV_DICT);


        tvImageURL = null;
        tvActionURL = null;
        tvAction = null;
        rubyID = 0;


        if (tvDict != null) {
            tvImageURL = QkJson.getString(tvDict, KEY_TV_IMG_URL);

            // The generic url wins, and android_link is used only when url is missing.
            if(QkJson.getString(tvDict, KEY_TV_URL) != null){
                tvActionURL = QkJson.getString(tvDict, KEY_TV_URL);
            } else {
                tvActionURL = QkJson.getString(tvDict, KEY_TV_LINK_ANDROID);
            }

            tvAction = QkJson.getString(tvDict, KEY_TV_ACTION);

            // rubyID comes from promo_id only when QkJson.getString finds one, and is otherwise 0.
            if(QkJson.getString(tvDict, KEY_PROMO_ID) != null){
                rubyID = tvDict.optLong(KEY_PROMO_ID);
            } else {
                rubyID = 0;
            }
        }

        Double freeCoinGenerationTimeSeconds = jsonSettings.optDouble(KEY_SETTINGS_FREE_COIN_GENERATION_TIME);
        // Seconds are converted to milliseconds: 1.5 gives 1500. A missing value is NaN, and a
        // Java cast of NaN to long gives 0.
        long freeCoinGenerationTime = (long)(freeCoinGenerationTimeSeconds*1000);

        long nFreeCoinsPerGeneration = jsonSettings.optLong(KEY_SETTINGS_FREE_COIN_AMOUNT);
        long nStartingCoins = jsonSettings.optLong(KEY_SETTINGS_STARTING_COINS);

        int nImageQuestionRetries = jsonSettings.optInt(KEY_IMAGE_QUESTION_RETRIES);

        boolean fbAnalyticsEnabled = jsonSettings.optBoolean(KEY_FB_ANALYTICS_ENABLED, true);

        cqm_enabled = jsonSettings.optBoolean(KEY_CQM_ENABLED, false);

        wiqEnabled = jsonSettings.optBoolean(KEY_WIQ_ENABLED, false);
        promoCodeEnabled = jsonSettings.optBoolean(KEY_PROMO_CODE_ENABLED, false);

        boolean recommendedOpponentsEnabled = jsonSettings.optBoolean(KEY_RECOMMENDED_OPPONENTS_ENABLED, false);

        // Enterprise builds default the review popup to off, but an explicit server value still
        // overrides that.
        boolean isEnterprise = (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE);
        boolean reviewPopupEnabled = jsonSettings.optBoolean(KEY_REVIEW_POPUP_ENABLED, !isEnterprise);

        // Read only when present, because optDouble would otherwise give NaN instead of the
        // default of 1.
        if(jsonSettings.has(KEY_AD_FREQUENCY)){
            interstitialAdFrequencyBetweenGames = (float)jsonSettings.optDouble(KEY_AD_FREQUENCY);
        } else {
            interstitialAdFrequencyBetweenGames = 1f;
        }

        return new QkSettingsHelper(feoSeconds,
                maxFreeGames,
                giveUpPointLoss,
                premiumPopupFrequency,
                splashFrequency,
                adProvider,
                currentUserId,
                numberOfGamesBeforeUpdate,
                numberOfGamesBeforeFullRefresh,
                tvImageURL,
                tvActionURL,
                tvAction,
                jsonStringOverrides,
                jsonStringCoinBundles,
                jsonStringLifelines,
                freeCoinGenerationTime,
                nFreeCoinsPerGeneration,
                lifelineAdFrequency,
                useLifelines,
                nStartingCoins,
                nImageQuestionRetries,
                fbAnalyticsEnabled,
                cqm_enabled,
                reviewPopupEnabled,
                wiqEnabled,
                promoCodeEnabled,
                recommendedOpponentsEnabled,
                interstitialAdFrequencyBetweenGames,
                rubyID);
    }

    /**
     * A null array is a no-op. Each game goes through gameFromJson; the built games are not
     * returned, so only what gameFromJson does along the way has any effect.
     */
    public static void saveGames(@NonNull Context context, JSONArray jsonGames, User user, DatabaseHandler dbHandler) {
        if (jsonGames == null) {
            return;
        }

        for (int i = 0; i < jsonGames.length(); i++) {
            JSONObject jsonGame = jsonGames.optJSONObject(i);
            gameFromJson(context, jsonGame, dbHandler, user);
        }
    }

    /**
     * Updates the coins on the given user object and stores them in the database; a null coins
     * object changes neither.
     */
    public static void saveCoins(JSONObject userCoinsJSON, User user, DatabaseHandler dbHandler){
        if(userCoinsJSON != null){
            QkCoins qkCoins = coinsObjectFromJson(userCoinsJSON);
            user.setCoins(qkCoins);
            dbHandler.setUserCoins(user.getId(), qkCoins);
        }
    }

    /**
     * Database-only form for callers that have just the user id; no in-memory user is updated.
     */
    public static void saveCoins(JSONObject userCoinsJSON, long currentUserId, DatabaseHandler dbHandler){
        if(userCoinsJSON != null){
            QkCoins qkCoins = coinsObjectFromJson(userCoinsJSON);
            dbHandler.setUserCoins(currentUserId, qkCoins);
        }
    }

    /**
     * Applies a full user payload in a fixed order. Promo dialogs are read first and shown last,
     * after all saving. The settings flags are copied into the user JSON before the user is
     * parsed. Stale games are deleted before new ones are built. Blocked users, games, monthly
     * quizzes, friends, the user and the settings follow in that order. Returns null when the
     * payload or its user object is missing, and otherwise the built games and quizzes together
     * with the user id.
     */
    private static QkGameIdTuple saveUserRequestHelper(@NonNull Context context, JSONObject jsonParsedText, DatabaseHandler dbHandler) {
        if (jsonParsedText == null) {
            return null;
        }

        PromoDialogHelper.getInstance().promoDialogsFromJson(context, jsonParsedText);

        JSONObject jsonUser = jsonParsedText.optJSONObject(KEY_USER_INFO);
        if (jsonUser == null) {
            return null;
        }
        JSONArray jsonGames = jsonUser.optJSONArray(KEY_ACTIVE_GAMES);
        JSONArray jsonMonthlyQuizzes = jsonUser.optJSONArray(KEY_QUIZZES);

        JSONObject jsonSettings = jsonParsedText.optJSONObject(KEY_USER_SETTINGS);

        // The copy must happen before userFromJson reads the user JSON, or the user would keep the
        // user object's own values.
        if(jsonSettings != null){
            //copy the feo and fulmium flags from the settings into the user object
            boolean oefEnabled = jsonSettings.optBoolean(KEY_USER_FEO);
            boolean fulmiumEnabled = jsonSettings.optBoolean(KEY_USER_FULMIUM);

            try{
                jsonUser.put(KEY_USER_FEO, oefEnabled);
                jsonUser.put(KEY_USER_FULMIUM, fulmiumEnabled);
            } catch (Exception ignore) {}
        }

        JSONArray jsonFriends = jsonUser.optJSONArray(KEY_USER_FRIENDS);

        // Deletes stored games whose ids are not in this payload before the new games are built;
        // when the array is absent, stored games are left alone.
        if (jsonGames != null) {
            removeOldGames(jsonGames, dbHandler);
        }

        User currentUser = userFromJson(jsonUser);

        JSONArray jsonBlocked = jsonUser.optJSONArray("blocked");
        // Like friends, the blocked list is cleared and rebuilt whenever the array is present, so
        // an empty array removes every blocked user.
        if (jsonBlocked != null) {
            dbHandler.removeAllBlockedUsers(currentUser.getId());
            for (int i = 0; i < jsonBlocked.length(); i++) {
                JSONObject userObj = jsonBlocked.optJSONObject(i);
                User blockedUser = userFromJson(userObj);
                dbHandler.addBlockedUser(currentUser, blockedUser);
            }
        }

        ArrayList<Game> games = new ArrayList<>();
        if(jsonGames != null)
        {
            games = gamesFromJson(context, jsonGames, dbHandler, currentUser);
        }

        // Each quiz from the server is merged with its stored copy, matched by id. The stored
        // answers win when there are more of them, and a stored cleared state is reapplied. Images
        // are preloaded, and the quiz is queued for saving whether or not it is listed.
        if(jsonMonthlyQuizzes != null)
        {
            Map<QkMonthlyQuiz, Boolean> quizzesToSave = new HashMap<>();

            // All stored quizzes are loaded once and scanned linearly for each server quiz.
            List<QkMonthlyQuiz> dbQuizzes = SQLiteModel.getAll(context, QkMonthlyQuiz.class);
            for(int i = 0; i < jsonMonthlyQuizzes.length(); i++)
            {
                QkMonthlyQuiz quiz = GsonModel.deserialize(jsonMonthlyQuizzes.optJSONObject(i).toString(), QkMonthlyQuiz.class);

                QkMonthlyQuiz dbQuiz = null;
                for(QkMonthlyQuiz q : dbQuizzes)
                {
                    if(q.getId() == quiz.getId())
                    {
                        dbQuiz = q;
                        break;
                    }
                }

                if(dbQuiz != null)
                {
                    if(dbQuiz.getMonthlyQuizAnswers().size() > quiz.getMonthlyQuizAnswers().size())
                    {
                        //Keep the locally stored answers if there are more of them
                        quiz.getAnswers().setAnswers(dbQuiz.getMonthlyQuizAnswers());
                    }

                    // A quiz cleared locally stays cleared even when the server copy is not.
                    if(dbQuiz.isCleared()){
                        quiz.clear();
                    }
                }

                //Only list quizzes that were not given up, not cleared, and not expired without any answers
                if (!(quiz.getAnswers() != null && quiz.getAnswers().didGiveUp() ||
                        (Calendar.getInstance().getTime().compareTo(quiz.getPublishedDaterange().getUpper()) > 0 &&
                                (quiz.getAnswers() == null || quiz.getAnswers().getAnswers() == null || quiz.getAnswers().getAnswers().size() == 0)) ||
                        quiz.isCleared())) {
                    games.add(quiz);
                }


                // Loads the sponsor image into a throwaway ImageView, which serves only to fetch
                // and cache the bitmap; the view is never shown.
                if(quiz.getSponsor() != null){
                    quiz.getSponsor().setImageBitmapForView(context, new ImageView(context));
                }

                // The avatar is cached at all four densities under the quiz id, again through a
                // view that is never displayed.
                if(quiz.getOpponentAvatar() != null){
                    FeoGraphicsHelper.setImageBitmapForViewMultiRes(context, new ImageView(context), "mq_avatar_image",
                                                                    quiz.getOpponentAvatar().getUrlLdpi(),
                                                                    quiz.getOpponentAvatar().getUrlMdpi(),
                                                                    quiz.getOpponentAvatar().getUrlHdpi(),
                                                                    quiz.getOpponentAvatar().getUrlXhdpi(),
                                                                    "", "MQ_AVATAR_IMAGE", String.valueOf(quiz.getId()));
                }

                // Every quiz gets the same localized opponent name from resources, whatever the
                // payload says.
                quiz.setOpponentName(context.getString(R.string.monthly_quiz_country));
                // The value records whether a stored copy existed, and is passed to save as its
                // second argument.
                quizzesToSave.put(quiz, dbQuiz != null);
            }

            // Saving runs off the calling thread, so this method returns before the quizzes are
            // written. The map is filled before the task starts and not changed afterwards.
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    // When an earlier save is still running, this batch is skipped entirely.
                    if(!mIsAsyncRunning)
                    {
                        mIsAsyncRunning = true;
                        for (Map.Entry<QkMonthlyQuiz, Boolean> entry : quizzesToSave.entrySet())
                        {
                            entry.getKey().save(context, entry.getValue());
                        }
                    }

                    return null;
                }

                @Override
                protected void onCancelled()
                {
                    super.onCancelled();
                    // Clearing the flag on every finish path lets the next batch run; if it stayed
                    // set, all later quiz saves would be skipped.
                    mIsAsyncRunning = false;
                }

                @Override
                protected void onCancelled(Void aVoid)
                {
                    super.onCancelled(aVoid);
                    mIsAsyncRunning = false;
                }

                @Override
                protected void onPostExecute(Void aVoid)
                {
                    super.onPostExecute(aVoid);
                    mIsAsyncRunning = false;
                }
            }.execute();
        }

        if (jsonFriends != null) {
            handleFriends(jsonFriends, dbHandler, currentUser);
        }

        // Marks the user as coming from the server before saveUser writes it.
        currentUser.fromServer = true;

        dbHandler.saveUser(currentUser);

        // Settings are saved only when present; without them the stored settings stay as they
        // were.
        if (jsonSettings != null) {
            QkSettingsHelper settings = createSettings(context, jsonSettings, currentUser.getId());
            dbHandler.saveSettings(settings);
        }

        PromoDialogHelper.getInstance().showPromoDialog(context, jsonParsedText);

        return new QkGameIdTuple(games, currentUser.getId());
    }

    /**
     * Parses quizzes from a top-level quizzes array without merging them with stored copies,
     * filtering or saving them. It still preloads their images and sets the localized opponent
     * name. Returns null for a null payload and an empty list when the array is missing.
     */
    public static ArrayList<QkMonthlyQuiz> quizzesFromJson(@NonNull Context context, JSONObject jsonParsedText)
    {
        ArrayList<QkMonthlyQuiz> quizzes = new ArrayList<>();

        if (jsonParsedText == null) {
            return null;
        }

        JSONArray jsonQuizzes = jsonParsedText.optJSONArray(KEY_QUIZZES);

        if(jsonQuizzes != null)
        {
            for(int i = 0; i < jsonQuizzes.length(); i++)
            {
                QkMonthlyQuiz quiz = GsonModel.deserialize(jsonQuizzes.optJSONObject(i).toString(), QkMonthlyQuiz.class);

                if(quiz.getSponsor() != null){
                    quiz.getSponsor().setImageBitmapForView(context, new ImageView(context));
                }

                if(quiz.getOpponentAvatar() != null){
                    FeoGraphicsHelper.setImageBitmapForViewMultiRes(context, new ImageView(context), "mq_avatar_image",
                                                                    quiz.getOpponentAvatar().getUrlLdpi(),
                                                                    quiz.getOpponentAvatar().getUrlMdpi(),
                                                                    quiz.getOpponentAvatar().getUrlHdpi(),
                                                                    quiz.getOpponentAvatar().getUrlXhdpi(),
                                                                    "", "MQ_AVATAR_IMAGE", String.valueOf(quiz.getId()));
                }

                quiz.setOpponentName(context.getString(R.string.monthly_quiz_country));
                quizzes.add(quiz);
            }
        }

        return quizzes;
    }

    /**
     * Gives callers the whole result of the user save, so they can show the games and quizzes as
     * well as the user id.
     */
    public static QkGameIdTuple saveUserRequestActiveGames(@NonNull Context context, JSONObject jsonParsedText, DatabaseHandler dbHandler) {
        return saveUserRequestHelper(context, jsonParsedText, dbHandler);
    }

    /**
     * Runs the full user save and returns only the user id, or 0 (no user) when the payload or its
     * user object is missing.
     */
    public static long saveUserRequest(@NonNull Context context, JSONObject jsonParsedText, DatabaseHandler dbHandler) {
        QkGameIdTuple gt = saveUserRequestHelper(context, jsonParsedText, dbHandler);
        return gt == null ? 0 : gt.getUid();
    }

    /**
     * Parses the game under the game key, marks it as not needing syncing, and saves it. Returns
     * null when that key is missing; jsonParsedText itself must be non-null.
     */
    public static QkGame gameFromUpdateGameRequest(@NonNull Context context, JSONObject jsonParsedText, DatabaseHandler dbHandler, User currentUser) {
        JSONObject jsonGame = jsonParsedText.optJSONObject(KEY_UPDATE_GAME);
        QkGame game = null;
        if (jsonGame != null) {
            game = gameFromJson(context, jsonGame, dbHandler, currentUser);
            if (game != null) {
                game.setNeedsSyncing(false);
                dbHandler.saveGame(game);
            }
        }

        return game;
    }

    /**
     * Collects every game id in the payload and deletes stored games outside that set. An entry
     * without game_id contributes 0.
     */
    private static void removeOldGames(JSONArray jsonGames, DatabaseHandler dbHandler) {
        ArrayList<Long> gameIds = new ArrayList<>();
        for (int i = 0; i < jsonGames.length(); i++) {
            JSONObject jsonGame = jsonGames.optJSONObject(i);
            long gameId = jsonGame.optLong(KEY_GAME_ID);
            gameIds.add(gameId);
        }

        dbHandler.deleteGamesNotIn(gameIds);
    }

    /**
     * Builds a message from its text, id, sender, receiver and creation date. A ruby id is set
     * only when the key exists, so other messages keep QkMessage's default.
     */
    private static QkMessage messageFromJSON(JSONObject messageJson) {
        String text = QkJson.getString(messageJson, KEY_TEXT);
        String id = QkJson.getString(messageJson, KEY_ID);
        long toId = messageJson.optLong(KEY_TO_ID);
        long fromId = messageJson.optLong(KEY_FROM_ID);
        String dateString = QkJson.getString(messageJson, KEY_DATE_TIME);
        QkMessage message = new QkMessage("" + id, text, toId, fromId, dateString);

        if (messageJson.has(KEY_RUBY_ID)) {
            long ruby_id = messageJson.optLong(KEY_RUBY_ID);
            message.setRubyId(ruby_id);
        }

        return message;
    }

    /**
     * Saves messages from the m array, which must be present, and marks each one as read. When
     * latestDate is a prefix of a message's sent date, the message is skipped. When nothing is
     * stored yet, latestDate is null and every message is saved.
     */
    public static void saveMessages(long currentUserId, JSONObject jsonParsedText, DatabaseHandler dbHandler) {
        JSONArray jsonMessages = jsonParsedText.optJSONArray("m");
        String latestDate = dbHandler.getLatestMessage(currentUserId);
        for (int i = 0; i < jsonMessages.length(); i++) {
            JSONObject messageJson = jsonMessages.optJSONObject(i);
            QkMessage message = messageFromJSON(messageJson);
            message.setRead(true);

            // Skip messages whose sent date matches the latest stored message.
            String messageDate = message.getSentDate();
            boolean save = (latestDate != null && !messageDate.startsWith(latestDate)) ||
                    latestDate == null;
            if (save) {
                dbHandler.saveMessage(message);
            }
        }
    }

    /**
     * A null or malformed string gives null, because the parse failure leaves jsonStats null
     * before the object overload runs.
     */
    public static QkStats questionStatsFromJSON(String stats) {
        JSONObject jsonStats = null;
        if (stats != null) {
            try {
                jsonStats = new JSONObject(stats);
            } catch (JSONException ignore) {
            }
        }

        return questionStatsFromJSON(jsonStats);
    }

    /**
     * Reads the four answer percentages; a missing key reads as 0, and a null object gives null.
     */
    private static QkStats questionStatsFromJSON(JSONObject jsonStats) {
        QkStats statsObj = null;
        if (jsonStats != null) {
            statsObj = new QkStats();
            statsObj.correctAnswerPercent = jsonStats.optInt("correct_answer_percent");
            statsObj.wrong1AnswerPercent = jsonStats.optInt("wrong1_answer_percent");
            statsObj.wrong2AnswerPercent = jsonStats.optInt("wrong2_answer_percent");
            statsObj.wrong3AnswerPercent = jsonStats.optInt("wrong3_answer_percent");
        }

        return statsObj;
    }

    /**
     * True when the response holds more than a popup. That means no popup_title at all, or
     * popup_title and popup_mess together with at least one other key. A response with only those
     * two keys has length 2 and gives false. Adding a user key makes it 3 and gives true. A title
     * without a message also gives false.
     */
    public static boolean hasMoreThanPopUp(JSONObject jsonObjectResponse) {
        boolean inputL1 = !TextUtils.isEmpty(jsonObjectResponse.toString());
        boolean inputL2Part1 = !jsonObjectResponse.has("popup_title");
        boolean inputL2Part2 = jsonObjectResponse.has("popup_title") && jsonObjectResponse.has("popup_mess") && jsonObjectResponse.length() > 2;
        return inputL1 && (inputL2Part1 || inputL2Part2);
    }

    @Nullable
    @Contract(pure = true, value = "null -> null")
    public static QkCategory customCategoryFromJson(JSONObject jsonQuestionObject) {

        QkCategory customCategory = null;
        try {

            JSONObject jsonCategory = jsonQuestionObject.has(KEY_CATEGORY_OBJECT)
                    ? jsonQuestionObject.getJSONObject(KEY_CATEGORY_OBJECT)
                    : jsonQuestionObject
                    .getJSONObject(KEY_QUESTION)
                    .getJSONObject(KEY_CATEGORY_OBJECT);

            customCategory = customCategoryFromInsideJson(jsonCategory);
        } catch (JSONException e) { //no category object present
            Log.e(QkGaeJsonHelper.class.getName(), e.getClass().getName(), e);
        }

        return customCategory;
    }

    @Nullable
    @Contract(pure = true, value = "null -> null")
    public static QkCategory customCategoryFromInsideJson(JSONObject jsonInsideCategory) {
        QkCategory customCategory = null;
        if (jsonInsideCategory != null) {
            try {
                customCategory = new QkCategory(jsonInsideCategory.getInt(KEY_CATEGORY_ID_INSIDE_OBJECT), jsonInsideCategory.getString(KEY_CATEGORY_NAME_INSIDE_OBJECT), jsonInsideCategory.getString(KEY_CATEGORY_COLOR_INSIDE_OBJECT));
            } catch (JSONException ignore) {
                Log.d(QkGaeJsonHelper.class.getName(), ignore.getClass().getName(), ignore);
            } catch (IllegalArgumentException e) {
                //fall back to a black color
                try {
                    customCategory = new QkCategory(jsonInsideCategory.getInt(KEY_CATEGORY_ID_INSIDE_OBJECT), jsonInsideCategory.getString(KEY_CATEGORY_NAME_INSIDE_OBJECT), "#000000");
                } catch (JSONException f) {
                    //can't happen at this point, the values were already read above.
                    Log.d(QkGaeJsonHelper.class.getName(), f.getClass().getName(), f);
                }
            }
        }
        return customCategory;
    }
}
