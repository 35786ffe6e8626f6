/*
 * Lists appointments from the content provider's appointments URI, one row per entry. Each row
 * shows the keyword with the start and end dates below it. The reload button queries again, and
 * the update button calls DatabaseUpdater.fetchAppointments with the base context, not the
 * activity.
 */
package de.fentaro.gww.library.activities;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gww.client_lib.Constants;
import de.fentaro.gww.client_lib.sql.GWWSQLUtil;
import de.fentaro.gww.client_lib.sql.SAppointment;
import de.fentaro.gww.client_lib.util.DateUtil;
import de.fentaro.gww.library.R;
import de.fentaro.gww.library.sql.DatabaseUpdater;

import java.util.ArrayList;

public class AppointmentsListView extends Activity {
	private static final String LOG_TAG = "CP_TEST";
	private ListView lv;
	private Button btnRefresh;
	private Button btnUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appointments_list);
		lv = (ListView) findViewById(R.id.lst_data);
		btnRefresh = (Button) findViewById(R.id.btn_reload);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fillList();
			}
		});
		btnUpdate = (Button) findViewById(R.id.btn_update);
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatabaseUpdater.fetchAppointments(AppointmentsListView.this.getBaseContext());
			}
		});

		fillList();
	}

	private void fillList() {
		// The projection asks for the id, keyword and both dates, which are the fields getView
		// reads from each SAppointment.
		String[] projection = {"_id", "keyword", "start_date", "end_date"};

		Cursor cursor = getContentResolver().query(Constants.APPOINTMENTS_URI, projection, null, null, null);

		ArrayList<SAppointment> all = GWWSQLUtil.getAllAppointments(cursor);
		// The cursor's rows become an array because the adapter indexes rows by position in its
		// own data field.
		SAppointment[] data = new SAppointment[all.size()];
		all.toArray(data);
		AppointmentAdapter adapter = new AppointmentAdapter(this, data);
		lv.setAdapter(adapter);
	}

	/**
	 * Keeps its own reference to the array it passes to the superclass, so getView reads from the
	 * same objects the adapter counts.
	 */
	class AppointmentAdapter extends ArrayAdapter<SAppointment> {
		private final SAppointment[] data;

		public AppointmentAdapter(Context context, SAppointment[] objects) {
			super(context, R.layout.list_item, objects);
			data = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated for every position and convertView is not reused.
			View rowView = inflater.inflate(R.layout.list_item, parent, false);

			TextView txtName = (TextView) rowView.findViewById(R.id.li_txt_name);
			txtName.setText(data[position].keyword);
			TextView txtSub = (TextView) rowView.findViewById(R.id.li_txt_sub);
			// The subtitle is the start and end date, each formatted by DateUtil.dateAsString and
			// joined by " - ".
			txtSub.setText(DateUtil.dateAsString(data[position].start) + " - " +
					DateUtil.dateAsString(data[position].end));
			return rowView;
		}
	}
}
