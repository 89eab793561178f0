/*
 * Holds one sub-entry of a call log: its own id, the parent callLogId, identifier value, duration
 * and timestamp. Setters clamp negative ids and durations to 0 and turn a null identifier value
 * into ""; the timestamp is stored unchanged.
 */
package com.zalteria.sdk.android;

/**
 * This model (SubCallLog) is used for SubCallLogs
 */
public class SubCallLog {

    private long subCallLogId;

    private long callLogId;

    /**
     * Value of the identifier,
     * can be email, phone number or sip
     */
    private String identifierValue;

    /**
     * Call duration.
     */
    private int duration;

    /**
     * Timestamp in milliseconds.
     */
    private long timestamp;

    public long getCallLogId() {
        return callLogId;
    }

    public int getDuration() {
        return duration;
    }

    public long getSubCallLogId() {
        return subCallLogId;
    }

    public String getIdentifierValue() {
        return identifierValue;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setCallLogId(long callLogId) {
        // For example, -5 becomes 0 while 42 stays 42; the same clamp applies to duration and
        // subCallLogId.
        this.callLogId = callLogId >= 0 ? callLogId : 0;
    }

    public void setDuration(int duration) {
        this.duration = duration >= 0 ? duration : 0;
    }

    public void setSubCallLogId(long subCallLogId) {
        this.subCallLogId = subCallLogId >= 0 ? subCallLogId : 0;
    }

    public void setIdentifierValue(String identifierValue) {
        // Before this setter runs the field is still null, so getIdentifierValue can return null
        // on a fresh instance.
        this.identifierValue = identifierValue == null ? "" : identifierValue;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
