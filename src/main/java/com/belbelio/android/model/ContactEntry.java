/*
 * A mutable holder for a contact's name, number, label and alias list.
 */
package com.belbelio.android.model;

import java.util.ArrayList;

public class  ContactEntry {
    public String name;
    public String number;
    public String label;
    public ArrayList<String> aliases;
}
