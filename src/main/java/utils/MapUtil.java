/*
 * Static helpers that pull typed sub-maps out of parsed JSON maps, returning null instead of
 * throwing.
 */
package utils;

import java.util.Map;

/**
 * Reads typed values out of the loosely typed maps that parsed JSON gives.
 */
public final class MapUtil {

    private MapUtil() {
    }

    /** The map stored under {@code key}, or null when there is none or the value is not a map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, ?> map, String key) {
        // A null map is treated like a missing key.
        Object value = map == null ? null : map.get(key);
        // The check covers only the Map type; its keys and values are not checked.
        return value instanceof Map ? (Map<String, Object>) value : null;
    }
}
