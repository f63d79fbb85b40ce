/*
 * Static helpers that turn server JSON into the app's model objects and pass game data to a
 * DatabaseHandler. The parsing methods read fields with optX calls or QkJson.getString, build
 * User, statistics or list-item objects, and sort the result with a comparator before returning
 * it. userStatsFromJson combines a stats object with a user-info object, derives mean points and
 * win, loss and draw percentages, and builds per-mode stats through qkuserModeStatsFromJson.
 * createGames and createGame store each game's questions and messages first and then save the game
 * attributes, so haveUnreadMessages is already set when the game is saved.
 */
package se.brisatra.quizkampen.connection.common;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.act.gametable.RecommendedComparator;
import se.brisatra.quizkampen.act.stats.GameStatValueComparator;
import se.brisatra.quizkampen.act.stats.QkCategoryStatComparator;
import se.brisatra.quizkampen.act.stats.QkCategoryStats;
import se.brisatra.quizkampen.act.stats.QkUserModeStats;
import se.brisatra.quizkampen.act.stats.QkUserStats;
import se.brisatra.quizkampen.act.stats.UserStatisticsListItem;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.UserFactory;

public class QkCommonJsonHelper {
    private static final String KEY_TIED = "n_games_tied";
    private static final String KEY_LOSSES = "n_games_lost";
    private static final String KEY_WINS = "n_games_won";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_N_MUTUAL = "n_mutual";
    private static final String KEY_MUTUALS = "mutuals";
    private static final String KEY_USERS = "users";
    private static final String KEY_NAME = "name";
    private static final String KEY_AVATAR_CODE = "avatar_code";
    private static final String KEY_TAGLINE = "tagline";
    private static final String KEY_GAMES_WON = "n_games_won";
    private static final String KEY_GAMES_LOST = "n_games_lost";
    private static final String KEY_GAMES_TIED = "n_games_tied";
    private static final String KEY_GAME_STATS = "game_stats";
    private static final String KEY_N_USERS = "n_users";
    private static final String KEY_RANKING = "rank";
    private static final String KEY_CAT_STATS = "cat_stats";
    private static final String KEY_APPROVED_QUESTIONS = "n_approved_questions";
    private static final String KEY_SUBMITTED_QUESTIONS = "n_submitted_questions";
    private static final String KEY_GAMES_PLAYED = "n_games_played";
    private static final String KEY_PERFECT_GAMES = "n_perfect_games";
    private static final String KEY_QUESTIONS_ANSWERED = "n_questions_answered";
    private static final String KEY_QUESTIONS_CORRECT = "n_questions_correct";
    private static final String KEY_RATING = "rating";
    private static final String KEY_RATING_LIFELINE = "rating_lifelines";
    private static final String KEY_MODES = "modes";

    /**
     * Each entry of the game_stats array becomes one list item whose User always has id 0. Win,
     * loss and tie counts are read with optLong, so missing counts become 0. They are kept as
     * strings for the item and summed for the total; for example 5, 3 and 2 give "5", "3", "2" and
     * a total of 10. The list is then sorted with GameStatValueComparator.
     */
    public static ArrayList<UserStatisticsListItem> gameStatsFromJson(final JSONObject obj) {
        JSONArray users = obj.optJSONArray(KEY_GAME_STATS);
        ArrayList<UserStatisticsListItem> listItems = new ArrayList<>();

        // Precondition: obj must contain a game_stats array, because users is dereferenced without
        // a null check.
        for (int i = 0; i < users.length(); i++) {
            JSONObject jsonUser = users.optJSONObject(i);
            String avatarCode = QkJson.getString(jsonUser, KEY_AVATAR_CODE);
            String name = QkJson.getString(jsonUser, KEY_NAME);
            String tagLine = QkJson.getString(jsonUser, KEY_TAGLINE);
            User user = new User(0L, name, avatarCode, tagLine);
            String wins = "" + jsonUser.optLong(KEY_GAMES_WON);
            String losses = "" + jsonUser.optLong(KEY_GAMES_LOST);
            String draws = "" + jsonUser.optLong(KEY_GAMES_TIED);
            int totGames = Integer.valueOf(wins) + Integer.valueOf(losses) + Integer.valueOf(draws);
            UserStatisticsListItem item = new UserStatisticsListItem(totGames, wins, losses, draws, user);
            listItems.add(item);
        }

        Collections.sort(listItems, new GameStatValueComparator());
        return listItems;
    }

