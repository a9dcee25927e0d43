// Stand-in for the platform's wallpaper service: Robolectric 4.18.1's own shadow of
// WallpaperManager can't be loaded at SDK 35 (it needs android.app.wallpaper.WallpaperDescription,
// which that SDK lacks), so this one takes its place. It keeps the image it is given and hands it
// back as the wallpaper. Registered for every Robolectric run in robolectric.properties.
package platform;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class WallpaperManagerStandIn {
    private Bitmap image;

    @Implementation
    protected void setStream(InputStream bitmapData) {
        image = BitmapFactory.decodeStream(bitmapData);
    }

    @Implementation
    protected Bitmap getBitmap() {
        // Null until setStream has run, where the platform hands back the default wallpaper.
        return image;
    }
}
