/*
 * Draws rows of text items, either as alpha-blended glyphs or as blurred shadows, through
 * offscreen 256x256 bitmaps. Each item is fitted into a 256-unit square offscreen, then that
 * bitmap is drawn onto the caller's canvas in a w by h box, with the next item placed w + margin
 * further right. One lazily created instance owns the bitmaps and a single Paint. Each public draw
 * method is synchronized on it and resets the Paint fields it changed after every item. drawShadow
 * picks one of two blur strategies, and release frees the bitmaps so the next draw recreates them.
 */
package shape;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

import lib.exception.LException;

public class ShadowRenderer {
    
    private static ShadowRenderer instance;
    
    private final Paint paint = new Paint();
    
    /**
     * Source rectangle covering the whole mask bitmap, used to stretch it into the target box.
     */
    private final Rect bounds;
    private final RectF boundsF;
    
    /**
     * ARGB bitmap used by drawWithAlpha, so colours produced by the colour filter during fitting
     * are kept.
     */
    private Bitmap maskBitmap;
    private Canvas maskCanvas;
    
    /**
     * Alpha-only bitmap for both shadow paths; it stores coverage only, and the paint colour tints
     * it when drawn.
     */
    private Bitmap blurBitmap;
    private Canvas blurCanvas;
    
    /**
     * Set before createBitmaps runs, so a failed allocation is not retried on every draw; only
     * releaseBitmaps clears it.
     */
    private boolean initialized;
    
    
    protected ShadowRenderer() {
        this.paint.setAntiAlias( true );
        this.paint.setDither( false );
        this.paint.setFilterBitmap( true );
        this.paint.setTextSize( 256 );
        this.paint.setColor( Color.WHITE );
        this.paint.setStyle( Paint.Style.FILL );
        
        this.bounds = new Rect(0, 0, 256, 256);
        this.boundsF = new RectF();
        
    }
    
    private void createBitmaps(){
        
        log.Log2.debug( this, "createBitmap" );
        
        try {
            
            // Failures are caught and logged, leaving fields null; the draw methods check for null
            // and return without drawing.
            this.maskBitmap = lib.image.bitmap.BitmapUtils.createBitmap( 256, 256, Bitmap.Config.ARGB_8888 );
            this.maskCanvas = new Canvas( this.maskBitmap );
        
            this.blurBitmap = lib.image.bitmap.BitmapUtils.createBitmap( 256, 256, Bitmap.Config.ALPHA_8 );
            this.blurCanvas = new Canvas( this.blurBitmap );
        
        } catch (LException ex) {
            log.Log2.error( ex );
        }
        
    }
    
