// Stand-in for the Firebase component registrar (Firebase is not part of this build).
package com.google.firebase.components;

import java.util.List;

public interface ComponentRegistrar {
    /**
     * A raw List here; the real method returns List<Component<?>>.
     */
    List getComponents();
}
