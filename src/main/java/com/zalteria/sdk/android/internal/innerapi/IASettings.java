package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.internal.common.SettingsManager;

/**
 * Static access to the user settings stored by the SDK.
 */
public class IASettings {

    private IASettings() {
    }

    /**
     * @return Zalteria customer id of the configured user, "" if none is configured
     */
    public static String getCustomerId() {
        return SettingsManager.getInstance().getCustomerId();
    }
}
