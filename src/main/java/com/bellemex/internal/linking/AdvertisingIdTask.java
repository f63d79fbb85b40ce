/*
 * Looks up the Play services advertising ID off the main thread and reports a device identifier to
 * a listener on the main thread. When the lookup yields nothing, it falls back to the Android ID
 * from secure settings. cleanUp drops the context and listener, after which the lookup is skipped
 * and no result is delivered.
 */
package com.bellemex.internal.linking;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdTask extends AsyncTask<Void, Void, AdvertisingIdClient.Info> {

    private String advertisingId;
    private boolean dnt;
    private String androidId;
    /**
     * Static, so one successful retrieval marks it true for every instance in the process.
     */
    private static boolean isAndroidIDAlreadyRetrieved = false;

    private Context mContext;

    private AdvertisingIdStatusListener adIdListener;

    public AdvertisingIdTask(Context context, AdvertisingIdStatusListener listener) {
        mContext = context;
        adIdListener = listener;
    }

    public void cleanUp() {
        adIdListener = null;
        mContext = null;
    }

    @Override
    protected AdvertisingIdClient.Info doInBackground(Void... voids) {
        // Any failure of the Play services call, or a context already cleared, leaves this null,
        // which sends onPostExecute down the fallback branch.
        AdvertisingIdClient.Info adInfo = null;
        try {
            if (mContext != null) {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
            }
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
        } catch (IllegalStateException | IllegalArgumentException e) {
        }
        return adInfo;
    }

    @Override
    protected void onPostExecute(AdvertisingIdClient.Info adInfo) {
        String id = null;
        if (adInfo != null) {
            advertisingId = adInfo.getId();
            id = advertisingId;
            dnt = adInfo.isLimitAdTrackingEnabled();
            isAndroidIDAlreadyRetrieved = true;
        } else {
            if (mContext != null) {
                // Fall back to the Android ID when no advertising ID is available
                androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                id = androidId;
                isAndroidIDAlreadyRetrieved = true;
            }
        }

        if (adIdListener != null) {
            // The second argument is always null here, and the id can itself be null, for example
            // when the context was cleared before this ran.
            adIdListener.onIdRetrieved(id, null);
        }
    }
}
