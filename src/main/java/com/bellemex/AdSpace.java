package com.bellemex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.bellemex.adframework.FrameworkController;
import com.bellemex.adframework.WisperAdSpace;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.AdSpaceControllerFactory;
import com.bellemex.adspace.handlers.AdQueueHandler;
import com.bellemex.adspace.models.AdEndAction;
import com.bellemex.adspace.models.AdState;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.interfaces.AdMediaSessionEventListener;
import com.bellemex.internal.capability.PermissionResultListener;
import com.bellemex.internal.interfaces.AdSoundsEventListener;
import com.bellemex.internal.linking.AdvertisingIdStatusListener;
import com.bellemex.internal.linking.AdvertisingIdTask;
import com.bellemex.internal.linking.WSUserLinking;
import com.bellemex.internal.views.avrpc.AvPlayerStateHandler;
import com.bellemex.internal.views.avrpc.RPCAudioController;
import com.bellemex.wisper.controller.RemoteObjectController;

import java.util.HashMap;
import java.util.Map;

/**
 * View that hosts ads. Public methods forward to adSpaceController, which is built in
 * initializeAdSpace and set to null by destroy(), so destroy() must be the last call made on an
 * instance.
 */
public final class AdSpace extends RelativeLayout implements ActivityLifecycle {


	/**
	 * Static, so one listener is shared by every AdSpace. The last setRequestListener call wins,
	 * and destroy() on any instance clears it for all of them.
	 */
	private static PermissionResultListener listener;
	private AdSpaceController adSpaceController;
	private RemoteObjectController remoteObjectController;
	private WisperAdSpace wisperAdSpace;
	private AdvertisingIdTask advertisingIdTask;
	private AdvertisingIdStatusListenerImpl advertisingIdStatusListener;

	/**
	 * Default constructor to create a new AdSpace view without playing ads.
	 *
	 * @param context
	 */
	public AdSpace(Context context) {
		// Empty SID with autoStart and autoUpdate off. gpsEnabled still ends up true through the
		// four-argument constructor.
		this(context, "", false, false);
	}

	/**
	 * Constructor use to create a new AdSpace view with given SID to play the ad.
	 *
	 * @param context, sid
	 */
	public AdSpace(Context context, String sid) {
		// A SID alone means the ad starts and auto-updates by default.
		this(context, sid, true, true);
	}

	/**
	 * Constructor use to create a new AdSpace view with given SID
	 *
	 * @param context, sid, autoStart - If {@code true}, the ad view will be reached.
	 *                Else load, must be explicitly called.
	 */
	public AdSpace(Context context, String sid, boolean autoStart) {
		this(context, sid, autoStart, true);
	}

	/**
	 * Constructor use to create a new AdSpace view with given SID
	 *
	 * @param context, sid, autoStart - If {@code true}, the ad view will be reached.
	 *                Else load, must be explicitly called.
	 * @param autoUpdate - If {@code true}, the loaded ads will be auto-updated; Else ads will not be auto-updated.
	 */
	public AdSpace(Context context, String sid, boolean autoStart, boolean autoUpdate) {
		// Every code-built instance gets gpsEnabled true, because the five-argument constructor is
		// private.
		this(context, sid, autoStart, autoUpdate, true);

	}

	/**
	 * Constructor to create a new ad space, used to show ads
	 *
	 * @param context    {@link Context}
	 * @param sid        valid sid
	 * @param autoStart  If {@code true}, the ad view will be reached.
	 *                   Else load, must be explicitly called.
	 * @param autoUpdate If {@code true}, the loaded ads will be auto-updated.
	 *                   Else ads will not be auto-updated.
	 * @param gpsEnabled Status of the GPS enabled state. If {@code true} access to
	 *                   location updates is granted.
	 */
	private AdSpace(Context context, String sid, boolean autoStart, boolean autoUpdate, boolean gpsEnabled) {
		super(context);
		// A null attribute set selects the code path in initializeAdSpace.
		initializeAdSpace(null, sid, autoStart, autoUpdate, gpsEnabled);
	}

	/**
	 * Constructor to instantiate ad space with XML attributes defined.
	 *
	 * @param context {@link Context}
	 * @param attrs   {@link AttributeSet}
	 */
	public AdSpace(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor to instantiate ad space with XML attributes defined.
	 *
	 * @param context  {@link Context}
	 * @param attrs    {@link AttributeSet}
	 * @param defStyle the default style to apply to this view.
	 */
	public AdSpace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// These flags apply only if attrs is null. Otherwise all settings come from initFromXml.
		initializeAdSpace(attrs, null, false, false, true);
	}


