/*
 * Reads user records that must carry DISPLAYNAME and OID, keeping those plus an optional address
 * GGUID and e-mail address; JParticipant.usersFromJson builds these from a JSON array.
 */
package de.fentaro.gww.client_lib.json;

import org.json.JSONObject;

public class JUser extends JGWObject {

    private final static String GW_KEY_OID = "OID";
    private final static String GW_KEY_ADDRESS_GGUID = "GGUIDOFADDRESSRECORD";
    private final static String GW_KEY_EMAIL_ADDRESS = "EMAILADDRESS";

    public String oid;
    public String addressGGUID;
    public String displayName;
    public String emailAddress;

    public JUser(String jsonString) {
        super(jsonString);
    }

    public JUser(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public boolean validate() {
        if (!hasField(GW_KEY_DISPLAY_NAME) || !hasField(GW_KEY_OID)) {
            return false;
        }
        oid = getField(GW_KEY_OID);
        displayName = hasField(GW_KEY_DISPLAY_NAME) ? getField(GW_KEY_DISPLAY_NAME) : getField(GW_KEY_OWNERNAME);
        // Optional values stay null when absent, unlike the empty-string defaults in JAppointment
        // and JParticipant.
        if (hasField(GW_KEY_ADDRESS_GGUID)) {
            addressGGUID = getField(GW_KEY_ADDRESS_GGUID);
        }

        if (hasField(GW_KEY_EMAIL_ADDRESS)) {
            emailAddress = getField(GW_KEY_EMAIL_ADDRESS);
        }

        return true;
    }

}
