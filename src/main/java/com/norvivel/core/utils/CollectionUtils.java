/*
 * Null-tolerant emptiness checks for any Collection, so callers need no separate null test;
 * isNotEmpty is the exact negation of isEmpty.
 */
package com.norvivel.core.utils;

import java.util.Collection;

public class CollectionUtils {

    /**
     * null或没有元素
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
