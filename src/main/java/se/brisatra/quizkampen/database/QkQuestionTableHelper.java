/*
 * Saves and loads a game's questions as rows of qk_questions, mapping each QkQuestion or
 * QkImageQuestion to one row and back. getContentValuesUpdate flattens a question into columns,
 * with alternatives, explanation links and vote stored as JSON text, and getRowObject rebuilds the
 * object from a cursor row. saveQuestions replaces a game's rows inside one transaction.
 * getQuestions reads them back and puts each image question in its text question's slot. The game
 * id is never part of the flattened values, so callers that write rows add it themselves, as
 * saveQuestions does.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Category;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.QkVote;

/**
 * Stores the questions of games in qk_questions. A game's text questions sit at their index in
 * the flat list (round * 9 + alternative * 3 + question); an image question is stored beside the
 * text question of the same index, which becomes its backup when read.
 */
public class QkQuestionTableHelper extends AbstractTableHelper<QkQuestion> {

    private static final String TABLE_QUESTIONS = "qk_questions";
    private static final String KEY_GAME_ID = "game_id";
    private static final String KEY_INDEX = "idx";
    private static final String KEY_IS_IMAGE = "is_image";
    private static final String KEY_QUESTION_ID = "q_id";
    private static final String KEY_QUESTION = "question";
    private static final String KEY_ALTERNATIVES = "alternatives";
    private static final String KEY_CAT_NAME = "cat_name";
    private static final String KEY_CAT_ID = "cat_id";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_STATS = "stats";
    private static final String KEY_ANSWER_TIME = "answer_time";
    private static final String KEY_CUSTOM_CAT_ID = "custom_cat_id";
    private static final String KEY_CUSTOM_CAT_NAME = "custom_cat_name";
    private static final String KEY_CUSTOM_CAT_COLOR = "custom_cat_color";
    private static final String KEY_EXPLANATION_TEXT = "explanation_text";
    private static final String KEY_EXPLANATION_IMAGES = "explanation_images";
    private static final String KEY_EXPLANATION_VIDEOS = "explanation_videos";
    private static final String KEY_VOTE = "vote";
    private static final String KEY_IMAGE_URL = "image_url";
    private static final String KEY_IMAGE_COPYRIGHT = "image_copyright";
    private static final String KEY_IMAGE_CENTER = "image_center";
    private static final String KEY_IMAGE_PROFILE = "image_profile";
    private static final String KEY_IMAGE_LOGO = "image_logo";

    /**
     * Handed to every QkQuestion and QkImageQuestion built in getRowObject.
     */
    private final Context context;

    public QkQuestionTableHelper(Context context) {
        super(TABLE_QUESTIONS);
        this.context = context;
    }

    @Override
    protected String getCreateTableString() {
        // The UNIQUE key with ON CONFLICT REPLACE allows one text row and one image row per game
        // and index; inserting a second row with the same triple overwrites the first instead of
        // failing.
        return "CREATE TABLE " + getTableName() + "("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_GAME_ID + " INTEGER," + KEY_INDEX + " INTEGER," + KEY_IS_IMAGE + " INTEGER,"
                + KEY_QUESTION_ID + " INTEGER," + KEY_QUESTION + " TEXT," + KEY_ALTERNATIVES + " TEXT,"
                + KEY_CAT_NAME + " TEXT," + KEY_CAT_ID + " INTEGER," + KEY_TIMESTAMP + " TEXT,"
                + KEY_STATS + " TEXT," + KEY_ANSWER_TIME + " REAL,"
                + KEY_CUSTOM_CAT_ID + " INTEGER," + KEY_CUSTOM_CAT_NAME + " TEXT," + KEY_CUSTOM_CAT_COLOR + " TEXT,"
                + KEY_EXPLANATION_TEXT + " TEXT," + KEY_EXPLANATION_IMAGES + " TEXT," + KEY_EXPLANATION_VIDEOS + " TEXT,"
                + KEY_VOTE + " TEXT," + KEY_IMAGE_URL + " TEXT," + KEY_IMAGE_COPYRIGHT + " TEXT,"
                + KEY_IMAGE_CENTER + " INTEGER," + KEY_IMAGE_PROFILE + " INTEGER," + KEY_IMAGE_LOGO + " INTEGER,"
                + "UNIQUE(" + KEY_GAME_ID + "," + KEY_INDEX + "," + KEY_IS_IMAGE + ") ON CONFLICT REPLACE)";
    }

