package se.brisatra.quizkampen.connection.common;

import org.json.JSONObject;

public class QkJson {
    /** Simplifies getting from json, by converting JSON null to Java null. */
    public static String getString(final JSONObject jsonObj, final String jsonName) {
        // isNull is also true for a missing key, which then returns null as well.
        return (!jsonObj.isNull(jsonName)) ? jsonObj.optString(jsonName, null) : null;
    }

    /** Get float with default value of 1 */
    public static float getFloat(final JSONObject jsonObj, final String jsonName){
        // JSON null or a non-numeric value also yields 1.
        return (jsonObj.has(jsonName)) ? (float)jsonObj.optDouble(jsonName, 1) : 1;
    }

}
