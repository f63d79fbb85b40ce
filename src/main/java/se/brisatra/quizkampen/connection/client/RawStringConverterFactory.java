/*
 * Lets Retrofit send String request values, such as multipart fields, as raw UTF-8 text/plain
 * bodies, so a value travels exactly as given and is not serialized as quoted JSON.
 */
package se.brisatra.quizkampen.connection.client;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit.Converter;

/**
 * Sends String request parts (multipart fields) as plain text, unquoted.
 */
public final class RawStringConverterFactory extends Converter.Factory {

    /**
     * Parsed once and reused for every body this factory creates.
     */
    private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain; charset=UTF-8");

    public static RawStringConverterFactory create() {
        return new RawStringConverterFactory();
    }

    private RawStringConverterFactory() {
    }

    @Override
    public Converter<?, RequestBody> toRequestBody(Type type, Annotation[] annotations) {
        // Returning null for any type other than String hands that type to the next factory.
        if (type != String.class) {
            return null;
        }
        return new Converter<String, RequestBody>() {
            @Override
            public RequestBody convert(String value) {
                return RequestBody.create(TEXT_PLAIN, value);
            }
        };
    }
}
