package se.nordevo.keymessages;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Base class for messages
 *
 */
public class Message {

    // message type
    protected String type = "";

    // message name
    protected String name = "";

    // message id (optional)
    protected String id = "";

    // optional parameters
    protected Vector<MessageParam> params;

    /**
     * Constructor with 3 parameters
     */
    public Message(String type, String name, String id) {
        // Null arguments become empty strings, so a newly built message never holds null fields.
        this.type = (type == null) ? "" : type;
        this.name = (name == null) ? "" : name;
        this.id = (id == null) ? "" : id;
        this.params = new Vector<>();
    }

    /**
     * Default constructor
     */
    public Message() {
        this.type = "";
        this.name = "";
        this.id = "";
        this.params = new Vector<>();
    }

    /**
     * Add parameter to message
     *
     * @param param
     *            Parameter
     */
    public void addParam(MessageParam param) {
        this.addParam(param, true);
    }

    /**
     * Add parameter to message
     *
     * @param param
     *            Parameter
     * @param addOnly
     *            Flag to indicate whether the parameter should only be added,
     *            or added or replace. This parameter is per default set to true
     *            (add-only). If set to false, the parameter will be added or
     *            replace a parameter with the same name.
     */
    public void addParam(MessageParam param, boolean addOnly) {
        // A null parameter is ignored.
        if (param == null) {
            return;
        }

        // If we should replace a parameter with the same name, add to first
        // parameter found with that name
        if (!addOnly) {
            // Only the first parameter with the same name gets the new value. Its position in the
            // list is kept, and later duplicates stay unchanged.
            for (int i = 0; i < params.size(); i++) {
                MessageParam oldParam = params.elementAt(i);
                if ((oldParam.getName()).equals(param.getName())) {
                    oldParam.setValue(param.getValue());
                    return;
                }
            }
        }

        // A new MessageParam built from param is stored, not param itself.
        params.add(new MessageParam(param));
    }

    /**
     * Get message id
     *
     * @return Message id
     */
    public String getId() {
        return id;
    }

    /**
     * Get message as JSON object
     *
     * @return Message as JSON object
     */
    public JSONObject getJson() {
        JSONObject jobj = new JSONObject();

        try {
            jobj.put("type", this.type);
            jobj.put("name", this.name);
            jobj.put("id", this.id);

            // The "params" key is written only when there is at least one parameter; parseJson
            // treats it as optional.
            if (this.params.size() > 0) {

                JSONArray jarr = new JSONArray();

                for (int i = 0; i < this.params.size(); i++) {
                    jarr.put(this.params.elementAt(i).getJson());
                }

                jobj.put("params", jarr);
            }
        } catch (Exception e) {
        }

        return jobj;
    }

    /**
     * Get message name
     *
     * @return Message name
     */
    public String getName() {
        return name;
    }

    /**
     * Get message parameters
     *
     * @return Optional message parameters
     */
    public Vector<MessageParam> getParameters() {
        // This is the live vector, so changes made through it change this message.
        return params;
    }

    /**
     * Get message type
     *
     * @return Message type
     */
    public String getType() {
        return type;
    }

    /**
     * Parse message from JSON string
     *
     * @param jsonString
     *            JSON string representation of message
     *
     * @throws MessageException
     */
    public void parseJson(String jsonString) throws MessageException {
        // Null input leaves the message unchanged.
        if (jsonString == null) {
            return;
        }

        // Results are collected in locals and assigned only after parsing succeeds. A parse that
        // throws leaves the current fields as they were.
        String type = "";
        String name = "";
        String id = "";
        Vector<MessageParam> params = new Vector<>();

        try {

            Object value = new JSONTokener(jsonString).nextValue();
            if (!(value instanceof JSONObject)) {
                throw new MessageException(0, "Message is not a JSON object");
            }
            JSONObject jobj = (JSONObject) value;
            // type, name and id are required; a missing key throws JSONException, rethrown as
            // MessageException with code 0.
            type = jobj.getString("type");
            name = jobj.getString("name");
            id = jobj.getString("id");

            // "params" is left out of messages without parameters
            final JSONArray jParameters = jobj.optJSONArray("params");
            if (jParameters != null) {
                for (int i = 0; i < jParameters.length(); i++) {
                    // Array entries that are not objects are skipped. An object without "name" or
                    // "value" fails the whole parse.
                    final JSONObject jParameter = jParameters.optJSONObject(i);
                    if (jParameter != null) {
                        params.add(new MessageParam(jParameter.getString("name"), jParameter.getString("value")));
                    }
                }
            }

        } catch (JSONException e) {
            throw new MessageException(0, e.getMessage());
        }

        this.type = type;
        this.name = name;
        this.id = id;
        this.params = params;
    }

    /**
     * Remove parameter from message. The first parameter with the specified
     * name will be removed.
     *
     * @param name
     *            Parameter name to remove
     */
    public void removeParam(String name) {
        // A null name removes nothing.
        if (name == null)
            return;

        for (int i = 0; i < this.params.size(); i++) {
            MessageParam param = params.elementAt(i);
            // Only the first match is removed; later parameters with the same name stay.
            if ((param.getName()).equals(name)) {
                params.remove(i);
                break;
            }
        }
    }

    /**
     * Set message id
     *
     * @param id
     *            Message id
     */
    public void setId(String id) {
        // Setters store null as given, unlike the constructors.
        this.id = id;
    }

    /**
     * Set message name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set message type
     *
     * @param type
     *            Message type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Get message as JSON string
     *
     * @return Message as JSON string
     */
    public String toJson() {
        return this.getJson().toString();
    }

    /**
     * Get message as JSON string
     *
     * @return Message as JSON string
     */
    public String toString() {
        return this.toJson();
    }

}
