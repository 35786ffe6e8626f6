/*
 * Accepts any object with a DISPLAYNAME field and keeps that value; objectType is not checked, so
 * any record carrying the field passes validation.
 */
package de.fentaro.gww.client_lib.json;

import org.json.JSONObject;

public class JResource extends JGWObject {

    public String displayName;

    public JResource(String jsonString) {
        super(jsonString);
    }

    public JResource(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public boolean validate() {
        if (!hasField(GW_KEY_DISPLAY_NAME)) {
            return false;
        }
        displayName = getField(GW_KEY_DISPLAY_NAME);

        return true;
    }

}
