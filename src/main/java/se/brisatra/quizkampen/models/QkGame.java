/*
 * Models one game against another player and converts it between the client's view and the
 * server's digit-string and JSON formats. Answer, question-type and lifeline strings are built by
 * walking the chosen question sets round by round. The raw server state is kept next to the client
 * GameState, so the finer finish reason survives while the game shows as FINISHED. Scores, the
 * result and the current round are recomputed from the rounds on each call. Giving up goes through
 * the API, and the stored game is then updated or removed.
 */
package se.brisatra.quizkampen.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.act.game.AnswerQuestionView;
import se.brisatra.quizkampen.act.game.QkQuestionSet;
import se.brisatra.quizkampen.act.game.QkRound;
import se.brisatra.quizkampen.act.gametable.GameTableCell;
import se.brisatra.quizkampen.adapters.GameTableAdapter;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.GiveUpDialogListener;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.Question;

/**
 * A game against another player: six rounds of three questions, the category picked from three
 * alternatives each round. Answers, question types and category choices travel to and from the
 * server and the qk_games table as digit strings (see the *OnServerFormat getters).
 */
public class QkGame implements Game {

    /*
     * Server game states, shared with the stand-in server:
     * 0 = invitation waiting for accept (GameState.WAITING_ACCEPT; INVITE when "your_turn", i.e.
     *     the invitation is to me),
     * 1 = active (MY_TURN or OPPONENT_TURN, by "your_turn"),
     * 2 = finished, 3 = finished because a player gave up, 4 = invitation declined,
     * 5 = finished because time ran out. Finished states: 2..5.
     */
    public static final int SERVER_STATE_INVITATION = 0;
    public static final int SERVER_STATE_ACTIVE = 1;
    /**
     * isFinishedState treats every value from this one through SERVER_STATE_TIMED_OUT as finished,
     * so the finished states must stay contiguous.
     */
    public static final int SERVER_STATE_FINISHED = 2;
    public static final int SERVER_STATE_GAVE_UP = 3;
    public static final int SERVER_STATE_DECLINED = 4;
    public static final int SERVER_STATE_TIMED_OUT = 5;

    private final long id;
    private final ArrayList<QkRound> rounds;
    private final User opponent;
    /**
     * Set only in the constructor. It decides INVITE versus WAITING_ACCEPT and MY_TURN versus
     * OPPONENT_TURN, and which player timed out.
     */
    private boolean isMyTurn;
    private int nRounds;
    /**
     * Stays 3 unless a setter changes it. Nothing in this class checks it against the rounds list.
     */
    private int nCategoryAlt = 3;
    private int nQuestionsPerRound = 3;
    /**
     * Shown in the finished dialog only when non-zero.
     */
    private int points;
    private final Boolean isRandom;
    private final int elapsedMinutes;
    private final long userId;
    /**
     * May be null; every reader uses Boolean.TRUE.equals, so null reads as false.
     */
    private Boolean youGaveUp;
    private final int mode;
    private final String myLifelinesJson;
    private final String opponentLifelines;
    /**
     * A running total changed only through updateUnsyncedCoins, which adds a delta.
     */
    private long unsyncedCoins;
    /**
     * Not final because getMyFreeLifelines replaces a null with a new list it keeps.
     */
    private ArrayList<Integer> myFreeLifelines;
    private final ArrayList<Integer> opponentFreeLifelines;
    private boolean imageQuestionDisabled;
    private final User mutual;
    private final String opponentAvatarURL;
    private final String cardImageURL;

    /**
     * Until setGameStateFromServerFormat runs, the game reports active and the opponent's turn
     * whatever isMyTurn holds.
     */
    private int serverState = SERVER_STATE_ACTIVE;
    private GameState gameState = GameState.OPPONENT_TURN;
    private boolean haveQuestions;
    private boolean haveUnreadMessages;
    private boolean needsSyncing;
    private boolean haveSeenFinalResult;

