/*
 * Shows dash patterns as previews on image buttons and offers them in popups.
 * createPatternDrawable renders a pattern as a short dashed line; pickFile lists every pattern for
 * one choice, and showChooser adds an interval slider and a cap control for a Binding. Every
 * change in showChooser goes to the binding at once, followed by onApplied; choosing a pattern in
 * either popup also closes it.
 */
package shape;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import lib.widget.LabeledSlider;
import lib.widget.QuickActionPopup;
import lib.widget.ViewUtils;
import util.ResourceUtils;

/**
 * The dash patterns of strokes and lines (see DashEffectHolder.PATTERNS) on buttons: a button
 * shows a pattern as a dashed line, a click offers the patterns. The chooser of a Binding also
 * sets the pattern's interval and the binding's extra value: the stroke cap style (an Integer) or
 * the round line cap (a Boolean).
 */
public class ColorControls {

    public interface PathListener {
        /**
         * Gets the chosen pattern string from DashEffectHolder.PATTERNS.
         */
        void onPathSelected(String pathName);
    }

    /** A pattern (the mode), its interval in percent (the level) and an extra value. */
    public interface Binding {
        void setLevel(int level);

        String getMode();

        int getLevel();

        void setMode(String mode);

        void setExtra(Object extra);

        /** After the chooser changed something. */
        void onApplied();

        Object getExtra();
    }

    /** A stroke: the extra is its cap style (StrokeStyleView). */
    public interface ColorBinding extends Binding {
        @Override
        Integer getExtra();
    }

    /** A line: the extra is whether its ends are round. */
    public interface AlphaBinding extends Binding {
        @Override
        Boolean getExtra();
    }

    /**
     * Static methods only; not meant to be instantiated.
     */
    private ColorControls() {
    }

    /** A dashed line of the pattern across the width, in the colour given. */
    private static Drawable createPatternDrawable(Context context, String pattern, int color) {
        // Draws on a 64 by 24 dp bitmap, 3 dp thick; the preview passes 100 as the last argument
        // whatever a binding's level is.
        int w = ResourceUtils.dpToPx(context, 64);
        int h = ResourceUtils.dpToPx(context, 24);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float width = ResourceUtils.dpToPx(context, 3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        paint.setPathEffect(DashEffectHolder.createPathEffect(width, pattern, 100));
        // The line is inset by the stroke width at both ends and drawn at half height, so the
        // stroke's ends stay inside the bitmap.
        canvas.drawLine(width, h / 2.0f, w - width, h / 2.0f, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Shows the pattern on the button in the text colour of the theme. */
    public static void applyTint(ImageButton button, String pattern) {
        updateButton(button, pattern, ResourceUtils.getIconTint(button.getContext()));
    }

    public static void updateButton(ImageButton button, String pattern, ColorStateList tint) {
        // A null tint falls back to white.
        int color = tint != null ? tint.getDefaultColor() : Color.WHITE;
        button.setImageDrawable(createPatternDrawable(button.getContext(), pattern, color));
    }

    /** Offers the patterns below the anchor; the chosen one goes to the listener. */
    public static void pickFile(Context context, View anchor, String current, final PathListener listener) {
        final QuickActionPopup popup = new QuickActionPopup(context);
        LinearLayout list = createPatternList(context, current, new PathListener() {
            @Override
            public void onPathSelected(String pathName) {
                // The popup is closed before the listener runs, so the listener can show other UI
                // over the anchor.
                popup.dismiss();
                listener.onPathSelected(pathName);
            }
        });
        popup.setContentView(list);
        popup.show(anchor);
    }

    private static LinearLayout createPatternList(Context context, String current, final PathListener listener) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        ColorStateList tint = ResourceUtils.getIconTint(context);
        for (final String pattern : DashEffectHolder.PATTERNS) {
            ImageButton b = ViewUtils.createSpinner(context);
            b.setScaleType(ImageView.ScaleType.FIT_XY);
            updateButton(b, pattern, tint);
            // A null current is compared as "", so then only a pattern equal to "" is marked as
            // selected.
            b.setSelected(pattern.equals(current != null ? current : ""));
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPathSelected(pattern);
                }
            });
            // Each pattern button is 160 dp wide, sized by its own height.
            list.addView(b, new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 160), LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return list;
    }

    /**
     * The patterns, the interval and the extra value of the binding in a popup below the anchor.
     * Each change goes to the binding at once, followed by onApplied.
     */
    public static void showChooser(final Context context, View anchor, final Binding binding) {
        final QuickActionPopup popup = new QuickActionPopup(context);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = ResourceUtils.dpToPx(context, 8);
        panel.setPadding(pad, pad, pad, pad);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);

        panel.addView(createPatternList(context, binding.getMode(), new PathListener() {
            @Override
            public void onPathSelected(String pathName) {
                binding.setMode(pathName);
                binding.onApplied();
                popup.dismiss();
            }
        }));

        LabeledSlider interval = new LabeledSlider(context);
        // The interval runs from 10 to 200 percent and starts at the binding's level.
        interval.setRange(10, 200);
        interval.setProgress(binding.getLevel());
        interval.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(LabeledSlider slider, int value, boolean fromUser) {
                // Only changes made by the user reach the binding; setting the progress from code
                // does not call onApplied.
                if (fromUser) {
                    binding.setLevel(value);
                    binding.onApplied();
                }
            }

            @Override
            public void onStartTracking(LabeledSlider slider) {
            }

            @Override
            public void onStopTracking(LabeledSlider slider) {
            }

            @Override
            public String formatValue(int value) {
                return value + "%";
            }
        });
        interval.addLabelView(ResourceUtils.getString(context, 169));
        panel.addView(interval, new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 240), LinearLayout.LayoutParams.WRAP_CONTENT));

        Object extra = binding.getExtra();
        // The extra's runtime type chooses the third control: Boolean shows the round-ends check
        // box, Integer shows the cap style view, and null or any other type shows neither.
        if (extra instanceof Boolean) {
            final CheckBox round = ViewUtils.createCenteredWidget(context);
            round.setText(ResourceUtils.getString(context, 162));
            round.setChecked((Boolean) extra);
            round.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click has already toggled the check box, so isChecked holds the new
                    // value.
                    binding.setExtra(round.isChecked());
                    binding.onApplied();
                }
            });
            panel.addView(round);
        } else if (extra instanceof Integer) {
            StrokeStyleView styles = new StrokeStyleView(context);
            styles.setStrokeStyle((Integer) extra);
            styles.setOnStrokeStyleChangedListener(new StrokeStyleView.OnStrokeStyleChangedListener() {
                @Override
                public void onStrokeStyleChanged(int style) {
                    binding.setExtra(style);
                    binding.onApplied();
                }
            });
            panel.addView(styles);
        }
        popup.setContentView(panel);
        popup.show(anchor);
    }
}
