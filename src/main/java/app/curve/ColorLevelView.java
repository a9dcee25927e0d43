/*
 * Draws and edits a four-channel levels control. A square icon in the top-left corner toggles
 * selection. While selected, the current channel's control points are drawn over a histogram, and
 * touches hit-test, drag and release those points. Each release posts the per-channel lookup
 * tables from CurveCodec as event 0. Resets, file import and presets all rewrite the shared
 * channels array through CurveCodec and then post the tables again.
 */
package app.curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;

import java.util.Arrays;

import app.database.AppDatabase;
import app.res.Colors;
import res.Dimens;
import res.Drawables;
import lib.exception.LException;
import util.ResourceUtils;

/**
 * 色阶图形对象
 */
public class ColorLevelView extends GraphicObject {
	/**
	 * Channels 0–2 get colors by shifting 0xCC0000 right eight bits per index (red, green, blue).
	 * Channel 3 uses the neutral colors. setSelectedChannel clamps to this 0–3 range and
	 * resetChannel checks it.
	 */
	private final CurveCodec.CurveChannel[] channels = new CurveCodec.CurveChannel[4];
	private final HistogramRenderer histogram = new HistogramRenderer();
	private final String[] labels = new String[5];//曲线节点标签
	private int pointRadius;//曲线节点半径
	private int fillColor, selectedColor, lineColor, gridColor;//色阶图颜色
	private int strokeWidth, gridStrokeWidth;//色阶图线宽
	private int labelColor, labelBackground;//标签文本和容器颜色
	/**
	 * dragIndex is -1 whenever no point is held, and every drag method then returns false.
	 * selected2 is the channel being drawn and edited.
	 */
	private int dragIndex = -1, padding, selected2;//曲线节点索引状态
	private final PointF lastPoint = new PointF(), grabOffset = new PointF();//记录触摸点和偏移，避免瞬移
	private boolean hasHistogram;//直方图标记，数据写入状态
	private final Rect textBounds = new Rect();
	private final Paint fillPaint, dashPaint, linePaint, textPaint;//填充笔，曲线笔，直线笔，文字笔
	private final int touchSize;//图标边长，触摸区域
	/**
	 * Normalized position (0–1) of the held point at pick-up time; commitDrag writes it back.
	 */
	private float dragValue;//曲线节点移动值
	private Drawable background;

	public ColorLevelView(CurveHostView item) {
		super(item);
		Context context = item.getContext();
		channels[0] = new CurveCodec.CurveChannel();
		channels[1] = new CurveCodec.CurveChannel();
		channels[2] = new CurveCodec.CurveChannel();
		channels[3] = new CurveCodec.CurveChannel();
		// cancel only touches channels and histogram, which are built in their field initializers,
		// so it can run before the paints exist.
		cancel();

		pointRadius = ResourceUtils.getDimension(context, Dimens.pointRadius);
		fillColor = ResourceUtils.getColor(context, Colors.pointFill);
		selectedColor = ResourceUtils.getColor(context, Colors.pointStroke);
		lineColor = ResourceUtils.getColor(context, Colors.line);
		gridColor = ResourceUtils.getColor(context, Colors.grid);
		strokeWidth = ResourceUtils.getLineWidth(context);
		gridStrokeWidth = ResourceUtils.getGridLineWidth(context);
		labelColor = 0xFFFFFFFF;//白色文字
		labelBackground = 0x60000000;//半透明文字框
		padding = ResourceUtils.dp(context, 4);

		Paint p = fillPaint = new Paint();
		p.setAntiAlias(true);
		p.setDither(false);
		p.setFilterBitmap(true);
		p.setStyle(Paint.Style.FILL);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(0);

		p = dashPaint = new Paint();
		p.setAntiAlias(true);
		p.setDither(false);
		p.setFilterBitmap(true);
		p.setColor(0xFFFFFFFF);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(0);
		int space = ResourceUtils.dp(context, 6);
		int mark = ResourceUtils.dp(context, 8);
		// Dash pattern of an 8dp mark followed by a 6dp gap.
		p.setPathEffect(new DashPathEffect(new float[]{mark, space}, 0));

		p = linePaint = new Paint();
		p.setAntiAlias(true);
		p.setDither(false);
		p.setFilterBitmap(true);
		p.setColor(0xFFFFFFFF);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(0);

		p = textPaint = new Paint();
		p.setAntiAlias(true);
		p.setDither(false);
		p.setFilterBitmap(true);
		p.setTextSize(ResourceUtils.getTextSize(context));
		p.setColor(0xFFFFFFFF);
		p.setStyle(Paint.Style.FILL);

		// If the icon fails to load, only its drawing is skipped; the touchSize square below still
		// toggles selection.
		try {
			background = ResourceUtils.getDrawable(item.getContext(), Drawables.colorLevelIcon);
		} catch (Exception e) {
			background = null;
		}
		touchSize = ResourceUtils.dp(item.getContext(), 48);
		if (background != null) background.setBounds(0, 0, touchSize, touchSize);
	}