    /**
     * Lists are stored as given, not copied, so later changes by the caller show up in this game.
     * Both free-lifeline lists may be null.
     */
    public QkGame(long id, ArrayList<QkRound> rounds, User opponent, boolean isMyTurn, int nRounds, int myPoints,
                  Boolean isRandom, int elapsedMinutes, long userId, Boolean youGaveUp, int mode,
                  String myLifelines, String opponentLifelines, long unsyncedCoins,
                  ArrayList<Integer> myFreeLifelines, ArrayList<Integer> opponentFreeLifelines,
                  boolean imageQuestionDisabled, User mutual, String opponentAvatarURL, String cardImageURL) {
        this.id = id;
        this.rounds = rounds;
        this.opponent = opponent;
        this.isMyTurn = isMyTurn;
        this.nRounds = nRounds;
        this.points = myPoints;
        this.isRandom = isRandom;
        this.elapsedMinutes = elapsedMinutes;
        this.userId = userId;
        this.youGaveUp = youGaveUp;
        this.mode = mode;
        this.myLifelinesJson = myLifelines;
        this.opponentLifelines = opponentLifelines;
        this.unsyncedCoins = unsyncedCoins;
        this.myFreeLifelines = myFreeLifelines;
        this.opponentFreeLifelines = opponentFreeLifelines;
        this.imageQuestionDisabled = imageQuestionDisabled;
        this.mutual = mutual;
        this.opponentAvatarURL = opponentAvatarURL;
        this.cardImageURL = cardImageURL;
    }

    //region server state numbers

    public static boolean isInvitationState(int serverState) {
        return serverState == SERVER_STATE_INVITATION;
    }

    public static boolean isOngoingState(int serverState) {
        return serverState == SERVER_STATE_ACTIVE;
    }

    /**
     * Range check, for example 3 gives true and both 1 and 6 give false.
     */
    public static boolean isFinishedState(int serverState) {
        return serverState >= SERVER_STATE_FINISHED && serverState <= SERVER_STATE_TIMED_OUT;
    }

    /**
     * Keeps the raw number and collapses it into a GameState. For example, 4 (declined) gives
     * FINISHED with serverState 4, so gamePrematuerlyEnded still sees the decline. isMyTurn must
     * already hold the right turn, since states 0 and 1 are split on it.
     */
    public void setGameStateFromServerFormat(int state) {
        serverState = state;
        if (isInvitationState(state)) {
            gameState = isMyTurn ? GameState.INVITE : GameState.WAITING_ACCEPT;
        } else if (isFinishedState(state)) {
            gameState = GameState.FINISHED;
        } else {
            gameState = isMyTurn ? GameState.MY_TURN : GameState.OPPONENT_TURN;
        }
    }

    /**
     * For FINISHED it returns the stored finish reason, or 2 when the game was made FINISHED
     * through setGameState while serverState still held 0 or 1. MY_TURN and OPPONENT_TURN map to 1
     * whatever is stored.
     */
    public int getGameStateOnServerFormat() {
        switch (gameState) {
            case WAITING_ACCEPT:
            case INVITE:
                return SERVER_STATE_INVITATION;
            case FINISHED:
                return isFinishedState(serverState) ? serverState : SERVER_STATE_FINISHED;
            default:
                return SERVER_STATE_ACTIVE;
        }
    }

    /**
     * Becomes MY_TURN or OPPONENT_TURN according to isMyTurn.
     */
    public void acceptInvitation() {
        setGameStateFromServerFormat(SERVER_STATE_ACTIVE);
    }

    @Override
    public void declineInvitation() {
        // Ends as FINISHED with serverState 4. getGameResult has no case for 4, so the result is a
        // score comparison, which is DRAW at 0 to 0.
        setGameStateFromServerFormat(SERVER_STATE_DECLINED);
    }

    /**
     * An invitation, sent or received, not yet answered.
     */
    public boolean isWaitingForAccept() {
        return gameState == GameState.WAITING_ACCEPT || gameState == GameState.INVITE;
    }

    //endregion

    //region server format

