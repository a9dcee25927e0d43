/*
 * Decides at construction whether this page may show an interstitial. It needs ads enabled, a '1'
 * at pagePosition in ads_interstitial_pages, and the throttling interval elapsed; it can then
 * start loading right away. A successful load enables showAdOnBackCallback, so the next back press
 * shows the ad instead of leaving. A failed show finishes the activity. A shown ad enables
 * backCallback, which finishes on a back press more than a second later. Dismissing the ad adds
 * AdInfoOverlay, which finishes the activity after a delay. The callbacks act only after
 * registerCallbacks or registerBackCallback adds them to the dispatcher, or when onBackPressed
 * drives them by hand.
 */
package ads;

import android.content.ActivityNotFoundException;
import android.content.Context;

import androidx.activity.OnBackPressedCallback;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import interstitial.InterstitialAd;
import interstitial.LoadCallback;

import app.activity2.BaseActivity;

import lib.widget.ViewUtils;

import log.Log2;

import services.Analytics;
import services.CrashReporter;
import services.GraphicConfig;

public class InterstitialManager 
{
	private final BaseActivity activity;
	private final int pagePosition;
	private final String pageName;
	private long startTime;

	/**
	 * One-shot gate: requestAd clears it, so each instance loads at most one ad.
	 */
	private boolean interstitialAllowed;
	private boolean eligible;
	/**
	 * Makes sure only the first load outcome can arm the show-on-back callback.
	 */
	private boolean dismissed = false;
	private boolean initialized = false;
	private AdInfoOverlay overlay = null;


	private InterstitialAd interstitial;
	private long lastShownTime;

	/**
	 * Created disabled; once enabled, a back press disables it and finishes the activity.
	 */
	private final OnBackPressedCallback finishOnBackCallback=new OnBackPressedCallback(false) {
		@Override
		public void handleOnBackPressed() {
			setEnabled(false);
			activity.finish();
		}
	}; 

	private final OnBackPressedCallback backCallback=new OnBackPressedCallback(false) {
		@Override
		public void handleOnBackPressed() {
			long duration = Math.abs(System.currentTimeMillis() - lastShownTime);
			// Back presses within 1000 ms of showing the ad are ignored; for example, one at 400
			// ms does nothing and one at 1500 ms finishes the activity and removes the overlay.
			if (duration <= 1000) {
				Log2.debug(InterstitialManager.this, "skip fast back");
				return;
			}
			setEnabled(false);
			activity.finish();
			if (overlay != null) {
				ViewUtils.removeFromParent(overlay);
				overlay.dismiss();
				overlay = null;
			}
		}
	};
                     
	private final OnBackPressedCallback showAdOnBackCallback=new OnBackPressedCallback(false) {
		@Override
		public void handleOnBackPressed() {
			setEnabled(false);
			// When showing fails, the activity finishes right away so the back press still leaves
			// the page.
			boolean success = showAdNow();
			if (success) {
				lastShownTime = System.currentTimeMillis();
				backCallback.setEnabled(true);
			}
			else {
				activity.finish();
			}
		}
	};
                   
	public static interface Callback 
	{
	}
	
	public InterstitialManager(BaseActivity activity, 
		int pagePosition, String pageName, Callback callback, boolean autoRequest) {
		
		this.activity = activity;
		this.pagePosition = pagePosition;
		this.pageName = pageName;
		
		startTime = System.currentTimeMillis();
		if (!AdUtils.isAdsEnabled(activity)) return;

		String allowedPages = GraphicConfig.getString("ads_interstitial_pages");
		// For example, with "0110", positions 1 and 2 are eligible; position 4 lies past the end
		// of the string and is not.
		if (allowedPages != null && allowedPages.length() > pagePosition &&
			allowedPages.charAt(pagePosition) == '1') {
			eligible = true;
			if (AdUtils.shouldShowInterstitial(activity)) {
				interstitialAllowed = true;
				if (autoRequest) {
					requestAd(activity);
				}
			}
		}
		
	}
	
