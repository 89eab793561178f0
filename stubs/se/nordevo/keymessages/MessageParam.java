/*
 * Stand-in for the native keysip/jeventsip SIP engine's message library (no library here): one
 * name/value parameter of a KEYSIP message (see Message, which is the project's own).
 */
package se.nordevo.keymessages;

import org.json.JSONException;
import org.json.JSONObject;

/** A named string value carried in a Message; serialised as {"name":..,"value":..}. */
public class MessageParam {

    private final String name;
    private String value;

    public MessageParam(String name, String value) {
        this.name = (name == null) ? "" : name;
        this.value = (value == null) ? "" : value;
    }

    /** Copy constructor. */
    public MessageParam(MessageParam other) {
        this(other.name, other.value);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = (value == null) ? "" : value;
    }

    public JSONObject getJson() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("name", name);
            jobj.put("value", value);
        } catch (JSONException e) {
            // Both values are non-null strings, so put cannot fail.
        }
        return jobj;
    }

    @Override
    public String toString() {
        return getJson().toString();
    }
}
