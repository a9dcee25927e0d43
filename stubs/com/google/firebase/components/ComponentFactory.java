// Stand-in for the Firebase component factory (Firebase is not part of this build).
package com.google.firebase.components;

public interface ComponentFactory<T> {
    T create(ComponentContainer container);
}
