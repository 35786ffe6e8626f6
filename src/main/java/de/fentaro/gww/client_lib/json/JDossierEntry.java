/*
 * Reads a record holding two object types and two GGUIDs; validate() requires all four fields and
 * does not check objectType.
 */
package de.fentaro.gww.client_lib.json;

import org.json.JSONObject;

public class JDossierEntry extends JGWObject {

    private final static String GW_KEY_OBJECT_TYPE1 = "OBJECTTYPE1";
    private final static String GW_KEY_OBJECT_TYPE2 = "OBJECTTYPE2";
    private final static String GW_KEY_GGUID1 = "GGUID1";
    private final static String GW_KEY_GGUID2 = "GGUID2";

    public String type1;
    public String type2;
    public String gguid1;
    public String gguid2;

    public JDossierEntry(JSONObject json) {
        super(json);
    }

    @Override
    public boolean validate() {
        // A record missing any one of the four keys is invalid and leaves all four public fields
        // null.
        if (!hasField(GW_KEY_OBJECT_TYPE1) || !hasField(GW_KEY_OBJECT_TYPE2) || !hasField(GW_KEY_GGUID1) || !hasField(GW_KEY_GGUID2)) {
            return false;
        }
        gguid1 = getField(GW_KEY_GGUID1);
        gguid2 = getField(GW_KEY_GGUID2);
        type1 = getField(GW_KEY_OBJECT_TYPE1);
        type2 = getField(GW_KEY_OBJECT_TYPE2);
        return true;
    }
}
