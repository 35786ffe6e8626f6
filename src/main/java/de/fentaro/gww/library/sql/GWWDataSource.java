/*
 * Wraps the SQLite helper and hands out one writable database, opening it on first use and again
 * after it has been closed. Every query goes through getDatabase, so callers never need to open
 * the database first. The query methods select all columns of the appointments or addresses table
 * by gguid, by row id, or by a where clause and sort order the caller passes in. The returned
 * cursors belong to the caller.
 */
package de.fentaro.gww.library.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import de.fentaro.gww.client_lib.sql.SAddress;
import de.fentaro.gww.client_lib.sql.SAppointment;

public class GWWDataSource
{
	public final static String DATABASE_NAME = "gww.db";
	public final static int DATABASE_VERSION = 1;
	// Database fields
	private SQLiteDatabase database;
	/**
	 * Creates and upgrades the schema; close() on it also closes the database handed out here.
	 */
	private GWWSQLHelper dbHelper;

	public GWWDataSource(final Context context)
	{
		dbHelper = new GWWSQLHelper(context);
	}

	/**
	 * Opens up the database as a writeable DB.
	 *
	 * @throws SQLException
	 */
	public void openWriteable() throws SQLException
	{
		// Opening may run the helper's onCreate or onUpgrade first if the file is new or older.
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Returns the writeable DB, opening it first if it is not open.
	 */
	public SQLiteDatabase getDatabase()
	{
		// A closed handle, for example after close(), is reopened instead of being returned.
		if(database == null || !database.isOpen())
			openWriteable();

		return database;
	}

	public void close()
	{
		dbHelper.close();
	}

	public Cursor getAppointmentCursorForGGUID(final String ggUID)
	{
		return getDatabase().query("appointments",
						SAppointment.ALL_APPOINTMENT_COLUMNS, "gguid = ?", new String[] {ggUID}, null, null, null);
	}

	public Cursor getAppointmentCursorForID(final long id)
	{
		// The id goes in as a string bind argument rather than being spliced into the SQL.
		return getDatabase().query("appointments",
						SAppointment.ALL_APPOINTMENT_COLUMNS, BaseColumns._ID + " = ?", new String[] {String.valueOf(id)}, null, null, null);
	}

	/**
	 * A null where selects every row; sortBy is a plain ORDER BY clause.
	 */
	public Cursor getAllAppointmentsCursor(final String where, final String[] values, final String sortBy)
	{
		return getDatabase().query("appointments",
						SAppointment.ALL_APPOINTMENT_COLUMNS, where, values, null, null, sortBy);
	}

	public GWWSQLHelper getHelper()
	{
		return dbHelper;
	}

	public Cursor getAllAddresses(final String where, final String[] values, final String sortBy)
	{
		return getDatabase().query("addresses", SAddress.ALL_ADDRESS_COLUMNS, where, values, null, null, sortBy);
	}

	public Cursor getAddressCursorForGGUID(final String ggUID)
	{
		return getDatabase().query("addresses",
						SAddress.ALL_ADDRESS_COLUMNS, "gguid = ?", new String[] {ggUID}, null, null, null);
	}

	public Cursor getAddressCursorForID(final long id)
	{
		return getDatabase().query("addresses",
						SAddress.ALL_ADDRESS_COLUMNS, BaseColumns._ID + " = ?", new String[] {String.valueOf(id)}, null, null, null);
	}
}
