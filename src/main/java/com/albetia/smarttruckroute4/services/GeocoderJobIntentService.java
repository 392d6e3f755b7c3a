/*
 * Resolves place queries on JobIntentService's worker thread: static start methods pack a request
 * into an Intent and enqueue it, onHandleWork dispatches on the action string, and results go back
 * as local broadcasts that echo the caller's request code. Free text is tested in turn against
 * from/to, coordinate, grid-reference and store-number patterns. Anything left goes to the
 * platform Geocoder, with GoogleGeocoder as a fallback when the use-HTTP-only flag or the
 * web-geocoder preference allows it. Content providers supply postal codes for reverse results,
 * chain store rows and saved places. addAddressResults turns Address lists into a GeoPlace array
 * plus a count extra, and searchPlaces then appends matching saved places, so geocoder hits come
 * first. A count of -1 means the platform geocoder threw and nothing else was found, and 0 means
 * an empty answer; the URI action instead builds a complete Route from query parameters.
 */
package com.albetia.smarttruckroute4.services;

import app.common.UiHelpers;

import androidx.core.app.JobIntentService;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import app.widget.AppUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.MainActivity;

import app.route.RouteRepository;
import app.route.GeoBorderColumns;
import app.route.GeoPlaceColumns;
import app.route.GoogleGeocoder;
import app.route.PoiContract;

import java.util.Objects;

import app.settings.VehiclePrefsFragment;
import app.settings.SettingsPrefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.map.util.PlaceRecord;
import app.map.util.GpsUtils;

import org.json.JSONException;
import org.json.JSONObject;


import androidx.localbroadcastmanager.content.LocalBroadcastManager;


/**
 * Holds no instance fields; each handler creates its own Geocoder and result Intent, so queued
 * work items share only the content providers, the preferences and the static patterns below.
 */
public class GeocoderJobIntentService extends JobIntentService {
    /**
     * Matches text of at least six characters whose last five are digits. addAddressResults uses
     * it to see whether an address string already ends with a postal code: 'Town, ST 12345'
     * matches, so the code is not appended a second time.
     */
    public static final Pattern POSTAL_CODE_PATTERN = Pattern.compile("^.+(\\d{5})$");
    /**
     * Captures a leading house number, digits optionally joined by hyphens, that is either the
     * whole string or followed by whitespace and more text. '12-14 High St' gives '12-14' and '42'
     * gives '42', while '42B Rd' does not match because the number must end at whitespace or at
     * the end of the text.
     */
    public static final Pattern HOUSE_NUMBER_PATTERN = Pattern.compile("^(\\d+(?:-\\d+)*)(?:\\s+.*)?$");
    /**
     * A 'lat, lon' pair with optional sign, decimals and spaces around the comma. Latitude is
     * limited to 90 and longitude to 180 in magnitude, so '91,10' fails. Flag 32 is
     * Pattern.DOTALL. Example: ' 45.5 , -122.6 ' yields groups '45.5' and '-122.6', which callers
     * parse with Double.parseDouble.
     */
    public static final Pattern COORDINATES_PATTERN = Pattern.compile("^\\s*([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))\\s*,\\s*([-+]?(?:180(?:\\.0+)?|(?:1[0-7]\\d|[1-9]?\\d)(?:\\.\\d+)?))\\s*$", 32);
    /**
     * Splits 'from A to B', with the keywords matched case-insensitively. The lazy first group
     * stops at the first ' to ', so 'From X to Y to Z' gives origin 'X' and destination 'Y to Z'.
     */
    public static final Pattern FROM_TO_PATTERN = Pattern.compile("^(?i:\\s*from\\s+)(.+?)(?i:\\s+to\\s+)(.+)$");
    /**
     * Reverse form 'to B from A': group 1 is the destination and group 2 the origin, which is why
     * callers swap the groups when this pattern is the one that matched.
     */
    public static final Pattern TO_FROM_PATTERN = Pattern.compile("^(?i:\\s*to\\s+)(.+?)(?i:\\s+from\\s+)(.+)$");
    public static final Pattern GRID_REFERENCE_PATTERN = Pattern.compile("^([1-9]|[1-5][0-9]|60)([cdefghjklmnpqrstuvwx]|[CDEFGHJKLMNPQRSTUVWX])(\\d+)$");
    /**
     * Same zone and band, then two numbers separated by whitespace, each allowing a fraction, such
     * as '33U 500000 4649776'.
     */
    public static final Pattern SPACED_GRID_REFERENCE_PATTERN = Pattern.compile("^([1-9]|[1-5][0-9]|60)([cdefghjklmnpqrstuvwx]|[CDEFGHJKLMNPQRSTUVWX])\\s+([0-9]*\\.?[0-9]+)\\s+([0-9]*\\.?[0-9]+)$");
    /**
     * Two comma-separated numbers followed by the zone and band at the end, such as '500000,
     * 4649776, 33U'. The numbers may carry a fraction but no sign.
     */
    public static final Pattern COMMA_GRID_REFERENCE_PATTERN = Pattern.compile("^([0-9]*\\.?[0-9]+)\\s*,\\s*([0-9]*\\.?[0-9]+)\\s*,\\s*([1-9]|[1-5][0-9]|60)([cdefghjklmnpqrstuvwx]|[CDEFGHJKLMNPQRSTUVWX])$");
    /**
     * Splits 'name #number' case-insensitively (flag 2). The name needs at least two characters,
     * zeros right after '#' are dropped and anything after the digits is ignored, so 'Truck Stop
     * #0042 exit 5' gives name 'Truck Stop' and store id '42'. '#000' gives '0', because the digit
     * group needs at least one digit.
     */
    public static final Pattern STORE_NUMBER_PATTERN = Pattern.compile("^\\s*(.{2,})\\s+#0*(\\d+).*$", 2);
    /**
     * The six brand patterns are tested with matches() against the trimmed name from
     * STORE_NUMBER_PATTERN, so the whole name must fit; each is case-insensitive (flag 2). This
     * one takes the bare word with an optional plural s.
     */
    public static final Pattern WALMART_PATTERN = Pattern.compile("^walmarts?$", 2);
    /**
     * Brand word with an optional 's or s, optionally followed by 'truck stop(s)' or 'travel
     * center(s)'; the space inside each of those phrases is optional.
     */
    public static final Pattern PILOT_PATTERN = Pattern.compile("^pilot(?:'s|s)?(?:\\s+(?:truck\\s*stops?|travel\\s*centers?))?$", 2);
    /**
     * Two-word brand separated by at least one space, an optional 's or s, then optionally 'truck
     * stop(s)' or 'travel plaza(s)'.
     */
    public static final Pattern FLYING_J_PATTERN = Pattern.compile("^flying\\s+j(?:'s|s)?(?:\\s+(?:truck\\s*stops?|travel\\s*plazas?))?$", 2);
    /**
     * Possessive brand written with or without the apostrophe, optionally followed by 'truck
     * stop(s)' or 'travel stop(s)'.
     */
    public static final Pattern LOVES_PATTERN = Pattern.compile("^love'?s(?:\\s+(?:truck|travel)\\s*stops?)?$", 2);
    /**
     * Either the long brand name, optionally with its trailing 'of' phrase, or its two-letter
     * initials with an optional inner space and an optional 's or s. Either form may end in 'truck
     * stop(s)'.
     */
    public static final Pattern TRAVEL_CENTERS_PATTERN = Pattern.compile("^(?:travel\\s*centers(?:\\s+of\\s+america)?|t\\s*a(?:'s|s)?)(?:\\s+truck\\s*stops?)?$", 2);
    /**
     * Brand word with an optional trailing l and an optional 's or s, then optionally 'truck
     * stop(s)' or 'stopping center(s)'.
     */
    public static final Pattern PETRO_PATTERN = Pattern.compile("^petrol?(?:'s|s)?(?:\\s+(?:truck\\s*stops?|stopping\\s*centers?))?$", 2);

    /**
     * Builds an Address from whichever known columns the cursor row has, so the same code serves
     * different projections, and unknown columns are ignored. Fixed column names supply latitude,
     * longitude, name, a second line, locality, admin area, postal code, phone and the poiid
     * extra. A third address line is then composed from the locality, admin area and postal code.
     */
    public static Address getAddressFromCursor(Cursor c) {
        Address a = new Address(Locale.US);
        int count = c.getColumnCount();
        for (int i = 0; i < count; ++i) {
            String colName = c.getColumnName(i);
            switch (colName) {
                case "_data1":
                    // Skipping null keeps hasLatitude() false rather than storing a value read
                    // from a null column. addAddressResults drops any Address that lacks either
                    // coordinate.
                    if (!c.isNull(i)) {
                        a.setLatitude(c.getDouble(i));
                    }
                    break;
                case "_data2":
                    if (!c.isNull(i)) {
                        a.setLongitude(c.getDouble(i));
                    }
                    break;
                case "_data3": {
                    String name = c.getString(i);
                    a.setFeatureName(name);
                    a.setAddressLine(0, name);
                    break;
                }
                case "_data6":
                    a.setAddressLine(1, c.getString(i));
                    break;
                case "_data9":
                    a.setLocality(c.getString(i));
                    break;
                case "_data10":
                    a.setAdminArea(c.getString(i));
                    break;
                case "_data11":
                    a.setPostalCode(c.getString(i));
                    break;
                case "_data13":
                    a.setPhone(c.getString(i));
                    break;
                case "_data15": {
                    // Replaces any earlier extras with a one-key Bundle; queryStoreIntent and
                    // addAddressResults read the poiid back from it.
                    Bundle extras = new Bundle(1);
                    extras.putLong("poiid", c.getLong(i));
                    a.setExtras(extras);
                    break;
                }
            }
        }
        StringBuilder s = new StringBuilder();
        if (!TextUtils.isEmpty(a.getLocality())) {
            s.append(a.getLocality());
        }
        if (!TextUtils.isEmpty(a.getAdminArea())) {
            if (s.length() > 0) {
                s.append(", ");
            }
            s.append(a.getAdminArea());
        }
        if (!TextUtils.isEmpty(a.getPostalCode())) {
            if (s.length() > 0) {
                s.append(" ");
            }
            s.append(a.getPostalCode());
        }
        if (s.length() > 0) {
            a.setAddressLine(2, s.toString());
        }
        return a;
    }