    /**
     * A missing users array yields an empty list. Each entry needs user_id and n_mutual as decimal
     * integers, since parseLong and parseInt throw NumberFormatException otherwise, and that
     * aborts the whole list. The result is sorted with RecommendedComparator.
     */
    public static ArrayList<User> recommendedOpponentsFromJson(final JSONObject obj) {
        JSONArray jsonUsers = obj.optJSONArray(KEY_USERS);
        ArrayList<User> users = new ArrayList<>();

        if (jsonUsers != null) {
            for (int i = 0; i < jsonUsers.length(); i++) {
                JSONObject jsonUser = jsonUsers.optJSONObject(i);
                String userIdString = QkJson.getString(jsonUser, KEY_USER_ID);
                String name = QkJson.getString(jsonUser, KEY_NAME);
                String avatarCode = QkJson.getString(jsonUser, KEY_AVATAR_CODE);
                String nMutualString = QkJson.getString(jsonUser, KEY_N_MUTUAL);
                // The mutual list is parsed separately; if the mutuals array is absent, the user
                // gets an empty list rather than null.
                ArrayList<User> mutuals = mutualOpponentsFromJson(jsonUser.optJSONArray(KEY_MUTUALS));
                String tagLine = QkJson.getString(jsonUser, KEY_TAGLINE);
                int nMutual = Integer.parseInt(nMutualString);
                long userId = Long.parseLong(userIdString);
                User user = new User(userId, name, avatarCode, nMutual, mutuals, tagLine);
                users.add(user);
            }
        }

        Collections.sort(users, new RecommendedComparator());
        return users;
    }

    /**
     * Reads the same fields as a recommended opponent except n_mutual. A null array gives an empty
     * list, and a non-numeric user_id throws from parseLong.
     */
    private static ArrayList<User> mutualOpponentsFromJson(final JSONArray mutualsArray) {
        ArrayList<User> mutuals = new ArrayList<>();

        if (mutualsArray != null) {
            for (int i = 0; i < mutualsArray.length(); i++) {
                JSONObject jsonMutual = mutualsArray.optJSONObject(i);
                String userIdString = QkJson.getString(jsonMutual, KEY_USER_ID);
                String name = QkJson.getString(jsonMutual, KEY_NAME);
                String avatarCode = QkJson.getString(jsonMutual, KEY_AVATAR_CODE);
                String tagLine = QkJson.getString(jsonMutual, KEY_TAGLINE);
                long userId = Long.parseLong(userIdString);
                mutuals.add(new User(userId, name, avatarCode, tagLine));
            }
        }

        return mutuals;
    }

