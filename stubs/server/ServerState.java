/*
 * In-memory state of the stand-in game server (see StandInServer): users and sessions, friends
 * and blocked users, games with their bot opponents, messages, question stats and votes, crowd
 * questions, monthly quizzes and events. Categories and questions come from questions.json.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

public final class ServerState {
    /*
     * Game state numbers, shared with QkGame's server-format conversion (data layer):
     * 0 = invitation waiting for accept (the inviter sees your_turn=false, the invitee
     *     your_turn=true; the invitee plays the first round),
     * 1 = active (whose turn it is goes by "your_turn"),
     * 2 = finished, 3 = finished because a player gave up, 4 = invitation declined,
     * 5 = finished because time ran out. Finished states: 2..5.
     */
    public static final int STATE_WAITING_ACCEPT = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_FINISHED = 2;
    public static final int STATE_GAVE_UP = 3;
    public static final int STATE_DECLINED = 4;
    public static final int STATE_TIMED_OUT = 5;

    static final int ROUNDS = 6;
    static final int ALTERNATIVES = 3;
    static final int PER_ROUND = 3;
    static final int GAME_QUESTIONS = ROUNDS * ALTERNATIVES * PER_ROUND;
    static final int ANSWERS = ROUNDS * PER_ROUND;
    static final int LIFELINE_TYPES = 4;
    static final int FREE_LIFELINES_PER_TYPE = 1;
    static final int LIFELINE_COST = 10;
    static final int STARTING_COINS = 50;
    static final int FREE_COINS_PER_GENERATION = 5;
    static final long COIN_GENERATION_MS = 3600_000L;
    static final int GIVE_UP_POINT_LOSS = 15;
    static final long TURN_TIME_OUT_MS = 7L * 24 * 3600_000L;
    static final long INACTIVE_MS = 3L * 24 * 3600_000L;
    static final int CROWD_VOTES_TO_DECIDE = 3;

    static final class Category {
        int id;
        String name;
        String color;
        final List<Question> questions = new ArrayList<>();
    }

    static final class Question {
        long id;
        Category category;
        String text;
        String[] alternatives; // 0 = correct, 1..3 = wrong
        final int[] answerCounts = new int[4];
        int votesUp;
        int votesDown;
    }

    static final class User {
        long id;
        String name;
        String email;
        String password;
        String facebookId;
        String vkId;
        String avatarCode = "";
        String tagline = "";
        String tvToken;
        String deviceToken;
        boolean bot;
        boolean premium;
        long coins = STARTING_COINS;
        long nextCoinGeneration;
        long lastActive;
        int rating;
        int ratingLifelines;
        int submittedQuestions;
        int approvedQuestions;
        final Set<Long> friends = new LinkedHashSet<>();
        final Set<Long> blocked = new LinkedHashSet<>();
        final Set<String> usedPromoCodes = new LinkedHashSet<>();
        final ModeStats[] modes = {new ModeStats(), new ModeStats()};
    }

    static final class ModeStats {
        int won, lost, tied, played, perfect, answered, correct;
        /** cat_id -> {answered, correct} */
        final Map<Integer, int[]> categories = new LinkedHashMap<>();
    }

    static final class Message {
        long id;
        long from;
        long to;
        String text;
        long time;
    }

    static final class Game {
        long id;
        /** players[0] plays the first round; in an invitation that is the invitee. */
        final long[] players = new long[2];
        long inviter;
        int mode;
        int state;
        int turn;
        boolean random;
        final List<Question> questions = new ArrayList<>();
        final StringBuilder catChoices = new StringBuilder();
        final String[] answers = {"", ""};
        final String[] questionTypes = {"", ""};
        final JsonArray[] lifelines = {new JsonArray(), new JsonArray()};
        final int[][] lifelinesUsed = new int[2][LIFELINE_TYPES];
        final boolean[] imageQuestionDisabled = new boolean[2];
        final int[] ratingBonus = new int[2];
        int gaveUp = -1;
        long created;
        long updated;
        final List<Message> messages = new ArrayList<>();

        int seat(long userId) {
            return players[0] == userId ? 0 : players[1] == userId ? 1 : -1;
        }

        boolean isFinished() {
            return state >= STATE_FINISHED && state != STATE_DECLINED;
        }

        int score(int seat) {
            int points = 0;
            for (char c : answers[seat].toCharArray()) {
                if (c == '0') {
                    points++;
                }
            }
            return points;
        }
    }

    static final class Quiz {
        long id;
        String name;
        String color;
        long lower;
        long upper;
        final List<Question> questions = new ArrayList<>();
        final Map<Long, QuizPlay> plays = new LinkedHashMap<>();
        final Map<Long, Set<Long>> invites = new LinkedHashMap<>();
    }

    static final class QuizPlay {
        JsonArray answers = new JsonArray();
        boolean gaveUp;
        long finished;

        int score() {
            int points = 0;
            for (JsonElement answer : answers) {
                if (answer.isJsonObject() && answer.getAsJsonObject().has("index")
                        && answer.getAsJsonObject().get("index").getAsInt() == 0) {
                    points++;
                }
            }
            return points;
        }
    }

    /** Crowd question status: 0 unrated, 1 editor approved, 2 crowd approved, 3 declined. */
    static final class CrowdQuestion {
        long id;
        long author;
        String text;
        String[] alternatives;
        int catId;
        int status;
        int votes;
        int starSum;
        long created;
        byte[] image;
        final int[] answerCounts = new int[4];
        final Set<Long> voters = new LinkedHashSet<>();
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> sessions = new LinkedHashMap<>();
    final Map<Long, Game> games = new LinkedHashMap<>();
    final List<Category> categories = new ArrayList<>();
    final Map<Long, Question> questions = new LinkedHashMap<>();
    final Map<Long, Quiz> quizzes = new LinkedHashMap<>();
    final Map<Long, CrowdQuestion> crowdQuestions = new LinkedHashMap<>();
    final List<JsonObject> reports = new ArrayList<>();
    final List<JsonObject> events = new ArrayList<>();
    final Map<String, Integer> promoCodes = new LinkedHashMap<>();
    final Map<String, String> loginPins = new LinkedHashMap<>();
    final List<User> bots = new ArrayList<>();

    private final SecureRandom tokens = new SecureRandom();
    private long nextUserId = 1001;
    private long nextGameId = 1;
    private long nextMessageId = 1;
    private long lastMessageTime;
    private long nextCrowdId = 90001;
    private int nextBot;

    ServerState() {
        JsonObject data = loadData();
        for (JsonElement c : data.getAsJsonArray("categories")) {
            JsonObject cat = c.getAsJsonObject();
            Category category = new Category();
            category.id = cat.get("cat_id").getAsInt();
            category.name = cat.get("name").getAsString();
            category.color = cat.get("color").getAsString();
            int i = 0;
            for (JsonElement q : cat.getAsJsonArray("questions")) {
                Question question = new Question();
                question.id = category.id * 100L + (++i);
                question.category = category;
                question.alternatives = strings(q.getAsJsonArray(), 1);
                question.text = q.getAsJsonArray().get(0).getAsString();
                category.questions.add(question);
                questions.put(question.id, question);
            }
            categories.add(category);
        }
        for (JsonElement b : data.getAsJsonArray("bots")) {
            User bot = newUser(b.getAsJsonObject().get("name").getAsString());
            bot.avatarCode = b.getAsJsonObject().get("avatar_code").getAsString();
            bot.bot = true;
            bots.add(bot);
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("promo_codes").entrySet()) {
            promoCodes.put(e.getKey().toUpperCase(), e.getValue().getAsInt());
        }
        for (JsonElement c : data.getAsJsonArray("crowd_questions")) {
            JsonArray q = c.getAsJsonArray();
            addCrowdQuestion(bots.get(0), q.get(0).getAsInt(), q.get(1).getAsString(), strings(q, 2), null);
        }
        // This month's quiz and the one before, so the quiz lists and yearly top lists have data.
        Calendar month = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        addQuiz(month);
        month.add(Calendar.MONTH, -1);
        addQuiz(month);
    }

    private static String[] strings(JsonArray array, int from) {
        String[] out = new String[array.size() - from];
        for (int i = from; i < array.size(); i++) {
            out[i - from] = array.get(i).getAsString();
        }
        return out;
    }

    /** Reads questions.json from the class path, else from -Dstandin.data, else from stubs/server. */
    private static JsonObject loadData() {
        try (InputStream in = ServerState.class.getResourceAsStream("/server/questions.json")) {
            if (in != null) {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    return JsonParser.parseReader(reader).getAsJsonObject();
                }
            }
            String[] candidates = {System.getProperty("standin.data"), "stubs/server/questions.json",
                    "../stubs/server/questions.json"};
            for (String candidate : candidates) {
                if (candidate != null && new File(candidate).isFile()) {
                    String text = new String(Files.readAllBytes(new File(candidate).toPath()), StandardCharsets.UTF_8);
                    return JsonParser.parseString(text).getAsJsonObject();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the stand-in server's questions.json", e);
        }
        throw new IllegalStateException("questions.json not found (run from the project folder or set -Dstandin.data)");
    }

    // ---------------------------------------------------------------- users and sessions

    User newUser(String name) {
        User user = new User();
        user.id = nextUserId++;
        user.name = name;
        user.nextCoinGeneration = System.currentTimeMillis() + COIN_GENERATION_MS;
        user.lastActive = System.currentTimeMillis();
        users.put(user.id, user);
        return user;
    }

    User userForSession(String token) {
        Long id = token == null ? null : sessions.get(token);
        User user = id == null ? null : users.get(id);
        if (user != null) {
            user.lastActive = System.currentTimeMillis();
        }
        return user;
    }

    String newSession(User user) {
        String token = Long.toHexString(tokens.nextLong()) + Long.toHexString(tokens.nextLong());
        sessions.put(token, user.id);
        return token;
    }

    User findByName(String name) {
        for (User user : users.values()) {
            if (!user.bot && user.name != null && user.name.equalsIgnoreCase(name.trim())) {
                return user;
            }
        }
        return null;
    }

    User findBy(String field, String value) {
        if (value == null) {
            return null;
        }
        for (User user : users.values()) {
            String own = field.equals("email") ? user.email : field.equals("facebook") ? user.facebookId : user.vkId;
            if (value.equalsIgnoreCase(own)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The client sends a PIN like a password: hex SHA-256 of the app's password salt followed by
     * the PIN. The salts are the app's password_salt resource (or -Dstandin.salt) and the fixed
     * one the client uses in Sweden and Norway.
     */
    boolean matchesPin(String sent, String pin) {
        if (pin == null) {
            return false;
        }
        List<String> salts = new ArrayList<>();
        salts.add("");
        salts.add("3,141 592 653 589 793");
        salts.add(System.getProperty("standin.salt"));
        File values = new File("src/main/res/values");
        File[] files = values.listFiles();
        for (File file : files == null ? new File[0] : files) {
            try {
                String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                java.util.regex.Matcher m = java.util.regex.Pattern
                        .compile("<string name=\"password_salt\"[^>]*>([^<]*)</string>").matcher(xml);
                if (m.find()) {
                    salts.add(m.group(1).replace("\\'", "'").replace("\\\"", "\""));
                }
            } catch (IOException ignore) {
                // an unreadable file holds no salt
            }
        }
        for (String salt : salts) {
            if (salt != null && (salt.isEmpty() ? pin : sha256Hex(salt + pin)).equals(sent)) {
                return true;
            }
        }
        return false;
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the free coins that have come due since the last look. */
    void generateCoins(User user) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 1000 && now >= user.nextCoinGeneration; i++) {
            user.coins += FREE_COINS_PER_GENERATION;
            user.nextCoinGeneration += COIN_GENERATION_MS;
        }
    }

    /** Users this user has played a game with. */
    Set<Long> opponentsOf(long userId) {
        Set<Long> out = new LinkedHashSet<>();
        for (Game game : games.values()) {
            int seat = game.seat(userId);
            if (seat >= 0 && game.state != STATE_DECLINED) {
                out.add(game.players[1 - seat]);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- games

    Game newGame(User first, User second, int mode, boolean random) {
        Game game = new Game();
        game.id = nextGameId++;
        game.players[0] = first.id;
        game.players[1] = second.id;
        game.mode = mode == 1 ? 1 : 0;
        game.random = random;
        game.created = game.updated = System.currentTimeMillis();
        game.questions.addAll(pickGameQuestions(game.id));
        games.put(game.id, game);
        return game;
    }

    /**
     * 54 questions in the order the client reads them: index = round * 9 + alternative * 3 + q.
     * Each round offers three different categories, and no question set repeats in a game.
     */
    private List<Question> pickGameQuestions(long seed) {
        Random random = new Random(seed * 7919L + System.nanoTime());
        List<List<Question>> sets = new ArrayList<>();
        for (Category category : categories) {
            List<Question> pool = new ArrayList<>(category.questions);
            Collections.shuffle(pool, random);
            for (int i = 0; i + PER_ROUND <= pool.size(); i += PER_ROUND) {
                sets.add(pool.subList(i, i + PER_ROUND));
            }
        }
        Collections.shuffle(sets, random);
        List<Question> out = new ArrayList<>();
        for (int round = 0; round < ROUNDS; round++) {
            Set<Integer> roundCategories = new LinkedHashSet<>();
            for (int alt = 0; alt < ALTERNATIVES; alt++) {
                List<Question> chosen = null;
                for (List<Question> set : sets) {
                    if (!roundCategories.contains(set.get(0).category.id)) {
                        chosen = set;
                        break;
                    }
                }
                if (chosen == null) {
                    chosen = sets.get(0);
                }
                sets.remove(chosen);
                roundCategories.add(chosen.get(0).category.id);
                out.addAll(chosen);
            }
        }
        return out;
    }

    User nextBot() {
        return bots.get(nextBot++ % bots.size());
    }

    Question question(Game game, int answerIndex) {
        int round = answerIndex / PER_ROUND;
        int alt = game.catChoices.charAt(round) - '0';
        return game.questions.get(round * ALTERNATIVES * PER_ROUND + alt * PER_ROUND + answerIndex % PER_ROUND);
    }

    /**
     * Records a player's answers (the whole list so far) and hands the turn over. catChoice is
     * the category alternative the player picked for the round its new answers open, if any.
     */
    void recordTurn(Game game, int seat, String answers, String types, Integer catChoice, JsonArray lifelines,
                    boolean imageDisabled) {
        int oldLength = game.answers[seat].length();
        int rounds = (answers.length() + PER_ROUND - 1) / PER_ROUND;
        while (game.catChoices.length() < rounds && game.catChoices.length() < ROUNDS) {
            game.catChoices.append(catChoice == null ? 0 : catChoice);
        }
        game.answers[seat] = answers;
        game.questionTypes[seat] = types;
        game.imageQuestionDisabled[seat] = imageDisabled;
        if (lifelines != null && game.mode == 1) {
            spendLifelines(game, seat, lifelines);
        }

        User player = users.get(game.players[seat]);
        ModeStats stats = player.modes[game.mode];
        for (int i = oldLength; i < answers.length() && i / PER_ROUND < game.catChoices.length(); i++) {
            Question question = question(game, i);
            int answer = answers.charAt(i) - '0';
            if (answer >= 0 && answer < 4) {
                question.answerCounts[answer]++;
            }
            int[] cat = stats.categories.get(question.category.id);
            if (cat == null) {
                cat = new int[2];
                stats.categories.put(question.category.id, cat);
            }
            stats.answered++;
            cat[0]++;
            if (answer == 0) {
                stats.correct++;
                cat[1]++;
            }
        }

        if (game.state == STATE_WAITING_ACCEPT) {
            game.state = STATE_ACTIVE;
        }
        game.updated = System.currentTimeMillis();
        if (game.answers[0].length() >= ANSWERS && game.answers[1].length() >= ANSWERS) {
            finish(game, STATE_FINISHED, -1);
        } else {
            game.turn = 1 - seat;
        }
    }

    /** Free lifelines go first; each use beyond them costs coins. */
    private void spendLifelines(Game game, int seat, JsonArray lifelines) {
        int[] used = new int[LIFELINE_TYPES];
        for (JsonElement perQuestion : lifelines) {
            if (!perQuestion.isJsonArray()) {
                continue;
            }
            for (JsonElement lifeline : perQuestion.getAsJsonArray()) {
                if (lifeline.isJsonObject() && lifeline.getAsJsonObject().has("type")) {
                    int type = lifeline.getAsJsonObject().get("type").getAsInt();
                    if (type >= 1 && type <= LIFELINE_TYPES) {
                        used[type - 1]++;
                    }
                }
            }
        }
        User player = users.get(game.players[seat]);
        for (int t = 0; t < LIFELINE_TYPES; t++) {
            int before = Math.max(0, game.lifelinesUsed[seat][t] - FREE_LIFELINES_PER_TYPE);
            int after = Math.max(0, used[t] - FREE_LIFELINES_PER_TYPE);
            player.coins = Math.max(0, player.coins - (long) (after - before) * LIFELINE_COST);
            game.lifelinesUsed[seat][t] = Math.max(game.lifelinesUsed[seat][t], used[t]);
        }
        game.lifelines[seat] = lifelines;
    }

    /** Free uses left, indexed by lifeline type (1..4) as the client reads them; index 0 is -1 (no type). */
    int[] freeLifelinesLeft(Game game, int seat) {
        int[] left = new int[LIFELINE_TYPES + 1];
        left[0] = -1;
        for (int t = 0; t < LIFELINE_TYPES; t++) {
            left[t + 1] = Math.max(0, FREE_LIFELINES_PER_TYPE - game.lifelinesUsed[seat][t]);
        }
        return left;
    }

    /** Ends a game: state 2, 3 (loser = the seat that gave up) or 5 (loser = the seat whose turn ran out). */
    void finish(Game game, int state, int loser) {
        game.state = state;
        game.updated = System.currentTimeMillis();
        int[] score = {game.score(0), game.score(1)};
        for (int seat = 0; seat < 2; seat++) {
            User player = users.get(game.players[seat]);
            ModeStats stats = player.modes[game.mode];
            int result; // 1 won, 0 tied, -1 lost
            if (loser >= 0) {
                result = seat == loser ? -1 : 1;
            } else {
                result = Integer.compare(score[seat], score[1 - seat]);
            }
            int bonus = result * 10;
            if (state == STATE_GAVE_UP && seat == loser) {
                bonus = -GIVE_UP_POINT_LOSS;
            }
            game.ratingBonus[seat] = bonus;
            if (game.mode == 1) {
                player.ratingLifelines += bonus;
            } else {
                player.rating += bonus;
            }
            stats.played++;
            if (result > 0) {
                stats.won++;
            } else if (result < 0) {
                stats.lost++;
            } else {
                stats.tied++;
            }
            if (score[seat] == ANSWERS) {
                stats.perfect++;
            }
        }
    }

    /** Applies the turn time-out, then lets a bot play whenever it holds the turn. */
    void advance(Game game) {
        boolean open = game.state == STATE_WAITING_ACCEPT || game.state == STATE_ACTIVE;
        if (open && System.currentTimeMillis() - game.updated > TURN_TIME_OUT_MS) {
            finish(game, STATE_TIMED_OUT, game.turn);
            return;
        }
        for (int i = 0; i < 8 && (game.state == STATE_WAITING_ACCEPT || game.state == STATE_ACTIVE)
                && users.get(game.players[game.turn]).bot; i++) {
            playBotTurn(game, game.turn);
        }
    }

    /**
     * A bot answers every chosen round it has not answered yet, then (while rounds remain) picks
     * the next round's category and answers it, like a player's turn.
     */
    private void playBotTurn(Game game, int seat) {
        Random random = new Random(game.id * 31L + game.answers[seat].length() + seat);
        StringBuilder answers = new StringBuilder(game.answers[seat]);
        int chosen = game.catChoices.length();
        Integer pick = null;
        if (chosen < ROUNDS) {
            pick = random.nextInt(ALTERNATIVES);
            chosen++;
        }
        StringBuilder types = new StringBuilder(game.questionTypes[seat]);
        while (answers.length() < chosen * PER_ROUND) {
            answers.append(random.nextInt(100) < 60 ? 0 : 1 + random.nextInt(3));
            types.append(0);
        }
        recordTurn(game, seat, answers.toString(), types.toString(), pick, null, false);
    }

    Message addMessage(Game game, long from, String text) {
        Message message = new Message();
        message.id = nextMessageId++;
        message.from = from;
        message.to = game.players[0] == from ? game.players[1] : game.players[0];
        message.text = text;
        // Stamps never repeat and keep the order: the client skips a message stamped like the newest it holds.
        message.time = lastMessageTime = Math.max(System.currentTimeMillis(), lastMessageTime + 1);
        game.messages.add(message);
        return message;
    }

    // ---------------------------------------------------------------- crowd questions and quizzes

    CrowdQuestion addCrowdQuestion(User author, int catId, String text, String[] alternatives, byte[] image) {
        CrowdQuestion question = new CrowdQuestion();
        question.id = nextCrowdId++;
        question.author = author.id;
        question.catId = catId;
        question.text = text;
        question.alternatives = alternatives;
        question.image = image;
        question.created = System.currentTimeMillis();
        crowdQuestions.put(question.id, question);
        author.submittedQuestions++;
        return question;
    }

    Category category(int id) {
        for (Category category : categories) {
            if (category.id == id) {
                return category;
            }
        }
        return categories.get(0);
    }

    /** The quiz of the month that the calendar stands in: id yyyyMM, 18 questions from the pool. */
    private void addQuiz(Calendar when) {
        Calendar start = (Calendar) when.clone();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);
        end.add(Calendar.SECOND, -1);

        Quiz quiz = new Quiz();
        quiz.id = start.get(Calendar.YEAR) * 100L + start.get(Calendar.MONTH) + 1;
        quiz.name = String.format("Monthly quiz %d-%02d", start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1);
        quiz.lower = start.getTimeInMillis();
        quiz.upper = end.getTimeInMillis();
        List<Question> pool = new ArrayList<>(questions.values());
        Collections.shuffle(pool, new Random(quiz.id));
        quiz.questions.addAll(pool.subList(0, ANSWERS));
        quiz.color = quiz.questions.get(0).category.color;
        quizzes.put(quiz.id, quiz);
    }
}
