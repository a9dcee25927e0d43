/*
 * Loads an image Uri into the CurveHostView session and reports the outcome to a
 * PhotoLoadCallback. loadPhoto chooses a route from the Uri. A null Uri fails at once. Create and
 * recent Uris under a fixed authority call createDocument or openRecent. Any other Uri is opened
 * with loadImage on a background thread. From there, SVG sources go to bitmapHandler for a size
 * dialog, and documents whose first sample size is above 1 go to samplingHandler for a sampling
 * choice. All other documents load directly. A completed or failed load posts to mainHandler,
 * whose message, handled on the main thread, calls the listener.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Size;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;
import java.util.Objects;

import app.storage.Formats;
import app.storage.Template;
import app.storage.WeakHandler;
import app.dialog.AlertDialogs;
import app.dialog.AppSettings;
import lib.exception.LException;
import lib.exception.LFileNotFoundException;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.SvgImageSource;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import photo.CurveDocument;
import app.curve.CurveHostView;
import util.ResourceUtils;

/**
 * Opens a Uri into the session on a background thread. Each stage reports back through its own
 * WeakHandler, and onMessage dispatches on the sender. The result handler uses what 0 for success
 * and 1 for failure. The sampling and bitmap handlers use what 1 to mean downscaling was
 * requested.
 */
public class PhotoLoader implements WeakHandler.MessageListener {
	/**
	 * Receives the outcome on the main thread together with the requested Uri. The Uri is null
	 * when loadPhoto was given null.
	 */
	public interface PhotoLoadCallback {
		void onLoaded(boolean success, Uri uri);
	}

	/**
	 * Each stage gets its own handler because the what codes overlap between stages. onMessage
	 * tells them apart by comparing the sender's identity.
	 */
	private final WeakHandler mainHandler = new WeakHandler(this);
	private final WeakHandler samplingHandler = new WeakHandler(this);
	private final WeakHandler bitmapHandler = new WeakHandler(this);

	private final Context context;
	private final CurveHostView session;

	/**
	 * Each loadPhoto call replaces this listener. A result still in flight is delivered to
	 * whichever listener is current when it arrives.
	 */
	private PhotoLoadCallback listener;

	public PhotoLoader(Context context, CurveHostView session) {
		this.context = context;
		this.session = session;
	}

	/**
	 * The path is appended after the localized title. This is called from background runnables as
	 * well as from loadPhoto on the calling thread.
	 */
	private void showError(LException e, String path) {
		log.Log2.error(e);

		String title = ResourceUtils.getString(context, 44);
		ErrorReporter.showErrorTextWithException(context, title + " : " + path, e, true);
	}

	/**
	 * Runs on a background thread. On failure, the session's document is closed before the error
	 * is shown. The result is posted as what 0 or 1 with the document's Uri.
	 */
	private void loadDocument(CurveDocument doc, boolean loadData) {
		int message;

		try {
			session.openDocument(doc, loadData);
			message = 0;
		} catch (LException e) {
			session.closeDocument();
			showError(e, doc.getUri().toString());
			message = 1;
		}

		mainHandler.sendMessage(mainHandler.obtainMessage(message, doc.getUri()));
	}

	private void loadDocumentInBackground(final CurveDocument doc, final boolean loadData) {
		new BusyDialogController(context).runInBackground(new Runnable() {
			@Override
			public void run() {
				loadDocument(doc, loadData);
			}
		});
	}

	/**
	 * Follows the same pattern as loadDocument, but for SVG sources. msg is the downscaling flag
	 * from loadPhoto and is passed to scaleImage unchanged.
	 */
	private void scaleBitmap(SvgImageSource bitmap, int width, int height, int msg) {
		int message;

		try {
			session.scaleImage(bitmap, width, height, msg);
			message = 0;
		} catch (LException e) {
			session.closeDocument();
			showError(e, bitmap.getUri().toString());
			message = 1;
		}

		mainHandler.sendMessage(mainHandler.obtainMessage(message, bitmap.getUri()));
	}

	private void scaleBitmapAsync(final SvgImageSource bitmap, final int width, final int height, final int msg) {
		new BusyDialogController(context).runInBackground(new Runnable() {
			@Override
			public void run() {
				scaleBitmap(bitmap, width, height, msg);
			}
		});
	}

	/**
	 * Only the two fixed modes are stored. The ask option, or any other id, leaves the stored mode
	 * unchanged, so a later load that needs sampling shows the dialog again.
	 */
	private void savePreference(int id) {
		if (id == res.ViewIds.samplingBestQuality) {
			AppSettings.setSamplingMode("BestQuality");
		} else if (id == res.ViewIds.samplingBestResolution) {
			AppSettings.setSamplingMode("BestResolution");
		}
	}

