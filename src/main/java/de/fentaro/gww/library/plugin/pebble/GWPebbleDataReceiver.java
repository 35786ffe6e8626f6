/*
 * Keeps a queue of watch messages, one per appointment starting within the next eight hours, and
 * sends them to the watch app one at a time. onDataUpdated rebuilds the queue through prepareData
 * only when the appointment list differs from the last one built, then sends the head of the
 * queue. Later messages go out one per event: when the watch sends data (receiveData) or when a
 * connected broadcast arrives. The static fields old and msgs are shared by every instance and by
 * the static entry point.
 */
package de.fentaro.gww.library.plugin.pebble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import de.fentaro.gww.client_lib.Constants;
import de.fentaro.gww.client_lib.sql.GWWSQLUtil;
import de.fentaro.gww.client_lib.sql.SAppointment;
import de.fentaro.gww.client_lib.util.ALog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

import org.joda.time.DateTime;

public class GWPebbleDataReceiver extends PebbleKit.PebbleDataReceiver
{
	public static final String LOG_TAG = "GW_Pebble";
	private static final UUID PEBBLE_APP_UUID = UUID.fromString("8a000be8-5b5f-42e2-b39b-0ed9ec3b7666");

	/**
	 * Snapshot of the list the current queue was built from; null forces the next prepareData to
	 * rebuild even if nothing changed.
	 */
	private static LinkedList<SAppointment> old;
	/**
	 * Pending dictionaries in send order; the head is removed only once it has been handed to the
	 * watch.
	 */
	private static final LinkedList<PebbleDictionary> msgs = new LinkedList<>();

	public GWPebbleDataReceiver()
	{
		super(PEBBLE_APP_UUID);
	}

	public static void onDataUpdated(final Context context,boolean manual)
	{
		// A manual update drops the snapshot so the watch gets the full list again even when
		// unchanged.
		if(manual)
			old = null;

		prepareData(context);
		// Runs even when prepareData found no change, so any message still left in the queue is
		// sent.
		sendDataFromQueue(context);
	}
	public void registerConnectedReceiver(Context context)
	{
		PebbleKit.registerPebbleConnectedReceiver(context, new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				ALog.d(LOG_TAG, "Received Pebble connected broadcast!");
				sendDataFromQueue(context);
			}
		});
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		ALog.d(LOG_TAG,"Received: "+intent.getAction());
		String action = intent.getAction();

		// Connection broadcasts are handled here; everything else goes to the superclass, which
		// calls receiveData for data from the watch.
		if(action != null && action.equals("com.getpebble.action.PEBBLE_CONNECTED"))
		{
			ALog.d(LOG_TAG, "Pebble connected broadcast!");
			sendDataFromQueue(context);
		}
		else
			super.onReceive(context, intent);
	}

	@Override
	public void receiveData(Context context, int transactionId, PebbleDictionary data)
	{
		ALog.d(LOG_TAG, MessageFormat.format("Received value={0} for key: VERSION ({1}) and {2} for key INDEX ({3})",data.getInteger(MSG_KEYS.MSG_VERSION_KEY.ordinal()), MSG_KEYS.MSG_VERSION_KEY.ordinal(),data.getInteger(MSG_KEYS.MSG_INDEX_KEY.ordinal()), MSG_KEYS.MSG_INDEX_KEY.ordinal()));
		// The watch's message is acknowledged before the next one is sent.
		PebbleKit.sendAckToPebble(context, transactionId);

		if(msgs.size() > 0)
			sendDataFromQueue(context);
	}

	private static void sendDataFromQueue(Context context)
	{
		if(!msgs.isEmpty())
		{
			if(PebbleKit.isWatchConnected(context)) {
				// The transaction id is the queue length before removal, so three queued messages
				// go out with ids 3, 2, 1.
				PebbleKit.sendDataToPebbleWithTransactionId(context, PEBBLE_APP_UUID, msgs.get(0), msgs.size());
				msgs.remove(0);
			}
			else
				ALog.d(LOG_TAG, "Pebble is not connected!");
		}
		else
			ALog.d(LOG_TAG,"No data to send!");
	}

	/**
	 * Prepares the messages for the pebble app from the appointments of the next 8 hours.
	 *
	 * @return Return {@code true} if we prepared data to send to Pebble, {@code false} otherwise (e.g. there are no changes in the data).
	 */
	private static boolean prepareData(Context context)
	{
		String nowStr = Long.toString(DateTime.now().getMillis());
		String inEightHoursStr = Long.toString(DateTime.now().plusHours(8).getMillis());

		Cursor cursor = context.getContentResolver().query(Constants.APPOINTMENTS_URI,
				SAppointment.ALL_APPOINTMENT_COLUMNS, "start_date > ? AND start_date < ?", new String[]{nowStr, inEightHoursStr},
				"start_date");

		// Query bounds are exclusive and sorted by start, so with now 12:00 an appointment at
		// exactly 12:00 or 20:00 is not sent.
		ArrayList<SAppointment> newList = GWWSQLUtil.getAllAppointments(cursor);
		boolean different = false;

		if(old == null || newList.size() != old.size())
			different = true;

		// Same size is checked first, so the element loop can index old safely.
		if(!different)
			for(int i = 0;i < newList.size();i++)
				if(!newList.get(i).equals(old.get(i)))
				{
					different = true;
					break;
				}
		if(!different)
		{
			ALog.d(LOG_TAG, "No changes in the data detected.");
			return false;
		}

		old = new LinkedList<>();
		old.addAll(newList);

		// The queue is replaced, not appended to, so unsent messages from an older list are
		// dropped.
		msgs.clear();
		DateTime now = new DateTime();
		// The zone's current offset in seconds; the watch gets local times.
		int utcOffset = now.getZone().getOffset(null) / 1000;

		ALog.d(LOG_TAG, "offsetFromUtc = " + utcOffset);

		for(int i = 0;i < newList.size();i++)
		{
			SAppointment a = newList.get(i);
			ALog.d(LOG_TAG, i + ": " + a.keyword + " " + a.start.getHourOfDay() + ":" + a.start.getMinuteOfHour());
			PebbleDictionary data = new PebbleDictionary();
			data.addInt8(MSG_KEYS.MSG_VERSION_KEY.ordinal(), (byte) 1);
			// Indices start at 1 and are cast to a signed byte.
			data.addInt8(MSG_KEYS.MSG_INDEX_KEY.ordinal(), (byte) (i + 1));
			data.addString(MSG_KEYS.MSG_NAME_KEY.ordinal(), a.keyword);
			// Seconds since the epoch plus the zone offset; the int cast holds only until the year
			// 2038.
			data.addInt32(MSG_KEYS.MSG_TIMESTAMP_KEY.ordinal(), (int) ((a.start.getMillis() / 1000)+utcOffset));
			msgs.add(data);
		}

		return true;
	}

	/**
	 * Ordinals serve as dictionary keys: version 0, index 1, name 2, timestamp 3.
	 */
	private enum MSG_KEYS
	{
		MSG_VERSION_KEY,
		MSG_INDEX_KEY,
		MSG_NAME_KEY,
		MSG_TIMESTAMP_KEY,
		MSG_KEYS_COUNT
	}
}
