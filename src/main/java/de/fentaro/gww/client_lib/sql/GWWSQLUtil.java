/*
 * Turns Android database cursor rows into SAddress and SAppointment objects by reading each column
 * at a fixed position. The single-row readers convert only the first row. The list readers walk
 * every row and then close the cursor. Both use private converters that return null for a null
 * cursor or one positioned past the end.
 */
package de.fentaro.gww.client_lib.sql;

import android.database.Cursor;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class GWWSQLUtil {
	
	/**
	 * Returns null for a null or empty cursor and does not close it, so the caller still owns the
	 * cursor.
	 */
	public static SAppointment getAppointment(Cursor cursor) {
		SAppointment appointment = null;

		if (cursor != null) {
			if(cursor.moveToFirst()){
				appointment = cursorToAppointment(cursor);
			}
		}
		
		return appointment;
	}
	
	private static SAppointment cursorToAppointment(Cursor cursor) {
		SAppointment a = null;

		if (cursor != null && !cursor.isAfterLast()) {
			// Indices follow ALL_APPOINTMENT_COLUMNS: 0 _id, 1 gguid, 2 start, 3 end, 4 whole_day,
			// 5 keyword, 6 location.
			long id = cursor.getLong(0);
			String gguid = cursor.getString(1);

			long startStamp = cursor.getLong(2);
			long endStamp = cursor.getLong(3);
			// Any positive stored value means whole-day, so 1 gives true and 0 gives false.
			boolean wholeDay = cursor.getInt(4) > 0;
			String keyword = cursor.getString(5);
			String location = cursor.getString(6);
			
			DateTime start = new DateTime(startStamp);
			DateTime end = new DateTime(endStamp);
			
			a = new SAppointment(id, gguid, 
					keyword, location
					, start, end, wholeDay
			);
		}

		return a;
	}
	
	public static ArrayList<SAddress> getAllAddresses(Cursor cursor) {
		ArrayList<SAddress> result = null;

		if (cursor != null) {
			result = new ArrayList<SAddress>();
			// On an empty cursor the loop body never runs and an empty list is returned; a null
			// cursor gives null instead.
			cursor.moveToFirst();

			SAddress a = null;
			while (!cursor.isAfterLast()) {
				a = cursorToAddress(cursor);
				result.add(a);
				cursor.moveToNext();
			}

			// Muss closed werden
			cursor.close();
		}
		
		return result;
	}
	
	public static SAddress getAddress(Cursor cursor) {
		SAddress a = null;
		
		if (cursor != null) {
			if(cursor.moveToFirst()){
				a = cursorToAddress(cursor);
			}
		}
		
		return a;
	}
	
	private static SAddress cursorToAddress(Cursor cursor) {
		SAddress a = null;

		if (cursor != null && !cursor.isAfterLast()) {
			long id = cursor.getLong(0);
			String gguid = cursor.getString(1);

			String name = cursor.getString(2);
			
			long updateStampLong = cursor.getLong(3);

			String[] mail = new String[7];
			String[] phone = new String[10];
			// mail and phone columns follow the update stamp, see SAddress.ALL_ADDRESS_COLUMNS
			int current = 4;
			for (int i = 0; i < 7; i++) {
				mail[i] = cursor.getString(current);
				current++;
			}

			for (int i = 0; i < 10; i++) {
				phone[i] = cursor.getString(current);
				current++;
			}

			a = new SAddress(id, gguid, name, new DateTime(updateStampLong), mail, phone);
		}

		return a;
	}
	
	public static ArrayList<SAppointment> getAllAppointments(Cursor cursor) {
		ArrayList<SAppointment> result = null;

		if (cursor != null) {
			result = new ArrayList<SAppointment>();
			cursor.moveToFirst();

			SAppointment a = null;
			while (!cursor.isAfterLast()) {
				a = cursorToAppointment(cursor);
				result.add(a);
				cursor.moveToNext();
			}

			// Muss closed werden
			cursor.close();
		}
		
		return result;
	}
	
}
