package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.internal.main.contacts.ContactsSameConnectionsProvider;

/**
 * Sub Item recorded in Group
 * <p/>
 * May be a non-Zalteria profile contact that has only one mobile number
 * or a mobile number that is part of a Zalteria profile contact
 */
public class ZKSubItemInContactGroup {

    /**
     * Id of the group this entry belongs to
     */
    private long groupId;

    /**
     * Contact id associated with this entry
     */
    private long contactId;

    /**
     * Row Id of a mobile number associated with this entry
     */
    private long identifierId;

    /**
     * Mobile number associated with this entry
     */
    private String number;

    /**
     * Display name of a contact associated with this entry
     */
    private String name;

    /**
     * A boolean value indicates whether is a VoIP call or not
     */
    private boolean isVoipCall;

    /**
     * @param groupdId
     * @param contactId
     * @param identifierId
     * @param number
     * @param name
     * @param isVoipCall
     */
    public ZKSubItemInContactGroup(long groupdId, long contactId, long identifierId, String number, String name, boolean isVoipCall) {
        // Calls the Object constructor only, so it has no effect beyond the implicit call.
        super();
        this.groupId = groupdId;
        this.contactId = contactId;
        // identifierId is exposed as getContactNumberId and written by setRawContactId; all three
        // names refer to this one field.
        this.identifierId = identifierId;
        this.number = number;
        this.name = name;
        this.isVoipCall = isVoipCall;
    }

    /**
     * @return contact id
     */
    public long getContactId() {
        return contactId;
    }

    /**
     * @return raw contact id of the contact added to contact list id.
     */
    public long getContactNumberId() {
        // Returns identifierId, the same value that setRawContactId writes.
        return identifierId;
    }

    /**
     * @return list id
     */
    public long getGroupId() {
        return groupId;
    }

    /**
     * @return display name of the contact
     */
    public String getName() {
        return name;
    }

    /**
     * @return contact number
     */
    public String getNumber() {
        return number;
    }

    /**
     * @return true if the contact belongs to the same reseller
     */
    public boolean isSameReseller() {
        // Computed on every call from the current contactId rather than stored, so it follows
        // later setContactId changes.
        return ContactsSameConnectionsProvider.isSameResellerContactId(contactId);
    }

    /**
     * @return true if voipcall
     */
    public boolean isVoipCall() {
        return isVoipCall;
    }

    /**
     * set contact id
     *
     * @param contactId
     */
    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    /**
     * set list id
     *
     * @param groupdId
     */
    public void setGroupId(long groupdId) {
        this.groupId = groupdId;
    }

    /**
     * set whether this is a VoIP call
     *
     * @param isVoipCall
     */
    public void setIsVoipCall(boolean isVoipCall) {
        this.isVoipCall = isVoipCall;
    }

    /**
     * set name
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * set contact number
     *
     * @param number
     */
    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * set raw contact id
     *
     * @param rawContactId
     */
    public void setRawContactId(long rawContactId) {
        // Writes identifierId, which getContactNumberId then returns; no separate raw contact id
        // field exists.
        this.identifierId = rawContactId;
    }
}
