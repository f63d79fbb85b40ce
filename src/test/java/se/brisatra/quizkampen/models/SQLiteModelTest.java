/*
 * Builds a monthly quiz from JSON with GsonModel, saves it, marks it cleared and saves again, then
 * checks that one row comes back with each field read, including the nested answers and date
 * range. getSingleWithoutQuestions looks a quiz up by its string id and returns null for an id
 * that is not stored.
 */
package se.brisatra.quizkampen.models;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * SQLiteModel stores a Gson-read monthly quiz (TEXT, INTEGER and Serializable BLOB columns) and
 * getAll/getSingle read it back; saving again updates the same row.
 */
@RunWith(RobolectricTestRunner.class)
public class SQLiteModelTest {

    @Test
    public void saveAndGetAllRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        QkMonthlyQuiz quiz = GsonModel.deserialize("{\"quiz_id\":\"7\",\"name\":\"May quiz\",\"n_players\":10,"
                + "\"pub_daterange\":{\"lower\":\"2024-01-01T00:00:00\",\"upper\":\"2030-01-01T12:00:00\"},"
                + "\"your_answers\":{\"answers\":[{\"index\":9,\"elapsed_time\":3.5,\"date\":\"d\"}],\"give_up\":false}}",
                QkMonthlyQuiz.class);

        // The two saves pass different flags, but the second must still update the first row,
        // because getAll below expects one quiz that has the cleared flag.
        quiz.save(context, false);
        quiz.clear();
        quiz.save(context, true);

        List<QkMonthlyQuiz> all = SQLiteModel.getAll(context, QkMonthlyQuiz.class);
        assertEquals(1, all.size());
        QkMonthlyQuiz stored = all.get(0);
        assertEquals(7, stored.getId());
        assertEquals("May quiz", stored.getName());
        assertEquals(10, stored.getNumberOfPlayers());
        assertTrue(stored.isCleared());
        assertEquals(quiz.getPublishedDaterange().getUpper(), stored.getPublishedDaterange().getUpper());
        assertEquals(9, stored.getAnswers().getAnswers().get(0).getIndex());
        // Compared with zero delta: 3.5 is exact in binary floating point, so a lossless round
        // trip returns it unchanged.
        assertEquals(3.5f, stored.getAnswers().getAnswers().get(0).getElapsedTime(), 0f);

        assertEquals("May quiz", QkMonthlyQuiz.getSingleWithoutQuestions(context, "7").getName());
        assertNull(QkMonthlyQuiz.getSingleWithoutQuestions(context, "8"));
    }
}
