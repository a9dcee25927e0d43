// Stand-in for Firebase's trace helper around component creation (Firebase is not part of this
// build). It marks the sections with the platform's trace API.
package components;

import android.os.Trace;

public final class ComponentTrace {
    private ComponentTrace() {
    }

    public static void beginSection(String name) {
        Trace.beginSection(name);
    }

    public static void endSection() {
        Trace.endSection();
    }
}
