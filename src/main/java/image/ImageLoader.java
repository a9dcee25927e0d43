/*
 * Public methods change the queue, the failed set and the flags under the loader's own lock, then
 * call notifyAll so the single worker thread wakes. The worker waits while the loader is paused or
 * the queue is empty, then takes the oldest request. It decodes the image outside the lock, stores
 * the bitmap in the cache or the source in the failed set, and posts the bitmap to the main
 * thread. load and setDrawable touch views, so they are called on the main thread.
 */
package image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.Size;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.file.StreamUtil;
import log.Log2;
import res.DimenIds;
import util.ResourceUtils;

/**
 * Loads thumbnails into image views off the main thread. A source is a file path or the text of
 * a file: or content: uri. Bitmaps are scaled down to about the loader's size and kept in a cache;
 * a view shows the source it was last asked for, even when an older request finishes later.
 */
public class ImageLoader {

	private Context context;
	private int width;
	private int height;
	private final LruCache<String, Bitmap> cache;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Requests in the order they came, at most one per view. */
	private final ArrayDeque<Request> queue = new ArrayDeque<>();
	/**
	 * Sources whose decode gave null; load leaves these views blank without queueing them again
	 * until clear or release empties the set.
	 */
	private final Set<String> failed = new HashSet<>();
	/**
	 * Null when no thread runs; the thread sets it back to null under the lock as it exits, so the
	 * next startWorker can make a new one.
	 */
	private Thread worker;
	private boolean paused = false;
	private boolean stopped = false;
	private boolean changed = false;

	private static class Request {
		final String source;
		final ImageView view;

		Request(String source, ImageView view) {
			this.source = source;
			this.view = view;
		}
	}

