package com.google.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * The app's own helper in the licence package, here beside the licence library stand-in: it
 * builds the obfuscator for this app and device, gives the obfuscated preferences whose "input"
 * and "result" values go to the game server as licence headers, and clears them.
 */
public final class LicenseFlaker {

    private static final String PREFS_NAME = "license_sign";
    private static final String KEY_INPUT = "input";
    private static final String KEY_RESULT = "result";
    private static final byte[] SALT = {
            17, -42, 93, 8, -71, 55, -3, 120, 64, -19, 33, 7, -88, 101, 12, -64, 45, -29, 76, 2};

    private LicenseFlaker() {
    }

    public static AESObfuscator obf(Context context) {
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new AESObfuscator(SALT, context.getPackageName(), deviceId);
    }

    public static PreferenceObfuscator po(Context context) {
        return new PreferenceObfuscator(prefs(context), obf(context));
    }

    public static void clearSign(Context context) {
        prefs(context).edit().remove(KEY_INPUT).remove(KEY_RESULT).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
