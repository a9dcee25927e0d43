package app.component;

import runtime.RuntimeVersion;

public abstract class VersionUtils {
    /**
     * Returns null instead of failing when RuntimeVersion cannot be loaded.
     */
    public static String getVersionName() {
        try {
            RuntimeVersion version = RuntimeVersion.CURRENT;
            return version.toString();
        } catch (NoClassDefFoundError ignored) {
            // the runtime library is not on the classpath
            return null;
        }
    }
}