	/**
	 * Hit-tests the selected channel's points using the same layout as draw; the first point whose
	 * square contains the touch wins. grabOffset keeps the finger-to-centre distance so a drag
	 * does not snap the centre onto the finger.
	 */
	private boolean pickPoint(float x, float y) {
		int mw = getViewWidth();
		int mh = getViewHeight();
		x -= pointRadius;
		y -= pointRadius;//触摸点做偏移变换，抵消Canvas.translate偏移
		dragIndex = -1;
		float[] array = channels[selected2].getPoints();
		final int size = array.length;
		int pointSize = pointRadius * 2;//曲线节点尺寸
		for (int i = 0; i < size; i++) {
			// Rows count up from the bottom, and Math.max puts the last two points on the bottom
			// row. With 3 points, mh 200 and pointSize 20: point 0 is at y=180, points 1 and 2 at
			// y=200.
			float px = array[i] * mw, py = mh - Math.max(size - 2 - i, 0) * pointSize;
			if (x > px - pointRadius && x < px + pointRadius && y > py - pointRadius && y < py + pointRadius) {
				dragIndex = i;
				dragValue = array[i];
				lastPoint.set(x, y);
				grabOffset.set(x - px, y - py);
				break;
			}
		}
		return dragIndex != -1;
	}

	/**
	 * Collects each channel's integer table and passes all four to postEvent with code 0 and the
	 * given callback, which may be null.
	 */
	private void applyChannels(Runnable callback) {
		int[][] array = new int[channels.length][];
		for (int i = 0; i < channels.length; i++) {
			array[i] = channels[i].getTable();
		}
		postEvent(0, array, callback);
	}

	/**
	 * Runs on ACTION_CANCEL. It writes the pick-up value back, so the point returns to where it
	 * started, and only notifies; no tables are posted.
	 */
	private boolean commitDrag(float x, float y) {
		if (dragIndex == -1) return false;
		channels[selected2].setPoint(dragIndex, dragValue);
		dragIndex = -1;
		notifyChanged();
		return true;
	}

	/**
	 * Runs on ACTION_UP. It keeps the dragged position and posts all four tables.
	 */
	private boolean cancelDrag(float x, float y) {
		if (dragIndex == -1) return false;
		dragIndex = -1;
		applyChannels(null);
		return true;
	}

	//移动曲线节点
	private boolean dragPoint(float x, float y) {
		// Clamps indices 0–2 between their neighbours. Example: viewWidth 400, array[0]=0.1,
		// array[2]=0.9, index 1 dragged to x=380 is clamped to 360 and stored as 0.9.
		if (dragIndex == -1) return false;
		int viewWidth = getViewWidth();
		x -= pointRadius;
		y -= pointRadius;//触摸点做偏移变换，抵消Canvas.translate偏移
		// Only horizontal change moves a point. Vertical-only motion is still consumed but does
		// not update lastPoint.
		if (Math.abs(lastPoint.x - x) > 0) {
			lastPoint.set(x, y);
			x = x - grabOffset.x;
			float min = 0, max = viewWidth;
			float[] array = channels[selected2].getPoints();
			if (dragIndex == 0) max = array[2] * viewWidth;
			else if (dragIndex == 1) {
				min = array[0] * viewWidth;
				max = array[2] * viewWidth;
			} else if (dragIndex == 2) min = array[0] * viewWidth;
			x = Math.min(Math.max(x, min), max);//取值范围
			channels[selected2].setPoint(dragIndex, x / viewWidth);
			notifyChanged();
		}
		return true;
	}

	//选中通道
	public synchronized void setSelectedChannel(int index) {
		selected2 = Math.min(Math.max(0, index), 3);
		histogram.setHighlight(selected2);//目标通道最后绘制
		invalidate();
	}

	//设置直方图数据
	public void setHistogram(long[][] data) {
		// Only the first data after cancel is accepted, because cancel clears hasHistogram; later
		// calls are ignored.
		if (!hasHistogram) {
			hasHistogram = true;
			histogram.setData(data);
			invalidate();
		}
	}

	public void setLabels(String[] array) {
		// A null array leaves the labels unchanged. Missing entries become null and extra entries
		// are dropped.
		if (array != null) {
			for (int i = 0; i < labels.length; i++) {
				if (i < array.length) labels[i] = array[i];
				else labels[i] = null;
			}
		}
	}

	@Override
	public int getViewHeight() {
		// Reserves one point diameter plus 2px so circles on both edges fit after draw translates
		// by pointRadius + 1.
		return super.getViewHeight() - (pointRadius + 1) * 2;
	}

