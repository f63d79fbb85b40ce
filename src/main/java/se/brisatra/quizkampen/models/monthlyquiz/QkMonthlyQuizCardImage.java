/*
 * Holds the card-back image URLs of a monthly quiz for four screen-density buckets, filled by Gson
 * from the @SerializedName keys; a key missing from the JSON leaves its getter returning null. It
 * is Serializable with a fixed serialVersionUID.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The card back of a monthly quiz, one URL per screen density.
 */
public class QkMonthlyQuizCardImage implements Serializable {
    public final static long serialVersionUID = 5L;

    @SerializedName("url_ldpi")
    private String urlLdpi;

    @SerializedName("url_mdpi")
    private String urlMdpi;

    @SerializedName("url_hdpi")
    private String urlHdpi;

    @SerializedName("url_xhdpi")
    private String urlXhdpi;

    public String getUrlLdpi() {
        return urlLdpi;
    }

    public String getUrlMdpi() {
        return urlMdpi;
    }

    public String getUrlHdpi() {
        return urlHdpi;
    }

    public String getUrlXhdpi() {
        return urlXhdpi;
    }
}
