package com.zalteria.sdk.android.internal.common.util;

public class BaseConv {

    /**
     * Lower-case base 36 text of the value read as unsigned, e.g. 36 gives "10".
     */
    public static String formatBase36(long value) {
        return Long.toUnsignedString(value, 36);
    }
}
