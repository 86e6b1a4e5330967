/*
 * Turns JSON text into typed objects with one shared Jackson mapper that skips properties the
 * target type does not declare.
 */
package kd.ai.chatbi.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON reading with Jackson; properties the target type does not know are skipped.
 */
public class JSONUtil {

    /**
     * Configured once when the class loads and shared by all calls. A configured ObjectMapper can
     * be used by many threads at once.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * @throws IllegalArgumentException when the text is no JSON of that type
     */
    public static <T> T readValue(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            // JsonMappingException is also a JsonProcessingException, so type mismatches end up
            // here as well as syntax errors.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
