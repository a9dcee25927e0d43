// Stand-in for the Firebase component container (Firebase is not part of this build; nothing
// runs components here).
package com.google.firebase.components;

import java.util.Set;

/**
 * Lacks the real container's provider methods, such as getProvider.
 */
public interface ComponentContainer {
    <T> T get(Class<T> type);

    <T> Set<T> setOf(Class<T> type);
}
