/*
 * Checks that an older kept state of the object tool brings back its own images after a later
 * state was kept from a layers file saved again under the same name. Each call to keepLayersFile
 * makes one state: it adds two solid-colour images, saves them to layers.ppl, deletes them, loads
 * the file back and applies. Two calls therefore write the same file twice. The test then restores
 * backup 1 and checks the colours of the two restored objects.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static app.activity.EditorSupport.idle;
import static app.activity.EditorSupport.makePhoto;
import static app.activity.EditorSupport.startEditor;
import static app.activity.LayerStoreJobsTest.addImage;
import static app.activity.ObjectLayerJobsTest.loadLayersFile;
import static app.activity.ObjectLayerJobsTest.saveLayersFile;

import android.graphics.Color;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import shape.GraphicBitmapObject;

/** The kept layers states of the object tool: each restores the images it was kept with. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerStatesJobsTest {

    /** Two images saved as layers.ppl, loaded from it in their place and applied, which keeps a state. */
    private static void keepLayersFile(EditorSupport.Editor e, int first, int second) throws Exception {
        ToolCanvasView canvas = e.openTab("Object");
        GraphicBitmapObject a = addImage(e, canvas, makePhoto("first-" + Integer.toHexString(first) + ".png", 60, 40, first));
        GraphicBitmapObject b = addImage(e, canvas, makePhoto("second-" + Integer.toHexString(second) + ".png", 60, 40, second));
        // Each call saves under the same name, so the second call overwrites the file that the
        // first state was loaded from.
        File file = saveLayersFile(e, canvas, "layers.ppl", new ArrayList<>());
        // Both images are removed before the load, so the applied state holds only the objects
        // that came from the file.
        canvas.getObjectManager().selectOnly(a, true);
        canvas.deleteSelected();
        canvas.getObjectManager().selectOnly(b, true);
        canvas.deleteSelected();
        loadLayersFile(e, file);
        e.apply();
        // else the next opening restores the applied objects from the auto save in the background, racing this test
        canvas.discardAutoSave();
    }

    /**
     * Samples pixel (30, 20), the centre of the 60 by 40 images made here, where each solid photo
     * has its one colour.
     */
    private static int colour(Object image) {
        return ((GraphicBitmapObject) image).getBitmap().getPixel(30, 20);
    }

    @Test
    public void anOlderStateKeepsItsImagesWhenTheLayersFileIsSavedOverAndLoaded() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("states.png", 400, 300, Color.WHITE));
        keepLayersFile(e, Color.RED, Color.GREEN);
        keepLayersFile(e, Color.BLUE, Color.MAGENTA);

        ToolCanvasView canvas = e.openTab("Object");
        // the older state picked in the layers' backup list, as LayersBackup restores it
        canvas.loadBackup(e.activity, 1);
        canvas.refreshLayers();
        // Lets the restore's queued work run before the objects are read.
        idle();
        ArrayList objects = canvas.getObjectManager().getObjects();
        // Exactly two objects are expected, so the restore replaces the canvas's objects instead
        // of adding to them.
        assertEquals(2, objects.size());
        assertEquals(Color.RED, colour(objects.get(0)));
        assertEquals(Color.GREEN, colour(objects.get(1)));
    }
}
