package com.zalteria.sdk.android;

/**
 * Resource ids the SDK reads from the hosting app's resource table (com.wantok.vtl.R, linked by
 * aapt from src/main/res). Each id names a file in res/raw.
 */
public final class AppResourceHolder {

    private AppResourceHolder() {
    }

    public static final class raw {
        /** PEM CA certificate copied to the data dir and handed to SIP/XMPP as TLS CA file. */
        public static final int ca_certificate = com.wantok.vtl.R.raw.ca_certificate;

        private raw() {
        }
    }

    /** Ids that ResFileBroker.initialize() copies. */
    public static final class ResourceIds {
        public static final int stageKeyStore = com.wantok.vtl.R.raw.stage_key_store;
        public static final int thirdPartyLicense = com.wantok.vtl.R.raw.third_party_license;
        /** Country-calling-code plist read by ZKPhoneNumberUtil. */
        public static final int phoneNumberPlist = com.wantok.vtl.R.raw.phone_number_plist;

        private ResourceIds() {
        }
    }
}
