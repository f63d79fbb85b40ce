/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.capability;

public interface PermissionResultListener {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
