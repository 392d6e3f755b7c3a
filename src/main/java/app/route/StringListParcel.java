/*
 * Carries a title, a version number and an array of strings across a Parcel. writeToParcel and the
 * Parcel constructor must keep the same field order (version, then title, then entries), or each
 * field is read back from the wrong position.
 */
package app.route;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelCreator;

public final class StringListParcel implements Parcelable {
    public static final Creator<StringListParcel> CREATOR = new ParcelCreator(28);
    public final String title;
    public final int version;
    public final String[] entries;

    public StringListParcel(String[] entries, int version, String title) {
        this.version = version;
        this.title = title;
        // A null array is replaced by an empty one, so entries is never null after either
        // constructor.
        if (entries == null) {
            this.entries = new String[0];
        } else {
            this.entries = entries;
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.version);
        dest.writeString(this.title);
        dest.writeStringArray(this.entries);
    }

    public StringListParcel(Parcel in) {
        this.version = in.readInt();
        this.title = in.readString();
        String[] createdEntries = in.createStringArray();
        // createStringArray can return null, and that case is mapped to an empty array here as
        // well.
        this.entries = createdEntries == null ? new String[0] : createdEntries;
    }
}
