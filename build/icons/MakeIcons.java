/*
 * Generates the app's icon PNGs offline with Java2D from a text table. main reads each table line
 * and draws one image per colour. For each image, icon asks shape for the outline and for the
 * point to centre the word on, which shape returns through a mutable Point2D. icon then derives an
 * inner area and lets text shrink the word until every line's box fits inside it. indexed reduces
 * the result to a 16-level alpha palette before it is written. All paths are relative, so the run
 * must start in the project root.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Makes the icon drawables: for each line of icons.txt (name, colour, shape, fill or ring, word with
 * "/" between lines) a 72 px PNG in src/main/res/drawable-xxhdpi (24 dp), one solid shape with the
 * word cut out (fill), or the shape's outline with the word solid inside (ring, the off/hidden state
 * of a pair). A second colour after "/" makes the dark theme's PNG, in drawable-night-xxhdpi. The XML
 * of the same name in src/main/res/drawable is removed.
 * Run from the project folder: java build/icons/MakeIcons.java
 */
public class MakeIcons {
    /**
     * Side of every image in pixels; the shape coordinates below are fixed numbers between 1 and
     * 71, so changing S alone does not rescale the shapes.
     */
    static final int S = 72;

    public static void main(String[] args) throws Exception {
        // Font.createFont returns a 1 pt font, which is why text derives every size it tries from
        // it.
        Font font = Font.createFont(Font.TRUETYPE_FONT,
                new File("/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf"));
        File out = new File("src/main/res/drawable-xxhdpi");
        out.mkdirs();
        File night = new File("src/main/res/drawable-night-xxhdpi");
        night.mkdirs();
        for (String line : Files.readAllLines(new File("build/icons/icons.txt").toPath())) {
            // A limit of 5 keeps everything after the fourth field, spaces included, in the word;
            // blank lines and lines with fewer than five fields are skipped.
            String[] f = line.trim().split("\\s+", 5);
            if (f.length < 5) {
                continue;
            }
            String[] colors = f[1].split("/");
            for (int i = 0; i < colors.length; i++) {
                // Colours are hex AARRGGBB with alpha first; parsing as long and then casting lets
                // values from 80000000 up, which overflow Integer.parseInt, wrap to the negative
                // ARGB int, e.g. FF202020 keeps alpha 255.
                Color color = new Color((int) Long.parseLong(colors[i], 16), true);
                BufferedImage img = icon(font, color, f[2], f[3].equals("ring"), f[4]);
                ImageIO.write(indexed(img, color), "png", new File(i == 0 ? out : night, f[0] + ".png"));
            }
            new File("src/main/res/drawable", f[0] + ".xml").delete();
        }
    }

