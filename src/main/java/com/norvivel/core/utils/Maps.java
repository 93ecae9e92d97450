/*
 * Factory for an empty LinkedHashMap, unlike MapUtils.newMap, which returns a HashMap.
 */
package com.norvivel.core.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class Maps {

    /**
     * Keeps insertion order, so entries come back in the order they were put.
     */
    public static <K, V> Map<K, V> newMap() {
        return new LinkedHashMap<K, V>();
    }
}
