/*
 * Defines integer error codes, grouped as general failures in the 100s, registration failures in
 * the 200s, and a few values outside those ranges; getErrorMessage turns a code into the name of
 * its constant as a string.
 */
package com.zalteria.sdk.android;

public class ErrorCodes {

    public static final int SUCCESS = 0;

    public static final int INVALID_PARAMETER = 100;
    public static final int INTERNAL_ERROR = 101;
    public static final int NUMBER_NOT_CORRECT = 102;
    /**
     * These two negative codes, like SUCCESS and LEGACY_ERROR_525, have no case in
     * getErrorMessage, so they come back as "Unknown".
     */
    public static final int NEGATIVE_ERROR_4 = -4;
    public static final int NEGATIVE_ERROR_3 = -3;
    public static final int NETWORK_CONNECTION_PROBLEM = 103;
    public static final int INTERNAL_SERVER_ERROR = 104;
    public static final int TARGET_PHONE_NUMBER_ALREADY_EXIST = 105;
    public static final int DISALLOWED_SELF_OPERATION = 106;
    public static final int UNKNOWN_ERROR = 107;

    /* Registration Error Codes */
    public static final int ISD_CODE_NOT_CORRECT = 200;
    public static final int INVALID_SMS_CODE = 201;
    public static final int REGISTRATION_NOT_CALLED = 202;
    public static final int USER_NOT_REGISTERED = 203;
    public static final int EMPTY_CONTACT_GROUP_LIST = 204;
    public static final int CHANGE_PHONE_NUMBER_NOT_CALLED = 205;
    public static final int VALIDATION_TIMEOUT = 206;
    public static final int VALIDATION_LIMITATION_REACHED = 207;
    public static final int ACCOUNT_OPERATION_BLOCKED = 208;

    /**
     * Sits outside the 100 and 200 ranges but still has its own case in getErrorMessage.
     */
    public static final int AVATAR_SUPPORTED_ONLY_GROUP_CHAT = 1200;

    public static final int LEGACY_ERROR_525 = 525;

    /**
     * Switches on the code and returns the name of the matching constant, e.g. 105 gives
     * "TARGET_PHONE_NUMBER_ALREADY_EXIST"; any value without a case, such as 0, -3 or 525, falls
     * to the default. UNKNOWN_ERROR (107) yields "UNKNOWN_ERROR", a different string from the
     * default "Unknown", so callers cannot treat the two as equal.
     */
    public static String getErrorMessage(int errorCode) {
        String error = "";

        // Case labels must be distinct constant values, so a new code that reuses an existing
        // number will not compile once it is given a case here.
        switch (errorCode) {
            case INTERNAL_ERROR:
                error = "INTERNAL_ERROR";
                break;
            case INVALID_PARAMETER:
                error = "INVALID_PARAMETER";
                break;
            case NUMBER_NOT_CORRECT:
                error = "NUMBER_NOT_CORRECT";
                break;
            case NETWORK_CONNECTION_PROBLEM:
                error = "NETWORK_CONNECTION_PROBLEM";
                break;
            case INTERNAL_SERVER_ERROR:
                error = "INTERNAL_SERVER_ERROR";
                break;
            case TARGET_PHONE_NUMBER_ALREADY_EXIST:
                error = "TARGET_PHONE_NUMBER_ALREADY_EXIST";
                break;
            case DISALLOWED_SELF_OPERATION:
                error = "DISALLOWED_SELF_OPERATION";
                break;
            case UNKNOWN_ERROR:
                error = "UNKNOWN_ERROR";
                break;
            case ISD_CODE_NOT_CORRECT:
                error = "ISD_CODE_NOT_CORRECT";
                break;
            case INVALID_SMS_CODE:
                error = "INVALID_SMS_CODE";
                break;
            case REGISTRATION_NOT_CALLED:
                error = "REGISTRATION_NOT_CALLED";
                break;
            case USER_NOT_REGISTERED:
                error = "USER_NOT_REGISTERED";
                break;
            case EMPTY_CONTACT_GROUP_LIST:
                error = "EMPTY_CONTACT_GROUP_LIST";
                break;
            case AVATAR_SUPPORTED_ONLY_GROUP_CHAT:
                error = "AVATAR_SUPPORTED_ONLY_GROUP_CHAT";
                break;
            case CHANGE_PHONE_NUMBER_NOT_CALLED:
                error = "CHANGE_PHONE_NUMBER_NOT_CALLED";
                break;
            case VALIDATION_TIMEOUT:
                error = "VALIDATION_TIMEOUT";
                break;
            case VALIDATION_LIMITATION_REACHED:
                error = "VALIDATION_LIMITATION_REACHED";
                break;
            case ACCOUNT_OPERATION_BLOCKED:
                error = "ACCOUNT_OPERATION_BLOCKED";
                break;
            default:
                error = "Unknown";
        }

        return error;
    }
}
