/*
 * Lists points of interest near a chosen location, loaded from the POI content provider.
 * onLocationChosen turns a center and radius into a bounding box and builds a query URI with those
 * bounds and a limit of 50. It then starts a load filtered by search id and, optionally, category.
 * The parent's cursor feeds the adapter set up in onCreateView, and the static readGeoPlace and
 * readAmenities helpers read single rows of that cursor into model objects. The metric preference
 * is re-read on view creation and on each resume, and onDestroyView cancels queued background POI
 * work and destroys loader 4.
 */
package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;

import app.route.PoiContract;
import app.settings.SettingsPrefs;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import app.geo.GeoUtils;
import app.common.UiHelpers;
import androidx.core.app.JobIntentService;

public class NearbyPoisFragment extends PlaceListFragment {
    /**
     * One bold style span, built in the constructor rather than on each use.
     */
    public final StyleSpan boldSpan;
    /**
     * Set in onAttach from the host context. onAttach throws if the host does not implement the
     * interface.
     */
    public OnNearbyPoisListener listener;
    /**
     * Search id of the latest onLocationChosen call; every query built there matches it against
     * `_data23`.
     */
    public int searchId;
    /**
     * Center of the latest search, set before the corners and center query parameters are computed
     * from it.
     */
    public LatLng location;
    /**
     * Cached unit preference, refreshed in onCreateView and onResume so a change made in settings
     * shows after returning.
     */
    public boolean useMetric;

    public NearbyPoisFragment() {
        boldSpan = new StyleSpan(Typeface.BOLD);
    }

    /**
     * Returns null when no cursor is loaded or position is outside 0 to count-1. Otherwise it
     * moves the shared cursor to that row, which changes the position any other reader sees, and
     * builds the place from the row's columns.
     */
    public static GeoPlace readGeoPlace(NearbyPoisFragment fragment, int position) {
        Cursor cursor = fragment.cursor;
        if (cursor != null && position >= 0 && position < cursor.getCount() && cursor.moveToPosition(position)) {
            GeoPlace.Builder builder = new GeoPlace.Builder(cursor);
            int type = cursor.getInt(cursor.getColumnIndexOrThrow("_data23"));
            // For this row type, a non-empty `_data3` replaces the name the builder read with the
            // format_usa_number string. A null or empty value keeps the builder's name.
            if (type == 10000001) {
                String addr = cursor.getString(cursor.getColumnIndexOrThrow("_data3"));
                if (!TextUtils.isEmpty(addr))
                    builder.name = fragment.getString(R.string.format_usa_number, addr);
            }
            return builder.build();
        }
        return null;
    }

