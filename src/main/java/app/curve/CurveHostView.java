package app.curve;

import android.content.Context;
import android.view.View;

public class CurveHostView extends View {
    public interface ColorPanelCallback {
    }
    public interface HostListener {
    }
    public static class LoadResult {
    }
    public CurveHostView(Context context) {
        super(context);
    }
}
