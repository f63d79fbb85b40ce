/*
 * Extends the audio bridge into a video player registered as wisp.ai.Video. It adds remote
 * properties for fullscreen, on-screen controls, frame, title, icon and close timing, each passed
 * on to the inherited AvController. setRemoteObjectController is overridden to fill this class's
 * own adSpace field, which setFullscreen uses. setSource differs from the audio version: while
 * adState is RESUMED or UNDEFINED, it attaches the player to the web view's parent layout at the
 * web view's size, and otherwise it initializes without a view. onResume sets adState back to
 * RESUMED, so a later setSource attaches again.
 */
package com.bellemex.internal.views.avrpc;

import android.util.Log;
import android.widget.RelativeLayout;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AdState;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.controller.RemoteObjectController;

import java.util.HashMap;

public class RPCVideoController extends RPCAudioController {

    private static final String TAG = "RPCVideoController";

    /**
     * Separate from the superclass's private adSpace. Only this class's setRemoteObjectController
     * assigns it, and setFullscreen dereferences it, so that setter has to run before
     * setFullscreen.
     */
    private AdSpace adSpace;
    /**
     * The WISP declaration
     *
     * @return Wisper Class Model
     */
    public static WisperClassModel registerRpcClass() {
        WisperClassModel wisperClassModel = new WisperClassModel(RPCVideoController.class, "wisp.ai.Video");

        // Remote and Java method names match; close is registered further down, between the
        // properties.
        WisperMethod play = new WisperMethod("play", "play");
        WisperMethod pause = new WisperMethod("pause", "pause");
        WisperMethod stop = new WisperMethod("stop", "stop");
        WisperMethod close = new WisperMethod("close", "close");


        // Remote names and setter names differ in places: iconPath maps to setProvicerIcon, frame
        // to setVideoFrame and timeLabel to setVideoTimeLabel. These strings are the names of the
        // methods below, so the two change together.
        WisperProperty mSrc = new WisperProperty("src", WisperPropertyAccess.READ_WRITE, "setSource", WisperParameterType.STRING);
        WisperProperty mCurrentTime = new WisperProperty("currentTime", WisperPropertyAccess.READ_WRITE, "setCurrentTime", WisperParameterType.NUMBER);
        WisperProperty controls = new WisperProperty("controls", WisperPropertyAccess.READ_WRITE, "setControls", WisperParameterType.BOOLEAN);
        WisperProperty closeButton = new WisperProperty("closeButton", WisperPropertyAccess.READ_WRITE, "setCloseButton", WisperParameterType.BOOLEAN);
        WisperProperty fullscreen = new WisperProperty("fullscreen", WisperPropertyAccess.READ_WRITE, "setFullscreen", WisperParameterType.BOOLEAN);
        WisperProperty fullscreenButton = new WisperProperty("fullscreenButton", WisperPropertyAccess.READ_WRITE, "setFullscreenButton", WisperParameterType.BOOLEAN);
        WisperProperty iconPath = new WisperProperty("iconPath", WisperPropertyAccess.READ_WRITE, "setProvicerIcon", WisperParameterType.STRING);
        WisperProperty closableDelay = new WisperProperty("closableDelay", WisperPropertyAccess.READ_WRITE, "setClosableDelay", WisperParameterType.NUMBER);
        WisperProperty volume = new WisperProperty("volume", WisperPropertyAccess.READ_WRITE, "setMediaVolume", WisperParameterType.NUMBER);
        WisperProperty title = new WisperProperty("title", WisperPropertyAccess.READ_WRITE, "setTitle", WisperParameterType.STRING);
        // HASHMAP pairs with the HashMap<String, Number> parameter of setVideoFrame.
        WisperProperty frame = new WisperProperty("frame", WisperPropertyAccess.READ_WRITE, "setVideoFrame", WisperParameterType.HASHMAP);
        WisperProperty playPauseButton = new WisperProperty("playPauseButton", WisperPropertyAccess.READ_WRITE, "setPlayPauseButton", WisperParameterType.BOOLEAN);
        WisperProperty timeLabel = new WisperProperty("timeLabel", WisperPropertyAccess.READ_WRITE, "setVideoTimeLabel", WisperParameterType.BOOLEAN);
        WisperProperty bufferingIndicator = new WisperProperty("bufferingIndicator", WisperPropertyAccess.READ_WRITE, "setBufferingIndicator", WisperParameterType.BOOLEAN);
        WisperProperty progressBar = new WisperProperty("progressBar", WisperPropertyAccess.READ_WRITE, "setProgressBar", WisperParameterType.BOOLEAN);
        WisperProperty controlsContainer = new WisperProperty("controlsContainer", WisperPropertyAccess.READ_WRITE, "setControlsContainer", WisperParameterType.BOOLEAN);

        wisperClassModel.addInstanceMethod(play);
        wisperClassModel.addInstanceMethod(pause);
        wisperClassModel.addInstanceMethod(stop);

        wisperClassModel.addProperty(mSrc);
        wisperClassModel.addProperty(mCurrentTime);
        wisperClassModel.addProperty(controls);
        wisperClassModel.addProperty(closeButton);
        wisperClassModel.addProperty(fullscreen);
        wisperClassModel.addProperty(fullscreenButton);
        wisperClassModel.addProperty(iconPath);
        wisperClassModel.addProperty(closableDelay);
        wisperClassModel.addProperty(volume);
        wisperClassModel.addProperty(title);
        wisperClassModel.addInstanceMethod(close);
        wisperClassModel.addProperty(frame);
        wisperClassModel.addProperty(playPauseButton);
        wisperClassModel.addProperty(timeLabel);
        wisperClassModel.addProperty(bufferingIndicator);
        wisperClassModel.addProperty(progressBar);
        wisperClassModel.addProperty(controlsContainer);

        return wisperClassModel;
    }