    private void drawShadowBlur( final Canvas canvas, final EmojiCodeList txt
                                    , final float x, final float y, final float w, final float h, final float margin
                                    , final BlendModes mode, final boolean filterBitmap
                                    , final int blurPercent, final int color, final ShadowEffect fx ) {
        
        if ( !this.initialized ) {
            this.initialized = true;
            createBitmaps();
        }
        
        if ( this.maskBitmap == null || this.maskCanvas == null || this.blurBitmap == null || this.blurCanvas == null ) return;
        
        float X = 0;
        float x2 = 0;
        
        // Maps the 256-unit working square onto the w by h box; everything below works in 256-unit
        // coordinates.
        final float scaleX = w / 256;
        final float scaleY = h / 256;
        
        canvas.save();
        canvas.translate( x, y );
        canvas.scale( scaleX, scaleY );
        
        // Blur kernel size: 10% of the smaller side in px
        final float blur = 0.1f;
        // With both sides 256 this is 25.6 units.
        float kernelSize = blur * Math.min( 256, 256 );
        
        // 256 / (2*25.6 + 256) ≈ 0.833, shrinking the text so a border is left around it for the
        // blur to spread into.
        final float scale = 256f / ( 2f * kernelSize + 256f );
        
        float scaleBlurX = Math.min( scale, scale );
        float scaleBlurY = Math.min( scale, scale );
        
        // percent of kernel size -> px
        float blurRadius = blurPercent * kernelSize / 100;
        
        // Radius is blurPercent of the kernel size, e.g. 50 gives 12.8, clamped at 0; one filter
        // serves every item.
        BlurMaskFilter maskFilter = fx.createFilter( Math.max( blurRadius, 0.0f ) );
        
        for ( SpanText str : (ArrayList<SpanText>) txt.getItems() ) {
            this.blurCanvas.drawColor( 0, PorterDuff.Mode.CLEAR );

            // In this path the blur is applied while the glyphs are drawn offscreen, not when the
            // bitmap is composited.
            this.paint.setMaskFilter( maskFilter );
            
            this.blurCanvas.save();
            // Scale comes before translate, so the offset shrinks too: 25.6 * 0.833 ≈ 21.3 pixels
            // per side, and 21.3 + 213.3 + 21.3 = 256.
            this.blurCanvas.scale( scaleBlurX, scaleBlurY);
            this.blurCanvas.translate( kernelSize, kernelSize );

            str.drawFitted( this.blurCanvas, 256, 256, null, this.paint );

            this.blurCanvas.restore();
            
            // The filter is removed before compositing so the already blurred bitmap is not
            // blurred again.
            this.paint.setMaskFilter( null );
            this.paint.setColor( color );
            BlendModes.applyWithFallback( mode, this.paint, false );
            
            canvas.save();
            // Undoes the offscreen mapping: pixel 21.3 times 1.2 is 25.6, and the -25.6 shift puts
            // it at 0, so the glyphs line up while the blur spills past the box.
            canvas.translate( -kernelSize, -kernelSize );
            canvas.scale( 1.0f/scaleBlurX, 1.0f/scaleBlurY );     // same scale as in blurCanvas
            lib.image.bitmap.BitmapUtils.drawBitmap( canvas, this.blurBitmap, 0, 0, this.paint, filterBitmap );
            canvas.restore();

            BlendModes.applyTo( null, this.paint );
            this.paint.setColor( 0xffffffff );
            
            // transformation
            x2 += w + margin;
            // x2 is the total offset in pixels and X the offset already applied in scaled units,
            // so each step moves (w + margin) / scaleX; w = 128, margin = 8 gives 136 / 0.5 = 272
            // units.
            float translation = ( x2 / scaleX ) - X;
            canvas.translate( translation, 0 );
            X = x2 / scaleX;
        }
        
        canvas.restore();
    }
    
    private void drawShadowFilter( final Canvas canvas, final EmojiCodeList txt
                                    , final float x, final float y, final float w, final float h, final float margin
                                    , final BlendModes mode, final boolean filterBitmap
                                    , final int blurPercent, final int color, final ShadowEffect fx ) {
        
        if ( !this.initialized) {
            this.initialized = true;
            createBitmaps();
        }
        
        if ( this.maskBitmap == null || this.maskCanvas == null || this.blurBitmap == null || this.blurCanvas == null ) return;
        
        float X = 0;
        float x2 = 0;
        
        final float scaleX = w / 256;
        final float scaleY = h / 256;
        
        canvas.save();
        canvas.translate( x, y );
                   
        canvas.scale( scaleX, scaleY );
        
        // Blur kernel size: 10% of the smaller side
        final float blur = 0.1f;
        float kernelSize = blur * Math.min( 256, 256 );

        // convert % to px
        kernelSize = blurPercent * kernelSize / 100;
        // The radius is blurPercent of 25.6 units, clamped at 0; here the glyphs fill the bitmap
        // with no border.
        kernelSize = Math.max( kernelSize, 0.0f );
        
        for (SpanText str : (ArrayList<SpanText>) txt.getItems() ) {    
            
            blurCanvas.drawColor( 0, PorterDuff.Mode.CLEAR );
            
            // 1st - draw text to alpha bitmap
            str.drawFitted( blurCanvas, 256, 256, null, this.paint );
            
            // 2nd - draw blur
            this.paint.setMaskFilter( fx.createFilter( kernelSize ) );
            this.paint.setColor( color );

            BlendModes.applyWithFallback( mode, this.paint, false );

            // The mask filter blurs the alpha bitmap while compositing, tinted with color; a fresh
            // filter is created for each item.
            lib.image.bitmap.BitmapUtils.drawBitmap( canvas, this.blurBitmap, 0, 0, this.paint, filterBitmap );

            BlendModes.applyTo( null, this.paint );
            this.paint.setColor( 0xffffffff );
            this.paint.setMaskFilter( null );

            // transformation
            x2 += ( w + margin );
            float translation = ( x2 / scaleX ) - X;
            canvas.translate( translation, 0 );
            X = x2 / scaleX;
        }
        
        canvas.restore();
    }
    
