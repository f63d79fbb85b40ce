/*
 * Couples one media player with an optional video view placed in an ad-space layout, and reports
 * playback to a host through InstanceEventCallback. setSource must come before initialize, which
 * creates or reuses the player, builds a video view when a layout is given and none exists, and
 * starts audio-only preparation of the stored source. Settings made before the view or player
 * exists are held in fields and applied later, either in createVideoView or in onPrepared. The
 * cached state is written only by onPlayerStateChanged and read by play, pause, seeking and
 * fullscreen logic. Fullscreen moves the view between the layout and a dialog, pausing and
 * clearing the display around each move.
 */
package com.bellemex.internal.views.avrpc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bellemex.adspace.models.MediaType;
import com.bellemex.internal.managers.ModalWindowManager;

import java.util.EnumSet;
import java.util.HashMap;

public class AvController {

    private static final String TAG = "AVPlayer";
    private WsVideoView videoView;
    private AvMediaPlayer avMediaPlayer;
    private String source;
    /**
     * Pending closable delay for a view not yet built; -1 means none, and createVideoView resets
     * it to -1 after applying it.
     */
    private int closableDelay = -1;
    /**
     * Pending volume stored only while no player exists; onPrepared applies it and resets it to
     * -1.
     */
    private float volume = -1;
    /**
     * Pending seek position; -1 means none, otherwise onPrepared applies it truncated to int.
     */
    private float shouldSeekTo = -1;
    private boolean showControls = true;
    private boolean showProviderTitle = true;
    private boolean showProviderIcon = true;
    private Surface surface;
    /**
     * Last state reported by the player; null until the first onPlayerStateChanged call.
     */
    private PlayerState state;
    private InstanceEventCallback eventCallback;
    private float currentTime = 0;
    private RelativeLayout adspaceLayout;
    private Context context;
    private Dialog dialog;
    private boolean fullscreenWhenReady = false;
    private boolean adspacePaused = false;
    private String title;
    private String providerIconSource;
    private int videoWidth;
    private int videoHeight;
    /**
     * Frame saved by setVideoFrame while no view exists; createVideoView applies it once and then
     * nulls it.
     */
    HashMap<String, Number> frameMap;
    private boolean wasPlayingWhenGoingToBackground = false;
    private boolean closeCalledInFullscreenMode = false;
    private boolean playAfterFullscreenSwitch = false;
    private boolean surfaceActive = false;
    private boolean playWhenPrepared = false;
    private boolean inFullscreen = false;
    private AvPlayerStateHandler avPlayerStateHandler;
    private VideoViewListener videoViewListener;
    /**
     * States in which play() starts the player at once; in any other state, including null, play()
     * only sets playWhenPrepared.
     */
    EnumSet<PlayerState> playableState = EnumSet.of(PlayerState.PREPARED, PlayerState.PAUSED, PlayerState.FINISHED, PlayerState.CLOSED);

    VideoControlPanel videoControlPanel;
    /**
     * One instance is passed to every preparation, and onMetaDataAvailable also calls it directly.
     */
    private MediaPlayerCallbacks serviceCallback = new MediaPlayerCallbacks();

    public AvController(InstanceEventCallback eventCallback) {
        this.eventCallback = eventCallback;
        videoControlPanel = new VideoControlPanel();
    }

    public void initialize(Context context, RelativeLayout adspaceLayout, int height, int width) {

        // close() marks the player CLOSED after detaching the view, so dropping the reference here
        // makes the branch below build a fresh view.
        if (state != null && state == PlayerState.CLOSED) {
            videoView = null;
        }

        this.context = context;
        this.videoHeight = height;
        this.videoWidth = width;
        if (avMediaPlayer == null) {
            avMediaPlayer = new AvMediaPlayer(context);
        }


        // With no layout given, or a view that already exists, only the player is prepared again,
        // and the previously stored layout is kept.
        if (adspaceLayout == null || videoView != null) {
            avMediaPlayer.initiatePlayerAudioOnly(source, serviceCallback);
        } else {
            this.adspaceLayout = adspaceLayout;
            createVideoView(height, width);
            avMediaPlayer.initiatePlayerAudioOnly(source, serviceCallback);

        }
    }

