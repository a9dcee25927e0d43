/*
 * Contract for playback control widgets: showing with optional timeout, hiding, enabling, and
 * attaching a MediaPlayerControl.
 */
package lib.widget;

import android.widget.MediaController;

public interface PlayerControls {
  public boolean isShowing();
  public void hide ();
  public void show ();
  public void show (int timeout);
  public void setEnabled (boolean enabled);
  public void setMediaPlayer (MediaController.MediaPlayerControl mpc);
}
