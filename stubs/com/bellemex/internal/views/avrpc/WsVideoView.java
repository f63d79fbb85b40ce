/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.views.avrpc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Plain video view: a texture for the picture, a title line and one control that plays, pauses
 * or (with the close button on) closes. The panel flags say which parts show.
 */
public class WsVideoView extends RelativeLayout {

    public interface VideoViewCallbacks {
        void surfaceCreated(Surface surface);

        void playClicked();

        void pauseClicked();

        void closeClicked();

        void providerIconClicked();

        void expandButtonClicked();

        void videoTouched(float x, float y);

        void surfaceDestroyed(SurfaceTexture surface);
    }

    private final TextureView textureView;
    private final TextView titleView;
    private final TextView controlView;
    private VideoControlPanel panel = new VideoControlPanel();
    private VideoViewCallbacks listener;
    private PlayerState playerState;
    private int closableDelay;
    private int videoHeight;
    private boolean fullscreen;
    private boolean buffering;

    public WsVideoView(Context context, int height, int width) {
        super(context);
        videoHeight = height;
        setBackgroundColor(Color.BLACK);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        controlView = new TextView(context);
        controlView.setTextColor(Color.WHITE);
        controlView.setBackgroundColor(0xFF3F51B5);
        controlView.setPadding(16, 8, 16, 8);
        LayoutParams controlParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        controlParams.addRule(ALIGN_PARENT_BOTTOM);
        controlParams.addRule(ALIGN_PARENT_RIGHT);
        addView(controlView, controlParams);
        controlView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                if (playerState == PlayerState.PLAYING) {
                    listener.pauseClicked();
                } else {
                    listener.playClicked();
                }
            }
        });
        updateControl();
    }

    public void initiate() {
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (listener != null) {
                    listener.surfaceCreated(new Surface(surface));
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (listener != null) {
                    listener.surfaceDestroyed(surface);
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        textureView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                    listener.videoTouched(event.getX(), event.getY());
                }
                return true;
            }
        });
    }

    private void updateControl() {
        String text = playerState == PlayerState.PLAYING ? "Pause" : "Play";
        if (buffering) {
            text = "…";
        }
        controlView.setText(text);
        controlView.setVisibility(panel.showControlsContainer && panel.showPlayPauseButton ? VISIBLE : GONE);
    }

    public void setVideoControlPanel(VideoControlPanel panel) {
        this.panel = panel;
        updateControl();
    }

    public void setListener(VideoViewCallbacks listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setClosableDelay(int closableDelay) {
        this.closableDelay = closableDelay;
    }

    public void setProvicerIcon(String iconSource) {
        titleView.setContentDescription(iconSource);
    }

    public void setMediaPlayer(AvMediaPlayer mediaPlayer) {
    }

    public void setVideoHeight(int height) {
        videoHeight = height;
    }

    public void setBuffering(boolean buffering) {
        this.buffering = buffering;
        updateControl();
    }

    /** Places the view at frame {x, y, width, height}; fullscreen keeps it filling its parent. */
    public void updateFrameSize(HashMap<String, Number> frame, boolean inFullscreen) {
        if (inFullscreen || frame == null || getLayoutParams() == null) {
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = frame.get("width").intValue();
        params.height = frame.get("height").intValue();
        setLayoutParams(params);
        setTranslationX(frame.get("x").floatValue());
        setTranslationY(frame.get("y").floatValue());
    }

    public void play() {
        updatePlayerState(PlayerState.PLAYING);
    }

    public void pause() {
        updatePlayerState(PlayerState.PAUSED);
    }

    public void stop() {
        updatePlayerState(PlayerState.STOPPED);
    }

    public void userInitiatedPlay() {
        play();
    }

    public void updatePlayerState(PlayerState state) {
        playerState = state;
        updateControl();
    }

    public void setVideoHeightMatchParent(boolean matchParent) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : videoHeight;
            setLayoutParams(params);
        }
    }

    public void updateVideoSize(int width, int height) {
        ViewGroup.LayoutParams params = textureView.getLayoutParams();
        params.width = width;
        params.height = height;
        textureView.setLayoutParams(params);
    }

    public void setFullscreenStatus(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public void setContainerStandardSize() {
        setVideoHeightMatchParent(false);
    }

    public void setContainerFullscreen() {
        setVideoHeightMatchParent(true);
    }

    public void toggleControlsVisiblity(boolean visible) {
        panel.showControlsContainer = visible;
        updateControl();
    }

    public void manageControlsContainerVisibility() {
        updateControl();
    }

    public void manageCloseButtonVisibiliy() {
        updateControl();
    }

    public void managePlayPauseButtonVisibility() {
        updateControl();
    }

    public void manageVideoTimeLabelVisibility() {
        updateControl();
    }

    public void manageBufferingIndicatorVisibility() {
        updateControl();
    }

    public void manageProgressBarVisibility() {
        updateControl();
    }

    public void manageFullscreenButtonVisibility() {
        updateControl();
    }

    public void showProviderText(boolean show) {
        titleView.setVisibility(show ? VISIBLE : GONE);
    }

    public void showProviderIcon(boolean show) {
    }

    public void animateHideControlls() {
        controlView.animate().alpha(0f).setDuration(500).start();
    }

    public void onServicePrepared(MediaPlayer mediaPlayer) {
        setBuffering(false);
    }

    public void onServiceInitiated(MediaPlayer mediaPlayer) {
    }

    public void onProgressChanged(double progress) {
    }

    public void updateVideoViewOnMediaCompleted() {
        controlView.setAlpha(1f);
        updatePlayerState(PlayerState.FINISHED);
    }
}
