/*
 * Exposes phone-number type classification to this package by passing the number straight to
 * ZKPhoneNumberUtil.getPhoneNumberType.
 */
package com.zalteria.sdk.android.internal.innerapi.model;

import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.CallController;

public class IAPhoneNumberHelper {

    public static CallController.PhoneNumberType getPhoneNumberType(String phoneNumber) {
        return ZKPhoneNumberUtil.getPhoneNumberType(phoneNumber);
    }
}
