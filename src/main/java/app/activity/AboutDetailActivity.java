/*
 * Shows one of three detail screens chosen by the launching intent's action: a changelog page, a
 * translators page, or a translation tool panel, each with an ad banner below. The web pages run
 * in a WebView whose client hides a progress bar when loading finishes, shows error text when the
 * main page fails to load, and turns one link into a translator-mode toggle. The translation tool
 * exports, imports or resets strings through ResourceUtils. On API 29 and later it uses document
 * pickers; below that it calls ResourceUtils directly. Results are reported through the static
 * pendingMessage, which is either shown at once or left set when MainActivity is launched.
 */
package app.activity;

import ads.AdBannerView;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatButton;
import app.dialog.AlertDialogs;
import app.dialog.AppLinks2;
import app.dialog.StorageHelper;
import lib.widget.ColumnLayout;
import lib.widget.SnackbarHelper;
import lib.widget.ViewUtils;
import log.Log2;
import app.media.StorageUtils;
import progress.LinearProgressBar;
import app.resources.ThemeAttrs;
import util.ResourceUtils;
import app.webview.WebViewPackages;

public class AboutDetailActivity extends BaseActivity {

	/**
	 * Snackbar text waiting to be shown. It is static, so it outlives this activity when
	 * MainActivity.launch is called, and showPendingMessage clears it once it is displayed.
	 */
	private static String pendingMessage;
	/**
	 * Set once in onCreate to the chosen screen; onActivityResult acts only when it is
	 * "translation-tool".
	 */
	private String category;
	/**
	 * Null until buildWebPanel creates a WebView, and null again after releaseWebView. It stays
	 * null on the translation tool screen or when no WebView could be created.
	 */
	private WebView webView;
	private AdBannerView footerView;
	/**
	 * Exists only after buildTranslationPanel runs, that is, only on the translation tool screen.
	 */
	private TextView exportStatus;

	/**
	 * Fixed when the activity is constructed. On API 29 and later, export and import go through
	 * document pickers and onActivityResult; below that, the handlers run at once with a null Uri.
	 */
	private final boolean useSaf = Build.VERSION.SDK_INT >= 29;

	/**
	 * Saves the export to uri, which is null on the direct path, then queues a success or failure
	 * message and shows it right away. The status line is updated only when the picker returned a
	 * Uri. That only happens on the translation tool screen, where exportStatus exists.
	 */
	private void handleExportResult(boolean includeTextureUri, Uri uri) {
		if(ResourceUtils.saveExport(this, includeTextureUri, uri)) {
			if(uri != null) {
				exportStatus.setText("Exported: " + StorageUtils.getDisplayName(this, uri));
				exportStatus.setVisibility(View.VISIBLE);
				// The line has just gone from GONE to VISIBLE, so the layout is requested again.
				exportStatus.requestLayout();
			}
			pendingMessage = ResourceUtils.getString(this, 8);
		} else {
			pendingMessage = ResourceUtils.getString(this, 9);
		}
		showPendingMessage(this);
	}

	/**
	 * On success the message stays pending while MainActivity is launched; only a failure message
	 * is shown here.
	 */
	private void handleImportResult(Uri uri) {
		if(ResourceUtils.importFromUri(this, uri)) {
			pendingMessage = ResourceUtils.getString(this, 10);
			MainActivity.launch(this);
		} else {
			pendingMessage = ResourceUtils.getString(this, 11);
			showPendingMessage(this);
		}
	}

	/**
	 * Follows the same pattern as handleImportResult: on success it relaunches with a pending
	 * message, otherwise it shows the failure message in place.
	 */
	private void resetTranslations() {
		if(ResourceUtils.resetTranslationFiles(this)) {
			pendingMessage = ResourceUtils.getString(this, 12);
			MainActivity.launch(this);
		} else {
			pendingMessage = ResourceUtils.getString(this, 13);
			showPendingMessage(this);
		}
	}

