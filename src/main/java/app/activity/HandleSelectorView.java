/*
 * Keeps one disabled flag per handle, in NAMES order. setDisabledHandles fills the flags from
 * tokens and getConfig writes them back. Handles are placed from PLACES on a box of fixed dp size,
 * which moves to the end side in RTL. onDraw draws the box, with turned-off handles as smaller
 * outlined circles. While the view is enabled, ACTION_UP toggles the handle nearest the touch
 * within three radii.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import util.ResourceUtils;

/**
 * The eight resize handles of an object around a box; a tap turns a handle off or on. The handles
 * turned off are given as "resize-tl,resize-t,..." tokens, the form SelectableItem.parseHandles
 * reads.
 */
public class HandleSelectorView extends View {
    /**
     * Order is clockwise from top-left and shared by index with PLACES and disabled.
     */
    private static final String[] NAMES = {"tl", "t", "tr", "r", "br", "b", "bl", "l"};
    /** Place of each handle on the box, in halves: 0 left/top, 1 middle, 2 right/bottom. */
    private static final int[][] PLACES = {{0, 0}, {1, 0}, {2, 0}, {2, 1}, {2, 2}, {1, 2}, {0, 2}, {0, 1}};

    private final boolean[] disabled = new boolean[NAMES.length];
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final int boxWidth;
    private final int boxHeight;

    public HandleSelectorView(Context context) {
        super(context);
        radius = ResourceUtils.dpToPx(context, 8);
        boxWidth = ResourceUtils.dpToPx(context, 120);
        boxHeight = ResourceUtils.dpToPx(context, 72);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(ResourceUtils.dpToPx(context, 1));
        boxPaint.setColor(Color.GRAY);
        onPaint.setColor(0xff2196f3);
        offPaint.setStyle(Paint.Style.STROKE);
        offPaint.setStrokeWidth(ResourceUtils.dpToPx(context, 2));
        offPaint.setColor(Color.GRAY);
    }

    /** Tokens as SelectableItem.parseHandles takes them; others are ignored. */
    public void setDisabledHandles(String[] tokens) {
        // Each flag is reset before matching, so handles not named in the tokens are turned back
        // on.
        for (int i = 0; i < NAMES.length; i++) {
            disabled[i] = false;
            for (String t : tokens) {
                if (t.equals("resize-" + NAMES[i])) {
                    disabled[i] = true;
                }
            }
        }
        invalidate();
    }

    /** The handles turned off, each as "resize-xx," (empty when all are on). */
    public String getConfig() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) {
            if (disabled[i]) {
                sb.append("resize-").append(NAMES[i]).append(',');
            }
        }
        return sb.toString();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The view is dimmed while disabled; onTouchEvent also ignores touches then.
        setAlpha(enabled ? 1.0f : 0.4f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Adds one radius on each side so the circles at the box's edges fit, plus 2 px.
        int w = getPaddingLeft() + getPaddingRight() + boxWidth + (int) (2 * radius) + 2;
        int h = getPaddingTop() + getPaddingBottom() + boxHeight + (int) (2 * radius) + 2;
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    private float handleX(int i) {
        // In RTL the box starts from the end padding, so it sits against the right side.
        int start = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? getWidth() - getPaddingEnd() - boxWidth - (int) (2 * radius) : getPaddingStart();
        // Example: handle "r" (index 3) has PLACES {2, 1}, so its x is start plus radius plus
        // boxWidth, at the box's right edge.
        return start + radius + PLACES[i][0] * boxWidth / 2.0f;
    }

    private float handleY(int i) {
        return getPaddingTop() + radius + PLACES[i][1] * boxHeight / 2.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Handles 0 and 4 are the top-left and bottom-right corners, so the rectangle joins the
        // corner centres.
        canvas.drawRect(handleX(0), handleY(0), handleX(4), handleY(4), boxPaint);
        for (int i = 0; i < NAMES.length; i++) {
            canvas.drawCircle(handleX(i), handleY(i), radius * (disabled[i] ? 0.7f : 1.0f), disabled[i] ? offPaint : onPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Only a handle closer than three radii counts, and the nearest such handle wins.
            float best = radius * 3;
            int hit = -1;
            for (int i = 0; i < NAMES.length; i++) {
                float d = (float) Math.hypot(event.getX() - handleX(i), event.getY() - handleY(i));
                if (d < best) {
                    best = d;
                    hit = i;
                }
            }
            if (hit >= 0) {
                disabled[hit] = !disabled[hit];
                invalidate();
            }
        }
        // true is returned for every event of an enabled view so that ACTION_DOWN is consumed and
        // the later ACTION_UP arrives here.
        return true;
    }
}
