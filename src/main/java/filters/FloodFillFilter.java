/*
 * Lets the user stack up to four flood fills on an image, each seeded at a touch point, with undo
 * and redo. Committed fills live in fillOps and undone ones in undoneOps, while lastX and lastY
 * hold a pending touch point, or -1 when there is none. Each full apply copies the source, replays
 * the committed fills in order, then fills at the pending point with the current color and
 * tolerance. The start action turns that pending point into a committed fill, using the color and
 * tolerance recorded by the last full apply.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;

import filter.BaseFilter;
import filter.ColorParameter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import log.Log2;
import res.DrawableIds;
import util.ResourceUtils;

public class FloodFillFilter extends BaseFilter {
	/**
	 * Committed fills, kept in the order they were made. Replay order matters because a later fill
	 * sees the colors that earlier fills left.
	 */
	private final ArrayList fillOps = new ArrayList(); // ArrayList<FloodFillOp>
	/**
	 * Redo stack. Undo pushes the newest committed fill here and redo pops it back; a full apply
	 * with a valid pending point empties it.
	 */
	private final ArrayList undoneOps = new ArrayList(); // ArrayList<FloodFillOp>
	
	/**
	 * Color and tolerance used by the last full apply at the pending point. The start action
	 * commits these values instead of reading the parameters again.
	 */
	private int fillColor;
	private int fillTolerance;
	private int lastX;
	private int lastY;
	
	public FloodFillFilter(Context ctx, String name, String title) {
		super(ctx, name, title);
		

		addParameter(new ColorParameter("NewColor", ResourceUtils.getString(ctx,504),
				Color.WHITE, 11));
		IntParameter param = new IntParameter("Tolerance", ResourceUtils.getString(ctx,160), 1,100,50);
		param.setFormatter(new IntParameter.PlainFormatter());
		addParameter(param);		
	}
	
	

	@Override
	public int getFlags() {
		return 1;
	}

	public int getSection() {
		return 0;
	}

	@Override
	public int getActionCount() {
		// undo, redo and start
		return 3;
	}

	@Override
	public boolean isActionAvailable(int controlId) {
		if (controlId == 0) {
			//undo
			return fillOps.size() > 0 ? true : false;
		} else if (controlId == 1) {
			//redo
			return undoneOps.size() > 0 ? true : false;
		} else if (controlId == 2) {
			//start
			return lastX >= 0 && lastY >= 0 && fillOps.size() < 4? true : false;
		}
		
		return false;
	}

	@Override
	public int performAction(int controlId) {
		if (controlId == 0) {
			//undo
			if (fillOps.size() > 0) {
				// Undo first drops a pending point and leaves the stacks alone. Only when there is
				// no pending point does it move the newest fill to the redo stack, so removing
				// both takes two undos.
				if (lastX >= 0 && lastY >=0) {
					lastX = lastY = -1;
				} else {
					undoneOps.add(fillOps.remove(fillOps.size()-1));
					lastX = lastY = -1;
				}
				return 2;
			}			
		} else if (controlId == 1) {
			//redo
			if (undoneOps.size() > 0) {
				fillOps.add(undoneOps.remove(undoneOps.size()-1));
				lastX = lastY = -1;
				return 2;
			}
		} else if (controlId == 2) {
			//start
			if (lastX >= 0 && lastY >=0 && fillOps.size() < 4) {
				// The size check caps committed fills at four: with three stored a fourth is
				// accepted, and with four stored the action returns 0.
				fillOps.add(new FloodFillOp(lastX, lastY, fillColor, fillTolerance));
				lastX = lastY = -1;
				return 1;
			}
		}
		
		return 0;
	}

	@Override
	public int getActionIcon(int controlId) {
		if (controlId == 0) {
			return DrawableIds.undoIcon;
		} else if (controlId == 1) {
			return DrawableIds.redoIcon;
		} else if (controlId == 2) {
			//apply
			return DrawableIds.addIcon;
		}
		return 0;
	}

	@Override
	public String getActionLabel(Context ctx, int controlId) {
		if (controlId == 0) {
			//undo
			return "" + fillOps.size() + ((fillOps.size()>0 && lastX>=0 && lastY>=0) ? "+" : ""); 
		} else if (controlId == 1) {
			//redo
			return "" + undoneOps.size();
		} else if (controlId == 2) {
			//apply			
			return ResourceUtils.getString(ctx,53);
		}
		return "";
	}

	@Override
	public String getMessage() {
		return ResourceUtils.getString(getContext(), 598);
	}

	@Override
	public void onReset() {
		// Clears the pending point, both stacks and the recorded color and tolerance, which go
		// back to white and 1.
		lastX = lastY = -1;
		fillColor = Color.WHITE;
		fillTolerance = 1;
		fillOps.clear();
		undoneOps.clear();
	}

	@Override
	public boolean usesTouchPoint() {
		return true;
	}
	
	private static class FloodFillOp {
		public final int x,y;
		public final int color;
		public final int tolerance;
		public FloodFillOp(int x, int y, int color, int tolerance) {
			super();
			this.x = x;
			this.y = y;
			this.color = color;
			this.tolerance = tolerance;
		}
		
	}

	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean fast) {
		int cl = ((ColorParameter)this.getParameter(0)).getColor();
		int tolerance = ((IntParameter)this.getParameter(1)).getValue();
		FloodFillOp op;
		int px[] = getTouchPoint();
		
		// A touch point becomes the pending point even in fast mode. Fast renders only copy the
		// source, though, so no fill appears until a full apply.
		if (px != null) {
			lastX = px[0];
			lastY = px[1];
		}
		
		try {
			// copy the source image
			LNativeFilter.copyPixels(src,dst);	
		} catch (Exception e) {
			Log2.logException(e);
		}
		
		
		
		if (!fast) {
			// process list
			if (fillOps.size() > 0) {
				for (int i=0;i < fillOps.size();i++) {
					// apply flood fill from list
					op = (FloodFillOp)fillOps.get(i);
					try {
						LNativeFilter.applyFloodFill(dst, op.x, op.y, op.tolerance, 0, op.color);
					} catch (Exception e) {
						Log2.logException(e);
					}
				}
			}
			
			// apply current
			if (lastX < 0 || lastY < 0 || lastX >= dst.getWidth() || lastY >= dst.getHeight()) {
				// A point outside the bitmap, such as x equal to the width, clears the pending
				// point, which leaves start unavailable.
				lastX = lastY = -1;
			} else {
				fillColor = cl;
				fillTolerance = tolerance;
				
				// a new fill discards the redo history
				undoneOps.clear();
				
				try {
					LNativeFilter.applyFloodFill(dst, lastX, lastY, fillTolerance, 0, fillColor);
				} catch (Exception e) {
					Log2.logException(e);
				}
			}
		}
		return null;
	}

	
}