    @Override
    public void setRemoteObjectController(RemoteObjectController remoteObjectController) {
        // Repeats the superclass steps but assigns this class's adSpace field, which the inherited
        // setter cannot reach.
        this.remoteObjectController = remoteObjectController;

        adSpace = (AdSpace) remoteObjectController.getExtra("adspace");
        // adState is read here before any source is set, so the first setSource decides attachment
        // from the ad space's provided state.
        adState = adSpace.getProvidedAdState();

        setMediaEventListener(adSpace.getAvListenerInstance(this, mediaInstanceId));

        WSWebView webView = (WSWebView) remoteObjectController.getExtra("webview");
        // The context comes from the same web view that setSource later uses as the parent and
        // size source.
        context = webView.getContext();

    }

    @Override
    public void play() {
        // Same as the inherited play except for the log tag.
        Log.d(TAG, "Method called: play() " + mediaInstanceId);
        controller.play();
    }


    public void close() {
        Log.d(TAG, "Method called: close() " + mediaInstanceId);
        controller.close();
    }

    public void setControls(Boolean show) {
        Log.d(TAG, "Method called: setControls(), value: " + show + ", id: " + mediaInstanceId);
        // Backs the remote controls property; getControls reads the same visibility back from the
        // controller.
        controller.controlsVisibility(show);
    }

    public boolean getControls() {
        return controller.getControlsVisibility();
    }

    public void setControlsContainer(Boolean show) {
        controller.setControlsContainer(show);
    }

    public boolean getControlsContainer() {
        return controller.getControlsContainer();
    }

    public void setVideoFrame(HashMap<String, Number> dict) {
        controller.setVideoFrame(dict);
    }

    public HashMap<String, Number> getVideoFrame() {
        return controller.getVideoFrame();
    }

    public void setCloseButton(Boolean show) {
        Log.d(TAG, "Method called: setCloseButton() " + mediaInstanceId);
        controller.showCloseButton(show);
    }

