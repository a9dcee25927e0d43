/*
 * Resolves an activity class from an intent, runs it through Robolectric's lifecycle and drains
 * the main looper, then measures, lays out and draws the window's decor view into an ARGB bitmap
 * saved as PNG. The view tree is then walked depth-first to print each visible text. A decor view
 * that has no size yet is drawn at 1080 by 1920 pixels.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: Robolectric, as the host, starts the manifest's launcher activity (or the
 * activity named by -Dactivity) through the real Application, saves a screenshot of its window
 * under target/ and prints the texts it shows. Run by the README's start command only. It runs at
 * xxhdpi, the density of the icons, so their words are readable in the screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class StartProgram {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An absent or empty property means the launcher activity.
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            // This gives null when the manifest has no launcher activity, and getComponent below
            // would then throw.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent().setClassName(context, name);
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the window is attached
        // before it is drawn.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs whatever was posted to the main looper during start-up, so the effects of those
        // tasks show in the screenshot.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // Zero means the decor view was never laid out; for example, 0 x 0 becomes 1080 x 1920.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target does not exist,
        // FileOutputStream throws FileNotFoundException.
        File file = new File("target", "screenshot-" + type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + type.getName() + "; screenshot: " + file.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // An invisible or gone view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("text: " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
