/*
 * A monthly-quiz question that is read from SQLite through the annotated fields and from JSON
 * through the Gson names, and served to the game screens through the shared ImageQuestion
 * interface. The owning quiz must be attached with setGame before setMyAnswer or getOpponentAnswer
 * is called, because both read it. Answering adds a point to the quiz when correct and records a
 * timestamped answer at most once per question index. The opponent side is made up from the crowd
 * statistics, and the alternatives are built once and cached with server indices 0 to 3 plus a
 * timeout entry.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.act.game.QkUserAnswerState;
import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.act.game.TimedOutAlternative;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Category;
import se.brisatra.quizkampen.modelinterfaces.ImageQuestion;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.modelinterfaces.Stats;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.QkVote;
import se.brisatra.quizkampen.models.SQLiteModel;

@SQLiteModel.DBTable(dbName = "quizbase", dbTable = "qk_monthlyquizquestions", version = 1)
public class QkMonthlyQuizQuestion extends SQLiteModel implements ImageQuestion {
    @SQLiteModel.DBField(fieldType = SQLiteFieldType.INTEGER) @PrimaryKey
    private long id;

    @SerializedName("question_type")
    @SQLiteModel.DBField(fieldType = SQLiteFieldType.INTEGER)
    private @QkMonthlyQuiz.QuestionType
    int questionType;

    @DBField(fieldType = SQLiteFieldType.INTEGER, name = "game_id")
    private long gameId;

    @SerializedName("category")
    @DBField(fieldType = SQLiteFieldType.BLOB)
    private QkMonthlyQuizCategory category;

    @SerializedName("image")
    @DBField(fieldType = SQLiteFieldType.BLOB)
    QkMonthlyQuizImage image;

    @SerializedName("question")
    @DBField(fieldType = SQLiteFieldType.TEXT)
    private String question;

    @SerializedName("correct")
    @DBField(fieldType = SQLiteFieldType.TEXT)
    private String correctAlt;

    @SerializedName("wrong1")
    @DBField(fieldType = SQLiteFieldType.TEXT)
    private String firstWrongAlt;

    @SerializedName("wrong2")
    @DBField(fieldType = SQLiteFieldType.TEXT)
    private String secondWrongAlt;

    @SerializedName("wrong3")
    @DBField(fieldType = SQLiteFieldType.TEXT)
    private String thirdWrongAlt;

    /**
     * Position of the question within the quiz. It has no DBField annotation and is set through
     * setIndex by code in this package; setMyAnswer uses it to find the answer slot.
     */
    private int index;

    /**
     * Round this question belongs to; getOpponentAnswer compares it with the quiz's current round
     * number.
     */
    private int roundIndex;

    @SerializedName("stats")
    @DBField(fieldType = SQLiteFieldType.BLOB)
    private QkMonthlyQuizStats stats;

    /**
     * Null until setMyAnswer runs; getMyAnswer turns null into a NOT_ANSWERED answer.
     */
    private QkUserAnswer myAnswer;

    /**
     * Built lazily by getAlternatives and reused on every later call.
     */
    private List<Alternative> alternatives;

    private QkMonthlyQuiz game;

    public QkMonthlyQuizQuestion() {

    }

    public QkMonthlyQuizQuestion(Cursor cursor){
        super(cursor);
    }

    void setGame(@NonNull QkMonthlyQuiz game){
        this.game = game;
        // The category must already be set, because it is dereferenced here to share the same
        // quiz.
        this.category.setQuiz(game);
    }

    void setGameId(long gameId){
        this.gameId = gameId;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void setMyAnswer(QkUserAnswer answer, float timeSpent) {
        // A point is added on every call with a correct answer, even when the answer slot below is
        // already filled.
        if(answer.isCorrect()){
            game.setPoints(game.getPoints() + 1);
        }
        myAnswer = answer;
        // An answer is recorded only when the list is too short to reach this index or holds null
        // there. For example, with 3 recorded answers and index 3, 3 <= 3 holds, so a new answer
        // is added.
        if(game.getMonthlyQuizAnswers().size() <= getIndex() || game.getMonthlyQuizAnswers().get(getIndex()) == null) {
            // The pattern gives seconds precision and a numeric zone offset such as +0100.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            game.addMonthlyQuizAnswer(new QkMonthlyQuizAnswer(answer.getAnswer().getServerIndex(), timeSpent, sdf.format(Calendar.getInstance().getTime())));
        }
    }

    @Override
    public void startQuestion() {

    }

    @Override
    public void addMyLifeline(QkLifeline lifeLine) {

    }

    public QkMonthlyQuizImage getImage() {
        return image;
    }

    @Override
    public float getAnswerTime() {
        // Every monthly-quiz question gets the same fixed answer time.
        return 20f;
    }

    @Override
    public boolean isTestQuestion() {
        return false;
    }

    @Override
    public int getMyUsedType() {
        return 0;
    }

    @Override
    public int getOpponentUsedType() {
        // Returns 1 only when an image with a non-empty URL is attached, and 0 otherwise.
        return image != null && !TextUtils.isEmpty(image.getUrl()) ? 1 : 0;
    }

    @Override
    public int getType() {
        return this.questionType;
    }

    @Override
    public void setMyUsedType(int type) {
    }

    void setIndex(int index){
        this.index = index;
    }

    @Override
    public int getIndex() {
        return this.index;
    }

    void setRoundIndex(int roundIndex){
        this.roundIndex = roundIndex;
    }

    public int getRoundIndex() {
        return roundIndex;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public String getQuestion() {
        return this.question;
    }

    @Override
    public String getOpponentAnswerOnServerFormat() {
        return null;
    }

    @Override
    public String getMyTypeOnServerFormat() {
        return null;
    }

    @Override
    public String getOpponentTypeOnServerFormat() {
        return null;
    }

    @Override
    public String getMyAnswerOnServerFormat() {
        return null;
    }

    @Override
    public Integer getMyUsedTypeOnGaeFormat() {
        return null;
    }

    @Override
    public Integer getMyAnswerOnGAEFormat() {
        return null;
    }

    @Override
    public QkVote getVote() {
        return null;
    }

    @Override
    public QkUserAnswer getMyAnswer() {
        if (myAnswer == null) {
            // Never returns null; when there is no answer yet, each call builds a new NOT_ANSWERED
            // object.
            return new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);
        }
        return myAnswer;
    }

    @Override
    public QkUserAnswer getOpponentAnswer() {
        QkUserAnswer answer;
        // The crowd answer is shown once the quiz has reached this question's round. For example,
        // current round 2 with roundIndex 3 gives NOT_ANSWERED, and no alternative is set.
        if(game.justGetCurrentRound().getRoundNbr() >= getRoundIndex()){
            answer = new QkUserAnswer(QkUserAnswerState.ANSWERED);
        }else{
            answer = new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);
        }

        if(answer.isAnswered()) {
            QuestionAlternative qa = null;

            int corr = stats.correctAltPercentage;
            int wrong1 = stats.firstWrongAltPercentage;
            int wrong2 = stats.secondWrongAltPercentage;
            int wrong3 = stats.thirdWrongAltPercentage;

            // The "opponent" answer is the alternative most players picked
            if (corr >= wrong1 && corr >= wrong2 && corr >= wrong3) {
                // Ties go to the earliest branch: correct 30 and wrong1 30 picks the correct
                // alternative. One of the four values is always the largest, so one branch always
                // matches. The percentage travels with the alternative.
                qa = new QuestionAlternative(correctAlt, 0, stats.correctAltPercentage);
            } else if (wrong1 >= corr && wrong1 >= wrong2 && wrong1 >= wrong3) {
                qa = new QuestionAlternative(firstWrongAlt, 1, stats.firstWrongAltPercentage);
            } else if (wrong2 >= corr && wrong2 >= wrong1 && wrong2 >= wrong3) {
                qa = new QuestionAlternative(secondWrongAlt, 2, stats.secondWrongAltPercentage);
            } else if (wrong3 >= corr && wrong3 >= wrong2 && wrong3 >= wrong1) {
                qa = new QuestionAlternative(thirdWrongAlt, 3, stats.thirdWrongAltPercentage);
            }

            answer.setAnswer(qa);
        }

        return answer;
    }

    @Override
    public ArrayList<QkLifeline> getMyLifelines() {
        return new ArrayList<>();
    }

    @Override
    public QkQuestion.AnswerExplanation getExplanation() {
        return new QkQuestion.AnswerExplanation(null, null, null);
    }

    @Override
    public Question getMyUsedQuestion() {
        return this;
    }

    @Override
    public Question getOpponentUsedQuestion() {
        return this;
    }

    @Override
    public Category getCategory() {
        return this.category;
    }

    @Override
    public List<Alternative> getAlternatives() {
        if(alternatives != null){
            return alternatives;
        }
        // List position matches server index for the four real alternatives (correct first), and
        // the timed-out alternative is appended last. Callers get the cached list itself, so any
        // change they make stays for later calls.
        alternatives = new ArrayList<>();
        alternatives.add(new QuestionAlternative(correctAlt, 0));
        alternatives.add(new QuestionAlternative(firstWrongAlt, 1));
        alternatives.add(new QuestionAlternative(secondWrongAlt, 2));
        alternatives.add(new QuestionAlternative(thirdWrongAlt, 3));
        alternatives.add(new TimedOutAlternative());
        return alternatives;
    }

    @Override
    public Alternative getAlternativ(int i) {
        Alternative alt = null;
        for(Alternative a : getAlternatives()){
            if(a.getServerIndex() == i){
                alt = a;
                break;
            }
        }
        return alt;
    }

    @Override
    public String getCorrectAlternative() {
        return this.correctAlt;
    }

    @Override
    public Stats getStats() {
        return this.stats;
    }

    @Override
    public String getUrl() {
        // Falls back to an empty string when no image is attached.
        return image != null ? image.getUrl() : "";
    }

    @Override
    public String getCopyright() {
        // This and the image flag getters below read image directly, so they need an image to be
        // attached.
        return image.getCopyright();
    }

    @Override
    public Question getBackupQuestion() {
        return null;
    }

    @Override
    public boolean isLogoImage() {
        return image.isLogotype();
    }

    @Override
    public boolean isCenterImage() {
        return image.isCenter();
    }

    @Override
    public boolean isProfileImage() {
        return image.isProfilePic();
    }
}
