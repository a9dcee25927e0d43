/*
 * Loads a PDF from a content Uri and turns one page at a time into a bitmap held by a
 * BitmapHolder, reporting results through RenderListener. open() picks a display name, closes any
 * previous engine and starts a background job. That job checks for the "%PDF-" header, opens a
 * PdfRenderEngine either directly or from a temporary cached copy, and renders page 0.
 * renderPage() later renders other pages the same way. Both jobs run through BusyDialogController
 * and report from its dismiss callback, and the rendering flag lets only one job run at a time.
 * The lock guards the engine reference and the holder's bitmap against a concurrent close.
 */
package lib.image.bitmap;

import services.Analytics;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.errno.Errno;
import stream.StreamOpener;
import lib.exception.LErrnoException;
import lib.exception.LException;
import lib.exception.LFileFormatException;
import lib.widget.BusyDialogController;
import app.media.StorageUtils;
import app.file.FileUtil;
import app.file.StreamUtil;

/**
 * PDFファイルを画像に変換するクラス.
 */
public class PdfDocumentRenderer implements AutoCloseable {
	/** Base resolution of a PDF page, in dot per inch */
	private static final int DPI = 72;

	private final Context context;

	/**
	 * Pixel budget for one rendered page; a value of zero or less turns the limit off in
	 * computeRenderSize.
	 */
	private final long maxPixels;

	private final RenderListener listener;

	/** Number of errors after which the process has to be restarted */
	static int restartCount;

	/** open/close時に同期を取るためのロック */
	private final Object lock = new Object();

	/**
	 * The active engine, read and swapped only under lock, so a render in progress can tell
	 * whether it was replaced or closed meanwhile.
	 */
	private PdfRenderEngine engine;

	/**
	 * Descriptor handed to the engine; _closeRenderer closes it after the engine that reads it.
	 */
	private ParcelFileDescriptor fileDescriptor;

	/**
	 * Password for the pending open; the open job's dismiss callback clears it.
	 */
	private String password;

	/**
	 * PDFドキュメント名
	 */
	private String documentName;

	/**
	 * Requested output resolution, kept at or above DPI by setDpi; computeRenderSize may lower the
	 * effective value per page.
	 */
	private int dpi;

	private Uri uri;

	/** ドキュメントのページ数 */
	private int pageCount;

	/**
	 * Index of the page last passed to renderPageInto; it is set before rendering, so it also
	 * changes when rendering fails.
	 */
	private int pageIndex;

	/**
	 * True while an open or render job is in flight; renderPage refuses to start while it is set.
	 */
	private final AtomicBoolean rendering = new AtomicBoolean(false);

	/**
	 * Both callbacks run from BusyDialogController's dismiss callback after a background job ends.
	 */
	public interface RenderListener {
		void onPageRendered(PageInfo pageInfo, LException err);

		/**
		 * Also called after a successful open, with a null error.
		 */
		void onOpenFailed(Uri uri, Throwable err);
	}

	/**
	 * Result of one page render; renderPageInto fills in the width, height and effective dpi.
	 */
	public static class PageInfo {
		/** ページ番号. [0,...] */
		public int pageIndex;
		/** PDFのページ自体の幅, width of PDF independent of dpi */
		public int pageWidth;
		/** PDFのページ自体の高さ, height of PDF independent of dpi */
		public int pageHeight;
		/** PDFの画像取り出し解像度, in dot per inch */
		public int renderDpi;

		/**
		 * Resets the size fields so a reused PageInfo never carries the previous page's values.
		 */
		public void setPageIndex(int pageIndex) {
			this.pageIndex = pageIndex;
			this.pageWidth = 0;
			this.pageHeight = 0;
			this.renderDpi = 0;
		}
	}

	public PdfDocumentRenderer(Context context, long maxPixels, RenderListener listener) {
		this.dpi = DPI;
		this.context = context;
		this.maxPixels = maxPixels;
		this.listener = listener;
	}

	@Override
	public void close() {
		_closeRenderer();
	}

	public void setDpi(int value) {
		// Clamps to at least 72 so a page is never rendered below its point size; for example,
		// setDpi(50) stores 72.
		dpi = Math.max(value, DPI);
	}

	public boolean isReady() {
		synchronized (lock) {
			// Ready only when an engine exists and the document has at least one page.
			return (engine != null) && (pageCount > 0);
		}
	}

