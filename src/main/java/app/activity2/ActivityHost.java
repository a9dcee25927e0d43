/*
 * Declares what an activity host offers its views: a message presenter, coordinator layouts, the
 * content view and deferred posting. findHost unwraps ContextWrapper base contexts to reach the
 * nearest implementer.
 */
package app.activity2;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public interface ActivityHost {
    MessagePresenter getMessagePresenter();
    CoordinatorLayout getCoordinatorLayout();
    CoordinatorLayout getRootCoordinator();
    View getContentView();
    boolean postWhenAttached(Runnable runnable);

    static ActivityHost findHost(Context context) {
        while (context != null) {
            if (context instanceof ActivityHost) {
                return (ActivityHost) context;
            }
            // A non-wrapper context that is not a host ends the search, and the method returns
            // null.
            if (!(context instanceof ContextWrapper)) break;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