    static BufferedImage icon(Font font, Color color, String shape, boolean ring, String word) {
        BufferedImage img = new BufferedImage(S, S, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        Point2D centre = new Point2D.Double();
        // shape also fills in centre, so it has to run before text reads it.
        Shape outline = shape(shape, centre);
        Area inner = new Area(outline);
        // The stroke is centred on the outline, so subtracting it trims half its width inside the
        // edge: 4 px for fill, 8 px for ring, room for the 5 px ring band plus a 3 px gap.
        inner.subtract(new Area(new BasicStroke(ring ? 16f : 8f).createStrokedShape(outline)));
        Shape text = text(g, font, word.split("/"), centre, inner);
        g.setColor(color);
        if (ring) {
            // Intersecting the 10 px stroke with the shape keeps only its inner half, a 5 px band
            // that never crosses the outline.
            Area band = new Area(new BasicStroke(10f).createStrokedShape(outline));
            band.intersect(new Area(outline));
            g.fill(band);
            g.fill(text);
        } else {
            g.fill(outline);
            // Clear sets the text's pixels to full transparency, cutting the word out of the
            // filled shape instead of painting over it.
            g.setComposite(AlphaComposite.Clear);
            g.fill(text);
        }
        g.dispose();
        return img;
    }

    /** The one-colour image as a palette of 16 alphas of that colour, which keeps the file small. */
    static BufferedImage indexed(BufferedImage img, Color color) {
        byte[] r = new byte[16], g = new byte[16], b = new byte[16], a = new byte[16];
        for (int i = 0; i < 16; i++) {
            r[i] = (byte) color.getRed();
            g[i] = (byte) color.getGreen();
            b[i] = (byte) color.getBlue();
            a[i] = (byte) (i * 17);
        }
        BufferedImage out = new BufferedImage(S, S, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(4, 16, r, g, b, a));
        for (int y = 0; y < S; y++) {
            for (int x = 0; x < S; x++) {
                // Only the source alpha matters; (alpha + 8) / 17 rounds it to the nearest level,
                // e.g. 128 gives 136 / 17 = 8 (alpha 136) and 255 gives 15.
                out.getRaster().setSample(x, y, 0, ((img.getRGB(x, y) >>> 24) + 8) / 17);
            }
        }
        return out;
    }

    /**
     * The word's lines as one outline, centred on the centre, as large as fits (at most 26 px):
     * each line's bounds inside the shape's inner area.
     */
    static Shape text(Graphics2D g, Font font, String[] lines, Point2D centre, Area inner) {
        // Sizes go from 26 down in steps of 0.5, which is exact in binary, so size reaches 8
        // exactly and the loop ends after at most 37 tries.
        for (float size = 26; ; size -= 0.5f) {
            Font f = font.deriveFont(size);
            List<Shape> shapes = new ArrayList<>();
            double gap = size * 0.15;
            // Starting at minus one gap gives n lines n − 1 gaps: two 14 px lines at size 20 (gap
            // 3) give -3 + 17 + 17 = 31.
            double height = -gap;
            for (String l : lines) {
                // The outline sits on a baseline at y = 0, so its bounds start at a negative y; an
                // empty line, as from two slashes in a row, makes TextLayout throw
                // IllegalArgumentException.
                Shape s = new TextLayout(l, f, g.getFontRenderContext()).getOutline(null);
                shapes.add(s);
                height += s.getBounds2D().getHeight() + gap;
            }
            Path2D all = new Path2D.Double();
            boolean fits = true;
            double y = centre.getY() - height / 2;
            for (Shape s : shapes) {
                Rectangle2D b = s.getBounds2D();
                Shape placed = AffineTransform.getTranslateInstance(centre.getX() - b.getCenterX(), y - b.getY())
                        .createTransformedShape(s);
                // Only the bounding box is tested, which is stricter than the glyphs; one line
                // outside fails the whole size.
                fits &= inner.contains(placed.getBounds2D());
                all.append(placed, false);
                y += b.getHeight() + gap;
            }
            // At 8 the last attempt is returned even if it still overflows the inner area.
            if (fits || size <= 8) {
                return all;
            }
        }
    }

    /** The named shape in a 72 px square, and the centre of its word. */
    static Shape shape(String name, Point2D centre) {
        // The centre moves off 36 where a tab, an arrow head or a narrowing tip leaves less room
        // for the word.
        Path2D p = new Path2D.Double();
        switch (name) {
            case "circle":
                centre.setLocation(36, 36);
                return new Ellipse2D.Double(1, 1, 70, 70);
            case "square":
                centre.setLocation(36, 36);
                return new RoundRectangle2D.Double(1, 1, 70, 70, 18, 18);
            case "tab":
                centre.setLocation(36, 41);
                p.moveTo(1, 12); p.lineTo(4, 6); p.lineTo(30, 6); p.lineTo(34, 12);
                p.lineTo(71, 12); p.lineTo(71, 70); p.lineTo(1, 70);
                break;
            case "hexagon":
                centre.setLocation(36, 36);
                p.moveTo(1, 36); p.lineTo(13, 3); p.lineTo(59, 3); p.lineTo(71, 36);
                p.lineTo(59, 69); p.lineTo(13, 69);
                break;
            case "octagon":
                centre.setLocation(36, 36);
                p.moveTo(22, 1); p.lineTo(50, 1); p.lineTo(71, 22); p.lineTo(71, 50);
                p.lineTo(50, 71); p.lineTo(22, 71); p.lineTo(1, 50); p.lineTo(1, 22);
                break;
            case "shield":
                centre.setLocation(36, 29);
                p.moveTo(1, 1); p.lineTo(71, 1); p.lineTo(71, 40);
                p.quadTo(68, 60, 36, 71); p.quadTo(4, 60, 1, 40);
                break;
            case "left":
                centre.setLocation(42, 36);
                p.moveTo(1, 36); p.lineTo(18, 1); p.lineTo(18, 7); p.lineTo(71, 7);
                p.lineTo(71, 65); p.lineTo(18, 65); p.lineTo(18, 71);
                break;
            case "right":
                centre.setLocation(30, 36);
                p.moveTo(71, 36); p.lineTo(54, 1); p.lineTo(54, 7); p.lineTo(1, 7);
                p.lineTo(1, 65); p.lineTo(54, 65); p.lineTo(54, 71);
                break;
            case "up":
                centre.setLocation(36, 47);
                p.moveTo(36, 1); p.lineTo(71, 26); p.lineTo(62, 26); p.lineTo(62, 71);
                p.lineTo(10, 71); p.lineTo(10, 26); p.lineTo(1, 26);
                break;
            case "down":
                centre.setLocation(36, 25);
                p.moveTo(36, 71); p.lineTo(71, 46); p.lineTo(62, 46); p.lineTo(62, 1);
                p.lineTo(10, 1); p.lineTo(10, 46); p.lineTo(1, 46);
                break;
            default:
                // An unknown shape name stops the whole run with that name as the message.
                throw new IllegalArgumentException(name);
        }
        p.closePath();
        return p;
    }
}
