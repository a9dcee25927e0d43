package lib.widget;

import android.widget.MediaController;

/**
 * Contract for control widgets that drive a MediaController.MediaPlayerControl.
 */
public interface PlayerControls {
  public boolean isPlaying();
  public void prepare ();
  public void release ();
  public void seekTo2 (int pos);
  public void setEnabled (boolean enabled);
  public void setMediaPlayer (MediaController.MediaPlayerControl mpc);
}
