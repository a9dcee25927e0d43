/*
 * Holds one drawable text item, either a plain string or a ReplacementSpan over a slice of a
 * CharSequence, and draws it fitted into a width by height area. drawFitted measures the item,
 * takes the smaller of the horizontal and vertical scales so proportions are kept, and positions
 * it before drawing. The caller's Paint carries the colour filter only for that draw. drawSpan
 * forwards to the span at caller-given coordinates, and toString returns the covered text.
 */
package shape;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.ReplacementSpan;

public class SpanText {
    
    private final Paint.FontMetricsInt metrics = new Paint.FontMetricsInt();
    private final Rect textBounds = new Rect();
    
    public final String text;
    
    /**
     * Both constructors set this to -1.
     */
    public final int index;
    
    private final ReplacementSpan span;
    private final CharSequence spanText;
    private final int spanStart;
    private final int spanEnd;
    
    public SpanText( final String str ) {
        text = str;
        index = -1;
        
        span = null;
        spanText = null;
        spanStart = 0;
        spanEnd = 0;
    }
    
    public SpanText ( final String str, final ReplacementSpan span, final CharSequence text , final int start, final int end ) {
        this.text = str;
        index = -1;
        
        this.span = span;
        this.spanText = text;
        this.spanStart = start;
        this.spanEnd = end;
    }
    
    // Fit text to selected area and respect outside letter tops and bottoms
    public void drawFitted ( final Canvas canvas, final float width, final float height, final ColorFilter cf, final Paint paint ) {
        
        if ( this.span != null ) {
            
            // getSize returns the advance width and fills metrics, which the height and the draw
            // call below rely on, so it must run first.
            int sw = this.span.getSize( paint, this.spanText, this.spanStart, this.spanEnd, this.metrics );

            int spanHeight = -this.metrics.ascent + this.metrics.bottom;
            
            final float scaleX = width / sw;
            final float scaleY = height / spanHeight;
            // The smaller factor keeps the aspect ratio. In a 256 square with sw = 100 and
            // spanHeight = 200, scaleX is 2.56 and scaleY 1.28, so scale is 1.28 and X = (256 -
            // 128) / 2 = 64, centring horizontally.
            final float scale = scaleX < scaleY ? scaleX : scaleY;

            float X = 0, Y = 0;
            if ( scaleX < scaleY )  {   // width limits the scale
                // Example: sw = 400, ascent -160, bottom 40 in a 256 square give scale 0.64,
                // scaleY 1.28 and Y = 256 - 102.4 - 51.2 = 102.4.
                Y = height + this.metrics.ascent * scale - this.metrics.bottom * scaleY;
            }
            else {
                X = ( width - sw * scaleY ) / 2.f;
            }
            
            canvas.save();
            canvas.translate( X, Y );
            canvas.scale( scale, scale );
            
            paint.setColorFilter( cf );
            // The baseline is at -ascent and the bottom at spanHeight, so the span's top sits at
            // the translated origin.
            this.span.draw( canvas, this.spanText, this.spanStart, this.spanEnd, 0.0f, 0, -this.metrics.ascent, spanHeight, paint );
            paint.setColorFilter( null );
                
            canvas.restore();
        }
        else {
            
            int len = text.length();
            
            // Width comes from ink bounds, excluding side bearings, while height comes from font
            // ascent and bottom, so every string in a font gets the same vertical extent.
            paint.getTextBounds( text, 0, len, textBounds );
            
            // use text bounds to adjust padding or center text
            final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            final int sw = textBounds.width();
            final float ascent = fontMetrics.ascent;
            final float bottom = fontMetrics.bottom;
            final float fontHeight = -ascent + bottom;
            
            final float scaleX = width / sw;
            final float scaleY = height / fontHeight;
            final float scale = scaleX < scaleY ? scaleX : scaleY;

            float X = 0, Y = 0;
            if ( scaleX < scaleY )  {   // width limits the scale
                Y = height + ascent * scale - bottom * scaleY;
            }
            else {
                X = ( width - sw * scaleY ) / 2.f;
            }
            
            canvas.save();
            // Subtracting scale * textBounds.left moves the leftmost ink, not the pen origin, to
            // X.
            canvas.translate( X - scale * textBounds.left, Y );
            canvas.scale( scale, scale);
            paint.setColorFilter( cf );
            // A baseline at -ascent puts the font's ascent line at the top of the area.
            canvas.drawText( text, 0, len, 0,-fontMetrics.ascent, paint );
            paint.setColorFilter( null );
            canvas.restore();
        }
    }
    
    // draws the replacement span, if any
    public void drawSpan ( final Canvas canvas, final float x, int top, int y, int bottom, final Paint paint ) {
        // Does nothing for a plain-string item.
        if ( this.span != null ) {
            this.span.draw( canvas, this.spanText, this.spanStart, this.spanEnd, x, top, y, bottom, paint );
        }
    }
    
    @Override
    public String toString () {
        return this.span != null ? this.spanText.subSequence(this.spanStart, this.spanEnd).toString() : this.text;
    }
}
