/*
 * Collects the fixed strings shared between this library and the provider side: one authority from
 * which three content URIs are built, broadcast action names with their extra keys, state key
 * names, a date pattern and a permission name.
 */
package de.fentaro.gww.client_lib;

import android.net.Uri;

public class Constants {
    public static final String AUTHORITY =
            "de.fentaro.gww.library.content_provider"; //[applicationId].library.content_provider

    public static final Uri APPOINTMENTS_URI = Uri.parse(
            "content://" + AUTHORITY + "/" + Constants.APPOINTMENTS);
    public static final Uri ADDRESSES_URI = Uri.parse("content://" + AUTHORITY + "/" + Constants.ADDRESSES);
    public static final Uri RETRIEVE_STATE_URI = Uri.parse("content://" + AUTHORITY + "/" + Constants.STATE);

    //names of return data/keys/extras
    public static final String YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm";

    public static final String EXTRA_LOGIN_STATUS = "extra_login_status";

    /**
     * indicates whether this update was triggered manually or scheduled automatically
     */
    public static final String UPDATE_MANUAL = "extra_update_manual";

    public static final String UPDATE_TYPE = "extra_update_type";

    public static final String UPDATE_ENDED = "extra_update_ended";

    //used in content provider access
    private static final String APPOINTMENTS = "appointments";
    private static final String ADDRESSES = "addresses";
    public static final String STATE = "state";

    /**
     * Key names for the state group addressed by RETRIEVE_STATE_URI; STATE is public while the
     * other two path segments are private, so callers reach those only through the prebuilt URIs.
     */
    public static final String STATE_LOGGED_IN = "logged_in";
    public static final String STATE_IS_ACTIVE = "is_active";
    public static final String STATE_UPDATE_TIMESTAMP = "update_timestamp";

    //action intents
    public static final String TRIGGER_UPDATE_ACTION =
            "de.fentaro.gww.action.trigger_update"; //[applicationId].action.trigger_update
    public static final String UPDATE_ACTION =
            "de.fentaro.gww.action.update"; //[applicationId].action.update

    public static final String NOTIFICATION_STATE_CHANGED =
            "de.fentaro.gww.action.notification_state_changed";

    public static final String LOGIN_ACTION =
            "de.fentaro.gww.action.login"; //[applicationId].action.login
    public static final String ACTIVE_STATE_ACTION =
            "de.fentaro.gww.action.active_state"; //[applicationId].action.active_state
    public static final String EXTRA_ACTIVE_STATE_STATUS = "extra_active_state_status";

    public static final String PERMISSION_NAME =
            "de.fentaro.gww.permission.ACCESS_DATA"; //[applicationId].permission.ACCESS_DATA

    /**
     * The two kinds of data an update can cover; the names match the appointments and addresses
     * path segments in spelling.
     */
    public enum UpdateType {
        appointments, addresses
    }
}
