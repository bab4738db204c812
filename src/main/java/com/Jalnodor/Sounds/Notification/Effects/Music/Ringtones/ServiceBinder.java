package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder that hands a bound client the local service that made it.
 *
 * @param <T> the service type
 */
public class ServiceBinder<T> extends Binder {

    /**
     * The service, held weakly so a client's binder does not keep a destroyed service alive.
     */
    public final WeakReference<T> serviceReference;

    /**
     * Creates a binder for a service.
     *
     * @param service the service
     */
    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
