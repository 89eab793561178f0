package com.zalteria.sdk.android.internal.im;

import android.text.TextUtils;

import com.zalteria.sdk.android.ZKMessage;

/**
 *
 * THiS IS DEV TEST CLASS . JUST FOR DEVELOPER TO TEST BE RELATED STUFFS .DO NOT USE IT FOR APP
 */
public class IMDevDebugHelper {

    private static final String   TAG = IMDevDebugHelper.class.getSimpleName();
    private static final boolean  DBG = false;

    private static final String DIVIDER = ",,";


    /**
     * True only when the body is non-empty and contains the ",," divider anywhere. A null or empty
     * body returns false.
     */
    public static boolean isContainDevSymbol(String body) {
        if (TextUtils.isEmpty(body)) {
            return false;
        }

        return (body.indexOf(DIVIDER) != -1);
    }

    /**
     * Always returns false and never touches the builder.
     */
    public static boolean performDevControllingToMessage(ZKMessage.ZKMessageBuilder messageBuilder) {
        return false;
    }

}
