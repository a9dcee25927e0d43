/*
 * Checks that the menu a polygon curve opens in the object tool lists its curve kinds as readable
 * words. The test adds a curve to the object canvas, then calls the label listener the curve holds
 * in its private overlyListener field with the label "ObjectMenu". That call stands in for a tap
 * on the menu handle. It then waits for the popup window Robolectric saw last and reads the texts
 * in its content view.
 */
package app.activity;

import static app.activity.EditorSupport.collect;
import static app.activity.EditorSupport.idle;
import static app.activity.EditorSupport.makePhoto;
import static app.activity.EditorSupport.startEditor;
import static app.activity.EditorSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import shape.PolygonCurve;
import shape.SelectableItem;

/**
 * The menu handle of a polygon curve in the object tool lists the kinds of curve by their keys'
 * words, as every other text of the app shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapeCurveMenuTest {

    @Test
    public void curveMenuListsTheCurveKinds() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("curve.png", 400, 300, Color.WHITE));
        ToolCanvasView canvas = e.openTab("Object");
        PolygonCurve curve = new PolygonCurve(e.activity);
        canvas.addObject(curve);
        idle();

        // The curve's menu handle hands its label to the object tool's listener.
        Field listener = SelectableItem.class.getDeclaredField("overlyListener");
        listener.setAccessible(true);
        ((SelectableItem.LabelListener) listener.get(curve)).drawLabel(curve, 100, 100, "ObjectMenu");
        // The popup may show on a later pass of the main thread, so the test waits until the
        // latest popup exists and is showing.
        waitFor("curve menu", () -> latestPopup() != null && latestPopup().isShowing());
        List<TextView> texts = new ArrayList<>();
        collect(latestPopup().getContentView(), TextView.class, texts);
        List<String> labels = new ArrayList<>();
        for (TextView t : texts) {
            labels.add(t.getText().toString());
        }
        // Only the first four texts are compared, in order, so any texts after them don't matter;
        // fewer than four makes subList throw.
        assertEquals(List.of("shape curve none", "shape curve all", "shape curve in", "shape curve out"),
                labels.subList(0, 4));
    }

    /**
     * Robolectric's application shadow records the most recently created popup window, or null if
     * there is none.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
