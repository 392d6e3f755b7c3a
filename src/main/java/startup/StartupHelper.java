// Loaders the main screen starts in onCreate: kind 1 the reports still waiting to be sent (the report banner), kind 2 the unread push messages (the messages panel).
package startup;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.albetia.smarttruckroute4.MainActivity;

import app.route.FirebaseMessagingContract;
import app.route.TripStatContract;

public final class StartupHelper implements LoaderManager.LoaderCallbacks<Cursor> {
    public final int kind;
    public final MainActivity activity;

    public StartupHelper(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (kind == 1) {
            // Oldest report first: the banner opens the first row.
            return new CursorLoader(activity, TripStatContract.PENDING_REPORTS_URI, null, null, null, "_data5 ASC");
        }
        // Only the row count is used, so only ids are fetched.
        return new CursorLoader(activity, Uri.withAppendedPath(FirebaseMessagingContract.CONTENT_URI, "query_unread"),
                new String[]{"_id"}, null, null, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        if (kind == 1) {
            // The activity keeps the loader's cursor until onLoaderReset, after which it must no
            // longer be used.
            activity.activeCursor = cursor;
            activity.cursorReady = true;
            activity.reportBannerEnabled = true;
            activity.updateReportBanner();
        } else if (activity.bottomPanel != null && activity.mapFragment != null) {
            // The messages helper's count and rule: a message that an open request marked read stays until it is closed.
            activity.mapFragment.unreadCount = cursor == null ? 0 : cursor.getCount();
            activity.bottomPanel.setVisibility(activity.mapFragment.panelVisibility());
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Kind 2 keeps no cursor, so it has nothing to drop.
        if (kind == 1) {
            activity.activeCursor = null;
            activity.updateReportBanner();
        }
    }
}
