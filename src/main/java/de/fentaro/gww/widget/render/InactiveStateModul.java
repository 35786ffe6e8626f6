/*
 * Inactive-state layout whose only behavior is making the whole container broadcast Widget's
 * global-settings action when tapped.
 */
package de.fentaro.gww.widget.render;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import de.fentaro.gww.widget.R;
import de.fentaro.gww.widget.Widget;

/** 
 * Widget is in inactive state
 * 
 */
public class InactiveStateModul extends RenderModul {
	
	public final PendingIntent signInIntent;
	
	public InactiveStateModul(Context ctx, int layout_id) {
		super(ctx, layout_id);
		
		// Setup pending intent for opening settings
		Intent settings = new Intent(ctx, Widget.class);
		settings.setAction(Widget.SHOW_GLOBAL_SETTINGS);
		
		// An equal intent with request code 0 makes this the same PendingIntent as the settings
		// intents in the other modules.
		signInIntent	 = PendingIntent.getBroadcast(ctx, 0, settings, 0);
	}

	@Override
	public void applyChangesFull(Context ctx, RemoteViews rv, int id) {
		rv.setOnClickPendingIntent(R.id.ias_container, signInIntent);
	}
}
