/*
 * Resizes a bitmap in one of eight modes and provides the settings panel and preset storage for
 * that choice. buildView creates the widgets. updateInputs copies the fields for the active mode
 * into the widgets, and readInputs copies the widgets back into those fields. validate checks the
 * fields before processBitmap runs. processBitmap sends the two ratio modes to resizeByRatioPixels
 * and all other modes to resizeByMode; both use resizeBitmap for the pixel work. The three message
 * templates are shared and filled with new values before each render. Mode and interpolation are
 * stored in presets by name, not by number.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import app.database.AppDatabase;
import geometry.GeometryUtils;
import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import log.Log2;
import util.ResourceUtils;
import com.iudesk.android.photo.editos.R;
import app.storage.Formats;
import app.storage.Template;

import java.util.ArrayList;
import java.util.Objects;

public class ResizeAction extends ImageEffect {
	/**
	 * Mode ids are persisted through modeToName, never as numbers, so these values can be
	 * reordered freely. MODE_SIZE is also the fallback for any unrecognised mode in every dispatch
	 * chain.
	 */
	private static final int MODE_SIZE = 2;
	private static final int MODE_SIZE_WIDTH = 0;
	private static final int MODE_SIZE_HEIGHT = 1;
	private static final int MODE_AXIS_LONG = 3;
	private static final int MODE_AXIS_SHORT = 4;
	private static final int MODE_AXIS_SIZE = 5;
	private static final int MODE_RATIO = 6;
	private static final int MODE_RATIO_PISELS = 7;

	// Resize interpolation methods
	private static final int RESIZE_INTERPOLATION_NEAREST_NEIGHBOR = 0;
	/**
	 * Any interpolation value other than nearest neighbour is displayed as bilinear by
	 * buildSizeTitle and showInterpolationDialog.
	 */
	private static final int RESIZE_INTERPOLATION_BILINEAR = 1;

	/**
	 * Selects which of the following field groups is read, written, validated and applied; the
	 * fields of inactive modes keep their values.
	 */
	private int resizeMode;
	/**
	 * Target width for MODE_SIZE_WIDTH; sizeHeight is the matching target for MODE_SIZE_HEIGHT.
	 */
	private int sizeWidth;
	private int sizeHeight;
	/**
	 * Target box for MODE_SIZE, edited through the shared width and height inputs.
	 */
	private int boxWidth;
	private int boxHeight;
	private boolean sizeKeepAspectRatio;
	/**
	 * Target length of the long or short side for MODE_AXIS_LONG and MODE_AXIS_SHORT.
	 */
	private int axisLongLength;
	private int axisShortLength;
	/**
	 * Target box for MODE_AXIS_SIZE, given as long and short sides instead of width and height. It
	 * is edited through the same two inputs as boxWidth and boxHeight.
	 */
	private int boxLongLength;
	private int boxShortLength;
	private boolean axisKeepAspectRatio;
	/**
	 * Percentages for the two ratio modes; validate accepts values from 1 to 200.
	 */
	private int ratioPercent;
	private int ratioPixelsPercent;
	/**
	 * Ignored by the ratio modes, which is why updateInputs hides its checkbox for them.
	 */
	private boolean noEnlargement;
	private int interpolation;
	/**
	 * Each template is created once and reused: putValue overwrites placeholders on the shared
	 * instance before every render. pixelCheckMessage uses maxPixels and currentPixels,
	 * sizeErrorMessage uses size, pixels and maxPixels, and emptyErrorMessage uses name.
	 */
	private final Template pixelCheckMessage;
	private final Template sizeErrorMessage;
	private final Template emptyErrorMessage;

	public ResizeAction(Context context, String id, String name) {
		super(context, id, name);
		pixelCheckMessage = new Template(ResourceUtils.getString(context, 267));
		sizeErrorMessage = new Template(ResourceUtils.getString(context, 262));
		emptyErrorMessage = new Template(ResourceUtils.getString(context, 261));
	}

	/**
	 * Returns the input bitmap itself when it already has the requested size, so callers may
	 * receive the same object they passed in. Otherwise it wraps the bitmap in a BitmapHolder and
	 * resizes with the current interpolation. The holder is released in finally on both success
	 * and failure. Failures are logged and rethrown to the caller's catch.
	 */
	private Bitmap resizeBitmap(Context context, Bitmap bitmap, int width, int height) throws LException {
		Bitmap outBitmap = bitmap;
		if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
			BitmapHolder bh = new BitmapHolder(context);
			bh.setBitmap(bitmap);
			try {
				outBitmap = bh.resize(width, height, interpolation);
			} catch (LException e) {
				Log2.error(e);
				throw e;
			} finally {
				bh.release();
			}
		}
		return outBitmap;
	}

	private long maxPixels() {
		return MemoryUtil.getMaxPixels(getContext());
	}

	/**
	 * Used by both ratio modes; the percentage is applied to the request dimensions, not to the
	 * bitmap's own size. On any LException the error is reported and null is returned, because
	 * outBitmap keeps its initial null.
	 */
	private Bitmap resizeByRatioPixels(Context context, ImageRequest request, Bitmap bitmap, float ratio) {
		Bitmap outBitmap = null;
		long maxPixels = maxPixels();
		try {
			int[] outSize = { 0, 0 };
			// GeometryUtils.fitWithin fills outSize from the request size, the percentage and the
			// bound 30000.
			GeometryUtils.fitWithin(request.width, request.height, ratio, 30000, outSize);
			int width = outSize[0];
			int height = outSize[1];

			// The long cast keeps the product from overflowing int. For example, 30000 × 30000 is
			// 900,000,000 here, and larger sizes would wrap.
			if ((long)width * height <= maxPixels) {
				outBitmap = resizeBitmap(context, bitmap, width, height);
			} else {
				// When the result would be too large, the input bitmap is recycled before
				// throwing, so no image is handed on after this error.
				BitmapUtils.recycle(bitmap);
				sizeErrorMessage.putValue("size", app.storage.Formats.formatDimensions(outSize[0], outSize[1]));
				sizeErrorMessage.putValue("pixels", app.storage.Formats.formatMegapixels(outSize[0], outSize[1]));
				sizeErrorMessage.putValue("maxPixels", app.storage.Formats.formatMegapixelCount(maxPixels));
				throw new LException(sizeErrorMessage.render());
			}
		} catch (LException e) {
			// The exception does not propagate; the caller sees only the null result.
			reportError(e, null);
		}

		return outBitmap;
	}

	/**
	 * Handles every non-ratio mode. First it converts the mode into a requested pair in outSize,
	 * where a 0 means the other side is scaled to preserve the aspect ratio. It then applies
	 * noEnlargement and the pixel limit, and calls resizeBitmap. Returns null after reporting an
	 * error; if the noEnlargement rules skip resizing, it returns the original bitmap unchanged.
	 */
	private Bitmap resizeByMode(Context context, ImageRequest request, Bitmap bitmap) {
		Bitmap outBitmap = bitmap;
		// Keeps the aspect ratio inside the box only for MODE_SIZE and MODE_AXIS_SIZE, using each
		// mode's own checkbox. The other box case stretches to the exact box.
		final boolean treatAxisWidthHeightFlexible = (resizeMode == MODE_SIZE) ? sizeKeepAspectRatio : ((resizeMode == MODE_AXIS_SIZE) ? axisKeepAspectRatio : false);

		long maxPixels = maxPixels();
		try {
			final int requestWidth = request.width;
			final int requestHeight = request.height;
			int[] outSize = { 0, 0 };

			if (resizeMode == MODE_SIZE_WIDTH) {
				outSize[0] = sizeWidth;
				outSize[1] = 0;

			} else if (resizeMode == MODE_SIZE_HEIGHT) {
				outSize[0] = 0;
				outSize[1] = sizeHeight;

			} else if (resizeMode == MODE_AXIS_LONG) {
				// Orientation comes from the request size, while the scaling below uses the bitmap
				// size. A square image is treated as not landscape, so its height receives the
				// long length.
				if (requestWidth > requestHeight) {
					outSize[0] = axisLongLength;
					outSize[1] = 0;
				} else {
					outSize[0] = 0;
					outSize[1] = axisLongLength;
				}

			} else if (resizeMode == MODE_AXIS_SHORT) {
				// A square image falls into the else branch, so its height receives the short
				// length. For 1000×1000 with axisShortLength 500, outSize is {0, 500}.
				if (requestWidth < requestHeight) {
					outSize[0] = axisShortLength;
					outSize[1] = 0;
				} else {
					outSize[0] = 0;
					outSize[1] = axisShortLength;
				}

			} else if (resizeMode == MODE_AXIS_SIZE) {
				if (requestWidth > requestHeight) {
					outSize[0] = boxLongLength;
					outSize[1] = boxShortLength;
				} else {
					outSize[0] = boxShortLength;
					outSize[1] = boxLongLength;
				}

			} else {
				outSize[0] = boxWidth;
				outSize[1] = boxHeight;
			}
			int reqWidth = outSize[0];
			int reqHeight = outSize[1];

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			boolean scaleImage = true;

			// The width-zero case is checked before the height-zero case, which matters only if
			// both are zero; validate rejects that case.
			if (reqWidth <= 0) {
				// With noEnlargement, an image shorter than the target is left untouched, and
				// outBitmap stays the original bitmap.
				if (!(height < reqHeight && noEnlargement)) {
					if (height != reqHeight) {
						float scale = (float)reqHeight / (float)height;
						// Example: a 2000×1000 bitmap with a requested height of 500 gives a scale
						// of 0.25, so the width becomes (int)(500 + 0.5) = 500. The result is
						// 500×500. The + 0.5f rounds to the nearest pixel, and Math.max keeps at
						// least 1 pixel.
						width = Math.max((int)((float)width * scale + 0.5f), 1); // roundNumber + Math.max
					}

					// The pixel limit is checked only in these single-side branches; box sizes are
					// checked earlier in validate.
					if ((long)width * reqHeight > maxPixels) {
						BitmapUtils.recycle(bitmap);
						sizeErrorMessage.putValue("size", app.storage.Formats.formatDimensions(width, reqHeight));
						sizeErrorMessage.putValue("pixels", app.storage.Formats.formatMegapixels(width, reqHeight));
						sizeErrorMessage.putValue("maxPixels", app.storage.Formats.formatMegapixelCount(maxPixels));
						throw new LException(sizeErrorMessage.render());
					}
					outBitmap = resizeBitmap(context, bitmap, width, reqHeight);
				}

			} else if (reqHeight <= 0) {
				// Mirror of the width-zero branch. Example: MODE_SIZE_WIDTH 500 on a 2000×1000
				// bitmap gives a scale of 0.25 and a height of 250, so the result is 500×250.
				if (!(width < reqWidth && noEnlargement)) {
					if (width != reqWidth) {
						float scale = (float)reqWidth / (float)width;
						height = Math.max((int)((float)height * scale + 0.5f), 1); // roundNumber + Math.max
					}

					if ((long)reqWidth * height > maxPixels) {
						BitmapUtils.recycle(bitmap);
						sizeErrorMessage.putValue("size", app.storage.Formats.formatDimensions(reqWidth, height));
						sizeErrorMessage.putValue("pixels", app.storage.Formats.formatMegapixels(reqWidth, height));
						sizeErrorMessage.putValue("maxPixels", app.storage.Formats.formatMegapixelCount(maxPixels));
						throw new LException(sizeErrorMessage.render());
					}
					outBitmap = resizeBitmap(context, bitmap, reqWidth, height);
				}

			} else {
				boolean reqSize = true;

				// When keeping the aspect ratio, an image smaller than the box on both sides keeps
				// its own size: reqSize becomes false and the scaling below reuses the bitmap's
				// dimensions. resizeBitmap then returns the bitmap unchanged.
				if (noEnlargement) {
					if (treatAxisWidthHeightFlexible) {
						if (width < reqWidth && height < reqHeight) {
							reqSize = false;
						}
					} else {
						// When stretching, any side smaller than the box keeps its length and only
						// the other side is changed. Example: 400×1000 into a 500×500 box gives
						// 400×500. Both sides smaller skips resizing entirely.
						if (width < reqWidth && height < reqHeight) {
							reqSize = false;
							scaleImage = false;
						} else if (width < reqWidth) {
							outBitmap = resizeBitmap(context, bitmap, width, reqHeight);
							scaleImage = false;
						} else if (height < reqHeight) {
							outBitmap = resizeBitmap(context, bitmap, reqWidth, height);
							scaleImage = false;
						}
					}
				}

				// scaleImage is false only when a noEnlargement branch above has already decided
				// the outcome.
				if (scaleImage) {
					if (reqSize) {
						// A bitmap that already matches the box keeps its size, and resizeBitmap
						// returns it as is.
						if (width == reqWidth && height == reqHeight) {
							width = reqWidth;
							height = reqHeight;
						} else {
							if (treatAxisWidthHeightFlexible) {
								float scaleX = (float)reqWidth / (float)width;
								float scaleY = (float)reqHeight / (float)height;
								// Using the smaller scale fits the image inside the box. Example:
								// 2000×1000 into 500×500 gives scaleX 0.25 and scaleY 0.5; the
								// scale is 0.25, so the result is 500×250.
								float scale = Math.min(scaleX, scaleY);
								width = Math.max((int)((float)width * scale + 0.5f), 1); // roundNumber + Math.max
								height = Math.max((int)((float)height * scale + 0.5f), 1); // roundNumber + Math.max
							} else {
								width = reqWidth;
								height = reqHeight;
							}
						}
					}
					// outBitmap is still the input bitmap here, because only the skipped branches
					// above reassign it.
					outBitmap = resizeBitmap(context, outBitmap, width, height);
				}
			}
		} catch (LException e) {
			reportError(e, null);
			return null;
		}

		return outBitmap;
	}

	/**
	 * The returned strings are the stored preset values. nameToMode must stay its exact inverse,
	 * or saved presets fall back to MODE_SIZE.
	 */
	private String modeToName(int mode) {
		if (mode == MODE_SIZE_WIDTH) {
			return "Width";
		} else if (mode == MODE_SIZE_HEIGHT) {
			return "Height";
		} else if (mode == MODE_AXIS_LONG) {
			return "Long";
		} else if (mode == MODE_AXIS_SHORT) {
			return "Short";
		} else if (mode == MODE_AXIS_SIZE) {
			return "Axis";
		} else if (mode == MODE_RATIO) {
			return "Ratio";
		} else if (mode == MODE_RATIO_PISELS) {
			return "RatioPixels";
		}
		return "Size";
	}

	/**
	 * Any unrecognised or missing name maps to MODE_SIZE. The string comparison throws if value is
	 * null.
	 */
	private int nameToMode(String value) {
		if (value.equals("Width")) {
			return MODE_SIZE_WIDTH;
		} else if (value.equals("Height")) {
			return MODE_SIZE_HEIGHT;
		} else if (value.equals("Long")) {
			return MODE_AXIS_LONG;
		} else if (value.equals("Short")) {
			return MODE_AXIS_SHORT;
		} else if (value.equals("Axis")) {
			return MODE_AXIS_SIZE;
		} else if (value.equals("Ratio")) {
			return MODE_RATIO;
		} else if (value.equals("RatioPixels")) {
			return MODE_RATIO_PISELS;
		}
		return MODE_SIZE;
	}

	/**
	 * Builds the interpolation button label: a common prefix plus the nearest-neighbour or
	 * bilinear label.
	 */
	private String buildSizeTitle(Context context, int value) {
		if (value == RESIZE_INTERPOLATION_NEAREST_NEIGHBOR) {
			return ResourceUtils.getString(context, 707) + " : " + ResourceUtils.getString(context, 708);
		}

		return ResourceUtils.getString(context, 707) + " : " + ResourceUtils.getString(context, 710);
	}

	/**
	 * The combined modes build their labels from the single-side labels joined with " × " or " -
	 * ".
	 */
	private String modeLabel(Context context, int value) {
		if (value == MODE_SIZE_WIDTH) {
			return ResourceUtils.getString(context, 104);
		} else if (value == MODE_SIZE_HEIGHT) {
			return ResourceUtils.getString(context, 105);
		} else if (value == MODE_AXIS_LONG) {
			return ResourceUtils.getString(context, 106);
		} else if (value == MODE_AXIS_SHORT) {
			return ResourceUtils.getString(context, 107);
		} else if (value == MODE_AXIS_SIZE) {
			return ResourceUtils.getString(context, 106) + " × " + ResourceUtils.getString(context, 107);
		} else if (value == MODE_RATIO) {
			return ResourceUtils.getString(context, 153);
		} else if (value == MODE_RATIO_PISELS) {
			return ResourceUtils.getString(context, 153) + " - " + ResourceUtils.getString(context, 104) + " × " + ResourceUtils.getString(context, 105);
		}
		return ResourceUtils.getString(context, 104) + " × " + ResourceUtils.getString(context, 105);
	}

	/**
	 * Shows the two interpolation choices with the current one preselected. Choosing one updates
	 * the interpolation field and relabels the button right away; clicking an item only closes the
	 * dialog.
	 */
	private void showInterpolationDialog(final Context context, final Button button) {
		OptionDialogBuilder dialog = new OptionDialogBuilder(context);
		dialog.setTitle(ResourceUtils.getString(context, 707));
		dialog.setButtonText(1, ResourceUtils.getString(context, 51));
		ArrayList<OptionDialogBuilder.ListItem> list = new ArrayList<OptionDialogBuilder.ListItem>();
		list.add(new OptionDialogBuilder.ListItem(ResourceUtils.getString(context, 708), ResourceUtils.getString(context, 709)));
		list.add(new OptionDialogBuilder.ListItem(ResourceUtils.getString(context, 710), ResourceUtils.getString(context, 711)));
		dialog.setItems(list, (interpolation == RESIZE_INTERPOLATION_NEAREST_NEIGHBOR) ? 0 : 1);
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
				if (which == 0) {
					interpolation = RESIZE_INTERPOLATION_NEAREST_NEIGHBOR;
				} else {
					interpolation = RESIZE_INTERPOLATION_BILINEAR;
				}
				button.setText(buildSizeTitle(context, interpolation));
			}
		});
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
			}
		});
		dialog.show();
	}

	/**
	 * Lists the modes in the order of modeElems. The selected list index is mapped back through
	 * that array, so list position and mode id are independent.
	 */
	private void showModeDialog(final OptionPanel panel, final Context context) {
		OptionDialogBuilder dialog = new OptionDialogBuilder(context);
		dialog.setButtonText(1, ResourceUtils.getString(context, 51));
		int[] modeElems = new int[] { MODE_SIZE_WIDTH, MODE_SIZE_HEIGHT, MODE_SIZE, MODE_AXIS_LONG, MODE_AXIS_SHORT, MODE_AXIS_SIZE, MODE_RATIO, MODE_RATIO_PISELS };
		ArrayList<OptionDialogBuilder.ListItem> list = new ArrayList<OptionDialogBuilder.ListItem>();
		// Stays -1, meaning nothing is preselected, only if resizeMode is not in modeElems.
		int modeId = -1;

		for (int i = 0; i < modeElems.length; i++) {
			list.add(new OptionDialogBuilder.ListItem(modeLabel(context, modeElems[i])));
			if (modeElems[i] == resizeMode) {
				modeId = i;
			}
		}

		dialog.setItems(list, modeId);
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
				// updateInputs then refills the widgets from the new mode's fields. The spinner
				// handler calls readInputs before this dialog, so values typed for the old mode
				// are kept.
				resizeMode = modeElems[which];
				updateInputs(panel);
			}
		});
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
			}
		});
		dialog.show();
	}

	/**
	 * Reads only the active mode's inputs into its fields, with empty or unparsable input read as
	 * 0. View 0 is the input group, and views 1 and 2 are read as the keep-aspect and
	 * no-enlargement checkboxes.
	 */
	private void readInputs(OptionPanel panel) {
		View widgetGroup = panel.getView(0);
		CheckBox sizeKeepAspectRatioCheckbox = (CheckBox)panel.getView(1);
		CheckBox noEnlargementCheckbox = (CheckBox)panel.getView(2);

		if (resizeMode == MODE_SIZE_WIDTH) {
			EditText valuePanel = widgetGroup.findViewById(R.id.resize_single_value);
			sizeWidth = ViewUtils.getIntOrDefault(valuePanel, 0);
		} else if (resizeMode == MODE_SIZE_HEIGHT) {
			EditText valuePanel = widgetGroup.findViewById(R.id.resize_single_value);
			sizeHeight = ViewUtils.getIntOrDefault(valuePanel, 0);
		} else if (resizeMode == MODE_AXIS_LONG) {
			EditText valuePanel = widgetGroup.findViewById(R.id.resize_single_value);
			axisLongLength = ViewUtils.getIntOrDefault(valuePanel, 0);
		} else if (resizeMode == MODE_AXIS_SHORT) {
			EditText valuePanel = widgetGroup.findViewById(R.id.resize_single_value);
			axisShortLength = ViewUtils.getIntOrDefault(valuePanel, 0);
		} else if (resizeMode == MODE_AXIS_SIZE) {
			EditText value01Panel = widgetGroup.findViewById(R.id.resize_width);
			EditText value02Panel = widgetGroup.findViewById(R.id.resize_height);
			boxLongLength = ViewUtils.getIntOrDefault(value01Panel, 0);
			boxShortLength = ViewUtils.getIntOrDefault(value02Panel, 0);
			axisKeepAspectRatio = sizeKeepAspectRatioCheckbox.isChecked();
		} else if (resizeMode == MODE_RATIO) {
			EditText valuePanel = widgetGroup.findViewById(R.id.resize_ratio);
			ratioPercent = ViewUtils.getIntOrDefault(valuePanel, 0);
		} else if (resizeMode == MODE_RATIO_PISELS) {
			// Both ratio modes share one input field, but each stores its percentage in its own
			// field.
			EditText valuePanel = widgetGroup.findViewById(R.id.resize_ratio);
			ratioPixelsPercent = ViewUtils.getIntOrDefault(valuePanel, 0);
		} else {
			EditText value01Panel = widgetGroup.findViewById(R.id.resize_width);
			EditText value02Panel = widgetGroup.findViewById(R.id.resize_height);
			boxWidth = ViewUtils.getIntOrDefault(value01Panel, 0);
			boxHeight = ViewUtils.getIntOrDefault(value02Panel, 0);
			sizeKeepAspectRatio = sizeKeepAspectRatioCheckbox.isChecked();
		}

		noEnlargement = noEnlargementCheckbox.isChecked();
	}

	/**
	 * Reverse of readInputs. It fills the inputs and hints for the active mode, shows the matching
	 * input row, sets checkbox visibility, and refreshes the pixel status line. The cast path
	 * assumes the layout built by buildView: view 0 is a row whose first child is the FrameLayout
	 * holding the three input rows.
	 */
	private void updateInputs(OptionPanel panel) {
		FrameLayout widgetGroup = ((FrameLayout)((LinearLayout)panel.getView(0)).getChildAt(0));
		CheckBox sizeKeepAspectRatioCheckbox = (CheckBox)panel.getView(1);
		CheckBox noEnlargementCheckbox = (CheckBox)panel.getView(2);
		// 0: width x height pair, 1: single value, 2: ratio
		int enablePanelIndex = 1;

		if (resizeMode == MODE_SIZE_WIDTH) {
			EditText valuePanel = widgetGroup.findViewById(R.id.resize_single_value);
			// setText on the width and height inputs also fires the text watcher added in
			// buildView, which calls updatePixelCheck.
			valuePanel.setText("" + sizeWidth);
			ViewUtils.moveCursorToEndDeferred(valuePanel);

			TextInputLayout hintPanel = widgetGroup.findViewById(R.id.resize_single_value_layout);
			hintPanel.setHint(ResourceUtils.getString(hintPanel.getContext(), 104));

			enablePanelIndex = 1;
		} else if (resizeMode == MODE_SIZE_HEIGHT) {
			EditText valuePanel = widgetGroup.findViewById(R.id.resize_single_value);
			valuePanel.setText("" + sizeHeight);
			ViewUtils.moveCursorToEndDeferred(valuePanel);

			TextInputLayout hintPanel = widgetGroup.findViewById(R.id.resize_single_value_layout);
			hintPanel.setHint(ResourceUtils.getString(hintPanel.getContext(), 105));

			enablePanelIndex = 1;
		} else if (resizeMode == MODE_AXIS_LONG) {
			EditText valuePanel = widgetGroup.findViewById(R.id.resize_single_value);
			valuePanel.setText("" + axisLongLength);
			ViewUtils.moveCursorToEndDeferred(valuePanel);

			TextInputLayout hintPanel = widgetGroup.findViewById(R.id.resize_single_value_layout);
			hintPanel.setHint(ResourceUtils.getString(hintPanel.getContext(), 106));

			enablePanelIndex = 1;
		} else if (resizeMode == MODE_AXIS_SHORT) {
			EditText valuePanel = widgetGroup.findViewById(R.id.resize_single_value);
			valuePanel.setText("" + axisShortLength);
			ViewUtils.moveCursorToEndDeferred(valuePanel);

			TextInputLayout hintPanel = widgetGroup.findViewById(R.id.resize_single_value_layout);
			hintPanel.setHint(ResourceUtils.getString(hintPanel.getContext(), 107));

			enablePanelIndex = 1;
		} else if (resizeMode == MODE_AXIS_SIZE) {
			EditText value01Panel = widgetGroup.findViewById(R.id.resize_width);
			value01Panel.setText("" + boxLongLength);
			ViewUtils.moveCursorToEndDeferred(value01Panel);

			TextInputLayout hint01Panel = widgetGroup.findViewById(R.id.resize_width_layout);
			hint01Panel.setHint(ResourceUtils.getString(hint01Panel.getContext(), 106));

			EditText value02Panel = widgetGroup.findViewById(R.id.resize_height);
			value02Panel.setText("" + boxShortLength);
			ViewUtils.moveCursorToEndDeferred(value02Panel);

			TextInputLayout hint02Panel = widgetGroup.findViewById(R.id.resize_height_layout);
			hint02Panel.setHint(ResourceUtils.getString(hint02Panel.getContext(), 107));

			sizeKeepAspectRatioCheckbox.setChecked(axisKeepAspectRatio);

			enablePanelIndex = 0;
		} else if (resizeMode == MODE_RATIO) {
			EditText valuePanel = widgetGroup.findViewById(R.id.resize_ratio);
			valuePanel.setText("" + ratioPercent);
			ViewUtils.moveCursorToEndDeferred(valuePanel);

			TextInputLayout hintPanel = widgetGroup.findViewById(R.id.resize_ratio_layout);
			hintPanel.setHint(ResourceUtils.getString(hintPanel.getContext(), 153));

			enablePanelIndex = 2;
		} else if (resizeMode == MODE_RATIO_PISELS) {
			EditText valuePanel = widgetGroup.findViewById(R.id.resize_ratio);
			valuePanel.setText("" + ratioPixelsPercent);
			ViewUtils.moveCursorToEndDeferred(valuePanel);

			TextInputLayout hintPanel = widgetGroup.findViewById(R.id.resize_ratio_layout);
			Context hintContext = hintPanel.getContext();
			hintPanel.setHint(ResourceUtils.getString(hintContext, 153) + " - " + ResourceUtils.getString(hintContext, 104) + " × " + ResourceUtils.getString(hintContext, 105));

			enablePanelIndex = 2;
		} else {
			EditText value01Panel = widgetGroup.findViewById(R.id.resize_width);
			value01Panel.setText("" + boxWidth);
			ViewUtils.moveCursorToEndDeferred(value01Panel);

			TextInputLayout hint01Panel = widgetGroup.findViewById(R.id.resize_width_layout);
			hint01Panel.setHint(ResourceUtils.getString(hint01Panel.getContext(), 104));

			EditText value02Panel = widgetGroup.findViewById(R.id.resize_height);
			value02Panel.setText("" + boxHeight);
			ViewUtils.moveCursorToEndDeferred(value02Panel);

			TextInputLayout hint02Panel = widgetGroup.findViewById(R.id.resize_height_layout);
			hint02Panel.setHint(ResourceUtils.getString(hint02Panel.getContext(), 105));

			sizeKeepAspectRatioCheckbox.setChecked(sizeKeepAspectRatio);

			enablePanelIndex = 0;
		}

		// Shows only the chosen row of the FrameLayout. The index must match the order in which
		// buildView adds the rows.
		int num = widgetGroup.getChildCount();
		for (int i = 0; i < num; i++) {
			widgetGroup.getChildAt(i).setVisibility((i == enablePanelIndex) ? View.VISIBLE : View.GONE);
		}

		// The keep-aspect checkbox has a meaning only in the two box modes.
		sizeKeepAspectRatioCheckbox.setVisibility((resizeMode == MODE_SIZE || resizeMode == MODE_AXIS_SIZE) ? View.VISIBLE : View.GONE);
		noEnlargementCheckbox.setChecked(noEnlargement);
		noEnlargementCheckbox.setVisibility((resizeMode == MODE_RATIO || resizeMode == MODE_RATIO_PISELS) ? View.GONE: View.VISIBLE);

		// Called again at the end because the calls made by the text watcher during setText may
		// have run with the inputs still half filled.
		updatePixelCheck(panel);
	}

	/**
	 * Runs the resize for the active mode. When a bitmap is produced, it writes the result size
	 * back into the request, which later code can read. On error the request keeps its old size
	 * and null is returned.
	 */
	@Override
	protected Bitmap processBitmap(Context context, ImageRequest request, Bitmap bitmap) {
		Bitmap outBitmap;
		if (resizeMode == MODE_RATIO) {
			outBitmap = resizeByRatioPixels(context, request, bitmap, (float)ratioPercent);
		} else if (resizeMode == MODE_RATIO_PISELS) {
			// Makes the pixel count, not each side, change by the percentage: each side is scaled
			// by sqrt(percent × 100). Example: 50 gives sqrt(5000) ≈ 70.71 per side, about 50% of
			// the area; 200 gives about 141.42 per side.
			float perWidthHeight = (float)Math.sqrt(ratioPixelsPercent * 100.0f);
			outBitmap = resizeByRatioPixels(context, request, bitmap, perWidthHeight);
		} else {
			outBitmap = resizeByMode(context, request, bitmap);
		}
		if (outBitmap != null) {
			request.width = outBitmap.getWidth();
			request.height = outBitmap.getHeight();
		}
		return outBitmap;
	}

	/**
	 * Restores every field from the preset. Missing keys default to 500 for sizes, 50 for ratios,
	 * true for the checkboxes, MODE_SIZE for the mode and bilinear interpolation.
	 */
	@Override
	public void loadParams(AppDatabase.PresetRecord preset) {
		// loadParams restores every mode's fields, while loadSettings below restores only the
		// active mode's fields and leaves the rest as they are.
		resizeMode = nameToMode(preset.getString("ResizeMode", "Size"));
		sizeWidth = preset.getInt("ResizeSizeWidth", 500);
		sizeHeight = preset.getInt("ResizeSizeHeight", 500);
		boxWidth = preset.getInt("ResizeSizeWidth2", 500);
		boxHeight = preset.getInt("ResizeSizeHeight2", 500);
		sizeKeepAspectRatio = preset.getBoolean("ResizeSizeKeepAspectRatio", true);
		axisLongLength = preset.getInt("ResizeAxisLong", 500);
		axisShortLength = preset.getInt("ResizeAxisShort", 500);
		boxLongLength = preset.getInt("ResizeAxisLong2", 500);
		boxShortLength = preset.getInt("ResizeAxisShort2", 500);
		axisKeepAspectRatio = preset.getBoolean("ResizeAxisKeepAspectRatio", true);
		ratioPercent = preset.getInt("ResizeRatio", 50);
		ratioPixelsPercent = preset.getInt("ResizeRatioPixels", 50);
		noEnlargement = preset.getBoolean("ResizeNoEnlargement", true);
		// The bilinear default is passed through interpolationToName so that a missing key and a
		// stored name both go through interpolationFromName.
		interpolation = BitmapHolder.interpolationFromName(preset.getString("ResizeInterpolation", BitmapHolder.interpolationToName(RESIZE_INTERPOLATION_BILINEAR)));
	}

	/**
	 * Also restores the mode, noEnlargement and interpolation, whatever the active mode is.
	 */
	public void loadSettings(AppDatabase.PresetRecord preset) {
		resizeMode = nameToMode(preset.getString("ResizeMode", "Size"));
		if (resizeMode == MODE_SIZE_WIDTH) {
			sizeWidth = preset.getInt("ResizeSizeWidth", 500);
		} else if (resizeMode == MODE_SIZE_HEIGHT) {
			sizeHeight = preset.getInt("ResizeSizeHeight", 500);
		} else if (resizeMode == MODE_AXIS_LONG) {
			axisLongLength = preset.getInt("ResizeAxisLong", 500);
		} else if (resizeMode == MODE_AXIS_SHORT) {
			axisShortLength = preset.getInt("ResizeAxisShort", 500);
		} else if (resizeMode == MODE_AXIS_SIZE) {
			boxLongLength = preset.getInt("ResizeAxisLong2", 500);
			boxShortLength = preset.getInt("ResizeAxisShort2", 500);
			axisKeepAspectRatio = preset.getBoolean("ResizeAxisKeepAspectRatio", true);
		} else if (resizeMode == MODE_RATIO) {
			ratioPercent = preset.getInt("ResizeRatio", 50);
		} else if (resizeMode == MODE_RATIO_PISELS) {
			ratioPixelsPercent = preset.getInt("ResizeRatioPixels", 50);
		} else {
			boxWidth = preset.getInt("ResizeSizeWidth2", 500);
			boxHeight = preset.getInt("ResizeSizeHeight2", 500);
			sizeKeepAspectRatio = preset.getBoolean("ResizeSizeKeepAspectRatio", true);
		}
		noEnlargement = preset.getBoolean("ResizeNoEnlargement", true);
		interpolation = BitmapHolder.interpolationFromName(preset.getString("ResizeInterpolation", BitmapHolder.interpolationToName(RESIZE_INTERPOLATION_BILINEAR)));
	}

	/**
	 * Writes every mode's fields under the same keys that loadParams reads, so a full save
	 * followed by a full load restores all of them.
	 */
	@Override
	public void saveParams(AppDatabase.PresetRecord preset) {
		preset.putString("ResizeMode", modeToName(resizeMode));

		preset.putInt("ResizeSizeWidth", sizeWidth);
		preset.putInt("ResizeSizeHeight", sizeHeight);

		preset.putInt("ResizeSizeWidth2", boxWidth);
		preset.putInt("ResizeSizeHeight2", boxHeight);
		preset.putBoolean("ResizeSizeKeepAspectRatio", sizeKeepAspectRatio);

		preset.putInt("ResizeAxisLong", axisLongLength);
		preset.putInt("ResizeAxisShort", axisShortLength);
		preset.putInt("ResizeAxisLong2", boxLongLength);
		preset.putInt("ResizeAxisShort2", boxShortLength);
		preset.putBoolean("ResizeAxisKeepAspectRatio", axisKeepAspectRatio);

		preset.putInt("ResizeRatio", ratioPercent);
		preset.putInt("ResizeRatioPixels", ratioPixelsPercent);

		preset.putBoolean("ResizeNoEnlargement", noEnlargement);

		preset.putString("ResizeInterpolation", BitmapHolder.interpolationToName(interpolation));
	}

	/**
	 * Counterpart of loadSettings: writes only the active mode's keys plus the mode, noEnlargement
	 * and interpolation. Keys for inactive modes keep whatever the preset already held.
	 */
	public void writeSettings(AppDatabase.PresetRecord preset) {
		preset.putString("ResizeMode", modeToName(resizeMode));
		if (resizeMode == MODE_SIZE_WIDTH) {
			preset.putInt("ResizeSizeWidth", sizeWidth);
		} else if (resizeMode == MODE_SIZE_HEIGHT) {
			preset.putInt("ResizeSizeHeight", sizeHeight);
		} else if (resizeMode == MODE_AXIS_LONG) {
			preset.putInt("ResizeAxisLong", axisLongLength);
		} else if (resizeMode == MODE_AXIS_SHORT) {
			preset.putInt("ResizeAxisShort", axisShortLength);
		} else if (resizeMode == MODE_AXIS_SIZE) {
			preset.putInt("ResizeAxisLong2", boxLongLength);
			preset.putInt("ResizeAxisShort2", boxShortLength);
			preset.putBoolean("ResizeAxisKeepAspectRatio", axisKeepAspectRatio);
		} else if (resizeMode == MODE_RATIO) {
			preset.putInt("ResizeRatio", ratioPercent);
		} else if (resizeMode == MODE_RATIO_PISELS) {
			preset.putInt("ResizeRatioPixels", ratioPixelsPercent);
		} else {
			preset.putInt("ResizeSizeWidth2", boxWidth);
			preset.putInt("ResizeSizeHeight2", boxHeight);
			preset.putBoolean("ResizeSizeKeepAspectRatio", sizeKeepAspectRatio);
		}
		preset.putBoolean("ResizeNoEnlargement", noEnlargement);

		preset.putString("ResizeInterpolation", BitmapHolder.interpolationToName(interpolation));
	}

	/**
	 * Reads the two box inputs directly instead of the fields, so it reflects text that has not
	 * yet been committed by readInputs. In the other modes it clears the status line.
	 */
	public void updatePixelCheck(OptionPanel panel) {
		if (resizeMode == MODE_SIZE || resizeMode == MODE_AXIS_SIZE) {
			View widgetGroup = panel.getView(0);
			EditText value01Panel = widgetGroup.findViewById(R.id.resize_width);
			EditText value02Panel = widgetGroup.findViewById(R.id.resize_height);
			long value1 = (long)ViewUtils.getIntOrDefault(value01Panel, 0);
			long value2 = (long)ViewUtils.getIntOrDefault(value02Panel, 0);
			// The values are long before multiplying, because two 5-digit inputs can reach 99999 ×
			// 99999, about 10 billion, which overflows int.
			long currentPixels = (value1 * value2);
			long maxPixels = maxPixels();
			pixelCheckMessage.putValue("maxPixels", app.storage.Formats.formatMegapixelCount(maxPixels));
			pixelCheckMessage.putValue("currentPixels", app.storage.Formats.formatMegapixelCount(currentPixels));
			// The second argument is true only when the typed box exceeds the memory-based pixel
			// limit.
			panel.setStatus(pixelCheckMessage.render(), currentPixels > maxPixels);
		} else {
			panel.setStatus("", false);
		}
	}

	/**
	 * Returns null when the active mode's inputs are acceptable, or the rendered error text
	 * otherwise. The readInputs call means a successful validate has already stored the panel
	 * values in the fields.
	 */
	@Override
	public String validate(OptionPanel panel) {
		readInputs(panel);
		if (resizeMode == MODE_SIZE_WIDTH) {
			if (sizeWidth <= 0) {
				emptyErrorMessage.putValue("name", getString(104));
				return emptyErrorMessage.render();
			}
		} else if (resizeMode == MODE_SIZE_HEIGHT) {
			if (sizeHeight <= 0) {
				emptyErrorMessage.putValue("name", getString(105));
				return emptyErrorMessage.render();
			}
		} else if (resizeMode == MODE_AXIS_LONG) {
			if (axisLongLength <= 0) {
				emptyErrorMessage.putValue("name", getString(106));
				return emptyErrorMessage.render();
			}
		} else if (resizeMode == MODE_AXIS_SHORT) {
			if (axisShortLength <= 0) {
				emptyErrorMessage.putValue("name", getString(107));
				return emptyErrorMessage.render();
			}
		} else if (resizeMode == MODE_AXIS_SIZE) {
			// The box modes are the only ones checked against the pixel limit here. resizeByMode
			// checks the single-side modes itself, because their final size depends on the image.
			long maxPixels = maxPixels();
			if (boxLongLength <= 0) {
				// Refreshes the status line before returning, so the error is also shown in the
				// panel.
				updatePixelCheck(panel);
				emptyErrorMessage.putValue("name", getString(106));
				return emptyErrorMessage.render();
			}
			if (boxShortLength <= 0) {
				updatePixelCheck(panel);
				emptyErrorMessage.putValue("name", getString(107));
				return emptyErrorMessage.render();
			}
			if ((long)boxLongLength * (long)boxShortLength > maxPixels) {
				updatePixelCheck(panel);
				sizeErrorMessage.putValue("size", app.storage.Formats.formatDimensions(boxLongLength, boxShortLength));
				sizeErrorMessage.putValue("pixels", app.storage.Formats.formatMegapixels(boxLongLength, boxShortLength));
				sizeErrorMessage.putValue("maxPixels", app.storage.Formats.formatMegapixelCount(maxPixels));
				return sizeErrorMessage.render();
			}
		} else if (resizeMode == MODE_RATIO) {
			// Both ratio modes reuse the "empty" message for values outside 1 to 200; for example,
			// 0 and 250 are both rejected.
			if (ratioPercent <= 0 || ratioPercent > 200) {
				emptyErrorMessage.putValue("name", getString(153));
				return emptyErrorMessage.render();
			}
		} else if (resizeMode == MODE_RATIO_PISELS) {
			if (ratioPixelsPercent <= 0 || ratioPixelsPercent > 200) {
				emptyErrorMessage.putValue("name", getString(153));
				return emptyErrorMessage.render();
			}
		} else {
			long maxPixels = maxPixels();
			if (boxWidth <= 0) {
				updatePixelCheck(panel);
				emptyErrorMessage.putValue("name", getString(104));
				return emptyErrorMessage.render();
			}
			if (boxHeight <= 0) {
				updatePixelCheck(panel);
				emptyErrorMessage.putValue("name", getString(105));
				return emptyErrorMessage.render();
			}
			if ((long)boxWidth * (long)boxHeight > maxPixels) {
				updatePixelCheck(panel);
				sizeErrorMessage.putValue("size", app.storage.Formats.formatDimensions(boxWidth, boxHeight));
				sizeErrorMessage.putValue("pixels", app.storage.Formats.formatMegapixels(boxWidth, boxHeight));
				sizeErrorMessage.putValue("maxPixels", app.storage.Formats.formatMegapixelCount(maxPixels));
				return sizeErrorMessage.render();
			}
		}
		return null;
	}

	/**
	 * Creates three input rows in one FrameLayout: a width-and-height pair, a single value, and a
	 * percentage. Next to them is a mode spinner, followed by two labels and the interpolation
	 * button. The three rows always exist, and updateInputs at the end shows the one for the
	 * current mode.
	 */
	@Override
	public void buildView(final OptionPanel panel, final Context context, boolean landscape) {
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		// The size inputs are limited to 5 characters (at most 99999) and the percentage input to
		// 3 characters.
		final InputFilter[] filters06Length = new InputFilter[] { new InputFilter.LengthFilter(5) };
		final InputFilter[] filters03Length = new InputFilter[] { new InputFilter.LengthFilter(3) };

		FrameLayout widgetGroup = new FrameLayout(context);

		LinearLayout linear = new LinearLayout(context);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		// The order of these addView calls sets the child indices 0, 1 and 2 that updateInputs
		// uses to choose the visible row.
		widgetGroup.addView(linear);

		TextInputLayout value01Wrapper = ViewUtils.createTextInputLayout(context);
		value01Wrapper.setId(R.id.resize_width_layout);
		linear.addView(value01Wrapper, layoutParams);

		EditText value01Panel = value01Wrapper.getEditText();
		Objects.requireNonNull(value01Panel).setId(R.id.resize_width);
		value01Panel.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(value01Panel, EditorInfo.IME_ACTION_NEXT);
		value01Panel.setFilters(filters06Length);

		TextView label2 = ViewUtils.createStartAlignedTextView(context);
		label2.setText(" × ");
		linear.addView(label2);

		TextInputLayout value02Wrapper = ViewUtils.createTextInputLayout(context);
		value02Wrapper.setId(R.id.resize_height_layout);
		linear.addView(value02Wrapper, layoutParams);

		EditText value02Panel = value02Wrapper.getEditText();
		Objects.requireNonNull(value02Panel).setId(R.id.resize_height);
		value02Panel.setInputType(InputType.TYPE_CLASS_NUMBER);
		// In portrait this is the last input of its row, so the IME action finishes entry; in
		// landscape it moves on.
		ViewUtils.setImeAction(value02Panel, landscape ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
		value02Panel.setFilters(filters06Length);

		// A single watcher serves both inputs of the pair and updates the pixel status on every
		// keystroke.
		TextWatcher textWatcher2 = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updatePixelCheck(panel);
			}
			@Override
			public void afterTextChanged(Editable s) {}
		};
		value01Panel.addTextChangedListener(textWatcher2);
		value02Panel.addTextChangedListener(textWatcher2);

		// Single-value row, used by the width, height, long-side and short-side modes. The spacer
		// keeps the input at half width, like one field of the pair.
		linear = new LinearLayout(context);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		widgetGroup.addView(linear);

		TextInputLayout valueWrapper = ViewUtils.createTextInputLayout(context);
		valueWrapper.setId(R.id.resize_single_value_layout);
		linear.addView(valueWrapper, layoutParams);

		EditText valuePanel = valueWrapper.getEditText();
		Objects.requireNonNull(valuePanel).setId(R.id.resize_single_value);
		valuePanel.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(valuePanel, landscape ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
		valuePanel.setFilters(filters06Length);

		Space spacer = new Space(context);
		linear.addView(spacer, layoutParams);

		// Percentage row, shared by both ratio modes.
		linear = new LinearLayout(context);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		widgetGroup.addView(linear);

		TextInputLayout ratioWrapper = ViewUtils.createTextInputLayout(context);
		ratioWrapper.setId(R.id.resize_ratio_layout);
		linear.addView(ratioWrapper, layoutParams);

		EditText ratioPanel = ratioWrapper.getEditText();
		Objects.requireNonNull(ratioPanel).setId(R.id.resize_ratio);
		ratioPanel.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(ratioPanel, landscape ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
		ratioPanel.setMinEms(6);
		ratioPanel.setFilters(filters03Length);

		label2 = ViewUtils.createStartAlignedTextView(context);
		label2.setText(Formats.getPercentSymbol());
		linear.addView(label2, layoutParams);

		final ImageView modePanel = ViewUtils.createSpinner(context);
		modePanel.setImageDrawable(ResourceUtils.getDrawable(context, R.drawable.img_arrow_drop_down_no_value));
		modePanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the values typed for the current mode before the dialog can switch modes
				// and refill the inputs.
				readInputs(panel);
				showModeDialog(panel, context);
			}
		});

		linear = new LinearLayout(context);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		linear.setGravity(Gravity.CENTER_VERTICAL);
		// The FrameLayout takes all remaining width and the spinner sits at its end. This row
		// becomes panel view 0, which readInputs and updateInputs both rely on.
		linear.addView(widgetGroup, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		linear.addView(modePanel);

		panel.addView(linear);

		TextView label = ViewUtils.createCenteredWidget(context);
		label.setText(getString(170));
		panel.addView(label);

		label = ViewUtils.createCenteredWidget(context);
		label.setText(getString(712));
		panel.addView(label);

		// The button text is kept in sync by showInterpolationDialog whenever the choice changes.
		final Button interpolationButton = ViewUtils.createAppCompatWidget(context);
		interpolationButton.setText(buildSizeTitle(context, interpolation));
		interpolationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInterpolationDialog(context, interpolationButton);
			}
		});
		panel.addView(interpolationButton);

		// Must run after all widgets exist, since it looks them up by id and index.
		updateInputs(panel);
	}
}
