package app.remoteconfig;

/**
 * Reads one config value as string, boolean, int, long or double.
 */
public interface ConfigValue {
    String asString ();
    boolean asBoolean ();
    int asInt ();
    long asLong ();
    double asDouble ();
}