	@Override
	public void onMessage(WeakHandler sender, Message msg) {
		if (sender == mainHandler) {
			// A result that arrives with no listener set is dropped without logging.
			if (listener == null) {
				return;
			}

			// Exceptions thrown by the listener or the logging are logged and not rethrown.
			try {
				if (msg.what == 0) {
					listener.onLoaded(true, (Uri)msg.obj);

					log.Log2.event(context, "PhotoLoader.Success." +
						session.getBitmapWidth() + "x" + session.getBitmapHeight());
				} else if (msg.what == 1) {
					listener.onLoaded(false, (Uri)msg.obj);
					log.Log2.event(context, "PhotoLoader.Failure");
				}
			} catch (Exception e) {
				log.Log2.error(e);
			}
		} else if (sender == samplingHandler) {
			final CurveDocument doc = (CurveDocument)msg.obj;

			if (doc == null) {
				return;
			}

			// what carries the isDownscaling flag from loadPhoto, and here it becomes the loadData
			// argument.
			final boolean loadData = msg.what != 0;

			int[] sampleSizes = doc.getSampleSizes();
			String samplingMode = AppSettings.getSamplingMode();

			// When sampling is disabled, the user gets no choice. Sample 0 is selected and a
			// notice shows the original and reduced sizes. Both dismissing and accepting the
			// notice continue the load.
			if (! CurveDocument.isSamplingEnabled()) {
				doc.selectSample(0);

				Template template = new Template(ResourceUtils.getString(context, 223));
				template.putValue("size", Formats.formatDimensions(doc.getWidth(), doc.getHeight()));
				template.putValue("newSize", Formats.formatDimensions(doc.getSampleWidth(0), doc.getSampleHeight(0)));

				AlertDialogs.showSimpleDialog(context, template.render(), new AlertDialogs.ConfirmCallback() {
					@Override
					public void onDismiss() {
						loadDocumentInBackground(doc, loadData);
					}

					@Override
					public void onAccept() {
						loadDocumentInBackground(doc, loadData);
					}
				}, "PhotoLoader.SamplingNotice");
			} else if (samplingMode.equals("BestQuality")) {
				doc.selectSample(0);
				loadDocumentInBackground(doc, loadData);
			} else if (samplingMode.equals("BestResolution")) {
				doc.selectSample(sampleSizes[sampleSizes.length - 1]);
				loadDocumentInBackground(doc, loadData);
			} else {
				// When no usable mode is stored, the user is asked. The dialog offers a radio
				// group for remembering the choice, plus either one button per size or a single
				// confirm button.
				OptionDialogBuilder dialog = new OptionDialogBuilder(context);
				dialog.setTitle(ResourceUtils.getString(context, 221));

				// Build the dialog content view
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);

				int dp8 = ResourceUtils.dp(context, 8);
				layout.setPadding(dp8, 0, dp8, dp8);

				TextView messageView = ViewUtils.createStartAlignedTextView(context);
				messageView.setPadding(0, 0, 0, dp8);
				layout.addView(messageView);

				String rawMessage = ResourceUtils.getString(context, 222);

				// Sampling options

				RadioGroup radioGroup = new RadioGroup(context);
				radioGroup.setOrientation(LinearLayout.VERTICAL);
				radioGroup.setPadding(0, 0, 0, dp8);
				layout.addView(radioGroup);

				AppCompatRadioButton rb1 = ViewUtils.createCenteredCompoundView(context);
				rb1.setId(res.ViewIds.samplingAsk);
				rb1.setText(ResourceUtils.getString(context, 735));
				rb1.setChecked(false);
				radioGroup.addView(rb1);

				AppCompatRadioButton rb2 = ViewUtils.createCenteredCompoundView(context);
				rb2.setId(res.ViewIds.samplingBestQuality);
				rb2.setText(ResourceUtils.getString(context, 736));
				rb2.setChecked(false);
				radioGroup.addView(rb2);

				AppCompatRadioButton rb3 = ViewUtils.createCenteredCompoundView(context);
				rb3.setId(res.ViewIds.samplingBestResolution);
				rb3.setText(ResourceUtils.getString(context, 737));
				rb3.setChecked(false);
				radioGroup.addView(rb3);

				// Ask is preselected, so confirming without changing it stores nothing. Checking
				// another option before confirming stores that mode.
				radioGroup.check(res.ViewIds.samplingAsk);

				// One button for each sample size
				if (sampleSizes.length > 1) {
					Template template = new Template(ResourceUtils.getString(context, 224));
					template.putValue("size", Formats.formatDimensions(doc.getWidth(), doc.getHeight()));

					messageView.setText(rawMessage + "\n\n" + template.render());

					int dp16 = ResourceUtils.dp(context, 16);

					for (int i = 0; i < sampleSizes.length; i++) {
						final int sample = sampleSizes[i];

						Template template2 = new Template(doc.getSampleLabel(context, sample));
						template2.putValue("size", Formats.formatDimensions(doc.getSampleWidth(sample), doc.getSampleHeight(sample)));

						AppCompatButton button = ViewUtils.createAppCompatWidget(context);
						button.setText(template2.render());
						button.setPadding(dp16, dp16, dp16, dp16);

						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The dialog is dismissed before the background load starts. The
								// radio choice is saved only when a size is actually picked.
								dialog.dismissDialog();
								doc.selectSample(sample);
								loadDocumentInBackground(doc, loadData);
								savePreference(radioGroup.getCheckedRadioButtonId());
							}
						});

						layout.addView(button);
					}
				}
				// Show simple dialog
				else {
					// When there is a single size, sample 0 is described with both the original
					// and the reduced dimensions. Button 0 continues the load.
					Template template = new Template(ResourceUtils.getString(context, 223));
					template.putValue("size", Formats.formatDimensions(doc.getWidth(), doc.getHeight()));
					template.putValue("newSize", Formats.formatDimensions(doc.getSampleWidth(0), doc.getSampleHeight(0)));

					messageView.setText(rawMessage + "\n\n" + template.render());

					dialog.setButtonText(0, ResourceUtils.getString(context, 48));
					dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
						@Override
						public void onClick(OptionDialogBuilder dialogBuilder, int i) {
							dialogBuilder.dismissDialog();
							loadDocumentInBackground(doc, loadData);
							savePreference(radioGroup.getCheckedRadioButtonId());
						}
					});
				}

				// The content is wrapped in a scroll view so that a long list of size buttons
				// still fits. The scrollbar is kept visible.
				ScrollView scrollView = new ScrollView(context);
				scrollView.setScrollbarFadingEnabled(false);
				scrollView.addView(layout);

				dialog.setCustomView(scrollView);
				dialog.show();
			}
		} else if (sender == bitmapHandler) {
			final SvgImageSource bitmap = (SvgImageSource)msg.obj;
			final int downscaling = msg.what;

			if (bitmap == null) {
				return;
			}

			// The SVG gets one eighth of the session's memory limit. For example, a limit of
			// 800000000 gives 100000000. calculateSize fits the starting dimensions to this
			// budget, and the same budget is checked again on confirm.
			final long maxSize = session.getMaxMemorySize() / 8;

			Size preferredSize = bitmap.calculateSize(maxSize);

			final int width = preferredSize.getWidth();
			final int height = preferredSize.getHeight();

			int spacing = ResourceUtils.dp(context, 8);
			ResourceUtils.dp(context, 42);

			// Maximum 5 characters only
			final InputFilter[] filters = new InputFilter[] {
				new InputFilter.LengthFilter(5),
			};

			// Both fields share these parameters with weight 1, so they split the row's spare
			// width evenly around the multiplication sign.
			final LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
				ResourceUtils.dp(context, 90), LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

			final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textParams.topMargin = spacing;
			textParams.leftMargin = spacing;
			textParams.rightMargin = spacing;

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);

			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			layout.addView(linearLayout);

			TextInputLayout widthLayout = ViewUtils.createTextInputLayout(context);
			widthLayout.setHint(ResourceUtils.getString(context, 104));
			linearLayout.addView(widthLayout, fieldParams);

			EditText widthField = widthLayout.getEditText();
			Objects.requireNonNull(widthField);
			widthField.setInputType(InputType.TYPE_CLASS_NUMBER);
			ViewUtils.setImeAction(widthField, EditorInfo.IME_ACTION_NEXT);
			widthField.setText(String.format(Locale.US, "%d", width));
			ViewUtils.moveCursorToEndDeferred(widthField);
			// Both fields use the same five-character filter, so the largest value that can be
			// typed is 99999.
			widthField.setFilters(filters);

			TextView xView = ViewUtils.createStartAlignedTextView(context);
			xView.setText(" \u00D7 ");
			linearLayout.addView(xView);

			TextInputLayout heightLayout = ViewUtils.createTextInputLayout(context);
			heightLayout.setHint(ResourceUtils.getString(context, 105));
			linearLayout.addView(heightLayout, fieldParams);

			EditText heightField = heightLayout.getEditText();
			Objects.requireNonNull(heightField);
			heightField.setInputType(InputType.TYPE_CLASS_NUMBER);
			ViewUtils.setImeAction(heightField, EditorInfo.IME_ACTION_DONE);
			heightField.setText(String.format(Locale.US, "%d", height));
			ViewUtils.moveCursorToEndDeferred(heightField);
			heightField.setFilters(filters);

			// Checked by default. It is handed to AspectRatioLinker together with both fields and
			// the size label.
			final AppCompatCheckBox switchView = ViewUtils.createCenteredWidget(context);
			switchView.setText(ResourceUtils.getString(context, 170));
			switchView.setChecked(true);
			layout.addView(switchView, textParams);

			final TextView sizeView = ViewUtils.createStartAlignedTextView(context);
			sizeView.setTextColor(ResourceUtils.getColor(context, res.AttrIds.sizeInfoColor));
			layout.addView(sizeView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

			// Attach listeners...
			new AspectRatioLinker(width, height, maxSize).bindLinkedFields(
				widthField, heightField, switchView, sizeView);

			final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
			dialog.setTitle(ResourceUtils.getString(context, 152));
			dialog.setButtonText(1, ResourceUtils.getString(context, 51));
			dialog.setButtonText(0, ResourceUtils.getString(context, 53));

			dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
				@Override
				public void onClick(OptionDialogBuilder dialogBuilder, int which) {
					// Button 0 confirms. An empty or unparsable field counts as 0. When
					// updateSizeLabel rejects the size, the method returns before dismissing, so
					// the dialog stays open for correction. Any other button only dismisses the
					// dialog, which posts no result, so the listener is not called.
					if (which == 0) {
						int w = ViewUtils.getIntOrDefault(widthField, 0);
						int h = ViewUtils.getIntOrDefault(heightField, 0);

						// Check dimensions
						if (! AspectRatioLinker.updateSizeLabel(sizeView, w, h, maxSize)) {
							return;
						}

						// Scale the bitmap
						scaleBitmapAsync(bitmap, w, h, downscaling);
					}

					dialogBuilder.dismissDialog();
				}
			});

			dialog.setCustomView(layout);
			dialog.show();
		}
	}

	public void loadPhoto(final Uri uri, final boolean isDownscaling, PhotoLoadCallback listener) {
		this.listener = listener;

		if (uri == null) {
			log.Log2.event(context, "PhotoLoader.Null");

			session.closeDocument();
			showError(new LFileNotFoundException(null), null);

			// A null Uri is reported as what 1 with a null Uri, on the same main-thread path as
			// the other failures.
			mainHandler.sendMessage(mainHandler.obtainMessage(1, uri));
		} else if ("create".equals(uri.getScheme()) &&
			"com.iudesk.android.photo.editos".equals(uri.getAuthority())) {
			// A create Uri builds a new document from the Uri itself rather than reading an image.
			log.Log2.event(context, "PhotoLoader.Create");

			new BusyDialogController(context).runInBackground(new Runnable() {
				@Override
				public void run() {
					int message;

					try {
						session.createDocument(uri);
						message = 0;
					} catch (LException e) {
						session.closeDocument();
						showError(e, uri.toString());
						message = 1;
					}

					mainHandler.sendMessage(mainHandler.obtainMessage(message, uri));
				}
			});
		} else if ("recent".equals(uri.getScheme()) &&
			"com.iudesk.android.photo.editos".equals(uri.getAuthority())) {
			// A recent Uri reopens an entry through the session's openRecent.
			log.Log2.event(context, "PhotoLoader.Recent");

			new BusyDialogController(context).runInBackground(new Runnable() {
				@Override
				public void run() {
					int message;

					try {
						session.openRecent(uri);
						message = 0;
					} catch (LException e) {
						session.closeDocument();
						showError(e, uri.toString());
						message = 1;
					}

					mainHandler.sendMessage(mainHandler.obtainMessage(message, uri));
				}
			});
		} else {
			log.Log2.event(context, "PhotoLoader.Uri");

			new BusyDialogController(context).runInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						CurveDocument doc = session.loadImage(uri);

						// SVG sources skip the sampling step. They are rasterized at a size the
						// user confirms in the bitmapHandler dialog.
						if (doc.getFormat() == LBitmapCodec.ImageFormat.SVG) {
							SvgImageSource bitmap = SvgImageSource.create(context, uri);
							bitmapHandler.sendMessage(bitmapHandler.obtainMessage(isDownscaling ? 1 : 0, bitmap));
						} else if (doc.getSampleSize(0) > 1) {
							// A first sample size above 1 sends the document to the main thread,
							// where the stored mode or a dialog chooses the sample.
							samplingHandler.sendMessage(samplingHandler.obtainMessage(isDownscaling ? 1 : 0, doc));
						} else {
							// Otherwise the document loads right here on the background thread,
							// with no dialog.
							loadDocument(doc, isDownscaling);
						}
					} catch (LException e) {
						// A failure in loadImage or SvgImageSource.create closes the session's
						// document and reports failure directly.
						session.closeDocument();
						showError(e, uri.toString());
						mainHandler.sendMessage(mainHandler.obtainMessage(1, uri));
					}
				}
			});
		}
	}

	public void closeSession() {
		session.closeDocument();
	}
}