    @Override
    protected ContentValues getContentValuesUpdate(QkQuestion q) {
        // The game id is left out here; saveQuestions puts it in before each insert.
        ContentValues v = new ContentValues();
        v.put(KEY_INDEX, q.getIndex());
        v.put(KEY_IS_IMAGE, q instanceof QkImageQuestion ? 1 : 0);
        v.put(KEY_QUESTION_ID, q.getId());
        v.put(KEY_QUESTION, q.getQuestion());
        // Always writes four entries, for alternatives 0 to 3, and a missing alternative becomes
        // an empty string, so positions stay fixed when read back.
        JSONArray alternatives = new JSONArray();
        for (int i = 0; i <= 3; i++) {
            Alternative a = q.getAlternativ(i);
            alternatives.put(a != null ? a.getAlternative() : "");
        }
        v.put(KEY_ALTERNATIVES, alternatives.toString());
        v.put(KEY_CAT_NAME, q.getCategoryName());
        v.put(KEY_CAT_ID, q.getCategoryId());
        v.put(KEY_TIMESTAMP, q.getTimestamp());
        v.put(KEY_STATS, q.getStatsJson());
        v.put(KEY_ANSWER_TIME, q.getAnswerTimeOrNull());
        Category category = q.getCategory();
        // Custom category columns are written only for a QkCategory; otherwise they stay NULL, and
        // getRowObject then builds no custom category.
        if (q.hasCustomCategory() && category instanceof QkCategory) {
            QkCategory custom = (QkCategory) category;
            v.put(KEY_CUSTOM_CAT_ID, custom.getId());
            v.put(KEY_CUSTOM_CAT_NAME, custom.getName(null));
            v.put(KEY_CUSTOM_CAT_COLOR, custom.getColorAsString());
        }
        QkQuestion.AnswerExplanation explanation = q.getExplanation();
        // Text, images and videos are written together or not at all, so on reading a non-NULL
        // images column stands for the whole explanation.
        if (explanation != null) {
            v.put(KEY_EXPLANATION_TEXT, explanation.getText());
            v.put(KEY_EXPLANATION_IMAGES, new JSONArray(java.util.Arrays.asList(explanation.getImageLinks())).toString());
            v.put(KEY_EXPLANATION_VIDEOS, new JSONArray(java.util.Arrays.asList(explanation.getYoutubeIds())).toString());
        }
        if (q.getVote() != null) {
            v.put(KEY_VOTE, new Gson().toJson(q.getVote()));
        }
        if (q instanceof QkImageQuestion) {
            QkImageQuestion iq = (QkImageQuestion) q;
            v.put(KEY_IMAGE_URL, iq.getUrl());
            v.put(KEY_IMAGE_COPYRIGHT, iq.getCopyright());
            v.put(KEY_IMAGE_CENTER, iq.isCenterImage());
            v.put(KEY_IMAGE_PROFILE, iq.isProfileImage());
            v.put(KEY_IMAGE_LOGO, iq.isLogoImage());
        }
        return v;
    }

    @Override
    protected ContentValues getContentValuesInsert(QkQuestion q) {
        return getContentValuesUpdate(q);
    }

    @Override
    protected QkQuestion getRowObject(Cursor c) {
        // If the alternatives column is NULL or not a JSON array, the exception is swallowed and
        // the question gets an empty alternatives list. Each alternative's index is its position
        // in the stored array.
        ArrayList<Alternative> alternatives = new ArrayList<>();
        try {
            JSONArray texts = new JSONArray(c.getString(c.getColumnIndex(KEY_ALTERNATIVES)));
            for (int i = 0; i < texts.length(); i++) {
                alternatives.add(new QuestionAlternative(texts.optString(i), i));
            }
        } catch (JSONException | NullPointerException ignore) {
        }

        QkCategory custom = null;
        int customIdIndex = c.getColumnIndex(KEY_CUSTOM_CAT_ID);
        // Only the id column decides whether a custom category exists; a missing name becomes ""
        // and a missing colour becomes "#000000".
        if (!c.isNull(customIdIndex)) {
            String color = c.getString(c.getColumnIndex(KEY_CUSTOM_CAT_COLOR));
            String name = c.getString(c.getColumnIndex(KEY_CUSTOM_CAT_NAME));
            custom = new QkCategory(c.getLong(customIdIndex), name != null ? name : "", color != null ? color : "#000000");
        }

        QkQuestion.AnswerExplanation explanation = null;
        int explanationTextIndex = c.getColumnIndex(KEY_EXPLANATION_IMAGES);
        // Only the images column is checked, because getContentValuesUpdate writes images, text
        // and videos together. A stored value that is not a JSON array gives a null array, through
        // stringArray.
        if (!c.isNull(explanationTextIndex)) {
            explanation = new QkQuestion.AnswerExplanation(c.getString(c.getColumnIndex(KEY_EXPLANATION_TEXT)),
                    stringArray(c.getString(explanationTextIndex)),
                    stringArray(c.getString(c.getColumnIndex(KEY_EXPLANATION_VIDEOS))));
        }

        String voteJson = c.getString(c.getColumnIndex(KEY_VOTE));
        QkVote vote = voteJson == null ? null : new Gson().fromJson(voteJson, QkVote.class);

        int answerTimeIndex = c.getColumnIndex(KEY_ANSWER_TIME);
        // A NULL answer time stays null instead of becoming 0, matching getAnswerTimeOrNull on
        // write.
        Float answerTime = c.isNull(answerTimeIndex) ? null : c.getFloat(answerTimeIndex);

        String question = c.getString(c.getColumnIndex(KEY_QUESTION));
        String catName = c.getString(c.getColumnIndex(KEY_CAT_NAME));
        int catId = c.getInt(c.getColumnIndex(KEY_CAT_ID));
        long qId = c.getLong(c.getColumnIndex(KEY_QUESTION_ID));
        String timestamp = c.getString(c.getColumnIndex(KEY_TIMESTAMP));
        int index = c.getInt(c.getColumnIndex(KEY_INDEX));
        String stats = c.getString(c.getColumnIndex(KEY_STATS));

        // Image flags are read back as true only when the column holds exactly 1.
        if (c.getInt(c.getColumnIndex(KEY_IS_IMAGE)) == 1) {
            return new QkImageQuestion(context, question, alternatives, catName, catId, qId, timestamp, index,
                    c.getString(c.getColumnIndex(KEY_IMAGE_URL)), c.getString(c.getColumnIndex(KEY_IMAGE_COPYRIGHT)),
                    null, c.getInt(c.getColumnIndex(KEY_IMAGE_PROFILE)) == 1,
                    c.getInt(c.getColumnIndex(KEY_IMAGE_LOGO)) == 1, c.getInt(c.getColumnIndex(KEY_IMAGE_CENTER)) == 1,
                    stats, answerTime, custom, explanation, vote);
        }
        return new QkQuestion(context, question, alternatives, catName, catId, qId, timestamp, index, stats,
                answerTime, custom, explanation, vote);
    }

