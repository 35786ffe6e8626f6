/*
 * Hosts the appointment and address lists as two tabs once user credentials exist. If no
 * credentials exist, it shows only an alert, and its Ok button finishes the activity.
 */
package de.fentaro.gww.library.activities;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import de.fentaro.gww.library.R;
import de.fentaro.gww.library.UserCredentials;

public class DataViewActivity extends ActivityGroup {

	public static final String TABLE_APPOINTMENTS = "appointments";
	public static final String AUTHORITY = "de.fentaro.gww.library.content_provider";

	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The check runs once, in onCreate, so a login made while this activity is open shows no
		// tabs until it is created again.
		if (!UserCredentials.hasUserCredentials(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Kein Benutzer ist angemeldet! Bitte zuerst anmelden.")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							DataViewActivity.this.finish();
						}
					});
			dialog = builder.create();
			dialog.show();
		} else {
			setContentView(R.layout.data_tab_view);
			TabHost th = (TabHost) findViewById(R.id.tabHost);

			// The TabHost needs the group's local activity manager before tabs can take an Intent
			// as their content.
			th.setup(getLocalActivityManager());
			TabHost.TabSpec ts = th.newTabSpec("tab_appointments");
			ts.setIndicator("Appointments");
			// Each tab runs its list activity inside this group, and that activity loads its own
			// data in its own onCreate.
			Intent appIntent = new Intent(this, AppointmentsListView.class);
			ts.setContent(appIntent);
			th.addTab(ts);

			ts = th.newTabSpec("tab_addresses");
			ts.setIndicator("Addresses");
			Intent addressIntent = new Intent(this, AddressesListView.class);
			ts.setContent(addressIntent);
			th.addTab(ts);
		}
	}

	@Override
	protected void onDestroy() {
		// The alert's window must not outlive this activity, e.g. on rotation.
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

}
