/*
 * Resolves the package's launch intent from the manifest, starts that activity and checks that the
 * home screen shows the gallery, batch, recent and tool tiles. It then clicks the tile holding the
 * tool text and checks that the next started activity is ToolActivity. The private collect gathers
 * the visible TextViews for both checks.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher starts from the manifest and its home tiles open their screens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsHomeTilesAndToolsTileOpensTools() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher component is checked first, so a manifest change fails here rather than in
        // the tile checks.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs work posted during setup before the view tree is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<TextView> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        TextView tools = null;
        List<String> shown = new ArrayList<>();
        for (TextView t : texts) {
            shown.add(t.getText().toString());
            // contentEquals compares the CharSequence itself, so the match works whatever text
            // type the view holds.
            if ("main tool".contentEquals(t.getText())) tools = t;
        }
        // Each failure message prints every shown text, so a failing assert lists what the screen
        // did show.
        assertTrue(shown.toString(), shown.contains("main gallery"));
        assertTrue(shown.toString(), shown.contains("main batch"));
        assertTrue(shown.toString(), shown.contains("main recent"));
        assertTrue(shown.toString(), tools != null);

        View tile = tools;
        // The text view may not take clicks itself. The loop climbs to the nearest ancestor with a
        // click listener and stops at the top when the parent is no longer a View.
        while (!tile.hasOnClickListeners() && tile.getParent() instanceof View) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click records the started intent instead of launching it, so the target is read from
        // the shadow activity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ToolActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void collect(View view, List<TextView> out) {
        // A view that is not VISIBLE is skipped with its whole subtree, so hidden texts never
        // count as shown.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
