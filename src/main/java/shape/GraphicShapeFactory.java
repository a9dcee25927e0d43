/*
 * Supplies the editor's shapes and outlines, with one factory per activity. Shapes come from two
 * prototype lists, plugin entries and built-in entries, each wrapped in a ShapeEntry. createShape
 * and addShapes never hand out a prototype; they hand out copies that get settings and, when
 * asked, initialize(). Outlines are unit-square paths, each paired with a path that traces it the
 * other way, built from plain geometry and from vector resources. Each list is filled on its first
 * request under the object's lock and then reused, so the instance from getInstance carries the
 * cache.
 */
package shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.activity2.BaseActivity;
import log.Log2;
import util.ResourceUtils;
import app.ui.drawable.PathIconDrawable;

import java.util.ArrayList;

/**
 * Graphic shape factory
 */
public class GraphicShapeFactory {

    /**
     * Vector resources that also get an outline in getOutlines(), each named "Vector:" plus the
     * loader's name. The order here is the order those outlines are appended.
     */
    private static final int[] vectorIds = new int[]{
            res.VectorIds.shape_star4,
            res.VectorIds.shape_octagon,
            res.VectorIds.shape_trapezoid,
            res.VectorIds.shape_parallelogram,
            res.VectorIds.shape_shield,
            res.VectorIds.shape_drop,
            res.VectorIds.shape_moon,
            res.VectorIds.shape_cloud,
    };

    /**
     * Holds one prototype shape. create() hands out copies, so the prototype is never given to
     * callers.
     */
    public static class ShapeEntry {
        /**
         * The prototype itself; only its copies, its icon and its type name leave the entry.
         */
        private final ShapeObject shape;

        public ShapeEntry(ShapeObject shape) {
            this.shape = shape;
        }

        /**
         * The copy gets the settings before initialize() runs. initialize() runs only when env is
         * true.
         */
        public ShapeObject create(Context context, ShapeSettings ss, boolean env) {
            ShapeObject shape = (ShapeObject) this.shape.createCopy(context);
            shape.setSettings(ss);
            if (env)
                shape.initialize();
            return shape;
        }

        public Drawable createIcon(Context context) {
            // The icon and the name both come from the prototype, not from a copy.
            return shape.createIcon(context);
        }

        public String getName() {
            // This type name is the key that createShape matches against.
            return shape.getShapeType();
        }
    }

    public static class ShapeOutline {

        /**
         * These fields are public and mutable. findOutline hands out these same instances, so
         * changing a path changes it for every later caller.
         */
        public String name;
        public Path path, inversePath;

        public ShapeOutline(String name, Path path, Path inversePath) {
            this.name = name;
            this.path = path;
            this.inversePath = inversePath;
        }

        /**
         * Maps the unit-square outline into a square icon of sz pixels, leaving padding on every
         * side. For example, with padding 2 and sz 40 the scale is 36, so 0..1 lands on 2..38.
         */
        public Drawable toDrawable(Context context) {
            // The padding and size come from toPixels, so the icon's pixel size depends on the
            // context. Scaling comes before translating because postTranslate applies after
            // postScale.
            int padding = ResourceUtils.toPixels(context, 1);
            int sz = ResourceUtils.toPixels(context, 20);
            Matrix matrix = new Matrix();
            matrix.postScale(sz - 2 * padding, sz - 2 * padding);
            matrix.postTranslate(padding, padding);
            Path p = new Path();
            // Transforming into p leaves the shared unit-square path unchanged.
            path.transform(matrix, p);
            PathIconDrawable d = new PathIconDrawable(sz, sz);
            d.addStrokeDp(context, p);
            return d;
        }
    }

    public static int count() {
        return 6;
    }

    public static String nameOf(ShapeObject shape) {
        return shape != null ? shape.getShapeType() : null;
    }

