// Stand-in for a Firebase component description (Firebase is not part of this build; nothing
// runs components here). A component provides a type, or a value added to a set of that type,
// from a factory that reads its dependencies from a container.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Component<T> {
    private final String name;
    private final Class<T> type;
    private final boolean intoSet;
    private final List<Dependency> dependencies;
    private final ComponentFactory<T> factory;

    private Component(String name, Class<T> type, boolean intoSet, List<Dependency> dependencies,
            ComponentFactory<T> factory) {
        this.name = name;
        this.type = type;
        this.intoSet = intoSet;
        this.dependencies = dependencies;
        this.factory = factory;
    }

    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>(type, false);
    }

    public static <T> Builder<T> intoSetBuilder(Class<T> type) {
        return new Builder<>(type, true);
    }

    public static <T> Component<T> intoSet(final T value, Class<T> type) {
        return intoSetBuilder(type).factory(new ComponentFactory<T>() {
            @Override
            public T create(ComponentContainer container) {
                return value;
            }
        }).build();
    }

    /** The name, or null for a component built without one (as all of this app's are). */
    public String getName() {
        return name;
    }

    public ComponentFactory<T> getFactory() {
        return factory;
    }

    public Component<T> withFactory(ComponentFactory<T> factory) {
        return new Component<>(name, type, intoSet, dependencies, factory);
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final boolean intoSet;
        private final List<Dependency> dependencies = new ArrayList<>();
        private ComponentFactory<T> factory;

        private Builder(Class<T> type, boolean intoSet) {
            this.type = type;
            this.intoSet = intoSet;
        }

        public Builder<T> add(Dependency dependency) {
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> factory(ComponentFactory<T> factory) {
            this.factory = factory;
            return this;
        }

        public Component<T> build() {
            if (factory == null) {
                throw new IllegalStateException("Missing required property: factory.");
            }
            return new Component<>(null, type, intoSet,
                    Collections.unmodifiableList(new ArrayList<>(dependencies)), factory);
        }
    }
}
