/*
 * Factories for empty, mutable ArrayLists; newList exposes only the List type, newArrayList the
 * concrete class.
 */
package com.norvivel.core.utils;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    public static <T> List<T> newList() {
        return new ArrayList<T>();
    }

    public static <T> ArrayList<T> newArrayList() {
        return new ArrayList<T>();
    }
}
