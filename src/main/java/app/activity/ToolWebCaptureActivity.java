/*
 * Hosts a browser page with a URL bar and toolbar, captures the rendered page as a bitmap, lets
 * the user crop it, and passes it to an ImageSavePanel for saving or sharing. onCreate builds the
 * views and restores the theme and desktop preferences from AppDatabase, and onResume applies a
 * shared or restored URL once. A capture goes through capturePage, then border detection on a
 * background thread, then the crop dialog, whose result replaces capturedBitmap before
 * sendBitmapToEditor fills the panel's DocumentInfo. Bookmarks are presets under one key, shown
 * through BookmarkList, BookmarkListener and ListRefreshTask.
 */
package app.activity;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import ads.AdBannerView;
import app.database.AppDatabase;
import app.dialog.AlertDialogs;
import app.dialog.AppLinks2;
import app.dialog.BackupPickerView;
import app.dialog.ItemListDialog;
import app.curve.DocumentInfo;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;
import lib.widget.ActionRow;
import lib.widget.BrowserPage;
import lib.widget.BusyDialogController;
import lib.widget.DividerView;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.QuickActionPopup;
import lib.widget.ViewUtils;
import log.Log2;
import res.DrawableIds;
import app.activity2.RestoreParam;
import app.storage.Template;
import ui.LineProgressBar;
import util.ResourceUtils;

public class ToolWebCaptureActivity extends BaseActivity implements BrowserPage.PageListener {

	private FrameLayout webContainer;
	private BrowserPage webView;
	private EditText urlInput;
	private LineProgressBar progressBar;

	private ImageButton backButton;
	private ImageButton forwardButton;
	private ImageButton stopButton;
	private ImageButton optionsButton;
	private ImageButton bookmarkButton;
	private ImageButton saveButton;
	private LinearLayout toolbar;
	private AdBannerView bannerView;

	/**
	 * Latest capture: replaced after cropping, recycled before each new capture and in onDestroy,
	 * and handed to the save panel by shareSource.getBitmap.
	 */
	private Bitmap capturedBitmap;
	private ImageSavePanel shareManager;
	private ImageSavePanel.SaveHost shareSource;
	/**
	 * Makes parseIntent apply the intent or restore state on the first ready resume only, not on
	 * every resume.
	 */
	private boolean intentHandled = false;
	/**
	 * Starts disabled. Once updateSaveEnabled turns it on, back shows a confirmation menu whose
	 * accept finishes the activity.
	 */
	private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {

		@Override
		public void handleOnBackPressed() {
			AlertDialogs.showMenuDialog(ToolWebCaptureActivity.this, ResourceUtils.getString(ToolWebCaptureActivity.this, 299), false, new AlertDialogs.ConfirmCallback() {

				@Override
				public void onDismiss() {}

				@Override
				public void onAccept() {
					ToolWebCaptureActivity.this.finish();
				}

			}, "Tool.WebCapture");
		}

	};

	/**
	 * Recycles the previous capture first, so only one page bitmap is held, and a failed capture
	 * shows an error and stops. cropRect is filled by the background task and read by the dismiss
	 * callback after the busy dialog closes, so showCropDialog sees the detected bounds.
	 */
	private void captureWebPage() {
		capturedBitmap = BitmapUtils.recycle(capturedBitmap);
		if(!webView.hasWebView()) return;
		try {
			capturedBitmap = webView.capturePage();
		} catch(LException e) {
			ErrorReporter.showErrorWithException(ToolWebCaptureActivity.this, 44, e, true);
			return;
		}
		BusyDialogController busy = new BusyDialogController(ToolWebCaptureActivity.this);
		final Rect  cropRect = new Rect();
		busy.setDismissCallback(new BusyDialogController.DismissCallback() {
			@Override
			public void onDismissed(BusyDialogController busy) {
				showCropDialog(cropRect);
			}
		});
		busy.runInBackground(new Runnable() {
			@Override
			public void run() {
				// Detect the empty borders of the page to propose an initial crop rectangle
				int[] pad = new int[4];
				try {
					LNativeFilter.getPadding(capturedBitmap, pad);
				} catch(UnsatisfiedLinkError e) {
					pad[0] = pad[1] = pad[2] = pad[3] = 0;
					Log2.logException(e);
				}
				// pad holds the left, top, right and bottom margins: a 1080x5000 capture with pads
				// 10, 0, 20, 30 gives the rect (10,0)-(1060,4970).
				cropRect.set(pad[0], pad[1], capturedBitmap.getWidth() - pad[2], capturedBitmap.getHeight() - pad[3]);
			}
		});
	}

