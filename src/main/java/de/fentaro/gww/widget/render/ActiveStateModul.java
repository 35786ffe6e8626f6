/*
 * Renders the widget's main layout: a header built from AppointmentManager's active list and next
 * appointment, plus an appointment list fed by WidgetRemoteViewsFactoryService. A full render
 * installs the remote adapter and the click template. A partial render redraws the header and asks
 * the list to reload. Header values come from the manager's last update, so they reflect that
 * update's clock rather than the render time.
 */
package de.fentaro.gww.widget.render;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import de.fentaro.gww.client_lib.util.ALog;
import de.fentaro.gww.client_lib.util.DateUtil;
import de.fentaro.gww.widget.R;
import de.fentaro.gww.widget.Widget;
import de.fentaro.gww.widget.data.Appointment;
import de.fentaro.gww.widget.data.AppointmentManager;

import java.util.ArrayList;

/**
 * Widget is in the active state and displays calendar entries
 * 
 */
public class ActiveStateModul extends RenderModul {

	private static final String LOG_TAG = "GW_ASM";
	
	private final Intent 			listServiceIntent;
	private final PendingIntent 	listItemClick;
	private final PendingIntent 	settingsIntent;
	
	public ActiveStateModul(Context ctx,  int layout_id) {
		super(ctx, layout_id);
		
		// Setup the pending intents
		listServiceIntent = new Intent(ctx, WidgetRemoteViewsFactoryService.class);
		// Request code 0 with no flags means any equal intent, with the same action and component,
		// resolves to one shared PendingIntent, including the settings intents of the other
		// modules.
		listItemClick 	= PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, Widget.class).setAction(Widget.ACTION_LIST_ITEM_CLICKED), 0);
		
		Intent settings = new Intent(ctx, Widget.class);
		settings.setAction(Widget.SHOW_GLOBAL_SETTINGS);
		
		settingsIntent	 = PendingIntent.getBroadcast(ctx, 0, settings, 0);
	}
	
	@Override
	public void applyChangesFull(Context ctx, RemoteViews rv, int id) {

		renderHeader(ctx, rv);
		
		// Setup the remote adapter
		renderList(rv, id);
	}
	
	@Override
	public void applyChangesPartial(Context ctx, RemoteViews rv, AppWidgetManager manager, int id) {
		
		renderHeader(ctx, rv);
		
		// Notify list view of updates
		Log.d(LOG_TAG, "Notify list update.");
		// RenderModul.render sets ids before calling this, so each per-id call notifies the lists
		// of every widget.
		manager.notifyAppWidgetViewDataChanged(ids, R.id.act_lv_appointments);
	}
	
	private void renderHeader(Context ctx, RemoteViews rv) {
		// Update header texts
		Appointment a = AppointmentManager.getInstance(ctx).getNext();
		ArrayList<Appointment> active = AppointmentManager.getInstance(ctx).getActive();
		
		rv.setOnClickPendingIntent(R.id.act_iv_settings, settingsIntent);

		ALog.d(LOG_TAG, "Next appoinment: " + a);

		// With nothing active, the label appears only if the next appointment starts today.
		// Otherwise the header shows the first active keyword plus a count of the rest, so three
		// active appointments give "keyword (2 weitere)".
		if (active.size() == 0) {
			rv.setTextViewText(R.id.act_txt_header, (a != null && a.startsToday ? "N\u00e4chster Termin:" : ""));
		} else {
			rv.setTextViewText(R.id.act_txt_header, active.get(0).keyword + (active.size() > 1 ? " (" + (active.size() - 1) + " weitere)" : ""));
		}

		// The manager assigns next only from waiting appointments, so its remaining minutes count
		// down to its start.
		if (a != null && a.startsToday) {
			rv.setViewVisibility(R.id.act_txt_no_more_appointments, View.INVISIBLE);
			rv.setViewVisibility(R.id.act_active_app_container, View.VISIBLE);

			// Update text views
			rv.setTextViewText(R.id.act_txt_app_name, a.keyword);

			
			// Is minutes left..?
			if (a.getRemainingMinutes().getMinutes() > 60) {

				// ... no, hours!
				rv.setViewVisibility(R.id.act_progress_first, View.INVISIBLE);
				rv.setViewVisibility(R.id.act_progress_second, View.INVISIBLE);
				
				// More than 60 minutes shows truncated hours and zero-padded leftover minutes: 135
				// gives "2" and "15". Exactly 60 falls to the minutes branch.
				rv.setTextViewText(R.id.act_txt_time, (a.getRemainingMinutes().toStandardHours().getHours()) + "");
				rv.setTextViewText(R.id.act_txt_time_extra, String.format("%02d",(a.getRemainingMinutes().getMinutes() % 60)));
				rv.setTextViewText(R.id.act_txt_time_unit, "STD");

			} else {

				int progressMax = 60;
				
				// ... yes!
				if (a.getRemainingMinutes().getMinutes() == 0) {
					// Zero means less than a full minute remains, because minutesBetween
					// truncates.
					rv.setTextViewText(R.id.act_txt_time, "<1");
					rv.setTextViewText(R.id.act_txt_time_extra, "");
					rv.setTextViewText(R.id.act_txt_time_unit, "MIN");
				} else {
					rv.setTextViewText(R.id.act_txt_time, (a.getRemainingMinutes().getMinutes()) + "");
					rv.setTextViewText(R.id.act_txt_time_extra, "");
					rv.setTextViewText(R.id.act_txt_time_unit, "MIN");
				}

				// The bar fills as the start nears. With 45 minutes left the progress is 15 of 60
				// on the first bar. With 5 left it is 55, which is over 50, so the second bar is
				// used instead.
				int progress = (progressMax - a.getRemainingMinutes().getMinutes());

				if (progress > 50) {
					rv.setViewVisibility(R.id.act_progress_first, View.INVISIBLE);
					rv.setViewVisibility(R.id.act_progress_second, View.VISIBLE);
					rv.setProgressBar(R.id.act_progress_second, progressMax, progress, false);
				} else {
					rv.setViewVisibility(R.id.act_progress_first, View.VISIBLE);
					rv.setViewVisibility(R.id.act_progress_second, View.INVISIBLE);
					rv.setProgressBar(R.id.act_progress_first, progressMax, progress, false);
				}
			}

			rv.setTextViewText(R.id.act_txt_app_name, a.keyword);
			rv.setTextViewText(R.id.act_txt_app_duration, DateUtil.timeAsString(a.start) + " - " + DateUtil.timeAsString(a.end));

		} else {
			// No upcoming appointment today
			rv.setViewVisibility(R.id.act_txt_no_more_appointments, View.VISIBLE);
			rv.setViewVisibility(R.id.act_active_app_container, View.INVISIBLE);
		}
	}

	private void renderList(RemoteViews rv, int id) {
		// The same Intent object is reused for every id, so its extra and data are overwritten on
		// each call.
		listServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// Stores the extras in the data URI so that intents for different widget ids do not
		// compare equal and share one cached factory. The previous data is cleared first so that
		// it is not embedded again.
		listServiceIntent.setData(null);
		listServiceIntent.setData(Uri.parse(listServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));

		// The framework merges each list item's click into this broadcast template. The empty view
		// shows when the adapter has no items.
		rv.setPendingIntentTemplate(R.id.act_lv_appointments, listItemClick);
		rv.setEmptyView(R.id.act_lv_appointments, R.id.act_txt_empty);
		rv.setRemoteAdapter(R.id.act_lv_appointments, listServiceIntent);
		
		Log.d(LOG_TAG, "Set remote adapter");
	}

}
