/*
 * Content URI constants for the geoborder path under the geoborders provider authority, where
 * CONTENT_URI is a second name for the same Uri object.
 */
package app.route;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class GeoBorderColumns implements BaseColumns {
    public static final Uri geoBorderUri = Uri.withAppendedPath(GeoBordersAuthority.geoBordersAuthorityUri, "geoborder");

    /* Other name of the Uri above. */
    public static final Uri CONTENT_URI = geoBorderUri;
}
