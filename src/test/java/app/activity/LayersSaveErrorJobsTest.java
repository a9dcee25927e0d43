/*
 * Drives the layer panel's save-all through the UI into a content URI whose output stream fails
 * partway, and waits for the save error to appear in a dialog. A red-filled rectangle gives the
 * save something to write. The registered stream is what the content resolver returns for the
 * target URI, and the picker's answer hands that URI back to the activity. The error is polled for
 * in the latest dialog's texts rather than checked right after the result.
 */
package app.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static app.activity.EditorSupport.clickableWithText;
import static app.activity.EditorSupport.collect;
import static app.activity.EditorSupport.dialogRoot;
import static app.activity.EditorSupport.idle;
import static app.activity.EditorSupport.makePhoto;
import static app.activity.EditorSupport.startEditor;
import static app.activity.EditorSupport.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import res.DrawableIds;
import shape.BackgroundFill;
import shape.GraphicShapeFactory;
import shape.ShapeObject;

/** A layers save whose target fails while it is written. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayersSaveErrorJobsTest {

    @Test
    public void aLayersSaveWhoseTargetFailsWhileWrittenShowsTheSaveError() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("target.png", 400, 300, Color.WHITE));
        ToolCanvasView canvas = e.openTab("Object");
        ShapeObject shape = GraphicShapeFactory.getInstance(e.activity).createShape(e.activity, "Rectangle", null, true);
        shape.setFillGradient(new BackgroundFill(Color.RED, Color.RED));
        canvas.addObject(shape);
        idle();
        // a provider's file that takes the archive's first bytes, then its storage runs out
        Uri target = Uri.parse("content://cloud.documents/document/layers.ppl");
        shadowOf(e.activity.getContentResolver()).registerOutputStream(target, new OutputStream() {
            // Counts bytes across all write calls of this one registered stream.
            private int written;

            @Override
            public void write(int b) throws IOException {
                // Bytes 1 to 40 are accepted and dropped and the 41st throws, so the failure comes
                // in the middle of the write, not at open.
                if (++written > 40) {
                    throw new IOException("Remote error: no space left");
                }
            }
        });

        // the layer panel's menu, "object layer save all" and the file made in the system picker
        ObjectLayerJobsTest.button(e.root(), DrawableIds.ic_layers).performClick();
        idle();
        ObjectLayerJobsTest.button(e.root(), DrawableIds.ic_more).performClick();
        idle();
        clickableWithText(dialogRoot(), "object layer save all *").performClick();
        idle();
        // The menu click asks for the system picker. Robolectric records that request, and
        // answering it with RESULT_OK and the target URI lets the save go on.
        ShadowActivity.IntentForResult request = shadowOf(e.activity).getNextStartedActivityForResult();
        assertNotNull("the system picker", request);
        shadowOf(e.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(target));

        // Polls until a showing dialog has a text containing the save error's string.
        waitFor("the save's error", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            ArrayList<TextView> texts = new ArrayList<>();
            // A latest dialog that is null or dismissed gives no texts, so the poll goes on.
            if (d != null && d.isShowing()) {
                collect(d.getWindow().getDecorView(), TextView.class, texts);
            }
            return texts.stream().anyMatch(t -> t.getText().toString().contains("object layer save error"));
        });
    }
}
