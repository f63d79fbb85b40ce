package se.brisatra.quizkampen.connection.callback;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.squareup.okhttp.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;

/**
 * Base of the app's API callbacks. A 2xx answer goes to onApiSuccess; any other answer has its
 * body read as JSON ({"popup_title","popup_mess"}) and goes to onApiError; onFinish follows both.
 * A transport failure goes to onFailure, which also ends in onFinish. The loading dialog the
 * wrapper showed for the call is taken down first in every case.
 */
public abstract class QkDialogTriggererCallback implements Callback<JSONObject> {

    protected final Context mContext;
    protected final Activity mActivity;

    protected QkDialogTriggererCallback(@NonNull Context context) {
        mContext = context;
        mActivity = context instanceof Activity ? (Activity) context : null;
    }

    protected abstract void onApiSuccess(JSONObject responseBody);

    protected void onApiError(JSONObject responseBody) {
    }

    protected void onFinish() {
    }

    /**
     * Called when the error popup a subclass showed is closed.
     */
    protected void onErrorDialogDismissed() {
    }

    @Override
    public void onResponse(Response<JSONObject> response, Retrofit retrofit) {
        cancelProgressDialog();
        try {
            if (response.isSuccess() && response.body() != null) {
                onApiSuccess(response.body());
            } else {
                onApiError(errorBody(response));
            }
        } finally {
            onFinish();
        }
    }

    @Override
    public void onFailure(Throwable t) {
        cancelProgressDialog();
        onFinish();
    }

    private void cancelProgressDialog() {
        QkApiWrapper.getInstance(mContext).cancelProgressDialog();
    }

    private static JSONObject errorBody(Response<JSONObject> response) {
        ResponseBody body = response.errorBody();
        if (body != null) {
            try {
                return new JSONObject(body.string());
            } catch (JSONException | java.io.IOException ignore) {
            }
        }
        return new JSONObject();
    }
}
