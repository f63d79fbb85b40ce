/*
 * Sends one GET request to a fixed linking endpoint on a background thread and hands the parsed
 * JSON reply to a listener on the main thread. The request fields travel as query parameters under
 * dotted keys, with the user agent sent as a header. Any failure, from a non-200 status to
 * unparsable JSON or an I/O error, yields null, so the listener must handle a null response.
 */
package com.bellemex.internal.linking;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkWeb extends AsyncTask<RequestObject, Void, JSONObject> {

    private static final String TAG = "TagApp";
    private static final String LINK_ENDPOINT = "http://lid.linking.example/lid/v1/getLinkUrl?";

    private static final String APP_ID = "app.id";
    private static final String APP_VERSION = "app.version";
    private static final String CLIENT_ID = "client.id";
    private static final String CLIENT_VERSION = "client.version";
    private static final String ANDROID_IDFA = "id.androidIdfa";
    private static final String DEVICE_OS_PLATFORM = "os.platform";
    private static final String DEVICE_OS_VERSION = "os.version";
    private static final String DEVICE_MANUFACTURER = "device.manufacturer";
    private static final String DEVICE_MODEL = "device.model";
    /**
     * Read only in onPostExecute, so it must be set before the task finishes; with no listener the
     * result is dropped.
     */
    private ServiceResponseListener responseListener;

    public void setResponseListener(ServiceResponseListener listener) {
        responseListener = listener;
    }

    @Override
    protected JSONObject doInBackground(RequestObject... requestObjects) {
        URL requestUrl;
        String result = "";
        JSONObject responseJson = null;
        int serverResponseCode;
        HttpURLConnection httpConnection = null;
        BufferedReader br = null;
        try {
            // Only the first request object is used, and any further arguments are ignored.
            RequestObject requestObject = requestObjects[0];
            // Uri.Builder encodes each value, so spaces or ampersands in the model or version
            // strings cannot break the query.
            Uri builtUri = Uri.parse(LINK_ENDPOINT).buildUpon()
                    .appendQueryParameter(APP_ID, requestObject.getAppId())
                    .appendQueryParameter(APP_VERSION, requestObject.getAppVersion())
                    .appendQueryParameter(CLIENT_ID, requestObject.getClientId())
                    .appendQueryParameter(CLIENT_VERSION, requestObject.getClientVersion())
                    .appendQueryParameter(ANDROID_IDFA, requestObject.getAndroidIdfa())
                    .appendQueryParameter(DEVICE_MANUFACTURER, requestObject.getDeviceManufacturer())
                    .appendQueryParameter(DEVICE_MODEL, requestObject.getDeviceModel())
                    .appendQueryParameter(DEVICE_OS_PLATFORM, requestObject.getDeviceOSPlatform())
                    .appendQueryParameter(DEVICE_OS_VERSION, requestObject.getDeviceOSVersion())
                    .build();


            requestUrl = new java.net.URL(builtUri.toString());
            httpConnection = (HttpURLConnection) requestUrl.openConnection();
            httpConnection.setRequestMethod("GET");
            httpConnection.setUseCaches(false);
            httpConnection.setRequestProperty("User-Agent", requestObject.getUserAgent());

            // Only status 200 is read; any other code skips the switch and leaves responseJson
            // null.
            serverResponseCode = httpConnection.getResponseCode();
            switch (serverResponseCode) {
                case 200:
                    br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        // A newline is added back after each line because readLine strips it, and
                        // JSONObject treats it as whitespace.
                        sb.append(output + "\n");
                    }

                    result = sb.toString();
                    try {
                        // A body that is not a JSON object is swallowed here, leaving responseJson
                        // null.
                        responseJson = new JSONObject(result);
                    } catch (JSONException err) {
                    }
                    break;
            }
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        } finally {
            // The reader and the connection are released in every outcome, including the I/O error
            // path.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException closeEx) {
                }
            }
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return responseJson;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        // Runs on the main thread and forwards the result, which may be null, unchanged.
        super.onPostExecute(jsonObject);
        if (responseListener != null) {
            responseListener.onResponse(jsonObject);
        }
    }
}
