package se.brisatra.quizkampen.models.monthlyquiz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * When a monthly quiz is open ("pub_daterange"): from lower to upper.
 */
public class QkMonthlyQuizDateRange implements Serializable {
    public final static long serialVersionUID = 7L;

    @SerializedName("lower")
    private Date lower;

    @SerializedName("upper")
    private Date upper;

    public Date getLower() {
        return lower;
    }

    public Date getUpper() {
        return upper;
    }
}
