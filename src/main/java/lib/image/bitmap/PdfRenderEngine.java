/*
 * Hides three PDF rendering back ends behind one abstract API, which PdfDocumentRenderer drives in
 * a fixed order: open, then openPage, the size queries, renderPage and closePage for each page,
 * and close at the end. create picks the implementation from the running API level and opens it
 * before returning it. Each implementation keeps one current page; openPage closes the previous
 * page first, and the size and render methods expect a page to be open.
 */
package lib.image.bitmap;

import services.GraphicConfig;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.PdfRendererPreV;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.ext.SdkExtensions;

import java.io.IOException;

import lib.exception.LInvalidCredentialsException;
import app.pdf.LoadParamsFactory;
import app.pdf.NoOpCleanup;
import app.pdf.NoOpHook;
import app.pdf.NoOpRunner;
import app.pdf.PdfRendererFactory;
import app.pdf.PdfRendererPreVFactory;
import app.pdf.PdfRendererPreVLoader;
import app.pdf.RenderParamsFactory;
import app.file.StreamUtil;

/** create multi-implementations renderer by Android version */
abstract class PdfRenderEngine {
	public static PdfRenderEngine create(ParcelFileDescriptor fileDescriptor, String password)
		throws IOException, LInvalidCredentialsException {
		PdfRenderEngine p;

		// Selection order: API 35 or above uses the platform renderer with password support.
		// Otherwise the pre-V renderer is used only when the API level reaches the configured
		// threshold, the device runs API 31 or later and SDK extension 13 is present. All other
		// devices fall back to the API 21 renderer.
		int apiLevel = Build.VERSION.SDK_INT;
		if(apiLevel >= 35) {
			p = new PdfRenderEngineApi35();
		} else if((apiLevel >= GraphicConfig.getInt("api_level_on_pdf_renderer_prev")) &&
			(Build.VERSION.SDK_INT >= 31) &&
			(SdkExtensions.getExtensionVersion(31) >= 13)) {
			p = new PdfRenderEngineApi31Ext13();
		} else {
			p = new PdfRenderEngineApi21();
		}
		// If open throws, the exception propagates and no engine is returned.
		p.open(fileDescriptor, password);
		return p;
	}

	public abstract void open(ParcelFileDescriptor fileDescriptor, String password) throws IOException, LInvalidCredentialsException;

	public abstract void close();

	public abstract int getPageCount();

	public abstract void openPage(int pageIndex);

	public abstract void closePage();

	public abstract int getPageWidth();

	public abstract int getPageHeight();

	public abstract void renderPage(Bitmap holder);

	// ================================================================================

	private static class PdfRenderEngineApi21 extends PdfRenderEngine {
		private static final String TAG = "PdfRenderEngineImpl21";

		/**
		 * Null after close; every method except open and close expects it to be set.
		 */
		protected PdfRenderer renderer;
		protected PdfRenderer.Page currentPage;

		@Override
		public void open(ParcelFileDescriptor fileDescriptor, String password)
			throws IOException, LInvalidCredentialsException {
			// The password argument is ignored on this path, so protected documents fail to open
			// here.
			log.Log2.debug(TAG, "creating PdfRenderer: without password: non-supported");
			renderer = new PdfRenderer(fileDescriptor);
		}

		@Override
		public void close() {
			if(renderer != null) {
				// Closes the current page before the document that owns it.
				closePage();
				try {
					StreamUtil.closeQuietly(renderer);
				} catch(Exception e) {
					// may be already closed, ignore
					log.Log2.error(e);
				}
				renderer = null;
			}
		}

		@Override
		public int getPageCount() {
			return renderer.getPageCount();
		}

		@Override
		public void openPage(int pageIndex) {
			// The platform renderer allows only one open page at a time, so the previous page is
			// closed first.
			closePage();
			currentPage = renderer.openPage(pageIndex);
		}

		@Override
		public void closePage() {
			if(currentPage != null) {
				try {
					currentPage.close();
				} catch(Throwable err) {
					// may be already closed, ignore
					log.Log2.error(err);
				}
				currentPage = null;
			}
		}


