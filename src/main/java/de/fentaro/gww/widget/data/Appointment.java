/*
 * Wraps a stored appointment with values derived from the moment of construction: whether it
 * starts and ends today, the part of it inside today, its full interval, and a duration string.
 * State and remaining minutes are the only values that change. The constructor computes them once
 * through update, and callers call update again with a shared clock.
 */
package de.fentaro.gww.widget.data;

import de.fentaro.gww.client_lib.sql.SAppointment;
import de.fentaro.gww.client_lib.util.DateUtil;
import de.fentaro.gww.client_lib.util.TimeInterval;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class Appointment extends SAppointment {

	public enum AppointmentState {
		waiting, active, passed
	};

	public final TimeInterval	today;
	public final TimeInterval	total;

	public AppointmentState state;

	public final boolean		startsToday;
	public final boolean		endsToday;

	public final String			duration;

	/** Updated from within the manager via the update method */
	private Minutes				remainingMinutes;

	public Minutes getRemainingMinutes() {
		return remainingMinutes;
	}

	public Appointment(SAppointment a) {
		// a.keyword must be non-null because it is trimmed. A blank or whitespace-only keyword is
		// replaced by a placeholder label, while a non-blank keyword keeps its untrimmed text.
		super(a.id, a.gguid, a.keyword.trim().length() == 0 ? "[kein Name]" : a.keyword, a.location, a.start, a.end, a.wholeDay);

		// Check for when it starts and ends
		DateTime now = DateTime.now();
		// These flags are computed once against the construction time; update never changes them.
		startsToday = DateUtil.isDateTimeOnSameDay(this.start, now);
		endsToday = DateUtil.isDateTimeOnSameDay(this.end, now);

		// Setup time interval for today
		today = new TimeInterval(startsToday ? start.getMillis() : now.withTimeAtStartOfDay().getMillis(), endsToday ? end.getMillis()
				: now.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).getMillis());

		// Setup the full interval of the appointment
		total = new TimeInterval(start.getMillis(), end.getMillis());

		// Get a working start state
		update(now);

		// Setup all data that doesn´t need to be updated later on
		duration = DateUtil.getAppointmentDuration(this, true);
	}
	
	/**
	 * Both boundaries count as active: at exactly the start or end millis the result is active.
	 */
	public Appointment.AppointmentState getAppointmentState(DateTime now) {
		if (now.getMillis() < start.getMillis()) {
			return Appointment.AppointmentState.waiting;
		} else if(now.getMillis() > end.getMillis()) { 
			return Appointment.AppointmentState.passed;
		} else {
			return Appointment.AppointmentState.active;
		}
	}

	public void update(DateTime now) {
		state = getAppointmentState(now);
		// A waiting appointment counts down to its start, and an active or passed one to its end,
		// which is negative once passed. Partial minutes are truncated. For example, start 10:00
		// at 9:50 gives 10, and 59 seconds left gives 0.
		remainingMinutes = (state == AppointmentState.waiting ? Minutes.minutesBetween(now, start) : Minutes.minutesBetween(now, end));
	}

	/**
	 * A null input yields an empty list, never null.
	 */
	public static ArrayList<Appointment> fromList(ArrayList<SAppointment> list) {

		ArrayList<Appointment> data;
		if (list == null)
			data = new ArrayList<Appointment>();
		else {
			data = new ArrayList<Appointment>();
			for (SAppointment sa : list)
				data.add(new Appointment(sa));
		}

		return data;
	}
}
