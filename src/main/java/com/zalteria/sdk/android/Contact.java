/*
 * Mutable bean for one contact: id, display name, lookup key and two flags, each with a plain
 * getter and setter. isSameReseller is private, so subclasses reach it only through its deprecated
 * getter and setter, while the other fields are protected.
 */
package com.zalteria.sdk.android;

/**
 * Represents a single contact information
 */

public class Contact {
    protected long contactId;
    protected String displayName;
    protected String lookupKey;
    private boolean isSameReseller;
    protected boolean isZalteriaUser;

    public long getContactId() {
        return contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    @Deprecated
    public boolean isSameReseller() {
        return isSameReseller;
    }

    public boolean isZalteriaUser() {
        return isZalteriaUser;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public void setSameReseller(boolean isSameReseller) {
        this.isSameReseller = isSameReseller;
    }

    public void setZalteriaUser(boolean isZalteriaUser) {
        this.isZalteriaUser = isZalteriaUser;
    }

    @Override
    public String toString() {
        // Returns an empty string instead of "null" when displayName is unset, so a contact
        // without a name renders as blank text.
        return displayName == null ? "" : displayName;
    }
}
