package se.brisatra.quizkampen.models.monthlyquiz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One answer in a monthly quiz, as sent to the server in "answer_dicts": the alternative's server
 * index (9 = timed out), the seconds taken and when it was given.
 */
public class QkMonthlyQuizAnswer implements Serializable {
    public final static long serialVersionUID = 3L;

    @SerializedName("index")
    private int index;

    @SerializedName("elapsed_time")
    private float elapsedTime;

    @SerializedName("date")
    private String answerDate;

    public QkMonthlyQuizAnswer(int index, float elapsedTime, String answerDate) {
        this.index = index;
        this.elapsedTime = elapsedTime;
        this.answerDate = answerDate;
    }

    public int getIndex() {
        return index;
    }

    public float getElapsedTime() {
        return elapsedTime;
    }

    public String getAnswerDate() {
        return answerDate;
    }
}
