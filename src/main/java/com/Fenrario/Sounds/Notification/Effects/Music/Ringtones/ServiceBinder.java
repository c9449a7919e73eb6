/*
 * getService returns the service object itself, so a bound client casts the IBinder and calls the
 * service directly, as the test does.
 */
package com.Fenrario.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

/** Returned by a service's onBind, so that a bound client in this process can call the service. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
