package com.mivorio.dev295341.app393166;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a service of the app gives its clients, which reach the service through it. The
 * service is held weakly, so a binder kept by a client does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
