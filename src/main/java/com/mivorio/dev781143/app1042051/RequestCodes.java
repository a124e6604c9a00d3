package com.mivorio.dev781143.app1042051;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, each one different.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        // The first code is 1. Codes are distinct within one process until the counter wraps past
        // Integer.MAX_VALUE.
        return last.incrementAndGet();
    }
}
