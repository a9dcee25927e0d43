package filters;

import android.content.Context;

import filterbase.BaseFilter;
import filtercommon.CopyFilter;
import resources.Strings;

/**
 * Holds only static members.
 */
public abstract class FilterRegistry
{
  /**
   * Builds a new instance of every filter on each call.
   */
  public static BaseFilter[] createFilters(Context context)
  {
    // The second argument is the name each filter is created with. In several entries it differs
    // from the class: SaturationFilter is "SepiaFilter", LevelsFilter is "PosterizeFilter",
    // AmountFadeFilter is "ColorDodgeFilter" and TouchColorSplashFilter is
    // "ColorReplaceRgbFilter". Renaming a class therefore leaves these strings as they are, and
    // changing a string is a separate decision. The two RGB entries reuse descriptions 531 and
    // 532, and the " (RGB)" suffix is what tells them apart from the plain entries.
    return new BaseFilter[]{
      new CopyFilter(context, "CopyFilter", Strings.get(context, 521)),
      new GammaCorrectionFilter(context, "GammaCorrectionFilter", Strings.get(context, 522)),
      new BrightnessFilter(context, "BrightnessFilter", Strings.get(context, 482)),
      new HistogramAutoContrastFilter(context, "HistogramAutoContrastFilter", Strings.get(context, 523)),
      new HistogramAutoToneFilter(context, "HistogramAutoToneFilter", Strings.get(context, 524)),
      new ColorAdjustFilter(context, "ColorCorrectionFilter",
      Strings.get(context, 525)),
      new VibranceFilter(context, "VibranceFilter", Strings.get(context, 526)),
      new RgbCurveFilter(context, "ColorBalanceFilter", Strings.get(context, 527)),
      new ChannelMixerFilter(context, "ChannelMixerFilter", Strings.get(context, 528)),
      new ColorSplashFilter(context, "ColorSplashFilter", Strings.get(context, 529)),
      new ColorSplashBrushFilter(context, "ColorSplashBrushFilter", Strings.get(context, 530)),
      new ColorReplaceFilter(context, "ColorReplaceFilter", Strings.get(context, 531)),
      new ColorSplashHueFilter(context, "ColorReplace2Filter", Strings.get(context, 532)),
      new TouchColorSplashFilter(context, "ColorReplaceRgbFilter", Strings.get(context, 531) + " (RGB)"),
      new ColorReplaceRgb2Filter(context, "ColorReplaceRgb2Filter", Strings.get(context, 532) + " (RGB)"),
      new FloodFillFilter(context, "BucketFillFilter", Strings.get(context, 533)),
      new AmountFadeFilter(context, "ColorDodgeFilter", Strings.get(context, 534)),
      new AmountCurveFilter(context, "ColorBurnFilter", Strings.get(context, 535)),

      new ColorVividLightFilter(context, "ColorVividLightFilter", Strings.get(context, 536)),

      new BlendColorFilter(context, "BlendColorFilter", Strings.get(context, 537)),
      new FillFilter(context, "FillFilter", Strings.get(context, 538)),
      new BloomFilter(context, "BloomFilter", Strings.get(context, 539)),
      new DiffuseFilter(context, "DiffuseFilter", Strings.get(context, 540)),
      new SharpenFilter(context, "SharpenFilter", Strings.get(context, 541)),
      new UnsharpMaskFilter(context, "UnsharpMaskFilter", Strings.get(context, 542)),
      new BlurFilter(context, "BlurFilter", Strings.get(context, 543)),
      new SmartBlurFilter(context, "SmartBlurFilter", Strings.get(context, 544)),
      new ZoomBlurFilter(context, "ZoomBlurFilter", Strings.get(context, 545)),

      new SketchFilter(context, "SketchFilter", Strings.get(context, 547)),
      new OilPaintFilter(context, "OilPaintFilter",
      Strings.get(context, 548)),
      new CrossProcessFilter(context, "CrossProcessFilter", Strings.get(context, 549)),
      new LomoFilter(context, "LomoFilter", Strings.get(context, 550)),

      new SaturationFilter(context, "SepiaFilter", Strings.get(context, 551)),

      new LightFilter(context, "LightFilter", Strings.get(context, 552)),
      new ContrastFilter(context, "BlackAndWhiteHighContrastFilter", Strings.get(context, 553)),
      new LevelsFilter(context, "PosterizeFilter", Strings.get(context, 554)),

      new EraserFilter(context, "EraserFilter", Strings.get(context, 149)),
      new OpacityFilter(context, "OpacityFilter", Strings.get(context, 555)),
      new OverlayFilter(context, "OverlayFilter", Strings.get(context, 556)),
      new MosaicFilter(context, "MosaicFilter", Strings.get(context, 557)),
      new ThresholdFilter(context, "ThresholdFilter", Strings.get(context, 159)),

      new EdgeFilter(context, "EdgeFilter", Strings.get(context, 558)),
      new EdgeColorFilter(context, "EdgeColorFilter", Strings.get(context, 559)),
      new EmbossFilter(context, "EmbossFilter", Strings.get(context, 560)),

      new GrayFilter(context, "GrayFilter", Strings.get(context, 561)),

      new InvertFilter(context, "InvertFilter", Strings.get(context, 562)),
      new SwapFilter(context, "SwapFilter", Strings.get(context, 563))
    };
  }

  /**
   * Returns a fixed constant, so it can be read without a Context and without building any filter.
   * It does not follow changes made to createFilters.
   */
  public static int getFilterCount()
  {
    return 46;
  }
}
