package com.ralritec.djsayangjanganmarahmarah;

import android.os.Binder;

/**
 * Hands a bound service of this process to its client.
 *
 * @param <S> the service's class
 */
public class LocalBinder<S> extends Binder {
    /**
     * The same instance is handed to every client that binds.
     */
    private final S service;

    public LocalBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
