package se.brisatra.quizkampen.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.act.game.QkUserAnswerState;
import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.act.game.TimedOutAlternative;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.QkDatabaseCompatible;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Category;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.modelinterfaces.Stats;

/**
 * A text question of a game, with both players' answers and used question types. index is the
 * question's place in the game's flat list (round * 9 + category alternative * 3 + question).
 * The answer digits on the server are the alternatives' server indices, 9 for a time-out.
 */
public class QkQuestion implements Question, QkDatabaseCompatible {

    /**
     * Seconds to answer when the server gives no answer time.
     */
    private static final float DEFAULT_ANSWER_TIME = 20f;

    /**
     * The type a player used for a question: 0 text, 1 image; 9 = not known yet.
     */
    protected int myUsedType = 9;
    protected int opponentUsedType = 9;

    private long id;
    private String question;
    private ArrayList<Alternative> alternatives = new ArrayList<>();
    private String categoryName;
    private int categoryId;
    private QkCategory category;
    private boolean hasCustomCategory;
    private String timestamp;
    private int index;
    private String statsJson;
    private QkStats stats;
    private Float answerTime;
    private AnswerExplanation explanation;
    private QkVote vote;

    private QkUserAnswer myAnswer;
    private QkUserAnswer opponentAnswer;
    private float myTimeSpent;
    private ArrayList<QkLifeline> myLifelines = new ArrayList<>();

    /**
     * An empty question: the slot of a game whose questions are not loaded.
     */
    public QkQuestion() {
        this.explanation = new AnswerExplanation(null, null, null);
    }

    public QkQuestion(@NonNull Context context, String question, ArrayList<Alternative> alternatives,
                      String categoryName, int categoryId, long questionId, String timestamp, int index,
                      String stats, Float answerTime, @Nullable QkCategory customCategory,
                      @Nullable AnswerExplanation answerExplanation, @Nullable QkVote vote) {
        this.question = question;
        if (alternatives != null) {
            this.alternatives = alternatives;
        }
        this.categoryName = categoryName;
        this.categoryId = categoryId;
        this.id = questionId;
        this.timestamp = timestamp;
        this.index = index;
        this.statsJson = stats;
        this.stats = QkGaeJsonHelper.questionStatsFromJSON(stats);
        this.answerTime = answerTime;
        // The status rows and score dots read the explanation unchecked: none is an empty one.
        this.explanation = answerExplanation != null ? answerExplanation : new AnswerExplanation(null, null, null);
        this.vote = vote;

        if (customCategory != null) {
            category = customCategory;
            hasCustomCategory = true;
        } else {
            category = categoryFromId(context, categoryId);
            if (!TextUtils.isEmpty(categoryName)) {
                category.setName(categoryName);
            }
        }
    }

    /**
     * The predefined category with this id; an unknown id gets a grey category of that id.
     */
    public static QkCategory categoryFromId(Context context, int categoryId) {
        QkCategory category = QkCategory.fromPredefinedWithId(context, categoryId);
        if (category == null) {
            category = new QkCategory(categoryId, "", "#808080");
        }
        return category;
    }

    //region stored data