    /**
     * Counts default to 0 through optInt. Each cat_stats entry is handed whole to the
     * QkCategoryStats constructor, and the list is sorted with QkCategoryStatComparator, so an
     * absent array gives an empty, non-null list.
     */
    private static QkUserModeStats qkuserModeStatsFromJson(final JSONObject obj) {
        QkUserModeStats qkUserModeStats = new QkUserModeStats();
        qkUserModeStats.nGamesLost = obj.optInt(KEY_GAMES_LOST);
        qkUserModeStats.nGamesTied = obj.optInt(KEY_GAMES_TIED);
        qkUserModeStats.nGamesWon = obj.optInt(KEY_GAMES_WON);
        qkUserModeStats.nGamesPlayed = obj.optInt(KEY_GAMES_PLAYED);
        qkUserModeStats.nPerfectGames = obj.optInt(KEY_PERFECT_GAMES);
        qkUserModeStats.nQuestionsAnswered = obj.optInt(KEY_QUESTIONS_ANSWERED);
        qkUserModeStats.nQuestionsCorrect = obj.optInt(KEY_QUESTIONS_CORRECT);
        JSONArray catStats = obj.optJSONArray(KEY_CAT_STATS);
        ArrayList<QkCategoryStats> categoryStats = new ArrayList<>();

        if (catStats != null) {
            for (int i = 0; i < catStats.length(); i++) {
                JSONObject catStatJSON = catStats.optJSONObject(i);
                QkCategoryStats stat = new QkCategoryStats(catStatJSON);
                categoryStats.add(stat);
            }
        }

        Collections.sort(categoryStats, new QkCategoryStatComparator());
        qkUserModeStats.categoryStats = categoryStats;
        return qkUserModeStats;
    }

    /**
     * Per-mode stats exist only when statsObj has a modes object; otherwise userModeStats stays
     * null and is passed on as null, not as an empty list. When modes exists, index 0 holds the
     * entry under key "0" and index 1 the entry under "1". Both keys must map to objects, because
     * qkuserModeStatsFromJson calls optInt on its argument directly.
     */
    public static QkUserStats userStatsFromJson(final JSONObject statsObj, final JSONObject userInfo) {
        ArrayList<QkUserModeStats> userModeStats = null;
        final JSONObject modes = statsObj.optJSONObject(KEY_MODES);

        if (modes != null) {
            JSONObject lifelineUserStats = modes.optJSONObject("1");
            JSONObject normalUserStats = modes.optJSONObject("0");
            userModeStats = new ArrayList<>();
            userModeStats.add(qkuserModeStatsFromJson(normalUserStats));
            userModeStats.add(qkuserModeStatsFromJson(lifelineUserStats));
        }

        // Game and question counts and ratings come from userInfo, while ranking, n_users and
        // cat_stats come from statsObj.
        int nApprovedQuestions = userInfo.optInt(KEY_APPROVED_QUESTIONS);
        int nSubmittedQuestions = userInfo.optInt(KEY_SUBMITTED_QUESTIONS, 0);
        int nGamesLost = userInfo.optInt(KEY_GAMES_LOST);
        int nGamesTied = userInfo.optInt(KEY_GAMES_TIED);
        int nGamesWon = userInfo.optInt(KEY_GAMES_WON);
        int nGamesPlayed = userInfo.optInt(KEY_GAMES_PLAYED);
        int nPerfectGames = userInfo.optInt(KEY_PERFECT_GAMES);
        int nQuestionsAnswered = userInfo.optInt(KEY_QUESTIONS_ANSWERED);
        int nQuestionsCorrect = userInfo.optInt(KEY_QUESTIONS_CORRECT);
        int rating = userInfo.optInt(KEY_RATING);
        int ratingLifeline = userInfo.optInt(KEY_RATING_LIFELINE);
        int ranking = statsObj.optInt(KEY_RANKING);
        int nUsers = statsObj.optInt(KEY_N_USERS);
        double meanPoints = 0;

        // The float cast avoids integer division. For example, 9 correct out of 12 answered gives
        // 0.75 times 18, which is 13.5. With no correct answers the value stays 0.
        if (nQuestionsCorrect > 0) {
            meanPoints = (float)nQuestionsCorrect / nQuestionsAnswered;
            meanPoints *= 18;
        }

        int winPercentage = 0;
        int lossPercentage = 0;
        int drawPercentage = 0;

        // Loss and draw percentages truncate, and the win share takes the remainder so the three
        // always sum to 100. For example, 1 loss and 1 tie out of 3 games give 33, 33 and 34. With
        // zero games played, all three stay 0 and no division happens.
        if (nGamesPlayed > 0) {
            lossPercentage = (nGamesLost * 100) / nGamesPlayed;
            drawPercentage = (nGamesTied * 100) / nGamesPlayed;
            winPercentage = 100 - lossPercentage - drawPercentage;
        }

        // Top-level category stats are parsed and sorted the same way as the per-mode ones in
        // qkuserModeStatsFromJson.
        JSONArray catStats = statsObj.optJSONArray(KEY_CAT_STATS);
        ArrayList<QkCategoryStats> categoryStats = new ArrayList<>();

        if (catStats != null) {
            for (int i = 0; i < catStats.length(); i++) {
                JSONObject catStatJSON = catStats.optJSONObject(i);
                QkCategoryStats stat = new QkCategoryStats(catStatJSON);
                categoryStats.add(stat);
            }
        }

        Collections.sort(categoryStats, new QkCategoryStatComparator());
        return new QkUserStats(ranking, nUsers, categoryStats, nApprovedQuestions, nGamesLost, nGamesWon, nGamesTied,
                nGamesPlayed, nPerfectGames, nQuestionsAnswered, nQuestionsCorrect, rating, ratingLifeline,
                meanPoints, winPercentage, lossPercentage, drawPercentage, nSubmittedQuestions, userModeStats);
    }