    private List<Question> chosenQuestions() {
        // Rounds without a chosen set are skipped rather than ending the walk. The order is round
        // order, then the set's own question order.
        List<Question> questions = new ArrayList<>();
        for (QkRound round : rounds) {
            if (round.getChosenQuestionSet() != null) {
                questions.addAll(round.getChosenQuestionSet().getQuestions());
            }
        }
        return questions;
    }

    /**
     * My answers in question order over the chosen sets, stopping at the first unanswered one.
     */
    public List<Integer> getMyanswers() {
        // The result is a gap-free prefix. With questions 1 to 4 and 6 answered, it holds 4
        // entries, so each entry's position is its question index.
        List<Integer> answers = new ArrayList<>();
        for (Question q : chosenQuestions()) {
            Integer answer = q.getMyAnswerOnGAEFormat();
            if (answer == null) {
                break;
            }
            answers.add(answer);
        }
        return answers;
    }

    /**
     * Uses the same prefix rule, but stops on a null type, so its length can differ from
     * getMyanswers.
     */
    public List<Integer> getMyQuestionTypes() {
        List<Integer> types = new ArrayList<>();
        for (Question q : chosenQuestions()) {
            Integer type = q.getMyUsedTypeOnGaeFormat();
            if (type == null) {
                break;
            }
            types.add(type);
        }
        return types;
    }

    /**
     * One character per answer only while each value is 0 to 9.
     */
    public String getMyanswersOnServerFormat() {
        return digits(getMyanswers());
    }

    public String getMyQuestionTypesOnServerFormat() {
        return digits(getMyQuestionTypes());
    }

    /**
     * The opponent's per-question strings are appended unchanged. The walk ends at the first null
     * or empty one.
     */
    public String getOpponentanswersOnServerFormat() {
        StringBuilder sb = new StringBuilder();
        for (Question q : chosenQuestions()) {
            String answer = q.getOpponentAnswerOnServerFormat();
            if (TextUtils.isEmpty(answer)) {
                break;
            }
            sb.append(answer);
        }
        return sb.toString();
    }

    public String getOpponentQuestionTypesOnServerFormat() {
        StringBuilder sb = new StringBuilder();
        for (Question q : chosenQuestions()) {
            String type = q.getOpponentTypeOnServerFormat();
            if (TextUtils.isEmpty(type)) {
                break;
            }
            sb.append(type);
        }
        return sb.toString();
    }

    /**
     * One digit per round with a chosen set: the set's position among the round's alternatives.
     */
    public String getCategoryChoicesOnServerFormat() {
        // Unlike chosenQuestions, this stops at the first round without a chosen set. If rounds 1
        // and 2 chose indices 2 and 0 and round 3 has none, the result is "20".
        StringBuilder sb = new StringBuilder();
        for (QkRound round : rounds) {
            QkQuestionSet chosen = round.getChosenQuestionSet();
            if (chosen == null) {
                break;
            }
            sb.append(chosen.getIndex());
        }
        return sb.toString();
    }

    /**
     * A JSON array holding, per answered question, the array of lifelines used on it.
     */
    public String getMyLifelinesOnServerFormat() {
        // Stops at the first unanswered question. An answered question with no lifelines still
        // adds an empty array, so two answered questions with a type-1 lifeline on the first give
        // [[{"type":1,...}],[]].
        JSONArray all = new JSONArray();
        for (Question q : chosenQuestions()) {
            if (!q.getMyAnswer().isAnswered()) {
                break;
            }
            JSONArray perQuestion = new JSONArray();
            for (QkLifeline lifeline : q.getMyLifelines()) {
                perQuestion.put(lifeline.toServerFormat());
            }
            all.put(perQuestion);
        }
        return all.toString();
    }

    public String getOpponentLifelines() {
        return opponentLifelines;
    }

    /**
     * "2,0,1"; null when the server gave no free lifelines.
     */
    public String getMyFreeLifelinesOnServerFormat() {
        return freeLifelinesOnServerFormat(myFreeLifelines);
    }

    public String getOpponentFreeLifelinesOnServerFormat() {
        return freeLifelinesOnServerFormat(opponentFreeLifelines);
    }

