/*
 * Mutable model of one call-log entry. It holds an id, a CallType, the dialed value and its
 * normalized form, display name, contact and destination type, plus counters for grouped
 * sub-entries and unseen entries. Every field is protected and has a plain getter and setter with
 * no validation, so any value, including null or negative, is stored as given. CallType converts
 * between stored integer codes and its constants.
 */
package com.zalteria.sdk.android;

public class CallLog {
	
	/**
	 * Each constant carries an explicit integer code rather than relying on ordinal(), so
	 * reordering or inserting constants does not change the codes returned by getValue().
	 */
	public enum CallType {
        UNKNOWN(0), 
        @SuppressWarnings(value = "unused") OUTGOING(1),
        @SuppressWarnings(value = "unused") INCOMING(2), 
        @SuppressWarnings(value = "unused") MISSED(3);

        private final int id;
        CallType(int id) { this.id = id; }
        public int getValue() { return id; }
        /**
         * Reverses getValue(): 2 returns INCOMING and 3 returns MISSED, while 0 and any code
         * outside 1 to 3, such as 7 or -1, return UNKNOWN instead of throwing. This overload takes
         * an int, so it does not clash with the enum's built-in valueOf(String).
         */
        public static CallType valueOf(int type) {
        	switch(type) {
        	case 1:
        		return OUTGOING;
        	case 2:
        		return INCOMING;
        	case 3:
        		return MISSED;
        	default:
        		return UNKNOWN;
        	}
        }
    }
	
	/**
	 * Until set, callLogId is 0, callType is UNKNOWN and profileId is -1; destinationType starts
	 * null, so getDestinationType can return null on a fresh instance.
	 */
	protected long callLogId = 0;
    protected CallType callType = CallType.UNKNOWN;
    protected long profileId = -1;
    protected long timestamp;
    protected String value, displayName, phoneNumber, normalizedValue;
    protected long contactId, identifierId, lastSubCallLogId;
    protected CallController.DestinationType destinationType;
    /**
     * subCallLogCount starts at 1 rather than 0, while unseenCount and lastDuration start at 0;
     * setSubCallLogCount and setUnseenCount overwrite these as given.
     */
    protected int subCallLogCount = 1, unseenCount, lastDuration;
	protected boolean conference;
	protected String callId;

    public String getCallId() {
        return callId;
    }

    public long getContactId() {
        return contactId;
    }

    public CallController.DestinationType getDestinationType() {
        return destinationType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getCallLogId() {
        return callLogId;
    }

    public long getIdentifierId() {
        return identifierId;
    }

    public int getLastDuration() {
        return lastDuration;
    }

    public long getLastSubCallLogId() {
        return lastSubCallLogId;
    }

    public String getNormalizedValue() {
        return normalizedValue;
    }

    public int getSubCallLogCount() {
        return subCallLogCount;
    }

    public int getUnseenCount() {
        return unseenCount;
    }

    public long getProfileId() {
        return profileId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public CallType getCallType() {
        return callType;
    }

    public String getValue() {
        return value;
    }

    public boolean isConference() {
        return conference;
    }

    public void setSubCallLogCount(int numberOfSubCallLog) {
        subCallLogCount = numberOfSubCallLog;
    }

    public void setUnseenCount(int numberOfUnSeenLog) {
        unseenCount = numberOfUnSeenLog;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCallType(CallType type) {
        callType = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
    
    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setConference(boolean isConference) {
        this.conference = isConference;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setDestinationType(CallController.DestinationType destinationType) {
        this.destinationType = destinationType;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setCallLogId(long id) {
        callLogId = id;
    }

    public void setIdentifierId(long identifierId) {
        this.identifierId = identifierId;
    }

    public void setLastDuration(int lastDuration) {
        this.lastDuration = lastDuration;
    }

    public void setLastSubCallLogId(long lastSubCallLogId) {
        this.lastSubCallLogId = lastSubCallLogId;
    }

    public void setNormalizedValue(String normalizedValue) {
        this.normalizedValue = normalizedValue;
    }
}
