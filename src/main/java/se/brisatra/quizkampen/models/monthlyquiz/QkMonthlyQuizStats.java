/*
 * Holds the four answer percentages for one monthly-quiz question. Gson fills the fields from the
 * JSON keys in the SerializedName annotations, and each Stats getter returns its field unchanged.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import se.brisatra.quizkampen.modelinterfaces.Stats;

/**
 * How many percent of the players chose each alternative of a monthly-quiz question.
 */
public class QkMonthlyQuizStats implements Stats, Serializable {
    /**
     * Fixed serialization version. Java serialization rejects stored instances whose version
     * differs from this one.
     */
    public final static long serialVersionUID = 8L;

    /**
     * Gson leaves a key missing from the JSON at 0, because the class has only the implicit
     * no-argument constructor.
     */
    @SerializedName("correct_answer_percent")
    int correctAltPercentage;

    @SerializedName("wrong1_answer_percent")
    int firstWrongAltPercentage;

    @SerializedName("wrong2_answer_percent")
    int secondWrongAltPercentage;

    @SerializedName("wrong3_answer_percent")
    int thirdWrongAltPercentage;

    @Override
    public int getCorrectAnswerPercent() {
        return correctAltPercentage;
    }

    @Override
    public int getWrong1AnswerPercent() {
        return firstWrongAltPercentage;
    }

    @Override
    public int getWrong2AnswerPercent() {
        return secondWrongAltPercentage;
    }

    @Override
    public int getWrong3AnswerPercent() {
        return thirdWrongAltPercentage;
    }
}
