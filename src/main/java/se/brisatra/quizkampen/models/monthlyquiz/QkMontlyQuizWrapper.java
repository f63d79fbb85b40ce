package se.brisatra.quizkampen.models.monthlyquiz;

import com.google.gson.annotations.SerializedName;

import se.brisatra.quizkampen.models.GsonModel;

/**
 * The server's answer carrying one monthly quiz: {"quiz": {...}}.
 */
public class QkMontlyQuizWrapper extends GsonModel {

    @SerializedName("quiz")
    private QkMonthlyQuiz quiz;

    public QkMonthlyQuiz getQuiz() {
        return quiz;
    }
}
