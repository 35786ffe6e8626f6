/*
 * Login screen that asks for a user name, password and server, offering autocomplete suggestions
 * kept as JSON arrays in preferences. attemptLogin checks the required fields, shows a progress
 * view and requests the user's own record through RestServiceConnector with a callback. On success
 * the callback stores the credentials, remembers the user name and server as suggestions, and
 * goNext opens the settings screen. On failure it shows a message chosen from the recorded failure
 * reason. If credentials are already stored, the activity closes straight away.
 */
package de.fentaro.gww.library.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.fentaro.gww.client_lib.json.JUser;
import de.fentaro.gww.client_lib.util.ALog;
import de.fentaro.gww.client_lib.util.Callback;
import de.fentaro.gww.client_lib.util.ErrorManagement;
import de.fentaro.gww.client_lib.util.PreferenceStorage;
import de.fentaro.gww.library.R;
import de.fentaro.gww.library.UserCredentials;
import de.fentaro.gww.library.broadcast.BroadcastConnector;
import de.fentaro.gww.library.broadcast.PeriodicAndWakeBroadcastReceiver;
import de.fentaro.gww.library.networking.RestServiceConnector;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * A login screen that offers login via user name, password and server.
 */
public class SignInActivity extends Activity {

	private static final String LOG_TAG = "GW_SI";

	public static final String SIGN_IN_EXTRA = "sign_in_extra";
	public static final int GO_TO_MAIN = 2;
	public static final int FINISH_ON_DONE = 1;

	public static final String ROBERT_GLASER = "Max Mustermann";

	// Values for user name and password at the time of the login attempt.
	private String userName;
	private String password;

	// UI references.
	private AutoCompleteTextView txtUserName;
	private EditText txtPassword;
	private View vLoginForm;
	private View vLoginStatus;
	private TextView txtLoginStatusMessage;

	/**
	 * Set while a request is outstanding; attemptLogin returns early while it is true, so repeated
	 * taps send only one request, and the callback clears it.
	 */
	private boolean loginInProgress = false;
	private Button btnLogin;

