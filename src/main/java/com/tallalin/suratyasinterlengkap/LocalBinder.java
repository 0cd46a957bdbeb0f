/*
 * Lets a client bound in the same process get the service object itself from onBind, typed as T,
 * with no IPC.
 */
package com.tallalin.suratyasinterlengkap;

import android.os.Binder;

/**
 * Hands a bound client, in the same process, the service itself
 *
 * @param <T> the service's type
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
