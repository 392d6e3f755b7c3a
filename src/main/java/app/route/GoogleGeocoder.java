/*
 * Geocodes addresses and coordinates against Google-style geocode endpoints and turns the JSON
 * reply into platform Address objects. Each public lookup fixes its query parameters and passes
 * them to fetchAddresses along with the proxy server list. fetchAddresses builds one URL per
 * server, adds all of them to a single HttpFetcher, runs it once and parses the text it returns. A
 * reply with status OK becomes a list of addresses, ZERO_RESULTS or OVER_QUERY_LIMIT becomes an
 * empty list, and a failed fetch or any other status becomes null. The lookups also turn a
 * JSONException from a malformed reply into null, and the getFrom* methods only forward to them.
 */
package app.route;

import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import events.EventContext;
import app.map.HttpFetcher;
import app.map.util.GpsUtils;

/**
 * Geocoder utility for Google Maps API.
 */
public abstract class GoogleGeocoder {

    /**
     * The default Google Maps servers to use if none were provided.
     */
    public static final String[] defaultUrls = {
        "https://maps.googleapis.com/maps/api/geocode/json",
    };

    /**
     * Reverse-geocode proxy servers used by the public lookups.
     */
    public static final String[] proxyUrls = {
        "https://main.geocode-proxy.example/geocode/google-reverse-geocode.php",
        "https://backup1.geocode-proxy.example/geocode/google-reverse-geocode.php",
        "https://backup2.geocode-proxy.example/geocode/google-reverse-geocode.php",
    };

