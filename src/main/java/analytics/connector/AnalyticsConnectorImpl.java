/*
 * Keeps one process-wide connector built around the object returned by i1_2.g(...).z(), and
 * forwards event logging, user-property queries and conditional user-property calls to it after
 * passing inputs through the c_2 helpers. getInstance builds the instance lazily with
 * double-checked locking on the volatile field, so every later call returns that same object
 * whatever arguments it is given. registerListener keeps at most one registration per origin in
 * the concurrent listeners map and accepts only the origins "fiam" and "clx".
 */
package analytics.connector;

import U1.n_2;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.i1_2;
import com.google.firebase.f_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import o3.d_2;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    /**
     * Volatile so that a thread which sees a non-null reference outside the lock also sees a fully
     * constructed object.
     */
    private static volatile AnalyticsConnector instance;
    private final h2.a_2 connector;
    final Map listeners;

    private AnalyticsConnectorImpl(h2.a_2 connector) {
        n_2.k(connector);
        this.connector = connector;
        this.listeners = new ConcurrentHashMap();
    }

    public static AnalyticsConnector getInstance(f_2 app, Context context, d_2 subscriber) {
        n_2.k(app);
        n_2.k(context);
        n_2.k(subscriber);
        n_2.k(context.getApplicationContext());
        // The outer check skips the lock once the instance exists; the inner check stops a second
        // thread that was waiting on the lock from building another one.
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    // The bundle gets the dataCollectionDefaultEnabled entry only when app.u()
                    // returns true; otherwise an empty bundle is passed on.
                    Bundle bundle = new Bundle(1);
                    if (app.u()) {
                        subscriber.a(com.google.firebase.b_2.class, Runnable::run, event -> {
                            throw null;
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.t());
                    }
                    instance = new AnalyticsConnectorImpl(i1_2.g(context, null, null, null, bundle).z());
                }
            }
        }
        return instance;
    }

    /**
     * True only for a non-empty origin whose key maps to a non-null registration; an empty origin
     * always reports false.
     */
    private final boolean hasListener(String origin) {
        return (origin.isEmpty() || !this.listeners.containsKey(origin) || this.listeners.get(origin) == null) ? false : true;
    }

    @Override
    public Map getUserProperties(boolean flag) {
        return this.connector.m(null, null, flag);
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        // A null params is replaced before the checks, so the c_2 calls and the connector never
        // receive null.
        if (params == null) {
            params = new Bundle();
        }
        // The event is dropped silently if any of the three checks returns false, and c_2.d runs
        // on the params only after all three pass.
        if (!com.google.firebase.analytics.connector.internal.c_2.j(origin) || !com.google.firebase.analytics.connector.internal.c_2.e(name, params) || !com.google.firebase.analytics.connector.internal.c_2.h(origin, name, params)) {
            return;
        }
        com.google.firebase.analytics.connector.internal.c_2.d(origin, name, params);
        this.connector.n(origin, name, params);
    }

    @Override
    public int getMaxUserProperties(String origin) {
        return this.connector.l(origin);
    }

    @Override
    public void clearConditionalUserProperty(String userPropertyName, String clearEventName, Bundle clearEventParams) {
        // A null clear event name skips the c_2.e check and is forwarded straight away.
        if (clearEventName == null || com.google.firebase.analytics.connector.internal.c_2.e(clearEventName, clearEventParams)) {
            this.connector.b(userPropertyName, clearEventName, clearEventParams);
        }
    }

    @Override
    public List getConditionalUserProperties(String userPropertyName, String clearEventName) {
        // Each bundle from the connector is converted one at a time, and an empty result gives an
        // empty list.
        List arrayList = new ArrayList();
        for (Bundle bundle : (List<Bundle>) this.connector.g(userPropertyName, clearEventName)) {
            arrayList.add(com.google.firebase.analytics.connector.internal.c_2.a(bundle));
        }
        return arrayList;
    }

    @Override
    public void setConditionalUserProperty(AnalyticsConnector.ConditionalUserProperty conditionalUserProperty) {
        if (com.google.firebase.analytics.connector.internal.c_2.g(conditionalUserProperty)) {
            this.connector.r(com.google.firebase.analytics.connector.internal.c_2.b(conditionalUserProperty));
        }
    }

    @Override
    public AnalyticsConnector.ListenerRegistration registerListener(String origin, AnalyticsConnector.AnalyticsListener analyticsListener) {
        Object registration;
        n_2.k(analyticsListener);
        if (!com.google.firebase.analytics.connector.internal.c_2.j(origin)) {
            return null;
        }
        // A second registration for the same origin returns null and leaves the first one in
        // place.
        if (hasListener(origin)) {
            return null;
        }
        h2.a_2 connector = this.connector;
        // Only "fiam" and "clx" yield a registration object; any other origin that passed the
        // check still returns null and nothing is stored.
        if ("fiam".equals(origin)) {
            registration = new com.google.firebase.analytics.connector.internal.b_2(connector, analyticsListener);
        } else {
            registration = "clx".equals(origin) ? new com.google.firebase.analytics.connector.internal.d_2(connector, analyticsListener) : null;
        }
        if (registration == null) {
            return null;
        }
        this.listeners.put(origin, registration);
        return new AnalyticsConnector.ListenerRegistration() {};
    }
}
