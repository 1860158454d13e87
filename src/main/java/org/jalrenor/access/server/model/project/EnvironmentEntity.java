package org.jalrenor.access.server.model.project;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jalrenor.access.server.service.projects.StageCategory;

/**
 * An environment (stage) of a project or a global one: id, name, order, category and custom data.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class EnvironmentEntity {
    private String id;
    private String name;
    private int order;
    private StageCategory category;
    private CustomData customData;

    /**
     * Free-form values attached to an environment.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CustomData {
        private Map<String, Object> values = new LinkedHashMap<>();

        public Map<String, String> toMapOfStrings() {
            Map<String, String> result = new LinkedHashMap<>();
            if (values != null) {
                values.forEach((key, value) -> {
                    if (value != null) {
                        result.put(key, String.valueOf(value));
                    }
                });
            }
            return result;
        }
    }
}
