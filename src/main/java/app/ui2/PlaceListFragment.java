/*
 * Base fragment that lists places backed by a Cursor loaded through LoaderManager. startLoad
 * registers PlaceCursorCallbacks under loader id 4 and forces a load. Those callbacks fill cursor
 * and update the list and progressBar that onCreateView prepared. onDestroyView destroys the same
 * loader. Subclasses decide what happens to a chosen place through onLocationChosen.
 */
package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.model.LatLng;

public abstract class PlaceListFragment extends Fragment {

    public RecyclerView list;
    public ProgressBar progressBar;
    /**
     * Written by PlaceCursorCallbacks. It is null before the first load finishes and after a
     * reset.
     */
    public Cursor cursor;

    public abstract void onLocationChosen(int code, Integer notes, LatLng position, float zoom);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(2131624065, container, false);
        RecyclerView list = this.list = (RecyclerView) view.findViewById(2131428459);
        Context context = view.getContext();
        list.setLayoutManager(new LinearLayoutManager(context));

        this.progressBar = (ProgressBar) view.findViewById(2131428465);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same id 4 as startLoad, so the loader is destroyed together with the view.
        LoaderManager.getInstance(this).destroyLoader(4);
    }

    public void startLoad(Context context, Uri uri, String queries, String[] selection) {
        LoaderCallbacks callbacks = new PlaceCursorCallbacks(this, context, uri, queries, selection);
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // forceLoad starts the query right away, including when initLoader returns a loader that
        // already exists under id 4.
        Loader loader = loaderManager.initLoader(4, null, callbacks);
        loader.forceLoad();
    }

    public final String getColumnString(int position, String columnName) {
        Cursor cursor = this.cursor;
        // Returns null for a missing cursor, an out-of-range position, a row that cannot be
        // reached, an unknown column or an SQL NULL value. moveToPosition moves the shared cursor
        // itself.
        if (cursor != null && position >= 0 && position < cursor.getCount() && this.cursor.moveToPosition(position)) {
            try {
                int columnIndex = cursor.getColumnIndexOrThrow(columnName);
                if (!this.cursor.isNull(columnIndex)) {
                    return this.cursor.getString(columnIndex);
                }
            } catch (IllegalArgumentException ie) {
                // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column
                // name, and that case is turned into null.
                return null;
            }

        }
        return null;
    }
}
