/*
 * Builds the settings screen in code and keeps its controls in step with the stored settings.
 * onCreate calls buildSettingRows, which creates the section layouts into rowLayouts in display
 * order and wires each control to a picker dialog. updateColumnLayout then places those sections
 * in a one- or two-column grid by screen width. Pickers write through AppSettings or AppDatabase
 * and then call updateAllValues, which reloads every control while the updatingUi flag keeps the
 * toggle listeners from writing back. Changes that need a restart go through confirmThenRun, which
 * calls MainActivity.launch afterwards; purchases go through the billing delegate and come back
 * through onBillingStateChanged.
 */
package app.activity;

import android.content.Context;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ads.AdBannerView;
import services.Analytics;
import services.GraphicConfig;
import analytics.InstanceIds;
import app.activity2.BaseActivity.BillingStateListener;
import app.activity2.LifecycleDelegate;
import app.activity2.RestoreParam;
import app.consent.ConsentDialogs;
import clipboard.ClipboardHelper;
import app.consent.UmpConsentManager;
import app.dialog.AppLinks2;
import app.dialog.AppSettings;
import app.dialog.StorageHelper;
import app.database.AppDatabase;
import app.ui.drawable.TintedDrawable;
import app.storage.Formats;
import grid.ColorGrid;
import lib.widget.ActionRow;
import lib.widget.ErrorReporter;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.OptionDialogBuilder.ListItem;
import lib.widget.ScaleModeView;
import lib.widget.SnackbarHelper;
import lib.widget.ViewUtils;
import log.Log2;
import app.media.DeviceInfo;
import app.intent.GpsNavigator;
import res.ColorIds;
import pkg.PackageQueries;
import licensing.LicenseStore;
import util.Languages;
import util.Languages.LanguageInfo;
import util.ResourceUtils;

/**
 * Registered with addBillingStateListener(this) in onCreate, so billing changes reach
 * onBillingStateChanged on this screen.
 */
public class SettingsActivity extends BaseActivity implements BillingStateListener {

