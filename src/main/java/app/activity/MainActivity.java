/*
 * Builds and runs the home screen. It has a pager whose first page is a grid of action tiles and
 * whose optional second page is a built-in media gallery, plus an ad banner, a header list and a
 * title bar that switches between the two pages. Tile taps, popup picks and gallery events all
 * lead to runAction, openPhoto or openPhotos, which start picker, camera or viewer activities.
 * Picker and camera results return through onActivityResult with request codes 1000 and 1010.
 * HomeTitleBar holds the pager and gallery and saves the chosen page under Home.Tab. Lifecycle
 * callbacks pass pause, stop, resume and destroy on to the gallery, the banner and a handler that
 * cross-fades two tiles.
 */
package app.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ads.AdBannerView;
import ads.AdUtils;
import app.storage.Template;
import common.Throttle;
import app.storage.WeakHandler;
import app.database.AppDatabase;
import app.dialog.AppLinks2;
import app.media.DeviceInfo;
import app.dialog.MediaPickerView;
import lib.widget.DividerView;
import lib.widget.PageContainer;
import lib.widget.QuickActionPopup;
import lib.widget.SelectableAdapter;
import lib.widget.ViewGrid;
import lib.widget.ViewUtils;
import log.Log2;
import app.activity2.NamedEntry;
import app.activity2.ProcessRegistry;
import app.consent.ConsentManager;
import res.DimenIds;
import res.DrawableIds;
import res.ImageIds;
import res.LayoutIds;
import res.ViewIds;
import services.CrashReporter;
import services.GraphicConfig;
import util.ResourceUtils;

/**
 * Implements ConsentManager.ConsentListener because initConsent passes this activity as the
 * listener to ConsentManager.requestConsent.
 */
public class MainActivity extends BaseActivity implements ConsentManager.ConsentListener {
    /**
     * Static, so one Throttle built with 1500 is shared by every instance of the activity; it is
     * handed to requestConsent.
     */
    private static final Throttle consentDelay = new Throttle(1500);
    /**
     * Key of the gallery's current folder. The gallery reads and writes it through
     * getCurrentFolder and setCurrentFolder, and it survives recreation through the AlbumKey
     * bundle entry.
     */
    private String albumKey = "";
    /**
     * Null when the SDK level is at or above the gallery threshold computed in setUpContent, so
     * each use checks for null first.
     */
    private MediaPickerView gallery;
    private AdBannerView bannerView;
    /**
     * Last screen size class seen by refreshLayout. Starting at -1 makes the first call run the
     * size-dependent steps, unless DeviceInfo itself returns -1.
     */
    private int lastLayoutMode = -1;
    /**
     * Holds camera state that is saved and restored with the instance state, so onActivityResult
     * can still build the camera output Uri after the activity is recreated.
     */
    private final CameraHelper cameraHelper = new CameraHelper();
    /**
     * Guards initConsent, so CrashReporter.init and the consent request run once per activity
     * instance even though onResume calls it every time.
     */
    private boolean initialized = false;
    private HomeTitleBar titleBar;
    private ViewGrid itemGrid;
    /**
     * Created only when AppLinks2.isReady() during setup, and it drives the tile cross-fade with
     * message 0. Otherwise it stays null, so onResume and onPause skip it.
     */
    private WeakHandler refreshHandler = null;
    private WeakHandler.MessageListener refreshCallback = null;

    /**
     * Adapter for the header's option list. It binds each NamedEntry's icon and label into a row
     * and passes row clicks to an OnItemClickListener as the entry itself, not its position.
     */
    private static class OptionAdapter extends SelectableAdapter {
        /**
         * Held by reference. getItemCount and bindItem read it directly, so changing the list
         * needs the matching RecyclerView adapter notification.
         */
        private final List<NamedEntry> items;
        private OnItemClickListener listener;

        public interface OnItemClickListener {
            void onItemClick(NamedEntry entry);
        }

        /**
         * Row holder that keeps the icon and label views, so bindItem can fill them without
         * looking them up.
         */
        public static class OptionViewHolder extends SelectableViewHolder {
            public final ImageView icon;
            public final TextView label;

            public OptionViewHolder(View itemView, ImageView imageView, TextView textView) {
                super(itemView);
                this.icon = imageView;
                this.label = textView;
            }
        }

        public OptionAdapter(List<NamedEntry> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onItemClick(int position, SelectableViewHolder holder) {
            dispatchClick(position, (OptionViewHolder) holder);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((OptionViewHolder) holder, position);
        }

        /**
         * Resolves the entry's iconRes to a drawable with the row's own context on every bind, so
         * a recycled row shows the icon and label of its new position.
         */
        public void bindItem(OptionViewHolder holder, int position) {
            NamedEntry entry = items.get(position);
            Context context = holder.icon.getContext();
            holder.icon.setImageDrawable(ResourceUtils.getIconDrawable(context, entry.iconRes));
            holder.label.setText(entry.label);
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            FrameLayout root = new FrameLayout(context);
            root.setBackgroundResource(DrawableIds.itemBackground);
            root.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));

