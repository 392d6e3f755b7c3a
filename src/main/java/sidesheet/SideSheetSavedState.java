/*
 * Saves a side sheet's state as one int after the base saved state, so it can be restored from a
 * parcel. The class-loader creator passes its loader to the base class, while the plain creator
 * passes null.
 */
package sidesheet;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SideSheetSavedState extends AbsSavedState {
    public static final Parcelable.Creator<SideSheetSavedState> CREATOR = new Parcelable.ClassLoaderCreator<SideSheetSavedState>() {
        @Override
        public SideSheetSavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return new SideSheetSavedState(parcel, classLoader);
        }

        @Override
        public SideSheetSavedState createFromParcel(Parcel parcel) {
            return new SideSheetSavedState(parcel, null);
        }

        @Override
        public SideSheetSavedState[] newArray(int size) {
            return new SideSheetSavedState[size];
        }
    };
    /**
     * Captured from getState when saving and read back from the same position when restoring.
     */
    public final int sheetState;

    public SideSheetSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        // Must be read after the base state, matching the order in writeToParcel.
        this.sheetState = parcel.readInt();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(this.sheetState);
    }

    public SideSheetSavedState(SideSheetBehavior sideSheetBehavior) {
        super(AbsSavedState.EMPTY_STATE);
        // Starts from the empty base state, so only the sheet's state is carried.
        this.sheetState = sideSheetBehavior.getState();
    }
}