    public String getCategoryName() {
        return categoryName;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getStatsJson() {
        return statsJson;
    }

    public Float getAnswerTimeOrNull() {
        return answerTime;
    }

    /**
     * True when the category came with the question instead of from the predefined list.
     */
    public boolean hasCustomCategory() {
        return hasCustomCategory;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setCategory(QkCategory category) {
        this.category = category;
    }

    //endregion

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getStringId() {
        return String.valueOf(id);
    }

    @Override
    public boolean isTestQuestion() {
        return false;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public Category getCategory() {
        return category;
    }

    @Override
    public String getQuestion() {
        return question;
    }

    @Override
    public int getType() {
        return 0;
    }

    /**
     * The alternative with this server index (0 correct, 1-3 wrong, 9 timed out); null if none.
     */
    @Override
    public Alternative getAlternativ(int pos) {
        if (pos == TimedOutAlternative.SERVER_INDEX) {
            return new TimedOutAlternative();
        }
        for (Alternative a : alternatives) {
            if (a.getServerIndex() == pos) {
                return a;
            }
        }
        return null;
    }

    @Override
    public List<Alternative> getAlternatives() {
        return alternatives;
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
    public int getMyUsedType() {
        return myUsedType;
    }

    @Override
    public void setMyUsedType(int type) {
        myUsedType = type;
    }

    @Override
    public int getOpponentUsedType() {
        return opponentUsedType;
    }

    public void setOpponentUsedType(int type) {
        opponentUsedType = type;
    }

    @Override
    public String getCorrectAlternative() {
        Alternative correct = getAlternativ(0);
        return correct != null ? correct.getAlternative() : null;
    }

    /**
     * Shown means played: until an answer is given the question counts as timed out, so leaving
     * the game mid-question cannot be used to skip it.
     */
    @Override
    public void startQuestion() {
        if (!getMyAnswer().isAnswered()) {
            myAnswer = new QkUserAnswer(QkUserAnswerState.TIMED_OUT);
            if (myUsedType == 9) {
                myUsedType = getType();
            }
        }
    }

    @Override
    public String getMyTypeOnServerFormat() {
        Integer type = getMyUsedTypeOnGaeFormat();
        return type == null ? "" : String.valueOf(type);
    }

    /**
     * The used type once I answered: the set type, or this question's own type if none was set.
     */
    @Override
    public Integer getMyUsedTypeOnGaeFormat() {
        if (!getMyAnswer().isAnswered()) {
            return null;
        }
        return myUsedType == 9 ? getType() : myUsedType;
    }

    @Override
    public String getOpponentTypeOnServerFormat() {
        return opponentUsedType == 9 ? "" : String.valueOf(opponentUsedType);
    }

    @Override
    public QkVote getVote() {
        return vote;
    }

    @Override
    public String getMyAnswerOnServerFormat() {
        Integer answer = getMyAnswerOnGAEFormat();
        return answer == null ? "" : String.valueOf(answer);
    }

    @Override
    public Integer getMyAnswerOnGAEFormat() {
        QkUserAnswer answer = getMyAnswer();
        if (!answer.isAnswered() || answer.getAnswer() == null) {
            return null;
        }
        return answer.getAnswer().getServerIndex();
    }

    @Override
    public String getOpponentAnswerOnServerFormat() {
        QkUserAnswer answer = getOpponentAnswer();
        if (!answer.isAnswered() || answer.getAnswer() == null) {
            return "";
        }
        return String.valueOf(answer.getAnswer().getServerIndex());
    }

    @Override
    public QkUserAnswer getMyAnswer() {
        if (myAnswer == null) {
            return new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);
        }
        return myAnswer;
    }

    @Override
    public void setMyAnswer(QkUserAnswer myAnswer, float timeSpentForAnswer) {
        this.myAnswer = myAnswer;
        this.myTimeSpent = timeSpentForAnswer;
        if (myUsedType == 9) {
            myUsedType = getType();
        }
    }

    public float getMyTimeSpent() {
        return myTimeSpent;
    }

    @Override
    public QkUserAnswer getOpponentAnswer() {
        if (opponentAnswer == null) {
            return new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);
        }
        return opponentAnswer;
    }

    public void setOpponentAnswer(QkUserAnswer opponentAnswer) {
        this.opponentAnswer = opponentAnswer;
    }

    /**
     * Server index of my answer; -1 means not answered.
     */
    public void setMyAnswerByIndex(int index) {
        myAnswer = answerFromIndex(index);
    }

    public void setOpponentAnswerByIndex(int index) {
        opponentAnswer = answerFromIndex(index);
    }

    private QkUserAnswer answerFromIndex(int index) {
        if (index < 0) {
            return null;
        }
        if (index == TimedOutAlternative.SERVER_INDEX) {
            return new QkUserAnswer(QkUserAnswerState.TIMED_OUT);
        }
        Alternative alternative = getAlternativ(index);
        if (alternative == null) {
            // Questions not loaded: keep the index so the answer still counts and round-trips.
            alternative = new QuestionAlternative("", index);
        }
        return new QkUserAnswer(alternative);
    }

    @Override
    public Stats getStats() {
        return stats;
    }

    @Override
    public AnswerExplanation getExplanation() {
        return explanation;
    }

    @Override
    public float getAnswerTime() {
        return answerTime != null ? answerTime : DEFAULT_ANSWER_TIME;
    }

    @Override
    public ArrayList<QkLifeline> getMyLifelines() {
        return myLifelines;
    }

    public void setMyLifelines(ArrayList<QkLifeline> lifelines) {
        myLifelines = lifelines != null ? lifelines : new ArrayList<QkLifeline>();
    }

    @Override
    public void addMyLifeline(QkLifeline lifeline) {
        myLifelines.add(lifeline);
    }

    /**
     * Extra text, images and videos shown after a question is answered.
     */
    public static class AnswerExplanation {

        private final String text;
        private final String[] imageLinks;
        private final String[] youtubeIds;

        public AnswerExplanation(String text, String[] imageLinks, String[] youtubeIds) {
            this.text = text;
            this.imageLinks = imageLinks != null ? imageLinks : new String[0];
            this.youtubeIds = youtubeIds != null ? youtubeIds : new String[0];
        }

        public String getText() {
            return text;
        }

        public String[] getImageLinks() {
            return imageLinks;
        }

        public String[] getYoutubeIds() {
            return youtubeIds;
        }

        public boolean hasVideo() {
            return youtubeIds.length > 0;
        }

        public boolean isEmpty() {
            return TextUtils.isEmpty(text) && imageLinks.length == 0 && youtubeIds.length == 0;
        }
    }
}
