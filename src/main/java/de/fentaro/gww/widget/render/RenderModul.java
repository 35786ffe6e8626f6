/*
 * Base for the widget layouts. render looks up every Widget instance, stores their ids for
 * subclasses, and applies one RemoteViews built from layoutId to each. A full render calls
 * applyChangesFull and replaces the views; a partial render calls applyChangesPartial and merges
 * the changes. Subclasses must override applyChangesPartial for that, since the default throws.
 */
package de.fentaro.gww.widget.render;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import de.fentaro.gww.widget.Widget;

/**
 * Generic rendering modul
 * 
 */
public abstract class RenderModul {

	private final int 		layoutId;
	
	/**
	 * render sets this before any apply call; it stays null until the first render.
	 */
	protected int[] 	ids;
	
	public RenderModul(Context ctx, int layout_id) {
		this.layoutId = layout_id;
	}
	
	abstract public void applyChangesFull(Context ctx, RemoteViews rv, int id);
	
	public void applyChangesPartial(Context ctx, RemoteViews rv, AppWidgetManager manager, int id) {
		throw new IllegalArgumentException("This method is not used.");
	}
	
	public void render(Context ctx, boolean full) {
		
		// Get widget manager
		AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
		ids			= manager.getAppWidgetIds(new ComponentName(ctx, Widget.class));

		// Create remoteview
		RemoteViews rv = new RemoteViews(ctx.getPackageName(), layoutId);
				
		// Render all widgets
		for (int id : ids) {
			if(full) {
				applyChangesFull(ctx, rv, id);
				manager.updateAppWidget(id, rv);
			}
			else {
				applyChangesPartial(ctx, rv, manager, id);
				manager.partiallyUpdateAppWidget(id, rv);
			}
		}
	}
}