    /**
     * Initiates the fetch operation over the network.
     *
     * @param parameters names of the query parameters to append
     * @param headers values for {@code parameters}, paired by index; ignored unless both arrays have the same length
     * @param maxResults maximum number of results to return
     * @param clientId API key appended as the "key" parameter, if not empty
     * @param baseUrls if empty it uses `defaultUrls`
     * @return `null` if there's an error, otherwise a list of matched items
     * @throws JSONException
     */
    public static ArrayList fetchAddresses(String[] parameters, String[] headers, int maxResults,
            String clientId, String[] baseUrls) throws JSONException {
        // An empty array means no servers were given, so the default list is used; a null array
        // throws here instead of falling back.
        if (baseUrls.length == 0) {
            baseUrls = defaultUrls; // use main Google Maps server
        }
        HttpFetcher fetcher = new HttpFetcher();
        // One URL is built per server, each with the same query parameters and key, and all of
        // them go to the one fetcher that runs below.
        for (String baseUrl : baseUrls) {
            Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
            // Parameters and values are paired by index only when the arrays have the same length;
            // otherwise the URL carries no query parameters except the key. For example,
            // {"latlng"} with {"40.5,-74.25"} adds latlng with the value 40.5,-74.25, which the
            // builder URL-encodes.
            if (parameters.length == headers.length) {
                for (int i = 0; i < parameters.length; ++i) {
                    uriBuilder.appendQueryParameter(parameters[i], headers[i]);
                }
            }
            String url = null;
            // The key is added only when clientId is neither null nor empty, so a request made
            // without a key has no key parameter.
            if (!TextUtils.isEmpty(clientId)) {
                uriBuilder.appendQueryParameter("key", clientId);
                if (!TextUtils.isEmpty(null)) {
                    url = GpsUtils.signUrl(uriBuilder.build(), 
                        null);
                }
            }
            // Without a signed URL, the fetcher gets the string form of the built URI, including
            // every added parameter.
            if (url == null) {
                url = uriBuilder.build().toString();
            }
            fetcher.addUrl(url);
        }
        // The fetcher settings are the same for every call: usePost is off, the connect timeout is
        // set well below the read timeout, and a new validator is attached.
        fetcher.usePost = false;
        fetcher.connectTimeout = 500;
        fetcher.readTimeout = 6000;
        fetcher.hasInput = true;
        fetcher.validator = new EventContext(14);
        // If execute reports failure, parsing is skipped and the method falls through to return
        // null. The reply must be a JSON object with a status string; otherwise the JSONException
        // goes up to the caller.
        if (fetcher.execute()) {
            JSONObject response = new JSONObject(fetcher.getText());
            final String status = response.getString("status");
            // ZERO_RESULTS and OVER_QUERY_LIMIT return an empty list, so a caller can tell
            // "nothing found" apart from the null used for a failed request. Any status not listed
            // here also ends in null.
            switch (status) {
                case "ZERO_RESULTS": // no matches
                case "OVER_QUERY_LIMIT": // usage limit
                    return new ArrayList(0); // empty list
                case "OK": {
                    final ArrayList addresses = new ArrayList();
                    // Each Address gets the device's default locale at parse time, not a locale
                    // taken from the reply.
                    Locale currentLocale = Locale.getDefault();
                    final JSONArray results = response.getJSONArray("results");
                    // Stops at whichever is smaller, the result count or maxResults; a maxResults
                    // of zero or less gives an empty list even when the status is OK.
                    for (int i = 0; i < results.length() && i < maxResults; ++i) {
                        final JSONObject result = results.getJSONObject(i);
                        final Address address = new Address(currentLocale);
                        final String[] formatParts = result.getString("formatted_address").split(",");
                        for (int j = 0; j < formatParts.length; ++j) {
                            if (j == 0) {
                                address.setFeatureName(formatParts[j].trim());
                            }
                            address.setAddressLine(j, formatParts[j].trim());
                        }
                        // geometry.location with lat and lng is required; if any of them is
                        // missing, the JSONException ends the whole call, not just this one
                        // result.
                        final JSONObject geometry = result.getJSONObject("geometry");
                        final JSONObject location = geometry.getJSONObject("location");
                        address.setLatitude(location.getDouble("lat"));
                        address.setLongitude(location.getDouble("lng"));
                        final JSONArray components = result.getJSONArray("address_components");
                        final int size = components.length();
                        Bundle extras = new Bundle();
                        // Each component's types are copied into a list and tested in the fixed
                        // order of the chain below. A component with several known types fills
                        // only the first matching branch; for example, types sublocality and
                        // neighborhood set only the sublocality.
                        for (int j = 0; j < size; ++j) {
                            final JSONObject component = components.getJSONObject(j);
                            final String longName = component.getString("long_name");
                            final String shortName = component.getString("short_name");
                            final JSONArray typesArray = component.getJSONArray("types");
                            final ArrayList types = new ArrayList();
                            for (int k = 0; k < typesArray.length(); ++k) {
                                types.add(typesArray.getString(k));
                            }
                            // A street_number component replaces the feature name taken from the
                            // formatted address, so when one is present the feature name is just
                            // the number, such as "10".
                            if (types.contains("street_number")) {
                                address.setFeatureName(longName);
                                extras.putString("street_number", shortName);
                            }
                            else if (types.contains("administrative_area_level_1")) {
                                address.setAdminArea(longName);
                                extras.putString("administrative_area_level_1", shortName);
                            }
                            else if (types.contains("administrative_area_level_2")) {
                                address.setSubAdminArea(longName);
                                extras.putString("administrative_area_level_2", shortName);
                            }
                            else if (types.contains("locality")) {
                                address.setLocality(longName);
                                extras.putString("locality", shortName);
                            }
                            else if (types.contains("sublocality")) {
                                address.setSubLocality(longName);
                                extras.putString("sublocality", shortName);
                            }
                            else if (types.contains("neighborhood")) {
                                // Neighborhood sets no Address field; its long and short names are
                                // both kept as a two-element array in the extras.
                                extras.putStringArray("neighborhood", new String[] {
                                    longName, shortName,
                                });
                            }
                            else if (types.contains("route")) {
                                // Unlike the other branches, route stores its short name as the
                                // thoroughfare and its long name in the extras.
                                address.setThoroughfare(shortName);
                                extras.putString("route", longName);
                            }
                            else if (types.contains("postal_code")) {
                                address.setPostalCode(longName);
                                extras.putString("postal_code", shortName);
                            }
                            else if (types.contains("country")) {
                                // Country fills both the country name and the country code, and
                                // adds nothing to the extras.
                                address.setCountryName(longName);
                                address.setCountryCode(shortName);
                            }
                            else if (types.contains("premise")) {
                                address.setPremises(longName);
                                extras.putString("premise", shortName);
                            }
                            else if (!types.isEmpty()) {
                                StringBuilder typesBuilder = new StringBuilder();
                                for (Object nextType : types) {
                                    String type = (String) nextType;
                                    if (typesBuilder.length() > 0) {
                                        typesBuilder.append("|");
                                    }
                                    typesBuilder.append(type);
                                }
                                if (typesBuilder.length() > 0) {
                                    extras.putStringArray(typesBuilder.toString(), new String[] {
                                        longName, shortName,
                                    });
                                }
                            }
                        }
                        // place_id is optional and is copied only when present.
                        if (result.has("place_id")) {
                            extras.putString("place_id", result.getString("place_id"));
                        }
                        // The viewport is stored as nested bundles: viewport holds northeast and
                        // southwest, and each of those holds lat and lng doubles. Once a viewport
                        // is present, both corners and their coordinates must exist, or a
                        // JSONException is thrown.
                        if (geometry.has("viewport")) {
                            final JSONObject viewport = geometry.getJSONObject("viewport");
                            final Bundle extraViewport = new Bundle();
                            final JSONObject northeast = viewport.getJSONObject("northeast");
                            final Bundle extraNortheast = new Bundle();
                            extraNortheast.putDouble("lat", northeast.getDouble("lat"));
                            extraNortheast.putDouble("lng", northeast.getDouble("lng"));
                            extraViewport.putBundle("northeast", extraNortheast);
                            final JSONObject southwest = viewport.getJSONObject("southwest");
                            final Bundle extraSouthwest = new Bundle();
                            extraSouthwest.putDouble("lat", southwest.getDouble("lat"));
                            extraSouthwest.putDouble("lng", southwest.getDouble("lng"));
                            extraViewport.putBundle("southwest", extraSouthwest);
                            extras.putBundle("viewport", extraViewport);
                        }
                        // The address gets an extras bundle only when at least one entry was
                        // added.
                        if (!extras.isEmpty()) {
                            address.setExtras(extras);
                        }
                        addresses.add(address);
                    }
                    return addresses;
                }
                default:
                    break;
            }
        }
        // Reached when the fetch fails or the status is not one of those handled above.
        return null;
    }