	/**
	 * Builds the vertical column of the translation tool: a load-state line, the hidden export
	 * status line, two export buttons, and a two-column grid for import, reset and two help links.
	 * The first export button is shown only while a translation is loaded.
	 */
	private LinearLayout buildTranslationPanel(Context c) {
		String langCode = ResourceUtils.getAppVersion(c);
		String langName = ResourceUtils.getLanguageName(c);
		String langLabel = langName + " (" + langCode + ")";
		boolean loaded = ResourceUtils.isTranslationLoaded();

		LinearLayout layout = new LinearLayout(c);
		layout.setOrientation(LinearLayout.VERTICAL);
		int rowMargin = ResourceUtils.toPx(c, 2);
		LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(-1, -2);
		lp0.topMargin = rowMargin;
		// Every row added to layout shares lp0, so changing its margins later changes all of them.
		lp0.bottomMargin = rowMargin;

		TextView tv;

		tv = ViewUtils.createTextViewWithGravity(c, Gravity.CENTER_HORIZONTAL);
		tv.setSingleLine(true);
		if(loaded) {
			tv.setText("Loaded");
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setTextColor(ResourceUtils.getThemeColor(c, ThemeAttrs.colorHighlight));
		} else {
			tv.setText("Unloaded - " + langLabel);
		}
		layout.addView(tv, lp0);

		exportStatus = ViewUtils.createTextViewWithGravity(c, Gravity.CENTER_HORIZONTAL);
		exportStatus.setSingleLine(true);
		exportStatus.setTypeface(Typeface.DEFAULT_BOLD);
		exportStatus.setVisibility(View.GONE);
		layout.addView(exportStatus, lp0);

		View sp = new Space(c);
		layout.addView(sp, new LinearLayout.LayoutParams(-1, ResourceUtils.toPx(c, 4)));

		AppCompatButton btn1 = ViewUtils.createAppCompatWidget(c);
		btn1.setSingleLine(true);
		btn1.setEllipsize(TextUtils.TruncateAt.END);
		btn1.setText(ResourceUtils.getString(c, 3));
		btn1.setVisibility(loaded ? View.VISIBLE : View.GONE);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing true selects request code 6160 on the picker path and reaches saveExport
				// as includeTextureUri.
				exportStrings(true);
			}
		});
		layout.addView(btn1, lp0);

		AppCompatButton btn2 = ViewUtils.createAppCompatWidget(c);
		btn2.setSingleLine(true);
		btn2.setEllipsize(TextUtils.TruncateAt.END);
		btn2.setText(ResourceUtils.getString(c, 3) + " 11.3 " + langName);
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exportStrings(false);
			}
		});
		layout.addView(btn2, lp0);

		ColumnLayout grid = new ColumnLayout(c);
		grid.setColumnCount(2);
		grid.setSpacing(rowMargin * 2, rowMargin * 2);
		layout.addView(grid, lp0);

		AppCompatButton b1 = ViewUtils.createAppCompatWidget(c);
		b1.setSingleLine(true);
		b1.setText(ResourceUtils.getString(c, 4));
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				importStrings();
			}
		});
		grid.addView(b1);

		AppCompatButton b2 = ViewUtils.createAppCompatWidget(c);
		b2.setSingleLine(true);
		b2.setText(ResourceUtils.getString(c, 5));
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetTranslations();
			}
		});
		grid.addView(b2);

		AppCompatButton b3 = ViewUtils.createAppCompatWidget(c);
		b3.setSingleLine(true);
		b3.setText(ResourceUtils.getString(c, 6));
		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLinks2.openUrl(c, "https://www.vendor.example/photoeditor/changelog/lang");
			}
		});
		grid.addView(b3);

		AppCompatButton b4 = ViewUtils.createAppCompatWidget(c);
		b4.setSingleLine(true);
		b4.setText(ResourceUtils.getString(c, 7));
		b4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLinks2.openUrl(c, "https://www.vendor.example/photoeditor/translation/translator-guide");
			}
		});
		grid.addView(b4);

		return layout;
	}

	/**
	 * Centers the translation panel vertically. The two spaces share lp1 with weight 1, so they
	 * split the leftover height equally, while lp2 keeps the panel at its wrapped size and
	 * centered horizontally.
	 */
	private View buildTranslationToolView() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(-1, 0, 1.0f);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-2, -2);
		lp2.gravity = Gravity.CENTER_HORIZONTAL;
		root.addView(new Space(this), lp1);
		root.addView(buildTranslationPanel(this), lp2);
		root.addView(new Space(this), lp1);
		return root;
	}

	/**
	 * Stacks an indeterminate progress bar above a frame that fills the remaining height and holds
	 * the error text beneath the WebView. The layout is returned even when no WebView is
	 * available; then only the error text shows and webView stays unset.
	 */
	private View buildWebPanel(String url) {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		final LinearProgressBar progressBar = new LinearProgressBar(this);
		progressBar.setIndeterminate(true);
		root.addView(progressBar, new LinearLayout.LayoutParams(-1, -2));

		ViewGroup container = new FrameLayout(this);
		root.addView(container, new LinearLayout.LayoutParams(-1, 0, 1.0f));

		final TextView errorView = ViewUtils.createTextViewWithGravity(this, Gravity.CENTER);
		int padding = ResourceUtils.toPx(this, 16);
		errorView.setPadding(padding, padding, padding, padding);
		errorView.setVisibility(View.GONE);
		// The error text is added before the WebView, so the WebView is drawn on top of it in the
		// frame.
		container.addView(errorView);

		final WebView wv = ViewUtils.createWebView(this);
		if(wv == null) {
			// No usable WebView on this device
			errorView.setText(ResourceUtils.getString(this, 41));
			errorView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			return root;
		}
		container.addView(wv);
		wv.setScrollbarFadingEnabled(false);
		ViewUtils.applyDefaultSettings(wv);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setSupportMultipleWindows(true);
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// Links that ask for a new window are opened outside the app
				String target = ViewUtils.getNewWindowUrl(view, isUserGesture);
				if(target != null) {
					AppLinks2.openUrl(view.getContext(), target);
				}
				return false;
			}
		});
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String u) {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
				// Errors for subresources are ignored; only a failed main-frame load replaces the
				// page with the error text.
				if(req.isForMainFrame()) {
					Log2.e(AboutDetailActivity.this, "onReceivedError: error=" + err.getDescription());
					// INVISIBLE keeps the WebView's place in the frame while the centered error
					// text shows instead.
					wv.setVisibility(View.INVISIBLE);
					errorView.setText(err.getDescription());
					errorView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
				// This page link switches the translator mode instead of navigating
				if("https://www.vendor.example/photoeditor/translation/tool-switch".equals(req.getUrl().toString())) {
					toggleTranslatorMode();
					return true;
				}
				return false;
			}
		});
		if(!WebViewPackages.isForceDarkSupported(this)) {
			wv.setBackgroundColor(ResourceUtils.getThemeColor(this, android.R.attr.colorBackground));
		}
		wv.loadUrl(url);
		// Stored only after setup, so releaseWebView sees either nothing or a fully configured
		// view.
		webView = wv;
		return root;
	}

	/**
	 * Detaches the WebView before destroying it and clears the field, so a second call does
	 * nothing.
	 */
	private void releaseWebView() {
		if(webView != null) {
			ViewUtils.removeFromParent(webView);
			ViewUtils.destroyWebView(webView);
			webView = null;
		}
	}

	/**
	 * On the picker path nothing happens until the user accepts the help dialog, and dismissing it
	 * exports nothing. The chosen document then arrives in onActivityResult.
	 */
	private void exportStrings(final boolean includeTextureUri) {
		if(useSaf) {
			StorageHelper.showCreateDocumentHelp(this, new AlertDialogs.ConfirmCallback() {
				@Override
				public void onDismiss() { }
				@Override
				public void onAccept() {
					Intent intent = StorageHelper.createDocumentIntent(
						"TranslationTool.SaveUri", "text/plain", "strings.export.txt");
					startActivityForResultWithFallback(intent, includeTextureUri ? 6160 : 6150, 20, "saf-activity-error");
				}
			});
		} else {
			handleExportResult(includeTextureUri, null);
		}
	}

	/**
	 * Mirrors exportStrings, using an open-document picker and request code 6170.
	 */
	private void importStrings() {
		if(useSaf) {
			StorageHelper.showOpenDocumentHelp(this, new AlertDialogs.ConfirmCallback() {
				@Override
				public void onDismiss() { }
				@Override
				public void onAccept() {
					Intent intent = StorageHelper.createOpenIntent("TranslationTool.SaveUri", "text/plain");
					startActivityForResultWithFallback(intent, 6170, 20, "saf-activity-error");
				}
			});
		} else {
			handleImportResult(null);
		}
	}

	/**
	 * Shows the queued message and clears it. It does nothing when no message is pending, so
	 * repeated calls show a message at most once.
	 */
	public static void showPendingMessage(Context c) {
		if(pendingMessage != null) {
			SnackbarHelper.showText(c, pendingMessage, -1);
			pendingMessage = null;
		}
	}

	/**
	 * Flips the stored translator mode, queues the matching message and relaunches MainActivity in
	 * both branches.
	 */
	public void toggleTranslatorMode() {
		boolean enabled = ResourceUtils.isTranslatorMode(this);
		if(enabled) {
			ResourceUtils.setTranslatorMode(this, false);
			pendingMessage = ResourceUtils.getString(this, 15);
			MainActivity.launch(this);
		} else {
			ResourceUtils.setTranslatorMode(this, true);
			pendingMessage = ResourceUtils.getString(this, 14);
			MainActivity.launch(this);
		}
	}

	@Override
	protected boolean isNavigationEnabled() {
		return false;
	}

	@Override
	public View getContentView() {
		return footerView;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are handled only on the translation tool screen. A cancelled picker or missing
		// data changes nothing and queues no message.
		if(!"translation-tool".equals(category)) return;

		if(requestCode == 6150 || requestCode == 6160) {
			if(resultCode == Activity.RESULT_OK && data != null) {
				// The picked Uri is saved under the same key used to build the picker intents
				// before it is handed on.
				Uri uri = StorageHelper.saveTreeUri("TranslationTool.SaveUri", data);
				// Request 6160 came from the first export button, so includeTextureUri is true;
				// 6150 gives false.
				handleExportResult(requestCode == 6160, uri);
			}
		} else if(requestCode == 6170) {
			if(resultCode == Activity.RESULT_OK && data != null) {
				Uri uri = StorageHelper.saveDocumentUri("TranslationTool.SaveUri", data);
				handleImportResult(uri);
			}
		}
	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		ViewGroup content = getContentLayout();

		String action = getIntent().getAction();
		View page;
		// Any action other than the two named ones, including a missing action, opens the
		// changelog page.
		if("translators".equals(action)) {
			category = "translators";
			getAppBar().bindTitle(ResourceUtils.getString(this, 759));
			page = buildWebPanel(AppLinks2.aboutUrl(this));
		} else if("translation-tool".equals(action)) {
			category = "translation-tool";
			getAppBar().bindTitle(ResourceUtils.getString(this, 2));
			page = buildTranslationToolView();
		} else {
			category = "changelog";
			getAppBar().bindTitle(ResourceUtils.getString(this, 758));
			page = buildWebPanel(AppLinks2.changelogUrl(this));
		}
		// Zero height with weight 1 makes the page take all the height left by the wrap-sized
		// banner below it.
		content.addView(page, new LinearLayout.LayoutParams(-1, 0, 1.0f));

		footerView = new AdBannerView(this);
		content.addView(footerView, new LinearLayout.LayoutParams(-1, -2));
		attachBanner(footerView);
	}

	@Override
	protected void onDestroy() {
		// Releases the WebView and the banner before super.onDestroy. The pause, resume and
		// destroy handlers rely on footerView having been set in onCreate.
		releaseWebView();
		footerView.destroyBanner();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The banner is paused before super.onPause and resumed after super.onResume, so the two
		// handlers mirror each other.
		footerView.pauseBanner();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		footerView.resumeBanner();
	}
}
