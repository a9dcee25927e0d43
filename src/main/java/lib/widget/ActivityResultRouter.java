/*
 * Routes activity results from a host activity to listeners that UI code registers against a
 * Context, and removes those listeners in batches. The static helpers find the BaseActivity behind
 * the Context and reach the router it returns from getLifecycleHelper(), so each activity keeps
 * its own listener map. The host feeds results in through dispatchActivityResult and lifecycle
 * state through onResume and onPause. deferDismiss uses that state to run dismissInactive at once
 * while resumed, or at the next onResume if paused. Every removal path calls onRemoved on the
 * listener after taking it out of the map.
 */
package lib.widget;

import android.content.Context;
import android.content.Intent;

import app.activity2.BaseActivity;
import log.Log2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ActivityResultRouter 
{
    /**
     * Set by onResume and cleared by onPause; deferDismiss reads it to decide whether to dismiss
     * now or later.
     */
    private boolean resumed = false;

    /**
     * Set only when deferDismiss runs while paused; the next onResume clears it and runs the
     * dismissal once, however many deferrals came in between.
     */
    private boolean pendingDismiss = false;

    /**
     * Maps each listener to its Boolean focusDependent flag; a listener registered twice keeps one
     * entry with the latest flag, and HashMap gives no fixed order for dispatch or removal.
     */
    private final HashMap listeners = new HashMap();

    /**
     * Registers the given listener.
     *
     * @param listener The event listener.
     */
    private synchronized void register(ActivityResultListener listener, boolean focusDependent) 
    {
        listeners.put(listener, focusDependent);
    }

    /**
     * Removes the given listener if it is registered.
     *
     * @param listener The target listener to remove.
     */
    private synchronized void unregister(ActivityResultListener listener)
    {
        try 
        {
            if (listeners.containsKey(listener)) 
            {
                listeners.remove(listener);
            }
        }
        catch (Exception e) 
        {
            Log2.logException(e);
        }
    }

    /**
     * A null context or listener, or a context with no BaseActivity behind it, registers nothing
     * and raises no error.
     */
    public static void registerListener(final Context obj, ActivityResultListener listener, boolean focusDependent)
    {
        if (obj == null || listener == null)
        {
            return;
        }

        ///////////////////////////////////////////////////////////////////////

        BaseActivity activity4 = BaseActivity.findActivity(obj);

        if (activity4 != null)
        {
            // The private register is reachable here because the lifecycle helper is an instance
            // of this same class.
            activity4.getLifecycleHelper().register(listener, focusDependent);
        }
    }

    public static void unregisterListener(final Context obj, ActivityResultListener listener)
    {
        if (obj == null || listener == null)
        {
            return;
        }

        ///////////////////////////////////////////////////////////////////////

        BaseActivity activity4 = BaseActivity.findActivity(obj);

        if (activity4 != null)
        {
            activity4.getLifecycleHelper().unregister(listener);
        }
    }

    /**
     * Collects first and removes afterwards, because removing from the map while iterating its
     * entrySet would throw ConcurrentModificationException. interrupt true removes every listener;
     * false removes only focus-dependent ones. onRemoved runs after each removal.
     */
    private synchronized void dismissListeners(boolean interrupt)
    {
        ArrayList items = new ArrayList();

        for (final Iterator it = listeners.entrySet().iterator(); it.hasNext(); )
        {
            final Map.Entry entry = (Map.Entry) it.next();

            ActivityResultListener listener4 = (ActivityResultListener) entry.getKey();

            boolean focusDependent = (Boolean) entry.getValue();

            // With interrupt false only entries flagged true are taken, e.g. {A:true, B:false}
            // removes A only; with interrupt true both go.
            if (focusDependent || interrupt)
            {
                items.add(listener4);
            }
        }

        for (Iterator it = items.iterator(); it.hasNext(); )
        {
            ActivityResultListener item = (ActivityResultListener) it.next();

            listeners.remove(item);

            item.onRemoved();
        }
    }

    /**
     * Removes and dismisses every listener whose
     * {@link ActivityResultListener#isDismissable()} returns {@code false}.
     */
    public synchronized void dismissInactive()
    {
        ArrayList items = new ArrayList();

        for (final Iterator it = listeners.entrySet().iterator(); it.hasNext(); )
        {
            final Map.Entry entry = (Map.Entry) it.next();

            ActivityResultListener listener4 = (ActivityResultListener) entry.getKey();

            // Selects listeners whose isDismissable() is false; those returning true stay
            // registered.
            if (!listener4.isDismissable())
            {
                items.add(listener4);
            }
        }

        for (Iterator it = items.iterator(); it.hasNext(); )
        {
            ActivityResultListener item = (ActivityResultListener) it.next();

            listeners.remove(item);

            item.onRemoved();
        }
    }

    /**
     * Offer an activity result to anyone registered with me.
     *
     * @param requestCode The request code that started the activity.
     * @param resultCode The result code returned by the activity.
     * @param data The data returned by the activity.
     */
    public synchronized void dispatchActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        Log2.logDebug(this, "onActivityResult: requestCode=" + requestCode + ",resultCode=" + resultCode);

        // Iterates a snapshot of the keys so a listener can unregister itself inside
        // onActivityResult; the lock is reentrant and the live map is not being iterated.
        ArrayList items = new ArrayList();

        for (final Iterator it = listeners.entrySet().iterator(); it.hasNext(); )
        {
            final Map.Entry entry = (Map.Entry) it.next();

            ActivityResultListener listener4 = (ActivityResultListener) entry.getKey();

            items.add(listener4);
        }

        for (Iterator it = items.iterator(); it.hasNext(); )
        {
            ActivityResultListener item = (ActivityResultListener) it.next();

            // Every registered listener receives every result, so each one must check requestCode
            // itself.
            item.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Removes all listeners regardless of their focusDependent flag.
     */
    public void dismissAll()
    {
        dismissListeners(true);
    }

    /**
     * Removes only listeners registered with focusDependent true.
     */
    public void dismissVisible()
    {
        dismissListeners(false);
    }

    /**
     * Lets a caller request dismissal at any time and have it run only while the activity is
     * resumed.
     */
    public synchronized void deferDismiss()
    {
        if (resumed)
        {
            pendingDismiss = false;

            dismissInactive();
        }
        else
        {
            pendingDismiss = true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////


    public void onResume()
    {
        // Runs a dismissal that deferDismiss queued while paused, and clears the flag first so it
        // runs only once.
        resumed = true;

        if (pendingDismiss)
        {
            pendingDismiss = false;

            dismissInactive();
        }
    }

    public void onPause()
    {
        resumed = false;
    }
}
