/*
 * Shows AdMob banners. It picks an AdSize from the device class and the screen size in dp: type 1
 * gets a fixed size, and other types get an adaptive size or a stock size. attach adds a
 * fixed-height container holding an AdView to the host layout and can load a request right away.
 * refresh recomputes the size and reports whether it changed, so the host can release and attach
 * again. release hands AdViews that are still loading to AdViewPool before destroying them. A
 * synchronous load exception swaps the container's content for LocalPromo.
 */
package ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;


import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import app.activity2.Premium;

import app.media.DeviceInfo;

import lib.widget.ViewUtils;

import log.Log2;

import services.Analytics;
import services.CrashReporter;
import services.GraphicConfig;

import util.ResourceUtils;

import java.lang.ref.WeakReference;


public class AdmobBanner extends BannerAdBase 
{
	private LinearLayout container;
	private AdView adView;
	
	/**
	 * The last screen size seen, used only to log changes.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Read by attach and getAdHeight; replaced only in updateAdSize.
	 */
	private AdSize adSize = AdSize.BANNER;
	
	public AdmobBanner(Context context, int adType) {
		super(context, adType);
		updateAdSize(context, true);
	}
	
	private boolean updateAdSize(Context context, boolean force) {
		final int device_class = DeviceInfo.getDeviceClass(context);
		final int width = DeviceInfo.getScreenWidthDp(context);
		final int height = DeviceInfo.getScreenHeightDp(context);

		AdSize adSize = null;
		if (getAdType() == 1) {
			adSize = chooseFixedSize(context, device_class, width, height);
		}
		else {
			adSize = chooseAdaptiveSize(context, device_class, width, height);
		}

		if (width != screenWidth || height != screenHeight) {
			Log2.debug(this, "Screen size changed: (" +
				screenWidth + "x" + screenHeight + ") -> (" +
				width + "x" + height + ")");
			screenWidth = width;
			screenHeight = height;
		}

		// The constructor passes force=true so the initial choice is always stored, even when it
		// equals the BANNER default; refresh passes false.
		if (force || !adSize.equals(this.adSize)) {
			this.adSize = adSize;
			Log2.debug(this, "AdSize: " + this.adSize.getWidth() + "x" + this.adSize.getHeight());
			return true;
		}
		return false;
	}

	private static AdRequest buildRequest(Context context) {
		return new AdRequest.Builder().build();
	}

	private AdSize chooseAdaptiveSize(Context context, int device_class, int width, int height) {
		AdSize adSize = null;

		if (!Premium.isEnabled(context)) {
			AdSize s = null;
			// Adaptive sizing applies only to non-premium users, in portrait (width < height),
			// with the config flag on; results that are invalid or taller than 90 dp fall through
			// to the stock sizes.
			if (width < height && GraphicConfig.getBoolean("ads_adaptive_banner")) {
				s = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width);
			}
			
			if (s != null && s != AdSize.INVALID && s.getHeight() <= 90) {
				adSize = s;
			}
		}
		
