/*
 * Wraps a Bellemex AdSpace as a MoPub interstitial in two steps. loadInterstitial builds the
 * AdSpace from the "id" server extra and prefetches it, and showInterstitial runs it. The SDK
 * callbacks report to MoPub: the end of the prefetch counts as loaded, presentation as shown,
 * close as dismissed, and any error as failed. showInterstitial depends on an earlier load that
 * passed the extras check.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;

import java.util.Map;

/**
 * Bellemex interstitial adapter. The ad is prefetched during load and run only when MoPub asks to
 * show it.
 */
public class BellemexInterstitial extends CustomEventInterstitial {

	/**
	 * Server-extras key whose value becomes the AdSpace id.
	 */
	public static final String SID = "id";

	private CustomEventInterstitialListener mInterstitialListener;
	/**
	 * Set only by a load whose extras contain the "id" key.
	 */
	public AdSpace adSpace;

	@Override
	protected void loadInterstitial(Context context,
			CustomEventInterstitialListener customEventInterstitialListener,
			Map<String, Object> localExtras, Map<String, String> serverExtras) {
		mInterstitialListener = customEventInterstitialListener;

		if (extrasAreValid(serverExtras)) {
			String sid = serverExtras.get(SID);

			adSpace = new AdSpace(context, sid);

			// With auto start off, the ad waits for runAd in showInterstitial.
			adSpace.setAutoStart(false);
			adSpace.setAutoUpdate(false);

			// Full width of the parent, height taken from the content.
			adSpace.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			adSpace.setAdEventListener(new AdSpaceEventLister());
			adSpace.setAdErrorEventListener(new AdSpaceErrorEventListener());
			// Loaded is reported from onPrefetchAd, not from onAdLoaded.
			adSpace.prefetchAd();
		} else {
			mInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
		}
	}

	@Override
	protected void showInterstitial() {
		// Runs the prefetched AdSpace created by loadInterstitial.
		adSpace.runAd();
	}

	@Override
	protected void onInvalidate() {
		//nothing
	}

	private boolean extrasAreValid(Map<String, String> serverExtras) {
		return serverExtras.containsKey(SID);
	}

	private class AdSpaceErrorEventListener implements AdErrorEventListener{

		@Override
		public void onFailedWithError(Object sender,
				ExceptionTypes errorCode, String errorString, Exception exception) {
			if(mInterstitialListener!=null){
				// Every Bellemex error is reported as NETWORK_NO_FILL, whatever the error type.
				mInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
			}
		}

	}

	private class AdSpaceEventLister implements AdEventListener{

		@Override
		public void onAdClosing(AdSpace adSpace, AdInfo.AdType adType) {
		}

		@Override
		public void onAdClosed(AdSpace adSpace, AdInfo.AdType adType) {
			// Dismissal is reported on close; onAdDismissed does nothing.
			if(mInterstitialListener!=null)
				mInterstitialListener.onInterstitialDismissed();
		}

		@Override
		public void onAdLoading(AdSpace adSpace) {}

		@Override
		public void onAdLoaded(AdSpace adSpace, AdInfo.AdType adType) {
		}

		@Override
		public void onNoAdRecieved(AdSpace adSpace) {}

		@Override
		public void onAdPresenting(AdSpace adSpace, boolean b, AdInfo.AdType adType) {}

		@Override
		public void onAdPresented(AdSpace adSpace, boolean b, AdInfo.AdType adType) {
			if(mInterstitialListener!=null)
				mInterstitialListener.onInterstitialShown();
		}

		@Override
		public void onAdDismissing(AdSpace adSpace, boolean b, AdInfo.AdType adType) {}

		@Override
		public void onAdDismissed(AdSpace adSpace, boolean b, AdInfo.AdType adType) {}

		@Override
		public void onPrefetchAd(AdSpace adSpace, PrefetchStatus adStatus) {
			//end of prefetching, ad (and interstitial) is ready to show.
			if(mInterstitialListener!=null)
				mInterstitialListener.onInterstitialLoaded();

		}

	}

}
