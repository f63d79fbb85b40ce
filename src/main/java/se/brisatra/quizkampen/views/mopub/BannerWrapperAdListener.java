package se.brisatra.quizkampen.views.mopub;

import android.support.annotation.NonNull;

/**
 * Hears whether a banner wrapper's load succeeded.
 */
public interface BannerWrapperAdListener {

    void onBannerLoaded(@NonNull AbstractMoPubViewWrapper bannerWrapper);

    void onBannerFailed(@NonNull AbstractMoPubViewWrapper bannerWrapper, @NonNull MoPubErrorCodeWrapper errorCode);
}
