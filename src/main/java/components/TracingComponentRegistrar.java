/*
 * Takes every component from a registrar and returns them in a new list in the same order. Each
 * component with a non-null name gets a replacement factory that opens a ComponentTrace section
 * named after the component, runs the original factory and then closes the section. Components
 * with a null name are added unchanged.
 */
package components;

import com.google.firebase.components.ComponentRegistrar;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class TracingComponentRegistrar implements ComponentRegistrarProcessor {
    @Override
    public List registerComponents(ComponentRegistrar componentRegistrar) {
        ArrayList arrayList = new ArrayList();
        for (Component componentBuilder : (List<Component>) componentRegistrar.getComponents()) {
            String name = componentBuilder.getName();
            Component componentBuilder2 = componentBuilder;
            if (name != null) {
                // Wrap the factory so that creation runs inside a named trace section
                componentBuilder2 = componentBuilder2.withFactory(container -> {
                    try {
                        ComponentTrace.beginSection(name);
                        // Calls the original component's factory, not the wrapped one, so the
                        // wrapper never calls itself.
                        return componentBuilder.getFactory().create(container);
                    } finally {
                        // This sits in finally so the section is closed even when the factory
                        // throws.
                        ComponentTrace.endSection();
                    }
                });
            }
            arrayList.add(componentBuilder2);
        }
        return arrayList;
    }
}
