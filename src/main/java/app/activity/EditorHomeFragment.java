/*
 * Runs the home tab of an image editor. It keeps an ordered session of image uris with a current
 * page, and it builds the toolbar, the page arrows, the compare bar and the effect menu around a
 * shared photo view. Picks from pickers, the camera, documents and the clipboard, and page moves,
 * all go through confirmAction, which may ask before unsaved changes are lost. They then go
 * through runMenuAction, addUris and showImage, and showImage checks media permission before the
 * loader loads the photo and selectImage makes that page current. Photo-view events arrive in
 * onEvent and refresh the enabled states and undo counters, while saveState and
 * restoreState(RestoreParam) write and read the session under the tool-name key. Width changes of
 * the overlay are debounced through a weak handler, and then the undo and redo counters move
 * between the toolbar and a bottom bar.
 */
package app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import app.activity2.BaseActivity;
import app.activity2.RestoreParam;
import compat.BundleUtil;
import app.curve.CurveHostView;
import app.curve.DocumentInfo;
import app.curve.EditEvent;
import app.dialog.AppSettings;
import app.dialog.DocumentPicker;
import clipboard.ClipboardHelper;
import log.Log2;
import app.media.DeviceInfo;
import app.media.MediaStorePermissions;
import app.color.metadata.ImageEdit;
import res.ColorRes;
import res.DimenIds;
import res.DrawableIds;
import services.Analytics;
import services.GraphicConfig;
import app.intent.IntentHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lib.exception.LException;
import lib.widget.ButtonBar;
import lib.widget.OptionDialogBuilder;
import lib.widget.PageLayout;
import lib.widget.QuickActionPopup;
import lib.widget.TabBar;
import lib.widget.ViewUtils;

/**
 * The photo view reports to this class through onEvent, the overlay frame reports its size through
 * onLayoutChange, and the weak handler delivers the delayed relayout to onMessage.
 */
public class EditorHomeFragment extends BaseCropFragment implements CurveHostView.ColorPanelCallback, View.OnLayoutChangeListener, app.storage.WeakHandler.MessageListener {
    /**
     * Picker requests are tagged with REQUEST_MEDIA and the tool name. handleCameraResult reads
     * the offset of the returned request code from REQUEST_MEDIA, and offset 2 gives the new item
     * flag 0x01. REQUEST_CAMERA is compared directly.
     */
    private static final int REQUEST_MEDIA = 2000;
    private static final int REQUEST_CAMERA = 2010;
    private static final int REQUEST_DOCUMENT = 2020;

    /**
     * These are the action ids of the effects popup. They share one id space with the 50, 98, 99
     * and 100 actions handled in runMenuAction, so a new id must not reuse any of those values.
     */
    private static final int PICK_SAF = 0;
    private static final int PICK_PHOTO = 1;
    private static final int PICK_CAMERA = 2;
    private static final int PICK_IMAGE = 3;
    private static final int PICK_FILE = 4;
    private static final int PICK_DOCUMENT = 5;
    private static final int PICK_CLIPBOARD = 6;

    private PhotoLoader imageLoader;
    /**
     * Kept in a field so onActivityResult can forward results to it. It stays null until the first
     * document pick.
     */
    private DocumentPicker documentPicker;
    private ImageSavePanel editorBridge;

    // one image of the session.
    private static class ImageItem {
        /**
         * uri may be null for an empty session. edits stays null until the save panel's runTask
         * reports edits for this page. Bit 0x01 of flags is read by supportsTransparency and is
         * set for read-only loads and clipboard picks.
         */
        public Uri uri;
        public ImageItemInfo edits;
        public int flags;

        public ImageItem(Uri uri) {
            this.uri = uri;
            this.edits = null;
            // 1 for file uris and for content uris of other providers.
            int external;
            if (uri != null) {
                String scheme = uri.getScheme();
                if ("file".equals(scheme)) {
                    external = 1;
                } else if ("content".equals(scheme)) {
                    String authority = uri.getAuthority();
                    if ("example.imaging.app".equals(authority)
                            || "example.imaging.app.provider".equals(authority) || MediaStorePermissions.isDocumentUri(uri)) {
                        external = 0;
                    } else {
                        external = 1;
                    }
                } else {
                    external = 0;
                }
            } else {
                external = 0;
            }
            // The flags take the inverse of external. A file uri has external 1 and starts with
            // flags 0. A content uri of the app's own authorities, a document uri, any other
            // scheme, or null has external 0 and starts with bit 0x01 set.
            this.flags = external ^ 1;
        }
        /**
         * Stores the flags exactly as given. The parcel constructor uses it so the default
         * computed from the uri does not replace the saved flags.
         */
        public ImageItem(Uri uri, int flags) {
            this.uri = uri;
            this.flags = flags;
            this.edits = null;
        }
        /**
         * All the bits in flag are set or cleared together. For example, flags 0x03 with
         * setFlagBits(0x01, false) becomes 0x02, and setFlagBits(0x01, true) on 0x02 gives 0x03.
         */
        public void setFlagBits(int flag, boolean on) {
            if (on) {
                flags |= flag;
            } else {
                flags &= ~flag;
            }
        }
    }

    // image list state to store.
    private static class ImageListState implements Parcelable {
        /**
         * Despite its name, the list holds ImageItem objects. writeToParcel stores only each uri
         * and its flags, so restored items come back with edits null.
         */
        public final ArrayList uris;
        public final int index;

        /**
         * Reads the index, the count and then count uri and flags pairs, in the order
         * writeToParcel wrote them. If reading fails midway, the items read so far are kept and
         * the error is logged. The index is clamped into the list. For example, pos 7 with 5 items
         * becomes 4, and an empty list gives -1, so callers check the size first.
         */
        protected ImageListState(Parcel in) {
            ArrayList pairs = new ArrayList();
            int pos = 0;
            try {
                pos = in.readInt();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String uri = in.readString();
                    int flags = in.readInt();
                    ImageItem item = new ImageItem((uri != null) ? Uri.parse(uri) : null, flags);
                    pairs.add(item);
                }
            } catch (Exception e) {
                Log2.error(e);
            }
            this.uris = pairs;
            this.index = Math.min(Math.max(0, pos), uris.size() - 1);
        }

        // keeps at most 30 items around the current one.
        public ImageListState(ArrayList items, int index) {
            // The window starts 15 before the current index and spans 30 items. For example, with
            // 50 items and index 20, start is 5, end is 34 and pos is 15. With 10 items and index
            // 3, start is 0, end is clipped to 9 and pos is 3. With 40 items and index 39, start
            // is 24 and end is clipped to 39, which keeps 16 items.
            int start = index - 15;
            if (start < 0) start = 0;
            int end = start + 29;
            if (end >= items.size()) end = items.size() - 1;

            ArrayList pairs = new ArrayList();
            int pos = 0;
            for (int i = start; i <= end; i++) {
                pairs.add(items.get(i));
                if (i == index) {
                    pos = pairs.size() - 1;
                }
            }
            this.uris = pairs;
            this.index = pos;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order here must stay in step with the Parcel constructor, which reads
            // index, count and then the pairs.
            dest.writeInt(index);
            dest.writeInt(uris.size());
            for (int i = 0; i < uris.size(); i++) {
                ImageItem item = (ImageItem) uris.get(i);
                dest.writeString(item.uri != null ? item.uri.toString() : null);
                dest.writeInt(item.flags);
            }
        }

