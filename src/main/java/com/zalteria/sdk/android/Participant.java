package com.zalteria.sdk.android;

import com.zalteria.sdk.android.internal.im.IMParticipantInfoDAO;

import java.io.Serializable;

/**
 *  public class Participant
 *
 *  Represents a participant of a chat.
 *
 */
public class Participant implements Serializable {

    /**
     * enum ChatAffiliation
     *
     * Represents the role of a participant in current group chat.
     *
     */
    public enum ChatAffiliation {

        /**
         * Current participant is one of the owners of current group chat.
         */
        Owner,

        /**
         * Current participant is one of the admins of current group chat.
         */
        Admin,

        /**
         * Current participant is one of the members of current group chat.
         */
        Member,

        /**
         * Current participant has been banned from current group chat.
         */
        Banned,

        None
    }

    /**
     * Fixed so that serialized Participant instances keep deserializing after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;

    private long chatId;
    private String mobileNumber;
    private long contactId;
    private String displayName;

    public void setChatId(long cId) {
        this.chatId = cId;
    }

    public void setContactId(long cID) {
        this.contactId = cID;
    }

    public void setDisplayName(String dName) {
        this.displayName = dName;
    }

    public void setMobileNumber(String number) {
        this.mobileNumber = number;
    }

    public long getContactId() {
        return this.contactId;
    }

    /**
     *
     * Returns current affiliation of the participant.
     *
     * @return current affiliation
     */
    public ChatAffiliation getAffiliation() {
        // Not cached: the DAO is queried on every call, keyed by chatId and mobileNumber. Both
        // setters must run first, or the lookup uses 0 and null.
        return IMParticipantInfoDAO.getInstance().getChatAffiliation(
                chatId, mobileNumber);
    }

    /**
     * Returns the display-name of the participant (contact-name).
     *
     * @return the display-name of the participant (contact-name)
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the mobile-number of the participant.
     *
     * @return the mobile-number of the participant
     */
    public String getMobileNumber() {
        return mobileNumber;
    }

    @Override
    public String toString() {
        // Only a null display name falls back to the mobile number. An empty display name is
        // returned as it is.
        return getDisplayName() != null ? getDisplayName() : getMobileNumber();
    }
}
