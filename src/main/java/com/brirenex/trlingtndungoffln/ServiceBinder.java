/*
 * A Binder holding one service reference, so a client in the same process can call the service
 * directly through getService.
 */
package com.brirenex.trlingtndungoffln;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a local service to the components that bind it.
 */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public final T getService() {
        return service;
    }
}
