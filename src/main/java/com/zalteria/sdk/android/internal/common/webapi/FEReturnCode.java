package com.zalteria.sdk.android.internal.common.webapi;

/**
 * Status codes compared with FEResponseParser.getStatusCodeInString().
 */
public class FEReturnCode {

    /**
     * The code the client itself reports when it has no usable server answer: FEResponseParser's
     * APP_INTERNAL_ERROR as text, "9999".
     */
    public static final String S_HTTP_CONNECTION_ERROR_CODE = String.valueOf(FEResponseParser.APP_INTERNAL_ERROR);
}
