package de.fentaro.gww.widget.data;

import android.content.Context;
import android.database.Cursor;

import de.fentaro.gww.client_lib.Constants;
import de.fentaro.gww.client_lib.sql.GWWSQLUtil;
import de.fentaro.gww.client_lib.sql.SAppointment;
import de.fentaro.gww.client_lib.util.ALog;
import de.fentaro.gww.client_lib.util.PreferenceStorage;
import de.fentaro.gww.widget.NotificationManager;
import de.fentaro.gww.widget.R;
import de.fentaro.gww.widget.render.WidgetRenderer;

import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.DateTime;

/**
 * Singleton holding the appointments shown by the widget
 * 
 */
public class AppointmentManager {

	private static final String LOG_TAG = "GW_AM";
	
	// The data this manager holds
	private final ArrayList<Appointment> data;

	// The "Static" data, updated with every call to update, and read on demand.
	private final ArrayList<Appointment> toNotify = new ArrayList<Appointment>();
	private Appointment next;
	private final ArrayList<Appointment> active = new ArrayList<Appointment>();

	// Trigger minutes for notifications
	private int triggerMinutes = 10;

	// This instance is a singleton.
	private static AppointmentManager instance;
	
	/**
	 * Loads only appointments whose end lies after the current time, ordered by start_date. The
	 * waiting branch in update() relies on this order so that the first waiting appointment
	 * becomes next.
	 */
	private AppointmentManager(Context ctx) {
		ALog.d(LOG_TAG, "Initializing appointment manager.");

		// Init notification trigger minutes
		getTriggerMinutesFromPreferences(ctx);
		
		// Query db for entries
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(Constants.APPOINTMENTS_URI, SAppointment.ALL_APPOINTMENT_COLUMNS,
					"end_date > ?", new String[] { DateTime.now().getMillis() + "" }, "start_date");
		} catch (Exception e) {
			ALog.e(LOG_TAG, e);
			e.printStackTrace();
		}

		// If the query threw, c is still null here; the parse result is then logged as a failure
		// and fromList turns it into an empty list.
		ArrayList<SAppointment> list = GWWSQLUtil.getAllAppointments(c);
		if (list == null)
			ALog.d(LOG_TAG, "This should not have happened! Failed to parse appointment list!!!");

		this.data = Appointment.fromList(list);
	}

	/**
	 * Invalidate current manager and create a new one, updating itself immediately
	 * 
	 * @param ctx
	 */
	public static void invalidateInstance(Context ctx) {
		// The old instance is replaced entirely, and its lists are not cleared. Callers holding
		// references from getActive or getToNotify keep stale data.
		instance = new AppointmentManager(ctx);
		instance.update(ctx);
	}

	/**
	 * Re-reads the notification setting to determine for how many minutes an appointment triggers a notification.
	 * 
	 * @param ctx
	 */
	public static void invalidateTriggerMinutes(Context ctx) {
		AppointmentManager.getInstance(ctx).getTriggerMinutesFromPreferences(ctx);
	}

	public static AppointmentManager getInstance(Context ctx) {
		// Create instance if null and do first update
		if (instance == null) {
			// Not synchronized, so concurrent first calls may build two instances; the last
			// assignment wins.
			instance = new AppointmentManager(ctx);
			instance.update(ctx);
		}
		// always return the instance of the current appointment manager.
		return instance;
	}

	private void getTriggerMinutesFromPreferences(Context ctx) {
		try {
			// A missing or non-numeric preference falls back to 10 minutes.
			triggerMinutes = Integer.valueOf(PreferenceStorage.getString(ctx, ctx.getString(R.string.key_gw_notification_trigger_time)));

		} catch (Exception e) {
			e.printStackTrace();
			ALog.d(LOG_TAG, "Failed to parse trigger minutes!");
			triggerMinutes = 10;
		}
	}

	/**
	 * Loop the data and update every appointment. Fill the manager´s static holding data. Also update the notifications and update the widget´s header section.
	 */
	public void update(Context ctx) {
		// Must run regularly: state, next and the notification lists change only here. Passed
		// appointments are removed from data permanently.
		ALog.d(LOG_TAG, "Update called.");

		boolean appointmentRemoved = false;
		boolean notificationStateChanged = false;
		boolean activeChanged = false;

		// Clear lists to add fresh sections
		active.clear();
		toNotify.clear();

		// Set current time for updating all appointments with the same delta
		DateTime now = DateTime.now();

		// Create temp ref to the current state of the appointment
		Appointment.AppointmentState s;

		// Iterate all appointments, update state and add them if necessary
		Iterator<Appointment> iterator = data.iterator();
		while (iterator.hasNext()) {
			Appointment a = iterator.next();

			// Capture current state before update
			s = a.state;
			// Every appointment is updated against the same now, so states stay consistent with
			// each other.
			a.update(now);

			// -------------------------------------------------
			// Update all data for notifications
			// -------------------------------------------------
			if (s != a.state)
				notificationStateChanged = true;

			if (a.state == Appointment.AppointmentState.passed) {

				// Update manager data
				if (a == next) {
					activeChanged = true;
					next = null;
				}

				// Note that at least one appointment has been removed
				appointmentRemoved = true;

				// If necessary, remove possible notification #
				notificationStateChanged = true;

				// Remove - not to be added to any list
				iterator.remove();

			} else if (a.state == Appointment.AppointmentState.active) {

				// Update manager data
				if (a == next) {
					activeChanged = true;
					next = null;
				}

				// Check for notification
				boolean needToNotify = (a.getRemainingMinutes().getMinutes() <= triggerMinutes);

				if (needToNotify) {
					notificationStateChanged = true;
					toNotify.add(a);
				}

				// Add to active list
				active.add(a);

			} else {

				// Update next appointment if necessary.
				if (next == null) {
					next = a;
				}

				// Appointment is waiting => check if need to notify for waiting appointment
				boolean needToNotify = (a.getRemainingMinutes().getMinutes() <= triggerMinutes);

				// Check for notification 
				if (needToNotify) {
					notificationStateChanged = true;
					toNotify.add(a);
				}
			}
		}

		// Update notification if necessary
		if (notificationStateChanged)
			NotificationManager.getInstance(ctx).updateNotification(ctx, toNotify);

		// Update the first header texts
		WidgetRenderer.renderActiveHeader(ctx);

		ALog.d(LOG_TAG, "Update next: " + next);
		ALog.d(LOG_TAG, "Data: " + data.size());
	}

	/** Get the next one or null, depending if there are any events for the widget anymore or not. */
	public Appointment getNext() {
		return next;
	}

	/** Return a list of currently active appointments. This list is refilled with every call to the manager´s update method. */
	public ArrayList<Appointment> getActive() {
		return active;
	}

	public ArrayList<Appointment> getData() {
		return data;
	}

	/** Linear search for the appointment with the given gguid. */
	public Appointment getAppointmentWithGGUID(String gguid) {

		if (gguid != null) {
			for (Appointment a : data)
				if (a.gguid.equals(gguid))
					return a;
		}

		return null;

	}

	/** Returns the current list of appointments to notify about. This list is filled with every call to the manager´s update method. */
	public ArrayList<Appointment> getToNotify() {
		return toNotify;
	}
}
