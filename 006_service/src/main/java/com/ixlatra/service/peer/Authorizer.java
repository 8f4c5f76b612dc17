package com.ixlatra.service.peer;

import java.util.concurrent.CountDownLatch;

/**
 * Lets code wait for this computer's authorization with the authority: the latch opens when the
 * service is authorized, and a deauthorization sets up a new, closed one.
 */
public final class Authorizer {

    private static CountDownLatch latch = new CountDownLatch(1);

    private Authorizer() {
    }

    /**
     * @param reset true for a new closed latch (the next authorization opens it)
     * @return the latch that opens on the next (or a past) authorization
     */
    public static synchronized CountDownLatch getLatch(boolean reset) {
        if (reset) {
            latch = new CountDownLatch(1);
        }
        return latch;
    }

    /**
     * The service is authorized: opens the latch.
     */
    public static synchronized void authorized() {
        latch.countDown();
    }
}
