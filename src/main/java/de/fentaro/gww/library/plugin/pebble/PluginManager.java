package de.fentaro.gww.library.plugin.pebble;

import android.content.Context;

import de.fentaro.gww.client_lib.util.ALog;

/**
 *
 * Notifies all plugins when an update has ended.
 * Currently there is only the Pebble plugin.
 *
 */
public class PluginManager
{
	private static final String LOG_TAG = "GW_PM";

	/**
	 * Forwards the manual flag so a manual update always resends data to the watch.
	 */
	public static void onUpdateEnded(final Context context,boolean manual)
	{
		GWPebbleDataReceiver.onDataUpdated(context, manual);
		ALog.d(LOG_TAG, "Update called for all plugins.");
	}
}
