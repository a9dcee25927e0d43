package app.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import app.activity2.BaseActivity;
import lib.widget.ErrorReporter;
import log.Log2;

/**
 * Takes a photo with the camera app. The photo goes to a new entry of the media store, whose uri
 * is kept (and saved with the instance state) so that the result can be opened with
 * createOutputUri even after the activity was recreated.
 */
public class CameraHelper {

    private static final String STATE_KEY = "CameraHelper.OutputUri";

    /** error_no_camera */
    private static final int NO_CAMERA_MESSAGE = 19;

    private Uri outputUri;

    public boolean isAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public boolean isCameraAvailable(Context context) {
        return isAvailable(context);
    }

    /**
     * Starts the camera app for requestCode. With reuseOutput the entry of the previous photo is
     * taken again, if there is one; otherwise every photo gets a new entry.
     */
    public void launchCamera(BaseActivity activity, int requestCode, boolean reuseOutput) {
        if (!reuseOutput || outputUri == null) {
            outputUri = createMediaEntry(activity);
        }
        if (outputUri == null) {
            ErrorReporter.showError(activity, NO_CAMERA_MESSAGE);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityWithFallback(intent, requestCode, NO_CAMERA_MESSAGE);
    }

    public void startCamera(BaseActivity activity, int requestCode, boolean reuseOutput) {
        launchCamera(activity, requestCode, reuseOutput);
    }

    /**
     * The uri the last photo was written to, or null.
     */
    public Uri createOutputUri(Context context) {
        return outputUri;
    }

    public void saveState(Bundle outState) {
        outState.putParcelable(STATE_KEY, outputUri);
    }

    public void restoreState(Bundle savedState) {
        Uri uri = savedState.getParcelable(STATE_KEY);
        if (uri != null) {
            outputUri = uri;
        }
    }

    private static Uri createMediaEntry(Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Camera");
        }
        try {
            return context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Log2.error(e);
            return null;
        }
    }
}
