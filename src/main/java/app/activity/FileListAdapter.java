/*
 * Feeds a RecyclerView with the entries of a FileBrowserModel for one fixed mode, drawing font
 * rows, file rows and an information row. The model calls onModesChanged, which re-reads the
 * cached flags through refreshState and rebinds everything. getItemCount, getItemViewType and
 * bindViewHolder read those cached flags rather than querying permissions on every bind. In mode 1
 * without media access, the whole list collapses to one type-1 row holding a permission prompt.
 * Row clicks go to an optional ItemListener, check-icon clicks go back to the model, and
 * permission grants or a changed legacy setting run the optional refresh action.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import lib.widget.ActionRow;
import lib.widget.DividerView;
import lib.widget.OptionDialogBuilder;
import lib.widget.SelectableAdapter;
import lib.widget.ViewUtils;
import app.dialog.AppLinks2;
import app.intent.GpsNavigator;
import log.Log2;
import app.media.MediaStorePermissions;
import res.ColorRes;
import res.DimenIds;
import res.DrawableIds;
import shape.FontInfo;
import res.AttrIds;
import util.ResourceUtils;

/**
 * View type 0 is an entry row; any other type gets the information row built at the end of
 * onCreateViewHolder.
 */
public class FileListAdapter extends SelectableAdapter {
    /**
     * Receives the adapter position and whatever getItem returned for it, which is null while the
     * permission prompt replaces the list.
     */
    public interface ItemListener {
        void onItemSelected(int position, Object item);
    }

    /**
     * One holder class serves both layouts. Entry rows fill only fileIcon, checkIcon and nameText,
     * and info rows fill only the remaining fields, so the unused ones are null. headerLayout is
     * also null on info rows when FontLegacyMode.isApi29 is false.
     */
    public static class ViewHolder extends SelectableViewHolder {
        public final ImageView fileIcon;
        public final ImageView checkIcon;
        public final TextView nameText;
        public final LinearLayout headerLayout;
        public final LinearLayout actionsLayout;
        public final Button actionButton;
        public final TextView extraText;
        public final TextView statusText;

        public ViewHolder(View view, ImageView fileIcon, ImageView checkIcon, TextView nameText, LinearLayout headerLayout, LinearLayout actionsLayout, Button actionButton, TextView extraText, TextView statusText) {
            super(view);
            this.fileIcon = fileIcon;
            this.checkIcon = checkIcon;
            this.nameText = nameText;
            this.headerLayout = headerLayout;
            this.actionsLayout = actionsLayout;
            this.actionButton = actionButton;
            this.extraText = extraText;
            this.statusText = statusText;
        }
    }

    /**
     * Nulled by clearContext. After that, refreshState and the check-icon handler do nothing,
     * while views built in onCreateViewHolder keep using their parent's context.
     */
    private Context context;
    private final FileBrowserModel model;
    /**
     * Fixed at construction. Only mode 1 gets the cached flags and the permission-prompt collapse.
     */
    private final int mode;
    private ItemListener itemListener;
    /**
     * Run after a granted media permission or a changed legacy setting; any exception it throws is
     * logged and not rethrown.
     */
    private Runnable refreshAction;

    /**
     * Resolved once here and shared by every entry row created later.
     */
    private final ColorStateList titleTint;
    private final ColorStateList accentTint;

    /**
     * Cached copies of model and permission state, set only for mode 1 with a live context. For
     * other modes they keep their false, 0 and null defaults, so an info row binds as unrestricted
     * with an empty path label.
     */
    private boolean restricted;
    private boolean listHidden;
    private boolean accessGranted;
    private int pendingCount;
    private String pathLabel;

    public FileListAdapter(Context context, FileBrowserModel model, int mode) {
        this.context = context;
        this.model = model;
        // From here on the model can call onModesChanged on this adapter.
        this.model.addListener(this);
        this.mode = mode;

        this.titleTint = ResourceUtils.getDefaultTitleTint(context);
        this.accentTint = ResourceUtils.getColorStateList(context, ColorRes.accent);

        // Must run before the first getItemCount call so that the restricted collapse already
        // applies to the first layout.
        refreshState();
    }

