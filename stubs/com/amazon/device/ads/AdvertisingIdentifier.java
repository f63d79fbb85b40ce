/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

import android.os.Looper;

class AdvertisingIdentifier {

    static class Info {
        private final boolean canDo;

        Info(boolean canDo) {
            this.canDo = canDo;
        }

        /** False on the main thread, where no request may be made. */
        boolean canDo() {
            return canDo;
        }
    }

    Info getAdvertisingIdentifierInfo() {
        return new Info(Looper.myLooper() != Looper.getMainLooper());
    }
}