    /**
     * A null list and an empty list both give null. [2,0,1] gives "2,0,1".
     */
    private static String freeLifelinesOnServerFormat(ArrayList<Integer> freeLifelines) {
        return freeLifelines == null || freeLifelines.isEmpty() ? null : TextUtils.join(",", freeLifelines);
    }

    /**
     * Concatenates with no separator, so the reader must know each value's width.
     */
    private static String digits(List<Integer> values) {
        StringBuilder sb = new StringBuilder();
        for (Integer value : values) {
            sb.append(value);
        }
        return sb.toString();
    }

    //endregion

    //region accessors

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getStringId() {
        return String.valueOf(id);
    }

    public long getUserId() {
        return userId;
    }

    public Boolean isRandom() {
        return isRandom;
    }

    public int getnRounds() {
        return nRounds;
    }

    public void setnRounds(int nRounds) {
        this.nRounds = nRounds;
    }

    public int getnCategoryAlt() {
        return nCategoryAlt;
    }

    public void setnCategoryAlt(int nCategoryAlt) {
        this.nCategoryAlt = nCategoryAlt;
    }

    public int getnQuestionsPerRound() {
        return nQuestionsPerRound;
    }

    public void setnQuestionsPerRound(int nQuestionsPerRound) {
        this.nQuestionsPerRound = nQuestionsPerRound;
    }

    public void setHaveQuestions(boolean haveQuestions) {
        this.haveQuestions = haveQuestions;
    }

    @Override
    public boolean isHaveQuestions() {
        return haveQuestions;
    }

    public long getUnsyncedCoins() {
        return unsyncedCoins;
    }

    @Override
    public void updateUnsyncedCoins(long updatedCoins) {
        // Adds the delta rather than replacing, so negative values lower the total.
        unsyncedCoins += updatedCoins;
    }

    public boolean isNeedsSyncing() {
        return needsSyncing;
    }

    @Override
    public void setNeedsSyncing(boolean bool) {
        needsSyncing = bool;
    }

    public boolean isHaveSeenFinalResult() {
        return haveSeenFinalResult;
    }

    @Override
    public void setHaveSeenFinalResult(boolean bool) {
        haveSeenFinalResult = bool;
    }

    @Override
    public boolean isHaveUnreadMessages() {
        return haveUnreadMessages;
    }

    @Override
    public void setHaveUnreadMessages(boolean haveUnreadMessages) {
        this.haveUnreadMessages = haveUnreadMessages;
    }

    public String getOpponentAvatarURL() {
        return opponentAvatarURL;
    }

    public String getCardImageURL() {
        return cardImageURL;
    }

    @Override
    public User getOpponent() {
        return opponent;
    }

