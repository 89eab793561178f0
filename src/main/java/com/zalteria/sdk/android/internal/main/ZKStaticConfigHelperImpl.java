/*
 * Applies legacy call and chat settings to the shared ClientConfig returned by ZKConfigHelper.
 * Each method fetches that configuration and returns silently when it is null, so calls made
 * before a configuration exists have no effect. Missing call or IM sub-configurations are created
 * and attached on demand, so every change lands on the object the configuration holds and stays
 * visible to later readers.
 */
package com.zalteria.sdk.android.internal.main;

import com.zalteria.sdk.android.ClientConfig;
import com.zalteria.sdk.android.LegacyCallControl;

public class ZKStaticConfigHelperImpl implements LegacyCallControl {

    @Override
    public void disableScrambler() {
        ClientConfig configuration = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        if (configuration == null) {
            return;
        }
        ClientConfig.CallConfig callConfig = getCallConfig(configuration);
        // The change is made directly on the shared object; nothing is returned or saved here.
        callConfig.disable();
    }

    @Override
    public void disableUsingSRTP_AES_128() {
        ClientConfig configuration = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        if (configuration == null) {
            return;
        }
        ClientConfig.CallConfig callConfig = getCallConfig(configuration);
        callConfig.ignore();
    }

    @Override
    public void setSrtpMandatory(boolean isMandatory) {
        ClientConfig configuration = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        if (configuration == null) {
            return;
        }
        ClientConfig.CallConfig callConfig = getCallConfig(configuration);
        callConfig.setSrtpMandatory(isMandatory);
    }

    @Override
    public void setVendorChatIdentifier(String vendorName, int resId) {
        ClientConfig configuration = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        if (configuration == null) {
            return;
        }
        ClientConfig.ImConfig imConfig = configuration.getImConfig();
        // Same create-and-attach step as getCallConfig, applied to the IM sub-configuration.
        if (imConfig == null) {
            imConfig = new ClientConfig.ImConfig();
            configuration.setImConfig(imConfig);
        }
        imConfig.setIdentifierAndNameResId(vendorName, resId);
    }

    /**
     * Ensures the setters never act on null. A newly created call sub-configuration is stored back
     * on the configuration so that later calls reuse it.
     */
    private static ClientConfig.CallConfig getCallConfig(ClientConfig configuration) {
        ClientConfig.CallConfig callConfig = configuration.getCallConfig();
        if (callConfig == null) {
            callConfig = new ClientConfig.CallConfig();
            configuration.setCallConfig(callConfig);
        }
        return callConfig;
    }
}
