/*
 * Wraps one shared Jackson ObjectMapper for writing and reading JSON and turns Jackson failures
 * into IllegalArgumentException.
 */
package kd.epm.eb.common.utils.base;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtils {

    /**
     * Unknown fields in incoming JSON are ignored instead of failing the read. One mapper is
     * configured once and shared, and Jackson allows concurrent use after configuration.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String getJsonString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T readValue(String json, Class<T> clazz) {
        try {
            // Null text gives null without calling Jackson; malformed text throws.
            return json == null ? null : MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Takes a TypeReference for generic targets such as a List of some type, which a Class can't
     * describe.
     */
    public static <T> T readValue(String json, TypeReference<T> type) {
        try {
            return json == null ? null : MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
