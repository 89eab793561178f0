/*
 * Wraps a string map of XMPP connection settings keyed by the names of XmppContainerEnum
 * constants. safeGetValue turns a missing map or key into an empty string, isValid requires a
 * non-empty jid, and equals compares only the enum keys of both maps, ignoring any other entries.
 * The map is stored and returned by reference, so updateValuesByMap replaces the whole setting set
 * and any change made through getKeyValuePairs is shared with the caller.
 */
package com.zalteria.sdk.android.internal.common.model;

import android.text.TextUtils;

import com.zalteria.sdk.android.internal.common.SettingsManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class which have details for xmpp. (jid,password etc..,).
 *
 */
public class XmppContainer implements SettingsManager.SettingsContainerInterface {

    /**
     * XmppContainerEnum for values in xmpp
     */
    public enum XmppContainerEnum {
        /**
         * Each constant's name() is the map key, and getKeys lists them in this declaration order.
         */
        jid,
        password,
        domain,
        server,
        protocol,
        port,
        fallBackPort,
    }

    /**
     * Stays null until updateValuesByMap is called; until then safeGetValue returns "" for every
     * key and equals returns false.
     */
    private HashMap<String, String> mMap;

    /**
     * Only keys named in XmppContainerEnum are compared; extra map entries are ignored. A key
     * missing from one map matches only a key missing from the other.
     */
    public boolean equals(Object o) {
        XmppContainer xc = (XmppContainer) o;
        if (xc == null || mMap == null) {
            return false;
        }

        HashMap<String, String> otherMap = xc.getKeyValuePairs();
        if (otherMap == null) {
            return false;
        }

        // TextUtils.equals treats two nulls as equal, so a key absent from both maps counts as a
        // match; for example {jid=a} and {jid=a, extra=b} are equal because "extra" is not an enum
        // key.
        for (XmppContainerEnum keyEnum : XmppContainerEnum.values()) {
            String otherValue = otherMap.get(keyEnum.name());
            String thisValue = mMap.get(keyEnum.name());
            if (!TextUtils.equals(otherValue, thisValue)) {
                return false;
            }
        }

        return true;
    }

    public HashMap<String, String> getKeyValuePairs() {
        return mMap;
    }

    public ArrayList<String> getKeys() {
        ArrayList<String> result = new ArrayList<String>();
        for (XmppContainerEnum enumVal : XmppContainerEnum.values()) {
            result.add(enumVal.name());
        }
        return result;
    }

    public boolean isValid() {
        // safeGetValue never returns null, so this reduces to checking that jid is non-empty; a
        // missing map or key gives false.
        return (safeGetValue(XmppContainerEnum.jid) != null) &&
                !(safeGetValue(XmppContainerEnum.jid).isEmpty());
    }

    public String safeGetValue(XmppContainerEnum keyEnum) {
        if (mMap == null) {
            return "";
        }

        String result = mMap.get(keyEnum.name());
        // Converts a missing key to "" so callers never need a null check.
        if (result == null) {
            result = "";
        }

        return result;
    }

    @Override
    public String toString() {
        if (mMap != null) {
            return mMap.toString();
        }

        return super.toString();
    }

    public void updateValuesByMap(HashMap<String, String> map) {
        // Stores the caller's map itself; later changes to it by the caller are visible here.
        mMap = map;

    }

}
