/*
 * Shows a bitmap loaded from a URI through BitmapCache as an editable layer item, with optional
 * color and image filters, padding, a background fill and an outer shadow. The image is cropped in
 * one of three modes: a rectangle (cropRect), a ShapeObject mask, or a list of brush strokes.
 * renderShadowBitmap draws the cropped alpha into shadowBitmap, which MaskRenderer blurs for the
 * shadow and drawContent reuses as the mask for the image shader. Bitmap holders are swapped
 * inside synchronized(this) and drawContent is synchronized, so a draw never sees a half-replaced
 * bitmap. State goes to and from a SettingsStore, and differsFromState compares against the same
 * keys saveState writes.
 */
package shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;

import lib.exception.LException;
import lib.exception.LFileNotFoundException;
import lib.exception.LImageDecodeException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import log.Log2;

public class GraphicBitmapObject extends SelectableItem {
  /**
   * Mask for crop mode 1; only a deep copy from copyFrom or an instance set through setShape or
   * loadState is stored here.
   */
  private ShapeObject shape;
  /**
   * Unfiltered decode of the source, kept so BitmapCache can hand back the plain image under the
   * same URI and maxPixels key.
   */
  private final BitmapHolder thumbnailBitmap;
  /**
   * Filtered bitmap that is actually drawn; its cache key is sourceUri, maxPixels,
   * colorFilterState and filterState together.
   */
  private final BitmapHolder sourceBitmap;
  /**
   * Downscaled copy made by onPrepare; while present, createShader uses it in place of
   * sourceBitmap.
   */
  private final BitmapHolder commitBitmap;
  /**
   * ALPHA_8 bitmap holding the cropped image's alpha; MaskRenderer blurs it for the outer shadow
   * and drawContent also draws it as the crop mask in modes 1 and 2.
   */
  private final BitmapHolder shadowBitmap;
  private final MaskRenderer shadowCache;
  private final Paint clearPaint;
  private final Paint fillPaint;
  private final Paint shapePaint;
  private final Paint strokePaint;
  /**
   * Padding in percent of the crop size; loadState clamps it to 0..100, but setPaddingX and
   * setPaddingY store any value.
   */
  private int paddingX = 0;
  private int paddingY = 0;
  /**
   * Ratio of source size to commitBitmap size, set together with commitBitmap in onPrepare and
   * used by createShader.
   */
  private float commitScaleX;
  private float commitScaleY;
  /**
   * Crop size grown by the padding, recomputed by updateCropSize whenever the crop or padding
   * changes; it is the item's logical drawing size.
   */
  private int paddedWidth;
  private int paddedHeight;
  private final BackgroundFill backgroundFill = new BackgroundFill(0xffffff, 0xffffff);
  private int backgroundRound = 0;
  private int backgroundRoundCorners = 0x0f;
  private Uri sourceUri;
  private long maxPixels;
  private boolean flipX = false;
  private boolean flipY = false;
  /**
   * Reused by createShader for every shader it returns, so only one returned shader keeps a
   * correct matrix at a time.
   */
  private final Matrix shaderMatrix = new Matrix();
  private final Rect tempRect = new Rect();
  private boolean inverted = false;
  private boolean keepAspectRatio = true;
  private RectF roundRect;
  private Path roundPath;
  /**
   * One-shot layout request; onLayout reads and clears it on its next call.
   */
  private Alignment pendingLayout = null;
  private int pendingLayoutMode = 0;
  // 0: rectangle crop, 1: shape crop, 2: brush stroke crop
  private int cropMode = 0;
  /**
   * In source bitmap pixels; mode 0 crops to it, while setCropMode, setMaxPixels and setImageUri
   * reset it to the full bitmap.
   */
  private final Rect cropRect = new Rect();
  private MaskFilter maskFilter = null;
  /**
   * Holds BrushStroke instances; saveState and loadState keep their order.
   */
  private final ArrayList brushStrokes = new ArrayList();
  private final ColorFilterParams colorFilterState = new ColorFilterParams();
  private final BitmapFilterData filterState = new BitmapFilterData();
  private final ShadowEffect shadowEffect = new ShadowEffect("LGraphicBitmapObject.Shadow");
  private final PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
  private final PorterDuffXfermode srcOutMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
  private final Paint backgroundPaint;

  public GraphicBitmapObject(Context context) {
    super(context);
    this.thumbnailBitmap = new BitmapHolder(context);
    this.sourceBitmap = new BitmapHolder(context);
    this.shadowBitmap = new BitmapHolder(context);
    this.commitBitmap = new BitmapHolder(context);
    this.shadowCache = new MaskRenderer(context, "LGraphicBitmapObject", this.shadowBitmap);
    // Color -1 is opaque white, so only the alpha set before each draw changes the result when a
    // shader supplies the color.
    Paint paint = new Paint();
    this.fillPaint = paint;
    paint.setAntiAlias(true);
    paint.setDither(false);
    paint.setFilterBitmap(true);
    paint.setColor(-1);
    // The style is first set to STROKE so the join, cap and width also apply; the last line leaves
    // fillPaint filling.
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(0.0f);
    paint.setStyle(Paint.Style.FILL);
    Paint paint2 = new Paint();
    this.shapePaint = paint2;
    paint2.setAntiAlias(true);
    paint2.setDither(false);
    paint2.setFilterBitmap(true);
    paint2.setColor(-1);
    paint2.setStyle(Paint.Style.STROKE);
    paint2.setStrokeJoin(Paint.Join.ROUND);
    paint2.setStrokeCap(Paint.Cap.ROUND);
    paint2.setStrokeWidth(0.0f);
    paint2.setStyle(Paint.Style.FILL);
    // strokePaint and clearPaint stay in STROKE style; BrushStroke.draw receives both and
    // drawContent switches strokePaint to FILL where it needs to.
    Paint paint3 = new Paint();
    this.strokePaint = paint3;
    paint3.setAntiAlias(true);
    paint3.setDither(false);
    paint3.setFilterBitmap(true);
    paint3.setColor(-1);
    paint3.setStyle(Paint.Style.STROKE);
    paint3.setStrokeJoin(Paint.Join.ROUND);
    paint3.setStrokeCap(Paint.Cap.ROUND);
    paint3.setStrokeWidth(0.0f);
    Paint paint4 = new Paint();
    this.clearPaint = paint4;
    paint4.setAntiAlias(true);
    paint4.setDither(false);
    paint4.setFilterBitmap(true);
    paint4.setColor(-1);
    paint4.setStyle(Paint.Style.STROKE);
    paint4.setStrokeJoin(Paint.Join.ROUND);
    paint4.setStrokeCap(Paint.Cap.ROUND);
    paint4.setStrokeWidth(0.0f);
    // CLEAR erases whatever clearPaint touches; drawContent only uses it inside a saved layer or
    // in the private shadowBitmap.
    paint4.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    Paint paint5 = new Paint();
    this.backgroundPaint = paint5;
    paint5.setAntiAlias(true);
    paint5.setDither(false);
    paint5.setFilterBitmap(true);
    paint5.setColor(-1);
    paint5.setStyle(Paint.Style.FILL);
  }

  /**
   * copyFrom does not draw the crop mask, so the copy renders its own shadowBitmap before it is
   * returned.
   */
  @Override
  public SelectableItem createCopy(Context context) {
    GraphicBitmapObject graphicBitmapObject = new GraphicBitmapObject(context);
    graphicBitmapObject.copyFrom(this);
    graphicBitmapObject.updateShadow();
    return graphicBitmapObject;
  }

  @Override
  public boolean isGroupItem() {
    return true;
  }

  /**
   * Passes true so shadowBitmap may be allocated if it does not exist yet.
   */
  public void updateShadow() {
    renderShadowBitmap(true);
  }

  /**
   * Null-aware URI comparison plus a maxPixels check; two null URIs with equal maxPixels count as
   * unchanged.
   */
  private boolean isSourceChanged(Uri uri, long j) {
    Uri uri2 = this.sourceUri;
    return ((uri2 == null) ? uri != null : !uri2.equals(uri)) || this.maxPixels != j;
  }

