// Stand-in for the Firebase instance id viewer of the debug menu (Firebase is not part of this
// build, so there are no ids to show; a toast says so).
package analytics;

import android.content.Context;
import android.widget.Toast;

public final class InstanceIds {
    private InstanceIds() {
    }

    public static void show(Context context) {
        Toast.makeText(context, "Instance IDs: none (no Firebase services in this build)",
                Toast.LENGTH_LONG).show();
    }
}