    /**
     * Reverse geocoding.
     *
     * @param latitude latitude
     * @param longitude longitude
     * @param maxResults maximum number of results to return
     * @param clientId API key
     * @return matched addresses, or `null` on error
     */
    public static ArrayList reverseGeocode(double latitude, double longitude, int maxResults, String clientId) {
        // The coordinates are joined using Double's own string form, so 40.5 and -74.25 become
        // "40.5,-74.25". A JSONException from the reply becomes null, the same value returned for
        // a failed request.
        try {
            return fetchAddresses(new String[] {
                    "latlng"
                }, new String[] {
                    latitude + "," + longitude
                }, maxResults, clientId, proxyUrls);
        }
        catch (JSONException je) {
            return null;
        }
    }

    /**
     * Forward geocoding of an address.
     *
     * @param maxResults maximum number of results to return
     * @param location address to look up
     * @param clientId API key
     * @return matched addresses, or `null` on error
     */
    public static ArrayList geocodeAddress(int maxResults, String location, String clientId) {
        // The address text is sent as given in the address parameter, and the builder URL-encodes
        // it.
        try {
            return fetchAddresses(new String[] {
                    "address"
                }, new String[] {
                    location
                }, maxResults, clientId, proxyUrls);
        }
        catch (JSONException je) {
            return null;
        }
    }

    /**
     * Forward geocoding limited to a box. The bounds value is the southwest and northeast corners
     * joined by "|", so corners (40.0,-75.0) and (41.0,-73.0) give "40.0,-75.0|41.0,-73.0".
     * Returns null on a failed request or a malformed reply.
     */
    public static ArrayList geocodeInBounds(String location, int maxResults, double swLatitude, double swLongitude, double neLatitude, double neLongitude, String clientId) {
        try {
            return fetchAddresses(new String[] {
                    "address", "bounds",
                }, new String[] {
                    location, swLatitude + "," + swLongitude + "|" + neLatitude + "," + neLongitude
                }, maxResults, clientId, proxyUrls);
        }
        catch (JSONException je) {
            return null;
        }
    }

    /**
     * Asks for at most one result, with result_type fixed to route, at the given point. The
     * coordinates use six decimals under Locale.US, so the decimal separator is always a dot, for
     * example 40.712776,-74.005974.
     */
    public static ArrayList geocodeRoute(double latitude, double longitude, String clientId) {
        try {
            return fetchAddresses(new String[] {
                "latlng", "result_type"
            }, new String[] {
                String.format(Locale.US, "%.6f,%.6f", latitude, longitude),
                "route"
            }, 1, clientId, proxyUrls);
        }
        catch (JSONException je) {
            return null;
        }
    }

    /** Same as {@link #reverseGeocode}, under the platform Geocoder's name. */
    public static ArrayList getFromLocation(double latitude, double longitude, int maxResults, String clientId) {
        return reverseGeocode(latitude, longitude, maxResults, clientId);
    }

    /** Same as {@link #geocodeAddress}, under the platform Geocoder's name. */
    public static ArrayList getFromLocationName(int maxResults, String location, String clientId) {
        return geocodeAddress(maxResults, location, clientId);
    }

    /** Same as {@link #geocodeInBounds}, under the platform Geocoder's name. */
    public static ArrayList getFromLocationNameInBounds(String location, int maxResults, double swLatitude, double swLongitude, double neLatitude, double neLongitude, String clientId) {
        return geocodeInBounds(location, maxResults, swLatitude, swLongitude, neLatitude, neLongitude, clientId);
    }
}
