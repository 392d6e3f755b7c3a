/*
 * Shows saved favorite places in a list that can be narrowed to one folder and filtered by a
 * search phrase. The open folder and the search phrase are kept in the saved-instance bundle
 * across recreation. On start, both loaders rerun with the kept values and a local broadcast
 * receiver is registered; on stop, both are undone. loadWithSearch is the one path that rebuilds
 * loader arguments and restarts loaders 2 and 12, so changing the search or leaving a folder goes
 * through it. Row lookups move the shared cursor field to the requested position before reading
 * it.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import app.broadcast.ServiceResultReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.map.util.GpsUtils;
import app.map.util.PlaceRecord;
import app.preference.dialog.ListDialog;
import androidx.core.content.ContextCompat;
import app.settings.SettingsPrefs;
import app.ui.DelegatingHelper;
import androidx.appcompat.widget.AppCompatEditText;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.FavoritesActivity;
import com.albetia.smarttruckroute4.R;

import java.util.ArrayList;

public class FavoritesFragment extends Fragment {
    /**
     * Bundle keys for the open folder and the current search phrase, used by both save and
     * restore.
     */
    private static final String KEY_IN_FOLDER = "mInFolder";
    private static final String KEY_SEARCH = "mSearch";
    public final ServiceResultReceiver broadcastReceiver = new ServiceResultReceiver(this, 6);
    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    public Cursor cursor;
    /**
     * Set in onCreateView from the sync-favorites setting, so its value is only meaningful after
     * the view exists.
     */
    public boolean useTwoPane = false;
    public TextView emptyView;
    public TextView headerView;
    public final StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
    public final RelativeSizeSpan largeSpan = new RelativeSizeSpan(1.33f);
    public View folderView;
    public String folderName;
    /**
     * Handed to the rename dialog as its list items.
     */
    public final ArrayList items = new ArrayList<>();
    /**
     * Holds the current search phrase in its single slot, or null when no search is active;
     * loadWithSearch keeps it in step with the loader arguments.
     */
    public final String[] searchPhrase = new String[1];
    public SearchLoaderCallbacks favoritesLoaderCallbacks;
    public DelegatingHelper placesLoaderCallbacks;
    public RecyclerView recyclerView;
    public OnFavoritesListener listener;

    /*
    Get PlaceRecord at position from the cursor.
     */
    @Nullable
    public static PlaceRecord getItemAt(FavoritesFragment fragment, int position) {
        // Null comes back when there is no cursor, the position is outside 0 to count-1, or the
        // move fails. Moving the shared cursor changes its position for every other reader of it.
        Cursor cursor = fragment.cursor;
        if (cursor != null && position>=0 && position < cursor.getCount() && fragment.cursor.moveToPosition(position)) {
            return PlaceRecord.fromCursor(fragment.cursor);
        }
        return null;
    }

    @Nullable
    public static String getItemText(FavoritesFragment fragment, PlaceRecord record) {
        // A null record and an empty folder both yield null, so only a non-empty folder name is
        // ever returned.
        return record != null && !record.getFolderOrEmpty().isEmpty() ? record.getFolderOrEmpty() : null;
    }

    @Nullable
    public static GeoPlace getGeoPlace(FavoritesFragment fragment, int position) {
        // Same bounds and move checks as getItemAt, but the row is built into a GeoPlace instead.
        Cursor cursor = fragment.cursor;
        if (cursor != null && position >=0 && position < cursor.getCount() && fragment.cursor.moveToPosition(position)) {
            return new GeoPlace.Builder(fragment.cursor).build();
        }
        return null;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement OnFavoritesListener. Checking the cast here makes a wrong
            // host fail at attach, with a message naming it, rather than on first use.
            // onCreateView then also casts the listener to FavoritesActivity.
            listener = (OnFavoritesListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement FavoritesFragment.OnFavoritesListener");
        }
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites_list, container, false);
        Context Context = view.getContext();
        // Folder and search are restored before the host is told whether a folder is open, so a
        // recreated fragment comes back in the same folder with the same search.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_IN_FOLDER)) {
                folderName = savedInstanceState.getString(KEY_IN_FOLDER);
            }
            if (savedInstanceState.containsKey(KEY_SEARCH)) {
                searchPhrase[0] = savedInstanceState.getString(KEY_SEARCH);
            }
        }
        ((FavoritesActivity) listener).setSearchActive(folderName != null);
        useTwoPane = SettingsPrefs.isUseSyncFavorites(Context);
        emptyView = view.findViewById(R.id.empty_message);
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(Context, 1, false));
        recyclerView.setAdapter(new PlaceAdapter(this));
        folderView = view.findViewById(R.id.folder_container);
        // The folder bar's long click and the return and delete buttons are routed to helper
        // listeners that each take this fragment and an action code.
        folderView.setOnLongClickListener(new LongClickAction(this, 0));
        headerView = view.findViewById(R.id.folder_header);
        view.findViewById(R.id.folder_return).setOnClickListener(new ControllerClickListener(this, 0));
        view.findViewById(R.id.folder_delete).setOnClickListener(new ControllerClickListener(this, 1));
        // The callbacks are created only here. loadWithSearch skips any loader whose callbacks are
        // still null, so a load before onCreateView starts nothing.
        favoritesLoaderCallbacks = new SearchLoaderCallbacks(this);
        placesLoaderCallbacks = new DelegatingHelper(this, 26);
        Activity activity = requireActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            activity.setTitle(R.string.menu_favorites);
        }
        return view;
    }

    @Override
    public final void onSaveInstanceState(@NonNull Bundle outState) {
        final Activity activity = getActivity();
        // When the activity is gone or being recreated for a configuration change, the
        // empty-message text and movement method are cleared before state is saved.
        if (GpsUtils.isActivityGone(activity) || activity.isChangingConfigurations()) {
            if (emptyView != null) {
                emptyView.setText(null);
                emptyView.setMovementMethod(null);
            }
        }
        // Only non-null values are written, so a missing key on restore means no folder or no
        // search.
        if (folderName != null) {
            outState.putString(KEY_IN_FOLDER, folderName);
        }
        if (searchPhrase[0] != null) {
            outState.putString(KEY_SEARCH, searchPhrase[0]);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Every start reloads with the kept phrase and registers the receiver for the geoplaces
        // service broadcast.
        loadWithSearch(searchPhrase[0]);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Mirrors onStart: the receiver is unregistered and both loaders are destroyed, so the
        // next start builds them fresh.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver);
        LoaderManager.getInstance(this).destroyLoader(2);
        LoaderManager.getInstance(this).destroyLoader(12);
    }

    public final void loadWithSearch(String search) {
        Bundle args = null;
        // Both loaders are destroyed first because initLoader reuses an existing loader and would
        // ignore new arguments. forceLoad then starts the fresh ones.
        LoaderManager.getInstance(this).destroyLoader(2);
        LoaderManager.getInstance(this).destroyLoader(12);
        // A null or empty search clears the stored phrase. Example: search "fuel" inside folder
        // "Work" gives args with search_phrase=fuel and in_folder=Work, while no search and no
        // folder gives null args.
        if (TextUtils.isEmpty(search)) {
            searchPhrase[0] = null;
        } else {
            args = new Bundle(1);
            searchPhrase[0] = search;
            args.putString("search_phrase", search);
        }
        if (folderName != null) {
            if (args == null) {
                args = new Bundle(1);
            }
            args.putString("in_folder", folderName);
        }
        if (favoritesLoaderCallbacks != null) {
            LoaderManager.getInstance(this).initLoader(2, args, favoritesLoaderCallbacks).forceLoad();
        }

        if (placesLoaderCallbacks != null) {
            // Loader 12 always gets null args, whatever the search and folder.
            LoaderManager.getInstance(this).initLoader(12, null,
                            placesLoaderCallbacks).forceLoad();
        }
    }

    public final void showRenameDialog(String oldName) {
        final Activity activity = requireActivity();
        // All three buttons get null listeners at build time. The show listener set below receives
        // this fragment, the prompt and the old name.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Rename Folder");
        builder.setNeutralButton("Remove folder", null);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton("Rename", null);
        final AlertDialog dialog = builder.create();

        final ListDialog renamePrompt = new ListDialog(dialog);
        renamePrompt.builder.setOnShowListener(new DialogShowListener3(this, renamePrompt, oldName, 1));
        AppCompatEditText field = renamePrompt.headerView;
        field.setHint("Enter new folder name");
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        // The field starts filled with the current name, so the user edits it rather than
        // retyping.
        field.setText(oldName);

        Integer color = ContextCompat.getColor(activity, R.color.colorPrimary);
        renamePrompt.icon = GpsUtils.getTintedDrawable(activity, R.drawable.ic_edit_primary_24dp, color,
                PorterDuff.Mode.SRC_IN);
        renamePrompt.setItems(items);

        // Touching outside does not dismiss the prompt, and the keyboard starts hidden. Focus is
        // requested only after show, once the field is attached to the window.
        renamePrompt.builder.setCanceledOnTouchOutside(false);
        renamePrompt.builder.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        renamePrompt.builder.show();
        field.requestFocus();
    }

    public final void clearFolder() {
        // Drops both the folder scope and the search, reloads the unfiltered list, and tells the
        // host that search is no longer active.
        folderName = null;
        loadWithSearch(null);
        ((FavoritesActivity) listener).setSearchActive(false);
    }
}
