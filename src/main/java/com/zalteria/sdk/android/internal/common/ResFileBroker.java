package com.zalteria.sdk.android.internal.common;

import android.content.res.Resources;

import com.zalteria.sdk.android.AppResourceHolder.ResourceIds;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.InputStream;

/**
 *
 * Broker which get file stream from different res interface.
 *
 */
public class ResFileBroker {


    /*************************************************************
     * |||||||||||||||||| Public api ||||||||||||||||||||
     ************************************************************/
    /**
     * get phone number inputStream.
     *
     * @return phone number inputStream
     */
    public static InputStream getPhoneNumberPListInputStream() {
        return innerReadFileInputStream(mPhoneNumberPlistKeyStoreResId);
    }

    /**
     * get stage key store inputStream.
     *
     * @return stage key store inputStream.
     */
    public static InputStream getStageKeyStoreInputStream() {
        return innerReadFileInputStream(mStageKeyStoreResId);
    }

    /**
     * get third party license inputStream.
     *
     * @return third party license inputStream
     */
    public static InputStream getThirdPartyLicenseInputStream() {
        return innerReadFileInputStream(mThirdPartyLicenseKeyStoreResId);
    }


    /**
     * Copies the resource ids from ResourceIds. This, or the setters, must run before any
     * get*InputStream call, or those calls throw.
     */
    public static void initialize() {
        setStageKeyStoreResId(ResourceIds.stageKeyStore);
        setThirdPartyLicenseResId(ResourceIds.thirdPartyLicense);
        setPhoneNumberPlistResId(ResourceIds.phoneNumberPlist);
    }

    /*************************************************************
     * ||||||||||||||||||||||||||||||||||||||||||||||||||||||||||
     ************************************************************/

    private static InputStream innerReadFileInputStream(int resId) {
        // 0 is never a valid Android resource id, so it means the id was never set.
        if (resId == 0) {
            throw new RuntimeException("The id is not initialized.");
        }
        // ZalteriaSDK must already hold a context. The caller owns the returned stream and must close
        // it.
        Resources resources = ZalteriaSDK.getContext().getResources();
        return resources.openRawResource(resId);
    }

    /*************************************************************
     * ||||||||||||||||||| setters setters|||||||||||||||||||||||
     ************************************************************/

    public static void setPhoneNumberPlistResId(int phoneNumberPlistResId) {
        // The setters overwrite whatever initialize() stored, and a later initialize() call
        // overwrites the setters' values.
        mPhoneNumberPlistKeyStoreResId = phoneNumberPlistResId;
    }

    public static void setStageKeyStoreResId(int stageKeyStoreResId) {
        mStageKeyStoreResId = stageKeyStoreResId;
    }

    public static void setThirdPartyLicenseResId(int thirdPartyLicenseResId) {
        mThirdPartyLicenseKeyStoreResId = thirdPartyLicenseResId;
    }
    /*************************************************************
     * if you want to get file inputStream, you have to set the resId
     * use the method set[X]ResId() to set the resId before !!!
     ************************************************************/

    static private int mPhoneNumberPlistKeyStoreResId;


    static private int mStageKeyStoreResId;
    static private int mThirdPartyLicenseKeyStoreResId;

}
