/*
 * Reads participant records whose TYPE field must name a ParticipantType, and builds lists of them
 * from a JSON array. validate() replaces the top-level objectType with the lower-cased TYPE value,
 * which pType and toString() then use. usersFromJson follows the same array-walking pattern but
 * builds JUser objects. toJSON writes a participant back in the id/fields shape the constructors
 * read.
 */
package de.fentaro.gww.client_lib.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JParticipant extends JGWObject {

    private final static String TYPE_USER = "user";
    private final static String TYPE_RESOURCE = "resource";

    /**
     * The constant names are lower case so that they match the lower-cased TYPE text.
     */
    public static enum ParticipantType {user, resource}


    public String relatedGGUID;
    public String displayName;
    public ParticipantType pType;
    public String description;

    public JParticipant(JSONObject json) {
        super(json);
    }


    @Override
    public boolean validate() {
        if (!hasField(GW_KEY_PARTICIPANT_GGUID) || !hasField(GW_KEY_DISPLAY_NAME) || !hasField(GW_KEY_TYPE)) {
            return false;
        }
        relatedGGUID = getField(GW_KEY_PARTICIPANT_GGUID);
        displayName = getField(GW_KEY_DISPLAY_NAME);

        // TYPE "USER" becomes "user" and maps to ParticipantType.user; any other word makes
        // valueOf throw and the participant invalid.
        objectType = getField(GW_KEY_TYPE).toLowerCase();
        if (hasField(GW_KEY_DESCRIPTION)) {
            description = getField(GW_KEY_DESCRIPTION);
        } else {
            description = "";
        }
        try {
            pType = ParticipantType.valueOf(objectType);
        } catch (Exception e) {
            return false;
        }

        return true;
    }


    @Override
    public String toString() {
        return displayName + " " + objectType;
    }

    /**
     * Null signals unparsable input or a non-object element; entries that fail validation are
     * skipped without notice.
     */
    public static ArrayList<JParticipant> participantsFromJson(String json) {
        ArrayList<JParticipant> participants = new ArrayList<JParticipant>();
        try {
            JSONArray prs = new JSONArray(json);
            for (int i = 0; i < prs.length(); i++) {
                JParticipant participant = new JParticipant(prs.getJSONObject(i));
                if (participant.isValid()) {
                    participants.add(participant);
                }
            }
        } catch (JSONException e) {
            participants = null;
        }
        return participants;
    }

    public static ArrayList<JUser> usersFromJson(String json) {
        ArrayList<JUser> users = new ArrayList<JUser>();
        try {
            JSONArray parti = new JSONArray(json);
            for (int i = 0; i < parti.length(); i++) {
                JUser participant = new JUser(parti.getJSONObject(i));
                if (participant.isValid()) {
                    users.add(participant);
                }
            }
        } catch (JSONException e) {
            users = null;
        }
        return users;
    }


    /**
     * Expects a valid participant, since pType is set only once validate() succeeds; the output
     * has no objectType key, and TYPE is written in lower case, which validate() accepts when
     * reading it back.
     */
    public JSONObject toJSON() {
        JSONObject json = null;
        try {
            json = new JSONObject();

            JSONObject fields = new JSONObject();
            json.put(GW_KEY_FIELDS, fields);
            json.put(GW_KEY_ID, gguid);


            fields.put(GW_KEY_PARTICIPANT_GGUID, relatedGGUID);
            fields.put(GW_KEY_DISPLAY_NAME, displayName);
            fields.put(GW_KEY_TYPE, pType.name());
            fields.put(GW_KEY_DESCRIPTION, description);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
