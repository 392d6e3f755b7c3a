/*
 * Parcelable chat message value whose local flag records how it was made. The field constructor
 * sets local to true, the copy constructor sets it to false, and the Parcel constructor restores
 * the written value. equals and hashCode cover id, msg, sender and timestamp but not local, so a
 * copy equals its source.
 */
package app.map.util;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import creators.ModelCreator;

import java.util.Objects;

public final class ChatMessage implements Parcelable {

    public final String id;
    public final String msg;
    public final String sender;
    public final long timestampMillis;
    public final boolean local;

    public static final Parcelable.Creator<ChatMessage> CREATOR =
            new ModelCreator(12);

    public ChatMessage(String id, String msg, String sender, long timestampMillis) {
        this.id = id;
        this.msg = msg;
        this.sender = sender;
        this.timestampMillis = timestampMillis;
        this.local = true;
    }

    public ChatMessage(ChatMessage src) {
        this.id = src.id;
        this.msg = src.msg;
        this.sender = src.sender;
        this.timestampMillis = src.timestampMillis;
        this.local = false;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. The int 1 maps back to true
     * and any other value to false.
     */
    public ChatMessage(Parcel in) {
        this.id = in.readString();
        this.msg = in.readString();
        this.sender = in.readString();
        this.timestampMillis = in.readLong();
        this.local = in.readInt() == 1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || ChatMessage.class != obj.getClass()) return false;
        ChatMessage that = (ChatMessage) obj;
        if (this.timestampMillis != that.timestampMillis) return false;
        if (!Objects.equals(this.id, that.id)) return false;
        if (!Objects.equals(this.msg, that.msg)) return false;
        return Objects.equals(this.sender, that.sender);
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (msg != null ? msg.hashCode() : 0);
        result = 31 * result + (sender != null ? sender.hashCode() : 0);
        // Folds the long timestamp into an int by xor of its high and low halves, as Long.hashCode
        // does.
        result = 31 * result + (int) (timestampMillis ^ (timestampMillis >>> 32));
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "ChatBotMessage{" +
                "id='" + id + '\'' +
                ", msg='" + msg + '\'' +
                ", sender='" + sender + '\'' +
                ", ts=" + timestampMillis +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(msg);
        dest.writeString(sender);
        dest.writeLong(timestampMillis);
        // The boolean is written as the int 1 or 0.
        dest.writeInt(local ? 1 : 0);
    }
}
