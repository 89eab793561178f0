/*
 * Holds one numeric contact id paired with one phone number string, set directly or through the
 * two-argument constructor.
 */
package com.zalteria.sdk.android.internal.main.legacy.contacts.model;

/**
 * Contact model for Addressbook contact
 */
public class AddressbookContact {
    public long contactId;
    public String number;

    public AddressbookContact() {

    }

    public AddressbookContact(long contactID, String number) {
        this.contactId = contactID;
        this.number = number;
    }

}
