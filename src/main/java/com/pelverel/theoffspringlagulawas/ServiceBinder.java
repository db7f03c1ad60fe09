/*
 * Wraps a service in a Binder that holds it only weakly, so a client must null-check
 * serviceRef.get() once the service has been collected.
 */
package com.pelverel.theoffspringlagulawas;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned from onBind of AudioService and AudioCacheService; a bound screen reads the service
 * from serviceRef. The weak reference keeps a leaked binder from holding the service.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder( T service )
    {
        serviceRef = new WeakReference<T>( service );
    }
}
