/*
 * Exposes an audio player to remote callers over Wisper under the class name wisp.ai.Audio, and
 * hands every call to one AvController per instance. registerRpcClass declares which remote
 * methods and properties exist and which Java methods of this class serve them. After
 * construction, setRemoteObjectController supplies the ad space, the web view's context and the
 * event listener. setSource then gives the controller that context and initializes it. Player
 * events come back through onEvent and go to the remote side until destruct clears the remote
 * controller.
 */
package com.bellemex.internal.views.avrpc;

import android.content.Context;
import android.util.Log;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AdState;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.controller.RemoteObjectController;

import java.util.Random;

public class RPCAudioController implements Wisper, AvController.InstanceEventCallback {

    private static final String TAG = "RPCAudioController";

    /**
     * The WISP declaration
     *
     * @return Wisper Class Model
     */
    public static WisperClassModel registerRpcClass() {

        WisperClassModel wisperClassModel = new WisperClassModel(RPCAudioController.class, "wisp.ai.Audio");

        // Each method's remote name and Java name are the same here, so remote play, pause and
        // stop calls reach the methods of those names below.
        WisperMethod play = new WisperMethod("play", "play");
        WisperMethod pause = new WisperMethod("pause", "pause");
        WisperMethod stop = new WisperMethod("stop", "stop");

        WisperProperty src = new WisperProperty("src", WisperPropertyAccess.READ_WRITE, "setSource", WisperParameterType.STRING);
        WisperProperty currentTime = new WisperProperty(
                "currentTime",
                WisperPropertyAccess.READ_WRITE,
                "setCurrentTime",
                WisperParameterType.NUMBER);
        // The remote name volume is paired with setMediaVolume, not with a setVolume method.
        // Likewise src points at setSource and currentTime at setCurrentTime, which take the
        // STRING and NUMBER types declared here.
        WisperProperty volume = new WisperProperty("volume", WisperPropertyAccess.READ_WRITE, "setMediaVolume",
                WisperParameterType.NUMBER);

        wisperClassModel.addInstanceMethod(play);
        wisperClassModel.addInstanceMethod(pause);
        wisperClassModel.addInstanceMethod(stop);

        wisperClassModel.addProperty(src);
        wisperClassModel.addProperty(currentTime);
        wisperClassModel.addProperty(volume);

        return wisperClassModel;
    }

    //----------------------------------------------------------------------------------------------
    // Fields
    //----------------------------------------------------------------------------------------------

    protected AvController controller;
    protected RemoteObjectController remoteObjectController;
    /**
     * A random id used in log lines and passed to the ad space when the event listener is
     * obtained.
     */
    protected int mediaInstanceId;
    protected Context context;
    /**
     * Starts as the ad space's provided state and is then set by onPause and onResume; the video
     * subclass reads it in setSource.
     */
    protected AdState adState;
    /**
     * Private, so the video subclass keeps its own field of the same name.
     */
    private AdSpace adSpace;

    //----------------------------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------------------------

    public RPCAudioController() {

        // The controller gets this object as its InstanceEventCallback, so its events arrive in
        // onEvent.
        controller = new AvController(this);

        // nextInt(1000) yields 0 to 999, so the id ranges from 1 to 1000.
        mediaInstanceId = new Random().nextInt(1000) + 1;
        Log.d(TAG, "New instance created: " + mediaInstanceId);
    }

    //----------------------------------------------------------------------------------------------
    // Setters
    //----------------------------------------------------------------------------------------------

    @Override
    public void setRemoteObjectController(RemoteObjectController remoteObjectController) {

        this.remoteObjectController = remoteObjectController;
        adSpace = (AdSpace) remoteObjectController.getExtra("adspace");
        WSWebView webView = (WSWebView) remoteObjectController.getExtra("webview");
        adState = adSpace.getProvidedAdState();
        // The listener is built for this object and its id, and it is installed on the controller
        // before any source is set.
        setMediaEventListener(adSpace.getAvListenerInstance(this, mediaInstanceId));
        // The context is stored for setSource; until this line runs, setSource passes null.
        context = webView.getContext();
    }

    //----------------------------------------------------------------------------------------------
    // Public methods
    //----------------------------------------------------------------------------------------------

    @Override
    public void destruct() {
        Log.e(TAG, "Method called: destruct() " + mediaInstanceId);
        // Clearing this before the controller is destroyed makes onEvent drop any event emitted
        // from here on.
        remoteObjectController = null;
        controller.destruct();
    }

    public void play() {
        Log.d(TAG, "Method called: play() " + mediaInstanceId);
        controller.play();
    }

    public void adSpaceResumed() {
        Log.d(TAG, "Method called: adSpaceResumed() " + mediaInstanceId);
        controller.adSpaceResumed();
    }

    public void adSpacePaused() {
        Log.e(TAG, "Method called: adSpacePaused() " + mediaInstanceId);
        controller.adSpacePaused();
    }

    public void pause() {
        Log.d(TAG, "Method called: pause() " + mediaInstanceId);
        controller.pause();
    }

    public void stop() {
        Log.d(TAG, "Method called: stop() " + mediaInstanceId);
        controller.stop();
    }

    public void setCurrentTime(Number currentTime) {
        Log.d(TAG, "Method called: setCurrentTime() " + mediaInstanceId);
        // floatValue accepts whatever Number the remote side sends; for example, an Integer 5
        // becomes 5.0f.
        controller.setCurrentTime(currentTime.floatValue());
    }

    public Number getCurrentTime() {
        return controller.getCurrentTime();
    }

    public void setMediaVolume(Number volume) {
        Log.d(TAG, "Method called: setMediaVolume() " + mediaInstanceId);
        controller.setMediaVolume(volume.floatValue());
    }

    public Number getMediaVolume() {
        return controller.getMediaVolume();
    }

    public void setSource(String src) {

        Log.d(TAG, "Method called: setSource(), src:" + src + " " + mediaInstanceId);

        controller.setSource(src);
        // Audio has no view, so there is no parent layout and -1 is passed for both size
        // arguments.
        controller.initialize(context, null, -1, -1);
    }

    public String getSource() {
        return controller.getSource();
    }

    @Override
    public void onEvent(String eventID, Object value) {

        Log.d(TAG, "Sending event: " + eventID + ", Value: " + value + ", Id: " + mediaInstanceId);

        // Null before setRemoteObjectController and after destruct; events in those windows are
        // only logged.
        if (remoteObjectController != null) {
            remoteObjectController.sendInstanceEvent(this, eventID, value);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Protected methods
    //----------------------------------------------------------------------------------------------

    protected void setMediaEventListener(AvPlayerStateHandler eventListener) {
        // Replaces the controller's listener; setRemoteObjectController calls this with the ad
        // space's listener.
        controller.setAvListener(eventListener);
    }

    public void onPause() {
        controller.onPause();
        // The audio setSource ignores adState, but the video subclass's setSource checks it.
        adState = AdState.PAUSED;
    }

    public void onResume() {
        // Calls adSpaceActivityResumed, not the adSpaceResumed used by the method of that name
        // above.
        controller.adSpaceActivityResumed();
        adState = AdState.RESUMED;
    }
}