    /**
     * Two nulls, or shapes whose type is null, never count as the same.
     */
    public static boolean isSameShape(ShapeObject shape1, ShapeObject shape2) {
        String name1 = nameOf(shape1);
        String name2 = nameOf(shape2);
        return name1 != null && name1.equals(name2);
    }

    /**
     * Only one loader exists per LCoreActivity, kept in its extras under the key. Any other
     * context gets a new, uncached loader on every call, so its shape and outline lists are
     * rebuilt each time.
     */
    public static GraphicShapeFactory getInstance(Context context) {
        // A null result means there is no activity to hold the cache.
        BaseActivity coreActivity = BaseActivity.findActivity(context);
        if (coreActivity != null) {
            final String key = "LGraphicShapeFactory";
            // Every caller uses the same key, so all lookups for one activity return the same
            // instance.
            GraphicShapeFactory instance = (GraphicShapeFactory) coreActivity.getExtra(key);
            if (instance != null)
                return instance;
            // Created once and stored, so later calls for this activity return it.
            instance = new GraphicShapeFactory();
            coreActivity.putExtra(key, instance);
            return instance;
        } else {
            // The context is logged as text, and the fresh factory is returned without being
            // cached.
            Log2.e(GraphicShapeFactory.class, "context != LCoreActivity: " + String.valueOf(context));
            return new GraphicShapeFactory();
        }
    }

    /**
     * Protected, so callers go through getInstance while subclasses can still construct one.
     */
    protected GraphicShapeFactory() {
    }

    /**
     * Raw lists of ShapeEntry, empty until the matching getter fills them. Callers cast each
     * element back to ShapeEntry.
     */
    private final ArrayList builtinShapes = new ArrayList();
    private final ArrayList pluginShapes = new ArrayList();

    /**
     * Plugin shapes are searched before built-ins, so a plugin with the same type name wins. An
     * unknown name gives a new RectangleShape when the flag is false, and null when it is true.
     * That rectangle gets neither ss nor initialize().
     */
    public ShapeObject createShape(Context context, String name, ShapeSettings ss, boolean dontIgnoreInvalidName) {
        // Getting the list fills it on first use, so createShape works on a fresh factory. A null
        // name matches nothing and falls through to the end.
        for (Object o : getPluginShapes(context)) {
            ShapeEntry entry = (ShapeEntry) o;
            if (entry.getName().equals(name)) {
                // A lookup always initializes the copy, unlike addShapes, where env decides.
                return entry.create(context, ss, true);
            }
        }

        for (Object o : getBuiltinShapes(context)) {
            ShapeEntry entry = (ShapeEntry) o;
            if (entry.getName().equals(name)) {
                return entry.create(context, ss, true);
            }
        }

        if (!dontIgnoreInvalidName)
            return new RectangleShape(context);
        else
            return null;
    }

    /**
     * Appends plugins and then built-ins to vList. Returns the index in vList of the first
     * built-in, which counts any items vList already held.
     */
    public int addShapes(Context context, ArrayList vList, ShapeSettings ss, boolean env) {
        // Every call creates new copies through ShapeEntry.create, and the prototypes stay in the
        // factory.
        for (Object o : getPluginShapes(context)) {
            ShapeEntry entry = (ShapeEntry) o;
            vList.add(entry.create(context, ss, env));
        }

        // Example: if vList already holds 2 items and there are 3 plugins, this is 5, the index of
        // the first built-in.
        int pluginShapeEndPos = vList.size();
        for (Object o : getBuiltinShapes(context)) {
            ShapeEntry entry = (ShapeEntry) o;
            vList.add(entry.create(context, ss, env));
        }

        return pluginShapeEndPos;
    }

