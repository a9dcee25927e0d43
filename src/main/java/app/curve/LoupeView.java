/*
 * Magnifier shown as an overlay in a CoordinatorLayout: it draws an enlarged patch of a bitmap
 * around a sample point with a crosshair, and in colour-sampling mode also a swatch of the pixel
 * under that point. A set*Source call picks the mode and bitmap, updateSample moves the sample
 * point and reads the pixel, and show attaches the view, reveals it and aligns its left edge with
 * an anchor view. scheduleHide and hideNow take it out of sight. shown gates drawing and
 * invalidation, and a show made in between drops a pending hide.
 */
package app.curve;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.activity2.BaseActivity;
import app.storage.WeakHandler;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.widget.ViewUtils;
import res.ColorRes;
import util.ResourceUtils;

public class LoupeView extends View implements WeakHandler.MessageListener
{
	/**
	 * sourceRect is the square magnified patch, colorRect an equal square to its right used for
	 * the swatch, and loupeRect spans both; drawRect is reused as scratch space in onDraw.
	 */
	private final Rect sourceRect=new Rect(),colorRect=new Rect(),loupeRect=new Rect(),drawRect=new Rect();
	private final RectF sourceRectF=new RectF();
	private final Paint paint;
	private final int lineColor,shadowColor,lineWidth,shadowWidth;
	private int mode;
	private BitmapHolder colorSource;
	private float scale,zoomX,zoomY;
	/**
	 * sampleX and sampleY are the integer image coordinates of the current sample; zoomX and zoomY
	 * arrive with it and set the magnification outside ZoomScaled.
	 */
	private int sampleX,sampleY,color;
	private boolean pixelAligned,shown,flipX,flipY,keepVisible,hidePending;
	private CoordinatorLayout rootLayout;
	private final CoordinatorLayout.LayoutParams layoutParams;
	private final int[] locationBuffer=new int[2];

	private final WeakHandler handler=new WeakHandler(this);

	@Override

	public void onMessage(WeakHandler source,Message msg)
	{
		// A show called after scheduleHide clears hidePending, so the queued message then does
		// nothing.
		if (msg.what==0&&hidePending)
		{
			hidePending=false;
			hideNow();
		}
	}

	public LoupeView(Context context)
	{
		super(context);
		mode=Zoom;
		colorSource=null;
		scale=0;
		pixelAligned=true;
		flipX=flipY=false;

		paint=new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(false);
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.STROKE);

		lineColor=ResourceUtils.getColor(context,ColorRes.line);
		shadowColor=ResourceUtils.getColor(context,ColorRes.shadow);
		lineWidth=ResourceUtils.getLineWidth(context);
		shadowWidth=ResourceUtils.getShadowWidth(context);
		// Default size is 80 dp per square, and the loupe is not kept visible for setVisible.
		setSize(80,false);

		layoutParams=new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		// updatePosition later changes only leftMargin, so the view stays pinned to the top.
		layoutParams.gravity=Gravity.TOP|Gravity.LEFT;

