/*
 * Binds the rows of the favorites list and reads all its data from the owning fragment. The cursor
 * gives the count; each position gives the place, its record, the search phrase, the open folder
 * and the text styles. Every row gets a highlighted title, an icon and one visible button. Which
 * button shows depends on whether a search is active, whether a folder is open and whether the
 * item has item text.
 */
package app.ui2;

import android.database.Cursor;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;
import app.map.util.PlaceRecord;
import androidx.core.content.ContextCompat;

import com.albetia.route_lib.model.GeoPlace;

public final class PlaceAdapter extends RecyclerView.Adapter {
    /**
     * The adapter keeps no data of its own, so changing the fragment's cursor or search state
     * changes what is shown after the next bind.
     */
    public final FavoritesFragment owner;

    public PlaceAdapter(FavoritesFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final int getItemCount() {
        Cursor cursor = this.owner.cursor;
        // Without a cursor the list is empty.
        if (cursor == null) {
            return 0;
        }
        return cursor.getCount();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FavoriteViewHolder viewHolder = (FavoriteViewHolder) holder;
        FavoritesFragment fragment = owner;
        GeoPlace place = FavoritesFragment.getGeoPlace(fragment, position);
        // A position with no place only has its title cleared; the icon and buttons keep whatever
        // the recycled holder last showed.
        if (place == null) {
            viewHolder.titleView.setText(null);
            return;
        }
        PlaceRecord record = FavoritesFragment.getItemAt(fragment, position);
        // Only the first element of the search-phrase array is read, and null means no search is
        // active.
        String phrase = fragment.searchPhrase[0];
        StyleSpan boldSpan = fragment.boldSpan;
        int defaultIcon = 2131231454;
        if (phrase == null) {
            // At the top level, an item with item text is drawn differently: its text as the
            // title, a fixed tinted icon and only the star button.
            if (fragment.folderName == null) {
                String itemText = FavoritesFragment.getItemText(fragment, record);
                if (itemText != null) {
                    viewHolder.titleView.setText(GpsUtils.highlightText(itemText, itemText, boldSpan, fragment.italicSpan, fragment.largeSpan));
                    ImageView iconView = viewHolder.iconView;
                    FavoriteViewHolder.setTintedIcon(iconView, 2131231459, ContextCompat.getColor(iconView.getContext(), 2131099765));
                    viewHolder.folderButton.setVisibility(View.GONE);
                    viewHolder.moveButton.setVisibility(View.GONE);
                    viewHolder.starButton.setVisibility(View.VISIBLE);
                    return;
                }
            }
            String matchText = place.getMatchText();
            String name = place.getDisplayName();
            // With no match text the plain name is shown; otherwise the name is passed to
            // highlightText with the match text and the bold span.
            if (TextUtils.isEmpty(matchText)) {
                viewHolder.titleView.setText(name);
            } else {
                viewHolder.titleView.setText(GpsUtils.highlightText(name, matchText, boldSpan));
            }
            ImageView iconView = viewHolder.iconView;
            if (record == null) {
                FavoriteViewHolder.setTintedIcon(iconView, 2131231454, null);
            } else {
                // getIdentifier turns the record's drawable name into a resource id; with no type
                // or package given, the name must be fully qualified. A result of 0 means not
                // found and the default icon is used.
                int identifier = iconView.getResources().getIdentifier(record.drawable, null, null);
                FavoriteViewHolder.setTintedIcon(iconView, identifier != 0 ? identifier : defaultIcon, record.color);
            }
            String folderName = fragment.folderName;
            ImageView moveButton = viewHolder.moveButton;
            ImageView folderButton = viewHolder.folderButton;
            // The folder button shows at the top level, the move button inside a folder.
            if (folderName == null) {
                folderButton.setVisibility(View.VISIBLE);
                moveButton.setVisibility(View.GONE);
            } else {
                folderButton.setVisibility(View.GONE);
                moveButton.setVisibility(View.VISIBLE);
            }
            viewHolder.starButton.setVisibility(View.GONE);
            return;
        }
        // The phrase is trimmed and split on runs of whitespace, so "  truck  stop " gives the
        // words truck and stop, each highlighted regardless of case; an all-blank phrase gives one
        // empty word.
        String[] words = phrase.trim().split("\\s+");
        String name = place.getDisplayName();
        viewHolder.titleView.setText(GpsUtils.highlightIgnoreCase(name, words, name.length(), boldSpan));
        ImageView iconView = viewHolder.iconView;
        if (record == null) {
            FavoriteViewHolder.setTintedIcon(iconView, 2131231454, null);
        } else {
            int identifier = iconView.getResources().getIdentifier(record.drawable, null, null);
            FavoriteViewHolder.setTintedIcon(iconView, identifier != 0 ? identifier : defaultIcon, record.color);
        }
        String folderName = fragment.folderName;
        ImageView moveButton = viewHolder.moveButton;
        ImageView folderButton = viewHolder.folderButton;
        // During a search, the folder button shows only for top-level items without item text;
        // every other row gets the move button.
        if (folderName == null && FavoritesFragment.getItemText(fragment, record) == null) {
            folderButton.setVisibility(View.VISIBLE);
            moveButton.setVisibility(View.GONE);
        } else {
            folderButton.setVisibility(View.GONE);
            moveButton.setVisibility(View.VISIBLE);
        }
        viewHolder.starButton.setVisibility(View.GONE);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(2131623983, parent, false);
        return new FavoriteViewHolder(owner, view);
    }
}
