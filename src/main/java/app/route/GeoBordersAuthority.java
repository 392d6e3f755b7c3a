/*
 * Holds the base content URI that the geoborder path is appended to.
 */
package app.route;

import android.net.Uri;

public abstract class GeoBordersAuthority {
    public static final Uri geoBordersAuthorityUri = Uri.parse("content://com.albetia.smarttruckroute4.au.route_lib.provider.geoborders");
}
