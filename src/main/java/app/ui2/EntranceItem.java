/*
 * Holds one row of entrance data that EntranceAdapter binds.
 */
package app.ui2;

import com.albetia.route_lib.model.GeoPlaceEntrances;

public final class EntranceItem {
    public GeoPlaceEntrances entrances;
    public String entranceType;
    public boolean highlighted;
    public String title;
    public String subtitle;
}
