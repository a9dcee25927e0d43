package app.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.activity.EditorSupport.collect;
import static app.activity.EditorSupport.makePhoto;
import static app.activity.EditorSupport.startEditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The icon-only buttons of the editor's home toolbar can be told apart by their images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconArtTest {

    /** The drawable's shape: the alpha of each pixel, whatever the tint. */
    private static int[] shape(Drawable d) {
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        for (int i = 0; i < px.length; i++) {
            px[i] = Color.alpha(px[i]);
        }
        return px;
    }

    @Test
    public void homeToolbarIconsDifferPairwise() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("icons.png", 400, 300, Color.WHITE));
        List<ImageView> views = new ArrayList<>();
        collect(e.layout.getBottomLayout(), ImageView.class, views);
        List<int[]> shapes = new ArrayList<>();
        for (ImageView v : views) {
            if (v.getDrawable() != null) {
                shapes.add(shape(v.getDrawable()));
            }
        }
        assertTrue("home toolbar icons: " + shapes.size(), shapes.size() >= 4);
        for (int i = 0; i < shapes.size(); i++) {
            for (int j = i + 1; j < shapes.size(); j++) {
                assertFalse("icons " + i + " and " + j + " look the same", Arrays.equals(shapes.get(i), shapes.get(j)));
            }
        }
    }
}