  public void setInverted(boolean z) {
    this.inverted = z;
  }

  public boolean isInverted() {
    return this.inverted;
  }

  /**
   * Renders the cropped alpha into shadowBitmap and blurs it through shadowCache. With z false an
   * absent shadowBitmap is not allocated, which lets flip changes refresh an existing mask without
   * creating one.
   */
  private void renderShadowBitmap(boolean z) {
    int width;
    int height;
    boolean z2;
    if (!this.sourceBitmap.hasBitmap()) {
      releaseBitmaps();
      return;
    }
    int bitmapWidth = this.sourceBitmap.getWidth();
    int bitmapHeight = this.sourceBitmap.getHeight();
    // Modes 1 and 2 always need the mask at full bitmap size, while mode 0 needs it only for an
    // outer shadow and then only at crop size.
    int i = this.cropMode;
    if (i != 1 && i != 2) {
      if (hasOuterShadow()) {
        z2 = true;
        width = this.cropRect.width();
        height = this.cropRect.height();
      } else {
        width = bitmapWidth;
        height = bitmapHeight;
        z2 = false;
      }
    } else {
      width = bitmapWidth;
      height = bitmapHeight;
      z2 = true;
    }
    if (!z2) {
      releaseBitmaps();
      return;
    }
    // Allocation and shadowCache.prepare run under the lock that drawContent also takes, so a draw
    // never sees a mask without matching cache state.
    synchronized (this) {
      if (!this.shadowBitmap.hasBitmap()) {
        if (!z) {
          return;
        }
        try {
          this.shadowBitmap.setBitmap(BitmapUtils.createBitmap(width, height, Bitmap.Config.ALPHA_8));
        } catch (LException e) {
          Log2.logException(e);
          // On allocation failure the cache is prepared then released so it ends in a released
          // state for this size.
          this.shadowCache.prepare(width, height, false);
          this.shadowCache.release();
          return;
        }
      }
      this.shadowCache.prepare(width, height, hasOuterShadow());
    }
    Bitmap bitmap = this.shadowBitmap.getBitmap();
    Canvas canvas = new Canvas(bitmap);
    // The bitmap may be reused from an earlier render, so it is cleared to transparent before
    // drawing.
    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
    int i2 = this.cropMode;
    if (i2 == 1) {
      ShapeObject shapeObject = this.shape;
      if (shapeObject != null) {
        // A shape that provides its own shader is painted with drawPaint; otherwise its
        // transformed path is filled, both with the hardness blur from setShape.
        Shader shapeShader = shapeObject.createShader(255, true);
        if (shapeShader != null) {
          this.shapePaint.setShader(shapeShader);
          this.shapePaint.setMaskFilter(this.maskFilter);
          BlendModes.applyTo(null, this.shapePaint);
          canvas.drawPaint(this.shapePaint);
          this.shapePaint.setMaskFilter(null);
          this.shapePaint.setShader(null);
        } else {
          this.shapePaint.setMaskFilter(this.maskFilter);
          BlendModes.applyTo(null, this.shapePaint);
          canvas.drawPath(this.shape.buildTransformedPath(true), this.shapePaint);
          this.shapePaint.setMaskFilter(null);
        }
      }
      this.shapePaint.setAlpha(255);
      this.shapePaint.setShader(createShader());
      BlendModes.applyTo(null, this.shapePaint);
      // SRC_IN keeps the image only where the shape was drawn; SRC_OUT, used when inverted, keeps
      // it only outside the shape.
      this.shapePaint.setXfermode(this.inverted ? this.srcOutMode : this.srcInMode);
      canvas.drawPaint(this.shapePaint);
      this.shapePaint.setXfermode(null);
      this.shapePaint.setShader(null);
      this.shapePaint.setColor(-1);
    } else if (i2 == 2) {
      BlendModes.applyTo(null, this.strokePaint);
      Iterator it = this.brushStrokes.iterator();
      while (it.hasNext()) {
        ((BrushStroke) it.next()).draw(canvas, this.strokePaint, this.clearPaint, true);
      }
      this.strokePaint.setStyle(Paint.Style.FILL);
      this.strokePaint.setShader(createShader());
      this.strokePaint.setAlpha(255);
      this.strokePaint.setXfermode(this.inverted ? this.srcOutMode : this.srcInMode);
      canvas.drawPaint(this.strokePaint);
      this.strokePaint.setXfermode(null);
      this.strokePaint.setColor(-1);
      this.strokePaint.setShader(null);
      this.clearPaint.setColor(-1);
    } else {
      this.fillPaint.setAlpha(255);
      this.fillPaint.setShader(createShader());
      BlendModes.applyTo(null, this.fillPaint);
      // Shifting by the crop origin makes the crop's top-left land at (0,0), matching a bitmap
      // that is crop-sized.
      canvas.translate(-this.cropRect.left, -this.cropRect.top);
      canvas.drawRect(this.cropRect, this.fillPaint);
      this.fillPaint.setShader(null);
      this.fillPaint.setColor(-1);
    }
    BitmapUtils.releaseCanvas(canvas);
    // The blur runs after the canvas is released so it reads the finished alpha.
    this.shadowCache.applyBlur(getShadowBlur());
  }

  @Override
  public boolean isFlippable() {
    return getAlpha() < 0xff;
  }

  public boolean hasSource() {
    return this.sourceUri != null;
  }

  public void copyFrom(GraphicBitmapObject graphicBitmapObject) {
    super.copyFrom(graphicBitmapObject);
    this.paddingX = graphicBitmapObject.paddingX;
    this.paddingY = graphicBitmapObject.paddingY;
    this.backgroundFill.copyFrom(graphicBitmapObject.backgroundFill);
    this.backgroundRound = graphicBitmapObject.backgroundRound;
    this.backgroundRoundCorners = graphicBitmapObject.backgroundRoundCorners;
    this.flipX = graphicBitmapObject.flipX;
    this.flipY = graphicBitmapObject.flipY;
    this.keepAspectRatio = graphicBitmapObject.keepAspectRatio;
    this.cropMode = graphicBitmapObject.cropMode;
    this.cropRect.set(graphicBitmapObject.cropRect);
    updateCropSize();
    SelectableItem shapeObject = graphicBitmapObject.shape;
    this.shape = (shapeObject != null) ? (ShapeObject) shapeObject.createCopy(getContext()) : null;
    this.maskFilter = graphicBitmapObject.maskFilter;
    this.brushStrokes.clear();
    Iterator it = graphicBitmapObject.brushStrokes.iterator();
    while (it.hasNext()) {
      this.brushStrokes.add(new BrushStroke((BrushStroke) it.next()));
    }
    this.inverted = graphicBitmapObject.inverted;
    copyBitmapState(graphicBitmapObject);
  }

  /**
   * Drops the downscaled copy so drawing goes back to the full-resolution source.
   */
  @Override
  public void onLoad() {
    this.commitBitmap.release();
  }

  /**
   * Releasing first forces a fresh allocation at the current size instead of reusing a bitmap of
   * the old size.
   */
  public void rebuildShadow() {
    releaseBitmaps();
    updateShadow();
  }

