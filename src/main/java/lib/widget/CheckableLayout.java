/*
 * Forwards the Checkable calls made on this row to one descendant view chosen by id, looked up
 * again on each call. With no id set or no such view, reads give false and writes do nothing.
 */
package lib.widget;

import android.content.Context;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLayout extends LinearLayout implements Checkable {
    /**
     * 0 means no target; the view found must implement Checkable or the cast fails.
     */
    private int checkableId = 0;

    public CheckableLayout(Context context) {
        super(context);
    }

    @Override
    public boolean isChecked() {
        if (checkableId == 0) return false;
        Checkable childCheckable = (Checkable) findViewById(checkableId);
        if (childCheckable == null) return false;
        return childCheckable.isChecked();
    }

    public void setCheckableId(int id) {
        this.checkableId = id;
    }

    @Override
    public void setChecked(boolean checked) {
        if (checkableId == 0) return;
        Checkable childCheckable = (Checkable) findViewById(checkableId);
        if (childCheckable == null) return;
        childCheckable.setChecked(checked);
    }

    @Override
    public void toggle() {
        if (checkableId == 0) return;
        Checkable childCheckable = (Checkable) findViewById(checkableId);
        if (childCheckable == null) return;
        childCheckable.toggle();
    }
}
