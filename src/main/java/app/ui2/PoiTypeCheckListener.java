/*
 * Handles one type option of an entrance row. When its button becomes checked, it writes the type
 * code for its mode into the entrance item at the holder's current adapter position.
 */
package app.ui2;

import android.widget.CompoundButton;

public final class PoiTypeCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final int mode;
    public final EntranceAdapter owner;
    public final EntranceViewHolder holder;

    public PoiTypeCheckListener(EntranceAdapter adapter, EntranceViewHolder vh, int mode) {
        this.mode = mode;
        this.owner = adapter;
        holder = vh;
    }

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Only the checked event writes. Unchecking leaves the item's type as it is.
		if (isChecked) {
			int position = holder.getAdapterPosition();
			// A negative position means the holder is no longer bound to a row, so there is no
			// item to update.
			if (position < 0) {
				return;
			}
			EntranceItem item = (EntranceItem) owner.owner.entrances.get(
position);
			// Mode 0 writes the word entrance, modes 1 and 2 write numeric codes, and any other
			// mode writes the default code.
			switch (mode) {
	            default:
	                item.entranceType = "10000014";
	                break;
	            case 0:
	                item.entranceType = "entrance";
	                break;
	            case 1:
	                item.entranceType = "10000012";
	                break;
	            case 2:
	                item.entranceType = "10000011";
	                break;
		    }
		}
	}

}
