/*
 * Wraps a string map of SIP settings whose keys are the names of SipContainerEnum constants. Reads
 * go through safeGetValue, which turns a missing map or key into an empty string, and the audio
 * getters replace an empty value with a default from PhoneSpecificParams. Both equals and
 * oneWayCompare compare map values by key, but equals checks only the enum keys in both directions
 * while oneWayCompare checks every entry of this map against the other. The map is stored by
 * reference, so changes made through getKeyValuePairs or by the caller who passed it in are seen
 * here.
 */
package com.zalteria.sdk.android.internal.common.model;

import android.media.AudioManager;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.common.PhoneSpecificParams;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class which have details for sip. (proxy,password etc..,).
 *
 */
public class SipContainer implements SettingsManager.SettingsContainerInterface {

    /**
     * Class Name TAG
     */
    private static final String TAG  = SipContainer.class.getSimpleName();

    /**
     * SipContainerEnum for values in SIP
     */
    public enum SipContainerEnum {
        /**
         * Lookups use each constant's name() as the map key, so renaming a constant changes which
         * stored key is read.
         */
        outboundProxy,
        outboundProxyPort,
        authPassword,
        localSipPort,
        registerInterval,
        sipProtocol,
        sipUrl,
        stunServer,
        localRtpPort,
        audioMode,
        audioMicLevel,
        audioSpeakerLevel,
        echoCancelOption,
        turnServer,
        iceObject
    }

    /**
     * map for sip values.
     */
    private HashMap<String, String> mMap;

    /**
     * Only keys named in SipContainerEnum are compared; other map entries are ignored. A key
     * missing from one map matches only a key missing from the other.
     */
    public boolean equals(Object o) {
        SipContainer xc = (SipContainer) o;
        // A null argument, or a container whose own map was never set, never compares equal.
        if (xc == null || mMap == null) {
            return false;
        }

        HashMap<String, String> otherMap = xc.getKeyValuePairs();
        if (otherMap == null) {
            return false;
        }

        for (SipContainerEnum keyEnum : SipContainerEnum.values()) {
            String otherValue = otherMap.get(keyEnum.name());
            String thisValue = mMap.get(keyEnum.name());
            // TextUtils.equals treats two nulls as equal, so a key absent from both maps matches.
            if (!TextUtils.equals(otherValue, thisValue)) {
                return false;
            }
        }

        return true;
    }

    public String getAudioMicLevel() {
        String value = safeGetValue(SipContainerEnum.audioMicLevel);
        // Only a missing or empty value triggers the fallback; a stored "0" is returned unchanged.
        if (value.equals("")) {
            ZKLog.d(TAG, "Missing mic level parameter, check internal database");
            value = PhoneSpecificParams.getAudioMicLevel();
        }
        return value;
    }

    public int getAudioMode() {
        int result = 0;
        // Known strings map to AudioManager constants; any other non-empty string leaves result at
        // 0, which is the value of AudioManager.MODE_NORMAL.
        String mode = safeGetValue(SipContainerEnum.audioMode);
        if (mode.equals("")) {
            ZKLog.d(TAG, "Missing audio mode parameter, check internal database");
            result = PhoneSpecificParams.getAudioMode();
        } else {
            if (mode.equals("MODE_NORMAL")) {
                result = AudioManager.MODE_NORMAL;
            } else if (mode.equals("MODE_IN_CALL")) {
                result = AudioManager.MODE_IN_CALL;
            } else if (mode.equals("MODE_IN_COMMUNICATION")) {
                result = AudioManager.MODE_IN_COMMUNICATION;
            }
        }
        return result;
    }

    public String getAudioSpeakerLevel() {
        String value = safeGetValue(SipContainerEnum.audioSpeakerLevel);
        if (value.equals("")) {
            ZKLog.d(TAG, "Missing speaker level parameter, check internal database");
            value = PhoneSpecificParams.getAudioSpeakerLevel();
        }
        return value;
    }

    public String getEchoCancelOption() {
        String value = safeGetValue(SipContainerEnum.echoCancelOption);
        if (value.equals("")) {
            ZKLog.d(TAG, "Missing echo cancel option parameter, check internal database");
            value = PhoneSpecificParams.getEchoCancelOption();
        }
        return value;
    }

    /**
     * Returns the internal map itself, not a copy.
     */
    public HashMap<String, String> getKeyValuePairs() {
        return mMap;
    }

    /**
     * Built from the enum in declaration order, independent of what the map holds.
     */
    public ArrayList<String> getKeys() {
        ArrayList<String> result = new ArrayList<String>();
        for (SipContainerEnum enumVal : SipContainerEnum.values()) {
            result.add(enumVal.name());
        }
        return result;
    }

    public boolean isValid() {
        // safeGetValue never returns null, so validity depends only on authPassword being
        // non-empty.
        return (safeGetValue(SipContainerEnum.authPassword) != null) &&
                !(safeGetValue(SipContainerEnum.authPassword).isEmpty());
    }

    /**
     * Every entry in this map must be present with an equal value in the other map, while extra
     * entries in the other map are ignored; for example {a=1} against {a=1, b=2} gives true, and
     * the reverse gives false.
     */
    public boolean oneWayCompare(SipContainer xc) {
        if (xc == null || mMap == null) {
            return false;
        }

        HashMap<String, String> otherMap = xc.getKeyValuePairs();

        Set<Map.Entry<String, String>> set = mMap.entrySet();
        Iterator<Map.Entry<String, String>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String thisVal = entry.getValue();
            String otherVal = otherMap.get(entry.getKey());
            if (!thisVal.equals(otherVal)) {
                return false;
            }
        }

        return true;
    }

    public String safeGetValue(SipContainerEnum keyEnum) {
        // Returns "" instead of null so callers can call equals or isEmpty on the result directly.
        if (mMap == null) {
            return "";
        }

        String result = mMap.get(keyEnum.name());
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
        // Replaces the whole map with the caller's instance rather than merging keys into it.
        mMap = map;
    }

    public SipContainer() {

    }

    public SipContainer(HashMap<String, String> map) {
        mMap = map;
    }

}
