package com.bellemex.internal.managers;

import android.net.Uri;
import android.os.AsyncTask;

/**
 * @class WSNotificationManager This Class will notify the ad server regarding video and audio
 *        playing events.
 */
public class WSNotificationManager {
    /* *** Constants for the notification server *** */
    private static final String BASE_URL = "https://engine.adserver.example/map/engine/adnotification";
    /**
     * Only the name of the device id parameter changes in regulated mode. The uuid value is
     * appended exactly as it was passed in.
     */
    private static final String URL_PARAMETER_OPEN_UDID = "openUdid";
    private static final String URL_PARAMETER_OPEN_UDID_REGULATED_MODE = "openUdid.sha1";
    private static final String URL_PARAMETER_ADID = "adId";
    private static final String URL_PARAMETER_REQID = "reqId";
    private static final String URL_PARAMETER_SID = "sid";
    private static final String URL_PARAMETER_OPERATION = "operation";
    private static final String URL_PARAMETER_MEDIA_NAME = "mediaName";
    private static final String URL_PARAMETER_PLAY_TIME = "playTime";

    private static final String OP_VIDEO_START = "videoStart";
    private static final String OP_VIDEO_STOPPED = "videoStopped";
    private static final String OP_VIDEO_PLAYED_TO_END = "videoPlayedToEnd";
    private static final String OP_AUDIO_START = "audioStart";
    private static final String OP_AUDIO_PAUSED = "audioPaused";
    private static final String OP_AUDIO_PLAYED_TO_END = "audioPlayedToEnd";

    /**
     * Stays false until initNotificationManager sets it. The same applies to the id fields, which
     * stay null when the no-argument constructor is used.
     */
    private boolean isRegulatedModeEnabled = false;

    private String uuid;
    private String sid;
    private String reqId;
    private String mediaName;
    private String adId;

    private HttpManager httpManager = new HttpManager();

    /**
     * Constructor for WSNotificationManager with the list of the parameters that the address url
     * needs.
     * 
     * @param uuid - the device identifier
     * @param sid - this is a unique key of the advertiser application
     * @param reqId
     * @param adId
     * @param mediaName
     * @param isRegulatedModeEnabled - declare whether the regulated mode is enabled
     */
    public WSNotificationManager(final String uuid, final String sid, final String reqId,
            final String adId, final String mediaName,
            final boolean isRegulatedModeEnabled) {
        // The constructor and initNotificationManager share one path, so either way of setting up
        // yields the same URL parameters.
        initNotificationManager(uuid, sid, reqId, adId,
                mediaName, isRegulatedModeEnabled);
    }

    /**
     * Constructor for WSNotificationManager
     */
    public WSNotificationManager() {
        // initialization can be after construction
    }

    /**
     * Initializes the list of the parameters that the address url needs.
     * 
     * @param uuid - the device identifier
     * @param sid - this is a unique key of the advertiser application
     * @param reqId
     * @param adId
     * @param mediaName
     * @param isRegulatedModeEnabled
     */
    public void initNotificationManager(final String uuid, final String sid, final String reqId,
            final String adId,
            final String mediaName, final boolean isRegulatedModeEnabled) {
        this.uuid = uuid;
        this.sid = sid;
        this.reqId = reqId;
        this.adId = adId;
        this.mediaName = mediaName;
        this.isRegulatedModeEnabled = isRegulatedModeEnabled;

    }

    /**
     * Handle the video started event.
     */
    public void notifyVideoStarted() {
        notifyAdServer(OP_VIDEO_START);
    }

    /**
     * Handle the video stoped event.
     */
    public void notifyVideoStoped(final int playingTime) {
        notifyAdServer(OP_VIDEO_STOPPED, convertPlayingTimeToSeconds(playingTime));
    }

    /**
     * Handle the video played to end event.
     */
    public void notifyVideoPlayedToEnd(final int playingTime) {
        notifyAdServer(OP_VIDEO_PLAYED_TO_END, convertPlayingTimeToSeconds(playingTime));
    }

    /**
     * Handle the audio started event.
     */
    public void notifyAudioStarted() {
        notifyAdServer(OP_AUDIO_START);
    }

    /**
     * Handle the audio paused event.
     */
    public void notifyAudioPaused(final int playingTime) {
        notifyAdServer(OP_AUDIO_PAUSED, convertPlayingTimeToSeconds(playingTime));
    }

    /**
     * Handle the audio played to end event
     */
    public void notifyAudioPlayedToEnd(final int playingTime) {
        notifyAdServer(OP_AUDIO_PLAYED_TO_END, convertPlayingTimeToSeconds(playingTime));
    }

    /**
     * Handle custom operation, this can be used to add some more functionalities.
     */
    public void notifyCustomOperationToAdServer(final String operation) {
        // The operation string is sent as given, with no playTime parameter.
        notifyAdServer(operation);
    }

    /**
     * This is a general function that connect the notification server. The request is sent from
     * an Async task because the http request can not run in the main thread.
     */
    private void notifyAdServer(final String operation) {
        sendServerRequest(createNotificationUrl(operation));
    }

    private int convertPlayingTimeToSeconds(final int playingTime) {
        // Milliseconds are truncated to whole seconds, for example 2500 gives 2 and 999 gives 0.
        // Zero and negative values give 0.
        return (playingTime > 0 ? (int) Math.floor(playingTime / 1000) : 0);
    }

    private void notifyAdServer(final String operation, final int playingTime) {
        // Rebuilds from the finished base URL so that playTime comes last, after mediaName.
        Uri.Builder notificationUriBuilder = Uri.parse(createNotificationUrl(operation))
                .buildUpon();
        notificationUriBuilder.appendQueryParameter(URL_PARAMETER_PLAY_TIME,
                Integer.toString(playingTime));
        sendServerRequest(notificationUriBuilder.build().toString());
    }

    private void sendServerRequest(final String notificationUrl) {
        // Each request gets a fresh task, because an AsyncTask instance can be executed only once.
        new NotifyServerTask().execute(notificationUrl);
    }

    private String createNotificationUrl(final String operation) {
        Uri.Builder notificationUriBuilder = Uri.parse(BASE_URL).buildUpon();
        String nameOfOpenUdidParameter = isRegulatedModeEnabled ? URL_PARAMETER_OPEN_UDID_REGULATED_MODE
                : URL_PARAMETER_OPEN_UDID;
        // Parameter order is fixed here, and every request carries all six values.
        notificationUriBuilder.appendQueryParameter(nameOfOpenUdidParameter, uuid);
        notificationUriBuilder.appendQueryParameter(URL_PARAMETER_ADID, adId);
        notificationUriBuilder.appendQueryParameter(URL_PARAMETER_REQID, reqId);
        notificationUriBuilder.appendQueryParameter(URL_PARAMETER_SID, sid);
        notificationUriBuilder.appendQueryParameter(URL_PARAMETER_OPERATION, operation);
        notificationUriBuilder.appendQueryParameter(URL_PARAMETER_MEDIA_NAME, mediaName);
        return notificationUriBuilder.build().toString();
    }

    /**
     * Sends the notification request to the server in the background.
     */
    private class NotifyServerTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(final String... params) {
            try {
                // The response is ignored and any exception is dropped, so a failed notification
                // is never retried.
                httpManager.getResponseFromHttpRequest(params[0], null);

            } catch (Exception e) {
                // unfortunately nothing we can do
            }
            return null;
        }
    }

}