    /**
     * Turns a JSON array text into strings, using optString for each element; returns null for
     * null input or text that is not a JSON array.
     */
    private static String[] stringArray(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.optString(i);
            }
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Replaces the stored questions of the game with these.
     */
    public void saveQuestions(SQLiteOpenHelper helper, List<QkQuestion> questions, long gameId) {
        // The write handle is returned paired with a key, and closeDatabase needs that key to
        // close it.
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", helper);
        SQLiteDatabase db = pair.second;
        try {
            db.beginTransaction();
            // Deletion and inserts share one transaction. If an insert throws, endTransaction runs
            // without setTransactionSuccessful, so the old rows come back and the game is never
            // left half saved.
            db.delete(getTableName(), KEY_GAME_ID + "=?", new String[]{String.valueOf(gameId)});
            // Two questions with the same index and type collide on the UNIQUE key, and the later
            // one replaces the earlier one.
            for (QkQuestion q : questions) {
                ContentValues v = getContentValuesInsert(q);
                v.put(KEY_GAME_ID, gameId);
                db.insert(getTableName(), null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            DatabaseHandler.closeDatabase(pair.first);
        }
    }

    /**
     * The game's questions in flat order, each image question in its slot with the text question
     * of that slot as its backup. Empty when none are stored.
     */
    public List<QkQuestion> getQuestions(SQLiteOpenHelper helper, long gameId) {
        // Sorting by is_image and then idx puts every text row before any image row, in index
        // order, so the list of text questions is complete before the first image row is handled.
        ArrayList<QkQuestion> rows = getRowsWithQuery(helper, KEY_GAME_ID + "=?",
                new String[]{String.valueOf(gameId)}, KEY_IS_IMAGE + "," + KEY_INDEX);
        List<QkQuestion> questions = new ArrayList<>();
        for (QkQuestion q : rows) {
            if (q instanceof QkImageQuestion) {
                int index = q.getIndex();
                // An image row takes the list position equal to its idx, and the text question it
                // replaces becomes its backup. For example, text rows 0, 1 and 2 plus an image row
                // at 1 give [t0, image1 (backup t1), t2]. An image row whose idx is beyond the
                // list is dropped.
                if (index >= 0 && index < questions.size()) {
                    ((QkImageQuestion) q).setBackupQuestion(questions.get(index));
                    questions.set(index, q);
                }
            } else {
                questions.add(q);
            }
        }
        return questions;
    }

    /**
     * Any stored copy of the question; type 1 asks for the image version.
     */
    public QkQuestion getQuestion(SQLiteOpenHelper helper, long questionId, int type) {
        // Any type other than 1 selects the text row. The query is not limited to one game, so it
        // returns whichever matching row getFirstRowWithQuery yields first.
        return getFirstRowWithQuery(helper, KEY_QUESTION_ID + "=? AND " + KEY_IS_IMAGE + "=?",
                new String[]{String.valueOf(questionId), type == 1 ? "1" : "0"});
    }

    /**
     * gameIds is a comma-separated list of game ids; each is passed as a parameter.
     */
    public void deleteQuestionsWithGameIds(SQLiteOpenHelper helper, String gameIds) {
        // A null or blank string returns before the database is opened.
        if (gameIds == null || gameIds.trim().isEmpty()) {
            return;
        }
        // Example: "4, 7,9" gives ids ["4","7","9"] and placeholders "?,?,?". Trailing empty
        // pieces are dropped by split, so "4,7," gives two ids.
        String[] ids = gameIds.split(",");
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ids[i].trim();
            placeholders.append(i == 0 ? "?" : ",?");
        }
        Pair<String, SQLiteDatabase> pair = DatabaseHandler.getDatabase("WRITE", helper);
        try {
            pair.second.delete(getTableName(), KEY_GAME_ID + " IN (" + placeholders + ")", ids);
        } finally {
            DatabaseHandler.closeDatabase(pair.first);
        }
    }
}
