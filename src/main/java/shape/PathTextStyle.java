/*
 * Describes how text is bent along a path: in mode 0 along a curve through points, in mode 1 along
 * a named shape outline, each mode keeping its own tilt and text direction. parse and serialize
 * convert it to and from a "curve:" or "shape:" string with '|'-separated parameters. Setters mark
 * it dirty so ensurePath rebuilds curvePath on the next layoutText, which places each glyph along
 * the path. fitTo and translateTo then scale and move the result into a box, and drawOnCanvas
 * paints it. fitTo must run first for translateTo, drawOnCanvas and the scale getters, which read
 * its scale and offsets.
 */
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;

public class PathTextStyle {
    /**
     * 0 means curve and 1 means shape; any other value yields an empty layout, an empty string
     * from serialize, and isEmpty true.
     */
    private int mode = 0;
    private PointF[] points;
    /**
     * Tilt 2 keeps the bare path for drawTextOnPath, tilt 1 turns each glyph to the path tangent,
     * and any other value places glyphs upright.
     */
    private int tilt = 1;
    private boolean textDirLtr = true;
    private String shapeName = "";
    /**
     * length, offset and shapeSpacing are percents used only in mode 1; layoutText divides them by
     * 100.
     */
    private int length = 100;
    private boolean pathDirCw = true;
    private int offset = 0;
    private int shapeTilt = 1;
    private boolean shapeTextDirLtr = true;
    private int shapeSpacing = 100;
    /**
     * Cleared by ensurePath and set again by every setter, reset, copyFrom and setPoints.
     */
    private boolean dirty = true;
    private final Path curvePath = new Path();
    private final Path textPath = new Path();
    private final Path glyphPath = new Path();
    private final PathMeasure pathMeasure = new PathMeasure();
    private final RectF pathBounds = new RectF();
    private final Matrix pathMatrix = new Matrix();
    /**
     * Scale and offset from the last fitTo, read by translateTo, drawOnCanvas and the scale
     * getters.
     */
    private float scaleX = 0.0f;
    private float scaleY = 0.0f;
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    /**
     * Reused outputs for PathMeasure.getPosTan: one position and one tangent per glyph.
     */
    private final float[] tangentPos = new float[2];
    private final float[] tangentVec = new float[2];

