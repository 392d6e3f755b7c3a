/*
 * Fragment that lists recent locations from a database Cursor in a vertical RecyclerView through
 * CursorPlaceAdapter. placeAt turns a row of that cursor into a GeoPlace. A loader with id 1 and
 * CursorLoaderCallbacks is started in onStart and destroyed in onStop, so loading restarts every
 * time the fragment starts. The hosting context must implement MoreHistoryListener, which onAttach
 * checks.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;

public class MoreHistoryFragment extends Fragment {

    /**
     * One bold span instance kept on the fragment for reuse.
     */
    public final StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);

    public MoreHistoryListener listener;
    public Cursor cursor;

    public RecyclerView recyclerView;

    @Nullable
    public static GeoPlace placeAt(MoreHistoryFragment fragment, int position) {
        Cursor cursor = fragment.cursor;
        return cursor != null
            && position >= 0
            && position < cursor.getCount()
            && fragment.cursor.moveToPosition(position) ?
            new GeoPlace.Builder(fragment.cursor).build() : null;
    }

    public MoreHistoryFragment() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context of the wrong type fails at attach with a message naming that context.
            listener = (MoreHistoryListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context
                + " must implement MoreHistoryFragment.OnMoreHistoryListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_history, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(
            new LinearLayoutManager(view.getContext(),
                LinearLayoutManager.VERTICAL,
                false));

        recyclerView.setAdapter(new CursorPlaceAdapter(this));

        Activity activity = getActivity();
        if (!GpsUtils.isActivityGone(activity))
            activity.setTitle(R.string.recent_locations);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getContext();
        if (context != null) {
            // forceLoad starts loading at once, even when initLoader returned an existing loader.
            LoaderManager.getInstance(this)
                .initLoader(1, null, new CursorLoaderCallbacks(this, context))
                .forceLoad();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Destroying loader 1 here makes the next onStart create it afresh rather than reuse it.
        LoaderManager.getInstance(this).destroyLoader(1);
    }
}
