/*
 * Keeps the itinerary fragment's menu item in step with its adapter. On each data change the item
 * is enabled only when the adapter exists, has rows and the fragment reports unsaved changes. Its
 * icon then switches to the tinted drawable when enabled or the plain one when not, but only when
 * both drawables are set.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;
import ui.ItineraryFragment;

public final class MenuUpdateObserver extends RecyclerView.AdapterDataObserver {
    public final ItineraryFragment owner;

    public MenuUpdateObserver(ItineraryFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged() {
        ItineraryFragment fragment = this.owner;
        if (fragment.menuItem != null) {
            ItineraryAdapter itineraryAdapter = fragment.itineraryAdapter;
            fragment.menuItem.setEnabled(itineraryAdapter != null && itineraryAdapter.getItemCount() > 0 && fragment.hasUnsavedChanges());
            Drawable tintedIcon = fragment.tintedIcon;
            if (tintedIcon != null && fragment.plainIcon != null) {
                MenuItem item = fragment.menuItem;
                item.setIcon(item.isEnabled() ? tintedIcon : fragment.plainIcon);
            }
        }
    }
}
