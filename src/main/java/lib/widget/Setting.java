/*
 * A settings row that shows a label of up to three lines and, at its end, a three-dot button that
 * appears only when the label's text is cut off; tapping it shows the full text as a warning. The
 * shorter constructors chain to the three-argument one, which builds every child view. A layout
 * listener on the label rechecks truncation after each layout, so text changed through setText
 * updates the button's visibility.
 */
package lib.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Path;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.ui.drawable.PathIconDrawable;
import log.Log2;
import util.ResourceUtils;

public class Setting extends FrameLayout {

    private final TextView label;
    private final FrameLayout actionContainer;

    public Setting(Context ctx) {
        this(ctx, null);
    }

    public Setting(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public Setting(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);

        final ColorStateList imageForeground = ResourceUtils.getTextColorList(ctx);

        final int dp16 = ResourceUtils.dpToPx(ctx, 16);
        // With r = dp16/8, three circles of radius r centered at r, 4r and 7r span exactly 0 to 8r
        // = dp16 across; for dp16 = 32 px, r = 4 and the centers fall at 4, 16 and 28.
        float r = dp16 / 8f;
        float a = dp16 / 2f;

        Path path = new Path();
        path.addCircle(r, a, r, Path.Direction.CW);
        path.addCircle(4 * r, a, r, Path.Direction.CW);
        path.addCircle(7 * r, a, r, Path.Direction.CW);

        PathIconDrawable buttonIcon = new PathIconDrawable(dp16, dp16);
        buttonIcon.addFill(path);

        // Gap for button
        final int dp18 = ResourceUtils.dpToPx(ctx, 18);

        label = ViewUtils.createStartAlignedTextView(ctx);
        label.setMaxLines(3);
        label.setTextColor(imageForeground);
        label.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams labelParams;
        labelParams = new FrameLayout.LayoutParams(-1, -1);
        // The end margin keeps a gap between the label and the button.
        labelParams.setMarginEnd(dp18);
        addView(label, labelParams);

        actionContainer = new FrameLayout(ctx);
        // INVISIBLE rather than GONE keeps the container's size, so the label does not move when
        // the button appears.
        actionContainer.setVisibility(INVISIBLE);
        actionContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the label's full text, which the label itself may show only in part.
                ErrorReporter.showWarningText(ctx, label.getText());
            }
        });
        FrameLayout.LayoutParams frameParams;
        frameParams = new FrameLayout.LayoutParams(
                ViewUtils.getMinWidth(ctx), ViewUtils.getMinHeight(ctx)
        );
        frameParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        addView(actionContainer, frameParams);

        AppCompatImageView info = ViewUtils.createRadioButton(ctx);
        info.setImageDrawable(ResourceUtils.tintDrawable(buttonIcon, imageForeground));
        info.setBackground(ResourceUtils.getDrawable(ctx, res.DrawableIds.button_background));
        frameParams = new FrameLayout.LayoutParams(-2, -2);
        frameParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        actionContainer.addView(info, frameParams);

        // Show the button only while the last line of the label is ellipsized
        label.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view,
                                       int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom)  {
                int vis;
                try {
                    // The layout is null until the text has been laid out, which counts as not
                    // truncated.
                    Layout l = label.getLayout();
                    if (l != null) {
                        int line = l.getLineCount();
                        // With END ellipsizing and a line limit, only the last shown line can
                        // carry the ellipsis.
                        if (line > 0 && l.getEllipsisCount(line - 1) > 0)
                            vis = VISIBLE;
                        else
                            vis = INVISIBLE;
                    }
                    else
                        vis = INVISIBLE;
                } catch (Exception e) {
                    // Any failure is logged and the button is hidden, so layout goes on.
                    Log2.logException(e);
                    vis = INVISIBLE;
                }

                // Skips redundant visibility calls on every layout pass.
                if (vis != actionContainer.getVisibility())
                    actionContainer.setVisibility(vis);
            }

        });
    }

    public void setText(CharSequence text) {
        label.setText(text);
    }
}