    /**
     * Builds a new view and copies the settings buffered so far into it. It does not attach the
     * view; toggleVideoViewVisibility adds it to the layout the first time it is shown.
     */
    private WsVideoView createVideoView(int height, int width) {
        // This must run before closeVideoView, because cancelling the dialog there clears
        // inFullscreen. A view rebuilt while in fullscreen is then sent back to fullscreen after
        // the next prepare.
        if (inFullscreen) {
            fullscreenWhenReady = true;
        }
        closeVideoView();
        videoView = new WsVideoView(context, height, width);
        videoView.setVideoControlPanel(videoControlPanel);
        if (title != null) {
            videoView.setTitle(title);
        }
        videoViewListener = new VideoViewListener();
        videoView.setListener(videoViewListener);
        if (closableDelay != -1) {
            videoView.setClosableDelay(closableDelay);
            closableDelay = -1;
        }

        if (providerIconSource != null) {
            videoView.setProvicerIcon(providerIconSource);
        }


        videoView.setMediaPlayer(avMediaPlayer);
        videoView.setVideoHeight(height);
        videoView.initiate();
        // Buffering stays shown until onPrepared or onBufferingEnded clears it.
        videoView.setBuffering(true);

        RelativeLayout.LayoutParams videoViewLayoutParams;

        // The MATCH_PARENT values are replaced at once by the explicit pixel height and width
        // passed in.
        videoViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        videoViewLayoutParams.height = height;
        videoViewLayoutParams.width = width;
        videoView.setLayoutParams(videoViewLayoutParams);

        if (frameMap != null) {
            videoView.updateFrameSize(frameMap, inFullscreen);
            frameMap = null;
        }
        return videoView;
    }

    public WsVideoView getVideoView() {
        return videoView;
    }

    public void pause() {
        // The player is paused only while PLAYING, but the view is told to pause in every case so
        // its controls match.
        if (avMediaPlayer != null && state == PlayerState.PLAYING) {
            avMediaPlayer.pause();
        }
        if (videoView != null) {
            videoView.pause();
        }
    }


    /**
     * Detaches the display while a surface is live; surfaceCreated attaches the next surface
     * again.
     */
    public void onPause() {
        if (avMediaPlayer != null && surfaceActive) {
            avMediaPlayer.clearDisplay();
        }
    }

    public void adSpaceResumed() {
        adspacePaused = false;
        // Resumes only playback that adSpacePaused interrupted. The player must still be PAUSED,
        // and a live surface is required unless there is no view (audio only). If these fail, the
        // flag survives and onPrepared may consume it later.
        if ((surfaceActive || videoView == null) && state == PlayerState.PAUSED && wasPlayingWhenGoingToBackground) {
            wasPlayingWhenGoingToBackground = false;
            play();
        }
    }

    public void adSpacePaused() {
        adspacePaused = true;
        // Recorded before pause(), because pausing changes the cached state through the callback.
        if (state != null && state == PlayerState.PLAYING) {
            wasPlayingWhenGoingToBackground = true;

        }
        pause();

    }

    public boolean getFlagForAutoplay() {
        return playWhenPrepared;
    }

    /**
     * Rewinds to 0 and drops any pending seek, but leaves the player's state to whatever pause
     * reports.
     */
    public void stop() {
        if (avMediaPlayer != null) {
            avMediaPlayer.pause();
            avMediaPlayer.setCurrentTime(0);
        }
        shouldSeekTo = -1;
    }

    public void close() {
        closeVideoView();
        if (avMediaPlayer != null) {
            avMediaPlayer.pause();
            avMediaPlayer.setCurrentTime(0);
        }
        shouldSeekTo = -1;
        // Marking the player CLOSED is what makes the next initialize rebuild the view.
        if (avMediaPlayer != null) {
            avMediaPlayer.setState(PlayerState.CLOSED);
        }
    }

    /**
     * After this avMediaPlayer is null, so the next initialize creates a new player.
     */
    public void destruct() {
        if (avMediaPlayer != null) {
            avMediaPlayer.stop();
            avMediaPlayer.onDestroy();
            avMediaPlayer = null;
        }
        closeVideoView();
    }

