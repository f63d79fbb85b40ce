/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.views.avrpc;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;
import java.util.HashMap;

/** Plays one media source with the platform MediaPlayer and reports its states. */
public class AvMediaPlayer {

    public interface WsVideoPlayerCallback {
        void onPrepared(MediaPlayer mediaPlayer);

        void onProgressChanged(double progress);

        void onInitiated(MediaPlayer mediaPlayer);

        void onPlayerStateChanged(PlayerState value);

        void onReadyStateChanged(ReadyState value);

        void onMediaError(int what, int extra);

        void onMediaStarting();

        void onMediaCompleted();

        void onMediaStopped();

        void onBufferingStarted();

        void onBufferingEnded();

        void onMetaDataAvailable(HashMap<String, Object> value);
    }

    private static final int PROGRESS_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private WsVideoPlayerCallback callback;
    private PlayerState playerState;
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && playerState == PlayerState.PLAYING) {
                callback.onProgressChanged(mediaPlayer.getCurrentPosition() / 1000.0);
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public AvMediaPlayer(Context context) {
    }

    public void initiatePlayerAudioOnly(String source, final WsVideoPlayerCallback callback) {
        this.callback = callback;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setState(PlayerState.PREPARED);
                callback.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(PlayerState.FINISHED);
                callback.onMediaCompleted();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setState(PlayerState.ERROR);
                callback.onMediaError(what, extra);
                return true;
            }
        });
        callback.onInitiated(mediaPlayer);
        try {
            mediaPlayer.setDataSource(source);
            callback.onBufferingStarted();
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            setState(PlayerState.ERROR);
            callback.onMediaError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void start() {
        if (mediaPlayer != null) {
            callback.onMediaStarting();
            mediaPlayer.start();
            setState(PlayerState.PLAYING);
            handler.post(progressTick);
        }
    }

    public void pause() {
        if (mediaPlayer != null && playerState == PlayerState.PLAYING) {
            mediaPlayer.pause();
            setState(PlayerState.PAUSED);
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            setState(PlayerState.STOPPED);
            callback.onMediaStopped();
        }
    }

    public void onDestroy() {
        handler.removeCallbacks(progressTick);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setCurrentTime(int seconds) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(seconds * 1000);
        }
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setState(PlayerState state) {
        playerState = state;
        if (callback != null) {
            callback.onPlayerStateChanged(state);
        }
    }

    public void clearDisplay() {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
    }

    public void setSurface(Surface surface) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void setVolume(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /** In seconds. */
    public float getDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration() / 1000f;
    }
}
