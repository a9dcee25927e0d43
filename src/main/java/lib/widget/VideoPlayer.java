package lib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

/**
 * Player abstraction; create always returns the VideoSurface-backed implementation. Seeking and
 * the play state go through the MediaPlayerControl that the controls receive; the methods here
 * carry the frame size, volume and speed under the names the screen calls them by.
 */
public abstract class VideoPlayer {
  private final Context context;

  public VideoPlayer (Context context) {
    this.context = context;
  }

  public static VideoPlayer create (Context context) {
    return new DefaultVideoPlayer(context);
  }

  /**
   * After the frame is copied into the bitmap, the runnable is invoked.
   */
  public abstract void captureFrame (Bitmap bitmap, Runnable after);
  public abstract int getCurrentPosition ();
  /** The playback speed in percent of normal (100). */
  public abstract int getPlaybackSpeed ();
  /** The video height in pixels. */
  public abstract int getVideoHeight ();
  public abstract int getVideoWidth ();
  public abstract View getView ();
  /** The volume in percent (0 is muted). */
  public abstract int getVolume ();
  public abstract void pause ();
  public abstract void setMediaControls (PlayerControls controls);
  /** Sets the playback speed in percent of normal (100). */
  public abstract void setPlaybackSpeed (int speed);
  public abstract void setVideoUri (Uri uri);
  /** Sets the volume in percent (0 mutes). */
  public abstract void setVolume (int volume);
  public abstract void start ();

  private static class DefaultVideoPlayer extends VideoPlayer {
    private final VideoSurface player;

    public DefaultVideoPlayer (Context context) {
      super(context);
      this.player = new VideoSurface(context);
    }

    @Override
    public void captureFrame (Bitmap bitmap, Runnable after) {
      // Copy is synchronous here and the runnable runs right after on the calling thread, so
      // callers should not expect a later callback.
      player.getBitmap(bitmap);
      after.run();
    }

    @Override
    public int getCurrentPosition () {
      return player.getCurrentPosition();
    }

    @Override
    public int getPlaybackSpeed () {
      return player.getPlaybackSpeed();
    }

    @Override
    public int getVideoHeight () {
      return player.getVideoHeight();
    }

    @Override
    public int getVideoWidth () {
      return player.getVideoWidth();
    }

    @Override
    public View getView () {
      // The surface is itself the view, so callers add this to their layout to show the video.
      return player;
    }

    @Override
    public int getVolume () {
      return player.getVolume();
    }

    @Override
    public void pause () {
      player.pause();
    }

    @Override
    public void setMediaControls (PlayerControls controls) {
      player.setMediaControls(controls);
    }

    @Override
    public void setPlaybackSpeed (int speed) {
      player.setPlaybackSpeed(speed);
    }

    @Override
    public void setVideoUri (Uri uri) {
      // The second argument is always null from this path.
      player.setVideoUri(uri, null);
    }

    @Override
    public void setVolume (int volume) {
      player.setVolume(volume);
    }

    @Override
    public void start () {
      player.start();
    }
  }
}
