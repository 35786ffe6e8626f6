/*
 * Builds a State from a cursor row whose columns 0 to 2 hold the logged-in flag, the active flag
 * and an update stamp.
 */
package de.fentaro.gww.client_lib.util;

import android.database.Cursor;

public enum State {
	inactive,
	notLoggedIn,
	active, 
	noLocalData;
	
	public static State cursorToState(Cursor c) {
		State state = null;
		
		// Returns null for a null or empty cursor, which is left open; otherwise the cursor is
		// closed after the row is read.
		if( c != null && c.getCount() > 0 ){
			c.moveToFirst();
			
			boolean loggedIn = c.getInt(0) > 0;
			boolean active = c.getInt(1) > 0;
			long updateStamp = c.getLong(2);
			
			c.close();
			
			state = setState(loggedIn, active, updateStamp);
		}
		
		return state;
	}
	
	public static State setState(boolean loggedIn, boolean active, long updateStamp){
		State s;
		if(loggedIn) {
			s = (active ? State.active : State.inactive);
			if(s == State.active) {
				// A stamp of -1 turns active into noLocalData: (true, true, -1) gives noLocalData.
				if(updateStamp == -1) {
					s = State.noLocalData;
				}
			}
		} else {
			s = State.notLoggedIn;
		}
		
		return s;
	}
}
