/*
 * Defines the schema of the two tables and the SQLiteOpenHelper callbacks that build it. onCreate
 * creates both tables, and onUpgrade drops both and creates them again, so all stored data is lost
 * on a version change. The two tables are emptied in different ways: addresses are dropped and
 * recreated, while appointments have their rows deleted and keep the table.
 */
package de.fentaro.gww.library.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class GWWSQLHelper extends SQLiteOpenHelper
{
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "gww.db";

	private static final String APPOINTMENT_TABLE = "appointments";
	private static final String ADDRESS_TABLE = "addresses";

	/**
	 * keyword and location are not null, so an appointment without them fails to insert; dates are
	 * integer milliseconds.
	 */
	private static final String APPOINTMENTS_DATABASE_CREATE = "create table appointments(_id integer primary key autoincrement, gguid text not null,start_date integer,end_date integer,whole_day integer,keyword text not null,location text not null);";

	/**
	 * The 7 mail and 10 phone columns default to an empty string, so an insert may leave any of
	 * them out; gguid, name and update_stamp must be given.
	 */
	private static final String ADDRESS_DATABASE_CREATE = "create table addresses(_id integer primary key autoincrement, update_stamp integer not null,mailfieldstr_1 text not null DEFAULT '',mailfieldstr_2 text not null DEFAULT '',mailfieldstr_3 text not null DEFAULT '',mailfieldstr_4 text not null DEFAULT '',mailfieldstr_5 text not null DEFAULT '',mailfieldstr_6 text not null DEFAULT '',mailfieldstr_7 text not null DEFAULT '',phonefieldstr_1 text not null DEFAULT '',phonefieldstr_2 text not null DEFAULT '',phonefieldstr_3 text not null DEFAULT '',phonefieldstr_4 text not null DEFAULT '',phonefieldstr_5 text not null DEFAULT '',phonefieldstr_6 text not null DEFAULT '',phonefieldstr_7 text not null DEFAULT '',phonefieldstr_8 text not null DEFAULT '',phonefieldstr_9 text not null DEFAULT '',phonefieldstr_10 text not null DEFAULT '',gguid text not null,name text not null);";

	public GWWSQLHelper(Context context)
	{
		// onUpgrade runs only when DATABASE_VERSION is raised above the version stored in the
		// file.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		createAppointments(database);
		createAddresses(database);
	}

	private void createAddresses(SQLiteDatabase database)
	{
		database.execSQL(ADDRESS_DATABASE_CREATE);
	}

	private void createAppointments(SQLiteDatabase database)
	{
		database.execSQL(APPOINTMENTS_DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.w(GWWSQLHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Both tables are dropped before onCreate, since its plain create statements would fail on
		// an existing table.
		dropAppointments(db);
		dropAddresses(db);
		onCreate(db);
	}

	private void dropAddresses(SQLiteDatabase db)
	{
		// IF EXISTS lets this run on a database where the table was never created.
		String sql = "DROP TABLE IF EXISTS " + ADDRESS_TABLE;
		db.execSQL(sql);
	}

	public void dropAppointments(SQLiteDatabase db)
	{
		String sql = "DROP TABLE IF EXISTS " + APPOINTMENT_TABLE;
		db.execSQL(sql);
	}

	public void emptyAddresses(SQLiteDatabase database)
	{
		dropAddresses(database);
		// recreate the dropped table empty
		createAddresses(database);
	}

	public void emptyAppointments(SQLiteDatabase database)
	{
		// Deleting rows keeps the table, and because _id is AUTOINCREMENT, new ids continue above
		// those already used.
		database.delete(APPOINTMENT_TABLE, null, null);
	}
}