    /**
     * While restricted, the single row is the prompt, not a model entry, so no model index is
     * read.
     */
    private Object getItem(int i) {
        if (mode == 1 && restricted) {
            return null;
        }
        return model.getEntry(mode, i);
    }

    /**
     * Any number of modes may be passed. Returning after the first match means a list naming this
     * mode twice still refreshes only once, and a list without it changes nothing.
     */
    public void onModesChanged(int... modes) {
        for (int m : modes) {
            if (m == mode) {
                refreshState();
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Skipped entirely once clearContext has run, so the last cached values stay in force for
     * later binds.
     */
    private void refreshState() {
        if (mode == 1 && context != null) {
            listHidden = model.isHidden();
            accessGranted = FontLegacyMode.isFontManagerEnabled();
            pendingCount = model.getCount();
            pathLabel = model.getPathLabel(context);
            // Without media access the list is replaced by the permission prompt.
            restricted = FontLegacyMode.isApi29
                    && !FontLegacyMode.isFontManagerEnabled()
                    && !MediaStorePermissions.hasMediaStorePermission(context, 9);
        }
    }

    public void clearContext() {
        this.context = null;
    }

    @Override
    public int getItemCount() {
        // Example: restricted with 40 model entries still gives a count of 1, and getItemViewType
        // reports that row as type 1.
        if (mode == 1 && restricted) {
            return 1;
        }
        return model.getCount(mode);
    }

    @Override
    public int getItemViewType(int i) {
        if (mode == 1 && restricted) {
            return 1;
        }
        return model.getViewTypeFor(mode, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((ViewHolder) viewHolder, i);
    }

    @Override
    public void onItemClick(int i, SelectableViewHolder viewHolder) {
        dispatchItemClick(i, (ViewHolder) viewHolder);
    }

    /**
     * A listener exception is logged here instead of propagating into the click dispatch.
     */
    public void dispatchItemClick(int i, ViewHolder viewHolder) {
        if (itemListener != null) {
            try {
                itemListener.onItemSelected(i, getItem(i));
            } catch (Exception e) {
                Log2.logException(e);
            }
        }
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setRefreshAction(Runnable refreshAction) {
        this.refreshAction = refreshAction;
    }

    public void bindViewHolder(ViewHolder viewHolder, int i) {
        // Holders are recycled across positions of the same view type, so every branch below
        // resets each view it touches.
        if (viewHolder.getItemViewType() == 0) {
            Object itemAt = getItem(i);
            // The check icon is tagged with the font so clickListener2 can find it later. The
            // icon's selection comes from model.isSelected, and the name's selection comes from
            // the position-aware isSelectedAt.
            if (itemAt instanceof FontInfo) {
                viewHolder.fileIcon.setVisibility(View.GONE);
                FontInfo fontInfo = (FontInfo) itemAt;
                viewHolder.checkIcon.setSelected(model.isSelected(fontInfo));
                viewHolder.checkIcon.setTag(fontInfo);
                viewHolder.checkIcon.setVisibility(View.VISIBLE);
                Context context = viewHolder.nameText.getContext();
                viewHolder.nameText.setText(fontInfo.getLabelText(context));
                viewHolder.nameText.setTypeface(fontInfo.getTypeface(context));
                viewHolder.nameText.setSelected(model.isSelectedAt(mode, i, fontInfo));
                return;
            } else if (itemAt instanceof File) {
                viewHolder.fileIcon.setVisibility(View.VISIBLE);
                viewHolder.checkIcon.setVisibility(View.GONE);
                File file = (File) itemAt;
                viewHolder.nameText.setText(file.getName());
                viewHolder.nameText.setTypeface(Typeface.SANS_SERIF);
                viewHolder.nameText.setSelected(false);
                return;
            } else {
                viewHolder.fileIcon.setVisibility(View.GONE);
                viewHolder.checkIcon.setVisibility(View.GONE);
                viewHolder.nameText.setText("");
                viewHolder.nameText.setTypeface(Typeface.SANS_SERIF);
                viewHolder.nameText.setSelected(false);
                return;
            }
        } else {
            // Restricted state shows only the permission header and hides the actions block and
            // the extra text.
            if (restricted) {
                if (viewHolder.headerLayout != null) {
                    viewHolder.headerLayout.setVisibility(View.VISIBLE);
                }
                viewHolder.actionsLayout.setVisibility(View.GONE);
                viewHolder.extraText.setVisibility(View.GONE);
            } else {
                // headerLayout exists only when the header was built on API 29.
                if (viewHolder.headerLayout != null) {
                    viewHolder.headerLayout.setVisibility(View.GONE);
                }
                if (listHidden) {
                    viewHolder.actionsLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.actionsLayout.setVisibility(View.VISIBLE);
                    viewHolder.actionButton.setVisibility(accessGranted ? View.VISIBLE : View.GONE);
                }
                // Example: accessGranted false with pendingCount 0 shows the text, while
                // pendingCount 3 or accessGranted true hides it.
                viewHolder.extraText.setVisibility((accessGranted || pendingCount > 0) ? View.GONE : View.VISIBLE);
            }
            // pathLabel is null for modes other than 1, because only refreshState sets it.
            viewHolder.statusText.setText(pathLabel);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LinearLayout linearLayout;
        TextView textView;
        DividerView dividerView;
        Context context = viewGroup.getContext();
        // Entry row: a horizontal strip with two 48dp icon slots and a name that fills the
        // remaining width.
        if (i == 0) {
            linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setGravity(16);
            linearLayout.setBackgroundResource(DrawableIds.itemBackground);
            int dp = ResourceUtils.dpToPx(context, 4);
            linearLayout.setPadding(dp, 0, dp, 0);
            linearLayout.setMinimumHeight(ResourceUtils.getDimension(context, DimenIds.itemMinHeight));
            linearLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            // -1 is MATCH_PARENT, so each icon slot spans the row height; the same params object
            // serves both icon views.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 48), -1);
            ImageView imageViewCreateRadioButton = ViewUtils.createRadioButton(context);
            imageViewCreateRadioButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.fileIcon));
            imageViewCreateRadioButton.setScaleType(ImageView.ScaleType.CENTER);
            linearLayout.addView(imageViewCreateRadioButton, layoutParams);
            final AppCompatImageView appCompatImageView = ViewUtils.createRadioButton(context);
            appCompatImageView.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.checkIcon, this.accentTint));
            appCompatImageView.setScaleType(ImageView.ScaleType.CENTER);
            // clickListener2 is a field initializer, so it is already set when the constructor
            // body and later calls run.
            appCompatImageView.setOnClickListener(this.clickListener2);
            linearLayout.addView(appCompatImageView, layoutParams);
            TextView textViewCreateTextViewWithGravity = ViewUtils.createTextViewWithGravity(context, 16);
            ViewUtils.setTextSizePx(textViewCreateTextViewWithGravity, ResourceUtils.dpToPx(context, 20));
            textViewCreateTextViewWithGravity.setSingleLine(true);
            textViewCreateTextViewWithGravity.setEllipsize(TextUtils.TruncateAt.END);
            textViewCreateTextViewWithGravity.setTextColor(this.titleTint);
            linearLayout.addView(textViewCreateTextViewWithGravity, new LinearLayout.LayoutParams(-1, -2, 1.0f));
            return (ViewHolder) attachListeners(new ViewHolder(linearLayout, imageViewCreateRadioButton, appCompatImageView, textViewCreateTextViewWithGravity, null, null, null, null, null), true, false, null);
        }
        // Info row: an optional permission header, an actions block, the extra text, a divider and
        // a bottom bar holding the status label.
        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        int dp2 = ResourceUtils.dpToPx(context, 4);
        linearLayout2.setPadding(dp2, dp2, dp2, dp2);
        linearLayout2.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        LinearLayout linearLayout3 = null;
        int dp3 = ResourceUtils.dpToPx(context, 16);
        // The permission header is built only on API 29, which is why headerLayout may be null in
        // bindViewHolder.
        if (FontLegacyMode.isApi29) {
            linearLayout3 = new LinearLayout(context);
            LinearLayout linearLayout4 = linearLayout3;
            linearLayout4.setOrientation(LinearLayout.VERTICAL);
            linearLayout4.setPadding(0, dp3, 0, dp3);
            linearLayout2.addView(linearLayout4);
            textView = ViewUtils.createTextViewWithGravity(context, 1);
            TextView textView2 = textView;
            textView2.setText(ResourceUtils.getString(context, 326));
            linearLayout4.addView(textView2);
            final TextView textViewCreateTextViewWithGravity2 = ViewUtils.createTextViewWithGravity(context, 1);
            textViewCreateTextViewWithGravity2.setText(ResourceUtils.getString(context, 27));
            textViewCreateTextViewWithGravity2.setTextColor(ResourceUtils.getColor(context, AttrIds.highlightColor));
            // Hidden until a permission request is denied.
            textViewCreateTextViewWithGravity2.setVisibility(View.GONE);
            linearLayout4.addView(textViewCreateTextViewWithGravity2);
            ActionRow actionRow = new ActionRow(context);
            actionRow.setGravity(17);
            actionRow.addTextButton(ResourceUtils.getString(context, 66), 0, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // context is the parent view's context, captured here, so these click
                    // handlers keep working after clearContext nulls the adapter's own field.
                    MediaStorePermissions.requestMediaPermission(context, 9, new MediaStorePermissions.PermissionCallback() {
                        @Override
                        public void onResult(boolean granted) {
                            // A grant leaves the list contents to refreshAction; without one set,
                            // nothing changes here.
                            if (granted) {
                                if (FileListAdapter.this.refreshAction != null) {
                                    try {
                                        FileListAdapter.this.refreshAction.run();
                                    } catch (Exception e) {
                                        Log2.logException(e);
                                    }
                                }
                            } else {
                                // The message stays visible on this holder until it is rebuilt,
                                // since no bind step hides it again.
                                textViewCreateTextViewWithGravity2.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
            actionRow.addTextButton(ResourceUtils.getString(context, 16), 0, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GpsNavigator.open(context, true);
                }
            });
            actionRow.addTextButton(ResourceUtils.getString(context, 62), 0, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLinks2.openPermissionHelp(context);
                }
            });
            linearLayout4.addView(actionRow);
        }
        // Shared params: full width, content width, and equal weight sharing for the bottom bar.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-2, -2);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(0, -2, 1.0f);
        LinearLayout linearLayout5 = new LinearLayout(context);
        linearLayout5.setOrientation(LinearLayout.VERTICAL);
        linearLayout5.setGravity(1);
        linearLayout5.setPadding(0, dp3, 0, dp3);
        linearLayout2.addView(linearLayout5, layoutParams2);
        TextView textViewCreateTextViewWithGravity3 = ViewUtils.createTextViewWithGravity(context, 17);
        textViewCreateTextViewWithGravity3.setText(ResourceUtils.getString(context, 28));
        textViewCreateTextViewWithGravity3.setTextColor(ResourceUtils.getColor(context, AttrIds.highlightColor));
        linearLayout5.addView(textViewCreateTextViewWithGravity3, layoutParams2);
        AppCompatButton appCompatButtonCreateAppCompatWidget = ViewUtils.createAppCompatWidget(context);
        appCompatButtonCreateAppCompatWidget.setText(ResourceUtils.getString(context, 62));
        ViewUtils.setUnderline(appCompatButtonCreateAppCompatWidget, true);
        appCompatButtonCreateAppCompatWidget.setBackgroundResource(DrawableIds.linkBackground);
        appCompatButtonCreateAppCompatWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLinks2.openFaq(context, "custom-font-dir-access-error");
            }
        });
        linearLayout5.addView(appCompatButtonCreateAppCompatWidget, layoutParams3);
        TextView textViewCreateTextViewWithGravity4 = ViewUtils.createTextViewWithGravity(context, 17);
        textViewCreateTextViewWithGravity4.setPadding(0, dp3, 0, dp3);
        textViewCreateTextViewWithGravity4.setText(ResourceUtils.getString(context, 320));
        linearLayout2.addView(textViewCreateTextViewWithGravity4, layoutParams2);
        dividerView = new DividerView(context);
        linearLayout2.addView(dividerView, layoutParams2);
        LinearLayout linearLayout6 = new LinearLayout(context);
        linearLayout6.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout6.setGravity(16);
        linearLayout2.addView(linearLayout6, layoutParams2);
        TextView textViewCreateTextViewWithGravity5 = ViewUtils.createTextViewWithGravity(context, 17);
        int dp4 = ResourceUtils.dpToPx(context, 8);
        textViewCreateTextViewWithGravity5.setPadding(dp4, dp4, dp4, dp4);
        // On API 29 the bottom bar starts with a link that opens showOptionsDialog, followed by a
        // vertical divider; the status text then shares the width with the link by equal weight.
        if (FontLegacyMode.isApi29) {
            AppCompatButton appCompatButtonCreateAppCompatWidget2 = ViewUtils.createAppCompatWidget(context);
            appCompatButtonCreateAppCompatWidget2.setText(ResourceUtils.getString(context, 323));
            appCompatButtonCreateAppCompatWidget2.setSingleLine(true);
            appCompatButtonCreateAppCompatWidget2.setTypeface(Typeface.DEFAULT);
            ViewUtils.setUnderline(appCompatButtonCreateAppCompatWidget2, true);
            appCompatButtonCreateAppCompatWidget2.setBackgroundResource(DrawableIds.linkBackground);
            appCompatButtonCreateAppCompatWidget2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FileListAdapter.this.showOptionsDialog(context);
                }
            });
            linearLayout6.addView(appCompatButtonCreateAppCompatWidget2, layoutParams4);
            DividerView dividerView2 = new DividerView(context);
            dividerView2.setOrientation(1);
            dividerView2.setDividerInsetRatio(0.5f);
            linearLayout6.addView(dividerView2, new LinearLayout.LayoutParams(-2, -1));
        }
        linearLayout6.addView(textViewCreateTextViewWithGravity5, layoutParams4);
        // The FAQ link becomes actionButton and the text after the actions block becomes
        // extraText, matching the fields bindViewHolder toggles.
        return (ViewHolder) attachListeners(new ViewHolder(linearLayout2, null, null, null, linearLayout3, linearLayout5, appCompatButtonCreateAppCompatWidget, textViewCreateTextViewWithGravity4, textViewCreateTextViewWithGravity5), false, false, null);
    }

    private final View.OnClickListener clickListener2 = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Reads the font tagged in bindViewHolder. The click is ignored if there is no tag or
            // if clearContext has already run.
            FontInfo fontInfo = (FontInfo) view.getTag();
            if (fontInfo == null || context == null) {
                return;
            }
            model.addListener(mode, context, fontInfo);
        }
    };

    /**
     * Builds a dialog with one checkbox and an explanation, and applies the checkbox only when the
     * positive option is chosen and its value changed.
     */
    private void showOptionsDialog(Context context) {
        OptionDialogBuilder dialog = new OptionDialogBuilder(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The box shows the inverse of isFontManagerEnabled. Example: with the font manager
        // enabled the box starts unchecked, and checking it calls setLegacyMode(true).
        final boolean initialChecked = !FontLegacyMode.isFontManagerEnabled();
        final CheckBox checkBox = ViewUtils.createCenteredWidget(context);
        checkBox.setText(ResourceUtils.getString(context, 323));
        checkBox.setChecked(initialChecked);
        layout.addView(checkBox);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(ResourceUtils.getString(context, 324));
        sb.append("\n\n");
        // The second paragraph is formatted with the highlight color, so it reads apart from the
        // first.
        sb.append(ResourceUtils.format(ResourceUtils.getString(context, 325), ResourceUtils.getColor(context, AttrIds.highlightColor)));
        TextView textView = ViewUtils.createStartAlignedTextView(context);
        textView.setText(sb);
        textView.setPaddingRelative(ResourceUtils.dpToPx(context, 32), 0, 0, 0);
        layout.addView(textView);

        dialog.addButton(1, ResourceUtils.getString(context, 51));
        dialog.addButton(0, ResourceUtils.getString(context, 53));

        // The dialog is dismissed for either button; only option id 0 applies the checkbox.
        dialog.setItemClickListener((dialogBuilder, optionId) -> {
            dialogBuilder.dismiss();
            if (optionId == 0) {
                boolean isChecked = checkBox.isChecked();
                // If the box ends where it started, neither the setting nor the list is touched,
                // so no refresh runs.
                if (initialChecked != isChecked) {
                    FontLegacyMode.setLegacyMode(isChecked);
                    if (refreshAction != null) {
                        try {
                            refreshAction.run();
                        } catch (Exception e) {
                            Log2.logException(e);
                        }
                    }
                }
            }
        });

        dialog.setContentView(layout);
        dialog.show();
    }
}
