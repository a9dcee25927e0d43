/*
 * Records filled and stroked paths in a reference coordinate space and draws them scaled to the
 * current bounds. Commands are drawn in the order they were added, so later ones paint over
 * earlier ones. One shared Paint is reconfigured for each command with its style, width and color.
 */
package app.ui.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Iterator;

import util.ResourceUtils;

public class PathIconDrawable extends SizedDrawable {
    /**
     * Holds the Path objects passed in, not copies, so changing a path after adding it changes
     * later draws.
     */
    private final ArrayList<PathCommand> commands;
    private final float refHeight;
    private final float refWidth;
    private final Paint paint;

    private static class PathCommand {
        public int color;
        public Path path;
        public Paint.Style style;
        public float strokeWidth;

        public PathCommand(Path path, Paint.Style style, float strokeWidth, int color) {
            this.path = path;
            this.style = style;
            this.strokeWidth = strokeWidth;
            this.color = color;
        }
    }

    public PathIconDrawable(int width, int height) {
        // The reference size equals the intrinsic size, so drawing at the intrinsic bounds uses a
        // scale of 1.
        this(width, height, width, height);
    }

    public PathIconDrawable(int width, int height, float refWidth, float refHeight) {
        this.commands = new ArrayList<>();
        this.width = width;
        this.height = height;
        this.refWidth = refWidth;
        this.refHeight = refHeight;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setColor(Color.BLACK);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(0.0f);
        this.paint = paint;
    }

    public void addFill(Path path) {
        addFillColor(path, Color.BLACK);
    }

    public void addFillColor(Path path, int color) {
        this.commands.add(new PathCommand(path, Paint.Style.FILL, 0.0f, color));
    }

    public void addStroke(Path path, float strokeWidth, int color) {
        this.commands.add(new PathCommand(path, Paint.Style.STROKE, strokeWidth, color));
    }

    public void addStrokeDp(Context context, Path path) {
        addStroke(path, ((float) ResourceUtils.dpToPx(context, 1)) * 1.5f, Color.BLACK);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.width() > 0 && bounds.height() > 0) {
            int saveCount = canvas.save();
            // Translating before scaling positions the paths from the bounds' top-left corner, and
            // only the path coordinates are scaled, not that offset.
            canvas.translate((float) bounds.left, (float) bounds.top);
            float referenceWidth = refWidth;
            float scaleX = ((float) bounds.width()) / referenceWidth;
            float referenceHeight = refHeight;
            float scaleY = ((float) bounds.height()) / referenceHeight;
            // stroke widths are divided by this so they keep their size after scaling
            float scaleFactor = Math.min(scaleX, scaleY);
            canvas.scale(scaleX, scaleY);
            paint.setAlpha(getAlpha());
            paint.setColorFilter(getColorFilter());
            Iterator<PathCommand> it = commands.iterator();
            while (it.hasNext()) {
                PathCommand command = it.next();
                paint.setStyle(command.style);
                // With uniform scaling this keeps the given width on screen: with reference 24 and
                // bounds 48, scaleFactor is 2, so width 3 becomes 1.5, which the canvas draws 3 px
                // wide. Fill commands carry width 0, which stays 0.
                paint.setStrokeWidth(command.strokeWidth / scaleFactor);
                paint.setColor(command.color);
                canvas.drawPath(command.path, paint);
            }
            // Restoring to saveCount undoes both the translate and the scale, so the canvas leaves
            // draw in the state it came in.
            canvas.restoreToCount(saveCount);
        }
    }
}
