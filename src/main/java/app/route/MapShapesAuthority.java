package app.route;

import android.net.Uri;

/**
 * Defines a base provider URI to append data URIs to for shape providers
 */
@SuppressWarnings("WeakerAccess")
public abstract class MapShapesAuthority {
  /**
   * The provider authority that all map shape content URIs are built from.
   */
  public static final Uri BASE_URI = Uri.parse("content://com.albetia.smarttruckroute4.au.route_lib.provider.mapshapes");
}