    /**
     * Filled once under the lock and returned as the live internal list. The order here is the
     * lookup order in createShape().
     */
    public synchronized ArrayList getPluginShapes(Context context) {
        // An empty list marks the not-yet-filled state, and the lock keeps two threads from
        // filling it twice.
        if (pluginShapes.isEmpty()) {
            pluginShapes.add(new ShapeEntry(new TiltShiftCircle(context)));
            pluginShapes.add(new ShapeEntry(new TiltShiftLine(context)));
            pluginShapes.add(new ShapeEntry(new TiltShiftLineGuide(context)));
        }
        return pluginShapes;
    }

    /**
     * Filled once under the lock. The order here is the order addShapes() appends built-ins in.
     */
    public synchronized ArrayList getBuiltinShapes(Context context) {
        if (builtinShapes.isEmpty()) {
            // The prototypes are made once with the first caller's context and reused for every
            // later copy.
            builtinShapes.add(new ShapeEntry(new LineShape(context)));
            builtinShapes.add(new ShapeEntry(new ExtendedShapeModel(context)));
            builtinShapes.add(new ShapeEntry(new CircleShape(context)));
            builtinShapes.add(new ShapeEntry(new RectangleShape(context)));
            builtinShapes.add(new ShapeEntry(new SemiCircleShape(context)));
            builtinShapes.add(new ShapeEntry(new TriangleShape(context)));
            builtinShapes.add(new ShapeEntry(new RoundRectShape(context)));
            builtinShapes.add(new ShapeEntry(new PolygonShape(context)));
            builtinShapes.add(new ShapeEntry(new HexagonConcaveShape(context)));
            builtinShapes.add(new ShapeEntry(new RectFreeShape(context)));
            builtinShapes.add(new ShapeEntry(new PolygonCurve(context)));
            builtinShapes.add(new ShapeEntry(new CurveShape(context)));
            builtinShapes.add(new ShapeEntry(new ShapeText(context)));
            builtinShapes.add(new ShapeEntry(new StarShape(context)));

            builtinShapes.add(new ShapeEntry(new HeartShape(context)));

            // The VectorShape entries differ only by resource id. Those ids that also appear in
            // vectorIds gain an outline as well.
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_arrow)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_double_arrow)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_chevron)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_cross)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_diamond)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_star4)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_lightning)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_bookmark)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_octagon)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_trapezoid)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_parallelogram)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_shield)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_tag)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_banner)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_plaque)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_drop)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_moon)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_cloud)));

            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_speech_bubble)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_thought_bubble)));
            builtinShapes.add(new ShapeEntry(new VectorShape(context, res.VectorIds.shape_callout)));
        }
        return builtinShapes;
    }

    /**
     * Lowercase aliases map to outline names. A name that is still unknown falls back to the first
     * outline, which is Oval. A null name throws.
     */
    public ShapeOutline findOutline(Context context, String name) {
        // Matching is case sensitive, so only these exact lowercase forms are mapped. Outline
        // names such as "Oval" pass through unchanged.
        if (name.equals("oval")) {
            name = "Oval";
        } else if (name.equals("triangle")) {
            name = "Triangle";
        } else if (name.equals("rectangle")) {
            name = "Rect";
        } else if (name.equals("heart")) {
            name = "Heart";
        }

        // Builds the outlines on first use.
        final ArrayList outlines = getOutlines(context);
        for (Object o : outlines) {
            ShapeOutline item = (ShapeOutline) o;
            if (item.name.equals(name)) {
                return item;
            }
        }
        return (ShapeOutline) outlines.get(0);
    }

    /**
     * Every outline is in the unit square 0..1. The inverse path traces the same outline in the
     * opposite direction. The list is built once under the lock.
     */
    public synchronized ArrayList getOutlines(Context context) {
        if (outlines.isEmpty()) {
            // Oval
            Path oval = new Path();
            // The same circle is used both times; only the Path.Direction differs, CW for the
            // outline and CCW for the inverse.
            oval.addCircle(0.5f, 0.5f, 0.5f, Path.Direction.CW);
            Path inverseOval = new Path();
            inverseOval.addCircle(0.5f, 0.5f, 0.5f, Path.Direction.CCW);
            // The names added here are what findOutline matches, and the aliases there map onto
            // them.
            outlines.add(new ShapeOutline("Oval", oval, inverseOval));

            // Triangle
            Path triangle = new Path();
            // The apex is at top centre, followed by bottom right and bottom left. The inverse
            // visits bottom left before bottom right.
            triangle.moveTo(0.5f, 0);
            triangle.lineTo(1, 1);
            triangle.lineTo(0, 1);
            triangle.close();
            Path inverseTriangle = new Path();
            inverseTriangle.moveTo(0.5f, 0);
            inverseTriangle.lineTo(0, 1);
            inverseTriangle.lineTo(1, 1);
            inverseTriangle.close();
            outlines.add(new ShapeOutline("Triangle", triangle, inverseTriangle));

            // Rectangle
            Path rect = new Path();
            RectF r = new RectF(0, 0, 1, 1);
            rect.addRect(r, Path.Direction.CW);
            Path inverseRect = new Path();
            inverseRect.addRect(r, Path.Direction.CCW);
            outlines.add(new ShapeOutline("Rect", rect, inverseRect));

            // Heart
            Path heart = new Path();
            heart.moveTo(0.5f, 0.3f);
            // Two cubic curves run from the notch at (0.5, 0.3) down to the point at (0.5, 0.9),
            // right lobe first. The inverse draws the left lobe first, with its control points in
            // reverse order.
            heart.cubicTo(0.9f, 0.0f, 1.0f, 0.6f, 0.5f, 0.9f);
            heart.cubicTo(0.0f, 0.6f, 0.1f, 0.0f, 0.5f, 0.3f);
            heart.close();
            Path inverseHeart = new Path();
            inverseHeart.moveTo(0.5f, 0.3f);
            inverseHeart.cubicTo(0.1f, 0.0f, 0.0f, 0.6f, 0.5f, 0.9f);
            inverseHeart.cubicTo(1.0f, 0.6f, 0.9f, 0.0f, 0.5f, 0.3f);
            inverseHeart.close();

            // The raw heart spans about x 0.162..0.838 and y 0.218..0.9, so about 0.677 by 0.682,
            // centred near y 0.559. Shifting by -0.0591 centres it at 0.5, and scaling about (0.5,
            // 0.5) by about 1/0.677 and 1/0.682 stretches it to 0..1.
            Matrix matrix = new Matrix();
            matrix.postTranslate(0f, -0.0591f);
            matrix.postScale(1.4769f, 1.4667f, 0.5f, 0.5f);

            // Both paths take the same matrix, so they keep the same shape.
            heart.transform(matrix);
            inverseHeart.transform(matrix);

            outlines.add(new ShapeOutline("Heart", heart, inverseHeart));

            // SemiCircle
            RectF tmpR = new RectF();
            Path semicircle = new Path();
            semicircle.moveTo(0, 0);
            // Uses the right half of an oval centred on x=0. The arc runs from the top (0,0) to
            // the bottom (0,1), giving a flat edge at x=0 that bulges out to x=1.
            tmpR.set(-1, 0, 1, 1);
            semicircle.arcTo(tmpR, -90, 180);
            semicircle.close();
            Path inverseSemicircle = new Path();
            // The straight edge is drawn first so the arc can run back from bottom to top in
            // reverse.
            inverseSemicircle.moveTo(0, 0);
            inverseSemicircle.lineTo(0, 1);
            tmpR.set(-1, 0, 1, 1);
            inverseSemicircle.arcTo(tmpR, 90, -180);
            inverseSemicircle.close();
            outlines.add(new ShapeOutline("SemiCircle", semicircle, inverseSemicircle));

            // Polygon
            Path polygon5 = new Path();
            Path polygonInverse5 = new Path();
            // buildPolygon fills the two empty paths passed in and fits both to the unit square.
            buildPolygon(5, polygon5, polygonInverse5);
            // The side count follows the '@', so "Polygon@6" is the hexagon.
            outlines.add(new ShapeOutline("Polygon@5", polygon5, polygonInverse5));

            Path polygon6 = new Path();
            Path polygonInverse6 = new Path();
            buildPolygon(6, polygon6, polygonInverse6);
            outlines.add(new ShapeOutline("Polygon@6", polygon6, polygonInverse6));

            // Vector
            VectorPathLoader vecLoader = new VectorPathLoader();
            // One loader is reused. Each addToPath follows its own load, so the plain path (false)
            // and the inverse path (true) each take the data of the load just made.
            for (int drawableId : vectorIds) {
                vecLoader.load(context, drawableId, false);
                Path path = new Path();
                vecLoader.addToPath(path, 0, 0, 1, 1);

                vecLoader.load(context, drawableId, true);
                Path inversePath = new Path();
                vecLoader.addToPath(inversePath, 0, 0, 1, 1);

                // getName is read after the second load, so it names that resource.
                outlines.add(new ShapeOutline("Vector:" + vecLoader.getName(), path, inversePath));
            }
        }
        return outlines;
    }

    /**
     * Declared after getOutlines, but as an instance field initializer it is set before the
     * constructor body runs, so it is never null when used.
     */
    private final ArrayList outlines = new ArrayList();

    /**
     * Places the vertices of a regular polygon on a circle of radius 0.5 around (0.5, 0.5). The
     * forward outline goes into path and the reversed one into inversePath, and both are then
     * fitted to the unit square.
     */
    private void buildPolygon(int sides, Path path, Path inversePath) {
        // Odd polygons start at -PI/2 so one vertex points straight up, since y grows downward.
        // Even polygons start at 0.
        float startRadian = sides % 2 == 0 ? 0.0f : (float) (Math.PI / 2.0 * -1.0);
        final float radius = 0.5f;
        float left = 0, right = 0;
        float top = 0, bottom = 0;
        for (int i = 0; i < sides; i++) {
            // The vertices are spaced by a full turn divided by sides, which is 72 degrees for a
            // pentagon.
            final double radian = startRadian + (i * Math.PI * 2) / sides;
            float x = radius + (float) (radius * Math.cos(radian));
            float y = radius + (float) (radius * Math.sin(radian));

            // The inverse walks the same vertices in the opposite angular direction. The vertex
            // set is the same, so the bounds taken from the forward path fit both paths.
            final double radianInverse = startRadian - (i * Math.PI * 2) / sides;
            float xInverse = radius + (float) (radius * Math.cos(radianInverse));
            float yInverse = radius + (float) (radius * Math.sin(radianInverse));

            // The first vertex starts both subpaths and seeds the bounds.
            if (i == 0) {
                path.moveTo(x, y);
                inversePath.moveTo(xInverse, yInverse);

                left = right = x;
                top = bottom = y;
            } else {
                path.lineTo(x, y);
                inversePath.lineTo(xInverse, yInverse);

                // An else-if is enough because left <= right always holds, so x cannot be both
                // below left and above right.
                if (x < left) {
                    left = x;
                } else if (x > right) {
                    right = x;
                }
                if (y < top)
                    top = y;
                else if (y > bottom)
                    bottom = y;

            }
        }
        path.close();
        inversePath.close();

        Matrix matrix = new Matrix();

        // Center the polygon's bounds and stretch them to the unit square
        matrix.postTranslate(0.5f - (left + right) / 2, 0.5f - (top + bottom) / 2);

        // Example: a hexagon spans x 0..1 but y only about 0.067..0.933, a height of 0.866, so y
        // scales by about 1.155. Fewer than 3 sides would give a zero extent here.
        matrix.postScale(1 / (right - left), 1 / (bottom - top), 0.5f, 0.5f);
        // Both paths take the same matrix, since they share their vertices.
        path.transform(matrix);
        inversePath.transform(matrix);
    }
}
