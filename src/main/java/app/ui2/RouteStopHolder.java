/*
 * Per-stop state for the route details list. index and source are fixed at creation; the remaining
 * fields start null and are filled later.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.os.Bundle;

import app.location.service.StreetViewInfo;
import app.route.Placemark;
import com.albetia.route_lib.model.GeoPlace;

public final class RouteStopHolder {

    public final int index;
    public final Placemark source;

    /**
     * Read by the Street View click handler: only TRUE opens Street View with place and extra.
     */
    public Boolean result;
    public GeoPlace place;
    public StreetViewInfo extra;
    public Bitmap bitmap;
    public Bundle bundle;

    public RouteStopHolder(int index, Placemark source)
    {
        super();
        this.index = index;
        this.source = source;
        this.result = null;
        this.place = null;
        this.extra = null;
        this.bitmap = null;
        this.bundle = null;
    }

}
