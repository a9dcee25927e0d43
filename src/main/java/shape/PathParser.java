/*
 * Turns SVG path data into a Path through androidx's parser, giving null instead of throwing for
 * null input or data the parser rejects.
 */
package shape;

import android.graphics.Path;

/**
 * SVG path data to a Path, by androidx's parser; null for null or unreadable data.
 */
public final class PathParser {

    private PathParser() {
    }

    public static Path parse(String pathData) {
        if (pathData == null) {
            return null;
        }
        try {
            return androidx.core.graphics.PathParser.createPathFromPathData(pathData);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
