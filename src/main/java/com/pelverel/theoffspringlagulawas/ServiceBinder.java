package com.pelverel.theoffspringlagulawas;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services; clients take the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
