/*
 * Holds a shared, thread-safe counter starting at 1 inside a class that cannot be instantiated.
 */
package com.talvetix.util;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {

    private static final AtomicInteger _nextGeneratedId = new AtomicInteger(1);
    private ViewUtils() {}
}
