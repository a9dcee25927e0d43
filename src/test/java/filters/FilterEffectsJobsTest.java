package filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static filters.FilterTabsJobsTest.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.activity.FilterAdapter;
import app.activity.MainActivity;
import app.activity.PhotoViewActivity;
import app.curve.CurveHostView;
import util.ResourceUtils;

/**
 * Filters of the Effect2 and Frame tabs as a user runs them on a photo picked on the launcher:
 * Cutout clears the touched area and keeps the rest of the photo; Overlay frame without a frame
 * image keeps the photo's size and its plain edges.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterEffectsJobsTest {

    private static <T extends View> List<T> find(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view) && view.isShown()) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
        return out;
    }

    private static List<View> views(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return find(root, View.class, new ArrayList<View>());
    }

    private static String text(int id) {
        return ResourceUtils.getString(RuntimeEnvironment.getApplication(), id);
    }

    /** The launcher, the photo picked there, and the editor it opens. */
    private static PhotoViewActivity openEditor(Bitmap photo) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        File file = new File(context.getCacheDir(), "effects.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).callOnActivityResult(1000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        PhotoViewActivity editor = Robolectric.buildActivity(PhotoViewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        CurveHostView view = photoView(editor);
        waitFor("the photo", () -> view.isLoaded() && view.getBitmapWidth() == photo.getWidth());
        return editor;
    }

    private static CurveHostView photoView(Activity editor) {
        return find(editor.getWindow().getDecorView(), CurveHostView.class, new ArrayList<CurveHostView>()).get(0);
    }

    /** Taps the tab's button on the editor's menu, then the filter in the tab's list. */
    private static CurveHostView pickFilter(PhotoViewActivity editor, int tab, String tool, String filter)
            throws Exception {
        CurveHostView view = photoView(editor);
        String label = text(tab);
        waitFor("the button " + label, () -> views(editor).stream().anyMatch(
                v -> v instanceof TextView && label.equals(((TextView) v).getText().toString())));
        for (View v : views(editor)) {
            if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
                v.performClick();
                break;
            }
        }
        waitFor("the " + tool + " tab", () -> view.isToolRunning(tool) && view.getPreviewBitmap() != null);
        RecyclerView list = null;
        for (View v : views(editor)) {
            if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof FilterAdapter) {
                list = (RecyclerView) v;
            }
        }
        assertNotNull(list);
        int index = ((FilterAdapter) list.getAdapter()).indexOfFilter(filter);
        list.scrollToPosition(index);
        views(editor);
        Bitmap former = view.getPreviewBitmap();
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        waitFor("the " + filter + " preview", () -> view.getPreviewBitmap() != former);
        return view;
    }

    /** The title bar's Apply, and the photo once the tool has ended. */
    private static Bitmap apply(PhotoViewActivity editor, CurveHostView view, String tool) throws Exception {
        for (View v : views(editor)) {
            if (v.getContentDescription() != null && text(53).equals(v.getContentDescription().toString())
                    && v.isEnabled()) {
                v.performClick();
                break;
            }
        }
        waitFor("the applied " + tool, () -> !view.isToolRunning(tool));
        return view.getBitmap();
    }

    @Test
    public void cutoutClearsTheTouchedAreaAndKeepsTheRest() throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 60, 40));
        for (int y = 14; y < 34; y++) {
            for (int x = 22; x < 42; x++) {
                photo.setPixel(x, y, Color.rgb(30, 90, 220));
            }
        }
        PhotoViewActivity editor = openEditor(photo);
        CurveHostView view = pickFilter(editor, 500, "Filter.Effect2", "CutoutFilter");
        // The touched point: the middle of the photo, in the blue square.
        Bitmap former = view.getPreviewBitmap();
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor("the cutout preview", () -> view.getPreviewBitmap() != former);

        Bitmap result = apply(editor, view, "Filter.Effect2");
        assertEquals(0, Color.alpha(result.getPixel(32, 24)));
        assertEquals(Color.rgb(200, 60, 40), result.getPixel(5, 5));
        assertEquals(Color.rgb(200, 60, 40), result.getPixel(60, 44));
    }

    @Test
    public void overlayFrameWithoutImageKeepsThePlainEdges() throws Exception {
        Bitmap photo = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(20, 120, 60));
        for (int y = 10; y < 150; y++) {
            for (int x = 0; x < 240; x++) {
                photo.setPixel(x, y, Color.rgb(x, y, 128));
            }
        }
        PhotoViewActivity editor = openEditor(photo);
        CurveHostView view = pickFilter(editor, 501, "Filter.Frame", "OverlayFrameFilter");
        Bitmap result = apply(editor, view, "Filter.Frame");
        assertEquals(240, result.getWidth());
        assertEquals(160, result.getHeight());
        assertEquals(Color.rgb(20, 120, 60), result.getPixel(120, 5));
    }
}
