package de.fentaro.gww.library;

import android.content.Context;

import de.fentaro.gww.client_lib.json.JUser;
import de.fentaro.gww.client_lib.util.ALog;

import java.util.HashMap;

/**
 * Class concerning user storage and credentials handling
 */
public class UserCredentials {
	private static final String LOG_TAG = " GW_UC";
	/**
	 * Cached result of getCredentials. Only a non-null result stays cached.
	 */
	private static UserCredentials instance;

	/**
	 * The username string to authenticate with the library platform
	 */
	public String username;
	private JUser user;
	/**
	 * The server URI to access the library platform
	 */
	public String server;
	/**
	 * The password string to authenticate with the library platform
	 */
	public String password;

	public String getUserOID() {
		return user.oid;
	}

	public String getUsername() {
		// Returns the stored user's display name, not the username field.
		return user.displayName;
	}

	/*
	 * KEYS as used to identify the data to store in the preference storage
	 */
	public static final String[] STORAGE_KEYS = {"KEY_USERNAME", "KEY_PASSWORD", "KEY_SERVER", "KEY_USER_JSON"};

	public static boolean hasUserCredentials(final Context context) {
		return UserCredentials.getCredentials(context) != null;
	}

	/**
	 * A null result is not cached, so while logged out each call reads storage again.
	 */
	public static UserCredentials getCredentials(final Context context) {
		if (instance == null) {
			instance = initFromStorage(context);
		}
		return instance;
	}

	/**
	 * Creates a UserCredentials object for the given data
	 *
	 * @param username String: The username string to authenticate with the library platform
	 * @param password String: The password string to authenticate with the library platform
	 * @param server String: The server URI to access the library platform
	 */
	public UserCredentials(String username, String password, String server, JUser user) {
		this.username = username;
		this.server = server;
		this.password = password;
		this.user = user;
	}

	/**
	 * Store the given data in the app shared preference storage
	 *
	 * @param user Value to store with the shared preferences
	 */
	public static void storeData(final Context context, String username, String password, String server, JUser user) {
		// user must be non-null, because its JSON is stored under the last key. This does not
		// update the cached instance.
		HashMap<String, String> values = new HashMap<>();
		values.put(STORAGE_KEYS[0], username);
		values.put(STORAGE_KEYS[1], password);
		values.put(STORAGE_KEYS[2], server);
		values.put(STORAGE_KEYS[3], user.json.toString());
		LibraryPreferenceStorage.storeData(context, values);
	}

	/**
	 * Clear user credentials from shared preferences.
	 */
	public static void clearData(final Context context) {
		LibraryPreferenceStorage.clearData(context, STORAGE_KEYS);
		// Reset so that the next check reads the cleared storage.
		instance = null;
	}

	/**
	 * Initialization of a UserCredentials object from the data stored in the app shared preference storage.
	 *
	 * @return null if data was invalid, UserCredentials object otherwise
	 */
	private static UserCredentials initFromStorage(final Context context) {
		UserCredentials credentials = null;
		HashMap<String, String> values = LibraryPreferenceStorage.retrieveData(context, STORAGE_KEYS);
		// Credentials exist only when all four keys come back and the stored user JSON is valid.
		if (values != null && values.size() == 4) {
			String username = values.get(STORAGE_KEYS[0]);
			String password = values.get(STORAGE_KEYS[1]);
			String server = values.get(STORAGE_KEYS[2]);
			String userJson = values.get(STORAGE_KEYS[3]);
			JUser user = new JUser(userJson);
			if (user.isValid()) {
				ALog.d(LOG_TAG, "Logged in user from storage");
				credentials = new UserCredentials(username, password, server, user);
			}
		}
		return credentials;
	}
}