    /**
     * Matches columns by name, so their order does not matter and absent columns are skipped. The
     * builder is created on the first non-null amenity column. A row whose amenity columns are all
     * null or missing therefore yields null, not an empty object, as does an unloaded cursor or an
     * out-of-range position.
     */
    public static PoiAmenities readAmenities(NearbyPoisFragment fragment, int position) {
        PoiAmenities amenities = null;
        Cursor cursor = fragment.cursor;
        if (cursor != null && position >= 0 && position < cursor.getCount() && cursor.moveToPosition(position)) {
            PoiAmenities.Builder builder = null;
            int columnCount = cursor.getColumnCount();
            for (int i = 0; i < columnCount; i++) {
                String columnName = cursor.getColumnName(i);
                switch (columnName) {
                    // Flag columns: any non-null value except the exact string "0" counts as true.
                    // For example, "1", "2" and "" all give true.
                    case "_data100":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            builder.amenity100 = !"0".equals(cursor.getString(i));
                        }
                        break;
                    case "_data101":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            builder.amenity101 = !"0".equals(cursor.getString(i));
                        }
                        break;
                    case "_data102":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            builder.amenity102 = !"0".equals(cursor.getString(i));
                        }
                        break;
                    case "_data103":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            builder.amenity103 = !"0".equals(cursor.getString(i));
                        }
                        break;
                    case "_data104":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            builder.amenity104 = !"0".equals(cursor.getString(i));
                        }
                        break;
                    // Numeric columns: a value that fails to parse leaves that field at the
                    // builder's default, but the builder still exists. For example, "12" sets
                    // truckParking to 12, while "n/a" leaves it unset and still yields a non-null
                    // result.
                    case "_data105":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.truckParking = Integer.parseInt(cursor.getString(i));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        break;
                    case "_data106":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.totalParking = Integer.parseInt(cursor.getString(i));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        break;
                    case "_data106a":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.openParking = Integer.parseInt(cursor.getString(i));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        break;
                    case "_data106b":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                // Timestamps are parsed as long, so values beyond the int range
                                // are kept.
                                builder.openParkingLastUpdated = Long.parseLong(cursor.getString(i));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        break;
                    case "_data107":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.totalParkingPriceText = cursor.getString(i);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        break;
                    case "_data108":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                // Prices are parsed as double. For example, "12.50" gives 12.5,
                                // and a parse failure leaves the field unset.
                                builder.totalParkingPriceMin = Double.parseDouble(cursor.getString(i));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        break;
                    case "_data109":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.totalParkingPriceMax = Double.parseDouble(cursor.getString(i));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        break;
                    case "_data110":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.openParkingPriceMin = Double.parseDouble(cursor.getString(i));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        break;
                    case "_data111":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.openParkingPriceMax = Double.parseDouble(cursor.getString(i));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        break;
                    case "_data200":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.showerCap = Integer.parseInt(cursor.getString(i));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        break;
                    case "_data201":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.showerLastUpdated = Long.parseLong(cursor.getString(i));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        break;
                    case "_data202":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            // Text columns are copied unchanged, with no parsing.
                            builder.showerPriceText = cursor.getString(i);
                        }
                        break;
                    case "_data203":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            builder.showerPriceFree = cursor.getString(i);
                        }
                        break;
                }
            }
            if (builder != null)
                amenities = builder.build();
        }
        return amenities;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnNearbyPoisListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement " +
                    "NearbyPoisFragment.OnNearbyPoisListener");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's onCreateView must create list, or the check below throws. container must be
        // non-null because its context builds the adapter.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Context context = container.getContext();
        if (list == null)
            throw new RuntimeException("onCreateView() not called yet");
        list.setAdapter(new PlaceListAdapter3(this, context));
        useMetric = SettingsPrefs.isUseMetric(context);
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        Context context = getContext();
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            synchronized (PoiJobIntentService.cacheLock) {
                PoiJobIntentService.queuedIntentsCancelled = true;
            }
            JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647,
                    UiHelpers.createIntent(applicationContext, PoiJobIntentService.class,
                            "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.cancel_queued_intents"));
        }
        LoaderManager.getInstance(this).destroyLoader(4);
    }

    @Override
    public final void onResume() {
        // Re-reads the unit preference so that distances follow a change made while this fragment
        // was paused.
        super.onResume();
        Context context = getContext();
        if (context != null)
            useMetric = SettingsPrefs.isUseMetric(context);
    }

    @Override
    public final void onLocationChosen(int searchId, Integer geoCategory, LatLng location, float radiusKm) {
        this.searchId = searchId;
        this.location = location;
        LoaderManager.getInstance(this).destroyLoader(4);
        Context context = getContext();
        if (context != null) {
            // The corners come from projecting the center radiusKm along bearings 45 and 225,
            // giving the north-east and south-west corners. Each array receives latitude at index
            // 0 and longitude at index 1. For example, radiusKm 10 puts each corner 10 km away
            // diagonally, so the box reaches about 7.07 km north, south, east and west of the
            // center.
            double[] corners = new double[2];
            LatLng center = this.location;
            GeoUtils.destinationPoint(center.latitude, center.longitude, 45.0f, radiusKm, corners);
            double[] corners2 = new double[2];
            LatLng center2 = this.location;
            GeoUtils.destinationPoint(center2.latitude, center2.longitude, 225.0f, radiusKm, corners2);
            LatLon southWest = new LatLon(corners2[0], corners2[1]);
            LatLon northEast = new LatLon(corners[0], corners[1]);
            new LatLonBounds(southWest, northEast);
            // Encodes the four box edges, the center coordinates and a row limit of 50 as string
            // query parameters on the in_bounds path.
            Uri queryUri = PoiContract.CONTENT_URI.buildUpon()
                    .appendPath("in_bounds")
                    .appendQueryParameter("PARAM_LIMIT", "50")
                    .appendQueryParameter("PARAM_NORTH", Double.toString(northEast.lat))
                    .appendQueryParameter("PARAM_EAST", Double.toString(northEast.lon))
                    .appendQueryParameter("PARAM_SOUTH", Double.toString(southWest.lat))
                    .appendQueryParameter("PARAM_WEST", Double.toString(southWest.lon))
                    .appendQueryParameter("PARAM_LAT", Double.toString(center.latitude))
                    .appendQueryParameter("PARAM_LON", Double.toString(center.longitude))
                    .build();
            // With no category, only the search id filters. With a category, `_data22` must also
            // match, and the values are passed as selection arguments rather than spliced into the
            // clause.
            if (geoCategory == null) {
                startLoad(context, queryUri,
                        "`_data23` = ?",
                        new String[]{Integer.toString(searchId)});
            } else if (573 == geoCategory.intValue()) {
                // category 573 also matches categories 9900004 and 9900006
                startLoad(context, queryUri,
                        "`_data23` = ? AND (`_data22` = ? OR `_data22` = ? OR `_data22` = ?)",
                        new String[]{Integer.toString(searchId),
                                Integer.toString(geoCategory),
                                Integer.toString(9900004),
                                Integer.toString(9900006)});
            } else {
                // Any category other than 573 must match `_data22` exactly.
                startLoad(context, queryUri,
                        "`_data23` = ? AND `_data22` = ?",
                    new String[] { Integer.toString(searchId),
                            Integer.toString(geoCategory) });
            }
        }
    }

    /** The search around an address found by the geocoder: the same as onLocationChosen. */
    public final void searchNearby(int searchId, Integer geoCategory, LatLng location, float radiusKm) {
        // Delegates entirely, so the stored state, the loader reset and the query are identical to
        // a chosen location.
        onLocationChosen(searchId, geoCategory, location, radiusKm);
    }
}
