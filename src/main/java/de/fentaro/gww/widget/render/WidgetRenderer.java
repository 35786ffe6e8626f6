/*
 * Holds the module for the widget's current state and forwards render calls to it. Each set method
 * creates its module lazily on first use, keeps the context from that first call, caches the
 * module in a static field and makes it current. render does nothing until a module has been
 * selected.
 */
package de.fentaro.gww.widget.render;

import android.content.Context;

import de.fentaro.gww.client_lib.util.ALog;
import de.fentaro.gww.widget.R;
import de.fentaro.gww.widget.Widget;

public class WidgetRenderer {

	private static final String LOG_TAG = "GW_WR";

	/**
	 * The current module; it is public and not final, so other code can read or replace it
	 * directly.
	 */
	public static RenderModul toRender;

	private static NoUserModul noUserModul;
	private static NoLocalDataModul noLocalDataModul;
	private static InactiveStateModul inactiveModul;
	private static ActiveStateModul activeModul;

	/**
	 * full is passed unchanged to the selected module; the one-argument overload uses true.
	 */
	public static void render(Context context, boolean full) {
		if (toRender != null) {
			toRender.render(context, full);
		}
	}

	public static void render(Context context) {
		render(context, true);
	}

	public static void setNoUser(Context context) {
		if (noUserModul == null) {
			noUserModul = new NoUserModul(context, R.layout.user_not_verified);
		}
		toRender = noUserModul;
	}

	public static void setInactive(Context context) {
		if (inactiveModul == null) {
			inactiveModul = new InactiveStateModul(context, R.layout.inactive_state);
		}
		toRender = inactiveModul;
	}

	public static void setActive(Context context) {
		if (activeModul == null) {
			activeModul = new ActiveStateModul(context, R.layout.active);
		}
		toRender = activeModul;
	}

	public static void setNoLocalData(Context context) {
		if (noLocalDataModul == null) {
			noLocalDataModul = new NoLocalDataModul(context, R.layout.no_local_data);
		}
		toRender = noLocalDataModul;
	}

	/**
	 * Only call this method when the active modul is already selected!
	 */
	public static void renderActiveHeader(Context context) {
		// A partial render (full false) happens only when the active module is current. Otherwise
		// the widget state is invalidated and the widget is rendered again through Widget.
		if (toRender != null && toRender == activeModul) {
			toRender.render(context, false);
		}
		else {
			ALog.d(LOG_TAG, "Calling active render method while we the active modul is NOT selected!");
			Widget.invalidateState(context);
			Widget.render(context);
		}
	}
}
