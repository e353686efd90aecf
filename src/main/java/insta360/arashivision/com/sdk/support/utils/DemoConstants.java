/*
 * One shared atomic counter hands out 1, 2, 3 and so on, distinct across threads until it wraps
 * past Integer.MAX_VALUE.
 */
package insta360.arashivision.com.sdk.support.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class DemoConstants {
    private static final AtomicInteger sLastEventId = new AtomicInteger();

    /**
     * A fresh id on each call, so that callbacks of one export or thumbnail task can be told apart.
     */
    public static int getEventId() {
        return sLastEventId.incrementAndGet();
    }
}
