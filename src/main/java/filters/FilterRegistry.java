/*
 * Builds the complete, ordered set of image filters. createFilters constructs one new instance of
 * each filter, giving each the context, an internal identifier string and a display label fetched
 * with ResourceUtils.getString from an integer id. getFilterCount reports the size of that set as
 * a fixed number instead of reading the array, so the two methods must be kept in step by hand.
 */
package filters;

import android.content.Context;

import filter.BaseFilter;
import filter.CopyFilter;
import util.ResourceUtils;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class FilterRegistry
{
  /**
   * Every call allocates new filter objects, so two calls never share instances; a caller that
   * wants to reuse filters has to keep the returned array.
   */
  public static BaseFilter[] createFilters(Context context)
  {
    // Array position sets the order callers receive. The identifier is not always the class name:
    // RgbCurveFilter is registered as ColorBalanceFilter, AmountFadeFilter as ColorDodgeFilter,
    // SaturationFilter as SepiaFilter, LevelsFilter as PosterizeFilter and ContrastFilter as
    // BlackAndWhiteHighContrastFilter, so any lookup by name has to use these strings. Labels 531
    // and 532 are each used twice, and the second use is told apart by appending " (RGB)".
    return new BaseFilter[]{
      new CopyFilter(context, "CopyFilter", ResourceUtils.getString(context, 521)),
      new GammaCorrectionFilter(context, "GammaCorrectionFilter", ResourceUtils.getString(context, 522)),
      new BrightnessFilter(context, "BrightnessFilter", ResourceUtils.getString(context, 482)),
      new HistogramAutoContrastFilter(context, "HistogramAutoContrastFilter", ResourceUtils.getString(context, 523)),
      new HistogramAutoToneFilter(context, "HistogramAutoToneFilter", ResourceUtils.getString(context, 524)),
      new ColorAdjustFilter(context, "ColorCorrectionFilter",
      ResourceUtils.getString(context, 525)),
      new VibranceFilter(context, "VibranceFilter", ResourceUtils.getString(context, 526)),
      new RgbCurveFilter(context, "ColorBalanceFilter", ResourceUtils.getString(context, 527)),
      new ChannelMixerFilter(context, "ChannelMixerFilter", ResourceUtils.getString(context, 528)),
      new ColorSplashFilter(context, "ColorSplashFilter", ResourceUtils.getString(context, 529)),
      new ColorSplashBrushFilter(context, "ColorSplashBrushFilter", ResourceUtils.getString(context, 530)),
      new ColorReplaceFilter(context, "ColorReplaceFilter", ResourceUtils.getString(context, 531)),
      new ColorSplashHueFilter(context, "ColorReplace2Filter", ResourceUtils.getString(context, 532)),
      new TouchColorSplashFilter(context, "ColorReplaceRgbFilter", ResourceUtils.getString(context, 531) + " (RGB)"),
      new TouchColorSplashHueFilter(context, "ColorReplaceRgb2Filter", ResourceUtils.getString(context, 532) + " (RGB)"),
      new FloodFillFilter(context, "BucketFillFilter", ResourceUtils.getString(context, 533)),
      new AmountFadeFilter(context, "ColorDodgeFilter", ResourceUtils.getString(context, 534)),
      new AmountCurveFilter(context, "ColorBurnFilter", ResourceUtils.getString(context, 535)),

      new ColorVividLightFilter(context, "ColorVividLightFilter", ResourceUtils.getString(context, 536)),

      new BlendColorFilter(context, "BlendColorFilter", ResourceUtils.getString(context, 537)),
      new FillFilter(context, "FillFilter", ResourceUtils.getString(context, 538)),
      new BloomFilter(context, "BloomFilter", ResourceUtils.getString(context, 539)),
      new DiffuseFilter(context, "DiffuseFilter", ResourceUtils.getString(context, 540)),
      new SharpenFilter(context, "SharpenFilter", ResourceUtils.getString(context, 541)),
      new UnsharpMaskFilter(context, "UnsharpMaskFilter", ResourceUtils.getString(context, 542)),
      new BlurFilter(context, "BlurFilter", ResourceUtils.getString(context, 543)),
      new SmartBlurFilter(context, "SmartBlurFilter", ResourceUtils.getString(context, 544)),
      new ZoomBlurFilter(context, "ZoomBlurFilter", ResourceUtils.getString(context, 545)),

      new SketchFilter(context, "SketchFilter", ResourceUtils.getString(context, 547)),
      new OilPaintFilter(context, "OilPaintFilter",
      ResourceUtils.getString(context, 548)),
      new CrossProcessFilter(context, "CrossProcessFilter", ResourceUtils.getString(context, 549)),
      new LomoFilter(context, "LomoFilter", ResourceUtils.getString(context, 550)),

      new SaturationFilter(context, "SepiaFilter", ResourceUtils.getString(context, 551)),

      new LightFilter(context, "LightFilter", ResourceUtils.getString(context, 552)),
      new ContrastFilter(context, "BlackAndWhiteHighContrastFilter", ResourceUtils.getString(context, 553)),
      new LevelsFilter(context, "PosterizeFilter", ResourceUtils.getString(context, 554)),

      new EraserFilter(context, "EraserFilter", ResourceUtils.getString(context, 149)),
      new OpacityFilter(context, "OpacityFilter", ResourceUtils.getString(context, 555)),
      new OverlayFilter(context, "OverlayFilter", ResourceUtils.getString(context, 556)),
      new MosaicFilter(context, "MosaicFilter", ResourceUtils.getString(context, 557)),
      new ThresholdFilter(context, "ThresholdFilter", ResourceUtils.getString(context, 159)),

      new EdgeFilter(context, "EdgeFilter", ResourceUtils.getString(context, 558)),
      new EdgeColorFilter(context, "EdgeColorFilter", ResourceUtils.getString(context, 559)),
      new EmbossFilter(context, "EmbossFilter", ResourceUtils.getString(context, 560)),

      new GrayFilter(context, "GrayFilter", ResourceUtils.getString(context, 561)),

      new InvertFilter(context, "InvertFilter", ResourceUtils.getString(context, 562)),
      new SwapFilter(context, "SwapFilter", ResourceUtils.getString(context, 563))
    };
  }

  /**
   * Returns how many entries createFilters produces, without building them.
   */
  public static int getFilterCount()
  {
    // Must equal the length of the array in createFilters, which holds 47 entries; adding or
    // removing a filter there requires changing this value too.
    return 47;
  }
}
