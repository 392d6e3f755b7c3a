/*
 * Shows recent places in six fixed text slots: the first five hold rows from the shared cursor and
 * the sixth is a "view more" entry that opens MoreHistoryActivity. onStart starts loader 0 with a
 * ResponseHandler and onStop destroys it, so each start begins a fresh load. bindHistoryItem fills
 * one slot from the cursor row with the same index, and resetViews hides all slots and dividers;
 * both need the views built in onCreateView. A tap on a place passes its GeoPlace and PlaceRecord
 * to the host SearchActivity, and a long press asks for confirmation before handing the row's _id
 * to HistoryDialogClickListener.
 */
package com.albetia.smarttruckroute4;

import app.common.ResponseHandler;

import app.diskcache.MultiTaskHandler;

import androidx.appcompat.app.AlertDialog;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.loader.app.LoaderManager;

import com.albetia.route_lib.model.GeoPlace;


import app.ui2.SurveyEventListener;
import app.ui2.HistoryDialogClickListener;

import app.map.util.PlaceRecord;
import app.map.util.GpsUtils;

public class SearchHistoryFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The same id goes to initLoader in onStart and to destroyLoader in onStop, so both calls act
     * on the same loader.
     */
    private static final int LOADER_RECENT_PLACES = 0;

    /**
     * One shared span, passed to highlightText both for slot text and for the delete dialog
     * message.
     */
    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

    /**
     * Assigned in onAttach; openHistoryItem casts it to SearchActivity, so the host must be that
     * activity and not just any SurveyEventListener.
     */
    @Nullable public SurveyEventListener listener;

    @Nullable public ProgressBar progressBar;
    /**
     * Rows of recent places, where row index N fills slot N for N from 0 to 4. Every method that
     * reads it returns early while it is null.
     */
    @Nullable public Cursor cursor;
    @Nullable public View rootView;
    /**
     * Six slots: indexes 0 to 4 are places and index 5 is the "view more" entry. It is null until
     * onCreateView runs, so binding and resetting must come after that.
     */
    @Nullable public TextView[] historyTextViews;
    /**
     * Four dividers; binding slot P for P from 1 to 4 shows divider P-1, and slot 5 also shows
     * divider 3.
     */
    @Nullable public View[] historyDividers;

    // Launcher for the full history screen (MoreHistoryActivity)
    public final ActivityResultLauncher<Intent> moreHistoryLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MultiTaskHandler(this, 14));

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time if the host does not implement SurveyEventListener, rethrowing with
        // the context in the message.
        try {
            listener = (SurveyEventListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement SearchHistoryFragment.OnHistoryItemClickListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_search_history, container, false);

        historyTextViews = new TextView[6];
        historyTextViews[0] = view.findViewById(R.id.place1);
        historyTextViews[1] = view.findViewById(R.id.place2);
        historyTextViews[2] = view.findViewById(R.id.place3);
        historyTextViews[3] = view.findViewById(R.id.place4);
        historyTextViews[4] = view.findViewById(R.id.place5);
        historyTextViews[5] = view.findViewById(R.id.place6);

        Context context = view.getContext();

        // When no tinted icon can be made, the "view more" slot keeps whatever icon the layout
        // gives it.
        Drawable drawable = GpsUtils.getTintedDrawable(context, R.drawable.ic_more_horiz, null, PorterDuff.Mode.SRC_IN);

        if (drawable != null) {
            historyTextViews[5].setCompoundDrawablesWithIntrinsicBounds(GpsUtils.tintDrawable(context, drawable), null, null, null);
        }

        historyDividers = new View[4];
        historyDividers[0] = view.findViewById(R.id.divider1);
        historyDividers[1] = view.findViewById(R.id.divider2);
        historyDividers[2] = view.findViewById(R.id.divider3);
        historyDividers[3] = view.findViewById(R.id.divider4);

        progressBar = view.findViewById(R.id.progress_bar);
        rootView = view;

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

        Context context = getContext();

        // Skipped when no context is available. forceLoad starts a query right away on the loader
        // returned by initLoader, so the list is refreshed on every start.
        if (context != null) {
            LoaderManager.getInstance(this).initLoader(LOADER_RECENT_PLACES, null,
                    new ResponseHandler(27, this, context)).forceLoad();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Destroying here means the next onStart creates a new loader under the same id instead of
        // reusing this one.
        LoaderManager.getInstance(this).destroyLoader(LOADER_RECENT_PLACES);
    }

    /**
     * Fills one slot from the cursor row with the same index, after first making it visible,
     * clickable and enabled. Positions outside 0 to 5 are ignored. Example: position 2 moves the
     * cursor to row 2, shows its highlighted title and subtitle, picks an icon and shows divider
     * 1.
     */
    public static void bindHistoryItem(@NonNull final SearchHistoryFragment fragment, @NonNull final FragmentActivity activity,
            int position) {
        if (position < 0 || position >= 6) {
            return;
        }

        TextView textView = fragment.historyTextViews[position];
        textView.setVisibility(View.VISIBLE);
        textView.setOnClickListener(fragment);
        textView.setEnabled(true);

        if (position == 5) {
            // The last slot opens the full history
            textView.setText(R.string.view_more);
            // Slot 5 shares divider 3 with slot 4, and it returns before the cursor is read and
            // before a long-click is set, so it can't be deleted.
            fragment.historyDividers[3].setVisibility(View.VISIBLE);

            return;
        }

        // Only place slots get a long-click, which leads to confirmDelete.
        textView.setOnLongClickListener(fragment);

        Cursor cursor = fragment.cursor;

        if (cursor == null) {
            return;
        }

        // If the cursor has fewer rows than position, the slot stays visible and clickable but
        // keeps its current text and icon.
        if (!cursor.moveToPosition(position)) {
            return;
        }

        // Both objects are read from the row the cursor was just moved to, so this must follow
        // moveToPosition.
        GeoPlace place = new GeoPlace.Builder(fragment.cursor).build();
        PlaceRecord placeRecord = PlaceRecord.fromCursor(fragment.cursor);

        textView.setText(GpsUtils.highlightText(place.getTitle(true), place.getSubtitle(), fragment.boldSpan));

        Drawable drawable;

        // A record from PlaceRecord.fromCursor gets the favorite icon; a null result gets the
        // history icon.
        if (placeRecord == null) {
            drawable = GpsUtils.getTintedDrawable(activity, R.drawable.ic_history, null, PorterDuff.Mode.SRC_IN);
        } else {
            drawable = GpsUtils.getTintedDrawable(activity, R.drawable.ic_favorite, null, PorterDuff.Mode.SRC_IN);
        }

        if (drawable != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(GpsUtils.tintDrawable(activity, drawable), null, null, null);
        }

        // Example: position 1 shows divider 0 and position 4 shows divider 3; position 0 shows
        // none.
        if (position == 1 || position == 2 || position == 3 || position == 4) {
            fragment.historyDividers[position - 1].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the place at row position to the host; a null cursor or a row that does not exist does
     * nothing.
     */
    public void openHistoryItem(int position) {
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }

        GeoPlace place = new GeoPlace.Builder(cursor).build();
        PlaceRecord placeRecord = PlaceRecord.fromCursor(cursor);

        ((SearchActivity) listener).handlePlaceSelected(place, placeRecord);
    }

    /**
     * Returns all six slots and four dividers to a hidden, empty, unclickable state with the
     * history icon, so a following round of bindHistoryItem calls starts clean. Needs the views
     * from onCreateView.
     */
    public void resetViews(@NonNull Context context) {
        for (TextView textView : historyTextViews) {
            textView.setVisibility(View.GONE);
            textView.setText(null);
            textView.setOnClickListener(null);
            textView.setOnLongClickListener(null);
            // Comes after clearing the click listener because View.setOnClickListener makes a view
            // clickable even when given null.
            textView.setClickable(false);

            Drawable drawable = GpsUtils.getTintedDrawable(context, R.drawable.ic_history, null, PorterDuff.Mode.SRC_IN);

            if (drawable != null) {
                textView.setCompoundDrawablesWithIntrinsicBounds(GpsUtils.tintDrawable(context, drawable), null, null, null);
            }
        }

        for (View view : historyDividers) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Asks before deleting the place at row position. The row id comes from the first column named
     * _id whose value is not null; with no such column, a null cursor or a missing row, no dialog
     * appears. OK hands that id to HistoryDialogClickListener, while Cancel only closes the
     * dialog.
     */
    public void confirmDelete(int position) {
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }

        GeoPlace place = new GeoPlace.Builder(cursor).build();

        String[] columnNames = cursor.getColumnNames();

        for (int i = 0; i < columnNames.length; i++) {
            if (!cursor.isNull(i) && "_id".equals(columnNames[i])) {
                long id = cursor.getLong(i);

                final FragmentActivity activity = getActivity();
                if (GpsUtils.isActivityGone(activity)) {
                    return;
                }

                final var builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.dialog_delete_recent_place_title);
                CharSequence message = GpsUtils.highlightText(place.getTitle(true), place.getSubtitle(), boldSpan);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new HistoryDialogClickListener(this, id, 3));
                builder.setNegativeButton(android.R.string.cancel, null);
                final var dialog = builder.create();
                GpsUtils.showDialog(dialog);

                // Stops after the first _id column, so at most one dialog is shown.
                break;
            }
        }
    }

    /**
     * Slots place1 to place5 map to rows 0 to 4; place6 opens MoreHistoryActivity through the
     * launcher registered at construction, whose result goes to MultiTaskHandler.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.place1) {
            openHistoryItem(0);
        } else if (id == R.id.place2) {
            openHistoryItem(1);
        } else if (id == R.id.place3) {
            openHistoryItem(2);
        } else if (id == R.id.place4) {
            openHistoryItem(3);
        } else if (id == R.id.place5) {
            openHistoryItem(4);
        } else if (id == R.id.place6) {
            FragmentActivity activity = getActivity();
            if (GpsUtils.isActivityGone(activity)) {
                return;
            }

            Intent intent = new Intent(activity, MoreHistoryActivity.class);
            moreHistoryLauncher.launch(intent);
        }
    }

    /**
     * Long presses map place1 to place5 to rows 0 to 4, and true is returned for every view, so
     * the press is always consumed.
     */
    @Override
    public boolean onLongClick(View view) {
        int id = view.getId();

        if (id == R.id.place1) {
            confirmDelete(0);
        } else if (id == R.id.place2) {
            confirmDelete(1);
        } else if (id == R.id.place3) {
            confirmDelete(2);
        } else if (id == R.id.place4) {
            confirmDelete(3);
        } else if (id == R.id.place5) {
            confirmDelete(4);
        }

        return true;
    }
}
