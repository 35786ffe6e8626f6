/*
 * Supplies the rows of the widget's collection list from appointments in the next seven days. The
 * service hands out a WidgetFactory, which builds every row once in initViews, first when it is
 * constructed and again on each onDataSetChanged, and stores them in an array that getCount and
 * getViewAt read by position. Appointments are grouped per day and then turned into entries:
 * today's appointments with no header, a date header before each later day that has appointments,
 * and one shared header plus a no-appointments row for each run of later empty days.
 */
package de.fentaro.gww.widget.render;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.fentaro.gww.client_lib.util.DateUtil;
import de.fentaro.gww.widget.R;
import de.fentaro.gww.widget.Widget;
import de.fentaro.gww.widget.data.Appointment;
import de.fentaro.gww.widget.data.AppointmentManager;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class WidgetRemoteViewsFactoryService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetFactory(getApplicationContext());
	}

	public static class WidgetFactory implements RemoteViewsFactory {

		private static final String LOG_TAG = "WID_FAC";
		private Context context;
		private RemoteViews[] views;
		int counter = 0;

		public WidgetFactory(Context context) {
			this.context = context;
			initViews();
		}

		/**
		 * Sorts appointments into seven consecutive days starting today by comparing each start
		 * with the current day. Each pass scans all the data, and an appointment outside the
		 * window goes into no bucket.
		 */
		private void initViews() {

			DateTime currentDay = new DateTime();
			ArrayList<RemoteViews> rows = new ArrayList<>();

			ArrayList<Appointment> data = AppointmentManager.getInstance(context).getData();
			AppointmentsEntry[] days = new AppointmentsEntry[7];
			int i;
			for (i = 0; i < days.length; i++) {
				days[i] = new AppointmentsEntry();
			}

			for (int day = 0; day < 7; day++) {
				for (Appointment a : data) {
					if (DateUtil.isDateTimeOnSameDay(a.start, currentDay)) {
						days[day].add(a);
					}
				}
				currentDay = currentDay.plusDays(1);
			}

			// emptyHeader collects a run of consecutive empty days after today and is added once a
			// non-empty day or the end is reached. Example: per-day counts 0,2,0,0,1,0,0 give
			// today's empty entry with no rows, a header and two rows for day 1, one header
			// spanning days 2 to 3 with a no-appointments row, a header and one row for day 4,
			// then a final empty header for days 5 to 6.
			Header emptyHeader = null;
			ArrayList<IEntry> entries = new ArrayList<>();
			DateTime entryDay = new DateTime();
			for (i = 0; i < days.length; i++) {
				AppointmentsEntry a = days[i];
				// Today (i == 0) never gets a header and is always added, so when it is empty it
				// adds no rows at all.
				if (a.size() == 0 && i != 0) {
					if (emptyHeader == null)
						emptyHeader = new Header(true);
					emptyHeader.add(entryDay);
				}
				else {
					if (emptyHeader != null) {
						entries.add(emptyHeader);
						emptyHeader = null;
					}
					if (i != 0) {
						entries.add(new Header(false).addDay(entryDay));
					}
					entries.add(a);
				}
				entryDay = entryDay.plusDays(1);
			}
			if (emptyHeader != null) {
				entries.add(emptyHeader);
			}

			for (IEntry e : entries) {
				rows.addAll(e.getViews());
			}
			// Flattening into an array fixes the positions used by getItemId and getViewAt until
			// the next rebuild.
			views = new RemoteViews[rows.size()];
			rows.toArray(views);
		}

		@Override
		public int getCount() {
			int count = views.length;
			if (count == 0) {
				Log.d(LOG_TAG, "No widget list data found!");
			}
			return count;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public RemoteViews getLoadingView() {
			return new RemoteViews(context.getPackageName(), R.layout.list_item_empty);
		}

		@Override
		public RemoteViews getViewAt(int position) {
			// Returns the prebuilt row, so position must be below getCount().
			return views[position];
		}

		/**
		 * The fill-in intent carries the appointment's gguid under Widget.ITEM_GUUID and is merged
		 * into the click template set on the row container.
		 */
		private RemoteViews getAppointmentView(Appointment a) {
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.list_item);

			Intent fillInIntent = new Intent();
			fillInIntent.putExtra(Widget.ITEM_GUUID, a.gguid);
			rv.setOnClickFillInIntent(R.id.list_item_rl_container, fillInIntent);

			rv.setTextViewText(R.id.list_item_txt_time, a.duration);
			rv.setTextViewText(R.id.list_item_txt_title, a.keyword);
			return rv;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onDataSetChanged() {
			initViews();
		}

		@Override
		public void onDestroy() {

		}

		private interface IEntry {
			public ArrayList<RemoteViews> getViews();
		}

		/**
		 * Contains all {@link Appointment}s for one day
		 */
		private class AppointmentsEntry extends ArrayList<Appointment> implements IEntry {

			@Override
			public ArrayList<RemoteViews> getViews() {
				ArrayList<RemoteViews> views = new ArrayList<>();
				for (Appointment a : this) {
					views.add(getAppointmentView(a));
				}
				return views;
			}
		}

		/**
		 * A date header over one or more days. The empty flag marks a run of days without
		 * appointments and adds a no-appointments row under the date text.
		 */
		private class Header extends ArrayList<DateTime> implements IEntry {

			private final boolean empty;

			public Header(boolean empty) {
				this.empty = empty;
			}

			public Header addDay(DateTime day) {
				add(day);
				return this;
			}

			@Override
			public ArrayList<RemoteViews> getViews() {
				ArrayList<RemoteViews> views = new ArrayList<>();
				// A single day shows its full date. Several days show the first and last as a
				// range, each formatted as weekday, day.month.
				if (size() == 1) {
					RemoteViews hv = new RemoteViews(context.getPackageName(), R.layout.list_item_day_header);
					hv.setTextViewText(R.id.list_item_day_txt, DateUtil.fullDateAsString(get(0)));
					views.add(hv);
				}
				else {
					RemoteViews hv = new RemoteViews(context.getPackageName(), R.layout.list_item_day_header);
					hv.setTextViewText(R.id.list_item_day_txt, get(0).toString("EEEE, dd.MM") + " - " + get(size() - 1).toString("EEEE, dd.MM"));
					views.add(hv);
				}
				if (empty) {
					views.add(new RemoteViews(context.getPackageName(), R.layout.list_item_no_appointments));
				}
				return views;
			}

		}
	}

}
