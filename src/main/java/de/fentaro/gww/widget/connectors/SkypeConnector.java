/*
 * Starts a Skype video call to a username. It fires an ACTION_VIEW intent with a skype: URI aimed
 * at the Skype package's main activity. The package check runs first, and any exception from
 * starting the activity is logged and reported as false.
 */
package de.fentaro.gww.widget.connectors;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import de.fentaro.gww.client_lib.util.ALog;

/**
 * Connector to the native Skype application
 * 
 * Usage:
 * "skype:" + skypeUserAccount + "?call&video=true"		=> Calls the user with given account
 * 
 */
public class SkypeConnector {
	
	private static final String LOG_TAG = "GW_SC";
	
	public static boolean initiateSkypeUri(Context myContext, String username) {
		boolean success = false;
		if (isSkypeClientInstalled(myContext)) {
			// The username is concatenated without escaping, so "user1" gives
			// skype:user1?call&video=true.
			Uri skypeUri = Uri.parse("skype:" + username + "?call&video=true");
			Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
			myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			try {
				myContext.startActivity(myIntent);
				success = true;
			} catch(Exception e) {
				e.printStackTrace();
				ALog.e(LOG_TAG, e);
			}
		}

		return success;
	}
	
	public static boolean isSkypeClientInstalled(Context myContext) {
		PackageManager myPackageMgr = myContext.getPackageManager();
		try {
			myPackageMgr
			.getPackageInfo("com.skype.raider", 
					PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException e) {
			// Only a missing package yields false; the activity info that is requested is never
			// inspected.
			return (false);
		}
		return (true);
	}
}
