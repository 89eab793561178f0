/*
 * Maps error codes from the SDK's ErrorCodes to localized user-facing strings from the app
 * resources. Several codes share one message, and any code without a case gets a generic error
 * text.
 */
package com.belbelio.android.util;

import com.wantok.vtl.R;
import com.zalteria.sdk.android.ErrorCodes;

/**
 * Provides messages which should be shown to a user
 */
public class ErrorMessages {

    public static String messageForCode(int code) {

        String message;
        switch (code) {
            // Both internal failure codes fall through to the same technical-problems message.
            case ErrorCodes.INTERNAL_ERROR:
            case ErrorCodes.INTERNAL_SERVER_ERROR:
                message = VykeUtils.getString(R.string.ERROR_minor_technical_problems_text);
                break;
            case ErrorCodes.NUMBER_NOT_CORRECT:
                message = VykeUtils.getString(R.string.PROFILE_CHANGEPHONE_phone_number_format_warning);
                break;
            case ErrorCodes.NETWORK_CONNECTION_PROBLEM:
                message = VykeUtils.getString(R.string.ERROR_service_unavailable_text);
                break;
            case ErrorCodes.TARGET_PHONE_NUMBER_ALREADY_EXIST:
                message = VykeUtils.getString(R.string.ERROR_cant_change_phone_number_already_exists_text);
                break;
            case ErrorCodes.ISD_CODE_NOT_CORRECT:
                message = VykeUtils.getString(R.string.ERROR_invalid_country_code);
                break;
            case ErrorCodes.INVALID_SMS_CODE:
                message = VykeUtils.getString(R.string.SMSCODE_wrong_code_message);
                break;
            // A validation timeout and a blocked account operation both show the code-expired
            // message.
            case ErrorCodes.VALIDATION_TIMEOUT:
            case ErrorCodes.ACCOUNT_OPERATION_BLOCKED:
                message = VykeUtils.getString(R.string.SMSCODE_code_expired_message);
                break;
            case ErrorCodes.VALIDATION_LIMITATION_REACHED:
                message = VykeUtils.getString(R.string.SMSCODE_registration_limit_reached);
                break;
            // Covers every code not listed above, so the method never returns null.
            default:
                message = VykeUtils.getString(R.string.COMMON_Error_occured);
                break;
        }

        return message;
    }
}
