/*
 * A button whose label is a suffix built from an array of FormatItems, each a separator followed
 * by a value formatted by its FormatSpec. Tapping opens a dialog where the user picks each
 * separator and format and can switch the whole suffix on or off; the items are edited live and
 * snapshotted so cancelling restores them. bind must be called before use: it attaches the items,
 * optionally loads saved choices from AppDatabase under the given key, and sets the label.
 * Applying the dialog stores "enabled|names|formats", with names and formats separated by tabs,
 * under the same key.
 */
package lib.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import app.database.AppDatabase;
import log.Log2;
import util.ResourceUtils;

public class SuffixButton extends androidx.appcompat.widget.AppCompatButton
{
	/**
	 * "*" stands for no separator: it adds nothing to the text and is shown as an empty label.
	 */
	private static final String[] SEPARATORS = new String[] { ".", "_", "-", "*" };

	/**
	 * Holds the chosen format key and the index that key resolves to; subclasses supply the list
	 * of choices and the formatting for each index.
	 */
	public abstract static class FormatSpec
	{
		private String currentValue;
		private int currentIndex;

		public FormatSpec() {
			currentValue = "";
			currentIndex = 0;
		}

		public final String getCurrentValue() {
			return currentValue;
		}

		public abstract int getCount();
		public abstract String getDisplayLabel(int i);
		public abstract String getValueAt(int i);

		public final String getCurrentFormat() {
			return getFormatAt(currentIndex);
		}

		public abstract String getFormatAt(int i);
		protected abstract int indexOf(String v);
		protected abstract String formatWith(int i, Object v);

		public final String format(Object value) {
			return formatWith(currentIndex, value);
		}

		/**
		 * The index is always recomputed from the key, so an unknown key falls to whatever indexOf
		 * returns for it.
		 */
		public final void setCurrentValue(String v) {
			currentValue = v;
			currentIndex = indexOf(v);
		}
	}

	/**
	 * A single fixed choice whose formatting passes the String value through unchanged.
	 */
	public static class TextFormat extends FormatSpec
	{
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public String getDisplayLabel(int i) {
			return "";
		}

		@Override
		public String getValueAt(int i) {
			return "";
		}

		@Override
		public String getFormatAt(int i) {
			return "";
		}

		@Override
		protected int indexOf(String v) {
			return 0;
		}

		@Override
		protected String formatWith(int i, Object v) {
			String s = (String)v;
			return formatString(i, s);
		}

		protected String formatString(int i, String s) {
			return s;
		}
	}

	public static class NumericFormat extends FormatSpec
	{
		private final String[] keys;
		private final String[] displayPatterns;
		private final String[] examples;
		private final String[] formats;

		public NumericFormat() {
			// The four arrays are parallel: index i pairs key, label pattern, sample and printf
			// format. Key "3" is index 2, pattern "###", sample "007", format "%03d".
			keys = new String[] { "", "2", "3", "4", "5" };
			displayPatterns = new String[] { "#", "##", "###", "####", "#####" };
			examples = new String[] { "7", "07", "007", "0007", "00007" };
			formats = new String[] { "%d", "%02d", "%03d", "%04d", "%05d" };
		}

		@Override
		public int getCount() {
			return keys.length;
		}

		@Override
		public String getDisplayLabel(int i) {
			if(i < 0 || i >= displayPatterns.length)
				return "???";
			return displayPatterns[i] + "  -  " + examples[i];
		}

		@Override
		public String getValueAt(int i) {
			if(i < 0 || i >= keys.length)
				return "";
			return keys[i];
		}

		@Override
		public String getFormatAt(int i) {
			if(i < 0 || i >= displayPatterns.length)
				return "???";
			return displayPatterns[i];
		}

		/**
		 * Unknown keys, including "", fall back to index 0, the plain "%d".
		 */
		@Override
		protected int indexOf(String v) {
			for(int i = 0; i < keys.length; i++) {
				if(keys[i].equals(v))
					return i;
			}
			return 0;
		}