	public Uri getUri() {
		return uri;
	}

	public String getDocumentName() {
		return documentName;
	}

	public int getPageCount() {
		return pageCount;
	}

	/** page index. Zero based */
	public int getPageIndex() {
		return pageIndex;
	}

	public boolean isValidPage(int pageIndex) {
		return (pageIndex >= 0) && (pageIndex < pageCount);
	}

	/** PDFの対象ページのサイズから画像を生成するのに必要なサイズを計算する. return false for invalid formatted pdf */
	public boolean computeRenderSize(int pdfWidth, int pdfHeight, int dpi, int[] sizeDpi) {
		// dpi に対する比率
		final float MAGNIFICATION = dpi / (float)DPI;
		// Scales PDF points by dpi/72; for example, a 612x792 page at 144 dpi becomes 1224x1584,
		// which is 1,938,816 pixels.
		int w = Math.round(pdfWidth * MAGNIFICATION);
		int h = Math.round(pdfHeight * MAGNIFICATION);
		int w2 = w;
		int h2 = h;
		long pixels = (long)w * h;
		// Over budget, both sides shrink by the square root of the pixel ratio, which keeps the
		// aspect ratio; with maxPixels 1,000,000 the factor is about 0.718, giving 879x1137 at 103
		// dpi.
		if((maxPixels > 0) && (pixels > maxPixels)) {
			double ru = Math.sqrt((double)maxPixels / pixels);
			w2 = (int)(w2 * ru);
			h2 = (int)(h2 * ru);
			dpi = (int)(Math.round(dpi * ru));
		}
		// Truncation can reach zero for tiny pages, so at least one pixel is kept on each side.
		w2 = Math.max(w2, 1);
		h2 = Math.max(h2, 1);
		sizeDpi[0] = w2;
		sizeDpi[1] = h2;
		sizeDpi[2] = dpi;

		// The sizes are written even when false is returned; false only flags non-positive page
		// dimensions.
		return ((int)pdfWidth > 0) && ((int)pdfHeight > 0);
	}

