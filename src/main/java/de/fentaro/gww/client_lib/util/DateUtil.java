/*
 * Formats Joda DateTime values for display and as yyyy-MM-dd strings, and compares them by
 * calendar day. The shared formatters are immutable and print each value in its own time zone.
 * getAppointmentDuration chooses between them based on the whole-day flag, timeOnly, and whether
 * start and end fall on the current day.
 */
package de.fentaro.gww.client_lib.util;

import de.fentaro.gww.client_lib.sql.SAppointment;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtil {
	
	private static final DateTimeFormatter fullDateFormat = DateTimeFormat.forPattern("EEEE, dd.MMMM");
	private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("E, dd.MM");
	private static final DateTimeFormatter hourMinuteFormat = DateTimeFormat.forPattern("HH:mm");
	
	private static final DateTimeFormatter restQueryFormat = DateTimeFormat.forPattern("yyyy-MM-dd");

	/**
	 * Check if a day is in a interval. Time of the days get ignored.
	 * @param toCheck day to check
	 * @param start start of the interval
	 * @param end end of the interval
	 * @return is day is in start and end
	 */
	public static boolean isDateOnlyInInterval(DateTime toCheck, DateTime start, DateTime end) {
		// Compares the year first, then the day of year, so both bounds are inclusive. For
		// example, with start on day 360 of one year and toCheck on day 5 of the next, s is true
		// through the second clause.
		boolean s = 
				(toCheck.getYear() == start.getYear() && toCheck.getDayOfYear() >= start.getDayOfYear()) ||
				(start.getYear() < toCheck.getYear())
				;
		
		boolean e = 
				(toCheck.getYear() == end.getYear() && toCheck.getDayOfYear() <= end.getDayOfYear()) ||
				(end.getYear() > toCheck.getYear())
				;

		return s && e;
	}

	public static boolean isDateTimeOnSameDay(DateTime dt, DateTime day) {
		return day.getYear() == dt.getYear() && day.getDayOfYear() == dt.getDayOfYear();
	}
	
	/**
	 * @return the duration of the appointment as readable string
	 */
	public static String getAppointmentDuration(SAppointment a, boolean timeOnly) {
		String dur = "";
		
		if(a.wholeDay) {
			// Whole-day appointments get this fixed German label whatever timeOnly is.
			dur = "ganzt\u00e4gig";
		} else {
			if(timeOnly) {
				dur = String.format("%s - %s",
					DateUtil.timeAsString(a.start)
					, DateUtil.timeAsString(a.end));
			} else {
				// "Today" is taken in the default zone, while each DateTime is judged by its own
				// year and day of year.
				DateTime today = new DateTime(DateTimeZone.getDefault()); 
				
				boolean startsToday = isDateTimeOnSameDay(today, a.start);
				boolean endsToday = isDateTimeOnSameDay(today, a.end);
				
				// An appointment on one day other than today prints as "E, dd.MM  HH:mm-HH:mm":
				// the date once, then both times.
				if(!startsToday && isDateTimeOnSameDay(a.start, a.end)) {
					dur = String.format("%s  %s-%s",
						DateUtil.dateAsString(a.start)
						, DateUtil.timeAsString(a.start)
						, DateUtil.timeAsString(a.end)
					);
				} else {
					
					// Each end shows only the time if it falls today, otherwise the short date.
					// For example, starting today and ending tomorrow gives "HH:mm - E, dd.MM".
					String durStart = (startsToday ?
							DateUtil.timeAsString(a.start)
							: DateUtil.dateAsString(a.start)
							);
							
					String durEnd = (endsToday ?
						DateUtil.timeAsString(a.end)
						: DateUtil.dateAsString(a.end)
						);
						
					dur = String.format("%s - %s",
						durStart
						, durEnd
					);
				}
			}
		}
		
		return dur;
	}
	
	
	/**
	 * @return 'yyyy-MM-dd'
	 */
	public static String dateAsRestQueryDate(DateTime d) {
		return restQueryFormat.print(d);
	}
	
	/**
	 * @return 'E, dd.MM' (Mon, 12.02)
	 */
	public static String dateAsString(DateTime d) {
		return dateFormat.print(d);
	}
	
	/**
	 * @return 'EEEE, dd.MMMM' (Monday, 10.01)
	 */
	public static String dateNowFull() {
		return fullDateFormat.print(new DateTime(DateTimeZone.getDefault()));
	}
	
	/**
	 * @return 'HH:mm' (16:56)
	 */
	public static String timeAsString(DateTime t) {
		return hourMinuteFormat.print(t);
	}
	
	public static String fullDateAsString(DateTime d) {
		return fullDateFormat.print(d);
	}
	
	public static String leadingZero(long i) {
		// Pads values up to 9 to two digits: 7 gives "07" and 12 stays "12".
		return (i > 9 ? String.valueOf(i) : "0" + i);
	}
	
}
