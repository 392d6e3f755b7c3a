/*
 * Builds the firebasemessaging content URI by appending that path to the authority URI, and
 * BaseColumns supplies the standard _id column name.
 */
package app.route;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class FirebaseMessagingContract implements BaseColumns {
    public static final Uri CONTENT_URI;

    static {
        CONTENT_URI = Uri.withAppendedPath(FirebaseMessagingAuthority.AUTHORITY_URI, "firebasemessaging");
    }
}
