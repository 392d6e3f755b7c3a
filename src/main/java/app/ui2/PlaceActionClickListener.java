/*
 * Handles the buttons of a favorite's folder dialog. Action 0 takes the place out of its folder,
 * action 1 cancels, and any other value moves the place into the folder name typed in the dialog
 * header. A change builds a new PlaceRecord that copies every field except the timestamp argument
 * and the folder, then queues it on GeoPlacesJobIntentService. If the fragment is showing a folder
 * with fewer than two rows, that folder view is cleared first. Each path hides the keyboard and
 * dismisses the dialog, except when the typed name is empty.
 */
package app.ui2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;
import app.map.util.PlaceRecord;
import app.preference.dialog.ListDialog;

import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public final class PlaceActionClickListener implements View.OnClickListener {
    public final int action;

    public final FavoriteViewHolder holder;

    public final ListDialog dialog;

    public PlaceActionClickListener(FavoriteViewHolder holder, ListDialog dialog, int action) {
        this.action = action;
        this.holder = holder;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        switch (this.action) {
            case 0 -> {
                // Clears the folder of the selected place
                final FavoriteViewHolder holder = this.holder;
                final Context context = v.getContext();
                // getItemAt can return null for the holder's position. In that case nothing is
                // written, but the keyboard is still hidden and the dialog closed.
                final PlaceRecord placeRecord = FavoritesFragment.getItemAt(holder.adapter, holder.getAdapterPosition());
                if (placeRecord != null) {
                    final long id = placeRecord.id;
                    final long deletedTimestamp = System.currentTimeMillis();
                    // Copies the record with the current time as the timestamp argument and null
                    // as the last argument, so the place belongs to no folder.
                    final PlaceRecord newRecord = new PlaceRecord(id, placeRecord.drawable,
                            placeRecord.color, placeRecord.dateCreated, deletedTimestamp,
                            placeRecord.notes, placeRecord.avoid, placeRecord.avoidRadius,
                            placeRecord.minZoom, null);
                    final FavoritesFragment adapter = holder.adapter;
                    // Applies only while the fragment shows a folder. A count below 2 means at
                    // most this place is left there, so the folder view is cleared before the
                    // update is queued.
                    if (adapter.folderName != null) {
                        final RecyclerView rv = adapter.recyclerView;
                        final PlaceAdapter placesAdapter;
                        int lastItemsCount = 0;
                        // With no RecyclerView or no adapter, the count stays 0, which also clears
                        // the folder.
                        if (rv != null && (placesAdapter = (PlaceAdapter) rv.getAdapter()) != null) {
                            lastItemsCount = placesAdapter.getItemCount();
                        }
                        if (lastItemsCount < 2) {
                            adapter.clearFolder();
                        }
                    }
                    GeoPlacesJobIntentService.enqueueUpdateFavorite(context, id, newRecord);
                }
                GpsUtils.hideKeyboard(context, v);
                this.dialog.dismiss();
            }
            case 1 -> {
                // Cancel writes nothing. requireContext throws if the fragment is detached.
                GpsUtils.hideKeyboard(this.holder.adapter.requireContext(), v);
                this.dialog.dismiss();
            }
            default -> {
                final FavoriteViewHolder holder = this.holder;
                final ListDialog dialog = this.dialog;
                final String newFolderName = dialog.headerView.getText().toString().trim();
                // A name made only of spaces trims to empty. It shows a toast and leaves the
                // dialog open so another name can be entered.
                if (TextUtils.isEmpty(newFolderName)) {
                    Toast.makeText(v.getContext(), "Please enter a folder name", Toast.LENGTH_SHORT).show();
                } else {
                    final Context context = v.getContext();
                    final PlaceRecord placeRecord = FavoritesFragment.getItemAt(holder.adapter, holder.getAdapterPosition());
                    if (placeRecord != null) {
                        final String oldFolderName = FavoritesFragment.getItemText(holder.adapter, placeRecord);
                        // Choosing the folder the place already has writes nothing, but the dialog
                        // still closes.
                        if (!newFolderName.equals(oldFolderName)) {
                            final long id = placeRecord.id;
                            // Same copy as action 0, but the last argument carries the trimmed new
                            // folder name.
                            final PlaceRecord newRecord = new PlaceRecord(id, placeRecord.drawable,
                                    placeRecord.color, placeRecord.dateCreated,
                                    System.currentTimeMillis(), placeRecord.notes,
                                    placeRecord.avoid, placeRecord.avoidRadius,
                                    placeRecord.minZoom, newFolderName);
                            final FavoritesFragment adapter = holder.adapter;
                            if (adapter.folderName != null) {
                                final RecyclerView rv = adapter.recyclerView;
                                int folderSize = 0;
                                if (rv != null) {
                                    PlaceAdapter placesAdapter = (PlaceAdapter) rv.getAdapter();
                                    if (placesAdapter != null) {
                                        folderSize = placesAdapter.getItemCount();
                                    }
                                }
                                if (folderSize < 2) {
                                    adapter.clearFolder();
                                }
                            }
                            GeoPlacesJobIntentService.enqueueUpdateFavorite(context, id, newRecord);
                        }
                    }
                    GpsUtils.hideKeyboard(holder.adapter.requireContext(), v);
                    dialog.dismiss();
                }
            }
        }
    }
}
