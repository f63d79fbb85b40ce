/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.bellemex.internal.mraid.WSMraid;

/** Which MRAID features this device offers. */
public class DeviceFeatures {
    private final Context context;

    public DeviceFeatures(Context context) {
        this.context = context;
    }

    public boolean isFeatureSupported(WSMraid.FEATURES feature) {
        PackageManager pm = context.getPackageManager();
        switch (feature) {
            case SMS:
                return handles(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")));
            case PHONE:
                return handles(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")));
            case CALENDAR:
                return handles(new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event"));
            case STORE_PICTURE:
                return pm.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            default:
                return true;
        }
    }

    private boolean handles(Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
