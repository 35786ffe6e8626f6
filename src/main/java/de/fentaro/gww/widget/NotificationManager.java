/*
 * Keeps a single ongoing notification about the next appointment to start or end, and plays sound
 * or vibrates only when an appointment's remembered state changes. A singleton reads three
 * preference flags once, when it is built. updateNotification splits the appointments into waiting
 * and ending ones, records each gguid's state in a cache and passes the appointment to show, with
 * a change flag, to makeNotification. invalidate builds a fresh instance to pick up new settings
 * and copies the cache into it, while cancelNotification removes the notification and empties the
 * cache, so a later update treats every appointment as new.
 */
package de.fentaro.gww.widget;

import android.app.Notification;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import de.fentaro.gww.client_lib.util.ALog;
import de.fentaro.gww.client_lib.util.PreferenceStorage;
import de.fentaro.gww.widget.data.Appointment;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationManager {

    /**
     * This is the id used to identify an notification.
     */
    private final static int NOTIFICATION_ID = 314159;

    /**
     * This is the tag used to identify notifications.
     */
    public final static String NOTIFICATION_TAG = "gw_cas_remind_me";

    private final static String LOG_TAG = "GW_NM";

    /**
     * This singleton instance.
     */
    private static NotificationManager instance = null;


    /**
     * The remembered notification state.
     */
    private final HashMap<String, NotificationState> cache = new HashMap<String, NotificationState>();

    /**
     * True if notifications were activated in the settings.
     */
    private final boolean showNotifications;
    /**
     * Read once in the constructor and applied only to updates that carry a state change.
     */
    private final boolean hasVibrate;
    private final boolean hasSound;

    /**
     * With notifications switched off, any notification left from an earlier instance is removed
     * at once.
     */
    private NotificationManager(Context context) {
        showNotifications = PreferenceStorage.getBoolean(context, context.getString(R.string.key_gw_has_notification));
        hasVibrate = PreferenceStorage.getBoolean(context, context.getString(R.string.key_gw_notification_vibrate));
        hasSound = PreferenceStorage.getBoolean(context, context.getString(R.string.key_gw_notification_sound));
        if (!showNotifications) {
            cancelNotification(context);
        }
    }

    /**
     * Created lazily on first use; only invalidate replaces the instance later.
     */
    public static NotificationManager getInstance(Context context) {
        if (instance == null)
            instance = new NotificationManager(context);
        return instance;
    }

    /**
     * Shows the first waiting appointment in list order, or the first ending one when none is
     * waiting. Example: for [A ending, B waiting, C waiting], waiting is [B, C], ending is [A],
     * and B is shown.
     */
    public void updateNotification(Context context, ArrayList<Appointment> data) {
        ALog.d(LOG_TAG, "update not: " + (data == null ? 0 : data.size()));
        if (!this.showNotifications || data == null || data.size() == 0) {
            cancelNotification(context);
            return;
        }
        ArrayList<Appointment> waiting = new ArrayList<Appointment>();
        ArrayList<Appointment> ending = new ArrayList<Appointment>();

        Appointment first = null;
        for (Appointment app : data) {
            if (app.state == Appointment.AppointmentState.waiting) {
                if (first == null)
                    first = app;
                waiting.add(app);
            } else {
                ending.add(app);
            }
        }

        // Data is not empty here, and every appointment that is not waiting went into ending, so
        // ending has at least one entry.
        if (first == null)
            first = ending.get(0);

        boolean hasChange = false;

        // A waiting appointment counts as a change only the first time it is seen. Entries stay
        // until cancelNotification clears the cache.
        for (Appointment app : waiting) {
            NotificationState t = cache.get(app.gguid);
            if (t == null) {
                cache.put(app.gguid, NotificationState.comingUp);
                hasChange = true;
            }
        }


        // An ending appointment counts as a change when it is new or was cached as comingUp, so
        // the alert for an appointment that has begun fires once.
        for (Appointment app : ending) {
            NotificationState t = cache.get(app.gguid);
            if (t == null) {
                cache.put(app.gguid, NotificationState.ending);
                hasChange = true;
            }
            if (t == NotificationState.comingUp) {
                hasChange = true;
                cache.put(app.gguid, NotificationState.ending);
            }
        }
        makeNotification(context, first, hasChange);
    }

    private void makeNotification(Context context, Appointment app, boolean hasChange) {

        String title = app.keyword;

        String state;
        if (app.state == Appointment.AppointmentState.waiting)
            state = "Beginnt in ";
        else
            state = "Endet in ";

        String leftText = "wenigen Sekunden";
        // Example: 0 minutes shows "wenigen Sekunden", 1 shows "einer Minute" and 5 shows "5
        // Minuten".
        int mins = app.getRemainingMinutes().getMinutes();
        if (mins == 1) {
            leftText = "einer Minute";
        } else if (mins > 1) {
            leftText = mins + " Minuten";
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle(title)
                        .setContentText(state + leftText);
        // Builds a URI for the bundled raw alarm sound from the package name and the resource id.
        Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm);
        if (alarmSound == null) {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // Sound and vibration are cleared first, so an update without a change replaces the
        // notification silently.
        mBuilder.setVibrate(null);
        mBuilder.setSound(null);

        ALog.d(LOG_TAG, "State change: " + hasChange);
        if (hasChange) {
            if (hasSound)
                mBuilder.setSound(alarmSound);
            if (hasVibrate)
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        // This ongoing flag makes the notification persist.
        mBuilder.setOngoing(true);

        // Gets an instance of the NotificationManager service
        android.app.NotificationManager mNotifyMgr =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        mNotifyMgr.notify(NOTIFICATION_TAG, NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Clearing the cache makes the next update alert again for every appointment.
     */
    public void cancelNotification(Context context) {
        cache.clear();
        android.app.NotificationManager mNotifyMgr =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
    }

    /**
     * This recreates the instance with the current settings, keeps the remembered
     * states and updates the notification with <code>data</code>.
     *
     * @param context A context
     * @param data    An array list.
     */
    public void invalidate(Context context, ArrayList<Appointment> data) {
        // Store data
        HashMap<String, NotificationState> tmp = this.cache;

        // Create new
        instance = new NotificationManager(context);

        // Copies the remembered states so appointments already alerted stay silent under the new
        // settings. If the new settings disable notifications, updateNotification cancels and
        // clears them again.
        for (String i : tmp.keySet()) {
            instance.cache.put(i, tmp.get(i));
        }

        // Update
        instance.updateNotification(context, data);
    }

    /**
     * comingUp marks a waiting appointment already seen; ending marks one seen after it stopped
     * waiting.
     */
    public enum NotificationState {
        comingUp,
        ending,
    }
}
