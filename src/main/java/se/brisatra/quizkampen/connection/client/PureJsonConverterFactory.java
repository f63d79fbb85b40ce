/*
 * Converts Retrofit response bodies into org.json JSONObject values, but only for calls whose
 * declared response type is exactly JSONObject; for every other type it returns null so Retrofit
 * moves on to the next registered factory.
 */
package se.brisatra.quizkampen.connection.client;

import com.squareup.okhttp.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit.Converter;

/**
 * Turns response bodies declared as JSONObject into org.json objects. Other types, and all
 * request bodies, are left to the other factories.
 */
public final class PureJsonConverterFactory extends Converter.Factory {

    public static PureJsonConverterFactory create() {
        return new PureJsonConverterFactory();
    }

    private PureJsonConverterFactory() {
    }

    @Override
    public Converter<ResponseBody, ?> fromResponseBody(Type type, Annotation[] annotations) {
        // This is an identity check, so only JSONObject itself matches; subclasses and
        // parameterized types fall through to the other factories.
        if (type != JSONObject.class) {
            return null;
        }
        return new Converter<ResponseBody, JSONObject>() {
            @Override
            public JSONObject convert(ResponseBody body) throws IOException {
                try {
                    // string() reads the whole body into memory, so the body is closed in the
                    // finally block whether parsing succeeds or fails.
                    return new JSONObject(body.string());
                } catch (JSONException e) {
                    // Wrapping the parse error as an IOException makes a malformed body fail the
                    // call the way a network error would.
                    throw new IOException("Response is not a JSON object", e);
                } finally {
                    body.close();
                }
            }
        };
    }
}
