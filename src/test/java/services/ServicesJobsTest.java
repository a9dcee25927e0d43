/*
 * Runs the app's screens against the ad, billing and consent services and checks what the user
 * sees and what gets stored. It builds the launcher, opens Settings or the Compare tool from it,
 * and reads shared preferences before and after. View search, dialog lookup, looper draining and
 * activity building are imported from SettingsAboutJobsTest. The tests therefore rely on its find
 * order and on the newest dialog being the one just opened.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static settings.SettingsAboutJobsTest.control;
import static settings.SettingsAboutJobsTest.find;
import static settings.SettingsAboutJobsTest.idle;
import static settings.SettingsAboutJobsTest.latestDialogRoot;
import static settings.SettingsAboutJobsTest.open;
import static settings.SettingsAboutJobsTest.text;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ads.AdBannerView;
import ads.AdUtils;
import app.activity.ActivityHelper;
import app.activity.MainActivity;
import app.activity.SettingsActivity;
import app.activity.ToolActivity;
import app.activity.ToolCompareActivity;
import app.consent.ConsentPrefs;
import app.activity.ActionTile;
import licensing.LicenseStore;
import util.ResourceUtils;

/**
 * The jobs of the outside services, run through the app's own screens against their stand-ins:
 * the ad banner and interstitial leave every screen usable, "remove ads" in Settings starts the
 * purchase and stays unpaid, and the consent dialogs show and store the choice.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {

    /**
     * The launcher is built without an intent and the looper is drained, so work posted at
     * start-up has run before the test looks at the screen.
     */
    private static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * The request must be supported, and handling it starts Settings; Robolectric only records
     * that start, so open builds the activity from the recorded intent.
     */
    private static SettingsActivity openSettings(MainActivity main) {
        assertTrue(main.isSupportedRequest(ActivityHelper.OPTION_SETTINGS));
        return open(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void adBannerAndInterstitialLeaveScreensUsable() {
        Context context = RuntimeEnvironment.getApplication();
        // The last interstitial was long ago, so the next eligible page asks for one.
        context.getSharedPreferences("ad", Context.MODE_PRIVATE).edit().putLong("InterstitialTime", 1).commit();

        // The stored time is set before the launcher starts, so it is in place before any ad code
        // reads it.
        MainActivity main = startMain();
        AdBannerView banner = find(main.getWindow().getDecorView(), AdBannerView.class, new ArrayList<AdBannerView>()).get(0);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Tools, then Compare: a page with a banner and an interstitial on leaving.
        ActionTile tools = null;
        String toolsLabel = ResourceUtils.getString(main, 218);
        // Each TextView with the Tools label is traced up through its parents to the enclosing
        // ActionTile; if several match, the last one in tree order is kept.
        for (TextView t : find(main.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if (toolsLabel.contentEquals(t.getText())) {
                View v = t;
                while (!(v instanceof ActionTile)) {
                    v = (View) v.getParent();
                }
                tools = (ActionTile) v;
            }
        }
        assertNotNull(tools);
        tools.performClick();
        idle();
        ToolActivity toolScreen = open(ToolActivity.class, shadowOf(main).getNextStartedActivity());
        for (ActionTile t : find(toolScreen.getWindow().getDecorView(), ActionTile.class, new ArrayList<ActionTile>())) {
            // The tile tagged 5 is the one that starts ToolCompareActivity, as the next open
            // expects.
            if (Integer.valueOf(5).equals(t.getTag())) {
                t.performClick();
            }
        }
        idle();
        ToolCompareActivity compare = open(ToolCompareActivity.class, shadowOf(toolScreen).getNextStartedActivity());
        assertFalse(find(compare.getWindow().getDecorView(), AdBannerView.class, new ArrayList<AdBannerView>()).isEmpty());

        // The stand-in has no ad to give: no screen comes up over the page and back leaves it.
        assertEquals(null, ShadowDialog.getLatestDialog());
        // No dialog has been shown: the interstitial service has no ad to give.
        assertFalse(compare.isFinishing());
        // Back must finish the page without starting any other screen.
        compare.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(compare.isFinishing());
        assertEquals(null, shadowOf(compare).getNextStartedActivity());
        // The stored interstitial time is still 1, so no interstitial was recorded as shown.
        assertEquals(1, context.getSharedPreferences("ad", Context.MODE_PRIVATE).getLong("InterstitialTime", 0));
    }

    @Test
    public void removeAdsPurchaseStaysUnpaid() {
        MainActivity main = startMain();
        SettingsActivity settings = openSettings(main);
        View root = settings.getWindow().getDecorView();

        // control finds the row by its label; the row starts out showing the offer text.
        TextView noAds = (TextView) control(root, ResourceUtils.getString(settings, 771));
        assertEquals(ResourceUtils.getString(settings, 772), noAds.getText().toString());
        noAds.performClick();
        idle();

        // The billing stand-in answers unpaid: nothing is bought, the offer stays and pro stays locked.
        assertFalse(LicenseStore.isPurchased(settings, "no.advertisement"));
        // The purchase flag for the product id, pro access, the still-enabled offer, its unchanged
        // text and the visible banner all show that nothing was bought.
        assertFalse(AdUtils.hasProAccess(settings));
        assertTrue(noAds.isEnabled());
        assertEquals(ResourceUtils.getString(settings, 772), noAds.getText().toString());
        AdBannerView banner = find(root, AdBannerView.class, new ArrayList<AdBannerView>()).get(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void consentDialogAndSettingsChoiceStored() {
        Context context = RuntimeEnvironment.getApplication();
        // The stored IAB data says GDPR applies, so the home screen asks for consent.
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putInt("IABTCF_gdprApplies", 1).commit();
        // The home screen's consent check runs at most once within its throttle interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The launcher is started only after the clock has moved and the stored GDPR value is in
        // place.
        MainActivity main = startMain();
        // The consent dialog's text must be present in the newest dialog; it is then dismissed so
        // Settings opens with nothing on top.
        text(latestDialogRoot(), ResourceUtils.getString(main, 765));
        ShadowDialog.getLatestDialog().dismiss();

        // Settings: the privacy options row shows, and the consent row changes the stored choice.
        SettingsActivity settings = openSettings(main);
        View root = settings.getWindow().getDecorView();
        // The privacy options row is the parent of its label, and it must be visible when GDPR
        // applies.
        View privacyRow = (View) text(root, ResourceUtils.getString(settings, 764)).getParent();
        assertEquals(View.VISIBLE, privacyRow.getVisibility());

        // No service has been opted out yet, so the stored opt-out string starts empty.
        assertEquals("", ConsentPrefs.getOptOut(settings));
        control(root, ResourceUtils.getString(settings, 766)).performClick();
        idle();
        View dialog = latestDialogRoot();
        // Analytics starts checked; the click turns it off before the choice is confirmed.
        CompoundButton analytics = (CompoundButton) control(dialog, "Analytics");
        assertTrue(analytics.isChecked());
        analytics.performClick();
        text(dialog, ResourceUtils.getString(settings, 53)).performClick();
        idle();
        // Turning a service off asks once more before it is stored.
        text(latestDialogRoot(), ResourceUtils.getString(settings, 53)).performClick();
        idle();
        // Only the service turned off is stored, under the name "analytics".
        assertEquals("analytics", ConsentPrefs.getOptOut(settings));

        // Read back: the dialog opened again shows the stored choice.
        control(root, ResourceUtils.getString(settings, 766)).performClick();
        idle();
        dialog = latestDialogRoot();
        // Reopening the dialog reads the choice back from storage: Analytics stays off and Crash
        // Report stays on.
        assertFalse(((CompoundButton) control(dialog, "Analytics")).isChecked());
        assertTrue(((CompoundButton) control(dialog, "Crash Report")).isChecked());
    }
}