	private void initializeAdSpace(AttributeSet attr, String sid,
							  boolean autoStart, boolean autoUpdate, boolean gpsEnabled) {
		// The framework must be initialized before the controller is built. Once the handshake is
		// done, this returns at once, so later AdSpaces reuse the same framework.
		FrameworkController.sharedInstance().initialize(getContext());
		if (attr != null) {
			// A non-null attribute set ignores sid and the flags, even for the code constructors
			// that pass null here.
			adSpaceController = new AdSpaceControllerFactory().initFromXml(this, attr);
		} else {
			adSpaceController = new AdSpaceControllerFactory().initFromCode(this, sid, autoStart, autoUpdate, gpsEnabled);
		}

		// One advertising-id lookup is started per instance, on every construction. Its result
		// arrives in AdvertisingIdStatusListenerImpl.
		advertisingIdStatusListener = new AdvertisingIdStatusListenerImpl();
		advertisingIdTask= new AdvertisingIdTask(getContext(),advertisingIdStatusListener);
		advertisingIdTask.execute();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The controller is null after destroy(), and layout callbacks can still arrive after
		// that.
		if (adSpaceController != null) {
			adSpaceController.onSizeChanged(w, h, oldw, oldh);
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		// Same null guard as onSizeChanged, for visibility changes after destroy().
		if (adSpaceController != null) {
			adSpaceController.onWindowVisibilityChanged(visibility);
		}

	}

	/**
	 * Sets an {@link AdEventListener} to get notifications about ad events.
	 *
	 * @param listener   {@link AdEventListener}
	 */
	public void setAdEventListener(AdEventListener listener) {
		adSpaceController.setAdEventListener(listener);
	}

	/**
	 * Forwards the result of a permission request to the {@link PermissionResultListener}
	 * set through {@link #setRequestListener(PermissionResultListener)}, if any.
	 *
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	public static void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {

		// Null when no listener was set or after any instance ran destroy(). The result is then
		// dropped.
		if(listener != null) {
			listener.onRequestPermissionsResult(
					requestCode,
					permissions,
					grantResults);
		}

	}

	/**
	 * Replaces the listener for all instances, not just one.
	 */
	public static void setRequestListener(PermissionResultListener listener) {
		AdSpace.listener = listener;
	}


	/**
	 * Sets an {@link AdAnimationEventListener} to get notifications about ad animation events.
	 *
	 * @param listener   {@link AdAnimationEventListener}
	 */
	public void setAdAnimationEventListener(AdAnimationEventListener listener) {
		adSpaceController.setAdAnimationEventListener(listener);
	}

	/**
	 * Sets an {@link AdErrorEventListener} to get notifications about ad errors.
	 *
	 * @param listener   {@link AdErrorEventListener}
	 */
	public void setAdErrorEventListener(AdErrorEventListener listener) {
		adSpaceController.setAdErrorEventListener(listener);
	}

	/**
	 * Sets an {@link AdMediaSessionEventListener} to get notifications about ad media session events.
	 *
	 * @param listener   {@link AdMediaSessionEventListener}
	 */
	public void setAdMediaSessionEventListener(AdMediaSessionEventListener listener) {
		adSpaceController.setAdMediaSessionEventListener(listener);
	}

	/**
	 * Sets an {@link AdMediaEventListener} to get notifications about ad media events.
	 *
	 * @param listener   {@link AdMediaEventListener}
	 */
	public void setAdMediaEventListener(AdMediaEventListener listener) {
		adSpaceController.setAdMediaEventListener(listener);
	}

	/**
	 *
	 * Triggers the ad load and display action. The ad is downloaded and the {@code WebView}
	 * is initialized and added as a part of the {@code AdSpace}. The
	 * {@code AdStateChangeListener} will fired, in case of success or failure.
	 *
	 * The method also triggers the auto update action for the ad. The {@code runAd} won't
	 * do anything if the previous ad is yet to be completed. It will load the next
	 * ad, if auto update is set to true.
	 *
	 * If {@code auto update} is set to {@code false}, then {@code runAd} needs to be
	 * called explicitly after the previous ad is completed.
	 *
	 */
	public void runAd() {
		adSpaceController.runAd();
	}

	/**
	 * If the network conditions are are bad or if the ad server is responding slowly,
	 * (or several other reasons that slow down the normal fetch operation of ads which as a result will make your
	 * application slow) this "prefetchAd" will set up the necessary resources so that,
	 * upon calling the {@link AdSpace#runAd()}, requested ad can be directly placed on {@link AdSpace}
	 *
	 *
	 * The {@code prefetchAd} trigger only works for the first ad. Subsequent calls
	 * won't download the ad.
	 *
	 */
	public void prefetchAd() {
		adSpaceController.prefetchAd();
	}

	/**
	 *
	 * Attempts to force closing the ad view even if the ad currently played is a
	 * {@code soft non-dismissable} ad.
	 *
	 * Usage:
	 *
	 * Call {@code closeAd()} {@code prior to} {@code runAd()}. Although, rest of the
	 * setup takes place and receiving a non-matching ad {@code AdEventType.NO_AD_AVAILAVBLE} will be notified.
	 *
	 * <b>Important:</b> If the ad view is a {@code hard non-dismissable} ad, then, the {@code closeAd} does not
	 * close the ad view. A new ad will be loaded, if the {@link AdSpace} was initialized with {@code updateAds} set to {@code true}, which is
	 * the default.
	 *
	 */
	public void closeAd() {
		adSpaceController.closeAd();
	}

	/**
	 * Call this method to inform the {@link AdSpace} object about the pause state of the application.
	 * Internal logic of the {@link AdSpace} will use this information to take appropriate steps.
	 */
	@Override
	public void pause() {
		adSpaceController.pause();
	}

	/**
	 * Call this method to inform the {@link AdSpace} object about the resumption of the application
	 * from the paused state.
	 * Internal logic of the {@link AdSpace} will use this information to take appropriate steps.
	 */
	@Override
	public void resume() {
		adSpaceController.resume();
	}

	/**
	 * Call this method to inform the {@link AdSpace} object about the destroyed state of the application.
	 * Internal logic of the {@link AdSpace} will use this information to take appropriate steps.
	 */
	@Override
	public void destroy() {
		// Order matters: the controller must be detached before cleanUp() sets the field to null.
		adSpaceController.onDetachedFromWindow();
		cleanUp();
	}

	public void onAdsoundsActivityResumed() {
		adSpaceController.onAdsoundsActivityResumed();
	}

	public void onAdsoundsActivityPaused() {
		adSpaceController.onAdsoundsActivityPaused();
	}

	public AvPlayerStateHandler getAvListenerInstance(RPCAudioController rpcAudioWebViewController, int instanceOfMediaPlayer) {
		return adSpaceController.getAvListenerInstance(rpcAudioWebViewController, instanceOfMediaPlayer);
	}

	public boolean isPaused() {
		return adSpaceController.isPaused();
	}

	/**
	 *
	 *
	 * @return {@link AdInfo}
	 */
	public AdInfo getNextAdInfo() {
		return adSpaceController.getNextAdInfo();
	}

	/**
	 *
	 *
	 * @return {@link AdInfo}
	 */
	public AdInfo getCurrentAdInfo() {
		// Current info is read from the controller's model, while next info is read from the
		// controller itself.
		return adSpaceController.model().getCurrentAdInfo();
	}

	/**
	 * Sets a new KV parameter which will be taken into consideration by the ad-system when target a campaign
	 *
	 *
	 * @param urlParameterKey   the name of the parameter to set [Hint: "my_param"]
	 * @param urlParameterValue the value of the parameter to set [Hint: "my_value"]
	 *
	 * @return          a boolean describing if the persistence of the parameter was successful or not
	 */
	public boolean setExtraParameter(String urlParameterKey, String urlParameterValue) {
		return adSpaceController.setExtraParameter(urlParameterKey, urlParameterValue);
	}

	/**
	 * Returns all extra KV parameters that will be taken into consideration by the ad-system when target a campaign
	 *
	 *
	 * @return Map&lt;String, String&gt;
	 */
	public Map<String, String> getExtraParameters() {
		return adSpaceController.getExtraParameters();
	}

	public void setAutoStart(boolean autoStart) {
		adSpaceController.setAutoStart(autoStart);
	}

	public void setAutoUpdate(boolean autoUpdate) {
		adSpaceController.setAutoUpdate(autoUpdate);
	}

	/**
	 * Return the SID associated with this {@code AdSpace}
	 *
	 * @return Returns the current SID associated with this {@code AdSpace}
	 */
	public String getSID() {
		return adSpaceController.getSid();
	}

	/**
	 * Method to assign a SID to this {@code AdSpace}.
	 *
	 * <b> Important:</b> After assigning the new SID, it is necessary to call the
	 * {@code runAd} again to fetch the ad corresponding to this new SID.
	 *
	 * @param sID The SID to be assigned to this {@code AdSpace}
	 */
	public void setSID(String sID) {
		adSpaceController.setSID(sID);
	}

	/**
	 * Returns the status of the regulated mode. {@code true} if the regulated
	 * mode is enabled, {@code false} otherwise.
	 *
	 * @return the status of the regulated mode.
	 */
	public boolean getRegulatedMode() {
		return adSpaceController.getRegulatedMode();
	}

	/**
	 * Call this method with {@code true} value to enable the regulated mode.
	 *
	 * @param regulatedMode
	 */
	public void setRegulatedMode(boolean regulatedMode) {
		adSpaceController.setRegulatedMode(regulatedMode);
	}

	/**
	 * Returns the current status of GPS enabled mode.
	 *
	 * @return {@code true} if GPS enabled mode is enabled otherwise {@code false}.
	 */
	public boolean isGPSEnabled() {
		return adSpaceController.isGPSEnabled();
	}

	/**
	 * Call this method with {@code true} value to enable the GPS enabled mode.
	 *
	 * @param gpsEnabled
	 */
	public void setGPSEnabled(boolean gpsEnabled) {
		adSpaceController.setGPSEnabled(gpsEnabled);
	}

	/**
	 * Returns a reference to the {@link com.bellemex.adspace.handlers.AdQueueHandler} object, which handles the ad downloading and queuing
	 * depending on the current network settings etc.
	 *
	 * @return reference to internal {@link AdQueueHandler}
	 */
	public AdQueueHandler getQueueHandler() {
		return adSpaceController.getQueueHandler();
	}

	/**
	 * Call this method to check the ad animation enabled status.
	 */
	public boolean getAnimationEnabled() {
		return adSpaceController.getAnimationEnabled();
	}
	/**
	 * Sets the ad animation mode on {@code AdSpace}. By setting it on,
	 * ad animation callbacks will start firing.
	 *
	 * @param isAdAnimationEnabled
	 */
	public void setAnimationEnabled(boolean isAdAnimationEnabled) {
		adSpaceController.setAnimationEnabled(isAdAnimationEnabled);
	}

	/**
	 * Use this method to get the state of an ad provided into the AdSpace view.
	 */
	public AdState getProvidedAdState() {
		return adSpaceController.getProvidedAdState();
	}

	/**
	 * Clears focus from the application classes(Button, TextView etc.).
	 */
	public void clearAdSpaceFocus() {
		adSpaceController.clearAdSpaceFocus();
	}

	public AdEndAction retrieveAdEndAction() {
		return adSpaceController.retrieveAdEndAction();
	}

	public void setAdEndAction(AdEndAction adEndAction) {
		adSpaceController.setAdEndAction(adEndAction);
	}


	/**
	 * use to set ad sound event listener used for audio ad.
	 * */

	public void setAdSoundsEvenetListener(AdSoundsEventListener adSoundsEventListener) {
		adSpaceController.setAdSoundsEvenetListener(adSoundsEventListener);
	}

	/**
	 * Also clears the static permission listener, which other live AdSpaces share.
	 */
	private void cleanUp() {
		adSpaceController = null;
		listener = null;
		advertisingIdTask.cleanUp();
	}

	/**
	 * Reads the frame from the model as a map of Number values.
	 */
	public HashMap<String, Number> getFrameDictionary() {
        return adSpaceController.model().getFrame().asHashMap();
    }




	/**
	 * Inner class, so getContext() refers to the enclosing AdSpace. The exception argument is
	 * ignored, and linking happens only when an id was returned.
	 */
	class AdvertisingIdStatusListenerImpl implements AdvertisingIdStatusListener {
		@Override
		public void onIdRetrieved(String advertisingId, Exception e) {
			if(advertisingId != null){
				WSUserLinking wsUserLinking = new WSUserLinking(getContext(),advertisingId);
				wsUserLinking.link();
			}
		}
	}

}
