/*
 * Drives the editor's Object, Drawing and Pixel tabs under Robolectric with native graphics. Most
 * tests start the editor on a generated single-colour photo, build objects, strokes or pixels on
 * the tab's ToolCanvasView, and apply. They then use count to check how many pixels of the
 * resulting photo bitmap lie near a colour. Gestures are built from touch, which sends one
 * MotionEvent straight to a view, so each gesture test must send down, moves and up in that order
 * itself. The nudge and font tests run without the editor, on a themed application context and on
 * a font file copied by FontCopyTask and reloaded by FontManager.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static app.activity.EditorSupport.clickableWithText;
import static app.activity.EditorSupport.find;
import static app.activity.EditorSupport.idle;
import static app.activity.EditorSupport.makePhoto;
import static app.activity.EditorSupport.startEditor;
import static app.activity.EditorSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import lib.widget.ColorLabelView;
import lib.widget.ColorPickerView;
import lib.widget.PickerDialog;
import lib.widget.QuickActionPopup;
import res.DrawableIds;
import shape.BackgroundFill;
import shape.EmojiCodeList;
import shape.FontInfo;
import shape.GraphicBitmapObject;
import shape.GraphicEmojiObject;
import shape.GraphicShapeFactory;
import shape.LayerManager;
import shape.SelectableItem;
import shape.ShapeObject;
import shape.TextGraphicObject;
import util.ResourceUtils;

/**
 * The object, drawing and pixel tools of the editor, run on a photo in PhotoViewActivity: text,
 * shapes, an emoji and an image as objects drawn into the photo on apply; layers reordered,
 * hidden, deleted, undone and redone; brush strokes and the eraser in the drawing tool; pixels
 * painted in the pixel tool; a font imported and offered to the text tool.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObjectToolJobsTest {

    /** How many pixels of the photo are close to the colour. */
    static int count(Bitmap b, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                // Each of red, green and blue must differ by under 40 and alpha is ignored, so
                // anti-aliased edges still count. For example, a pixel (230, 20, 10) counts for
                // RED (255, 0, 0), while (200, 0, 0) does not, because its red differs by 55.
                // White never counts for RED, GREEN or BLUE, since at least one channel differs by
                // 255.
                if (Math.abs(Color.red(p) - Color.red(color)) < 40 && Math.abs(Color.green(p) - Color.green(color)) < 40
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 40) {
                    n++;
                }
            }
        }
        return n;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are the same, with meta state 0. The event is recycled right
        // after dispatch, so a receiver must not hold on to it.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void textWithFontSizeColourOutlineAndAlignmentIsDrawnIntoThePhoto() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("text.png", 400, 300, Color.WHITE));
        ToolCanvasView canvas = e.openTab("Object");

        TextGraphicObject text = new TextGraphicObject(e.activity);
        text.setTextContent("HELLO", null, -1, false);
        text.setFont(FontInfo.findByKey("System.Serif"));
        text.setTextSize(90);
        text.setFillColor(new BackgroundFill(Color.RED, Color.RED));
        text.setOutlineSize(60); // percent of the text size (the slider runs 0 to 100)
        text.setOutlineColor(new BackgroundFill(Color.BLUE, Color.BLUE));
        text.setAlign(1);
        canvas.addObject(text);
        idle();
        // The canvas's layer manager must hold exactly the one object added, with its text
        // unchanged by the font, size and colour setters.
        assertEquals(1, canvas.getObjectManager().getObjectCount());
        assertEquals("HELLO", text.getText());

        // moved 30 pixels right
        android.graphics.RectF before = text.getBounds(new android.graphics.RectF());
        text.moveBy(30, 0);
        android.graphics.RectF after = text.getBounds(new android.graphics.RectF());
        // A half-pixel tolerance absorbs float rounding in the bounds; only the left edge is
        // checked, for a 30 pixel horizontal move.
        assertEquals(before.left + 30, after.left, 0.5f);

        // Applying draws the object layer into the photo. The thresholds only require some red
        // fill (over 50 pixels) and some blue outline (over 20), not an exact glyph shape. The
        // undo count of one shows the whole object layer lands as a single photo edit.
        e.apply();
        Bitmap photo = e.photo.getBitmap();
        assertTrue("red text in the photo", count(photo, Color.RED) > 50);
        assertTrue("blue outline in the photo", count(photo, Color.BLUE) > 20);
        assertEquals(1, e.photo.getUndoCount());
    }

    @Test
    public void propertyPanelEyedropperPicksThePhotosColourForTheText() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("tint.png", 80, 60, Color.BLUE));
        ToolCanvasView canvas = e.openTab("Object");
        // The later eyedropper tap is aimed at the canvas centre, which needs a measured, non-zero
        // size.
        waitFor("laid out", () -> canvas.getWidth() > 0 && canvas.getHeight() > 0);
        TextGraphicObject text = new TextGraphicObject(e.activity);
        text.setTextContent("HI", null, -1, false);
        text.setFillColor(new BackgroundFill(Color.RED, Color.RED));
        canvas.addObject(text);
        idle();

        // context menu, colour, the text colour's swatch, then the picker's eyedropper
        canvas.getObjectManager().selectOnly(text, true);
        // The context menu opens as a popup window, read back as the application's latest popup.
        // Its entry is chosen by the text of string resource 141.
        ObjectLayerJobsTest.button(e.root(), DrawableIds.ic_context_menu).performClick();
        idle();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        clickableWithText(menu, ResourceUtils.getString(e.activity, 141)).performClick();
        idle();
        // The swatch is the ColorLabelView inside the property panel's ColorPickerView; clicking
        // it opens the picker dialog.
        find(find(e.root(), ColorPickerView.class), ColorLabelView.class).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ViewGroup) find(picker.getWindow().getDecorView(), ColorLabelView.class).getParent()).getChildAt(3).performClick();
        idle();
        // The photo is all blue, so sampling the canvas centre must give BLUE whatever point is
        // hit.
        touch(canvas, MotionEvent.ACTION_DOWN, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        touch(canvas, MotionEvent.ACTION_UP, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        idle();
        // After the sample, the picker dialog must be showing again, and confirming it writes the
        // colour into the text's fill.
        assertTrue("picker back", picker.isShowing());
        clickableWithText(picker.getWindow().getDecorView(), ResourceUtils.getString(e.activity, 48)).performClick();
        idle();
        assertEquals(Color.BLUE, text.getFillColor().getUpperColor());
        // The property panel must still be present after the picker closes.
        assertNotNull("panel back", find(e.root(), ColorPickerView.class));
    }

    @Test
    public void everyKindOfShapeWithFillAndStroke() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("shapes.png", 400, 300, Color.WHITE));
        ToolCanvasView canvas = e.openTab("Object");

        // The list is raw, and each element is cast to ShapeEntry. More than 10 built-in shapes
        // are required, so the loop covers a real range of shapes.
        ArrayList entries = GraphicShapeFactory.getInstance(e.activity).getBuiltinShapes(e.activity);
        assertTrue(entries.size() > 10);
        for (Object o : entries) {
            String name = ((GraphicShapeFactory.ShapeEntry) o).getName();
            // A null shape for any entry fails with that entry's name as the message.
            ShapeObject shape = GraphicShapeFactory.getInstance(e.activity).createShape(e.activity, name, null, true);
            assertNotNull(name, shape);
            shape.setFilled(true);
            shape.setFillGradient(new BackgroundFill(Color.GREEN, Color.GREEN));
            shape.setStrokeThickness(4);
            shape.setStrokeGradient(new BackgroundFill(Color.BLACK, Color.BLACK));
            canvas.addObject(shape);
            idle();
        }
        // Each entry adds exactly one object, so the count equals the number of entries.
        assertEquals(entries.size(), canvas.getObjectManager().getObjectCount());

        e.apply();
        assertTrue("green shapes in the photo", count(e.photo.getBitmap(), Color.GREEN) > 200);
    }

    @Test
    public void emojiAndImageObjects() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("emoji.png", 400, 300, Color.WHITE));
        ToolCanvasView canvas = e.openTab("Object");

        GraphicEmojiObject emoji = new GraphicEmojiObject(e.activity);
        EmojiCodeList list = new EmojiCodeList();
        list.addString("\uD83D\uDE00");
        emoji.setEmojiList(list);
        canvas.addObject(emoji);

        GraphicBitmapObject image = new GraphicBitmapObject(e.activity);
        // The inner image is a 60×40 magenta photo, 2400 pixels, so over 100 magenta pixels after
        // apply shows it was drawn.
        image.setImageUri(makePhoto("inner.png", 60, 40, Color.MAGENTA), 0);
        assertTrue(image.hasBitmap());
        image.onDragEnd();
        canvas.addObject(image);
        idle();
        assertEquals(2, canvas.getObjectManager().getObjectCount());

        e.apply();
        assertTrue("the image in the photo", count(e.photo.getBitmap(), Color.MAGENTA) > 100);
    }

    @Test
    public void layersReorderHideDeleteUndoRedo() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("layers.png", 400, 300, Color.WHITE));
        ToolCanvasView canvas = e.openTab("Object");
        LayerManager layers = canvas.getObjectManager();

        SelectableItem[] items = new SelectableItem[3];
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            ShapeObject shape = GraphicShapeFactory.getInstance(e.activity).createShape(e.activity, "Rectangle", null, true);
            shape.setFilled(true);
            shape.setFillGradient(new BackgroundFill(colors[i], colors[i]));
            canvas.addObject(shape);
            items[i] = shape;
        }
        idle();
        // Items are kept in creation order: red at index 0, green at 1, blue at 2, and the
        // manager's list holds them bottom to top.
        assertEquals(3, layers.getObjectCount());

        // the top one (blue) one step down
        layers.selectOnly(items[2], true);
        // Moving one step down takes blue from index 2 to index 1.
        canvas.moveSelected(false);
        assertEquals(items[2], layers.getObjects().get(1));

        // hidden, then deleted, then back by undo and gone again by redo
        items[0].setVisible(false);
        assertFalse(items[0].isVisible());
        layers.selectOnly(items[1], true);
        // Green is the selection, so only green is deleted; red stays in the list but hidden.
        canvas.deleteSelected();
        assertEquals(2, layers.getObjectCount());
        // Undo restores the deleted object (count back to 3) and redo removes it again (count 2),
        // so green is gone when applying.
        canvas.stepObjects(true);
        assertEquals(3, layers.getObjectCount());
        canvas.stepObjects(false);
        assertEquals(2, layers.getObjectCount());

        e.apply();
        Bitmap photo = e.photo.getBitmap();
        // Only blue should reach the photo: the hidden red and the deleted green each give zero
        // matching pixels on the white background.
        assertEquals("hidden red is not drawn", 0, count(photo, Color.RED));
        assertEquals("deleted green is not drawn", 0, count(photo, Color.GREEN));
        assertTrue("blue is drawn", count(photo, Color.BLUE) > 100);
    }

    @Test
    public void groupingASingleSelectedObjectKeepsIt() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("group.png", 400, 300, Color.WHITE));
        ToolCanvasView canvas = e.openTab("Object");
        LayerManager layers = canvas.getObjectManager();
        ShapeObject shape = GraphicShapeFactory.getInstance(e.activity).createShape(e.activity, "Rectangle", null, true);
        shape.setFilled(true);
        shape.setFillGradient(new BackgroundFill(Color.BLUE, Color.BLUE));
        canvas.addObject(shape);
        idle();

        // one object is no group: it stays as it is
        layers.selectOnly(shape, true);
        canvas.groupSelected();
        idle();
        assertEquals(1, layers.getObjectCount());
        // The same instance must stay at index 0; grouping one object must not wrap it in a new
        // object.
        assertEquals(shape, layers.getObjects().get(0));

        e.apply();
        assertTrue("blue is drawn", count(e.photo.getBitmap(), Color.BLUE) > 100);
    }

    @Test
    @Config(qualifiers = "xxhdpi") // guide lines a few pixels wide
    public void snapGuidesShowTheirInnerColourWhileDragging() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("snap.png", 400, 300, Color.WHITE));
        ToolCanvasView canvas = e.openTab("Object");
        waitFor("laid out", () -> canvas.getWidth() > 0 && canvas.getHeight() > 0);
        canvas.setObjectAlignGuide("edge,"); // as the options dialog's OK sets it
        ShapeObject shape = GraphicShapeFactory.getInstance(e.activity).createShape(e.activity, "Rectangle", null, true);
        canvas.addObject(shape);
        canvas.getObjectManager().selectOnly(shape, true);
        idle();

        // The shape's centre dragged left until its left edge snaps to the photo's.
        float s = Math.min(canvas.getWidth() / 400f, canvas.getHeight() / 300f);
        RectF r = shape.getBounds(new RectF());
        // Maps the shape's centre from photo to view coordinates, taking the photo as centred in
        // the canvas: the view centre plus the offset from the photo centre (200, 150), times s.
        float x = canvas.getWidth() / 2f + (r.centerX() - 200) * s, y = canvas.getHeight() / 2f + (r.centerY() - 150) * s;
        touch(canvas, MotionEvent.ACTION_DOWN, x, y);
        // The drag goes halfway, then to where the left edge would sit at photo x 2. The last 2
        // pixels are left to the snap, so the left edge must end at exactly 0.
        touch(canvas, MotionEvent.ACTION_MOVE, x - (r.left - 2) * s / 2, y);
        touch(canvas, MotionEvent.ACTION_MOVE, x - (r.left - 2) * s, y);
        assertEquals(0f, shape.getBounds(new RectF()).left, 0.01f);
        // The canvas is drawn before ACTION_UP because the guides are checked while the drag is
        // still held.
        Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new android.graphics.Canvas(shown));
        touch(canvas, MotionEvent.ACTION_UP, x - (r.left - 2) * s, y);
        assertTrue("the guides' inner colour shows", count(shown, e.activity.getColor(
                com.iudesk.android.photo.editos.R.color.snap_guide_inner)) > 0);
    }

    @Test
    public void drawingStrokesAndEraser() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("draw.png", 400, 300, Color.WHITE));
        ToolCanvasView canvas = e.openTab("Drawing");
        waitFor("laid out", () -> canvas.getWidth() > 0 && canvas.getHeight() > 0);
        canvas.setDrawingColor(Color.RED);
        canvas.setDrawingBrushSize(20);
        canvas.setDrawingMode(1);
        // The stroke runs along the vertical centre from 20% to 80% of the canvas width.
        float cy = canvas.getHeight() / 2f;
        touch(canvas, MotionEvent.ACTION_DOWN, canvas.getWidth() * 0.2f, cy);
        touch(canvas, MotionEvent.ACTION_MOVE, canvas.getWidth() * 0.5f, cy);
        touch(canvas, MotionEvent.ACTION_MOVE, canvas.getWidth() * 0.8f, cy);
        touch(canvas, MotionEvent.ACTION_UP, canvas.getWidth() * 0.8f, cy);
        idle();
        // One completed stroke is one drawing undo step; the eraser stroke below adds the second.
        assertEquals(1, canvas.getDrawingUndoCount());

        // the eraser takes out the middle of the stroke
        canvas.setDrawingEraserSize(30);
        canvas.setDrawingMode(3);
        // The eraser crosses the red stroke at mid-width with a short vertical drag of 10 view
        // pixels.
        touch(canvas, MotionEvent.ACTION_DOWN, canvas.getWidth() * 0.5f, cy - 5);
        touch(canvas, MotionEvent.ACTION_MOVE, canvas.getWidth() * 0.5f, cy + 5);
        touch(canvas, MotionEvent.ACTION_UP, canvas.getWidth() * 0.5f, cy + 5);
        idle();
        assertEquals(2, canvas.getDrawingUndoCount());

        e.apply();
        Bitmap photo = e.photo.getBitmap();
        assertTrue("the stroke is in the photo", count(photo, Color.RED) > 200);
        // (200, 150) is the photo's centre, under the eraser's path, and must be exactly WHITE
        // again after apply.
        assertEquals("erased in the middle", Color.WHITE, photo.getPixel(200, 150));
    }

    @Test
    public void pixelToolPaintsPixels() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("pixel.png", 64, 48, Color.WHITE));
        ToolCanvasView canvas = e.openTab("Pixel");
        waitFor("laid out", () -> canvas.getWidth() > 0 && canvas.getHeight() > 0);
        canvas.setPixelColor(Color.BLACK);
        canvas.setPixelArea(32, 24);
        canvas.setPixelMode(1);
        touch(canvas, MotionEvent.ACTION_DOWN, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        touch(canvas, MotionEvent.ACTION_UP, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        idle();
        // A positive pixel undo count shows that the single tap changed pixels before the apply.
        assertTrue(canvas.getPixelUndoCount() > 0);
        canvas.setPixelMode(4);
        e.apply();
        assertTrue("a painted pixel", count(e.photo.getBitmap(), Color.BLACK) > 0);
    }

    @Test
    public void nudgeButtonsMoveTheObjectAlongTheirOwnAxis() throws Exception {
        // Wrapping the application in the app theme gives views built outside any activity the
        // theme's attributes.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                com.iudesk.android.photo.editos.R.style.AppTheme);
        TextGraphicObject item = new TextGraphicObject(context);
        // The text object's bounds start at left 100 and top 100, the reference for the nudge
        // assertions.
        item.setBounds(100, 100, 150, 150);
        final View[] content = new View[1];
        // Captures the view the panel sets as the popup's content, since the test needs to search
        // the nudge buttons inside it.
        QuickActionPopup popup = new QuickActionPopup(context) {
            @Override
            public void setContentView(View view) {
                content[0] = view;
                super.setContentView(view);
            }
        };
        PanelFactory.buildPropertyPanel(context, new PanelFactory.PanelController(popup), 600, false, item, 10f, 4,
                new PanelFactory.PanelListener() {
                    @Override public void onClosed() { }
                    @Override public void onSelected(PickerDialog dialog) { }
                    @Override public void onValueChanged(SelectableItem i, int which) { }
                    @Override public void onUpdated(SelectableItem i) { }
                }, false);
        // The nudge row holds left, right, up and down, tagged 0 to 3.
        ArrayList<ImageButton> buttons = new ArrayList<>();
        EditorSupport.collect(content[0], ImageButton.class, buttons);
        View right = null;
        View down = null;
        for (ImageButton b : buttons) {
            // Tag 1 is the right button and tag 3 the down button; any other tag is ignored.
            if (Integer.valueOf(1).equals(b.getTag())) right = b;
            if (Integer.valueOf(3).equals(b.getTag())) down = b;
        }
        // A press is a down and up at (1, 1), inside the button.
        touch(right, MotionEvent.ACTION_DOWN, 1, 1);
        touch(right, MotionEvent.ACTION_UP, 1, 1);
        RectF r = item.getBounds(new RectF());
        // In this setup each press moves by 10: right takes left from 100 to 110, and top stays
        // 100.
        assertEquals("right moves x", 110f, r.left, 0.01f);
        assertEquals("right keeps y", 100f, r.top, 0.01f);
        touch(down, MotionEvent.ACTION_DOWN, 1, 1);
        touch(down, MotionEvent.ACTION_UP, 1, 1);
        r = item.getBounds(new RectF());
        assertEquals("down keeps x", 110f, r.left, 0.01f);
        // Down then takes top from 100 to 110 and leaves left at 110, so each button moves along
        // one axis only.
        assertEquals("down moves y", 110f, r.top, 0.01f);
    }

    @Test
    public void importedFontIsOffered() throws Exception {
        // The font comes from a fixed path on the machine running the tests, so the file must
        // exist there.
        File source = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-ExtraLight.ttf");
        Context context = RuntimeEnvironment.getApplication();
        // the font folder is looked up once a process; each test has its own files folder
        FontInfo.clearFontDirCache();
        String dir = FontInfo.getFontDirectory(context);
        assertNotNull(dir);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(source));
        // done[0] is set when the copy has finished and done[1] records whether it had errors.
        final boolean[] done = {false, false};
        FontCopyTask task = new FontCopyTask(context, uris, dir, "", new FontCopyTask.Callback() {
            @Override
            public void onProgress(int progress, CharSequence message) {
            }

            @Override
            public void onComplete(boolean hasErrors, String errorMessage, boolean isStarting) {
                // The call made when the task starts is skipped, so only the final report ends the
                // wait.
                if (!isStarting) {
                    done[0] = true;
                    done[1] = hasErrors;
                }
            }
        });
        task.execute();
        waitFor("font copied", () -> done[0]);
        assertFalse(done[1]);
        // The copied file keeps its source name in the font directory.
        assertTrue(new File(dir, "DejaVuSans-ExtraLight.ttf").isFile());
        // the text tool's font picker reads the fonts the font manager loads
        FontManager.reloadFontsFor(context);
        boolean found = false;
        for (FontInfo f : FontManager.getCustomFonts()) {
            if (f.getDisplayName().contains("DejaVuSans-ExtraLight")) {
                found = true;
            }
        }
        assertTrue("the font is offered", found);
        FontInfo font = FontInfo.findByKey("*DejaVuSans-ExtraLight.ttf");
        // The imported font must load a Typeface, not just be listed by name.
        assertNotNull(font.getTypeface(context));
    }
}
