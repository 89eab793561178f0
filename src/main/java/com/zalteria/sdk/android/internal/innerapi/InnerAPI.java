package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.internal.innerapi.vyke.IAVykeModuleManagerImpl;
import com.zalteria.sdk.android.internal.main.IAIMManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKContactsManagerImpl;

/**
 * App-facing entry to the inner API. Each getter returns the shared singleton that implements the
 * interface; the account and contacts managers are the same objects ZalteriaSDK hands out.
 */
public class InnerAPI {

    public static IAAccountManager getAccountManager() {
        return ZKAccountManagerImpl.getInstance();
    }

    public static IAContactsManager getContactsManager() {
        return ZKContactsManagerImpl.getInstance();
    }

    public static IAIMManager getIMManager() {
        return IAIMManagerImpl.getInstance();
    }

    public static IAVykeModuleManager getVykeManager() {
        return IAVykeModuleManagerImpl.getInstance();
    }
}
