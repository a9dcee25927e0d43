/*
 * Exercises the lib.widget classes and a few app screens under Robolectric, on a MainActivity that
 * setUp starts from the package's launch intent. Most tests build a widget or dialog directly and
 * drive it with performClick, synthetic MotionEvents or setters. They then read back what a
 * listener wrote into a final array or list. Dialogs are fetched with
 * ShadowDialog.getLatestDialog, so a test must look one up right after the step that opened it.
 * Most tests share the recursive view search find and the visible-button lookup button. The two
 * editor tests reach the real PhotoViewActivity through openEditorTab.
 */
package lib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.activity.MainActivity;
import lib.exception.LException;

/**
 * The jobs of the widgets part, each on the launcher screen (MainActivity) through the program's
 * own classes: the colour picker opened from the editor's drawing brush gives the picked colour back
 * to the brush (and its other pages and code editor to the asker), the range dialog's typed value is
 * the one the Color tool's slider reads, option dialogs and quick action
 * popups report the pick, sliders and inc/dec fields give back the value set, list adapters report
 * the picked item, the busy dialog runs its task and reports its end, ErrorReporter shows an
 * LException's message, and snackbars and toasts show their text.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsJobsTest {

    /**
     * setUp recreates this before each test, and every test works on this instance.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // The user has let the app read the photos before; the launcher starts as from the home screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs the activity through create, start and resume; the idle call then drains
        // work the launcher posted while starting.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
    }

    private static void idle() {
        // Runs every task due on the main looper, so posted UI work is finished before the next
        // step or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first and pre-order, with the root itself included. out is filled and returned, so
     * get(0) is the first match in tree order.
     */
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), type, out);
        }
        return out;
    }

    private static Button button(Dialog dialog, String text) {
        for (Button b : find(dialog.getWindow().getDecorView(), Button.class, new ArrayList<Button>())) {
            // Only visible buttons with exactly this text match, so a hidden button with the same
            // label is skipped; the first match in tree order wins.
            if (text.equals(b.getText().toString()) && b.getVisibility() == View.VISIBLE) return b;
        }
        // A missing button fails the test at once instead of returning null.
        throw new AssertionError("no button " + text);
    }

    // ---- colour picker ----

    /** A photo picked on the launcher opens the editor; the user switches to the tool's tab. */
    private View openEditorTab(String tab) throws Exception {
        // The photo is an 80×60 blank ARGB bitmap saved as PNG in the activity's files folder.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(80, 60, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.File f = new java.io.File(activity.getFilesDir(), "photo.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file's Uri is handed to the launcher as a successful result for request code 1000.
        // The launcher is then expected to have started the editor, whose intent is read back
        // below.
        shadowOf(activity).callOnActivityResult(1000, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(f)));
        app.activity.PhotoViewActivity editor = Robolectric.buildActivity(app.activity.PhotoViewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        View root = editor.getWindow().getDecorView();
        app.activity.TabbedContentLayout layout = find(root, app.activity.TabbedContentLayout.class,
                new ArrayList<app.activity.TabbedContentLayout>()).get(0);
        app.curve.CurveHostView photo = layout.getPhotoView();
        // Polls up to 500 times at 20 ms, about 10 seconds, for the photo to load; each idle runs
        // the callbacks posted meanwhile.
        for (int i = 0; i < 500 && !photo.isLoaded(); i++) { Thread.sleep(20); idle(); }
        layout.selectTab(tab);
        for (int i = 0; i < 500 && !tab.equals(photo.getToolName()); i++) { Thread.sleep(20); idle(); }
        // Fails if the tab switch did not finish within the polling limit.
        assertEquals(tab, photo.getToolName());
        return root;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void drawingBrushGetsTheColourPickedOnThePickersPage() throws Exception {
        View root = openEditorTab("Drawing");
        app.activity.ToolCanvasView canvas = find(root, app.activity.ToolCanvasView.class,
                new ArrayList<app.activity.ToolCanvasView>()).get(0);

        // The brush's colour swatch opens the picker on its first page; a touch at the top right
        // of the saturation/value square gives full saturation and value, OK returns it.
        View swatch = null;
        // An exact class match leaves out subclasses of TintImageView; if several are shown, the
        // last one in tree order wins.
        for (TintImageView v : find(root, TintImageView.class, new ArrayList<TintImageView>())) {
            if (v.getClass() == TintImageView.class && v.isShown()) swatch = v;
        }
        swatch.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View decor = dialog.getWindow().getDecorView();
        // The decor is measured and laid out at 720×1280 by hand so the square has a non-zero size
        // for the touch coordinates.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        View square = null;
        for (View v : find(decor, View.class, new ArrayList<View>())) {
            // The square is matched by its simple class name alone, and it must be shown.
            if ("SvSquare".equals(v.getClass().getSimpleName()) && v.isShown()) square = v;
        }
        assertNotNull(square);
        // The top-right corner of the square: x one pixel inside the right edge, y 0.
        float x = square.getWidth() - 1, y = 0;
        square.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        square.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
        button(dialog, util.ResourceUtils.getString(activity, 48)).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The brush was white (hue 0): full saturation and value make it red.
        assertEquals(0xffff0000, canvas.getDrawingColor());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void valueTypedInTheRangeDialogIsTheValueTheColourToolReads() throws Exception {
        View root = openEditorTab("Color");
        // A tap on the brightness label opens the range dialog; the user types 40 and confirms.
        String label = util.ResourceUtils.getString(activity, 482);
        for (Button b : find(root, Button.class, new ArrayList<Button>())) {
            if (label.contentEquals(b.getText())) b.performClick();
        }
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first EditText in the dialog takes the typed value.
        find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).setText("40");
        button(dialog, util.ResourceUtils.getString(activity, 53)).performClick();
        idle();
        assertFalse(dialog.isShowing());
        List<Integer> values = new ArrayList<>();
        for (LabeledSlider slider : find(root, LabeledSlider.class, new ArrayList<LabeledSlider>())) {
            values.add(slider.getProgress());
        }
        // Exactly one slider must read 40; the message lists every slider's value if not.
        assertEquals(values.toString(), 1, java.util.Collections.frequency(values, 40));
    }

    @Test
    public void colourPickerGivesTheTypedColourBackToTheTool() {
        final int[] chosen = {0};
        ColorPickerBase picker = new ColorPickerBase() {
            @Override public int getInitialColor() { return 0xff336699; }
            @Override public void onColorSelected(int color) { chosen[0] = color; }
        };
        // buildView shows the picker dialog at once, as the assertion below checks.
        picker.buildView(activity);
        idle();
        Dialog pickerDialog = ShadowDialog.getLatestDialog();
        assertTrue(pickerDialog.isShowing());

        // The user opens the colour code editor, types a code and confirms it, then confirms the
        // picker.
        ColorLabelView preview = find(pickerDialog.getWindow().getDecorView(), ColorLabelView.class,
                new ArrayList<ColorLabelView>()).get(0);
        assertEquals(0xff336699, preview.getColor());
        // The row under the header holds the preview, then add, edit and eyedropper buttons.
        ViewGroup row = (ViewGroup) preview.getParent();
        // Child 2 of the preview's row is the edit button that opens the colour code dialog.
        row.getChildAt(2).performClick();
        idle();
        Dialog hexDialog = ShadowDialog.getLatestDialog();
        EditText field = find(hexDialog.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0);
        // The field starts with the initial colour in uppercase #AARRGGBB form, alpha FF included.
        assertEquals("#FF336699", field.getText().toString());
        field.setText("#80112233");
        button(hexDialog, util.ResourceUtils.getString(activity, 53)).performClick();
        idle();
        assertFalse(hexDialog.isShowing());

        button(pickerDialog, util.ResourceUtils.getString(activity, 48)).performClick();
        idle();
        // The typed alpha 0x80 survives into the returned colour, so the code editor keeps alpha.
        assertEquals(0x80112233, chosen[0]);
        assertFalse(pickerDialog.isShowing());
    }

    @Test
    public void colourPickerRgbSliderSetsTheReturnedColour() {
        final int[] chosen = {0};
        ColorPickerBase picker = new ColorPickerBase() {
            @Override public int getInitialColor() { return 0xff336699; }
            @Override public void onColorSelected(int color) { chosen[0] = color; }
        };
        picker.buildView(activity);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View decor = dialog.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);

        // The user opens the tool list from the header and picks the RGB tool (the third).
        View toolButton = null;
        for (FrameLayout holder : find(decor, FrameLayout.class, new ArrayList<FrameLayout>())) {
            // The header holder is a FrameLayout with two children, the second an ImageButton.
            // Whichever child is visible is used as the tool button.
            if (holder.getChildCount() == 2 && holder.getChildAt(1) instanceof android.widget.ImageButton) {
                toolButton = holder.getChildAt(0).getVisibility() == View.VISIBLE ? holder.getChildAt(0) : holder.getChildAt(1);
            }
        }
        assertNotNull(toolButton);
        toolButton.performClick();
        idle();
        // The tool list opens as a popup window, read back as the application's latest popup.
        android.widget.PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        View rgbItem = null;
        for (View v : find(popup.getContentView(), View.class, new ArrayList<View>())) {
            // The item tagged 2 is the third tool, RGB.
            if (Integer.valueOf(2).equals(v.getTag())) rgbItem = v;
        }
        rgbItem.performClick();
        idle();
        // Switching tools replaces the page, so the decor is laid out again to give the new seek
        // bars their sizes.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);

        // The first visible seek bar is red; a tap at its far end sets it to 255.
        android.widget.SeekBar red = null;
        for (android.widget.SeekBar bar : find(decor, android.widget.SeekBar.class, new ArrayList<android.widget.SeekBar>())) {
            // The first shown bar with a maximum of 255 is taken as red, following tree order.
            if (bar.isShown() && bar.getMax() == 255) { red = bar; break; }
        }
        assertNotNull(red);
        // The red bar starts at 0x33, the red channel of the initial 0xff336699.
        assertEquals(0x33, red.getProgress());
        float x = red.getWidth() - 1;
        float y = red.getHeight() / 2f;
        red.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        red.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertEquals(255, red.getProgress());
        ColorLabelView preview = find(decor, ColorLabelView.class, new ArrayList<ColorLabelView>()).get(0);

        button(dialog, util.ResourceUtils.getString(activity, 48)).performClick();
        idle();
        // Only red changes: 0xff336699 with red set to 0xff gives 0xffff6699, with alpha, green
        // 0x66 and blue 0x99 kept.
        assertEquals(0xffff6699, chosen[0]);
    }

    @Test
    public void colourPickerWithoutAlphaGivesAnOpaqueColourAndCancelGivesNothing() {
        final List<Integer> chosen = new ArrayList<>();
        ColorPickerBase picker = new ColorPickerBase() {
            @Override public int getInitialColor() { return 0x80ff0000; }
            @Override public void onColorSelected(int color) { chosen.add(color); }
        };
        // Turning alpha off must come before buildView for it to apply to the shown dialog.
        picker.setAlphaEnabled(false);
        picker.buildView(activity);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        button(dialog, util.ResourceUtils.getString(activity, 48)).performClick();
        idle();
        // 0x80 red over black: 255 * 128 / 255 = 128
        assertEquals(1, chosen.size());
        assertEquals(0xff800000, (int) chosen.get(0));

        picker.buildView(activity);
        idle();
        dialog = ShadowDialog.getLatestDialog();
        // The second dialog is closed with the other button, string resource 51. No colour is
        // reported, so the list still holds only the first.
        button(dialog, util.ResourceUtils.getString(activity, 51)).performClick();
        idle();
        assertEquals(1, chosen.size());
    }

    @Test
    public void eyedropperColourIsAppliedAndReturned() {
        final int[] chosen = {0};
        ColorPickerBase picker = new ColorPickerBase() {
            @Override public int getInitialColor() { return 0xff000000; }
            @Override public void onColorSelected(int color) { chosen[0] = color; }
        };
        picker.setEyedropperEnabled(true);
        picker.buildView(activity);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Entering the eyedropper hides the picker dialog, and setting a colour shows it again.
        picker.enterEyedropper();
        assertFalse(dialog.isShowing());
        picker.setPickerColor(0xff00ff00);
        assertTrue(dialog.isShowing());
        button(dialog, util.ResourceUtils.getString(activity, 48)).performClick();
        idle();
        assertEquals(0xff00ff00, chosen[0]);
    }

    @Test
    public void colourCodesParse() {
        assertEquals(0xff112233, ColorUtils.parseColor("#112233"));
        assertEquals(0x80112233, ColorUtils.parseColor("#80112233"));
        // Each bad input, null included, must throw IllegalArgumentException; a normal return
        // fails the test. The inputs cover a missing '#', five digits, a sign and non-hex digits.
        for (String bad : new String[]{"112233", "#12345", "#-12345", "#GG0000", null}) {
            try {
                ColorUtils.parseColor(bad);
                throw new AssertionError("parsed " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        // White counts as light and dark navy does not; hue 60 counts as light and hue 240 does
        // not.
        assertTrue(ColorUtils.isLight(255, 255, 255));
        assertFalse(ColorUtils.isLight(0, 0, 128));
        assertTrue(ColorUtils.isLightHue(60));
        assertFalse(ColorUtils.isLightHue(240));
    }

    // ---- option dialog and quick action popup ----

    @Test
    public void optionDialogReportsThePickedItemAndButton() {
        final List<Integer> picked = new ArrayList<>();
        final List<Integer> buttons = new ArrayList<>();
        OptionDialogBuilder builder = new OptionDialogBuilder(activity);
        builder.setTitle("Pick");
        builder.setItemsArray(new String[]{"A", "B", "C"}, 0);
        builder.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
            @Override public void onItemSelected(OptionDialogBuilder dialog, int index) { picked.add(index); }
        });
        builder.setButtonText(0, "OK");
        // listeners written under the other name of the callback get the click too
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override public void onButtonClick(OptionDialogBuilder dialog, int which) {
                buttons.add(which);
                // The listener dismisses the dialog itself, and the test then expects it closed.
                dialog.dismissDialog();
            }
        });
        builder.show();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = find(dialog.getWindow().getDecorView(), RecyclerView.class, new ArrayList<RecyclerView>()).get(0);
        // The list is measured 600 wide and at most 1200 high, so the RecyclerView creates a row
        // for each of the 3 items.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 600, list.getMeasuredHeight());
        assertEquals(3, list.getChildCount());
        // Row 2 is "C", and the item listener must report index 2 once.
        list.getChildAt(2).performClick();
        idle();
        assertEquals(java.util.Collections.singletonList(2), picked);

        button(dialog, "OK").performClick();
        idle();
        // The button at index 0 is reported as which == 0.
        assertEquals(java.util.Collections.singletonList(0), buttons);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void quickActionPopupReportsTheItemIdAndIsDismissed() {
        final int[] clicked = {-1};
        View anchor = new View(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(anchor, new ViewGroup.LayoutParams(100, 100));
        idle();
        QuickActionPopup popup = new QuickActionPopup(activity);
        QuickActionPopup.ActionItem[] items = {
                new QuickActionPopup.ActionItem(4, "Open"),
                new QuickActionPopup.ActionItem(),
                new QuickActionPopup.ActionItem(7, "Tool")};
        popup.showList(items, new QuickActionPopup.ItemClickListener() {
            @Override public void onItemClick(QuickActionPopup widget, int itemId) { clicked[0] = itemId; }
        });
        popup.show(anchor);
        idle();
        List<TextView> rows = find(popup.contentView, TextView.class, new ArrayList<TextView>());
        // Three items give only two text rows, because the item built with no arguments has no
        // TextView. Row 1 is therefore "Tool", id 7.
        assertEquals(2, rows.size());
        assertEquals("Tool", rows.get(1).getText().toString());
        rows.get(1).performClick();
        idle();
        assertEquals(7, clicked[0]);
    }

    // ---- sliders ----

    @Test
    public void sliderGivesBackTheValueSet() {
        LabeledSlider slider = new LabeledSlider(activity);
        final List<Integer> reported = new ArrayList<>();
        // the callback under its other name
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override public void onProgressChanged(LabeledSlider s, int value, boolean fromUser) { reported.add(value); }
        });
        slider.setRange(-50, 50);
        // Setting 20 inside the -50 to 50 range reads back 20 and calls the listener exactly once
        // with 20.
        slider.setProgress(20);
        assertEquals(20, slider.getProgress());
        assertEquals(java.util.Collections.singletonList(20), reported);
        // 500 is above the range, and the value is clamped to the maximum of 50.
        slider.setProgress(500);
        assertEquals(50, slider.getProgress());

        // a centre that is not in the middle keeps both halves reachable
        slider.setRangeWithCenter(0, 100, 400);
        slider.setProgress(100);
        assertEquals(100, slider.getProgress());
        slider.setProgress(400);
        assertEquals(400, slider.getProgress());
        slider.setProgress(0);
        assertEquals(0, slider.getProgress());
    }

    // ---- adapters ----

    @Test
    public void autoFitGridFitsColumnsToTheWidth() {
        RecyclerView list = new RecyclerView(activity);
        // Each column is to be 100 pixels wide.
        LAutoFitGridLayoutManager manager = new LAutoFitGridLayoutManager(activity, 100);
        list.setLayoutManager(manager);
        list.setAdapter(new SelectableTextAdapter(new ArrayDataSource(new Object[]{1, 2, 3, 4, 5}) {
            @Override public String getText(Context context, Object item) { return "item " + item; }
        }));
        list.measure(View.MeasureSpec.makeMeasureSpec(350, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 350, 600);
        // A width of 350 holds 350 / 100 = 3.5 columns, which is floored to 3 spans.
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void sortListRowIsHighlightedOnlyWhileDragged() {
        app.dialog.SortDialog.showSortDialog(activity, new Object[]{"a", "b", "c"}, 0, new app.dialog.SortDialog.SortDialogCallback() {
            @Override public String labelFor(Context context, Object item) { return "item " + item; }
            @Override public void onReset() { }
            @Override public void onConfirm() { }
        });
        idle();
        RecyclerView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class, new ArrayList<RecyclerView>()).get(0);
        // Row 1 is the second item, "b". Its child 1 is the drag handle.
        ViewGroup row = (ViewGroup) list.getChildAt(1);
        View handle = row.getChildAt(1);
        // List-relative coordinates: the row's offset plus the centre of the handle, at the row's
        // vertical middle.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // The expected highlight is the theme's highlight colour for the row's own context.
        int highlight = util.ResourceUtils.getThemeColor(row.getContext(), app.resources.ThemeAttrs.highlightColor);
        // A down on the handle must start the drag and paint the row with the highlight colour at
        // once.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        assertTrue("highlighted while dragged", row.getBackground() instanceof android.graphics.drawable.ColorDrawable
                && ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor() == highlight);
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // A second of main-looper time lets the drop finish before the background is checked
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse("normal background after the drop", row.getBackground() instanceof android.graphics.drawable.ColorDrawable);
    }

    @Test
    public void colourPreviewBarRedrawsWhenGivenANewColour() {
        ColorPreviewBar bar = new ColorPreviewBar(activity);
        bar.setGradient(android.graphics.Color.RED, null);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(bar, new ViewGroup.LayoutParams(300, 100));
        idle();
        View swatch = bar.getChildAt(0);
        // Drawing the bar once clears its swatch's dirty flag, so the later dirty state can only
        // come from the new colour.
        bar.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(300, 100, android.graphics.Bitmap.Config.ARGB_8888)));
        assertFalse(swatch.isDirty());
        bar.setGradient(android.graphics.Color.BLUE, null);
        assertTrue("swatch to be redrawn", swatch.isDirty());
    }

    // ---- busy dialog and error reporting ----

    @Test
    public void busyDialogRunsTheTaskAndReportsItsEnd() throws Exception {
        final boolean[] ran = {false};
        final BusyDialogController[] ended = {null};
        BusyDialogController busy = new BusyDialogController(activity);
        busy.setMessage("Working");
        busy.setDismissCallback(new BusyDialogController.DismissCallback() {
            @Override public void onDismissed(BusyDialogController sender) { ended[0] = sender; }
        });
        busy.runInBackground(new Runnable() {
            @Override public void run() { ran[0] = true; }
        });
        // The busy dialog is fetched right after the task is started, before it can be dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Polls up to 100 times at 20 ms, about 2 seconds, for the dismiss callback.
        for (int i = 0; i < 100 && ended[0] == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(ran[0]);
        // The callback passes back the controller it was set on.
        assertSame(busy, ended[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void suffixFormatAppliedBeforeATextItemIsRestoredNextTime() {
        // A numbered suffix followed by a plain text part: the user picks the "###" format and
        // applies it; the next screen that binds the same key shows the suffix in that format.
        SuffixButton first = new SuffixButton(activity);
        // A numeric item with separator "_" and value 7, followed by a text item "-" with value
        // "x".
        SuffixButton.FormatItem number = new SuffixButton.FormatItem("_", 7, new SuffixButton.NumericFormat());
        first.bind(new SuffixButton.FormatItem[] {
                number, new SuffixButton.FormatItem("-", "x", new SuffixButton.TextFormat()) }, "Test.Suffix");
        first.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Setting the spec to "3" before confirming selects three digits, so 7 becomes "007".
        number.getSpec().setCurrentValue("3");
        button(dialog, util.ResourceUtils.getString(activity, 53)).performClick();
        idle();
        // The suffix joins both items in order: "_" + "007" + "-" + "x".
        assertEquals("_007-x", first.getSuffix());

        SuffixButton next = new SuffixButton(activity);
        // Fresh items under the same key "Test.Suffix" must come back in the format applied above,
        // not their default.
        next.bind(new SuffixButton.FormatItem[] {
                new SuffixButton.FormatItem("_", 7, new SuffixButton.NumericFormat()),
                new SuffixButton.FormatItem("-", "x", new SuffixButton.TextFormat()) }, "Test.Suffix");
        assertEquals("_007-x", next.getSuffix());
    }

    // ---- pager and tabs ----


    @Test
    public void incDecButtonsMoveTheLabeledSliderToTheValueTheScreenReads() {
        LabeledSlider slider = new LabeledSlider(activity);
        slider.setRange(0, 10);
        slider.setProgress(5);
        // The label field is an IncDecView attached to the slider and steps its value.
        IncDecView field = slider.addLabelView("Size");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(slider);
        final List<Integer> steps = new ArrayList<>();
        field.setOnEventListener(new IncDecView.IncDecListener() {
            @Override public void onStep(int direction) { steps.add(direction); }
            @Override public void onControlsVisibilityChanged(boolean visible) { }
        });
        // The inc/dec row holds the minus and plus buttons; each press steps once.
        ViewGroup buttons = (ViewGroup) field.getChildAt(1);
        press(buttons.getChildAt(1));
        press(buttons.getChildAt(1));
        press(buttons.getChildAt(0));
        // Starting at 5: plus, plus, minus gives 5 + 1 + 1 - 1 = 6, and the listener records the
        // directions 1, 1, -1.
        assertEquals(6, slider.getProgress());
        assertEquals(java.util.Arrays.asList(1, 1, -1), steps);
        slider.setProgress(10);
        press(buttons.getChildAt(1));
        // At the maximum of 10, plus leaves the value at 10.
        assertEquals(10, slider.getProgress());
    }

    private static void press(View button) {
        // A down then an up 10 ms apart at (1, 1), inside the button; these events are not
        // recycled.
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void selectableListReportsThePickedItem() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        SelectableTextAdapter adapter = new SelectableTextAdapter(new ArrayDataSource(new Object[]{"a", "b", "c", "d"}) {
            @Override public String getText(Context context, Object item) { return "item " + item; }
        });
        // The row's indicator makes the rows pickable.
        adapter.setIndicatorVisible(true);
        final List<Integer> picked = new ArrayList<>();
        adapter.setOnSelectListener(new SelectableTextAdapter.OnSelectListener() {
            @Override public void onSelect(int index) { picked.add(index); }
        });
        list.setAdapter(adapter);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(list, new ViewGroup.LayoutParams(300, 600));
        // 600 pixels of height fit all 4 rows, so each item has a laid-out child.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 600);
        assertEquals(4, list.getChildCount());
        List<TextView> texts = find(list.getChildAt(2), TextView.class, new ArrayList<TextView>());
        assertEquals("item c", texts.get(0).getText().toString());
        list.getChildAt(2).performClick();
        // Clicking row 2 reports index 2 exactly once.
        assertEquals(java.util.Collections.singletonList(2), picked);
    }

    @Test
    public void errorReporterShowsTheExceptionsMessageOnTheScreen() {
        LException e = new LException("disk full");
        ErrorReporter.showErrorTextWithException(activity, "Cannot save", e, true);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        StringBuilder shown = new StringBuilder();
        // Gathers the text of every TextView in the dialog, so the title and message are found
        // wherever they sit.
        for (TextView t : find(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            shown.append(t.getText()).append('\n');
        }
        assertTrue(shown.toString(), shown.toString().contains("Cannot save"));
        assertTrue(shown.toString(), shown.toString().contains("disk full"));
    }

    @Test
    public void snackbarAndToastShowTheirText() {
        SnackbarHelper.showText(activity, "Saved", 0);
        idle();
        boolean found = false;
        for (TextView t : find(activity.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if ("Saved".contentEquals(t.getText())) found = true;
        }
        assertTrue("snackbar text shown", found);

        ToastHelper.showMessage(activity, "Copied", 0);
        idle();
        found = false;
        // The toast text is looked for in the activity's own view tree, as the snackbar's was.
        for (TextView t : find(activity.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if ("Copied".contentEquals(t.getText())) found = true;
        }
        assertTrue("toast text shown", found);
    }
}
