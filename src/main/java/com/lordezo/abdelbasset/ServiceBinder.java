/*
 * The binder only holds the reference it was built with, and getService returns that same object.
 */
package com.lordezo.abdelbasset;

import android.os.Binder;

/**
 * Hands the bound service back to a caller in the same process.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
