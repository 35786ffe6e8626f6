/*
 * Handles the widget's broadcasts: system update requests, settings and update-trigger actions,
 * data updates, login and active-state changes, notification-setting changes and clicks on list
 * items, then renders the widget after every broadcast that has an action. The data state read
 * from a content provider is cached in a static field; invalidateState drops it so the next render
 * queries it again, and forces that render to be full. Each re-read starts or stops TickService to
 * match. Clicks look up the appointment by gguid in AppointmentManager and either open a generated
 * gbt file in the other app or show a toast and InfoDialog.
 */
package de.fentaro.gww.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import de.fentaro.gww.client_lib.Constants;
import de.fentaro.gww.client_lib.util.ALog;
import de.fentaro.gww.client_lib.util.State;
import de.fentaro.gww.client_lib.util.Util;
import de.fentaro.gww.library.activities.SettingsActivity;
import de.fentaro.gww.library.broadcast.PeriodicAndWakeBroadcastReceiver;
import de.fentaro.gww.widget.connectors.GWAppConnector;
import de.fentaro.gww.widget.data.Appointment;
import de.fentaro.gww.widget.data.AppointmentManager;
import de.fentaro.gww.widget.render.WidgetRenderer;

import java.io.File;

public class Widget extends AppWidgetProvider {

    // Intent actions and extras handled by the widget
    public static final String ACTION_LIST_ITEM_CLICKED = "de.fentaro.gww.widget.action.list_item_clicked";
    public final static String SHOW_GLOBAL_SETTINGS = "de.fentaro.gww.widget.action.show_global_settings";
    public final static String ITEM_SHOW_OPTIONS = "de.fentaro.gww.widget.action.show_appointment_options";
    public final static String TRIGGER_UPDATE = "de.fentaro.gww.widget.action.trigger_update";
    public final static String ITEM_GUUID = "extra_gguid";
    private final static String LOG_TAG = "GW_W";
    /**
     * Null means unknown; static, so it is shared by all widget instances in the process.
     */
    private static State state = null;
    /**
     * Starts true so the first active render in a process is a full one.
     */
    private static boolean forceFullRender = true;

    /**
     * Queries the provider only when nothing is cached, so TickService is started or stopped once
     * per re-read, not on every render.
     */
    private static State getState(Context context) {
        if (state == null) {
            Cursor c = context.getContentResolver().query(Constants.RETRIEVE_STATE_URI,
                    null, null, null, null);
            state = State.cursorToState(c);
            changeState(context, state);
        }
        return state;
    }

