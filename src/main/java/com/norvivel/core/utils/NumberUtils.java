/*
 * Checks that a string consists only of digits; signs, decimal points and spaces all fail.
 */
package com.norvivel.core.utils;

public class NumberUtils {

    /**
     * 是否为非空的纯数字字符串，如 "08"、"6"；null、""、"-1"、"1.5" 均为false
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            // Character.isDigit also accepts non-ASCII digits such as full-width ones.
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
