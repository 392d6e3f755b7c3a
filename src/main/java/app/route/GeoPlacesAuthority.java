package app.route;

import android.net.Uri;

/**
 * Authority for the geoplaces provider; GeoPlaceColumns builds on it.
 */
public abstract class GeoPlacesAuthority {
    public static final Uri geoPlacesAuthorityUri = Uri.parse("content://com.albetia.smarttruckroute4.au.route_lib.provider.geoplaces");
}
