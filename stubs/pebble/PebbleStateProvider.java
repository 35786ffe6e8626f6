/*
 * Stand-in for the state provider of the Pebble phone app (the watch and that app are a device
 * and aren't rebuilt). PebbleKit asks content://com.getpebble.android.provider.basalt/state
 * whether a watch is connected and reads column 0 == 1 as connected. A test registers this
 * provider with Robolectric under that authority and sets whether the watch is connected.
 */
package pebble;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class PebbleStateProvider extends ContentProvider {

    public static final String AUTHORITY = "com.getpebble.android.provider.basalt";

    public static boolean connected = true;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"connected"});
        cursor.addRow(new Object[] {connected ? 1 : 0});
        return cursor;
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
}
