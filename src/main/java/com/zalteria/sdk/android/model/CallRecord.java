/*
 * Public, mutable fields describing one call entry.
 */
package com.zalteria.sdk.android.model;

public class CallRecord {

    public String callId;
    public String phoneNumber;
    public long timestamp;
    public String profileNumber;

    /**
     * The parameter order differs from the field order: callId comes last, after profileNumber.
     */
    public CallRecord(String phoneNumber, long timestamp, String profileNumber, String callId) {
        this.callId = callId;
        this.phoneNumber = phoneNumber;
        this.timestamp = timestamp;
        this.profileNumber = profileNumber;
    }
}