    private static void changeState(Context context, State state) {
        if (state == State.active)
            TickService.startService(context);
        else
            TickService.stopService(context);
    }


    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Runs when the last widget is removed, so the ongoing notification goes with it.
        NotificationManager.getInstance(context).cancelNotification(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget callbacks, such as onDisabled, before the
        // custom actions below.
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (action != null) {
            ALog.d(LOG_TAG, action);

            if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                // After the sleep or wake check, the cached state is dropped so the render below
                // reads it again.
                PeriodicAndWakeBroadcastReceiver.checkSleepOrWake(context);
                invalidateState(context);
            } else if (action.equals(SHOW_GLOBAL_SETTINGS)) {
                showSettings(context);
            } else if (action.equals(Constants.UPDATE_ACTION)) {
                handleUpdate(context, intent);
            } else if (action.equals(Constants.LOGIN_ACTION)) {
                handleLogin(context, intent);
            } else if (action.equals(Constants.ACTIVE_STATE_ACTION)) {
                handleStateChange(context, intent);
            } else if (action.equals(Constants.NOTIFICATION_STATE_CHANGED)) {
                //Full reset if notification changes.
                ALog.d(LOG_TAG, "Invalidated notification state.");
                // The appointment manager is rebuilt first, so the notification manager is
                // refreshed with a new to-notify list while keeping its remembered states.
                AppointmentManager.invalidateInstance(context);
                NotificationManager.getInstance(context).invalidate(context,
                        AppointmentManager.getInstance(context).getToNotify());
            } else if (action.equals(TRIGGER_UPDATE)) {
                Util.sendTriggerUpdateBroadcast(context);
            } else if (action.equals(ACTION_LIST_ITEM_CLICKED)) {
                // A click without a gguid returns before rendering.
                if (!intent.hasExtra(ITEM_GUUID))
                    return;

                String gguid = intent.getStringExtra(ITEM_GUUID);

                Appointment app = AppointmentManager.getInstance(context).getAppointmentWithGGUID(gguid);

                if (app != null) {
                    // The appointment is written to a gbt file, which is then handed to the other
                    // app.
                    File f = GWAppConnector.genGBTFile(context, app);
                    GWAppConnector.openGWApp(context, f);
                }
            } else if (action.equals(ITEM_SHOW_OPTIONS)) {
                if (!intent.hasExtra(ITEM_GUUID))
                    return;

                String gguid = intent.getStringExtra(ITEM_GUUID);

                Appointment app = AppointmentManager.getInstance(context).getAppointmentWithGGUID(gguid);

                if (app != null)
                    showAppointmentDialog(context, app);
            }

            // Reached for every non-null action, including unmatched ones.
            render(context);
        }
    }

    private void showAppointmentDialog(Context context, Appointment app) {
        Toast.makeText(context, app.keyword, Toast.LENGTH_SHORT).show();
        // A receiver's context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(new Intent(context, InfoDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void showSettings(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void invalidateState(Context context) {
        state = null;
        forceFullRender = true;
    }

    /**
     * Example: after invalidateState, an active state renders fully once and later renders
     * incrementally. Inactive, no-local-data and any other state pick the matching view and render
     * without that flag; repeated getState calls return the cached value.
     */
    public static void render(Context context) {
        if (getState(context) == State.active) {
            WidgetRenderer.setActive(context);
            WidgetRenderer.render(context, forceFullRender);
            forceFullRender = false;
        } else {
            if (getState(context) == State.inactive)
                WidgetRenderer.setInactive(context);
            else if (getState(context) == State.noLocalData)
                WidgetRenderer.setNoLocalData(context);
            else
                WidgetRenderer.setNoUser(context);
            WidgetRenderer.render(context);
        }
    }

    private void handleStateChange(Context context, Intent intent) {
        // Only the presence of the extra is checked; its value is not read.
        if (intent.hasExtra(Constants.EXTRA_ACTIVE_STATE_STATUS)) {
            invalidateState(context);
        }
    }

    private void handleLogin(Context context, Intent intent) {
        if (intent.hasExtra(Constants.EXTRA_LOGIN_STATUS)) {
            boolean isLoggedIn = intent.getBooleanExtra(Constants.EXTRA_LOGIN_STATUS, false);

            // On logout the notification is removed; either way the state is read again on the
            // next render.
            if (!isLoggedIn) {
                NotificationManager.getInstance(context).cancelNotification(context);
            }
            invalidateState(context);
        }
    }

    private void handleUpdate(Context context, Intent intent) {
        if (intent.hasExtra(Constants.UPDATE_ENDED) && intent.hasExtra(Constants.UPDATE_TYPE)) {
            // valueOf throws IllegalArgumentException if the extra names no UpdateType constant.
            Constants.UpdateType t = Constants.UpdateType.valueOf(intent.getStringExtra(Constants.UPDATE_TYPE));
            boolean updateEnded = intent.getBooleanExtra(Constants.UPDATE_ENDED, true);
            // Only the end of an appointments update drops both the cached state and the
            // appointment data.
            if (t == Constants.UpdateType.appointments && updateEnded) {
                ALog.d(LOG_TAG, "Update ended call received.");
                invalidateState(context);
                AppointmentManager.invalidateInstance(context);
            }
        }
    }
}
