// Stand-in for the maker's shared library class ClockUtils: only the members this program calls.
package org.jalrenor.common;

/**
 * The current time.
 */
public final class ClockUtils {

    private ClockUtils() {
    }

    public static long epochMillis() {
        return System.currentTimeMillis();
    }
}
