/*
 * Gives the views inside the dialog a themed context that also acts as an ActivityHost, looking up
 * every answer when asked. The presenter comes from the host around the base context, and the
 * layouts and anchor come from the builder, so they follow the dialog as it is shown or gone.
 */
package lib.widget;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.activity2.ActivityHost;
import app.activity2.MessagePresenter;

/**
 * Context of the views inside an OptionDialogBuilder dialog, themed like the dialog. As an
 * ActivityHost it sends snackbars to the dialog's coordinator layout, anchored to the builder's
 * anchor view, and error messages to the presenter of the activity below.
 */
class DialogContextWrapper extends ContextThemeWrapper implements ActivityHost {

    private final OptionDialogBuilder builder;

    DialogContextWrapper(Context base, int theme, OptionDialogBuilder builder) {
        super(base, theme);
        this.builder = builder;
    }

    @Override
    public MessagePresenter getMessagePresenter() {
        // Null when no host is found around the base context.
        ActivityHost host = ActivityHost.findHost(getBaseContext());
        return host != null ? host.getMessagePresenter() : null;
    }

    @Override
    public CoordinatorLayout getCoordinatorLayout() {
        return builder.getCoordinatorLayout();
    }

    /**
     * The dialog's own coordinator serves as both the nearest and the root coordinator.
     */
    @Override
    public CoordinatorLayout getRootCoordinator() {
        return builder.getCoordinatorLayout();
    }

    @Override
    public View getContentView() {
        return builder.getAnchorView();
    }

    /**
     * Runs the task on the dialog's layout; with no dialog showing, it is dropped.
     */
    @Override
    public boolean postWhenAttached(Runnable runnable) {
        CoordinatorLayout layout = builder.getCoordinatorLayout();
        // False both when no layout exists and when post refuses the task.
        return layout != null && layout.post(runnable);
    }
}
