// Stand-in for the Firebase hook that rewrites a registrar's components (Firebase is not part of
// this build).
package com.google.firebase.components;

import java.util.List;

public interface ComponentRegistrarProcessor {
    List registerComponents(ComponentRegistrar registrar);
}
