/*
 * Loads appointments and addresses from the REST service and writes them into the local tables.
 * fetchAppointments checks the stored credentials and refuses a second fetch while one is running,
 * using the shared appointmentOperation. It then broadcasts the start and asks the service for the
 * data. On success its callback replaces the whole appointments table, stores the update time,
 * broadcasts the end and notifies the plugins. fetchAddress fetches a single address by gguid,
 * inserts or updates its row, and hands the stored row to the caller's callback. Both fetch
 * methods return 0 once the request has started, USER_NOT_VERIFIED when no credentials exist, and
 * fetchAppointments returns -1 when a fetch is already running.
 */
package de.fentaro.gww.library.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import de.fentaro.gww.client_lib.Constants;
import de.fentaro.gww.client_lib.json.JAddress;
import de.fentaro.gww.client_lib.json.JAppointment;
import de.fentaro.gww.client_lib.sql.GWWSQLUtil;
import de.fentaro.gww.client_lib.sql.SAddress;
import de.fentaro.gww.client_lib.sql.SAppointment;
import de.fentaro.gww.client_lib.util.ALog;
import de.fentaro.gww.client_lib.util.Callback;
import de.fentaro.gww.client_lib.util.ErrorManagement;
import de.fentaro.gww.client_lib.util.PreferenceStorage;
import de.fentaro.gww.library.GWWContentProvider;
import de.fentaro.gww.library.R;
import de.fentaro.gww.library.UserCredentials;
import de.fentaro.gww.library.broadcast.BroadcastConnector;
import de.fentaro.gww.library.networking.RestServiceConnector;
import de.fentaro.gww.library.plugin.pebble.PluginManager;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class DatabaseUpdater
{
	/**
	 * State for one kind of fetch; operation is replaced by the one the REST request returns.
	 */
	public static class UpdateOperation
	{
		public ErrorManagement.Operation operation = ErrorManagement.addOperation();
		public boolean isUpdating, hasFailed;
	}

	private static final String LOG_TAG = "DatabaseUpdater";
	private final static int USER_NOT_VERIFIED = 6;
	/**
	 * Static, so one flag guards every appointment fetch in the process; it is cleared only when
	 * the callback runs.
	 */
	private static final UpdateOperation appointmentOperation = new UpdateOperation();

	public static int fetchAppointments(final Context context)
	{
		return fetchAppointments(context, false);
	}

	/**
	 * Unlike the other entry points this needs an instance; done gets null when the fetch returned
	 * nothing.
	 */
	public int fetchAddress(final Context context, String gguid, Callback<SAddress> done)
	{
		UserCredentials user = checkUserVerified(context);
		if(user == null)
		{
			ALog.d(LOG_TAG, "No user verified!");
			return USER_NOT_VERIFIED;
		}

		Callback<JAddress> callback = new Callback<JAddress>()
		{
			@Override
			public void call(JAddress data)
			{
				if(data == null)
					done.call(null);
				else
				{
					GWWDataSource gds = GWWContentProvider.getDataSource(context);
					SAddress address = createOrUpdateAddress(gds, data);
					done.call(address);
				}
			}
		};
		RestServiceConnector.getAddress(context,user.username,user.password, user.server, callback, gguid);
		return 0;
	}

	/**
	 * manual is passed to both broadcasts and the plugins, where it forces a resend to the watch.
	 */
	public static int fetchAppointments(final Context context, final boolean manual)
	{
		UserCredentials user = checkUserVerified(context);
		if(user == null)
		{
			ALog.d(LOG_TAG, "No user verified!");
			return USER_NOT_VERIFIED;
		}
		else if(appointmentOperation.isUpdating)
		{
			ALog.d(LOG_TAG, "Is already fetching appointments.");
			return -1;
		}
		final GWWDataSource gds = GWWContentProvider.getDataSource(context);

		Callback<ArrayList<JAppointment>> callback = new Callback<ArrayList<JAppointment>>()
		{
			@Override
			public void call(ArrayList<JAppointment> data)
			{
				// Cleared first, so a new fetch can start even after a failure.
				appointmentOperation.isUpdating = false;

				// On failure the table, timestamp and broadcasts stay as they were; only hasFailed
				// is set.
				if(data == null)
					appointmentOperation.hasFailed = true;
				else
				{
					appointmentOperation.hasFailed = false;
					createAppointments(gds, data);
					PreferenceStorage.storeData(context, context.getString(R.string.key_update_timestamp), DateTime.now().getMillis());
					BroadcastConnector.sendUpdateEndedBroadcast(context, Constants.UpdateType.appointments, manual);
					// Called after the table has been rewritten, so the plugins' query reads the
					// new rows.
					PluginManager.onUpdateEnded(context, manual);
				}
			}
		};

		// Set before the request starts, so the flag is already true even if the callback runs
		// before getAppointments returns.
		appointmentOperation.isUpdating = true;
		BroadcastConnector.sendUpdateStartedBroadcast(context, Constants.UpdateType.appointments, manual);
		appointmentOperation.operation = RestServiceConnector.getAppointments(context, user, callback);

		return 0;
	}

	private static UserCredentials checkUserVerified(final Context context)
	{
		return UserCredentials.getCredentials(context);
	}

	/**
	 * Clearing and refilling happen under one lock on the database object, so other code locking
	 * on it never sees a half-filled table; an empty list leaves the table empty, and failed
	 * inserts are ignored.
	 */
	public static void createAppointments(GWWDataSource dataSource, ArrayList<JAppointment> data)
	{
		synchronized(dataSource.getDatabase())
		{
			dataSource.getHelper().emptyAppointments(dataSource.getDatabase());
			for(JAppointment a : data)
				createAppointment(dataSource, a);
		}
	}

	/**
	 * Returns null when the insert reports -1; otherwise the row is read back by its new id.
	 */
	private static SAppointment createAndFetchAppointment(GWWDataSource dataSource, JAppointment a)
	{
		long id = createAppointment(dataSource, a);
		if(id == -1)
			return null;

		Cursor c = dataSource.getAppointmentCursorForID(id);
		return GWWSQLUtil.getAppointment(c);
	}

	/**
	 * A row with the same gguid is updated in place, otherwise a new one is inserted; either way
	 * the row id is returned.
	 */
	private static long insertOrUpdateAppointment(GWWDataSource dataSource, JAppointment a)
	{
		Cursor c = dataSource.getAppointmentCursorForGGUID(a.gguid);
		SAppointment appointment = GWWSQLUtil.getAppointment(c);

		if(appointment != null)
			return updateAppointment(dataSource, appointment, a);

		return createAppointment(dataSource, a);
	}

	/**
	 * Both branches read the row back by id, so the caller gets the stored values and not the JSON
	 * object.
	 */
	private static SAddress createOrUpdateAddress(GWWDataSource dataSource, JAddress a)
	{
		Cursor c = dataSource.getAddressCursorForGGUID(a.gguid);
		SAddress address = GWWSQLUtil.getAddress(c);
		long id;
		if(address != null)
		{
			id = updateAddress(dataSource, address, a);
			c = dataSource.getAddressCursorForID(id);
			return GWWSQLUtil.getAddress(c);
		}
		else
		{
			id = createAddress(dataSource, a);
			c = dataSource.getAddressCursorForID(id);
			return GWWSQLUtil.getAddress(c);
		}
	}

	private static long updateAddress(GWWDataSource dataSource, SAddress current, JAddress a)
	{
		ContentValues values = new ContentValues();
		values.put("name", a.getName());
		values.put("gguid", a.gguid);
		values.put("update_stamp", System.currentTimeMillis());

		// Array position i names column mailfieldstr_i, from 1 as the columns do (7 mail and 10
		// phone columns); missing entries become empty strings because the columns are not null,
		// so a value the server no longer has is cleared.
		String[] data = JAddress.IndexedString.asArray(a.getEmails());
		int i = 0;
		for(i = 1;i <= 7;i++)
			values.put("mailfieldstr_" + i, i >= data.length || data[i] == null ? "" : data[i]);

		data = JAddress.IndexedString.asArray(a.getPhones());

		for(i = 1;i <= 10;i++)
			values.put("phonefieldstr_" + i, i >= data.length || data[i] == null ? "" : data[i]);

		// Every mail and phone column is written, unlike createAddress, which writes only the
		// entries present.
		dataSource.getDatabase().update("addresses", values, BaseColumns._ID + " = " + current.id, null);

		return current.id;
	}

	/**
	 * Each entry's index becomes part of the column name, so indices must fall in 1–7 for mail and
	 * 1–10 for phone; columns not written take the schema default of an empty string. Returns the
	 * new row id, or -1 if the insert fails.
	 */
	public static long createAddress(GWWDataSource dataSource, JAddress a)
	{
		ContentValues values = new ContentValues();
		values.put("name", a.getName());
		values.put("gguid", a.gguid);
		values.put("update_stamp", System.currentTimeMillis());

		for(JAddress.IndexedString s : a.getEmails())
			values.put("mailfieldstr_" + s.index, s.value);

		for(JAddress.IndexedString s : a.getPhones())
			values.put("phonefieldstr_" + s.index, s.value);

		return dataSource.getDatabase().insert("addresses", null, values);
	}

	/**
	 * Dates are stored as epoch milliseconds, the form the plugin query compares start_date
	 * against; whole_day becomes 1 or 0.
	 */
	private static long createAppointment(GWWDataSource dataSource, JAppointment a)
	{
		ContentValues values = new ContentValues();
		values.put("keyword", a.keyWord);
		values.put("location", a.location);
		values.put("gguid", a.gguid);
		values.put("start_date", a.startDate.getMillis());
		values.put("end_date", a.endDate.getMillis());
		values.put("whole_day", a.wholeDay ? 1 : 0);

		return dataSource.getDatabase().insert("appointments", null, values);
	}

	/**
	 * Every column, gguid included, is overwritten in the row with the existing id.
	 */
	private static long updateAppointment(GWWDataSource dataSource, SAppointment a, JAppointment data)
	{
		ContentValues values = new ContentValues();
		values.put("keyword", data.keyWord);
		values.put("location", data.location);
		values.put("gguid", data.gguid);
		values.put("start_date", data.startDate.getMillis());
		values.put("end_date", data.endDate.getMillis());
		values.put("whole_day", data.wholeDay ? 1 : 0);

		dataSource.getDatabase().update("appointments", values, BaseColumns._ID + " = " + a.id, null);

		return a.id;
	}
}
