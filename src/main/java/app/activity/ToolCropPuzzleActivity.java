/*
 * Hosts a CropPuzzleView above a row of buttons (pick image, grid or file browser, mode, apply)
 * and an ad banner. Images arrive from picker results, the clipboard or restored state, and each
 * source goes through requestPermissionAndLoad and then loadUri. loadUri records the URI so
 * onSaveInstanceState can save it and parseIntent can reload it. The view reports back through
 * onFinished, which enables the apply button and re-evaluates the back-press confirmation.
 * parseIntent runs at most once, from the first onResume after isAppReady is true.
 */
package app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import java.util.ArrayList;
import java.util.List;

import ads.AdBannerView;
import ads.InterstitialManager;
import clipboard.ClipboardHelper;
import compat.BundleUtil;
import app.dialog.AlertDialogs;
import lib.widget.ViewUtils;
import log.Log2;
import app.media.MediaStorePermissions;
import res.DrawableIds;
import app.activity2.RestoreParam;
import util.ResourceUtils;

public class ToolCropPuzzleActivity extends BaseActivity implements CropPuzzleView.CropListener {
  private CropPuzzleView cropView;
  private LinearLayout buttonRow;
  private ImageButton applyButton;
  private AdBannerView bannerView;
  private InterstitialManager interstitialAd;
  /**
   * The last URI handed to loadUri, saved under "uri" so a restored instance can reload it; it
   * stays null until an image is loaded.
   */
  private Uri savedUri = null;
  /**
   * Keeps parseIntent to a single pass per instance, because onResume runs on every return to the
   * activity.
   */
  private boolean parsed = false;

  // Used by the mode button listeners, which live in their own classes.
  static CropPuzzleView getCropView(ToolCropPuzzleActivity activity) {
    return activity.cropView;
  }

