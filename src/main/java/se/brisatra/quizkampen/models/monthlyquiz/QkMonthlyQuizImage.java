package se.brisatra.quizkampen.models.monthlyquiz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QkMonthlyQuizImage implements Serializable {
    public final static long serialVersionUID = 6L;

    private static final String BASE_URL = "";

    @SerializedName("logotype")
    private boolean logotype;

    @SerializedName("tempdeleted")
    private boolean tempDeleted;

    @SerializedName("center")
    private boolean center;

    @SerializedName("profilepic")
    private boolean profilePic;

    @SerializedName("copyright")
    private String copyright;

    @SerializedName("url_ldpi")
    private String urlLdpi;

    @SerializedName("url_mdpi")
    private String urlMdpi;

    @SerializedName("url_hdpi")
    private String urlHdpi;

    @SerializedName("url_xhdpi")
    private String urlXhdpi;

    public boolean isLogotype() {
        return logotype;
    }

    public boolean isTempDeleted() {
        return tempDeleted;
    }

    public boolean isCenter() {
        return center;
    }

    public String getCopyright() {
        return copyright;
    }

    public boolean isProfilePic() {
        return profilePic;
    }

    /**
     * Returns the same value as getUrlHdpi, so callers without a density choice get the hdpi
     * image.
     */
    public String getUrl() {
        return BASE_URL + urlHdpi;
    }

    public String getUrlLdpi() {
        // A missing JSON field stays null, and the string concatenation then produces the text
        // "null" with BASE_URL in front, not a null return.
        return BASE_URL + urlLdpi;
    }

    public String getUrlMdpi() {
        return BASE_URL + urlMdpi;
    }

    public String getUrlHdpi() {
        return BASE_URL + urlHdpi;
    }

    public String getUrlXhdpi() {
        return BASE_URL + urlXhdpi;
    }
}
