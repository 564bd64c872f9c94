package com.mivorio.dev295341.app393166;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call, so that no two are taken for one.
 */
final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() { }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