		@Override
		protected String formatWith(int i, Object v) {
			Integer value = (Integer)v;
			return formatInt(i, value);
		}

		protected String formatInt(int i, Integer v) {
			// Locale.US keeps the digits ASCII; for example index 2 with value 7 gives "007".
			return String.format(Locale.US, formats[i], v);
		}
	}

	/**
	 * One part of the suffix: a separator name, a sample value and its spec, plus a saved copy of
	 * name and format key that the dialog can return to.
	 */
	public static class FormatItem
	{
		private final String defaultName;
		private String name;
		private Object value;
		private FormatSpec spec;
		private String savedName;
		private String savedValue;

		public FormatItem(String defaultName, Object value, FormatSpec spec) {
			this.defaultName = defaultName;
			this.name = this.defaultName;
			this.value = value;
			this.spec = spec;
			this.savedName = this.defaultName;
			this.savedValue = "";
		}

		/**
		 * Snapshot taken when the dialog opens and again when it is applied; restoreSaved goes
		 * back to it.
		 */
		public void saveState() {
			savedName = name;
			savedValue = spec.getCurrentValue();
		}

		/**
		 * With name "_", format key "3" and value 7, this gives "_###" when asked for the pattern
		 * and "_007" otherwise; the same value gives "_007" from getValueText.
		 */
		public String buildText(boolean useFormatForValue) {
			if("*".equals(name)) {
				return getFormatted(useFormatForValue);
			}
			else {
				return name + getFormatted(useFormatForValue);
			}
		}

		public String getName() {
			return name;
		}

		public String getDisplayName() {
			return "*".equals(name) ? "" : name;
		}

		public String getValueText() {
			return formatValue(value);
		}

		public String formatValue(Object v) {
			if("*".equals(name)) {
				// Asterisk means no separator, so only the formatted value is used.
				return spec.format(v);
			}
			else {
				// Prepend the separator to the formatted value.
				return name + spec.format(v);
			}
		}

		public String getFormatted(boolean useFormat) {
			if(useFormat)
				return spec.getCurrentFormat();
			else
				return spec.format(value);
		}

		public FormatSpec getSpec() {
			return spec;
		}

		/**
		 * Used by loadState before reading prefs, so parts missing from the stored string keep
		 * their defaults.
		 */
		public void resetToDefault() {
			name = defaultName;
			spec.setCurrentValue("");
		}

		public void restoreSaved() {
			name = savedName;
			spec.setCurrentValue(savedValue);
		}

		public void setName(String s) {
			name = s;
		}
	}

	/**
	 * Reused by buildSuffix and refreshText; each clears it before appending.
	 */
	private final StringBuilder sb;
	private FormatItem[] items;
	private String prefsKey;
	/**
	 * Whether the suffix is switched on; this is separate from the View's own enabled state and is
	 * never passed to setEnabled.
	 */
	private boolean enabled;
	private boolean turnOffAllowed;
	/**
	 * When true the button label shows format patterns such as "###" instead of formatted sample
	 * values.
	 */
	private boolean formatName;