    private int parseIntOrZero(String s) {
        // Unparsable text such as "abc" yields 0.
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private void ensurePath(Context context) {
        if (this.dirty) {
            // The flag is cleared before building. A curve with no points, or any mode other than
            // 0 and 1, therefore stays empty until a setter marks it dirty again.
            this.dirty = false;
            this.curvePath.reset();
            if (this.mode == 0) {
                if (this.points == null || this.points.length <= 0) {
                    return;
                }
                PathUtils.buildCurve(this.curvePath, this.points);
                return;
            }
            if (this.mode != 1) {
                return;
            }
            GraphicShapeFactory shapeFactory = GraphicShapeFactory.getInstance(context);
            GraphicShapeFactory.ShapeOutline shapeRef = shapeFactory.findOutline(context, this.shapeName);
            // pathDirCw picks between the outline and its inverse path.
            this.curvePath.set(this.pathDirCw ? shapeRef.path : shapeRef.inversePath);
        }
    }

    private boolean isTextDirLtr() {
        if (this.mode == 0) {
            return this.textDirLtr;
        }
        if (this.mode == 1) {
            return this.shapeTextDirLtr;
        }
        return true;
    }

    private int currentTilt() {
        if (this.mode == 0) {
            return this.tilt;
        }
        if (this.mode == 1) {
            return this.shapeTilt;
        }
        return 0;
    }

    public static void showWarp(Context context, TextGraphicObject obj, PathCallback callback) {
        WarpDialogs.showWarpDialog(context, obj, callback);
    }

    public static void toggleWarp(TextGraphicObject obj, PathCallback callback) {
        WarpDialogs.toggleWarpAndApply(obj, callback);
    }

    public static void showDialog(Context context, TextGraphicObject obj, PathCallback callback) {
        showWarp(context, obj, callback);
    }

    public static void showEditor(Context context, TextGraphicObject obj, PathCallback callback) {
        showWarp(context, obj, callback);
    }

    /** Turns the warp of the object off and tells the callback. */
    public static void reset(TextGraphicObject obj, PathCallback callback) {
        obj.getWarp().reset();
        // A failing callback is logged and not rethrown.
        try {
            callback.onPath(obj, true);
        } catch (Throwable tr) {
            log.Log2.logException(tr);
        }
    }

    private void parseParams(int mode, String paramsStr) {
        // Entries are key=value pairs joined by '&'; entries without '=' or with an empty key are
        // skipped. In mode 0, "tilt=2&textdir=rtl" sets tilt 2 and right-to-left. Any textdir
        // other than "rtl" means left-to-right, and pathdir, offset, length and spacing only apply
        // in mode 1.
        for (String param : paramsStr.split("&")) {
            String param2 = param.trim();
            if (param2.length() > 0) {
                int idx = param2.indexOf("=");
                if (idx > 0) {
                    String key = param2.substring(0, idx).trim();
                    String value = param2.substring(idx + 1).trim();
                    if (key.equals("tilt")) {
                        if (mode == 1) {
                            this.shapeTilt = parseIntOrZero(value);
                        } else {
                            this.tilt = parseIntOrZero(value);
                        }
                    } else if (key.equals("textdir")) {
                        if (mode == 1) {
                            this.shapeTextDirLtr = !value.equals("rtl");
                        } else {
                            this.textDirLtr = !value.equals("rtl");
                        }
                    } else if (key.equals("pathdir")) {
                        if (mode == 1) {
                            this.pathDirCw = !value.equals("ccw");
                        }
                    } else if (key.equals("offset")) {
                        if (mode == 1) {
                            this.offset = parseIntOrZero(value);
                        }
                    } else if (key.equals("length")) {
                        if (mode == 1) {
                            this.length = parseIntOrZero(value);
                        }
                    } else if (key.equals("spacing") && mode == 1) {
                        this.shapeSpacing = parseIntOrZero(value);
                    }
                }
            }
        }
    }

    /**
     * Restores every default except mode, which callers set themselves.
     */
    public void reset() {
        this.points = null;
        this.tilt = 1;
        this.textDirLtr = true;
        this.shapeName = "";
        this.shapeTilt = 1;
        this.shapeTextDirLtr = true;
        this.offset = 0;
        this.length = 100;
        this.shapeSpacing = 100;
        this.pathDirCw = true;
        this.dirty = true;
    }

    public void parse(String styleStr) {
        this.mode = 0;
        // An input with neither prefix leaves mode 0 with no points, which isEmpty treats as
        // empty.
        reset();
        if (styleStr != null && styleStr.length() > 0) {
            // Only the first two '|' parts are read: the path and its parameters.
            String[] parts = styleStr.split("\\|");
            if (parts[0].startsWith("curve:")) {
                this.mode = 0;
                // "curve:0:0,1:0.5" yields two points. Text after "curve:" always gives at least
                // one entry, so "curve:" alone yields one point at 0,0, as does any pair lacking
                // two numbers. An unparsable number becomes 0.
                String[] coordPairs = parts[0].substring(6).split(",");
                if (coordPairs.length > 0) {
                    PointF[] newPoints = new PointF[coordPairs.length];
                    for (int i = 0; i < coordPairs.length; i++) {
                        String[] coords = coordPairs[i].split(":");
                        float x = 0.0f;
                        float y = 0.0f;
                        if (coords.length >= 2) {
                            try {
                                x = Float.parseFloat(coords[0]);
                            } catch (Exception e) {
                            }
                            try {
                                y = Float.parseFloat(coords[1]);
                            } catch (Exception e2) {
                            }
                        }
                        newPoints[i] = new PointF(x, y);
                    }
                    this.points = newPoints;
                }
                if (parts.length >= 2) {
                    parseParams(this.mode, parts[1]);
                    return;
                }
                return;
            }
            if (parts[0].startsWith("shape:")) {
                this.mode = 1;
                // The shape name is everything after "shape:" up to the first '|'.
                this.shapeName = parts[0].substring(6);
                if (parts.length >= 2) {
                    parseParams(this.mode, parts[1]);
                }
            }
        }
    }

    public String serialize() {
        if (this.mode == 0) {
            if (this.points == null || this.points.length <= 0) {
                return "";
            }
            String result = "curve:";
            for (int i = 0; i < this.points.length; i++) {
                String separator = i > 0 ? "," : "";
                result = result + separator + this.points[i].x + ":" + this.points[i].y;
            }
            // Mode 0 writes only tilt and textdir. Points 0,0 and 1,0.5 with tilt 1 give
            // "curve:0.0:0.0,1.0:0.5|tilt=1&textdir=ltr", which parse reads back.
            return ((result + "|tilt=" + this.tilt) + "&textdir=") + (this.textDirLtr ? "ltr" : "rtl");
        }
        if (this.mode == 1) {
            if (this.shapeName.length() <= 0) {
                return "";
            }
            String result2 = "shape:" + this.shapeName;
            // Mode 1 writes all six parameters, each of which parseParams reads back in mode 1.
            return ((((((((((result2 + "|tilt=" + this.shapeTilt) + "&textdir=") + (this.shapeTextDirLtr ? "ltr" : "rtl")) + "&pathdir=") + (this.pathDirCw ? "cw" : "ccw")) + "&offset=") + this.offset) + "&length=") + this.length) + "&spacing=") + this.shapeSpacing;
        }
        return "";
    }

    public void setPoints(PointF[] newPoints) {
        if (newPoints != null && newPoints.length > 0) {
            // Points are copied, so later changes to the caller's array do not reach this style.
            this.points = new PointF[newPoints.length];
            for (int i = 0; i < newPoints.length; i++) {
                this.points[i] = new PointF(newPoints[i].x, newPoints[i].y);
            }
        } else {
            this.points = null;
        }
        this.dirty = true;
    }

    public void setTextDirLtr(boolean textDirLtr) {
        this.textDirLtr = textDirLtr;
        this.dirty = true;
    }

    public void setTilt(int tilt) {
        this.tilt = tilt;
        this.dirty = true;
    }

    public void setMode(int mode) {
        this.mode = mode;
        this.dirty = true;
    }

    public void setShapeName(String shapeName) {
        this.shapeName = shapeName;
        this.dirty = true;
    }

    public void setLength(int length) {
        this.length = length;
        this.dirty = true;
    }

    public void setOffset(int offset) {
        this.offset = offset;
        this.dirty = true;
    }

    public void setPathDirCw(boolean pathDirCw) {
        this.pathDirCw = pathDirCw;
        this.dirty = true;
    }

    public void setShapeSpacing(int shapeSpacing) {
        this.shapeSpacing = shapeSpacing;
        this.dirty = true;
    }

    public void setShapeTextDirLtr(boolean shapeTextDirLtr) {
        this.shapeTextDirLtr = shapeTextDirLtr;
        this.dirty = true;
    }

    public void setShapeTilt(int shapeTilt) {
        this.shapeTilt = shapeTilt;
        this.dirty = true;
    }

    public void translateTo(TextSegment segment, float destW, float destY) {
        // In tilt 2, drawOnCanvas scales the canvas by scaleX and scaleY, so the shift is divided
        // by them to land at destW - offsetX after scaling. Otherwise the path itself is scaled
        // and shifted.
        if (currentTilt() == 2) {
            this.pathMatrix.reset();
            this.pathMatrix.postTranslate((destW - this.offsetX) / this.scaleX, (destY - this.offsetY) / this.scaleY);
            segment.path.transform(this.pathMatrix);
            return;
        }
        this.pathMatrix.reset();
        this.pathMatrix.postScale(this.scaleX, this.scaleY);
        this.pathMatrix.postTranslate(destW - this.offsetX, destY - this.offsetY);
        segment.path.transform(this.pathMatrix);
    }

    public void fitTo(TextSegment segment, float widthArg, float heightArg, float topPad, float bottomPad) {
        // Maps the segment path's bounds onto a widthArg by heightArg box. Outside tilt 2 the path
        // already holds glyph outlines, so its bounds are used directly.
        float negTopPad = -topPad;
        segment.path.computeBounds(this.pathBounds, false);
        if (currentTilt() == 2) {
            // A tilt-2 path holds only the baseline, so room for the glyphs is added. In mode 1
            // one margin, bottomPad or -topPad depending on pathDirCw, goes on every side. For
            // example, bounds 200 by 100, margin 10 and a 400 by 200 box give scaleX 400 / 220 ≈
            // 1.82 and scaleY 200 / 120 ≈ 1.67.
            if (this.mode == 1) {
                float margin = bottomPad;
                if (this.pathDirCw) {
                    margin = negTopPad;
                }
                float width = this.pathBounds.width();
                float doubleMargin = 2.0f * margin;
                this.scaleX = widthArg / (width + doubleMargin);
                this.scaleY = heightArg / (this.pathBounds.height() + doubleMargin);
                this.offsetX = (this.pathBounds.left - margin) * this.scaleX;
                this.offsetY = (this.pathBounds.top - margin) * this.scaleY;
                return;
            }
            // Mode 0 pads only vertically: height 100 with topPad -20 and bottomPad 10 gives a
            // denominator of 130.
            this.scaleX = widthArg / this.pathBounds.width();
            float denominator = (this.pathBounds.height() + negTopPad) + bottomPad;
            this.scaleY = heightArg / denominator;
            this.offsetX = this.pathBounds.left * this.scaleX;
            this.offsetY = (this.pathBounds.top - negTopPad) * this.scaleY;
            return;
        }
        this.scaleX = widthArg / this.pathBounds.width();
        this.scaleY = heightArg / this.pathBounds.height();
        this.offsetX = this.pathBounds.left * this.scaleX;
        this.offsetY = this.pathBounds.top * this.scaleY;
    }

    public void copyFrom(PathTextStyle src) {
        // Points are copied deeply; the fitTo scale and offsets are not copied.
        this.mode = src.mode;
        if (src.points == null) {
            this.points = null;
        } else {
            this.points = new PointF[src.points.length];
            for (int i = 0; i < src.points.length; i++) {
                this.points[i] = new PointF(src.points[i].x, src.points[i].y);
            }
        }
        this.tilt = src.tilt;
        this.textDirLtr = src.textDirLtr;
        this.shapeName = src.shapeName;
        this.shapeTilt = src.shapeTilt;
        this.shapeTextDirLtr = src.shapeTextDirLtr;
        this.pathDirCw = src.pathDirCw;
        this.offset = src.offset;
        this.length = src.length;
        this.shapeSpacing = src.shapeSpacing;
        this.dirty = true;
    }

    public void layoutText(Context context, TextSegment segment, float frameW, float frameH, float scaleW, float scaleH, int selStart, int selEnd, int alignMode, Paint paint) {
        int itilt;
        float lengthFactor;
        boolean useSelEnd;
        float alignOffset;
        boolean itextDirLtr;
        // The path is rebuilt first so that it matches the current settings.
        ensurePath(context);
        if (this.mode == 0) {
            itilt = this.tilt;
            itextDirLtr = this.textDirLtr;
            this.curvePath.computeBounds(this.pathBounds, false);
            this.pathMatrix.reset();
            // Curve width is stretched to frameW and y is scaled by frameH. Points spanning x 0 to
            // 1 in a 300-wide frame therefore get an x scale of 300.
            this.pathMatrix.postScale(frameW / this.pathBounds.width(), frameH);
            this.curvePath.transform(this.pathMatrix, this.textPath);
            if (itilt == 2) {
                this.pathMeasure.setPath(this.textPath, false);
                // Tilt 2 rescales uniformly so the arc length equals frameW: an arc of 360 in a
                // 300 frame is scaled by about 0.833.
                float curScaleX = frameW / this.pathMeasure.getLength();
                this.pathMatrix.reset();
                this.pathMatrix.postScale(curScaleX, curScaleX);
                this.textPath.transform(this.pathMatrix);
            }
            float alignShift;
            if (alignMode == 1) {
                alignShift = (frameW - segment.bounds.width()) / 2.0f;
            } else if (alignMode == 2) {
                alignShift = frameW - segment.bounds.width();
            } else {
                alignShift = 0.0f;
            }
            // Alignment 1 centres and 2 right-aligns. As a fraction of the frame, text 200 wide
            // centred in 300 starts at 50 / 300 ≈ 0.167 of the curve.
            alignOffset = alignShift / frameW;
            lengthFactor = 1.0f;
            useSelEnd = true;
        } else if (this.mode != 1) {
            // Unknown modes leave an empty path and a zero start distance.
            segment.path.reset();
            segment.scaleX = 0.0f;
            return;
        } else {
            itilt = this.shapeTilt;
            itextDirLtr = this.shapeTextDirLtr;
            useSelEnd = this.pathDirCw;
            // A length of 50 uses half the outline's perimeter for the text; offset moves the
            // start along it.
            lengthFactor = this.length / 100.0f;
            float curOffset = this.offset / 100.0f;
            float curShapeSpacing = this.shapeSpacing / 100.0f;
            // Tilt 2 ignores spacing and offset.
            if (itilt == 2) {
                curShapeSpacing = 1.0f;
                curOffset = 0.0f;
            }
            float alignShift;
            if (alignMode == 1) {
                alignShift = (frameW - segment.bounds.width()) / 2.0f;
            } else if (alignMode == 2) {
                alignShift = frameW - segment.bounds.width();
            } else {
                alignShift = 0.0f;
            }
            // Offset 80 plus an alignment fraction of 0.3 gives 1.1, which wraps to 0.1; a value
            // of exactly 1.0 is not wrapped.
            float startOffset = curOffset + alignShift / frameW;
            // Wrap the start position around a closed shape.
            alignOffset = startOffset > 1.0f ? startOffset - (int) startOffset : startOffset;
            float scaledFrameW = frameW * scaleW;
            float scaledFrameH = frameH * scaleH;
            this.curvePath.computeBounds(this.pathBounds, false);
            this.pathMatrix.reset();
            // The outline is moved to the origin and stretched to the scaled frame.
            this.pathMatrix.postTranslate(-this.pathBounds.left, -this.pathBounds.top);
            this.pathMatrix.postScale(scaledFrameW / this.pathBounds.width(), scaledFrameH / this.pathBounds.height());
            this.curvePath.transform(this.pathMatrix, this.textPath);
            this.pathMeasure.setPath(this.textPath, false);
            // Uniform scale that makes the used part of the perimeter as long as spacing times
            // frame width. Perimeter 1000, length 0.5, spacing 1 and frameW 300 give 300 / 500 =
            // 0.6.
            float curScaleX2 = (curShapeSpacing * frameW) / (this.pathMeasure.getLength() * lengthFactor);
            this.pathMatrix.reset();
            this.pathMatrix.postScale(curScaleX2, curScaleX2);
            this.textPath.transform(this.pathMatrix);
        }
        this.pathMeasure.setPath(this.textPath, false);
        float totalLen = this.pathMeasure.getLength();
        float curLen = lengthFactor * totalLen;
        // curLen is the part of the path the text spans, and startDist is the alignment fraction
        // of that length.
        float startDist = alignOffset * curLen;
        if (itilt == 2) {
            // Text is drawn later with drawTextOnPath; keep the path and its start distance.
            segment.path.set(this.textPath);
            segment.scaleX = startDist;
            return;
        }
        // widthRatio converts summed advances to the segment bounds width before they are mapped
        // onto the path.
        float widthRatio = segment.bounds.width() / segment.lineWidth;
        segment.path.reset();
        int mapCount = segment.boundaryCount;
        float mappedOffset = 0.0f;
        for (int i = 0; i < mapCount; i++) {
            // Right-to-left text takes the glyphs in reverse order.
            int mappedIdx = itextDirLtr ? i : (mapCount - 1) - i;
            float charW = segment.advances[mappedIdx];
            float halfCharW = charW / 2.0f;
            // Each glyph outline is centred horizontally on the origin and shifted vertically by
            // -selEnd or -selStart, as useSelEnd chooses, so it can be rotated about that point.
            paint.getTextPath(segment.displayText, segment.mapOffset(mappedIdx), segment.mapOffset(mappedIdx + 1), -halfCharW, useSelEnd ? -selEnd : -selStart, this.glyphPath);
            // Glyph centre as a fraction of the frame, capped at 1. With startDist 0, curLen 300,
            // ratio 1 and frameW 300, a centre at 50 sits at distance 50.
            float curD = startDist + (curLen * Math.min(((mappedOffset + halfCharW) * widthRatio) / frameW, 1.0f));
            // Positions past the path end wrap once to its start.
            if (curD > totalLen) {
                curD -= totalLen;
            }
            this.pathMeasure.getPosTan(curD, this.tangentPos, this.tangentVec);
            this.pathMatrix.reset();
            // Tilt 1 turns the glyph to the tangent angle, so a tangent of 0,1 gives 90 degrees.
            // Rotating before translating turns the glyph about its own centre.
            if (itilt == 1) {
                this.pathMatrix.postRotate((float) Math.toDegrees(Math.atan2(this.tangentVec[1], this.tangentVec[0])));
            }
            this.pathMatrix.postTranslate(this.tangentPos[0], this.tangentPos[1]);
            this.glyphPath.transform(this.pathMatrix);
            segment.path.addPath(this.glyphPath);
            mappedOffset += charW;
        }
    }

    public void drawOnCanvas(Canvas canvas, TextSegment segment, Paint paintForDraw) {
        // Tilt 2 draws the text along the stored path under the fitTo scale, starting at the
        // distance layoutText stored in segment.scaleX; right-to-left uses segment.reversed().
        // save and restore keep the scale from leaking into later drawing.
        if (currentTilt() == 2) {
            canvas.save();
            canvas.scale(this.scaleX, this.scaleY);
            if (isTextDirLtr()) {
                canvas.drawTextOnPath(segment.source, segment.path, segment.scaleX, 0.0f, paintForDraw);
            } else {
                canvas.drawTextOnPath(segment.reversed(), segment.path, segment.scaleX, 0.0f, paintForDraw);
            }
            canvas.restore();
            return;
        }
        // Other tilts draw the glyph outlines built by layoutText.
        canvas.drawPath(segment.path, paintForDraw);
    }

    public PointF[] getPoints() {
        return this.points;
    }

    public boolean isTextDirLtrFlag() {
        return this.textDirLtr;
    }

    public int getTilt() {
        return this.tilt;
    }

    public float getScaleX() {
        // Returns the fitTo scale only in tilt 2, where it is applied to the canvas;
        // getScaleXForPath returns it in the other cases.
        if (currentTilt() == 2) {
            return this.scaleX;
        }
        return 1.0f;
    }

    public float getScaleY() {
        if (currentTilt() == 2) {
            return this.scaleY;
        }
        return 1.0f;
    }

    public int getMode() {
        return this.mode;
    }

    public float getScaleXForPath() {
        if (currentTilt() == 2) {
            return 1.0f;
        }
        return this.scaleX;
    }

    public float getScaleYForPath() {
        if (currentTilt() == 2) {
            return 1.0f;
        }
        return this.scaleY;
    }

    public String getShapeName() {
        return this.shapeName;
    }

    public int getLength() {
        return this.length;
    }

    public int getOffset() {
        return this.offset;
    }

    public boolean isPathDirCw() {
        return this.pathDirCw;
    }

    public int getShapeSpacing() {
        return this.shapeSpacing;
    }

    public boolean isShapeTextDirLtr() {
        return this.shapeTextDirLtr;
    }

    public int getShapeTilt() {
        return this.shapeTilt;
    }

    public boolean isEmpty() {
        // Mode 0 is empty without points, mode 1 without a shape name, and any other mode is
        // always empty.
        if (this.mode == 0) {
            return this.points == null || this.points.length <= 0;
        }
        if (this.mode == 1) {
            return this.shapeName.length() <= 0;
        }
        return true;
    }


    // The warp dialog (WarpDialogs) names the same values as a warp: enabled when there is a
    // curve or shape, the points style and inversion of the curve, the preset outline with its
    // flips and three parameters (offset, length, spacing) and its style.

    /** What toggleEnabled brings back. */
    private String disabledState = null;

    public boolean isEnabled() {
        return !isEmpty();
    }

    public void toggleEnabled() {
        // Disabling saves the current string before reset; enabling restores it or, with nothing
        // saved, starts a five-point curve.
        if (isEnabled()) {
            this.disabledState = serialize();
            reset();
        } else if (this.disabledState != null && this.disabledState.length() > 0) {
            parse(this.disabledState);
        } else {
            this.mode = 0;
            setNumberOfPoints(5);
        }
    }

    /** A curve of count points along an arc over the text. */
    public void setNumberOfPoints(int count) {
        // Counts below 2 become 2. Five points give x 0, 0.25, 0.5, 0.75, 1 and y 0, -0.354, -0.5,
        // -0.354, 0.
        PointF[] newPoints = new PointF[Math.max(count, 2)];
        for (int i = 0; i < newPoints.length; i++) {
            float x = (float) i / (newPoints.length - 1);
            newPoints[i] = new PointF(x, (float) (-0.5 * Math.sin(Math.PI * x)));
        }
        setPoints(newPoints);
    }

    public void deserialize(String styleStr) {
        parse(styleStr);
    }

    public int getPointsStyle() {
        // Points style is the mode 0 tilt.
        return this.tilt;
    }

    public void setPointsStyle(int style) {
        setTilt(style);
    }

    public boolean isInverted() {
        // Inverted means right-to-left curve text.
        return !this.textDirLtr;
    }

    public void setInverted(boolean inverted) {
        setTextDirLtr(!inverted);
    }

    public String getPresetName() {
        return this.shapeName;
    }

    public void setPresetName(String name) {
        setShapeName(name);
    }

    public boolean isFlippedHorizontally() {
        // Horizontal flip reverses the shape text direction; vertical flip selects the inverse
        // outline.
        return !this.shapeTextDirLtr;
    }

    public void setFlippedHorizontally(boolean flipped) {
        setShapeTextDirLtr(!flipped);
    }

    public boolean isFlippedVertically() {
        return !this.pathDirCw;
    }

    public void setFlippedVertically(boolean flipped) {
        setPathDirCw(!flipped);
    }

    public int getFirstParam() {
        // The first, second and third parameters are offset, length and shapeSpacing, all in
        // percent.
        return this.offset;
    }

    public void setFirstParam(int value) {
        setOffset(value);
    }

    public int getSecondParam() {
        return this.length;
    }

    public void setSecondParam(int value) {
        setLength(value);
    }

    public int getThirdParam() {
        return this.shapeSpacing;
    }

    public void setThirdParam(int value) {
        setShapeSpacing(value);
    }

    public int getShapeStyle() {
        // Shape style is the mode 1 tilt.
        return this.shapeTilt;
    }

    public void setShapeStyle(int style) {
        setShapeTilt(style);
    }
}
