/*
 * Holds the views of one favorites row and routes its taps, using the owning FavoritesFragment's
 * folderName, searchPhrase and listener to decide what a row means. At the top level, a row with
 * folder text acts as a folder: a tap or the star opens it, and the go button or a long press
 * renames it. Any other row is a place: a tap returns it to the calling FavoritesActivity as the
 * result and finishes that activity, while go or a long press opens the place editor. The folder
 * and move buttons both open a list dialog for moving the item into a folder.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import app.map.util.GpsUtils;
import app.map.util.PlaceRecord;
import app.preference.dialog.ListDialog;
import androidx.core.content.ContextCompat;
import android.widget.EditText;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.FavoritesActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public final class FavoriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Owning fragment; the click handlers below read and change its folderName, searchPhrase,
     * listener and items.
     */
    public final FavoritesFragment adapter;

    public final ImageView iconView;
    public final TextView titleView;
    public final ImageView folderButton;
    public final ImageView moveButton;
    public final ImageView starButton;

    public FavoriteViewHolder(FavoritesFragment adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;

        // Click and long-click listeners go on the row layout, not on itemView, so the handlers
        // compare ids against val_rowLayout.
        View rowLayout = itemView.findViewById(R.id.val_rowLayout);
        rowLayout.setOnClickListener(this);
        rowLayout.setOnLongClickListener(this);
        this.iconView = itemView.findViewById(R.id.val_iconView);
        setTintedIcon(iconView, R.drawable.star_filled, null);
        this.titleView = itemView.findViewById(R.id.val_title);

        itemView.findViewById(R.id.val_goButton).setOnClickListener(this);
        this.folderButton = itemView.findViewById(R.id.val_folderButton);
        folderButton.setOnClickListener(this);
        this.moveButton = itemView.findViewById(R.id.val_moveButton);
        moveButton.setOnClickListener(this);
        this.starButton = itemView.findViewById(R.id.val_starButton);
        starButton.setOnClickListener(this);
    }

    public static void setTintedIcon(ImageView imageView, int drawableId, Integer colorId) {
        if (imageView == null) return;
        Context context = imageView.getContext();
        // A null colorId falls back to a fixed color resource read through ContextCompat, so
        // callers pass null to get the default tint.
        colorId = (colorId == null) ?
                ContextCompat.getColor(context, 2131099761) : colorId;
        imageView.setImageDrawable(GpsUtils.getTintedDrawable(context, drawableId, colorId, PorterDuff.Mode.SRC_IN));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Position is read at click time, so it reflects any moves in the adapter since the row
        // was bound.
        int index = getAdapterPosition();
        String[] searchPhrase = adapter.searchPhrase;

        if (id == R.id.val_rowLayout) {
            // Row clicked: open the folder, or return the place as the search result.
            PlaceRecord item = FavoritesFragment.getItemAt(adapter, index);
            String folderTitle = FavoritesFragment.getItemText(adapter, item);
            // Only items with folder text, seen while no folder is open, act as folders; once a
            // folder is open, every row is handled as a place.
            if (folderTitle == null || adapter.folderName != null) {
                OnFavoritesListener listener = adapter.listener;
                GeoPlace geoPlace = FavoritesFragment.getGeoPlace(adapter, index);
                FavoritesActivity activity = (FavoritesActivity) listener;
                // The same activity instance serves as the service context, the result target and
                // the screen that finishes.
                GeoPlacesJobIntentService.enqueuePlace(activity, geoPlace, null);
                Intent intent = new Intent();
                // The result bundle pairs the two key strings with geoPlace and item, in that
                // order.
                intent.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT",
                        GpsUtils.createBundleFromPairs(new String[]{"com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT",
                                "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_FAVORITE_RESULT"}, geoPlace, item));
                activity.setResult(Activity.RESULT_OK, intent);
                GpsUtils.hideKeyboard(activity, activity.searchField);
                activity.finish();
            } else {
                // The shared search phrase is cleared and folderName set before
                // loadWithSearch(null), so the reload sees the new folder state.
                searchPhrase[0] = null;
                adapter.folderName = folderTitle;
                ((FavoritesActivity) adapter.listener).setSearchActive(true);
                adapter.loadWithSearch(null);
            }
        } else if (id == R.id.val_goButton) {
            // Go button: rename the folder, or confirm the place.
            PlaceRecord item = FavoritesFragment.getItemAt(adapter, index);
            String folderTitle = FavoritesFragment.getItemText(adapter, item);
            if (folderTitle == null || adapter.folderName != null) {
                OnFavoritesListener listener = adapter.listener;
                GeoPlace geoPlace = FavoritesFragment.getGeoPlace(adapter, index);
                ((FavoritesActivity) listener).openEditFavorite(geoPlace, item);
            } else {
                adapter.showRenameDialog(folderTitle);
            }
        } else if (id == R.id.val_folderButton || id == R.id.val_moveButton) {
            FragmentActivity context = adapter.requireActivity();
            AlertDialog.Builder alb = new AlertDialog.Builder(context);
            alb.setTitle("Move to Folder");
            alb.setNegativeButton(android.R.string.cancel, null);
            alb.setPositiveButton("Move", null);
            // The remove choice is offered only while a folder is open.
            if (adapter.folderName != null) alb.setNeutralButton("Remove from folder", null);

            AlertDialog d = alb.create();
            final ListDialog listDialog = new ListDialog(d);
            // The buttons above have null listeners; the show listener receives this holder, the
            // list dialog and mode 1.
            DialogInterface.OnShowListener l = new DialogShowListener5(this, listDialog, 1);
            ((Dialog) listDialog.builder).setOnShowListener(l);
            EditText editText = listDialog.headerView;
            editText.setHint("Enter folder name");
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            // The header field is prefilled with the clicked row's folder text, which is null for
            // a plain place.
            editText.setText(FavoritesFragment.getItemText(adapter, FavoritesFragment.getItemAt(adapter, getAdapterPosition())));
            listDialog.icon = GpsUtils.getTintedDrawable(context, R.drawable.folder,
                    ContextCompat.getColor(context, 2131099765), PorterDuff.Mode.SRC_IN);
            listDialog.setItems(adapter.items);
            ((Dialog) listDialog.builder).setCanceledOnTouchOutside(false);
            ((Dialog) listDialog.builder).getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            ((Dialog) listDialog.builder).show();
            editText.requestFocus();
        } else if (id == R.id.val_starButton) {
            PlaceRecord item = FavoritesFragment.getItemAt(adapter, index);
            String folderTitle = FavoritesFragment.getItemText(adapter, item);
            // The star acts only on folder rows, opening them the same way a row tap does; on a
            // plain place it does nothing.
            if (folderTitle != null) {
                searchPhrase[0] = null;
                adapter.folderName = folderTitle;
                ((FavoritesActivity) adapter.listener).setSearchActive(true);
                adapter.loadWithSearch(null);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        int index = this.getAdapterPosition();

        if (id == R.id.val_rowLayout) {
            PlaceRecord item = FavoritesFragment.getItemAt(adapter, index);
            String folderTitle = FavoritesFragment.getItemText(adapter, item);
            if (folderTitle == null || adapter.folderName != null) {
                OnFavoritesListener listener = adapter.listener;
                GeoPlace geoPlace = FavoritesFragment.getGeoPlace(adapter, index);
                ((FavoritesActivity) listener).openEditFavorite(geoPlace, item);
            } else {
                adapter.showRenameDialog(folderTitle);
            }
        }

        // Returns true for every view id, so each long press counts as handled even if it did not
        // come from the row.
        return true;
    }
}
