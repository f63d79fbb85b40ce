package com.google.android.vending.licensing;

import android.content.SharedPreferences;

/**
 * Stand-in for the licence library's obfuscated preferences (no licence service on this
 * machine): it reads a stored value through the obfuscator and answers the default when the value
 * is missing or does not validate.
 */
public class PreferenceObfuscator {

    private final SharedPreferences mPreferences;
    private final Obfuscator mObfuscator;

    public PreferenceObfuscator(SharedPreferences sp, Obfuscator o) {
        mPreferences = sp;
        mObfuscator = o;
    }

    public String getString(String key, String defValue) {
        final String value = mPreferences.getString(key, null);
        if (value == null) {
            return defValue;
        }
        try {
            return mObfuscator.unobfuscate(value, key);
        } catch (ValidationException e) {
            return defValue;
        }
    }
}
