package app.component;

import kotlin.KotlinVersion;

public abstract class VersionUtils {
    /**
     * Returns null instead of failing when KotlinVersion cannot be loaded.
     */
    public static String getVersionName() {
        try {
            KotlinVersion version = KotlinVersion.CURRENT;
            return version.toString();
        } catch (NoClassDefFoundError ignored) {
            // the runtime library is not on the classpath
            return null;
        }
    }
}
