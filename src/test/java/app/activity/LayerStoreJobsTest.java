/*
 * Covers three layers-file cases in the object tool. A file loaded twice leaves one archive folder
 * under files/layers. A mask restored with no source shape still saves without errors. An image
 * whose content stream fails on close makes the save report that error. addImage is the shared
 * step, also used by LayerStatesJobsTest, that puts an image object from a URI on the canvas.
 * Saving and loading go through ObjectLayerJobsTest's helpers.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.activity.EditorSupport.idle;
import static app.activity.EditorSupport.makePhoto;
import static app.activity.EditorSupport.startEditor;
import static app.activity.ObjectLayerJobsTest.loadLayersFile;
import static app.activity.ObjectLayerJobsTest.saveLayersFile;

import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import shape.GraphicBitmapObject;
import shape.MaskShapeObject;
import shape.SettingsStore;

/**
 * The layers files of the object tool: the copy of the images a loaded file carries, and an image
 * a saved file fails to carry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerStoreJobsTest {

    /**
     * Returns the added object so callers can later select and delete it.
     */
    static GraphicBitmapObject addImage(EditorSupport.Editor e, ToolCanvasView canvas, Uri uri) throws Exception {
        GraphicBitmapObject image = new GraphicBitmapObject(e.activity);
        image.setImageUri(uri, 0);
        image.onDragEnd();
        canvas.addObject(image);
        // Idling runs queued main-looper work before the caller saves or compares the object.
        idle();
        return image;
    }

    @Test
    public void aLayersFileLoadedTwiceKeepsOneCopyOfItsImages() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("twice.png", 400, 300, Color.WHITE));
        ToolCanvasView canvas = e.openTab("Object");
        GraphicBitmapObject image = addImage(e, canvas, makePhoto("twice-image.png", 60, 40, Color.MAGENTA));
        File file = saveLayersFile(e, canvas, "twice.ppl", new ArrayList<>());
        canvas.getObjectManager().selectOnly(image, true);
        canvas.deleteSelected();
        // a copy an earlier load left that no kept state names
        File layers = new File(e.activity.getFilesDir(), "layers");
        // mkdirs must create the folder, so it was not already there; with it, two loads could
        // leave up to three archive folders.
        assertTrue(new File(layers, "archive_1").mkdirs());

        loadLayersFile(e, file);
        loadLayersFile(e, file);
        e.apply();
        // Only names starting with archive_ are counted, and exactly one must remain after the two
        // loads and the apply.
        assertEquals(1, layers.listFiles((d, n) -> n.startsWith("archive_")).length);
    }

    @Test
    public void aMaskWhoseStateNamesNoSourceIsSaved() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("mask.png", 400, 300, Color.WHITE));
        ToolCanvasView canvas = e.openTab("Object");
        // a mask restored from a state without its source shape
        MaskShapeObject mask = new MaskShapeObject(e.activity);
        // An empty SettingsStore gives the mask no source shape to name.
        mask.restoreFrom(new SettingsStore());
        canvas.addObject(mask);
        idle();

        ArrayList<String> errors = new ArrayList<>();
        File file = saveLayersFile(e, canvas, "mask.ppl", errors);
        // The list gets one message per failed item, so an empty list, printed as [], means the
        // mask saved cleanly.
        assertEquals("[]", errors.toString());
        // A non-empty file shows the save wrote its output rather than stopping at the mask.
        assertTrue(file.length() > 0);
    }

    @Test
    public void anImageWhoseTransferFailsIsReportedByTheSave() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("cloud.png", 400, 300, Color.WHITE));
        ToolCanvasView canvas = e.openTab("Object");
        // an image of a cloud provider whose transfer breaks off: its pipe's close reports the error
        Uri cloud = Uri.parse("content://cloud.photos/image/7");
        // The PNG bytes are read once up front, so each supplier call can wrap the same array in a
        // fresh stream.
        byte[] png = Files.readAllBytes(new File(makePhoto("cloud-image.png", 60, 40, Color.MAGENTA).getPath()).toPath());
        // Reads succeed and only close throws, so the error surfaces only if the save closes the
        // stream and keeps the exception.
        shadowOf(e.activity.getContentResolver()).registerInputStreamSupplier(cloud, () -> new ByteArrayInputStream(png) {
            @Override
            public void close() throws IOException {
                throw new IOException("Remote error: transfer broke off");
            }
        });
        addImage(e, canvas, cloud);

        ArrayList<String> errors = new ArrayList<>();
        saveLayersFile(e, canvas, "cloud.ppl", errors);
        // The expected list has one entry: the URI, a colon and space, then the exception's
        // message.
        assertEquals("[" + cloud + ": Remote error: transfer broke off]", errors.toString());
    }
}
