package com.solsazo.naghamat;

/**
 * The ServiceBinder as the services create it.
 */
public class LocalBinder<S> extends ServiceBinder {
    public LocalBinder(S service) {
        super(service);
    }
}
