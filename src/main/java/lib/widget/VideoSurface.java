/*
 * Plays a video from a uri through a MediaPlayer that renders into this view's SurfaceTexture, and
 * sizes the view to the video's aspect ratio. A player is made only once both the uri
 * (setVideoUri) and the surface (onSurfaceTextureAvailable) exist, whichever comes last.
 * currentState tracks the player, while targetState keeps what callers asked for, so start and
 * seekTo called before preparation are carried out by the prepared listener. Losing the surface
 * releases the player; a new surface reopens the same uri without starting it.
 */
package lib.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import java.util.Map;

import log.Log2;

/**
 * Plays one video into a TextureView, so a frame can be copied out with getBitmap. It drives its
 * PlayerControls the way a VideoView drives a MediaController: the controls get this view as
 * their player, are shown when playback starts and after a tap, and are hidden when playback
 * ends or fails. Volume and playback speed are percentages (100 is normal).
 */
public class VideoSurface extends TextureView implements TextureView.SurfaceTextureListener,
        MediaController.MediaPlayerControl {

    /**
     * Values of currentState and targetState; PREPARED, PLAYING, PAUSED and COMPLETED are the
     * states in which the player takes playback calls.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private Uri uri;
    private Map<String, String> headers;
    private int currentState = STATE_IDLE;
    /**
     * What callers asked for, kept across preparation so that a start requested early is honoured
     * in onPrepared.
     */
    private int targetState = STATE_IDLE;
    private int videoWidth;
    private int videoHeight;
    private int bufferPercent;
    /**
     * Position in ms to seek to once prepared; 0 means none.
     */
    private int seekWhenPrepared;
    /**
     * Kept here and reapplied to every new player: volume when it is prepared, speed at each
     * start.
     */
    private int volume = 100;
    private int speed = 100;
    private PlayerControls controls;

    public VideoSurface(Context context) {
        super(context);
        setSurfaceTextureListener(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setVideoUri(Uri uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
        // A new video discards any seek still pending for the old one.
        this.seekWhenPrepared = 0;
        // Does nothing until the surface exists; onSurfaceTextureAvailable then opens the video.
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setMediaControls(PlayerControls controls) {
        if (this.controls != null) {
            // The previous controls are hidden so they don't stay on screen bound to this view.
            this.controls.hide();
        }
        this.controls = controls;
        attachControls();
    }

    private void attachControls() {
        // With no player yet, binding waits for openVideo, which calls this again.
        if (mediaPlayer != null && controls != null) {
            controls.setMediaPlayer(this);
            controls.setEnabled(isInPlaybackState());
        }
    }

    private void openVideo() {
        if (uri == null || surface == null) {
            // Opened again once both the uri and the surface are there.
            return;
        }
        // The old player is dropped but targetState is kept, so a start asked for earlier still
        // applies to the new one.
        releasePlayer(false);
        try {
            MediaPlayer player = new MediaPlayer();
            // Stored before setup, so a failure below still leaves the player for releasePlayer to
            // free.
            mediaPlayer = player;
            player.setOnPreparedListener(preparedListener);
            player.setOnVideoSizeChangedListener(sizeChangedListener);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);
            player.setOnBufferingUpdateListener(bufferingListener);
            bufferPercent = 0;
            player.setDataSource(getContext(), uri, headers);
            player.setSurface(surface);
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
            player.setScreenOnWhilePlaying(true);
            player.prepareAsync();
            // Preparation finishes in preparedListener; until then isInPlaybackState is false and
            // calls are deferred.
            currentState = STATE_PREPARING;
            attachControls();
        } catch (Exception e) {
            Log2.warn(this, "Unable to open content: " + uri + ": " + e);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            // Reuses the error listener so the controls are hidden just as for a playback error.
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer(boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            // currentState returns to IDLE, while targetState survives unless clearTargetState is
            // set, as openVideo needs.
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
        }
    }

    private boolean isInPlaybackState() {
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            currentState = STATE_PREPARED;
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            applyVolume();
            if (controls != null) {
                controls.setEnabled(true);
            }
            // Read before the seek, because seekTo clears seekWhenPrepared once the player is
            // ready.
            int seekToPosition = seekWhenPrepared;
            if (seekToPosition != 0) {
                // Seeks before starting, so playback begins at the remembered position.
                seekTo(seekToPosition);
            }
            requestLayout();
            // Starts only if a caller asked for it; otherwise the video waits paused.
            if (targetState == STATE_PLAYING) {
                start();
                if (controls != null) {
                    controls.show();
                }
            } else if (!isPlaying() && (seekToPosition != 0 || getCurrentPosition() > 0)) {
                // Shown without a timeout while paused somewhere inside the video.
                if (controls != null) {
                    controls.show(0);
                }
            }
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoWidth = mp.getVideoWidth();
            // Size changes from the stream re-measure the view, so onMeasure can refit the aspect
            // ratio.
            videoHeight = mp.getVideoHeight();
            requestLayout();
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            currentState = STATE_COMPLETED;
            // targetState becomes COMPLETED as well, so a video opened next is not started on its
            // own by an old PLAYING request.
            targetState = STATE_COMPLETED;
            if (controls != null) {
                controls.hide();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log2.warn(VideoSurface.this, "Error: " + what + "," + extra);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (controls != null) {
                controls.hide();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    private final MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            bufferPercent = percent;
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fits the video's aspect ratio into the space given, as VideoView does.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        // With no video size known yet, the default size from the specs stands.
        if (videoWidth > 0 && videoHeight > 0) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                width = widthSize;
                height = heightSize;
                // Ratios are compared by cross-multiplying: a 1920x1080 video in exactly 1000x1000
                // gives 1920000 > 1080000, so height becomes 1000 * 1080 / 1920 = 562.
                if (videoWidth * height < width * videoHeight) {
                    width = height * videoWidth / videoHeight;
                } else if (videoWidth * height > width * videoHeight) {
                    height = width * videoHeight / videoWidth;
                }
            } else if (widthMode == MeasureSpec.EXACTLY) {
                width = widthSize;
                // Height follows the ratio, e.g. 640x480 at width 1080 gives 810, which is cut to
                // the limit under AT_MOST.
                height = width * videoHeight / videoWidth;
                if (heightMode == MeasureSpec.AT_MOST && height > heightSize) {
                    height = heightSize;
                }
            } else if (heightMode == MeasureSpec.EXACTLY) {
                height = heightSize;
                width = height * videoWidth / videoHeight;
                if (widthMode == MeasureSpec.AT_MOST && width > widthSize) {
                    width = widthSize;
                }
            } else {
                // The natural size is shrunk to the limits in turn: 1920x1080 under at most
                // 1000x1000 becomes 1777x1000 by height, then 1000x562 by width.
                width = videoWidth;
                height = videoHeight;
                if (heightMode == MeasureSpec.AT_MOST && height > heightSize) {
                    height = heightSize;
                    width = height * videoWidth / videoHeight;
                }
                if (widthMode == MeasureSpec.AT_MOST && width > widthSize) {
                    width = widthSize;
                    height = width * videoHeight / videoWidth;
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap toggles the controls while a video is loaded.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isInPlaybackState() && controls != null) {
            if (controls.isShowing()) {
                controls.hide();
            } else {
                controls.show();
            }
        }
        // The event still reaches TextureView, and its result is returned.
        return super.onTouchEvent(event);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The Surface wraps the texture for MediaPlayer; if a uri is already set, the video opens
        // now.
        surface = new Surface(surfaceTexture);
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (controls != null) {
            controls.hide();
        }
        // targetState is cleared, so when a new surface reopens the uri the video does not play on
        // its own.
        releasePlayer(true);
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void start() {
        // Before preparation only targetState records the request, and onPrepared then calls start
        // again.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            applySpeed();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        // Pauses only if actually playing, but the request is remembered either way so onPrepared
        // does not start playback.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    @Override
    public int getDuration() {
        // -1 while the duration is unknown; the position reads 0 in the same case.
        return isInPlaybackState() ? mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int position) {
        if (isInPlaybackState()) {
            // Once ready, the seek runs now and any deferred position is dropped; before that, the
            // position is kept for onPrepared.
            mediaPlayer.seekTo(position);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = position;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // The last percent reported by bufferingListener, which openVideo resets to 0.
        return mediaPlayer != null ? bufferPercent : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * 0 mutes the sound and 100 plays it at full volume.
     */
    public void setVolume(int percent) {
        // Clamped, so 150 becomes 100 and -5 becomes 0.
        volume = Math.max(0, Math.min(percent, 100));
        applyVolume();
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            // The same level goes to both channels, e.g. 50 gives 0.5f.
            float level = volume / 100f;
            mediaPlayer.setVolume(level, level);
        }
    }

    public int getPlaybackSpeed() {
        return speed;
    }

    /**
     * Sets the speed in percent of normal; it takes effect at once while playing, else at the
     * next start.
     */
    public void setPlaybackSpeed(int percent) {
        // Zero or negative values are ignored; a paused or unprepared video gets the speed from
        // start.
        if (percent > 0) {
            speed = percent;
            if (isPlaying()) {
                applySpeed();
            }
        }
    }

    private void applySpeed() {
        // PlaybackParams exist only from Android M, so older versions keep normal speed; failures,
        // such as a speed the player rejects, are only logged.
        if (mediaPlayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PlaybackParams params = mediaPlayer.getPlaybackParams();
                mediaPlayer.setPlaybackParams(params.setSpeed(speed / 100f));
            } catch (Exception e) {
                Log2.logException(e);
            }
        }
    }
}
