/*
 * Keeps one helper per process, built on the application context. The first getId or getAdId call
 * starts a single background thread that asks Play services for the advertising id and stores it
 * in a volatile field. Until that thread finishes, or if it fails, getId returns null.
 */
package se.brisatra.quizkampen.helpers.deviceinfo;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Device facts, with the advertising id from Google Play services (fetched once per process, off
 * the main thread).
 */
public class DeviceInfoHelper extends AbstractDeviceInfoHelper {

    private static DeviceInfoHelper sInstance;

    private final Context mContext;
    private volatile String mAdId;
    /**
     * Guarded by the synchronized getAdId, so only one lookup thread is ever started. This holds
     * even when the first lookup fails and mAdId stays null.
     */
    private boolean mStarted;

    private DeviceInfoHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized DeviceInfoHelper getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new DeviceInfoHelper(context);
        }
        return sInstance;
    }

    @Override
    public String getId() {
        if (mAdId == null) getAdId();
        return mAdId;
    }

    @Override
    public synchronized void getAdId() {
        if (mStarted) return;
        mStarted = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    if (info != null) mAdId = info.getId();
                } catch (Exception e) {
                    Log.w("DeviceInfoHelper", "No advertising id", e);
                }
            }
        }, "ad-id").start();
    }
}
