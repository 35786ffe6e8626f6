package de.fentaro.gww.client_lib.util;

/**
 * A span of time between two epoch millisecond stamps.
 */
public class TimeInterval {

	/**
	 * No order is enforced here: end may lie before start.
	 */
	public final long start;
	public final long end;

	public TimeInterval(long start, long end) {
		this.start = start;
		this.end = end;
	}
}
