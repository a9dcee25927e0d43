/*
 * Builds the list of filter objects, each with a fixed internal name and a title looked up from a
 * resource id.
 */
package filters2;

import android.content.Context;

import filter.CopyFilter;
import filter.BaseFilter;

/**
 * Only the static method is used, so the class is never instantiated.
 */
public abstract class FilterFactory {
    public static BaseFilter[] createFilters(Context context) {
        // Every call allocates new filter instances, so each caller gets its own copies of
        // per-filter state, such as the loaded frame image in OverlayFrameFilter. The array order
        // is the order in which the filters are returned.
        return new BaseFilter[] {
            new CopyFilter(context, "CopyFilter", util.ResourceUtils.getString(context, 521)),
            new ColorFilter(context, "ColorFilter", util.ResourceUtils.getString(context, 575)),
            new ColorTextFilter(context, "ColorTextFilter", util.ResourceUtils.getString(context, 576)),
            new DropShadowFilter(context, "DropShadowFilter", util.ResourceUtils.getString(context, 577)),
            new CurvedShadowFilter(context, "CurvedShadowFilter", util.ResourceUtils.getString(context, 578)),
            new StrokeFilter(context, "StrokeFilter", util.ResourceUtils.getString(context, 579)),
            new StrokeCircularFilter(context, "StrokeCircularFilter", util.ResourceUtils.getString(context, 580)),
            new OutlineFilter(context, "OutlineFilter", util.ResourceUtils.getString(context, 581)),
            new GridFilter(context, "GridFilter", util.ResourceUtils.getString(context, 582)),
            new VignetteFilter(context, "VignetteFilter", util.ResourceUtils.getString(context, 583)),
            new VignetteLegacyFilter(context, "VignetteLegacyFilter", util.ResourceUtils.getString(context, 584)),
            new AirmailEnvelopeFilter(context, "AirmailEnvelopeFilter", util.ResourceUtils.getString(context, 585)),
            new PostageStampFilter(context, "PostageStampFilter", util.ResourceUtils.getString(context, 586)),
            new OverlayFrameFilter(context, "OverlayFrameFilter", util.ResourceUtils.getString(context, 556)),
            new ClipFilter(context, "ClipFilter", util.ResourceUtils.getString(context, 588)),
            new SpringNoteFilter(context, "SpringNoteFilter", util.ResourceUtils.getString(context, 587)),
            new WoodFilter(context, "WoodFilter", util.ResourceUtils.getString(context, 589)),
            new SteelPipeFilter(context, "SteelPipeFilter", util.ResourceUtils.getString(context, 590)),
        };
    }
}
