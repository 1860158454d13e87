// Stand-in for the maker's shared library class MDCAutoRemovable: only the members this program calls.
package org.jalrenor.common.logging.slf4j;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.MDC;

/**
 * Puts entries in the slf4j MDC and removes them again on close.
 */
public class MDCAutoRemovable implements Closeable {
    private final List<String> keys = new ArrayList<>();

    public void put(String key, String value) {
        MDC.put(key, value);
        keys.add(key);
    }

    @Override
    public void close() throws IOException {
        keys.forEach(MDC::remove);
        keys.clear();
    }
}
