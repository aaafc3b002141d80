/*
 * Null-or-empty test for strings; a string of only spaces counts as non-empty.
 */
package org.obdeno.taurus.util;

public class StringUtil {

    /**
     * null或空串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
