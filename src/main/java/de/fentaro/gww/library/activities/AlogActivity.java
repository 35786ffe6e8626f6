/*
 * Shows the app's log file for the current day as a list of lines. The clear button clears ALog,
 * deletes every file in the app's files directory, not only log files, and then reloads the list.
 * The submit button only shows a toast.
 */
package de.fentaro.gww.library.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import de.fentaro.gww.client_lib.util.ALog;
import de.fentaro.gww.library.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.joda.time.DateTime;

public class AlogActivity extends ActionBarActivity {
	private static final String LOG_TAG = "GWW_AL";
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alog);
		list = (ListView) findViewById(R.id.lst_log);
		findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ALog.clear();
				String filePath = getFilesDir().getAbsolutePath();
				try {
					// If the listing or a delete throws, the exception is caught and logged, and
					// the list is still reloaded below.
					File[] files = new File(filePath).listFiles();
					for (File f : files) {
						if (!f.delete()) {
							ALog.d(LOG_TAG, "Could not delete log file: " + f.getName());
						}
					}
				} catch (Exception e) {
					ALog.d(LOG_TAG, "Failed to delete log... A little bit too ironic :D");
				}
				fillList();
			}
		});
		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(AlogActivity.this, "Not implemented yet.", Toast.LENGTH_LONG).show();
			}
		});
		fillList();
	}

	private void fillList() {
		// The file name is "log_" followed by the current date as year-month-day, so each day is
		// read from its own file.
		String filename = "/log_" + DateTime.now().toString("yyyy-MM-dd");
		String filePath = getFilesDir().getAbsolutePath();

		// ALog.save runs before the file is opened, so the read sees whatever it writes.
		ALog.save();
		ArrayList<String> lines = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(filePath + filename));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (lines.size() == 0) {
			lines.add("No log entries found.");
		}
		String[] data = new String[lines.size()];
		lines.toArray(data);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, data);
		list.setAdapter(adapter);

	}

}