  /**
   * Builds commitBitmap, a copy of the source scaled to the pixel size the item will cover at
   * factor f. A copy is made only when it has under a quarter of the source pixels.
   */
  @Override
  public void onPrepare(float f) {
    if (containsTag("NoBitmapResizeOnCommit")) {
      Log2.logDebug(this, "NoBitmapResizeOnCommit");
      return;
    }
    // An empty crop or a missing source leaves any earlier commitBitmap released.
    if (this.cropRect.width() <= 0 || this.cropRect.height() <= 0) {
      return;
    }
    int bitmapWidth = this.sourceBitmap.getWidth();
    int bitmapHeight = this.sourceBitmap.getHeight();
    if (bitmapWidth <= 0 || bitmapHeight <= 0) {
      return;
    }
    // Example: source 4000x3000, full crop, item 500x375 at f 1 gives target 500x375; 500*375*4 =
    // 750000 is below 12000000, so a copy is made and commitScaleX = 4000/500 = 8.
    float absWidth = getAbsWidth() * f;
    float absHeight = getAbsHeight() * f;
    // The crop covers only part of the source, so the displayed size is stretched by bitmap/crop
    // to get the size of the whole source at display resolution; the minimum of 1 avoids an empty
    // bitmap.
    int max = Math.max(Math.round((absWidth * bitmapWidth) / this.cropRect.width()), 1);
    int max2 = Math.max(Math.round((absHeight * bitmapHeight) / this.cropRect.height()), 1);
    this.commitBitmap.release();
    // Products are taken in long so large sizes do not overflow int.
    if ((long) max * max2 * 4L < (long) bitmapWidth * bitmapHeight) {
      try {
        Bitmap scaled = this.sourceBitmap.createScaledBitmap(max, max2, 1);
        this.commitBitmap.setBitmap(scaled);
        this.commitScaleX = (float) bitmapWidth / max;
        this.commitScaleY = (float) bitmapHeight / max2;
      } catch (LException e) {
        Log2.logException(e);
      }
      Log2.logDebug(this, new StringBuilder().append("resize for commit: ").append(bitmapWidth).append("x")
          .append(bitmapHeight).append(" -> ").append(max).append("x").append(max2).append(",result=")
          .append(this.commitBitmap.hasBitmap() ? "OK" : "FAILED").toString());
      return;
    }
    Log2.logDebug(this, "resize for commit: NO");
  }

  /**
   * Writes every key that loadState reads and differsFromState compares, so a new field needs to
   * go in all three places.
   */
  @Override
  protected void saveState(SettingsStore settings) {
    super.saveState(settings);
    settings.putInt("paddingX", this.paddingX);
    settings.putInt("paddingY", this.paddingY);
    settings.putString("backgroundColor", this.backgroundFill.serialize());
    settings.putInt("backgroundRound", this.backgroundRound);
    settings.putInt("backgroundRoundCorners", this.backgroundRoundCorners);
    settings.putBoolean("flipBitmapX", this.flipX);
    settings.putBoolean("flipBitmapY", this.flipY);
    settings.putBoolean("keepAspectRatio", this.keepAspectRatio);
    settings.putString("colorFilter", this.colorFilterState.toStateString(false));
    settings.putInt("cropMode", this.cropMode);
    settings.putRect("cropRect", this.cropRect);
    SelectableItem shapeObject = this.shape;
    if (shapeObject != null) {
      settings.putString("shapeState", shapeObject.createSnapshot().toText());
    }
    // Strokes are joined with '|'. loadState and differsFromState split on the same character.
    if (this.brushStrokes.size() > 0) {
      StringBuilder sb = new StringBuilder();
      Iterator it = this.brushStrokes.iterator();
      while (it.hasNext()) {
        BrushStroke brushStroke = (BrushStroke) it.next();
        if (sb.length() > 0) {
          sb.append('|');
        }
        sb.append(brushStroke.toAttributes().toText());
      }
      settings.putString("brushStrokeList", sb.toString());
    }
    settings.putBoolean("inverted", this.inverted);
    settings.putUri("uri", this.sourceUri);
    settings.putLong("maxPixels", this.maxPixels);
    settings.putString("filter", this.filterState.serialize());
    // The decoded size is stored so loadState can rescale the crop, shape and strokes if the same
    // URI later decodes to a different size.
    settings.putInt("imageWidth", this.sourceBitmap.getWidth());
    settings.putInt("imageHeight", this.sourceBitmap.getHeight());
  }

  /**
   * Returns both bitmaps to BitmapCache under the keys they were loaded with, then clears those
   * keys; the keys must still be set when releaseBitmap runs.
   */
  private void clearSource() {
    releaseBitmaps();
    synchronized (this) {
      BitmapCache instance = BitmapCache.getInstance();
      Uri uri = this.sourceUri;
      // The thumbnail is keyed with null filters, the filtered source with the current filter
      // states, matching how each was fetched.
      instance.releaseBitmap(uri, this.maxPixels, null, null, this.thumbnailBitmap.detachBitmap());
      BitmapCache.getInstance().releaseBitmap(uri, this.maxPixels, this.colorFilterState, this.filterState, this.sourceBitmap.detachBitmap());
    }
    this.sourceUri = null;
    this.maxPixels = 0L;
    this.colorFilterState.reset();
    this.filterState.clear();
  }

  private void setCropBounds(int i, int i2, int i3, int i4) {
    this.cropRect.set(i, i2, i3, i4);
    updateCropSize();
  }

  /**
   * Example: crop 200 wide with paddingX 50 gives 200 * 1.5 = 300; the cast truncates toward zero.
   */
  private void updateCropSize() {
    this.paddedWidth = (int) (this.cropRect.width() * ((this.paddingX / 100.0f) + 1.0f));
    this.paddedHeight = (int) (this.cropRect.height() * ((this.paddingY / 100.0f) + 1.0f));
  }

  private void setCropBoundsRect(Rect rect) {
    setCropBounds(rect.left, rect.top, rect.right, rect.bottom);
  }

  /**
   * Takes the other item's cache keys and fetches the same cached bitmaps instead of decoding
   * again; clearSource first gives back this item's own bitmaps.
   */
  private void copyBitmapState(GraphicBitmapObject graphicBitmapObject) {
    clearSource();
    this.sourceUri = graphicBitmapObject.sourceUri;
    this.maxPixels = graphicBitmapObject.maxPixels;
    this.colorFilterState.copyFrom(graphicBitmapObject.colorFilterState);
    this.filterState.copyFrom(graphicBitmapObject.filterState);
    synchronized (this) {
      this.thumbnailBitmap.setBitmap(BitmapCache.getInstance().getCachedBitmap(this.sourceUri, this.maxPixels, null, null));
      this.sourceBitmap.setBitmap(BitmapCache.getInstance().getCachedBitmap(this.sourceUri, this.maxPixels, this.colorFilterState, this.filterState));
    }
  }

  /**
   * Drops only derived bitmaps; the source and thumbnail stay loaded.
   */
  private void releaseBitmaps() {
    synchronized (this) {
      this.commitBitmap.release();
      this.shadowCache.release();
    }
  }

  /**
   * Turning keepAspectRatio on refits the size at once, while turning it off leaves the size as it
   * is.
   */
  @Override
  public void setCentered(boolean z) {
    super.setCentered(z);
    if (z != this.keepAspectRatio) {
      this.keepAspectRatio = z;
      if (z) {
        fitAspectRatio();
      }
    }
  }

  @Override
  public boolean isDragging() {
    return this.keepAspectRatio;
  }

  public boolean hasBitmap() {
    return this.sourceBitmap.hasBitmap();
  }

  /**
   * Reloads only when the URI or maxPixels changed; if they match, only the filters are reapplied,
   * and a null URI with no change just resets the filter states.
   */
  private void setSource(Uri uri, long j, String str, String str2) throws LFileNotFoundException, LImageDecodeException {
    if (isSourceChanged(uri, j)) {
      clearSource();
      if (uri != null) {
        this.sourceUri = uri;
        this.maxPixels = j;
        this.colorFilterState.setFromString(str, false);
        this.filterState.parse(str2);
        // Loads the unfiltered bitmap first, which loadSourceBitmap can fall back to from the
        // cache.
        Bitmap loadBitmap = BitmapCache.getInstance().loadBitmap(getContext(), this.sourceUri, this.maxPixels);
        synchronized (this) {
          this.thumbnailBitmap.setBitmap(loadBitmap);
        }
        loadSourceBitmap();
        return;
      }
      return;
    }
    if (this.sourceUri != null) {
      setFilters(str, str2);
      return;
    }
    this.colorFilterState.reset();
    this.filterState.clear();
  }

