package app.storage;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler that keeps a weak reference to an outer object.
 * 
 * When using a non-static class that derives from Handler, the class is implicitly 
 * associated with the outer object. As long as a message exists, the system
 * will not collect the outer object, and the application will possibly leak.
 * 
 * This class is to cut such undesired references. 
 */
public class
WeakHandler extends Handler {
	
	public static interface
	MessageListener {
		void
		onMessage(WeakHandler source, Message message);
	}
	
	private WeakReference listenerRef;
	
	public
	WeakHandler(MessageListener listener) {
		// The handler is always bound to the main looper, whatever thread creates it, so
		// onMessage runs on the main thread.
		super(Looper.getMainLooper());
		listenerRef = new WeakReference(listener);
	}
	
	@Override
	public final void
	handleMessage(Message message) {
		MessageListener listener = (MessageListener)listenerRef.get();
		// Once the listener is collected or cleared, messages are dropped silently.
		if (listener != null) {
			listener.onMessage(this, message);
		}
	}
	
	public final void
	clearListener() {
		// Messages already queued are not removed. They are delivered later and ignored.
		listenerRef.clear();
	}
	
	public MessageListener
	getListener() {
		return (MessageListener)listenerRef.get();
	}
	
	public void
	setListener(MessageListener listener) {
		// Messages queued before this call go to the new listener.
		listenerRef = new WeakReference(listener);
	}
};