		if (adSize == null) {
			// For example, device class 4 on an 800x800 dp screen gets FULL_BANNER, class 2 or 3
			// gets LARGE_BANNER, and class 0 or 1 gets BANNER.
			if (device_class >= 4 && width > 760 && height > 720)
				adSize = AdSize.FULL_BANNER;
			else if (device_class >= 2)
				adSize = AdSize.LARGE_BANNER;
			else
				adSize = AdSize.BANNER;
		}
		return adSize;
	}

	private AdSize chooseFixedSize(Context context, int device_class, int width, int height) {
		// For example, a screen height of 700 dp gets MEDIUM_RECTANGLE and 600 dp gets BANNER.
		return height >= 640 ? AdSize.MEDIUM_RECTANGLE : AdSize.BANNER;
	}

	@Override
	public void attach(LinearLayout veiw,boolean loadNow) 
	{
		Context context=getContext();
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		// The container's height is fixed to the ad height in pixels plus 1 dp, so layout reserves
		// the slot before any ad arrives.
		int heightPx = getAdHeight() + ResourceUtils.dpToPx(context, 1);
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			heightPx);

		veiw.addView(container, containerParams);

		// The unit id depends on both the signature check and the cached Play Store check.
		String adUnitId = AdUtils.isEnabledByConfig(context) && AdUtils.isTablet(context) ?
			"ca-app-pub-0000000000000000/0000000001": "ca-app-pub-0000000000000000/0000000002";
		adView = new AdView(context);
		adView.setAdSize(adSize);
		adView.setAdUnitId(adUnitId);
		adView.setAdListener(new BannerAdListener(adView, getListener()));
		LinearLayout.LayoutParams adViewParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		adViewParams.gravity = Gravity.BOTTOM;
		container.addView(adView, adViewParams);

		// With loadNow false, nothing here requests an ad; loadAd has to be called later.
		if (loadNow) loadAd(context);
	}

	@Override
	public void pause() {
		if (adView != null) {
			try {
				adView.pause();
			}
			catch (Throwable e) {
				Log2.exception(e);
			}
		}
		
		super.pause();
	}

	@Override
	public void release() {
		if (adView != null) {
			ViewUtils.removeFromParent(adView);
			// With the flag on, a view still loading is also recorded in AdViewPool, which calls
			// destroy again when the entry is pushed out or expires; the destroy below still runs
			// right away.
			if (GraphicConfig.getBoolean("ads_fix_memory_leak")) {
				boolean isLoading = false;
				try {
					isLoading = adView.isLoading();
				}
				catch (Throwable e) {
					Log2.exception(e);
				}
				if (isLoading) {
					AdViewPool.getInstance().add(adView);
				}
			}
			try {
				adView.destroy();
			}
			catch (Throwable e) {
				Log2.exception(e);
			}
			// Clearing both fields makes later pause, resume and release calls do nothing until
			// attach creates new views.
			adView = null;
		}
		if (container != null) {
			ViewUtils.removeFromParent(container);
			container = null;
		}

		super.release();
	}

	@Override
	public void resume() {
		super.resume();
		if (adView != null) {
			try {
				adView.resume();
			}
			catch (Throwable e) {
				Log2.exception(e);
			}
		}
	}

	@Override
	public boolean refresh() {
		return updateAdSize(getContext(), false);
	}

	public int getAdHeight() {
		int height = adSize.getHeightInPixels(getContext());
		// Any negative pixel height is clamped to 0 so the container height stays valid.
		return Math.max(height, 0);
	}

	public void loadAd(Context context) 
	{
		try
		{
			AdRequest adRequest=buildRequest(context);
			adView.loadAd(adRequest);

		}
		catch (Throwable e)
		{
			Log2.exception(e);
			Analytics.logEvent(context, "ads-admob-exception");

			CrashReporter.recordException(e);

			// Only exceptions thrown synchronously by loadAd reach here; load failures reported
			// later go to BannerAdListener.onAdFailedToLoad.
			LocalPromo.showLocalPromo(container);
		}
	}

	private static class BannerAdListener extends AdListener 
	{
		/**
		 * Weak references, so an outstanding SDK callback does not keep the view or listener
		 * alive.
		 */
		private final WeakReference adViewRef;
		private final WeakReference listenerRef;

		public BannerAdListener(AdView adView, Listener listener) 
		{
			adViewRef = new WeakReference(adView);
			listenerRef = new WeakReference(listener);
		}

		@Override
		public void onAdFailedToLoad(LoadAdError errorCode) {
			super.onAdFailedToLoad(errorCode);
		
			// Listener declares no callback (and getListener() answers null): nothing to notify.
		}
	
		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			// Listener declares no callback (and getListener() answers null): nothing to notify.
			AdView adView = (AdView) adViewRef.get();
			if (adView != null) {
				try {
					// Stores the banner's response id as a crash-report key; any failure reading
					// it is only logged.
					CrashReporter.setCustomKey("ads_banner_response_id", adView.getResponseInfo().getResponseId());
				}
				catch (Throwable e) {
					Log2.exception(e);
				}
			}
		}

	}
}
