/*
 * Decides whether this install should call the linking service, builds the request from package
 * and device details, and sends it through LinkWeb. Three SharedPreferences entries, a linked
 * flag, the advertising ID used and a timestamp, gate repeat attempts. A successful reply with a
 * URL stores those entries and opens a Chrome Custom Tab wrapper whose ready event prefetches the
 * returned URL. cleanUp destroys that wrapper if one was created.
 */
package com.bellemex.internal.linking;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebSettings;

import com.bellemex.internal.browser.Prefetchable;
import com.bellemex.internal.browser.StateEventListener;
import com.bellemex.internal.browser.WSChromeCustomTab;
import com.bellemex.internal.browser.WSInternalBrowser;
import com.bellemex.internal.browser.WSInternalBrowserException;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WSUserLinking {

    private static final String KEY_PREF_TIMESTAMP = "TIMESTAMP";
    private static final String KEY_PREF_LINK_FLAG = "HAS_LINKED";
    private static final String KEY_PREF_IDFA = "ANDROID_IDFA";

    private String androidIdfa = null;

    private AdvertisingIdTask advertisingIdTask;

    private SharedPreferences mSharedPreferences;
    private Context mContext;
    private WSInternalBrowser wsInternalBrowser;


    /**
     * The preferences file is opened once here, so the getters below fall back to their defaults
     * only if it came back null.
     */
    public WSUserLinking(Context mContext, String androidIdfa) {
        this.mContext = mContext;
        this.androidIdfa = androidIdfa;

        mSharedPreferences = mContext.getSharedPreferences("WS_ANDROID_LINKING_PREFS", Context.MODE_PRIVATE);
    }

    public void link() {
        attemptLinking();
    }

    /**
     * Work starts only when shouldTryToLink agrees; if the package lookup for this app's own name
     * fails, the error is printed and the attempt ends.
     */
    private void attemptLinking() {
        boolean shouldTryToLink = shouldTryToLink();
        try {
            if (shouldTryToLink) {
                PackageInfo packageInfo = mContext.getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0);

                RequestObject requestObject = new RequestObject();
                requestObject.setAppId(packageInfo.packageName);
                requestObject.setAppVersion(packageInfo.versionName);
                requestObject.setClientId("linker_android");
                requestObject.setClientVersion("1.0.0");
                requestObject.setAndroidIdfa(androidIdfa);
                // Null build fields become empty strings so that every query parameter is present.
                requestObject.setDeviceManufacturer(Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
                requestObject.setDeviceModel(Build.MODEL != null ? Build.MODEL : "");
                requestObject.setDeviceOSPlatform("Android");
                requestObject.setDeviceOSVersion(Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");
                requestObject.setUserAgent(NewApiWrapper.getDefaultUserAgent(mContext));

                // A fresh task is created for each attempt, since an AsyncTask can be executed
                // only once.
                LinkWeb linkWeb = new LinkWeb();
                linkWeb.setResponseListener(new ServiceResponseImpl());
                linkWeb.execute(requestObject);
            }
        } catch (PackageManager.NameNotFoundException nNfe) {
            nNfe.printStackTrace();
        }
    }

    /**
     * Returns true if no link was recorded, or if the current advertising ID differs from the
     * stored one. Otherwise, including when the current ID is null, it returns true only once a
     * nonzero stored timestamp lies more than seven whole days in the past. For example, a
     * timestamp eight days back gives 8 > 7 and relinks, while seven and a half days truncates to
     * 7 and does not.
     */
    private boolean shouldTryToLink() {
        if (!hasLinked()) {
            return true;
        } else {
            //if advertisingId available then check if it matches stored process then TTL

            boolean hasChanged = false;

            if (androidIdfa != null) {
                hasChanged = androidIdfa.equals(getLastAndroidIdfa());
                if (!hasChanged) {
                    return true;
                }
            } else {
                hasChanged = true;
            }

            if (hasChanged) {
                long currentTimestamp = System.currentTimeMillis();
                long lastLinkTimetamp = getLastTimestamp();
                // A zero timestamp, meaning none was stored, never triggers relinking through this
                // branch.
                if ((lastLinkTimetamp != 0)) {
                    if (((currentTimestamp - lastLinkTimetamp) / 1000 / 60 / 60 / 24) > 7) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean hasLinked() {
        return mSharedPreferences != null ? mSharedPreferences.getBoolean(KEY_PREF_LINK_FLAG, false) : false;
    }

    private String getLastAndroidIdfa() {
        return mSharedPreferences != null ? mSharedPreferences.getString(KEY_PREF_IDFA, null) : null;
    }

    private long getLastTimestamp() {
        return mSharedPreferences != null ? mSharedPreferences.getLong(KEY_PREF_TIMESTAMP, 0L) : 0L;
    }

    /**
     * Stores all three values through one editor; apply updates the in-memory preferences at once
     * and writes them to disk in the background.
     */
    private void writeIntoSharedPreferences(String androidIdfa, boolean hasLinked, long timeStamp) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_PREF_LINK_FLAG, hasLinked);
        editor.putString(KEY_PREF_IDFA, androidIdfa);
        editor.putLong(KEY_PREF_TIMESTAMP, timeStamp);
        editor.apply();
    }

    /**
     * Handles the linking reply on the main thread; a null reply, a status other than ok, or a
     * missing url changes nothing.
     */
    class ServiceResponseImpl implements ServiceResponseListener {

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                if (jsonObject != null) {
                    String status;
                    String url = null;
                    String error = null;
                    String ttl = null;

                    // A missing status throws JSONException, which the catch at the end swallows,
                    // so nothing is stored.
                    status = jsonObject.getString("status");
                    if (jsonObject.has("url")) {
                        url = jsonObject.getString("url");
                    }
                    if (jsonObject.has("error")) {
                        error = jsonObject.getString("error");
                    }
                    if (jsonObject.has("ttl")) {
                        ttl = jsonObject.getString("ttl");
                    }

                    if (status.equals("ok") && url != null) {
                        long currentTimePlusTTL;
                        String urlToLoad = url;
                        if (ttl != null) {
                            // The ttl string is read as whole hours and added to the current time,
                            // so a ttl of 24 stores now plus 86,400,000 ms; without a ttl, the
                            // current time is stored.
                            currentTimePlusTTL = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(Integer
                                    .parseInt(ttl), TimeUnit.HOURS);
                        } else {
                            currentTimePlusTTL = System.currentTimeMillis();
                        }
                        writeIntoSharedPreferences(androidIdfa, true, currentTimePlusTTL);
	                    // The wrapper is kept in a field so cleanUp can destroy it, and the URL is
	                    // prefetched only once the wrapper reports that it is ready.
	                    wsInternalBrowser = new WSChromeCustomTab(mContext);
                        wsInternalBrowser.setStateEventListener(new WsInternalBrowserStateEventListener(urlToLoad));
                    }
                }
            } catch (JSONException jsonE) {
            }
        }
    }

    public void cleanUp() {
		if (wsInternalBrowser != null) {
			wsInternalBrowser.destroy();
		}
    }

	class WsInternalBrowserStateEventListener implements StateEventListener {

		private String url;

		WsInternalBrowserStateEventListener(String url) {
			this.url = url;
		}

		/**
		 * Casts the shared browser field to Prefetchable, so this relies on the wrapper created
		 * above implementing that interface.
		 */
		@Override
		public void onReady() {
			((Prefetchable) wsInternalBrowser).mayLaunchUrl(Uri.parse(url), null, null);
		}

		@Override
		public void onShown() {

		}

		@Override
		public void onDismissed() {

		}

		@Override
		public void onError(WSInternalBrowserException wsInternalBrowserException) {

		}
	}

    /**
     * Kept in its own class marked TargetApi 17 because WebSettings.getDefaultUserAgent requires
     * that API level.
     */
    @TargetApi(17)
    static class NewApiWrapper {
        static String getDefaultUserAgent(Context context) {
            return WebSettings.getDefaultUserAgent(context);
        }
    }
}
