package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.consent.ConsentPrefs;
import interstitial.InterstitialAd;
import interstitial.LoadCallback;
import licensing.LicenseStore;

/**
 * The stand-ins of the outside services: remote config answers its defaults, ads load nothing
 * and report "no fill", billing answers unpaid, and consent choices are kept in preferences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServicesStandInsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void remoteConfigAnswersDefaults() {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("ads_interstitial_interval", 21600L);
        defaults.put("undo_lossless_threshold", 1920 * 1000);
        defaults.put("ads_adaptive_banner", true);
        defaults.put("ads_local_data", "text|internal://settings/purchase");
        defaults.put("ads_interstitial_volume", -1.0);
        GraphicConfig.setDefaults(context, defaults);

        assertEquals(21600L, GraphicConfig.getLong("ads_interstitial_interval"));
        assertEquals(1920000, GraphicConfig.getInt("undo_lossless_threshold"));
        assertTrue(GraphicConfig.getBoolean("ads_adaptive_banner"));
        assertEquals("text|internal://settings/purchase", GraphicConfig.getString("ads_local_data"));
        assertEquals(-1.0, GraphicConfig.getDouble("ads_interstitial_volume"), 0.0);
        assertEquals("", GraphicConfig.getString("missing"));
        assertFalse(GraphicConfig.getBoolean("missing"));
        assertEquals(0L, GraphicConfig.getLong("missing"));
        assertEquals(0L, GraphicConfig.getLastFetchTime());
    }

    @Test
    public void bannerLoadReportsNoFill() {
        final LoadAdError[] error = new LoadAdError[1];
        AdView view = new AdView(context);
        view.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError e) {
                error[0] = e;
            }
        });
        view.loadAd(new AdRequest.Builder().build());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(error[0]);
        assertEquals(LoadAdError.NO_FILL, error[0].getCode());
        assertFalse(view.isLoading());
        assertNull(view.getResponseInfo());
    }

    @Test
    public void interstitialLoadReportsNoFill() {
        final LoadAdError[] error = new LoadAdError[1];
        final boolean[] loaded = new boolean[1];
        InterstitialAd.load(context, "unit", new AdRequest.Builder().build(), new LoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                loaded[0] = true;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError e) {
                error[0] = e;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loaded[0]);
        assertEquals(LoadAdError.NO_FILL, error[0].getCode());
    }

    @Test
    public void billingIsUnavailableAndNothingIsOwned() {
        final BillingResult[] setup = new BillingResult[1];
        BillingClient client = BillingClient.newBuilder(context)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().b().build())
                .setListener((result, purchases) -> { })
                .build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                setup[0] = result;
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, setup[0].getResponseCode());
        assertFalse(LicenseStore.isPurchased(context, "no.advertisement"));
    }

    @Test
    public void licenceStoreKeepsWhatATestStores() {
        LicenseStore.putLicense(context, "no.advertisement", "#2|token|order|1");
        assertTrue(LicenseStore.isPurchased(context, "no.advertisement"));
        assertTrue(LicenseStore.updateLicenses(context, new HashMap<String, String>()));
        assertFalse(LicenseStore.isPurchased(context, "no.advertisement"));
        assertFalse(LicenseStore.updateLicenses(context, new HashMap<String, String>()));
    }

    @Test
    public void consentOptOutIsStored() {
        assertEquals("", ConsentPrefs.getOptOut(context));
        ConsentPrefs.setOptOut(context, "analytics,crash-report");
        assertEquals("analytics,crash-report", ConsentPrefs.getOptOut(context));
        assertEquals("analytics,crash-report", ConsentPrefs.getInstance(context).optOut);
    }

    @Test
    public void umpConsentFollowsStoredTcfData() {
        assertEquals(1, K2.f_2.a(context).a());
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putInt("IABTCF_gdprApplies", 1).commit();
        assertEquals(2, K2.f_2.a(context).a());
        assertTrue(K2.f_2.a(context).b());
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("IABTCF_TCString", "CAAAAAA").commit();
        assertEquals(3, K2.f_2.a(context).a());
    }
}
