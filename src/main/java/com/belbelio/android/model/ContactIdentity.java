/*
 * A plain bean that pairs a numeric contact ID with a name. Both stay at their defaults, 0 and
 * null, until the setters are called.
 */
package com.belbelio.android.model;

public class ContactIdentity {
    private long    contactId;
    private String  contactName;

//region Getters & Setters
    public long getContactId() {
        return contactId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }
//endregion
}