	public ImageLoader(Context context, int width, int height) {
		this.context = context;
		this.width = Math.max(width, 1);
		this.height = Math.max(height, 1);
		// An eighth of the heap, counted in kilobytes.
		int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 1024 / 8, Integer.MAX_VALUE);
		// Both the budget and sizeOf count kilobytes, so a 256 MB heap gives 32768 KB of bitmaps.
		this.cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// A 64x64 ARGB_8888 bitmap is 16384 bytes and counts as 16; the floor of 1 keeps
				// very small bitmaps from costing nothing.
				return Math.max(value.getByteCount() / 1024, 1);
			}
		};
	}

	/**
	 * Thumbnails of the size the app shows in its lists.
	 */
	public ImageLoader(Context context) {
		this(context, ResourceUtils.getDimensionPixelSize(context, DimenIds.thumbnail_width),
				ResourceUtils.getDimensionPixelSize(context, DimenIds.thumbnail_height));
	}

	public synchronized void setContext(Context context) {
		this.context = context;
		stopped = false;
	}

	/**
	 * A new size drops the cached bitmaps, which were made for the old one.
	 */
	public synchronized void setSize(int width, int height) {
		if (width != this.width || height != this.height) {
			this.width = Math.max(width, 1);
			this.height = Math.max(height, 1);
			clear();
		}
	}

	public void load(String source, ImageView view) {
		if (source == null || source.isEmpty()) {
			setDrawable(view, null);
			return;
		}
		// LruCache synchronizes itself, so this lookup needs no lock.
		Bitmap bitmap = cache.get(source);
		synchronized (this) {
			// Dropping the view's older request keeps at most one per view, and the tag marks
			// which source a late result must match to be shown.
			removeRequestOf(view);
			view.setTag(source);
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
				return;
			}
			// Clears the previous row's image while this one loads.
			view.setImageDrawable(null);
			if (failed.contains(source)) {
				return;
			}
			queue.add(new Request(source, view));
			startWorker();
			notifyAll();
		}
	}

	/**
	 * Shows a drawable in the view and forgets any load still waiting for it.
	 */
	public void setDrawable(ImageView view, Drawable drawable) {
		synchronized (this) {
			removeRequestOf(view);
			// With the tag gone, any result still in flight for this view fails the check in the
			// posted runnable.
			view.setTag(null);
		}
		view.setImageDrawable(drawable);
	}

	private void removeRequestOf(ImageView view) {
		Iterator<Request> it = queue.iterator();
		while (it.hasNext()) {
			if (it.next().view == view) {
				it.remove();
			}
		}
	}

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
		stopped = false;
		startWorker();
		notifyAll();
	}

	/**
	 * True when loads are waiting, or cached thumbnails were dropped, since the last call: the
	 * views should be bound again.
	 */
	public synchronized boolean isChanged() {
		boolean result = changed || !queue.isEmpty();
		changed = false;
		return result;
	}

	/**
	 * The views keep their tags but stay blank until load is called for them again.
	 */
	public synchronized void cancelAll() {
		queue.clear();
	}

	public synchronized void clear() {
		cache.evictAll();
		failed.clear();
		changed = true;
	}

	/**
	 * Ends the work of the loader: waiting loads are dropped and the thread ends. setContext or
	 * resume start it again.
	 */
	public synchronized void stop() {
		stopped = true;
		queue.clear();
		notifyAll();
	}

	public synchronized void release() {
		stop();
		cache.evictAll();
		failed.clear();
	}

	private void startWorker() {
		// setContext only clears the stopped flag; the next load or resume starts the thread.
		if (worker != null || stopped) {
			return;
		}
		worker = new Thread("ImageLoader") {
			@Override
			public void run() {
				work();
			}
		};
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
	}

	private void work() {
		while (true) {
			Request request;
			int w, h;
			Context ctx;
			synchronized (this) {
				// notifyAll wakes the thread for any change, so the condition is tested again
				// after each wait; an interrupt ends the thread like stop.
				while (!stopped && (paused || queue.isEmpty())) {
					try {
						wait();
					} catch (InterruptedException e) {
						stopped = true;
					}
				}
				if (stopped) {
					worker = null;
					return;
				}
				request = queue.poll();
				// A copy taken under the lock, so the decode uses one size and context while
				// setSize or setContext may run.
				w = width;
				h = height;
				ctx = context;
			}
			// An earlier request for the same source, made for another view, may have cached it
			// already.
			Bitmap bitmap = cache.get(request.source);
			if (bitmap == null) {
				bitmap = decode(ctx, request.source, w, h);
				if (bitmap != null) {
					cache.put(request.source, bitmap);
				} else {
					synchronized (this) {
						failed.add(request.source);
					}
				}
			}
			final Bitmap result = bitmap;
			final Request done = request;
			// A null result leaves the view blank, as load already set it.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The view may show another source by now.
					if (result != null && done.source.equals(done.view.getTag())) {
						done.view.setImageBitmap(result);
					}
				}
			});
		}
	}

	private static Bitmap decode(Context context, String source, int width, int height) {
		try {
			Uri uri = null;
			if (source.startsWith("content:") || source.startsWith("file:")) {
				uri = Uri.parse(source);
			}
			// ContentResolver.loadThumbnail exists from API 29.
			if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && Build.VERSION.SDK_INT >= 29) {
				try {
					return context.getContentResolver().loadThumbnail(uri, new Size(width, height), null);
				} catch (Exception e) {
					// Not every provider makes thumbnails; the image itself is decoded then.
				}
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decodeStream(context, source, uri, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			int sample = 1;
			// Picks the largest power of two that keeps both sides at least the target: 4000x3000
			// for 200x150 stops at 16, since at 32 the width would fall to 125, giving 250x187.
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
			// Fresh options, so this pass decodes pixels rather than only bounds.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			return decodeStream(context, source, uri, options);
		} catch (Exception | OutOfMemoryError e) {
			Log2.logException(e);
		}
		return null;
	}

	private static Bitmap decodeStream(Context context, String source, Uri uri, BitmapFactory.Options options)
			throws Exception {
		if (uri == null) {
			return BitmapFactory.decodeFile(source, options);
		}
		InputStream in = context.getContentResolver().openInputStream(uri);
		// A null stream returns null, which decode treats like an unreadable image.
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			StreamUtil.closeQuietly(in);
		}
	}
}
