package app.route;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URIs for vehicles and preloaded vehicles.
 */
public abstract class VehicleContract implements BaseColumns {
    public static final Uri VEHICLE_PRELOAD_URI;
    public static final Uri VEHICLE_URI;

    static {
        VEHICLE_URI = Uri.withAppendedPath(VehiclesAuthority.AUTHORITY_URI, "vehicle");
        VEHICLE_PRELOAD_URI = Uri.withAppendedPath(VehiclesAuthority.AUTHORITY_URI, "vehicle_preload");
    }
}
