/*
 * One shared Gson, with a date adapter registered, serves all models, and deserialize wraps it to
 * return null on a syntax error instead of throwing. Dates are written in UTC without a zone. They
 * are read by trying a list of patterns in order, after rewriting the zone into a form the
 * patterns accept.
 */
package se.brisatra.quizkampen.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of the models read from the server's JSON with Gson. Dates travel as UTC
 * "yyyy-MM-dd'T'HH:mm:ss", optionally with fractions or a zone; a number is taken as epoch seconds.
 */
public class GsonModel {

    /**
     * The order matters: SimpleDateFormat.parse(String) may stop before the end of the text. A
     * shorter pattern tried first would match only the start and silently drop the fractions and
     * the zone, so the longest patterns come first.
     */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateAdapter())
            .create();

    public static Gson getGson() {
        return GSON;
    }

    /**
     * The object of this class from the JSON text, or null for null text or a syntax error.
     */
    public static <T> T deserialize(String json, Class<T> model) {
        if (json == null) {
            return null;
        }
        try {
            // Only a syntax error yields null. The JsonParseException that DateAdapter throws for
            // an unreadable date is not that subclass, so it reaches the caller.
            return GSON.fromJson(json, model);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new JsonPrimitive(format.format(src));
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                // Seconds may be fractional: 1.5 becomes 1500 ms, and the cast drops any part
                // below a millisecond.
                return new Date((long) (primitive.getAsDouble() * 1000));
            }
            // A trailing "Z" becomes "+0000". For example, "2020-05-01T12:00:00Z" turns into
            // "2020-05-01T12:00:00+0000", which the "ssZ" pattern parses.
            String text = primitive.getAsString().replace("Z", "+0000");
            // "+01:00" becomes "+0100", which Z parses
            text = text.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            for (String pattern : DATE_PATTERNS) {
                // A new SimpleDateFormat is made for each attempt because instances are not
                // thread-safe and GSON is shared.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                format.setLenient(false);
                try {
                    return format.parse(text);
                } catch (ParseException ignore) {
                }
            }
            // Reached only when no pattern parses the text; the message quotes the text as
            // received, before the zone rewrite.
            throw new JsonParseException("Unparseable date: " + primitive.getAsString());
        }
    }
}