    /**
     * Turns geocoder Addresses into GeoPlaces, stores them as a Parcelable array under the results
     * extra, always writes the count extra and returns the same Intent. Addresses without both
     * coordinates are dropped and not counted. When baseIndex is 0 and the query itself is a
     * coordinate pair, a GeoPlace at exactly that point may be put in front of the list.
     */
    public static Intent addAddressResults(Intent result, List<Address> addresses, String query, int baseIndex) {
        String featureName;
        int count = addresses.size();
        if (count > 0) {
            ArrayList<GeoPlace> places = new ArrayList<>(count);
            for (Address a : addresses) {
                // An Address lacking either coordinate is skipped; count is recomputed from the
                // kept places further down.
                if (a.hasLatitude() && a.hasLongitude()) {
                    GeoPlace.Builder b = new GeoPlace.Builder(0);
                    // getMaxAddressLineIndex() is -1 when there are no lines, so maxLine is 0 and
                    // firstLine stays null, as happens for the coordinate entries reverseGeocode
                    // synthesizes.
                    int maxLine = a.getMaxAddressLineIndex() + 1;
                    String firstLine = maxLine > 0 ? a.getAddressLine(0) : null;
                    String featureName2 = a.getFeatureName();
                    if (featureName2 != null) {
                        Matcher m = HOUSE_NUMBER_PATTERN.matcher(featureName2);
                        if (m.matches() && (firstLine != null && (firstLine.startsWith(featureName2) || firstLine.endsWith(featureName2)))) {
                            b.houseNumber = m.group(1);
                            b.name = firstLine;
                        } else {
                            // Otherwise the feature name is the display name, and a house number
                            // is looked for at the start of a line instead.
                            b.name = featureName2;
                            if (firstLine != null) {
                                if (firstLine.equals(featureName2) && maxLine > 1) {
                                    m = HOUSE_NUMBER_PATTERN.matcher(a.getAddressLine(1));
                                } else {
                                    m = HOUSE_NUMBER_PATTERN.matcher(firstLine);
                                }
                                if (m.matches()) {
                                    b.houseNumber = m.group(1);
                                }
                            }
                        }
                    }
                    // Extras are optional: place_id, the viewport corner bundles and poiid are
                    // copied only when present, and getAddressFromCursor supplies just poiid.
                    Bundle extras = a.getExtras();
                    if (extras != null) {
                        if (extras.containsKey("place_id")) {
                            b.placeId = extras.getString("place_id");
                        }
                        Bundle viewport = extras.getBundle("viewport");
                        if (viewport != null) {
                            Bundle ne = viewport.getBundle("northeast");
                            Bundle sw = viewport.getBundle("southwest");
                            // The viewport is set only when both corner bundles exist with their
                            // keys; otherwise b.viewport keeps the builder's default.
                            if (ne != null && ne.containsKey("lat") && ne.containsKey("lat") && sw != null && sw.containsKey("lat") && sw.containsKey("lng")) {
                                double swLat = sw.getDouble("lat");
                                double swLng = sw.getDouble("lng");
                                double neLat = ne.getDouble("lat");
                                double neLng = ne.getDouble("lng");
                                LatLonBounds.Builder bb = new LatLonBounds.Builder();
                                bb.include(swLat, swLng);
                                bb.include(neLat, neLng);
                                b.viewport = bb.build();
                            }
                        }
                        if (extras.containsKey("poiid")) {
                            // The numeric poiid is stored on the GeoPlace as a decimal string.
                            b.poiId = Long.toString(extras.getLong("poiid"));
                        }
                    }
                    b.latLon = new LatLon(a.getLatitude(), a.getLongitude());
                    // The address text joins all lines with ', '. Example: lines '123 Main St',
                    // 'Springfield, IL' and 'USA' with postal code '62701' give '123 Main St,
                    // Springfield, IL 62701, USA'.
                    if (maxLine > 0) {
                        StringBuilder s = new StringBuilder();
                        for (int i = 0; i < maxLine; ++i) {
                            String ln = a.getAddressLine(i);
                            if (s.length() > 0) {
                                // Before a trailing 'USA' line the postal code is appended, unless
                                // POSTAL_CODE_PATTERN shows the text so far already ends in five
                                // digits, so a code that is already present is not doubled.
                                if ("USA".equals(ln) && !TextUtils.isEmpty(a.getPostalCode()) && !POSTAL_CODE_PATTERN.matcher(s.toString()).matches()) {
                                    s.append(" ");
                                    s.append(a.getPostalCode());
                                }
                                s.append(", ");
                            }
                            if (i != 0 || !ln.equals(a.getFeatureName())) {
                                s.append(ln);
                            }
                        }
                        featureName = s.toString().trim();
                    } else {
                        // Without any lines the address stays null, and the name alone carries the
                        // place, as for the synthesized coordinate entries.
                        featureName = null;
                    }
                    b.address = featureName;
                    b.street = a.getThoroughfare();
                    b.subLocality = a.getSubLocality();
                    b.locality = a.getLocality();
                    b.adminArea = a.getAdminArea();
                    b.postalCode = a.getPostalCode();
                    b.countryName = a.getCountryName();
                    b.phone = a.getPhone();
                    b.setUrl(a.getUrl());
                    places.add(b.build());
                }
            }
            // From here on, count means the places that were kept, which is the value written at
            // the end.
            count = places.size();
            if (count > 0) {
                // The list is copied into a Parcelable[] for putExtra. The array extra is written
                // only when at least one place was kept, so an all-dropped list leaves no array
                // but still gets a count of 0.
                Parcelable[] geoPlaceArr = new Parcelable[count];
                for (int i = 0; i < count; ++i) {
                    geoPlaceArr[i] = places.get(i);
                }
                result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results", geoPlaceArr);
            }
        }
        // Runs only for baseIndex 0, a non-null query that is itself a 'lat, lon' pair, and at
        // least one kept place. Calls with baseIndex 1 have already put their own coordinate entry
        // first, and plain reverse calls pass a null query.
        if (!(baseIndex != 0 || query == null || count <= 0)) {
            Matcher m2 = COORDINATES_PATTERN.matcher(query);
            if (m2.matches()) {
                String group = m2.group(1);
                Objects.requireNonNull(group);
                double latitude = Double.parseDouble(group);
                String group2 = m2.group(2);
                Objects.requireNonNull(group2);
                double longitude = Double.parseDouble(group2);
                // The array just stored is read back so the first kept place can be compared with
                // the typed point.
                GeoPlace[] addedPlaces = (GeoPlace[]) GpsUtils.getGeoPlaceArrayExtra(result, "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results");
                if (addedPlaces != null && addedPlaces.length > 0) {
                    float[] results = new float[1];
                    LatLon latLon = addedPlaces[0].latLon;
                    // Location.distanceBetween writes the distance in metres into results[0].
                    Location.distanceBetween(latitude, longitude, latLon.latitude, latLon.longitude, results);
                    float dist = results[0];
                    // Within 30 m the first result already stands for the typed point, so nothing
                    // is added. Farther away, a new entry for the exact point goes in front and
                    // count grows by one.
                    if (dist > 30.0f) {
                        ++count;
                        GeoPlace[] extendedPlaces = new GeoPlace[count];
                        // The new entry borrows the first result's area names when only one place
                        // was kept (count is now 2) or the first result lies within 800 m;
                        // otherwise it is named by its coordinate text. Example: 500 m away, with
                        // empty sublocality, locality 'Town' and admin area 'PA', the name is
                        // 'Town, PA'.
                        if (count == 2 || dist <= 800.0f) {
                            StringBuilder s2 = new StringBuilder();
                            int nonEmptyCount = 0;
                            GeoPlace addedPlace = addedPlaces[0];
                            String pl1 = addedPlace.subLocality;
                            if (GeoPlace.hasText(pl1)) {
                                s2.append(pl1.trim());
                                nonEmptyCount = 1;
                            }
                            String pl2 = addedPlace.locality;
                            // Locality is skipped when it equals the sublocality, so 'Town',
                            // 'Town', 'PA' yields 'Town, PA' instead of a repeated name.
                            if (GeoPlace.hasText(pl2) && !pl2.equals(pl1)) {
                                if (nonEmptyCount != 0) {
                                    s2.append(", ");
                                    s2.append(pl2.trim());
                                } else {
                                    s2.append(pl2.trim());
                                    nonEmptyCount = 1;
                                }
                            }
                            String pl3 = addedPlace.adminArea;
                            // The admin area gets a leading comma only when earlier text exists;
                            // nonEmptyCount just records whether the text is still empty.
                            if (GeoPlace.hasText(pl3)) {
                                if (nonEmptyCount != 0) {
                                    s2.append(", ");
                                    s2.append(pl3.trim());
                                } else {
                                    s2.append(pl3.trim());
                                }
                            }
                            String nameString = s2.toString().trim();
                            // When the first result has no area fields the text is empty, and the
                            // entry falls back to the coordinate text, as in the far case.
                            if (!TextUtils.isEmpty(nameString)) {
                                GeoPlace.Builder b2 = new GeoPlace.Builder(0);
                                b2.setLatLon(latitude, longitude);
                                b2.name = nameString;
                                // Address, country and postal code are copied from the first
                                // result, so the synthesized entry still shows an address line.
                                b2.address = addedPlace.address;
                                b2.subLocality = pl1;
                                b2.locality = pl2;
                                b2.adminArea = pl3;
                                b2.countryName = addedPlace.countryName;
                                b2.postalCode = addedPlace.postalCode;
                                extendedPlaces[0] = b2.build();
                            } else {
                                GeoPlace.Builder b3 = new GeoPlace.Builder(0);
                                b3.setLatLon(latitude, longitude);
                                b3.name = new LatLon(latitude, longitude).toString();
                                extendedPlaces[0] = b3.build();
                            }
                        } else {
                            GeoPlace.Builder b4 = new GeoPlace.Builder(0);
                            b4.setLatLon(latitude, longitude);
                            b4.name = new LatLon(latitude, longitude).toString();
                            extendedPlaces[0] = b4.build();
                        }
                        // The geocoder places shift one slot back, behind the new entry, and the
                        // enlarged array replaces the stored one under the same key.
                        System.arraycopy(addedPlaces, 0, extendedPlaces, 1, addedPlaces.length);
                        result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results", extendedPlaces);
                    }
                }
            }
        }
        // The count extra is always written, with 0 for an empty or all-dropped list; searchPlaces
        // later rewrites it under the same key when it adds saved places.
        return result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", count);
    }