    /**
     * Every game's questions and messages are stored before saveGames runs on the whole list, and
     * the method returns whatever saveGames returns.
     */
    public static ArrayList<Game> createGames(final ArrayList<QkGameAttributes> gas, final DatabaseHandler dbHandler) {
        for (QkGameAttributes ga : gas) {
            createGameHelper(ga, dbHandler);
        }

        return dbHandler.saveGames(gas);
    }

    /**
     * Questions are saved under the game's id. A game's messages are marked read before saving
     * only when the game was not yet in the database and its status counts as finished, so those
     * messages are stored as read. Any message for which saveMessage returns true sets
     * haveUnreadMessages; this method only ever sets the flag, never clears it.
     */
    private static void createGameHelper(final QkGameAttributes g, final DatabaseHandler dbHandler) {
        if (g.questions != null) {
            dbHandler.saveQuestions(g.questions, g.id);
        }

        if (g.messages != null) {
            // Evaluated once, before the loop and before createGames or createGame saves the game
            // itself.
            boolean firstGetOfMessages = !dbHandler.isGameExisting(g.id);

            for (QkMessage message : g.messages) {
                if (firstGetOfMessages && QkGame.isFinishedState(g.gameStatus)) {
                    message.setRead(true);
                }

                boolean unReadMessage = dbHandler.saveMessage(message);

                if (unReadMessage) {
                    g.haveUnreadMessages = true;
                }
            }
        }
    }

    /**
     * Single-game variant: questions and messages are stored first, so haveUnreadMessages is set
     * before saveGame reads the attributes.
     */
    public static QkGame createGame(final QkGameAttributes g, final DatabaseHandler dbHandler) {
        createGameHelper(g, dbHandler);
        return dbHandler.saveGame(g);
    }

    /**
     * Email and facebookId are always set, even when null. The Boolean flags, gender and vkId are
     * applied only when non-null, so otherwise the values from UserFactory.createUser stay in
     * place.
     */
    public static User createUser(final long userId, final String name, final String email, final String facebookId, final String avatarCode,
            final Boolean isQC, final Boolean isOef, final String gender, @Nullable final String tagLine, @Nullable final String vkId) {
        User user = UserFactory.createUser(userId, name, avatarCode, tagLine);
        user.setEmail(email);

        if (isOef != null) {
            user.setOef(isOef);
        }

        if (isQC != null) {
            user.setQuestionContributor(isQC);
        }

        user.setFacebookId(facebookId);

        if (gender != null) {
            user.setGender(gender);
        }

        if (vkId != null) {
            user.setVkId(vkId);
        }

        return user;
    }
}
