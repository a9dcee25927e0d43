// Stand-in for a Firebase component description (Firebase is not part of this build; nothing
// runs components here). A component provides a type, or a value added to a set of that type,
// from a factory that reads its dependencies from a container.
package com.google.firebase.components;

public final class Component<T> {
    private final String name;
    private final Class<T> type;
    private final boolean intoSet;
    private final ComponentFactory<T> factory;

    /**
     * Only this private constructor and withFactory make one, while the real class is built
     * through Component.builder().
     */
    private Component(String name, Class<T> type, boolean intoSet, ComponentFactory<T> factory) {
        this.name = name;
        this.type = type;
        this.intoSet = intoSet;
        this.factory = factory;
    }

    /** The name, or null for a component built without one (as all of this app's are). */
    public String getName() {
        return name;
    }

    public ComponentFactory<T> getFactory() {
        return factory;
    }

    public Component<T> withFactory(ComponentFactory<T> factory) {
        return new Component<>(name, type, intoSet, factory);
    }
}
