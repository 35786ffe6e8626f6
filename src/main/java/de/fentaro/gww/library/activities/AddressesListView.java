/*
 * Shows the names of the addresses returned by the content provider's addresses URI in a list. The
 * reload button runs the same query again. The update button calls
 * DatabaseUpdater.fetchAppointments, and the list changes only on the next reload.
 */
package de.fentaro.gww.library.activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import de.fentaro.gww.client_lib.Constants;
import de.fentaro.gww.client_lib.sql.GWWSQLUtil;
import de.fentaro.gww.client_lib.sql.SAddress;
import de.fentaro.gww.library.R;
import de.fentaro.gww.library.sql.DatabaseUpdater;

import java.util.ArrayList;

public class AddressesListView extends Activity {
	private static final String LOG_TAG = "GW_L_AV";
	private ListView lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addresses_list);
		lv = (ListView) findViewById(R.id.lst_data);
		Button btnRefresh = (Button) findViewById(R.id.btn_reload);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fillList();
			}
		});
		Button btnUpdate = (Button) findViewById(R.id.btn_update);
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatabaseUpdater.fetchAppointments(AddressesListView.this);
			}
		});

		fillList();
	}

	private void fillList() {
		// Only _id and name are requested, so the SAddress objects built from this cursor carry
		// just those columns.
		String[] projection = {"_id", "name"};

		Cursor cursor = getContentResolver().query(Constants.ADDRESSES_URI, projection, null, null, null);

		ArrayList<SAddress> all = GWWSQLUtil.getAllAddresses(cursor);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (SAddress address : all) {
			adapter.add(address.name);
		}
		// A placeholder row keeps the list from being blank when the query yields no addresses.
		if (all.size() == 0) {
			adapter.add("No addresses found!");
		}
		lv.setAdapter(adapter);
	}
}
