package se.brisatra.quizkampen.models.monthlyquiz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * The player's answers to a monthly quiz ("your_answers"), whether the player gave up, and when
 * the quiz was finished.
 */
public class QkMonthlyQuizAnswers implements Serializable {
    public final static long serialVersionUID = 4L;

    @SerializedName("answers")
    private ArrayList<QkMonthlyQuizAnswer> answers;

    @SerializedName("give_up")
    private boolean gaveUp;

    @SerializedName("finish_date")
    private Date finishDate;

    public ArrayList<QkMonthlyQuizAnswer> getAnswers() {
        return answers;
    }

    public void setAnswers(ArrayList<QkMonthlyQuizAnswer> answers) {
        this.answers = answers;
    }

    public boolean didGiveUp() {
        return gaveUp;
    }

    public void giveUp() {
        gaveUp = true;
    }

    public Date getFinishDate() {
        return finishDate;
    }
}
