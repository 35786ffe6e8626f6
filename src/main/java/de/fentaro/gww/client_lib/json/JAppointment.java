/*
 * Turns APPOINTMENT objects into start and end times in the device's default time zone, plus a
 * keyword, location and whole-day flag; appointmentsFromJson applies this to a JSON array and
 * keeps only entries whose validation succeeded.
 */
package de.fentaro.gww.client_lib.json;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JAppointment extends JGWObject {
    public DateTime startDate;
    public DateTime endDate;
    public String location;
    public boolean wholeDay;

    public String keyWord;

    public JAppointment(JSONObject json) {
        super(json);
    }

    public JAppointment(String jsonString) {
        super(jsonString);
    }

    @Override
    public boolean validate() {
        // Both date fields are required; keyword, location and the whole-day flag fall back to
        // empty strings and false.
        if (!isObjectOfType(GW_OBJECT_TYPE_APPOINTMENT) || !hasField(GW_KEY_START_DATE) || !hasField(GW_KEY_END_DATE)) {
            return false;
        }

        keyWord = "";
        if (hasField(GW_KEY_KEY_WORD)) {
            keyWord = getField(GW_KEY_KEY_WORD);
        }

        location = "";
        if (hasField(GW_KEY_LOCATION)) {
            location = getField(GW_KEY_LOCATION);
        }
        wholeDay = false;
        if (hasField(GW_KEY_WHOLE_DAY)) {
            wholeDay = Boolean.parseBoolean(getField(GW_KEY_WHOLE_DAY));
        }

        // The parsed instant keeps its point in time; withZone only changes the zone used for
        // fields such as getHourOfDay below.
        startDate = new DateTime(DateTime.parse(getField(GW_KEY_START_DATE))).withZone(DateTimeZone.getDefault());
        endDate = new DateTime(DateTime.parse(getField(GW_KEY_END_DATE))).withZone(DateTimeZone.getDefault());


        if (wholeDay) {
            //whole-day appointments: move start/end back by their hour of day
            startDate = startDate.plusHours(-startDate.getHourOfDay());
            endDate = endDate.plusHours(-endDate.getHourOfDay());
        }
        return true;
    }

    /**
     * Returns null when the text is not a JSON array or an element is not an object, but an empty
     * list when every element merely fails validation.
     */
    public static ArrayList<JAppointment> appointmentsFromJson(String json) {
        ArrayList<JAppointment> appointments = new ArrayList<JAppointment>();
        try {
            JSONArray apps = new JSONArray(json);
            for (int i = 0; i < apps.length(); i++) {
                JAppointment appointment = new JAppointment(apps.getJSONObject(i));

                if (appointment.isValid()) {
                    appointments.add(appointment);
                }
            }
        } catch (JSONException e) {
            appointments = null;
        }
        return appointments;
    }
}