	/**
	 * Section layouts in creation order, which is also the order updateColumnLayout places them in
	 * the grid. A null entry is a spacer: it takes a column slot in two-column mode and is skipped
	 * entirely in one-column mode.
	 */
	private final ArrayList<LinearLayout> rowLayouts = new ArrayList<LinearLayout>();
	private ScrollView scrollView;
	private ColorGrid contentGrid;
	private Button themeButton;
	private TextView galleryTitle;
	private Button languageButton;
	private Button directionButton;
	private androidx.appcompat.widget.SwitchCompat firstToggle;
	private androidx.appcompat.widget.SwitchCompat secondToggle;
	private TextView storagePathText;
	private TextView secondPathText;
	private TextView thirdPathText;
	private TextView fourthPathText;
	private TextView fifthPathText;
	private TextView sixthPathText;
	private TextView undoTitle;
	private ScaleModeView scaleModeSelector;
	private Button countButton;
	private androidx.appcompat.widget.SwitchCompat legacyToggle;
	private Button autoSaveButton;
	private Button fontScaleButton;
	private Button captureButton;
	private Button saveMethodButton;
	private Button pageSizeButton;
	private Button enableButton;
	private Button resolutionButton;
	private Button maxCountButton;
	private LinearLayout proLayout;
	private TextView billingView;
	private Button noAdsButton;
	private AdBannerView footerView;
	/**
	 * Layout params shared by every row; buildSettingRows creates them before any row helper runs,
	 * so the helpers must not be called earlier. The same objects are reused for many views.
	 */
	private LinearLayout.LayoutParams fullWidthParams;
	private LinearLayout.LayoutParams wrapParams;
	private LinearLayout.LayoutParams endAlignedParams;
	private LinearLayout.LayoutParams weightedEndParams;
	private LinearLayout.LayoutParams labelParams;
	/**
	 * True while updateAllValues pushes stored values into the controls; each toggle listener
	 * checks it so setChecked during a refresh does not store the value again.
	 */
	private boolean updatingUi;
	/**
	 * Helper behind the save-location pickers; it also supplies the location label, handles a
	 * restore request and saves its state with the activity.
	 */
	private final SaveSettingsHelper dialogHelper = new SaveSettingsHelper();
	/**
	 * Handed to the helper's dialogs so that every control is reloaded once a location change is
	 * done.
	 */
	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			updateAllValues();
		}
	};
	/**
	 * 0 for one column, 1 for two; the starting -1 matches neither, so the first
	 * updateColumnLayout call always builds the grid.
	 */
	private int layoutMode = -1;
	/**
	 * Makes handleIntentMenu run at most once per activity instance, although onResume may call it
	 * on every resume.
	 */
	private boolean menuParsed = false;
	/**
	 * Set when the intent asked for the billing section; onResume then skips markCheckPending on
	 * the consent handler.
	 */
	private boolean billingRequested = false;
	/**
	 * The consent handler of this screen (privacy options and the consent form), made on first use.
	 */
	private UmpConsentManager billingHandler;
	/**
	 * Set once the handler's load in onCreate has reported; the intent menu waits for it.
	 */
	private boolean billingReady = false;
	/**
	 * The billing delegate BaseActivity creates; purchases go through it.
	 */
	private LifecycleDelegate billingDelegate;

	/**
	 * Work run after the user confirms in confirmThenRun; returning true makes confirmThenRun call
	 * MainActivity.launch afterwards, while false leaves the screen as it is.
	 */
	private interface BooleanTask {
		boolean run();
	}

	/**
	 * Creates the handler on the first call; onCreate, onPause, onResume and the privacy options
	 * button all go through here, so they share one instance.
	 */
	private UmpConsentManager getBillingHandler() {
		if (billingHandler == null) {
			billingHandler = new UmpConsentManager(this);
		}
		return billingHandler;
	}

	/**
	 * Read by onResume; the flag only turns true inside the load callback set up in onCreate.
	 */
	private boolean isBillingReady() {
		return billingReady;
	}

	// Starts the purchase flow; a recorded purchase comes back through onBillingStateChanged.
	private void purchase(String productId) {
		if (billingDelegate != null) {
			billingDelegate.requestBillingLicense(productId);
		}
	}

	// The system theme follows the system's dark mode, which Android has from 10 (API 29) on.
	private boolean isSystemThemeSupported() {
		return Build.VERSION.SDK_INT >= 29;
	}

	/**
	 * Keeps the delegate BaseActivity creates so purchase can reach it; until this has run,
	 * purchase does nothing.
	 */
	@Override
	protected LifecycleDelegate createDelegate() {
		billingDelegate = super.createDelegate();
		return billingDelegate;
	}

	// One column on narrow screens, two columns from 960dp on.
	private void updateColumnLayout() {
		int mode = (DeviceInfo.getScreenWidthDp(this) >= 960) ? 1 : 0;
		// Returning when the mode is unchanged keeps the grid from being torn down and rebuilt on
		// every screen metric change.
		if (layoutMode == mode) {
			return;
		}
		layoutMode = mode;
		// Every section is detached and added again with new specs; item counts grid rows and
		// column counts slots within the current row.
		contentGrid.removeAllViews();
		int item = 0;
		int column = 0;
		for (LinearLayout ll : rowLayouts) {
			if (ll != null) {
				// Width 0 leaves the width to the column weight of 1.0 given in the column spec.
				ViewGroup.MarginLayoutParams p = new ColorGrid.ColorGridParams(ColorGrid.spec(item, ColorGrid.defaultAlignment), ColorGrid.weightedSpec(column, 1, 1.0F));
				p.width = 0;
				contentGrid.addView(ll, p);
				// In one column every section gets its own row. In two columns the row advances
				// after every second slot. Trace on API 29 and later: app (0,0), gallery (0,1),
				// image settings (1,0), spacer fills (1,1), api8 (2,0), undo (2,1), billing (3,0),
				// info cell (3,1).
				if (layoutMode == 0) {
					item++;
					continue;
				}
				if (++column < 2) {
					continue;
				}
			} else if (layoutMode == 0 || ++column < 2) {
				continue;
			}
			item++;
			column = 0;
		}
	}

	/**
	 * Adds a padded horizontal row: the label takes the free width through labelParams and the
	 * control wraps at the end. Start, top and end are padded but not the bottom, so consecutive
	 * rows are spaced by their top padding alone. The row is returned so a caller can hide it
	 * later, as done with proLayout.
	 */
	private LinearLayout addLabeledRow(LinearLayout parent, String label, View control, int padding) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPaddingRelative(padding, padding, padding, 0);
		parent.addView(row);
		TextView labelView = ViewUtils.createStartAlignedTextView(this);
		labelView.setText(label);
		row.addView(labelView, labelParams);
		row.addView(control, wrapParams);
		return row;
	}

	/**
	 * Like addLabeledRow, but the label and the control each sit in their own weighted part and
	 * the control's part is aligned to the end, so the leftover width is split between the two
	 * parts.
	 */
	private void addSplitRow(LinearLayout parent, String label, View control, int padding) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPaddingRelative(padding, padding, padding, 0);
		parent.addView(row);
		LinearLayout leftPart = new LinearLayout(this);
		leftPart.setOrientation(LinearLayout.HORIZONTAL);
		row.addView(leftPart, weightedEndParams);
		LinearLayout rightPart = new LinearLayout(this);
		rightPart.setOrientation(LinearLayout.HORIZONTAL);
		rightPart.setGravity(Gravity.END);
		row.addView(rightPart, endAlignedParams);
		TextView labelView = ViewUtils.createStartAlignedTextView(this);
		labelView.setText(label);
		leftPart.addView(labelView, wrapParams);
		rightPart.addView(control, wrapParams);
	}

	/**
	 * Two-line row: the title alone on the first line, and below it, indented by padding at the
	 * start, the control filling the width with the icon button at its end. Used for the
	 * save-location rows, whose path texts can be long.
	 */
	private void addStackedRow(LinearLayout parent, String label, View control, View icon, int padding) {
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setPaddingRelative(padding, padding, padding, 0);
		parent.addView(column);
		LinearLayout argh1 = new LinearLayout(this);
		argh1.setOrientation(LinearLayout.HORIZONTAL);
		column.addView(argh1, fullWidthParams);
		LinearLayout argh2 = new LinearLayout(this);
		argh2.setOrientation(LinearLayout.HORIZONTAL);
		argh2.setGravity(Gravity.CENTER_VERTICAL);
		argh2.setPaddingRelative(padding, 0, 0, 0);
		column.addView(argh2, fullWidthParams);
		TextView titleView = ViewUtils.createStartAlignedTextView(this);
		titleView.setText(label);
		argh1.addView(titleView, wrapParams);
		argh2.addView(control, labelParams);
		argh2.addView(icon, wrapParams);
	}

	/**
	 * Adds a single-line, full-width section title; textSize is applied in pixels and color fills
	 * the background rather than tinting the text.
	 */
	private TextView addHeaderRow(LinearLayout parent, String title, Typeface typeface, int textSize, int color, int padding) {
		TextView header = ViewUtils.createStartAlignedTextView(this);
		header.setText(title);
		header.setSingleLine(true);
		header.setTypeface(typeface);
		ViewUtils.setTextSizePx(header, textSize);
		header.setBackgroundColor(color);
		header.setPadding(padding, padding, padding, padding);
		parent.addView(header, fullWidthParams);
		return header;
	}

	/**
	 * Asks for confirmation before running action. Button 0 runs it and calls MainActivity.launch
	 * only if it returns true; button 1 just closes the dialog. An exception from the action is
	 * logged and not passed on, so a failed change leaves this screen open without relaunching.
	 */
	private void confirmThenRun(final BooleanTask action) {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setMessage(ResourceUtils.getString(this, 371));
		dialog.setButtonText(0, ResourceUtils.getString(this, 61));
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
				if (which == 0) {
					try {
						// The dialog is dismissed first, so the action and any relaunch run with
						// no dialog left showing.
						if (action.run()) {
							MainActivity.launch(SettingsActivity.this);
						}
					} catch (Exception e) {
						Log2.error(e);
					}
				}

			}
		});
		dialog.show();
	}

	/**
	 * Confirmation step for setting the folder picker to 1, reached from showToggleChoiceDialog
	 * when its first item is chosen. Button 0 stores the value and refreshes the controls; button
	 * 1 leaves the setting unchanged.
	 */
	private void showOverwriteChoice() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setMessage(ResourceUtils.getString(this, 749));
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		dialog.setButtonText(0, ResourceUtils.getString(this, 88));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
				if (which == 0) {
					AppSettings.setFolderPicker(1);
					SettingsActivity.this.updateAllValues();
				}

			}
		});
		dialog.show();
	}

	/**
	 * Confirmation step for turning the Saf setting off, reached from showSaveFormatDialog;
	 * turning it on there needs no confirmation. Button 0 stores false and refreshes the controls.
	 */
	private void showSaveChoice() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setMessage(ResourceUtils.getString(this, 747));
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		dialog.setButtonText(0, ResourceUtils.getString(this, 89));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
				if (which == 0) {
					AppSettings.setSafEnabled(false);
					SettingsActivity.this.updateAllValues();
				}

			}
		});
		dialog.show();
	}

	/**
	 * Creates every section and control and appends the sections to rowLayouts in display order.
	 * It must run before updateColumnLayout and updateAllValues, which both use the fields it
	 * sets. Controls only get listeners here; their text and checked state come later from
	 * updateAllValues.
	 */
	private void buildSettingRows() {
		// Sizes in pixels from dp: rowSpacing 8dp, colSplit half of it (4dp) for grid padding and
		// section insets, bigPadding 16dp as extra bottom inset, and 48dp as the minimum width of
		// most buttons.
		int rowSpacing = ResourceUtils.dpToPx(this, 8);
		int colSplit = rowSpacing / 2;
		int bigPadding = ResourceUtils.dpToPx(this, 16);
		int smallPadding = ResourceUtils.dpToPx(this, 8);
		int iconSize = ResourceUtils.dpToPx(this, 48);
		Typeface boldTypeface = Typeface.DEFAULT_BOLD;
		// headerBg actually holds the header text size and headerTextColor the section background
		// color; addHeaderRow takes them in that order as text size and background.
		int headerBg = ResourceUtils.getHeaderTextSize(this);
		int headerTextColor = ResourceUtils.getAttrColor(this, res.ColorRes.sectionBackground);
		// -1 is match-parent and -2 wrap-content. labelParams has width 0 and weight 1 so the
		// label takes all free width and pushes the control to the row end; the margin keeps the
		// two apart.
		fullWidthParams = new LinearLayout.LayoutParams(-1, -2);
		wrapParams = new LinearLayout.LayoutParams(-2, -2);
		endAlignedParams = new LinearLayout.LayoutParams(-2, -2, 1.0F);
		weightedEndParams = new LinearLayout.LayoutParams(-2, -2, 1.0F);
		weightedEndParams.setMarginEnd(smallPadding);
		labelParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
		labelParams.setMarginEnd(smallPadding);
		// The grid holding all sections; onCreate wraps it in the scroll view and
		// updateColumnLayout fills it from rowLayouts.
		contentGrid = new ColorGrid(this);
		contentGrid.setPadding(colSplit, colSplit, colSplit, colSplit);
		// Every createSectionLayout call appends to rowLayouts, so the order of these calls is the
		// order of the sections in the grid.
		LinearLayout appSection = createSectionLayout(colSplit, bigPadding, 0, rowSpacing);
		addHeaderRow(appSection, ResourceUtils.getString(this, 718), boldTypeface, headerBg, headerTextColor, rowSpacing);
		themeButton = ViewUtils.createAppCompatWidget(this);
		themeButton.setMinimumWidth(iconSize);
		themeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showThemeChoiceDialog();
			}
		});
		addLabeledRow(appSection, ResourceUtils.getString(this, 719), themeButton, rowSpacing);
		languageButton = ViewUtils.createAppCompatWidget(this);
		languageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLanguageChoice();
			}
		});
		addLabeledRow(appSection, ResourceUtils.getString(this, 727), languageButton, rowSpacing);
		directionButton = ViewUtils.createAppCompatWidget(this);
		directionButton.setMinimumWidth(iconSize);
		directionButton.setCompoundDrawablePadding(ResourceUtils.dpToPx(this, 4));
		directionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDirectionDialog();
			}
		});
		addLabeledRow(appSection, ResourceUtils.getString(this, 729), directionButton, rowSpacing);
		firstToggle = ViewUtils.createMenuView(this);
		// Stores the status bar setting, then calls setLightStatusBar with the value read back
		// from the settings; the updatingUi check keeps a refresh from storing it again.
		firstToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!updatingUi) {
					AppSettings.setShowStatusBar(isChecked);
					SettingsActivity.this.setLightStatusBar(AppSettings.isShowStatusBar(SettingsActivity.this));
				}
			}
		});
		addLabeledRow(appSection, ResourceUtils.getString(this, 725), firstToggle, rowSpacing);
		secondToggle = ViewUtils.createMenuView(this);
		secondToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!updatingUi) {
					// Checked stores 100 and unchecked -1; updateAllValues shows the toggle
					// checked only for exactly 100, so any other stored value reads as off.
					AppSettings.setBrightness(isChecked ? 100 : -1);
				}
			}
		});
		addLabeledRow(appSection, ResourceUtils.getString(this, 738), secondToggle, rowSpacing);
		// Shows the hardware acceleration setting as the yes or no label; changing it goes through
		// showWorkflowChoiceDialog and then a confirmation with relaunch.
		saveMethodButton = ViewUtils.createAppCompatWidget(this);
		saveMethodButton.setMinimumWidth(iconSize);
		saveMethodButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWorkflowChoiceDialog();
			}
		});
		addLabeledRow(appSection, ResourceUtils.getString(this, 726), saveMethodButton, rowSpacing);
		// Shows the magnifier size; the dialog it opens edits both that size and the list of
		// tools.
		pageSizeButton = ViewUtils.createAppCompatWidget(this);
		pageSizeButton.setMinimumWidth(iconSize);
		pageSizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showToolSettingsDialog();
			}
		});
		addLabeledRow(appSection, ResourceUtils.getString(this, 745), pageSizeButton, rowSpacing);
		// Opens the dialog that clears whole groups of the stored Config.DoNotShowAgain keys.
		Button toolsSettingsButton = ViewUtils.createAppCompatWidget(this);
		toolsSettingsButton.setText(ResourceUtils.getString(this, 71));
		toolsSettingsButton.setMinimumWidth(iconSize);
		toolsSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDoNotShowAgainDialog();
			}
		});
		addLabeledRow(appSection, ResourceUtils.getString(this, 366), toolsSettingsButton, rowSpacing);
		// Save-location section: the first row shows the helper's location label above the gallery
		// file name, the other rows one file name each; the pick buttons pass indexes 0 to 4 to
		// showSaveAsDialog.
		LinearLayout galleryDirSection = createSectionLayout(colSplit, bigPadding, 0, rowSpacing);
		galleryTitle = addHeaderRow(galleryDirSection, ResourceUtils.getString(this, 382), boldTypeface, headerBg, headerTextColor, rowSpacing);
		LinearLayout compositeTitle = new LinearLayout(this);
		compositeTitle.setOrientation(LinearLayout.VERTICAL);
		// Path texts stay on one line and are shortened in the middle, so both the start and the
		// end of a long path remain visible.
		storagePathText = ViewUtils.createTextViewWithGravity(this, Gravity.END);
		storagePathText.setSingleLine(true);
		storagePathText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		compositeTitle.addView(storagePathText, fullWidthParams);
		secondPathText = ViewUtils.createTextViewWithGravity(this, Gravity.END);
		secondPathText.setSingleLine(true);
		secondPathText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		compositeTitle.addView(secondPathText, fullWidthParams);
		androidx.appcompat.widget.AppCompatImageButton galleryPickButton = ViewUtils.createSpinner(this);
		galleryPickButton.setImageDrawable(ResourceUtils.getDrawable(this, res.DrawableIds.ic_edit));
		galleryPickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index 0 is the slot whose file name comes from getGalleryFilename; refreshTask
				// reloads every label once the helper is done.
				dialogHelper.showSaveAsDialog(SettingsActivity.this, 0, refreshTask);
			}
		});
		addStackedRow(galleryDirSection, ResourceUtils.getString(this, 394), compositeTitle, galleryPickButton, rowSpacing);
		thirdPathText = ViewUtils.createTextViewWithGravity(this, Gravity.END);
		thirdPathText.setSingleLine(true);
		thirdPathText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		androidx.appcompat.widget.AppCompatImageButton externalPickButton = ViewUtils.createSpinner(this);
		externalPickButton.setImageDrawable(ResourceUtils.getDrawable(this, res.DrawableIds.ic_edit));
		externalPickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogHelper.showSaveAsDialog(SettingsActivity.this, 1, refreshTask);
			}
		});
		addStackedRow(galleryDirSection, ResourceUtils.getString(this, 386), thirdPathText, externalPickButton, rowSpacing);
		fourthPathText = ViewUtils.createTextViewWithGravity(this, Gravity.END);
		fourthPathText.setSingleLine(true);
		fourthPathText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		androidx.appcompat.widget.AppCompatImageButton storagePickButton = ViewUtils.createSpinner(this);
		storagePickButton.setImageDrawable(ResourceUtils.getDrawable(this, res.DrawableIds.ic_edit));
		storagePickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogHelper.showSaveAsDialog(SettingsActivity.this, 2, refreshTask);
			}
		});
		addStackedRow(galleryDirSection, ResourceUtils.getString(this, 387), fourthPathText, storagePickButton, rowSpacing);
		fifthPathText = ViewUtils.createTextViewWithGravity(this, Gravity.END);
		fifthPathText.setSingleLine(true);
		fifthPathText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		androidx.appcompat.widget.AppCompatImageButton cameraPickButton = ViewUtils.createSpinner(this);
		cameraPickButton.setImageDrawable(ResourceUtils.getDrawable(this, res.DrawableIds.ic_edit));
		cameraPickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogHelper.showSaveAsDialog(SettingsActivity.this, 3, refreshTask);
			}
		});
		addStackedRow(galleryDirSection, ResourceUtils.getString(this, 213), fifthPathText, cameraPickButton, rowSpacing);
		sixthPathText = ViewUtils.createTextViewWithGravity(this, Gravity.END);
		sixthPathText.setSingleLine(true);
		sixthPathText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		androidx.appcompat.widget.AppCompatImageButton newPickButton = ViewUtils.createSpinner(this);
		newPickButton.setImageDrawable(ResourceUtils.getDrawable(this, res.DrawableIds.ic_edit));
		newPickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogHelper.showSaveAsDialog(SettingsActivity.this, 4, refreshTask);
			}
		});
		addStackedRow(galleryDirSection, ResourceUtils.getString(this, 215), sixthPathText, newPickButton, rowSpacing);
		// Shows the minimum quality value; the slider dialog keeps it between 1 and 30.
		countButton = ViewUtils.createAppCompatWidget(this);
		countButton.setMinimumWidth(iconSize);
		countButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showVolumeSliderDialog();
			}
		});
		addLabeledRow(galleryDirSection, ResourceUtils.getString(this, 97), countButton, rowSpacing);
		LinearLayout imageSettingsSection = createSectionLayout(colSplit, bigPadding, 0, rowSpacing);
		addHeaderRow(imageSettingsSection, ResourceUtils.getString(this, 140), boldTypeface, headerBg, headerTextColor, rowSpacing);
		// Stretch mode is turned off for this selector. A change stores the mode by its name from
		// the selector, not the int the listener receives, and then refreshes.
		scaleModeSelector = new ScaleModeView(this);
		scaleModeSelector.setStretchEnabled(false);
		scaleModeSelector.setMinimumWidth(iconSize);
		scaleModeSelector.setOnScaleModeChangedListener(new ScaleModeView.ScaleModeListener() {
			@Override
			public void onScaleModeChanged(int mode) {
				AppSettings.setThumbnailScaleMode(SettingsActivity.this.scaleModeSelector.getScaleModeName());
				SettingsActivity.this.updateAllValues();
			}
		});
		addLabeledRow(imageSettingsSection, ResourceUtils.getString(this, 131), scaleModeSelector, rowSpacing);
		// Created on every API level because updateAllValues sets its state on each refresh; from
		// API 29 on it is never placed in a layout, and a spacer takes its section's place in the
		// grid.
		legacyToggle = ViewUtils.createMenuView(this);
		if (Build.VERSION.SDK_INT < 29) {
			LinearLayout legacySection = createSectionLayout(colSplit, bigPadding, 0, rowSpacing);
			addHeaderRow(legacySection, ResourceUtils.getString(this, 214), boldTypeface, headerBg, headerTextColor, rowSpacing);
			legacyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!updatingUi) {
						FileBrowserActivity.setShowHiddenFiles(SettingsActivity.this, isChecked);
					}
				}
			});
			addLabeledRow(legacySection, ResourceUtils.getString(this, 236), legacyToggle, rowSpacing);
		} else {
			// From API 29 on the hidden-files section is left out of the grid.
			addSpacerRow();
		}
		LinearLayout api8Section = createSectionLayout(colSplit, bigPadding, 0, rowSpacing);
		// Both buttons exist on every level because updateAllValues always sets their text; they
		// get listeners and rows only below API 29, under the Android 8.0 header.
		autoSaveButton = ViewUtils.createAppCompatWidget(this);
		autoSaveButton.setMinimumWidth(iconSize);
		enableButton = ViewUtils.createAppCompatWidget(this);
		enableButton.setMinimumWidth(iconSize);
		if (Build.VERSION.SDK_INT < 29) {
			addHeaderRow(api8Section, "Android 8.0 (Oreo) +", boldTypeface, headerBg, headerTextColor, rowSpacing);
			autoSaveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSaveFormatDialog();
				}
			});
			addLabeledRow(api8Section, ResourceUtils.getString(this, 746), autoSaveButton, rowSpacing);
			enableButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showToggleChoiceDialog();
				}
			});
			addLabeledRow(api8Section, ResourceUtils.getString(this, 748), enableButton, rowSpacing);
		} else {
			addHeaderRow(api8Section, "Android 10 +", boldTypeface, headerBg, headerTextColor, rowSpacing);
		}
		// The permissions reset row is added on every API level, under whichever header was chosen
		// above.
		Button setting = ViewUtils.createAppCompatWidget(this);
		setting.setText(ResourceUtils.getString(this, 71));
		setting.setMinimumWidth(iconSize);
		setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showResetDialog();
			}
		});
		addLabeledRow(api8Section, ResourceUtils.getString(this, 750), setting, rowSpacing);
		// undoTitle is kept so the Undo intent menu can highlight that header and scroll to it.
		LinearLayout undoSection = createSectionLayout(colSplit, bigPadding, 0, rowSpacing);
		undoTitle = addHeaderRow(undoSection, ResourceUtils.getString(this, 724), boldTypeface, headerBg, headerTextColor, rowSpacing);
		fontScaleButton = ViewUtils.createAppCompatWidget(this);
		fontScaleButton.setMinimumWidth(iconSize);
		fontScaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFontScalePicker();
			}
		});
		addLabeledRow(undoSection, ResourceUtils.getString(this, 733), fontScaleButton, rowSpacing);
		// resolutionButton always exists and updateAllValues always sets its text, but its row is
		// added only when UmpConsentManager.isConsentEnabled() returns true.
		resolutionButton = ViewUtils.createAppCompatWidget(this);
		resolutionButton.setMinimumWidth(iconSize);
		resolutionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showQualityChoiceDialog();
			}
		});
		if (UmpConsentManager.isConsentEnabled()) {
			addSplitRow(undoSection, ResourceUtils.getString(this, 734), resolutionButton, rowSpacing);
		}
		captureButton = ViewUtils.createAppCompatWidget(this);
		captureButton.setMinimumWidth(iconSize);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCaptureChoiceDialog();
			}
		});
		addLabeledRow(undoSection, ResourceUtils.getString(this, 85), captureButton, rowSpacing);
		maxCountButton = ViewUtils.createAppCompatWidget(this);
		maxCountButton.setMinimumWidth(iconSize);
		maxCountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCountPicker();
			}
		});
		addLabeledRow(undoSection, ResourceUtils.getString(this, 744), maxCountButton, rowSpacing);
		// billingView is the header the Billing intent menu highlights and scrolls to.
		LinearLayout billingLayout = createSectionLayout(colSplit, bigPadding, 0, rowSpacing);
		billingView = addHeaderRow(billingLayout, ResourceUtils.getString(this, 753), boldTypeface, headerBg, headerTextColor, rowSpacing);
		androidx.appcompat.widget.AppCompatImageButton proLabel = ViewUtils.createSpinner(this);
		proLabel.setImageDrawable(ResourceUtils.getDrawable(this, res.DrawableIds.ic_section));
		proLabel.setMinimumWidth(iconSize);
		String proState = ResourceUtils.getString(this, 756);
		androidx.appcompat.widget.AppCompatImageButton optionsButton = ViewUtils.createSpinner(this);
		optionsButton.setMinimumWidth(iconSize);
		optionsButton.setImageDrawable(ResourceUtils.getDrawable(this, res.DrawableIds.ic_edit));
		optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getBillingHandler().showPrivacyOptions();
			}
		});
		// The privacy options row starts hidden; the load callback in onCreate shows it only when
		// the handler reports that options are required.
		proLayout = addLabeledRow(billingLayout, ResourceUtils.getString(this, 764), optionsButton, rowSpacing);
		proLayout.setVisibility(View.GONE);
		androidx.appcompat.widget.AppCompatImageButton consentLabel = ViewUtils.createSpinner(this);
		consentLabel.setImageDrawable(ResourceUtils.getDrawable(this, res.DrawableIds.ic_edit));
		consentLabel.setMinimumWidth(iconSize);
		consentLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConsentDialogs.showConsentSettings(SettingsActivity.this);
			}
		});
		addLabeledRow(billingLayout, ResourceUtils.getString(this, 766), consentLabel, rowSpacing);
		String noAdsLabel = ResourceUtils.getString(this, 771);
		// noAdsButton gets its text, enabled state and click listener in updateAllValues, which
		// checks whether the purchase is recorded.
		noAdsButton = ViewUtils.createAppCompatWidget(this);
		noAdsButton.setMinimumWidth(iconSize);
		addLabeledRow(billingLayout, noAdsLabel, noAdsButton, rowSpacing);
		// The pass row is added only when this config string is present and not empty; a tap opens
		// that address and logs an analytics event.
		final String passUrl = GraphicConfig.getString("google_play_pass_url");
		if (passUrl != null && !passUrl.isEmpty()) {
			Button playPass = ViewUtils.createAppCompatWidget(this);
			playPass.setText(ResourceUtils.getString(this, 779));
			playPass.setMinimumWidth(iconSize);
			playPass.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLinks2.openUrl(SettingsActivity.this, passUrl);
					Analytics.logEvent(SettingsActivity.this, "google-play-pass");
				}
			});
			String passUnavail = ResourceUtils.getString(this, 777) + " " + ResourceUtils.getString(this, 778);
			addLabeledRow(billingLayout, passUnavail, playPass, rowSpacing);
		}
		// The last grid cell holds no controls; a long press on it opens the debug menu.
		LinearLayout infoSection = createPaddedLayout(colSplit);
		infoSection.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				SettingsActivity.this.showDebugMenu();
				return true;
			}
		});
	}

	/**
	 * Vertical section with a tinted background, appended to rowLayouts. The sides are inset by
	 * padding and the bottom by padding plus bottomPadEx; content padding is topPadding on every
	 * side plus spacing at the bottom. With the values from buildSettingRows (4dp, 16dp, 0, 8dp)
	 * that gives 4dp insets, 20dp at the bottom, and 8dp content padding at the bottom only.
	 */
	private LinearLayout createSectionLayout(int padding, int bottomPadEx, int topPadding, int spacing) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TintedDrawable background = new TintedDrawable(this);
		background.setColor(ResourceUtils.getAttrColor(this, res.ColorRes.sectionBackground));
		background.setInsets(padding, padding, padding, padding + bottomPadEx);
		background.setContentPadding(topPadding, topPadding, topPadding, topPadding + spacing);
		layout.setBackground(background);
		rowLayouts.add(layout);
		return layout;
	}

	private LinearLayout createPaddedLayout(int padding) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		// The minimum height is 48dp less both paddings, so with the 4dp colSplit it is 40dp.
		int minHeight = ResourceUtils.dpToPx(this, 48) - 2 * padding;
		layout.setMinimumHeight(minHeight);
		rowLayouts.add(layout);
		return layout;
	}

	// An empty grid cell keeps the column pairing when a section is left out.
	private void addSpacerRow() {
		rowLayouts.add((LinearLayout) null);
	}

	/**
	 * Handles the intent's menu extra once per instance. A restore parameter takes precedence:
	 * when present the menu extra is ignored, and the helper restores only if the parameter is
	 * active. Otherwise Save.Gallery, Undo and Billing each highlight a section header and scroll
	 * to it, and the first two also open that section's dialog; any other value, or none, does
	 * nothing.
	 */
	private void handleIntentMenu() {
		TextView target = null;
		View anchor = null;
		if (menuParsed) {
			return;
		}
		menuParsed = true;
		RestoreParam param = getRestoreParam();
		if (param != null) {
			if (param.active) {
				dialogHelper.handleRestore(this, param, refreshTask);
			}
			return;
		}
		String menu = getIntent().getStringExtra("SettingsActivity.extra.MENU");
		Log2.debug(this, "parseIntent: menu=" + menu);
		if ("Save.Gallery".equals(menu)) {
			dialogHelper.showSaveAsDialog(this, 0, refreshTask);
			target = galleryTitle;
			anchor = target;
			target.setTextColor(ResourceUtils.getColorById(this, ColorIds.highlight));
		} else if ("Undo".equals(menu)) {
			showCaptureChoiceDialog();
			target = undoTitle;
			anchor = target;
			target.setTextColor(ResourceUtils.getColorById(this, ColorIds.highlight));
		} else if ("Billing".equals(menu)) {
			target = billingView;
			target.setTextColor(ResourceUtils.getColorById(this, ColorIds.highlight));
			// Recorded so onResume does not call markCheckPending on the consent handler for this
			// visit.
			billingRequested = true;
			anchor = target;
		}
		if (target != null) {
			final View scrollTarget = anchor;
			// Posted so the rectangle is computed after layout has placed the target; a null
			// rectangle means no scroll happens.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					Rect rect = ViewUtils.getRectInGroup(scrollView, scrollTarget);
					if (rect != null) {
						scrollView.smoothScrollTo(0, rect.top);
					}

				}
			});
		}

	}

	/**
	 * Shows the text from Log2.getLogText in a scrollable dialog with a single close button.
	 */
	private void showLogDialog() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		TextView textView = ViewUtils.createStartAlignedTextView(this);
		textView.setText(Log2.getLogText());
		dialog.setButtonText(0, ResourceUtils.getString(this, 48));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
			}
		});
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(textView);
		dialog.setCustomView(scrollView);
		dialog.show();
	}

	/**
	 * Lists the app's signing certificates in PEM-style blocks. Base64 flag 0 is the default mode,
	 * which wraps lines and ends with a newline, so each END marker starts on its own line. A
	 * failure while reading signatures is logged, and the dialog then shows whatever was built,
	 * possibly nothing.
	 */
	private void showCertificate() {
		StringBuilder builder = new StringBuilder();

		try {
			Signature[] sigs = PackageQueries.getSignatures(getPackageManager(), getPackageName());
			if (sigs != null) {
				for (Signature sig : sigs) {
					builder.append("-----BEGIN CERTIFICATE-----\n");
					builder.append(Base64.encodeToString(sig.toByteArray(), 0));
					builder.append("-----END CERTIFICATE-----\n");
				}
			}
		} catch (Throwable t) {
			Log2.error(t);
		}

		final String certificate = builder.toString();
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		// Views in this dialog are created with the dialog's wrapper context instead of the
		// activity.
		final Context context = dialog.getWrapperContext();
		TextView textView = ViewUtils.createStartAlignedTextView(context);
		textView.setText(certificate);
		dialog.setButtonText(1, ResourceUtils.getString(context, 48));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder dialogBuilder, int which) {
				dialogBuilder.dismissDialog();
			}
		});
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(textView);
		dialog.setCustomView(scrollView);
		ActionRow row = new ActionRow(context);
		// Copies exactly the text the dialog shows, under the clip label certificate.
		row.addTextButton(ResourceUtils.getString(context, 330), res.DrawableIds.ic_copy, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardHelper.copyText(context, "certificate", certificate);
			}
		});
		dialog.setContentViewWithDivider(row, true);
		dialog.show();
	}

	/**
	 * Groups the stored Config.DoNotShowAgain keys and lets the user clear whole groups. Each
	 * checkbox starts checked when its group has keys and shows their count; OK is enabled only
	 * while at least one box is checked, and it keeps only the keys of unchecked groups.
	 */
	private void showDoNotShowAgainDialog() {
		final OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		dialog.setButtonText(0, ResourceUtils.getString(this, 71));
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Key prefixes for each group; group 0 collects the ".Back" keys.
		String[][] prefixArray = new String[][]{{null}, {"Reset"}, {"SaveMethodOverwrite", "StorageHelper"}, {"Object"}, {"Recent"}, {"Batch"}, {"Tool"}};
		// Labels follow the same group order as prefixArray and groups, seven entries each.
		String[] labels = new String[]{ResourceUtils.getString(this, 64), ResourceUtils.getString(this, 57), ResourceUtils.getString(this, 382), ResourceUtils.getString(this, 616), ResourceUtils.getString(this, 216), ResourceUtils.getString(this, 217), ResourceUtils.getString(this, 218)};
		ArrayList[] groups = new ArrayList[7];
		String prefsValue = AppDatabase.getInstance().getString("Config.DoNotShowAgain", "");
		// The setting is one comma-separated string. A key ending in .Back goes to group 0 first;
		// otherwise the first group with a matching prefix wins. Example:
		// Tool.Crop,Reset.All,Main.Back puts Tool.Crop in group 6, Reset.All in group 1 and
		// Main.Back in group 0. A key matching no group ends up in no list, so it is not written
		// back on OK.
		String[] tokens = prefsValue.trim().split(",");

		for (String token : tokens) {
			int group = -1;
			if (token.endsWith(".Back")) {
				group = 0;
			} else {
				search:
				for (int j = 1; j < 7; ++j) {
					for (String prefix : prefixArray[j]) {
						if (prefix != null && token.startsWith(prefix)) {
							group = j;
							break search;
						}
					}
				}
			}

			// Lists are created only for groups that receive a key, so a null entry means an empty
			// group.
			if (group >= 0) {
				if (groups[group] == null) {
					groups[group] = new ArrayList();
				}

				groups[group].add(token);
			}
		}

		// One checkbox per group, indexed like groups; the shared click listener scans all of them
		// to enable or disable the OK button.
		final CheckBox[] groupFixed = new CheckBox[7];
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean checked = false;
				for (CheckBox c : groupFixed) {
					if (c.isChecked()) {
						checked = true;
						break;
					}
				}

				dialog.setButtonEnabled(0, checked);
			}
		};
		boolean anyChecked = false;

		for (int group2 = 0; group2 < 7; ++group2) {
			CheckBox checkBox = ViewUtils.createCenteredWidget(this);
			checkBox.setSingleLine(true);
			checkBox.setText(labels[group2] + " (" + (groups[group2] != null ? groups[group2].size() : 0) + ")");
			// The tag carries the group's key list, or null for an empty group, so the OK handler
			// can rebuild the setting from the boxes alone.
			checkBox.setTag(groups[group2]);
			checkBox.setChecked(groups[group2] != null);
			checkBox.setOnClickListener(listener);
			layout.addView(checkBox);
			groupFixed[group2] = checkBox;
			if (checkBox.isChecked()) {
				anyChecked = true;
			}
		}

		// Sets the OK button's starting state; with no stored keys every box is unchecked and OK
		// starts disabled.
		dialog.setButtonEnabled(0, anyChecked);
		ScrollView scroll = new ScrollView(this);
		scroll.setScrollbarFadingEnabled(false);
		scroll.addView(layout);
		dialog.setCustomView(scroll);
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
				if (which == 0) {
					// Keep only the keys of the groups left unchecked.
					StringBuilder kept = new StringBuilder();
					for (CheckBox box : groupFixed) {
						if (!box.isChecked()) {
							ArrayList list = (ArrayList) box.getTag();
							if (list != null) {
								for (String key : (ArrayList<String>) list) {
									if (kept.length() > 0) {
										kept.append(',');
									}

									kept.append(key);
								}
							}
						}
					}

					// Keys of checked groups are dropped and the rest are joined in group order.
					// With the example above and only group 1 checked, the stored value becomes
					// Main.Back,Tool.Crop.
					AppDatabase.getInstance().putString("Config.DoNotShowAgain", kept.toString());
				}

			}
		});
		dialog.setSizePercent(420, 0);
		dialog.show();
	}

	/**
	 * After confirmation calls StorageHelper.releaseAllPermissions and then shows a snackbar;
	 * button 1 only closes the dialog.
	 */
	private void showResetDialog() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setMessage(ResourceUtils.getString(this, 751));
		dialog.setButtonText(0, ResourceUtils.getString(this, 71));
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
				if (which == 0) {
					StorageHelper.releaseAllPermissions(SettingsActivity.this);
					SnackbarHelper.showResource(SettingsActivity.this, 752, -1);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Shows the text from DeviceInfo.buildBuildInfo in a scrollable dialog.
	 */
	private void showDeviceBuildInfo() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		TextView textView = ViewUtils.createStartAlignedTextView(this);
		textView.setText(DeviceInfo.buildBuildInfo(this));
		dialog.setButtonText(1, ResourceUtils.getString(this, 48));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
			}
		});
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(textView);
		dialog.setCustomView(scrollView);
		dialog.show();
	}

	/**
	 * Shows the text from DeviceInfo.buildReport in a scrollable dialog.
	 */
	private void showDeviceInfo() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		TextView textView = ViewUtils.createStartAlignedTextView(this);
		textView.setText(DeviceInfo.buildReport(this));
		dialog.setButtonText(0, ResourceUtils.getString(this, 48));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
			}
		});
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(textView);
		dialog.setCustomView(scrollView);
		dialog.show();
	}

	/**
	 * Debug-menu switch for the Experiment.Api33.AllowFileUri flag, which reads as false when
	 * unset; the checkbox value is stored only when button 0 is pressed.
	 */
	private void showFileUriExperiment() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		final CheckBox allow = ViewUtils.createCenteredWidget(this);
		allow.setText("Allow file://");
		allow.setChecked(AppDatabase.getInstance().getBoolean("Experiment.Api33.AllowFileUri", false));
		container.addView(allow);
		TextView hint = ViewUtils.createStartAlignedTextView(this);
		hint.setText("This is only temporarily supported on Android 13 and will not be supported in the future according to Google Play Policy.");
		hint.setPaddingRelative(ResourceUtils.dpToPx(this, 32), 0, 0, 0);
		container.addView(hint);
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		dialog.setButtonText(0, ResourceUtils.getString(this, 53));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
				if (which == 0) {
					AppDatabase.getInstance().putBoolean("Experiment.Api33.AllowFileUri", allow.isChecked());
				}
			}
		});
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(container);
		dialog.setCustomView(scrollView);
		dialog.show();
	}

	/**
	 * Yes or no for folder picker mode 1. Picking the preselected item does nothing, yes goes
	 * through showOverwriteChoice for confirmation, and no stores 0 at once and refreshes.
	 */
	private void showToggleChoiceDialog() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setTitle(ResourceUtils.getString(this, 748));
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		items.add(new ListItem(ResourceUtils.getString(this, 88)));
		items.add(new ListItem(ResourceUtils.getString(this, 89)));
		// Item 0 is preselected only when the stored value is exactly 1; any other stored value
		// shows as no.
		final int initial = AppSettings.getFolderPicker() == 1 ? 0 : 1;
		dialog.setItems(items, initial);
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
				if (which != initial) {
					if (which == 0) {
						showOverwriteChoice();
					} else {
						AppSettings.setFolderPicker(0);
						updateAllValues();
					}
				}
			}
		});
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
			}
		});
		dialog.show();
	}

	/**
	 * Item 0 means hardware acceleration on. A different pick goes through confirmThenRun, whose
	 * task returns true, so MainActivity.launch follows the change.
	 */
	private void showWorkflowChoiceDialog() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setTitle(ResourceUtils.getString(this, 726));
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		items.add(new ListItem(ResourceUtils.getString(this, 88)));
		items.add(new ListItem(ResourceUtils.getString(this, 89)));
		// 1 ^ 1 is 0 when acceleration is on, and 1 ^ 0 is 1 when it is off, matching the yes and
		// no items.
		final int initial = 1 ^ (AppSettings.isHardwareAcceleration() ? 1 : 0);
		dialog.setItems(items, initial);
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder dialog, final int which) {
				dialog.dismissDialog();
				if (which != initial) {
					final boolean enable = which == 0;
					confirmThenRun(new BooleanTask() {
						@Override
						public boolean run() {
							AppSettings.setHardwareAcceleration(enable);
							updateAllValues();
							return true;
						}
					});
				}
			}
		});
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
			}
		});
		dialog.show();
	}

	/**
	 * Opened by long-pressing the last grid cell; each button opens one diagnostics dialog, the
	 * instance IDs view or the experiment switch.
	 */
	private void showDebugMenu() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		Button deviceInfoButton = ViewUtils.createAppCompatWidget(this);
		deviceInfoButton.setText("Device Info");
		deviceInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeviceInfo();
			}
		});
		layout.addView(deviceInfoButton);
		Button buildInfoButton = ViewUtils.createAppCompatWidget(this);
		buildInfoButton.setText("Device Build Info");
		buildInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeviceBuildInfo();
			}
		});
		layout.addView(buildInfoButton);
		Button certificateButton = ViewUtils.createAppCompatWidget(this);
		certificateButton.setText("App Certificate");
		certificateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCertificate();
			}
		});
		layout.addView(certificateButton);
		Button instanceIdsButton = ViewUtils.createAppCompatWidget(this);
		instanceIdsButton.setText("Instance IDs");
		instanceIdsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InstanceIds.show(SettingsActivity.this);
			}
		});
		layout.addView(instanceIdsButton);
		Button actionInfoButton = ViewUtils.createAppCompatWidget(this);
		actionInfoButton.setText("Action Info");
		actionInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLogDialog();
			}
		});
		layout.addView(actionInfoButton);
		Button experimentButton = ViewUtils.createAppCompatWidget(this);
		experimentButton.setText("Experiment");
		experimentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFileUriExperiment();
			}
		});
		layout.addView(experimentButton);
		dialog.setButtonText(0, ResourceUtils.getString(this, 48));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
			}
		});
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		dialog.setCustomView(scrollView);
		dialog.show();
	}

	/**
	 * Direction mode 1 is LTR and 2 is RTL, as updateAllValues shows them; every other mode maps
	 * to item 0. Items map back the same way, so the stored value is always 0, 1 or 2, and a
	 * change is confirmed and followed by MainActivity.launch.
	 */
	private void showDirectionDialog() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setTitle(ResourceUtils.getString(this, 729));
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		items.add(new ListItem(ResourceUtils.getString(this, 730)));
		items.add(new ListItem(ResourceUtils.getString(this, 731) + " (LTR)"));
		items.add(new ListItem(ResourceUtils.getString(this, 732) + " (RTL)"));
		int detected = ResourceUtils.getLayoutDirectionMode(this);
		final int initial = detected == 1 ? 1 : (detected == 2 ? 2 : 0);
		dialog.setItems(items, initial);
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
				if (which != initial) {
					final int finalDirection = which == 1 ? 1 : (which == 2 ? 2 : 0);
					confirmThenRun(new BooleanTask() {
						@Override
						public boolean run() {
							ResourceUtils.setLayoutDirectionMode(SettingsActivity.this, finalDirection);
							updateAllValues();
							return true;
						}
					});
				}
			}
		});
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
			}
		});
		dialog.show();
	}

	/**
	 * values runs parallel to items: index 0 holds null for the system entry and each later index
	 * holds the code of the language shown there.
	 */
	private void showLanguageChoice() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setTitle(ResourceUtils.getString(this, 727));
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		String[] languages = ResourceUtils.getLanguageCodes(this);
		final ArrayList<String> values = new ArrayList<String>();
		final ArrayList<ListItem> items = new ArrayList<ListItem>();
		values.add((String) null);
		String systemLabel = ResourceUtils.getString(this, 728);
		// getLanguageCodes gives the chosen code at index 0 and, at index 1, the code used to name
		// the system entry; the name is added only when that code is known.
		LanguageInfo systemInfo = Languages.findByCode(languages[1]);
		if (systemInfo != null) {
			systemLabel = systemLabel + " - " + systemInfo.nativeName;
		}
		items.add(new ListItem(systemLabel, ""));
		String selectedCode = languages[0];
		// Stays 0, the system entry, when no code is chosen or the chosen code is not in the list.
		int selectedIndex = 0;
		for (LanguageInfo info : (List<LanguageInfo>) Languages.getAllSortedByNativeName()) {
			values.add(info.code);
			items.add(new ListItem(info.nativeName, info.name));
			if (selectedCode != null && selectedCode.equals(info.code)) {
				selectedIndex = items.size() - 1;
			}
		}
		dialog.setItemType(1);
		dialog.setItems(items, selectedIndex);
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
				// The current entry is not filtered out here, so picking it again still asks for
				// confirmation.
				final String selectedCode = values.get(which);
				confirmThenRun(new BooleanTask() {
					@Override
					public boolean run() {
						// A negative result shows an error and stops there; 0 refreshes and lets
						// confirmThenRun call MainActivity.launch; a positive result refreshes
						// without relaunching.
						int ret = ResourceUtils.setLanguage(SettingsActivity.this, selectedCode);
						if (ret >= 0) {
							updateAllValues();
							return ret == 0;
						} else {
							ErrorReporter.showError(SettingsActivity.this, 44);
							return false;
						}
					}
				});
			}
		});
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
			}
		});
		// From API 33 on, an extra row below the list calls GpsNavigator.open(this, false).
		if (Build.VERSION.SDK_INT >= 33) {
			ActionRow row = new ActionRow(this);
			row.addTextButton(ResourceUtils.getString(this, 16), res.DrawableIds.ic_settings, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GpsNavigator.open(SettingsActivity.this, false);
				}
			});
			dialog.setContentViewWithDivider(row, true);
		}
		dialog.setSizePercent(420, 0);
		dialog.show();
	}

	/**
	 * Edits the magnifier size and the list of tool keys together. Both are saved only when button
	 * 0 is pressed, and the size only if it was changed in the size picker.
	 */
	private void showToolSettingsDialog() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setTitle(ResourceUtils.getString(this, 745));
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		dialog.setButtonText(0, ResourceUtils.getString(this, 53));
		String initialValue = AppSettings.getMagnifierList();
		// Size and a flag telling whether the size was changed in this dialog.
		final int[] magnifierResult = new int[]{AppSettings.getMagnifierSize(), 0};
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// labels holds the stored keys and tools the names shown at the same index; the last three
		// names carry another string and ' > ' in front.
		String[] labels = new String[]{"Filter.Effect", "Filter.Correction", "Denoise", "Drawing", "Clone", "Cutout", "Object", "Crop", "Crop.Free", "Tool.WebCapture", "Tool.VideoCapture", "Tool.PdfCapture"};
		String[] tools = new String[12];
		String prefix = ResourceUtils.getString(this, 218) + " > ";
		tools[0] = ResourceUtils.getString(this, 499);
		tools[1] = ResourceUtils.getString(this, 591);
		tools[2] = ResourceUtils.getString(this, 601);
		tools[3] = ResourceUtils.getString(this, 606);
		tools[4] = ResourceUtils.getString(this, 611);
		tools[5] = ResourceUtils.getString(this, 607);
		tools[6] = ResourceUtils.getString(this, 616);
		tools[7] = ResourceUtils.getString(this, 697);
		tools[8] = ResourceUtils.getString(this, 703);
		tools[9] = prefix + ResourceUtils.getString(this, 299);
		tools[10] = prefix + ResourceUtils.getString(this, 302);
		tools[11] = prefix + ResourceUtils.getString(this, 305);
		final CheckBox[] boxes = new CheckBox[12];

		for (int i = 0; i < 12; ++i) {
			String itemLabel = labels[i];
			if (itemLabel != null) {
				CheckBox box = ViewUtils.createCenteredWidget(this);
				box.setSingleLine(true);
				box.setText(tools[i]);
				box.setTag(itemLabel);
				// A box starts checked when the stored list text contains its key.
				box.setChecked(initialValue.contains(itemLabel));
				layout.addView(box);
				boxes[i] = box;
			} else {
				boxes[i] = null;
			}
		}

		LinearLayout footer = new LinearLayout(this);
		footer.setOrientation(LinearLayout.HORIZONTAL);
		footer.setGravity(Gravity.CENTER_VERTICAL);
		final Button sizeButton = ViewUtils.createAppCompatWidget(this);
		// The button shows the size as width by height with both set to the one stored value; the
		// size picker rewrites this text after a pick.
		sizeButton.setText(ResourceUtils.getString(this, 152) + " : " + Formats.formatDimensions(magnifierResult[0], magnifierResult[0]));
		sizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSizePickerDialog(sizeButton, magnifierResult);
			}
		});
		footer.addView(sizeButton, new LinearLayout.LayoutParams(-1, -2));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
				if (which == 0) {
					// magnifierResult[1] is set only by the size picker, so closing with OK
					// without picking leaves the stored size alone.
					if (magnifierResult[1] != 0) {
						AppSettings.setMagnifierSize(magnifierResult[0]);
					}

					StringBuilder sb = new StringBuilder();
					for (CheckBox box : boxes) {
						if (box != null && box.isChecked()) {
							String value = (String) box.getTag();
							if (value != null) {
								if (sb.length() > 0) {
									sb.append(',');
								}

								sb.append(value);
							}
						}
					}

					// The list is rebuilt from the checked boxes in table order, comma separated:
					// checking only Denoise and Crop stores Denoise,Crop. Nothing checked stores
					// an empty list.
					AppSettings.setMagnifierList(sb.toString());
					updateAllValues();
				}

			}
		});
		ScrollView scrollView = new ScrollView(this);
		scrollView.setScrollbarFadingEnabled(false);
		scrollView.addView(layout);
		dialog.setCustomView(scrollView);
		dialog.setContentViewWithDivider(footer, true);
		dialog.setSizePercent(420, 0);
		dialog.show();
	}

	/**
	 * Size picker for showToolSettingsDialog; a pick writes the size into result[0], sets
	 * result[1] to 1 so the caller saves it, and updates the caller's button text. Nothing is
	 * stored here.
	 */
	private void showSizePickerDialog(final Button button, final int[] result) {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setTitle(ResourceUtils.getString(this, 152));
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		// 18 sizes from 60 to 400 in steps of 20. The first size at or above the current one is
		// preselected, so 130 selects 140 at index 4; initialIndex stays -1 when the current size
		// is above 400.
		final int[] sizes = new int[]{60, 80, 100, 120, 140, 160, 180, 200, 220, 240, 260, 280, 300, 320, 340, 360, 380, 400};
		final ArrayList<ListItem> items = new ArrayList<ListItem>();
		int initialIndex = -1;

		for (int i = 0; i < 18; ++i) {
			int size = sizes[i];
			items.add(new ListItem(Formats.formatDimensions(size, size)));
			if (initialIndex < 0 && size >= result[0]) {
				initialIndex = i;
			}
		}

		dialog.setItems(items, initialIndex);
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
				// sizes and items share indexes, so which picks both the value and the label.
				result[0] = sizes[which];
				result[1] = 1;
				button.setText(ResourceUtils.getString(SettingsActivity.this, 152) + " : " + ((ListItem) items.get(which)).label);
			}
		});
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
			}
		});
		dialog.show();
	}

	/**
	 * Item i shows the number i, so the stored maximum doubles as the item index and the picked
	 * index is stored as is; the 10001 items cover 0 through 10000.
	 */
	private void showCountPicker() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setTitle(ResourceUtils.getString(this, 744));
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		int current = AppSettings.getRecentMax();

		for (int i = 0; i <= 10000; ++i) {
			items.add(new ListItem("" + i));
		}

		dialog.setItems(items, current);
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
				AppSettings.setRecentMax(which);
				updateAllValues();
			}
		});
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
			}
		});
		dialog.show();
	}

	/**
	 * The list runs from 100 down to 50 in steps of 5, 11 items, so index i stands for 100 - 5i. A
	 * stored ratio not on that grid preselects index 0.
	 */
	private void showFontScalePicker() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setTitle(ResourceUtils.getString(this, 733));
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		int selection = 0;
		int selectedPercent = AppSettings.getMaxResolutionRatio();

		for (int percent = 100; percent >= 50; percent -= 5) {
			items.add(new ListItem(Formats.formatPercentHundredthsLong(percent)));
			if (percent == selectedPercent) {
				selection = items.size() - 1;
			}
		}

		dialog.setItems(items, selection);
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
				// Inverse of the list order: which 3 gives 100 - 15 = 85.
				int percent = 100 - (which * 5);
				AppSettings.setMaxResolutionRatio(percent);
				updateAllValues();
			}
		});
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
			}
		});
		dialog.show();
	}

	/**
	 * values and the label ids are parallel arrays; a stored mode not in values preselects Ask,
	 * matching the Ask label updateAllValues shows for any unknown mode.
	 */
	private void showQualityChoiceDialog() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setTitle(ResourceUtils.getString(this, 734));
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		final String[] values = new String[]{"Ask", "BestQuality", "BestResolution"};
		int[] labels = new int[]{735, 736, 737};
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		int selected = 0;
		String current = AppSettings.getSamplingMode();

		for (int i = 0; i < 3; ++i) {
			items.add(new ListItem(ResourceUtils.getString(this, labels[i])));
			if (values[i].equals(current)) {
				selected = i;
			}
		}

		dialog.setItems(items, selected);
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
				AppSettings.setSamplingMode(values[which]);
				updateAllValues();
			}
		});
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
			}
		});
		dialog.show();
	}

	/**
	 * Slider for the minimum quality in the range 1 to 30. The large text above mirrors the slider
	 * while dragging, and the value is stored only on button 0.
	 */
	private void showVolumeSliderDialog() {
		final OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setTitle(ResourceUtils.getString(this, 97));
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_VERTICAL);
		final TextView valueText = ViewUtils.createTextViewWithGravity(this, Gravity.CENTER_HORIZONTAL);
		valueText.setSingleLine(true);
		ViewUtils.setTextSizePx(valueText, ResourceUtils.spToPx(this, 24));
		int vMargin = ResourceUtils.dpToPx(this, 8);
		valueText.setPadding(0, vMargin, 0, vMargin);
		content.addView(valueText);
		final LabeledSlider slider = new LabeledSlider(this);
		slider.setRange(1, 30);
		// The text is set from the slider after setProgress, so it shows the value the slider
		// actually holds.
		slider.setProgress(AppSettings.getMinQuality());
		valueText.setText("" + slider.getProgress());
		slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged(LabeledSlider view, int progress, boolean fromUser) {
				valueText.setText("" + progress);
			}

			@Override
			public void onStartTracking(LabeledSlider view) {
			}

			@Override
			public void onStopTracking(LabeledSlider view) {
			}

			@Override
			public String formatLabel(int value) {
				return null;
			}
		});
		slider.setValueFormatter(null);
		content.addView(slider);
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		dialog.setButtonText(0, ResourceUtils.getString(this, 53));
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
				if (which == 0) {
					AppSettings.setMinQuality(slider.getProgress());
					updateAllValues();
				}

			}
		});
		dialog.setCustomView(content);
		dialog.setSizePercent(420, 0);
		dialog.show();
	}

	/**
	 * Offers three theme values on API 29 and later and two before; a stored value not in the list
	 * preselects item 0. A change is confirmed and followed by MainActivity.launch.
	 */
	private void showThemeChoiceDialog() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setTitle(ResourceUtils.getString(this, 719));
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		final String[] themeValues;
		if (isSystemThemeSupported()) {
			themeValues = new String[]{"", "light", "system"};
		} else {
			themeValues = new String[]{"", "light"};
		}

		ArrayList<ListItem> items = new ArrayList<ListItem>();
		String current = AppSettings.getTheme();
		int selected = 0;

		for (int i = 0; i < themeValues.length; ++i) {
			items.add(new ListItem(ResourceUtils.getThemeName(this, themeValues[i])));
			if (themeValues[i].equals(current)) {
				selected = i;
			}
		}

		dialog.setItems(items, selected);
		final int initial = selected;
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
				// Picking the preselected item closes the dialog without asking or storing
				// anything.
				if (which != initial) {
					final String theme = themeValues[which];
					confirmThenRun(new BooleanTask() {
						@Override
						public boolean run() {
							AppSettings.setTheme(theme);
							updateAllValues();
							return true;
						}
					});
				}
			}
		});
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
			}
		});
		dialog.show();
	}

	/**
	 * Undo modes 0, 1 and 2, with a description for the last two only. The pick is stored at once
	 * without confirmation, even when it equals the current mode.
	 */
	private void showCaptureChoiceDialog() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setTitle(ResourceUtils.getString(this, 85));
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		int[] labelResIds = new int[]{89, 739, 741};
		int[] descResIds = new int[]{0, 740, 742};
		final int[] values = new int[]{0, 1, 2};
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		int selected = 0;
		int current = AppSettings.getUndoEnabled();

		for (int mode = 0; mode < 3; ++mode) {
			if (values[mode] == current) {
				selected = mode;
			}
			int descRes = descResIds[mode];
			items.add(new ListItem(ResourceUtils.getString(this, labelResIds[mode]), descRes != 0 ? ResourceUtils.getString(this, descRes) : (String) null));
		}

		dialog.setItemFlag(6L, true);
		dialog.setItems(items, selected);
		final int initial = selected;
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
				AppSettings.setUndoEnabled(values[which]);
				updateAllValues();
				// A message is shown only when switching from mode 0 to one of the other modes; an
				// unknown stored mode also preselects 0 and so counts as mode 0 here.
				if (initial == 0 && which > 0) {
					ErrorReporter.showMessage(SettingsActivity.this, 743);
				}
			}
		});
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
			}
		});
		dialog.show();
	}

	/**
	 * Item 0 turns the Saf setting on at once; item 1 turns it off only after showSaveChoice
	 * confirms. The preselection uses the same 1 ^ flag mapping as showWorkflowChoiceDialog.
	 */
	private void showSaveFormatDialog() {
		OptionDialogBuilder dialog = new OptionDialogBuilder(this);
		dialog.setTitle(ResourceUtils.getString(this, 746));
		dialog.setButtonText(1, ResourceUtils.getString(this, 51));
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		items.add(new ListItem(ResourceUtils.getString(this, 88)));
		items.add(new ListItem(ResourceUtils.getString(this, 89)));
		final int initial = 1 ^ (AppSettings.isSafEnabled() ? 1 : 0);
		dialog.setItems(items, initial);
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
				if (which != initial) {
					if (which == 0) {
						AppSettings.setSafEnabled(true);
						updateAllValues();
					} else {
						showSaveChoice();
					}
				}
			}
		});
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onButtonClick(OptionDialogBuilder builder, int which) {
				builder.dismissDialog();
			}
		});
		dialog.show();
	}

	// Refreshes every control from the stored settings; listeners ignore changes while this runs.
	private void updateAllValues() {
		// Set first so the setChecked calls below do not trigger the toggle listeners' writes;
		// cleared again at the end.
		updatingUi = true;
		String yes = ResourceUtils.getString(this, 88);
		String no = ResourceUtils.getString(this, 89);
		themeButton.setText(ResourceUtils.getThemeName(this, AppSettings.getTheme()));
		languageButton.setText(ResourceUtils.getLanguageName(this));
		// Mode 1 shows LTR and 2 shows RTL, each with its icon at the end; any other mode shows
		// the automatic label and clears the icon.
		int directionMode = ResourceUtils.getLayoutDirectionMode(this);
		if (directionMode == 1) {
			directionButton.setText("LTR");
			directionButton.setCompoundDrawablesRelativeWithIntrinsicBounds((Drawable) null, (Drawable) null, ResourceUtils.getDrawable(this, res.DrawableIds.ic_ltr), (Drawable) null);
		} else if (directionMode == 2) {
			directionButton.setText("RTL");
			directionButton.setCompoundDrawablesRelativeWithIntrinsicBounds((Drawable) null, (Drawable) null, ResourceUtils.getDrawable(this, res.DrawableIds.ic_rtl), (Drawable) null);
		} else {
			directionButton.setText(ResourceUtils.getString(this, 730));
			directionButton.setCompoundDrawablesRelativeWithIntrinsicBounds((Drawable) null, (Drawable) null, (Drawable) null, (Drawable) null);
		}
		firstToggle.setChecked(AppSettings.isShowStatusBar(this));
		secondToggle.setChecked(AppSettings.getBrightness() == 100);
		saveMethodButton.setText(AppSettings.isHardwareAcceleration() ? yes : no);
		int magnifierSize = AppSettings.getMagnifierSize();
		pageSizeButton.setText(Formats.formatDimensions(magnifierSize, magnifierSize));
		scaleModeSelector.setScaleModeName(AppSettings.getThumbnailScaleMode());
		storagePathText.setText(dialogHelper.getSaveLocationLabel(this));
		secondPathText.setText(AppSettings.getGalleryFilename());
		thirdPathText.setText(AppSettings.getExternalFilename());
		fourthPathText.setText(AppSettings.getStorageFilename());
		fifthPathText.setText(AppSettings.getCameraFilename());
		sixthPathText.setText(AppSettings.getNewFilename());
		countButton.setText("" + AppSettings.getMinQuality());
		legacyToggle.setChecked(FileBrowserActivity.isShowHiddenFiles());
		boolean folderFile = AppSettings.isSafEnabled();
		autoSaveButton.setText(folderFile ? yes : no);
		// enableButton shows yes only for folder picker mode 1, and it is disabled while the Saf
		// setting is off.
		enableButton.setText(AppSettings.getFolderPicker() != 1 ? no : yes);
		enableButton.setEnabled(folderFile);
		fontScaleButton.setText(Formats.formatPercentHundredthsLong(AppSettings.getMaxResolutionRatio()));
		String samplingMode = AppSettings.getSamplingMode();
		String resolutionText;
		// Any sampling mode other than the two named ones shows the Ask label, in line with
		// showQualityChoiceDialog.
		if (samplingMode.equals("BestQuality")) {
			resolutionText = ResourceUtils.getString(this, 736);
		} else if (samplingMode.equals("BestResolution")) {
			resolutionText = ResourceUtils.getString(this, 737);
		} else {
			resolutionText = ResourceUtils.getString(this, 735);
		}

		resolutionButton.setText(resolutionText);
		// Modes 1 and 2 have their own labels; 0 or any other value shows the same no label as the
		// other yes-or-no buttons.
		int undoValue = AppSettings.getUndoEnabled();
		if (undoValue == 1) {
			captureButton.setText(ResourceUtils.getString(this, 739));
		} else if (undoValue == 2) {
			captureButton.setText(ResourceUtils.getString(this, 741));
		} else {
			captureButton.setText(ResourceUtils.getString(this, 89));
		}

		maxCountButton.setText("" + AppSettings.getRecentMax());
		// With the purchase recorded the button is disabled; otherwise a tap starts the purchase
		// flow. The listener is set again on each refresh, replacing the previous one.
		if (LicenseStore.isPurchased(this, "no.advertisement")) {
			noAdsButton.setText(ResourceUtils.getString(this, 773));
			noAdsButton.setEnabled(false);
		} else {
			noAdsButton.setText(ResourceUtils.getString(this, 772));
			noAdsButton.setEnabled(true);
			noAdsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SettingsActivity.this.purchase("no.advertisement");
				}
			});
		}

		updatingUi = false;
	}

	/**
	 * Runs after a billing change: reloads the controls, including the no-ads button, and tells
	 * the banner.
	 */
	@Override
	public void onBillingStateChanged() {
		updateAllValues();
		footerView.onBillingStateChanged();
	}

	/**
	 * A screen size change may cross the 960dp line; updateColumnLayout returns early when the
	 * column mode stays the same.
	 */
	@Override
	public void onScreenMetricChanged() {
		super.onScreenMetricChanged();
		updateColumnLayout();
	}

	@Override
	public View getContentView() {
		return footerView;
	}

	/**
	 * Rows are built first because the scroll view wraps contentGrid, which buildSettingRows
	 * creates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup root = getContentLayout();
		getAppBar().bindTitle(ResourceUtils.getString(this, 717));
		buildSettingRows();
		scrollView = new ScrollView(this);
		scrollView.addView(contentGrid);
		// Height 0 with weight 1 gives the scroll view the space left over by the banner added
		// below it.
		root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
		footerView = new AdBannerView(this);
		root.addView(footerView, new LinearLayout.LayoutParams(-1, -2));
		// The first call always builds the grid because layoutMode starts at -1.
		updateColumnLayout();
		addBillingStateListener(this);
		// The callback only records the result; it does not call handleIntentMenu itself, so the
		// menu extra is handled on the next onResume after the load has reported.
		getBillingHandler().load(new UmpConsentManager.LoadListener() {
			@Override
			public void onLoaded(boolean ready, boolean optionsRequired, boolean changed) {
				// The privacy options row follows this load result, and the intent menu waits for it.
				proLayout.setVisibility(optionsRequired ? View.VISIBLE : View.GONE);
				billingReady = true;
			}
		});

	}

	@Override
	protected void onDestroy() {
		// The banner is destroyed before the activity itself is torn down.
		footerView.destroyBanner();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The banner and the consent handler are paused before the activity's own pause runs.
		footerView.pauseBanner();
		getBillingHandler().onPause();
		super.onPause();
	}

	/**
	 * Reloads the controls on every resume. Handling the intent menu and markCheckPending both
	 * wait until the consent handler's load has reported; until then both are skipped.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getBillingHandler().onResume();
		updateAllValues();
		if (isBillingReady()) {
			handleIntentMenu();
			if (!billingRequested) {
				getBillingHandler().markCheckPending();
			}
		}
		footerView.resumeBanner();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the save-location helper keep its own state along with the activity's.
		dialogHelper.saveState(outState);
	}
}