	@Override
	public String getName() {
		return "ColorLevel";
	}

	@Override
	public int getViewWidth() {
		return super.getViewWidth() - (pointRadius + 1) * 2;
	}

	@Override
	public synchronized void draw(Canvas canvas) {
		if (background != null) background.draw(canvas);
		// The icon is drawn even when unselected; the curve editor is drawn only when selected.
		if (!isSelected()) return;
		int mw = getViewWidth();
		int mh = getViewHeight();
		canvas.save();
		float[] array = channels[selected2].getPoints();
		final int size = array.length;
		float fx, fy;
		int stepX = (pointRadius + 1) * 2;//节点间距
		canvas.translate(pointRadius + 1, pointRadius + 1);//前进一个节点半径，防止第一个节点被截断
		setPosition(pointRadius + 1, pointRadius + 1);
		canvas.save();
		// The histogram fills the band of (size - 2) point rows that ends at the bottom row.
		float cropStart = mh - (size - 2) * stepX;
		canvas.translate(0, cropStart);
		histogram.draw(canvas, mw, (size - 2) * stepX);
		canvas.restore();
		int color;
		if (selected2 >= 3) color = selectedColor;
		else color = (0xFF << 24) | (0xCC0000 >> selected2 * 8);
		for (int i = 0; i < size; i++) {
			fx = array[i] * mw;
			fy = mh - Math.max(size - 2 - i, 0) * stepX;
			invalidateCircle(fx, fy, pointRadius);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(fillColor);
			canvas.drawCircle(fx, fy, pointRadius, fillPaint);
			fillPaint.setStyle(Paint.Style.STROKE);
			fillPaint.setColor(color);
			fillPaint.setStrokeWidth(strokeWidth);
			canvas.drawCircle(fx, fy, pointRadius, fillPaint);
			// Every point except index 1 gets a vertical marker: a grid-colored line, then a
			// line-colored stroke over it.
			if (i != 1) {
				linePaint.setColor(gridColor);
				linePaint.setStrokeWidth(gridStrokeWidth);
				canvas.drawLine(fx, cropStart, fx, mh, linePaint);
			}
			if (i < 4) {
				dashPaint.setColor(lineColor);
				dashPaint.setStrokeWidth(strokeWidth);
				canvas.drawLine(0, fy, mw, fy, dashPaint);
			}
			if (i != 1) {
				linePaint.setColor(lineColor);
				linePaint.setStrokeWidth(strokeWidth);
				canvas.drawLine(fx, cropStart, fx, mh, linePaint);
			}
			// The label is the optional "name: " prefix followed by the channel's value for that
			// point.
			String s = (labels[i] != null ? labels[i] + ": " : "") + channels[selected2].getValue(i);
			textPaint.getTextBounds(s, 0, s.length(), textBounds);
			int x = stepX;
			// If the label would pass the right edge, it moves to the left of the point by the
			// step plus the text width.
			if (fx + x + textBounds.right > mw) x = -(x + textBounds.right);
			fx += x;
			// The last point's label hangs below its row, using -top to move the baseline down;
			// the others sit above it.
			fy += i == size - 1 ? -textBounds.top + padding : -(textBounds.bottom + padding);
			float top = fy + textBounds.top;
			float left = fx + textBounds.left;
			float right = fx + textBounds.left + textBounds.width();
			float bottom = fy + textBounds.top + textBounds.height();
			textPaint.setColor(labelBackground);
			canvas.drawRoundRect(left - padding, top - padding, right + padding, bottom + padding, padding, padding, textPaint);
			textPaint.setColor(labelColor);
			canvas.drawText(s, fx, fy, textPaint);
		}
		canvas.restore();
	}

