/*
 * True for any non-null string with at least one character, including one made only of whitespace.
 */
package com.fenvaVio.earthofProtector.utils;

public class StringUtils {
    public static boolean valid(String string) {
        return string != null && string.length() > 0;
    }
}
