/*
 * Loads up to 30 history rows, newest first by the _data21 column, through a CursorLoader. The
 * cursor is handed to the owning MoreHistoryFragment, and that fragment's RecyclerView adapter
 * reads it directly. On load the cursor is stored and the adapter refreshed. On reset the cursor
 * and the recycled views are cleared, so no row keeps reading the cursor the loader is giving up.
 */
package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import app.route.GeoPlaceColumns;

public final class CursorLoaderCallbacks implements LoaderCallbacks {
    public final MoreHistoryFragment host;
    public final Context context;

    public CursorLoaderCallbacks(final MoreHistoryFragment host, final Context context) {
        this.host = host;
        this.context = context;
    }

    @Override
    public Loader onCreateLoader(final int id, final Bundle args) {
        final Uri.Builder uriBuilder = GeoPlaceColumns.historyUri.buildUpon();
        // The row limit travels as a query parameter on the history URI, so it only takes effect
        // where the provider reading that URI applies PARAM_LIMIT.
        uriBuilder.appendQueryParameter("PARAM_LIMIT", "30");
        final Uri uri = uriBuilder.build();
        return new CursorLoader(context, uri, null, null, null, "_data21 DESC");
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        final Cursor cursor = (Cursor) data;
        // The cursor is stored on the fragment before notifying, because the adapter's item count
        // and binding both read host.cursor.
        host.cursor = cursor;
        final RecyclerView recyclerView = host.recyclerView;
        if (recyclerView != null) {
            final CursorPlaceAdapter adapter = (CursorPlaceAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        final MoreHistoryFragment fragment = host;
        final RecyclerView recyclerView = fragment.recyclerView;
        RecyclerView.Adapter adapter = null;
        if (recyclerView != null) {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                // Removal is reported while the old cursor still supplies the count; the recycled
                // pool is then cleared so holders are rebuilt for new data.
                adapter.notifyItemRangeRemoved(0, adapter.getItemCount());
            }
            fragment.recyclerView.getRecycledViewPool().clear();
        }
        // With the cursor null the adapter reports zero items, so the final refresh shows an empty
        // list.
        fragment.cursor = null;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
