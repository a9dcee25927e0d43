/*
 * Overrides b() to return a new Y3.a_2 when the SDK level is 34 or higher or cannot be read, and
 * defers to the parent otherwise. The level is read once, through reflection, in a lazily
 * initialized holder class.
 */
package sdk.compat;

import X3.c_2;

public class SdkVersionGate extends P3.a_2 {

    private static final class SdkIntHolder {
        public static final SdkIntHolder INSTANCE = new SdkIntHolder();
        public static final Integer sdkInt;
        static {
            sdkInt = getSdkInt();
        }
        private SdkIntHolder() {
            super();
        }
        private static Integer getSdkInt() {
            Object value = null;
            try {
                value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            } catch(Throwable e) {
                // SDK version not available
            }
            Integer version = value instanceof Integer ? ((Integer)value) : null;
            // Any lookup failure, non-Integer value or value of zero or below gives null.
            Integer result = version == null || ((int)version) <= 0 ? null : version;
            return result;
        }
    }

    @Override
    public c_2 b() {
        // Example: a level of 33 falls through to super.b().
        if(this.isSdkAtLeast(34)) {
            return new Y3.a_2();
        }
        return super.b();
    }

    // An unknown SDK version counts as satisfying the requirement.
    private final boolean isSdkAtLeast(int version) {
        Integer sdkInt = SdkIntHolder.sdkInt;
        return sdkInt == null || sdkInt.intValue() >= version;
    }
}