    public boolean getCloseButton() {
        return controller.getCloseButton();
    }

    public void setPlayPauseButton(Boolean show) {
        controller.setPlayPauseButton(show);
    }

    public boolean getPlayPauseButton() {
        return controller.getPlayPauseButton();
    }

    public void setVideoTimeLabel(Boolean show) {
        controller.setVideoTimeLabel(show);
    }

    public boolean getVideoTimeLabel() {
        return controller.getVideoTimeLabel();
    }

    public void setBufferingIndicator(Boolean show) {
        controller.setBufferingIndicator(show);
    }

    public boolean getBufferingIndicator() {
        // The getter names differ from the setters: buffering indicator and progress bar are read
        // through the controller's is...Visible methods.
        return controller.isBufferingIndicatorVisible();
    }

    public void setProgressBar(Boolean show) {
        controller.setProgressBar(show);
    }

    public boolean getProgressBar() {
        return controller.isProgressBarVisible();
    }

    public void setFullscreen(Boolean value) {
        Log.d(TAG, "Method called: setFullscreen(), value: " + value + ", id: " + mediaInstanceId);
        // Uses this class's adSpace, which is null until setRemoteObjectController runs. Ad space
        // focus is cleared for both true and false values before the controller changes
        // fullscreen.
        adSpace.clearAdSpaceFocus();
        controller.setFullscreen(value);
    }

    public boolean getFullscreen() {
        return controller.getFullscreen();
    }

    public void setFullscreenButton(Boolean show) {
        Log.d(TAG, "Method called: setFullscreenButton() " + mediaInstanceId);
        controller.setFullscreenButton(show);
    }

    public boolean getFullscreenButton() {
        return controller.getFullscreenButton();
    }

    public void setProvicerIcon(String url) {
        Log.d(TAG, "Method called: setProvicerIcon() " + mediaInstanceId);
        controller.setProvicerIcon(url);
    }

    public String getProvicerIcon() {
        return controller.getProvicerIcon();
    }

    public void setClosableDelay(Number delay) {
        Log.d(TAG, "Method called: setClosableDelay() " + mediaInstanceId);
        // intValue truncates, so a remote 2.9 becomes 2.
        controller.setClosableDelay(delay.intValue());
    }

    public int getClosableDelay() {
        return controller.getClosableDelay();
    }

    @Override
    public void setSource(String src) {

        Log.d(TAG, "Method called: setSource(), src:" + src + " " + mediaInstanceId);

        // Needs remoteObjectController; after destruct it is null, and this line throws a
        // NullPointerException.
        WSWebView webView = (WSWebView) remoteObjectController.getExtra("webview");
        controller.setSource(src);

        // Attach the player to the web view's parent only while the ad is active
        if (adState == AdState.RESUMED || adState == AdState.UNDEFINED) {
            // Height is passed before width. The parent is cast to RelativeLayout, which throws if
            // it is another layout type. For example, with adState UNDEFINED the player is placed
            // in that parent at the web view's size.
            controller.initialize(context, (RelativeLayout) webView.getParent(), webView.getWSWebViewHeight(), webView.getWSWebViewWidth());
        } else {
            // Taken for PAUSED or any other state, with no parent and -1 sizes as in audio. A
            // later onResume sets RESUMED but does not re-run this initialization.
            controller.initialize(context, null, -1, -1);
        }
    }

    public void setTitle(String text) {
        Log.d(TAG, "Method called: setTitle(), title: " + text + " " + mediaInstanceId);
        controller.setTitle(text);
    }

    public String getTitle() {
        return controller.getTitle();
    }

    @Override
    public void onResume() {
        Log.e(TAG, "Activity resumed");


        // Same steps as the inherited onResume, plus an error-level log line.
        controller.adSpaceActivityResumed();

        if (remoteObjectController != null) {
        }

        // A setSource after this point takes the attaching branch.
        adState = AdState.RESUMED;
    }
}
