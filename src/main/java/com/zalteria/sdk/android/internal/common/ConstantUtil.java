package com.zalteria.sdk.android.internal.common;

import android.os.Environment;

import java.io.File;

public class ConstantUtil {

    /**
     * Key for the encrypted avatar, group image and voicemail files. It is not kept in the source:
     * it is read from the "zalteria.contactImageKey" system property and is "" when that is unset.
     */
    public static final String CONTACT_IMAGE_KEY = System.getProperty("zalteria.contactImageKey", "");

    /**
     * Algorithm name stored with an encrypted attachment. Readers only check that it is non-empty;
     * the files themselves are written by EncryptionUtil.
     */
    public static final String ATTACHMENT_ENCODING_TYPE = "AES";

    /**
     * Log base folder used while the client has not set one with setLogStorageFolder.
     */
    public static final String ZALTERIA_LOGGING_ROOT_FOLDER = Environment.getExternalStorageDirectory()
            + File.separator + "ZalteriaLogs";
}
