/*
 * Parses decimal strings to int and returns a fallback instead of throwing; null, non-numeric or
 * out-of-range input all give the fallback, which is 0 by default.
 */
package com.evrevel.languagesetting.util;

public class StringUtil {

    public static int string2int(String str) {
        return string2int(str, 0);
    }

    public static int string2int(String str, int defValue) {
        int result = defValue;
        try {
            result = Integer.valueOf(str);
        } catch (Exception e) {
        }
        return result;
    }

}
