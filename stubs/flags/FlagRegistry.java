// Stand-in for the ad SDK's flag registry (the ad service is not part of this build).
// It holds no flags: every flag reads as off.
package flags;

public final class FlagRegistry {
    private static final FlagRegistry INSTANCE = new FlagRegistry();

    private FlagRegistry() {
    }

    public static FlagRegistry getInstance() {
        return INSTANCE;
    }

    public Object get(Object flag) {
        return Boolean.FALSE;
    }
}