  /**
   * Installs a bitmap even when filtering fails: on a null result or an exception the filter
   * states are reset and the unfiltered cached bitmap is used, then the exception is rethrown
   * after the swap.
   */
  private void loadSourceBitmap() {
    LException e = null;
    Bitmap loadFilteredBitmap = null;
    try {
      loadFilteredBitmap = BitmapCache.getInstance().loadFilteredBitmap(this.sourceUri, this.maxPixels, this.colorFilterState, this.filterState, getStyleSpec());
    } catch (LException e2) {
      e = e2;
    }
    // The reset keeps the filter states matching the key of the bitmap actually held, which
    // clearSource and the setters use for release.
    if (loadFilteredBitmap == null) {
      this.colorFilterState.reset();
      this.filterState.clear();
      loadFilteredBitmap = BitmapCache.getInstance().getCachedBitmap(this.sourceUri, this.maxPixels, null, null);
    }
    synchronized (this) {
      this.sourceBitmap.setBitmap(loadFilteredBitmap);
    }
    if (e != null) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Redecodes the current URI at a new pixel limit, then resets crop, shape and strokes to the
   * full new bitmap, because their coordinates were in the old size.
   */
  public void setMaxPixels(long j) throws LImageDecodeException {
    Uri uri = this.sourceUri;
    try {
      setSource(uri, j, null, null);
    } catch (LFileNotFoundException | LImageDecodeException e) {
      Log2.logException(e);
      // Any load failure is reported to the caller as an LImageDecodeException.
      throw new LImageDecodeException(null);
    }
    setCropBounds(0, 0, this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight());
    this.shape = null;
    this.maskFilter = null;
    this.brushStrokes.clear();
    onDragEnd();
  }

  /**
   * The URI is first mapped through LayerStore; the loaded image starts uncropped with no shape or
   * strokes, and onDragEnd refits the item to its aspect.
   */
  public void setImageUri(Uri uri, long j) throws LException {
    Uri resolvedUri = LayerStore.getInstance().resolveUri(getContext(), uri);
    try {
      setSource(resolvedUri, j, null, null);
    } catch (LFileNotFoundException | LImageDecodeException e) {
      Log2.logException(e);
      throw new LImageDecodeException(null);
    }
    setCropBounds(0, 0, this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight());
    this.shape = null;
    this.maskFilter = null;
    this.brushStrokes.clear();
    onDragEnd();
  }

  /**
   * Reloads only when the color filter string or the parsed image filter differs; the current
   * source is returned to the cache under its old keys before the keys change.
   */
  public void setFilters(String str, String str2) {
    BitmapFilterData bitmapFilterData = new BitmapFilterData(str2);
    if (this.colorFilterState.differsFromString(str, false) || this.filterState.differsFrom(bitmapFilterData)) {
      synchronized (this) {
        BitmapCache instance = BitmapCache.getInstance();
        Uri uri = this.sourceUri;
        instance.releaseBitmap(uri, this.maxPixels, this.colorFilterState, this.filterState, this.sourceBitmap.detachBitmap());
      }
      this.colorFilterState.setFromString(str, false);
      this.filterState.copyFrom(bitmapFilterData);
      loadSourceBitmap();
    }
  }

  /**
   * Same release-then-reload order as setFilters, for a color filter given as an object.
   */
  public void setColorFilterState(ColorFilterParams colorFilterParams) {
    if (this.colorFilterState.differsFrom(colorFilterParams)) {
      synchronized (this) {
        BitmapCache.getInstance().releaseBitmap(this.sourceUri, this.maxPixels, this.colorFilterState, this.filterState, this.sourceBitmap.detachBitmap());
      }
      this.colorFilterState.copyFrom(colorFilterParams);
      loadSourceBitmap();
    }
  }

  public void setImageFilter(String str) {
    BitmapFilterData bitmapFilterData = new BitmapFilterData(str);
    if (this.filterState.differsFrom(bitmapFilterData)) {
      synchronized (this) {
        BitmapCache.getInstance().releaseBitmap(this.sourceUri, this.maxPixels, this.colorFilterState, this.filterState, this.sourceBitmap.detachBitmap());
      }
      this.filterState.copyFrom(bitmapFilterData);
      loadSourceBitmap();
    }
  }

  public boolean isFlipX() {
    return this.flipX;
  }

  /**
   * A change refreshes an existing mask but never allocates one, since renderShadowBitmap gets
   * false.
   */
  public void setFlipX2(boolean z) {
    boolean z2 = this.flipX;
    this.flipX = z;
    if (z2 != z) {
      renderShadowBitmap(false);
    }
  }

  public boolean isFlipY() {
    return this.flipY;
  }

  public void setFlipY2(boolean z) {
    boolean z2 = this.flipY;
    this.flipY = z;
    if (z2 != z) {
      renderShadowBitmap(false);
    }
  }

  @Override
  protected void saveStateInto(SettingsStore settingsStore) {
    super.saveStateInto(settingsStore);
  }

  /**
   * Restores what saveState wrote and reloads the source, then fits crop, shape and strokes to the
   * bitmap actually decoded and renders the mask last, once every input is set.
   */
  @Override
  protected void loadState(SettingsStore settingsStore) {
    super.loadState(settingsStore);
    // Padding read from storage is clamped to 0..100 percent.
    this.paddingX = Math.min(Math.max(settingsStore.getInt("paddingX", this.paddingX), 0), 100);
    int min = Math.min(Math.max(settingsStore.getInt("paddingY", this.paddingY), 0), 100);
    this.paddingY = min;
    this.backgroundFill.parse(settingsStore.getString("backgroundColor", this.backgroundFill.serialize()));
    // The gradient angle key is optional and overrides the angle parsed from backgroundColor only
    // when present.
    String string = settingsStore.getString("backgroundGradientAngle", "");
    if (string != null && !string.isEmpty()) {
      this.backgroundFill.setAngle(settingsStore.getInt("backgroundGradientAngle", this.backgroundFill.getAngle()));
    }
    this.backgroundRound = settingsStore.getInt("backgroundRound", this.backgroundRound);
    this.backgroundRoundCorners = settingsStore.getInt("backgroundRoundCorners", this.backgroundRoundCorners);
    // Without a flipBitmapX key, the flip held in the base item's own flags is moved into the
    // bitmap flags and the base flags are cleared.
    String string2 = settingsStore.getString("flipBitmapX", "");
    if (string2 == null || string2.isEmpty()) {
      this.flipX = isFlippedX();
      this.flipY = isFlippedY();
      setFlipX(false);
      setFlipY(false);
    } else {
      this.flipX = settingsStore.getBoolean("flipBitmapX", this.flipX);
      this.flipY = settingsStore.getBoolean("flipBitmapY", this.flipY);
    }
    this.keepAspectRatio = settingsStore.getBoolean("keepAspectRatio", this.keepAspectRatio);
    // An unknown crop mode falls back to rectangle crop.
    int i = settingsStore.getInt("cropMode", this.cropMode);
    this.cropMode = i;
    if (i != 0 && i != 1 && i != 2) {
      this.cropMode = 0;
    }
    Rect rect = settingsStore.getRect("cropRect", null);
    if (rect != null) {
      setCropBoundsRect(rect);
    }
    SettingsStore shapeState = new SettingsStore();
    shapeState.parse(settingsStore.getString("shapeState", ""));
    // A missing or unknown shape type gives no shape, and the hardness filter is dropped with it.
    ShapeObject createShape = GraphicShapeFactory.getInstance(getContext()).createShape(getContext(), shapeState.getString("shapeType", ""), null, true);
    if (createShape != null) {
      createShape.restoreFrom(shapeState);
      setShape(createShape);
    } else {
      this.shape = null;
      this.maskFilter = null;
    }
    this.brushStrokes.clear();
    Context context = getContext();
    // An empty list splits into one empty string; the loop drops trailing empty entries so that
    // case yields no stroke.
    String[] split = settingsStore.getString("brushStrokeList", "").split("\\|");
    int length = split.length;
    while (length > 0 && split[length - 1].length() <= 0) {
      length--;
    }
    SettingsStore strokeState = new SettingsStore();
    for (int i2 = 0; i2 < length; i2++) {
      strokeState.parse(split[i2]);
      // Each stroke starts from fixed defaults and is then overwritten from its saved attributes;
      // recording the path keeps it serializable for saveState.
      BrushStroke brushStroke = new BrushStroke(context, -1, 1.0f, 100);
      brushStroke.setRecordPath(true);
      brushStroke.readFrom(context, strokeState);
      this.brushStrokes.add(brushStroke);
    }
    this.inverted = settingsStore.getBoolean("inverted", this.inverted);
    // A failed load is only logged; the item stays without a bitmap and the block below is
    // skipped.
    try {
      setSource(settingsStore.getUri("uri", null), settingsStore.getLong("maxPixels", 0L), settingsStore.getString("colorFilter", null), settingsStore.getString("filter", null));
    } catch (LException e) {
      Log2.logException(e);
    }
    if (this.sourceBitmap.hasBitmap()) {
      int bitmapWidth = this.sourceBitmap.getWidth();
      int bitmapHeight = this.sourceBitmap.getHeight();
      int i3 = settingsStore.getInt("imageWidth", 0);
      int i4 = settingsStore.getInt("imageHeight", 0);
      // Example: saved 4000x3000 but decoded 2000x1500 gives scale 0.5, so crop
      // (100,100,3900,2900) becomes (50,50,1950,1450), and the shape and strokes shrink by the
      // same factor.
      if (i3 > 0 && i4 > 0 && (i3 != bitmapWidth || i4 != bitmapHeight)) {
        float min2 = Math.min((float) bitmapWidth / Math.max(i3, 1), (float) bitmapHeight / Math.max(i4, 1));
        Log2.logDebug(this, "scale=" + min2);
        Rect rect2 = this.cropRect;
        setCropBounds((int) (rect2.left * min2), (int) (rect2.top * min2), (int) (rect2.right * min2), (int) (rect2.bottom * min2));
        ShapeObject shapeObject = this.shape;
        if (shapeObject != null) {
          shapeObject.scaleBounds(min2);
        }
        Iterator it = this.brushStrokes.iterator();
        while (it.hasNext()) {
          ((BrushStroke) it.next()).scale(min2);
        }
      }
      // Clamps the crop inside the bitmap: left and top to 0..size, right and bottom to at least
      // left and top, so the rect is never inverted.
      int min3 = Math.min(Math.max(this.cropRect.left, 0), bitmapWidth);
      int min4 = Math.min(Math.max(this.cropRect.top, 0), bitmapHeight);
      setCropBounds(min3, min4, Math.min(Math.max(this.cropRect.right, min3), bitmapWidth), Math.min(Math.max(this.cropRect.bottom, min4), bitmapHeight));
    }
    renderShadowBitmap(true);
  }

  /**
   * Shrinks one side of the current size so it has the padded aspect and fits inside the old size.
   * Example: padded 300x200, size 600x600 gives ratios 2 and 3, so width stays 600 and height
   * becomes 400.
   */
  private void fitAspectRatio() {
    float paddedWidth = this.paddedWidth;
    float paddedHeight = this.paddedHeight;
    float absWidth = getAbsWidth();
    float absHeight = getAbsHeight();
    if (paddedWidth <= 0.0f || paddedHeight <= 0.0f || absWidth <= 0.0f || absHeight <= 0.0f || !this.keepAspectRatio) {
      return;
    }
    float f = absWidth / paddedWidth;
    float f2 = absHeight / paddedHeight;
    if (f < f2) {
      setSizeCentered(absWidth, (paddedHeight * absWidth) / paddedWidth);
    } else {
      setSizeCentered((paddedWidth * absHeight) / paddedHeight, absHeight);
    }
  }

  /**
   * The shape's hardness, clamped to 0..100, sets the edge blur used when the shape masks the
   * image; a null shape cannot be passed here.
   */
  public void setShape(ShapeObject shapeObject) {
    this.shape = shapeObject;
    int min = Math.min(Math.max(0, shapeObject.getHardness()), 100);
    this.maskFilter = BrushStroke.createBlurFilterForContext(getContext(), BrushStroke.computeBaseSize(getContext()), min);
  }

  /**
   * Scales from the padded size, not the current size, so f 1 restores one pixel per padded unit.
   */
  public void scaleSize(float f) {
    setSizeCentered(this.paddedWidth * f, this.paddedHeight * f);
    notifyChanged();
  }

  /**
   * Resets the item to the padded aspect ratio after any drag, keeping its diagonal.
   */
  @Override
  public void onDragEnd() {
    super.onDragEnd();
    float paddedWidth = this.paddedWidth;
    float paddedHeight = this.paddedHeight;
    float absWidth = getAbsWidth();
    float absHeight = getAbsHeight();
    if (paddedWidth > 0.0f && paddedHeight > 0.0f && absWidth > 0.0f && absHeight > 0.0f && this.keepAspectRatio) {
      // keep the current diagonal length while switching to the padded aspect ratio
      float scale = (float) Math.sqrt(absWidth * absWidth + absHeight * absHeight) / (float) Math.sqrt(paddedWidth * paddedWidth + paddedHeight * paddedHeight);
      // Example: padded 300x400 (diagonal 500), size 600x600 (diagonal about 848.5) gives scale
      // about 1.70, so about 509x679.
      setSizeCentered(paddedWidth * scale, paddedHeight * scale);
    }
  }

  /**
   * With keepAspectRatio the resize goes through resizeWithAspect using the padded size; if that
   * size is zero nothing changes.
   */
  @Override
  protected void onResize(RectF rect1, RectF rect2, int i) {
    if (!this.keepAspectRatio) {
      super.onResize(rect1, rect2, i);
      return;
    }
    float paddedWidth = this.paddedWidth;
    float paddedHeight = this.paddedHeight;
    if (paddedWidth > 0.0f && paddedHeight > 0.0f) {
      resizeWithAspect(rect1, rect2, i, paddedWidth, paddedHeight);
    }
  }

  /**
   * Returns both bitmaps to the cache and drops the shape and commit copy; the item needs a new
   * source to draw again.
   */
  @Override
  public void release() {
    super.release();
    clearSource();
    this.shape = null;
    this.maskFilter = null;
    this.commitBitmap.release();
  }

  /**
   * Switching mode discards any crop, shape and strokes and starts from the full bitmap.
   */
  public void setCropMode(int i) {
    this.cropMode = i;
    setCropBounds(0, 0, this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight());
    this.shape = null;
    this.maskFilter = null;
    this.brushStrokes.clear();
    onDragEnd();
  }

  public int getCropMode() {
    return this.cropMode;
  }

  /**
   * Only rectangle mode keeps the given rect; the other modes mask with a shape or strokes and
   * reset the crop to the full bitmap.
   */
  public void applyCropRect(Rect rect) {
    if (this.cropMode == 0) {
      setCropBoundsRect(rect);
    } else {
      setCropBounds(0, 0, this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight());
    }
    onDragEnd();
  }

  public Bitmap getBitmap() {
    return this.sourceBitmap.getBitmap();
  }

  /**
   * Returns the field itself, so changes made through it do not update the padded size.
   */
  public Rect getCropRect() {
    return this.cropRect;
  }

  public BitmapFilterData getFilterState() {
    return this.filterState;
  }

  public ColorFilterParams getColorFilterState() {
    return this.colorFilterState;
  }

  /**
   * Re-renders the mask when the outer shadow switches on or off, but only in mode 0 or when the
   * cache is already prepared; a blur change alone reapplies the blur without redrawing.
   */
  @Override
  public void setShadowBlur(int i) {
    boolean hasOuterShadow = hasOuterShadow();
    int shadowBlur = getShadowBlur();
    super.setShadowBlur(i);
    if (hasOuterShadow() != hasOuterShadow) {
      if (this.cropMode == 0 || this.shadowCache.isPrepared()) {
        renderShadowBitmap(true);
      }
    } else if (hasOuterShadow() && this.shadowCache.isPrepared() && shadowBlur != getShadowBlur()) {
      this.shadowCache.applyBlur(getShadowBlur());
    }
  }

  /**
   * Only a switch of hasOuterShadow matters here; the distance itself is read at draw time.
   */
  @Override
  public void setShadowDistance(int i) {
    boolean hasOuterShadow = hasOuterShadow();
    super.setShadowDistance(i);
    if (hasOuterShadow() != hasOuterShadow && (this.cropMode == 0 || this.shadowCache.isPrepared())) {
      renderShadowBitmap(true);
    }
  }

  public long getMaxPixels() {
    return this.maxPixels;
  }

  /**
   * A changed source counts as a match only when the stored URI is non-null; otherwise the item
   * matches if either filter string differs.
   */
  @Override
  protected boolean matchesExtra(SettingsStore settings) {
    Uri uri = settings.getUri("uri", null);
    if (isSourceChanged(uri, settings.getLong("maxPixels", 0L))) {
      return uri != null;
    }
    String string = settings.getString("colorFilter", null);
    if (this.colorFilterState.differsFromString(string, false)) {
      return true;
    }
    if (this.filterState.differsFromString(settings.getString("filter", null))) {
      return true;
    }
    return false;
  }

  /**
   * Compares each key saveState writes; the first difference returns true.
   */
  @Override
  protected boolean differsFromState(SettingsStore settings) {
    // A missing cropRect key yields null, and Rect.equals(null) is false, so that case counts as
    // different.
    if (super.differsFromState(settings) || this.paddingX != settings.getInt("paddingX", this.paddingX) || this.paddingY != settings.getInt("paddingY", this.paddingY) || !this.backgroundFill.serialize().equals(settings.getString("backgroundColor", this.backgroundFill.serialize())) || this.backgroundRound != settings.getInt("backgroundRound", this.backgroundRound) || this.backgroundRoundCorners != settings.getInt("backgroundRoundCorners", this.backgroundRoundCorners) || this.flipX != settings.getBoolean("flipBitmapX", this.flipX) || this.flipY != settings.getBoolean("flipBitmapY", this.flipY) || this.keepAspectRatio != settings.getBoolean("keepAspectRatio", this.keepAspectRatio) || this.cropMode != settings.getInt("cropMode", this.cropMode) || !this.cropRect.equals(settings.getRect("cropRect", null)) || this.inverted != settings.getBoolean("inverted", this.inverted)) {
      return true;
    }
    // The shape is compared by its snapshot text, so a shape on one side and an empty string on
    // the other differ.
    String string = settings.getString("shapeState", "");
    ShapeObject shapeObject = this.shape;
    if (shapeObject != null) {
      if (string.isEmpty()) {
        return true;
      }
      if (!shapeObject.createSnapshot().toText().equals(string)) {
        return true;
      }
    } else if (!string.isEmpty()) {
      return true;
    }
    // The stored list is trimmed the same way as in loadState, then strokes are compared by count
    // and then by attribute text in order.
    String[] split = settings.getString("brushStrokeList", "").split("\\|");
    int size = this.brushStrokes.size();
    int length = split.length;
    while (length > 0 && split[length - 1].length() <= 0) {
      length--;
    }
    if (size != length) {
      return true;
    }
    for (int i = 0; i < size; i++) {
      if (!((BrushStroke) this.brushStrokes.get(i)).toAttributes().toText().equals(split[i])) {
        return true;
      }
    }
    if (isSourceChanged(settings.getUri("uri", null), settings.getLong("maxPixels", 0L))) {
      return true;
    }
    if (this.colorFilterState.differsFromString(settings.getString("colorFilter", null), false)) {
      return true;
    }
    if (this.filterState.differsFromString(settings.getString("filter", null))) {
      return true;
    }
    return false;
  }

  public int getPaddingX() {
    return this.paddingX;
  }

  /**
   * The padded size follows at once, but the item's displayed size is not refitted here.
   */
  public void setPaddingX(int i) {
    this.paddingX = i;
    updateCropSize();
  }

  public int getPaddingY() {
    return this.paddingY;
  }

  public int getPaddingY3() {
    return getPaddingY();
  }

  public void setPaddingY(int i) {
    this.paddingY = i;
    updateCropSize();
  }

  /**
   * With z, f2 is taken as a width and the matching height is returned; otherwise f2 is a height
   * and a width is returned. f is not used on this path.
   */
  @Override
  public float getAspectFitted(float f, float f2, boolean z) {
    if (!this.keepAspectRatio) {
      return super.getAspectFitted(f, f2, z);
    }
    float f3 = this.paddedWidth;
    float paddedHeight = this.paddedHeight;
    // Example: padded 300x200, f2 150 with z gives 200 * 150 / 300 = 100.
    return (f3 <= 0.0f || paddedHeight <= 0.0f) ? f2 : z ? (paddedHeight * f2) / f3 : (f3 * f2) / paddedHeight;
  }

  /**
   * Copies each stroke; in rectangle mode the list is only cleared, since strokes have no effect
   * there.
   */
  public void setBrushStrokes(ArrayList arrayList) {
    this.brushStrokes.clear();
    if (this.cropMode != 0) {
      Iterator it = arrayList.iterator();
      while (it.hasNext()) {
        this.brushStrokes.add(new BrushStroke((BrushStroke) it.next()));
      }
    }
  }

  /**
   * Returns the live list, so changes through it bypass the mode check in setBrushStrokes.
   */
  public ArrayList getBrushStrokes() {
    return this.brushStrokes;
  }

  public void setBackgroundFill(BackgroundFill backgroundFill) {
    this.backgroundFill.copyFrom(backgroundFill);
  }

  public BackgroundFill getBackgroundFill() {
    return this.backgroundFill;
  }

  public int getBackgroundRound() {
    return this.backgroundRound;
  }

  public void setBackgroundRound(int i) {
    this.backgroundRound = i;
  }

  public int getBackgroundRoundCorners() {
    return this.backgroundRoundCorners;
  }

  public void setBackgroundRoundCorners(int i) {
    this.backgroundRoundCorners = i;
  }

  /**
   * Stored until the next onLayout, which uses and clears it.
   */
  public void setPendingLayout(Alignment alignment, int i) {
    this.pendingLayout = alignment;
    this.pendingLayoutMode = i;
  }

  /**
   * Places the item at its padded aspect inside the layout box, then centers it or offsets it by
   * the pending alignment.
   */
  @Override
  public void onLayout(int i, int i2, int i3, int i4) {
    super.onLayout(i, i2, i3, i4);
    float max = Math.max(1.0f, this.paddedWidth);
    float max2 = Math.max(1.0f, this.paddedHeight);
    Alignment alignment = this.pendingLayout;
    int i5 = this.pendingLayoutMode;
    // The pending request is cleared before use so it applies to one layout only.
    this.pendingLayout = null;
    this.pendingLayoutMode = 0;
    // Mode 1 fills the origin area. Example: origin 1000x800, padded 300x200: 1000*200 = 200000 <
    // 800*300 = 240000, so width 1000 and height 200000/300 ≈ 667.
    if (i5 == 1) {
      int originX = getOriginX();
      int originY = getOriginY();
      // Without keepAspectRatio the item takes the whole origin area at its origin.
      if (!this.keepAspectRatio) {
        setBoundsRounded(0.0f, 0.0f, originX, originY);
        return;
      }
      float f = originX;
      float f2 = f * max2;
      float f3 = originY;
      float f4 = f3 * max;
      if (f2 < f4) {
        max2 = f2 / max;
        max = f;
      } else {
        max = f4 / max2;
        max2 = f3;
      }
    } else if (i5 != 2) {
      // Any mode but 1 or 2 rescales into the box: too large shrinks to 80% of it, too small grows
      // to 50%. Example: box 1000x1000, padded 300x200 gives min(500/300, 500/200) ≈ 1.67, so
      // about 500x333.
      float f5 = i3 - i;
      float f6 = i4 - i2;
      if (max > f5 * 0.8f || max2 > f6 * 0.8f) {
        float scale = Math.min((f5 * 0.8f) / max, (f6 * 0.8f) / max2);
        max *= scale;
        max2 *= scale;
      } else if (max < f5 * 0.5f || max2 < f6 * 0.5f) {
        float scale = Math.min((f5 * 0.5f) / max, (f6 * 0.5f) / max2);
        max *= scale;
        max2 *= scale;
      }
    }
    // Centered position within the layout box.
    float f7 = ((i + i3) - max) / 2.0f;
    float f8 = ((i2 + i4) - max2) / 2.0f;
    // An alignment replaces the centered position with its own offset for the same size.
    if (alignment != null) {
      PointF computeOffset = alignment.computeOffset(getOriginX(), getOriginY(), f7, f8, max, max2);
      float f9 = computeOffset.x;
      float f10 = computeOffset.y;
      setBoundsRounded(f9, f10, max + f9, max2 + f10);
      return;
    }
    setBoundsRounded(f7, f8, max + f7, max2 + f8);
  }

  public ShapeObject getShape() {
    return this.shape;
  }

  /**
   * Draws in padded coordinates scaled to the item size: background, then optional outer shadow,
   * then the image cropped by the active mode. z sets bitmap filtering, and z2 suppresses the
   * outer shadow and the shape's hardness blur.
   */
  @Override
  protected synchronized void drawContent(Canvas canvas, boolean z, boolean z2, int i, float f) {
    boolean z3;
    super.drawContent(canvas, z, z2, i, f);
    if (!this.sourceBitmap.hasBitmap()) {
      return;
    }
    float absWidth = getAbsWidth();
    float absHeight = getAbsHeight();
    int bitmapWidth = this.sourceBitmap.getWidth();
    int bitmapHeight = this.sourceBitmap.getHeight();
    float f2 = this.cropRect.left;
    float f3 = this.cropRect.top;
    float width = this.cropRect.width();
    float height = this.cropRect.height();
    if (width <= 0.0f || height <= 0.0f) {
      return;
    }
    int effectiveAlpha = getEffectiveAlpha(i, f);
    boolean isRotated = isRotated();
    BlendModes blendMode = getBlendModeFor(i);
    // Maps padded units onto the item's absolute size, so everything below is drawn in padded
    // coordinates.
    canvas.scale(absWidth / this.paddedWidth, absHeight / this.paddedHeight);
    int i4 = isFlippedX() ? -1 : 1;
    int i5 = !isFlippedY() ? 1 : -1;
    // The base item's flips mirror around the padded center, which affects the background, shadow
    // and image together.
    if (i4 != 1 || i5 != 1) {
      canvas.scale(i4, i5, this.paddedWidth / 2.0f, this.paddedHeight / 2.0f);
    }
    if (!this.backgroundFill.isEmpty()) {
      BlendModes.applyTo(blendMode, this.backgroundPaint);
      Paint paint = this.backgroundPaint;
      BackgroundFill backgroundFill = this.backgroundFill;
      float f4 = this.paddedWidth;
      float f5 = this.paddedHeight;
      paint.setShader(backgroundFill.createShader(0.0f, 0.0f, f4, f5, backgroundFill.getAngle()));
      // Zero or negative rounding draws a plain rect; otherwise the reused roundPath is rebuilt
      // for the current size.
      if (this.backgroundRound <= 0) {
        canvas.drawRect(0.0f, 0.0f, this.paddedWidth, this.paddedHeight, this.backgroundPaint);
      } else {
        if (this.roundRect == null) {
          this.roundRect = new RectF();
        }
        this.roundRect.set(0.0f, 0.0f, this.paddedWidth, this.paddedHeight);
        if (this.roundPath == null) {
          this.roundPath = new Path();
        }
        this.roundPath.reset();
        RoundCornerPaths.addRoundedRect(this.roundPath, this.roundRect, this.backgroundRound, this.backgroundRoundCorners);
        canvas.drawPath(this.roundPath, this.backgroundPaint);
      }
      this.backgroundPaint.setShader(null);
    }
    // Centers the crop area inside the padding, so (0,0) is the crop's top-left from here on.
    canvas.translate((this.paddedWidth - width) / 2.0f, (this.paddedHeight - height) / 2.0f);
    if (z2 || !hasOuterShadow()) {
      z3 = false;
    } else {
      z3 = true;
    }
    float f6 = 0.0f;
    float f7 = 0.0f;
    if (z3) {
      // Offset length is 20% of the crop diagonal times distance percent. Example: crop 300x400
      // (diagonal 500) at distance 50 gives 50 units.
      float sqrt = ((float) Math.sqrt((width * width) + (height * height))) * 0.2f * getShadowDistance() / 100.0f;
      float shadowAngleRadiansRaw = getShadowAngleRadiansRaw();
      float cos = (float) (sqrt * Math.cos(shadowAngleRadiansRaw));
      float sin = (float) (sqrt * Math.sin(shadowAngleRadiansRaw));
      // The offset is rotated by the negative item angle so the shadow keeps its direction on
      // screen when the item is rotated.
      if (getAngle() != 0.0f) {
        double radians = (float) (-getAngle() * Math.PI / 180.0);
        float sin2 = (float) Math.sin(radians);
        float cos2 = (float) Math.cos(radians);
        float f8 = (cos * cos2) - (sin * sin2);
        sin = (sin * cos2) + (cos * sin2);
        cos = f8;
      }
      if (isInvertedX()) {
        cos = -cos;
      }
      if (isInvertedY()) {
        sin = -sin;
      }
      // The canvas is already mirrored for flips, so the offset is negated on flipped axes to keep
      // the shadow on the intended side.
      float f9 = isFlippedX() ? -cos : cos;
      f7 = isFlippedY() ? -sin : sin;
      f6 = f9;
    }
    int i2 = this.cropMode;
    if (i2 == 1) {
      if (this.shape == null) {
        return;
      }
      if (z3) {
        int shadowColorWithAlpha = getShadowColorWithAlpha(effectiveAlpha);
        // The cached blurred mask is drawn when available; the blurred path below is drawn only
        // when the cache could not draw and the shape has no shader.
        boolean drawn = this.shadowCache.draw(canvas, getShadowBlur(), f6, f7, shadowColorWithAlpha, blendMode, isRotated);
        if (!drawn && this.shape.createShader(effectiveAlpha, true) == null) {
          canvas.save();
          canvas.translate(f6, f7);
          canvas.clipRect(0.0f, 0.0f, width, height);
          this.shapePaint.setMaskFilter(this.shadowEffect.createFilter(this.shadowCache.getBlurRadius(getShadowBlur())));
          this.shapePaint.setColor(shadowColorWithAlpha);
          BlendModes.applyTo(blendMode, this.shapePaint);
          canvas.drawPath(this.shape.buildTransformedPath(true), this.shapePaint);
          this.shapePaint.setColor(-1);
          this.shapePaint.setMaskFilter(null);
          canvas.restore();
        }
      }
      // The ALPHA_8 mask is drawn with the image shader, so the image shows only where the mask
      // has coverage.
      if (this.shadowBitmap.hasBitmap()) {
        this.shapePaint.setAlpha(effectiveAlpha);
        BlendModes.applyTo(blendMode, this.shapePaint);
        this.shapePaint.setShader(createShader());
        this.shapePaint.setFilterBitmap(z);
        BitmapUtils.drawBitmap(canvas, this.shadowBitmap.getBitmap(), 0.0f, 0.0f, this.shapePaint, isRotated);
        this.shapePaint.setFilterBitmap(true);
        this.shapePaint.setShader(null);
        this.shapePaint.setColor(-1);
      } else {
        // Without a mask the image is masked live: SRC_IN composing for shapes with a shader, or
        // the path filled with the image shader otherwise.
        canvas.clipRect(0.0f, 0.0f, width, height);
        this.shapePaint.setFilterBitmap(z);
        Shader shapeShader = this.shape.createShader(effectiveAlpha, true);
        if (shapeShader != null) {
          this.shapePaint.setShader(new ComposeShader(shapeShader, createShader(), PorterDuff.Mode.SRC_IN));
          if (!z2) {
            this.shapePaint.setMaskFilter(this.maskFilter);
          }
          BlendModes.applyTo(blendMode, this.shapePaint);
          canvas.drawPaint(this.shapePaint);
          this.shapePaint.setMaskFilter(null);
          this.shapePaint.setShader(null);
        } else {
          this.shapePaint.setAlpha(effectiveAlpha);
          this.shapePaint.setShader(createShader());
          if (!z2) {
            this.shapePaint.setMaskFilter(this.maskFilter);
          }
          BlendModes.applyTo(blendMode, this.shapePaint);
          canvas.drawPath(this.shape.buildTransformedPath(true), this.shapePaint);
          this.shapePaint.setMaskFilter(null);
          this.shapePaint.setShader(null);
          this.shapePaint.setColor(-1);
        }
        this.shapePaint.setFilterBitmap(true);
      }
    } else if (i2 == 2) {
      // Fallback shadow when the cache could not draw: strokes are redrawn in shadow color with
      // blur, and each stroke's own color and filter are put back afterward.
      if (z3 && !this.shadowCache.draw(canvas, getShadowBlur(), f6, f7, getShadowColorWithAlpha(effectiveAlpha), blendMode, isRotated)) {
        this.strokePaint.setAlpha(effectiveAlpha);
        BlendModes.applyTo(blendMode, this.strokePaint);
        // The layer applies the item alpha and blend mode once to the whole shadow, so overlapping
        // strokes do not build up darker.
        int saveLayer = canvas.saveLayer(f6, f7, f6 + bitmapWidth, f7 + bitmapHeight, this.strokePaint);
        this.strokePaint.setColor(-1);
        canvas.translate(f6, f7);
        BlurMaskFilter shadowFilter = this.shadowEffect.createFilter(this.shadowCache.getBlurRadius(getShadowBlur()));
        int shadowColorWithAlpha2 = getShadowColorWithAlpha(255);
        BlendModes.applyTo(null, this.strokePaint);
        Iterator it = this.brushStrokes.iterator();
        while (it.hasNext()) {
          BrushStroke brushStroke = (BrushStroke) it.next();
          int color = brushStroke.getColor();
          brushStroke.setMaskFilter(shadowFilter);
          brushStroke.setColor(shadowColorWithAlpha2);
          brushStroke.draw(canvas, this.strokePaint, this.clearPaint, true);
          brushStroke.setMaskFilter(null);
          brushStroke.setColor(color);
        }
        this.strokePaint.setColor(-1);
        this.clearPaint.setColor(-1);
        canvas.restoreToCount(saveLayer);
      }
      // Same mask-with-shader drawing as shape mode, using strokePaint switched to FILL.
      if (this.shadowBitmap.hasBitmap()) {
        this.strokePaint.setStyle(Paint.Style.FILL);
        this.strokePaint.setAlpha(effectiveAlpha);
        BlendModes.applyTo(blendMode, this.strokePaint);
        this.strokePaint.setShader(createShader());
        this.strokePaint.setFilterBitmap(z);
        BitmapUtils.drawBitmap(canvas, this.shadowBitmap.getBitmap(), 0.0f, 0.0f, this.strokePaint, isRotated);
        this.strokePaint.setFilterBitmap(true);
        this.strokePaint.setShader(null);
        BlendModes.applyTo(null, this.strokePaint);
        this.strokePaint.setColor(-1);
      } else {
        canvas.clipRect(0.0f, 0.0f, width, height);
        this.strokePaint.setAlpha(effectiveAlpha);
        BlendModes.applyTo(blendMode, this.strokePaint);
        // Strokes are drawn with the image shader inside a layer so strokes drawn with clearPaint
        // erase only within it, and the layer applies alpha and blend once.
        int saveLayer2 = canvas.saveLayer(0.0f, 0.0f, bitmapWidth, bitmapHeight, this.strokePaint);
        this.strokePaint.setColor(-1);
        this.strokePaint.setShader(createShader());
        BlendModes.applyTo(null, this.strokePaint);
        this.strokePaint.setFilterBitmap(z);
        Iterator it2 = this.brushStrokes.iterator();
        while (it2.hasNext()) {
          ((BrushStroke) it2.next()).draw(canvas, this.strokePaint, this.clearPaint, true);
        }
        this.strokePaint.setFilterBitmap(true);
        this.strokePaint.setShader(null);
        this.strokePaint.setColor(-1);
        this.clearPaint.setColor(-1);
        canvas.restoreToCount(saveLayer2);
      }
    } else {
      // Fallback shadow for rectangle mode is a blurred rect the size of the crop, offset by the
      // shadow vector.
      if (z3 && !this.shadowCache.draw(canvas, getShadowBlur(), f6, f7, getShadowColorWithAlpha(effectiveAlpha), blendMode, isRotated)) {
        this.fillPaint.setMaskFilter(this.shadowEffect.createFilter(this.shadowCache.getBlurRadius(getShadowBlur())));
        this.fillPaint.setColor(getShadowColorWithAlpha(effectiveAlpha));
        BlendModes.applyTo(blendMode, this.fillPaint);
        canvas.drawRect(f6, f7, f6 + width, f7 + height, this.fillPaint);
        this.fillPaint.setColor(-1);
        this.fillPaint.setMaskFilter(null);
      }
      // Moves back into source bitmap coordinates so cropRect can be drawn as is, and clips to it.
      canvas.translate(-f2, -f3);
      canvas.clipRect(f2, f3, f2 + width, f3 + height);
      this.fillPaint.setAlpha(effectiveAlpha);
      BlendModes.applyTo(blendMode, this.fillPaint);
      this.fillPaint.setFilterBitmap(z);
      // The commit copy is smaller than the source, so it is drawn through createShader, whose
      // matrix scales it back up to source coordinates.
      if (this.commitBitmap.hasBitmap()) {
        Log2.logDebug(this, "onDraw: mCommitScaleX=" + this.commitScaleX + ",mCommitScaleY=" + this.commitScaleY);
        // Edge antialiasing is turned on only when the item is rotated, then restored.
        this.fillPaint.setAntiAlias(isRotated);
        this.fillPaint.setShader(createShader());
        canvas.drawRect(this.cropRect, this.fillPaint);
        this.fillPaint.setShader(null);
        this.fillPaint.setAntiAlias(true);
      } else {
        // Flipping about the bitmap center also mirrors the crop rect. Example: width 1000 with
        // crop left 100, right 400 and flipX gives 600..900.
        this.tempRect.set(this.cropRect);
        if (this.flipX || this.flipY) {
          canvas.scale(this.flipX ? -1.0f : 1.0f, this.flipY ? -1.0f : 1.0f, this.sourceBitmap.getWidth() / 2.0f, this.sourceBitmap.getHeight() / 2.0f);
          if (this.flipX) {
            this.tempRect.left = this.sourceBitmap.getWidth() - this.cropRect.right;
            this.tempRect.right = this.sourceBitmap.getWidth() - this.cropRect.left;
          }
          if (this.flipY) {
            this.tempRect.top = this.sourceBitmap.getHeight() - this.cropRect.bottom;
            this.tempRect.bottom = this.sourceBitmap.getHeight() - this.cropRect.top;
          }
        }
        BitmapUtils.drawBitmapRect(canvas, this.sourceBitmap.getBitmap(), this.tempRect, this.tempRect, this.fillPaint, isRotated);
      }
      this.fillPaint.setFilterBitmap(true);
      this.fillPaint.setColor(-1);
    }
  }

  /**
   * Returns the shader of commitBitmap when present, else of sourceBitmap, with a local matrix for
   * the bitmap flips; it returns null when the chosen holder gives none.
   */
  private Shader createShader() {
    Shader shader;
    if (this.commitBitmap.hasBitmap()) {
      shader = this.commitBitmap.getShader();
      if (shader != null) {
        this.shaderMatrix.reset();
        // Flips around the bitmap center so the mirrored image stays in place.
        this.shaderMatrix.setScale(this.flipX ? -1.0f : 1.0f, this.flipY ? -1.0f : 1.0f, this.commitBitmap.getWidth() / 2.0f, this.commitBitmap.getHeight() / 2.0f);
        // Example: a 500-wide commit copy with commitScaleX 8 spans 4000 units, the width of the
        // source it stands for.
        this.shaderMatrix.postScale(this.commitScaleX, this.commitScaleY);
        shader.setLocalMatrix(this.shaderMatrix);
      }
    } else {
      shader = this.sourceBitmap.getShader();
      if (shader != null) {
        this.shaderMatrix.reset();
        this.shaderMatrix.setScale(this.flipX ? -1.0f : 1.0f, this.flipY ? -1.0f : 1.0f, this.sourceBitmap.getWidth() / 2.0f, this.sourceBitmap.getHeight() / 2.0f);
        shader.setLocalMatrix(this.shaderMatrix);
      }
    }
    return shader;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
