/*
 * Loads a Bellemex AdSpace as a MoPub interstitial event but shows it in place of the game
 * activity's banner. The load builds the AdSpace from the "id" server extra and runs it at once.
 * The listener callbacks then do the swap: onAdLoaded destroys the MoPub banner and puts the
 * AdSpace in the banner wrapper, then marks the interstitial wrapper as a takeover and hands it
 * the MoPub listener. The error, no-ad and dismiss callbacks put the wrapper back with
 * setView(null, activity) and report to MoPub. All of them share the activity field, and the
 * media-session callbacks pause and restore autorefresh on moPubView.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mopub.common.util.Views;
import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AnimationDirection;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaSessionEventListener;

import java.util.Map;

import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.views.mopub.AbstractMoPubViewWrapper;

/**
 * Bellemex takeover adapter. On load it replaces the activity's MoPub banner with the AdSpace,
 * and on failure, no-ad or dismissal it puts the banner back.
 */
public class BellemexBanner extends CustomEventInterstitial{
	
	/**
	 * Server-extras key whose value becomes the AdSpace id; a load without it fails with
	 * ADAPTER_CONFIGURATION_ERROR.
	 */
	private static final String SID = "id";
	
	/**
	 * MoPub listener for the current load; every report to MoPub goes through it, and onAdLoaded
	 * also hands it to the interstitial wrapper.
	 */
	private CustomEventInterstitialListener mBannerListener;
	private AdSpace adSpace;
	
	/**
	 * Banner view used by the media-session callbacks and the size helpers; the media-session
	 * callbacks do nothing while it is null, and onInvalidate clears it.
	 */
	private MoPubView moPubView;
	private GameActivity activity;
	
	/**
	 * Autorefresh value read when a media session starts, so the finish callback can put the same
	 * value back.
	 */
	private boolean storedAutorefresh;

	/**
	 * Width and height saved by backupMoPubViewLayoutSizeParam and written back by
	 * resetMoPubViewLayoutParams.
	 */
	private int moPubViewBackupHeight;
	private int moPubViewBackupWidth;

	@Override
	protected void loadInterstitial(Context context,
			CustomEventInterstitialListener customEventBannerListener,
			Map<String, Object> localExtras, Map<String, String> serverExtras) {
		mBannerListener = customEventBannerListener;
		if (extrasAreValid(serverExtras)) {
			String sid = serverExtras.get(SID);
			adSpace = new AdSpace(context, sid);
			// Auto start and auto update are off, so the ad starts only through the runAd call
			// below.
			adSpace.setAutoStart(false);
			adSpace.setAutoUpdate(false);
			// The AdSpace fills and centres in whatever parent the banner wrapper gives it once
			// onAdLoaded places it there.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER;
			adSpace.setLayoutParams(params);

			// These inner listeners all read the shared activity and listener fields, so both must
			// be set before the SDK calls back.
			adSpace.setAdEventListener(new AdSpaceEventLister());
			adSpace.setAdErrorEventListener(new AdSpaceErrorEventListener());
			adSpace.setAdAnimationEventListener(new AdSpaceAdAnimationEventListener());
			adSpace.setAdMediaSessionEventListener(new AdSpaceMediaSessionEventListener());
			// The ad is run right away; showInterstitial does nothing
			adSpace.runAd();

			// Only a GameActivity is kept. Without one there is no banner to take over, so the load is
			// reported as failed.
			if(context instanceof GameActivity)
				activity = (GameActivity) context;
		} else {
			// No AdSpace is made on this path, so adSpace stays null.
			mBannerListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
		}
	}

	@Override
	protected void showInterstitial() {
	}

	@Override
	protected void onInvalidate() {
		// Detaches the AdSpace from the parent the banner wrapper attached it to.
		Views.removeFromParent(adSpace);
		if(moPubView!=null)
			moPubView = null;
	}

	private boolean extrasAreValid(Map<String, String> serverExtras) {
		return serverExtras.containsKey(SID);
	}


	private void resetMoPubViewLayoutParams(){
		setMoPubViewSize(moPubViewBackupWidth, moPubViewBackupHeight);

	}

	private void backupMoPubViewLayoutSizeParam(){
		// Needs a non-null moPubView; the saved values may be the MATCH_PARENT or WRAP_CONTENT
		// constants rather than pixel sizes.
		ViewGroup.LayoutParams lp = moPubView.getLayoutParams();
		moPubViewBackupWidth = lp.width;
		moPubViewBackupHeight = lp.height;
	}

