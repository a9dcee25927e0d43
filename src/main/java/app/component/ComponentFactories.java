/*
 * Produces Firebase components that add Library entries to the set collected for Library.class.
 * registerLibrary fixes both strings when the component is declared. registerWithProvider declares
 * a required Context dependency and defers the second string to a KeyResolver, which the
 * container's Context is passed to each time the factory builds the entry.
 */
package app.component;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public abstract class ComponentFactories {
    public static Component registerLibrary(final String libraryName, final String className) {
        return Component.intoSet(Library.create(libraryName, className), Library.class);
    }

    public static Component registerWithProvider(final String libraryName, final KeyResolver keyResolver) {
        return Component.intoSetBuilder(Library.class)
                .add(Dependency.required(Context.class))
                .factory(container -> createLibrary(libraryName, keyResolver, container))
                .build();
    }

    private static Library createLibrary(String libraryName, KeyResolver keyResolver, ComponentContainer container) {
        Context context = (Context) container.get(Context.class);
        return Library.create(libraryName, keyResolver.resolve(context));
    }

    public interface KeyResolver {
        String resolve(Object source);
    }
}
