/*
 * Builds and shows a side-by-side comparison of file and metadata details for one or two images,
 * as rows in a RecyclerView and as plain text. InfoBuilder.build turns the two ImageItemInfo
 * objects into a flat row table: one packed int of flags per row, plus primary and secondary
 * values and link tags. InfoBuilder.fill then turns that table into the rows for the chosen sides,
 * and InfoAdapter renders them. build must run before the adapter's first load, or fill finds no
 * rows. Every packed int uses the same layout: bits 24–31 hold padding and visibility bits, 20–23
 * the row type, 18–19 the column index, 16–17 the span and 0–15 the grid row group.
 */
package app.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.color.metadata.ExifHandler;
import app.color.metadata.GpsCoordinate;
import app.color.metadata.TagList;
import app.dialog.AppLinks2;
import app.storage.Formats;
import app.storage.Template;
import res.AttrIds;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.GpsInfoView;
import lib.widget.SelectableAdapter;
import lib.widget.ViewUtils;
import util.ResourceUtils;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Adapter over the rows produced by InfoBuilder.fill. items, itemFlags and itemTags are filled
 * together, so the same position refers to the same row in all three.
 */
public class InfoAdapter extends SelectableAdapter {

	private final Context context;
	private final InfoBuilder info;
	private final boolean showPrimary;
	private final boolean showSecondary;
	/**
	 * Set by the first loadData call so that later non-forced loads do not refill the lists.
	 */
	private boolean loaded;

	private final int labelStyle;
	private final int padding;
	private final int smallPadding;
	private final int indent;
	private final int backgroundColor;
	private final boolean rtl;

	/**
	 * Row contents by position: a CharSequence for text rows, a GpsCoordinate for GPS rows, or
	 * null for an empty cell.
	 */
	private final ArrayList items = new ArrayList();
	/**
	 * Packed Integer flags by position, read by the span lookup, the view-type lookup and
	 * applyPadding.
	 */
	private final ArrayList itemFlags = new ArrayList();
	/**
	 * Link tags by output position, set only for cells whose row carried one; bindItem hands them
	 * to the copy/action button.
	 */
	private final SparseArray itemTags = new SparseArray();

	/**
	 * Shows each side for which the builder holds an ImageItemInfo.
	 */
	public InfoAdapter(Context context, InfoBuilder info) {
		this(context, info, info.hasSide(0), info.hasSide(1));
	}

	public InfoAdapter(Context context, InfoBuilder info, boolean showPrimary, boolean showSecondary) {
		this.context = context;
		this.info = info;
		this.showPrimary = showPrimary;
		this.showSecondary = showSecondary;
		labelStyle = ResourceUtils.getLabelTextSize(context);
		padding = ResourceUtils.getDimensionPixels(context, res.DimenIds.itemPadding);
		smallPadding = ResourceUtils.getDimensionPixels(context, res.DimenIds.smallItemPadding);
		indent = ResourceUtils.dpToPx(context, 16);
		backgroundColor = ResourceUtils.getColor(context, res.ColorRes.rowBackground);
		rtl = ResourceUtils.isRtl(context);
	}

	/**
	 * Plain-text export of the same sides that are shown, built from the builder's table rather
	 * than from the adapter's lists.
	 */
	public String getInfoText() {
		return info.toText(showPrimary, showSecondary);
	}

