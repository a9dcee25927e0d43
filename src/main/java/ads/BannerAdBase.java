/*
 * Base for banner implementations: it keeps the context and ad type, gives no-op lifecycle hooks
 * for subclasses to override, and destroy runs release and then drops the context. attach and
 * refresh are left to subclasses.
 */
package ads;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class BannerAdBase 
{
	private Context context;
	private int adType;
	
	public static interface Listener 
	{
	}
	
	public BannerAdBase(Context context, int adType) {
		this.context = context;
		this.adType = adType;
	}

	public final int getAdType() {
		return adType;
	}

	protected final Context getContext() {
		return context;
	}
	
	public Listener getListener() {
		return null;
	}
	
	public void destroy() {
		release();
		this.context = null;
	}

	public void pause() {}
	public void release() {}
	public void resume() {}
	
	/**
	 * Returns true only when the type really changes and the subclass's refresh reports a new
	 * size; the caller must then release and attach again.
	 */
	public final boolean setAdType(int adType) {
		if (adType != this.adType) {
			this.adType = adType;
			return refresh();
		}
		
		return false;
	}
	
	public abstract void attach(LinearLayout parentView, boolean loadNow);
	public abstract boolean refresh();
}
