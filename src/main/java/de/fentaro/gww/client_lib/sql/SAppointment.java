/*
 * Holds one appointment row and names the appointments table and its columns.
 * ALL_APPOINTMENT_COLUMNS fixes the order in which GWWSQLUtil reads the columns by index.
 * Appointments are compared by content rather than by _id.
 */
package de.fentaro.gww.client_lib.sql;

import org.joda.time.DateTime;

public class SAppointment {
	
	public static final String TABLE_APPOINTMENTS = "appointments";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_GGUID = "gguid";
	public static final String COLUMN_START_DATE = "start_date";
	public static final String COLUMN_END_DATE = "end_date";
	public static final String COLUMN_WHOLE_DAY = "whole_day";
	public static final String COLUMN_KEYWORD = "keyword";
	public static final String COLUMN_LOCATION = "location";
	
	/**
	 * This order, index 0 to 6, must stay in step with the reads in
	 * GWWSQLUtil.cursorToAppointment.
	 */
	public static final String[] ALL_APPOINTMENT_COLUMNS = { 
			COLUMN_ID, COLUMN_GGUID, 
			COLUMN_START_DATE, COLUMN_END_DATE,
			COLUMN_WHOLE_DAY,
			COLUMN_KEYWORD, COLUMN_LOCATION
		};
	
	public final long id;
    public final String gguid;
	public final String keyword;
	public final DateTime start;
	public final DateTime end;
	public final String location;
    public final boolean wholeDay;
	
	public SAppointment(long id,String gguid, String keyword, String location, DateTime start, DateTime end, boolean wholeDay) {
		super();
		this.id = id;
        this.gguid = gguid;
        
        this.keyword = keyword;
		this.location = location;
		this.start = start;
		this.end = end;
        this.wholeDay = wholeDay;
    }

	/**
	 * Compare by gguid, start, end, keyword
	 */
	@Override
	public boolean equals(Object o) {
		// id, location and wholeDay play no part, so rows with different _id can be equal. The
		// argument's gguid, start, end and keyword must be non-null, because equals is called on
		// them.
		boolean result = false;
		
		if(o != null && o instanceof SAppointment) {
			SAppointment other = (SAppointment) o;
			
			result = other.gguid.equals(gguid) &&
				other.start.equals(start) &&
				other.end.equals(end) &&
				other.keyword.equals(keyword) &&
				other.keyword.equals(keyword) &&
				other.keyword.equals(keyword)
				;
		}
		
		return result;
	}

}