    /**
     * Queues a reverse geocode asking for one address. The application context is used so the
     * queued work keeps no reference to the caller's context. The platform geocoder is tried
     * first, because use-HTTP-only is false.
     */
    public static void startReverseGeocode(Context context, double lat, double lon, long requestCode) {
        Context appContext = context.getApplicationContext();
        Intent intent = UiHelpers.createIntent(appContext, GeocoderJobIntentService.class, "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.action.get_from_location");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_latitude", lat);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_longitude", lon);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_max_results", 1);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_request_code", requestCode);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_use_http_only", false);
        // Every start method passes this same job ID for this service class, as JobIntentService
        // expects a single ID per class.
        JobIntentService.enqueueWork(appContext, GeocoderJobIntentService.class, 2147474647, intent);
    }

    /**
     * Queues forward geocoding of a GeoPlace's address text with the hack flag on and
     * use-HTTP-only on, so the platform Geocoder is skipped and only the web geocoder is asked.
     */
    public static void startGeocodeGeoPlace(Context context, GeoPlace geoPlace, long requestCode) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, GeocoderJobIntentService.class);
        intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.action.get_from_location_name_with_geoplace");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_location", geoPlace);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_request_code", requestCode);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_hack", true);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_use_http_only", true);
        JobIntentService.enqueueWork(appContext, GeocoderJobIntentService.class, 2147474647, intent);
    }

    /**
     * Queues a name search limited to a lat/lon box given by its lower-left and upper-right
     * corners; the hack flag is always false here.
     */
    public static void startGeocodeWithBounds(Context context, String locationName, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude, long requestCode) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, GeocoderJobIntentService.class);
        intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.action.get_from_location_name_with_bounds");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_name", locationName);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_max_results", maxResults);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_lower_left_latitude", lowerLeftLatitude);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_lower_left_longitude", lowerLeftLongitude);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_upper_right_latitude", upperRightLatitude);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_upper_right_longitude", upperRightLongitude);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_request_code", requestCode);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_hack", false);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_use_http_only", false);
        JobIntentService.enqueueWork(appContext, GeocoderJobIntentService.class, 2147474647, intent);
    }

    /**
     * Queues an unbounded name search; hack and useHttpOnly are passed to geocodeByName unchanged.
     */
    public static void startGeocode(Context context, String locationName, int maxResults, long requestCode, boolean hack, boolean useHttpOnly) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, GeocoderJobIntentService.class);
        intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.action.get_from_location_name");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_name", locationName);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_max_results", maxResults);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_request_code", requestCode);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_hack", hack);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_use_http_only", useHttpOnly);
        JobIntentService.enqueueWork(appContext, GeocoderJobIntentService.class, 2147474647, intent);
    }

    /**
     * Queues parsing of a route URI together with the current Location, which becomes the route
     * origin unless the URI's saddr resolves. The request code is fixed for this action.
     */
    public static void startRouteForUri(MainActivity context, Uri data, Location location) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, GeocoderJobIntentService.class);
        intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.action.get_from_locations_for_uri");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_for_uri", data);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_location", location);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_request_code", 252L);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_hack", false);
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_use_http_only", false);
        JobIntentService.enqueueWork(appContext, GeocoderJobIntentService.class, 2147474647, intent);
    }

    /**
     * Runs on JobIntentService's worker thread, so each geocoder, network and provider call below
     * blocks only this job. Each action is handled by one branch that returns when done, and an
     * unrecognized action does nothing.
     */
    @Override
    public final void onHandleWork(Intent intent) {
        String action = intent.getAction();
        // Local aliases of the static patterns, used by the bounds and URI branches. They point to
        // the same objects, so editing a static pattern changes these branches as well.
        Pattern p = HOUSE_NUMBER_PATTERN;
        Pattern chainPattern = PETRO_PATTERN;
        Pattern chainPattern2 = TRAVEL_CENTERS_PATTERN;
        Pattern chainPattern3 = LOVES_PATTERN;
        Pattern chainPattern4 = FLYING_J_PATTERN;
        Pattern chainPattern5 = PILOT_PATTERN;
        Pattern chainPattern6 = WALMART_PATTERN;
        Pattern storePattern = STORE_NUMBER_PATTERN;
        // Postal-code lookup. The reply always goes out with the input coordinates and the request
        // code, and the postal code is added only when the provider returns a row.
        if ("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.action.get_postalcode_from_position".equals(action)) {
            double lat = intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_latitude", 0.0d);
            double lon = intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_longitude", 0.0d);
            long requestCode = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_request_code", 0L);
            Intent result1 = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service");
            result1.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_latitude", lat);
            result1.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_longitude", lon);
            result1.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
            // The serial, latitude and longitude travel as query parameters on a provider URI. The
            // same URI shape fills missing postal codes in reverseGeocode and geocodeRoute.
            Uri uri = GeoBorderColumns.CONTENT_URI.buildUpon().appendPath("query_zipcode_from_server").appendQueryParameter("PARAM_SERIAL", RouteRepository.getInstance().getSerial("ttt")).appendQueryParameter("PARAM_LATITUDE", Double.toString(lat)).appendQueryParameter("PARAM_LONGITUDE", Double.toString(lon)).build();
            Cursor c = getContentResolver().query(uri, null, null, null, null);
            if (c != null) {
                try {
                    if (GpsUtils.moveToFirstSafely(c)) {
                        // Column _data11 holds the postal code, as in getAddressFromCursor.
                        result1.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_rseult_postalcode", c.getString(c.getColumnIndexOrThrow("_data11")));
                    }
                } finally {
                    // Closed in finally, so the cursor is released even when the column lookup
                    // throws.
                    c.close();
                }
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(result1);
            return;
        } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.action.get_from_location".equals(action)) {
            // Plain reverse geocoding with no location name and baseIndex 0, so no coordinate
            // entry is synthesized. maxResults defaults to 5 when the extra is absent.
            reverseGeocode(intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_latitude", 0.0d), intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_longitude", 0.0d), intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_max_results", 5), intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_request_code", 0L), intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_use_http_only", false), 0, null);
            return;
        } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.action.get_from_location_name".equals(action)) {
            // Name search without bounds; geocodeByName runs the full pattern chain itself.
            geocodeByName(intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_name"), intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_max_results", 5), intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_request_code", 0L), intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_hack", false), intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_use_http_only", false));
            return;
        } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.action.get_from_location_name_with_bounds".equals(action)) {
            // Bounded name search. Corner extras that are missing default to 0, which gives a
            // zero-size box at (0, 0).
            String originalLocationName = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_name");
            int maxResults = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_max_results", 5);
            double lowerLeftLatitude = intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_lower_left_latitude", 0.0d);
            double lowerLeftLongitude = intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_lower_left_longitude", 0.0d);
            double upperRightLatitude = intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_upper_right_latitude", 0.0d);
            double upperRightLongitude = intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_upper_right_longitude", 0.0d);
            long requestCode2 = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_request_code", 0L);
            boolean hack = intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_hack", false);
            boolean useHttpOnly = intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_use_http_only", false);
            String routeFrom = null;
            String routeTo = null;
            // A from/to query is handed to geocodeRoute at the end of this branch. Both parts must
            // be non-empty; otherwise the text is treated as a single place.
            Matcher m2 = FROM_TO_PATTERN.matcher(originalLocationName);
            if (m2.matches()) {
                String routeFrom2 = m2.group(1);
                routeTo = m2.group(2);
                routeFrom = routeFrom2;
            } else {
                m2 = TO_FROM_PATTERN.matcher(originalLocationName);
                if (m2.matches()) {
                    routeFrom = m2.group(2);
                    routeTo = m2.group(1);
                }
            }
            if (TextUtils.isEmpty(routeFrom) || TextUtils.isEmpty(routeTo)) {
                List<Address> result2 = null;
                String locationName;

                // A coordinate pair is reverse geocoded with baseIndex 1, so the typed point
                // becomes the first result and nearby addresses follow it.
                Matcher m3 = COORDINATES_PATTERN.matcher(originalLocationName);
                if (m3.matches()) {
                    String sLat = m3.group(1);
                    String sLon = m3.group(2);
                    if (sLat != null && sLon != null) {
                        try {
                            double lat2 = Double.parseDouble(sLat);
                            reverseGeocode(lat2, Double.parseDouble(sLon), maxResults, requestCode2, useHttpOnly, 1, originalLocationName);
                            return;
                        } catch (NumberFormatException e) {
                        }
                    }
                }

                // UTM zone and latitude band followed by easting and northing digits split in half
                m3 = GRID_REFERENCE_PATTERN.matcher(originalLocationName);
                // Example: '33U12345678' gives zone 33, band 'U', easting 1234 and northing 5678.
                // With an odd count, such as nine digits, the northing gets the extra digit.
                if (m3.matches()) {
                    try {
                        String gr1 = m3.group(1);
                        Objects.requireNonNull(gr1);
                        int gridZoneColumn = Integer.parseInt(gr1);
                        String gr2 = m3.group(2);
                        Objects.requireNonNull(gr2);
                        String gridZoneRow = gr2;
                        String gr3 = m3.group(3);
                        Objects.requireNonNull(gr3);
                        String sCoord = gr3;
                        int digits = sCoord.length();
                        int partLength = digits / 2;
                        int easting = Integer.parseInt(sCoord.substring(0, partLength));
                        int northing = Integer.parseInt(sCoord.substring(partLength));

                        AppUtils osCoords = new AppUtils(0);
                        double[] latLng = osCoords.toLatLng(easting, northing, gridZoneColumn, gridZoneRow);
                        // The converted point is reverse geocoded with the typed text as the first
                        // result's name. Any exception in parsing or conversion falls through to
                        // the next pattern.
                        reverseGeocode(latLng[0], latLng[1], maxResults, requestCode2, useHttpOnly, 1, originalLocationName);
                        return;
                    } catch (Exception e2) {
                    }
                }

                // UTM zone and latitude band, then easting and northing separated by spaces
                m3 = SPACED_GRID_REFERENCE_PATTERN.matcher(originalLocationName);
                // Fractions are kept here, because both numbers are parsed as doubles, unlike the
                // unbroken digit form above.
                if (m3.matches()) {
                    try {
                        {
                            String gr1 = m3.group(1);
                            Objects.requireNonNull(gr1);
                            int zoneNumber = Integer.parseInt(gr1);
                            String gr2 = m3.group(2);
                            Objects.requireNonNull(gr2);
                            String zoneLetter = gr2;
                            String gr3 = m3.group(3);
                            Objects.requireNonNull(gr3);
                            double gr3Double = Double.parseDouble(gr3);
                            String gr4 = m3.group(4);
                            Objects.requireNonNull(gr4);
                            double gr5Double = Double.parseDouble(gr4);
                            AppUtils osCoords = new AppUtils(0);
                            double[] latLng = osCoords.toLatLng(gr3Double, gr5Double, zoneNumber, zoneLetter);
                            reverseGeocode(latLng[0], latLng[1], maxResults, requestCode2, useHttpOnly, 1, originalLocationName);
                            return;
                        }
                    } catch (Exception e3) {
                    }
                }

                // Easting and northing separated by commas, followed by the UTM zone and latitude band
                m3 = COMMA_GRID_REFERENCE_PATTERN.matcher(originalLocationName);
                // The numbers come first and the zone and band last; the conversion and the
                // reverse geocode are the same as for the other two grid forms.
                if (m3.matches()) {
                    try {
                        String gr1 = m3.group(1);
                        Objects.requireNonNull(gr1);
                        double Easting = Double.parseDouble(gr1);
                        String gr2 = m3.group(2);
                        Objects.requireNonNull(gr2);
                        double Northing = Double.parseDouble(gr2);
                        String gr3 = m3.group(3);
                        Objects.requireNonNull(gr3);
                        int Grid_Zone = Integer.parseInt(gr3);
                        String gr4 = m3.group(4);
                        Objects.requireNonNull(gr4);
                        String ZoneLetter = gr4;
                        AppUtils objAppUtils = new AppUtils(0);
                        double[] LatLng = objAppUtils.toLatLng(Easting, Northing, Grid_Zone, ZoneLetter);
                        reverseGeocode(LatLng[0], LatLng[1], maxResults, requestCode2, useHttpOnly, 1, originalLocationName);
                        return;
                    } catch (Exception e4) {
                    }
                }

                // A 'name #number' query whose name fits a known brand becomes a store lookup.
                // domainId stays -1 when no brand pattern fits, which skips the lookup.
                m3 = storePattern.matcher(originalLocationName);
                if (m3.matches()) {
                    String brand = m3.group(1);
                    String storeId = m3.group(2);
                    if (brand != null && storeId != null) {
                        brand = brand.trim();
                        storeId = storeId.trim();
                        Integer extra = null;
                        int domainId = -1;
                        // Brands are checked in a fixed order and the first match wins. The first
                        // brand gets its own selection key, while the other five share one.
                        if (chainPattern6.matcher(brand).matches()) {
                            extra = 10000010;
                            domainId = 2704;
                        } else if (chainPattern5.matcher(brand).matches()) {
                            extra = 9522;
                            domainId = 573;
                        } else if (chainPattern4.matcher(brand).matches()) {
                            extra = 9522;
                            domainId = 138;
                        } else if (chainPattern3.matcher(brand).matches()) {
                            extra = 9522;
                            domainId = 4798;
                        } else if (chainPattern2.matcher(brand).matches()) {
                            extra = 9522;
                            domainId = 5001;
                        } else if (chainPattern.matcher(brand).matches()) {
                            extra = 9522;
                            domainId = 5002;
                        }
                        if (domainId != -1) {
                            // extra becomes the selection value and domainId the chain path
                            // segment inside queryStoreIntent.
                            Intent result3 = queryStoreIntent(extra, domainId, storeId, maxResults, requestCode2);
                            // Only a lookup with hits is broadcast; zero rows fall through to
                            // normal geocoding of the full text.
                            if (result3.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0) > 0) {
                                LocalBroadcastManager.getInstance(this).sendBroadcast(result3);
                                return;
                            }
                        }
                    }
                }
                Intent intent2 = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service");
                // With the hack flag, a query that starts with a house number is sent to the
                // geocoders with a '0' in front, while the unchanged text is kept for the result
                // extras and the saved-place search. Example: '42 Elm St' is geocoded as '042 Elm
                // St'.
                if (hack && p.matcher(originalLocationName).matches()) {
                    locationName = new StringBuffer(originalLocationName).insert(0, "0").toString();
                } else {
                    locationName = originalLocationName;
                }
                // The platform Geocoder is skipped entirely when useHttpOnly is set.
                if (!useHttpOnly) {
                    try {
                        LatLonBounds.Builder builder = new LatLonBounds.Builder();
                        builder.include(23.7d, -127.6d);
                        builder.include(50.3d, -59.4d);
                        LatLonBounds lowUsBounds = builder.build();
                        LatLonBounds.Builder builder2 = new LatLonBounds.Builder();
                        builder2.include(lowerLeftLatitude, lowerLeftLongitude);
                        builder2.include(upperRightLatitude, upperRightLongitude);
                        LatLonBounds requestBounds = builder2.build();
                        // When contains() reports the request box's getCenter() inside the fixed
                        // box from (23.7, -127.6) to (50.3, -59.4), the fixed box limits the
                        // search instead of the caller's box; otherwise the caller's box is used.
                        if (lowUsBounds.contains(requestBounds.getCenter())) {
                            Geocoder geocoder = new Geocoder(getApplicationContext());
                            LatLon latLon = lowUsBounds.southwest;
                            double d = latLon.latitude;
                            double d2 = latLon.longitude;
                            LatLon latLon2 = lowUsBounds.northeast;
                            result2 = geocoder.getFromLocationName(locationName, maxResults, d, d2, latLon2.latitude, latLon2.longitude);
                        } else {
                            Geocoder geocoder2 = new Geocoder(getApplicationContext());
                            LatLon latLon3 = requestBounds.southwest;
                            double d3 = latLon3.latitude;
                            double d4 = latLon3.longitude;
                            LatLon latLon5 = requestBounds.northeast;
                            result2 = geocoder2.getFromLocationName(locationName, maxResults, d3, d4, latLon5.latitude, latLon5.longitude);
                        }
                        // An empty or null bounded answer is retried once without bounds, before
                        // any web fallback.
                        if (result2 == null || result2.isEmpty()) {
                            result2 = new Geocoder(this).getFromLocationName(locationName, maxResults);
                        }
                    } catch (IOException e5) {
                        // A platform I/O failure only becomes a null result here and is not
                        // reported directly; the later steps decide what the reply says.
                        result2 = null;
                    }
                }
                // The web geocoder is asked only when nothing was found and either useHttpOnly or
                // the web-geocoder-on-fail preference allows it. It receives the caller's box, not
                // the fixed one.
                if ((result2 == null || result2.isEmpty()) && (useHttpOnly || SettingsPrefs.isUseWebGeocoderOnFail(this))) {
                    result2 = GoogleGeocoder.getFromLocationNameInBounds(locationName, maxResults, lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude, upperRightLongitude, RouteRepository.getInstance().getSerial("ttt"));
                }
                if (result2 != null) {
                    // An empty but non-null list still produces a reply, with count 0 plus any
                    // saved places searchPlaces adds. The echoed name, bounds, flag and request
                    // code let receivers match the reply.
                    Intent result4 = addAddressResults(intent2, result2, originalLocationName, 0);
                    searchPlaces(result4, originalLocationName);
                    result4.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", originalLocationName);
                    result4.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_lower_left_latitude", lowerLeftLatitude);
                    result4.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_lower_left_longitude", lowerLeftLongitude);
                    result4.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_upper_right_latitude", upperRightLatitude);
                    result4.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_upper_right_longitude", upperRightLongitude);
                    result4.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", useHttpOnly);
                    result4.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode2);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(result4);
                    return;
                }
                // Only a null result gets here. geocodeByName then repeats the query without
                // bounds and sends its own reply, which includes the -1 or 0 count.
                geocodeByName(originalLocationName, maxResults, requestCode2, hack, useHttpOnly);
                return;
            }
            // Reached when both route parts are non-empty; geocodeRoute sends either a single-side
            // reply or a combined reply.
            geocodeRoute(routeFrom, routeTo, maxResults, requestCode2, hack, useHttpOnly);
            return;
        } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.action.get_from_locations_for_uri".equals(action)) {
            // Route from URI: daddr gives the destination, the path segment after the first picks
            // the vehicle mode, vaddr and xaddr add via and excluded places, saddr may replace the
            // origin, and flag parameters set avoid options.
            Uri forUri = (Uri) GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_for_uri", Uri.class);
            Location gpsFix = (Location) GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_location", Location.class);
            long requestCode3 = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_request_code", 0L);
            boolean hack2 = intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_hack", false);
            boolean useHttpOnly2 = intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_use_http_only", false);
            // Without a URI or a Location nothing is broadcast, so the caller gets no reply for
            // this request.
            if (forUri == null || gpsFix == null) {
                return;
            }
            List<String> daddrs = forUri.getQueryParameters("daddr");
            if (daddrs.isEmpty()) {
                return;
            }
            // Only the first daddr value is used. '+' is turned into spaces before parsing, as for
            // vaddr, xaddr and saddr below.
            String daddrParam = daddrs.get(0);
            if (daddrParam != null) {
                daddrParam = daddrParam.replaceAll("\\+", " ");
            }
            // A destination that parseGeoPlace understands is used directly; only otherwise is the
            // text geocoded.
            GeoPlace destinationPlace = GpsUtils.parseGeoPlace(daddrParam);
            if (destinationPlace == null) {
                if (daddrParam == null || TextUtils.isEmpty(daddrParam)) {
                    return;
                }
                String daddrQuery;
                if (hack2 && p.matcher(daddrParam).matches()) {
                    daddrQuery = new StringBuffer(daddrParam).insert(0, "0").toString();
                } else {
                    daddrQuery = daddrParam;
                }
                List<Address> geocoderResults = null;
                if (!useHttpOnly2) {
                    try {
                        // One result is enough, because only the first place is taken as the
                        // destination.
                        geocoderResults = new Geocoder(this).getFromLocationName(daddrQuery, 1);
                    } catch (IOException e6) {
                    }
                }
                if (geocoderResults == null || geocoderResults.isEmpty()) {
                    if (useHttpOnly2 || SettingsPrefs.isUseWebGeocoderOnFail(this)) {
                        geocoderResults = GoogleGeocoder.getFromLocationName(1, daddrQuery, RouteRepository.getInstance().getSerial("ttt"));
                    }
                }
                // A null answer from both geocoders ends the job silently, with no broadcast.
                if (geocoderResults == null) {
                    return;
                }
                Intent tempDaddrResult = addAddressResults(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service"), geocoderResults, daddrParam, 0);
                // Saved places are appended after the geocoder hits. Index 0 is therefore a
                // geocoder place when one exists, and the first matching saved place when the
                // geocoder returned an empty list.
                searchPlaces(tempDaddrResult, daddrParam);
                if (tempDaddrResult.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0) == 0) {
                    return;
                }
                GeoPlace[] tempDaddrs = (GeoPlace[]) GpsUtils.getGeoPlaceArrayExtra(tempDaddrResult, "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results");
                if (tempDaddrs == null || tempDaddrs.length < 1) {
                    return;
                }
                destinationPlace = tempDaddrs[0];
            }
            Route.Builder routeBuilder = new Route.Builder();
            // The origin starts as the passed Location and may be replaced by saddr further down.
            routeBuilder.origin = new GeoPlace.Builder(gpsFix).build();
            List<String> paths = forUri.getPathSegments();
            // With a mode segment after the first path segment, a full route is built. With fewer
            // segments only the destination is broadcast, at the end of this branch.
            if (paths.size() > 1) {
                Vehicle vehicle = null;
                String transportMode = paths.get(1);
                // An unknown mode returns without any broadcast.
                switch (transportMode) {
                    case "car":
                        routeBuilder.setRouteType(1);
                        // Car mode ignores vehConfig and always uses the vehicle from
                        // Vehicle.forDefaultType(0).
                        vehicle = Vehicle.forDefaultType(0);
                        break;
                    case "truck":
                        // The truck route type comes from the first routeType value. A missing
                        // parameter, or any value other than 7, 8, 9, 10 or 24, gives 8.
                        List<String> routeTypes = forUri.getQueryParameters("routeType");
                        if (routeTypes.isEmpty()) {
                            routeBuilder.setRouteType(8);
                        } else {
                            String type = routeTypes.get(0);
                            int c = -1;
                            // The hash switch with equals checks picks an index only for the exact
                            // strings 7, 8, 9, 10 and 24, and the second switch turns each index
                            // back into the same number. Example: '10' gives index 2 and route
                            // type 10, while '11' leaves c at -1 and gives 8.
                            switch (type.hashCode()) {
                                case 55:
                                    if (type.equals("7")) {
                                        c = 0;
                                        break;
                                    }
                                    break;
                                case 56:
                                    if (type.equals("8")) {
                                        c = 4;
                                        break;
                                    }
                                    break;
                                case 57:
                                    if (type.equals("9")) {
                                        c = 1;
                                        break;
                                    }
                                    break;
                                case 1567:
                                    if (type.equals("10")) {
                                        c = 2;
                                        break;
                                    }
                                    break;
                                case 1602:
                                    if (type.equals("24")) {
                                        c = 3;
                                        break;
                                    }
                                    break;
                            }
                            switch (c) {
                                case 0:
                                    routeBuilder.setRouteType(7);
                                    break;
                                case 1:
                                    routeBuilder.setRouteType(9);
                                    break;
                                case 2:
                                    routeBuilder.setRouteType(10);
                                    break;
                                case 3:
                                    routeBuilder.setRouteType(24);
                                    break;
                                case 4:
                                    routeBuilder.setRouteType(8);
                                    break;
                                default:
                                    routeBuilder.setRouteType(8);
                                    break;
                            }
                        }
                        // No vehConfig means the vehicle saved in preferences. A vehConfig that
                        // parseVehicle rejects ends the job without a broadcast.
                        List<String> vehConfigs = forUri.getQueryParameters("vehConfig");
                        if (vehConfigs.isEmpty()) {
                            vehicle = VehiclePrefsFragment.readVehicle(this);
                        } else {
                            Vehicle _vehicle = GpsUtils.parseVehicle(vehConfigs.get(0));
                            if (_vehicle == null) {
                                return;
                            }
                            vehicle = _vehicle;
                        }
                        break;
                    case "bus":
                        // Bus mode fixes route type 16 and takes the vehicle the same way as truck
                        // mode.
                        routeBuilder.setRouteType(16);
                        List<String> vehConfigs2 = forUri.getQueryParameters("vehConfig");
                        if (vehConfigs2.isEmpty()) {
                            vehicle = VehiclePrefsFragment.readVehicle(this);
                        } else {
                            Vehicle _vehicle2 = GpsUtils.parseVehicle(vehConfigs2.get(0));
                            if (_vehicle2 == null) {
                                return;
                            }
                            vehicle = _vehicle2;
                        }
                        break;
                    case "rv":
                        // RV mode fixes route type 13 and takes the vehicle the same way as truck
                        // mode.
                        routeBuilder.setRouteType(13);
                        List<String> vehConfigs3 = forUri.getQueryParameters("vehConfig");
                        if (vehConfigs3.isEmpty()) {
                            vehicle = VehiclePrefsFragment.readVehicle(this);
                        } else {
                            Vehicle _vehicle3 = GpsUtils.parseVehicle(vehConfigs3.get(0));
                            if (_vehicle3 == null) {
                                return;
                            }
                            vehicle = _vehicle3;
                        }
                        break;
                    default:
                        return;
                }
                // Each vaddr value, in URI order, becomes a via place: it is parsed directly when
                // possible and otherwise geocoded to its first result. Each resolved place is also
                // queued for a history update.
                for (String vaddr : forUri.getQueryParameters("vaddr")) {
                    if (vaddr != null) {
                        vaddr = vaddr.replaceAll("\\+", " ");
                    }
                    GeoPlace vaddr2 = GpsUtils.parseGeoPlace(vaddr);
                    if (vaddr2 != null) {
                        routeBuilder.addViaPlace(vaddr2);
                        GeoPlacesJobIntentService.enqueueUpdateHistory(this, vaddr2, null);
                    } else if (!(vaddr == null || TextUtils.isEmpty(vaddr))) {
                        if (hack2 && p.matcher(vaddr).matches()) {
                            vaddr = new StringBuffer(vaddr).insert(0, "0").toString();
                        }
                        List<Address> geocoderResults2 = null;
                        if (!useHttpOnly2) {
                            try {
                                geocoderResults2 = new Geocoder(this).getFromLocationName(vaddr, 1);
                            } catch (IOException e7) {
                            }
                        }
                        if (geocoderResults2 == null || geocoderResults2.isEmpty()) {
                            if (useHttpOnly2 || SettingsPrefs.isUseWebGeocoderOnFail(this)) {
                                geocoderResults2 = GoogleGeocoder.getFromLocationName(1, vaddr, RouteRepository.getInstance().getSerial("ttt"));
                            }
                        }
                        // A null geocoder answer for any via point aborts the whole route with no
                        // broadcast, whereas an empty answer only drops that via point.
                        if (geocoderResults2 == null) {
                            return;
                        }
                        Intent tempVaddrResult = addAddressResults(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service"), geocoderResults2, vaddr, 0);
                        searchPlaces(tempVaddrResult, vaddr);
                        if (tempVaddrResult.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0) > 0) {
                            GeoPlace[] vaddrs = (GeoPlace[]) GpsUtils.getGeoPlaceArrayExtra(tempVaddrResult, "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results");
                            GeoPlace vaddrPlace = vaddrs == null ? null : vaddrs.length > 0 ? vaddrs[0] : null;
                            if (!(vaddrPlace == null)) {
                                routeBuilder.addViaPlace(vaddrPlace);
                                GeoPlacesJobIntentService.enqueueUpdateHistory(this, vaddrPlace, null);
                            }
                        }
                    }
                }
                // xaddr values follow the same resolution rules as vaddr but are added as excluded
                // places.
                for (String xaddr : forUri.getQueryParameters("xaddr")) {
                    if (xaddr != null) {
                        xaddr = xaddr.replaceAll("\\+", " ");
                    }
                    GeoPlace xaddr2 = GpsUtils.parseGeoPlace(xaddr);
                    if (xaddr2 != null) {
                        routeBuilder.addExcludedPlace(xaddr2);
                        GeoPlacesJobIntentService.enqueueUpdateHistory(this, xaddr2, null);
                    } else if (!(xaddr == null || TextUtils.isEmpty(xaddr))) {
                        if (hack2 && p.matcher(xaddr).matches()) {
                            xaddr = new StringBuffer(xaddr).insert(0, "0").toString();
                        }
                        List<Address> geocoderResults3 = null;
                        if (!useHttpOnly2) {
                            try {
                                geocoderResults3 = new Geocoder(this).getFromLocationName(xaddr, 1);
                            } catch (IOException e8) {
                            }
                        }
                        if (geocoderResults3 == null || geocoderResults3.isEmpty()) {
                            if (useHttpOnly2 || SettingsPrefs.isUseWebGeocoderOnFail(this)) {
                                geocoderResults3 = GoogleGeocoder.getFromLocationName(1, xaddr, RouteRepository.getInstance().getSerial("ttt"));
                            }
                        }
                        // As with via points, a null answer aborts the route silently.
                        if (geocoderResults3 == null) {
                            return;
                        }
                        Intent tempXaddrResult = addAddressResults(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service"), geocoderResults3, xaddr, 0);
                        searchPlaces(tempXaddrResult, xaddr);
                        if (tempXaddrResult.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0) > 0) {
                            GeoPlace[] xaddrs = (GeoPlace[]) GpsUtils.getGeoPlaceArrayExtra(tempXaddrResult, "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results");
                            if (xaddrs != null && xaddrs.length > 0) {
                                GeoPlace xaddrPlace = xaddrs[0];
                                if (xaddrPlace != null) {
                                    routeBuilder.addExcludedPlace(xaddrPlace);
                                    GeoPlacesJobIntentService.enqueueUpdateHistory(this, xaddrPlace, null);
                                }
                            }
                        }
                    }
                }
                // Only the first saddr value counts. Without it the passed Location stays the
                // origin and hasStartAddress stays false.
                List<String> saddrs = forUri.getQueryParameters("saddr");
                if (!saddrs.isEmpty()) {
                    String saddr = saddrs.get(0);
                    if (saddr != null) {
                        saddr = saddr.replaceAll("\\+", " ");
                    }
                    // saddr replaces the location-fix origin when it parses as a place, or when it
                    // has to be geocoded and resolves.
                    GeoPlace saddrParsed = GpsUtils.parseGeoPlace(saddr);
                    if (saddrParsed != null) {
                        routeBuilder.origin = saddrParsed;
                        GeoPlacesJobIntentService.enqueueUpdateHistory(this, saddrParsed, null);
                        routeBuilder.hasStartAddress = true;
                    } else if (saddr != null && !TextUtils.isEmpty(saddr)) {
                        // The hack prefix and geocoder order match the other address parameters. A
                        // saddr with no hits leaves the passed Location as origin.
                        if (hack2 && p.matcher(saddr).matches()) {
                            saddr = new StringBuffer(saddr).insert(0, "0").toString();
                        }
                        List<Address> geocoderResults4 = null;
                        if (!useHttpOnly2) {
                            try {
                                geocoderResults4 = new Geocoder(this).getFromLocationName(saddr, 1);
                            } catch (IOException e9) {
                            }
                        }
                        if (geocoderResults4 == null || geocoderResults4.isEmpty()) {
                            if (useHttpOnly2 || SettingsPrefs.isUseWebGeocoderOnFail(this)) {
                                geocoderResults4 = GoogleGeocoder.getFromLocationName(1, saddr, RouteRepository.getInstance().getSerial("ttt"));
                            }
                        }
                        // A null answer here aborts the route without a broadcast.
                        if (geocoderResults4 == null) {
                            return;
                        }
                        Intent tempSaddrResult = addAddressResults(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service"), geocoderResults4, saddr, 0);
                        searchPlaces(tempSaddrResult, saddr);
                        if (tempSaddrResult.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0) > 0) {
                            GeoPlace[] saddrs2 = (GeoPlace[]) GpsUtils.getGeoPlaceArrayExtra(tempSaddrResult, "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results");
                            if (saddrs2 != null && saddrs2.length > 0) {
                                GeoPlace saddrPlace = saddrs2[0];
                                if (saddrPlace != null) {
                                    routeBuilder.origin = saddrPlace;
                                    GeoPlacesJobIntentService.enqueueUpdateHistory(this, saddrPlace, null);
                                    routeBuilder.hasStartAddress = true;
                                }
                            }
                        }
                    }
                }
                // The destination resolved at the start of the branch is set here and is also
                // queued for a history update.
                routeBuilder.destination = destinationPlace;
                GeoPlacesJobIntentService.enqueueUpdateHistory(this, routeBuilder.destination, null);
                List<String> minTollsValues = forUri.getQueryParameters("minimizeTolls");
                // Each flag is true only when its first value is exactly '1'; absent or other
                // values give false.
                routeBuilder.setMinimizeTolls(!minTollsValues.isEmpty() && "1".equals(minTollsValues.get(0)));
                List<String> avoidTollsValues = forUri.getQueryParameters("avoidTolls");
                boolean avoidTolls = !avoidTollsValues.isEmpty() && "1".equals(avoidTollsValues.get(0));
                routeBuilder.setAvoidTolls(avoidTolls);
                // avoidTolls sets both the toll setter and avoidTollRoads, whereas minimizeTolls
                // sets only its own setter.
                if (avoidTolls) {
                    routeBuilder.avoidTollRoads = true;
                }
                List<String> avoidTunnlesValues = forUri.getQueryParameters("avoidTunnels");
                routeBuilder.avoidTunnels = !avoidTunnlesValues.isEmpty() && "1".equals(avoidTunnlesValues.get(0));
                List<String> avoidWeightValues = forUri.getQueryParameters("avoidWeighStations");
                routeBuilder.avoidWeighStations = !avoidWeightValues.isEmpty() && "1".equals(avoidWeightValues.get(0));
                List<String> avoidBordersValues = forUri.getQueryParameters("avoidBorderCrossings");
                routeBuilder.avoidBorderCrossings = !avoidBordersValues.isEmpty() && "1".equals(avoidBordersValues.get(0));
                List<String> verboseValues = forUri.getQueryParameters("verbose");
                // quiet is the inverse case: it is true unless verbose is exactly '1'.
                routeBuilder.quiet = verboseValues.isEmpty() || !"1".equals(verboseValues.get(0));
                // These three fields come from settings helpers and do not depend on the URI.
                routeBuilder.units = SettingsPrefs.isDropAvoid(this);
                routeBuilder.routingPreference = SettingsPrefs.isShowAlternateRoute(this);
                routeBuilder.mapPreference = GpsUtils.getClockOffset(this);
                // The reply carries the URI, the built Route and the vehicle, so the receiver has
                // everything needed to route.
                Intent result5 = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service");
                result5.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_uri", forUri);
                result5.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_route", routeBuilder.build());
                result5.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_vehicle", vehicle);
                result5.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode3);
                LocalBroadcastManager.getInstance(this).sendBroadcast(result5);
                return;
            }
            // Destination-only reply for URIs without a mode segment; no Route or vehicle is
            // built.
            Intent tempDaddrResult2 = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service");
            tempDaddrResult2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_uri", forUri);
            tempDaddrResult2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_daddr", destinationPlace);
            tempDaddrResult2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode3);
            LocalBroadcastManager.getInstance(this).sendBroadcast(tempDaddrResult2);
            return;
        } else if ("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.action.get_from_location_name_with_geoplace".equals(action)) {
            // Forward geocoding of a GeoPlace's address text. The reply always goes out from the
            // finally block with the GeoPlace echoed, even when the address is empty and nothing
            // was searched.
            GeoPlace tempGeoPlace = (GeoPlace) GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_location", GeoPlace.class);
            if (tempGeoPlace != null) {
                long requestCode4 = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_request_code", 0L);
                boolean hack3 = intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_hack", false);
                boolean useHttpOnly3 = intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_use_http_only", false);
                Intent intent3 = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service");
                try {
                    String locationName2 = tempGeoPlace.address;
                    // An empty address skips the search, so the reply carries no count extra at
                    // all.
                    if (!(locationName2 == null || TextUtils.isEmpty(locationName2))) {
                        String query;
                        if (hack3 && p.matcher(locationName2).matches()) {
                            query = new StringBuffer(locationName2).insert(0, "0").toString();
                        } else {
                            query = locationName2;
                        }
                        List<Address> result6 = null;
                        IOException ceot = null;
                        if (!useHttpOnly3) {
                            try {
                                // Only one result is requested.
                                result6 = new Geocoder(this).getFromLocationName(query, 1);
                            } catch (IOException e10) {
                                ceot = e10;
                            }
                        }
                        if (result6 == null || result6.isEmpty()) {
                            if (useHttpOnly3 || SettingsPrefs.isUseWebGeocoderOnFail(this)) {
                                result6 = GoogleGeocoder.getFromLocationName(1, query, RouteRepository.getInstance().getSerial("ttt"));
                            }
                        }
                        if (result6 != null) {
                            Intent tempIntent = addAddressResults(intent3, result6, locationName2, 0);
                            searchPlaces(tempIntent, locationName2);
                            intent3 = tempIntent;
                        } else if (ceot != null) {
                            intent3.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", -1);
                            throw ceot;
                        } else {
                            intent3.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                            searchPlaces(intent3, query);
                            throw new IOException("");
                        }
                    }
                } catch (IOException e11) {
                    intent3.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_status_msg", e11.getMessage());
                } finally {
                    // Runs for every outcome, so every request that carried a GeoPlace gets a
                    // broadcast.
                    intent3.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_geoplace", tempGeoPlace);
                    intent3.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", useHttpOnly3);
                    intent3.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode4);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent3);
                }
            }
        }
    }

    /**
     * Looks up chain stores by chain id and store number in the POI provider and returns the
     * result Intent unsent; callers decide from its count whether to broadcast. Rows with a name
     * are taken as they are. Nameless rows are refreshed from the server-backed URI only when
     * stale, and are kept only if the refresh yields a name.
     */
    public final Intent queryStoreIntent(Integer key, int domain, String id, int maxResults, long requestCode) {
        // The path is storeid, then the chain id, then the store number followed by '%';
        // PARAM_LIMIT caps the rows at maxResults.
        Uri uri = PoiContract.CONTENT_URI.buildUpon().appendPath("storeid").appendPath(Long.toString(domain)).appendPath(id + "%").appendQueryParameter("PARAM_LIMIT", Integer.toString(maxResults)).build();
        // The projection lists the columns getAddressFromCursor reads, plus _data25, the timestamp
        // checked before a nameless row is refreshed.
        String[] projection = {"_data1", "_data2", "_data3", "_data6", "_data9", "_data10", "_data11", "_data13", "_data15", "_data25"};
        Intent result = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service");
        // Count starts at 0, so a null cursor or an empty result still reads as no hits to the
        // callers.
        result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0);
        try {
            String selection = null;
            String[] selectionArgs = null;
            // A non-null key adds an equality filter on _data23; null leaves the query unfiltered.
            if (key != null) {
                selectionArgs = new String[]{key.toString()};
                selection = "_data23 = ?";
            }
            // Rows come back sorted by _data30 ascending, and that order is kept in the result
            // array.
            Cursor c = getContentResolver().query(uri, projection, selection, selectionArgs, "_data30 ASC");
            if (c != null) {
                try {
                    if (GpsUtils.moveToFirstSafely(c)) {
                        // getColumnIndexOrThrow fails at once if the provider omits the timestamp
                        // column that the refresh rule needs.
                        int serverTimeIndex = c.getColumnIndexOrThrow("_data25");
                        ArrayList<Address> addresses = new ArrayList<>();
                        do {
                            Address address = getAddressFromCursor(c);
                            if (TextUtils.isEmpty(address.getFeatureName())) {
                                // Refresh entries without a name from the server when missing or stale
                                if (c.isNull(serverTimeIndex) || System.currentTimeMillis() - c.getLong(serverTimeIndex) > PoiContract.MAX_AGE_MILLIS) {
                                    // A refresh needs the poiid extra set from _data15. Without
                                    // it, or when the refreshed row is still nameless, the row is
                                    // dropped; a nameless row with a recent timestamp is also
                                    // dropped, without a refresh.
                                    Bundle extras = address.getExtras();
                                    if (extras != null) {
                                        long poiid = extras.getLong("poiid", -1L);
                                        if (poiid != -1L) {
                                            Uri uri2 = PoiContract.CONTENT_URI.buildUpon().appendPath("poiid_server").appendPath(Long.toString(poiid)).build();
                                            Cursor cursor2 = getContentResolver().query(uri2, projection, null, null, null);
                                            if (cursor2 != null) {
                                                try {
                                                    if (GpsUtils.moveToFirstSafely(cursor2)) {
                                                        Address a3 = getAddressFromCursor(cursor2);
                                                        if (!TextUtils.isEmpty(a3.getFeatureName())) {
                                                            addresses.add(a3);
                                                        }
                                                    }
                                                } finally {
                                                    // The refresh cursor is closed inside the loop, so
                                                    // each stale row releases its own cursor.
                                                    cursor2.close();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                addresses.add(address);
                            }
                        } while (c.moveToNext());
                        // The null query skips the coordinate-prepend step, and addAddressResults
                        // overwrites the count with the number of rows kept.
                        result = addAddressResults(result, addresses, null, 0);
                    }
                } finally {
                    c.close();
                }
            }
        } finally {
            // Runs even when a query throws, but with no catch the exception still propagates and
            // this Intent is not returned. On success, the chain id, store number and request code
            // are echoed for the receiver.
            result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_chainid", domain);
            result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_storeid", id);
            result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
        }
        return result;
    }

    /**
     * Reverse geocodes one point and always broadcasts a reply from the finally block. With
     * baseIndex 1, used for typed coordinates and grid references, an Address for the point
     * itself, named by locationName, goes first and one fewer geocoder result is requested.
     * Example: maxResults 5 asks for 4, so at most 5 places are sent before saved places are
     * appended.
     */
    public final void reverseGeocode(double lat, double lon, int maxResults, long requestCode, boolean useHttpOnly, int baseIndex, String locationName) {
        Intent result = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service");
        List<Address> results = null;
        IOException ceot = null;
        if (!useHttpOnly) {
            try {
                results = new Geocoder(this).getFromLocation(lat, lon, baseIndex == 1 ? maxResults - 1 : maxResults);
            } catch (IOException ceo) {
                // The I/O failure is remembered and reported only if the web fallback also yields
                // nothing.
                ceot = ceo;
            }
        }
        try {
            List<Address> results2 = results;
            // Fallback runs when the platform gave null or an empty list and HTTP-only or the
            // preference allows it. For baseIndex 1, maxResults is reduced by one here in the same
            // way.
            if ((results == null || results.isEmpty()) && (useHttpOnly || SettingsPrefs.isUseWebGeocoderOnFail(this))) {
                if (baseIndex == 1) {
                    --maxResults;
                }
                results2 = GoogleGeocoder.getFromLocation(lat, lon, maxResults, RouteRepository.getInstance().getSerial("ttt"));
            }
            // A non-null list, even an empty one, counts as success: no status message is set, and
            // the count is whatever addAddressResults and searchPlaces produce.
            if (results2 != null) {
                Address forward = null;
                if (baseIndex == 1) {
                    // The synthesized Address has coordinates and a feature name but no lines, so
                    // addAddressResults uses the typed text as its name and leaves its address
                    // null.
                    forward = new Address(Locale.getDefault());
                    forward.setLatitude(lat);
                    forward.setLongitude(lon);
                    forward.setFeatureName(locationName);
                    ArrayList<Address> arrayList = new ArrayList<>(results2);
                    arrayList.add(0, forward);
                    results2 = arrayList;
                }
                for (Address address : results2) {
                    // Each geocoder address without a postal code triggers one provider query that
                    // uses the requested point's coordinates, not the address's own; the
                    // synthesized entry is skipped.
                    if (TextUtils.isEmpty(address.getPostalCode()) && !address.equals(forward)) {
                        Uri.Builder builder = GeoBorderColumns.CONTENT_URI.buildUpon();
                        Uri uri = builder.appendPath("query_zipcode_from_server").appendQueryParameter("PARAM_SERIAL", RouteRepository.getInstance().getSerial("ttt")).appendQueryParameter("PARAM_LATITUDE", Double.toString(lat)).appendQueryParameter("PARAM_LONGITUDE", Double.toString(lon)).build();
                        Cursor c = getContentResolver().query(uri, null, null, null, null);
                        if (c != null) {
                            try {
                                if (GpsUtils.moveToFirstSafely(c)) {
                                    address.setPostalCode(c.getString(c.getColumnIndexOrThrow("_data11")));
                                }
                            } finally {
                                c.close();
                            }
                        }
                    }
                }
                // Passing baseIndex on keeps addAddressResults from adding a second coordinate
                // entry when one was already prepended.
                result = addAddressResults(result, results2, locationName, baseIndex);
                searchPlaces(result, locationName);
            } else if (ceot != null) {
                result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", -1);
                throw ceot;
            } else {
                // No list and no exception: count 0, saved places still searched, and an
                // empty-message exception thrown only to reach the catch.
                result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                searchPlaces(result, locationName);
                throw new IOException("");
            }
        } catch (IOException e) {
            result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_status_msg", e.getMessage());
        } finally {
            // locationName is null for plain reverse requests, so the name extra is added only
            // when present; coordinates, flag and request code are always echoed.
            if (locationName != null) {
                result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", locationName);
            }
            result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_latitude", lat);
            result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_longitude", lon);
            result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", useHttpOnly);
            result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }

    /**
     * Unbounded name search that mirrors the bounds branch of onHandleWork. From/to text goes to
     * geocodeRoute, coordinate and grid text to reverseGeocode, brand store numbers to
     * queryStoreIntent, and the rest to the platform and then the web geocoder. Unlike the bounds
     * branch, a null geocoder answer ends here, with a broadcast carrying count -1 or 0.
     */
    public final void geocodeByName(String locationName, int maxResults, long requestCode, boolean hack, boolean useHttpOnly) {
        String locationName2 = locationName;
        String routeFrom = null;
        String routeTo = null;
        Matcher m = FROM_TO_PATTERN.matcher(locationName);
        if (m.matches()) {
            routeFrom = m.group(1);
            routeTo = m.group(2);
        } else {
            m = TO_FROM_PATTERN.matcher(locationName);
            if (m.matches()) {
                routeFrom = m.group(2);
                routeTo = m.group(1);
            }
        }
        if (TextUtils.isEmpty(routeFrom) || TextUtils.isEmpty(routeTo)) {
            Matcher m2 = COORDINATES_PATTERN.matcher(locationName);
            // Coordinate text is reverse geocoded with baseIndex 1, so the typed point leads the
            // results.
            if (m2.matches()) {
                String group = m2.group(1);
                Objects.requireNonNull(group);
                double latitude = Double.parseDouble(group);
                String group2 = m2.group(2);
                Objects.requireNonNull(group2);
                reverseGeocode(latitude, Double.parseDouble(group2), maxResults, requestCode, useHttpOnly, 1, locationName);
                return;
            }

            // UTM zone and latitude band followed by easting and northing digits split in half
            m2 = GRID_REFERENCE_PATTERN.matcher(locationName);
            // The digits split at half their length: '18T123456789' has nine digits, giving
            // easting 1234 and northing 56789. Any exception falls through to the next pattern.
            if (m2.matches()) {
                try {
                    String gr1 = m2.group(1);
                    Objects.requireNonNull(gr1);
                    int gridZoneColumn = Integer.parseInt(gr1);
                    String gr2 = m2.group(2);
                    Objects.requireNonNull(gr2);
                    String gridZoneRow = gr2;
                    String gr3 = m2.group(3);
                    Objects.requireNonNull(gr3);
                    String coordinates = gr3;

                    int half_le = coordinates.length() / 2;
                    int easting = Integer.parseInt(coordinates.substring(0, half_le));
                    int northing = Integer.parseInt(coordinates.substring(half_le));

                    AppUtils osCoords = new AppUtils(0);
                    double[] latLng = osCoords.toLatLng(easting, northing, gridZoneColumn, gridZoneRow);
                    reverseGeocode(latLng[0], latLng[1], maxResults, requestCode, useHttpOnly, 1, locationName);
                    return;

                } catch (Exception e) {
                }
            }

            // UTM zone and latitude band, then easting and northing separated by spaces
            m2 = SPACED_GRID_REFERENCE_PATTERN.matcher(locationName);
            // Same spaced form as in the bounds branch; a failed parse or conversion falls through
            // to the store check.
            if (m2.matches()) {
                try {

                    String group = m2.group(1);
                    Objects.requireNonNull(group);
                    int zoneNumber = Integer.parseInt(group);
                    String group2 = m2.group(2);
                    Objects.requireNonNull(group2);
                    String zoneLetter = group2;
                    String group3 = m2.group(3);
                    Objects.requireNonNull(group3);
                    double group3Double = Double.parseDouble(group3);
                    String group4 = m2.group(4);
                    Objects.requireNonNull(group4);
                    double group4Double = Double.parseDouble(group4);
                    AppUtils osCoords = new AppUtils(0);
                    double[] latLng = osCoords.toLatLng(group3Double, group4Double, zoneNumber, zoneLetter);
                    reverseGeocode(latLng[0], latLng[1], maxResults, requestCode, useHttpOnly, 1, locationName);
                    return;

                } catch (Exception e) {
                }
            }

            // Easting and northing separated by commas, followed by the UTM zone and latitude band
            m2 = COMMA_GRID_REFERENCE_PATTERN.matcher(locationName);
            // Comma form with the zone at the end; failures fall through to the store check.
            if (m2.matches()) {
                try {

                    String gr1 = m2.group(1);
                    Objects.requireNonNull(gr1);
                    double Easting = Double.parseDouble(gr1);
                    String gr2 = m2.group(2);
                    Objects.requireNonNull(gr2);
                    double Northing = Double.parseDouble(gr2);
                    String gr3 = m2.group(3);
                    Objects.requireNonNull(gr3);
                    int Grid_Zone = Integer.parseInt(gr3);
                    String gr4 = m2.group(4);
                    Objects.requireNonNull(gr4);
                    String ZoneLetter = gr4;
                    AppUtils objAppUtils = new AppUtils(0);
                    double[] LatLng = objAppUtils.toLatLng(Easting, Northing, Grid_Zone, ZoneLetter);
                    reverseGeocode(LatLng[0], LatLng[1], maxResults, requestCode, useHttpOnly, 1, locationName);
                    return;

                } catch (Exception e) {
                }
            }

            // Brand store numbers are tried before geocoding. A lookup with no hits, or a name
            // that fits no brand, falls through to the geocoders with the full text.
            m2 = STORE_NUMBER_PATTERN.matcher(locationName);
            if (m2.matches()) {
                String brand = m2.group(1);
                String storeId = m2.group(2);
                if (brand != null && storeId != null) {
                    brand = brand.trim();
                    String storeId2 = storeId.trim();
                    Integer extra = null;
                    int domainId = -1;
                    if (WALMART_PATTERN.matcher(brand).matches()) {
                        extra = 10000010;
                        domainId = 2704;
                    } else if (PILOT_PATTERN.matcher(brand).matches()) {
                        extra = 9522;
                        domainId = 573;
                    } else if (FLYING_J_PATTERN.matcher(brand).matches()) {
                        extra = 9522;
                        domainId = 138;
                    } else if (LOVES_PATTERN.matcher(brand).matches()) {
                        extra = 9522;
                        domainId = 4798;
                    } else if (TRAVEL_CENTERS_PATTERN.matcher(brand).matches()) {
                        extra = 9522;
                        domainId = 5001;
                    } else if (PETRO_PATTERN.matcher(brand).matches()) {
                        extra = 9522;
                        domainId = 5002;
                    }
                    if (domainId != -1) {
                        Intent result = queryStoreIntent(extra, domainId, storeId2, maxResults, requestCode);
                        if (result.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0) > 0) {
                            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
                            return;
                        }
                    }
                }
            }
            List<Address> results = null;
            Intent result2 = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service");
            // The '0' prefix goes only into locationName2, the text sent to the geocoders;
            // locationName stays unchanged for the result extras and the saved-place search.
            if (hack && HOUSE_NUMBER_PATTERN.matcher(locationName).matches()) {
                locationName2 = new StringBuffer(locationName).insert(0, "0").toString();
            }
            IOException ceot = null;
            if (!useHttpOnly) {
                try {
                    results = new Geocoder(this).getFromLocationName(locationName2, maxResults);
                } catch (IOException ceo) {
                    ceot = ceo;
                }
            }
            try {
                List<Address> results2 = results;
                // The web geocoder is asked when the platform gave null or an empty list and
                // HTTP-only or the preference allows it.
                if ((results == null || results.isEmpty()) && (useHttpOnly || SettingsPrefs.isUseWebGeocoderOnFail(this))) {
                    results2 = GoogleGeocoder.getFromLocationName(maxResults, locationName2, RouteRepository.getInstance().getSerial("ttt"));
                }
                if (results2 != null) {
                    // An empty but non-null list still yields a reply, with count 0 plus any saved
                    // places.
                    Intent result3 = addAddressResults(result2, results2, locationName, 0);
                    searchPlaces(result3, locationName);
                } else if (ceot != null) {
                    result2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", -1);
                    throw ceot;
                } else {
                    result2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                    searchPlaces(result2, locationName);
                    throw new IOException("");
                }
            } catch (IOException e) {
                result2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_status_msg", e.getMessage());
            } finally {
                // Runs on every path past the pattern checks, so the reply always echoes the typed
                // name, the flag and the request code.
                result2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", locationName);
                result2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", useHttpOnly);
                result2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(result2);
            }
        } else {
            // Both route parts were non-empty.
            geocodeRoute(routeFrom, routeTo, maxResults, requestCode, hack, useHttpOnly);
        }
    }

    /**
     * Resolves the origin and then the destination, each by coordinates, then brand store number,
     * then name geocoding; a later step runs only when no earlier one produced a result Intent. A
     * failure or empty result on one side broadcasts that side's Intent alone and stops. When both
     * sides succeed, one final broadcast carries both result Intents as nested extras.
     */
    public final void geocodeRoute(String locationFrom, String locationTo, int maxResults, long requestCode, boolean hack, boolean useHttpOnly) {
        Intent intentFrom = null;
        String locationName = locationFrom;
        Intent intentFrom2 = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service");
        // A coordinate origin is reverse geocoded with one result fewer than maxResults and with
        // the typed point prepended, the same shape reverseGeocode gives with baseIndex 1.
        Matcher m = COORDINATES_PATTERN.matcher(locationFrom);
        if (m.matches()) {
            String group = m.group(1);
            Objects.requireNonNull(group);
            double latitude = Double.parseDouble(group);
            String group2 = m.group(2);
            Objects.requireNonNull(group2);
            double longitude_p = Double.parseDouble(group2);
            List<Address> results = null;
            IOException ceot = null;
            if (!useHttpOnly) {
                try {
                    results = new Geocoder(this).getFromLocation(latitude, longitude_p, maxResults - 1);
                } catch (IOException ceo) {
                    ceot = ceo;
                }
            }
            ArrayList<Address> reverseResults;
            try {
                List<Address> results2 = results;
                if ((results == null || results.isEmpty()) && (useHttpOnly || SettingsPrefs.isUseWebGeocoderOnFail(this))) {
                    results2 = GoogleGeocoder.getFromLocation(latitude, longitude_p, maxResults - 1, RouteRepository.getInstance().getSerial("ttt"));
                }
                // A null answer ends the request. Count is -1 with the exception message when the
                // platform threw; otherwise count is 0 and the status is empty, via the thrown
                // empty-message exception.
                if (results2 == null) {
                    if (ceot != null) {
                        intentFrom2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", -1);
                        throw ceot;
                    }
                    intentFrom2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                    searchPlaces(intentFrom2, locationFrom);
                    throw new IOException("");
                }
                // The prepended Address carries only the coordinates and the typed text as its
                // feature name.
                Address forward = new Address(Locale.getDefault());
                forward.setLatitude(latitude);
                forward.setLongitude(longitude_p);
                forward.setFeatureName(locationFrom);
                reverseResults = new ArrayList<>(results2);
                reverseResults.add(0, forward);
                // Missing postal codes are filled from the provider using the typed point's
                // coordinates, once per address that lacks one; the prepended entry is skipped.
                for (Address a : reverseResults) {
                    if (TextUtils.isEmpty(a.getPostalCode()) && !a.equals(forward)) {
                        Uri uri = GeoBorderColumns.CONTENT_URI.buildUpon().appendPath("query_zipcode_from_server").appendQueryParameter("PARAM_SERIAL", RouteRepository.getInstance().getSerial("ttt")).appendQueryParameter("PARAM_LATITUDE", Double.toString(latitude)).appendQueryParameter("PARAM_LONGITUDE", Double.toString(longitude_p)).build();
                        Cursor c = getContentResolver().query(uri, null, null, null, null);
                        if (c != null) {
                            try {
                                if (GpsUtils.moveToFirstSafely(c)) {
                                    a.setPostalCode(c.getString(c.getColumnIndexOrThrow("_data11")));
                                }
                            } finally {
                                c.close();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Any failure in the origin step sends the origin Intent with the typed origin and
                // stops, so no destination work is done.
                intentFrom2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_status_msg", e.getMessage());
                intentFrom2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", locationFrom);
                intentFrom2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", useHttpOnly);
                intentFrom2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentFrom2);
                return;
            }
            // baseIndex 1 keeps addAddressResults from inserting another coordinate entry.
            intentFrom = addAddressResults(intentFrom2, reverseResults, locationFrom, 1);
            searchPlaces(intentFrom, locationFrom);
            // Zero places on the origin side also ends the request with a single-side reply.
            if (intentFrom.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0) == 0) {
                intentFrom.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", locationFrom);
                intentFrom.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", useHttpOnly);
                intentFrom.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentFrom);
                return;
            }
        }
        // intentFrom is still null here only when the origin was not coordinate text.
        if (intentFrom == null) {
            Matcher m2 = STORE_NUMBER_PATTERN.matcher(locationFrom);
            if (m2.matches()) {
                String brand = m2.group(1);
                String storeId = m2.group(2);
                if (brand != null && storeId != null) {
                    brand = brand.trim();
                    String storeId2 = storeId.trim();
                    Integer extra = null;
                    int domainId = -1;
                    if (WALMART_PATTERN.matcher(brand).matches()) {
                        extra = 10000010;
                        domainId = 2704;
                    } else if (PILOT_PATTERN.matcher(brand).matches()) {
                        extra = 9522;
                        domainId = 573;
                    } else if (FLYING_J_PATTERN.matcher(brand).matches()) {
                        extra = 9522;
                        domainId = 138;
                    } else if (LOVES_PATTERN.matcher(brand).matches()) {
                        extra = 9522;
                        domainId = 4798;
                    } else if (TRAVEL_CENTERS_PATTERN.matcher(brand).matches()) {
                        extra = 9522;
                        domainId = 5001;
                    } else if (PETRO_PATTERN.matcher(brand).matches()) {
                        extra = 9522;
                        domainId = 5002;
                    }
                    if (domainId != -1) {
                        Intent from = queryStoreIntent(extra, domainId, storeId2, maxResults, requestCode);
                        // Unlike geocodeByName, a recognized brand whose lookup finds nothing ends
                        // the whole route request here, instead of falling back to name geocoding.
                        if (from.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0) == 0) {
                            from.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", locationFrom);
                            from.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", useHttpOnly);
                            from.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(from);
                            return;
                        }
                        // A store hit becomes the origin result; its Intent already carries the
                        // chain and store extras set by queryStoreIntent.
                        intentFrom = from;
                    }
                }
            }
        }
        if (intentFrom == null) {
            IOException exception = null;
            // locationName gets the '0' prefix for the geocoders only; locationFrom stays the
            // reported origin text.
            if (hack && HOUSE_NUMBER_PATTERN.matcher(locationFrom).matches()) {
                locationName = new StringBuffer(locationFrom).insert(0, "0").toString();
            }
            List<Address> addresses = null;
            if (!useHttpOnly) {
                try {
                    addresses = new Geocoder(this).getFromLocationName(locationName, maxResults);
                } catch (IOException ceo2) {
                    exception = ceo2;
                }
            }
            try {
                List<Address> addresses2 = addresses;
                if ((addresses == null || addresses.isEmpty()) && (useHttpOnly || SettingsPrefs.isUseWebGeocoderOnFail(this))) {
                    addresses2 = GoogleGeocoder.getFromLocationName(maxResults, locationName, RouteRepository.getInstance().getSerial("ttt"));
                }
                // Null from both geocoders gives count -1 when the platform threw, or else count 0
                // plus saved places and an empty status; either way the origin Intent is sent
                // alone.
                if (addresses2 == null) {
                    if (exception != null) {
                        intentFrom2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", -1);
                        throw exception;
                    }
                    intentFrom2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                    searchPlaces(intentFrom2, locationFrom);
                    throw new IOException("");
                }
                intentFrom = addAddressResults(intentFrom2, addresses2, locationFrom, 0);
                searchPlaces(intentFrom, locationFrom);
            } catch (IOException e2) {
                intentFrom2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_status_msg", e2.getMessage());
                intentFrom2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", locationFrom);
                intentFrom2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", useHttpOnly);
                intentFrom2.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentFrom2);
                return;
            }
            // Zero places after the saved-place search also ends the request with the origin
            // Intent.
            if (intentFrom.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0) == 0) {
                intentFrom.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", locationFrom);
                intentFrom.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", useHttpOnly);
                intentFrom.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentFrom);
                return;
            }
        }
        // The destination side repeats the same three steps with its own Intents, and the origin
        // result is held until both sides have succeeded.
        Intent intentTo = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service");
        Intent intentToResult = null;
        String locationName3 = locationTo;
        Matcher m4 = COORDINATES_PATTERN.matcher(locationTo);
        if (m4.matches()) {
            String group3 = m4.group(1);
            Objects.requireNonNull(group3);
            double latitude2 = Double.parseDouble(group3);
            String group4 = m4.group(2);
            Objects.requireNonNull(group4);
            double longitude_p2 = Double.parseDouble(group4);
            List<Address> results3 = null;
            IOException ceot2 = null;
            if (!useHttpOnly) {
                try {
                    // One result fewer is requested, with the typed point prepended below, as for
                    // the origin.
                    results3 = new Geocoder(this).getFromLocation(latitude2, longitude_p2, maxResults - 1);
                } catch (IOException ceo3) {
                    ceot2 = ceo3;
                }
            }
            ArrayList<Address> reverseResults2;
            try {
                List<Address> results4 = results3;
                if ((results3 == null || results3.isEmpty()) && (useHttpOnly || SettingsPrefs.isUseWebGeocoderOnFail(this))) {
                    results4 = GoogleGeocoder.getFromLocation(latitude2, longitude_p2, maxResults - 1, RouteRepository.getInstance().getSerial("ttt"));
                }
                if (results4 == null) {
                    if (ceot2 != null) {
                        intentTo.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", -1);
                        throw ceot2;
                    }
                    intentTo.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                    searchPlaces(intentTo, locationTo);
                    throw new IOException("");
                }
                Address forward2 = new Address(Locale.getDefault());
                forward2.setLatitude(latitude2);
                forward2.setLongitude(longitude_p2);
                forward2.setFeatureName(locationTo);
                reverseResults2 = new ArrayList<>(results4);
                reverseResults2.add(0, forward2);
                // Postal codes are filled as for the origin, using the destination's typed
                // coordinates.
                for (Address a2 : reverseResults2) {
                    if (TextUtils.isEmpty(a2.getPostalCode()) && !a2.equals(forward2)) {
                        Uri uri2 = GeoBorderColumns.CONTENT_URI.buildUpon().appendPath("query_zipcode_from_server").appendQueryParameter("PARAM_SERIAL", RouteRepository.getInstance().getSerial("ttt")).appendQueryParameter("PARAM_LATITUDE", Double.toString(latitude2)).appendQueryParameter("PARAM_LONGITUDE", Double.toString(longitude_p2)).build();
                        Cursor c2 = getContentResolver().query(uri2, null, null, null, null);
                        if (c2 != null) {
                            try {
                                if (GpsUtils.moveToFirstSafely(c2)) {
                                    a2.setPostalCode(c2.getString(c2.getColumnIndexOrThrow("_data11")));
                                }
                            } finally {
                                c2.close();
                            }
                        }
                    }
                }
            } catch (IOException e3) {
                // A destination failure is sent alone, and the resolved origin is discarded.
                intentTo.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_status_msg", e3.getMessage());
                intentTo.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", locationTo);
                intentTo.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", useHttpOnly);
                intentTo.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentTo);
                return;
            }
            intentToResult = addAddressResults(intentTo, reverseResults2, locationTo, 1);
            searchPlaces(intentToResult, locationTo);
            if (intentToResult.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0) == 0) {
                intentToResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", locationTo);
                intentToResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", useHttpOnly);
                intentToResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentToResult);
                return;
            }
        }
        if (intentToResult == null) {
            Matcher m7 = STORE_NUMBER_PATTERN.matcher(locationTo);
            if (m7.matches()) {
                String brand2 = m7.group(1);
                String storeId3 = m7.group(2);
                if (brand2 != null && storeId3 != null) {
                    brand2 = brand2.trim();
                    String storeId4 = storeId3.trim();
                    Integer extra2 = null;
                    int domainId2 = -1;
                    if (WALMART_PATTERN.matcher(brand2).matches()) {
                        extra2 = 10000010;
                        domainId2 = 2704;
                    } else if (PILOT_PATTERN.matcher(brand2).matches()) {
                        extra2 = 9522;
                        domainId2 = 573;
                    } else if (FLYING_J_PATTERN.matcher(brand2).matches()) {
                        extra2 = 9522;
                        domainId2 = 138;
                    } else if (LOVES_PATTERN.matcher(brand2).matches()) {
                        extra2 = 9522;
                        domainId2 = 4798;
                    } else if (TRAVEL_CENTERS_PATTERN.matcher(brand2).matches()) {
                        extra2 = 9522;
                        domainId2 = 5001;
                    } else if (PETRO_PATTERN.matcher(brand2).matches()) {
                        extra2 = 9522;
                        domainId2 = 5002;
                    }
                    if (domainId2 != -1) {
                        Intent to = queryStoreIntent(extra2, domainId2, storeId4, maxResults, requestCode);
                        // As on the origin side, a brand match without store hits ends the
                        // request.
                        if (to.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0) == 0) {
                            to.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", locationTo);
                            to.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", useHttpOnly);
                            to.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(to);
                            return;
                        }
                        intentToResult = to;
                    }
                }
            }
        }
        if (intentToResult == null) {
            IOException ceo4 = null;
            if (hack && HOUSE_NUMBER_PATTERN.matcher(locationTo).matches()) {
                // The prefix is for geocoding only; locationTo stays the reported text.
                locationName3 = new StringBuffer(locationTo).insert(0, "0").toString();
            }
            List<Address> results5 = null;
            if (!useHttpOnly) {
                try {
                    results5 = new Geocoder(this).getFromLocationName(locationName3, maxResults);
                } catch (IOException ceo5) {
                    ceo4 = ceo5;
                }
            }
            try {
                List<Address> addresses3 = results5;
                if ((results5 == null || results5.isEmpty()) && (useHttpOnly || SettingsPrefs.isUseWebGeocoderOnFail(this))) {
                    addresses3 = GoogleGeocoder.getFromLocationName(maxResults, locationName3, RouteRepository.getInstance().getSerial("ttt"));
                }
                // Null from both geocoders on the destination side gives the same -1 or 0 reply as
                // for the origin.
                if (addresses3 == null) {
                    if (ceo4 != null) {
                        intentTo.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", -1);
                        throw ceo4;
                    }
                    intentTo.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                    searchPlaces(intentTo, locationTo);
                    throw new IOException("");
                }
                intentToResult = addAddressResults(intentTo, addresses3, locationTo, 0);
                searchPlaces(intentToResult, locationTo);
            } catch (IOException e4) {
                intentTo.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_status_msg", e4.getMessage());
                intentTo.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", locationTo);
                intentTo.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", useHttpOnly);
                intentTo.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentTo);
                return;
            }
            // Zero destination places end the request with the destination Intent alone.
            if (intentToResult.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0) == 0) {
                intentToResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", locationTo);
                intentToResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", useHttpOnly);
                intentToResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentToResult);
                return;
            }
        }
        // Both sides succeeded: each result Intent gets its typed text, then both are nested in
        // one reply with the flag and the request code. A single-side reply never carries the from
        // and to extras, so receivers can tell the two kinds apart.
        Intent intentFinal = new Intent("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service");
        intentFrom.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", locationFrom);
        intentFinal.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_from", intentFrom);
        intentToResult.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name", locationTo);
        intentFinal.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_to", intentToResult);
        intentFinal.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", useHttpOnly);
        intentFinal.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", requestCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentFinal);
    }

    /**
     * Appends saved places whose _data3 or _data4 text matches the query words to the results
     * already in the Intent, and rewrites the count to the new total. Matching uses LIKE patterns
     * passed as bound arguments, so the words never become part of the SQL text. With no matching
     * rows, or a query shorter than three characters after trimming, the Intent is left unchanged.
     */
    public final void searchPlaces(Intent result, String locationName) {
        String selection;
        if (!(locationName == null || TextUtils.isEmpty(locationName.trim()) || locationName.trim().length() < 3)) {
            String[] selectionArgs = null;
            // The untrimmed text is split on whitespace, so leading spaces produce an empty first
            // word, which the length check then ignores.
            String[] locationNames = locationName.split("\\s+");
            if (locationNames.length > 1) {
                ArrayList<String> selectionArgsList = new ArrayList<>((locationNames.length * 2) + 2);
                StringBuilder builder = null;
                for (String term : locationNames) {
                    // Words of two characters or fewer are not searched on their own.
                    if (term.length() > 2) {
                        if (builder == null) {
                            // The first long word may match at the start of either column or at
                            // the start of any later word in it; the words after it match only at
                            // a word start after a space.
                            builder = new StringBuilder("(`_data3` LIKE ?) OR (`_data3` LIKE ?) OR (`_data4` LIKE ?) OR (`_data4` LIKE ?)");
                            String prefixArg = term.concat("%");
                            String wordArg = "% " + term + "%";
                            selectionArgsList.add(prefixArg);
                            selectionArgsList.add(wordArg);
                            selectionArgsList.add(prefixArg);
                            selectionArgsList.add(wordArg);
                        } else {
                            // Example: 'Big Oak Farm' gives eight arguments: 'Big%', '% Big%',
                            // 'Big%', '% Big%', then '% Oak%' twice and '% Farm%' twice, with
                            // every clause joined by OR.
                            builder.append(" OR (`_data3` LIKE ?) OR (`_data4` LIKE ?)");
                            String wordArg2 = "% " + term + "%";
                            selectionArgsList.add(wordArg2);
                            selectionArgsList.add(wordArg2);
                        }
                    }
                }
                // When no word is longer than two characters, as in 'ab cd', the whole text is
                // matched as a prefix or at a word start instead.
                if (builder == null) {
                    String prefixArg2 = locationName.concat("%");
                    String wordArg3 = UiHelpers.concatThree("% ", locationName, "%");
                    selection = "(`_data3` LIKE ?) OR (`_data3` LIKE ?) OR (`_data4` LIKE ?) OR (`_data4` LIKE ?)";
                    selectionArgs = new String[]{prefixArg2, wordArg3, prefixArg2, wordArg3};
                } else {
                    selection = builder.toString();
                    selectionArgs = (String[]) selectionArgsList.toArray(new String[0]);
                }
            } else {
                // A single word matches as a prefix, or at the start of any later word, in either
                // column.
                String prefixArg3 = locationName.concat("%");
                String wordArg4 = UiHelpers.concatThree("% ", locationName, "%");
                selection = "(`_data3` LIKE ?) OR (`_data3` LIKE ?) OR (`_data4` LIKE ?) OR (`_data4` LIKE ?)";
                selectionArgs = new String[]{prefixArg3, wordArg4, prefixArg3, wordArg4};
            }
            // Rows come back sorted by _data3, ignoring case, and are appended in that order.
            Cursor cursor = getContentResolver().query(GeoPlaceColumns.CONTENT_URI, null, selection, selectionArgs, "_data3 COLLATE NOCASE ASC");
            if (cursor != null) {
                ArrayList<GeoPlace> arrayList = new ArrayList<>(cursor.getCount());
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            // Rows that PlaceRecord.fromCursor recognizes get a metadata JSON
                            // object holding their id as a string under favoriteId; other rows are
                            // added plain.
                            PlaceRecord pr = PlaceRecord.fromCursor(cursor);
                            if (pr == null) {
                                arrayList.add(new GeoPlace.Builder(cursor).build());
                            } else {
                                JSONObject metaData = new JSONObject();
                                try {
                                    metaData.put("favoriteId", Long.toString(pr.id));
                                    GeoPlace.Builder b = new GeoPlace.Builder(cursor);
                                    b.setMetadata(metaData.toString());
                                    arrayList.add(b.build());
                                } catch (JSONException | NumberFormatException e5) {
                                    arrayList.add(new GeoPlace.Builder(cursor).build());
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
                int placesCount = arrayList.size();
                // Without any matching row, the existing array and count extras are left as they
                // were.
                if (placesCount > 0) {
                    GeoPlace[] placesArray = (GeoPlace[]) GpsUtils.getGeoPlaceArrayExtra(result, "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results");
                    int count = placesArray == null ? 0 : placesArray.length;
                    int total = placesCount + count;
                    GeoPlace[] combined = new GeoPlace[total];
                    if (count > 0) {
                        // Geocoder results keep the front slots and saved places follow, which is
                        // why index 0 in the URI branch is a geocoder hit whenever the geocoder
                        // found one.
                        System.arraycopy(placesArray, 0, combined, 0, count);
                    }
                    for (int i = 0; i < placesCount; i++) {
                        combined[i + count] = arrayList.get(i);
                    }
                    result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results", combined);
                    // The count is rewritten to the combined total, replacing the value
                    // addAddressResults wrote.
                    result.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", total);
                }
            }
        }
    }
}
