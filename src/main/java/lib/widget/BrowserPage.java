/*
 * Wraps one Android WebView as a browser page, relays its loading, progress and history events to
 * an optional PageListener, and exposes navigation, lifecycle, desktop/mobile switching and
 * full-page capture. The factory builds the object, then init creates a themed WebView, configures
 * it and installs both clients, and only then is the listener attached. If the WebView cannot be
 * created, the page stays without one, and most public methods then quietly do nothing or return
 * false or null. The zoom scale reported by the WebView is tracked so that capturePage can size
 * its drawing.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import app.webview.WebViewPackages;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import log.Log2;
import res.DimenIds2;
import services.Analytics;
import services.CrashReporter;
import util.ResourceUtils;

public class BrowserPage
{
	/**
	 * Each callback is forwarded from the WebView clients installed in init, and only while a
	 * listener is set.
	 */
	public interface PageListener
	{
		public void onProgressChanged(int progress);
		public void onPageStarted(String url);
		public void onPageFinished(String url);
		public void onHistoryUpdated(String url, boolean isReload);
	}

	/**
	 * Null when construction failed in init or after destroy, which is why most methods test it
	 * before use.
	 */
	private CaptureWebView webView;
	private PageListener listener;
	/**
	 * Written both by loadUrl before the request starts and by onPageStarted, so it holds the last
	 * URL asked for or started.
	 */
	private String currentUrl;
	/**
	 * Seeded from the screen width and then replaced by every onScaleChanged; capturePage uses
	 * screen width divided by this value, giving 1 until the first scale change.
	 */
	private float webScale;
	/**
	 * True only when the device counts as large and the caller asked for desktop; isSupported
	 * reports it.
	 */
	private boolean largeScreen;
	private boolean desktopMode;

	private BrowserPage() {
	}

	private void init(Context context, boolean desktop) {
		largeScreen = isLargeScreen(context) && desktop;

		// The large theme is used only when both conditions above hold; otherwise the default
		// theme wraps the context.
		int rid = largeScreen ? DimenIds2.largeTheme : DimenIds2.defaultTheme;
		Context newContext = ResourceUtils.createThemedContext(context, rid);

		// If the constructor throws, the error is logged, counted and reported, and init returns
		// with webView null, so no settings, user agent or clients are applied.
		try {
			webView = new CaptureWebView(newContext);
		}
		catch(Throwable th) {
			Log2.logThrowable(th);
			Analytics.logEvent(context, "webview-init-exception");
			CrashReporter.report(th);
			return;
		}

		ViewUtils.restrictWebSettings(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webScale = ResourceUtils.getScreenWidth(context);
		// desktopMode is still false at this point, so this applies the mobile settings.
		applyUserAgent();

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				currentUrl = url;
				if(listener != null)
					listener.onPageStarted(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(listener != null)
					listener.onPageFinished(url);
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				super.doUpdateVisitedHistory(view, url, isReload);
				if(listener != null)
					listener.onHistoryUpdated(url, isReload);
			}

			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
				super.onScaleChanged(view, oldScale, newScale);
				// Kept so capturePage can undo the current zoom when it draws the page.
				webScale = newScale;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if(listener != null)
					listener.onProgressChanged(newProgress);
			}
		});
	}

	/**
	 * The listener is set after init, so every callback tests it for null; a null listener is
	 * allowed and just mutes the events.
	 */
	public static BrowserPage create(Context context, boolean desktop, PageListener listener) {
		BrowserPage page = new BrowserPage();
		page.init(context, desktop);
		page.listener = listener;
		return page;
	}

	public static boolean isLargeScreen(Context context) {
		return WebViewPackages.isLargeScreen(context);
	}

	/**
	 * Builds a popup of up to five page titles from the back/forward list, nearest entry first,
	 * and returns false when there is no WebView, no history or nothing in the asked direction.
	 * For example, with 6 entries and current index 3, forward yields entries 4 and 5, and back
	 * yields entries 2, 1, 0.
	 */
	public boolean showHistoryMenu(Context context, View anchorView, boolean quick, boolean isForward) {
		if(webView == null)
			return false;

		WebBackForwardList history = webView.copyBackForwardList();
		final int count = history.getSize();
		final int index = history.getCurrentIndex();
		if(count <= 0 || index < 0)
			return false;

		int maxCount = 5;
		ArrayList<String> result = new ArrayList<>();
		if(isForward) {
			for(int i = index + 1, n = 0; i < count && n < maxCount; i++, n++) {
				result.add(history.getItemAtIndex(i).getTitle());
			}
		}
		else {
			for(int i = index - 1, n = 0; i >= 0 && n < maxCount; i--, n++) {
				result.add(history.getItemAtIndex(i).getTitle());
			}
		}

		final int itemCount = result.size();
		if(itemCount <= 0)
			return false;

		// Each item id is i + 1, its distance from the current entry; in quick mode the array is
		// reversed so the nearest entry comes last.
		final QuickActionPopup.ActionItem[] items = new QuickActionPopup.ActionItem[itemCount];
		for(int i = 0; i < itemCount; i++) {
			QuickActionPopup.ActionItem item = new QuickActionPopup.ActionItem(i + 1, result.get(i));
			if(quick) {
				items[itemCount - 1 - i] = item;
			}
			else {
				items[i] = item;
			}
		}

		QuickActionPopup popup = new QuickActionPopup(context);
		popup.showList(items, new QuickActionPopup.ItemClickListener() {
			@Override
			public void onItemClick(QuickActionPopup source, int pos) {
				// pos is used as a step count, positive to go forward and negative to go back.
				webView.goBackOrForward(isForward ? pos : -pos);
			}
		});

		if(quick)
			popup.showQuick(anchorView);
		else
			popup.show(anchorView);

		return true;
	}

	public boolean canGoBack() {
		return webView != null && webView.canGoBack();
	}

	public boolean canGoForward() {
		return webView != null && webView.canGoForward();
	}

	/**
	 * Draws the whole page at the zoom last reported through onScaleChanged.
	 */
	public Bitmap capturePage() throws LException {
		return webView.capturePage(webScale);
	}

	public void destroy() {
		if(webView == null)
			return;

		// Detached from its parent before being destroyed; clearing the field afterwards turns
		// later calls into no-ops.
		ViewUtils.removeFromParent(webView);
		ViewUtils.destroyWebView(webView);
		webView = null;
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public String getPageTitle() {
		return webView != null ? webView.getTitle() : null;
	}

	public String getUrl() {
		return webView != null ? webView.getUrl() : null;
	}

	public WebView getWebView() {
		return webView;
	}

	public void goBack() {
		if(webView != null)
			webView.goBack();
	}

	public void goForward() {
		if(webView != null)
			webView.goForward();
	}

	public boolean isSupported() {
		return largeScreen;
	}

	public boolean isDesktopMode() {
		return desktopMode;
	}

	public boolean hasWebView() {
		return webView != null;
	}

	/**
	 * Returns false without recording the URL when there is no WebView.
	 */
	public boolean loadUrl(String url) {
		if(webView != null) {
			currentUrl = url;
			webView.loadUrl(url);
			return true;
		}
		else {
			return false;
		}
	}

	public void pause() {
		if(webView != null)
			webView.onPause();
	}

	public void resume() {
		if(webView != null)
			webView.onResume();
	}

	public void reload() {
		if(webView != null)
			webView.reload();
	}

	/**
	 * Reapplies the user agent only on a real change and reports whether one happened; the loaded
	 * page is not reloaded here.
	 */
	public boolean setDesktopMode(boolean desktopMode) {
		if(desktopMode != this.desktopMode) {
			this.desktopMode = desktopMode;
			applyUserAgent();
			return true;
		}
		else {
			return false;
		}
	}

	public void setMaxPixels(long value) {
		if(webView != null)
			webView.setMaxPixels(value);
	}

	private void applyUserAgent() {
		if(webView == null)
			return;

		if(desktopMode) {
			webView.getSettings().setLoadWithOverviewMode(true);
			// Overview mode plus a fixed desktop browser user-agent string makes sites serve and
			// fit their desktop layout.
			webView.getSettings().setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/107.0.0.0 Safari/537.36");
			Log2.debug(this, "Desktop mode");
		}
		else {
			webView.getSettings().setLoadWithOverviewMode(false);
			// A null user agent makes WebView fall back to its built-in default string.
			webView.getSettings().setUserAgentString(null);
			Log2.debug(this, "Mobile mode");
		}
	}

	/**
	 * WebView that can render its full scrollable content into a Bitmap, limited by an optional
	 * pixel budget.
	 */
	private static class CaptureWebView extends WebView
	{
		/**
		 * -1 means no limit, since capturePage only scales down when this is above zero.
		 */
		private long maxPixels = -1;

		public CaptureWebView(Context context) {
			super(context);
		}

		/**
		 * Height is the content height converted to pixels; width is the horizontal scroll range
		 * rescaled by height over vertical range. For example, horizontal range 1000, vertical
		 * range 4000 and height 2000 give width 500. A zero range or non-positive size falls back
		 * to the view size, at least 256.
		 */
		public Bitmap capturePage(float webViewScale) throws LException {
			Context context = getContext();
			int w = computeHorizontalScrollRange();
			int range = computeVerticalScrollRange();
			int h = ResourceUtils.toPixels(context, getContentHeight());

			if(range > 0)
				w = w * h / range;
			else
				w = 0;
			if(w <= 0)
				w = Math.max(getWidth(), 256);
			if(h <= 0)
				h = Math.max(getHeight(), 256);

			float plainScale = 1;
			// Both sides shrink by the square root of budget over area, keeping the aspect ratio.
			// With 500 x 2000 and a budget of 500000 the factor is about 0.707, giving 353 x 1414.
			if(maxPixels > 0 && ((long)w * h) > maxPixels) {
				plainScale = (float)Math.sqrt((float)maxPixels / (w * h));
				w = (int)(w * plainScale);
				h = (int)(h * plainScale);
			}

			// Dividing screen width by the current WebView scale cancels the zoom, and the
			// pixel-budget factor is folded into the same canvas scale.
			float scaleDown = ResourceUtils.getScreenWidth(context);
			scaleDown /= webViewScale;
			float scale = plainScale * scaleDown;

			Log2.debug(this, "capturePage: scale=" + plainScale + ",webViewScale=" + webViewScale + ",scaleDown=" + scaleDown + ",finalScale=" + scale);
			Bitmap bm = BitmapUtils.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(bm);
			cv.scale(scale, scale);
			onDraw(cv);
			BitmapUtils.releaseCanvas(cv);
			return bm;
		}

		public void setMaxPixels(long value) {
			// Stores one eighth of the given value as the pixel budget, e.g. 8000000 becomes
			// 1000000.
			this.maxPixels = value / 8;
		}

		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
			// Runs after the base attach so the helper sees the view already in its window.
			ViewUtils.fixAttachedWebView(this);
		}
	}
}
