package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that PendingIntents that differ only in extras stay apart.
 */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * Returns a request code not handed out before in this process.
     *
     * @return the request code
     */
    public static int next() {
        return NEXT.getAndIncrement();
    }
}
