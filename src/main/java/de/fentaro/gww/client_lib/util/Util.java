/*
 * Holds two Android helpers. One opens a settings activity in another package by explicit
 * component, with FLAG_ACTIVITY_NEW_TASK so a context that is not an activity can start it. The
 * other broadcasts Constants.TRIGGER_UPDATE_ACTION and logs that it did.
 */
package de.fentaro.gww.client_lib.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import de.fentaro.gww.client_lib.Constants;

public class Util {

    private static final String LOG_TAG = "GW_U";

	public static void showGlobalSettings(Context context) {
		Intent dialogIntent = new Intent(Intent.ACTION_VIEW);
		dialogIntent.setComponent(new ComponentName("de.fentaro.gww.library", "de.fentaro.gww.library.activities.SettingsActivity"));
		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(dialogIntent);
	}

    public static void sendTriggerUpdateBroadcast(Context context) {
        Intent i = new Intent(Constants.TRIGGER_UPDATE_ACTION);
        context.sendBroadcast(i);

        ALog.d(LOG_TAG, "Send trigger update broadcast." );
    }
	
}
