/*
 * Static pass-through that hands an activity's runtime permission results to AdSpace. The private
 * constructor throws, so the class is used only through its static method.
 */
package com.mopub.mobileads;

import android.support.annotation.NonNull;

import com.bellemex.AdSpace;

public abstract class BellemexPermissionCallback {

    private BellemexPermissionCallback() {
        throw new IllegalAccessError("No instances");
    }

    // Forwards permission request results to the Bellemex SDK.
    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        AdSpace.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
