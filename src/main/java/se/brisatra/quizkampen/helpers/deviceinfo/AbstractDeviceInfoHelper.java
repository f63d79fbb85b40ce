package se.brisatra.quizkampen.helpers.deviceinfo;

import android.os.Build;

/**
 * Device facts sent to the server with each request.
 */
public abstract class AbstractDeviceInfoHelper {

    /**
     * Manufacturer and model, e.g. "Google Pixel 4"; the model alone when it already starts with
     * the manufacturer.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * The advertising id, or null before it is known.
     */
    public abstract String getId();

    /**
     * Starts fetching the advertising id in the background.
     */
    public abstract void getAdId();
}
