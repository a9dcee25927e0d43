/*
 * Shares decoded bitmaps through one process-wide instance, keyed by URI, pixel limit and optional
 * filter settings, and counts the holders of each cached bitmap. loadBitmap decodes and caches a
 * source image, loadFilteredBitmap derives a filtered copy from that cached source, and
 * getCachedBitmap only looks up. Each successful acquire adds one holder, and releaseBitmap with
 * the same key arguments removes one and recycles the bitmap at zero. Every method that reads or
 * writes the map is synchronized on the instance.
 */
package shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import log.Log2;

public class BitmapCache {
    private static BitmapCache instance = null;
    /**
     * Maps key strings from buildKey to CacheEntry.
     */
    private final HashMap cache = new HashMap();

    private static class CacheEntry {
        public Bitmap bitmap;
        /**
         * The caller that creates an entry holds its first reference.
         */
        public int refCount = 1;

        public CacheEntry(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    protected BitmapCache() {
    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    private String buildKey(String uriString, long maxPixels, ColorFilterParams colorFilterParams, BitmapFilterData bitmapFilterData) {
        // Example: uri "a" with maxPixels 0 gives "a|0". An identity color filter with no valid
        // filter data yields that same key, so both share one entry.
        String key = uriString + "|" + maxPixels;
        if (colorFilterParams == null) {
            return key;
        }
        boolean noFilterData = bitmapFilterData == null || !bitmapFilterData.isValid();
        if (colorFilterParams.isIdentity() && noFilterData) {
            return key;
        }
        // Filter data is appended only when valid, so invalid data and no data give the same key.
        if (noFilterData) {
            return key + "|" + colorFilterParams.toKeyString();
        }
        return key + "|" + colorFilterParams.toKeyString() + "|" + bitmapFilterData.serialize();
    }

    private synchronized void syncLock() {
    }

    public synchronized Bitmap loadBitmap(final Context context, Uri uri, final long maxPixels) {
        if (uri == null) {
            syncLock();
            return null;
        }
        // The key uses the requested maxPixels, not the resolved limit, so 0 and an explicit value
        // equal to the default are separate entries.
        String strBuildKey = buildKey(uri.toString(), maxPixels, null, null);
        CacheEntry cacheEntry = (CacheEntry) this.cache.get(strBuildKey);
        if (cacheEntry != null) {
            // A hit hands out the shared bitmap and counts one more holder.
            cacheEntry.refCount++;
            syncLock();
            return cacheEntry.bitmap;
        }
        long defaultMaxPixels = GraphicSettings.getMaxPixels();
        // Zero or negative maxPixels falls back to the GraphicSettings default.
        final long limit = maxPixels <= 0L ? defaultMaxPixels : maxPixels;
        Bitmap bitmap;
        try {
            // Decodes as ARGB_8888, accepting every format, with a sample size that
            // BitmapUtils.calculateSampleSize chooses from the source size and the limit.
            bitmap = BitmapUtils.decodeUri(context, uri, Bitmap.Config.ARGB_8888, true, new BitmapUtils.DecodeCallback() {
            @Override
            public boolean accept(LBitmapCodec.ImageFormat imageFormat, int width, int height) {
                return true;
            }

            @Override
            public int getSampleSize(int width, int height) {
                return BitmapUtils.calculateSampleSize(width, height, limit);
            }
        });
        } catch (LException e) {
            // A decode failure is logged and gives null; nothing is cached, so the next call tries
            // the decode again.
            Log2.logException(e);
            bitmap = null;
        }
        if (bitmap != null) {
            CacheEntry cacheEntry2 = new CacheEntry(bitmap);
            this.cache.put(strBuildKey, cacheEntry2);
        }
        if (bitmap != null) {
            Log2.log(this, "allocBitmap: width=" + bitmap.getWidth() + ",height=" + bitmap.getHeight() + ",uri=" + uri);
        } else {
            Log2.log(this, "allocBitmap: bitmap=null,uri=" + uri);
        }
        syncLock();
        return bitmap;
    }

    public synchronized Bitmap loadFilteredBitmap(Uri uri, long maxPixels, ColorFilterParams colorFilterParams, BitmapFilterData bitmapFilterData, ImageFilter imageFilter) throws LException {
        if (uri == null) {
            syncLock();
            return null;
        }
        // An identity filter with no valid data is the plain source, so this only looks it up and
        // never decodes; it returns null if loadBitmap has not cached the source.
        if (colorFilterParams.isIdentity() && (bitmapFilterData == null || !bitmapFilterData.isValid())) {
            return getCachedBitmap(uri, maxPixels, null, null);
        }
        String string = uri.toString();
        String strBuildKey = buildKey(string, maxPixels, null, null);
        String strBuildKey2 = buildKey(string, maxPixels, colorFilterParams, bitmapFilterData);
        CacheEntry cacheEntry = (CacheEntry) this.cache.get(strBuildKey2);
        if (cacheEntry != null) {
            cacheEntry.refCount++;
            syncLock();
            return cacheEntry.bitmap;
        }
        // A filtered copy can only be built from a source that loadBitmap already cached under the
        // same uri and maxPixels; otherwise the result is null. The source's holder count is left
        // unchanged.
        CacheEntry cacheEntry2 = (CacheEntry) this.cache.get(strBuildKey);
        if (cacheEntry2 == null) {
            return null;
        }
        Bitmap bitmapProcess = imageFilter.process(cacheEntry2.bitmap, colorFilterParams, bitmapFilterData);
        if (bitmapProcess != null) {
            CacheEntry cacheEntry3 = new CacheEntry(bitmapProcess);
            // The filtered copy is its own entry, starting at one holder, and is released with the
            // same filter arguments.
            this.cache.put(strBuildKey2, cacheEntry3);
        }
        if (bitmapProcess != null) {
            Log2.log(this, "allocFilterBitmap: width=" + bitmapProcess.getWidth() + ",height=" + bitmapProcess.getHeight() + ",uri=" + uri);
            syncLock();
        }
        return bitmapProcess;
    }

    /**
     * Lookup only: never decodes or filters, and adds a holder on a hit.
     */
    public synchronized Bitmap getCachedBitmap(Uri uri, long maxPixels, ColorFilterParams colorFilterParams, BitmapFilterData bitmapFilterData) {
        if (uri == null) {
            syncLock();
            return null;
        }
        CacheEntry cacheEntry = (CacheEntry) this.cache.get(buildKey(uri.toString(), maxPixels, colorFilterParams, bitmapFilterData));
        if (cacheEntry == null) {
            syncLock();
            return null;
        }
        cacheEntry.refCount++;
        syncLock();
        return cacheEntry.bitmap;
    }

    public synchronized Bitmap releaseBitmap(Uri uri, long maxPixels, ColorFilterParams colorFilterParams, BitmapFilterData bitmapFilterData, Bitmap bitmap) {
        if (uri == null) {
            syncLock();
            return BitmapUtils.recycle(bitmap);
        }
        String strBuildKey = buildKey(uri.toString(), maxPixels, colorFilterParams, bitmapFilterData);
        CacheEntry cacheEntry = (CacheEntry) this.cache.get(strBuildKey);
        if (cacheEntry == null) {
            syncLock();
            return BitmapUtils.recycle(bitmap);
        }
        // Only the exact cached instance lowers the count; at zero it is recycled, its entry is
        // removed, and null is returned.
        if (cacheEntry.bitmap == bitmap) {
            int i = cacheEntry.refCount - 1;
            cacheEntry.refCount = i;
            if (i <= 0) {
                cacheEntry.bitmap = BitmapUtils.recycle(cacheEntry.bitmap);
                this.cache.remove(strBuildKey);
            }
            syncLock();
            return null;
        }
        // A bitmap that is not the cached instance for this key is recycled directly, as is one
        // with no entry or no uri.
        syncLock();
        return BitmapUtils.recycle(bitmap);
    }

    public synchronized void clearCache() {
        // Recycles every entry regardless of its count and empties the map, so a later
        // releaseBitmap finds no entry and recycles the bitmap it is given.
        for (Map.Entry entry : (Set<Map.Entry>) this.cache.entrySet()) {
            CacheEntry cacheEntry = (CacheEntry) entry.getValue();
            cacheEntry.bitmap = BitmapUtils.recycle(cacheEntry.bitmap);
        }
        this.cache.clear();
    }
}
