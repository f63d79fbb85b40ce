/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

import android.content.Context;

public interface DTBAdLoader {
    void setSizes(DTBAdSize... sizes);

    void putCustomTarget(String key, String value);

    void setAutoRefresh();

    void setAutoRefresh(int refreshTime);

    void stop();

    void loadAd(DTBAdCallback adCallback);

    class Factory {
        public static DTBAdLoader createAdLoader(Context context) {
            return new AdLoaderImpl(context);
        }
    }
}
