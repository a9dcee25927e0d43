package lib.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import log.Log2;

/**
 * Defines a picker tool with an icon, titles and a view.
 *
 */
abstract class PickerTool {
    // Fields.
    private final Context context;
    private ToolListener listener;

    /**
     * 初始化一个新的PickerTool对象.
     *
     * @param context 上下文
     */
    public PickerTool(Context context) {
        this.context = context;
    }

    /**
     * Gets the context.
     *
     * @return The context passed to the constructor.
     */
    public final Context getContext() {
        return context;
    }

    public abstract Drawable getIcon();

    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract View createView();

    /**
     * Does nothing without a listener. Any Throwable from the listener is logged so it never
     * reaches the caller.
     */
    public void notifyAction(int actionId) {
        if (listener != null) {
            try {
                listener.onToolAction(actionId, this);
            } catch (Throwable t) {
                Log2.logException(t);
            }
        }
    }

    public abstract void performAction(int action);

    public void setListener(ToolListener listener) {
        this.listener = listener;
    }

    public abstract void activate();

    // Classes.
    interface ToolListener {
        // Methods.
        void onToolAction(int action, PickerTool tool);
    }
}
