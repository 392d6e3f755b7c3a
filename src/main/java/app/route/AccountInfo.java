/*
 * Holds the result of one account check as final fields and moves it between components as a
 * Parcelable. Instances come from either value constructor, where the nine-argument one supplies
 * the level, or from a Parcel. The reading constructor and writeToParcel mirror each other:
 * status, five strings, errorCode, errorMsg, the cached flag, then level.
 */
package app.route;

// Account status from the route server, passed to the account screens.

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelCreator;

/**
 * Account status from the route server: status 1 active, 0 no subscription, -1 server not reached;
 * level 1 enables place details. isCached marks a copy read back from the preferences.
 */
public final class AccountInfo implements Parcelable {
    public final int status;
    public final String serial;
    public final String email;
    public final String orderId;
    public final String phone;
    public final String expiration;
    public final int errorCode;
    public final String errorMsg;
    public final boolean isCached;
    public final int level;

    public AccountInfo(int status, String serial, String email, String orderId, String phone,
            String expiration, int errorCode, String errorMsg, boolean isCached) {
        // Callers without a level get 0, which leaves place details disabled.
        this(status, serial, email, orderId, phone, expiration, errorCode, errorMsg, isCached, 0);
    }

    public AccountInfo(int status, String serial, String email, String orderId, String phone,
            String expiration, int errorCode, String errorMsg, boolean isCached, int level) {
        this.status = status;
        this.serial = serial;
        this.email = email;
        this.orderId = orderId;
        this.phone = phone;
        this.expiration = expiration;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.isCached = isCached;
        this.level = level;
    }

    /** Reads the fields in the order writeToParcel writes them. */
    public AccountInfo(Parcel in) {
        this.status = in.readInt();
        this.serial = in.readString();
        this.email = in.readString();
        this.orderId = in.readString();
        this.phone = in.readString();
        this.expiration = in.readString();
        this.errorCode = in.readInt();
        this.errorMsg = in.readString();
        // writeToParcel stores the flag as 1 or 0, and any nonzero int reads back as true.
        this.isCached = in.readInt() != 0;
        // Level travels last on both sides. A new field must go at the same position here and in
        // writeToParcel, or every later field is read from the wrong slot.
        this.level = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeString(serial);
        dest.writeString(email);
        dest.writeString(orderId);
        dest.writeString(phone);
        dest.writeString(expiration);
        dest.writeInt(errorCode);
        dest.writeString(errorMsg);
        dest.writeInt(isCached ? 1 : 0);
        dest.writeInt(level);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android unparcels through the public static field named CREATOR, so its name and modifiers
     * must stay.
     */
    public static final Parcelable.Creator CREATOR = new ParcelCreator(23);
}
