/*
 * Builds the SDK ClientConfig from five parts: ringtone, messaging participant, log, storage and
 * domain settings. getSdkConfig calls each factory once and sets its result, so every call yields
 * new objects. Values come from app resources, ConfigReader and KeyManager, and stored keys are
 * Base64-decoded before use.
 */
package com.belbelio.android.sdkconfig;

import android.text.TextUtils;
import android.util.Base64;

import com.belbelio.android.util.ConfigReader;
import com.belbelio.android.util.VykeUtils;
import com.jaltebex.keys.KeyManager;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.ClientConfig;

import java.util.ArrayList;
import java.util.List;

public class SdkConfigProvider implements ConfigProvider {

    private String decodeBase64(String input) {
        // Base64.DEFAULT accepts line breaks in the input; new String uses the platform charset,
        // which is UTF-8 on Android.
        return new String(Base64.decode(input, Base64.DEFAULT));
    }

    public ClientConfig.CallConfig createRingtoneConfig() {
        ClientConfig.CallConfig callConfig = new ClientConfig.CallConfig();
        callConfig.setResourceId(com.wantok.vtl.R.raw.ringtone);
        callConfig.setCanPlay(true);
        callConfig.disable();
        return callConfig;
    }

    public ClientConfig.DomainConfig createVendorConfig () {
        String vendorName = KeyManager.INSTANCE.getVendorName(10);
        String vendorUser = KeyManager.INSTANCE.getVendorUser(10);
        String vendorPassword = KeyManager.INSTANCE.getVendorPassword(10);
        ClientConfig.DomainConfig domainConfig = new ClientConfig.DomainConfig(vendorName, vendorUser, vendorPassword);
        // The migration reports itself inactive, while needsMigration still answers by prefix.
        // Null or empty URLs never match, and any URL whose text begins with the given address
        // does.
        domainConfig.setBaseUrlMigration(new ClientConfig.DomainConfig.BaseUrlMigration() {
            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public boolean needsMigration(String baseUrl) {
                if (TextUtils.isEmpty(baseUrl)) {
                    return false;
                }
                return baseUrl.startsWith("203.0.113.1");
            }

            @Override
            public String getTargetUrl() {
                return "203.0.113.2";
            }
        });
        domainConfig.setBackendUrl(KeyManager.INSTANCE.getBaseUrl(10));
        domainConfig.setAppId("YOUR_APP_ID");
        domainConfig.setVerifyCertificate(true);
        return domainConfig;
    }

    public ClientConfig.ImConfig createParticipantConfig() {
        ClientConfig.ImConfig imConfig = new ClientConfig.ImConfig();
        imConfig.setIdentifierAndNameResId("299299", R.string.SUPPORT_VENDOR_participant_name);
        // The setter takes a List, so the int array is boxed element by element; an empty array
        // leaves the ignored codes unset.
        int[] int_list = VykeUtils.getResources().getIntArray(R.array.ignore_country_code_for_validation);
        if (int_list.length > 0) {
            List<Integer> countryCodes = new ArrayList<>();
            for (int code: int_list) {
                countryCodes.add(code);
            }

            imConfig.setIgnoredCountryCodes(countryCodes);
        }
        return imConfig;
    }

    public ClientConfig.LogConfig createLogConfig() {
        String vendorName = ConfigReader.getValue("WanTokLog", null);
        return new ClientConfig.LogConfig(vendorName);
    }

    public ClientConfig.StorageConfig createStorageConfig() {
        // The app name string serves both as the lookup key and as the second argument.
        String folderName = ConfigReader.getValue(VykeUtils.getString(R.string.APP_name), VykeUtils.getString(R.string.APP_name));
        ClientConfig.StorageConfig result = new ClientConfig.StorageConfig();
        result.setFolderPath(folderName);
        // KeyManager holds these three values Base64-encoded; each is decoded to a string before
        // it is handed to the storage config.
        result.setStorageCredentials(decodeBase64(KeyManager.INSTANCE.getCustomAccessKey()), decodeBase64(KeyManager.INSTANCE.getCustomSecretKey()), decodeBase64(KeyManager.INSTANCE.getS3Bucket()));
        result.setDbPassword("YOUR_DB_PASSWORD");
        return result;
    }

    @Override
    public ClientConfig getSdkConfig() {
        ClientConfig clientConfig = new ClientConfig();
        clientConfig.setCallConfig(createRingtoneConfig());
        clientConfig.setImConfig(createParticipantConfig());
        clientConfig.setLogConfig(createLogConfig());
        clientConfig.setStorageConfig(createStorageConfig());
        clientConfig.setDomainConfig(createVendorConfig());
        return clientConfig;
    }
}
