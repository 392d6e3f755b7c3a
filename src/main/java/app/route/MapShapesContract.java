/*
 * Exposes content URIs for circle and restriction map shapes, each made by appending one path
 * segment to the shared provider base URI.
 */
package app.route;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the content URIs for map shape providers
 */
@SuppressWarnings("WeakerAccess")
public abstract class MapShapesContract implements BaseColumns {
  public static final Uri CIRCLES_URI = Uri.withAppendedPath(MapShapesAuthority.BASE_URI, "mapshapescircles");
  public static final Uri RESTRICTIONS_URI = Uri.withAppendedPath(MapShapesAuthority.BASE_URI, "mapshapesrestrictions");
}
