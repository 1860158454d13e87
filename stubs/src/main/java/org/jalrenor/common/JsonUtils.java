// Stand-in for the maker's shared library class JsonUtils: only the members this program calls.
package org.jalrenor.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * JSON through one shared Jackson mapper; failures are unchecked.
 */
public final class JsonUtils {
    private static final JsonUtils INSTANCE = new JsonUtils();

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    public String writeValueAsString(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write value as JSON", e);
        }
    }

    /**
     * A string is returned as it is, anything else as JSON.
     */
    public String valueToString(Object value) {
        return value instanceof String string ? string : writeValueAsString(value);
    }

    public <T> T readValue(byte[] json, Class<T> valueType) {
        try {
            return mapper.readValue(json, valueType);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read JSON as " + valueType.getSimpleName(), e);
        }
    }
}
