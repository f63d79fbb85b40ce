/*
 * Subclasses the callback so that each hook appends a word to a shared StringBuilder. The test
 * drives onResponse with a success and with a 403 error, and calls onFailure directly. Each time
 * it compares the recorded sequence, which also shows that onFinish comes last.
 */
package se.brisatra.quizkampen.connection.callback;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import retrofit.Response;

import static org.junit.Assert.assertEquals;

/**
 * A 2xx answer reaches onApiSuccess, any other answer reaches onApiError with the server's popup
 * JSON, a transport failure reaches onFailure; onFinish follows each.
 */
@RunWith(RobolectricTestRunner.class)
public class QkDialogTriggererCallbackTest {

    /**
     * The record is kept across callbacks and cleared with setLength(0) before each branch.
     */
    private final StringBuilder calls = new StringBuilder();

    private QkErrorDialogAgnosticErrorTriggersDialogCallback callback() {
        return new QkErrorDialogAgnosticErrorTriggersDialogCallback(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                calls.append("success:").append(responseBody.optString("k")).append(' ');
            }

            @Override
            protected void onApiError(JSONObject responseBody) {
                // The base class's handling runs before the popup title is recorded.
                super.onApiError(responseBody);
                calls.append("error:").append(responseBody.optString("popup_title")).append(' ');
            }

            @Override
            public void onFailure(Throwable t) {
                calls.append("failure ");
                // Recording first puts "failure" ahead of the "finish" that the base call leads
                // to.
                super.onFailure(t);
            }

            @Override
            protected void onFinish() {
                calls.append("finish ");
            }
        };
    }

    @Test
    public void successErrorAndFailureBranches() throws Exception {
        // The second argument to onResponse is null here.
        callback().onResponse(Response.success(new JSONObject("{\"k\":\"v\"}")), null);
        assertEquals("success:v finish ", calls.toString());

        calls.setLength(0);
        ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "{\"popup_title\":\"Oops\"}");
        // A 403 with a JSON body reaches onApiError with that body parsed, so popup_title reads
        // "Oops".
        callback().onResponse(Response.<JSONObject>error(403, body), null);
        assertEquals("error:Oops finish ", calls.toString());

        calls.setLength(0);
        callback().onFailure(new IOException("offline"));
        assertEquals("failure finish ", calls.toString());
    }
}
