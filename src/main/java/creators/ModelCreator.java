// Parcelable creator of the route library's model classes; the kind number picks the class.
package creators;

import android.os.Parcel;
import android.os.Parcelable;

import app.location.service.StreetViewInfo;
import app.map.util.ChatMessage;
import app.map.util.PlaceRecord;

import com.albetia.route_lib.model.ElevationProfile;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.GeoPlaceEntrances;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.MetricVehicle;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.route_lib.model.Restriction;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.RouteEntrance;
import com.albetia.route_lib.model.SAEVehicle;

/**
 * Kinds: 0 ElevationProfile, 1 GeoPlace, 2 GeoPlaceEntrances, 3 LatLon, 4 LatLonBounds,
 * 5 MetricVehicle, 6 PoiAmenities, 7 Restriction, 8 Route, 9 RouteEntrance, 10 SAEVehicle,
 * 11 StreetViewInfo, 12 ChatMessage, 13 PlaceRecord.
 */
@SuppressWarnings("rawtypes")
public final class ModelCreator implements Parcelable.Creator {
    public final int kind;

    public ModelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        switch (this.kind) {
            case 0: return new ElevationProfile(in);
            case 1: return new GeoPlace(in);
            case 2: return new GeoPlaceEntrances(in);
            case 3: return new LatLon(in);
            case 4: return new LatLonBounds(in);
            case 5: return new MetricVehicle(in);
            case 6: return new PoiAmenities(in);
            case 7: return new Restriction(in);
            case 8: return new Route(in);
            case 9: return new RouteEntrance(in);
            case 10: return new SAEVehicle(in);
            case 11: return new StreetViewInfo(in);
            case 12: return new ChatMessage(in);
            case 13: {
                // Read in PlaceRecord.writeToParcel order.
                long id = in.readLong();
                String drawable = in.readString();
                int color = in.readInt();
                long dateCreated = in.readLong();
                long dateModified = in.readLong();
                String notes = in.readString();
                boolean avoid = in.readInt() != 0;
                double avoidRadius = in.readDouble();
                double minZoom = in.readDouble();
                String folder = in.readString();
                return new PlaceRecord(id, drawable, color, dateCreated, dateModified, notes, avoid, avoidRadius, minZoom, folder);
            }
            default: throw new IllegalArgumentException("unknown kind " + this.kind);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (this.kind) {
            case 0: return new ElevationProfile[size];
            case 1: return new GeoPlace[size];
            case 2: return new GeoPlaceEntrances[size];
            case 3: return new LatLon[size];
            case 4: return new LatLonBounds[size];
            case 5: return new MetricVehicle[size];
            case 6: return new PoiAmenities[size];
            case 7: return new Restriction[size];
            case 8: return new Route[size];
            case 9: return new RouteEntrance[size];
            case 10: return new SAEVehicle[size];
            case 11: return new StreetViewInfo[size];
            case 12: return new ChatMessage[size];
            case 13: return new PlaceRecord[size];
            default: throw new IllegalArgumentException("unknown kind " + this.kind);
        }
    }
}