            int pad16px = ResourceUtils.dp(context, 16);
            AppCompatImageView radioButton = ViewUtils.createRadioButton(context);
            // Duplicating the parent's state lets the icon, and below it the label, take on the
            // row's pressed and selected state.
            radioButton.setDuplicateParentStateEnabled(true);

            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(-2, -2);
            iconParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            iconParams.setMarginStart(pad16px);
            iconParams.setMarginEnd(pad16px);
            root.addView(radioButton, iconParams);

            AppCompatTextView textView = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER_VERTICAL);
            textView.setDuplicateParentStateEnabled(true);
            // The minimum height from DimenIds.itemMinHeight keeps rows with short labels at the
            // standard row height.
            textView.setMinimumHeight(ResourceUtils.getDimensionPx(context, DimenIds.itemMinHeight));
            textView.setTextColor(ResourceUtils.getTextColor(context));
            textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(-2, -1);
            labelParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            labelParams.setMarginStart(ResourceUtils.dp(context, 72));
            labelParams.setMarginEnd(pad16px);
            root.addView(textView, labelParams);

            OptionViewHolder holder = new OptionViewHolder(root, radioButton, textView);
            // The holder goes through attachListeners and the result is cast back to
            // OptionViewHolder. The casts in onItemClick and onBindViewHolder rely on that.
            return (OptionViewHolder) attachListeners(holder, true, false, null);
        }

        /**
         * Maps the position back to its NamedEntry. Any exception the listener throws is caught
         * and logged, so a failing handler does not escape the click. Does nothing when no
         * listener is set.
         */
        public void dispatchClick(int position, OptionViewHolder holder) {
            if (listener != null) {
                try {
                    listener.onItemClick(items.get(position));
                } catch (Exception e) {
                    Log2.error(e);
                }
            }
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Home title bar that also controls the page switch. It holds the pager and the optional
     * gallery, shows a folder-and-count title with refresh and menu buttons only on the gallery
     * page, and keeps the selected page in the Home.Tab database key.
     */
    private static class HomeTitleBar extends TitleBar {
        private LinearLayout container;
        private TextView titleText;
        private ImageButton searchButton;
        private ImageButton shareButton;
        private ImageButton switchButton;
        /**
         * Never reassigned in this class, so it stays true. It decides whether gallery updates
         * restore the selection.
         */
        private boolean restoreSelection = true;
        private MediaPickerView galleryView;
        /**
         * Set when resumeGallery runs while the home page is showing, which defers the gallery
         * update until the gallery page is selected. Cleared once an update or a manual refresh
         * happens.
         */
        private boolean galleryPending = false;
        private PageContainer pager;

        public HomeTitleBar(Context context) {
            super(context);
            // The title comes from string resource 1, the same resource setUpContent uses as the
            // app name in its tile templates.
            setTitleText(ResourceUtils.getString(context, 1));
        }

        @Override
        protected void addExtraViews(Context context) {
            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.HORIZONTAL);
            addView(container, new LinearLayout.LayoutParams(-1, -1, 1.0f));

            titleText = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER);
            titleText.setSingleLine(true);
            // Middle ellipsizing keeps both the start of the folder name and the count at the end
            // visible when the text is too long.
            titleText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            container.addView(titleText, new LinearLayout.LayoutParams(-1, -1, 1.0f));

            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(-2, -1);

            searchButton = ViewUtils.createSpinner(context);
            searchButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.refreshIcon));
            searchButton.setBackgroundResource(DrawableIds.buttonBackground);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    galleryView.refresh();
                    galleryPending = false;
                }
            });
            container.addView(searchButton, spinnerParams);

            shareButton = ViewUtils.createSpinner(context);
            shareButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.menuIcon));
            shareButton.setBackgroundResource(DrawableIds.buttonBackground);
            container.addView(shareButton, spinnerParams);

            switchButton = ViewUtils.createSpinner(context);
            switchButton.setBackgroundResource(DrawableIds.buttonBackground);
            switchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between page 0, the tile grid, and page 1, the gallery, which
                    // setUpContent adds to the pager in that order.
                    pager.setCurrentItem(pager.getCurrentItem() == 0 ? 1 : 0);
                }
            });
            addView(switchButton, spinnerParams);
        }

        @Override
        protected void applySizing() {
            // Runs after the base sizing and gives all three buttons the bar's minimum button
            // width, so they match its standard buttons.
            super.applySizing();
            int minButtonWidth = getMinButtonWidth();
            searchButton.setMinimumWidth(minButtonWidth);
            shareButton.setMinimumWidth(minButtonWidth);
            switchButton.setMinimumWidth(minButtonWidth);
        }

        public View getShareButton() {
            return shareButton;
        }

        /**
         * A null folder clears the title. Otherwise, for folder Camera with 42 items, it shows
         * "Camera (42)".
         */
        public void setCountText(String folder, int count) {
            if (folder != null) {
                titleText.setText(folder + " (" + count + ")");
            } else {
                titleText.setText("");
            }
        }

        /**
         * These forwarders accept a missing gallery. MainActivity calls releaseGallery from
         * onDestroy, pauseGallery from onPause and before opening photos, and stopGallery from
         * onStop.
         */
        public void releaseGallery() {
            if (galleryView != null) {
                galleryView.release();
            }
        }

        public void pauseGallery() {
            if (galleryView != null) {
                galleryView.refreshAdapter();
            }
        }

        public void resumeGallery() {
            // Updates the gallery only when its page is current, with itemCount 1 on page 1 and 0
            // otherwise. On the home page the update is deferred through galleryPending, which
            // updateTab applies when the gallery page is next selected.
            int itemCount = pager.getCurrentItem() == 1 ? 1 : 0;
            if (itemCount != 0) {
                galleryPending = false;
                if (galleryView != null) {
                    galleryView.updateContent(restoreSelection);
                }
            } else {
                galleryPending = true;
            }
        }

        public void stopGallery() {
            if (galleryView != null) {
                galleryView.clearAdapterState();
            }
        }

        /**
         * Called after both pages are in the pager. It restores the saved page, applies the tab UI
         * with fromInit true so nothing is saved or updated, and then listens for page changes.
         */
        public void attachPager(PageContainer pagerView, MediaPickerView galleryView) {
            this.pager = pagerView;
            this.galleryView = galleryView;
            int startPage = 0;
            if (galleryView != null) {
                String savedTab = AppDatabase.getInstance().getString("Home.Tab", "");
                // The gallery page is restored only if a gallery exists and Home.Tab holds
                // "Gallery". Without a gallery the switch button is hidden and page 0 is used.
                startPage = "Gallery".equals(savedTab) ? 1 : 0;
            } else {
                switchButton.setVisibility(View.GONE);
            }

            this.pager.setCurrentItem(startPage);
            updateTab(true);
            this.pager.addPageChangeListener(new PageContainer.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    HomeTitleBar.this.updateTab(false);
                    if (HomeTitleBar.this.galleryView != null) {
                        // Any page change ends gallery multi-selection, so a selection does not
                        // carry over while the user is on the other page.
                        HomeTitleBar.this.galleryView.exitSelectionMode(true);
                    }
                }
            });
        }

        /**
         * Applies the UI for the current page. On the gallery page the plain title hides, the
         * switch shows the home icon, and on a user change the gallery updates and Home.Tab
         * becomes "Gallery"; the selection is restored only if an update was deferred. On the home
         * page the button group hides and Home.Tab is cleared. fromInit skips the update and the
         * saves.
         */
        private void updateTab(boolean fromInit) {
            if (pager.getCurrentItem() == 1) {
                setTitleTextVisible(false);
                switchButton.setImageDrawable(ResourceUtils.getDrawable(getThemedContext(), DrawableIds.homeIcon));
                ViewUtils.setTooltipText(switchButton, ResourceUtils.getString(getThemedContext(), 219));
                container.setVisibility(View.VISIBLE);
                if (!fromInit) {
                    if (galleryView != null) {
                        galleryView.updateContent(galleryPending && restoreSelection);
                    }
                    galleryPending = false;
                }
                if (!fromInit) {
                    AppDatabase.getInstance().putString("Home.Tab", "Gallery");
                }
            } else {
                setTitleTextVisible(true);
                switchButton.setImageDrawable(ResourceUtils.getDrawable(getThemedContext(), DrawableIds.galleryIcon));
                ViewUtils.setTooltipText(switchButton, ResourceUtils.getString(getThemedContext(), 220));
                container.setVisibility(View.GONE);
                if (!fromInit) {
                    AppDatabase.getInstance().putString("Home.Tab", "");
                }
            }
            // Runs on every tab change, the first one included, so the gallery's back handling
            // gets 3 on its own page and 0 on the home page.
            if (galleryView != null) {
                int backFlags = 0;
                if (pager.getCurrentItem() == 1) {
                    backFlags = 3;
                }
                galleryView.setBackEnabled(backFlags);
            }
        }
    }

    /**
     * Builds a popup with the same actions as the tiles, each icon tinted from the theme. Photos
     * appears only on API 29 and up, the file browser only below 29, and Camera only when
     * cameraHelper finds one. Each icon is bounded to 24dp, and the picked value goes straight to
     * runAction.
     */
    private void showSortMenu(Context context, View anchor) {
        QuickActionPopup popup = new QuickActionPopup(context);
        List<QuickActionPopup.ActionItem> actions = new ArrayList<>();

        ColorStateList tint = ResourceUtils.getIconTint(context);
        actions.add(new QuickActionPopup.ActionItem(0, ResourceUtils.getString(context, 211), ResourceUtils.getTintedIcon(context, DrawableIds.actionOpen, tint)));
        if (Build.VERSION.SDK_INT >= 29) {
            actions.add(new QuickActionPopup.ActionItem(1, ResourceUtils.getString(context, 212), ResourceUtils.getTintedIcon(context, DrawableIds.actionPhotos, tint)));
        }
        if (cameraHelper.isAvailable(context)) {
            actions.add(new QuickActionPopup.ActionItem(2, ResourceUtils.getString(context, 213), ResourceUtils.getTintedIcon(context, DrawableIds.actionCamera, tint)));
        }
        if (Build.VERSION.SDK_INT < 29) {
            actions.add(new QuickActionPopup.ActionItem(3, ResourceUtils.getString(context, 214), ResourceUtils.getTintedIcon(context, DrawableIds.actionFileBrowser, tint)));
        }
        actions.add(new QuickActionPopup.ActionItem(4, ResourceUtils.getString(context, 215), ResourceUtils.getTintedIcon(context, DrawableIds.actionPickUri, tint)));
        actions.add(new QuickActionPopup.ActionItem(6, ResourceUtils.getString(context, 216), ResourceUtils.getTintedIcon(context, DrawableIds.actionRecent, tint)));
        actions.add(new QuickActionPopup.ActionItem(5, ResourceUtils.getString(context, 217), ResourceUtils.getTintedIcon(context, DrawableIds.actionBatch, tint)));
        actions.add(new QuickActionPopup.ActionItem(7, ResourceUtils.getString(context, 218), ResourceUtils.getTintedIcon(context, DrawableIds.actionTool, tint)));

        int iconSize = ResourceUtils.dp(context, 24);
        QuickActionPopup.ActionItem[] items = new QuickActionPopup.ActionItem[actions.size()];
        for (int i = 0; i < items.length; i++) {
            QuickActionPopup.ActionItem actionItem = actions.get(i);
            actionItem.setIconBounds(0, 0, iconSize, iconSize);
            items[i] = actionItem;
        }

        popup.showList(items, new QuickActionPopup.ItemClickListener() {
            @Override
            public void onItemClick(QuickActionPopup popup, int position) {
                MainActivity.this.runAction(position);
            }
        });
        popup.show(anchor);
    }

    /**
     * Re-runs size-dependent layout only when the screen size class changes: each ActionTile
     * refreshes, and the panel takes DimenIds.panelWidth, set only when it differs. The title bar
     * layout and grid distribution run on every call, so a rotation within the same size class
     * still redistributes the tiles for the new orientation.
     */
    private void refreshLayout() {
        int mode = DeviceInfo.getScreenSizeClass(this);
        if (lastLayoutMode != mode) {
            lastLayoutMode = mode;

            for (View view : itemGrid.getViews()) {
                if (view instanceof ActionTile) {
                    ((ActionTile) view).refresh();
                }
            }

            int panelWidth = ResourceUtils.getDimensionPx(this, DimenIds.panelWidth);
            LinearLayout panel = findViewById(ViewIds.panel);
            ViewGroup.LayoutParams params = panel.getLayoutParams();
            if (params != null && params.width != panelWidth) {
                params.width = panelWidth;
                panel.setLayoutParams(params);
            }
        }

        titleBar.refreshLayout();
        itemGrid.distribute(isLandscape());
    }

    /**
     * Runs its body once per instance after the app is ready. It starts CrashReporter and then
     * asks ConsentManager for consent, passing the shared throttle, whether the user has pro
     * access, and this activity as listener.
     */
    private void initConsent() {
        if (initialized) {
            return;
        }

        initialized = true;
        CrashReporter.init(this);
        ConsentManager.requestConsent(this, consentDelay, AdUtils.hasProAccess(this), this);
    }

    /**
     * Clears every ProcessRegistry entry with a null argument before starting the home screen with
     * fixed intent flags.
     */
    public static void launch(Context context) {
        ProcessRegistry.getInstance().clearAll(null);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(67108864);
        context.startActivity(intent);
    }

    /**
     * Dispatches an action number from a tile tag or the popup. 0 opens an image chooser with
     * request code 1000 (launchSafImageChooserWithConfig on API 29 and up,
     * launchGetContentWithConfig below), 1 the photo grid, 2 the camera with code 1010, 3 the file
     * browser, 4 a Uri picker that opens its result directly, 5 batch, 6 recent photos, 7 tools, 8
     * feedback and 9 share. Other numbers do nothing. Codes 1000 and 1010 and tag Main must match
     * onActivityResult.
     */
    private void runAction(int position) {
        if (position == 0) {
            if (Build.VERSION.SDK_INT >= 29) {
                ImagePicker.launchSafImageChooserWithConfig(this, 1000, true, "Main");
            } else {
                ImagePicker.launchGetContentWithConfig(this, 1000, true, "Main");
            }
            return;
        }

        if (position == 1) {
            ImagePicker.showPhotoGridWithConfig(this, 1000, true, "Main");
            return;
        }

        if (position == 2) {
            cameraHelper.launchCamera(this, 1010, true);
            return;
        }

        if (position == 3) {
            startActivity(new Intent(this, FileBrowserActivity.class));
            return;
        }

        if (position == 4) {
            UriPicker.pick(this, new UriPicker.PickCallback() {
                @Override
                public void onPicked(Uri uri) {
                    MainActivity.openPhotoFor(MainActivity.this, uri, false, false);
                }
            });
            return;
        }

        if (position == 5) {
            Intent intent = new Intent(this, BatchActivity.class);
            intent.putExtra("FROM_MAIN_ACTIVITY", true);
            startActivity(intent);
            return;
        }

        if (position == 6) {
            Intent intent = new Intent(this, RecentPhotosActivity.class);
            intent.putExtra("FROM_MAIN_ACTIVITY", true);
            startActivity(intent);
            return;
        }

        if (position == 7) {
            startActivity(new Intent(this, ToolActivity.class));
            return;
        }

        if (position == 8) {
            AppLinks2.sendFeedback(this);
            return;
        }

        if (position == 9) {
            AppLinks2.shareApp(this);
        }
    }

    /**
     * Pauses the gallery, then opens one Uri in PhotoViewActivity as a view action. readOnly adds
     * the ReadOnly extra and fromCamera the Modified extra, both as the string "true" rather than
     * a boolean, so the receiver must read them as strings.
     */
    private void openPhoto(Uri uri, boolean readOnly, boolean fromCamera) {
        titleBar.pauseGallery();
        Intent intent = new Intent(this, PhotoViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        if (readOnly) {
            intent.putExtra("ReadOnly", "true");
        }
        if (fromCamera) {
            intent.putExtra("Modified", "true");
        }
        intent.putExtra("FROM_MAIN_ACTIVITY", true);
        startActivity(intent);
    }

    /**
     * Multi-photo variant. The Uris travel as an EXTRA_STREAM parcelable list under the
     * OPEN_MULTIPLE action, with no Modified extra, since only picker results and gallery commits
     * arrive here.
     */
    private void openPhotos(ArrayList<Uri> uris, boolean readOnly) {
        titleBar.pauseGallery();
        Intent intent = new Intent(this, PhotoViewActivity.class);
        intent.setAction("PhotoViewActivity.OPEN_MULTIPLE");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        if (readOnly) {
            intent.putExtra("ReadOnly", "true");
        }
        intent.putExtra("FROM_MAIN_ACTIVITY", true);
        startActivity(intent);
    }
    @Override
    public boolean isSupportedRequest(int item) {
        return ActivityHelper.isSupportedRequest(this, item);
    }

    @Override
    public List getRequiredPermissions() {
        // Returns null while content is locked. buildHeaderView calls ActivityHelper directly, so
        // the header list does not depend on this lock.
        if (isContentLocked()) {
            return null;
        }
        return ActivityHelper.getRequiredPermissions(this);
    }

    @Override
    public void onScreenMetricChanged() {
        // Passes screen metric changes on to refreshLayout and, when a gallery exists, to the
        // gallery so it recomputes its columns.
        super.onScreenMetricChanged();
        refreshLayout();
        if (gallery != null) {
            gallery.updateColumns();
        }
    }

    @Override
    public void openSettings() {
        getAppBar().refreshAppBar();
        AboutDetailActivity.showPendingMessage(this);
    }

    @Override
    public void onOptionChanged(int item) {
        super.onOptionChanged(item);
        ActivityHelper.isSupportedRequest(this, item);
    }

    @Override
    protected void buildHeaderView(LinearLayout header) {
        if (header == null) {
            return;
        }

        LinearLayout header2 = new LinearLayout(this);
        header2.setOrientation(LinearLayout.HORIZONTAL);
        header2.setGravity(Gravity.CENTER_VERTICAL);
        int pad16px = ResourceUtils.dp(this, 16);
        header2.setPadding(pad16px, pad16px, pad16px, pad16px);

        View.OnClickListener toolbarActionListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.onToolbarAction(107);
            }
        };
        AppCompatImageView icon = ViewUtils.createRadioButton(this);
        icon.setImageResource(ImageIds.appIcon);
        icon.setOnClickListener(toolbarActionListener);

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ResourceUtils.dp(this, 48), ResourceUtils.dp(this, 48));
        iconParams.setMarginEnd(ResourceUtils.dp(this, 8));
        header2.addView(icon, iconParams);

        AppCompatTextView label = ViewUtils.createStartAlignedTextView(this);
        label.setSingleLine(true);
        // Locale.US keeps upper-casing independent of the device language, so a lowercase i, for
        // example, does not become a dotted capital.
        label.setText(ResourceUtils.getAppName().toUpperCase(Locale.US));
        ViewUtils.setTextSizePx(label, ResourceUtils.dp(this, 18));
        label.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        label.setOnClickListener(toolbarActionListener);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
        header2.addView(label, textParams);

        // The weighted spacer takes up the leftover width, so the icon and name stay packed at the
        // start.
        Space spacer = new Space(this);
        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        header2.addView(spacer, spaceParams);

        header.addView(header2, new LinearLayout.LayoutParams(-1, -2));
        header.addView(new DividerView(this), new LinearLayout.LayoutParams(-1, -2));

        List<NamedEntry> optionItems = ActivityHelper.getRequiredPermissions(this);
        OptionAdapter optionAdapter = new OptionAdapter(optionItems);
        optionAdapter.setOnItemClickListener(new OptionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(NamedEntry entry) {
                MainActivity.this.onToolbarAction(entry.id);
            }
        });

        RecyclerView optionList = ViewUtils.createHorizontalRecyclerView(this);
        optionList.setLayoutManager(new LinearLayoutManager(this));
        optionList.setAdapter(optionAdapter);

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        listParams.topMargin = ResourceUtils.dp(this, 8);
        header.addView(optionList, listParams);
    }

    @Override
    public View getContentView() {
        return bannerView;
    }

    @Override
    protected void onActivityResult(int resumeIndex, int resultCode, Intent data) {
        super.onActivityResult(resumeIndex, resultCode, data);
        ArrayList<Uri> selected = ImagePicker.pickUrisResultWithTag(1000, resumeIndex, resultCode, data, "Main");
        if (selected != null && selected.size() > 0) {
            boolean readOnly = false;
            if (ImagePicker.getRequestOffset(1000, resumeIndex) == 2) {
                readOnly = true;
            }

            if (selected.size() == 1) {
                openPhoto(selected.get(0), readOnly, false);
            } else {
                openPhotos(selected, readOnly);
            }
            return;
        }

        if (resumeIndex == 1010 && resultCode == -1) {
            Uri target = cameraHelper.createOutputUri(this);
            openPhoto(target, false, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpContent(true);
        setupToolbar();
        getAppBar().setupAppBar();
        if (gallery != null) {
            getOnBackPressedDispatcher().addCallback(this, gallery.getOnBackPressedCallback());
        }
        setupBanner();
        getAppBar().bindTitle(null);
    }

    @Override
    protected void onDestroy() {
        // Releases the gallery and destroys the banner before the base class tears down.
        titleBar.releaseGallery();
        bannerView.destroyBanner();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        titleBar.pauseGallery();
        bannerView.pauseBanner();
        if (refreshHandler != null) {
            refreshHandler.removeMessages(0);
        }
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        cameraHelper.restoreState(savedInstanceState);
        albumKey = savedInstanceState.getString("AlbumKey");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (refreshHandler != null) {
            refreshHandler.sendEmptyMessageDelayed(0, 6000L);
        }

        bannerView.resumeBanner();
        if (isAppReady()) {
            initConsent();
            titleBar.resumeGallery();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        cameraHelper.saveState(outState);
        outState.putString("AlbumKey", albumKey);
    }

    @Override
    protected void onStop() {
        titleBar.stopGallery();
        super.onStop();
    }

    /**
     * Inflates the main layout and builds the home screen into it: the title bar, a pager with the
     * tile grid in a ScrollView as page 0 and an optional gallery as page 1, and the ad banner
     * below the pager. It ends by linking the title bar to the pager and running refreshLayout.
     * The parameter goes only to AdBannerView.
     */
    private void setUpContent(boolean restoreSelection) {
        View mainView = LayoutInflater.from(this).inflate(LayoutIds.main, null);
        LinearLayout optionPanel = mainView.findViewById(ViewIds.mainContainer);

        setTitleBarVisible(false);
        setContentView(mainView);

        titleBar = new HomeTitleBar(this);
        // The title bar's menu button opens the action popup anchored on the button itself.
        titleBar.getShareButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.showSortMenuFor(MainActivity.this, MainActivity.this, view);
            }
        });
        setTitleCenterView(titleBar);

        PageContainer pager = new PageContainer(this);
        // A zero height with weight 1 lets the pager take all the height left above the banner.
        optionPanel.addView(pager, new LinearLayout.LayoutParams(-1, 0, 1.0f));

        // Shared by all tiles. The action number is read from the tapped view's Integer tag, and
        // views without one are ignored.
        View.OnClickListener actionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object tag = view.getTag();
                if (tag instanceof Integer) {
                    MainActivity.runActionFor(MainActivity.this, (Integer) tag);
                }
            }
        };

        // The tile set and order depend on the API level. API 29 and up gets Photos and no file
        // browser, and Batch and Recent swap places between the two branches. Camera appears only
        // when cameraHelper finds one.
        List<View> optionViews = new ArrayList<>();
        optionViews.add(ActionTile.createTile(this, DrawableIds.actionOpen, ResourceUtils.getString(this, 211), 0, actionClickListener));
        if (Build.VERSION.SDK_INT >= 29) {
            optionViews.add(ActionTile.createTile(this, DrawableIds.actionPhotos, ResourceUtils.getString(this, 212), 1, actionClickListener));
        }
        if (cameraHelper.isAvailable(this)) {
            optionViews.add(ActionTile.createTile(this, DrawableIds.actionCamera, ResourceUtils.getString(this, 213), 2, actionClickListener));
        }
        if (Build.VERSION.SDK_INT >= 29) {
            optionViews.add(ActionTile.createTile(this, DrawableIds.actionPickUri, ResourceUtils.getString(this, 215), 4, actionClickListener));
            optionViews.add(ActionTile.createTile(this, DrawableIds.actionRecent, ResourceUtils.getString(this, 216), 6, actionClickListener));
            optionViews.add(ActionTile.createTile(this, DrawableIds.actionBatch, ResourceUtils.getString(this, 217), 5, actionClickListener));
            optionViews.add(ActionTile.createTile(this, DrawableIds.actionTool, ResourceUtils.getString(this, 218), 7, actionClickListener));
        } else {
            optionViews.add(ActionTile.createTile(this, DrawableIds.actionFileBrowser, ResourceUtils.getString(this, 214), 3, actionClickListener));
            optionViews.add(ActionTile.createTile(this, DrawableIds.actionPickUri, ResourceUtils.getString(this, 215), 4, actionClickListener));
            optionViews.add(ActionTile.createTile(this, DrawableIds.actionBatch, ResourceUtils.getString(this, 217), 5, actionClickListener));
            optionViews.add(ActionTile.createTile(this, DrawableIds.actionRecent, ResourceUtils.getString(this, 216), 6, actionClickListener));
            optionViews.add(ActionTile.createTile(this, DrawableIds.actionTool, ResourceUtils.getString(this, 218), 7, actionClickListener));
        }

        // When AppLinks2 is ready, the feedback (8) and share (9) tiles share one grid cell and
        // alternate. Otherwise only a share tile is added. Labels are templates with app_name
        // filled from string 1.
        if (AppLinks2.isReady()) {
            String appName = ResourceUtils.getString(this, 1);
            Template nameTemplate = new Template(ResourceUtils.getString(this, 355));
            nameTemplate.putValue("app_name", appName);

            ActionTile currentTile = ActionTile.createTile(this, DrawableIds.actionFeedback, nameTemplate.render(), 8, actionClickListener);
            Template shareTemplate = new Template(ResourceUtils.getString(this, 356));
            shareTemplate.putValue("app_name", appName);

            ActionTile hiddenTile = ActionTile.createTile(this, DrawableIds.actionShare, shareTemplate.render(), 9, actionClickListener);
            // The share tile starts invisible and fully transparent, so the first fade message
            // fades feedback out and share in.
            hiddenTile.setVisibility(View.INVISIBLE);
            hiddenTile.setAlpha(0.0f);

            // Visibility flips at the edges of each fade: a tile becomes VISIBLE when its fade-in
            // starts and INVISIBLE when its fade-out ends. That keeps the visibility test in the
            // message handler a reliable sign of which tile is showing.
            final AnimatorListenerAdapter showCurrent = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    currentTile.setVisibility(View.VISIBLE);
                }
            };
            final AnimatorListenerAdapter hideCurrent = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    currentTile.setVisibility(View.INVISIBLE);
                }
            };
            final AnimatorListenerAdapter showHidden = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    hiddenTile.setVisibility(View.VISIBLE);
                }
            };
            final AnimatorListenerAdapter hideHidden = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    hiddenTile.setVisibility(View.INVISIBLE);
                }
            };

            // Cross-fades the two tiles every few seconds
            refreshCallback = new WeakHandler.MessageListener() {
                @Override
                public void onMessage(WeakHandler handler, Message msg) {
                    // Messages from any handler other than the current refreshHandler are dropped
                    // and not rescheduled, which ends that loop. Each fade lasts one second and
                    // the next message comes six seconds later, so a tile stays fully shown for
                    // about five seconds.
                    if (handler == MainActivity.getRefreshHandler(MainActivity.this)) {
                        if (currentTile.getVisibility() == View.VISIBLE) {
                            currentTile.animate().alpha(0.0f).setDuration(1000L).setListener(hideCurrent);
                            hiddenTile.animate().alpha(1.0f).setDuration(1000L).setListener(showHidden);
                        } else {
                            currentTile.animate().alpha(1.0f).setDuration(1000L).setListener(showCurrent);
                            hiddenTile.animate().alpha(0.0f).setDuration(1000L).setListener(hideHidden);
                        }
                        handler.sendEmptyMessageDelayed(0, 6000L);
                    }
                }
            };
            // The handler exists only on this branch, which is why onResume and onPause check it
            // for null.
            refreshHandler = new WeakHandler(refreshCallback);

            // Both tiles stand in one frame, which is one home tile.
            FrameLayout rotatingTile = new FrameLayout(this);
            rotatingTile.addView(currentTile);
            rotatingTile.addView(hiddenTile);
            optionViews.add(rotatingTile);
        } else {
            Template shareTemplate = new Template(ResourceUtils.getString(this, 356));
            shareTemplate.putValue("app_name", ResourceUtils.getString(this, 1));
            optionViews.add(ActionTile.createTile(this, DrawableIds.actionShare, shareTemplate.render(), 9, actionClickListener));
        }

        // Grid size comes from the tile count. Above six tiles, rows are count/3 rounded up;
        // otherwise count/2 rounded up. Columns equal the count for up to two tiles; otherwise
        // count/2 rounded up, capped at 4. For 8 tiles that gives 3 rows and 4 columns; for 5
        // tiles, 3 rows and 3 columns.
        int optionCount = optionViews.size();
        int optionRows;
        if (optionCount > 6) {
            optionRows = (optionCount / 3) + (optionCount % 3 == 0 ? 0 : 1);
        } else {
            optionRows = (optionCount / 2) + (optionCount % 2 == 0 ? 0 : 1);
        }
        int optionCols = optionCount;
        if (optionCount > 2) {
            optionCols = Math.min((optionCount / 2) + (optionCount % 2 == 0 ? 0 : 1), 4);
        }

        itemGrid = new ViewGrid(this, optionViews, optionRows, optionCols);
        ScrollView grid = new ScrollView(this);
        grid.setFillViewport(true);
        grid.addView(itemGrid);
        pager.addView(grid);

        // The built-in gallery exists only below a threshold API level of at least 33, raised
        // further if the api_level_off_builtin_gallery config value is higher. With a config value
        // of 0, the gallery appears on API 32 and lower.
        long galleryThreshold = Math.max(33L, GraphicConfig.getLong("api_level_off_builtin_gallery"));
        if (Build.VERSION.SDK_INT < galleryThreshold) {
            gallery = new MediaPickerView(this);
            gallery.setMultiSelectionEnabled(true);
            // Gallery events map onto the activity. Folder changes update the title count, a tap
            // or a one-item commit opens one photo, and larger commits open several. Folder,
            // filter and sort state live in albumKey and the Home.Gallery database keys.
            gallery.setOnEventListener(new MediaPickerView.OnEventListener() {
                @Override
                public void onFolderChanged(String name, int count) {
                    MainActivity.getTitleBar(MainActivity.this).setCountText(name, count);
                }

                @Override
                public void onSelectionCountChanged(int count) {
                }

                @Override
                public void onItemSelected(Uri uri) {
                    MainActivity.openPhotoFor(MainActivity.this, uri, false, false);
                }

                @Override
                public void onMimeFilterChanged(String mimeType) {
                    AppDatabase.getInstance().putString("Home.Gallery.ImageFormat", mimeType);
                }

                @Override
                public void onSelectionCommitted(ArrayList uris) {
                    if (uris.size() == 1) {
                        MainActivity.openPhotoFor(MainActivity.this, (Uri) uris.get(0), false, false);
                    } else {
                        MainActivity.openPhotosFor(MainActivity.this, uris, false);
                    }
                }

                @Override
                public void onSelectionModeChanged(boolean active) {
                }

                @Override
                public String getCurrentFolder() {
                    return MainActivity.getAlbumKey(MainActivity.this);
                }

                @Override
                public void setCurrentFolder(String key) {
                    MainActivity.setAlbumKey(MainActivity.this, key);
                }

                @Override
                public String getFilterState() {
                    return AppDatabase.getInstance().getString("Home.Gallery.ImageFormat", "");
                }

                @Override
                public String getSortOrder() {
                    return AppDatabase.getInstance().getString("Home.Gallery.Sort", "");
                }

                @Override
                public void onSortOrderChanged(String mode) {
                    AppDatabase.getInstance().putString("Home.Gallery.Sort", mode);
                }
            });
            pager.addView(gallery);
        } else {
            gallery = null;
        }

        // The banner goes under the pager and is registered with the base activity before the
        // title bar binds the pager. refreshLayout runs last, once itemGrid and titleBar exist.
        bannerView = new AdBannerView(this, restoreSelection);
        optionPanel.addView(bannerView, new LinearLayout.LayoutParams(-1, -2));
        attachBanner(bannerView);
        titleBar.attachPager(pager, gallery);
        refreshLayout();
    }

    /**
     * Static accessors that give the anonymous listeners above access to this instance's private
     * state and methods; each one forwards to the given activity.
     */
    static HomeTitleBar getTitleBar(MainActivity activity) {
        return activity.titleBar;
    }

    static String getAlbumKey(MainActivity activity) {
        return activity.albumKey;
    }

    static WeakHandler getRefreshHandler(MainActivity activity) {
        return activity.refreshHandler;
    }

    static void setAlbumKey(MainActivity activity, String key) {
        activity.albumKey = key;
    }

    static void runActionFor(MainActivity activity, int position) {
        activity.runAction(position);
    }

    static void openPhotoFor(MainActivity activity, Uri uri, boolean readOnly, boolean fromCamera) {
        activity.openPhoto(uri, readOnly, fromCamera);
    }

    static void openPhotosFor(MainActivity activity, ArrayList<Uri> uris, boolean readOnly) {
        activity.openPhotos(uris, readOnly);
    }

    static void showSortMenuFor(MainActivity activity, Context context, View anchor) {
        activity.showSortMenu(context, anchor);
    }
}
