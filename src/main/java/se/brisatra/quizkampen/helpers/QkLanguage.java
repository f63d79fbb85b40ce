package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.base.R;

/**
 * A language the app can run in ("language bundle"): language and country code, and the licence
 * keys of the premium and lite app. Stored as "lang_COUNTRY", e.g. "nl_NL".
 */
public class QkLanguage {

    private static final String SEPARATOR = "_";

    private final String langCode;
    private final String countryCode;
    private final String pPubKey;
    private final String lPubKey;

    public QkLanguage(@NonNull Context context, @NonNull String langCode, @NonNull String countryCode) {
        this.langCode = langCode;
        this.countryCode = countryCode;
        this.pPubKey = context.getString(R.string.android_hp_id);
        this.lPubKey = context.getString(R.string.android_lp_id);
    }

    public String getLangCode() {
        return langCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /** Licence key of the premium app. */
    public String getPPubKey() {
        return pPubKey;
    }

    /** Licence key of the lite app. */
    public String getLPubKey() {
        return lPubKey;
    }

    public static String serialize(@NonNull QkLanguage language) {
        return language.langCode + SEPARATOR + language.countryCode;
    }

    /**
     * The stored language, or null when nothing (or nothing readable) is stored.
     */
    @Nullable
    public static QkLanguage deserializeNullIfNull(@NonNull Context context, @Nullable String serialized) {
        if (TextUtils.isEmpty(serialized)) return null;
        String[] parts = serialized.split(SEPARATOR, -1);
        if (parts.length != 2 || parts[0].isEmpty()) return null;
        return new QkLanguage(context, parts[0], parts[1]);
    }

    /**
     * The stored language; when none is stored, the supported language that matches the device
     * locale (language and country first, then language alone), else the first supported one.
     */
    @NonNull
    public static QkLanguage deserialize(@NonNull Context context, @Nullable String serialized) {
        QkLanguage language = deserializeNullIfNull(context, serialized);
        if (language != null) return language;

        List<QkLanguage> supported = getSupportedLanguages(context);
        Locale locale = Locale.getDefault();
        for (QkLanguage l : supported) {
            if (l.langCode.equalsIgnoreCase(locale.getLanguage()) && l.countryCode.equalsIgnoreCase(locale.getCountry())) {
                return l;
            }
        }
        for (QkLanguage l : supported) {
            if (l.langCode.equalsIgnoreCase(locale.getLanguage())) {
                return l;
            }
        }
        return supported.get(0);
    }

    /**
     * The languages this build offers, in the order of R.array.qk_supported_languages.
     */
    @NonNull
    public static List<QkLanguage> getSupportedLanguages(@NonNull Context context) {
        List<QkLanguage> list = new ArrayList<>();
        for (String s : context.getResources().getStringArray(R.array.qk_supported_languages)) {
            QkLanguage l = deserializeNullIfNull(context, s);
            if (l != null) list.add(l);
        }
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof QkLanguage)) return false;
        QkLanguage other = (QkLanguage) o;
        return langCode.equals(other.langCode) && countryCode.equals(other.countryCode);
    }

    @Override
    public int hashCode() {
        return serialize(this).hashCode();
    }
}