	public SuffixButton(Context context) {
		super(context);
		sb = new StringBuilder();
		enabled = true;
		items = null;
		prefsKey = null;
		turnOffAllowed = true;
		formatName = false;
		setMinimumWidth(ResourceUtils.toPixels(context, 48));

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// showDialog does nothing but log a warning until bind has supplied items.
				showDialog();
			}
		});
	}

	private boolean isSeparator(String s) {
		for(String sep : SEPARATORS) {
			if(sep.equals(s))
				return true;
		}
		return false;
	}

	/**
	 * Concatenates the formatted sample of every item, e.g. "_007" and "-7" give "_007-7".
	 */
	private String buildSuffix() {
		sb.delete(0, sb.length());
		for(int i = 0; i < items.length; i++) {
			sb.append(items[i].getValueText());
		}
		return sb.toString();
	}

	private void loadState() {
		enabled = true;

		// Defaults are applied first so a missing, short or partly invalid stored string still
		// leaves every item in a known state.
		for(int i = 0; i < items.length; i++) {
			items[i].resetToDefault();
		}

		String s = AppDatabase.getInstance().getString(prefsKey, "");
		if(s != null) {
			// For example "1|_\t-|3\t" splits into enabled "1", names "_" and "-", and formats "3"
			// and "".
			String[] ss = s.split("\\|");
			if(ss.length >= 2) {
				String[] prevNames = ss[1].split("\t");
				// Too few stored names makes the whole stored state be ignored; enabled has
				// already been reset to true.
				if(prevNames.length < items.length)
					return;

				enabled = "1".equals(ss[0]);

				for(int i = 0; i < items.length; i++) {
					String prevName = prevNames[i];
					// Stored names that are not known separators are skipped, keeping the item's
					// default.
					if(isSeparator(prevName))
						items[i].setName(prevName);
				}

				if(ss.length >= 3) {
					// The -1 limit keeps trailing empty keys, so an empty last format still counts
					// toward the item total.
					String[] prevFormats = ss[2].split("\t", -1);
					if(prevFormats.length >= items.length) {
						for(int i = 0; i < items.length; i++) {
							String prevFormat = prevFormats[i];
							items[i].getSpec().setCurrentValue(prevFormat);
						}
					}
				}
			}
		}

		// When turning off is not allowed, enabled is forced back to true even if the stored flag
		// was "0".
		if(!turnOffAllowed) {
			// Force to enable the button.
			enabled = true;
		}
	}

	private void saveState() {
		String names = "";
		String formats = "";
		for(int i = 0; i < items.length; i++) {
			if(i > 0) {
				names += "\t";
				formats += "\t";
			}
			names += items[i].getName();
			formats += items[i].getSpec().getCurrentValue();
		}

		// Written in the layout loadState parses: flag, names, then format keys.
		String s = (enabled ? "1" : "0") + "|" + names + "|" + formats;
		AppDatabase.getInstance().putString(prefsKey, s);
	}

	private void showDialog() {
		if(items == null) {
			Log2.warn(this, "showDialog: mItems is not initialized");
			return;
		}

		final Context context = getContext();
		final OptionDialogBuilder builder = new OptionDialogBuilder(context);

		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		int padding = ResourceUtils.toPixels(context, 16);
		int minWidth = ResourceUtils.toPixels(context, 48);

		final TextView sampleText = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER_HORIZONTAL);
		ViewUtils.setTextSizePx(sampleText, ResourceUtils.toScaledPixels(context, 24));
		layout.addView(sampleText);

		final LinearLayout lineLayout = new LinearLayout(context);
		lineLayout.setOrientation(LinearLayout.HORIZONTAL);
		lineLayout.setPadding(0, padding, 0, padding);
		layout.addView(lineLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		final int itemCount = items.length;
		final TextView[] nameViews = new TextView[itemCount];
		final TextView[] valueViews = new TextView[itemCount];

		final OnClickListener onItemNameClicked = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if(tag instanceof Integer) {
					int index = (Integer)tag;
					showSeparatorMenu(v, items[index], nameViews[index], sampleText);
				}
			}
		};

		final OnClickListener onItemValueClicked = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if(tag instanceof Integer) {
					int index = (Integer)tag;
					showFormatMenu(v, items[index], valueViews[index], sampleText);
				}
			}
		};

		for(int i = 0; i < itemCount; i++) {
			FormatItem item = items[i];
			// Snapshot before any edits so dismissing without applying can roll every item back.
			item.saveState();

			final androidx.appcompat.widget.AppCompatButton nameView = ViewUtils.createAppCompatWidget(context);
			nameView.setSingleLine(true);
			nameView.setMinimumWidth(minWidth);
			nameView.setText(item.getDisplayName());
			nameView.setTag(i);
			nameView.setOnClickListener(onItemNameClicked);
			lineLayout.addView(nameView, iparams);
			nameViews[i] = nameView;

			final TextView valueView;
			// Only specs with more than one choice get a button that opens the format menu and
			// shows the pattern; otherwise the formatted sample is shown as plain text.
			if(item.getSpec().getCount() > 1) {
				androidx.appcompat.widget.AppCompatButton button = ViewUtils.createAppCompatWidget(context);
				button.setTag(i);
				button.setOnClickListener(onItemValueClicked);
				valueView = button;
				valueView.setText(item.getFormatted(true));
			}
			else {
				valueView = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER);
				valueView.setText(item.getFormatted(false));
			}

			valueView.setSingleLine(true);
			valueView.setMinimumWidth(minWidth);
			lineLayout.addView(valueView, iparams);
			valueViews[i] = valueView;
		}

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The on/off row is hidden when turning off is not allowed, so the current enabled state
		// is kept.
		buttonLayout.setVisibility(turnOffAllowed ? View.VISIBLE : View.GONE);
		layout.addView(buttonLayout);

		LinearLayout.LayoutParams bparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		final Button onButton = ViewUtils.createAppCompatWidget(context);
		onButton.setSingleLine(true);
		onButton.setText(ResourceUtils.getString(context, 88));
		// The on/off buttons hold the pending choice in their selected state; enabled itself
		// changes only when the dialog is applied.
		onButton.setSelected(enabled);
		buttonLayout.addView(onButton, bparams);

		final Button offButton = ViewUtils.createAppCompatWidget(context);
		offButton.setSingleLine(true);
		offButton.setText(ResourceUtils.getString(context, 89));
		offButton.setSelected(!enabled);
		buttonLayout.addView(offButton, bparams);

		onButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButton.setSelected(true);
				offButton.setSelected(false);
				sampleText.setEnabled(true);
				ViewUtils.setEnabledRecursively(lineLayout, true);
			}
		});
		offButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButton.setSelected(false);
				offButton.setSelected(true);
				sampleText.setEnabled(false);
				ViewUtils.setEnabledRecursively(lineLayout, false);
			}
		});

		// Sets the preview and greys out the editors to match the current on/off choice.
		sampleText.setText(buildSuffix());
		sampleText.setEnabled(onButton.isSelected());
		ViewUtils.setEnabledRecursively(lineLayout, onButton.isSelected());

		builder.setButtonText(1, ResourceUtils.getString(context, 51));
		builder.setButtonText(0, ResourceUtils.getString(context, 53));

		builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onItemClick(OptionDialogBuilder source, int pos) {
				// Position 0 applies the changes; any other position only dismisses.
				if(pos == 0) {
					// Apply changes, set enabled flag.
					enabled = onButton.isSelected();

					// Store changes for each item.
					for(int i = 0; i < items.length; i++) {
						// Saving the new values as the snapshot means the restoreSaved in the
						// dismiss listener, if it runs, keeps these edits rather than undoing
						// them.
						items[i].saveState();
					}

					// Refresh button text.
					refreshText();
					source.dismissDialog();

					// Set prefs only when prefs key exists.
					if(prefsKey != null)
						saveState();
				}
				else {
					source.dismissDialog();
				}
			}
		});

		builder.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
			@Override
			public void onDismiss(OptionDialogBuilder source) {
				// Discard temporal change for each item.
				for(int i = 0; i < items.length; i++) {
					// Rolls every item back to its last snapshot, which after an apply already
					// holds the new values.
					items[i].restoreSaved();
				}

				// Refresh button text.
				refreshText();
			}
		});

		builder.setCustomView(layout);
		builder.show();
	}

	/**
	 * The last argument receives the dialog's preview text, which is rebuilt with the full suffix
	 * after the tapped item's separator changes.
	 */
	private void showSeparatorMenu(View anchorView, final FormatItem item, final TextView nameView, final TextView valueView) {
		final Context context = getContext();
		final QuickActionPopup popup = new QuickActionPopup(context);

		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int minWidth = ResourceUtils.toPixels(context, 80);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				Object tag = v.getTag();
				if(tag instanceof String) {
					item.setName((String)tag);
					nameView.setText(item.getDisplayName());
					valueView.setText(buildSuffix());
				}
			}
		};

		// One button per separator, tagged with the separator itself so the click handler can set
		// it as the item's name.
		for(int i = 0; i < SEPARATORS.length; i++) {
			androidx.appcompat.widget.AppCompatButton button = ViewUtils.createAppCompatWidget(context);
			button.setSingleLine(true);
			button.setMinimumWidth(minWidth);
			button.setText("*".equals(SEPARATORS[i]) ? "" : SEPARATORS[i]);
			button.setTag(SEPARATORS[i]);
			button.setOnClickListener(listener);
			layout.addView(button);
		}

		popup.setContentView(layout);
		popup.show(anchorView);
	}

	/**
	 * Here the nameView parameter receives the tapped value button, relabelled with the chosen
	 * pattern, and valueView receives the preview text that shows the rebuilt suffix.
	 */
	private void showFormatMenu(View anchorView, final FormatItem item, final TextView nameView, final TextView valueView) {
		final Context context = getContext();
		final QuickActionPopup popup = new QuickActionPopup(context);
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int minWidth = ResourceUtils.toPixels(context, 80);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				Object tag = v.getTag();
				if(tag instanceof String) {
					item.getSpec().setCurrentValue((String)tag);
					nameView.setText(item.getFormatted(true));
					valueView.setText(buildSuffix());
				}
			}
		};

		FormatSpec spec = item.getSpec();
		for(int i = 0, imax = spec.getCount(); i < imax; i++) {
			androidx.appcompat.widget.AppCompatButton button = ViewUtils.createAppCompatWidget(context);
			button.setSingleLine(true);
			button.setMinimumWidth(minWidth);
			button.setText(spec.getDisplayLabel(i));
			// Each button is tagged with the spec's key for that index, which setCurrentValue
			// turns back into the index.
			button.setTag(spec.getValueAt(i));
			button.setOnClickListener(listener);
			layout.addView(button);
		}

		popup.setContentView(layout);
		popup.show(anchorView);
	}

	private void refreshText() {
		// When switched off the label becomes a single symbol instead of the suffix.
		if(enabled) {
			sb.delete(0, sb.length());
			for(int i = 0; i < items.length; i++) {
				sb.append(items[i].buildText(formatName));
			}
			setText(sb.toString());
		}
		else {
			setText("\uD83D\uDEAB");	// "No entry sign".
		}
	}

	public String getSuffix() {
		// Returns "" when switched off or before bind has supplied items.
		if(enabled && items != null) {
			return buildSuffix();
		}
		else {
			return "";
		}
	}

	/**
	 * Binds 'FormatItem' array and reads preference value when 'prefsKey' is not null.
	 *
	 * @param items An array of 'FormatItem' instances.
	 * @param prefsKey The preference key to read.
	 */
	public void bind(FormatItem[] items, String prefsKey) {
		// The label is set whether or not a key is given; without a key, choices are neither
		// loaded nor saved.
		this.items = items;
		this.prefsKey = prefsKey;
		if(prefsKey != null)
			loadState();
		refreshText();
	}

	/**
	 * Allows to turn off the button.
	 *
	 * @param enabled true when toggle button is need to enable or disable.
	 */
	public void setTurnOffEnabled(boolean enabled) {
		this.turnOffAllowed = enabled;

		// Disallowing turn-off also switches the suffix back on; the label changes only at the
		// next refreshText.
		if(!enabled)
			this.enabled = true;
	}

	/**
	 * Sets if the button text is set from format name or format value.
	 *
	 * @param useFormatName 'true' when the button text is set from format name.
	 */
	public void setUseFormatNameForButtonText(boolean useFormatName) {
		// Takes effect at the next refreshText, that is after bind or a dialog close.
		this.formatName = useFormatName;
	}
}
