package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import java.util.Locale;

import se.brisatra.quizkampen.base.R;

/**
 * The app's language: the locale chosen in multi-language builds, and the language version a
 * package is built for.
 */
public class QkLanguageHelper {

    /**
     * Applies the stored language in a multi-language build; other builds keep the device locale.
     */
    public static void handleLocale(@NonNull Activity activity) {
        if (isUsingMultiLanguage(activity)) {
            loadLocale(activity);
        }
    }

    /**
     * Applies the stored language, if one was chosen.
     */
    public static void loadLocale(@NonNull Activity activity) {
        QkLanguage language = QkSettingsHelper.getSelectedLanguageNullIfNone(activity);
        if (language != null) {
            setLocale(activity, language.getLangCode(), language.getCountryCode());
        }
    }

    @SuppressWarnings("deprecation")
    public static void setLocale(@NonNull Activity activity, String lang, String country) {
        Locale locale = new Locale(lang, country == null ? "" : country);
        Locale.setDefault(locale);
        update(activity.getResources(), locale);
        update(activity.getApplicationContext().getResources(), locale);
    }

    @SuppressWarnings("deprecation")
    private static void update(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * A build that offers more than one language lets the player choose among them.
     */
    public static boolean isUsingMultiLanguage(@NonNull Context context) {
        return context.getResources().getStringArray(R.array.qk_supported_languages).length > 1;
    }

    /**
     * The language bundle in use: the chosen language, or the one that suits the device.
     */
    @NonNull
    public static QkLanguage getLanguageBundle(@NonNull Context context) {
        return QkSettingsHelper.getSelectedLanguage(context);
    }

    /**
     * The package name of the premium app that goes with this one.
     */
    public static String getPremiumAppName(@NonNull Context context) {
        String base = context.getPackageName().replace(".premium", "").replace(".lite", "");
        return base + ".premium";
    }

    private static String language(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static boolean isArabicVersion(@NonNull Context context) {
        return "ar".equals(language(context));
    }

    public static boolean isGermanVersion(@NonNull Context context) {
        return "de".equals(language(context));
    }

    public static boolean isIndianVersion(@NonNull Context context) {
        String l = language(context);
        return "hi".equals(l) || "IN".equals(context.getResources().getConfiguration().locale.getCountry());
    }

    /**
     * Chinese, Japanese, Korean and Thai.
     */
    public static boolean isAsianVersion(@NonNull Context context) {
        String l = language(context);
        return "zh".equals(l) || "ja".equals(l) || "ko".equals(l) || "th".equals(l);
    }
}
