/*
 * Parcelable preference state that adds a single int to the base saved state. The parcel
 * constructor reads the int back in the same order writeToParcel writes it.
 */
package app.preference.dialog;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import app.parcel.ParcelCreator;
import androidx.preference.Preference;

public final class SavedState extends Preference.BaseSavedState {
  public static final Parcelable.Creator<SavedState> CREATOR = new ParcelCreator(17);

  public int savedValue;

  public SavedState(Parcel source) {
    super(source);
    savedValue = source.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(savedValue);
  }

  public SavedState() {
    // Starts from the empty base state; savedValue stays 0 until it is set.
    super(AbsSavedState.EMPTY_STATE);
  }
}
