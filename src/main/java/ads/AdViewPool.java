/*
 * Lazily created, unsynchronized singleton holding weak references to AdViews in a ring buffer.
 * The slot at tail is always empty; live entries run from tail+1 to head, so at most 8 of the 9
 * slots are in use. add pushes the oldest entry out and destroys it when the ring is full, and
 * releaseExpired destroys entries from the old end.
 */
package ads;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import log.Log2;

import com.google.android.gms.ads.AdView;

/**
 * Ring buffer of AdViews that were still loading when released; they are destroyed
 * when pushed out or once older than 10 seconds.
 */
public class AdViewPool 
{
	private static AdViewPool instance = null;
	
	/**
	 * Weak references keep the pool from holding views alive; views already collected are skipped
	 * in releaseSlot.
	 */
	private final WeakReference[] views = new WeakReference[9];
	private final long[] timestamps = new long[9];
	private int head;
	private int tail;
	
	private AdViewPool() {
	}
	
	public static AdViewPool getInstance() {
		if (instance == null) {
			instance = new AdViewPool();
		}
		
		return instance;
	}
	
	private void releaseSlot(int index) {
		Reference reference = views[index];
		views[index] = null;
		timestamps[index] = 0;
		if (reference == null) return;
		
		Object view = reference.get();
		if (view instanceof AdView) {
			try {
				((AdView) view).destroy();
			}
			catch (Throwable e) {
				Log2.exception(e);
			}
		}
	}
	
	public void add(AdView view) 
	{
		Log2.debug(AdViewPool.class, "AdView is still loading");
		head = (head + 1) % views.length;
		// Full-ring example: starting from 0/0, eight adds fill slots 1..8; the ninth wraps head
		// to 0, equal to tail, so tail moves to 1, slot 1 is destroyed, and slot 0 takes the new
		// view.
		if (head == tail) {
			tail = (tail + 1) % views.length;
			releaseSlot(tail);
		}
		views[head] = new WeakReference(view);
		timestamps[head] = System.currentTimeMillis();
	}
	
	public void releaseExpired() 
	{
		try {
			long currentTime = System.currentTimeMillis();
			for (;;) {
				if (head == tail) break;
				int index = (tail + 1) % views.length;
				// Entries sit in insertion order, so the scan stops at the first one younger than
				// 10 seconds; abs also treats timestamps in the future as recent.
				if (Math.abs(timestamps[index] - currentTime) < 1000 * 10) break;
				tail = index;
				releaseSlot(index);
			}
		}
		catch (Throwable e) {
			Log2.exception(e);
		}
	}
}
