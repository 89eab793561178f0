/*
 * Holds one contact identifier, a phone number or email value, together with its Android contacts
 * label type, the id of its contact and flags for Zalteria membership and same reseller. The kind
 * is kept as IdentifierType and can also be set from an integer code through setTypeCode.
 * getLabelResId and getLabel turn labelType into a label through the platform ContactsContract
 * Phone or Email helpers, chosen by that kind. getLabel also needs ZalteriaSDK.getContext() to
 * supply the resources.
 */
package com.zalteria.sdk.android;

import android.content.res.Resources;
import android.provider.ContactsContract;

public class ContactIdentifier {
    protected String value;
    protected int labelType;
    protected IdentifierType type;
    protected long contactId;
    protected long identifierId;
    protected boolean isZalteria;
    protected boolean isSameReseller;

    public enum IdentifierType{

        UNKNOWN(0),
        PHONE_NUMBER(1),
        EMAIL(2);

        private final int id;

        IdentifierType(int value)
        {
            this.id = value;
        }

        public int getValue() {
            return id;
        }

        /**
         * Reverse of getValue: 1 gives PHONE_NUMBER and 2 gives EMAIL, while any other code, such
         * as 0, 7 or -1, falls back to UNKNOWN instead of throwing.
         */
        public static IdentifierType valueOf(int value) {
            switch (value) {
                case 1:
                    return PHONE_NUMBER;

                case 2:
                    return EMAIL;

                default:
                    return UNKNOWN;
            }
        }
    }


    public ContactIdentifier() {

        // Starting as UNKNOWN makes getLabel and getLabelResId return their untitled default until
        // a phone or email type is set.
        type = IdentifierType.UNKNOWN;
    }

    public long getContactId()
    {
        return contactId;
    }

    public long getIdentifierId()
    {
        return identifierId;
    }

    public int getLabelType()
    {
        return labelType;
    }

    public int getLabelResId()
    {
        // This default is kept for UNKNOWN, which has no case in the switch below.
        int thisLabelResId = android.R.string.untitled;

        switch (type) {
            case PHONE_NUMBER:
                thisLabelResId = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(labelType);
                break;
            case EMAIL:
                thisLabelResId = ContactsContract.CommonDataKinds.Email.getTypeLabelResource(labelType);
                break;
        }

        return thisLabelResId;
    }

    public String getLabel()
    {
        String thisLabel = null;

        // The app context's resources are used, so the label text follows the device locale.
        Resources res = ZalteriaSDK.getContext().getResources();

        switch (type) {
            case PHONE_NUMBER:
                thisLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, labelType, "").toString();
                break;
            case EMAIL:
                thisLabel = ContactsContract.CommonDataKinds.Email.getTypeLabel(res, labelType, "").toString();
                break;
            default:
                thisLabel = res.getString(android.R.string.untitled);
        }

        return thisLabel;
    }

    public IdentifierType getType()
    {
        return type;
    }

    public String getValue()
    {
        return value;
    }

    public boolean isSameReseller() {
        return isSameReseller;
    }

    public boolean isZalteria()
    {
        return isZalteria;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setIdentifierId(long identifierId) {
        this.identifierId = identifierId;
    }

    public void setLabelType(int labelType) {
        this.labelType = labelType;
    }

    public void setSameReseller(boolean sameReseller) {
        isSameReseller = sameReseller;
    }

    /**
     * Takes the integer codes produced by IdentifierType.getValue; a code such as 5 stores
     * UNKNOWN.
     */
    public void setTypeCode(int type)
    {
        this.type = IdentifierType.valueOf(type);
    }

    public void setType(IdentifierType type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setZalteria(boolean zalteria) {
        isZalteria = zalteria;
    }
}
