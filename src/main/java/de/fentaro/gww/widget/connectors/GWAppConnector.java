/*
 * Builds a small INI-style text file that describes one appointment, then passes its absolute path
 * to DummyActivity. genGBTFile fills the template's two %s slots with the appointment's keyword
 * and gguid and writes the text under the app's files directory, returning null on failure.
 * openGWApp accepts that result and starts the activity in a new task. It shows a toast if the
 * file is unusable or no activity resolves.
 */
package de.fentaro.gww.widget.connectors;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import de.fentaro.gww.client_lib.util.ALog;
import de.fentaro.gww.widget.DummyActivity;
import de.fentaro.gww.widget.R;
import de.fentaro.gww.widget.data.Appointment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Connector for the GW app.
 * 
 */
public class GWAppConnector {

	private static final String LOG_TAG = "GW_GWAC";

	/**
	 * The lines are joined with CRLF. The template holds exactly two %s placeholders, filled in
	 * order with keyword then gguid, so any literal % added here must be written %% or
	 * String.format will misread it.
	 */
	private static String[] GBT_FILE = new String[] { 
		"[LogIn]",																//
		"UserName=",															//
		"PassWord=",															//
		"ServerName=",															//
		"",																		// Newline
		"[Service]",															//
		"ServiceName=pTWCAxCalendarForms.TWCAxAppointmentForm",					//
		"Caption=%s",															// Appointment name
		"InitString=|F|=Command/nUpdateByGuid/n|F|=Guid/n%s/n|F|=Tablename/nAPPOINTMENT" // Appointment guid
	};

	public static File genGBTFile(Context ctx, Appointment a) {
		// Concat list to string
		String	 		data	= "";
		for (String s : GBT_FILE)
			data += s + "\r\n";

		// The keyword is passed as an argument, not as part of the format, so a % inside it is
		// copied as is.
		data = String.format(data, a.keyword, a.gguid);
		ALog.d(LOG_TAG, data);

		// Write to file and return
		PrintWriter pw = null;
		try {
			File path = new File(ctx.getFilesDir(), "gbt");

			// If mkdir fails, the FileOutputStream below throws FileNotFoundException, which is an
			// IOException, so the method ends at return null.
			if (!path.exists())
				path.mkdir();

			// Every call uses the same name, so each call overwrites the previous file.
			File tmpFile = new File(path, "appointment.gbt");
			pw = new PrintWriter(new FileOutputStream(tmpFile));
			pw.write(data);
			pw.close();

			if (tmpFile.exists())
				return tmpFile;

		} catch (IOException e) {
			e.printStackTrace();
			ALog.e(LOG_TAG, e, "Exception while generating tmp file: " + e.getMessage());
		}

		ALog.d(LOG_TAG, "Failed to generate file.");
		return null;
	}

	public static void openGWApp(Context ctx, File file) {
		// Rejecting null covers a failed genGBTFile, so that case ends in a toast rather than an
		// exception.
		if(file == null || !file.exists() || file.isDirectory()) {
			ALog.d(LOG_TAG, "File: " + file);
			Toast.makeText(ctx, "Could not open file!", Toast.LENGTH_LONG).show();
			return;
		}
		
		try {
			
			// Create new Intent and send to dummy activity
			Intent i = new Intent(ctx, DummyActivity.class);
			i.putExtra(DummyActivity.FILE_NAME, file.getAbsolutePath());
			// startActivity from a non-Activity context throws unless NEW_TASK is set.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
			
		} catch (ActivityNotFoundException e) {
			Toast.makeText(ctx, ctx.getString(R.string.lbl_gw_app_not_installed), Toast.LENGTH_LONG).show();
		}
	}
}