    @Override
    public User getMutual() {
        return mutual;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public boolean isMyTurn() {
        return isMyTurn;
    }

    @Override
    public GameState getGameState() {
        return gameState;
    }

    @Override
    public void setGameState(GameState gameState) {
        this.gameState = gameState;
    }

    @Override
    public int getPoints() {
        return points;
    }

    @Override
    public void setPoints(int points) {
        this.points = points;
    }

    @Override
    public int getElapsedTime() {
        return elapsedMinutes;
    }

    /**
     * The game's own list, indexed by lifeline type; spending a free lifeline lowers its entry in
     * place. Empty when the server gave none.
     */
    @Override
    public ArrayList<Integer> getMyFreeLifelines() {
        // The new list is stored in the field, so changes made by callers persist on this game.
        if (myFreeLifelines == null) {
            myFreeLifelines = new ArrayList<>();
        }
        return myFreeLifelines;
    }

    @Override
    public ArrayList<Integer> getOpponentFreeLifelines() {
        // When the field is null, each call returns a fresh list that is not stored, so changes to
        // it are lost.
        return opponentFreeLifelines != null ? opponentFreeLifelines : new ArrayList<Integer>();
    }

    @Override
    public void isImageQuestionDisabled(boolean value) {
        imageQuestionDisabled = value;
    }

    @Override
    public boolean isImageQuestionDisabled() {
        return imageQuestionDisabled;
    }

    @Override
    public ArrayList<QkRound> getRounds() {
        return rounds;
    }

    /**
     * Per question of the chosen sets, the lifelines I used on it.
     */
    @Override
    public ArrayList<ArrayList<QkLifeline>> getMyLifelines() {
        ArrayList<ArrayList<QkLifeline>> all = new ArrayList<>();
        for (Question q : chosenQuestions()) {
            all.add(q.getMyLifelines());
        }
        return all;
    }

    //endregion

    //region rounds and result

    /**
     * The first round not finished by both players; the last round once all are finished.
     */
    @Override
    public QkRound getCurrentRound() {
        // Precondition: rounds must not be empty, or the fallback get(-1) throws
        // IndexOutOfBoundsException.
        for (QkRound round : rounds) {
            if (!round.isRoundFinished()) {
                return round;
            }
        }
        return rounds.get(rounds.size() - 1);
    }

    @Override
    public int getRound() {
        return getCurrentRound().getRoundNbr();
    }

    @Override
    public int getRoundWithoutIncrement() {
        // Returns exactly getRound, with no adjustment.
        return getRound();
    }

    /**
     * Number of the last round in which I answered all questions; 0 before the first.
     */
    @Override
    public int getLastPlayedRound() {
        // Scans every round and keeps the last match, so an unanswered round in between does not
        // stop it.
        int last = 0;
        for (QkRound round : rounds) {
            if (round.userHasAnsweredQuestions()) {
                last = round.getRoundNbr();
            }
        }
        return last;
    }

    @Override
    public int getMyScore() {
        int score = 0;
        for (QkRound round : rounds) {
            score += round.getMyScore();
        }
        return score;
    }

    @Override
    public int getOpponentScore() {
        int score = 0;
        for (QkRound round : rounds) {
            score += round.getOpponentScore();
        }
        return score;
    }

    @Override
    public GameResult getGameResult() {
        // Time-out and give-up override the scores. Finished and declined games are judged only by
        // the summed round scores, for example 7 to 7 gives DRAW.
        if (serverState == SERVER_STATE_TIMED_OUT) {
            return GameResult.TIMED_OUT;
        }
        if (serverState == SERVER_STATE_GAVE_UP) {
            return GameResult.GIVE_UP;
        }
        int mine = getMyScore();
        int theirs = getOpponentScore();
        return mine > theirs ? GameResult.WIN : mine < theirs ? GameResult.LOSS : GameResult.DRAW;
    }

    @Override
    public boolean youGaveUp() {
        // Only an explicit true makes it mine. A null flag attributes the give-up to the opponent.
        return serverState == SERVER_STATE_GAVE_UP && Boolean.TRUE.equals(youGaveUp);
    }

    @Override
    public boolean opponentGaveUp() {
        return serverState == SERVER_STATE_GAVE_UP && !Boolean.TRUE.equals(youGaveUp);
    }

    /**
     * The player whose turn it was when time ran out is the one who timed out.
     */
    @Override
    public boolean youTimedOut() {
        // Relies on isMyTurn still holding the turn as it was when time ran out.
        return serverState == SERVER_STATE_TIMED_OUT && isMyTurn;
    }

    @Override
    public boolean opponentTimedOut() {
        return serverState == SERVER_STATE_TIMED_OUT && !isMyTurn;
    }

    @Override
    public boolean gamePrematuerlyEnded() {
        // Declined counts here as premature, although getGameResult gives no special result for
        // it.
        return serverState == SERVER_STATE_GAVE_UP || serverState == SERVER_STATE_TIMED_OUT
                || serverState == SERVER_STATE_DECLINED;
    }

    @Override
    public boolean isActiveGame() {
        return gameState == GameState.MY_TURN || gameState == GameState.OPPONENT_TURN;
    }

    @Override
    public boolean isActiveOrPendingGame() {
        return isActiveGame() || isWaitingForAccept();
    }

    /**
     * My turn with the current round's category still to be chosen.
     */
    @Override
    public boolean shouldChooseCategoryState() {
        // Checks the current round from getCurrentRound, so after every round is finished this
        // looks at the last round.
        return gameState == GameState.MY_TURN && !getCurrentRound().isCategoryChosen();
    }

    /**
     * True while my turn goes on after the questions just answered (the next category is mine to
     * choose, or questions are left), so the game is only saved; false when the round is to be
     * uploaded.
     */
    @Override
    public boolean readyForUpdate() {
        // Trace: MY_TURN, round unfinished, category chosen and my answers in gives false, so the
        // round is uploaded. An unchosen category gives true.
        if (gameState != GameState.MY_TURN) {
            return false;
        }
        QkRound current = getCurrentRound();
        if (current.isRoundFinished()) {
            return false;
        }
        return !current.isCategoryChosen() || !current.userHasAnsweredQuestions();
    }

    @Override
    public boolean isInSyncstate() {
        return needsSyncing;
    }

    @Override
    public boolean shouldAlwaysShowStats() {
        return false;
    }

    @Override
    public boolean shouldShowResult() {
        return gameState == GameState.FINISHED && !haveSeenFinalResult;
    }

    @Override
    public boolean shouldShowFlagOnStats() {
        return false;
    }

    @Override
    public boolean shouldShowGameFinishedDialog() {
        return false;
    }

    @Override
    public int getGameStatusFooterLeftButtonVisibility() {
        return gameState == GameState.FINISHED ? View.GONE : View.VISIBLE;
    }

    @Override
    public int getInGameState() {
        // Unsent answers wait for a sync only once the turn is complete; mid-turn (the next
        // category is mine to choose) the player plays on.
        if (needsSyncing && !readyForUpdate()) {
            // Checked before FINISHED, so a finished game with unsent answers still shows the sync
            // state.
            return R.attr.state_synch;
        }
        if (gameState == GameState.FINISHED) {
            return R.attr.state_rematch;
        }
        // 0 means no state attribute, which covers the opponent's turn and both invitation states.
        return gameState == GameState.MY_TURN ? R.attr.state_play : 0;
    }

    //endregion

    //region texts and views

    @Override
    public String getGiveupDialogTitle(Context context) {
        return context.getString(R.string.qkgame_give_up_dialog_title);
    }

    @Override
    public String getGiveupButtonTitle(Context context) {
        return context.getString(R.string.qkgame_give_up_button);
    }

    @Override
    public String getGiveupText(Context context) {
        // The opponent must be non-null, since its name fills the text.
        return context.getString(R.string.qkgame_give_up_text, opponent.getName());
    }

    @Override
    public String getGameFinishedTitle(Context context) {
        switch (getGameResult()) {
            case WIN:
                return context.getString(R.string.qkgame_finished_win);
            case LOSS:
                return context.getString(R.string.qkgame_finished_loss);
            case DRAW:
                return context.getString(R.string.qkgame_finished_draw);
            case TIMED_OUT:
                return context.getString(youTimedOut() ? R.string.qkgame_you_timed_out : R.string.qkgame_opponent_timed_out);
            default:
                // Reached for GIVE_UP, and youGaveUp picks whose text is shown.
                return context.getString(youGaveUp() ? R.string.qkgame_you_gave_up : R.string.qkgame_opponent_gave_up);
        }
    }

    @Override
    public String getGameFinishedMessage(Context context) {
        // Arguments are passed as my score, the opponent's score, then the opponent's name, and
        // the string resource must use that order.
        return context.getString(R.string.qkgame_finished_message, getMyScore(), getOpponentScore(), opponent.getName());
    }

    @Override
    public View getGameFinishedBody(Context context, boolean leftAlign, boolean fullWidth,
                                    GameFinishedDialog gameFinishedDialog, User currentUser) {
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        // leftAlign chooses start gravity for the layout and the message; otherwise both are
        // centred.
        body.setGravity(leftAlign ? Gravity.START : Gravity.CENTER_HORIZONTAL);

        TextView message = new TextView(context);
        message.setText(getGameFinishedMessage(context));
        message.setGravity(leftAlign ? Gravity.START : Gravity.CENTER);
        body.addView(message, new LinearLayout.LayoutParams(
                fullWidth ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The points line is left out entirely when points is 0.
        if (points != 0) {
            TextView pointsView = new TextView(context);
            pointsView.setText(context.getString(R.string.qkgame_points, points));
            pointsView.setGravity(Gravity.CENTER);
            body.addView(pointsView);
        }
        return body;
    }

    /**
     * Minutes since the last move, in the largest whole unit.
     */
    @Override
    public String getElapsedTimeString(Context context) {
        // Integer division truncates, with 1440 minutes to a day. For example, 150 gives 2 hours
        // and 1500 gives 1 day.
        int minutes = elapsedMinutes;
        if (minutes < 60) {
            return context.getString(R.string.qkgame_elapsed_minutes, minutes);
        } else if (minutes < 60 * 24) {
            return context.getString(R.string.qkgame_elapsed_hours, minutes / 60);
        }
        return context.getString(R.string.qkgame_elapsed_days, minutes / (60 * 24));
    }

    /**
     * True when the newest stored message between the players was sent by this user.
     */
    @Override
    public boolean calculateIsLastMessageMine(Context context, long userId, long opponentId) {
        DatabaseHandler db = new DatabaseHandler(context);
        // The last list element is taken as the newest message, so this depends on getMessages
        // returning them oldest first.
        ArrayList<se.brisatra.quizkampen.act.game.QkMessage> messages = db.getMessages(userId, opponentId);
        return messages != null && !messages.isEmpty()
                && messages.get(messages.size() - 1).getFromId() == userId;
    }

    @Override
    public void giveUpCallback(final Context context, final User opponent, final GiveUpDialogListener listener) {
        // Asynchronous: state changes and the listener calls happen later on the API callback, not
        // before this method returns.
        QkApiWrapper.getInstance(context).giveUpGame(this)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(context) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        DatabaseHandler db = new DatabaseHandler(context);
                        User user = db.getUser(userId);
                        // An unknown local user and a response that yields no game are both
                        // handled by deleting the stored game.
                        QkGame updated = user == null ? null
                                : QkGaeJsonHelper.gameFromUpdateGameRequest(context, responseBody, db, user);
                        if (updated == null) {
                            db.removeGame(QkGame.this);
                            listener.removedGameFromDb();
                        } else {
                            // The state is set to gave-up and youGaveUp to true before the
                            // listener runs, so it sees the finished game. The done text names the
                            // opponent passed in, not the field.
                            setGameStateFromServerFormat(SERVER_STATE_GAVE_UP);
                            youGaveUp = true;
                            listener.userGaveUp(context.getString(R.string.qkgame_you_gave_up),
                                    context.getString(R.string.qkgame_give_up_done, opponent.getName()));
                        }
                    }
                });
    }

