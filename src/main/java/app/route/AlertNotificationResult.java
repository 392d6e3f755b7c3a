package app.route;

// Server alert notices (update, expiring, user, everyone), passed to the main screen.

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelCreator;

/**
 * Server alert notices: the status code (200 = ok) with its message, and the texts for everyone,
 * for an expiring subscription, for this user, and the update notice with its version.
 */
public final class AlertNotificationResult implements Parcelable {
    public final int responseCode;
    public final String message;
    public final String everyoneMessage;
    public final String expiringMessage;
    public final String userMessage;
    public final String updateVersion;
    public final String updateMessage;

    public AlertNotificationResult(int responseCode, String message, String everyoneMessage,
            String expiringMessage, String userMessage, String updateVersion, String updateMessage) {
        // Any of the strings may be null; writeString and readString carry null through.
        this.responseCode = responseCode;
        this.message = message;
        this.everyoneMessage = everyoneMessage;
        this.expiringMessage = expiringMessage;
        this.userMessage = userMessage;
        this.updateVersion = updateVersion;
        this.updateMessage = updateMessage;
    }

    /** Reads the fields in the order writeToParcel writes them. */
    public AlertNotificationResult(Parcel in) {
        // All fields are read in writeToParcel's order; a field added in one method must be added
        // at the same position in the other.
        this.responseCode = in.readInt();
        this.message = in.readString();
        this.everyoneMessage = in.readString();
        this.expiringMessage = in.readString();
        this.userMessage = in.readString();
        this.updateVersion = in.readString();
        this.updateMessage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int comes first, then six strings; changing this order breaks every parcel read by
        // the constructor.
        dest.writeInt(responseCode);
        dest.writeString(message);
        dest.writeString(everyoneMessage);
        dest.writeString(expiringMessage);
        dest.writeString(userMessage);
        dest.writeString(updateVersion);
        dest.writeString(updateMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR = new ParcelCreator(24);
}
