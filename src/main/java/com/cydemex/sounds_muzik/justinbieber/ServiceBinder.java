package com.cydemex.sounds_muzik.justinbieber;

import android.os.Binder;

/**
 * Binder that hands a bound client the service that returned it from onBind.
 */
public class ServiceBinder<T> extends Binder {

    // The bound service
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    // Return the bound service
    public T getService() {
        return service;
    }

}