    private void closeVideoView() {
        if (videoView != null) {
            videoView.stop();

            // While a dialog exists, the view is inside it, not in the layout. The flag tells
            // onDialogClose not to re-add the view but to request fullscreen again after the next
            // prepare.
            if (dialog != null) {
                closeCalledInFullscreenMode = true;
                setVideoModeDefault();
            } else {
                try {
                    // The indexOfChild check keeps removeViewAt from being called with -1 when the
                    // view is not in the layout.
                    if (adspaceLayout != null && videoView != null && adspaceLayout.indexOfChild(videoView) != -1) {
                        adspaceLayout.removeViewAt(adspaceLayout.indexOfChild(videoView));
                    }

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Shows the view and starts playback when the state allows it; otherwise it records the
     * request for onPrepared. ERROR ends the call before anything changes.
     */
    public void play() {
        if (state == PlayerState.ERROR) {
            return;
        }

        if (state == PlayerState.STOPPED) {
            // After a stop, the view is moved back into the layout, first being detached from any
            // other parent.
            if (adspaceLayout != null && videoView != null) {
                ViewGroup parent = (ViewGroup) videoView.getParent();
                if (parent != null) {
                    parent.removeView(videoView);
                }

                adspaceLayout.addView(videoView);

            }
        }
        if (videoView != null) {
            toggleVideoViewVisibility(true);

        }

        if (avMediaPlayer != null && playableState.contains(state)) {

            avMediaPlayer.start();
            // The view's playback UI starts only once surfaceCreated has supplied a surface.
            if (videoView != null && surface != null) {
                videoView.play();
            }
            // A fullscreen request deferred earlier is retried right after starting.
            // showFullscreen sets the flag again if the state is not yet PLAYING, PAUSED or
            // FINISHED.
            if (fullscreenWhenReady) {
                setFullscreen(true);
                fullscreenWhenReady = false;
            }
        } else {
            playWhenPrepared = true;
        }
    }

    public PlayerState getPlayerState() {
        // Reads the player directly instead of the cached field, so it returns null after
        // destruct.
        return avMediaPlayer != null ? avMediaPlayer.getPlayerState() : null;
    }

    private MediaType getMediaType() {
        // VIDEO whenever a view exists, otherwise AUDIO; used for the AvPlayerStateHandler
        // notifications.
        return videoView != null ? MediaType.VIDEO : MediaType.AUDIO;
    }

    /**
     * Only the true branch does anything, so calls with false change nothing. It needs a non-null
     * view and, when the view is detached, a non-null layout.
     */
    private void toggleVideoViewVisibility(boolean visible) {
        if (visible) {
            ViewGroup parent = ((ViewGroup) videoView.getParent());

            if (parent == null) {
                // The view is attached here on its first show, and the layout's height is then
                // fixed to its current size.
                adspaceLayout.addView(videoView);
                lockAdspaceHeight();
            }

            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoHeightMatchParent(inFullscreen);

            // The stored size is applied only outside fullscreen; in fullscreen the view matches
            // its parent's height instead.
            if (!inFullscreen) {
                videoView.updateVideoSize(videoWidth, videoHeight);

            }
            videoView.requestLayout();
        }
    }

    private void lockAdspaceHeight() {
        // Replaces the layout's height parameter with its current measured pixel height, so a
        // layout 300 px tall keeps a fixed 300 px height.
        ViewGroup.LayoutParams params = adspaceLayout.getLayoutParams();
        params.height = adspaceLayout.getHeight();
        adspaceLayout.setLayoutParams(params);
    }

    /**
     * Switches mode only in PLAYING, PAUSED or FINISHED. A FULLSCREEN request in any other case,
     * including when already fullscreen, is deferred through fullscreenWhenReady. DEFAULT is
     * otherwise ignored. UNDEFINDED toggles: from normal in PAUSED it goes fullscreen, and from
     * fullscreen, or in another state, it goes to default.
     */
    private void showFullscreen(final FullscreenState fullscreenState) {

        switch (fullscreenState) {
            case FULLSCREEN:
                if (!inFullscreen && (state == PlayerState.PLAYING || state == PlayerState.PAUSED || state == PlayerState.FINISHED)) {
                    setVideoModeFullscreen();
                } else {
                    fullscreenWhenReady = true;
                }
                break;
            case DEFAULT:
                if (inFullscreen && (state == PlayerState.PLAYING || state == PlayerState.PAUSED || state == PlayerState.FINISHED)) {
                    setVideoModeDefault();
                }
                break;
            case UNDEFINDED:
                if (!inFullscreen && (state == PlayerState.PLAYING || state == PlayerState.PAUSED || state == PlayerState.FINISHED)) {
                    setVideoModeFullscreen();
                } else {
                    setVideoModeDefault();
                }
                break;
        }
    }

    private void setVideoModeDefault() {
        inFullscreen = false;
        // Cancelling the dialog leaves it to onDialogClose to return the view and notify the host.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }

    /**
     * Needs the view to be a child of adspaceLayout, since it is removed from there by index
     * before the dialog shows it.
     */
    private void setVideoModeFullscreen() {
        inFullscreen = true;
        dialog = new FullScreenDialog(context, videoView, true,
                videoViewListener, this, new FullScreenDialog.DialogCallback() {

            @Override
            public void onDialogClose(boolean shouldPauseAllPlayers) {
                inFullscreen = false;
                ModalWindowManager.getInstance().onModalDismissed();
                ViewGroup parent = ((ViewGroup) videoView.getParent());
                if (avMediaPlayer != null) {
                    avMediaPlayer.clearDisplay();
                }
                // The state is read before pausing; onPrepared uses the flag to resume playback.
                playAfterFullscreenSwitch = state == PlayerState.PLAYING ? true : false;

                if (avMediaPlayer != null) {
                    avMediaPlayer.pause();
                }

                // Removal failures are ignored, for example when the view has no parent.
                try {
                    parent.removeViewAt(parent.indexOfChild(videoView));
                } catch (Exception e) {

                }

                // A close that happened in fullscreen leaves the view out of the layout and asks
                // for fullscreen again on the next prepare.
                if (closeCalledInFullscreenMode) {
                    closeCalledInFullscreenMode = false;
                    fullscreenWhenReady = true;
                } else {
                    adspaceLayout.addView(videoView);
                    videoView.initiate();
                    eventCallback.onEvent("fullscreen", false);
                }

                videoView.setFullscreenStatus(false);
                videoView.setContainerStandardSize();
            }

            @Override
            public void onDialogCreated() {
                eventCallback.onEvent("fullscreen", true);
                videoView.setFullscreenStatus(true);
                videoView.setContainerFullscreen();
            }

        });

        // The display is cleared before the view changes parent; surfaceCreated attaches the new
        // surface later.
        if (avMediaPlayer != null) {
            avMediaPlayer.clearDisplay();
        }
        playAfterFullscreenSwitch = state == PlayerState.PLAYING ? true : false;

        if (avMediaPlayer != null) {
            avMediaPlayer.pause();
        }
        // Removal by index requires the view to be in adspaceLayout at this point.
        adspaceLayout.removeViewAt(adspaceLayout.indexOfChild(videoView));
        dialog.show();
        // ModalWindowManager is notified as presenting here and as dismissed in onDialogClose.
        ModalWindowManager.getInstance().onModalPresenting();
    }

    public void setSource(String source) {
        // The new source is used only by the next initialize. If playback is running, the next
        // preparation starts playing automatically.
        if (source == null) {
            throw new IllegalArgumentException("Source cannot be null!");
        }
        if (state == PlayerState.PLAYING) {
            playWhenPrepared = true;
        }
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public void setCurrentTime(float value) {
        // Negative values are rejected. In PREPARED, PLAYING or PAUSED the player seeks at once to
        // the value truncated to int, so 12.9 becomes 12. In any other state, including FINISHED,
        // the value waits for onPrepared.
        if (value < 0) {
            throw new IllegalArgumentException("Current time can't be less than zero");
        }

        if (avMediaPlayer != null && (state == PlayerState.PREPARED || state == PlayerState.PLAYING || state == PlayerState.PAUSED)) {
            avMediaPlayer.setCurrentTime((int) value);
        } else {
            shouldSeekTo = value;
        }

    }

    public Number getCurrentTime() {
        // Last progress value reported through onProgressChanged; 0 until the first report.
        return currentTime;
    }


    /**
     * Applies the frame at once when a view exists, otherwise keeps it for createVideoView.
     * getVideoFrame therefore returns only a frame that is still pending.
     */
    public void setVideoFrame(HashMap<String, Number> frame) {
        Log.e("Video frame updated", "Frame updated");
        if (videoView != null) {
            videoView.updateFrameSize(frame, inFullscreen);
        } else {
            frameMap = frame;
        }
    }

    public HashMap<String, Number> getVideoFrame() {
        return frameMap;
    }

    public void controlsVisibility(boolean value) {
        showControls = value;
        if (videoView != null) {
            videoView.toggleControlsVisiblity(value);
        }

    }

    public boolean getControlsVisibility() {
        return showControls;
    }

    /**
     * The control flags live in the VideoControlPanel shared with the view, so the view only needs
     * to be told to refresh. Values set before the view exists take effect when it is built.
     */
    public void setControlsContainer(boolean value) {
        videoControlPanel.showControlsContainer = value;
        if (videoView != null) {
            videoView.manageControlsContainerVisibility();
        }
    }

    public boolean getControlsContainer() {
        return videoControlPanel.showControlsContainer;
    }

    public void showCloseButton(boolean value) {
        videoControlPanel.showCloseButton = value;
        if (videoView != null) {
            videoView.manageCloseButtonVisibiliy();
        }
    }

    public boolean getCloseButton() {
        return videoControlPanel.showCloseButton;
    }

    public void setPlayPauseButton(boolean value) {
        videoControlPanel.showPlayPauseButton = value;
        if (videoView != null) {
            videoView.managePlayPauseButtonVisibility();
        }
    }

    public boolean getPlayPauseButton() {
        return videoControlPanel.showPlayPauseButton;
    }

    public boolean getPlayPauseButtonVisibility() {
        return videoControlPanel.showPlayPauseButton;
    }

    public void setVideoTimeLabel(boolean value) {
        videoControlPanel.showVideoTimeLabel = value;
        if (videoView != null) {
            videoView.manageVideoTimeLabelVisibility();
        }
    }

    public boolean getVideoTimeLabel() {
        return videoControlPanel.showVideoTimeLabel;
    }

    public boolean isVideoTimeLabelVisible() {
        return videoControlPanel.showVideoTimeLabel;
    }

    public void setBufferingIndicator(boolean value) {
        videoControlPanel.showBufferingIndicator = value;
        if (videoView != null) {
            videoView.manageBufferingIndicatorVisibility();
        }
    }

    public boolean isBufferingIndicatorVisible() {
        return videoControlPanel.showBufferingIndicator;
    }

    public void setProgressBar(boolean value) {
        videoControlPanel.showProgressBar = value;
        if (videoView != null) {
            videoView.manageProgressBarVisibility();
        }
    }

    public boolean isProgressBarVisible() {
        return videoControlPanel.showProgressBar;
    }

    /**
     * Stored and passed to an existing view; the stored flag is not reapplied by createVideoView.
     */
    public void showProviderTitle(boolean value) {
        showProviderTitle = value;
        if (videoView != null) {
            videoView.showProviderText(value);
        }
    }

    public void showProviderIcon(boolean value) {
        showProviderIcon = value;
        if (videoView != null) {
            videoView.showProviderIcon(value);
        }
    }

    public void setFullscreenButton(boolean value) {
        videoControlPanel.showFullscreenButton = value;
        if (videoView != null) {
            videoView.manageFullscreenButtonVisibility();
        }
    }

    public boolean getFullscreenButton() {
        return videoControlPanel.showFullscreenButton;
    }


    /**
     * true maps to FULLSCREEN and false to DEFAULT, so both follow the state rules of
     * showFullscreen.
     */
    public void setFullscreen(boolean value) {
        if (value) {
            showFullscreen(FullscreenState.FULLSCREEN);
        } else {
            showFullscreen(FullscreenState.DEFAULT);
        }
    }

    public boolean getFullscreen() {
        return inFullscreen;
    }

    public void setProvicerIcon(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Source cannot be null!");
        }
        providerIconSource = value;
        if (videoView != null) {
            videoView.setProvicerIcon(value);
        }
    }

    public String getProvicerIcon() {
        return providerIconSource;
    }

    public void setMediaVolume(float value) {
        // The accepted range is 0 to 1 inclusive. With a player the volume is set now; before
        // initialize it waits for onPrepared.
        if (value < 0.0F || value > 1.0F) {
            throw new IllegalArgumentException("Volume value has to be between 0 and 1");
        }

        if (avMediaPlayer != null) {
            avMediaPlayer.setVolume(value);
        } else {
            volume = value;
        }
    }

    public float getMediaVolume() {
        return volume;
    }

    /**
     * Without a view, the value waits in closableDelay until createVideoView applies it and resets
     * it to -1.
     */
    public void setClosableDelay(int value) {
        if (videoView != null) {
            videoView.setClosableDelay(value);
        } else {
            closableDelay = value;
        }
    }

    public int getClosableDelay() {
        return closableDelay;
    }

    public void setTitle(String title) {
        if (title == null) {
            throw new IllegalArgumentException("Title cannot be null!");
        }
        this.title = title;
        if (videoView != null) {
            videoView.setTitle(title);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setAvListener(AvPlayerStateHandler listener) {
        this.avPlayerStateHandler = listener;
    }

    /**
     * onPrepared consumes this flag, so the next preparation starts playback; getFlagForAutoplay
     * exposes it.
     */
    public void adSpaceActivityResumed() {
        playWhenPrepared = true;
    }

    /**
     * UNDEFINDED is the toggle used by the expand button.
     */
    private enum FullscreenState {
        UNDEFINDED,
        FULLSCREEN,
        DEFAULT
    }

    public VideoControlPanel getVideoControlPanel() {
        return videoControlPanel;
    }

    /**
     * Event names used here are fullscreen, state, iconTap, videoTap, duration, currentTime,
     * readyState, error and metadata. The value type varies: state arrives as a string from
     * onPlayerStateChanged but as the enum from closeClicked.
     */
    public interface InstanceEventCallback {

        public void onEvent(String event, Object value);

    }

    private class VideoViewListener implements WsVideoView.VideoViewCallbacks {

        @Override
        public void surfaceCreated(Surface surface) {
            surfaceActive = true;
            if (!adspacePaused) {

                if (!playWhenPrepared) {
                    toggleVideoViewVisibility(false);
                } else {
                    toggleVideoViewVisibility(true);
                }

                AvController.this.surface = surface;
                // If the player was already playing, the view's playing UI is restored and its
                // controls are hidden.
                if (state == PlayerState.PLAYING && videoView != null) {
                    videoView.updatePlayerState(state);
                    videoView.play();
                    videoView.animateHideControlls();
                }
                if (avMediaPlayer != null && !adspacePaused) {
                    avMediaPlayer.setSurface(surface);
                }
            }
        }

        @Override
        public void playClicked() {
            if (avMediaPlayer != null) {
                avMediaPlayer.start();
            }
            if (videoView != null) {
                videoView.userInitiatedPlay();
            }

        }

        @Override
        public void pauseClicked() {
            pause();
        }

        @Override
        public void closeClicked() {
            // Closes first, then reports CLOSED to the host.
            close();
            eventCallback.onEvent("state", PlayerState.CLOSED);
        }

        @Override
        public void providerIconClicked() {
            eventCallback.onEvent("iconTap", null);

        }

        @Override
        public void expandButtonClicked() {
            showFullscreen(FullscreenState.UNDEFINDED);
        }

        @Override
        public void videoTouched(float X, float Y) {
            // Tap coordinates are sent under the keys x and y.
            HashMap<String, Float> coordinatesMap = new HashMap<String, Float>();
            coordinatesMap.put("x", X);
            coordinatesMap.put("y", Y);
            eventCallback.onEvent("videoTap", coordinatesMap);
        }

        @Override
        public void surfaceDestroyed(SurfaceTexture surface) {
            if (avMediaPlayer != null) {
                avMediaPlayer.clearDisplay();
            }

            surfaceActive = false;
        }
    }

    private class MediaPlayerCallbacks implements AvMediaPlayer.WsVideoPlayerCallback {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            if (videoView != null) {
                videoView.onServicePrepared(mediaPlayer);
                videoView.setBuffering(false);
            }

            if (volume != -1) {
                avMediaPlayer.setVolume(volume);
                volume = -1;
            }

            if (shouldSeekTo != -1) {
                avMediaPlayer.setCurrentTime((int) shouldSeekTo);
                shouldSeekTo = -1;
            }
            boolean shouldPlay = false;
            if (playAfterFullscreenSwitch) {
                shouldPlay = true;
                playAfterFullscreenSwitch = false;
            }

            if (playWhenPrepared) {
                shouldPlay = true;
                playWhenPrepared = false;
            }

            if (wasPlayingWhenGoingToBackground) {
                shouldPlay = true;
                wasPlayingWhenGoingToBackground = false;
            }

            if (shouldPlay) {
                play();
            }

            if (fullscreenWhenReady) {
                fullscreenWhenReady = false;
                setFullscreen(true);
            }

            eventCallback.onEvent("duration", avMediaPlayer.getDuration());


        }

        @Override
        public void onProgressChanged(double progress) {
            // The position is cached for getCurrentTime and forwarded to the host and view as a
            // float.
            currentTime = (float) progress;
            eventCallback.onEvent("currentTime", (float) progress);

            if (videoView != null)
                videoView.onProgressChanged(progress);
        }

        @Override
        public void onInitiated(MediaPlayer mMediaPlayer) {
            if (videoView != null) {
                videoView.onServiceInitiated(mMediaPlayer);
            }

        }

        @Override
        public void onPlayerStateChanged(PlayerState value) {
            // PREPARED is cached but not reported to the host.
            if (value != PlayerState.PREPARED) {
                eventCallback.onEvent("state", value.toString());
            }

            state = value;
            if (videoView != null) {
                videoView.updatePlayerState(value);
            }
        }

        @Override
        public void onReadyStateChanged(ReadyState value) {
            eventCallback.onEvent("readyState", value.toString());
        }

        @Override
        public void onMediaError(int what, int extra) {
            // Any media error leaves fullscreen before the host is told. With extra -1004 the
            // message becomes "Extra code: -1004".
            inFullscreen = false;
            setVideoModeDefault();
            String errorMessage = "Extra code: " + extra;
            HashMap<String, Object> errorMap = new HashMap<String, Object>();
            errorMap.put("domain", 20);
            errorMap.put("code", what);
            errorMap.put("name", "Media error");
            errorMap.put("message", errorMessage);
            eventCallback.onEvent("error", errorMap);
        }

        @Override
        public void onMediaStarting() {
            if (avPlayerStateHandler != null) {
                avPlayerStateHandler.onMediaStarting(getMediaType());
            }
        }

        @Override
        public void onMediaCompleted() {
            if (avPlayerStateHandler != null) {
                avPlayerStateHandler.onMediaCompleted(getMediaType());
            }

            // The view is shown as FINISHED here, but the cached state changes only through
            // onPlayerStateChanged.
            if (videoView != null) {
                videoView.updatePlayerState(PlayerState.FINISHED);
                videoView.updateVideoViewOnMediaCompleted();
            }

        }

        @Override
        public void onMediaStopped() {
            if (avPlayerStateHandler != null) {
                avPlayerStateHandler.onMediaStopped(getMediaType());
            }
        }

        @Override
        public void onBufferingStarted() {
            if (videoView != null) {
                videoView.setBuffering(true);
            }
        }

        @Override
        public void onBufferingEnded() {
            if (videoView != null) {
                videoView.setBuffering(false);
            }
        }

        @Override
        public void onMetaDataAvailable(HashMap<String, Object> value) {
            // Metadata is forwarded first, then a METADATA readyState event is sent through this
            // same callback.
            eventCallback.onEvent("metadata", value);
            serviceCallback.onReadyStateChanged(ReadyState.METADATA);
        }
    }
}
