/*
 * Holds the string fields of one push event as a plain serializable bean. Each field starts null
 * and is read and written only through its own getter and setter pair, and toString prints just
 * the fields that have been set. Nothing links the fields or checks their values, so any
 * combination, including all null, is a valid instance.
 */
package com.zalteria.sdk.android.internal.main.c2dm;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class GcmPushEventModel implements Serializable {

    /**
     * Fixed at 1, so serialized instances stay readable after later edits only while this value is
     * kept; changing it makes previously serialized forms fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Every field defaults to null and stays null until its setter runs; toString skips null
     * fields entirely.
     */
    private String mPushType = null;
    private String mOriginatingNumber = null;
    private String mTerminatingNumber = null;
    private String mMessageType = null;
    private String mCallerName = null;
    private String mNetworkCode = null;
    private String mNetworkId = null;

    /**
     * Named values for the push type field; setPushType does not compare against them, so any
     * string, or null, may be stored.
     */
    public static final String PUSH_TYPE_CUSTOM_MSG = "CUSTOM_MSG";
    public static final String PUSH_TYPE_IM_MSG = "IM_MSG";
    public static final String PUSH_TYPE_REGULAR = "REGULAR";

    /**
     * Named values for the message type field; setMessageType likewise accepts any string.
     */
    public static final String MESSAGE_TYPE_CALL = "PUSH_CALL";
    public static final String MESSAGE_TYPE_MISSED_CALL = "PUSH_MISSED_CALL";

    /**
     * @return the mPushType
     */
    public String getPushType() {
        return mPushType;
    }

    /**
     * @param pushType the mPushType to set
     */
    public void setPushType(String pushType) {
        this.mPushType = pushType;
    }

    /**
     * @return the mOriginatingNumber
     */
    public String getOriginatingNumber() {
        return mOriginatingNumber;
    }

    /**
     * @param originatingNumber the mOriginatingNumber to set
     */
    public void setOriginatingNumber(String originatingNumber) {
        this.mOriginatingNumber = originatingNumber;
    }

    /**
     * @return the mTerminatingNumber
     */
    public String getTerminatingNumber() {
        return mTerminatingNumber;
    }

    /**
     * @param terminatingNumber the mTerminatingNumber to set
     */
    public void setTerminatingNumber(String terminatingNumber) {
        this.mTerminatingNumber = terminatingNumber;
    }

    /**
     * @return the mMessageType
     */
    public String getMessageType() {
        return mMessageType;
    }

    /**
     * @param messageType the mMessageType to set
     */
    public void setMessageType(String messageType) {
        this.mMessageType = messageType;
    }

    /**
     * @return the mCallerName
     */
    public String getCallerName() {
        return mCallerName;
    }

    /**
     * @param callerName the mCallerName to set
     */
    public void setCallerName(String callerName) {
        this.mCallerName = callerName;
    }

    /**
     * @return the mNetworkCode
     */
    public String getNetworkCode() {
        return mNetworkCode;
    }

    /**
     * @param networkCode the mNetworkCode to set
     */
    public void setNetworkCode(String networkCode) {
        this.mNetworkCode = networkCode;
    }

    /**
     * @return the mNetworkId
     */
    public String getNetworkId() {
        return mNetworkId;
    }

    /**
     * @param networkId the mNetworkId to set
     */
    public void setNetworkId(String networkId) {
        this.mNetworkId = networkId;
    }

    /**
     * Builds one "name : value" line per non-null field, in declaration order, each ending in a
     * newline. With every field null it returns an empty string, never null, which keeps the
     * NonNull promise. For example, with only the push type set to REGULAR, the result is
     * "mPushType : REGULAR\n".
     */
    @NonNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (mPushType != null) {
            sb.append("mPushType : ").append(mPushType).append("\n");
        }
        if (mOriginatingNumber != null) {
            sb.append("mOriginatingNumber : ").append(mOriginatingNumber).append("\n");
        }
        if (mTerminatingNumber != null) {
            sb.append("mTerminatingNumber : ").append(mTerminatingNumber).append("\n");
        }
        if (mMessageType != null) {
            sb.append("mMessageType : ").append(mMessageType).append("\n");
        }
        if (mCallerName != null) {
            sb.append("mCallerName : ").append(mCallerName).append("\n");
        }
        if (mNetworkCode != null) {
            sb.append("mNetworkCode : ").append(mNetworkCode).append("\n");
        }
        if (mNetworkId != null) {
            sb.append("mNetworkId : ").append(mNetworkId).append("\n");
        }
        return sb.toString();
    }
}
