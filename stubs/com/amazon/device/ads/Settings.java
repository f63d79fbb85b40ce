/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

import java.util.HashMap;

public class Settings {
    private static final Settings INSTANCE = new Settings();
    private final HashMap<String, Boolean> booleans = new HashMap<>();

    public static Settings getInstance() {
        return INSTANCE;
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = booleans.get(key);
        return value == null ? defaultValue : value;
    }

    public synchronized void putBoolean(String key, boolean value) {
        booleans.put(key, value);
    }
}
