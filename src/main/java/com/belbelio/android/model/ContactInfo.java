/*
 * A serializable contact record with public fields. Its fixed serialVersionUID of 1 keeps the
 * serialized form compatible across compatible edits.
 */
package com.belbelio.android.model;

import java.io.Serializable;

public class ContactInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public int    id;
    public String displayName;
    public String phoneNumber;
    public String email;
    public boolean favorite;
}
