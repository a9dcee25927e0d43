/*
 * Tints colors toward a theme shadow color by an amount that grows with a distance argument. The
 * Context constructor reads the flag and three colors from theme attributes, plus the display
 * density. applyIfEnabled is the gate, applyShadow does the blend, and computeAlpha gives the
 * blend fraction.
 */
package app.shadow;

import android.content.Context;
import android.graphics.Color;

import attrutil.AttrResolver;
import colorutil.ColorHelper;
import app.resources.ThemeAttrs;
import app.theme.ThemeColors;

public class ShadowConfig {
    /**
     * Math.round of 5.1 gives 5, the alpha given to tintColor before applyShadow combines it with
     * the blend.
     */
    private static final int shadowAlphaLimit = (int) Math.round(5.1000000000000005);
    private final boolean enabled;
    private final int shadowColor;
    private final int tintColor;
    private final int requiredAlpha;
    private final float density;

    public ShadowConfig(Context context) {
        this(AttrResolver.resolveBoolean(context, ThemeAttrs.shadowEnabled, false), ThemeColors.resolveColor(context, ThemeAttrs.shadowColor, 0), ThemeColors.resolveColor(context, ThemeAttrs.shadowTintColor, 0), ThemeColors.resolveColor(context, ThemeAttrs.baseColor, 0), context.getResources().getDisplayMetrics().density);
    }

    public ShadowConfig(boolean enabled, int shadowColor, int tintColor, int requiredAlpha, float density) {
        this.enabled = enabled;
        this.shadowColor = shadowColor;
        this.tintColor = tintColor;
        this.requiredAlpha = requiredAlpha;
        this.density = density;
    }

    private boolean matchesAlpha(int baseColor) {
        // Forces alpha to 255 and compares the whole int with requiredAlpha, so the color's own
        // alpha plays no part in the match.
        return ColorHelper.setAlpha(baseColor, 255) == requiredAlpha;
    }

    public float computeAlpha(float distance) {
        if (density <= 0.0f || distance <= 0.0f) {
            return 0.0f;
        }
        // Logarithmic curve over distance divided by density: distance 2 at density 2 gives
        // ln(2)·4.5+2 ≈ 5.12, so 0.0512. The result is capped at 1.
        return Math.min((((float) Math.log1p((double) (distance / density))) * 4.5f + 2.0f) / 100.0f, 1.0f);
    }

    public int applyShadow(int color, float distance) {
        float alpha = computeAlpha(distance);
        int originalAlpha = Color.alpha(color);
        int blended = ThemeColors.blendColors(ColorHelper.setAlpha(color, 255), shadowColor, alpha);
        if (alpha > 0.0f && tintColor != 0) {
            blended = ThemeColors.withAlpha(blended, ColorHelper.setAlpha(tintColor, shadowAlphaLimit));
        }
        // The blend works on the opaque color and the original alpha is put back afterwards, so
        // translucent input stays equally translucent.
        return ColorHelper.setAlpha(blended, originalAlpha);
    }

    public int applyIfEnabled(int color, float distance) {
        return (enabled && matchesAlpha(color)) ? applyShadow(color, distance) : color;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
