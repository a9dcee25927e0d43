package shape;

import android.graphics.BlurMaskFilter;

/**
 * The blur of a shadow: one BlurMaskFilter, made again only when the radius changes. A radius
 * under one pixel gives no blur (null).
 */
public class ShadowEffect {

    private final String name;
    private float radius = -1.0f;
    private BlurMaskFilter filter = null;

    public ShadowEffect(String name) {
        this.name = name;
    }

    public BlurMaskFilter createFilter(float radius) {
        if (radius != this.radius) {
            this.radius = radius;
            this.filter = radius >= 1.0f ? new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL) : null;
        }
        return this.filter;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
