/*
 * Factory for an empty HashMap, whose iteration order is unspecified.
 */
package com.norvivel.core.utils;

import java.util.HashMap;
import java.util.Map;

public class MapUtils {

    public static <K, V> Map<K, V> newMap() {
        return new HashMap<K, V>();
    }
}