	@Override
	public boolean handleTouch(int action, float x, float y) {
		if (isSelected()) {
			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					if (pickPoint(x, y)) return true;
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					if (dragPoint(x, y)) return true;
					break;
				}
				case MotionEvent.ACTION_UP: {
					if (cancelDrag(x, y)) return true;
					break;
				}
				case MotionEvent.ACTION_CANCEL: {
					if (commitDrag(x, y)) return true;
					break;
				}
			}
		}
		if (action == MotionEvent.ACTION_DOWN && x >= 0 && x < touchSize && y >= 0 && y < touchSize) {
			setSelected(!isSelected());
			return true;
		}
		return false;
	}

	@Override
	public synchronized void cancel() {
		// Selects channel 3 and resets every curve. The renderer keeps its old data, but the next
		// setHistogram call will replace it.
		selected2 = 3;
		for (int i = 0; i < channels.length; i++) channels[i].reset();
		hasHistogram = false;
		histogram.setHighlight(selected2);
	}

	public int getSelectedChannel() {
		return selected2;
	}

	public byte[] toBytes() {
		return CurveCodec.toBytes(channels);
	}

	//reset all channel
	public synchronized void resetAllChannels() {
		for (int i = 0; i < channels.length; i++) channels[i].reset();
		applyChannels(null);
	}

	//reset one channel
	public synchronized void resetChannel(int index) {
		// Out-of-range indices are ignored and post nothing.
		if (index < 0 || index >= 4) return;
		channels[index].reset();
		applyChannels(null);
	}

	//import curve file
	public void importCurves(Context context, Uri uri) throws LException {
		// If CurveCodec.load throws, no tables are posted.
		CurveCodec.load(channels, context, uri);
		applyChannels(null);
	}

	public void applyCurveSet(AppDatabase.PresetRecord record, Runnable callback) {
		CurveCodec.apply(channels, record);
		applyChannels(callback);
	}

	public AppDatabase.PresetRecord exportCurveSet() {
		return CurveCodec.toRecord(channels);
	}

	/**
	 * Draws four 256-bin bar histograms in drawOrder, so the highlighted channel is painted last,
	 * over the others.
	 */
	private static class HistogramRenderer {
		private final Path path = new Path();
		private final Paint paint;
		private final int[] drawOrder = new int[]{0, 1, 2, 3};
		private int highlighted = 0;//高亮(最后绘制)
		/**
		 * For each channel, the fraction of the band height left empty above each bar: 0 is a full
		 * bar and 1 is no bar.
		 */
		private float[][] normalized;
		private long[][] histogramData;

		public HistogramRenderer() {
			Paint p = paint = new Paint();
			p.setAntiAlias(true);
			p.setDither(false);
			p.setFilterBitmap(true);
			p.setStyle(Paint.Style.FILL);
			p.setStrokeJoin(Paint.Join.ROUND);
			p.setStrokeCap(Paint.Cap.ROUND);
			p.setStrokeWidth(0);
		}

		protected synchronized void draw(Canvas canvas, int width, int height) {
			if (histogramData == null) return;
			// width / 256 gives the horizontal width of one bin.
			float binWidth = width / 256f;
			for (int ch : drawOrder) {
				float[] values = normalized[ch];
				// The highlighted channel uses 0xCC intensity and the others use 0x90. Channel 3
				// is grey.
				int color = ch == highlighted ? (ch >= 3 ? 0xFFCCCCCC : (0xFF << 24) | (0xCC0000 >> ch * 8)) : (ch >= 3 ? 0xFF909090 : (0xFF << 24) | (0x900000 >> ch * 8));
				paint.setColor(color);
				float x = 0f;
				path.reset();
				for (int i = 0; i < 256; i++) {
					float value = values[i];
					// Empty bins (value 1) add no rectangle.
					if (value != 1) path.addRect(x, height * value, x + binWidth, height, Path.Direction.CW);
					x += binWidth;
				}
				canvas.drawPath(path, paint);
			}
		}


		/**
		 * Lists the other channels in ascending order and puts the highlighted one last. Example:
		 * 1 gives {0,2,3,1}. An index outside 0–3 fills the array with 0,1,2,3 and leaves no slot
		 * to overwrite.
		 */
		public synchronized void setHighlight(int index) {
			highlighted = index;
			int index2 = 0;
			for (int i = 0; i < drawOrder.length; i++) {
				if (i != highlighted) drawOrder[index2++] = i;
			}
			if (index2 < drawOrder.length) drawOrder[index2] = highlighted;
		}

		public void setData(long[][] data) {
			if (data == null) return;
			long[] windows = new long[4];
			for (int ch = 0; ch < 4; ch++) {
				// Sorts a copy so the caller's counts keep their bin order. Reading temp[255 - i]
				// takes the top 15 values of a 256-entry row.
				long[] temp = data[ch].clone();
				Arrays.sort(temp);
				long tailSum = 0;
				for (int i = 0; i < 15; i++) {
					tailSum += temp[255 - i];
				}
				long hicap = tailSum / 15;
				windows[ch] = hicap;//取尾部15个最大值的均值
			}
			// Channel 3 is left out of the common scale, and the floor of 1 prevents division by
			// zero.
			long global = Math.max(Math.max(windows[0], Math.max(windows[1], windows[2])), 1);//防除零

			float[][] normalized = new float[4][];
			for (int ch = 0; ch < 4; ch++) {
				float[] values = normalized[ch] = new float[256];
				for (int i = 0; i < 256; i++) {
					// Example: global 1000 and count 250 give 0.75, a bar a quarter of the band
					// high. Counts at or above global fill the band.
					values[i] = 1 - (Math.min(1, (float) data[ch][i] / global));
				}
			}
			// Both arrays are built outside the lock and swapped in together, so the synchronized
			// draw never sees a mismatched pair.
			synchronized (this) {
				histogramData = data;
				this.normalized = normalized;
			}
		}
	}
}
