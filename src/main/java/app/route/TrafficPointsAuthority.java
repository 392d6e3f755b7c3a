/*
 * Holds the content-provider authority URI from which the trafficpoint content URI is built.
 */
package app.route;

import android.net.Uri;

public abstract class TrafficPointsAuthority {
    public static final Uri AUTHORITY_URI;

    static {
        AUTHORITY_URI = Uri.parse("content://com.albetia.smarttruckroute4.au.route_lib.provider.trafficpoints");
    }
}