	public void open(Uri uri, BitmapHolder holder, String password) {
		log.Log2.debug(context, "open: " + uri);
		this.uri = uri;
		this.password = password;
		documentName = null;
		try {
			String name = StorageUtils.getDisplayName(context, uri);
			documentName = StorageUtils.removeExtension(name);
		} catch(Exception e) {
			log.Log2.error(e);
		}
		// A failed or empty display-name lookup falls back to "pdf-" plus the current date in
		// yyyyMMdd form.
		if((documentName == null) || documentName.isEmpty()) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
			String nowText = sdf.format(new Date());
			documentName = "pdf-" + nowText;
		}
		// Releases the previous engine and descriptor before the new job replaces them.
		_closeRenderer();
		_asyncOpen(uri, holder);
	}

	/**
	 * Returns without calling the listener when there is no engine, the index is outside the page
	 * range, or another job is running.
	 */
	public void renderPage(int pageIndex, BitmapHolder holder, Runnable beforeDialog) {
		synchronized (lock) {
			if(engine == null) {
				log.Log2.debug(context, "renderPage: pageIndex=" + pageIndex + ": mEngine == null");
				return;
			}
		}
		if((pageIndex < 0) || (pageIndex >= pageCount)) {
			log.Log2.debug(context, "renderPage: pageIndex=" + pageIndex + ": invalid pageIndex");
			return;
		}
		// The atomic test-and-set lets only one caller start; overlapping requests are dropped,
		// not queued.
		if(! rendering.compareAndSet(false, true)) {
			// already rendering
			log.Log2.debug(context, "renderPage: pageIndex=" + pageIndex + ": the previous rendering is still in progress...");
			return;
		}
		log.Log2.debug(context, "renderPage: pageIndex=" + pageIndex);
		// beforeDialog runs on the caller's thread before the busy dialog is created.
		if(beforeDialog != null) {
			beforeDialog.run();
		}
		PageInfo pageInfo = new PageInfo();
		pageInfo.setPageIndex(pageIndex);
		BusyDialogController bc = new BusyDialogController(context);
		// A one-element array lets the background runnable hand its error to the dismiss callback.
		LException[] err = {null};
		bc.setDismissCallback(new BusyDialogController.DismissCallback() {
			@Override
			public void onDismissed(BusyDialogController bc) {
				// The flag is cleared before the listener runs, so the listener may start the next
				// render from its callback.
				rendering.set(false);
				if(listener != null) {
					listener.onPageRendered(pageInfo, err[0]);
				}
			}
		});
		bc.runInBackground(new Runnable() {
			@Override
			public void run() {
				err[0] = renderPageInto(pageInfo, holder);
			}
		});
	}

	private void _closeRenderer() {
		// The engine is detached under lock and closed outside it, so a render comparing e with
		// engine sees the change without waiting for close.
		PdfRenderEngine e;
		synchronized (lock) {
			e = engine;
			engine = null;
		}
		if(e != null) {
			e.close();
		}
		// fileDescriptor is not guarded by the lock; it is closed only after the engine that reads
		// it.
		ParcelFileDescriptor pfd = fileDescriptor;
		if(pfd != null) {
			StreamUtil.closeQuietly(pfd);
			fileDescriptor = null;
		}
	}

	/** Opens the PDF asynchronously and renders the first page; the listener is notified when done. */
	private void _asyncOpen(Uri uri, BitmapHolder holder) {
		// Ends the process here when an earlier open counted a fatal error; see countFatalError.
		_exitIfRestartNeeded();
		pageIndex = 0;
		pageCount = 0;
		// Set before the job starts, so renderPage calls made while the document is opening are
		// rejected.
		rendering.set(true);
		PageInfo pageInfo = new PageInfo();
		pageInfo.setPageIndex(pageIndex);
		BusyDialogController bc = new BusyDialogController(context);
		Throwable[] err1 = {null};
		LException[] err2 = {null};
		bc.setDismissCallback(new BusyDialogController.DismissCallback() {
			@Override
			public void onDismissed(BusyDialogController bc) {
				rendering.set(false);
				password = null;
				if(listener != null) {
					// onOpenFailed is invoked on success too, with a null error; onPageRendered
					// follows only when the open succeeded.
					listener.onOpenFailed(uri, err1[0]);
					if(err1[0] == null) {
						listener.onPageRendered(pageInfo, err2[0]);
					}
				}
			}
		});
		bc.runInBackground(new Runnable() {
			@Override
			public void run() {
				// open PDF in async
				err1[0] = _openPdf(uri);
				if(err1[0] == null) {
					// A document with zero pages opens without rendering; the listener then gets a
					// PageInfo with zero sizes and no error.
					if(pageIndex < pageCount) {
						err2[0] = renderPageInto(pageInfo, holder);
					}
				}
			}
		});
	}

	// ================================================================================
	// Private management
	// ================================================================================

	private void _exitIfRestartNeeded() {
		// The counter is static, so an error counted by any instance ends the process on the next
		// open by any instance; the counter is reset first.
		if(restartCount >= 1) {
			restartCount = 0;
			System.exit(0);
		}
	}

	/** Counts errors after which the process has to be restarted */
	private void countFatalError(Throwable err) {
		// Only two cases count: an IOException whose message contains the quoted text on SDK below
		// 29, and any SecurityException on SDK 27 or lower; null counts as nothing.
		if(err instanceof IOException) {
			if(Build.VERSION.SDK_INT < 29) {
				String errMsg = err.getMessage();
				if(errMsg != null) {
					if(errMsg.contains("file not in PDF format or corrupted")) {
						restartCount++;
					}
				}
			}
		} else if(err instanceof SecurityException) {
			if(Build.VERSION.SDK_INT <= 27) {
				restartCount++;
			}
		}
	}

	private void restartIfNeeded() {
		// Only logs an analytics event; the exit itself happens at the next _asyncOpen.
		if(restartCount >= 1) {
			Analytics.logEvent(context, "tool-pdf-capture-restart");
		}
	}

	/**
	 * Runs on the background thread and returns null on success; every Throwable is caught and
	 * returned wrapped as an LException.
	 */
	public LException renderPageInto(PageInfo pageInfo, BitmapHolder holder) {
		pageIndex = pageInfo.pageIndex;
		Bitmap bitmap = null;
		PdfRenderEngine e;
		synchronized (lock) {
			e = engine;
			// may be (engine == null), then engine.openPage throws exception
			bitmap = holder.getBitmap();
		}
		try {
			e.openPage(pageInfo.pageIndex);

			pageInfo.pageWidth = e.getPageWidth();
			pageInfo.pageHeight = e.getPageHeight();

			// Create buffer bitmap
			int[] wdh = {0, 0, 0};
			computeRenderSize(pageInfo.pageWidth, pageInfo.pageHeight, dpi, wdh);
			int w2 = wdh[0];
			int h2 = wdh[1];
			pageInfo.renderDpi = wdh[2];
			// The holder's bitmap is reused only when it has exactly the target size; otherwise it
			// is recycled and replaced with an ARGB_8888 bitmap.
			if((bitmap == null) || bitmap.isRecycled() ||
				(bitmap.getWidth() != w2) || (bitmap.getHeight() != h2)) {
				log.Log2.debug(context, "re-create bitmap: " + w2 + "x" + h2);
				bitmap = BitmapUtils.recycle(bitmap);
				bitmap = BitmapUtils.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
			}
			Canvas canvas = new Canvas(bitmap);
			// SRC mode overwrites every pixel with opaque white, which clears the previous page
			// and gives transparent PDF areas a white background.
			canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC);
			BitmapUtils.releaseCanvas(canvas);
			e.renderPage(bitmap);
			synchronized (lock) {
				// If _closeRenderer ran meanwhile, the bitmap is not given to the holder. The
				// throw lands in the catch below, which recycles it unless the holder still holds
				// it, and returns the error.
				if(e != engine) {
					throw new RuntimeException("_closeRenderer() is called while rendering");
				}
				holder.setBitmap(bitmap);
			}
		} catch(Throwable err) {
			synchronized (lock) {
				// Compared with the holder under lock so that a bitmap the holder still owns is
				// never recycled here.
				if(bitmap != holder.getBitmap()) {
					bitmap = BitmapUtils.recycle(bitmap);
				}
			}
			log.Log2.error(err);
			return LException.wrap(err);
		} finally {
			// closePage runs on success and on failure, so no render leaves a page open.
			if(e != null) {
				e.closePage();
			}
		}
		return null;
	}

	private Throwable _openPdf(Uri uri) {
		// The header check runs first; when it fails, no open is attempted and no restart error is
		// counted.
		Throwable err = checkPdfFormat(uri);
		if(err != null) {
			// not found PDF format or open error
			return err;
		}
		Throwable openErr = openFromUri(uri);
		countFatalError(openErr);
		err = openErr;
		// Only IOException and IllegalArgumentException trigger the retry from a temporary copy;
		// other errors, such as a credentials error, are returned as they are.
		if((openErr != null) &&
			((openErr instanceof IOException) || (openErr instanceof IllegalArgumentException))) {
			// Releases whatever the failed direct attempt left open before the retry assigns a new
			// descriptor and engine.
			_closeRenderer();
			err = openFromTempCopy(uri);
			countFatalError(err);
			if(err == null ) {
				Analytics.logEvent(context, "tool-pdf-capture-tmp");
			}
		}
		restartIfNeeded();
		if(err != null) {
			// cannot open file, error occurred; report the error of the direct open
			_closeRenderer();
			// for FileNotFound, add detail message
			if(openErr instanceof FileNotFoundException) {
				return LException.fromFileNotFound((FileNotFoundException)openErr, uri.toString());
			}
			// When both attempts fail, the direct open's error is returned, not the retry's.
			return openErr;
		}
		return null;
	}

	/** return error on error */
	private Throwable openFromUri(Uri uri) {
		// The descriptor is stored before the engine is created, so if creation throws it stays in
		// place for _openPdf to close.
		try {
			fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
			if(fileDescriptor == null) {
				throw new IOException("openFileDescriptor() failed");
			}
			PdfRenderEngine e = PdfRenderEngine.create(fileDescriptor, password);
			synchronized (lock) {
				engine = e;
			}
			// pageCount is read after the engine is published; renderPage checks indexes against
			// it.
			pageCount = e.getPageCount();
		} catch(Throwable err) {
			log.Log2.error(err);
			return err;
		}
		return null;
	}

	/** return error on error */
	private Throwable openFromTempCopy(Uri uri) {
		// Copy the PDF to a temporary file and open the temporary file instead.
		log.Log2.debug(context, "create temporary file...");
		InputStream objInputStream = null;
		String tmpFilePath = null;
		try {
			objInputStream = StreamOpener.openInputStream(context, uri);
			if(objInputStream == null) {
				throw new IOException("openInputStream() failed");
			}
			// The cache file name is fixed, so each temporary copy overwrites the previous one.
			tmpFilePath = StorageUtils.getCachePath(
				context, null, "pdf-renderer-cache.pdf", true);
			File outputFile = new File(tmpFilePath);
			copyStreamToFile(objInputStream, outputFile);
			fileDescriptor = ParcelFileDescriptor.open(outputFile, ParcelFileDescriptor.MODE_READ_ONLY);
			if(fileDescriptor == null) {
				throw new IOException("ParcelFileDescriptor.open() failed");
			}
			PdfRenderEngine e = PdfRenderEngine.create(fileDescriptor, password);
			synchronized (lock) {
				engine = e;
			}
			pageCount = e.getPageCount();
		} catch(Throwable err) {
			log.Log2.error(err);
			return err;
		} finally {
			if(tmpFilePath != null) {
				// The copy is deleted in finally even on success; by then the engine has already
				// been given a descriptor opened on it.
				FileUtil.deleteQuietly(tmpFilePath);
			}
			if(objInputStream != null) {
				StreamUtil.closeQuietly(objInputStream);
			}
		}
		return null;
	}

	/** Copies the stream to the file; fails if more than 100 MiB are copied */
	private void copyStreamToFile(InputStream inputStream, File outputFile) throws IOException, LErrnoException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(outputFile);
			byte[] buf = new byte[1024];
			int total = 0;
			while (true) {
				int size = inputStream.read(buf, 0, buf.length);
				if(size == -1) {
					break;
				}
				out.write(buf, 0, size);
				// The limit is checked after each write, so up to 100 MiB plus one 1024-byte
				// buffer is written before LErrnoException(errFbig) is thrown.
				total += size;
				// limit the size of the copy
				if(total > (100 * 1024 * 1024)) {
					throw new LErrnoException(Errno.errFbig);
				}
			}
			// The explicit close lets a close failure propagate; setting out to null then keeps
			// finally from closing it again.
			out.close();
			out = null;
			log.Log2.debug(context, "created: " + total + " bytes");
		} finally {
			if(out != null) {
				StreamUtil.closeQuietly(out);
			}
		}
	}

	/**
	 * Checks that "%PDF-" appears within the first bytes of the file before starting PDF parsing.
	 */
	private Throwable checkPdfFormat(Uri uri) {
		Throwable err = null;
		InputStream objInputStream = null;
		try {
			objInputStream = StreamOpener.openInputStream(this.context, uri);
			if(objInputStream == null) {
				throw new IOException("openInputStream() failed");
			}
			// Only the first 1024 bytes are scanned, and offset counts the bytes read so far.
			final int CHECK_SIZE = 1024;
			int offset = 0;
			// Example: for "x%%PDF-", 'x' is byte 1; the first '%' is followed by another '%',
			// which the for loop takes as a new start, "PDF-" follows, and offset-1 logs 2, the
			// zero-based position of that '%'.
			do {
				// At end of stream, read() keeps returning -1, which matches nothing, so the loop
				// still ends by count.
				int objByte = objInputStream.read();
				++offset;
				int next;
				// a mismatching byte may itself start a new "%PDF-"
				for(; (objByte == (int)'%') && (offset < CHECK_SIZE); offset = next) {
					objByte = objInputStream.read();
					next = offset + 1;
					if(objByte == (int)'P') {
						objByte = objInputStream.read();
						next = offset + 2;
						if(objByte == (int)'D') {
							objByte = objInputStream.read();
							next = offset + 3;
							if(objByte == (int)'F') {
								objByte = objInputStream.read();
								next = offset + 4;
								if(objByte == (int)'-') {
									log.Log2.debug(this.context, "checkFormat: PDF: offset=" + (offset - 1));
									return null;
								}
							}
						}
					}
				}
			} while(offset < CHECK_SIZE);
			// not found PDF format
		} catch(Throwable t) {
			err = t;
			log.Log2.error(err);
		} finally {
			if(objInputStream != null) {
				StreamUtil.closeQuietly(objInputStream);
			}
		}

		log.Log2.debug(this.context, "checkFormat: NO PDF");
		// A read failure returns that error; a missing marker returns an LFileFormatException
		// naming the PDF format and the uri.
		if(err == null) {
			String displayName = LBitmapCodec.displayName(LBitmapCodec.ImageFormat.PDF);
			err = new LFileFormatException(displayName, uri.toString());
		}
		return err;
	}
}
