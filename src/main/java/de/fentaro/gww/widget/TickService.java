package de.fentaro.gww.widget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import de.fentaro.gww.client_lib.util.ALog;
import de.fentaro.gww.widget.data.AppointmentManager;

/**
 * Runs while the widget is active and lets the appointment manager update its states, the
 * header and the reminder once a minute, on the system's time tick.
 */
public class TickService extends Service {

	private static final String LOG_TAG = "GW_TS";

	private final BroadcastReceiver tickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppointmentManager.getInstance(context).update(context);
		}
	};

	public static void startService(Context context) {
		context.startService(new Intent(context, TickService.class));
	}

	public static void stopService(Context context) {
		context.stopService(new Intent(context, TickService.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// ACTION_TIME_TICK reaches only receivers registered in code, never ones declared in the
		// manifest, so the service has to stay alive to hold this registration.
		registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		ALog.d(LOG_TAG, "Tick service started.");
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate; without it the receiver outlives the service.
		unregisterReceiver(tickReceiver);
		ALog.d(LOG_TAG, "Tick service stopped.");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound.
		return null;
	}
}
