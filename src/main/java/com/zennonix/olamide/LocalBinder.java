package com.zennonix.olamide;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service. The service is held weakly, so a client that outlives it
 * does not keep it alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