    /**
     * Canvases are released before their bitmaps are recycled, and each helper's result is stored
     * back into its field.
     */
    private synchronized void releaseBitmaps(){
        
        log.Log2.debug( this, "freeBitmap" );
        
        if ( this.maskCanvas != null )
            this.maskCanvas = lib.image.bitmap.BitmapUtils.releaseCanvas( this.maskCanvas );
        
        this.maskBitmap = lib.image.bitmap.BitmapUtils.recycle( this.maskBitmap );
        
        if ( this.blurCanvas != null )
            this.blurCanvas = lib.image.bitmap.BitmapUtils.releaseCanvas( this.blurCanvas );
        
        this.blurBitmap = lib.image.bitmap.BitmapUtils.recycle( this.blurBitmap );
        
        // Cleared so the next draw allocates fresh bitmaps.
        this.initialized = false;
        
    }
    
    public static ShadowRenderer getInstance() {
        if (instance == null) {
            instance = new ShadowRenderer();
        }
        
        return instance;
    }
    
    public void release() {
        releaseBitmaps();
    }
    
    
    public synchronized void drawWithAlpha ( final Canvas canvas, final EmojiCodeList txt
                                , final float startPos, final float y, final float w, final float h, final float margin
                                , final int alpha, final ColorFilter cf
                                , final BlendModes blendMode, final boolean isInverted, final boolean filterBitmap ) {
        
        if ( !this.initialized) {
            this.initialized = true;
            createBitmaps();
        }
        
        // Only the ARGB bitmap is needed here, so a failed blur allocation does not stop this
        // path.
        if ( this.maskBitmap == null || this.maskCanvas == null ) return;
        
        float x = startPos;
        
        for ( SpanText str : (ArrayList<SpanText>) txt.getItems() ) {
            this.maskCanvas.drawColor( 0, PorterDuff.Mode.CLEAR );
            // Fitted into the full bitmap with the colour filter, then stretched into the x, y, w,
            // h box through bounds and boundsF.
            str.drawFitted( this.maskCanvas, 256, 256, cf, this.paint );

            this.paint.setAlpha( alpha );
            BlendModes.applyWithFallback( blendMode, this.paint, false );
            this.paint.setFilterBitmap( filterBitmap );

            this.boundsF.set( x, y, x+w, y+h );
            lib.image.bitmap.BitmapUtils.drawBitmapRect( canvas, this.maskBitmap, this.bounds, this.boundsF, this.paint, isInverted );

            this.paint.setFilterBitmap( true );
            BlendModes.applyTo( null, this.paint );
            this.paint.setAlpha( 255 );
            
            // This canvas is not scaled, so the position advances directly in target pixels.
            x += w + margin;
        }
    }
    
    public synchronized void drawShadow ( final Canvas canvas, final EmojiCodeList txt
                                            , final float x, final float y, final float w, final float h, final float margin
                                            , final BlendModes mode, final boolean filterBitmap
                                            , final int blurPercent, final int color, final ShadowEffect fx ) {
        
        // When set, the blur is baked into a padded, scaled-down offscreen drawing; otherwise it
        // is applied while compositing.
        if ( PaintCompat.hasBlurBug ) {
            drawShadowBlur( canvas, txt, x, y, w, h, margin, mode, filterBitmap, blurPercent, color, fx );
        }
        else {
            drawShadowFilter( canvas, txt, x, y, w, h, margin, mode, filterBitmap, blurPercent, color, fx );
        }
    }
}
