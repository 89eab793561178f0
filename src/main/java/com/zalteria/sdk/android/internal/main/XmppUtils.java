/*
 * Holds an XMPP error code and a helper that starts the SDK service before Android O.
 */
package com.zalteria.sdk.android.internal.main;

import android.os.Build;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.ServiceCommander;

public class XmppUtils {

    public static final int XMPP_SSL_VERIFICATION_FAILED = 247;

    /**
     * Does nothing on Android O and later.
     */
    public static void fireXMPPConnecting() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ServiceCommander.startService(ZalteriaSDK.getContext());
        }
    }

}
