package org.jalrenor.access.server.model.error;

import java.util.ArrayList;
import java.util.List;

import lombok.Value;

/**
 * The errors sent back in the error-message metadata of a failed call, as JSON.
 */
@Value
public class ErrorsModel {
    List<ErrorEntry> errors;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * One error: a code and a message.
     */
    @Value
    public static class ErrorEntry {
        String code;
        String message;
    }

    public static class Builder {
        private final List<ErrorEntry> errors = new ArrayList<>();

        public Builder error(String code, String message) {
            errors.add(new ErrorEntry(code, message));
            return this;
        }

        public ErrorsModel build() {
            return new ErrorsModel(List.copyOf(errors));
        }
    }
}
