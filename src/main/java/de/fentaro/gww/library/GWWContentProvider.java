package de.fentaro.gww.library;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import de.fentaro.gww.client_lib.Constants;
import de.fentaro.gww.client_lib.util.ALog;
import de.fentaro.gww.client_lib.util.PreferenceStorage;
import de.fentaro.gww.library.sql.GWWDataSource;

public class GWWContentProvider extends ContentProvider {
	private static final String LOG_TAG = "GWW_CP";
	private static final int CODE_STATE = 90;
	private static final int CODE_APP = 100;
	private static final int CODE_APP_ID = 110;
	private static final int CODE_ADDRESS = 120;
	private static final int CODE_ADDRESS_ID = 130;
	/**
	 * A "#" segment matches only digits, so the ID cases below can parse the last segment as a
	 * long.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Static block to register the request URIs <br>
	 * state : login state, active interval and last update timestamp <br>
	 * addresses, appointments : full list of all entries <br>
	 * addresses/#, appointments/# : specific entry <br>
	 * null cursor for data requests if user not logged in
	 */
	static {
		sURIMatcher.addURI(Constants.AUTHORITY, Constants.STATE, CODE_STATE);
		sURIMatcher.addURI(Constants.AUTHORITY, "addresses", CODE_ADDRESS);
		sURIMatcher.addURI(Constants.AUTHORITY, "addresses/#", CODE_ADDRESS_ID);
		sURIMatcher.addURI(Constants.AUTHORITY, "appointments", CODE_APP);
		sURIMatcher.addURI(Constants.AUTHORITY, "appointments/#", CODE_APP_ID);
	}

	private static GWWDataSource gwwDataSource;

	/**
	 * One data source per process, opened writable on first use and kept open.
	 */
	public static GWWDataSource getDataSource(final Context context) {
		if (gwwDataSource == null) {
			gwwDataSource = new GWWDataSource(context);
			gwwDataSource.openWriteable();
		}
		return gwwDataSource;
	}

	@Override
	public boolean onCreate() {
		// Data source is opened lazily on first query; the log starts with the app's process.
		ALog.init(getContext());
		return false;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		ALog.d(LOG_TAG, "Query: " + uri.toString());
		GWWDataSource dataSource = getDataSource(getContext());
		boolean loggedIn = UserCredentials.hasUserCredentials(getContext());
		Cursor cursor = null;
		int uriType = sURIMatcher.match(uri);
		// Without stored credentials only the state URI yields a cursor. Every other URI, even an
		// unknown one, returns null instead of throwing.
		if (!loggedIn) {
			// user not logged in but requesting data -> only send status information
			if (uriType == CODE_STATE) {
				cursor = getStateInfo();
			}
		} else {
			switch (uriType) {
				case CODE_STATE:
					cursor = getStateInfo();
					break;
				case CODE_APP:
					cursor = dataSource.getAllAppointmentsCursor(selection, selectionArgs, sortOrder);
					break;
				case CODE_APP_ID:
					cursor = dataSource.getAppointmentCursorForID(Long.parseLong(uri.getLastPathSegment()));
					break;
				case CODE_ADDRESS:
					cursor = dataSource.getAllAddresses(selection, selectionArgs, sortOrder);
					break;
				case CODE_ADDRESS_ID:
					cursor = dataSource.getAddressCursorForID(Long.parseLong(uri.getLastPathSegment()));
					break;
				default:
					// Only reached when credentials are present.
					throw new IllegalArgumentException("Unknown URI: " + uri.toString());
			}
		}
		return cursor;
	}

	/**
	 * User authentication state, active interval flag and last update timestamp
	 *
	 * @return Cursor containing the information.
	 */
	private Cursor getStateInfo() {
		int hasCred = UserCredentials.hasUserCredentials(getContext()) ? 1 : 0;
		// Cleared so every state query re-reads the day window and mask from preferences.
		ActiveIntervalManager.invalidate();
		int activeFlag = ActiveIntervalManager.isActive(getContext()) ? 1 : 0;
		// -1 when no update timestamp was ever stored.
		long ts = PreferenceStorage.getLong(getContext(), getContext().getString(R.string.key_update_timestamp), -1L);
		String[] columns = new String[3];
		columns[0] = Constants.STATE_LOGGED_IN;
		columns[1] = Constants.STATE_IS_ACTIVE;
		columns[2] = Constants.STATE_UPDATE_TIMESTAMP;
		// A single row whose values must stay in the same order as the column names above.
		MatrixCursor mc = new MatrixCursor(columns);
		mc.addRow(new Object[]{hasCred, activeFlag, ts});
		return mc;
	}
}
