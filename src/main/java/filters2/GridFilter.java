/*
 * Cuts the input image into a grid of rounded cells separated by bars of a solid colour. The
 * output is first filled with the colour. Then one path holding every cell is filled with a shader
 * that samples the input at the same coordinates, so the image shows through only inside the
 * cells.
 */
package filters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import filter.BaseFilter;
import filter.ColorParameter;
import filter.IntParameter;
import lib.image.bitmap.BitmapUtils;

class GridFilter extends BaseFilter {
    private final Paint paint;
    private final Path path;
    private final RectF cellBounds;

    public GridFilter(Context context, String name, String title) {
        super(context, name, title);

        IntParameter.PlainFormatter formatter = new IntParameter.PlainFormatter();
        IntParameter rowsParameter = new IntParameter("Rows", util.ResourceUtils.getString(context, 163), 1, 20, 3);
        rowsParameter.setFormatter(formatter);
        addParameter(rowsParameter);
        IntParameter columnsParameter = new IntParameter("Columns", util.ResourceUtils.getString(context, 164), 1, 20, 2);
        columnsParameter.setFormatter(formatter);
        addParameter(columnsParameter);
        IntParameter thicknessParameter = new IntParameter("Thickness", util.ResourceUtils.getString(context, 157), 1, 100, 30);
        thicknessParameter.setScale(100);
        addParameter(thicknessParameter);
        IntParameter roundParameter = new IntParameter("Round", util.ResourceUtils.getString(context, 162), 0, 100, 15);
        roundParameter.setScale(100);
        addParameter(roundParameter);
        addParameter(new ColorParameter("Color", util.ResourceUtils.getString(context, 141), Color.WHITE, 11));

        paint = createPaint();
        paint.setStyle(Paint.Style.FILL);

        path = new Path();
        cellBounds = new RectF();
    }

    @Override
    public int getFlags() {
        return 6145;
    }

    @Override
    public Rect apply(Bitmap inputImage, Bitmap outputImage, boolean isConfigMode) {
        int rows = ((IntParameter)getParameter(0)).getValue();
        int columns = ((IntParameter)getParameter(1)).getValue();
        int thickness = ((IntParameter)getParameter(2)).getValue();
        int round = ((IntParameter)getParameter(3)).getValue();
        int color = ((ColorParameter)getParameter(4)).getColor();
        int width = inputImage.getWidth();
        int height = inputImage.getHeight();
        // The bar thickness scales with the shorter side and shrinks as the grid gets denser. For
        // a 600x900 input with thickness 30 and 3 rows by 2 columns: 600*30/200/3 = 30.
        float thick = Math.min(width, height) * (float)thickness / 200 / Math.max(rows, columns);
        Canvas cv = new Canvas(outputImage);
        // Mode SRC overwrites the whole output, including alpha, so no earlier content survives in
        // the bars.
        cv.drawColor(color, PorterDuff.Mode.SRC);

        path.reset();
        // Each cell gets an equal share of what remains after columns+1 and rows+1 bars.
        // Continuing the example, cells are (600-90)/2 = 255 wide and (900-120)/3 = 260 high, and
        // the corner radius is 255*15/200 = 19.125.
        float cellWidth = (width - thick * (columns + 1)) / columns;
        float cellHeight = (height - thick * (rows + 1)) / rows;
        float cellRound = Math.min(cellWidth, cellHeight) * (float)round / 200;
        float top = thick;
        // Every cell starts one bar in from the previous one. In the example, the columns start at
        // x = 30 and 315, and the second ends at 570, leaving a final 30-pixel bar up to 600.
        for (int row = 0; row < rows; row++) {
            float left = thick;
            for (int column = 0; column < columns; column++) {
                cellBounds.set(left, top, left + cellWidth, top + cellHeight);
                path.addRoundRect(cellBounds, cellRound, cellRound, Path.Direction.CW);
                left += cellWidth + thick;
            }
            top += cellHeight + thick;
        }
        // The shader is untransformed, so each cell shows the input pixels at the same position.
        // CLAMP only matters where the output is larger than the input.
        paint.setShader(new BitmapShader(inputImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        cv.drawPath(path, paint);
        paint.setShader(null);
        BitmapUtils.releaseCanvas(cv);
        // Returns null rather than a content rectangle.
        return null;
    }
}
