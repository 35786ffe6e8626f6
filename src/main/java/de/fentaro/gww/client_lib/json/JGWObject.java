/*
 * Base for the parsed JSON records. Each constructor stores the JSON object, and
 * validateJsonObject() pulls out the id, the nested fields object and an optional objectType, then
 * hands off to the subclass's validate(), whose result becomes isValid(). Because validate() runs
 * inside this constructor, subclass fields are set before the subclass constructor body and before
 * any subclass field initializers run. hasField and getField read only the nested fields object,
 * while isObjectOfType compares against the top-level objectType.
 */
package de.fentaro.gww.client_lib.json;

import de.fentaro.gww.client_lib.util.ALog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Superclass for objects parsed from GW JSON data, extended by actual objects defined in Gatewise
 */
public abstract class JGWObject {
    public JSONObject fields;
    public JSONObject json;
    private boolean isValid = false;
    public String gguid;
    public String objectType;

    /**
     * On malformed text the error is logged and json, fields and the ids stay null, so callers
     * must check isValid() before reading them.
     */
    public JGWObject(String jsonString) {
        try {
            json = new JSONObject(jsonString);
            isValid = validateJsonObject();
        } catch (JSONException e) {
            ALog.e(e, "Error creating JsonObject from JSON string:", jsonString);
            isValid = false;
        }
    }

    public JGWObject(JSONObject jsonObject) {
        try {
            json = jsonObject;
            isValid = validateJsonObject();
        } catch (JSONException e) {
            ALog.e(e, "Error retrieving data from JSON object.");
            isValid = false;
        }
    }

    /**
     * A fields value that is not an object throws JSONException here, which both constructors
     * catch and turn into an invalid object.
     */
    public boolean validateJsonObject() throws JSONException {
        if (json.has(GW_KEY_ID) && json.has(GW_KEY_FIELDS)) {
            fields = json.getJSONObject(GW_KEY_FIELDS);
            gguid = json.getString(GW_KEY_ID);
            if (json.has(GW_KEY_OBJECT_TYPE)) {
                objectType = json.getString(GW_KEY_OBJECT_TYPE);
            } else {
                objectType = null;
            }
            return validate();
        }
        return false;
    }

    public abstract boolean validate();

    public boolean isValid() {
        return isValid;
    }

    public boolean hasField(String fieldKey) {
        return fields.has(fieldKey);
    }

    /**
     * Returns null and logs when the key is absent, so subclasses call hasField first for required
     * values.
     */
    public String getField(String fieldKey) {
        String result = null;
        try {
            result = fields.getString(fieldKey);
        } catch (JSONException e) {
            ALog.e(e, "No field found with key: " + fieldKey);
        }
        return result;
    }

    /**
     * Indicates whether a GWObject is of a specific type, such as "APPOINTMENT" or "ADDRESS"
     *
     * @param type type of the GW object (such as GW_OBJECT_TYPE_APPOINTMENT)
     * @return True if the GW object is of the provied type
     */
    public boolean isObjectOfType(String type) {
        // An object without objectType never matches any type.
        return objectType != null && objectType.equals(type);
    }

    //keys used for GW json data, parsed in subclasses
    public final static String GW_KEY_FIELDS = "fields";
    public final static String GW_KEY_ID = "id";
    public final static String GW_KEY_OBJECT_TYPE = "objectType";
    //field keys
    public final static String GW_KEY_TYPE = "TYPE";
    public final static String GW_KEY_KEY_WORD = "KEYWORD";
    public final static String GW_KEY_START_DATE = "START_DT";
    public final static String GW_KEY_END_DATE = "END_DT";
    public final static String GW_KEY_WHOLE_DAY = "WHOLEDAY";
    public final static String GW_KEY_LOCATION = "GISDESCRIPTION";
    public final static String GW_KEY_PARTICIPANTS = "participants";
    public final static String GW_KEY_PARTICIPANT_GGUID = "PARTICIPANTGGUID";
    public final static String GW_KEY_DISPLAY_NAME = "DISPLAYNAME";
    public final static String GW_KEY_DESCRIPTION = "DESCRIPTION";
    public final static String GW_KEY_OWNERNAME = "OWNERNAME";

    public final static String GW_KEY_NAME = "NAME";
    public final static String GW_KEY_FIRST_NAME = "CHRISTIANNAME";

    public final static String GW_KEY_NOTES = "NOTES2";

    public final static String GW_KEY_DOSSIER_ADDRESSES = "dossier_addresses";

    /**
     * Values compared with the top-level objectType by isObjectOfType; JAppointment, for example,
     * requires APPOINTMENT.
     */
    public final static String GW_OBJECT_TYPE_APPOINTMENT = "APPOINTMENT";
    public final static String GW_OBJECT_TYPE_ADDRESS = "ADDRESS";
    public final static String GW_OBJECT_TYPE_TASK = "TASK";

}
