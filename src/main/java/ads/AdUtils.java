/*
 * Static helpers for ad decisions: whether ads are enabled, interstitial throttling, inputs for
 * choosing ad unit ids, and opening the billing settings page. shouldShowInterstitial and
 * recordInterstitialShown share the "InterstitialTime" timestamp in the "ad" SharedPreferences
 * file, so one shown interstitial delays the next on every page.
 */
package ads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.activity.SettingsActivity;

import app.activity2.BaseActivity;
import app.activity2.ProcessRegistry;

import app.media.AppSignatureChecker;
import app.media.DeviceInfo;

import services.GraphicConfig;

public abstract class AdUtils 
{
	/**
	 * -1 until first use, then 0 or 1 for the rest of the process; it holds the Play Store check
	 * made in isTablet.
	 */
	private static int cachedRemoveAds = -1;
	
	public static boolean hasProAccess(BaseActivity activity) {
		return activity.handleBackPressed();
	}

	public static boolean shouldShowInterstitial(Context context) {
		SharedPreferences pref = context.getSharedPreferences("ad", 0);
		long t0 = pref.getLong("InterstitialTime", 0);
		// The first check ever only seeds the timestamp and returns false, so the first
		// interstitial waits one full interval.
		if (t0 <= 0) {
			pref.edit()
				.putLong("InterstitialTime", System.currentTimeMillis())
				.apply();
			return false;
		}
	
		long interval = getInterstitialInterval();
		return System.currentTimeMillis() >= t0 + interval;
	}

	public static long getInterstitialInterval()
	{
		long interval = GraphicConfig.getLong("ads_interstitial_interval");
		// Floor of 300 seconds, returned in milliseconds: a config value of 120 gives 300000, and
		// 600 gives 600000.
		if (interval < 300) interval = 300;
		return interval * 1000;
	}
	
	public static boolean isAdsEnabled(Context context) 
	{
		// Ads are off exactly when that package is installed on the device.
		if (DeviceInfo.isPackageInstalled(context, "no.advertisement")) 
		{
			return false;
		}
		return true;
	}
	
	public static boolean isEnabledByConfig(Context context) 
	{
		return AppSignatureChecker.hasExpectedSignature(context);
	}
	
	public static boolean isTablet(Context context) {
		if (cachedRemoveAds < 0) {
			cachedRemoveAds = DeviceInfo.isPlayStoreInstalled(context) ? 1 : 0;
		}
		
		return cachedRemoveAds > 0;
	}
	
	public static void openPurchaseSettings(Context context) {
		// Closes any open SettingsActivity first, so the new one opens on the Billing menu instead
		// of stacking on an old instance.
		ProcessRegistry.getInstance().closeActivity(SettingsActivity.class);
		
		Intent intent = new Intent(context, SettingsActivity.class)
			.putExtra("SettingsActivity.extra.MENU", "Billing");
		context.startActivity(intent);
	}
	
	public static void recordInterstitialShown(Context context) 
	{
		long currentTime=System.currentTimeMillis();
		context
				.getSharedPreferences("ad",Context.MODE_PRIVATE)
				.edit()
				.putLong("InterstitialTime", currentTime)
				.apply();
	}
}
