/*
 * Layout shown when no local data exists. Tapping its click target broadcasts Widget's
 * update-trigger action. It has no partial render, so a partial render reaches RenderModul's
 * throwing default.
 */
package de.fentaro.gww.widget.render;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import de.fentaro.gww.widget.R;
import de.fentaro.gww.widget.Widget;

public class NoLocalDataModul extends RenderModul {

	private final PendingIntent triggerUpdateIntent;
	
	public NoLocalDataModul(Context ctx, int layout_id) {
		super(ctx, layout_id);
		
		// Setup the pending intent to trigger an update
		Intent triggerUpdate = new Intent(ctx, Widget.class);
		triggerUpdate.setAction(Widget.TRIGGER_UPDATE);
		
		// Flags 0 means an existing PendingIntent for an equal intent is reused unchanged.
		triggerUpdateIntent	 = PendingIntent.getBroadcast(ctx, 0, triggerUpdate, 0);
	}
	
	@Override
	public void applyChangesFull(Context ctx, RemoteViews rv, int id) {		
		rv.setOnClickPendingIntent(R.id.nld_iv_click_trigger, triggerUpdateIntent);
	}

	
	
}