		@Override
		public int getPageWidth() {
			return currentPage.getWidth();
		}

		@Override
		public int getPageHeight() {
			return currentPage.getHeight();
		}

		@Override
		public void renderPage(Bitmap bitmap) {
			// A null clip and a null transform render the whole page scaled to the bitmap's size.
			currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		}
	}

	// ================================================================================

	private static class PdfRenderEngineApi31Ext13 extends PdfRenderEngine {
		private static final String TAG = "PdfRenderEngineImpl31Ext13";

		protected PdfRendererPreV renderer;
		protected PdfRendererPreV.Page currentPage;

		@Override
		public void open(ParcelFileDescriptor fileDescriptor, String password)
			throws IOException, LInvalidCredentialsException {
			try {
				// An empty password is treated like no password.
				if((password != null) && !password.isEmpty()) {
					log.Log2.debug(TAG, "creating PdfRendererPreV: with password");
					NoOpRunner.run();
					NoOpCleanup.cleanup();
					renderer = PdfRendererPreVLoader.create(fileDescriptor,
						LoadParamsFactory.newBuilder().setPassword(password).build());
				} else {
					log.Log2.debug(TAG, "creating PdfRendererPreV: without password");
					NoOpRunner.run();
					renderer = PdfRendererPreVFactory.create(fileDescriptor);
				}
			} catch(SecurityException err) {
				// A SecurityException raised while loading is reported to callers as a credentials
				// error.
				throw new LInvalidCredentialsException(err);
			}
		}

		@Override
		public void close() {
			if(renderer != null) {
				closePage();
				try {
					StreamUtil.closeQuietly(renderer);
				} catch(Exception e) {
					// may be already closed, ignore
					log.Log2.error(e);
				}
				renderer = null;
			}
		}

		@Override
		public int getPageCount() {
			return renderer.getPageCount();
		}

		@Override
		public void openPage(int pageIndex) {
			closePage();
			currentPage = renderer.openPage(pageIndex);
		}

		@Override
		public void closePage() {
			if(currentPage != null) {
				try {
					currentPage.close();
				} catch(Throwable err) {
					// may be already closed, ignore
					log.Log2.error(err);
				}
				currentPage = null;
			}
		}


		@Override
		public int getPageWidth() {
			return currentPage.getWidth();
		}

		@Override
		public int getPageHeight() {
			return currentPage.getHeight();
		}

		@Override
		public void renderPage(Bitmap bitmap) {
			currentPage.render(bitmap, null, null, RenderParamsFactory.newBuilder(
				1 // PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
				)
				.build());
		}
	}

	// ================================================================================

	/** PdfRenderer with password support on Android API 35 */
	private static class PdfRenderEngineApi35 extends PdfRenderEngineApi21 {
		private static final String TAG = "PdfRenderEngineImpl35";

		/**
		 * Only open and renderPage differ from the API 21 class; page handling and close are
		 * inherited and work on the same renderer and currentPage fields.
		 */
		@Override
		public void open(ParcelFileDescriptor fileDescriptor, String password)
			throws IOException, LInvalidCredentialsException {
			try {
				if((password != null) && !password.isEmpty()) {
					log.Log2.debug(TAG, "creating PdfRenderer: with password");
					NoOpHook.hook();
					NoOpCleanup.cleanup();
					renderer = PdfRendererFactory.create(fileDescriptor,
						LoadParamsFactory.newBuilder().setPassword(password).build());
				} else {
					log.Log2.debug(TAG, "creating PdfRenderer: without password");
					renderer = new PdfRenderer(fileDescriptor);
				}
			} catch(SecurityException err) {
				throw new LInvalidCredentialsException(err);
			}
		}

		@Override
		public void renderPage(Bitmap bitmap) {
			// Passes the display render mode through a params builder instead of the four-argument
			// overload.
			currentPage.render(bitmap, null, null, RenderParamsFactory.newBuilder(
				PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
				.build());
		}
	}
}