	private void createOverlayImpl() {
		// Guards against a second overlay if the dismissal callback fires more than once.
		if (!initialized) {
			initialized = true;
			overlay = new AdInfoOverlay(activity, pageName);
		}
	}
	
	
	private void dismiss(boolean enableShowAdBack) {
		if (!dismissed) {
			dismissed = true;
			if (enableShowAdBack) {
				showAdOnBackCallback.setEnabled(true);
			}
		}
	}
	
	private boolean showAdNow() {
		// Each early exit drops the loaded ad, so it cannot be shown on a later back press.
		if (activity.isFinishing()) {
			interstitial = null;
			return false;
		}
		
		if (!AdUtils.isAdsEnabled(activity)) {
			interstitial = null;
			return false;
		}
		
		if (!AdUtils.shouldShowInterstitial(activity)) {
			interstitial = null;
			return false;
		}

		if (interstitial == null) return false;
		try
		{
			interstitial.show(activity);
		}
		catch (ActivityNotFoundException e)
		{
			Log2.exception(e);
			interstitial = null;
			AdUtils.recordInterstitialShown(activity);
			String tag = "ads-admob-int-exception";
			Analytics.logEvent(activity, tag);
			CrashReporter.recordException(e);
			return false;
		}
		interstitial = null;
		// The timestamp is shared through SharedPreferences, so this restarts the interval for
		// every page.
		AdUtils.recordInterstitialShown(activity);
		return true;
	}
	
	private static AdRequest buildRequest(Context context) {
		return new AdRequest.Builder().build();
	}
	
	private void loadAdInternal()
	{
		interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdDismissedFullScreenContent() {
				createOverlayImpl();
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
			}

			@Override
			public void onAdImpression() {
			}

			@Override
			public void onAdShowedFullScreenContent() {
				// Cleared once shown, so showAdNow cannot show the same ad twice.
				interstitial = null;
			}
		});
	}
	
	public void registerBackCallback() {
		activity.getOnBackPressedDispatcher().addCallback(activity,backCallback);
	}
	
	public void registerCallbacks() {
		// The dispatcher tries the most recently added enabled callback first, so
		// showAdOnBackCallback takes precedence over finishOnBackCallback.
		activity.getOnBackPressedDispatcher().addCallback(activity,finishOnBackCallback);
		activity.getOnBackPressedDispatcher().addCallback(activity,showAdOnBackCallback);
	}
	
	/**
	 * Manual path that follows the same precedence; backCallback is not checked here.
	 */
	public boolean onBackPressed() {
		if (showAdOnBackCallback.isEnabled()) {
			showAdOnBackCallback.handleOnBackPressed();
			return true;
		}
		if (finishOnBackCallback.isEnabled()) {
			finishOnBackCallback.handleOnBackPressed();
			return true;
		}
		return false;
	}
	
	public void requestAd(final Context context) {
		if (!interstitialAllowed) return;
		interstitialAllowed = false;
		String id = AdUtils.isEnabledByConfig(context) && AdUtils.isTablet(context)
			? "ca-app-pub-0000000000000000/0000000003": "ca-app-pub-0000000000000000/0000000004";

		try
		{
			InterstitialAd.load(context, id, buildRequest(context), new LoadCallback()
			{
				@Override
				public void onAdLoaded(final InterstitialAd ad) 
				{
					interstitial = ad;
					loadAdInternal();
					// Only a successful load arms show-on-back; the failure paths call
					// dismiss(false), so back presses pass through to the other handlers.
					dismiss(true);
					try {
						CrashReporter.setCustomKey("ads_interstitial_response_id", interstitial.getResponseInfo().getResponseId());
					}
					catch (Throwable e) {
						Log2.exception(e);
					}
				}

				@Override
				public void onAdFailedToLoad(final LoadAdError loadAdErrorCode) 
				{
					interstitial = null;
					dismiss(false);
				}
			});
		}
		catch (Throwable e)
		{
			interstitial = null;
			dismiss(false);
			Log2.exception(e);
			Analytics.logEvent(context, "ads-admob-int-exception");
			CrashReporter.recordException(e);
		}
	}
	
}
