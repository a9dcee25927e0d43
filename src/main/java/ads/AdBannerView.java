/*
 * Hosts a banner ad in a horizontal LinearLayout, or hides itself as GONE when
 * AdUtils.isAdsEnabled reports ads off at construction. The work goes to a BannerAdBase
 * implementation (AdmobBanner), which adds its own child views into this layout. Configuration
 * changes and ad-type changes that alter the chosen ad size clear those children and attach fresh
 * ones. Billing-state callbacks and resumeBanner both rerun the enablement check, which can
 * destroy the banner. They also report the on/off state to analytics as a user property,
 * deduplicated across all instances through a static field.
 */
package ads;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.activity2.BaseActivity;

import log.Log2;

import services.Analytics;
import services.GraphicConfig;

import util.ResourceUtils;

public class AdBannerView extends LinearLayout implements BaseActivity.BillingStateListener 
{
	/**
	 * Null when ads were off at construction or after destroyBanner; reloadBanner is reached only
	 * from paths that have already checked it for null.
	 */
	private BannerAdBase bannerImpl;
	private boolean loadOnAttach;
	private boolean adEnabled = true;

	/**
	 * Shared by every instance: the last value sent to analytics, starting at -1 so the first
	 * updateVisibility call always reports.
	 */
	private static int visibleState = -1;
	
	public AdBannerView(Context context) {
		this(context, 0, true);
	}
	
	public AdBannerView(Context context, int adType) {
		super(context);
		
		this.setOrientation(HORIZONTAL);
		if (GraphicConfig.getBoolean("fix_focus_crash")) {
			this.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}

		// The early return leaves bannerImpl null and adEnabled false, so pauseBanner and
		// destroyBanner do nothing and refreshVisibility keeps the view GONE.
		if (!AdUtils.isAdsEnabled(context)) {
			setVisibility(View.GONE);
			adEnabled = false;
			return;
		}
		
		bannerImpl = new AdmobBanner(context, adType);
		this.loadOnAttach = true;
		// Must follow the bannerImpl assignment, because applyPadding returns early on null and
		// reads the ad type from the implementation.
		applyPadding();
		bannerImpl.attach(this, loadOnAttach);
	}

	public AdBannerView(Context context, int adType, boolean loadOnAttach) {
		super(context);
		this.setOrientation(HORIZONTAL);
		if (GraphicConfig.getBoolean("fix_focus_crash")) {
			this.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}
		if (!AdUtils.isAdsEnabled(context)) {
			setVisibility(View.GONE);
			adEnabled = false;
			return;
		}
		
		bannerImpl = new AdmobBanner(context, adType);
		this.loadOnAttach = loadOnAttach;
		applyPadding();
		bannerImpl.attach(this, loadOnAttach);
	}

	public AdBannerView(Context context, boolean loadOnAttach) {
		this(context, 0, loadOnAttach);
	}
	
	private void updateVisibility(boolean resume) 
	{
		int visible=0;
		if (!AdUtils.isAdsEnabled(getContext())) 
		{
			// Once disabled, the banner is destroyed and bannerImpl is null, so a later call with
			// ads enabled only reports 1 and resumes nothing.
			removeAllViews();
			setVisibility(GONE);
			visible = 0;
			adEnabled = false;
			destroyBanner();
		}
		else {
			if (resume) {
				if (bannerImpl != null) {
					bannerImpl.resume();
				}
			}
			visible = 1;
		}

		if (visible != visibleState)
		{
			visibleState = visible;
			Analytics.setUserProperty(getContext(), "ads", visibleState > 0 ? "1" : "0");
		}

	}

	/**
	 * Order matters: drop the old container, pause and release the old AdView, then attach a new
	 * one sized by the AdSize that refresh or setAdType just stored.
	 */
	private void reloadBanner() {
		removeAllViews();
		bannerImpl.pause();
		bannerImpl.release();
		bannerImpl.attach(this, loadOnAttach);
		Log2.debug(this, "AdSize changed");
	}

	public void destroyBanner() {
		if (bannerImpl != null) {
			bannerImpl.destroy();
			bannerImpl = null;
		}
	}
	
	public void pauseBanner() {
		if (bannerImpl != null) bannerImpl.pause();
	}
	
	public void resumeBanner() {
		updateVisibility(true);
	}
	
	public void refreshVisibility() {
		// Uses the cached adEnabled flag and does not recheck AdUtils.
		this.setVisibility(adEnabled ? VISIBLE : GONE);
	}
	
	@Override
	public void onBillingStateChanged() {
		updateVisibility(false);
	}
	
	@Override
	protected void onConfigurationChanged(Configuration config) 
	{
		super.onConfigurationChanged(config);
		// refresh returns true only when the recomputed AdSize differs from the stored one, so
		// rotations that keep the same size do not reload.
		if (bannerImpl != null && bannerImpl.refresh()) {
			reloadBanner();
		}
	}
	
	public void setAdType(int adType) {
		if (bannerImpl != null && bannerImpl.setAdType(adType)) {
			reloadBanner();
		}
		// Runs even when no reload happened, since the bottom padding depends on the ad type.
		applyPadding();
	}
	
	private void applyPadding() {
		if (bannerImpl == null) return;
		
		// Clamped to 0..5 dp; for example, a config value of 8 gives 5 and a top padding of 20 dp,
		// and ad type 1 also adds 15 dp at the bottom.
		int paddingExtra = (int) GraphicConfig.getLong("ads_banner_padding_extra");
		if (paddingExtra < 0) {
			paddingExtra = 0;
		}
		else if (paddingExtra > 5) {
			paddingExtra = 5;
		}
		Context context = getContext();
		int paddingTop = ResourceUtils.dpToPx(context, 15 + paddingExtra);
		int paddingBottom = bannerImpl.getAdType() == 1 ? ResourceUtils.dpToPx(context, 15) : 0;
		setPadding(0, paddingTop, 0, paddingBottom);
	}
}
