// Stand-in for the licensor app's settings provider
// (content://com.albetia.smarttruckroutelicensor.SettingsContentProvider/prefs), which is another app
// and can't be had here. install(rows) puts it on the device with the key/value rows that a run or a
// test gives it (the licensor writes true and false as Integer.MAX_VALUE and Integer.MIN_VALUE);
// without install the device has no licensor, as most devices.
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;

public class LicensorStandIn extends ContentProvider {
	static final String AUTHORITY = "com.albetia.smarttruckroutelicensor.SettingsContentProvider";
	private static final Map<String, Integer> rows = new LinkedHashMap<>();

	/** Puts the licensor on the device, answering these rows (key, value). */
	public static void install(Map<String, Integer> given) {
		synchronized (rows) {
			rows.clear();
			rows.putAll(given);
		}
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		info.exported = true;
		Robolectric.buildContentProvider(LicensorStandIn.class).create(info);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
		if ("prefs".equals(uri.getLastPathSegment())) {
			synchronized (rows) {
				for (Map.Entry<String, Integer> row : rows.entrySet()) {
					cursor.addRow(new Object[]{row.getKey(), row.getValue()});
				}
			}
		}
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