	private void applyLayoutParamsToMoPubView(){
		// Full width of the parent, height taken from the content.
		setMoPubViewSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void setMoPubViewSize(int width, int height){
		// Edits the view's own LayoutParams in place and sets them again so the new size is
		// applied.
		ViewGroup.LayoutParams lp = moPubView.getLayoutParams();
		lp.width = width;
		lp.height = height;
		moPubView.setLayoutParams(lp);
	}

	private class AdSpaceMediaSessionEventListener implements AdMediaSessionEventListener{

		@Override
		public void onMediaSessionStarting(AdSpace adSpace) {
			// Autorefresh is switched off for the length of the media session, and its earlier
			// value is kept.
			if(moPubView!=null){
				storedAutorefresh = moPubView.getAutorefreshEnabled();
				moPubView.setAutorefreshEnabled(false);
			}
		}

		@Override
		public void onMediaSessionFinished(AdSpace adSpace) {
			if(moPubView!=null){
				// Puts back the value saved at session start, then calls adClosed on the view.
				moPubView.setAutorefreshEnabled(storedAutorefresh);
				moPubView.adClosed();
			}
		}

	}

	private class AdSpaceAdAnimationEventListener implements AdAnimationEventListener{

		@Override
		public void onAnimatingOut(AdSpace adSpace, int fromX, int fromY, int toX, int toY) {}

		@Override
		public void onAnimatedOut(AdSpace adSpace, int fromX, int fromY, int toX, int toY) {}

		@Override
		public void onAnimatingIn(AdSpace adSpace, int fromX, int fromY, int toX, int toY) {
		}

		@Override
		public void onAnimatedIn(AdSpace adSpace, int fromX, int fromY, int toX, int toY) {
		}

		@Override
		public void onAdCollapsed(AdSpace adSpace, AnimationDirection direction,
				int width, int height) {

			if(mBannerListener!=null){
			}
		}

		@Override
		public void onAdExpanded(AdSpace adSpace, AnimationDirection direction,
				int width, int height) {

			if(mBannerListener!=null){
			}
		}

		@Override
		public void onAdResized(AdSpace adSpace, int width, int height) {
		}

	}

	private class AdSpaceErrorEventListener implements AdErrorEventListener{

		@Override
		public void onFailedWithError(Object sender, ExceptionTypes exceptionTypes,
				String errorString, Exception exception) {
			// The listener is always told; the activity is needed to restore the banner. Unlike the
			// no-ad path, the restored banner keeps autorefresh off here.
			if(mBannerListener!=null){
				// Without an activity nothing is restored and only the failure is reported.
				if(activity !=null){
					AbstractMoPubViewWrapper moPubViewWrapper = activity.getBannerWrapper();
					// After setView(null, activity) the wrapper's view is cast to MoPubView, so
					// the wrapper holds the MoPub banner again.
					activity.getInterstitialWrapper().setIstakeOver(false);
					moPubViewWrapper.setView(null, activity);
					((MoPubView) moPubViewWrapper.getView()).setAutorefreshEnabled(false);
				}

				// Every error type is reported as NO_FILL.
				mBannerListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
			}
		}

	}

	private class AdSpaceEventLister implements AdEventListener{

		@Override
		public void onAdClosing(AdSpace adSpace, AdInfo.AdType adType) {}

		@Override
		public void onAdClosed(AdSpace adSpace, AdInfo.AdType adType) {}

		@Override
		public void onAdLoading(AdSpace adSpace) {}

		@Override
		public void onAdLoaded(AdSpace adSpace, AdInfo.AdType adType) {
			// A load counts as filled only when an activity was kept; otherwise it is reported as
			// NO_FILL.
			if(mBannerListener!=null && activity !=null){
				// The current MoPub banner has autorefresh stopped and is destroyed before the
				// AdSpace takes its slot in the wrapper.
				AbstractMoPubViewWrapper moPubViewWrapper = activity.getBannerWrapper();
				((MoPubView) moPubViewWrapper.getView()).setAutorefreshEnabled(false);
				((MoPubView) moPubViewWrapper.getView()).destroy();
				moPubViewWrapper.setView(adSpace, activity);
				// Loaded is reported before the takeover flag and listener are handed to the
				// interstitial wrapper.
				mBannerListener.onInterstitialLoaded();

				activity.getInterstitialWrapper().setIstakeOver(true);
				activity.getInterstitialWrapper().setInterstitialListener(mBannerListener);
			} else if(mBannerListener!=null){
				mBannerListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
			}
		}

		@Override
		public void onNoAdRecieved(AdSpace adSpace) {
			// With an activity, the banner is restored, a fresh MoPub ad is loaded with
			// autorefresh on, the activity is notified, and the load fails with NO_FILL.
			if(activity !=null){
				AbstractMoPubViewWrapper moPubViewWrapper = activity.getBannerWrapper();


				// The takeover flag is cleared before the wrapper goes back to the MoPub view.
				activity.getInterstitialWrapper().setIstakeOver(false);
				moPubViewWrapper.setView(null, activity);

				((MoPubView) moPubViewWrapper.getView()).loadAd();
				((MoPubView) moPubViewWrapper.getView()).setAutorefreshEnabled(true);
				activity.onNoAdReceivedFromBellemex();
				mBannerListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
			} else if(mBannerListener!=null){
				mBannerListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
			}
		}

		@Override
		public void onPrefetchAd(AdSpace adSpace, PrefetchStatus prefetchStatus) {

		}

		@Override
		public void onAdPresenting(AdSpace adSpace, boolean b, AdInfo.AdType adType) {}

		@Override
		public void onAdPresented(AdSpace adSpace, boolean b, AdInfo.AdType adType) {}

		@Override
		public void onAdDismissing(AdSpace adSpace, boolean b, AdInfo.AdType adType) {}

		@Override
		public void onAdDismissed(AdSpace adSpace, boolean b, AdInfo.AdType adType) {
			// Dismissal restores the banner with autorefresh on and tells both the activity and
			// MoPub; nothing happens when no activity was kept.
			if(activity !=null){
				AbstractMoPubViewWrapper moPubViewWrapper = activity.getBannerWrapper();
				moPubViewWrapper.setView(null, activity);
				activity.onTakeoverDismissed();
				((MoPubView) moPubViewWrapper.getView()).setAutorefreshEnabled(true);
				mBannerListener.onInterstitialDismissed();
			}
		}

	}
}
