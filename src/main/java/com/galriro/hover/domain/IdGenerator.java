/*
 * Hands out process-wide ids 1, 2, 3 and so on; the atomic increment gives concurrent callers
 * distinct values.
 */
package com.galriro.hover.domain;

import java.util.concurrent.atomic.AtomicLong;

class IdGenerator {
    private static final AtomicLong counter = new AtomicLong(0L);

    static long next() {
        return counter.incrementAndGet();
    }
}
