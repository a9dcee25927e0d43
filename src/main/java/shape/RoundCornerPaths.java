/*
 * Adds a rectangle outline to a Path, rounding only the corners whose bit is set in a four-bit
 * mask, and parses comma-separated corner codes into that mask. The radius is a percentage of half
 * the shorter side. Each arc is drawn clockwise from the top edge. A single static scratch RectF
 * holds each arc's oval, so every call shares it.
 */
package shape;

import android.graphics.Path;
import android.graphics.RectF;

public abstract class RoundCornerPaths {
    /**
     * Mask bits: 1 is top-left, 2 top-right, 4 bottom-left and 8 bottom-right; 15 rounds all four
     * corners.
     */
    private static final int CORNER_TOP_LEFT = 1;
    private static final int CORNER_TOP_RIGHT = 2;
    private static final int CORNER_BOTTOM_LEFT = 4;
    private static final int CORNER_BOTTOM_RIGHT = 8;

    /**
     * Oval bounds for the current arc, rewritten before each arcTo.
     */
    private static final RectF tmpRect = new RectF();

    /**
     * 添加圆角矩形路径
     * @param path 目标路径对象
     * @param rect 矩形边界
     * @param roundPercent 圆角百分比(0-100)
     * @param cornerMask 角落掩码(CORNER_TOP_LEFT等)
     */
    public static void addRoundedRect(Path path, RectF rect, int roundPercent, int cornerMask) {
        // 计算圆角半径(基于较小边长)
        float radius = Math.min(rect.width(), rect.height()) * roundPercent / 200;
        // 半径为0时添加普通矩形
        if (radius <= 0) {
            path.moveTo(rect.left, rect.top);
            path.lineTo(rect.right, rect.top);
            path.lineTo(rect.right, rect.bottom);
            path.lineTo(rect.left, rect.bottom);
            path.close();
            return;
        }

        final float diameter = radius * 2;

        // 开始绘制路径
        // 左上角(从上边开始)
        if ((cornerMask & CORNER_TOP_LEFT) != 0) {
            path.moveTo(rect.left + radius, rect.top);
        } else {
            path.moveTo(rect.left, rect.top);
        }

        // 上边 -> 右上角
        path.lineTo(rect.right - radius, rect.top);
        // A square corner is drawn as a line to the corner and then to where the arc would have
        // ended, so the next edge's lineTo continues from the same point.
        if ((cornerMask & CORNER_TOP_RIGHT) != 0) {
            tmpRect.set(rect.right - diameter, rect.top,
                    rect.right, rect.top + diameter);
            // Angles follow Android's y-down convention; -90 is the top of the oval and the
            // 90-degree sweep ends at its right side.
            path.arcTo(tmpRect, -90, 90);
        } else {
            path.lineTo(rect.right, rect.top);
            path.lineTo(rect.right, rect.top + radius);
        }

        // 右边 -> 右下角
        path.lineTo(rect.right, rect.bottom - radius);
        if ((cornerMask & CORNER_BOTTOM_RIGHT) != 0) {
            tmpRect.set(rect.right - diameter, rect.bottom - diameter,
                    rect.right, rect.bottom);
            path.arcTo(tmpRect, 0, 90);
        } else {
            path.lineTo(rect.right, rect.bottom);
            path.lineTo(rect.right - radius, rect.bottom);
        }

        // 下边 -> 左下角
        path.lineTo(rect.left + radius, rect.bottom);
        if ((cornerMask & CORNER_BOTTOM_LEFT) != 0) {
            tmpRect.set(rect.left, rect.bottom - diameter,
                    rect.left + diameter, rect.bottom);
            path.arcTo(tmpRect, 90, 90);
        } else {
            path.lineTo(rect.left, rect.bottom);
            path.lineTo(rect.left, rect.bottom - radius);
        }

        // 左边 -> 左上角(闭合路径)
        path.lineTo(rect.left, rect.top + radius);
        // A square top-left corner needs no extra segment, because close draws straight back to
        // the starting point at (left, top).
        if ((cornerMask & CORNER_TOP_LEFT) != 0) {
            tmpRect.set(rect.left, rect.top,
                    rect.left + diameter, rect.top + diameter);
            path.arcTo(tmpRect, 180, 90);
        }

        path.close();
    }

    /**
     * 解析角落掩码
     * @param cornerMaskStr 逗号分隔的角落字符串(如 "tl,tr,bl,br")
     * @return 角落掩码(CORNER_*组合)
     */
    public static int parseCornerMask(String cornerMaskStr) {
        // Unknown tokens are ignored, and an empty string yields 0. For example, "tl, br" gives 1
        // | 8 = 9.
        String[] corners = cornerMaskStr.split(",");
        if (corners != null && corners.length > 0) {
            int roundCorners = 0;
            for (String corner : corners) {
                corner = corner.trim();
                if (corner.equals("tl")) {
                    roundCorners |= CORNER_TOP_LEFT;
                } else if (corner.equals("tr")) {
                    roundCorners |= CORNER_TOP_RIGHT;
                } else if (corner.equals("bl")) {
                    roundCorners |= CORNER_BOTTOM_LEFT;
                } else if (corner.equals("br")) {
                    roundCorners |= CORNER_BOTTOM_RIGHT;
                }
            }
            return roundCorners;
        }
        return 0;
    }
}
