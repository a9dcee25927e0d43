/*
 * Checks SaveSettingsHelper's gallery location rules under Robolectric. resolveStorageLocation
 * takes a stored (mode, path) pair and returns the mode and path to use. getSaveLocationLabel
 * reads the location stored through AppSettings and returns the text to show. saveState followed
 * by handleRestore on another helper reports whether a dialog has to be reopened.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Bundle;

import androidx.core.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.activity.SaveSettingsHelper;
import app.activity2.RestoreParam;
import app.dialog.AppSettings;
import media.DefaultFolder;

/**
 * The gallery location rules of the settings screen's save dialogs (Android 10 and later): the
 * stored modes it maps, the label it shows, and reopening its dialog only when one was open.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveSettingsRulesTest {

    @Test
    public void storageLocationModes() {
        // Modes 0 and 2 both come back as mode 1 with the path emptied, so "/x" is never kept.
        Pair camera = SaveSettingsHelper.resolveStorageLocation(Pair.create(0, "/x"));
        assertEquals(1, camera.first);
        assertEquals("", camera.second);
        Pair legacy = SaveSettingsHelper.resolveStorageLocation(Pair.create(2, "/x"));
        assertEquals(1, legacy.first);
        assertEquals("", legacy.second);
        // Mode 1 keeps its content URI unchanged, and mode 3 stays 3 (its path is not checked).
        Pair folder = SaveSettingsHelper.resolveStorageLocation(Pair.create(1, "content://a/b"));
        assertEquals(1, folder.first);
        assertEquals("content://a/b", folder.second);
        Pair standard = SaveSettingsHelper.resolveStorageLocation(Pair.create(3, ""));
        assertEquals(3, standard.first);
    }

    @Test
    public void defaultFolderLabel() {
        Context context = RuntimeEnvironment.getApplication();
        // The stored location is global, so each label check writes it first and then reads it
        // through a new helper.
        AppSettings.setGalleryLocation(3, "");
        assertEquals(DefaultFolder.displayName, new SaveSettingsHelper().getSaveLocationLabel(context));
        // A plain path is not usable from Android 10 on, so the default folder is shown too.
        AppSettings.setGalleryLocation(1, "/sdcard/Pictures");
        assertEquals(DefaultFolder.displayName, new SaveSettingsHelper().getSaveLocationLabel(context));
    }

    @Test
    public void noDialogToRestore() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle state = new Bundle();
        // A fresh helper saves its state while no dialog is open, and restoring that bundle into
        // another helper returns false, so nothing is reopened.
        new SaveSettingsHelper().saveState(state);
        assertFalse(new SaveSettingsHelper().handleRestore(context, new RestoreParam(state), null));
    }
}
