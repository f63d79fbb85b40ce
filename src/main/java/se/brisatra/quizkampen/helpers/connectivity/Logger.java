/*
 * Builds a Bundle that describes an error for reporting: the throwable's full stack trace plus
 * user, screen, device, OS, app, time, carrier, network and country details. getBundledReport is
 * the only public entry point. It calls the private helpers in turn, and each helper reads one
 * piece of device or system state at call time. No state is kept between calls.
 */
package se.brisatra.quizkampen.helpers.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

public final class Logger {
    private static final String USER_ID = "user_id";
    private static final String ERROR = "error";
    private static final String ANDROID_CURRENT_CONTEXT = "current_screen";
    private static final String ANDROID_PHONE_MODEL = "android_phone_model";
    private static final String ANDROID_PHONE_MANUFACTURER = "android_phone_manufacturer";
    private static final String ANDROID_PHONE_BRAND = "android_phone_brand";
    private static final String ANDROID_OS_VERSION = "os_version";
    private static final String ANDROID_OS_RELEASE = "android_os_release";
    private static final String ANDROID_APP_VERSION = "app_version";
    private static final String TIMESTAMP = "timestamp";
    private static final String NETWORK_PROVIDER = "network_provider";
    private static final String NETWORK_TYPE = "network_type";
    private static final String COUNTRY_NAME = "country_name";
    private static final String APP_ID = "app_id";

    /**
     * Returns the carrier name as TelephonyManager reports it, for the network_provider field.
     */
    private static String getNetworkProvider(@NonNull Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    /**
     * Mobile wins over wifi. With mobile CONNECTING and wifi CONNECTED the result is "mobile".
     * Wifi is checked only when mobile is neither connected nor connecting, and with both idle the
     * result stays "unknown".
     */
    private static String getNetworkType(@NonNull Context context) {
        ConnectivityManager conMan = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result stays "unknown" if either lookup throws. A network type the device lacks,
        // for which getNetworkInfo returns null, counts as not connected.
        String ret = "unknown";

        try {
            NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState() : null;
            NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : null;

            if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)
                ret = "mobile";

            else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
                ret = "wifi";
        }
        catch (Exception ex) { /*Connectivity could not be determined, returned value "unknown" will indicate that*/ }

        return ret;
    }

    /**
     * Formats the current time as yyyy-MM-dd'T'HH:mm:ss in the default time zone, with no zone
     * offset in the text; the default locale decides the digits.
     */
    private static String getTimestamp() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        return df.format(Calendar.getInstance().getTime());
    }

    /**
     * printStackTrace writes the full trace, including any cause chain, into the StringWriter, and
     * its buffer comes back as one multi-line string.
     */
    private static String getThrowableAsString(@NonNull Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        throwable.printStackTrace(pw);

        return sw.toString();
    }

    /**
     * Each call gathers fresh values, so the timestamp and network fields show the moment of
     * reporting, not the moment the throwable was created.
     */
    public static Bundle getBundledReport(@NonNull Context context, @NonNull Throwable throwable) {
        Bundle ret = new Bundle();

        ret.putString(APP_ID, "se.brisatra.quizkampen.nl.lite");
        // Stored as a long under user_id, read from the settings helper for this context.
        ret.putLong(USER_ID, QkSettingsHelper.getCurrentUserId(context));
        ret.putString(ERROR, getThrowableAsString(throwable));
        // Records the class of the passed Context. An Activity context yields that screen's class
        // name, while an application context yields the application class. getCanonicalName
        // returns null for anonymous or local classes.
        ret.putString(ANDROID_CURRENT_CONTEXT, context.getClass().getCanonicalName());
        ret.putString(ANDROID_PHONE_MODEL, Build.MODEL);
        ret.putString(ANDROID_PHONE_MANUFACTURER, Build.MANUFACTURER);
        ret.putString(ANDROID_PHONE_BRAND, Build.BRAND);
        // SDK_INT is stored as an int, while the release string is stored separately as text.
        ret.putInt(ANDROID_OS_VERSION, Build.VERSION.SDK_INT);
        ret.putString(ANDROID_OS_RELEASE, Build.VERSION.RELEASE);
        ret.putString(ANDROID_APP_VERSION, "4.7.6");
        ret.putString(TIMESTAMP, getTimestamp());
        ret.putString(NETWORK_PROVIDER, getNetworkProvider(context));
        ret.putString(NETWORK_TYPE, getNetworkType(context));
        ret.putString(COUNTRY_NAME, context.getString(R.string.country_name));

        return ret;
    }
}
