package com.solsazo.naghamat;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance of this process.
 */
public class ServiceBinder extends Binder {
    public final WeakReference<Object> serviceRef;

    ServiceBinder(Object service) {
        serviceRef = new WeakReference<>(service);
    }
}