  @Override
  protected boolean isRestoreSupported() {
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ViewGroup layout = getContentLayout();
    getAppBar().bindTitle(ResourceUtils.getString(this, 272));
    cropView = new CropPuzzleView(this, this);
    // Limits the view to an eighth of the figure MemoryUtil returns, so a result of 256000000
    // gives a limit of 32000000.
    cropView.setMaxPixels(MemoryUtil.getMaxMemory(this) / 8L);
    // Zero height with weight 1 gives the crop view all the vertical space left after the button
    // row and the banner.
    layout.addView(cropView, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    buttonRow = new LinearLayout(this);
    buttonRow.setOrientation(LinearLayout.HORIZONTAL);
    layout.addView(buttonRow);
    // Zero width with weight 1 gives each button an equal share of the row; this one params object
    // is passed for every button.
    final LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
      0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
    AppCompatImageButton chooseButton = ViewUtils.createImageButton(this);
    chooseButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.f_photo));
    ViewUtils.setTooltip(chooseButton, ResourceUtils.getString(this, 211));
    chooseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Every picker path uses request code 5000 and tag "Tool.CropPuzzle", the same values
        // handleImagePickResult passes when it reads the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ImagePicker.launchSafImageChooserWithConfig(ToolCropPuzzleActivity.this, 5000, false, "Tool.CropPuzzle");
        } else {
          ImagePicker.launchGetContentWithConfig(ToolCropPuzzleActivity.this, 5000, false, "Tool.CropPuzzle");
        }
      }
    });
    buttonRow.addView(chooseButton, rowLp);
    // The second button depends on the API level: a photo grid on Q and later, a file browser
    // before that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      AppCompatImageButton gridButton = ViewUtils.createImageButton(this);
      gridButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.f_photo_grid));
      ViewUtils.setTooltip(gridButton, ResourceUtils.getString(this, 212));
      gridButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ImagePicker.showPhotoGridWithConfig(ToolCropPuzzleActivity.this, 5000, false, "Tool.CropPuzzle");
        }
      });
      buttonRow.addView(gridButton, rowLp);
    } else {
      AppCompatImageButton fileBrowserButton = ViewUtils.createImageButton(this);
      fileBrowserButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.f_file_browser));
      ViewUtils.setTooltip(fileBrowserButton, ResourceUtils.getString(this, 214));
      fileBrowserButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ImagePicker.launchFileBrowserWithConfig(ToolCropPuzzleActivity.this, 5000, false, "Tool.CropPuzzle");
        }
      });
      buttonRow.addView(fileBrowserButton, rowLp);
    }
    AppCompatButton modeButton = ViewUtils.createButton(this);
    modeButton.setSingleLine(true);
    // The listener keeps a reference to the button so its ModeTextUpdater can relabel it; the next
    // line sets the first label from the view.
    modeButton.setOnClickListener(new ModeClickListener(this, modeButton));
    modeButton.setText(cropView.getModeText());
    buttonRow.addView(modeButton, rowLp);
    applyButton = ViewUtils.createImageButton(this);
    applyButton.setImageDrawable(ResourceUtils.getStateDrawable(this, DrawableIds.f_check));
    // Starts disabled; only onFinished turns it on, and updateBackCallback reads its state.
    applyButton.setEnabled(false);
    applyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cropView.showOutputDialog();
      }
    });
    buttonRow.addView(applyButton, rowLp);
    bannerView = new AdBannerView(this);
    layout.addView(bannerView, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    attachBanner(bannerView);
    Intent launchIntent = getIntent();
    // The interstitial is created only when the launch intent has FROM_TOOL_ACTIVITY set to true;
    // otherwise it stays null, which is why every use of it is null-checked.
    if (launchIntent != null && launchIntent.getBooleanExtra("FROM_TOOL_ACTIVITY", false)) {
      interstitialAd = new InterstitialManager(this, 2, ResourceUtils.getString(this, 272), null, true);
    }
    if (interstitialAd != null) {
      interstitialAd.registerCallbacks();
    }
    // backPressedCallback starts disabled and only updateBackCallback turns it on.
    getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    if (interstitialAd != null) {
      interstitialAd.registerBackCallback();
    }
    ClipboardHelper.register(this, cropView, new String[] {"image/*"}, new ClipboardHelper.MediaPickCallback() {
      @Override
      public void onUrisReceived(ArrayList uris) {
        // Only the first received URI is loaded; an empty list does nothing.
        if (uris.size() > 0) {
          requestPermissionAndLoad((Uri) uris.get(0));
        }
      }
    });
  }

  private void loadUri(Uri uri) {
    savedUri = uri;
    cropView.loadImageAsync(uri);
  }

  private void requestPermissionAndLoad(final Uri uri) {
    // Returns without loading when Lifecycle.isBlocked reports the URI as blocked.
    if (Lifecycle.isBlocked(this, uri)) {
      return;
    }
    // The load is deferred to the permission callback, so it starts only after
    // MediaStorePermissions reports back.
    MediaStorePermissions.ensureMediaPermission(this, 0, uri, false, true,
      new MediaStorePermissions.PermissionCallback() {
        @Override
        public void onResult(boolean granted) {
          loadUri(uri);
        }
      });
  }

  /**
   * Returns true only when ImagePicker gives back a URI for this request, and in that case the
   * load has already been started.
   */
  private boolean handleImagePickResult(int requestCode, int resultCode, Intent data) {
    Uri uri = ImagePicker.pickUriResultWithTag(5000, requestCode, resultCode, data, "Tool.CropPuzzle");
    if (uri != null) {
      requestPermissionAndLoad(uri);
      return true;
    }
    return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // When consumeRestoreFlag returns true, the result is not handled here; parseIntent can handle
    // a result carried in the RestoreParam instead.
    if (consumeRestoreFlag()) {
      return;
    }
    handleImagePickResult(requestCode, resultCode, data);
  }

  // Runs once: handles a pending pick result or restores the last image.
  private void parseIntent() {
    if (parsed) {
      return;
    }
    parsed = true;
    RestoreParam rp = getRestoreParam();
    if (rp != null) {
      Log2.log(this, "parseIntent: restoreParam=" + rp);
      // A pending result that yields an image ends the pass, so the saved URI is not loaded over
      // it. Otherwise the result goes to cropView.chooseDirectory, and the saved URI is loaded
      // after that.
      if (rp.hasResult) {
        if (handleImagePickResult(rp.requestCode, rp.resultCode, rp.data)) {
          return;
        }
        cropView.chooseDirectory(rp);
      }
      // Reads the key that onSaveInstanceState writes; it is null if nothing had been loaded.
      Uri uri = (Uri) BundleUtil.getParcelable(rp.savedState, "uri", android.net.Uri.class);
      if (uri != null) {
        requestPermissionAndLoad(uri);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // parsed is set only inside parseIntent, so a resume before the app is ready leaves parsing
    // for a later resume.
    if (isAppReady()) {
      parseIntent();
    }
    // Re-evaluated on every resume because the result depends on AlertDialogs.shouldShowDialog as
    // well as on the apply button.
    updateBackCallback();
    bannerView.resumeBanner();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("uri", savedUri);
  }

  @Override
  protected void onPause() {
    bannerView.pauseBanner();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    cropView.release();
    bannerView.destroyBanner();
    super.onDestroy();
  }

  @Override
  public boolean isSupportedRequest(int command) {
    return ActivityHelper.isSupportedRequest(this, command);
  }

  @Override
  public List getRequiredPermissions() {
    return ActivityHelper.getRequiredPermissions(this);
  }

  @Override
  public void onFinished(boolean canApply) {
    // The view decides whether a result can be applied; the back callback is refreshed afterwards
    // because it depends on the button's new state.
    applyButton.setEnabled(canApply);
    updateBackCallback();
  }

  @Override
  public View getContentView() {
    return buttonRow;
  }

  // Back asks for confirmation only while a crop result can still be applied.
  private void updateBackCallback() {
    // The callback is enabled only if both conditions hold. For example, with apply enabled and
    // shouldShowDialog true, Back shows the confirmation dialog; if either is false, the callback
    // is disabled and Back is left to the dispatcher's other handlers.
    boolean enable = applyButton.isEnabled()
      && AlertDialogs.shouldShowDialog("Tool.CropPuzzle");
    // setEnabled is called only when the value actually changes.
    if (enable != backPressedCallback.isEnabled()) {
      backPressedCallback.setEnabled(enable);
    }
  }

  /**
   * Created disabled; updateBackCallback is the only place that enables it.
   */
  private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(false) {
    @Override
    public void handleOnBackPressed() {
      AlertDialogs.showMenuDialog(ToolCropPuzzleActivity.this,
        ResourceUtils.getString(ToolCropPuzzleActivity.this, 272),
        false, new AlertDialogs.ConfirmCallback() {
          @Override
          public void onDismiss() {}

          @Override
          public void onAccept() {
            // If the interstitial handles the back press by returning true, finish is skipped;
            // otherwise, or when there is no interstitial, the activity finishes. Dismissing the
            // dialog does nothing, so the activity stays open.
            if (interstitialAd != null && interstitialAd.onBackPressed()) {
              return;
            }
            finish();
          }
        }, "Tool.CropPuzzle");
    }
  };
}
