/*
 * Names the parameters carried by keysip Message events and looks up their values by name. Each
 * lookup scans a parameter vector in order. getParamStrByName returns the value of the first
 * match, and getParamStringsByName collects the values of all matches in order. The Message
 * overload unwraps getParameters and delegates to the vector version. Null arguments give null
 * instead of an exception.
 */
package com.zalteria.sdk.android.internal.service.sip;

import java.util.ArrayList;
import java.util.Vector;

import se.nordevo.keymessages.Message;
import se.nordevo.keymessages.MessageParam;

public class SipEventUtils {
    public static final String SIP_STATUS = "SIP_STATUS";

    public static final String PARAM_CODE = "CODE";
    /**
     * The same string as SIP_STATUS, so either constant finds the same parameter.
     */
    public static final String PARAM_SIP_STATUS = SIP_STATUS;
    public static final String PARAM_SIP_STATUS_TEXT = "SIP_STATUS_TEXT";

    public static final String PARAM_SIP_CALL_ID = "SIP_CALL_ID";
    public static final String PARAM_REMOTE_URI = "REMOTE_URI";
    public static final String PARAM_CALL_STATE = "CALL_STATE";
    public static final String PARAM_REMOTE_CONTACT = "REMOTE_CONTACT";

    public static final String PARAM_REG_STATE = "REG_STATE";
    public static final String PARAM_MESSAGE = "MESSAGES";

    public static final String PARAM_STUN_TEST_RESOLVED = "STUN_TEST_RESOLVED";
    public static final String PARAM_SIP_HEADER = "SIP_HEADER";


    public static final String PARAM_MEDIA_STATE = "MEDIA_STATE";
    public static final String PARAM_MUTED = "MUTED";

    public static final String PARAM_COMMAND = "COMMAND";
    public static final String PARAM_ORIENTATION = "ORIENTATION";

    /**
     * For parameters NAME=a, NAME=b, looking up NAME returns a; later duplicates are ignored, and
     * null means no match or null input.
     */
    public static String getParamStrByName(Vector<MessageParam> params, String paramName) {
        if (null == params || null == paramName) {
            return null;
        }
        for (MessageParam mp : params) {
            // Calling equals on paramName, which is checked non-null above, keeps a parameter with
            // a null name from throwing.
            if (paramName.equals(mp.getName())) {
                return mp.getValue();
            }
        }
        return null;
    }

    /**
     * For CODE=1, X=2, CODE=3, looking up CODE gives [1, 3]. Null input gives null, but no match
     * gives an empty list, so callers must handle both.
     */
    public static ArrayList<String> getParamStringsByName(Vector<MessageParam> message,
                                                          String paramName) {
        if (null == message || paramName == null) {
            return null;
        }
        ArrayList<String> strings = new ArrayList<String>();
        for (MessageParam messageParam : message) {
            if (paramName.equals(messageParam.getName())) {
                strings.add(messageParam.getValue());
            }
        }

        return strings;
    }

    /**
     * A null result can mean a null event, a null name, or no matching parameter in the event.
     */
    public static String getParamStrByName(Message sipEvent, String paramName) {
        if (null == sipEvent || paramName == null) {
            return null;
        }

        return SipEventUtils.getParamStrByName(sipEvent.getParameters(), paramName);
    }
}
