/*
 * Builds the UserAgentProvider from every Library in the container's set, turning each into
 * name/version and joining them with single spaces in the set's iteration order: libraries a 1.0
 * and b 2.1 give "a/1.0 b/2.1". That part is computed once, in the constructor. getUserAgent then
 * appends the libraries of the LibraryRegistry singleton, formatted the same way, on every call.
 */
package app.component;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class UserAgentComponent implements UserAgentProvider {

    private final String userAgent;
    private final LibraryRegistry registry;

    UserAgentComponent(Set<Library> libraries, LibraryRegistry registry) {
        this.userAgent = formatLibraries(libraries);
        this.registry = registry;
    }

    public static Component getComponent() {
        return Component.builder(UserAgentProvider.class)
                .add(Dependency.setOf(Library.class))
                .factory(container -> createInstance(container))
                .build();
    }

    private static UserAgentProvider createInstance(ComponentContainer container) {
        return new UserAgentComponent(container.setOf(Library.class), LibraryRegistry.getInstance());
    }

    private static String formatLibraries(Set<Library> libraries) {
        StringBuilder builder = new StringBuilder();
        Iterator<Library> iterator = libraries.iterator();
        while (iterator.hasNext()) {
            Library library = iterator.next();
            builder.append(library.getName());
            builder.append('/');
            builder.append(library.getVersion());
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    @Override
    public String getUserAgent() {
        // The registry is read on each call, so libraries registered after construction still show
        // up. If the container set was empty, the result starts with a space, as in " c/3".
        if (registry.getLibraries().isEmpty()) {
            return userAgent;
        }
        return userAgent + " " + formatLibraries(registry.getLibraries());
    }
}
