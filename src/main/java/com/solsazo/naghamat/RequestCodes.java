package com.solsazo.naghamat;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * A request code that no earlier call in this process returned.
     */
    static int next() {
        return last.incrementAndGet();
    }
}