	private void showCropDialog(Rect cropRect) {
		OptionDialogBuilder builder = new OptionDialogBuilder(ToolWebCaptureActivity.this);
		Context wrapperContext = builder.getWrapperContext();
		builder.setButtonText(1, ResourceUtils.getString(wrapperContext, 51));
		builder.setButtonText(0, ResourceUtils.getString(wrapperContext, 382));

		LinearLayout rootLayout = new LinearLayout(wrapperContext);
		rootLayout.setOrientation(LinearLayout.HORIZONTAL);
		int margin = ResourceUtils.dpToPx(wrapperContext, 8);
		rootLayout.setPadding(margin, margin, margin, margin);

		final BitmapCropView cropView = new BitmapCropView(wrapperContext, "Tool.WebCapture", "Tool.WebCapture.Crop");
		cropView.setBitmap(capturedBitmap);
		cropView.setControlViewEnabled(false);
		cropView.setMode(1);

		// An empty or inverted rect, as when the margins meet on a blank page, is not applied to
		// the crop view.
		if(cropRect.width() >= 1 && cropRect.height() >= 1) cropView.setRect(cropRect);


		rootLayout.addView(cropView, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

		builder.setCancelListener(new OptionDialogBuilder.OnCancelListener() {
			@Override
			public void onCancel() {
				cropView.cancelEditing();
			}
		});

		builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onClick(OptionDialogBuilder dialog, int id) {
				dialog.dismissDialog();
				// Any id other than 0 only closes the dialog.
				if(id != 0) return;
				String fileName = null;
				// The name is the last path segment of the loaded URL, else its host. A parse
				// error is logged and falls through to "webpage" plus a 14-digit yyyyMMddHHmmss
				// stamp.
				try {
					Uri uri = Uri.parse(webView.getUrl());
					fileName = uri.getLastPathSegment();
					if(fileName == null) fileName = uri.getHost();
				} catch(Exception e) {
					Log2.logException(e);
				}
				if(fileName == null || fileName.isEmpty()) {
					Date now = new Date();
					String dateStr = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now);
					fileName = "webpage" + dateStr;
				}

				Rect crop = cropView.getRect();
				// Copying is skipped when the crop already has the capture's full width and
				// height.
				if(crop.width() != capturedBitmap.getWidth() || crop.height() != capturedBitmap.getHeight()) {
					Bitmap newBitmap = null;
					try {
						newBitmap = BitmapUtils.createBitmap(crop.width(), crop.height(), capturedBitmap.getConfig());

						Rect dstRect = new Rect(0, 0, crop.width(), crop.height());
						Canvas canvas = new Canvas(newBitmap);

						BitmapUtils.drawBitmap(canvas, capturedBitmap, crop, dstRect, null, false);
						BitmapUtils.releaseCanvas(canvas);

						// The old capture is recycled and newBitmap cleared, so the finally block
						// does not recycle the bitmap now held in capturedBitmap.
						capturedBitmap = BitmapUtils.recycle(capturedBitmap);
						capturedBitmap = newBitmap;
						newBitmap = null;
					} catch(Exception ex) {
						Log2.logException(ex);
						// On a copy failure the user may still continue with the uncropped
						// capture.
						showErrorDialog(fileName);
						return;
					} finally {
						if(newBitmap != null) BitmapUtils.recycle(newBitmap);
					}
				}
				sendBitmapToEditor(fileName);
			}
		});

		builder.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
			@Override
			public void onDismiss(OptionDialogBuilder dialog) {
				// The crop view is released however the dialog closes, whether by button or
				// cancel.
				cropView.release();
			}
		});

		builder.setCustomView(rootLayout);
		builder.setSizePercent(100, -1);

		builder.show();
	}

	/**
	 * Replaces the page with a new one of the requested theme instead of changing it in place, and
	 * returns early without a page or when isSupported already matches. The desktop setting and
	 * pixel limit carry over, the old page is destroyed, the URL bar text is reloaded, and the
	 * result is stored as the Theme preference that onCreate reads.
	 */
	private void switchTheme(boolean darkMode) {
		if(!webView.hasWebView()) return;
		if(darkMode == webView.isSupported()) return;
		BrowserPage newPage = BrowserPage.create(this, darkMode, this);
		if(!newPage.hasWebView()) {
			ErrorReporter.showErrorWithException(this, 44, null, true);
			return;
		}
		newPage.setDesktopMode(webView.isDesktopMode());
		newPage.setMaxPixels(MemoryUtil.getMaxPixels(this));

		webView.destroy();
		this.webView = newPage;

		webContainer.addView(newPage.getWebView());

		loadUrlFromInput();
		AppDatabase app = AppDatabase.getInstance();
		app.putString("Tool.WebCapture.Theme", webView.isSupported() ? "dark": "");
	}

	/**
	 * Empty bar text does nothing.
	 */
	private void loadUrlFromInput() {
		String url = urlInput.getText().toString().trim();
		if(url.isEmpty()) return;
		// Add a scheme when none was typed
		if(url.indexOf("://") < 0) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				url = "https://" + url;
			} else {
				url = "http://" + url;
			}
			urlInput.setText(url);
		}
		// Capture is enabled only after the page accepts the load, and the back confirmation may
		// then be armed.
		if(!webView.loadUrl(url)) return;
		saveButton.setEnabled(true);
		updateSaveEnabled();
	}

	private void parseIntent() {
		if(intentHandled) return;
		intentHandled = true;

		RestoreParam restoreParam = getRestoreParam();
		if(restoreParam != null) {
			Log2.log(this, "parseIntent: restoreParam=" + restoreParam);
			String url = restoreParam.bundle.getString("url", "");
			if(url != null && !url.isEmpty()) {
				urlInput.setText(url);
				loadUrlFromInput();
			}
			shareManager.setPendingState(restoreParam);
			shareManager.restorePendingState();
			return;
		}

		Intent intent = getIntent();
		String action = intent.getAction();
		Log2.log(this, "parseIntent: action=" + action);
		if(action == null) return;
		if(!Intent.ACTION_SEND.equals(action)) return;
		Bundle extras = intent.getExtras();
		if(extras == null) return;
		if(!extras.containsKey(Intent.EXTRA_TEXT)) return;
		String text = extras.getString(Intent.EXTRA_TEXT);
		if(text == null) return;
		if(text.startsWith("http://") || text.startsWith("https://")) {
			urlInput.setText(text);
			loadUrlFromInput();
		}
	}

	/**
	 * The single button continues with capturedBitmap, which the failed crop left uncropped.
	 */
	private void showErrorDialog(final String fileName) {
		OptionDialogBuilder builder = new OptionDialogBuilder(this);

		builder.setButtonText(0, ResourceUtils.getString(this, 48));

		builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onClick(OptionDialogBuilder dialog, int id) {
				dialog.dismissDialog();
				sendBitmapToEditor(fileName);
			}
		});
		builder.setMessage(ResourceUtils.getString(this, 307));
		builder.show();
	}

	private void showOptionsMenu() {
		final QuickActionPopup popup = new QuickActionPopup(this);
		int pad = ResourceUtils.dpToPx(this, 8);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		layout.setMinimumWidth(ResourceUtils.dpToPx(this, 240));


		AppCompatCheckBox desktopSwitch = ViewUtils.createCenteredWidget(this);
		desktopSwitch.setText(ResourceUtils.getString(this, 300));
		desktopSwitch.setChecked(webView.isDesktopMode());
		desktopSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				// If the mode switch fails nothing else happens. On success the current page
				// reloads in the new mode, and the choice is stored as the Mode preference that
				// onCreate reads.
				if(!webView.setDesktopMode(!webView.isDesktopMode())) return;
				String url = webView.getCurrentUrl();
				if(url != null) webView.loadUrl(url);
				AppDatabase app = AppDatabase.getInstance();
				app.putString("Tool.WebCapture.Mode", webView.isDesktopMode() ? "desktop" : "");
			}
		});
		layout.addView(desktopSwitch);

		final CheckBox darkCheckBox = ViewUtils.createCenteredWidget(this);
		darkCheckBox.setText(ResourceUtils.getString(this, 301));
		darkCheckBox.setChecked(webView.isSupported());
		// The dark theme box appears only when BrowserPage.isLargeScreen is true.
		darkCheckBox.setVisibility(BrowserPage.isLargeScreen(this) ? View.VISIBLE: View.GONE);
		darkCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				switchTheme(darkCheckBox.isChecked());
			}
		});
		layout.addView(darkCheckBox);

		View div = new DividerView(this);
		int divPad = ResourceUtils.dpToPx(this, 8);
		div.setPadding(0, divPad, 0, divPad);
		layout.addView(div, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));


		ActionRow actions = new ActionRow(this);
		actions.addTextButton(ResourceUtils.getString(this, 62), DrawableIds.ic_help, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLinks2.openFaq(ToolWebCaptureActivity.this, "webpage-capture-options");
			}
		});
		layout.addView(actions);

		popup.setContentView(layout);
		popup.showQuick(optionsButton);
	}

	/**
	 * Prefills the name with initialName cut to 64 characters and saves url and name as a preset
	 * under the tool key. A blank name or a failed insert keeps the dialog open, the latter with
	 * an error. On success onSaved runs, with any exception it throws swallowed, and then the
	 * dialog closes.
	 */
	void showNameDialog(final String url, String initialName, final Runnable onSaved) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextInputLayout inputLayout = ViewUtils.createTextInputLayout(this);
		inputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
		inputLayout.setHintEnabled(false);
		layout.addView(inputLayout);

		final EditText input = inputLayout.getEditText();
		Objects.requireNonNull(input);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		ViewUtils.setImeAction(input, EditorInfo.IME_ACTION_DONE);
		input.setSingleLine(true);
		if(initialName != null) {
			input.setText(initialName.length() > 64 ? initialName.substring(0, 64): initialName);
		}

		TextView urlText = ViewUtils.createStartAlignedTextView(this);
		urlText.setMaxLines(3);
		urlText.setEllipsize(TextUtils.TruncateAt.END);
		urlText.setText(url);
		int urlPad = ResourceUtils.dpToPx(this, 8);
		urlText.setPadding(urlPad, urlPad, urlPad, 0);
		layout.addView(urlText);

		OptionDialogBuilder builder = new OptionDialogBuilder(this);
		builder.setButtonText(1, ResourceUtils.getString(this, 51));
		builder.setButtonText(0, ResourceUtils.getString(this, 72));
		builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onClick(OptionDialogBuilder dialog, int id) {
				if(id == 0) {
					String name = input.getText().toString().trim();
					if(name.length() <= 0) return;
					AppDatabase.PresetRecord preset = new AppDatabase.PresetRecord();
					preset.putString("url", url);
					preset.name = name;
					AppDatabase app = AppDatabase.getInstance();
					if(!app.insertPreset("Tool.WebCapture", preset)) {
						ErrorReporter.showError(ToolWebCaptureActivity.this, 44);
						return;
					}
					if(onSaved != null) {
						try {
							onSaved.run();
						} catch(Exception e2) {}
					}
				}
				dialog.dismissDialog();
			}
		});
		builder.setCustomView(layout);
		builder.setSizePercent(420, 0);
		builder.show();
	}

	private void sendBitmapToEditor(String fileName) {
		Uri imageUri = new Uri.Builder()
			.scheme("capture")
			.authority("com.iudesk.android.photo.editos")
			.appendPath(fileName + ".jpg")
			.build();
		DocumentInfo options = shareSource.getOptions();
		options.setUri(imageUri);
		options.setDisplayName(fileName + ".jpg");
		options.setSize(capturedBitmap.getWidth(), capturedBitmap.getHeight());
		shareManager.onImageChanged();
	}

	/**
	 * Arms the back confirmation only when a page URL exists and AlertDialogs.shouldShowDialog
	 * allows the tool's dialog; the callback is touched only on a change.
	 */
	private void updateSaveEnabled() {
		boolean enabled = webView.getCurrentUrl() != null && AlertDialogs.shouldShowDialog("Tool.WebCapture");
		if(enabled == backCallback.isEnabled()) return;
		backCallback.setEnabled(enabled);
	}

	@Override
	public boolean isSupportedRequest(int reqCode) {
		return ActivityHelper.isSupportedRequest(this, reqCode);
	}

	@Override
	public List getRequiredPermissions() {
		return ActivityHelper.getRequiredPermissions(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout contentLayout = getContentLayout();
		contentLayout.setFocusableInTouchMode(true);
		getAppBar().bindTitle(ResourceUtils.getString(this, 299));

		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.f);
		ColorStateList iconTint = ResourceUtils.getIconTint(this);

		progressBar = new LineProgressBar(this);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		contentLayout.addView(progressBar, par);
		progressBar.setVisibility(View.INVISIBLE);

		TextInputLayout inputLayout = ViewUtils.createTextInputLayout(this);
		inputLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		inputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
		inputLayout.setHintEnabled(false);
		inputLayout.setEnabled(false);
		contentLayout.addView(inputLayout, par);

		urlInput = inputLayout.getEditText();
		Objects.requireNonNull(urlInput);
		urlInput.setSingleLine(true);
		urlInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		ViewUtils.setImeAction(urlInput, EditorInfo.IME_ACTION_GO);
		urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Go, Send, Done or a hardware Enter key loads the typed URL; other actions return
				// false and are left to the default handling.
				if(actionId == EditorInfo.IME_ACTION_GO ||
				   actionId == EditorInfo.IME_ACTION_SEND ||
				   actionId == EditorInfo.IME_ACTION_DONE ||
				   (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					loadUrlFromInput();
					return true;
				}
				return false;
			}
		});

		ViewUtils.enableWebViewSlowDraw();
		webContainer = new FrameLayout(this);
		contentLayout.addView(webContainer, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.f));

		AppDatabase app = AppDatabase.getInstance();

		// The preferences hold "dark" or "desktop", or an empty string, as written by switchTheme
		// and the options menu.
		boolean isDark = "dark".equals(app.getString("Tool.WebCapture.Theme", ""));
		webView = BrowserPage.create(this, isDark, this);
		if(!webView.hasWebView()) {
			TextView errorText = ViewUtils.createTextViewWithGravity(this, Gravity.CENTER);
			errorText.setText(ResourceUtils.getString(this, 41));
			int pad = ResourceUtils.dpToPx(this, 16);
			errorText.setPadding(pad, pad, pad, pad);
			webContainer.addView(errorText);
		} else {
			boolean useDesktop = "desktop".equals(app.getString("Tool.WebCapture.Mode", ""));
			webView.setDesktopMode(useDesktop);
			webView.setMaxPixels(MemoryUtil.getMaxPixels(ToolWebCaptureActivity.this));
			webContainer.addView(webView.getWebView());
		}

		toolbar = new LinearLayout(this);
		toolbar.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout.addView(toolbar);

		backButton = ViewUtils.createSpinner(this);
		backButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_back, iconTint));
		backButton.setEnabled(false);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});
		backButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return webView.showHistoryMenu(ToolWebCaptureActivity.this, backButton, true, false);
			}
		});
		toolbar.addView(backButton, btnLp);

		forwardButton = ViewUtils.createSpinner(this);
		forwardButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_forward, iconTint));
		forwardButton.setEnabled(false);
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});
		forwardButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return webView.showHistoryMenu(ToolWebCaptureActivity.this, forwardButton, true, true);
			}
		});
		toolbar.addView(forwardButton, btnLp);

		stopButton = ViewUtils.createSpinner(this);
		stopButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_refresh, iconTint));
		stopButton.setEnabled(false);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
		toolbar.addView(stopButton, btnLp);

		optionsButton = ViewUtils.createSpinner(this);
		optionsButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_options, iconTint));
		optionsButton.setEnabled(false);
		optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOptionsMenu();
			}
		});
		toolbar.addView(optionsButton, btnLp);

		bookmarkButton = ViewUtils.createSpinner(this);
		bookmarkButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_bookmarks, iconTint));
		bookmarkButton.setEnabled(false);
		bookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBookmarks(ToolWebCaptureActivity.this, webView.getUrl(), webView.getPageTitle());
			}
		});
		toolbar.addView(bookmarkButton, btnLp);

		saveButton = ViewUtils.createSpinner(this);
		saveButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_capture));
		saveButton.setEnabled(false);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				captureWebPage();
			}
		});
		toolbar.addView(saveButton, btnLp);

		if(webView.hasWebView()) {
			inputLayout.setEnabled(true);
			optionsButton.setEnabled(true);
			bookmarkButton.setEnabled(true);
		}

		bannerView = new AdBannerView(this);
		contentLayout.addView(bannerView, new LinearLayout.LayoutParams(-1, -2));
		attachBanner(bannerView);

		// Gives the save panel the current capture and one DocumentInfo kept for the activity's
		// life; getPath returns a new time-based string on each call.
		shareSource = new ImageSavePanel.SaveHost() {

			private final DocumentInfo document = new DocumentInfo();

			@Override
			public String getPath() {
				return "ToolWebCaptureActivity:" + System.currentTimeMillis();
			}

			@Override
			public Bitmap getBitmap() {
				return capturedBitmap;
			}

			@Override
			public DocumentInfo getOptions() {
				return document;
			}

		};

		shareManager = new ImageSavePanel(this, shareSource);

		getOnBackPressedDispatcher().addCallback(this, backCallback);
	}

	@Override
	protected void onDestroy() {
		capturedBitmap = BitmapUtils.recycle(capturedBitmap);
		webView.destroy();
		bannerView.destroyBanner();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		webView.pause();
		bannerView.pauseBanner();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateSaveEnabled();
		bannerView.resumeBanner();
		webView.resume();
		// parseIntent waits for isAppReady, and through intentHandled it acts only on the first
		// such resume.
		if(isAppReady()) parseIntent();
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// Stored under the "url" key that parseIntent reads from the restore bundle.
		out.putString("url", webView.getUrl());
		shareManager.saveState(out);
	}

	@Override
	public View getContentView() {
		return toolbar;
	}

	@Override
	public void onProgressChanged(int progress) {
		progressBar.setProgress(progress);
	}

	@Override
	public void onPageStarted(String url) {
		// Shows the page URL in the bar and drops focus and keyboard, and the progress bar
		// restarts at 0 until onPageFinished hides it.
		urlInput.setText(url);
		ViewUtils.hideKeyboard(urlInput);
		urlInput.clearFocus();
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
	}

	@Override
	public void onPageFinished(String url) {
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onHistoryUpdated(String url, boolean backOrForward) {
		backButton.setEnabled(webView.canGoBack());
		forwardButton.setEnabled(webView.canGoForward());
		// Reload becomes available once a web view exists.
		stopButton.setEnabled(webView.hasWebView());
	}

	/**
	 * Holds the presets loaded for one key, an adapter over them and the id of the preset matching
	 * a given URL, or -1. reload must run before select or getAdapter, since it creates the
	 * adapter.
	 */
	static class BookmarkList {

		private final String key;
		private final List items;
		private ItemListDialog.ItemAdapter adapter;
		private long selectedId;

		public BookmarkList(String key) {
			this.selectedId = -1;
			this.key = key;
			this.items = new ArrayList();
		}

		public void reload() {
			items.clear();
			AppDatabase app = AppDatabase.getInstance();
			items.addAll(app.getPresets(key));
			selectedId = -1;
			adapter = new ItemListDialog.ItemAdapter(items);
		}

		/**
		 * Clears the stored id, then marks the first preset whose url equals the given one, here
		 * and in the adapter. The adapter is told only on a match.
		 */
		public void select(String url) {
			selectedId = -1;
			if(url == null) return;
			for(Object obj: items) {
				AppDatabase.PresetRecord preset = (AppDatabase.PresetRecord)obj;
				if(!url.equals(preset.getString("url", ""))) continue;
				adapter.setSelectedId(selectedId = preset.id);
				break;
			}
		}

		public boolean hasSelection() {
			return selectedId >= 0;
		}

		public ItemListDialog.ItemAdapter getAdapter() {
			return adapter;
		}

		/**
		 * Caps the list at 100 presets: at 99 one more is allowed, and at 100 an error with the
		 * limit filled in is shown and false is returned.
		 */
		public boolean canAddItem(Context context) {
			if(items.size() < 100) return true;
			Template tpl = new Template(ResourceUtils.getString(context, 696));
			tpl.putValue("max", "100");
			ErrorReporter.showErrorText(context, tpl.render());
			return false;
		}

	}

	/**
	 * Highlights the current URL and enables adding only when a URL exists and is not already
	 * bookmarked. Clicking an item closes the dialog and loads its url. BookmarkListener gets the
	 * same list, listener, view and picker so it and ListRefreshTask can rebuild this state after
	 * a save.
	 */
	public void showBookmarks(Context context, final String url, final String initialName) {
		final OptionDialogBuilder builder = new OptionDialogBuilder(context);
		final BookmarkList list = new BookmarkList("Tool.WebCapture");
		list.reload();
		list.select(url);
		final BackupPickerView dialog = new BackupPickerView(context);
		dialog.setAddButtonEnabled(url != null && !list.hasSelection());
		final RecyclerView recyclerView = dialog.getRecyclerView();
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		final ItemListDialog.ItemAdapter.OnItemClickListener clickListener = new ItemListDialog.ItemAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(AppDatabase.PresetRecord item) {
				builder.dismissDialog();
				urlInput.setText(item.getString("url", ""));
				loadUrlFromInput();
			}
		};
		ItemListDialog.ItemAdapter adapter = list.getAdapter();
		adapter.setListener(clickListener);
		recyclerView.setAdapter(adapter);

		int selPos = adapter.findSelectedPosition();
		// A position of 0 or less causes no scroll.
		if(selPos > 0) ViewUtils.scrollToPositionCentered(recyclerView, selPos);

		dialog.setOnEventListener(new BookmarkListener(this, url, list, initialName, clickListener, recyclerView, dialog));


		builder.setTitle(ResourceUtils.getString(context, 695));
		builder.setButtonText(1, ResourceUtils.getString(context, 52));

		builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onClick(OptionDialogBuilder dialog, int id) {
				dialog.dismissDialog();
			}
		});
		builder.setCustomView(dialog);
		builder.setSizePercent(420, 0);
		builder.show();
	}


}