        /**
         * Required by Parcelable. BundleUtil.getParcelable in restoreState rebuilds the list
         * through it.
         */
        public static final Creator<ImageListState> CREATOR = new Creator<ImageListState>() {
            @Override
            public ImageListState createFromParcel(Parcel in) {
                return new ImageListState(in);
            }

            @Override
            public ImageListState[] newArray(int size) {
                return new ImageListState[size];
            }
        };
    }

    // images to edit.
    private int currentIndex = 0; // current image.
    /**
     * Raw list of ImageItem. Whenever it is not empty, currentIndex must point into it, because
     * the save host and the options dialog cast images.get(currentIndex) without a bounds check.
     */
    private final ArrayList images = new ArrayList();
    // bitmap key.
    private String bitmapKey = null;

    /**
     * Its state is written in saveState and read back in restoreState(Bundle), so the camera round
     * trip can be completed by createOutputUri when the result arrives.
     */
    private final CameraHelper cameraHelper = new CameraHelper();

    // menu items.
    private final EffectMenuModel.EffectItem[] menuItems;

    /**
     * Built from menuItems in initViews. Its order can be changed in the picker, and viewArray
     * returns the panel's views in that order.
     */
    private EffectMenuModel menuModel;

    // ui components.
    private LinearLayout rotateBar;
    /**
     * rotateBar carries the page arrows. bottomBar is shown only in narrow mode, where it takes
     * the undo and redo counters. compareBar is shown only in compare mode.
     */
    private LinearLayout bottomBar;
    private Button prevPageButton;
    private Button nextPageButton;
    private LinearLayout compareBar;
    private ImageButton compareToggle;
    private ImageButton compareHold;
    private LinearLayout toolbar;
    private ImageButton effectsButton;
    private ImageButton optionsButton;
    private Button moreButton;
    private Button undoCountButton;
    private Button redoCountButton;
    private ImageButton undoButton;
    private ImageButton applyButton;
    private LinearLayout topMenuBar;
    private LinearLayout bottomMenuBar;
    private HorizontalScrollView horizontalMenu;
    private ImageButton categoryButton;
    private ScrollView verticalMenu;
    private lib.widget.ViewGrid menuPanel;
    private ImageButton addButton;
    private int menuMargin;

    /**
     * narrowMode is 1 when the overlay frame is narrower than 315dp and 0 otherwise. cachedWidth
     * and cachedHeight start at 0, so the first updateSizes call always applies both sizes.
     */
    private int narrowMode = 0;
    private int cachedWidth = 0;
    private int cachedHeight = 0;
    /**
     * Holds this fragment through a weak reference and hands messages to onMessage. Only message
     * 0, the delayed relayout, is sent.
     */
    private final app.storage.WeakHandler handler = new app.storage.WeakHandler(this);

    /**
     * Builds the default menu as pairs of tab name and label string id. The names are passed to
     * selectTab when a menu button is pressed, so they must match the tab layout's names.
     * initViews runs last because it reads menuItems.
     */
    public EditorHomeFragment(TabbedContentLayout parent) {
        super(parent);
        ArrayList array = new ArrayList();
        array.add(new EffectMenuModel.EffectItem("Color", 477));
        array.add(new EffectMenuModel.EffectItem("Filter.Color.Curve", 485));
        array.add(new EffectMenuModel.EffectItem("Filter.Color.Level", 486));
        array.add(new EffectMenuModel.EffectItem("Filter.Effect", 499));
        array.add(new EffectMenuModel.EffectItem("Filter.Effect2", 500));
        array.add(new EffectMenuModel.EffectItem("Filter.Frame", 501));
        array.add(new EffectMenuModel.EffectItem("Filter.Correction", 591));
        array.add(new EffectMenuModel.EffectItem("Denoise", 601));
        array.add(new EffectMenuModel.EffectItem("Drawing", 606));
        array.add(new EffectMenuModel.EffectItem("Pixel", 609));
        array.add(new EffectMenuModel.EffectItem("Clone", 611));
        array.add(new EffectMenuModel.EffectItem("Cutout", 607));
        array.add(new EffectMenuModel.EffectItem("Object", 616));
        array.add(new EffectMenuModel.EffectItem("Rotation", 704));
        array.add(new EffectMenuModel.EffectItem("Straighten", 705));
        array.add(new EffectMenuModel.EffectItem("Crop", 697));
        array.add(new EffectMenuModel.EffectItem("Crop.Free", 703));
        array.add(new EffectMenuModel.EffectItem("Resize", 706));
        array.add(new EffectMenuModel.EffectItem("Fit", 713));
        this.menuItems = (EffectMenuModel.EffectItem[])array.toArray(new EffectMenuModel.EffectItem[array.size()]);

        initViews(getContext());
    }

    /**
     * Pages outside the list are ignored. The page becomes current only in the loader's callback,
     * so currentIndex and the arrows keep pointing at the old page until the photo has loaded.
     */
    private void loadImageAt(int page, final boolean refreshUI) {
        if (page >= 0 && page < images.size()) {
            final ImageItem item = (ImageItem)images.get(page);
            imageLoader.loadPhoto(item.uri, refreshUI, new PhotoLoader.PhotoLoadCallback() {
                @Override
                public void onLoaded(boolean next, Uri uri) {
                    selectImage(page);
                }
            });
        }
    }

    private void selectImage(int page) {
        // Clears bitmapKey after restoring the pending state, so a value stored through putSetting
        // for the previous page is not handed back for the new one.
        this.currentIndex = page;

        // change photo bar.
        updateNavButtons();
        // update bitmap.
        editorBridge.restorePendingState();
        bitmapKey = null;
    }

    private void showImage(final int page, final boolean refreshUI) {
        // A page of -1, which addUris returns for an empty pick, fails this check and does
        // nothing.
        if (page >= 0 && page < images.size()) {
            // A uri that cannot be loaded (such as none) leaves the editor empty: the loader
            // session is closed and the page selected. Other images go through the media
            // permission check first.
            if (Lifecycle.isBlocked(getContext(),((ImageItem) images.get(page)).uri)) {
                imageLoader.closeSession();
                selectImage(page);
            } else {
                MediaStorePermissions.ensureMediaPermission(getContext(), 0, ((ImageItem) images.get(page)).uri, true, true, new MediaStorePermissions.PermissionCallback() {
                    @Override
                    public void onResult(boolean next) {
                        loadImageAt(page, refreshUI);
                    }
                });
            }
        }
    }

    /**
     * Returns the index of the first added item, or -1 for an empty list. A single uri is inserted
     * after the current page, takes the place of a lone existing page, or becomes page 0 of an
     * empty session. Each new item gets the default flags from its uri plus the given bits.
     */
    private int addUris(List uris, int flags) {
        if (uris.size() <= 0) {
            // no image.
            return -1;
        } else if (uris.size() == 1) {
            Uri uri = (Uri) uris.get(0);
            ImageItem item = new ImageItem(uri);
            item.setFlagBits(flags, true);
            int index = 0;
            if (images.size() > 1) {
                // insert after current image.
                index = Math.min(currentIndex + 1, images.size());
            } else if (images.size() == 1) {
                // replace current image.
                images.remove(0);
            }
            images.add(index, item);
            return index;
        } else {
            // insert list after current image.
            int si = images.size();
            // Example: 3 pages with currentIndex 1 and two uris. The uris are inserted at 2 and 3,
            // index ends at 4, and 4 - 2 returns 2, the first new page.
            int index = Math.min(currentIndex + 1, images.size());
            for (Iterator iterator = uris.iterator(); iterator.hasNext(); index++) {
                Uri uri = (Uri) iterator.next();
                ImageItem item = new ImageItem(uri);
                item.setFlagBits(flags, true);
                images.add(index, item);
            }
            // A session that held at most one page now has several, so the page arrows may need to
            // appear.
            if (si <= 1) {
                updateVisibility();
            }
            return index - uris.size();
        }
    }

    /**
     * Creates every view once and wires it to the photo view, the save panel and the popups. The
     * save panel's host is created before any listener that calls into it.
     */
    private void initViews(Context context) {
        addActionButton(DrawableIds.ic_save, util.ResourceUtils.getString(context, 382), new Runnable() {
            @Override
            public void run() {editorBridge.onImageChanged();}
        });

        // layout parameters.
        LinearLayout.LayoutParams matchParents = new LinearLayout.LayoutParams(-1, -2);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT. weightParente also gives its view a weight of
        // 1 to fill the remaining space.
        LinearLayout.LayoutParams matchParente = new LinearLayout.LayoutParams(-2, -1);
        LinearLayout.LayoutParams weightParente = new LinearLayout.LayoutParams(-1, -1, 1.0f);
        new LinearLayout.LayoutParams(0, -2, 1.0f);

        // effect table.
        menuModel = new EffectMenuModel(menuItems);

        imageLoader = new PhotoLoader(getContext(), getPhotoView());

        // The save panel reads the bitmap, the image info and the bitmap id through this host. It
        // writes edits back to the current ImageItem in runTask.
        editorBridge = new ImageSavePanel(getContext(), new ImageSavePanel.SaveHost() {
            @Override
            public void applyEdit(ImageEdit edits) {
                getPhotoView().setCurrentDensityHolder(edits);
            }

            @Override
            public boolean hasPendingEdit() {
                return true;
            }

            @Override
            public Bitmap getBitmap() {
                return getPhotoView().getBitmap();
            }

            @Override
            public void putSetting(String key, String value) {
                // Both putSetting and getSettingValue ignore the key and share the single
                // bitmapKey slot, which selectImage and restoreState reset to null.
                bitmapKey = value;
            }

            @Override
            public DocumentInfo getOptions() {
                return getPhotoView().getImageInfo();
            }

            @Override
            public View.OnClickListener getMenuListener() {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOptionsDialog();
                    }
                };
            }

            @Override
            public String getSettingValue(String key) {
                return bitmapKey;
            }

            @Override
            public void runTask(ImageItemInfo edits) {
                // update history.
                if (edits != null) {
                    ((ImageItem)images.get(currentIndex)).edits = edits;
                }
                getPhotoView().setModified(false);
                // update apply button state.
                updateApplyState();
            }

            @Override
            public String getPath() {
                return getPhotoView().getBitmapId();
            }

            @Override
            public boolean supportsTransparency() {
                // True while bit 0x01 is clear on the current page. That bit is set for read-only
                // loads, clipboard picks and picks with offset 2.
                return (((ImageItem)images.get(currentIndex)).flags & 0x01) == 0;
            }
        });

        // rotate bar.
        int usedMargin = util.ResourceUtils.getDimenPx(context, DimenIds.toolbar_padding);
        ColorStateList tintColor = util.ResourceUtils.getDefaultTint(context);
        ColorStateList whiteColor = util.ResourceUtils.getTint(context, ColorRes.overlay_tint);

        // Overlay frame stacking the page arrows, the bottom bar and the compare bar. Its layout
        // changes feed onLayoutChange, which decides narrow mode.
        FrameLayout barLayout = new FrameLayout(context);
        getOverlayLayout().addView(barLayout, new LinearLayout.LayoutParams(-1, -1));

        // page buttons.
        Drawable left;
        Drawable right;
        // In right-to-left layouts the arrow images are swapped, so the previous-page button still
        // points toward the start side.
        if (util.ResourceUtils.isRtlLayout(context)) {
            left = util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_arrow_right, whiteColor);
            right = util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_arrow_left, whiteColor);
        } else {
            left = util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_arrow_left, whiteColor);
            right = util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_arrow_right, whiteColor);
        }
        this.rotateBar = new LinearLayout(context);
        rotateBar.setOrientation(LinearLayout.HORIZONTAL);
        rotateBar.setVisibility(View.GONE);
        barLayout.addView(rotateBar, new FrameLayout.LayoutParams(-1, -1));

        // Page moves go through confirmAction with action 98 or 99, so unsaved changes are checked
        // before the page changes.
        prevPageButton = lib.widget.ViewUtils.createAppCompatWidget(context);
        prevPageButton.setTextColor(whiteColor);
        prevPageButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, left, null, null);
        prevPageButton.setBackgroundResource(DrawableIds.overlay_button_background);
        prevPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAction(98, null, true);
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -2);
        buttonParams.gravity = Gravity.CENTER_VERTICAL;
        rotateBar.addView(prevPageButton, buttonParams);

        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, 1, 1.0f);
        rotateBar.addView(new Space(context), spaceParams);

        nextPageButton = lib.widget.ViewUtils.createAppCompatWidget(context);
        nextPageButton.setTextColor(whiteColor);
        nextPageButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, right, null, null);
        nextPageButton.setBackgroundResource(DrawableIds.overlay_button_background);
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAction(99, null, true);
            }
        });
        rotateBar.addView(nextPageButton, buttonParams);

        this.bottomBar = new LinearLayout(context);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        // 8388613 is Gravity.END and 80 is Gravity.BOTTOM, so the counters sit at the end of a bar
        // pinned to the bottom edge.
        bottomBar.setGravity(8388613);
        bottomBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams bottomBarParams = new FrameLayout.LayoutParams(-1, -2);
        bottomBarParams.gravity = 80;
        barLayout.addView(bottomBar, bottomBarParams);

        this.compareBar = new LinearLayout(context);
        compareBar.setOrientation(LinearLayout.HORIZONTAL);
        compareBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams compareBarParams = new FrameLayout.LayoutParams(-1, -2);
        // 48 is Gravity.TOP, which pins the compare bar to the top of the overlay.
        compareBarParams.gravity = 48;
        barLayout.addView(compareBar, compareBarParams);

        AppCompatImageButton backButton = lib.widget.ViewUtils.createSpinner(context);
        backButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_back, whiteColor));
        backButton.setBackgroundResource(DrawableIds.overlay_button_background);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves compare mode by switching the photo view back to view mode 1.
                setViewMode(1, false);
            }
        });
        compareBar.addView(backButton);

        compareBar.addView(new Space(context), spaceParams);

        LinearLayout.LayoutParams compareBarButtonParams = new LinearLayout.LayoutParams(-2, -1);
        compareBarButtonParams.setMarginStart(util.ResourceUtils.dpToPx(context,4));
        compareToggle = lib.widget.ViewUtils.createSpinner(context);
        compareToggle.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_compare_toggle, whiteColor));
        compareToggle.setBackgroundResource(DrawableIds.overlay_button_background);
        compareToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // on is the state before the click. Example: an unselected toggle becomes
                // selected, the hold button is disabled and compare mode 3 is set. A second click
                // selects compare mode 2 and enables hold again.
                boolean on = compareToggle.isSelected();
                compareToggle.setSelected(!on);
                compareHold.setEnabled(on);
                getPhotoView().setViewCompareMode(!on ? 3 : 2);
            }
        });
        compareBar.addView(compareToggle, compareBarButtonParams);

        compareHold = lib.widget.ViewUtils.createSpinner(context);
        compareHold.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_compare_hold, whiteColor));
        compareHold.setBackgroundResource(DrawableIds.overlay_button_background);
        compareHold.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Mode 1 holds only while the finger is down, and release or cancel returns to
                // mode 2. Returning false leaves the event to the button's own touch handling.
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    // shown while pressed.
                    v.setSelected(true);
                    getPhotoView().setViewCompareMode(1);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.setSelected(false);
                    getPhotoView().setViewCompareMode(2);
                }
                return false;
            }
        });
        compareBar.addView(compareHold, compareBarButtonParams);

        this.toolbar = new LinearLayout(context);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(0, 0, 0, usedMargin);
        getToolbarLayout().addView(toolbar, matchParents);

        effectsButton = lib.widget.ViewUtils.createSpinner(context);
        effectsButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_open, tintColor));
        effectsButton.setMinimumWidth(util.ResourceUtils.dpToPx(context, 48));
        effectsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEffectsMenu();
            }
        });
        toolbar.addView(effectsButton, matchParente);

        optionsButton = lib.widget.ViewUtils.createSpinner(context);
        optionsButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_info, tintColor));
        optionsButton.setMinimumWidth(util.ResourceUtils.dpToPx(context, 48));
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsDialog();
            }
        });
        toolbar.addView(optionsButton, matchParente);

        this.moreButton = lib.widget.ViewUtils.createAppCompatWidget(context);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMenuController().onMoreClicked(v);
            }
        });
        toolbar.addView(moreButton, matchParente);

        // put apply, undo and redo on toolbar.
        toolbar.addView(new Space(context), weightParente);

        applyButton = lib.widget.ViewUtils.createSpinner(context);
        applyButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_view_apply, tintColor));
        applyButton.setMinimumWidth(util.ResourceUtils.dpToPx(context, 48));
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the apply and the compare buttons enter view mode 2. Only apply passes
                // update true, which goes on to canUndo and switchView.
                setViewMode(2, true);
            }
        });
        toolbar.addView(applyButton, matchParente);
        lib.widget.ViewUtils.setTooltipText(applyButton, util.ResourceUtils.getString(context, 87) + " - " + util.ResourceUtils.getString(context, 90));

        undoButton = lib.widget.ViewUtils.createSpinner(context);
        undoButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_view_compare, tintColor));
        undoButton.setMinimumWidth(util.ResourceUtils.dpToPx(context, 48));
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewMode(2, false);
            }
        });
        toolbar.addView(undoButton, matchParente);
        lib.widget.ViewUtils.setTooltipText(undoButton, util.ResourceUtils.getString(context, 87));

        undoCountButton = lib.widget.ViewUtils.createAppCompatWidget(context);
        undoCountButton.setSingleLine(true);
        undoCountButton.setCompoundDrawablesRelativeWithIntrinsicBounds(util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_undo, tintColor), null, null, null);
        undoCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the count undoes the last edit in the background, behind a busy dialog.
                lib.widget.BusyDialogController dialog = new lib.widget.BusyDialogController(getContext());
                dialog.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        getPhotoView().undo();
                    }
                });
            }
        });
        toolbar.addView(undoCountButton);

        redoCountButton = lib.widget.ViewUtils.createAppCompatWidget(context);
        redoCountButton.setSingleLine(true);
        redoCountButton.setCompoundDrawablesRelativeWithIntrinsicBounds(util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_redo, tintColor), null, null, null);
        redoCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the undo count: redoes the last undone edit.
                lib.widget.BusyDialogController dialog = new lib.widget.BusyDialogController(getContext());
                dialog.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        getPhotoView().redo();
                    }
                });
            }
        });
        toolbar.addView(redoCountButton);

        // Sets the counters once before the first photo event arrives.
        updateUndoRedo();

        // menu panel.
        barLayout.addOnLayoutChangeListener(this);
        // Both menu bars start hidden. onLayoutChanged shows one of them and moves the shared
        // menuPanel into it.
        this.topMenuBar = new LinearLayout(context);
        topMenuBar.setOrientation(LinearLayout.HORIZONTAL);
        topMenuBar.setVisibility(View.GONE);
        getContentLayout().addView(topMenuBar, matchParents);
        this.bottomMenuBar = new LinearLayout(context);
        bottomMenuBar.setOrientation(LinearLayout.VERTICAL);
        bottomMenuBar.setVisibility(View.GONE);
        getContentLayout().addView(bottomMenuBar, matchParents);

        this.horizontalMenu = lib.widget.ViewUtils.createHorizontalScrollView(context);
        horizontalMenu.setScrollbarFadingEnabled(false);
        topMenuBar.addView(horizontalMenu, weightParente);

        menuMargin = util.ResourceUtils.dpToPx(context, 6);

        categoryButton = lib.widget.ViewUtils.createSpinner(context);
        categoryButton.setImageDrawable(util.ResourceUtils.getDrawable(context, DrawableIds.ic_category));
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // select function.
                showCategoryMenu();
            }
        });
        // put on category row.
        LinearLayout.LayoutParams categoryButtonParams = new LinearLayout.LayoutParams(-2, -1);
        categoryButtonParams.bottomMargin = menuMargin;
        topMenuBar.addView(categoryButton, categoryButtonParams);

        this.verticalMenu = new ScrollView(context);
        verticalMenu.setScrollbarFadingEnabled(false);
        bottomMenuBar.addView(verticalMenu, weightParente);

        // Each item's button is stored on the item through setView. onEvent enables or disables it
        // through getView, and updateSizes sets its minimum width.
        for (final EffectMenuModel.EffectItem item : menuItems) {
            AppCompatButton button = ViewUtils.createAppCompatWidget(context);
            button.setText(util.ResourceUtils.getString(context, item.getLabelId()));
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getTabLayout().selectTab(item.getName());
                }
            });

            item.setView(button);
        }

        // add button.
        this.addButton = ViewUtils.createSpinner(context);
        addButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_add, tintColor));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
        // Hidden until onLayoutChanged places the panel in the vertical menu.
        addButton.setVisibility(View.GONE);

        // The panel gets the item views in the model's current order, followed by the add button.
        this.menuPanel = new lib.widget.ViewGrid(context, menuModel.viewArray(addButton), 1, 2);
        menuPanel.setLayoutParams(weightParente);

        // Together these registrations make onEvent receive event types 1 to 5. Types 1, 2, 3 and
        // 5 are scoped to this tool's name and id.
        getPhotoView().addEventListener(getToolName(), getToolId(), 1, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 2, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 3, this);
        getPhotoView().addEventListener(null, 0xffff, 4, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 5, this);

        // Images pasted onto the overlay go through confirmAction as action 50, which adds them
        // with no extra flags.
        ClipboardHelper.register(BaseActivity.findActivity(context), getOverlayLayout(), new String[]{"image/*"}, new ClipboardHelper.MediaPickCallback() {
            @Override
            public void onUrisReceived(ArrayList uris) {
                confirmAction(50, uris, true);
            }
        });
    }

    /**
     * The undo button follows canUndo(false) rather than the count. Each counter shows its count
     * padded by spaces and is disabled at zero. For example, 0 redos show " 0 " on a disabled
     * button.
     */
    private void updateUndoRedo() {
        int count = getPhotoView().getUndoCount();
        undoButton.setEnabled(getPhotoView().canUndo(false));
        undoCountButton.setEnabled(count > 0);
        undoCountButton.setText(" " + count + " ");

        count = getPhotoView().getRedoCount();
        redoCountButton.setEnabled(count > 0);
        redoCountButton.setText(" " + count + " ");
    }

    private boolean handleCameraResult(int requestCode0, int resultCode, Intent data0) {
        // Picker results are checked first. A null uri means the request was not a matching picker
        // request, and the camera check follows.
        Uri uri = ImagePicker.pickUriResultWithTag(REQUEST_MEDIA, requestCode0, resultCode, data0, getToolName());
        if (uri != null) {
            // add and display photo.
            int flags = ImagePicker.getRequestOffset(REQUEST_MEDIA, requestCode0) == 2 ? 0x01 : 0x00;
            showImage(addUris(Collections.singletonList(uri), flags), false);
            return true;
        }

        // camera result.
        if (requestCode0 == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            // The camera output uri is rebuilt by cameraHelper from its saved state, not read from
            // the result intent, and the page is loaded with refreshUI true.
            Uri output = cameraHelper.createOutputUri(getContext());
            showImage(addUris(Collections.singletonList(output), 0x00), true);
            return true;
        }
        return false;
    }

    /**
     * Dispatches both the popup's PICK_ ids and the internal ids. 50 adds the given uris, 98 and
     * 99 step one page only when the session has several pages and the target exists, and 100
     * closes the editor.
     */
    private void runMenuAction(int actionId, ArrayList data) {
        if (actionId == PICK_SAF) {
            // On API 29 and above the system image chooser is used. Older releases use the
            // get-content picker.
            if (Build.VERSION.SDK_INT >= 29) {
                ImagePicker.launchSafImageChooserWithConfig(BaseActivity.requireActivity(getContext()), REQUEST_MEDIA, false, getToolName());
            } else {
                ImagePicker.launchGetContentWithConfig(BaseActivity.requireActivity(getContext()), REQUEST_MEDIA, false, getToolName());
            }
        } else if (actionId == PICK_PHOTO) {
            ImagePicker.showPhotoGridWithConfig(BaseActivity.requireActivity(getContext()), REQUEST_MEDIA, false, getToolName());
        } else if (actionId == PICK_CAMERA) {
            // The camera helper is told whether the session holds at most one page.
            cameraHelper.startCamera(BaseActivity.requireActivity(getContext()), REQUEST_CAMERA, images.size() <= 1);
        } else if (actionId == PICK_IMAGE) {
            ImagePicker.launchImageBrowserWithConfig(BaseActivity.requireActivity(getContext()), REQUEST_MEDIA, false, getToolName());
        } else if (actionId == PICK_FILE) {
            ImagePicker.launchFileBrowserWithConfig(BaseActivity.requireActivity(getContext()), REQUEST_MEDIA, false, getToolName());
        } else if (actionId == PICK_DOCUMENT) {
            // The picker is kept in documentPicker so onActivityResult can pass the result back,
            // and its callback adds the single uri with no extra flags.
            documentPicker = new DocumentPicker(BaseActivity.requireActivity(getContext()), REQUEST_DOCUMENT, "image/*", getToolName(), new DocumentPicker.SingleUriCallback() {
                @Override
                public void onUriPicked(final Uri uri) {
                    showImage(addUris(Collections.singletonList(uri), 0x00), false);
                }
            });
            documentPicker.pickDocument(util.ResourceUtils.getString(getContext(), 215), "image/*");
        } else if (actionId == PICK_CLIPBOARD) {
            ClipboardHelper.pickFromClipboard(getContext(), "image/*", new ClipboardHelper.MediaPickCallback() {
                @Override
                public void onUrisReceived(ArrayList uris) {
                    // Clipboard images are added with bit 0x01, so supportsTransparency reports
                    // false for them.
                    showImage(addUris(uris, 0x01), false);
                }
            });
        } else if (actionId == 50) {
            // media picked.
            if (data != null && data.size() > 0) {
                showImage(addUris(data, 0x00), false);
            }

        } else if (actionId == 98) {
            if (images.size() > 1) {
                // switch to previous page.
                if (currentIndex > 0) {
                    showImage(currentIndex - 1, false);
                }
            }
        } else if (actionId == 99) {
            if (images.size() > 1) {
                // switch to next page.
                if (currentIndex + 1 < images.size()) {
                    showImage(currentIndex + 1, false);
                }
            }
        } else if (actionId == 100) {
            // quit.
            closeEditor();
        }
    }

    /**
     * When isLater is true and there is nothing to lose (no unsaved changes, or no live bitmap),
     * the action runs at once. Otherwise, or always when isLater is false as for back and quit, a
     * dialog asks first.
     */
    private void confirmAction(final int actionId, final ArrayList data, boolean isLater) {
        Context context = getContext();
        if (isLater) {
            Bitmap bitmap = getPhotoView().getBitmap();
            if (!getPhotoView().hasUnsavedChanges() || bitmap == null || bitmap.isRecycled()) {
                // nothing to discard.
                runMenuAction(actionId, data);
                return;
            }
        }
        final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        dialog.setMessage(util.ResourceUtils.getString(context, 360));
        dialog.setButtonText(1, util.ResourceUtils.getString(context, 51));
        dialog.setButtonText(0, util.ResourceUtils.getString(context, 365));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder d, int which) {
                d.dismissDialog();
                // Only button 0 runs the action. Any other choice just dismisses the dialog.
                if (which == 0) {
                    runMenuAction(actionId, data);
                }
            }
        });
        dialog.show();
    }

    private void showOptionsDialog() {
        // Builds a three-tab dialog whose pages all read one InfoBuilder made from the photo
        // view's image info and the current page's edits. Each tab can be copied or shared as
        // text.
        String[] titles = new String[3];
        OptionDialogBuilder dialog = new OptionDialogBuilder(getContext());
        final Context context = dialog.getWrapperContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TabBar tabBar = new TabBar(context);
        layout.addView(tabBar);
        int padding = util.ResourceUtils.dpToPx(context, 8);
        PageLayout pageLayout = new PageLayout(context);
        pageLayout.setPadding(padding, padding, padding, padding);
        layout.addView(pageLayout, new LinearLayout.LayoutParams(-1, -1, 1.0f));
        titles[0] = util.ResourceUtils.getString(context, 90);
        titles[1] = util.ResourceUtils.getString(context, 382);
        titles[2] = util.ResourceUtils.getString(context, 87);
        final InfoAdapter[] pages = {null, null, null};
        ImageItemInfo edits = ((ImageItem) images.get(currentIndex)).edits;
        InfoAdapter.InfoBuilder source = new InfoAdapter.InfoBuilder(context, ImageItemInfo.fromItem(context, getPhotoView().getImageInfo()), edits, 1);
        source.build(context);
        for (int i = 0; i < 3; i++) {
            RecyclerView view = ViewUtils.createRecyclerView(context);
            // The two booleans differ per tab: tab 0 gets true and false, tab 1 gets false and
            // true, and tab 2 gets true for both.
            InfoAdapter page = new InfoAdapter(context, source, i != 1, i != 0);
            page.attachTo(view);
            pages[i] = page;
            pageLayout.addView(view);
            tabBar.addTab(titles[i]);
        }
        tabBar.setupWithPageLayout(pageLayout);
        // open the edits tab when the image has edits.
        int selected = edits != null ? 1 : 0;
        tabBar.setSelectedItem(selected);
        // The first page is loaded here because the tab listener is attached only afterwards.
        // Every other page loads when its tab is selected.
        pages[selected].load();
        tabBar.setOnTabSelectedListener(new TabBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int index, String title) {
                if (index >= 0 && index < pages.length) {
                    pages[index].load();
                }
            }
        });
        ButtonBar buttonBar = new ButtonBar(context);
        buttonBar.addButton(util.ResourceUtils.getString(context, 330), DrawableIds.ic_clipboard, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies or shares the text of whichever tab is selected when the button is
                // pressed. The range check skips a missing selection.
                int selectedItem = tabBar.getSelectedItem();
                if (selectedItem >= 0 && selectedItem < 3) {
                    ClipboardHelper.copyText(context, util.ResourceUtils.getString(context, 372), pages[selectedItem].getInfoText());
                }
            }
        });
        buttonBar.addButton(util.ResourceUtils.getString(context, 78), DrawableIds.ic_share, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedItem = tabBar.getSelectedItem();
                if (selectedItem >= 0 && selectedItem < 3) {
                    IntentHelper.shareText(context, null, pages[selectedItem].getInfoText());
                }
            }
        });
        dialog.setButtonText(0, util.ResourceUtils.getString(context, 48));
        dialog.setContentView(layout);
        dialog.setContentViewWithDivider(buttonBar, true);
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder d, int which) {
                d.dismissDialog();
            }
        });
        dialog.setMarginMode(0);
        dialog.setSize(100, -1);
        dialog.show();
    }

    private void showAddDialog() {
        // The picker lets the user reorder the items. Nothing changes until onConfirmed runs.
        menuModel.showPicker(getContext(), new EffectMenuModel.Callback() {
            @Override
            public void onConfirmed() {
                // recreate panel. (button order changed)
                menuPanel.setViews(menuModel.viewArray(addButton));
                // save the order.
                AppSettings.setMenuOrder(menuModel.getOrder());
            }
        });
    }

    private void showCategoryMenu() {
        final Context context = getContext();
        final QuickActionPopup quickPopup = new QuickActionPopup(context);

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);

        // 3 buttons per row.
        final int menuWidth = util.ResourceUtils.dpToPx(context, DeviceInfo.getDeviceClass(context) >= 2 ? 120 : 100);
        final int buttonHeight = util.ResourceUtils.dpToPx(context, 48);

        // Zero width with weight 1 makes the buttons of a row split it evenly. menuWidth and
        // buttonHeight set only minimums: 120dp wide when the device class is 2 or more, 100dp
        // otherwise, and 48dp tall.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        LinearLayout lineLayout = null;
        int colCount = 0;
        for (final EffectMenuModel.EffectItem item : menuModel.getItems()) {
            // A row is started for the first item and after every third. The model's current order
            // decides placement.
            if (lineLayout == null || colCount == 3) {
                lineLayout = new LinearLayout(context);
                lineLayout.setOrientation(LinearLayout.HORIZONTAL);
                buttonLayout.addView(lineLayout);
                colCount = 0;
            }

            AppCompatButton button = lib.widget.ViewUtils.createAppCompatWidget(context);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setMinimumWidth(menuWidth);
            button.setMinimumHeight(buttonHeight);
            button.setText(util.ResourceUtils.getString(context, item.getLabelId()));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    quickPopup.dismiss();
                    getTabLayout().selectTab(item.getName());
                }
            });
            lineLayout.addView(button, buttonParams);
            colCount++;
        }

        LinearLayout.LayoutParams addButtonParams = new LinearLayout.LayoutParams(0, -2, 1.0f);

        // The add button fills what is left of the last row. Example: 7 items leave colCount 1, so
        // the add button takes weight 2 next to the last item. 6 items, or none, give 0 modulo 3,
        // so it gets a new row of its own with weight 3.
        if (colCount % 3 == 0) {
            lineLayout = new LinearLayout(context);
            lineLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonLayout.addView(lineLayout);
            // full row.
            addButtonParams.weight = 3.0f;

        } else {
            // occupy the rest.
            addButtonParams.weight = 3 - colCount;
        }

        AppCompatImageButton button = lib.widget.ViewUtils.createSpinner(context);
        button.setImageDrawable(util.ResourceUtils.getDrawable(context,DrawableIds.ic_add));
        button.setMinimumWidth(menuWidth);
        button.setMinimumHeight(buttonHeight);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickPopup.dismiss();
                showAddDialog();
            }
        });
        lineLayout.addView(button, addButtonParams);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(buttonLayout);

        quickPopup.setContentView(scrollView);

        // Anchored to the category button, which exists only in the top menu bar.
        quickPopup.showQuickAt(categoryButton, 3, 12);
    }

    private void showEffectsMenu() {
        final Context context = getContext();
        final QuickActionPopup quickPopup = new QuickActionPopup(context);

        ColorStateList tint = util.ResourceUtils.getDefaultTint(context);
        ArrayList actions = new ArrayList();
        // The list depends on the platform. Photo picker appears on API 29 and above, camera only
        // when available, file browser below API 29, while the chooser, documents and clipboard
        // are always listed.
        actions.add(new QuickActionPopup.ActionItem(PICK_SAF, util.ResourceUtils.getString(context, 211), util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_pick_saf, tint)));
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 29) {
            actions.add(new QuickActionPopup.ActionItem(PICK_PHOTO, util.ResourceUtils.getString(context, 212), util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_pick_photo, tint)));
        }
        if (cameraHelper.isCameraAvailable(context)) {
            actions.add(new QuickActionPopup.ActionItem(PICK_CAMERA, util.ResourceUtils.getString(context, 213), util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_pick_camera, tint)));
        }
        // The image browser is offered below the larger of API 33 and a remote config value. With
        // a config value of 0, it appears on API 32 but not on 33. With 35, it appears up to API
        // 34.
        if (sdk < Math.max(33L, GraphicConfig.getLong("api_level_off_builtin_picker_home"))) {
            actions.add(new QuickActionPopup.ActionItem(PICK_IMAGE, util.ResourceUtils.getString(context, 228), util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_pick_browser, tint)));
        }
        if (sdk < 29) {
            actions.add(new QuickActionPopup.ActionItem(PICK_FILE, util.ResourceUtils.getString(context, 214), util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_pick_file, tint)));
        }
        actions.add(new QuickActionPopup.ActionItem(PICK_DOCUMENT, util.ResourceUtils.getString(context, 215), util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_pick_document, tint)));
        actions.add(new QuickActionPopup.ActionItem(PICK_CLIPBOARD, util.ResourceUtils.getString(context, 329), util.ResourceUtils.getTintedDrawable(context, DrawableIds.ic_clipboard, tint)));

        // icon size.
        int size1 = util.ResourceUtils.dpToPx(context, 24);
        // Every icon is bounded to 24dp square before the items are copied into the array the
        // popup expects.
        int size2 = actions.size();
        QuickActionPopup.ActionItem[] items = new QuickActionPopup.ActionItem[size2];
        for (int i = 0; i < size2; i++) {
            QuickActionPopup.ActionItem item = (QuickActionPopup.ActionItem)actions.get(i);
            item.setIconBounds(0, 0, size1, size1);
            items[i] = item;
        }

        quickPopup.showList(items, new QuickActionPopup.ItemClickListener() {
            @Override
            public void onItemClick(QuickActionPopup dialog, int action) {
                // Each choice still goes through confirmAction, so unsaved changes are checked
                // before any picker opens.
                confirmAction(action, null, true);
            }
        });

        quickPopup.showQuickAt(effectsButton, 1, 9);
    }

    // toolbar
    private boolean setViewMode(int id, boolean update) {
        // Mode 1 is normal viewing and mode 2 is compare. The method returns false when the photo
        // view is already in the requested mode, which lets onBackPressed leave compare mode
        // before asking to quit.
        if (getPhotoView().getViewMode() != id) {
            if (id == 2) {
                setInteractive(true);
                compareBar.setVisibility(View.VISIBLE);

                int compareMode;
                // Comparing needs something to undo. Without it, both compare buttons are disabled
                // and mode 2 is used. With it, a selected toggle gives mode 3 and disables hold.
                boolean enabled = getPhotoView().canUndo(update);
                if (enabled) {
                    compareToggle.setEnabled(true);
                    if (compareToggle.isSelected()) {
                        compareHold.setEnabled(false);
                        compareMode = 3;
                    } else {
                        compareHold.setEnabled(true);
                        compareMode = 2;
                    }
                } else {
                    compareToggle.setEnabled(false);
                    compareHold.setEnabled(false);
                    compareMode = 2;
                }
                // update bar first.
                updateVisibility();
                // The bar visibility was updated above, before the photo view switches, so the
                // arrows and the bottom bar hide as compare mode starts.
                getPhotoView().switchView(2, compareMode, update);
            } else {
                setInteractive(false);
                compareBar.setVisibility(View.GONE);
                updateVisibility();
                getPhotoView().switchView(1, 2, false);
            }

            updateApplyState();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads compare mode from the compare bar's visibility, so setViewMode must set that
     * visibility before it calls this method.
     */
    private void updateVisibility() {
        // page visibility.
        boolean compareMode = compareBar.getVisibility() == View.VISIBLE;
        // The arrows show only when there are several pages and the view is not comparing. The
        // bottom bar shows only in narrow mode outside compare mode.
        rotateBar.setVisibility((images.size() > 1 && !compareMode) ? View.VISIBLE : View.GONE);

        bottomBar.setVisibility((narrowMode == 1 && !compareMode) ? View.VISIBLE : View.GONE);
    }

    /**
     * Outside view mode 1 comparing stays enabled. In mode 1 it needs unsaved changes and a bitmap
     * that is not null and not recycled.
     */
    private void updateApplyState() {
        if (getPhotoView().getViewMode() != 1) {
            setCompareEnabled(true);
        } else {
            Bitmap bitmap = getPhotoView().getBitmap();
            boolean enabled = (getPhotoView().hasUnsavedChanges()) && (bitmap != null) && !bitmap.isRecycled();
            if (enabled) {
                setCompareEnabled(true);
            } else {
                setCompareEnabled(false);
            }
        }
    }

    /**
     * Each arrow shows the 1-based number of the page it leads to. Example: page index 1 of 3
     * shows "1/3" on the previous button and "3/3" on the next. At index 0 the previous button is
     * disabled and hidden.
     */
    private void updateNavButtons() {
        int count = images.size();
        boolean pre = (currentIndex - 1) >= 0;
        prevPageButton.setText((currentIndex) + "/" + count);
        prevPageButton.setEnabled(pre);
        prevPageButton.setVisibility(pre ? View.VISIBLE : View.GONE);
        boolean next = (currentIndex + 1) < count;

        nextPageButton.setText((currentIndex + 2) + "/" + count);
        nextPageButton.setEnabled(next);
        nextPageButton.setVisibility(next ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    @Override
    public String getToolName() {
        // Also used as the bundle key in saveState and restoreState, and as the listener name for
        // the photo view, so changing it makes earlier saved states unreadable.
        return "Home";
    }

    @Override
    public int getToolId() {
        return 1;
    }

    @Override
    public void restoreState(Bundle savedState) {
        // Only the camera helper's state comes back here. The image list is read by
        // restoreState(RestoreParam).
        super.restoreState(savedState);

        cameraHelper.restoreState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The panel is rebuilt from the model when matchesOrder returns true for the stored order.
        // Then the counters are refreshed.
        if (menuModel.matchesOrder(AppSettings.getMenuOrder())) {
            menuPanel.setViews(menuModel.viewArray(addButton));
        }
        updateUndoRedo();
    }

    @Override
    public void saveState(Bundle state) {
        super.saveState(state);

        cameraHelper.saveState(state);
        // The photo view state, the trimmed page list and the loaded flag go into one bundle under
        // the tool name. restoreState(RestoreParam) reads that same key.
        editorBridge.saveState(state);

        Bundle item = new Bundle();
        getPhotoView().saveState(item);

        // Saves at most 30 pages around the current one, so a larger session restores only that
        // window with its index shifted to match.
        item.putParcelable("uriList",new ImageListState(images,currentIndex));
        item.putBoolean("loaded", getPhotoView().isLoaded());

        state.putBundle(getToolName(), item);

        // menu scrolling. no child if it's hidden.
        if (horizontalMenu.getChildCount() > 0) {
            state.putInt("Menu.H.ScrollX",horizontalMenu.getScrollX());
        }
        if (verticalMenu.getChildCount() > 0) {
            state.putInt("Menu.V.ScrollY", verticalMenu.getScrollY());
        }
    }

    /**
     * Starts a new one-page session with page 0. The bar visibility is updated before loading, so
     * the page arrows hide.
     */
    public void loadImage(Uri uri, boolean readOnly, boolean refreshUI) {
        Log2.info(this, "loadImage: uri=" + uri);
        currentIndex = 0;
        images.clear();
        ImageItem item = new ImageItem(uri);
        if (readOnly) {
            item.setFlagBits(1, true);
        }
        images.add(item);
        updateVisibility();
        showImage(currentIndex, refreshUI);
    }

    /**
     * Replaces the session with the given uris. With a null or empty list, one item with a null
     * uri is added so page 0 stays valid. showImage then closes the loader session for it if that
     * uri is blocked.
     */
    public void loadImageList(ArrayList uris, boolean readOnly) {
        Log2.info(this, "loadImage: uri=" + uris);
        currentIndex = 0;
        images.clear();
        if (uris != null) {
            for (Uri uri : (ArrayList<Uri>) uris) {
                ImageItem item = new ImageItem(uri);
                if (readOnly) {
                    item.setFlagBits(1, true);
                }
                images.add(item);
            }
        }
        if (images.size() <= 0) {
            images.add(new ImageItem(null));
        }
        updateVisibility();
        showImage(currentIndex, false);
    }

    /**
     * Returns true once a saved page list with at least one item is restored, and false otherwise
     * so the caller can start another way. A pending activity result is handled before the photo
     * state, and a heavy state reload runs on a background thread behind a busy dialog.
     */
    public boolean restoreState(final RestoreParam restoreParam) {
        Log2.info(this,"loadImageFromLastState: restoreParam=" + restoreParam);

        editorBridge.setPendingState(restoreParam);

        // restore session.
        currentIndex = 0;
        images.clear();
        bitmapKey = null;

        final Bundle savedState = restoreParam.savedState;
        Bundle imageState = savedState.getBundle(getToolName());
        if (imageState != null) {
            // Without this class loader the bundle could not rebuild the nested ImageListState
            // parcelable.
            imageState.setClassLoader(getClass().getClassLoader());
            if (imageState.containsKey("uriList")) {
                ImageListState list = (ImageListState)BundleUtil.getParcelable(imageState,"uriList",ImageListState.class);
                if (list != null && list.uris.size() > 0) {
                    images.addAll(list.uris);
                    currentIndex = list.index;
                    // photo list.
                    updateVisibility();

                    // A matching picker or camera result adds its image and ends the restore here.
                    // Any other result is passed to the error helper, and the saved state is then
                    // restored as usual.
                    if (restoreParam.hasResult) {
                        if (handleCameraResult(restoreParam.requestCode, restoreParam.resultCode, restoreParam.data)) {
                            return true;
                        }
                        ErrorHelper.handleErrorCode(getContext(), restoreParam.requestCode);
                    }

                    // If no photo was loaded when the state was saved, only the arrows are
                    // refreshed and nothing is loaded.
                    if (!imageState.getBoolean("loaded", false)) {
                        updateNavButtons();
                    } else {
                        // reload image and history.
                        final CurveHostView.LoadResult loadResult = getPhotoView().loadState(imageState);
                        // When the saved state is not ready, the page is loaded again, with
                        // needsReload deciding refreshUI.
                        if (!loadResult.isReady()) {
                            showImage(currentIndex, loadResult.needsReload);
                            return true;
                        }

                        // A one-element array lets the background runnable hand its exception to
                        // the dismiss callback, since a local variable used inside an anonymous
                        // class cannot be assigned.
                        final LException[] loadErr = new LException[] {null};
                        lib.widget.BusyDialogController dialog = new lib.widget.BusyDialogController(getContext());
                        // on main thread.
                        dialog.setDismissCallback(new lib.widget.BusyDialogController.DismissCallback() {
                            @Override
                            public void onDismissed(lib.widget.BusyDialogController app) {
                                // Runs after the background reload, so the page arrows, scroll
                                // positions and state are applied only once the reload has
                                // finished or failed.
                                updateNavButtons();
                                // menu scrolling.
                                if (horizontalMenu.getChildCount() > 0) {
                                    horizontalMenu.setScrollX(savedState.getInt("Menu.H.ScrollX"));
                                }
                                if (verticalMenu.getChildCount() > 0) {
                                    verticalMenu.setScrollY(savedState.getInt("Menu.V.ScrollY"));
                                }

                                if (loadErr[0] != null) {
                                    // loading error. load the image again.
                                    showImage(currentIndex, loadResult.needsReload);
                                } else {
                                    getPhotoView().applyState(loadResult);
                                    restoreLayout(restoreParam);
                                    editorBridge.restorePendingState();
                                }
                            }
                        });
                        // on background thread.
                        dialog.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    getPhotoView().reloadState(loadResult);
                                } catch (LException e) {
                                    getPhotoView().recoverFromError();
                                    loadErr[0] = e;
                                }
                            }
                        });
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onEvent(EditEvent event) {
        super.onEvent(event);

        // Type 2 disables interaction. Type 3 updates the title and size, and logs when the bitmap
        // is RGB_565. Types 1 and 4 enable or disable every control according to whether a photo
        // is loaded, and type 1 also hides the compare bar. Type 5 sets the zoom.
        switch (event.type) {
            case 2:
                setInteractive(false);
                break;
            case 3:
                setTitle("", getPhotoView().getImageInfo().getName());
                setInfoText(formatSize(getPhotoView().getBitmapWidth(),getPhotoView().getBitmapHeight(),false));
                if (getPhotoView().getBitmapConfig() == Bitmap.Config.RGB_565) {
                    Analytics.logEvent(getContext(),"editor-bitmap-rgb565");
                }
                updateApplyState();
                break;
            case 1:
            case 4:
                setViewOptions(true, false);
                setInfoText(formatSize(getPhotoView().getBitmapWidth(),getPhotoView().getBitmapHeight(),false));

                if (getPhotoView().isLoaded()) {
                    setActionsEnabled(true);
                    optionsButton.setEnabled(true);
                    applyButton.setEnabled(true);
                    for (EffectMenuModel.EffectItem item : menuItems) {
                        item.getView().setEnabled(true);
                    }
                    categoryButton.setEnabled(true);
                } else {
                    setActionsEnabled(false);
                    optionsButton.setEnabled(false);
                    applyButton.setEnabled(false);
                    for (EffectMenuModel.EffectItem item : menuItems) {
                        item.getView().setEnabled(false);
                    }
                    categoryButton.setEnabled(false);
                }
                updateUndoRedo();

                if (event.type == 1) {
                    compareBar.setVisibility(View.GONE);
                }
                updateApplyState();
                break;
            case 5:
                setZoom(event.argInt);
                break;
        }
    }

    @Override
    public void updateSizes() {
        super.updateSizes();
        Context context= getContext();
        // The size of the menu items follows the fragment size. Items are 76dp wide when the width
        // is at least 480dp and 60dp otherwise. Rows are 48dp tall when the height is at least
        // 600dp and 40dp otherwise.
        int width = getWidthPx();
        int height = getHeightPx();

        int itemWidth,itemHeight;
        if (width >= util.ResourceUtils.dpToPx(context, 480)) {
            itemWidth = util.ResourceUtils.dpToPx(context, 76);
        } else {
            itemWidth = util.ResourceUtils.dpToPx(context, 60);
        }
        if (height >= util.ResourceUtils.dpToPx(context, 600)) {
            itemHeight = util.ResourceUtils.dpToPx(context, 48);
        } else {
            itemHeight = util.ResourceUtils.dpToPx(context, 40);
        }
        // Views are touched only when a size really changes. The horizontal menu's height also
        // reserves menuMargin for the panel's bottom padding.
        if (cachedWidth != itemWidth) {
            cachedWidth = itemWidth;
            // update view sizing.
            for (EffectMenuModel.EffectItem item : menuItems) {
                item.getView().setMinimumWidth(cachedWidth);
            }
            addButton.setMinimumWidth(cachedWidth);
        }
        if (cachedHeight != itemHeight) {
            cachedHeight = itemHeight;
            horizontalMenu.setMinimumHeight(cachedHeight + menuMargin);
        }
    }

    @Override
    public void onLayoutChanged(boolean expanded) {
        super.onLayoutChanged(expanded);
        // move menu panel between the horizontal and the vertical menu.
        ViewUtils.removeFromParent(menuPanel);
        // The panel must leave its old parent first, since an Android view can have only one
        // parent. In the expanded layout it goes into the horizontal menu and the add button is
        // hidden. Otherwise it goes into the vertical menu and the add button shows.
        if (expanded) {
            topMenuBar.setVisibility(View.VISIBLE);
            bottomMenuBar.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            menuPanel.setPadding(0,0,0,menuMargin);
            horizontalMenu.addView(menuPanel);
        } else {
            topMenuBar.setVisibility(View.GONE);
            bottomMenuBar.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            menuPanel.setPadding(0,0,0,0);
            verticalMenu.addView(menuPanel);
        }
        menuPanel.distribute(expanded);
        // The more button is bound again after each layout switch.
        getMenuController().bindMoreButton(moreButton);
    }

    @Override
    public void onMessage(app.storage.WeakHandler handler0, Message message) {
        if (handler0 == handler) {
            // Message 0 is the delayed relayout queued by onLayoutChange. It reads narrowMode at
            // delivery time, so only the latest width counts.
            if (message.what == 0) {
                if (narrowMode == 1) {
                    // move undo/redo counts to the bottom bar.
                    ViewUtils.removeFromParent(undoCountButton);
                    ViewUtils.removeFromParent(redoCountButton);

                    bottomBar.addView(undoCountButton);
                    bottomBar.addView(redoCountButton);
                    // The bottom padding equals the toolbar height, which keeps the counters above
                    // the toolbar.
                    bottomBar.setPadding(0, 0, 0, toolbar.getHeight());

                } else {
                    // move them back to the toolbar.
                    ViewUtils.removeFromParent(undoCountButton);
                    ViewUtils.removeFromParent(redoCountButton);

                    toolbar.addView(undoCountButton);
                    toolbar.addView(redoCountButton);
                }
                updateVisibility();
            }
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right >= left) {
            // Example: an overlay 300dp wide gives mode 1 and one 360dp wide gives mode 0.
            // Messages already queued are removed, so rapid resizes cause a single relayout 200ms
            // after the last change.
            int mode = util.ResourceUtils.pxToDp(getContext(), right - left) < 315 ? 1 : 0;
            if (mode != narrowMode) {
                narrowMode = mode;
                // relayout with a delay.
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 200);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode0, int resultCode, Intent data0) {
        super.onActivityResult(requestCode0, resultCode, data0);
        // Results go first to the document picker if one was created, then to the picker and
        // camera handling, which ignores codes that are not its own.
        if (documentPicker != null) {
            documentPicker.onActivityResult(requestCode0, resultCode, data0);
        }
        handleCameraResult(requestCode0, resultCode, data0);
    }

    @Override
    public void onBackPressed() {
        // A first back press leaves compare mode. Otherwise quitting always goes through the
        // discard dialog, because isLater is false.
        if (setViewMode(1, false)) {
            return;
        }
        confirmAction(100, null, false);
    }
}
