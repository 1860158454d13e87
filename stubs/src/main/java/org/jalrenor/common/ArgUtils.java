// Stand-in for the maker's shared library class ArgUtils: only the members this program calls.
package org.jalrenor.common;

import java.util.function.Predicate;

/**
 * Argument checks that fail with IllegalArgumentException.
 */
public final class ArgUtils {

    private ArgUtils() {
    }

    public static String requireNonBlank(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static <T> T requireSatisfies(T value, Predicate<? super T> condition, String message) {
        if (!condition.test(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
