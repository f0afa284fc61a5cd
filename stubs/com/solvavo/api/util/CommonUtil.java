// Stand-in for the app runtime's value helpers, which cannot be had here.
package com.solvavo.api.util;

public final class CommonUtil {
    private CommonUtil() {
    }

    /** A script value as Boolean; null where it is none. */
    public static Boolean bj(Object value) {
        return value instanceof Boolean ? (Boolean) value : null;
    }
}
