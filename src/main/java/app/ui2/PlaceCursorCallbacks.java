/*
 * Loads places for PlaceListFragment with a CursorLoader over the given content URI and selection,
 * and gives the resulting cursor to the fragment. The fragment's progress bar is shown when a load
 * starts and hidden when it finishes or is reset. On both finish and reset, the list adapter is
 * told that all current rows are removed and the recycled views are dropped. Only then is the
 * fragment's cursor replaced, after which a full rebind is requested.
 */
package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public final class PlaceCursorCallbacks implements LoaderCallbacks {

    public final PlaceListFragment fragment;

    public final Context context;

    public final Uri uri;

    public final String selection;
    public final String[] selectionArgs;

    public PlaceCursorCallbacks(PlaceListFragment fragment, Context context, Uri uri, String selection, String[] selectionArgs) {
        this.fragment = fragment;
        this.context = context;
        this.uri = uri;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        PlaceListFragment fragment = this.fragment;
        FragmentActivity activity = fragment.getActivity();
        // The progress bar is shown only while the activity exists and the view has been created.
        if (!GpsUtils.isActivityGone(activity) && fragment.progressBar != null) {
            fragment.progressBar.setVisibility(View.VISIBLE);
        }
        // Projection and sort order are null, so every column is returned in the provider's
        // default order.
        return new CursorLoader(this.context, this.uri, null, this.selection, this.selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        Cursor data = (Cursor) cursor;
        PlaceListFragment fragment = this.fragment;
        View progressBar = fragment.progressBar;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        RecyclerView list = fragment.list;

        RecyclerView.Adapter adapter = null;

        if (list != null) {
            adapter = list.getAdapter();
            if (adapter != null) {
                // Reports every current row as removed and clears the recycled view pool, so no
                // view bound to the previous cursor is reused.
                adapter.notifyItemRangeRemoved(0, adapter.getItemCount());
            }

            list.getRecycledViewPool().clear();
        }

        fragment.cursor = data;
        // A null or empty result shows a short toast while the activity exists. The fragment still
        // stores the cursor it received.
        if (data == null || data.getCount() == 0) {
            FragmentActivity activity = fragment.getActivity();
            if (!GpsUtils.isActivityGone(activity)) {
                Toast.makeText(activity, 2132019004, Toast.LENGTH_SHORT).show();
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        PlaceListFragment fragment = this.fragment;
        View progressBar = fragment.progressBar;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        RecyclerView list = fragment.list;

        RecyclerView.Adapter adapter = null;

        if (list != null) {
            adapter = list.getAdapter();
            if (adapter != null) {
                adapter.notifyItemRangeRemoved(0, adapter.getItemCount());
            }

            list.getRecycledViewPool().clear();
        }

        // After a reset the fragment has no cursor, so getColumnString returns null for every row.
        fragment.cursor = null;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
