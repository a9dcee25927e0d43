/*
 * Describes one storage volume by name, display name and a sequence index. It draws a 20 dp icon
 * whose inner bar position depends on that index.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import app.ui.drawable.PathIconDrawable;
import log.Log2;
import util.ResourceUtils;

public class VolumeInfo {

    public final String name;
    public final String displayName;
    public final int index;

    /**
     * Each new volume is logged; VolumeResolver creates one per volume key the first time that key
     * is seen.
     */
    public VolumeInfo(String name, String displayName, int index) {
        this.name = name;
        this.displayName = displayName;
        this.index = index;
        Log2.info(this, "name=" + name + ",displayName=" + displayName + ",index=" + index);
    }

    public Drawable createIcon(Context context) {
        // There is no icon for a volume with a null name, which is the default entry
        // VolumeResolver registers at index 0.
        if (name == null)
            return null;
        final int size = ResourceUtils.dpToPx(context, 20);
        // Path coordinates use a 20 by 20 space that the drawable scales to the pixel size.
        final PathIconDrawable pathIcon = new PathIconDrawable(size, size, 20f, 20f);
        final Path path = new Path();
        // The outline has rounded top-right, bottom-right and bottom-left corners. close() joins
        // (3.3, 6.6) back to the start, cutting the top-left corner diagonally.
        path.moveTo(8.3f, 1.6f);
        path.lineTo(13.900001f, 1.6f);
        path.arcTo(13.900001f, 1.6f, 16.7f, 4.4f, -90, 90, false);
        path.lineTo(16.7f, 15.599999f);
        path.arcTo(13.900001f, 15.599999f, 16.7f, 18.4f, 0, 90, false);
        path.lineTo(6.1f, 18.4f);
        path.arcTo(3.3f, 15.599999f, 6.1f, 18.4f, 90, 90, false);
        path.lineTo(3.3f, 6.6f);
        path.close();
        // Three small rectangles along the top edge are wound opposite to the outline.
        path.addRect(8.3f, 3.3000002f, 10f, 6.7000003f, Path.Direction.CCW);
        path.addRect(10.8f, 3.3000002f, 12.5f, 6.7000003f, Path.Direction.CCW);
        path.addRect(13.3f, 3.3000002f, 15f, 6.7000003f, Path.Direction.CCW);
        // Index 1 fills the band from 10 to 16.7, index 2 only the lower part from 13.4, and any
        // other index (0, or 3 and up) the upper part to 13.3.
        if (index == 1)
            path.addRect(5, 10, 15, 16.7f, Path.Direction.CCW);
        else if (index == 2)
            path.addRect(5, 13.4f, 15, 16.7f, Path.Direction.CCW);
        else
            path.addRect(5, 10, 15, 13.3f, Path.Direction.CCW);
        pathIcon.addFill(path);
        return ResourceUtils.applyTint(pathIcon, ResourceUtils.getDefaultTint(context));
    }
}