		setVisibility(View.GONE);
		shown=false;
	}

	private void computeRects(int value)
	{
		int width=ResourceUtils.dpToPx(getContext(),value),height=ResourceUtils.dpToPx(getContext(),value);
		// Right and bottom are set one below the pixel size, so width() is one less: if dpToPx
		// gives 240, sourceRect spans 0..239 with width 239 and colorRect spans 240..479.
		sourceRect.set(0,0,width-1,height-1);
		colorRect.set(width,0,width*2-1,height-1);
		loupeRect.set(0,0,colorRect.right,colorRect.bottom);
	}

	public void hideNow()
	{
		if (shown)
		{
			setVisibility(View.GONE);
			shown=false;
		}
	}

	public void scheduleHide()
	{
		hidePending=true;
		// The hide happens later, when message 0 reaches onMessage.
		handler.sendEmptyMessage(0);
	}

	public void setBitmapSource(BitmapHolder source,float zoomLevel)
	{
		// A non-positive zoom level falls back to plain Zoom with scale 1; otherwise scale keeps
		// the level used for the fixed ZoomScaled magnification.
		if (zoomLevel<=0)
		{
			mode=Zoom;
			colorSource=source;
			scale=1;
		} else
		{
			mode=ZoomScaled;
			colorSource=source;
			scale=zoomLevel;
		}
		pixelAligned=true;
	}

	public void setColorSource(BitmapHolder source)
	{
		mode=SampleColor;
		colorSource=source;
		scale=1;
		pixelAligned=true;
	}

	public int getColor() { return color; }

	public void setFlip(boolean horizontal,boolean vertical)
	{
		flipX=horizontal;
		flipY=vertical;
	}

	public void setPixelSource(BitmapHolder source,boolean pixelAligned)
	{
		mode=Zoom;
		colorSource=source;
		scale=1;
		this.pixelAligned=pixelAligned;
	}

	public void setSize(int size,boolean visible)
	{
		keepVisible=visible;
		// Sizes under 30 dp are raised to 30; visible decides whether setVisible may show the
		// loupe at all.
		computeRects(Math.max(size,30));
	}

	public void setVisible(View anchor) { show(anchor,false); }

	public void show(View anchor,boolean immediate)
	{
		hidePending=false;
		// -1 marks the sample as unknown, so the next updateSample normally counts as a change and
		// refreshes the colour.
		sampleX=-1;
		sampleY=-1;
		// Without immediate, the loupe appears only if setSize asked to keep it visible; otherwise
		// this call hides it.
		if (!immediate&&!keepVisible)
		{
			setVisibility(View.GONE);
			shown=false;
			return;
		}

		if (!shown)
		{
			// An explicitly set root layout takes precedence over the activity's coordinator; when
			// neither exists, the view is shown wherever it already is.
			ViewGroup coordinator=rootLayout;
			if (coordinator==null)
			{
				BaseActivity activity=BaseActivity.findActivity(getContext());
				coordinator=activity!=null?activity.getCoordinator():null;
			}

			if (coordinator!=null&&coordinator!=getParent())
			{
				ViewUtils.removeFromParent(this);
				coordinator.addView(this,layoutParams);
			}

			setVisibility(View.VISIBLE);
			shown=true;
		}
		updatePosition(anchor);
	}

	public void updateSample(float x,float y,float zoomX,float zoomY)
	{
		// Casting truncates toward zero, so the work below runs only when the touch enters a
		// different pixel.
		int sampleX=(int)x,sampleY=(int)y;

		if (sampleX!=this.sampleX||sampleY!=this.sampleY)
		{
			this.sampleX=sampleX;
			this.sampleY=sampleY;
			this.zoomX=zoomX;
			this.zoomY=zoomY;
			if (mode==SampleColor)
			{
				int result=0;
				try
				{
					// A missing bitmap, coordinates outside it, or any exception while reading it
					// leave the swatch colour at 0.
					if (colorSource!=null&&colorSource.hasBitmap())
					{
						Bitmap bitmap=colorSource.getBitmap();
						if (bitmap!=null&&

							this.sampleX>=0&&this.sampleX<bitmap.getWidth()&&this.sampleY>=0&&this.sampleY<bitmap.getHeight())
						{
							result=bitmap.getPixel(this.sampleX,this.sampleY);
						}
					}
				} catch (Exception ignored)
				{
				}
				this.color=result;
			} else
			{
				// Non-sampling modes report opaque black from getColor.
				this.color=0xFF000000;
			}
			if (shown) invalidate();
		}
	}

	public void setRootCoordinatorLayout(CoordinatorLayout coordinator)
	{
		rootLayout=coordinator;
	}

	public void updatePosition(View card)
	{
		if (shown&&card!=null)
		{
			// Both locations are in window coordinates, so their difference is the anchor's left
			// edge relative to the loupe's parent, e.g. an anchor at 300 and a parent at 40 give a
			// margin of 260.
			card.getLocationInWindow(locationBuffer);
			int x=0;
			int cardX=locationBuffer[0];
			View parent=(View)getParent();
			if (parent!=null)
			{
				parent.getLocationInWindow(locationBuffer);
				x=cardX-locationBuffer[0];
			}
			ViewGroup.MarginLayoutParams layoutParams=this.layoutParams;
			// setLayoutParams is called only on a change, which avoids a new layout request on
			// every update.
			if (layoutParams.leftMargin!=x)
			{
				layoutParams.leftMargin=x;
				setLayoutParams(layoutParams);
			}
		}
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		ViewUtils.onViewAttached(this);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if (!shown) return;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF000000);
		canvas.drawRect(loupeRect,paint);

		if (colorSource!=null&&colorSource.hasBitmap())
		{
			Bitmap bitmap=colorSource.getBitmap();
			if (bitmap!=null)
			{
				canvas.save();
				// The origin moves to the centre of the magnified square, where the crosshair
				// lines cross.
				canvas.translate(sourceRect.left+sourceRect.width()/2.0f,sourceRect.top+sourceRect.height()/2.0f);
				float imageX=sampleX,imageY=sampleY;
				if (flipX||flipY)
				{
					// Mirroring the canvas also mirrors the image, so the sample is mirrored
					// across the image: width 100 and sampleX 10 give imageX 89.
					canvas.scale(flipX?-1:1,flipY?-1:1);
					if (flipX) imageX=colorSource.getWidth()-1-sampleX;
					if (flipY) imageY=colorSource.getHeight()-1-sampleY;
				}

				float scaleX,scaleY;
				// ZoomScaled magnifies by half the swatch width divided by scale, using integer
				// division for the half; other modes magnify by four times the passed zoom.
				if (mode==ZoomScaled)
				{
					scaleX=(colorRect.width()/2)/scale;
					scaleY=(colorRect.height()/2)/scale;
				} else
				{
					scaleX=zoomX*4;
					scaleY=zoomY*4;
				}

				// The result is half the number of image pixels that fit across the square, plus
				// half a pixel, rounded up: width 239 at scale 8 gives 29.875/2+0.5=15.44, so iw
				// is 16.
				float iw=sourceRect.width()/scaleX,ih=sourceRect.height()/scaleY;
				iw=iw/2+0.5f;
				iw=(float)Math.ceil(iw);
				ih=ih/2+0.5f;
				ih=(float)Math.ceil(ih);
				canvas.scale(scaleX,scaleY);
				// drawRect is the bitmap pixel range around the sample, and sourceRectF is the
				// same span in the translated and scaled canvas units.
				drawRect.set((int)(imageX-iw),(int)(imageY-ih),(int)(imageX+iw),(int)(imageY+ih));
				// With pixel alignment the span shifts by half a pixel, so the sampled pixel
				// covers -0.5..0.5 and its centre lies on the crosshair.
				float offset=pixelAligned?1/2f:0;
				sourceRectF.set(-iw-offset,-ih-offset,iw-offset,ih-offset);
				BitmapUtils.drawBitmap(canvas,bitmap,drawRect,sourceRectF,paint,false);
				canvas.restore();
			}
		}

		if (mode==SampleColor)
		{
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			canvas.drawRect(colorRect,paint);
		}

		paint.setStyle(Paint.Style.STROKE);
		// Half the shadow width, used to inset the frame so its stroke stays inside the view
		// bounds.
		int outerSpace=shadowWidth/2;
		float centerX=sourceRect.centerX(),centerY=sourceRect.centerY();
		paint.setColor(shadowColor);
		paint.setStrokeWidth(shadowWidth);
		// Shadow strokes go first and the thinner line strokes are drawn over them, giving each
		// mark a dark outline.
		canvas.drawLine(sourceRect.left,centerY,sourceRect.right,centerY,paint);
		canvas.drawLine(centerX,sourceRect.top,centerX,sourceRect.bottom,paint);

		// ZoomScaled adds a circle with a radius of a quarter of the square's width; SampleColor
		// adds a divider between the patch and the swatch.
		if (mode==ZoomScaled)
		{
			canvas.drawCircle(centerX,centerY,sourceRect.width()/4.0f,paint);
		} else if (mode==SampleColor)
		{
			canvas.drawLine(colorRect.left,colorRect.top+1,colorRect.left,colorRect.bottom-1,paint);
		}

		paint.setColor(lineColor);
		paint.setStrokeWidth(lineWidth);
		canvas.drawLine(sourceRect.left,centerY,sourceRect.right,centerY,paint);
		canvas.drawLine(centerX,sourceRect.top,centerX,sourceRect.bottom,paint);

		if (mode==ZoomScaled)
		{
			canvas.drawCircle(centerX,centerY,sourceRect.width()/4.0f,paint);
		} else if (mode==SampleColor)
		{
			canvas.drawLine(colorRect.left,colorRect.top+outerSpace,colorRect.left,colorRect.bottom-outerSpace,paint);
		}

		// In SampleColor the frame wraps the patch and the swatch together; otherwise it wraps
		// only the patch.
		if (mode==SampleColor)
		{
			drawRect.set(loupeRect.left+outerSpace,loupeRect.top+outerSpace,loupeRect.right-outerSpace,loupeRect.bottom-outerSpace);
		} else
		{
			drawRect.set(sourceRect.left+outerSpace,sourceRect.top+outerSpace,sourceRect.right-outerSpace,sourceRect.bottom-outerSpace);
		}
		paint.setColor(shadowColor);
		paint.setStrokeWidth(shadowWidth);
		canvas.drawRect(drawRect,paint);

		paint.setColor(lineColor);
		paint.setStrokeWidth(lineWidth);
		canvas.drawRect(drawRect,paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
	{
		// The width includes the swatch only in SampleColor; the height is always the loupe
		// height, which equals the height of the square.
		Rect target=(mode==SampleColor?loupeRect:sourceRect);
		setMeasuredDimension(target.width(),loupeRect.height());
	}

	/**
	 * Mode values; Zoom is the default and is also set by setPixelSource.
	 */
	private static final int Zoom=0x00000000;
	private static final int ZoomScaled=0x00000001;
	private static final int SampleColor=0x00000002;
}
