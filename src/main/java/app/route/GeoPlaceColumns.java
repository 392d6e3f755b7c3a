/*
 * Builds the content URIs for the geoplaces provider: the geoplace path under the authority, plus
 * one child path each for history, favorites, favorite folders, favorite restore, itineraries and
 * the street view cache. Each Uri is derived from an earlier one, so all of them share the
 * geoplace prefix. The upper-case fields are aliases that point at the same Uri objects as the
 * camel-case ones, not at copies.
 */
package app.route;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class GeoPlaceColumns implements BaseColumns {
    public static final Uri geoPlaceUri = Uri.withAppendedPath(GeoPlacesAuthority.geoPlacesAuthorityUri, "geoplace");
    public static final Uri historyUri = geoPlaceUri.buildUpon().appendPath("HISTORY").build();
    /**
     * Built from the history Uri rather than from geoplace, so its path is geoplace/HISTORY/POIID.
     */
    public static final Uri poiUri = historyUri.buildUpon().appendPath("POIID").build();
    public static final Uri favoritesUri = geoPlaceUri.buildUpon().appendPath("FAVORITES").build();
    public static final Uri favoritesFoldersUri = geoPlaceUri.buildUpon().appendPath("FAVORITES_FOLDERS").build();
    public static final Uri favoritesFoldersOnlyUri = geoPlaceUri.buildUpon().appendPath("FAVORITES_FOLDERS_ONLY").build();
    public static final Uri restoreFavoritesUri = geoPlaceUri.buildUpon().appendPath("RESTORE_FAVORITES").build();
    public static final Uri itineraryUri = geoPlaceUri.buildUpon().appendPath("itinerary").build();
    public static final Uri streetViewCacheUri = geoPlaceUri.buildUpon().appendPath("streetviewcache").build();

    /* Other names of the Uris above. */
    public static final Uri CONTENT_URI = geoPlaceUri;
    public static final Uri PLACES_URI = geoPlaceUri;
    public static final Uri HISTORY_URI = historyUri;
    public static final Uri HISTORY_BY_POI_URI = poiUri;
    public static final Uri FAVORITES_URI = favoritesUri;
    public static final Uri FAVORITES_FOLDER_URI = favoritesFoldersUri;
    public static final Uri FAVORITES_IMPORT_URI = restoreFavoritesUri;
    public static final Uri ITINERARIES_URI = itineraryUri;
}
