/*
 * Lets the user open or receive a video, play it under a custom control overlay, grab the current
 * frame as a bitmap, then crop and name it and hand it to an ImageSavePanel. Document picks,
 * shares, clipboard pastes and restored state all go through loadVideo, which calls setVideoUri
 * after the media permission step. The activity serves as the player's own PlayerControls, and a
 * WeakHandler tick drives updateProgress while playback runs. The frame field owns the captured
 * bitmap: captureFrame fills it, showCropDialog may swap in a cropped copy, sendToEditor describes
 * it, and onDestroy recycles it.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Objects;

import androidx.activity.OnBackPressedCallback;
import ads.AdBannerView;
import services.Analytics;
import clipboard.ClipboardHelper;
import app.storage.Formats;
import app.storage.WeakHandler;
import compat.BundleUtil;
import app.dialog.AlertDialogs;
import app.curve.DocumentInfo;
import lib.image.bitmap.BitmapUtils;
import lib.widget.ErrorReporter;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.PlayerControls;
import lib.widget.QuickActionPopup;
import lib.widget.SuffixButton;
import lib.widget.VideoPlayer;
import lib.widget.ViewUtils;
import log.Log2;
import app.media.MediaStorePermissions;
import app.media.StorageUtils;
import res.ColorRes;
import res.DrawableIds;
import app.activity2.RestoreParam;
import util.ResourceUtils;

import lib.exception.LException;

public class ToolVideoCaptureActivity extends BaseActivity implements PlayerControls, WeakHandler.MessageListener {
	private static final String PATH = "Tool.VideoCapture";
	private static final String KEY_URI = "uri";

	/**
	 * Registered in onResume and unregistered in onPause, so it only pauses playback while the
	 * activity is in the foreground. ACTION_AUDIO_BECOMING_NOISY is the platform broadcast sent
	 * when audio output is about to move to the speaker.
	 */
	private static class AudioNoisyReceiver extends android.content.BroadcastReceiver {
		private final ToolVideoCaptureActivity activity;

		public AudioNoisyReceiver(ToolVideoCaptureActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				activity.savePositionAndPause();
			}
		}
	}

	private VideoPlayer videoView;
	private LinearLayout controlBar;
	private LinearLayout bottomBar;
	private ImageButton openButton;
	private ImageButton cropButton;
	private ImageButton rewindButton;
	private ImageButton playButton;
	private ImageButton forwardButton;
	private ImageButton speedButton;
	private LabeledSlider seekBar;
	private TextView positionView;
	private TextView durationView;
	private MediaController.MediaPlayerControl mediaControl;
	private StringBuilder formatBuilder;
	private Formatter formatter;
 	/**
 	 * True between a first show and the next hide. It gates the one-time progress and control
 	 * refresh in show.
 	 */
 	private boolean controlsShown;
 	/**
 	 * Set while the user drags the seek slider. It makes updateProgress return 0 without touching
 	 * the views, and it stops the tick from rescheduling.
 	 */
 	private boolean seeking;
 	/**
 	 * Playback position in milliseconds. It is saved on pause and on a noisy-audio event, sought
 	 * back to in onResume, and reset to 0 when a new video is set.
 	 */
 	private int savedPosition;
	private Uri videoUri;
	/**
	 * Captured frame owned by this activity. It is recycled before each new capture and again in
	 * onDestroy.
	 */
	private Bitmap frame;
	private AudioNoisyReceiver noisyReceiver;
	private AdBannerView adView;

	private ImageSavePanel captureHelper;
	private ImageSavePanel.SaveHost captureCallbacks;
	private String customName;

	/**
	 * Makes parseIntent run at most once per instance, even though onResume calls it on every
	 * resume.
	 */
	private boolean intentParsed = false;
	/**
	 * Starts disabled so the default back action applies. syncCropEnabled turns it on only while a
	 * video is loaded and AlertDialogs.shouldShowDialog(PATH) holds; back then asks for
	 * confirmation, and accepting finishes the activity.
	 */
	private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
		@Override
		public void handleOnBackPressed() {
			String msg = ResourceUtils.getString(ToolVideoCaptureActivity.this, 302);
			AlertDialogs.showMenuDialog(ToolVideoCaptureActivity.this, msg, false,
					new AlertDialogs.ConfirmCallback() {
						@Override
						public void onAccept() {
							finish();
						}

						@Override
						public void onDismiss() {
						}
					}, "Tool.VideoCapture");
		}
	};

	@Override
	public boolean isSupportedRequest(int curFeatures) {
		return ActivityHelper.isSupportedRequest(this, curFeatures);
	}

	protected boolean isImmersiveMode() {
		return false;
	}

	@Override
	public List getRequiredPermissions() {
		return ActivityHelper.getRequiredPermissions(this);
	}

	@Override
	public void onMessage(WeakHandler handler, Message msg) {
		// Only message 2 from playbackHandler is handled. It refreshes progress, then reschedules
		// itself only while playing and not seeking, so pausing lets the tick lapse until show
		// sends it again.
		if (handler != playbackHandler) return;
		switch (msg.what) {
			case 2:
				int pos = updateProgress();
				if (!seeking && mediaControl != null && mediaControl.isPlaying()) {
					// Aligns the next tick to the next whole second of playback. For example, at
					// pos 12345 the delay is 1000 - 345 = 655 ms, so the next tick lands at 13000,
					// when the seconds shown change.
					handler.sendEmptyMessageDelayed(2, 1000 - (pos % 1000));
				}
				break;
		}
	}

	/**
	 * Called from onPause, from the noisy-audio receiver and before the speed menu opens. Pausing
	 * only when playing avoids a pause call on an idle player.
	 */
	public void savePositionAndPause() {
		if (mediaControl != null) {
			savedPosition = mediaControl.getCurrentPosition();
			if (mediaControl.isPlaying()) {
				mediaControl.pause();
			}
			updatePlayIcon();
		}
	}

	public void restorePosition() {
		if (mediaControl != null) {
			mediaControl.seekTo(savedPosition);
			updateProgress();
		}
	}

	@Override
	public void show() {
		show(3000);
	}

	@Override
	public View getContentView() {
		return controlBar;
	}

	@Override
	public void show(int timeout) {
		// The progress and control refresh runs only on the first call after hide clears
		// controlsShown. The icon refresh and the tick run on every call.
		if (!controlsShown) {
			updateProgress();
			updateControlsEnabled();
			controlsShown = true;
		}

		updatePlayIcon();
		playbackHandler.sendEmptyMessage(2);
	}

	@Override
	public void setEnabled(boolean enable) {
		if (playButton != null) playButton.setEnabled(enable);
		if (forwardButton != null) forwardButton.setEnabled(enable);
		if (rewindButton != null) rewindButton.setEnabled(enable);
		if (speedButton != null) speedButton.setEnabled(enable);
		if (cropButton != null) cropButton.setEnabled(enable);
		if (seekBar != null) seekBar.setEnabled(enable);
		updateControlsEnabled();
	}

	@Override
	public boolean isShowing() {
		return controlsShown;
	}

	@Override
	public void hide() {
		if (controlsShown) {
			controlsShown = false;
		}

		updatePlayIcon();
	}

	/**
	 * The player passes itself in here. Until then every control method sees a null mediaControl
	 * and leaves the player alone.
	 */
	@Override
	public void setMediaPlayer(MediaController.MediaPlayerControl player) {
		mediaControl = player;
		updatePlayIcon();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewGroup parent = getContentLayout();
		getAppBar().bindTitle(ResourceUtils.getString(this, 302));
		setTitleBarVisible(false);

		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, ResourceUtils.getLocale(this));

		FrameLayout videoLayout = new FrameLayout(this);
		// Height 0 with weight 1 lets the video area take whatever vertical space the bottom bar
		// and banner leave free.
		parent.addView(videoLayout, new LinearLayout.LayoutParams(-1, 0, 1f));

		videoView = VideoPlayer.create(this);
		videoView.setMediaControls(this);
		FrameLayout.LayoutParams videoParam = new FrameLayout.LayoutParams(-1, -1);
		videoParam.gravity = Gravity.CENTER;
		videoLayout.addView(videoView.getView(), videoParam);

		LinearLayout videoHeader = new LinearLayout(this);
		videoHeader.setOrientation(LinearLayout.VERTICAL);
		// The header holds the volume button and the control bar, and sits over the bottom edge of
		// the video.
		FrameLayout.LayoutParams overlayParam = new FrameLayout.LayoutParams(-1, -2);
		overlayParam.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		videoLayout.addView(videoHeader, overlayParam);

		ColorStateList iconTint = ResourceUtils.getColorStateList(this, ColorRes.overlayIcon);
		ImageButton volumeButton = ViewUtils.createImageButton(this);
		volumeButton.setMinimumWidth(ResourceUtils.toPx(this, 42));
		volumeButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_volume_on, iconTint));
		volumeButton.setBackgroundResource(DrawableIds.bg_round_button);

		volumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int volume = videoView.getVolume();
				// Mute toggles between 0 and 100. Any nonzero volume counts as unmuted and goes to
				// 0, and the icon is set to match the new state.
				boolean muted = volume == 0;
				videoView.setVolume(muted ? 100 : 0);
				volumeButton.setImageDrawable(
						ResourceUtils.getTintedDrawable(ToolVideoCaptureActivity.this,
						muted ? DrawableIds.ic_volume_on : DrawableIds.ic_volume_off, iconTint));
			}
		});

		LinearLayout.LayoutParams speedExParam = new LinearLayout.LayoutParams(-2, -2);
		speedExParam.gravity = Gravity.END;
		videoHeader.addView(volumeButton, speedExParam);

		controlBar = new LinearLayout(this);

		// Forced left-to-right so that position, slider and duration keep their order under
		// right-to-left locales. subBar does the same for rewind, play and forward.
		controlBar.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
		controlBar.setOrientation(LinearLayout.HORIZONTAL);
		controlBar.setGravity(Gravity.CENTER_VERTICAL);
		controlBar.setBackgroundColor(ResourceUtils.getColor(this, ColorRes.overlayBackground));

		int pad = ResourceUtils.toPx(this, 8);
		controlBar.setPadding(pad, pad, pad, pad);
		videoHeader.addView(controlBar, new LinearLayout.LayoutParams(-1, -2));

		LinearLayout.LayoutParams wrapParam = new LinearLayout.LayoutParams(-2, -2);
		LinearLayout.LayoutParams stickParam = new LinearLayout.LayoutParams(0, -2, 1f);

		positionView = ViewUtils.createTextView(this);
		positionView.setText(formatTime(0));
		controlBar.addView(positionView, wrapParam);

		seekBar = new LabeledSlider(this);
		// The slider works in thousandths of the duration. updateProgress and seekListener convert
		// between that range and milliseconds.
		seekBar.setRange(0, 1000);
		seekBar.setEnabled(false);
		seekBar.setOnSliderChangeListener(seekListener);
		controlBar.addView(seekBar, stickParam);

		durationView = ViewUtils.createTextView(this);
		durationView.setText(formatTime(0));
		controlBar.addView(durationView, wrapParam);

		bottomBar = new LinearLayout(this);
		bottomBar.setOrientation(LinearLayout.HORIZONTAL);
		parent.addView(bottomBar);

		ColorStateList tint = ResourceUtils.getIconTint(this);
		LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(0, -1, 1f);
		// Weight 3 for the three-button sub bar against weight 1 for open, speed and crop gives
		// all six buttons equal width.
		LinearLayout.LayoutParams btnParam2 = new LinearLayout.LayoutParams(0, -1, 3f);

		openButton = ViewUtils.createImageButton(this);
		openButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_open, tint));
		openButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// API 29 and above use the storage access framework picker. Both branches use
				// request code 5020 and PATH as the tag, which handlePickResult matches.
				if (Build.VERSION.SDK_INT >= 29) {
					ImagePicker.startSafDocumentPicker(ToolVideoCaptureActivity.this, 5020,
							"video/*", false, PATH);
				}
				else {
					ImagePicker.launchOpenableDocument(ToolVideoCaptureActivity.this,
							5020, "video/*", false, PATH);
				}
			}
		});

		bottomBar.addView(openButton, btnParam);

		LinearLayout subBar = new LinearLayout(this);
		subBar.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
		subBar.setOrientation(LinearLayout.HORIZONTAL);
		bottomBar.addView(subBar, btnParam2);

		rewindButton = ViewUtils.createImageButton(this);
		rewindButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_rewind, tint));
		// Playback buttons start disabled; the player enables them through setEnabled.
		rewindButton.setEnabled(false);
		rewindButton.setOnClickListener(rewindListener);
		subBar.addView(rewindButton, btnParam);

		playButton = ViewUtils.createImageButton(this);
		playButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_pause, tint));
		playButton.setEnabled(false);
		playButton.setOnClickListener(playPauseListener);
		subBar.addView(playButton, btnParam);

		forwardButton = ViewUtils.createImageButton(this);
		forwardButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_forward, tint));
		forwardButton.setEnabled(false);
		forwardButton.setOnClickListener(forwardListener);
		subBar.addView(forwardButton, btnParam);

		speedButton = ViewUtils.createImageButton(this);
		speedButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_speed, tint));
		speedButton.setEnabled(false);
		speedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSpeedMenu();
			}
		});

		bottomBar.addView(speedButton, btnParam);

		cropButton = ViewUtils.createImageButton(this);
		cropButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_capture, tint));
		cropButton.setEnabled(false);
		cropButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				captureFrame();
			}
		});

		bottomBar.addView(cropButton, btnParam);

		// getBitmap returns whatever frame holds at call time, so the panel always sees the latest
		// capture or crop. sendToEditor fills the shared options object before notifying the
		// panel.
		captureCallbacks = new ImageSavePanel.SaveHost() {
			private final DocumentInfo options = new DocumentInfo();

			@Override
			public Bitmap getBitmap() {
				return frame;
			}

			@Override
			public String getPath() {
				return "ToolVideoCaptureActivity:" + System.currentTimeMillis();
			}

			@Override
			public DocumentInfo getOptions() {
				return options;
			}
		};

		captureHelper = new ImageSavePanel(this, captureCallbacks);

		adView = new AdBannerView(this);
		parent.addView(adView, new LinearLayout.LayoutParams(-1, -2));
		attachBanner(adView);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getOnBackPressedDispatcher().addCallback(this, backCallback);

		// Pasting or dropping video content onto the video area loads only the first URI received.
		ClipboardHelper.register(this, videoLayout,
				new String[]{ "video/*" },
				new ClipboardHelper.MediaPickCallback() {
			@Override
					public void onUrisReceived(ArrayList uris) {
				if (uris.size() > 0) {
					loadVideo((Uri) uris.get(0));
				}
			}
		});
	}

	private void syncCropEnabled() {
		// Re-evaluated on resume and after each new video, so the back confirmation follows both
		// the loaded state and the dialog preference.
		boolean enabled = videoUri != null && AlertDialogs.shouldShowDialog(PATH);
		if (enabled != backCallback.isEnabled()) {
			backCallback.setEnabled(enabled);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// When consumeRestoreFlag returns true the result is not handled here.
		if (consumeRestoreFlag()) return;

		handlePickResult(requestCode, resultCode, data);
	}

	private boolean handlePickResult(int requestCode, int resultCode, Intent data) {
		Uri uri = ImagePicker.pickUriResultWithTag(5020, requestCode, resultCode, data, PATH);
		if (uri != null) {
			loadVideo(uri);
			return true;
		}
		return false;
	}

	private void loadVideo(Uri uri) {
		if (Lifecycle.isBlocked(this, uri)) {
			return;
		}
		// setVideoUri runs whatever value granted has.
		MediaStorePermissions.PermissionCallback loadVideo = new MediaStorePermissions.PermissionCallback() {
			@Override
			public void onResult(boolean granted) {
				setVideoUri(uri);
			}
		};

		MediaStorePermissions.ensureMediaPermission(this, 1,
				uri, false, true, loadVideo);
	}

	/**
	 * A null URI is ignored and leaves the current video in place. savedPosition is reset so the
	 * next onResume does not seek the new video to the old one's position, and customName is
	 * cleared so the crop dialog proposes a name from the new file.
	 */
	private void setVideoUri(android.net.Uri uri) {
		if (uri != null) {
			videoUri = uri;
			customName = null;
			videoView.setVideoUri(uri);
			videoView.start();
			savedPosition = 0;
			syncCropEnabled();
		}
	}

	private void parseIntent() {
		if (intentParsed) return;
		intentParsed = true;

		// On restore, a stored activity result that resolves to a video ends the method at once.
		// Otherwise the URI saved in onSaveInstanceState under KEY_URI is reloaded and the saved
		// panel state is handed back to captureHelper.
		RestoreParam restore = getRestoreParam();
		if (restore != null) {
			Log2.info(this, "parseIntent: restoreParam=" + restore);

			if (restore.hasResult) {
				if (handlePickResult(restore.requestCode, restore.resultCode, restore.data)) {
					return;
				}
			}
			android.net.Uri uri = (android.net.Uri) BundleUtil.getParcelable(restore.bundle,
					KEY_URI, android.net.Uri.class);
			if (uri != null) {
				loadVideo(uri);
			}

			captureHelper.setPendingState(restore);
			captureHelper.restorePendingState();
		}
		else {
			Intent launch = getIntent();
			String action = launch.getAction();

			Log2.info(this, "parseIntent: action=" + action);
			if (action != null) {
				android.net.Uri uri = null;

				// ACTION_SEND carries the video in EXTRA_STREAM; any other action reads the
				// intent's data URI. With no action, nothing is loaded.
				if (Intent.ACTION_SEND.equals(action)) {
					Bundle bundle = launch.getExtras();
					if (bundle != null) {
						if (bundle.containsKey(Intent.EXTRA_STREAM)) {
							uri = (android.net.Uri) BundleUtil.getParcelable(bundle,
									Intent.EXTRA_STREAM, android.net.Uri.class);
						}
					}
				}
				else {
					uri = launch.getData();
				}
				loadVideo(uri);
			}
		}
	}

	private void captureFrame() {
		Bitmap result;
		// The previous capture is recycled first, so only one frame bitmap is held at a time.
		frame = BitmapUtils.recycle(frame);

		// Pausing keeps the picture fixed, and it keeps the position that showCropDialog reads for
		// the name suffix at the captured frame.
		videoView.pause();
		updatePlayIcon();

		int width = videoView.getVideoWidth();
		int height = videoView.getVideoHeight();

		if (width <= 0 || height <= 0) {
			ErrorReporter.showError(this, 304);
			return;
		}

		// One eighth of getMaxMemory serves as a pixel cap. Both sides are scaled by the square
		// root of the ratio, which keeps the aspect ratio. For example, with a cap of 33554432
		// pixels, 8192 x 8192 gives scale sqrt(0.5) ≈ 0.7071, and each side becomes 5792 after int
		// truncation.
		long maxPixel = MemoryUtil.getMaxMemory(this) / 8L;
		if (maxPixel > 0 && ((long)width * height > maxPixel)) {
			float scale = (float)Math.sqrt((float)maxPixel / (width * height));
			width *= scale;
			height *= scale;
		}

		try {
			result = BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		catch (LException e) {
			Log2.error(e);
			ErrorReporter.showErrorWithException(this, 44, e, true);
			return;
		}

		frame = result;
		// The player fills the bitmap and then runs the callback, which opens the crop dialog.
		videoView.captureFrame(result, new Runnable() {
			@Override
			public void run() {
				showCropDialog();
			}
		});
	}

	private void showCropDialog() {
		// Guards against a capture that failed to produce a usable bitmap, or one already
		// recycled.
		if (frame == null || frame.isRecycled()) {
			ErrorReporter.showError(this, 304);
			Analytics.logEvent(this, "video-capture-error", true);
			return;
		}

		OptionDialogBuilder builder = new OptionDialogBuilder(this);
		Context context = builder.getWrapperContext();
		builder.setButtonText(1, ResourceUtils.getString(context, 51));
		builder.setButtonText(0, ResourceUtils.getString(context, 382));

		LinearLayout parent = new LinearLayout(context);
		parent.setFocusableInTouchMode(true);
		parent.setOrientation(LinearLayout.VERTICAL);

		int pad = ResourceUtils.toPx(context, 8);
		parent.setPadding(pad, pad, pad, pad);

		final BitmapCropView cropView = new BitmapCropView(context, PATH, "Tool.VideoCapture.Crop");
		cropView.setBitmap(frame);
		cropView.setControlViewEnabled(false);
		cropView.setMode(1);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-1, -1, 1f);
		param.bottomMargin = ResourceUtils.toPx(context, 4);

		parent.addView(cropView, param);

		LinearLayout subContainer = new LinearLayout(context);
		subContainer.setOrientation(LinearLayout.HORIZONTAL);
		subContainer.setGravity(Gravity.CENTER_VERTICAL);
		parent.addView(subContainer);

		TextInputLayout nameEdit = ViewUtils.createTextInputLayout(context);
		nameEdit.setHint(ResourceUtils.getString(context, 80));

		subContainer.addView(nameEdit, new LinearLayout.LayoutParams(0, -2, 1f));
		final EditText nameText = Objects.requireNonNull(nameEdit.getEditText());

		nameText.setInputType(InputType.TYPE_CLASS_TEXT);
		ViewUtils.setImeAction(nameText, 6);
		nameText.setSingleLine(true);

		final SuffixButton nameSuffix = new SuffixButton(context);
		subContainer.addView(nameSuffix);

		// Name priority is: the text typed into the previous dialog for this video, then the
		// video's display name without its extension, then "video" followed by a yyyyMMddHHmmss
		// timestamp in US digits.
		String name = customName;
		if (name == null) {
			try {
				name = StorageUtils.removeExtension(StorageUtils.getDisplayName(context, videoUri));
			}
			catch (Exception e) {
				Log2.error(e);
			}

			if (name == null || name.isEmpty()) {
				java.util.Date date = new java.util.Date();
				java.util.Locale locale = java.util.Locale.US;
				name = "video" + new java.text.SimpleDateFormat("yyyyMMddHHmmss", locale).format(date);
			}
		}

		nameText.setText(name);
		ViewUtils.placeCursor(nameText);

		// Whole seconds of the current position, split into two-digit hours, minutes and seconds.
		// For example, 3725 s gives 01, 02 and 05.
		int time = videoView.getCurrentPosition() / 1000;
		SuffixButton.TextFormat format = new SuffixButton.TextFormat();
		nameSuffix.bind(new SuffixButton.FormatItem[]{
				new SuffixButton.FormatItem(".", String.format(java.util.Locale.US, "%02d", time / 3600), format),
				new SuffixButton.FormatItem(".", String.format(java.util.Locale.US, "%02d", (time / 60) % 60), format),
				new SuffixButton.FormatItem(".", String.format(java.util.Locale.US, "%02d", time % 60), format)
		}, PATH + ".Suffix");

		builder.setCancelListener(new OptionDialogBuilder.OnCancelListener() {
			@Override
			public void onCancel() {
				cropView.cancelEditing();
			}
		});

		builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
				// Only button 0 goes on to save. Any other choice just closes the dialog.
				if (which != 0) {
					return;
				}

				String filename = nameText.getText().toString().trim();
				filename += nameSuffix.getSuffix() + ".jpg";

				Rect rect = cropView.getRect();

				// Copies a region only when the crop rect differs from the full frame. On success
				// the cropped bitmap replaces frame and result is nulled so the finally block does
				// not recycle it. On failure the finally block frees the partial copy, and
				// showSaveConfirm offers to send whatever frame holds under the same name.
				if (rect.width() != frame.getWidth() || rect.height() != frame.getHeight()) {
					Bitmap result = null;

					try {
						result = BitmapUtils.createBitmap(rect.width(), rect.height(), frame.getConfig());

						Rect src = new Rect(0, 0, rect.width(), rect.height());
						Canvas canvas = new Canvas(result);

						BitmapUtils.drawBitmap(canvas, frame, rect, src, null, false);
						BitmapUtils.releaseCanvas(canvas);

						frame = BitmapUtils.recycle(frame);
						frame = result;
						// The cropped bitmap is now the frame, so keep it.
						result = null;
					} catch (Exception e) {
						Log2.error(e);
						showSaveConfirm(filename);
						return;
					} finally {
						if (result != null) {
							BitmapUtils.recycle(result);
						}
					}
				}

				sendToEditor(filename);
			}
		});

		builder.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
			@Override
			public void onDismiss(OptionDialogBuilder builder) {
				// Runs on every dismissal, including a save. The typed name is kept in customName
				// so the next capture of the same video proposes it again.
				cropView.release();
				customName = nameText.getText().toString().trim();
			}
		});

		builder.setCustomView(parent);
		builder.setMaxSize(100, -1);
		builder.show();
	}

	private void showSaveConfirm(final String name) {
		OptionDialogBuilder builder = new OptionDialogBuilder(this);
		// The dialog has a single button, and any item click sends the frame under the given name.
		builder.setButtonText(0, ResourceUtils.getString(this, 48));
		builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
				sendToEditor(name);
			}
		});

		builder.setMessage(ResourceUtils.getString(this, 307));
		builder.show();
	}

	private void showSpeedMenu() {
		// Playback is paused while the menu is open. Picking a speed does not restart it.
		savePositionAndPause();

		final QuickActionPopup popup = new QuickActionPopup(this);
		LinearLayout parent = new LinearLayout(this);

		parent.setOrientation(LinearLayout.VERTICAL);

		final TextView description = ViewUtils.createTextView(this);
		int pad = ResourceUtils.toPx(this, 8);
		description.setPadding(pad, pad, pad, pad);
		description.setText(ResourceUtils.getString(this, 303));

		parent.addView(description);

		// Speeds in hundredths: 200 is labelled "2x", 125 "1.25x" and 10 "0.1x". The button
		// matching the current speed is shown as selected.
		final int[] speeds = { 200, 150, 125, 100, 75, 50, 25, 10 };
		final int speed = videoView.getPlaybackSpeed();
		final View.OnClickListener changeSpeed = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();

				Object tag = v.getTag();
				if (tag instanceof Integer) {
					videoView.setPlaybackSpeed(((Integer) tag).intValue());
					updatePlayIcon();
					show(3000);
				}
			}
		};

		final int width = ResourceUtils.toPx(this, 100);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-1, -2);
		LinearLayout.LayoutParams subParam = new LinearLayout.LayoutParams(-1, -2);
		subParam.weight = 1;

		LinearLayout subRow = null;

		for (int i = 0; i < 8; ++i) {
			// A new row starts at each even index, so the eight buttons form four rows of two.
			if ((i % 2) == 0) {
				subRow = new LinearLayout(this);
				subRow.setOrientation(LinearLayout.HORIZONTAL);
				subRow.setGravity(Gravity.CENTER_VERTICAL);
				parent.addView(subRow, param);
			}

			final int s = speeds[i];
			androidx.appcompat.widget.AppCompatButton item = ViewUtils.createButton(this);

			if (s % 100 == 0) {
				item.setText((s / 100) + "x");
			} else {
				item.setText((s / 100.f) + "x");
			}

			item.setTag(Integer.valueOf(s));
			item.setSingleLine(true);
			item.setMinimumWidth(width);
			item.setOnClickListener(changeSpeed);
			item.setSelected(s == speed);

			subRow.addView(item, subParam);
		}

		popup.setContentView(parent);
		popup.showQuick(speedButton);
	}

	private int updateProgress() {
		// Returns the position in milliseconds, or 0 when no player is set or the user is
		// dragging. Callers use the result only to schedule the next tick.
		if (mediaControl == null || seeking) {
			return 0;
		}

		int position = mediaControl.getCurrentPosition();
		int duration = mediaControl.getDuration();

		if (seekBar != null && duration > 0) {
			// Uses long math so 1000 * position cannot overflow. For example, 30000 ms of 120000
			// ms gives 250. With a duration of 0 or less the slider is left unchanged.
			seekBar.setProgress((int)(1000L * position / duration));
		}

		if (durationView != null) {
			durationView.setText(formatTime(duration));
		}

		if (positionView != null) {
			positionView.setText(formatTime(position));
		}

		return position;
	}

	/**
	 * For example, 3725000 ms gives "1:02:05" and 65000 ms gives "01:05". The shared builder is
	 * cleared first because the Formatter appends to it.
	 */
	private String formatTime(int timeMs) {
		final int totalSeconds = timeMs / 1000;
		final int seconds = totalSeconds % 60;
		final int minutes = (totalSeconds / 60) % 60;
		final int hours = totalSeconds / 3600;
		formatBuilder.setLength(0);
		return ((hours > 0) ? formatter.format("%d:%02d:%02d", hours, minutes, seconds) : formatter
				.format("%02d:%02d", minutes, seconds)).toString();
	}

	/**
	 * 更新播放按钮状态.
	 */
	private void updatePlayIcon() {
		// Shows pause while the player reports playing and play otherwise, including when no
		// player is set.
		if (playButton == null) return;

		if (mediaControl != null && mediaControl.isPlaying()) {
			playButton.setImageDrawable(ResourceUtils.getDrawable(this,
					DrawableIds.ic_pause));
		}
		else {
				playButton.setImageDrawable(ResourceUtils.getDrawable(this,
					DrawableIds.ic_play));
		}
	}

	/**
	 * Only ever disables. Re-enabling is left to setEnabled.
	 */
	private void updateControlsEnabled() {
		try {
			if (playButton != null && (mediaControl == null || !mediaControl.canPause())) {
				playButton.setEnabled(false);
			}

			if (rewindButton != null && (mediaControl == null || !mediaControl.canSeekBackward())) {
				rewindButton.setEnabled(false);
			}

			if (forwardButton != null && (mediaControl == null || !mediaControl.canSeekForward())) {
				forwardButton.setEnabled(false);
			}
		} catch (IncompatibleClassChangeError e) {
			// Buttons are left as they are.
		}
	}

	/**
	 * Builds a URI with a fixed scheme and authority and the file name as its only path segment.
	 * It then records the URI, name and current frame size in the options that captureCallbacks
	 * returns, and tells captureHelper the image changed. frame must be non-null here.
	 */
	private void sendToEditor(String name) {
		android.net.Uri.Builder builder = new android.net.Uri.Builder();
		builder.scheme("capture");
		builder.authority("videocapture.example");
		builder.appendPath(name);

		android.net.Uri uri = builder.build();

		DocumentInfo options = captureCallbacks.getOptions();
		options.setUri(uri);
		options.setDisplayName(name);
		options.setSize(frame.getWidth(), frame.getHeight());
		captureHelper.onImageChanged();
	}

	private final WeakHandler playbackHandler = new WeakHandler(this);
	private final LabeledSlider.OnSliderChangeListener seekListener = new LabeledSlider.OnSliderChangeListener() {
		@Override
		public void onValueChanged(LabeledSlider slider, int position, boolean fromUser) {
			if (!fromUser) return;
			if (mediaControl == null) return;

			long duration = mediaControl.getDuration();
			// Inverse of updateProgress. For example, slider 250 of a 120000 ms video seeks to
			// 30000 ms. The position label updates at once because the ticks are paused while
			// seeking.
			long newposition = (duration * position) / 1000L;
			mediaControl.seekTo((int)newposition);

			if (positionView != null) {
				positionView.setText(formatTime((int)newposition));
			}
		}

		@Override
		public void onStartTracking(LabeledSlider slider) {
			// show is called before seeking is set, so its progress refresh still runs. The
			// pending tick is then removed so it cannot move the slider under the finger.
			show(3600 * 1000);
			seeking = true;
			playbackHandler.removeMessages(2);
		}

		@Override
		public void onStopTracking(LabeledSlider slider) {
			// Clears the flag before updateProgress so the refresh is not skipped. show then
			// restarts the tick.
			seeking = false;
			updateProgress();
			updatePlayIcon();
			show(3000);
		}

		@Override
		public String formatLabel(int progress) {
			// Integer division drops the last digit of the 0–1000 progress, for example 257
			// becomes 25, before the label is formatted.
			return Formats.formatPercentHundredthsLong(progress / 10);
		}
	};

	private final View.OnClickListener rewindListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Steps back 5000 ms from the current position. forwardListener steps 5000 ms ahead
			// the same way.
			int pos = mediaControl.getCurrentPosition();
			pos -= 5000;
			mediaControl.seekTo(pos);
			updateProgress();
			show(3000);
		}
	};

	private final View.OnClickListener playPauseListener = new View.OnClickListener() {
		public void onClick(View v) {
			togglePlayback();
			show(3000);
		}
	};

	private final View.OnClickListener forwardListener = new View.OnClickListener() {
		public void onClick(View v) {
			int pos = mediaControl.getCurrentPosition();
			pos += 5000;
			mediaControl.seekTo(pos);
			updateProgress();
			show(3000);
		}
	};

	private void togglePlayback() {
		if (mediaControl != null) {
			if (mediaControl.isPlaying()) {
				mediaControl.pause();
			}
			else {
				mediaControl.start();
			}
		}

		updatePlayIcon();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (isAppReady()) {
			parseIntent();
		}
		syncCropEnabled();

		adView.resumeBanner();
		// Seeks back to the position saved in onPause, or to 0 after a new video was set.
		restorePosition();

		// A new receiver on each resume. onPause unregisters it and nulls the field, so at most
		// one is registered at a time.
		noisyReceiver = new AudioNoisyReceiver(this);
		registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	}

	@Override
	protected void onPause() {
		savePositionAndPause();
		adView.pauseBanner();

		if (noisyReceiver != null) {
			try {
				unregisterReceiver(noisyReceiver);
			} catch (Throwable e) {
				Log2.error(e);
			}

			noisyReceiver = null;
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		frame = BitmapUtils.recycle(frame);
		adView.destroyBanner();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by parseIntent from the restore bundle under KEY_URI.
		outState.putParcelable(KEY_URI, videoUri);
		captureHelper.saveState(outState);
	}
}
