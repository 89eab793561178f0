package com.belbelio.android.sdkconfig;

import com.zalteria.sdk.android.ClientConfig;

/**
 * Provides the SDK configuration.
 */
public interface ConfigProvider {
    
    /**
     * Supplies the SDK configuration.
     *
     * @return the SDK configuration
     */
    ClientConfig getSdkConfig();
}
