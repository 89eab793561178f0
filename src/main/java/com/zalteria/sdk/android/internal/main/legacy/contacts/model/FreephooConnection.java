package com.zalteria.sdk.android.internal.main.legacy.contacts.model;

/**
 * One row of zalteria_connections: an address book number known to the server.
 */
public class FreephooConnection {
    public int contactId;
    public int freephooId;
    public String number;
    /** greater than 0 when the number belongs to a user of the same reseller */
    public int sameReseller;
    public int otherCapabilities;
    /** server name of the contact's avatar, empty when there is none */
    public String profileImage;
}
