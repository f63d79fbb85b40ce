/*
 * The endpoints of the stand-in game server (see StandInServer): each one reads the request's
 * fields as IQkApiService sends them and answers from ServerState with the JSON keys that the
 * client's parsers (QkGaeJsonHelper, QkCommonJsonHelper, the Gson models) read.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import server.ServerState.Category;
import server.ServerState.CrowdQuestion;
import server.ServerState.Game;
import server.ServerState.Message;
import server.ServerState.ModeStats;
import server.ServerState.Question;
import server.ServerState.Quiz;
import server.ServerState.QuizPlay;
import server.ServerState.User;
import server.StandInServer.ApiError;
import server.StandInServer.Req;

final class Endpoints {
    interface Endpoint {
        JsonObject handle(Req req) throws ApiError;
    }

    private static final int PAGE_SIZE = 10;
    private static final int TOP_LIST_SIZE = 100;
    /** Host and port of the latest request (StandInServer sets it), for the links in answers. */
    String origin = "localhost:" + StandInServer.DEFAULT_PORT;

    private final ServerState s;
    private final Map<String, Endpoint> routes = new HashMap<>();

    Endpoints(ServerState state) {
        s = state;
        // accounts and people
        routes.put("users/create", this::createUser);
        routes.put("users/login", this::login);
        routes.put("users/login_facebook_user", r -> loginWith(r, "facebook", r.need("facebook_id"), "FACEBOOK_FIRST_LOGIN"));
        routes.put("users/login_vk_user", r -> loginWith(r, "vk", r.need("vk_id"), "vk_first_login"));
        routes.put("tv/create_tv_user", this::createTvUser);
        routes.put("users/update_user", this::updateUser);
        routes.put("users/update_avatar", r -> {
            r.me().avatarCode = r.need("avatar_code");
            return envelope(r.me());
        });
        routes.put("users/remove_facebook_connection", r -> {
            r.me().facebookId = null;
            return envelope(r.me());
        });
        routes.put("users/remove_vk_connection", r -> {
            r.me().vkId = null;
            return envelope(r.me());
        });
        routes.put("users/find_user", this::findUser);
        routes.put("users/add_friend", r -> editSet(r, r.me().friends, "friend_id", true, "friends"));
        routes.put("users/remove_friend", r -> editSet(r, r.me().friends, "friend_id", false, "friends"));
        routes.put("users/add_blocked", r -> editSet(r, r.me().blocked, "blocked_id", true, "blocked"));
        routes.put("users/remove_blocked", r -> editSet(r, r.me().blocked, "blocked_id", false, "blocked"));
        routes.put("users/find_mutual_opponents", this::findMutualOpponents);
        routes.put("users/find_suggested_opponents", this::findSuggestedOpponents);
        routes.put("users/find_users_facebook", r -> usersByIds(r, "facebook", r.need("fids")));
        routes.put("users/find_users_vk", r -> usersByIds(r, "vk", r.need("vk_id")));
        routes.put("users/request_pin_email", this::requestPin);
        routes.put("users/forgot_pwd", this::forgotPassword);
        routes.put("users/promo_code", this::promoCode);
        routes.put("users/can_give_premium", r -> {
            User receiver = userById(r.needLong("user_id"));
            if (receiver.premium || receiver.bot) {
                throw new ApiError(409, "No gift", receiver.name + " can't get premium as a gift.");
            }
            JsonObject out = new JsonObject();
            out.addProperty("can_give_premium", true);
            return out;
        });
        routes.put("users/give_premium", this::refusePurchase);
        routes.put("users/add_coins_android", this::refusePurchase);
        routes.put("users/add_device_token_android", r -> {
            r.me().deviceToken = r.need("device_token");
            JsonObject out = new JsonObject();
            out.addProperty("device_token", r.me().deviceToken);
            return out;
        });
        routes.put("users/enterprise_settings", r -> {
            JsonObject out = new JsonObject();
            out.add("settings", settings());
            return out;
        });
        routes.put("events", this::event);
        // games
        routes.put("games/create_game", this::createGame);
        routes.put("games/start_random_game", r -> startBotGame(r, r.intOr("mode", 0), true));
        routes.put("games/start_bot_game", r -> startBotGame(r, r.intOr("mode", 0), false));
        routes.put("games/accept", this::accept);
        routes.put("games/give_up", this::giveUp);
        routes.put("games/upload_round_answers", this::uploadRound);
        routes.put("games/short_games", this::shortGames);
        routes.put("games/send_message", this::sendMessage);
        // questions and stats
        routes.put("questions/vote", this::voteQuestion);
        routes.put("web/report_question", this::reportQuestion);
        routes.put("web/categories", r -> {
            JsonArray list = new JsonArray();
            for (Category category : s.categories) {
                list.add(categoryJson(category));
            }
            JsonObject out = new JsonObject();
            out.add("categories", list);
            return out;
        });
        routes.put("web/write_question", this::writeQuestion);
        routes.put("crowdquestions/questions", this::questionsToRate);
        routes.put("crowdquestions/vote", this::crowdVote);
        routes.put("crowdquestions/complaint_types", r -> {
            JsonArray types = new JsonArray();
            String[][] known = {{"fact", "Factual error"}, {"spelling", "Spelling error"},
                    {"cat", "Wrong category"}, {"content", "Inappropriate content"}, {"duplicate", "Duplicate question"}};
            for (String[] type : known) {
                JsonArray pair = new JsonArray();
                pair.add(type[0]);
                pair.add(type[1]);
                types.add(pair);
            }
            JsonObject out = new JsonObject();
            out.add("complaint_types", types);
            return out;
        });
        routes.put("crowdquestions/my_unrated_questions", r -> myCrowdQuestions(r, 0));
        routes.put("crowdquestions/my_editor_approved_questions", r -> myCrowdQuestions(r, 1));
        routes.put("crowdquestions/my_crowd_approved_questions", r -> myCrowdQuestions(r, 2));
        routes.put("crowdquestions/my_declined_questions", r -> myCrowdQuestions(r, 3));
        routes.put("crowdquestions/cancel_submitted_question", this::cancelCrowdQuestion);
        routes.put("stats/my_stats", this::myStats);
        routes.put("stats/my_game_stats", this::myGameStats);
        routes.put("users/top_list_rating", r -> topList(r, s.users.values(), "rating"));
        routes.put("users/top_list_rating_lifelines", r -> topList(r, s.users.values(), "rating_lifelines"));
        routes.put("users/top_list_writers", r -> topList(r, s.users.values(), "n_approved_questions"));
        routes.put("users/top_list_friends", this::topListFriends);
        // monthly quiz
        routes.put("quizzes/", this::quizzes);
        routes.put("quizzes/my_answers", this::quizAnswers);
        routes.put("quizzes/global_toplist", r -> quizTopList(r, null));
        routes.put("quizzes/friends_toplist", r -> quizTopList(r, friendCircle(r)));
        routes.put("quizzes/yearly_friends_toplist", this::yearlyTopList);
        routes.put("quizzes/friends_not_played", this::friendsNotPlayed);
        routes.put("quizzes/invite_friends", this::inviteToQuiz);
    }

    Endpoint get(String path) {
        return routes.get(path);
    }

    // ================================================================ accounts and people

    private JsonObject createUser(Req r) throws ApiError {
        String name = r.need("name").trim();
        if (s.findByName(name) != null) {
            throw new ApiError(409, "User name taken", "The user name " + name + " is already taken.");
        }
        String facebookId = r.str("fid");
        String vkId = r.str("vk_id");
        if (s.findBy("facebook", facebookId) != null || s.findBy("vk", vkId) != null) {
            throw new ApiError(409, "Already registered", "That account is already joined to another user.");
        }
        if (r.str("email") != null && s.findBy("email", r.str("email")) != null) {
            throw new ApiError(409, "E-mail taken", "The e-mail address is already used by another user.");
        }
        User user = s.newUser(name);
        user.email = r.str("email");
        user.password = r.str("pwd");
        user.facebookId = facebookId;
        user.vkId = vkId;
        r.newSession = s.newSession(user);
        return envelope(user);
    }

    private JsonObject login(Req r) throws ApiError {
        User user = r.str("email") != null ? s.findBy("email", r.str("email")) : s.findByName(r.need("name"));
        if (user == null && r.need("name").contains("@")) {
            // The login form takes a user name or an e-mail address in its name field.
            user = s.findBy("email", r.need("name"));
        }
        if (user == null) {
            throw new ApiError(404, "Unknown user", "There is no user with that name.");
        }
        String password = r.need("pwd");
        String pin = user.email == null ? null : s.loginPins.get(user.email.toLowerCase(Locale.ROOT));
        if (!password.equals(user.password) && !s.matchesPin(password, pin)) {
            throw new ApiError(401, "Wrong password", "The password is not right.");
        }
        r.newSession = s.newSession(user);
        return envelope(user);
    }

    /** Facebook and VK log-ins: a known id logs in, an unknown one answers the first-login key. */
    private JsonObject loginWith(Req r, String field, String id, String firstLoginKey) {
        User user = s.findBy(field, id);
        if (user == null) {
            JsonObject out = new JsonObject();
            out.addProperty(firstLoginKey, true);
            return out;
        }
        r.newSession = s.newSession(user);
        return envelope(user);
    }

    /** The session's user gets a TV token, if it has none, and keeps its session. */
    private JsonObject createTvUser(Req r) throws ApiError {
        User me = r.me();
        if (me.tvToken == null) {
            me.tvToken = Long.toHexString(Double.doubleToLongBits(Math.random()));
        }
        return envelope(me);
    }

    private JsonObject updateUser(Req r) throws ApiError {
        User me = r.me();
        String name = r.str("name");
        if (name != null) {
            User other = s.findByName(name);
            if (other != null && other != me) {
                throw new ApiError(409, "User name taken", "The user name " + name.trim() + " is already taken.");
            }
            me.name = name.trim();
        }
        String facebookId = r.str("fid");
        String vkId = r.str("vk_id");
        User fbOwner = s.findBy("facebook", facebookId);
        User vkOwner = s.findBy("vk", vkId);
        if ((fbOwner != null && fbOwner != me) || (vkOwner != null && vkOwner != me)) {
            throw new ApiError(409, "Already registered", "That account is already joined to another user.");
        }
        if (facebookId != null) {
            me.facebookId = facebookId;
        }
        if (vkId != null) {
            me.vkId = vkId;
        }
        if (r.str("email") != null) {
            me.email = r.str("email");
        }
        if (r.str("pwd") != null) {
            me.password = r.str("pwd");
        }
        if (r.params.containsKey("tagline")) {
            me.tagline = r.params.get("tagline");
        }
        return envelope(me);
    }

    private JsonObject findUser(Req r) throws ApiError {
        User me = r.me();
        String search = r.need("opponent_name").trim().toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (User user : s.users.values()) {
            if (user != me && user.name != null && user.name.toLowerCase(Locale.ROOT).contains(search)
                    && !user.blocked.contains(me.id) && list.size() < 50) {
                list.add(userJson(user, false));
            }
        }
        JsonObject out = new JsonObject();
        out.add("users", list);
        return out;
    }

    private JsonObject editSet(Req r, Set<Long> set, String field, boolean add, String key) throws ApiError {
        User other = userById(r.needLong(field));
        if (add && other.id != r.me().id) {
            set.add(other.id);
        } else {
            set.remove(other.id);
        }
        JsonObject out = new JsonObject();
        out.add(key, usersJson(set));
        return out;
    }

    /** Users who share opponents with me and whom I have not played yet. */
    private JsonObject findMutualOpponents(Req r) throws ApiError {
        User me = r.me();
        Set<Long> mine = s.opponentsOf(me.id);
        JsonArray list = new JsonArray();
        for (User user : s.users.values()) {
            if (user == me || user.bot || mine.contains(user.id) || me.blocked.contains(user.id)) {
                continue;
            }
            Set<Long> mutual = s.opponentsOf(user.id);
            mutual.retainAll(mine);
            if (!mutual.isEmpty()) {
                JsonObject json = shortUserJson(user);
                json.addProperty("n_mutual", mutual.size());
                JsonArray mutuals = new JsonArray();
                for (long id : mutual) {
                    mutuals.add(shortUserJson(s.users.get(id)));
                }
                json.add("mutuals", mutuals);
                list.add(json);
            }
        }
        JsonObject out = new JsonObject();
        out.add("users", list);
        return out;
    }

    private JsonObject findSuggestedOpponents(Req r) throws ApiError {
        User me = r.me();
        Set<Long> played = s.opponentsOf(me.id);
        JsonArray list = new JsonArray();
        for (User user : s.users.values()) {
            if (user != me && !user.bot && !played.contains(user.id)
                    && !me.blocked.contains(user.id) && list.size() < 10) {
                list.add(userJson(user, false));
            }
        }
        JsonObject out = new JsonObject();
        out.add("opponents", list);
        return out;
    }

    /** The users joined to any of the given Facebook or VK ids (a JSON array or a comma list). */
    private JsonObject usersByIds(Req r, String field, String ids) throws ApiError {
        User me = r.me();
        JsonArray list = new JsonArray();
        for (String id : idList(ids)) {
            User user = s.findBy(field, id);
            if (user != null && user != me) {
                list.add(userJson(user, false));
            }
        }
        JsonObject out = new JsonObject();
        out.add("friends", list);
        return out;
    }

    private JsonObject requestPin(Req r) throws ApiError {
        String email = r.need("email");
        if (s.findBy("email", email) == null) {
            throw new ApiError(404, "Unknown e-mail", "No user has the e-mail address " + email + ".");
        }
        // No mail leaves this machine: the PIN is kept for users/login and printed here instead.
        String pin = String.format("%04d", (int) (Math.random() * 10000));
        s.loginPins.put(email.toLowerCase(Locale.ROOT), pin);
        System.out.println("Stand-in server: login PIN for " + email + " is " + pin);
        JsonObject out = new JsonObject();
        out.addProperty("email", email);
        out.addProperty("pin_sent", true);
        return out;
    }

    private JsonObject forgotPassword(Req r) throws ApiError {
        String email = r.need("email");
        if (s.findBy("email", email) == null) {
            throw new ApiError(404, "Unknown e-mail", "No user has the e-mail address " + email + ".");
        }
        JsonObject out = new JsonObject();
        out.addProperty("email", email);
        out.addProperty("email_sent", true);
        return out;
    }

    private JsonObject promoCode(Req r) throws ApiError {
        User me = r.me();
        String code = r.need("code").trim().toUpperCase(Locale.ROOT);
        Integer coins = s.promoCodes.get(code);
        if (coins == null) {
            throw new ApiError(404, "Unknown code", "The promo code " + code + " is not valid.");
        }
        if (!me.usedPromoCodes.add(code)) {
            throw new ApiError(409, "Code used", "You have already used the promo code " + code + ".");
        }
        me.coins += coins;
        JsonObject out = new JsonObject();
        out.addProperty("n_coins_added", coins);
        out.add("coins", coinsJson(me));
        return out;
    }

    /** No store receipt can be verified here, so purchases are refused. */
    private JsonObject refusePurchase(Req r) throws ApiError {
        throw new ApiError(402, "Purchase not verified", "The purchase could not be verified.");
    }

    private JsonObject event(Req r) throws ApiError {
        JsonObject event = new JsonObject();
        event.addProperty("name", r.need("name"));
        event.addProperty("timestamp", r.str("timestamp"));
        event.addProperty("param1", r.str("param1"));
        event.addProperty("user_id", r.user == null ? 0 : r.user.id);
        s.events.add(event);
        JsonObject out = new JsonObject();
        out.addProperty("n_events", s.events.size());
        return out;
    }

    // ================================================================ games

    private JsonObject createGame(Req r) throws ApiError {
        User me = r.me();
        User opponent = userById(r.needLong("opponent_id"));
        if (opponent == me) {
            throw new ApiError(400, "No game", "You can't challenge yourself.");
        }
        if (opponent.blocked.contains(me.id)) {
            throw new ApiError(403, "No game", opponent.name + " does not want to play with you.");
        }
        for (Game game : s.games.values()) {
            if (game.seat(me.id) >= 0 && game.seat(opponent.id) >= 0
                    && (game.state == ServerState.STATE_WAITING_ACCEPT || game.state == ServerState.STATE_ACTIVE)) {
                throw new ApiError(409, "Already playing", "You already have a game with " + opponent.name + ".");
            }
        }
        // The invitee plays the first round once it accepts; until then the game waits (state 0).
        Game game = s.newGame(opponent, me, r.intOr("mode", 0), false);
        game.inviter = me.id;
        game.state = ServerState.STATE_WAITING_ACCEPT;
        game.turn = 0;
        s.advance(game);
        JsonObject out = gameAnswer(game, me);
        out.addProperty("connect_inactive_user",
                !opponent.bot && System.currentTimeMillis() - opponent.lastActive > ServerState.INACTIVE_MS);
        return out;
    }

    /** A random or bot game: the server's bot is the opponent, and the user plays first. */
    private JsonObject startBotGame(Req r, int mode, boolean random) throws ApiError {
        User me = r.me();
        Game game = s.newGame(me, s.nextBot(), mode, random);
        game.state = ServerState.STATE_ACTIVE;
        game.turn = 0;
        return gameAnswer(game, me);
    }

    private JsonObject accept(Req r) throws ApiError {
        User me = r.me();
        Game game = myGame(r, me);
        if (game.state != ServerState.STATE_WAITING_ACCEPT || game.inviter == me.id) {
            throw new ApiError(409, "No invitation", "This game is not waiting for your answer.");
        }
        // An accepted invitation is an active game (the invitee's turn); a declined one ends.
        game.state = "0".equals(r.str("accept")) ? ServerState.STATE_DECLINED : ServerState.STATE_ACTIVE;
        game.updated = System.currentTimeMillis();
        return gameAnswer(game, me);
    }

    private JsonObject giveUp(Req r) throws ApiError {
        User me = r.me();
        Game game = myGame(r, me);
        if (game.state != ServerState.STATE_WAITING_ACCEPT && game.state != ServerState.STATE_ACTIVE) {
            throw new ApiError(409, "Game over", "This game has already ended.");
        }
        game.gaveUp = game.seat(me.id);
        s.finish(game, ServerState.STATE_GAVE_UP, game.gaveUp);
        return gameAnswer(game, me);
    }

    private JsonObject uploadRound(Req r) throws ApiError {
        User me = r.me();
        Game game = myGame(r, me);
        s.advance(game);
        int seat = game.seat(me.id);
        String answers = digits(r.need("answers"), "answers");
        String types = r.str("question_types") == null ? "" : digits(r.str("question_types"), "question_types");

        if (answers.equals(game.answers[seat])) {
            return gameAnswer(game, me); // the same round sent again
        }
        boolean open = game.state == ServerState.STATE_ACTIVE
                || (game.state == ServerState.STATE_WAITING_ACCEPT && game.inviter != me.id);
        if (!open || game.turn != seat) {
            throw new ApiError(409, "Not your turn", "It is not your turn in this game.");
        }
        if (answers.length() > ServerState.ANSWERS || answers.length() < game.answers[seat].length()
                || !answers.startsWith(game.answers[seat])) {
            throw new ApiError(400, "Bad answers", "The answers do not follow the ones already sent.");
        }
        Integer catChoice = null;
        String cat = r.str("cat_choice");
        if (cat == null && r.str("debug_game") != null) {
            // Sent instead of cat_choice when the client has no category choice of its own.
            String choices = parseObject(r.str("debug_game")).has("cat_choices")
                    ? parseObject(r.str("debug_game")).get("cat_choices").getAsString() : "";
            cat = choices.isEmpty() ? null : choices.substring(choices.length() - 1);
        }
        if (cat != null) {
            catChoice = Integer.parseInt(digits("[" + cat + "]", "cat_choice"));
            if (catChoice >= ServerState.ALTERNATIVES) {
                throw new ApiError(400, "Bad category", "cat_choice must be 0, 1 or 2.");
            }
        }
        int rounds = (answers.length() + ServerState.PER_ROUND - 1) / ServerState.PER_ROUND;
        if (rounds > game.catChoices.length() + 1 || (rounds > game.catChoices.length() && catChoice == null)) {
            throw new ApiError(400, "No category", "The answers open a round without a category choice.");
        }
        JsonArray lifelines = null;
        if (r.str("lifelines") != null) {
            JsonElement parsed = parseJson(r.str("lifelines"), "lifelines");
            lifelines = parsed.isJsonArray() ? parsed.getAsJsonArray() : null;
        }
        s.recordTurn(game, seat, answers, types, catChoice, lifelines, "1".equals(r.str("is_image_question_disabled")));
        s.advance(game);
        return gameAnswer(game, me);
    }

    private JsonObject shortGames(Req r) throws ApiError {
        User me = r.me();
        JsonArray list = new JsonArray();
        for (String id : idList(r.need("gids"))) {
            Game game = s.games.get(parseLong(id));
            if (game != null && game.seat(me.id) >= 0) {
                s.advance(game);
                list.add(gameJson(game, me));
            }
        }
        JsonObject out = new JsonObject();
        out.add("games", list);
        out.add("coins", coinsJson(me));
        return out;
    }

    /** games{suffix}: one game by game_id. */
    JsonObject loadGame(Req r) throws ApiError {
        User me = r.me();
        Game game = myGame(r, me);
        s.advance(game);
        JsonObject out = new JsonObject();
        out.add("game", gameJson(game, me));
        return out;
    }

    /** users/current_user_games{suffix}: the login envelope for the session's user. */
    JsonObject activeGames(Req r) throws ApiError {
        User me = r.me();
        if (r.str("dt") != null && r.str("id") != null) {
            me.deviceToken = r.str("dt");
        }
        return envelope(me);
    }

    private JsonObject sendMessage(Req r) throws ApiError {
        User me = r.me();
        Game game = myGame(r, me);
        s.addMessage(game, me.id, r.need("text"));
        JsonObject out = new JsonObject();
        out.add("m", messagesJson(game));
        return out;
    }

    // ================================================================ questions and stats

    private JsonObject voteQuestion(Req r) throws ApiError {
        r.me();
        Question question = s.questions.get(r.needLong("question_id"));
        if (question == null) {
            throw new ApiError(404, "Question not found", "There is no such question.");
        }
        int vote = r.intOr("vote", 0);
        if (vote > 0) {
            question.votesUp++;
        } else if (vote < 0) {
            question.votesDown++;
        }
        JsonObject out = new JsonObject();
        out.addProperty("q_id", question.id);
        out.addProperty("n_up", question.votesUp);
        out.addProperty("n_down", question.votesDown);
        return out;
    }

    private JsonObject reportQuestion(Req r) throws ApiError {
        JsonObject report = new JsonObject();
        for (String key : new String[]{"user_id", "user_name", "comment", "timestamp", "q_id", "fact", "spelling",
                "cat", "content", "type"}) {
            report.addProperty(key, r.str(key));
        }
        r.need("q_id");
        s.reports.add(report);
        JsonObject out = new JsonObject();
        out.addProperty("report_id", s.reports.size());
        return out;
    }

    private JsonObject writeQuestion(Req r) throws ApiError {
        User me = r.user != null ? r.user : userById(r.needLong("user_id"));
        String[] alternatives = {r.need("correct"), r.need("wrong1"), r.need("wrong2"), r.need("wrong3")};
        byte[] image = r.files.isEmpty() ? null : r.files.values().iterator().next();
        CrowdQuestion question = s.addCrowdQuestion(me, r.intOr("cat_id", s.categories.get(0).id),
                r.need("question"), alternatives, image);
        JsonObject out = new JsonObject();
        out.addProperty("q_id", question.id);
        out.addProperty("status", question.status);
        return out;
    }

    private JsonObject questionsToRate(Req r) throws ApiError {
        User me = r.me();
        JsonArray list = new JsonArray();
        for (CrowdQuestion question : s.crowdQuestions.values()) {
            if (question.status == 0 && question.author != me.id && !question.voters.contains(me.id)
                    && list.size() < PAGE_SIZE) {
                list.add(crowdQuestionJson(question));
            }
        }
        JsonObject out = new JsonObject();
        out.add("questions", list);
        return out;
    }

    /** Three votes decide: an average of 3 stars or more approves, less declines. */
    private JsonObject crowdVote(Req r) throws ApiError {
        User me = r.me();
        CrowdQuestion question = s.crowdQuestions.get(r.needLong("crowdquestion_id"));
        if (question == null) {
            throw new ApiError(404, "Question not found", "There is no such question.");
        }
        if (question.voters.add(me.id)) {
            question.votes++;
            question.starSum += Math.max(1, Math.min(5, r.intOr("stars", 1)));
            int answer = r.intOr("answer", -1);
            if (answer >= 0 && answer < 4) {
                question.answerCounts[answer]++;
            }
            if (question.status == 0 && question.votes >= ServerState.CROWD_VOTES_TO_DECIDE) {
                boolean approved = question.starSum >= 3 * question.votes;
                question.status = approved ? 2 : 3;
                if (approved) {
                    s.users.get(question.author).approvedQuestions++;
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("crowdquestion_id", question.id);
        out.addProperty("n_votes", question.votes);
        out.addProperty("status", question.status);
        return out;
    }

    private JsonObject myCrowdQuestions(Req r, int status) throws ApiError {
        User me = r.me();
        int page = Math.max(0, r.intOr("page", 0));
        List<CrowdQuestion> mine = new ArrayList<>();
        for (CrowdQuestion question : s.crowdQuestions.values()) {
            if (question.author == me.id && question.status == status) {
                mine.add(question);
            }
        }
        JsonArray list = new JsonArray();
        for (int i = page * PAGE_SIZE; i < Math.min(mine.size(), (page + 1) * PAGE_SIZE); i++) {
            CrowdQuestion question = mine.get(i);
            JsonObject json = crowdQuestionJson(question);
            json.addProperty("status", question.status);
            json.addProperty("n_votes", question.votes);
            json.addProperty("rating", question.votes == 0 ? 0f : (float) question.starSum / question.votes);
            json.addProperty("progress", Math.min(1f, (float) question.votes / ServerState.CROWD_VOTES_TO_DECIDE));
            JsonObject stats = statsJson(question.answerCounts);
            if (stats != null) {
                json.add("stats", stats);
            }
            json.addProperty("created_at", format(question.created, "yyyy-MM-dd HH:mm:ss"));
            list.add(json);
        }
        JsonObject out = new JsonObject();
        out.add("questions", list);
        out.addProperty("page", page);
        out.addProperty("has_more", mine.size() > (page + 1) * PAGE_SIZE);
        return out;
    }

    private JsonObject cancelCrowdQuestion(Req r) throws ApiError {
        User me = r.me();
        CrowdQuestion question = s.crowdQuestions.get(r.needLong("q_id"));
        if (question == null || question.author != me.id) {
            throw new ApiError(404, "Question not found", "You have no such question.");
        }
        if (question.status != 0) {
            throw new ApiError(409, "Already rated", "Only questions that are not rated yet can be cancelled.");
        }
        s.crowdQuestions.remove(question.id);
        me.submittedQuestions--;
        JsonObject out = new JsonObject();
        out.addProperty("q_id", question.id);
        out.addProperty("cancelled", true);
        return out;
    }

    private JsonObject myStats(Req r) throws ApiError {
        User me = r.me();
        ModeStats all = new ModeStats();
        JsonObject modes = new JsonObject();
        for (int mode = 0; mode < 2; mode++) {
            ModeStats stats = me.modes[mode];
            modes.add(String.valueOf(mode), modeStatsJson(stats));
            all.won += stats.won;
            all.lost += stats.lost;
            all.tied += stats.tied;
            all.played += stats.played;
            all.perfect += stats.perfect;
            all.answered += stats.answered;
            all.correct += stats.correct;
            for (Map.Entry<Integer, int[]> e : stats.categories.entrySet()) {
                int[] sum = all.categories.get(e.getKey());
                if (sum == null) {
                    all.categories.put(e.getKey(), sum = new int[2]);
                }
                sum[0] += e.getValue()[0];
                sum[1] += e.getValue()[1];
            }
        }
        JsonObject out = modeStatsJson(all);
        out.add("modes", modes);
        List<User> ranked = ranked(s.users.values(), "rating");
        out.addProperty("rank", ranked.indexOf(me) + 1);
        out.addProperty("n_users", ranked.size());
        out.addProperty("n_approved_questions", me.approvedQuestions);
        out.addProperty("n_submitted_questions", me.submittedQuestions);
        out.addProperty("rating", me.rating);
        out.addProperty("rating_lifelines", me.ratingLifelines);
        return out;
    }

    private JsonObject modeStatsJson(ModeStats stats) {
        JsonObject out = new JsonObject();
        out.addProperty("n_games_won", stats.won);
        out.addProperty("n_games_lost", stats.lost);
        out.addProperty("n_games_tied", stats.tied);
        out.addProperty("n_games_played", stats.played);
        out.addProperty("n_perfect_games", stats.perfect);
        out.addProperty("n_questions_answered", stats.answered);
        out.addProperty("n_questions_correct", stats.correct);
        JsonArray categories = new JsonArray();
        for (Map.Entry<Integer, int[]> e : stats.categories.entrySet()) {
            JsonObject cat = new JsonObject();
            cat.addProperty("cat_id", e.getKey());
            cat.addProperty("cat_name", s.category(e.getKey()).name);
            cat.addProperty("n_questions_answered", e.getValue()[0]);
            cat.addProperty("n_questions_correct", e.getValue()[1]);
            cat.addProperty("correct_frequency", e.getValue()[0] == 0 ? 0f : (float) e.getValue()[1] / e.getValue()[0]);
            categories.add(cat);
        }
        out.add("cat_stats", categories);
        return out;
    }

    /** Won, lost and tied finished games against each opponent. */
    private JsonObject myGameStats(Req r) throws ApiError {
        User me = r.me();
        Map<Long, int[]> byOpponent = new java.util.LinkedHashMap<>();
        for (Game game : s.games.values()) {
            int seat = game.seat(me.id);
            if (seat < 0 || !game.isFinished()) {
                continue;
            }
            int[] counts = byOpponent.get(game.players[1 - seat]);
            if (counts == null) {
                byOpponent.put(game.players[1 - seat], counts = new int[3]);
            }
            int bonus = game.ratingBonus[seat];
            counts[bonus > 0 ? 0 : bonus < 0 ? 1 : 2]++;
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, int[]> e : byOpponent.entrySet()) {
            JsonObject json = shortUserJson(s.users.get(e.getKey()));
            json.addProperty("n_games_won", e.getValue()[0]);
            json.addProperty("n_games_lost", e.getValue()[1]);
            json.addProperty("n_games_tied", e.getValue()[2]);
            list.add(json);
        }
        JsonObject out = new JsonObject();
        out.add("game_stats", list);
        return out;
    }

    private JsonObject topList(Req r, Collection<User> among, String key) {
        JsonArray list = new JsonArray();
        for (User user : ranked(among, key)) {
            if (list.size() >= TOP_LIST_SIZE) {
                break;
            }
            JsonObject json = shortUserJson(user);
            json.addProperty(key, value(user, key));
            list.add(json);
        }
        JsonObject out = new JsonObject();
        out.add("users", list);
        return out;
    }

    private JsonObject topListFriends(Req r) throws ApiError {
        User me = r.me();
        Set<User> circle = new LinkedHashSet<>();
        circle.add(me);
        for (long id : me.friends) {
            circle.add(s.users.get(id));
        }
        for (String id : idList(r.str("fids"))) {
            User user = s.findBy("facebook", id);
            if (user != null) {
                circle.add(user);
            }
        }
        return topList(r, circle, r.intOr("mode", 0) == 1 ? "rating_lifelines" : "rating");
    }

    private List<User> ranked(Collection<User> among, final String key) {
        List<User> list = new ArrayList<>(among);
        list.sort(new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                int byValue = Integer.compare(value(b, key), value(a, key));
                return byValue != 0 ? byValue : Long.compare(a.id, b.id);
            }
        });
        return list;
    }

    private static int value(User user, String key) {
        switch (key) {
            case "rating_lifelines":
                return user.ratingLifelines;
            case "n_approved_questions":
                return user.approvedQuestions;
            default:
                return user.rating;
        }
    }

    // ================================================================ monthly quiz

    private JsonObject quizzes(Req r) throws ApiError {
        User me = r.me();
        JsonObject out = new JsonObject();
        if (r.str("quiz_id") != null) {
            out.add("quiz", quizJson(quiz(r), me));
            return out;
        }
        out.add("quizzes", quizzesJson(me));
        return out;
    }

    private JsonObject quizAnswers(Req r) throws ApiError {
        User me = r.me();
        Quiz quiz = quiz(r);
        QuizPlay play = quiz.plays.get(me.id);
        if (play == null) {
            quiz.plays.put(me.id, play = new QuizPlay());
        }
        if (play.finished == 0) {
            JsonElement answers = parseJson(r.need("answer_dicts"), "answer_dicts");
            if (!answers.isJsonArray() || answers.getAsJsonArray().size() > ServerState.ANSWERS) {
                throw new ApiError(400, "Bad answers", "answer_dicts must be a list of at most 18 answers.");
            }
            if (answers.getAsJsonArray().size() >= play.answers.size()) {
                play.answers = answers.getAsJsonArray();
            }
            play.gaveUp = "1".equals(r.str("give_up"));
            if (play.gaveUp || play.answers.size() == ServerState.ANSWERS) {
                play.finished = System.currentTimeMillis();
            }
        }
        JsonObject out = new JsonObject();
        out.add("quiz", quizJson(quiz, me));
        return out;
    }

    /** Finished plays of a quiz, best score first, then the earliest finish. */
    private JsonObject quizTopList(Req r, Set<Long> only) throws ApiError {
        r.me();
        Quiz quiz = quiz(r);
        List<Map.Entry<Long, QuizPlay>> plays = finishedPlays(quiz, only);
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, QuizPlay> e : plays) {
            JsonObject json = new JsonObject();
            json.add("user", userJson(s.users.get(e.getKey()), false));
            json.addProperty("finish_date", format(e.getValue().finished, "yyyy-MM-dd'T'HH:mm:ss"));
            json.addProperty("score", e.getValue().score());
            list.add(json);
        }
        JsonObject out = new JsonObject();
        out.add("toplist", list);
        return out;
    }

    private List<Map.Entry<Long, QuizPlay>> finishedPlays(Quiz quiz, Set<Long> only) {
        List<Map.Entry<Long, QuizPlay>> plays = new ArrayList<>();
        for (Map.Entry<Long, QuizPlay> e : quiz.plays.entrySet()) {
            if (e.getValue().finished != 0 && !e.getValue().gaveUp && (only == null || only.contains(e.getKey()))) {
                plays.add(e);
            }
        }
        plays.sort(new Comparator<Map.Entry<Long, QuizPlay>>() {
            @Override
            public int compare(Map.Entry<Long, QuizPlay> a, Map.Entry<Long, QuizPlay> b) {
                int byScore = Integer.compare(b.getValue().score(), a.getValue().score());
                return byScore != 0 ? byScore : Long.compare(a.getValue().finished, b.getValue().finished);
            }
        });
        return plays;
    }

    /** Correct answers over the year's quizzes, for me and my friends. */
    private JsonObject yearlyTopList(Req r) throws ApiError {
        User me = r.me();
        int year = r.intOr("year", Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR));
        Set<Long> circle = friendCircle(r);
        final Map<Long, Integer> correct = new java.util.LinkedHashMap<>();
        for (Quiz quiz : s.quizzes.values()) {
            if (quiz.id / 100 != year) {
                continue;
            }
            for (Map.Entry<Long, QuizPlay> e : quiz.plays.entrySet()) {
                if (circle.contains(e.getKey())) {
                    Integer sum = correct.get(e.getKey());
                    correct.put(e.getKey(), (sum == null ? 0 : sum) + e.getValue().score());
                }
            }
        }
        List<Long> ids = new ArrayList<>(correct.keySet());
        ids.sort(new Comparator<Long>() {
            @Override
            public int compare(Long a, Long b) {
                return Integer.compare(correct.get(b), correct.get(a));
            }
        });
        JsonArray list = new JsonArray();
        for (long id : ids) {
            JsonObject stats = new JsonObject();
            stats.addProperty("n_questions_correct", correct.get(id));
            JsonObject json = new JsonObject();
            json.add("user", userJson(s.users.get(id), false));
            json.add("quiz_stats", stats);
            list.add(json);
        }
        JsonObject out = new JsonObject();
        out.add("toplist", list);
        if (correct.containsKey(me.id)) {
            JsonObject yours = new JsonObject();
            yours.addProperty("your_ranking", ids.indexOf(me.id) + 1);
            yours.addProperty("n_players", ids.size());
            yours.addProperty("n_questions_correct", correct.get(me.id));
            out.add("your_stats", yours);
        }
        return out;
    }

    private JsonObject friendsNotPlayed(Req r) throws ApiError {
        User me = r.me();
        Quiz quiz = quiz(r);
        JsonArray list = new JsonArray();
        for (long id : friendCircle(r)) {
            if (id != me.id && !quiz.plays.containsKey(id)) {
                list.add(userJson(s.users.get(id), false));
            }
        }
        JsonObject out = new JsonObject();
        out.add("friends", list);
        return out;
    }

    private JsonObject inviteToQuiz(Req r) throws ApiError {
        User me = r.me();
        Quiz quiz = quiz(r);
        Set<Long> invited = quiz.invites.get(me.id);
        if (invited == null) {
            quiz.invites.put(me.id, invited = new LinkedHashSet<>());
        }
        for (String id : idList(r.need("friends"))) {
            User user = s.users.get(parseLong(id));
            if (user == null) {
                user = s.findBy("facebook", id);
            }
            if (user != null && user != me) {
                invited.add(user.id);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("n_invited", invited.size());
        return out;
    }

    /** Me, my friends and the users joined to the Facebook ids the request names. */
    private Set<Long> friendCircle(Req r) throws ApiError {
        User me = r.me();
        Set<Long> circle = new LinkedHashSet<>();
        circle.add(me.id);
        circle.addAll(me.friends);
        for (String id : idList(r.str("facebook_ids"))) {
            User user = s.findBy("facebook", id);
            if (user != null) {
                circle.add(user.id);
            }
        }
        return circle;
    }

    private Quiz quiz(Req r) throws ApiError {
        Quiz quiz = s.quizzes.get(r.needLong("quiz_id"));
        if (quiz == null) {
            throw new ApiError(404, "Quiz not found", "There is no such quiz.");
        }
        return quiz;
    }

    // ================================================================ web pages

    /**
     * The pages behind the app's web links (url_basic): "help", "?redirect=..." and
     * "?infopage=news". Plain HTML built from the state.
     */
    String webPage(Req r) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Quiz</title></head><body>");
        if (r.path.equals("help")) {
            html.append("<h1>Help</h1><p>Play six rounds of three questions against a friend or a random opponent. ")
                    .append("In each round one player picks one of three categories.</p><p>Categories: ");
            for (Category category : s.categories) {
                html.append(escape(category.name)).append(" (").append(category.questions.size()).append(" questions) ");
            }
            html.append("</p>");
        } else if (r.str("redirect") != null) {
            html.append("<h1>").append(escape(r.str("redirect"))).append("</h1><p>The game's page on ")
                    .append(escape(r.str("redirect"))).append(" is not reachable from this machine.</p>");
        } else {
            html.append("<h1>News</h1><ul>");
            for (Quiz quiz : s.quizzes.values()) {
                html.append("<li>").append(escape(quiz.name)).append(": open until ")
                        .append(format(quiz.upper, "yyyy-MM-dd")).append(", ")
                        .append(finishedPlays(quiz, null).size()).append(" players so far</li>");
            }
            html.append("</ul><p>").append(s.users.size()).append(" players, ").append(s.games.size())
                    .append(" games.</p>");
        }
        return html.append("</body></html>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ================================================================ JSON views

    /**
     * The login envelope: the user with games (declined invitations left out), quizzes, friends
     * and blocked users, and settings.
     */
    private JsonObject envelope(User me) {
        s.generateCoins(me);
        JsonObject user = userJson(me, true);
        JsonArray games = new JsonArray();
        for (Game game : s.games.values()) {
            if (game.seat(me.id) >= 0 && game.state != ServerState.STATE_DECLINED) {
                s.advance(game);
                games.add(gameJson(game, me));
            }
        }
        user.add("games", games);
        user.add("quizzes", quizzesJson(me));
        user.add("friends", usersJson(me.friends));
        user.add("blocked", usersJson(me.blocked));
        JsonObject out = new JsonObject();
        out.add("user", user);
        out.add("settings", settings());
        out.addProperty("logged_in", true);
        out.addProperty("access", true);
        return out;
    }

    private JsonObject settings() {
        JsonObject out = new JsonObject();
        out.addProperty("feos", 0);
        out.addProperty("max_free_games", 50);
        out.addProperty("give_up_point_loss", ServerState.GIVE_UP_POINT_LOSS);
        out.addProperty("ppf", 0);
        out.addProperty("splash_freq", 1);
        out.addProperty("ad_frequency_for_lifelines", 1);
        out.addProperty("ad_frequency", 0.5);
        out.addProperty("refresh_frequency", 5);
        out.addProperty("refresh_table_freq", 10);
        out.addProperty("free_coin_generation_time", ServerState.COIN_GENERATION_MS / 1000);
        out.addProperty("n_free_coins_per_generation", ServerState.FREE_COINS_PER_GENERATION);
        out.addProperty("n_starting_coins", ServerState.STARTING_COINS);
        out.addProperty("n_image_question_retries", 2);
        out.addProperty("ad_provider", "mopub");
        out.addProperty("lifelines_enabled", true);
        out.addProperty("fba_enabled", true);
        out.addProperty("cqm_enabled", true);
        out.addProperty("wiq_enabled", true);
        out.addProperty("promo_code_enabled", true);
        out.addProperty("recommended_opponents_enabled", true);
        out.addProperty("review_popup_enabled", false);
        out.addProperty("feo", false);
        out.addProperty("fulmium", false);
        JsonObject lifelines = new JsonObject();
        String[] names = {"50/50", "Statistics", "Two guesses", "More time"};
        for (int type = 1; type <= ServerState.LIFELINE_TYPES; type++) {
            JsonObject lifeline = new JsonObject();
            lifeline.addProperty("type", type);
            lifeline.addProperty("name", names[type - 1]);
            lifeline.addProperty("cost", ServerState.LIFELINE_COST);
            lifelines.add(String.valueOf(type), lifeline);
        }
        out.add("lifelines", lifelines);
        // The coin bundles of the coins store (their prices come from the app store).
        JsonObject bundles = new JsonObject();
        int[] bundleCoins = {100, 250, 600, 1500, 4000};
        for (int i = 0; i < bundleCoins.length; i++) {
            JsonObject bundle = new JsonObject();
            bundle.addProperty("coins", String.valueOf(bundleCoins[i]));
            if (i == 2) {
                bundle.addProperty("banner_text", "Popular");
                bundle.addProperty("banner_color", "#C0392B");
            }
            bundles.add("coins_bundle_" + (i + 1), bundle);
        }
        out.add("coin_bundles", bundles);
        // The game table's image corner: a picture and the page a tap opens (the news page here).
        JsonObject corner = new JsonObject();
        corner.addProperty("action", "news");
        corner.addProperty("image", "http://" + origin + "/corner_RES.png");
        corner.addProperty("url", "http://" + origin + "/?infopage=news");
        out.add("corner", corner);
        // Server-side overrides of client texts; the stats menu names the monthly quiz row by it.
        JsonObject override = new JsonObject();
        override.addProperty("QUIZZES_MENU_NAME", "Monthly quiz");
        out.add("override", override);
        return out;
    }

    private JsonObject userJson(User user, boolean self) {
        JsonObject json = shortUserJson(user);
        json.addProperty("facebook_id", user.facebookId);
        json.addProperty("vk_id", user.vkId);
        if (self) {
            json.addProperty("email", user.email);
            json.addProperty("tt2", user.tvToken);
            json.addProperty("qc", user.approvedQuestions > 0);
            json.add("coins", coinsJson(user));
        }
        return json;
    }

    private static JsonObject shortUserJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("user_id", user.id);
        json.addProperty("name", user.name);
        // A user who never made an avatar has none: null, which the client reads as "no avatar".
        json.addProperty("avatar_code", user.avatarCode.isEmpty() ? null : user.avatarCode);
        json.addProperty("tagline", user.tagline);
        return json;
    }

    private JsonArray usersJson(Collection<Long> ids) {
        JsonArray list = new JsonArray();
        for (long id : ids) {
            list.add(userJson(s.users.get(id), false));
        }
        return list;
    }

    private JsonObject coinsJson(User user) {
        s.generateCoins(user);
        JsonObject json = new JsonObject();
        json.addProperty("n_coins", user.coins);
        json.addProperty("n_coins_to_generate", ServerState.FREE_COINS_PER_GENERATION);
        json.addProperty("next_coin_generation", Math.max(0, user.nextCoinGeneration - System.currentTimeMillis()) / 1000.0);
        return json;
    }

    private JsonObject gameAnswer(Game game, User me) {
        JsonObject out = new JsonObject();
        out.add("game", gameJson(game, me));
        out.add("coins", coinsJson(me));
        return out;
    }

    /** One game as the viewer sees it: "your" keys are the viewer's seat, "opponent" the other. */
    private JsonObject gameJson(Game game, User viewer) {
        int me = game.seat(viewer.id);
        int other = 1 - me;
        boolean open = game.state == ServerState.STATE_WAITING_ACCEPT || game.state == ServerState.STATE_ACTIVE;
        JsonObject json = new JsonObject();
        json.addProperty("game_id", game.id);
        json.addProperty("state", game.state);
        json.addProperty("your_turn", open && game.turn == me);
        json.addProperty("mode", game.mode);
        json.addProperty("elapsed_min", (System.currentTimeMillis() - game.updated) / 60000);
        json.addProperty("rating_bonus", game.ratingBonus[me]);
        json.add("your_answers", digitArray(game.answers[me]));
        json.add("opponent_answers", digitArray(game.answers[other]));
        json.add("cat_choices", digitArray(game.catChoices.toString()));
        json.add("your_question_types", digitArray(game.questionTypes[me]));
        json.add("opponent_question_types", digitArray(game.questionTypes[other]));
        if (game.mode == 1) {
            json.add("your_lifelines", game.lifelines[me]);
            json.add("opponent_lifelines", game.lifelines[other]);
            json.add("your_lifelines_left", intArray(s.freeLifelinesLeft(game, me)));
            json.add("opponent_lifelines_left", intArray(s.freeLifelinesLeft(game, other)));
        }
        json.addProperty("is_image_question_disabled", game.imageQuestionDisabled[me]);
        json.addProperty("you_gave_up", game.state == ServerState.STATE_GAVE_UP && game.gaveUp == me);
        json.add("opponent", userJson(s.users.get(game.players[other]), false));
        if (game.state == ServerState.STATE_WAITING_ACCEPT && game.inviter != viewer.id) {
            // An invitation names someone both players have played with, if there is one.
            Set<Long> mutual = s.opponentsOf(viewer.id);
            mutual.retainAll(s.opponentsOf(game.inviter));
            mutual.remove(viewer.id);
            mutual.remove(game.inviter);
            if (!mutual.isEmpty()) {
                json.add("mutual", shortUserJson(s.users.get(mutual.iterator().next())));
            }
        }
        JsonArray questions = new JsonArray();
        for (Question question : game.questions) {
            questions.add(questionJson(question, game.created));
        }
        json.add("questions", questions);
        json.add("messages", messagesJson(game));
        return json;
    }

    private JsonObject questionJson(Question question, long time) {
        JsonObject json = new JsonObject();
        json.addProperty("q_id", question.id);
        json.addProperty("question", question.text);
        json.addProperty("correct", question.alternatives[0]);
        for (int i = 1; i <= 3; i++) {
            json.addProperty("wrong" + i, question.alternatives[i]);
        }
        json.addProperty("cat_name", question.category.name);
        json.addProperty("cat_id", question.category.id);
        json.addProperty("timestamp", format(time, "yyyy-MM-dd HH:mm:ss"));
        json.add("category", categoryJson(question.category));
        // A game question always has stats (the stats lifeline reads them): all 0 before any answer.
        JsonObject stats = statsJson(question.answerCounts);
        if (stats == null) {
            stats = new JsonObject();
            for (String key : new String[]{"correct_answer_percent", "wrong1_answer_percent", "wrong2_answer_percent", "wrong3_answer_percent"}) {
                stats.addProperty(key, 0);
            }
        }
        json.add("stats", stats);
        // Every question asks for a vote (questions/vote); skipping hides the ask for a while.
        JsonObject vote = new JsonObject();
        vote.addProperty("vote_type", "quality");
        vote.addProperty("message", "Was this a *good* question?");
        vote.addProperty("neutral_enabled", true);
        vote.addProperty("backoff_min", 5);
        vote.addProperty("backoff_max", 60);
        json.add("vote", vote);
        return json;
    }

    /** Share of the answers that picked each alternative, in whole percent. */
    private static JsonObject statsJson(int[] counts) {
        return statsJson(counts, false);
    }

    private static JsonObject statsJson(int[] counts, boolean evenIfNone) {
        int total = counts[0] + counts[1] + counts[2] + counts[3];
        if (total == 0 && !evenIfNone) {
            return null;
        }
        total = Math.max(total, 1);
        JsonObject stats = new JsonObject();
        String[] keys = {"correct_answer_percent", "wrong1_answer_percent", "wrong2_answer_percent", "wrong3_answer_percent"};
        for (int i = 0; i < 4; i++) {
            stats.addProperty(keys[i], Math.round(100f * counts[i] / total));
        }
        return stats;
    }

    private JsonObject crowdQuestionJson(CrowdQuestion question) {
        Category category = s.category(question.catId);
        JsonObject json = new JsonObject();
        json.addProperty("q_id", question.id);
        json.addProperty("question", question.text);
        json.addProperty("correct", question.alternatives[0]);
        for (int i = 1; i <= 3; i++) {
            json.addProperty("wrong" + i, question.alternatives[i]);
        }
        json.addProperty("cat_name", category.name);
        json.addProperty("cat_id", category.id);
        json.addProperty("timestamp", format(question.created, "yyyy-MM-dd HH:mm:ss"));
        json.add("category", categoryJson(category));
        return json;
    }

    private static JsonObject categoryJson(Category category) {
        JsonObject json = new JsonObject();
        json.addProperty("cat_id", category.id);
        json.addProperty("name", category.name);
        json.addProperty("color", category.color);
        return json;
    }

    private JsonArray messagesJson(Game game) {
        JsonArray list = new JsonArray();
        for (Message message : game.messages) {
            JsonObject json = new JsonObject();
            json.addProperty("id", message.id);
            json.addProperty("text", message.text);
            json.addProperty("to", message.to);
            json.addProperty("from", message.from);
            json.addProperty("created_at", format(message.time, "yyyy-MM-dd HH:mm:ss.SSS"));
            list.add(json);
        }
        return list;
    }

    private JsonArray quizzesJson(User me) {
        JsonArray list = new JsonArray();
        for (Quiz quiz : s.quizzes.values()) {
            list.add(quizJson(quiz, me));
        }
        return list;
    }

    /** A monthly quiz as QkMonthlyQuiz reads it, with the viewer's answers and ranking. */
    private JsonObject quizJson(Quiz quiz, User me) {
        String iso = "yyyy-MM-dd'T'HH:mm:ss";
        JsonObject json = new JsonObject();
        json.addProperty("quiz_id", String.valueOf(quiz.id));
        json.addProperty("name", quiz.name);
        json.addProperty("color", quiz.color);
        json.addProperty("save_aggregated_stats", true);
        JsonObject range = new JsonObject();
        range.addProperty("lower", format(quiz.lower, iso));
        range.addProperty("upper", format(quiz.upper, iso));
        json.add("pub_daterange", range);
        json.addProperty("show_until", format(quiz.upper, iso));
        JsonObject card = new JsonObject();
        for (String density : new String[]{"ldpi", "mdpi", "hdpi", "xhdpi"}) {
            card.addProperty("url_" + density, "http://" + origin + "/images/mq_card_" + quiz.id + "_" + density + ".png");
        }
        json.add("card_image", card);
        QuizPlay play = quiz.plays.get(me.id);
        if (play != null) {
            JsonObject answers = new JsonObject();
            answers.add("answers", play.answers);
            answers.addProperty("give_up", play.gaveUp);
            if (play.finished != 0) {
                answers.addProperty("finish_date", format(play.finished, iso));
            }
            json.add("your_answers", answers);
        }
        List<Map.Entry<Long, QuizPlay>> ranked = finishedPlays(quiz, null);
        json.addProperty("n_players", ranked.size());
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i).getKey() == me.id) {
                json.addProperty("your_ranking", i + 1);
            }
        }
        JsonArray questions = new JsonArray();
        for (int i = 0; i < quiz.questions.size(); i++) {
            Question question = quiz.questions.get(i);
            JsonObject q = new JsonObject();
            q.addProperty("id", quiz.id * 100 + i);
            q.addProperty("question_type", 0);
            JsonObject category = new JsonObject();
            category.addProperty("name", question.category.name);
            category.addProperty("color", question.category.color);
            q.add("category", category);
            q.addProperty("question", question.text);
            q.addProperty("correct", question.alternatives[0]);
            for (int w = 1; w <= 3; w++) {
                q.addProperty("wrong" + w, question.alternatives[w]);
            }
            // The client reads every quiz question's stats (the most picked answer stands in
            // for the opponent's), so before anyone has answered they are all zero.
            JsonObject stats = statsJson(quizAnswerCounts(quiz, i));
            q.add("stats", stats != null ? stats : statsJson(new int[4], true));
            questions.add(q);
        }
        json.add("questions", questions);
        return json;
    }

    private static int[] quizAnswerCounts(Quiz quiz, int index) {
        int[] counts = new int[4];
        for (QuizPlay play : quiz.plays.values()) {
            if (index < play.answers.size() && play.answers.get(index).isJsonObject()) {
                JsonElement answer = play.answers.get(index).getAsJsonObject().get("index");
                int pick = answer == null ? -1 : answer.getAsInt();
                if (pick >= 0 && pick < 4) {
                    counts[pick]++;
                }
            }
        }
        return counts;
    }

    // ================================================================ small helpers

    private User userById(long id) throws ApiError {
        User user = s.users.get(id);
        if (user == null) {
            throw new ApiError(404, "Unknown user", "There is no such user.");
        }
        return user;
    }

    private Game myGame(Req r, User me) throws ApiError {
        Game game = s.games.get(r.needLong("game_id"));
        if (game == null || game.seat(me.id) < 0) {
            throw new ApiError(404, "Game not found", "The game could not be found.");
        }
        return game;
    }

    /** "[1,0,2]" (or "102") becomes "102"; every value must be a single digit. */
    private static String digits(String text, String field) throws ApiError {
        StringBuilder out = new StringBuilder();
        for (String part : text.replaceAll("[\\[\\]\\s\"]", "").split(",")) {
            if (part.isEmpty()) {
                continue;
            }
            if (!part.matches("\\d+") || (text.trim().startsWith("[") && part.length() != 1)) {
                throw new ApiError(400, "Bad field", field + " must hold single digits.");
            }
            out.append(part);
        }
        return out.toString();
    }

    private static JsonArray digitArray(String digits) {
        JsonArray array = new JsonArray();
        for (char c : digits.toCharArray()) {
            array.add(c - '0');
        }
        return array;
    }

    private static JsonArray intArray(int[] values) {
        JsonArray array = new JsonArray();
        for (int value : values) {
            array.add(value);
        }
        return array;
    }

    /** Ids sent as a JSON array or as a comma-separated list. */
    private static List<String> idList(String text) {
        List<String> out = new ArrayList<>();
        if (text != null) {
            for (String part : text.replaceAll("[\\[\\]\\s\"]", "").split(",")) {
                if (!part.isEmpty()) {
                    out.add(part);
                }
            }
        }
        return out;
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JsonElement parseJson(String text, String field) throws ApiError {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            throw new ApiError(400, "Bad field", field + " is not JSON.");
        }
    }

    private static JsonObject parseObject(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String format(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