    @Override
    public void saveGame(Context context, User currentUser) {
        // currentUser is not used, which is why callers may pass null.
        DatabaseHandler db = new DatabaseHandler(context);
        db.saveGame(this);
    }

    /**
     * Leaving during a question counts it as timed out; the game is saved so it stays that way.
     */
    @Override
    public void onBackPressed(AnswerQuestionView aq) {
        // Only acts when a question is on screen and unanswered, so a second back press after the
        // time-out does nothing more.
        if (aq != null && aq.getCurrentQuestion() != null && !aq.getCurrentQuestion().getMyAnswer().isAnswered()) {
            aq.setCurrentQuestionAsTimedOut();
            saveGame(aq.getContext(), null);
        }
    }

    @Override
    public void renderGameTableCell(GameTableAdapter.ViewHolder holder, GameTableCell cell, User currentUser) {
        // INVITE and any other cell type fall to the default branch, where nothing is rendered.
        switch (cell.getGameTableCellType()) {
            case MY_TURN:
                holder.renderYourTurn(cell, currentUser);
                break;
            case OPPONENT_TURN:
                holder.renderOpponentPlaying(cell);
                break;
            case FINISHED:
                holder.renderFinished(cell);
                break;
            case WAITING_ACCEPT:
                holder.renderWaiting(cell);
                break;
            default:
                break;
        }
    }

    //endregion
}
