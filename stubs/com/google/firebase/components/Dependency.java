// Stand-in for a Firebase component dependency (Firebase is not part of this build).
package com.google.firebase.components;

public final class Dependency {
    private final Class<?> type;
    private final boolean set;

    private Dependency(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    public static Dependency required(Class<?> type) {
        return new Dependency(type, false);
    }

    public static Dependency setOf(Class<?> type) {
        return new Dependency(type, true);
    }

    @Override
    public String toString() {
        return (set ? "set of " : "") + type.getName();
    }
}
