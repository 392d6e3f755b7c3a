/*
 * Reacts to edits in a search box on one of three screens, picked by type: favorites (0),
 * itineraries (1) or place search (any other value). Only afterTextChanged does work. Each branch
 * trims the text, reloads on a new non-empty term, resets on an empty one, and records the term in
 * lastText. Because of lastText, an edit that leaves the trimmed term unchanged, such as adding a
 * trailing space, triggers no reload. Place search is debounced through the activity's handler:
 * each new term replaces the pending GeocodeSearchTask, which then runs one second later.
 */
package app.ui2;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.NonNull;

import app.map.BaseActivity;
import com.albetia.smarttruckroute4.FavoritesActivity;
import com.albetia.smarttruckroute4.ItinerariesActivity;
import com.albetia.smarttruckroute4.SearchActivity;

public final class ActivityTextWatcher implements TextWatcher {

    @NonNull public final BaseActivity host;
    /**
     * Types 0 and 1 must come with a FavoritesActivity or ItinerariesActivity host, and any other
     * value with a SearchActivity, or the cast in afterTextChanged throws ClassCastException.
     */
    public final int type;
    /**
     * Trimmed term from the previous edit; it is null until the first edit, so the first non-empty
     * term always loads.
     */
    public String lastText;

    public ActivityTextWatcher(@NonNull BaseActivity activity, int type) {
        this.type = type;
        this.host = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Every per-type hook below is empty, so this callback and onTextChanged have no effect.
        switch (type) {
            case 0:
                ignoreEditA(start, count, after, s);
                break;
            case 1:
                ignoreEditB(start, count, after, s);
                break;
            case 2:
                ignoreEditC(start, count, after, s);
                break;
            case 3:
                ignoreEditD(start, count, after, s);
                break;
            case 4:
                ignoreEditE(start, count, after, s);
                break;
            default:
                ignoreEditF(start, count, after, s);
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (type) {
            case 0:
                ignoreEditA(start, before, count, s);
                break;
            case 1:
                ignoreEditB(start, before, count, s);
                break;
            case 2:
                ignoreEditC(start, before, count, s);
                break;
            case 3:
                ignoreEditD(start, before, count, s);
                break;
            case 4:
                ignoreEditE(start, before, count, s);
                break;
            default:
                ignoreEditF(start, before, count, s);
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        switch (type) {
            case 0: {
                String searchTerm = s.toString().trim();
                int length = searchTerm.length();
                FavoritesActivity activity = (FavoritesActivity) host;
                // Example: typing "ab" then "ab " gives the same trimmed term, so the second edit
                // neither reloads nor touches the clear button.
                if (length > 0
                    && !searchTerm.equals(lastText)) {
                    activity.listFragment.loadWithSearch(searchTerm);
                    activity.clearButton.setVisibility(View.VISIBLE);
                } else if (length == 0) {
                    activity.clearButton.setVisibility(View.GONE);
                    activity.listFragment.loadWithSearch(null);
                }
                lastText = searchTerm;
                break;
            }
            case 1: {
                String searchTerm = s.toString().trim();
                int length = searchTerm.length();
                ItinerariesActivity activity = (ItinerariesActivity) host;
                if (length > 0
                    && !searchTerm.equals(lastText)) {
                    // The itineraries fragment also receives the activity; an empty term loads
                    // with null, like the favorites branch.
                    activity.itinerariesFragment.loadResults(activity, searchTerm);
                } else if (length == 0) {
                    activity.itinerariesFragment.loadResults(activity, null);
                }
                lastText = searchTerm;
                break;
            }
            default: {
                SearchActivity activity = (SearchActivity) host;
                // Menu items and result visibility are refreshed on every edit, before the length
                // check.
                activity.updateMenuItems();
                activity.updateResultsVisibility();

                // Show search progress after minimum search term length
                String searchTerm = s.toString().trim();
                int length = searchTerm.length();
                // A search starts only at two characters; a single character matches neither
                // branch and leaves any pending search and shown results as they were.
                if (length > 1
                    && !searchTerm.equals(lastText)) {
                    SearchActivity.setSearchProgress(activity, true);

                    // The elapsed-realtime timestamp tags this request and is handed to the task
                    // together with the term and the search bounds.
                    activity.pendingRequestId = SystemClock.elapsedRealtime();
                    if (activity.pendingRunnable != null) {
                        // Drops the previous search that has not run yet, so only the last term
                        // typed within a second is searched.
                        activity.handler.removeCallbacks(activity.pendingRunnable);
                    }

                    activity.pendingRunnable =
                        new GeocodeSearchTask(activity,
                            activity.pendingRequestId,
                            searchTerm,
                            activity.searchBounds
                        );

                    // Example: typing "du" then "dub" 400 ms apart removes the "du" task, and only
                    // "dub" runs, 1000 ms after the second edit.
                    activity.handler.postDelayed(activity.pendingRunnable, 1000L);
                } else if (length == 0) {
                    SearchActivity.setSearchProgress(activity, false);

                    activity.recyclerView.setVisibility(View.GONE);

                    // -1 marks that no request is pending; the suggestion list is emptied and the
                    // results view hidden.
                    activity.pendingRequestId = -1L;
                    activity.suggestionAdapter.setPlaces(null, null);
                }
                lastText = searchTerm;
                break;
            }
        }
    }

    private void ignoreEditA(int start, int count, int after, CharSequence s) {}

    private void ignoreEditB(int start, int count, int after, CharSequence s) {}

    private void ignoreEditC(int start, int count, int after, CharSequence s) {}

    private void ignoreEditD(int start, int count, int after, CharSequence s) {}

    private void ignoreEditE(int start, int count, int after, CharSequence s) {}

    private void ignoreEditF(int start, int count, int after, CharSequence s) {}
}
