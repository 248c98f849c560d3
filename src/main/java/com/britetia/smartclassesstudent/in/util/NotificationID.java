package com.britetia.smartclassesstudent.in.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new notification id at each call, so notifications don't replace each other.
 */
public class NotificationID {
    private static final AtomicInteger moCounter = new AtomicInteger(0);

    public static int getID() {
        // The first id is 1. It is atomic, so threads calling at once never get the same id,
        // unless the int wraps past its maximum.
        return moCounter.incrementAndGet();
    }
}
