/*
 * Parcels a preference's saved state together with two string values. The values are written after
 * the base state and read back in the same order.
 */
package app.preference.dialog;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import app.parcel.ParcelCreator;

import androidx.preference.Preference;

public final class SavedTextState extends Preference.BaseSavedState {
    /**
     * Android looks up this static CREATOR field to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<SavedTextState> CREATOR = new ParcelCreator(16);
    public String firstValue;
    public String secondValue;

    public SavedTextState(Parcel parcel) {
        super(parcel);
        // Reads must follow the order writeToParcel uses: the first value, then the second.
        this.firstValue = parcel.readString();
        this.secondValue = parcel.readString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(this.firstValue);
        parcel.writeString(this.secondValue);
    }

    public SavedTextState() {
        // Starts from the empty base state, and both values stay null until they are set.
        super(AbsSavedState.EMPTY_STATE);
    }
}
