/*
 * Runs app-level startup after the base class's own initialize: consent dialog setup, registration
 * of config defaults, optional Mobile Ads SDK startup with an app volume, the ad view pool and
 * graphic settings. The defaults map goes to GraphicConfig before any value is read, so the two
 * ads reads below have a fallback. Ads failures are caught, logged and reported as analytics
 * events, so startup continues past them.
 */
package app.activity;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;

import ads.AdViewPool;
import app.activity2.ActivityBridge;
import app.consent.ConsentDialogs;
import services.Analytics;
import services.GraphicConfig;
import log.Log2;
import shape.GraphicSettings;

public class AppConfigInitializer extends ActivityBridge {

    @Override
    public void initialize(Context context) {
        super.initialize(context);

        ConsentDialogs.init(context);

        // Each value keeps the boxed type it is put with. 1920 * 1000 is an Integer (1,920,000),
        // 8L * 1024 * 1024 is a Long (8,388,608) and -1.0 is a Double. The api_level entries stay
        // Integer.
        HashMap<String, Object> defaultMap = new HashMap<>();
        defaultMap.put("ads_interstitial_interval", 21600L);
        defaultMap.put("ads_interstitial_pages", "00111111");
        defaultMap.put("ads_call_initialize", false);
        defaultMap.put("ads_interstitial_volume", -1.0);
        defaultMap.put("ads_local_data", "Upgrade to No-Advertisement version|internal://settings/purchase");
        defaultMap.put("undo_lossless_threshold", 1920 * 1000);
        defaultMap.put("ads_adaptive_banner", true);
        defaultMap.put("ads_banner_padding_extra", 0);
        defaultMap.put("ads_fix_memory_leak", true);
        defaultMap.put("google_play_pass_url", "https://play.google/play-pass/");
        defaultMap.put("google_play_show_in_notice", true);
        defaultMap.put("fix_focus_crash", true);
        defaultMap.put("media_play_use_thread", true);
        defaultMap.put("graphic_max_pixels_512", 8L * 1024 * 1024);
        defaultMap.put("graphic_max_pixels_384", 7L * 1024 * 1024);
        defaultMap.put("graphic_max_pixels_256", 6L * 1024 * 1024);
        defaultMap.put("graphic_max_pixels_192", 4L * 1024 * 1024);
        defaultMap.put("graphic_max_pixels_128", 2L * 1024 * 1024);
        defaultMap.put("graphic_max_pixels_000", 1024L * 1024);
        // Evaluates to 1,800,000 as a long.
        defaultMap.put("ump_check_interval", 30 * 60 * 1000L);
        defaultMap.put("ump_allow_limited_ads", true);
        defaultMap.put("ump_analytics_enabled", true);
        defaultMap.put("ump_privacy_options_error", "gdpr=dialog&etc=toast");
        defaultMap.put("maps_show_script_error", true);
        defaultMap.put("api_level_off_builtin_gallery", 99999);
        defaultMap.put("api_level_off_builtin_picker_home", 99999);
        defaultMap.put("api_level_off_builtin_picker_object", 99999);
        defaultMap.put("api_level_off_builtin_picker_overflow", 99999);
        defaultMap.put("api_level_on_pdf_renderer_prev", 31);
        defaultMap.put("emoji_cache_expire", 86400);
        defaultMap.put("api_level_off_ext_files_mkdirs", 99999);

        GraphicConfig.setDefaults(context, defaultMap);


        // With the default false, this whole block is skipped, volume setting included.
        if (GraphicConfig.getBoolean("ads_call_initialize")) {
            Log2.log(this, "call MobileAds.initialize");

            // Any Throwable from the SDK is caught, so a failed initialize is logged and counted
            // under its own event name without stopping startup. The volume step still runs
            // afterwards.
            try {
                MobileAds.initialize(context, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
            } catch (Throwable e) {
                Log2.logThrowable(e);
                Analytics.logEvent(context, "ads-admob-initialize");
            }

            float v1 = (float) GraphicConfig.getDouble("ads_interstitial_volume");
            // The default -1.0 lies outside 0..1, so the app volume is left alone unless a
            // configured value in range replaces it; for example, 0.5 is applied.
            if (0 <= v1 && v1 <= 1 ) {
                try {
                    MobileAds.setAppVolume(v1);
                } catch (Throwable e) {
                    Log2.logThrowable(e);
                    Analytics.logEvent(context, "ads-admob-set-volume");
                }
            }
        }

        // The returned pool is not kept here.
        AdViewPool.getInstance();

        GraphicSettings.init(context);
    }
}
