/*
 * Settings screen built from the pref_general XML, whose onResume wires each preference to its
 * action, so the handlers are attached again every time the screen comes back. The login entry
 * shows who is signed in and logs out on click, clearing credentials, the update timestamp and
 * stored appointments before opening the sign-in screen. The refresh and interval entries trigger
 * a fetch or reschedule the periodic updater, and the notification entries broadcast a state
 * change. The week-day and day start/end entries open dialogs that store the new value and then
 * call checkActiveInterval, which compares the active state before and after and acts only when it
 * flipped.
 */
package de.fentaro.gww.library.activities;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.TimePicker;
import android.widget.Toast;

import de.fentaro.gww.client_lib.util.ALog;
import de.fentaro.gww.client_lib.util.PreferenceStorage;
import de.fentaro.gww.library.ActiveIntervalManager;
import de.fentaro.gww.library.GWWContentProvider;
import de.fentaro.gww.library.LibraryPreferenceStorage;
import de.fentaro.gww.library.R;
import de.fentaro.gww.library.UserCredentials;
import de.fentaro.gww.library.broadcast.BroadcastConnector;
import de.fentaro.gww.library.broadcast.PeriodicAndWakeBroadcastReceiver;
import de.fentaro.gww.library.broadcast.PeriodicUpdater;
import de.fentaro.gww.library.sql.DatabaseUpdater;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Preference keys read from string resources in onResume; they are static so the dialog
	 * callbacks can read them, and they stay null until onResume first runs.
	 */
	private static String KEY_WEEK_DAYS;
	private static String KEY_DAY_START;
	private static String KEY_DAY_END;

	private static final String LOG_TAG = "GW_S";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);
	}

	@Override
	protected void onResume() {
		super.onResume();

		UserCredentials credentials = UserCredentials.getCredentials(this);
		String userName = getString(R.string.gw_user_not_logged_in);
		boolean userLoggedIn = credentials != null;
		if (userLoggedIn) {
			userName = String.format(getString(R.string.user_logged_in_as),
					credentials.getUsername());
		}

		// Filled before the findPreference calls below use them and before any dialog can open,
		// since the dialogs store their values under these keys.
		KEY_WEEK_DAYS = getString(R.string.key_gw_week_days);
		KEY_DAY_START = getString(R.string.key_gw_day_start);
		KEY_DAY_END = getString(R.string.key_gw_day_end);

		// Title and summary follow the login state, while a click calls logOut in either state.
		Preference p = findPreference(getString(R.string.key_gw_user_login_status));
		p.setTitle(userLoggedIn ? getString(R.string.pref_title_sign_out)
				: getString(R.string.pref_title_sign_in));
		p.setSummary(userName);
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				logOut();

				// Returning false leaves the click unconsumed, so the preference's default click
				// handling still runs; the other click listeners here do the same.
				return false;
			}
		});

		p = findPreference(getString(R.string.key_gw_refresh_data));
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				ALog.d(LOG_TAG, "Triggered update manually.");

				DatabaseUpdater.fetchAppointments(SettingsActivity.this, true);

				return false;
			}
		});

		p = findPreference(getString(R.string.pref_key_update_interval));
		p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				// The new interval is stored first, so the updater reads it rather than the old one.
				PreferenceStorage.storeData(SettingsActivity.this, preference.getKey(), (String) newValue);
				PeriodicUpdater.updateInterval(SettingsActivity.this);

				// Returning true accepts the change, so the preference framework persists the
				// value as well.
				return true;
			}
		});

		p = findPreference(KEY_DAY_END);
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showTimePickerDialog(false);
				return false;
			}
		});

		p = findPreference(KEY_DAY_START);
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showTimePickerDialog(true);
				return false;
			}
		});

		p = findPreference(KEY_WEEK_DAYS);
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showWeekDaysDialog();
				return false;
			}
		});

		// One listener is shared by the four notification preferences; it only broadcasts that
		// notification settings changed and always accepts the new value.
		Preference.OnPreferenceChangeListener updateNotificationSettings = new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				BroadcastConnector.sendNotificationStateChanged(SettingsActivity.this);
				return true;
			}
		};

		p = findPreference(getString(R.string.key_gw_has_notification));
		p.setOnPreferenceChangeListener(updateNotificationSettings);

		p = findPreference(getString(R.string.key_gw_notification_vibrate));
		p.setOnPreferenceChangeListener(updateNotificationSettings);

		p = findPreference(getString(R.string.key_gw_notification_sound));
		p.setOnPreferenceChangeListener(updateNotificationSettings);

		p = findPreference(getString(R.string.key_gw_notification_trigger_time));
		p.setOnPreferenceChangeListener(updateNotificationSettings);

		// The active or inactive summary is refreshed each time the screen resumes.
		activeStateDescription();
	}

	/**
	 * Log out the currently logged in user. Pre-condition: current user is
	 * logged in. Clears all data associated with the user. Finally, the sign
	 * in page is shown.
	 */
	private void logOut() {
		// remove access data, delete data
		UserCredentials.clearData(this);

		// reset the last update timestamp
		PreferenceStorage.storeData(this,
				getString(R.string.key_update_timestamp), -1L);

		// clear database
		GWWContentProvider.getDataSource(this)
				.getHelper()
				.emptyAppointments(
						GWWContentProvider.getDataSource(this).getDatabase());

		// The logout broadcast goes out only after credentials, the timestamp and the appointments
		// have been cleared.
		BroadcastConnector.sendLoginAction(this, false);

		// show login page
		Intent i = new Intent(this, SignInActivity.class);
		startActivity(i);
	}

	/**
	 * Shows a multi-choice dialog for the active week days, which are stored as a bitmask whose
	 * bit i marks entry i of R.array.week_days.
	 */
	private void showWeekDaysDialog() {

		// checked mirrors the selection as 0 or 1 per entry so the OK handler can rebuild the
		// mask, while previousSelection seeds the dialog's initial checks.
		final int[] checked = new int[7];

		final boolean[] previousSelection = new boolean[7];

		int value = LibraryPreferenceStorage.getWeekDays(this);
		for (int i = 0; i < previousSelection.length; i++) {
			// Decodes the mask: for a stored value of 5 (binary 101), bits 0 and 2 match, so
			// entries 0 and 2 start checked.
			int flag = (int) Math.pow(2, i);
			if ((flag & value) == flag) {
				checked[i] = 1;
				previousSelection[i] = true;
			}
		}

		// Captured before any change, so checkActiveInterval can tell whether the new days flip
		// the active state.
		final boolean wasActive = ActiveIntervalManager.isActive(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.set_active_week_days)
				.setMultiChoiceItems(R.array.week_days, previousSelection,
						new AlertDialog.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								if (isChecked) {
									checked[which] = 1;
								} else {
									checked[which] = 0;
								}

							}
						})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								int value = 0;
								for (int i = 0; i < checked.length; i++) {
									// Re-encodes the mask, e.g. checked {1,0,1,0,0,0,0} gives 1 +
									// 4 = 5; the double from Math.pow is narrowed back to int by
									// the compound assignment.
									value += Math.pow(2, i) * checked[i];
								}
								PreferenceStorage.storeData(SettingsActivity.this, KEY_WEEK_DAYS,
										value);
								checkActiveInterval(wasActive);
							}
						});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Opens a 24-hour time picker for the day start (isStart true) or the day end; times are kept
	 * as minutes since midnight.
	 */
	private void showTimePickerDialog(final boolean isStart) {

		final String key = isStart ? KEY_DAY_START : KEY_DAY_END;
		// Both bounds are read when the dialog opens, and the listener checks the chosen time
		// against these captured values.
		final int startTime = LibraryPreferenceStorage.getDayStartTime(getApplicationContext());
		final int endTime = LibraryPreferenceStorage.getDayEndTime(getApplicationContext());
		int initialTime = isStart ? startTime : endTime;

		// Splits minutes into the picker's fields, e.g. 510 gives hour 8 and minute 30.
		int minute = initialTime % 60;
		int hour = (initialTime) / 60;

		final boolean wasActive = ActiveIntervalManager.isActive(this);

		TimePickerDialog picker = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						int time = hourOfDay * 60 + minute;

						// A start must be strictly before the end and an end strictly after the
						// start. With an end of 1020, picking 17:00 (1020) as the start is
						// rejected with a toast and nothing is stored.
						if (isStart && time >= endTime) {
							Toast.makeText(
									SettingsActivity.this,
									SettingsActivity.this
											.getString(R.string.day_start_after_end),
									Toast.LENGTH_SHORT).show();
						} else if (!isStart && time <= startTime) {
							Toast.makeText(
									SettingsActivity.this,
									SettingsActivity.this
											.getString(R.string.day_end_before_start),
									Toast.LENGTH_SHORT).show();
						} else {
							PreferenceStorage.storeData(SettingsActivity.this,
									key, time);
							checkActiveInterval(wasActive);
						}
					}
				}, hour, minute, true);

		picker.show();
	}

	/**
	 * Recomputes the active state after a week-day or time change. Only when it differs from
	 * wasActive does it re-run the sleep/wake check, broadcast the new state and update the
	 * summary.
	 */
	private void checkActiveInterval(boolean wasActive) {
		// Invalidated first, so the following isActive call reflects the value just stored rather
		// than the state computed before it.
		ActiveIntervalManager.invalidate();
		boolean isActive = ActiveIntervalManager.isActive(this);
		if (isActive != wasActive) {
			ALog.d(LOG_TAG, "Active interval has been changed in settings.");
			PeriodicAndWakeBroadcastReceiver.checkSleepOrWake(this);
			BroadcastConnector.sendActiveStateStatus(this, isActive);
			activeStateDescription();
		}
	}

	/**
	 * Sets the summary of the active-state entry to the active or inactive text, according to the
	 * current state.
	 */
	private void activeStateDescription() {
		Preference p = findPreference(getString(R.string.key_active_state_description));
		p.setSummary(ActiveIntervalManager.isActive(this) ?
				getString(R.string.pref_active_state_description) :
				getString(R.string.pref_inactive_state_description));
	}
}