	private TextView txtMessage;

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When a user is already signed in, the activity finishes at once without inflating the
		// layout, so none of the view fields are set.
		if (UserCredentials.hasUserCredentials(this)) {
			finish();
		} else {
			// Set up the login form.
			setContentView(R.layout.activity_login);
			vLoginForm = findViewById(R.id.login_form);
			vLoginStatus = findViewById(R.id.login_status);
			txtLoginStatusMessage = (TextView) findViewById(R.id.login_status_message);

			txtServer = (AutoCompleteTextView) findViewById(R.id.spn_login_server);
			txtUserName = (AutoCompleteTextView) findViewById(R.id.email);
			txtPassword = (EditText) findViewById(R.id.password);
			txtMessage = (TextView) findViewById(R.id.txtSignInMessage);

			hideMessage();

			btnLogin = (Button) findViewById(R.id.btn_sign_in_button);
			btnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					attemptLogin();
				}
			});

			// Suggestions come from JSON lists cached in preferences by earlier successful logins.
			ArrayAdapter<String> userNameAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, getCachedUsernames());
			txtUserName.setAdapter(userNameAdapter);

			ArrayAdapter<String> serverAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
					getCachedServers());

			txtServer.setAdapter(serverAdapter);
		}
	}

	private ArrayList<String> getCachedServers() {
		return getCachedSuggestions(getString(R.string.key_cache_login_severs));
	}

	private ArrayList<String> getCachedUsernames() {
		return getCachedSuggestions(getString(R.string.key_cache_login_usernames));
	}

	/**
	 * Called after a successful login: re-evaluates the sleep/wake state, broadcasts the login,
	 * then replaces this screen with the settings screen.
	 */
	private void goNext() {
		/* forward to next step */
		PeriodicAndWakeBroadcastReceiver.checkSleepOrWake(this);

		BroadcastConnector.sendLoginAction(this, true);
		
		finish();
		startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
	}

	public static final String[] SERVERS = {"http://demo.server.example", "https://app.server.example"};
	
	private AutoCompleteTextView txtServer;

	/**
	 * Attempts to sign in the account specified by the login form.
	 * If required fields are missing, the errors are presented and no
	 * actual login attempt is made.
	 */
	public void attemptLogin() {
		if (loginInProgress) {
			return;
		}

		// Store values at the time of the login attempt.
		userName = txtUserName.getText().toString();
		password = txtPassword.getText().toString();
		final String server = txtServer.getText().toString();

		// Only the user name and server are required; an empty password is still sent to the
		// server.
		if (TextUtils.isEmpty(userName)) {
			txtUserName.setError(getString(R.string.loginErrorFieldRequired));
			txtUserName.requestFocus();
		} else if (TextUtils.isEmpty(server)) {
			txtServer.setError(getString(R.string.loginErrorFieldRequired));
			txtServer.requestFocus();
		} else {
			txtLoginStatusMessage.setText(R.string.login_in_progress);
			showProgress(true);
			loginInProgress = true;
			hideMessage();
			
			// The operation is passed along with the request, so the callback can read the
			// failureReason recorded for it when no user comes back.
			final ErrorManagement.Operation operation = ErrorManagement.addOperation();
			
			RestServiceConnector.getUserSelf(userName, password, server,
					new Callback<JUser>() {

						@Override
						public void call(JUser self) {
							// Progress and the in-progress flag are reset on both outcomes, so the
							// form can be submitted again.
							showProgress(false);
							loginInProgress = false;

							if (self != null) {
								UserCredentials.storeData(SignInActivity.this, userName,
										password, server, self);

								// The user name and server are remembered only after a successful
								// login.
								cacheSuggestions(userName,
										getString(R.string.key_cache_login_usernames));
								cacheSuggestions(server,
										getString(R.string.key_cache_login_severs));

								goNext();
							} else {
								// Failure reasons map to messages. An HTTP failure status is shown
								// as a wrong password and moves focus to the password field, and
								// networking and no-connection errors get their own texts. Any
								// other reason keeps the generic login-failed text.
								String message = getString(R.string.login_failed);
								boolean isError = false;
								if (operation.failureReason == ErrorManagement.FailureReason.HttpFailureStatus) {
									message = getString(R.string.loginIncorrectPassword);
									isError = true;
									txtPassword.requestFocus();
								} else if (operation.failureReason == ErrorManagement.FailureReason.NetworkingError) {
									message = getString(R.string.networking_error);
								} else if (operation.failureReason == ErrorManagement.FailureReason.NoInternetConnection) {
									message = getString(R.string.no_internetConnection);
								}
								showMessage(message, isError);
							}
						}
					}, this, operation);
		}
	}
	
	/**
	 * Reads the JSON array stored under key. A missing or unparseable value is logged and yields
	 * an empty list, and any additional strings are appended after the cached entries.
	 */
	private ArrayList<String> getCachedSuggestions(String key, String... additional) {
		String cachedJson = PreferenceStorage.getString(this, key);
		ArrayList<String> data = new ArrayList<String>();
		try {
			JSONArray json = new JSONArray(cachedJson);
			for (int i = 0; i < json.length(); i++) {
				data.add(json.getString(i));
			}
		} catch (Exception e) {
			ALog.d(LOG_TAG, "Failed to parse cached JSON.");
		}

		for (String s : additional) {
			data.add(s);
		}

		return data;
	}

	/**
	 * Adds toStore to the list under key unless it is already present, then writes the whole list
	 * back as JSON. For example, cached ["a","b"] plus "b" stays ["a","b"], while plus "c" becomes
	 * ["a","b","c"]; any additional values are written along with them.
	 */
	private void cacheSuggestions(String toStore, String key,
			String... additional) {
		ArrayList<String> data = getCachedSuggestions(key, additional);
		if (!data.contains(toStore)) {
			data.add(toStore);
		}

		JSONArray json = new JSONArray();
		for (String name : data) {
			json.put(name);
		}

		PreferenceStorage.storeData(this, key, json.toString());
	}

	private void showMessage(String message, boolean isError) {
		txtMessage.setVisibility(View.VISIBLE);
		txtMessage.setText(message);
	}

	private void hideMessage() {
		txtMessage.setVisibility(View.GONE);
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			// Cross-fades the status view and the form. Both are made visible first so the one
			// fading in can be seen, and each animation's end listener sets its final visibility;
			// with show true, for example, the form ends GONE and the status VISIBLE.
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			vLoginStatus.setVisibility(View.VISIBLE);
			vLoginStatus.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							vLoginStatus.setVisibility(show ? View.VISIBLE		
									: View.GONE);
						}
					});

			vLoginForm.setVisibility(View.VISIBLE);
			vLoginForm.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							vLoginForm.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			vLoginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
			vLoginForm.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
}
