// Loader callbacks of the search screen's recent places: loads the newest history rows and binds them to the fragment's slots.
package app.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.map.util.GpsUtils;
import app.route.GeoPlaceColumns;

import com.albetia.smarttruckroute4.SearchHistoryFragment;

/**
 * Implements loader callbacks that query history rows and hand them to a SearchHistoryFragment,
 * sharing state through the fragment's fields. onCreateLoader shows the progress bar and returns a
 * CursorLoader for at most six rows sorted by _data21 descending. onLoadFinished stores the cursor
 * in fragment.cursor, hides the progress bar, and then rebinds the slots only while the activity
 * and text views exist. onLoaderReset clears that cursor, so the fragment stops reading rows the
 * loader is about to release.
 */
public final class ResponseHandler implements LoaderManager.LoaderCallbacks<Cursor> {
    public final int kind;
    public final SearchHistoryFragment fragment;
    public final Context context;

    public ResponseHandler(int kind, SearchHistoryFragment fragment, Context context) {
        this.kind = kind;
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (fragment.progressBar != null) {
            fragment.progressBar.setVisibility(View.VISIBLE);
        }
        // Five places fill the slots; a sixth row only tells that "view more" has something to show.
        Uri uri = GeoPlaceColumns.historyUri.buildUpon().appendQueryParameter("PARAM_LIMIT", "6").build();
        return new CursorLoader(context, uri, null, null, null, "_data21 DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is stored before the early return, so the fragment holds it even when no
        // binding happens.
        fragment.cursor = data;
        if (fragment.progressBar != null) {
            fragment.progressBar.setVisibility(View.GONE);
        }
        FragmentActivity activity = fragment.getActivity();
        if (GpsUtils.isActivityGone(activity) || fragment.historyTextViews == null) {
            return;
        }
        fragment.resetViews(activity);
        // A null cursor counts as zero rows, which hides rootView below.
        int count = data == null ? 0 : data.getCount();
        for (int position = 0; position < Math.min(count, 5); position++) {
            SearchHistoryFragment.bindHistoryItem(fragment, activity, position);
        }
        // With six rows, positions 0 to 4 fill the slots and position 5 is bound as well; with
        // five rows, position 5 is skipped.
        if (count > 5) {
            SearchHistoryFragment.bindHistoryItem(fragment, activity, 5);
        }
        if (fragment.rootView != null) {
            fragment.rootView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        fragment.cursor = null;
    }
}
