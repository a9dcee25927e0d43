/*
 * Holds one constant, a path relative to shared storage: the platform Pictures directory name with
 * a fixed subfolder appended.
 */
package media;

import android.os.Environment;

/**
 * The gallery folder images are saved to when no folder is chosen (gallery location mode 3, from
 * Android 10 on), under the name the save settings show for it.
 */
public abstract class DefaultFolder {

    public static final String displayName = Environment.DIRECTORY_PICTURES + "/PhotoEditor";
}
