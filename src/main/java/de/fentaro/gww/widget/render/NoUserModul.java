/*
 * Layout shown when no user is signed in. Tapping the container broadcasts Widget's
 * global-settings action, and a partial render reaches RenderModul's throwing default.
 */
package de.fentaro.gww.widget.render;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import de.fentaro.gww.widget.R;
import de.fentaro.gww.widget.Widget;

/** 
 * User is not logged in
 * 
 */
public class NoUserModul extends RenderModul {
	
	public final PendingIntent signInIntent;
	
	public NoUserModul(Context ctx, int layout_id) {
		super(ctx, layout_id);
		
		// Setup pending intent for opening settings
		Intent settings = new Intent(ctx, Widget.class);
		settings.setAction(Widget.SHOW_GLOBAL_SETTINGS);
		
		// Because the intent is equal and the request code is 0, this matches the settings
		// PendingIntent built by the other modules.
		signInIntent	 = PendingIntent.getBroadcast(ctx, 0, settings, 0);
	}

	@Override
	public void applyChangesFull(Context ctx, RemoteViews rv, int id) {
		rv.setOnClickPendingIntent(R.id.unv_container, signInIntent);
	}
}