	/**
	 * Uses a two-column grid. The span lookup reads the precomputed layout straight from each
	 * row's flags, so a pair of half-width cells shares one grid row and full-width rows span both
	 * columns.
	 */
	public void attachTo(RecyclerView recyclerView) {
		GridLayoutManager glm = new GridLayoutManager(context, 2);
		glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			// The group index is the counter that fill assigned. Both cells of a two-column pair
			// carry the same value, so they land on the same grid row.
			@Override public int getSpanGroupIndex(int position, int spanCount) {
				int flags = (Integer) itemFlags.get(position);
				return flags & 0xFFFF;
			}

			// Column 0 or 1, taken from bits 18–19; only half-width cells use column 1.
			@Override public int getSpanIndex(int position, int spanCount) {
				int flags = (Integer) itemFlags.get(position);
				return (flags >> 18) & 3;
			}

			// Either 2 (full width) or 1 (one of two side-by-side cells).
			@Override public int getSpanSize(int position) {
				int flags = (Integer) itemFlags.get(position);
				return (flags >> 16) & 3;
			}
		});
		recyclerView.setLayoutManager(glm);
		recyclerView.setAdapter(this);
	}

	public void load() {
		loadData(false);
	}

	/**
	 * Copies the builder's current table into this adapter's lists. Pass force after rebuilding
	 * the builder, because otherwise only the first call has any effect.
	 */
	public void loadData(boolean force) {
		if (force || !loaded) {
			loaded = true;
			info.fill(items, itemFlags, itemTags, showPrimary, showSecondary);
			notifyDataSetChanged();
		}
	}

	/**
	 * Computes padding from the row's layout bits and its padding byte. Header rows keep the fixed
	 * padding set when they are created, so they never come here.
	 */
	private void applyPadding(View view, int flags) {
		int pad = padding;
		int sp = smallPadding;
		// Bit 128 can make flags negative, but the signed shift still keeps the low eight bits, so
		// the bit tests below are unaffected.
		int padFlags = (flags >> 24);
		int left, top, right, bottom;
		// For a half-width cell, only the edge facing the other column gets half the normal
		// padding. For example, with pad 16 the left cell in LTR gets right = 8, and the right
		// cell gets left = 8; RTL mirrors this.
		if (((flags >> 16) & 3) == 1) {
			int idx = (flags >> 18) & 3;
			int halfStart = 0;
			int halfEnd = 0;
			if (idx == 0) {
				if (rtl) {
					halfStart = pad / 2;
				} else {
					halfEnd = pad / 2;
				}
			} else if (idx == 1) {
				if (rtl) {
					halfEnd = pad / 2;
				} else {
					halfStart = pad / 2;
				}
			}
			left = halfStart;
			right = halfEnd;
			// Bit 16 marks a section's first row (full top padding). Bit 32 marks its last row
			// (full bottom padding), and otherwise bit 64 adds the smaller bottom padding.
			top = (padFlags & 16) != 0 ? pad : 0;
			bottom = (padFlags & 32) != 0 ? pad : ((padFlags & 64) != 0 ? sp : 0);
		} else {
			top = (padFlags & 16) != 0 ? pad : 0;
			bottom = (padFlags & 32) != 0 ? pad : ((padFlags & 64) != 0 ? sp : 0);
			left = right = pad;
		}
		// Bit 128 indents nested XMP tag rows by an extra 16dp on the left.
		if ((padFlags & 128) != 0) {
			left += indent;
		}
		view.setPadding(left, top, right, bottom);
	}

	/**
	 * Fills a recycled holder for one position. GPS rows take a GpsCoordinate, and every other
	 * type takes text, with non-CharSequence entries cleared to null.
	 */
	public void bindItem(InfoHolder holder, int position) {
		View view = holder.itemView;
		int type = holder.getItemViewType();
		Object entry = items.get(position);
		if (type == 1) {
			if (view instanceof GpsInfoView) {
				GpsInfoView gpsView = (GpsInfoView) view;
				if (entry instanceof GpsCoordinate) {
					gpsView.setGpsInfo((GpsCoordinate) entry);
				} else {
					gpsView.setGpsInfo(null);
				}
			}
		} else {
			if (entry instanceof CharSequence) {
				holder.titleView.setText((CharSequence) entry);
			} else {
				holder.titleView.setText(null);
			}
			// Link rows show the action button only when fill recorded a tag for this position;
			// the tag itself goes to clickListener3.
			if (type == 3) {
				Object tag = itemTags.get(position);
				holder.actionButton.setTag(tag);
				if (tag != null) {
					holder.actionButton.setVisibility(View.VISIBLE);
				} else {
					holder.actionButton.setVisibility(View.GONE);
				}
			}
		}
		// Type 0 header views keep the uniform padding set in onCreateViewHolder.
		if (type != 0) {
			int flags = (Integer) itemFlags.get(position);
			applyPadding(view, flags);
		}
	}

	/**
	 * Creates one view per row type: 0 is a bold header, 1 a GPS view, 3 a text with an action
	 * button, and anything else (type 2) a plain selectable text.
	 */
	@Override
	public InfoHolder onCreateViewHolder(ViewGroup parent, int type) {
		Context ctx = parent.getContext();
		if (type == 0) {
			// Headers are centered when two columns are shown, because a header spans the full
			// width above both of them.
			TextView textView = ViewUtils.createTextViewWithGravity(ctx, (showPrimary && showSecondary) ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
			textView.setTextIsSelectable(true);
			textView.addOnAttachStateChangeListener(attachListener);
			textView.setTypeface(null, Typeface.BOLD);
			ViewUtils.setTextSizePx(textView, labelStyle);
			textView.setPadding(padding, padding, padding, padding);
			textView.setBackgroundColor(backgroundColor);
			textView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
			return (InfoHolder) attachListeners(new InfoHolder(textView, textView, null), false, false, null);
		} else if (type == 1) {
			GpsInfoView gpsInfo = new GpsInfoView(ctx);
			gpsInfo.setGravity(Gravity.LEFT);
			gpsInfo.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
			return (InfoHolder) attachListeners(new InfoHolder(gpsInfo, null, null), false, false, null);
		} else if (type == 3) {
			LinearLayout line = new LinearLayout(ctx);
			line.setOrientation(LinearLayout.HORIZONTAL);
			line.setGravity(Gravity.TOP);
			TextView textView = ViewUtils.createStartAlignedTextView(ctx);
			textView.setTextIsSelectable(true);
			textView.addOnAttachStateChangeListener(attachListener);
			textView.setGravity(Gravity.LEFT);
			line.addView(textView, new LinearLayout.LayoutParams(-1, -2, 1f));
			ImageButton button = ViewUtils.createSpinner(ctx);
			button.setBackgroundResource(res.DrawableIds.actionButtonBackground);
			button.setImageDrawable(ResourceUtils.getDrawable(ctx, res.DrawableIds.copyIcon));
			button.setOnClickListener(clickListener3);
			line.addView(button);
			line.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
			return (InfoHolder) attachListeners(new InfoHolder(line, textView, button), false, false, null);
		}
		TextView textView = ViewUtils.createStartAlignedTextView(ctx);
		textView.setTextIsSelectable(true);
		textView.addOnAttachStateChangeListener(attachListener);
		textView.setGravity(Gravity.LEFT);
		textView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
		return (InfoHolder) attachListeners(new InfoHolder(textView, textView, null), false, false, null);
	}

	@Override
	public int getItemCount() {
		// itemFlags and items grow together in fill, so either list gives the row count.
		return itemFlags.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The type nibble from bits 20–23, as written by packFlags.
		int flags = (Integer) itemFlags.get(position);
		return (flags >> 20) & 0xF;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((InfoHolder) holder, position);
	}

	/**
	 * Disables and then re-enables every TextView each time it is attached, so a recycled
	 * selectable text view starts each binding from a freshly enabled state.
	 */
	private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
		@Override public void onViewDetachedFromWindow(View view) {
			// ignored
		}

		@Override public void onViewAttachedToWindow(View view) {
			if (view instanceof TextView) {
				view.setEnabled(false);
				view.setEnabled(true);
			}
		}
	};

	/**
	 * Handles presses on the action button of a type-3 row. A kind-0 TaggedValue carries a URL
	 * string, which is opened.
	 */
	private final View.OnClickListener clickListener3 = new View.OnClickListener() {
		@Override public void onClick(View button) {
			Object tag = button.getTag();
			if (tag instanceof TaggedValue) {
				TaggedValue tv = (TaggedValue) tag;
				if (tv.kind == 0) {
					AppLinks2.openUrl(context, (String) tv.payload);
				}
			}
		}
	};

	/**
	 * Decides which metadata values become clickable links. build sets the section before each
	 * block (1 EXIF, 2 IPTC, 3 XMP), and addTagRows sets the field from each TagList name.
	 */
	private static class XmpFilter {

		/** The section. */
		private int section;

		/** The field. */
		private int field;

		/**
		 * Instantiates a new xmp filter.
		 */
		public XmpFilter() {
			// empty
		}

		/**
		 * Extract link.
		 *
		 * @param key the key
		 * @param value the value
		 * @return the tagged value
		 */
		public TaggedValue extractLink(String key, String value) {
			// Only XMP entries under the xmpRights list qualify. Within it, only a WebStatement
			// value of at most 512 characters that starts with an http or https scheme becomes a
			// link.
			if (section == 3 && field == 1) {
				if ("WebStatement".equals(key)) {
					int len = value.length();
					if (len <= 512 && (value.startsWith("http://") || value.startsWith("https://"))) {
						return new TaggedValue(0, value);
					}
				}
			}
			return null;
		}

		/**
		 * Sets the field.
		 *
		 * @param name the new field
		 */
		public void setField(String name) {
			// Outside section 3 the field stays 0, so no EXIF or IPTC entry can ever produce a
			// link.
			if (section == 3) {
				this.field = 0;
				if ("xmpRights".equals(name)) {
					this.field = 1;
				}
			}
		}

		/**
		 * Sets the section.
		 *
		 * @param value the new section
		 */
		public void setSection(int value) {
			// Resetting field stops a match from the previous section carrying over into the next
			// one.
			section = value;
			field = 0;
		}
	}

	/**
	 * A link or action payload attached to a row. Kind 0 means the payload is a URL String.
	 */
	private static class TaggedValue {

		/** The kind. */
		public int kind;

		/** The payload. */
		public Object payload;

		/**
		 * Instantiates a new tagged value.
		 *
		 * @param kind the kind
		 * @param payload the payload
		 */
		public TaggedValue(int kind, Object payload) {
			this.kind = kind;
			this.payload = payload;
		}
	}

	/**
	 * Holds the two-sided row table. flags, primaryValues and secondaryValues always grow together
	 * in addRow, so index i describes the same row in all three lists. Tag maps are keyed by that
	 * same index.
	 */
	public static class InfoBuilder {

		/** The flags. */
		private final ArrayList flags = new ArrayList();

		/** The primary values. */
		private final ArrayList primaryValues = new ArrayList();

		/** The secondary values. */
		private final ArrayList secondaryValues = new ArrayList();

		/**
		 * Link tags keyed by table row index; only rows added with role 3 get an entry.
		 */
		private final SparseArray primaryTags = new SparseArray();

		private final SparseArray secondaryTags = new SparseArray();

		private final ImageItemInfo primaryInfo;
		private final ImageItemInfo secondaryInfo;
		private final int mode;

		private final ForegroundColorSpan keySpan;
		private final int keyColor;

		/**
		 * The mode bit 1 adds the writable-formats note to the EXIF section in build.
		 */
		public InfoBuilder(Context context, ImageItemInfo primaryInfo, ImageItemInfo secondaryInfo, int mode) {
			this.primaryInfo = primaryInfo;
			this.secondaryInfo = secondaryInfo;
			this.mode = mode;
			int primary = ResourceUtils.getThemeColor(context, android.R.attr.textColorPrimary);
			// Keeps the theme's primary text RGB but forces alpha to 0x9A (154 of 255, about 60%
			// opacity). formatPair uses it to color the value half of each pair.
			primary = (primary & 0xFFFFFF) | 0x9A000000;
			keySpan = new ForegroundColorSpan(primary);
			keyColor = ResourceUtils.getThemeColor(context, AttrIds.textColorSecondary);
		}

		/**
		 * Adds the row.
		 *
		 * @param padding the padding flags
		 * @param role the role
		 * @param primary the primary value
		 * @param secondary the secondary value
		 */
		private void addRow(int padding, int role, Object primary, Object secondary) {
			// Table rows always store span 2, column 0 and group 0. fill recomputes those three
			// values for the sides actually shown.
			int flags = packFlags(padding, role, 0, 2, 0);
			this.flags.add(flags);
			this.primaryValues.add(primary);
			this.secondaryValues.add(secondary);
		}

		/**
		 * Must be called right after addRow, because it tags the last row added (size - 1).
		 */
		private void tagRow(Object primary, Object secondary) {
			if (primary != null) {
				primaryTags.put(primaryValues.size() - 1, primary);
			}
			if (secondary != null) {
				secondaryTags.put(secondaryValues.size() - 1, secondary);
			}
		}

		/**
		 * ORs a padding bit into the last entry's padding byte, and with both into the entry
		 * before it too. fill uses this to mark both cells of a two-column pair, so the list must
		 * hold enough entries.
		 */
		private void markFlags(ArrayList list, boolean both, int bit) {
			int index = list.size();
			--index;
			int flags = (Integer) list.get(index);
			flags |= (bit << 24);
			list.set(index, flags);
			if (both) {
				--index;
				flags = (Integer) list.get(index);
				flags |= (bit << 24);
				list.set(index, flags);
			}
		}

		/**
		 * Merges the key/value entries of up to two TagLists into rows. acquire returns, for each
		 * key name and side, a row whose slots 0–1 hold the primary text and link and slots 2–3
		 * the secondary ones.
		 */
		private void addTagRows(int padding, TagList primaryList, TagList secondaryList, XmpFilter filter) {
			SlotMap slots = new SlotMap(4);
			if (primaryList != null) {
				filter.setField(primaryList.name);
				int count = primaryList.keys.size();
				for (int i = 0; i < count; ++i) {
					String name = (String) primaryList.keys.get(i);
					String value = (String) primaryList.values.get(i);
					Object[] row = slots.acquire(name, 1);
					row[0] = formatPair(name, value);
					row[1] = filter.extractLink(name, value);
				}
			}
			if (secondaryList != null) {
				filter.setField(secondaryList.name);
				int count = secondaryList.keys.size();
				for (int i = 0; i < count; ++i) {
					String name = (String) secondaryList.keys.get(i);
					String value = (String) secondaryList.values.get(i);
					Object[] row = slots.acquire(name, 2);
					row[2] = formatPair(name, value);
					row[3] = filter.extractLink(name, value);
				}
			}
			// A row becomes type 3 (with a button) if either side yielded a link, and its links
			// are then registered as tags. Otherwise it stays a plain type-2 text row.
			for (Object[] row : (Iterable<Object[]>) slots) {
				boolean textRow = (row[1] == null && row[3] == null);
				if (textRow) {
					addRow(padding, 2, row[0], row[2]);
				} else {
					addRow(padding, 3, row[0], row[2]);
					tagRow(row[1], row[3]);
				}
			}
		}

		/**
		 * Append text
		 *
		 * @param sb the StringBuilder
		 * @param primary 0 for the primary values, otherwise the secondary values
		 */
		private void appendSection(StringBuilder sb, int primary) {
			// Writes one side's rows as indented text. rows counts headers and blanks counts value
			// lines since the last header; both drive the spacing between sections.
			int blanks = 0;
			int rows = 0;
			int count = flags.size();
			ArrayList values = primary == 0 ? primaryValues : secondaryValues;
			for (int i = 0; i < count; ++i) {
				int flags = (Integer) this.flags.get(i);
				int padding = (flags >> 24);
				int type = (flags >> 20) & 0xF;
				// Padding bit 1 keeps a row out of the text export. The error group and the
				// side-only EXIF note use this bit.
				if ((padding & 1) != 0) {
					continue;
				}
				Object entry = values.get(i);
				if (type == 0) {
					// header row
					if (rows > 0) {
						// A section that printed no value lines gets an extra newline, so sections
						// stay separated by a blank line either way.
						if (blanks <= 0) {
							sb.append('\n');
						}
						sb.append('\n');
					}
					CharSequence text = null;
					if (entry instanceof CharSequence) {
						text = (CharSequence) entry;
					}
					if (text != null) {
						sb.append(text);
					}
					sb.append('\n');
					rows += 1;
					blanks = 0;
				} else {
					CharSequence text = null;
					// GPS rows are exported in degrees-minutes-seconds form via toDmsString.
					if (type == 1) {
						// GPS info
						if (entry instanceof GpsCoordinate) {
							text = ((GpsCoordinate) entry).toDmsString();
						}
					} else {
						if (entry instanceof CharSequence) {
							text = (CharSequence) entry;
						}
					}
					if (text != null) {
						boolean indent = (padding & 128) != 0;
						// Value lines start with three spaces, or six when indented. Continuation
						// lines after an embedded newline get three more. For example, "a\nb"
						// becomes "   a", then "      b".
						sb.append("   ");
						if (indent) {
							sb.append("   ");
						}
						int len = text.length();
						String str = text.toString();
						int j = 0;
						// A value ending in a newline leaves a final line of only spaces before
						// the closing newline.
						while (j < len) {
							int end = str.indexOf('\n', j);
							if (end < j) {
								sb.append(str, j, len);
								break;
							}
							sb.append(str, j, end + 1);
							sb.append("   ");
							sb.append("   ");
							if (indent) {
								sb.append("   ");
							}
							j = end + 1;
						}
						sb.append('\n');
						blanks += 1;
					}
				}
			}
			// Closes the last section with the same spacing rule used before each header.
			if (rows > 0) {
				if (blanks <= 0) {
					sb.append('\n');
				}
				sb.append('\n');
			}
		}

		/**
		 * Adds the GPS section: a header, an optional redacted notice, then the coordinates row.
		 */
		private void addExifRows(CharSequence label, GpsCoordinate gpsInfo1, GpsCoordinate gpsInfo2, boolean gpsRedacted1, boolean gpsRedacted2) {
			addRow(0, 0, label, label);
			CharSequence obscured = null;
			int gpsColor;
			// When either side is redacted, a notice row (82: top padding, small bottom padding,
			// skipped when null on a single side) comes first. The coordinates row then gets no
			// top padding.
			if (gpsRedacted1 || gpsRedacted2) {
				gpsColor = 0;
				obscured = ResourceUtils.colorText("Redacted (EXIF)", keyColor);
				addRow(82, 2, gpsRedacted1 ? obscured : null, gpsRedacted2 ? obscured : null);
			} else {
				gpsColor = 16;
			}
			// Bit 32 gives the coordinates row bottom padding. Bit 16 adds top padding only when
			// no notice row precedes it.
			addRow(32 | gpsColor, 1, gpsInfo1, gpsInfo2);
		}

		/**
		 * The IPTC tags go straight under the header as rows with padding 66: small bottom
		 * padding, and dropped when null in single-side view.
		 */
		private void addIptcRows(CharSequence label, TagList primaryTags, TagList secondaryTags, XmpFilter filter) {
			addRow(0, 0, label, label);
			addTagRows(66, primaryTags, secondaryTags, filter);
		}

		/**
		 * Adds a header, an optional side-only note, then one named group per TagList, merged by
		 * list name across both sides.
		 */
		private void addXmpRows(CharSequence label, ArrayList primaryList, ArrayList secondaryList, CharSequence other1, CharSequence other2, XmpFilter filter) {
			addRow(0, 0, label, label);
			if (other1 != null || other2 != null) {
				// Padding 9 shows this note only when exactly one side is selected and keeps it
				// out of the text export.
				addRow(9, 2, other1, other2);
			}
			// Slot 0 holds the primary TagList and slot 1 the secondary one, as returned by
			// acquire for each list name.
			SlotMap map = new SlotMap(2);
			if (primaryList != null) {
				for (Object obj : primaryList) {
					TagList list = (TagList) obj;
					Object[] values = map.acquire(list.name, 1);
					values[0] = list;
				}
			}
			if (secondaryList != null) {
				for (Object obj : secondaryList) {
					TagList list = (TagList) obj;
					Object[] values = map.acquire(list.name, 2);
					values[1] = list;
				}
			}
			for (Object[] row : (Iterable<Object[]>) map) {
				TagList list1 = (TagList) row[0];
				TagList list2 = (TagList) row[1];
				CharSequence name1 = null;
				CharSequence name2 = null;
				if (list1 != null) {
					name1 = "[" + list1.name + "]";
				}
				if (list2 != null) {
					name2 = "[" + list2.name + "]";
				}
				// The group name row is drawn in brackets. Its tag rows use 194: indented, small
				// bottom padding, and skipped when null on a single side.
				addRow(82, 2, name1, name2);
				addTagRows(194, list1, list2, filter);
			}
		}

		/**
		 * Adds the simple row.
		 *
		 * @param label the label
		 * @param value1 the value 1
		 * @param value2 the value 2
		 */
		private void addSimpleRow(CharSequence label, CharSequence value1, CharSequence value2) {
			// A header row, then a value row with padding 48 (top and bottom) holding each side's
			// value; null means nothing for that side.
			addRow(0, 0, label, label);
			addRow(48, 2, value1, value2);
		}

		/**
		 * Adds the group row.
		 *
		 * @param padding the padding
		 * @param label the label
		 * @param value1 the value 1
		 * @param value2 the value 2
		 */
		private void addGroupRow(int padding, CharSequence label, CharSequence value1, CharSequence value2) {
			// The caller's padding bits apply to both rows. build passes 5 so the error group
			// shows only when there is an error and is left out of the text export.
			addRow(padding, 0, label, label);
			addRow(padding | 48, 2, value1, value2);
		}

		/**
		 * Pack flags.
		 *
		 * @param padding the padding
		 * @param role the role
		 * @param order the order
		 * @param span the span
		 * @param group the group
		 * @return the int
		 */
		private int packFlags(int padding, int role, int order, int span, int group) {
			// Each field is masked to its width before shifting. For example, padding 48, role 2,
			// order 1, span 1, group 7 gives 0x30250007.
			int value = (padding & 0xFF) << 24;
			value |= (role & 0xF) << 20;
			value |= (order & 0x3) << 18;
			value |= (span & 0x3) << 16;
			value |= (group & 0xFFFF);
			return value;
		}

		/**
		 * Format.
		 *
		 * @param key the key
		 * @param value the value
		 * @return the formatted pair
		 */
		public CharSequence formatPair(String key, String value) {
			// Builds "key: value" with only the value colored. If anything throws, the exception
			// is logged and an uncolored String is returned instead.
			try {
				SpannableStringBuilder builder = new SpannableStringBuilder();
				builder.append(key);
				builder.append(": ");
				builder.append(value, keySpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				return builder;
			} catch (Exception e) {
				log.Log2.logException(e);
				return key + ": " + value;
			}
		}

		/**
		 * Exports the selected sides one after the other. The dashed separator appears only when
		 * the primary side produced text before the secondary section.
		 */
		public String toText(boolean primary, boolean secondary) {
			StringBuilder sb = new StringBuilder();
			if (primary) {
				appendSection(sb, 0);
			}
			if (secondary) {
				if (sb.length() > 0) {
					sb.append("------------------------------------------------------------\n");
				}
				appendSection(sb, 1);
			}
			String info = sb.toString();
			sb.delete(0, sb.length());
			return info;
		}

		/**
		 * Index 0 asks about the primary side; any other index asks about the secondary side.
		 */
		public boolean hasSide(int index) {
			return index == 0 ? primaryInfo != null : secondaryInfo != null;
		}

		/**
		 * Build data
		 *
		 * @param ctx the ctx
		 */
		public void build(Context ctx) {
			// Clears every list first, so build can be called again to rebuild the table from
			// scratch.
			this.flags.clear();
			this.primaryValues.clear();
			this.secondaryValues.clear();
			this.primaryTags.clear();
			this.secondaryTags.clear();
			// One filter is shared across the whole build. Its section is set before each metadata
			// block so that link detection applies only to the XMP rights block.
			XmpFilter filter = new XmpFilter();
			CharSequence label = null;
			CharSequence other1 = null;
			CharSequence other2 = null;
			// The error group comes first in the table. Its rows are dropped by fill unless a
			// selected side has an error.
			addGroupRow(5, ResourceUtils.getString(ctx, 382), primaryInfo != null ? primaryInfo.error : null, secondaryInfo != null ? secondaryInfo.error : null);
			addSimpleRow(ResourceUtils.getString(ctx, 373), primaryInfo != null ? primaryInfo.filePath : null, secondaryInfo != null ? secondaryInfo.filePath : null);
			addSimpleRow(ResourceUtils.getString(ctx, 374), primaryInfo != null ? primaryInfo.uri : null, secondaryInfo != null ? secondaryInfo.uri : null);
			// The display-name row is added only below Android Q.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				addSimpleRow(ResourceUtils.getString(ctx, 375), primaryInfo != null ? primaryInfo.displayName : null, secondaryInfo != null ? secondaryInfo.displayName : null);
			}
			// The format row reads like "name - mime" and is left null when the side is missing or
			// its format is UNKNOWN.
			if (primaryInfo == null || primaryInfo.format == LBitmapCodec.ImageFormat.UNKNOWN) {
				other1 = null;
			} else {
				other1 = LBitmapCodec.displayName(primaryInfo.format) + " - " + primaryInfo.mimeType;
			}
			if (secondaryInfo == null || secondaryInfo.format == LBitmapCodec.ImageFormat.UNKNOWN) {
				other2 = null;
			} else {
				other2 = LBitmapCodec.displayName(secondaryInfo.format) + " - " + secondaryInfo.mimeType;
			}
			addSimpleRow(ResourceUtils.getString(ctx, 376), other1, other2);
			// Sizes of zero or less, and dates of zero or less, are shown as empty cells rather
			// than formatted.
			if (primaryInfo == null || primaryInfo.fileSize <= 0) {
				other1 = null;
			} else {
				other1 = Formats.formatSize(primaryInfo.fileSize) + " / " + Formats.formatNumber(primaryInfo.fileSize);
			}
			if (secondaryInfo == null || secondaryInfo.fileSize <= 0) {
				other2 = null;
			} else {
				other2 = Formats.formatSize(secondaryInfo.fileSize) + " / " + Formats.formatNumber(secondaryInfo.fileSize);
			}
			addSimpleRow(ResourceUtils.getString(ctx, 377), other1, other2);
			// Formats dates in the context's locale with medium date and time styles.
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ResourceUtils.getLocale(ctx));
			if (primaryInfo == null || primaryInfo.dateModified <= 0) {
				other1 = null;
			} else {
				other1 = df.format(primaryInfo.dateModified);
			}
			if (secondaryInfo == null || secondaryInfo.dateModified <= 0) {
				other2 = null;
			} else {
				other2 = df.format(secondaryInfo.dateModified);
			}
			addSimpleRow(ResourceUtils.getString(ctx, 378), other1, other2);
			df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ResourceUtils.getLocale(ctx));
			// The orientation row is the formatted timestamp followed directly by describe(), with
			// no separator.
			if (primaryInfo == null || primaryInfo.orientation == null) {
				other1 = null;
			} else {
				other1 = df.format(primaryInfo.orientation.timestamp) + primaryInfo.orientation.describe();
			}
			if (secondaryInfo == null || secondaryInfo.orientation == null) {
				other2 = null;
			} else {
				other2 = df.format(secondaryInfo.orientation.timestamp) + secondaryInfo.orientation.describe();
			}
			addSimpleRow(ResourceUtils.getString(ctx, 471), other1, other2);
			// Width and height are formatted together with the megapixel count; this cell is null
			// only when the side is missing.
			addSimpleRow(ResourceUtils.getString(ctx, 379), primaryInfo != null ? Formats.formatDimensionsWithMegapixels(primaryInfo.width, primaryInfo.height) : null, secondaryInfo != null ? Formats.formatDimensionsWithMegapixels(secondaryInfo.width, secondaryInfo.height) : null);
			GpsCoordinate gpsInfo1 = null;
			GpsCoordinate gpsInfo2 = null;
			boolean gpsRedacted1 = false;
			boolean gpsRedacted2 = false;
			if (primaryInfo != null) {
				gpsInfo1 = primaryInfo.metadata;
				gpsRedacted1 = primaryInfo.isGpsRedacted;
			}
			if (secondaryInfo != null) {
				gpsInfo2 = secondaryInfo.metadata;
				gpsRedacted2 = secondaryInfo.isGpsRedacted;
			}
			// Coordinates come from each side's metadata field, and the redaction flag decides
			// whether the notice row is added.
			addExifRows(ResourceUtils.getString(ctx, 441), gpsInfo1, gpsInfo2, gpsRedacted1, gpsRedacted2);
			addSimpleRow(ResourceUtils.getString(ctx, 93), (primaryInfo != null ? primaryInfo.description : null), (secondaryInfo != null ? secondaryInfo.description : null));
			addSimpleRow(ResourceUtils.getString(ctx, 95), (primaryInfo != null ? primaryInfo.label : null), (secondaryInfo != null ? secondaryInfo.label : null));
			// When mode bit 1 is set, the rendered template fills in ExifHandler's writable
			// formats. It becomes the side-only note of the EXIF block.
			if ((mode & 1) != 0) {
				Template template = new Template(ResourceUtils.getString(ctx, 380));
				template.putValue("formats", ExifHandler.supportedWriteFormats());
				label = template.render();
			} else {
				label = null;
			}
			ArrayList list1 = null;
			ArrayList list2 = null;
			CharSequence name1 = null;
			CharSequence name2 = null;
			// A side's EXIF tags and note are used only when that side is readable; otherwise its
			// column is empty.
			if (primaryInfo != null && primaryInfo.isReadable) {
				list1 = primaryInfo.tags;
				name1 = label;
			}
			if (secondaryInfo != null && secondaryInfo.isReadable) {
				list2 = secondaryInfo.tags;
				name2 = label;
			}
			filter.setSection(1);
			addXmpRows("EXIF", list1, list2, name1, name2, filter);
			filter.setSection(2);
			TagList iptc1 = null;
			TagList iptc2 = null;
			if (primaryInfo != null) {
				iptc1 = primaryInfo.preview;
			}
			if (secondaryInfo != null) {
				iptc2 = secondaryInfo.preview;
			}
			// IPTC rows come from each side's preview TagList, with the filter now in section 2.
			addIptcRows("IPTC", iptc1, iptc2, filter);
			filter.setSection(3);
			list1 = null;
			list2 = null;
			if (primaryInfo != null) {
				list1 = primaryInfo.history;
			}
			if (secondaryInfo != null) {
				list2 = secondaryInfo.history;
			}
			// The XMP block has no note. Section 3 lets WebStatement values under xmpRights become
			// links.
			addXmpRows("XMP", list1, list2, null, null, filter);
		}

		/**
		 * Load data
		 *
		 * @param labels the labels
		 * @param paddings the paddings
		 * @param outTags the tags by position
		 * @param primarySelected true if primary selected
		 * @param secondarySelected true if secondary selected
		 */
		public void fill(ArrayList labels, ArrayList paddings, SparseArray outTags, boolean primarySelected, boolean secondarySelected) {
			// Rebuilds the output lists from the table for the selected sides. labels receives the
			// row contents, paddings the packed flags with final column, span and group values,
			// and outTags the links keyed by output position.
			labels.clear();
			paddings.clear();
			outTags.clear();
			// error looks only at selected sides, so an error on a hidden side does not reveal the
			// error group.
			boolean error = (primarySelected && primaryInfo != null && primaryInfo.error != null) || (secondarySelected && secondaryInfo != null && secondaryInfo.error != null);
			int counter = 0;
			int rowCount = 0;
			int sectionCount = 0;
			int count = flags.size();
			for (int i = 0; i < count; ++i) {
				int flags = (Integer) this.flags.get(i);
				int padding = (flags >> 24) & 0xFF;
				int type = (flags >> 20) & 0xF;
				// Rows marked with bit 4 (the error group) are skipped unless a selected side has
				// an error.
				if ((padding & 4) != 0 && !error) {
					continue;
				}
				if (type == 0) {
					// label row
					if (sectionCount > 0) {
						// Closes the previous section. An empty section gets a null placeholder
						// row with top and bottom padding; otherwise its last row, or both cells
						// of its last pair, get bottom padding.
						if (rowCount <= 0) {
							labels.add(null);
							int stylePadding = 48;
							paddings.add(packFlags(stylePadding, 2, 0, 2, counter));
							counter += 1;
						} else {
							markFlags(paddings, primarySelected && secondarySelected, 32);
						}
					}
					// Headers always take the primary value; build stores the same label in both
					// columns.
					labels.add(primaryValues.get(i));
					paddings.add(packFlags(padding, type, 0, 2, counter));
					counter += 1;
					rowCount = 0;
					sectionCount += 1;
				} else {
					Object primaryValue = primaryValues.get(i);
					Object secondaryValue = secondaryValues.get(i);
					Object primaryTag = primaryTags.get(i);
					Object secondaryTag = secondaryTags.get(i);
					// Bit 8 rows appear only in single-side view, and only when that side's value
					// is non-null. No tag is recorded for them.
					if ((padding & 8) != 0) {
						// shown only when a single side is selected
						if (!primarySelected || !secondarySelected) {
							if (primarySelected) {
								if (primaryValue != null) {
									labels.add(primaryValue);
									paddings.add(packFlags(padding, type, 0, 2, counter));
									counter += 1;
									rowCount += 1;
									if (rowCount == 1) {
										markFlags(paddings, false, 16);
									}
								}
							} else if (secondarySelected) {
								if (secondaryValue != null) {
									labels.add(secondaryValue);
									paddings.add(packFlags(padding, type, 0, 2, counter));
									counter += 1;
									rowCount += 1;
									if (rowCount == 1) {
										markFlags(paddings, false, 16);
									}
								}
							}
						}
					} else if (primarySelected && secondarySelected) {
						// two values on a line
						labels.add(primaryValue);
						// In two-column view, both cells are added even when null, so the columns
						// stay aligned. They share one group counter, with columns 0 and 1 and
						// span 1 each.
						paddings.add(packFlags(padding, type, 0, 1, counter));
						if (primaryTag != null) {
							outTags.put(labels.size() - 1, primaryTag);
						}
						labels.add(secondaryValue);
						paddings.add(packFlags(padding, type, 1, 1, counter));
						if (secondaryTag != null) {
							outTags.put(labels.size() - 1, secondaryTag);
						}
						counter += 1;
						rowCount += 1;
						if (rowCount == 1) {
							// The first row of a section gets top padding on both cells of the
							// pair.
							markFlags(paddings, true, 16);
						}
					} else {
						// one value per line
						if (primarySelected) {
							// Bit 2 drops a null value in single-side view; rows without that bit
							// keep an empty cell.
							if ((padding & 2) == 0 || primaryValue != null) {
								labels.add(primaryValue);
								paddings.add(packFlags(padding, type, 0, 2, counter));
								if (primaryTag != null) {
									outTags.put(labels.size() - 1, primaryTag);
								}
								counter += 1;
								rowCount += 1;
								if (rowCount == 1) {
									markFlags(paddings, false, 16);
								}
							}
						} else if (secondarySelected) {
							if ((padding & 2) == 0 || secondaryValue != null) {
								labels.add(secondaryValue);
								paddings.add(packFlags(padding, type, 0, 2, counter));
								if (secondaryTag != null) {
									outTags.put(labels.size() - 1, secondaryTag);
								}
								counter += 1;
								rowCount += 1;
								if (rowCount == 1) {
									markFlags(paddings, false, 16);
								}
							}
						} else {
							// With neither side selected, value rows become null placeholders that
							// keep the section layout.
							labels.add(null);
							paddings.add(packFlags(padding, type, 0, 2, counter));
							counter += 1;
							rowCount += 1;
							if (rowCount == 1) {
								markFlags(paddings, false, 16);
							}
						}
					}
				}
			}
			// Closes the final section with the same rule used at each header, except that the
			// placeholder does not advance the counter.
			if (sectionCount > 0) {
				if (rowCount <= 0) {
					labels.add(null);
					paddings.add(packFlags(48, 2, 0, 2, counter));
				} else {
					markFlags(paddings, primarySelected && secondarySelected, 32);
				}
			}
		}
	}

	/**
	 * titleView is null for GPS rows, and actionButton is non-null only for type-3 rows.
	 */
	public static class InfoHolder extends SelectableAdapter.SelectableViewHolder {

		public final TextView titleView;
		public final ImageButton actionButton;

		public InfoHolder(View view, TextView textView, ImageButton button) {
			super(view);
			this.titleView = textView;
			this.actionButton = button;
		}
	}
}
