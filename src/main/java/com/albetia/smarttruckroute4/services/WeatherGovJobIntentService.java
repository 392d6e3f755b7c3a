/*
 * Runs weather lookups off the main thread as a JobIntentService. Static enqueue helpers pack
 * coordinates or a placemark into an intent, onHandleWork dispatches on the intent action, and
 * each handler answers through local broadcasts that share one action string. Point observations
 * come from a content provider query, while radar and snowfall overlays are downloaded into the
 * cache directory and placed on the map using their companion world files. Three static caches
 * survive between jobs: lastObservation holds the latest provider answer and a failure count, and
 * placemarkWeatherCache and routeWeatherCache keep per-placemark and per-segment bundles that
 * isStale ages by RESULT_LAST_QUERIED. Every timestamp stored in a bundle or in lastObservation
 * comes from SystemClock.elapsedRealtime, so all age checks compare against the same clock.
 */
package com.albetia.smarttruckroute4.services;

import app.common.UiHelpers;

import app.parcel.ObservationCache;

import androidx.core.app.JobIntentService;

import events.EventContext;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;

import androidx.fragment.app.FragmentActivity;

import app.map.CrashReporter;
import app.map.HttpFetcher;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;

import app.route.RouteRepository;
import app.route.WeatherGovDownloadSink;
import app.route.WeatherGovContract;
import app.route.Placemark;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.map.util.GpsUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.geo.GeoUtils;

/**
 * JobIntentService processes queued work one intent at a time on its worker thread. The static
 * fields below are shared by every instance and every job.
 */
public class WeatherGovJobIntentService extends JobIntentService {

    /**
     * Window during which lastObservation may be reused instead of querying the provider again.
     * Once it has passed, the failure count is reset before the next query.
     */
    public static final long observationTtl = TimeUnit.MINUTES.toMillis(30);
    /**
     * Maximum age of the downloaded radar GIF and of the snowfall PNG, measured with wall-clock
     * time against the file's lastModified.
     */
    public static final long radarTtl = TimeUnit.MINUTES.toMillis(5);
    /**
     * The same 30 minutes, used by isStale as the age after which any cached bundle is fetched
     * again.
     */
    public static final long observationMaxAge = observationTtl;
    /**
     * Shorter age after which a bundle lacking RESULT_WEATHER_ICON counts as stale. Failure
     * placeholders and partial results are therefore retried after 5 minutes instead of 30.
     */
    public static final long weatherIconRetryTtl = TimeUnit.MINUTES.toMillis(5);
    /**
     * 600 miles at 1609.34 m per mile (600 × 1609.34 = 965604). Route segments whose centre lies
     * farther than this from the current position are not fetched.
     */
    public static final double routeRadiusM = 965604.0; // meters
    /**
     * Keyed by Placemark.index. Written only by fetchPlacemarkWeather and emptied by both clear
     * actions.
     */
    public static final SparseArray<Bundle> placemarkWeatherCache = new SparseArray<>();
    /**
     * Keyed by LatLon.toString() of a mile-marker bound's centre, so keys depend on that method's
     * formatting. Emptied only by the clear-placemark-and-map action.
     */
    public static final HashMap<String, Bundle> routeWeatherCache = new HashMap<>();
    /**
     * Shared by fetchCurrentObservation and fetchObservation. It holds the last queried position,
     * the elapsed-realtime time of that query, the last good bundle (null after a null cursor) and
     * a failure count that rises on each null cursor.
     */
    public static final ObservationCache lastObservation = new ObservationCache();

    static {
        // The fetch methods unbox failCount with an (Integer) cast, so it gets a starting number
        // here before any job runs.
        lastObservation.failCount = 0;
    }


    /**
     * Because && binds tighter than ||, a bundle is stale if it is null, has no
     * RESULT_LAST_QUERIED (getLong then yields 0), is older than observationMaxAge, or lacks an
     * icon and is older than weatherIconRetryTtl. Example: a bundle queried 10 minutes ago with an
     * icon is fresh, while the same bundle without an icon is stale.
     */
    public static boolean isStale(Bundle bundle) {
        if (bundle == null) {
            return true;
        }
        long lastQueried = bundle.getLong(Intents.WeatherGov.RESULT_LAST_QUERIED);
        return lastQueried == 0 || SystemClock.elapsedRealtime() - lastQueried > observationMaxAge
                || bundle.getString(Intents.WeatherGov.RESULT_WEATHER_ICON) == null && SystemClock.elapsedRealtime() - lastQueried > weatherIconRetryTtl;
    }

    /**
     * Queues a current-observation lookup for one point. Only the application context is passed
     * on, so nothing queued refers to the activity itself.
     */
    public static void enqueueWeatherQuery(FragmentActivity activity, double lat, double lon) {
        final Context appContext = activity.getApplicationContext();
        final Intent intent = UiHelpers.createIntent(appContext, WeatherGovJobIntentService.class, Intents.WeatherGov.ACTION_QUERY_WEATHER);
        Bundle params = GpsUtils.createBundleFromPairs(new String[]{ Intents.WeatherGov.PARAM_LAT, Intents.WeatherGov.PARAM_LON }, lat, lon);
        intent.putExtra(Intents.WeatherGov.EXTRA_BUNDLE, params);
        // JobIntentService requires every enqueue for the same service class to use the same job
        // ID, and all three helpers pass Integer.MAX_VALUE - 5000.
        enqueueWork(appContext, WeatherGovJobIntentService.class, Integer.MAX_VALUE - 5000, intent);
    }

    /**
     * Queues a route-weather pass starting at the given position. forceRouteWeather travels as
     * PARAM_FORCE_REFRESH and makes every segment ahead refetch regardless of its age.
     */
    public static void enqueueRouteWeatherQuery(FragmentActivity activity, double lat, double lon, boolean forceRouteWeather) {
        final Context appContext = activity.getApplicationContext();
        final Intent intent = UiHelpers.createIntent(appContext, WeatherGovJobIntentService.class, Intents.WeatherGov.ACTION_QUERY_WEATHER_ALONG_THE_ROUTE);
        Bundle params = GpsUtils.createBundleFromPairs(new String[]{ Intents.WeatherGov.PARAM_LAT, Intents.WeatherGov.PARAM_LON, Intents.WeatherGov.PARAM_FORCE_REFRESH }, lat, lon, forceRouteWeather);
        intent.putExtra(Intents.WeatherGov.EXTRA_BUNDLE, params);
        enqueueWork(appContext, WeatherGovJobIntentService.class, Integer.MAX_VALUE - 5000, intent);
    }

    /**
     * The placemark travels as a parcelable inside the extras bundle. It is read back with
     * GpsUtils.getParcelableFromBundle.
     */
    public static void enqueuePlacemarkQuery(FragmentActivity activity, Placemark placemark) {
        final Context appContext = activity.getApplicationContext();
        final Intent intent = UiHelpers.createIntent(appContext, WeatherGovJobIntentService.class, Intents.WeatherGov.ACTION_QUERY_WEATHER_FOR_PLACEMARK);
        // The placemark is the only parameter. fetchPlacemarkWeather later uses its index as the
        // cache key and its position for the lookup.
        Bundle params = GpsUtils.createBundle(placemark, Intents.WeatherGov.PARAM_PLACEMARK);
        intent.putExtra(Intents.WeatherGov.EXTRA_BUNDLE, params);
        enqueueWork(appContext, WeatherGovJobIntentService.class, Integer.MAX_VALUE - 5000, intent);
    }

    /**
     * Dispatches each queued intent on its action. An unknown action, a missing extras bundle or
     * missing coordinates drop the request without any broadcast.
     */
    @Override
    public final void onHandleWork(final Intent intent) {
        try {
            String action = intent.getAction();
            if (Intents.WeatherGov.ACTION_QUERY_WEATHER.equals(action)) {
                Bundle bundle = intent.getBundleExtra(Intents.WeatherGov.EXTRA_BUNDLE);
                if (bundle != null) {
                    // Integer.MAX_VALUE, widened to double, marks an absent coordinate because
                    // getDouble returns the default when a key is missing. Both coordinates must
                    // be present before a lookup runs.
                    final double lat = bundle.getDouble(Intents.WeatherGov.PARAM_LAT, Integer.MAX_VALUE);
                    final double lon = bundle.getDouble(Intents.WeatherGov.PARAM_LON, Integer.MAX_VALUE);
                    if (lat != Integer.MAX_VALUE && lon != Integer.MAX_VALUE) {
                        fetchCurrentObservation(lat, lon);
                    }
                }
            } else if (Intents.WeatherGov.ACTION_QUERY_RADAR.equals(action)) {
                fetchRadarImage();
            } else if (Intents.WeatherGov.ACTION_QUERY_SNOWFALL.equals(action)) {
                fetchSnowfallImage();
            } else if (Intents.WeatherGov.ACTION_QUERY_WEATHER_FOR_PLACEMARK.equals(action)) {
                Bundle bundle = intent.getBundleExtra(Intents.WeatherGov.EXTRA_BUNDLE);
                if (bundle != null) {
                    Placemark placemark = (Placemark) GpsUtils.getParcelableFromBundle(bundle, Intents.WeatherGov.PARAM_PLACEMARK, Placemark.class);
                    if (placemark != null) {
                        fetchPlacemarkWeather(placemark);
                    }
                }
            } else if (Intents.WeatherGov.ACTION_QUERY_WEATHER_ALONG_THE_ROUTE.equals(action)) {
                Bundle bundle = intent.getBundleExtra(Intents.WeatherGov.EXTRA_BUNDLE);
                // This branch returns early on a missing coordinate, so fetchWeatherAlongRoute is
                // only reached from here with real coordinates.
                if (bundle == null) return;
                double lat = bundle.getDouble(Intents.WeatherGov.PARAM_LAT, Integer.MAX_VALUE);
                double lon = bundle.getDouble(Intents.WeatherGov.PARAM_LON, Integer.MAX_VALUE);
                if (lat == Integer.MAX_VALUE || lon == Integer.MAX_VALUE) return;
                // A missing flag means a normal pass that refetches only stale segments.
                boolean forceRefresh = bundle.getBoolean(Intents.WeatherGov.PARAM_FORCE_REFRESH, false);
                fetchWeatherAlongRoute(lat, lon, forceRefresh);
            } else if (Intents.WeatherGov.ACTION_QUERY_CLEAR_WEATHER_FOR_PLACEMARK.equals(action)) {
                // Clears only the placemark cache and sends no broadcast. The route cache and
                // lastObservation are kept.
                placemarkWeatherCache.clear();
            } else if (Intents.WeatherGov.ACTION_QUERY_CLEAR_WEATHER_FOR_PLACEMARK_AND_MAP.equals(action)) {
                // Clears both caches, then notifies receivers through
                // RESULT_CLEAR_WEATHER_FOR_PLACEMARK_AND_MAP. lastObservation is kept, so the next
                // fetchObservation may still reuse it within its 30-minute window.
                placemarkWeatherCache.clear();
                routeWeatherCache.clear();
                Intent broadcastIntent = new Intent(Intents.WeatherGov.BROADCAST).putExtra(Intents.WeatherGov.RESULT_CLEAR_WEATHER_FOR_PLACEMARK_AND_MAP, true);
                LocalBroadcastManager.getInstance(WeatherGovJobIntentService.this).sendBroadcast(broadcastIntent);
            }
        } catch (BadParcelableException e) {
            // Only BadParcelableException thrown anywhere in the dispatch is caught, and it is
            // written out with device info through CrashReporter. Any other exception leaves
            // onHandleWork.
            CrashReporter crashReporter = new CrashReporter(WeatherGovJobIntentService.this);
            crashReporter.collectDeviceInfo();
            crashReporter.writeStackTrace(true, e);
        }
    }

    /**
     * Keeps a fresh radar GIF and its world file in the cache directory and builds a PNG with
     * black made transparent when none exists. It then broadcasts RESULT_RADAR with the image path
     * and its north, east, south and west edges. A failed download, an unreadable image, a short
     * or non-numeric world file, or an IOException all end in the empty-bundle broadcast at the
     * bottom.
     */
    public final void fetchRadarImage() {
        File radarGif = new File(getCacheDir(), Intents.WeatherGov.RADAR_GIF);
        File worldFile = new File(getCacheDir(), Intents.WeatherGov.RADAR_WORLD_FILE);
        File radarPng = new File(getCacheDir(), Intents.WeatherGov.RADAR_PNG);
        boolean hasGif = radarGif.exists();
        boolean hasWorld = worldFile.exists();
        boolean hasPng = radarPng.exists();
        // A GIF older than radarTtl is replaced together with its world file, so both come from
        // the same download round.
        if (!hasGif || System.currentTimeMillis() - radarGif.lastModified() > radarTtl) {
            hasGif = downloadRadarImage(Intents.WeatherGov.RADAR_GIF);
            hasWorld = downloadRadarImage(Intents.WeatherGov.RADAR_WORLD_FILE);
            // A PNG built from the previous GIF would no longer match it, so the PNG is deleted
            // and rebuilt below. If either download failed, the old PNG stays, but hasGif or
            // hasWorld is false and only the empty reply is sent.
            if (hasGif && hasWorld && hasPng) {
                radarPng.delete();
                hasPng = false; // force re-creation of png image.
            }
        } else if (!hasWorld) {
            hasWorld = downloadRadarImage(Intents.WeatherGov.RADAR_WORLD_FILE);
            if (hasWorld && hasPng) {
                radarPng.delete();
                hasPng = false; // force re-creation of png image.
            }
        }
        if (hasGif && hasWorld) {
            try {
                FileInputStream fis = new FileInputStream(radarGif);
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap;
                    // With a PNG already present, only the GIF's dimensions are needed, so no
                    // pixels are decoded. Otherwise the GIF is decoded at one eighth of each side
                    // into a mutable bitmap that replaceColor can change in place.
                    if (hasPng) {
                        options.inJustDecodeBounds = true;
                    } else {
                        options.inSampleSize = 8;
                        options.inMutable = true;
                    }
                    // decodeStream returns null when only bounds are requested, so bitmap is used
                    // only in the branch that builds the PNG.
                    bitmap = BitmapFactory.decodeStream(fis, null, options);
                    // outWidth and outHeight describe the sampled bitmap, so they are scaled back
                    // by inSampleSize to the GIF's full size for the edge calculation below.
                    // Example: a sampled width of 425 gives 425 × 8 = 3400.
                    int width = options.outWidth * (hasPng ? 1 : options.inSampleSize);
                    int height = options.outHeight * (hasPng ? 1 : options.inSampleSize);
                    // A zero width or height skips the edge calculation and ends in the empty
                    // reply.
                    if (width != 0 && height != 0) {
                        String bitmapPath;
                        if (hasPng) {
                            bitmapPath = radarPng.getPath();
                        } else {
                            // If decoding returned no bitmap, the GIF's own path is reported
                            // instead of a PNG.
                            if (bitmap == null) bitmapPath = radarGif.getPath();
                            else {
                                bitmap.setHasAlpha(true);
                                // Black pixels are replaced by fully transparent ones. setHasAlpha
                                // runs first so the bitmap keeps that alpha when compressed.
                                GpsUtils.replaceColor(bitmap, Color.BLACK, Color.TRANSPARENT);
                                try {
                                    FileOutputStream fos = new FileOutputStream(radarPng);
                                    try {
                                        // PNG is lossless, so the quality argument 0 has no effect
                                        // on the output.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
                                        fos.flush();
                                        bitmapPath = radarPng.getPath();
                                    } finally {
                                        try {
                                            fos.close();
                                        } catch (IOException ignored) {
                                        }
                                    }
                                } catch (FileNotFoundException e) {
                                    bitmapPath = radarGif.getPath();
                                }
                                // The sampled bitmap is recycled here whether or not the PNG was
                                // written.
                                bitmap.recycle();
                                System.gc();
                            }
                        }
                        // World file lines follow the format's fixed order: x pixel size, two
                        // rotation terms, y pixel size, then x and y of the upper-left corner. The
                        // rotation terms are read only to skip their lines.
                        BufferedReader br = new BufferedReader(new InputStreamReader(GpsUtils.openInputStream(worldFile)));
                        try {
                            String pixelSize = br.readLine();
                            @SuppressWarnings("UnusedAssignment") String rowRotation = br.readLine(); // y rotation
                            @SuppressWarnings("UnusedAssignment") String colRotation = br.readLine(); // x rotation
                            String longPixelSize = br.readLine();
                            String easternEdgeLongitude = br.readLine(); // west edge
                            String northernEdgeLatitude = br.readLine(); // north edge
                            // All four lines used in the calculation must be present, so a short
                            // file ends in the empty reply.
                            if (pixelSize != null && longPixelSize != null && easternEdgeLongitude != null && northernEdgeLatitude != null) {
                                try {
                                    double north = Double.parseDouble(northernEdgeLatitude);
                                    double west = Double.parseDouble(easternEdgeLongitude);
                                    // Each far edge is the upper-left corner plus image size times
                                    // pixel size, with the rotation lines ignored. Example: west
                                    // -127.6 with pixel size 0.017 and width 3400 gives east =
                                    // -127.6 + 57.8 = -69.8. A world file's y pixel size is
                                    // normally negative, so south comes out below north.
                                    double east = west + width * Double.parseDouble(pixelSize);
                                    double south = north + height * Double.parseDouble(longPixelSize);
                                    Bundle bundle = new Bundle();
                                    bundle.putDouble(Intents.WeatherGov.RESULT_NORTH, north);
                                    bundle.putDouble(Intents.WeatherGov.RESULT_EAST, east);
                                    bundle.putDouble(Intents.WeatherGov.RESULT_SOUTH, south);
                                    bundle.putDouble(Intents.WeatherGov.RESULT_WEST, west);
                                    // bitmapPath is the PNG when one existed or was just written,
                                    // otherwise the GIF.
                                    bundle.putString(Intents.WeatherGov.RESULT_BITMAP, bitmapPath);
                                    Intent broadcastIntent = new Intent(Intents.WeatherGov.BROADCAST).putExtra(Intents.WeatherGov.RESULT_RADAR, bundle);
                                    LocalBroadcastManager.getInstance(WeatherGovJobIntentService.this).sendBroadcast(broadcastIntent);
                                    // Returning skips the empty reply at the end, and the finally
                                    // blocks still close both streams.
                                    return;
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        } finally {
                            br.close();
                        }
                    }
                } finally {
                    fis.close();
                }
            } catch (IOException ignored) {
            }
        }
        // An empty RESULT_RADAR bundle tells receivers that no radar image is available this time.
        Intent intent = new Intent(Intents.WeatherGov.BROADCAST).putExtra(Intents.WeatherGov.RESULT_RADAR, new Bundle());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Follows the radar pattern for the snowfall overlay, but the image is downloaded as a PNG and
     * used as it is. The PNG's age against radarTtl decides whether both the PNG and its world
     * file are downloaded again. Bounds come from the world file's full affine terms and are
     * passed through GeoUtils.latLonOf.
     */
    public final void fetchSnowfallImage() {
        File snowfallGfw = new File(getCacheDir(), Intents.WeatherGov.SNOWFALL_GFW);
        File snowfallPng = new File(getCacheDir(), Intents.WeatherGov.SNOWFALL_PNG);
        boolean hasGfw = snowfallGfw.exists();
        boolean hasPng = snowfallPng.exists();
        if (!hasPng || System.currentTimeMillis() - snowfallPng.lastModified() > radarTtl) {
            hasPng = downloadSnowfallImage(Intents.WeatherGov.SNOWFALL_PNG);
            hasGfw = downloadSnowfallImage(Intents.WeatherGov.SNOWFALL_GFW);
        }
        if (hasPng && hasGfw) {
            try {
                FileInputStream fis = new FileInputStream(snowfallPng);
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only dimensions are decoded, since the PNG itself is handed to receivers by
                    // its path.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(fis, null, options);
                    int width = options.outWidth;
                    int height = options.outHeight;
                    if (width != 0 && height != 0) {
                        String bitmapPath = snowfallPng.getPath();
                        BufferedReader br = new BufferedReader(new InputStreamReader(GpsUtils.openInputStream(snowfallGfw)));
                        try {
                            String dxWorld = br.readLine();
                            String rotationTopRow = br.readLine();
                            String rotationLeftColumn = br.readLine();
                            String dyWorld = br.readLine();
                            String westEdgeLon = br.readLine();
                            String northEdgeLat = br.readLine();
                            // Unlike the radar path, all six lines, including both rotation terms,
                            // must be present and parse.
                            if (dxWorld != null && rotationTopRow != null && rotationLeftColumn != null && dyWorld != null && westEdgeLon != null && northEdgeLat  != null) {
                                 try {
                                    final double dx = Double.parseDouble(dxWorld);
                                    final double np = Double.parseDouble(rotationTopRow);
                                    final double mp = Double.parseDouble(rotationLeftColumn);
                                    final double dy = Double.parseDouble(dyWorld);
                                    final double leftLon = Double.parseDouble(westEdgeLon);
                                    final double topLat = Double.parseDouble(northEdgeLat);
                                    final int numRows = height;
                                    final int numColumns = width;
                                    // projected corners: top-left pixel and bottom-right pixel
                                    final double yNorthEast = 0 * dy + 0 * np + topLat;
                                    final double xSouthWest = 0 * mp + 0 * dx + leftLon;
                                    // The world file mapping is y = dy·row + np·column + topLat
                                    // and x = mp·row + dx·column + leftLon, evaluated at the last
                                    // row and column. Example: 1000 rows with dy = -0.01 and np =
                                    // 0 give ySouthWest = topLat - 9.99.
                                    final double ySouthWest = (numRows - 1.0) * dy + (numColumns - 1.0) * np + topLat;
                                    final double xNorthEast = (numRows - 1.0) * mp + (numColumns - 1.0) * dx + leftLon;
                                    // Each corner goes through GeoUtils.latLonOf as an (x, y)
                                    // pair. The north-east corner pairs the bottom-right x with
                                    // the top-left y.
                                    LatLon southWest = GeoUtils.latLonOf(xSouthWest, ySouthWest);
                                    LatLon northEast = GeoUtils.latLonOf(xNorthEast, yNorthEast);
                                    Bundle bundle = new Bundle();
                                    bundle.putDouble(Intents.WeatherGov.RESULT_NORTH, northEast.latitude);
                                    bundle.putDouble(Intents.WeatherGov.RESULT_EAST, northEast.longitude);
                                    bundle.putDouble(Intents.WeatherGov.RESULT_SOUTH, southWest.latitude);
                                    bundle.putDouble(Intents.WeatherGov.RESULT_WEST, southWest.longitude);
                                    bundle.putString(Intents.WeatherGov.RESULT_BITMAP, bitmapPath);
                                    Intent broadcastIntent = new Intent(Intents.WeatherGov.BROADCAST).putExtra(Intents.WeatherGov.RESULT_SNOWFALL, bundle);
                                    LocalBroadcastManager.getInstance(WeatherGovJobIntentService.this).sendBroadcast(broadcastIntent);
                                     return;
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        } finally {
                            br.close();
                        }
                    }
                } finally {
                    fis.close();
                }
            } catch (IOException ignored) {
            }
        }
        Intent intent = new Intent(Intents.WeatherGov.BROADCAST).putExtra(Intents.WeatherGov.RESULT_SNOWFALL, new Bundle());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Answers with RESULT_CURRENT_OBSERVATION, reusing lastObservation when it is younger than
     * observationTtl and the position matches exactly or lies within 3218.68 m (2 × 1609.34, two
     * miles). Otherwise it queries the provider. A reused failure becomes an empty reply only once
     * enough failures have piled up; below that threshold the provider is asked again.
     */
    public final void fetchCurrentObservation(double lat, double lon) {
        // Reuse needs lastQueried, lat and lon all set, so the first call always queries the
        // provider.
        if (lastObservation.lastQueried != null && lastObservation.lat != null && lastObservation.lon != null) {
            if (SystemClock.elapsedRealtime() - (Long) lastObservation.lastQueried < observationTtl) {
                // Exact double comparison: any change in position, however small, goes to the
                // distance branch below.
                if (lat == (Double) lastObservation.lat && lon == (Double) lastObservation.lon) {
                    if (lastObservation.bundle != null) {
                        // A copy of the cached bundle is sent, so receivers never get the instance
                        // kept in lastObservation.
                        Intent intent = new Intent(Intents.WeatherGov.BROADCAST).putExtra(Intents.WeatherGov.RESULT_CURRENT_OBSERVATION, new Bundle((Bundle) lastObservation.bundle));
                        LocalBroadcastManager.getInstance(WeatherGovJobIntentService.this).sendBroadcast(intent);
                        return;
                    } else {
                        // Same point with no good result: after three or more failures (failCount
                        // > 2), an empty bundle is sent without querying again. With fewer
                        // failures, control falls through to a new query.
                        if ((Integer) lastObservation.failCount > 2) {
                            Intent intent = new Intent(Intents.WeatherGov.BROADCAST).putExtra(Intents.WeatherGov.RESULT_CURRENT_OBSERVATION, new Bundle());
                            LocalBroadcastManager.getInstance(WeatherGovJobIntentService.this).sendBroadcast(intent);
                            return;
                        }
                    }
                } else {
                    float[] results = new float[1];
                    Location.distanceBetween((Double) lastObservation.lat, (Double) lastObservation.lon, lat, lon, results);
                    double distance = results[0];
                    // 3218.68 m is two miles. A nearby result is reused the same way, but here the
                    // empty reply needs four or more failures (failCount > 3).
                    if (distance <= 3218.68) {  // Meters
                        if (lastObservation.bundle != null) {
                            Intent intent = new Intent(Intents.WeatherGov.BROADCAST).putExtra(Intents.WeatherGov.RESULT_CURRENT_OBSERVATION, new Bundle((Bundle) lastObservation.bundle));
                            LocalBroadcastManager.getInstance(WeatherGovJobIntentService.this).sendBroadcast(intent);
                            return;
                        } else {
                            if ((Integer) lastObservation.failCount > 3) {
                                Intent intent = new Intent(Intents.WeatherGov.BROADCAST).putExtra(Intents.WeatherGov.RESULT_CURRENT_OBSERVATION, new Bundle());
                                LocalBroadcastManager.getInstance(WeatherGovJobIntentService.this).sendBroadcast(intent);
                                return;
                            }
                        }
                    }
                }
            } else {
                // The cached result has expired, so counting starts again and the next failure
                // counts as one.
                lastObservation.failCount = 0;
            }
        }
        // The provider is queried through a path segment with PARAM_LAT and PARAM_LON query
        // parameters, each written with Double.toString.
        Uri uri = WeatherGovContract.CONTENT_URI.buildUpon()
                .appendPath("query_weather_from_server")
                .appendQueryParameter("PARAM_LAT", Double.toString(lat))
                .appendQueryParameter("PARAM_LON", Double.toString(lon))
                .build();
        // A null cursor is the failure case. The position and time are recorded with no bundle,
        // failCount rises by one, and an empty reply is broadcast.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        // Read once, so the bundle's RESULT_LAST_QUERIED and lastObservation.lastQueried carry the
        // same value.
        long currentTime = SystemClock.elapsedRealtime();
        if (cursor == null) {
            lastObservation.bundle = null;
            lastObservation.lat = lat;
            lastObservation.lon = lon;
            lastObservation.lastQueried = currentTime;
            lastObservation.failCount = (Integer) lastObservation.failCount + 1;
            Intent intent = new Intent(Intents.WeatherGov.BROADCAST).putExtra(Intents.WeatherGov.RESULT_CURRENT_OBSERVATION, new Bundle());
            LocalBroadcastManager.getInstance(WeatherGovJobIntentService.this).sendBroadcast(intent);
            return;
        }
        try {
            // With no first row, nothing is broadcast and lastObservation is unchanged, except
            // that failCount is reset after the cursor closes.
            if (GpsUtils.moveToFirstSafely(cursor)) {
                Bundle bundle = new Bundle(12);
                bundle.putDouble(Intents.WeatherGov.RESULT_LATITUDE, lat);
                bundle.putDouble(Intents.WeatherGov.RESULT_LONGITUDE, lon);
                // getColumnIndexOrThrow throws IllegalArgumentException for a missing column.
                // Nothing here or in onHandleWork catches it, though the finally still closes the
                // cursor. Each value is copied only when not NULL, so receivers must expect any of
                // these keys to be absent.
                int dtIndex = cursor.getColumnIndexOrThrow("_data24");
                if (!cursor.isNull(dtIndex)) {
                    long dt = cursor.getLong(dtIndex);
                    bundle.putLong(Intents.WeatherGov.RESULT_DT, dt);
                }
                int tzIndex = cursor.getColumnIndexOrThrow("_data199");
                if (!cursor.isNull(tzIndex)) {
                    String tz = cursor.getString(tzIndex);
                    bundle.putString(Intents.WeatherGov.RESULT_TZ, tz);
                }
                int tempIndex = cursor.getColumnIndexOrThrow("_data204");
                if (!cursor.isNull(tempIndex)) {
                    double temp = cursor.getDouble(tempIndex);
                    bundle.putDouble(Intents.WeatherGov.RESULT_TEMP, temp);
                }
                int humidityIndex = cursor.getColumnIndexOrThrow("_data210");
                if (!cursor.isNull(humidityIndex)) {
                    double humidity = cursor.getDouble(humidityIndex);
                    bundle.putDouble(Intents.WeatherGov.RESULT_HUMIDITY, humidity);
                }
                int windSpdIndex = cursor.getColumnIndexOrThrow("_data211");
                if (!cursor.isNull(windSpdIndex)) {
                    double windSpd = cursor.getDouble(windSpdIndex);
                    bundle.putDouble(Intents.WeatherGov.RESULT_WIND_SPD, windSpd);
                }
                int windDirIndex = cursor.getColumnIndexOrThrow("_data212");
                if (!cursor.isNull(windDirIndex)) {
                    double windDir = cursor.getDouble(windDirIndex);
                    bundle.putDouble(Intents.WeatherGov.RESULT_WIND_DIR, windDir);
                }
                int windGustIndex = cursor.getColumnIndexOrThrow("_data218");
                if (!cursor.isNull(windGustIndex)) {
                    double windGust = cursor.getDouble(windGustIndex);
                    bundle.putDouble(Intents.WeatherGov.RESULT_WIND_GUST, windGust);
                }
                int mainIndex = cursor.getColumnIndexOrThrow("_data201");
                if (!cursor.isNull(mainIndex)) {
                    String main = cursor.getString(mainIndex);
                    bundle.putString(Intents.WeatherGov.RESULT_WEATHER_MAIN, main);
                }
                int iconIndex = cursor.getColumnIndexOrThrow("_data203");
                if (!cursor.isNull(iconIndex)) {
                    String iconRes = cursor.getString(iconIndex);
                    bundle.putString(Intents.WeatherGov.RESULT_WEATHER_ICON, iconRes);
                }
                int visibilityIndex = cursor.getColumnIndexOrThrow("_data219");
                if (!cursor.isNull(visibilityIndex)) {
                    double visibility = cursor.getDouble(visibilityIndex);
                    bundle.putDouble(Intents.WeatherGov.RESULT_VISIBILITY, visibility);
                }
                int pressureIndex = cursor.getColumnIndexOrThrow("_data208");
                if (!cursor.isNull(pressureIndex)) {
                    double pressureSea = cursor.getDouble(pressureIndex);
                    bundle.putDouble(Intents.WeatherGov.RESULT_PRESSURE_SEA, pressureSea);
                }
                int windchillIndex = cursor.getColumnIndexOrThrow("_data220");
                if (!cursor.isNull(windchillIndex)) {
                    String windchill = cursor.getString(windchillIndex);
                    bundle.putString(Intents.WeatherGov.RESULT_WINDCHILL, windchill);
                }
                bundle.putLong(Intents.WeatherGov.RESULT_LAST_QUERIED, currentTime);
                // The cache keeps its own copy, so the bundle broadcast below and the cached
                // bundle are separate objects.
                lastObservation.bundle = new Bundle(bundle);
                lastObservation.lat = lat;
                lastObservation.lon = lon;
                lastObservation.lastQueried = currentTime;
                // A good answer clears the failure count.
                lastObservation.failCount = 0;
                Intent intent = new Intent(Intents.WeatherGov.BROADCAST).putExtra(Intents.WeatherGov.RESULT_CURRENT_OBSERVATION, bundle);
                LocalBroadcastManager.getInstance(WeatherGovJobIntentService.this).sendBroadcast(intent);
            }
        } finally {
            cursor.close();
        }
        // Runs after every non-null cursor, whether or not it had a row.
        lastObservation.failCount = 0;
    }

    /**
     * Walks the route's mile-marker bounds from the one containing the current position to the end
     * of the list. It sends one RESULT_WEATHER_ALONG_ROUTE broadcast per segment that has a
     * bundle, framed by a start and an end broadcast. Without a route nothing is broadcast; if no
     * bound contains the position, only the start and end broadcasts go out.
     */
    public final void fetchWeatherAlongRoute(final double lat, final double lon, boolean forceRouteWeather) {
        RouteRepository repo = RouteRepository.getInstance2();
        if (!repo.hasRoute()) return;
        Intent intent = new Intent(Intents.WeatherGov.BROADCAST).putExtra(Intents.WeatherGov.RESULT_START_WEATHER_ALONG_ROUTE, true);
        LocalBroadcastManager.getInstance(WeatherGovJobIntentService.this).sendBroadcast(intent);
        // Computed before the loop fills the cache and sent in the end broadcast as
        // RESULT_PREVIOUSLY_EMPTY_WEATHER_ALONG_ROUTE. A forced refresh also reports true.
        boolean previouslyEmpty = routeWeatherCache.isEmpty() || forceRouteWeather;
        List<LatLonBounds> bounds = repo.loadMileMarkerBounds();
        LatLon currentPosition = new LatLon(lat, lon);
        boolean isCurrentPositionFound = false;

        for (LatLonBounds bound : bounds) {
            // Once the containing bound is found the flag stays set, so every later bound in the
            // list is processed and earlier ones are skipped.
            if (isCurrentPositionFound || bound.contains(currentPosition)) {   // only cache weather at, and ahead of, current position.
                isCurrentPositionFound = true;
                LatLon position = bound.center();
                // The key is the centre's string form, so bounds with equal centres share one
                // entry.
                String key = position.toString();
                Bundle bundle = routeWeatherCache.get(key);
                // A forced pass refetches every processed segment; otherwise only missing or stale
                // entries are fetched.
                if (forceRouteWeather || isStale(bundle)) {
                    // With real coordinates, centres beyond routeRadiusM are not fetched and any
                    // old entry for them is removed, so nothing is sent for them. With the
                    // Integer.MAX_VALUE marker in either coordinate, the else branch fetches with
                    // no distance limit.
                    if (lat != Integer.MAX_VALUE && lon != Integer.MAX_VALUE) {
                        double distanceMeters = GeoUtils.distanceBetween(lat, lon, position.latitude, position.longitude);
                        if (distanceMeters < routeRadiusM) {
                            // A 15-mile reuse radius (15 × 1609.34 = 24140.1 m) lets neighbouring
                            // segments share one provider answer through lastObservation. A shared
                            // bundle then carries the coordinates of the point actually queried,
                            // not this centre.
                            bundle = fetchObservation(position.latitude, position.longitude, 15);
                            routeWeatherCache.put(key, bundle);
                        } else if (bundle != null) {
                            routeWeatherCache.remove(key);
                            bundle = null;
                        }
                    } else {
                        bundle = fetchObservation(position.latitude, position.longitude, 15);
                        routeWeatherCache.put(key, bundle);
                    }
                }
                // Fresh entries are re-sent as they are. Nothing is sent only when a segment
                // beyond the radius had no entry or just lost it.
                if (bundle != null) {
                    intent = new Intent(Intents.WeatherGov.BROADCAST).putExtra(Intents.WeatherGov.RESULT_WEATHER_ALONG_ROUTE, bundle);
                    LocalBroadcastManager.getInstance(WeatherGovJobIntentService.this).sendBroadcast(intent);
                }
            }
        }
        intent = new Intent(Intents.WeatherGov.BROADCAST)
                .putExtra(Intents.WeatherGov.RESULT_END_WEATHER_ALONG_ROUTE, true)
                .putExtra(Intents.WeatherGov.RESULT_PREVIOUSLY_EMPTY_WEATHER_ALONG_ROUTE, previouslyEmpty);
        LocalBroadcastManager.getInstance(WeatherGovJobIntentService.this).sendBroadcast(intent);
    }

    /**
     * Returns weather for one placemark, cached by its index. A missing or stale entry is fetched
     * with a two-mile reuse radius (2 × 1609.34 = 3218.68 m). The reply carries both the bundle
     * and the placemark, so a receiver gets back the request it answers.
     */
    public final void fetchPlacemarkWeather(Placemark placemark) {
        Bundle bundle = placemarkWeatherCache.get(placemark.index);
        if (isStale(bundle)) {
            LatLon position = placemark.position;
            bundle = fetchObservation(position.latitude, position.longitude, 2);
            // fetchObservation never returns null, so the entry is always a bundle. It may be the
            // three-key placeholder, which isStale retries after five minutes.
            placemarkWeatherCache.put(placemark.index, bundle);
        }
        Intent intent = new Intent(Intents.WeatherGov.BROADCAST)
                .putExtra(Intents.WeatherGov.RESULT_WEATHER_FOR_PLACEMARK, bundle)
                .putExtra(Intents.WeatherGov.RESULT_ORIG_PLACEMARK, placemark);
        LocalBroadcastManager.getInstance(WeatherGovJobIntentService.this).sendBroadcast(intent);
    }

    /**
     * Downloads one radar file into the cache directory under the same name it is appended with to
     * the base URL, which is where fetchRadarImage looks for it. The connect timeout is 500 ms and
     * the read timeout 6000 ms. fetchRadarImage treats the result of execute() as whether the file
     * is now usable.
     */
    public final boolean downloadRadarImage(final String sourceFilename) {
        HttpFetcher task = new HttpFetcher();
        task.addUrl(Intents.WeatherGov.DOWNLOAD_URL + sourceFilename);
        task.post = false;
        task.connectTimeout = 500;
        task.readTimeout = 6000;
        task.doInput = true;
        File destFile = new File(getCacheDir(), sourceFilename);
        task.streamConsumer = new WeatherGovDownloadSink(destFile, 1);
        task.validator = new EventContext(21);
        return task.execute();
    }

    /**
     * Same as downloadRadarImage, but against the snowfall base URL and with its own sink and
     * validator arguments.
     */
    public final boolean downloadSnowfallImage(final String sourceFilename) {
        HttpFetcher task = new HttpFetcher();
        task.addUrl(Intents.WeatherGov.DOWNLOAD_URL2 + sourceFilename);
        task.post = false;
        task.connectTimeout = 500;
        task.readTimeout = 6000;
        task.doInput = true;
        File destFile = new File(getCacheDir(), sourceFilename);
        task.streamConsumer = new WeatherGovDownloadSink(destFile, 2);
        task.validator = new EventContext(22);
        return task.execute();
    }

    /**
     * Returns an observation bundle for a point without broadcasting, sharing lastObservation with
     * fetchCurrentObservation. Within observationTtl it reuses the last good result for the same
     * point or any point within maxRadiusMiles × 1609.34 m. With no good result, it returns a
     * three-key placeholder once failCount is above 3 for the same point or above 2 nearby;
     * otherwise it queries the provider. It never returns null.
     */
    public final Bundle fetchObservation(double lat, double lon, int maxRadiusMiles) {
        if (lastObservation.lastQueried != null && lastObservation.lat != null && lastObservation.lon != null) {
            if (SystemClock.elapsedRealtime() - (Long) lastObservation.lastQueried < observationTtl) {
                if (lat == (Double) lastObservation.lat && lon == (Double) lastObservation.lon) {
                    if (lastObservation.bundle != null) {
                        // The cached instance itself is returned, not a copy, so the route and
                        // placemark caches can hold the same object as lastObservation.
                        return (Bundle) lastObservation.bundle;
                    } else {
                        if ((Integer) lastObservation.failCount > 3) {
                            // The placeholder has the position and the current time but no icon,
                            // so isStale treats it as stale after weatherIconRetryTtl and the
                            // point is retried five minutes later.
                            Bundle bundle = new Bundle(3);
                            bundle.putDouble(Intents.WeatherGov.RESULT_LATITUDE, lat);
                            bundle.putDouble(Intents.WeatherGov.RESULT_LONGITUDE, lon);
                            bundle.putLong(Intents.WeatherGov.RESULT_LAST_QUERIED, SystemClock.elapsedRealtime());
                            return bundle;
                        }
                    }
                } else {
                    float[] results = new float[1];
                    Location.distanceBetween((Double) lastObservation.lat, (Double) lastObservation.lon, lat, lon, results);
                    float distanceMeters = results[0];
                    // Example: maxRadiusMiles 15 gives 24140.1 m, and 2 gives 3218.68 m.
                    if (distanceMeters <= maxRadiusMiles * 1609.34) {
                        if (lastObservation.bundle != null) {
                            return (Bundle) lastObservation.bundle;
                        } else {
                            if ((Integer) lastObservation.failCount > 2) {
                                Bundle bundle = new Bundle(3);
                                bundle.putDouble(Intents.WeatherGov.RESULT_LATITUDE, lat);
                                bundle.putDouble(Intents.WeatherGov.RESULT_LONGITUDE, lon);
                                bundle.putLong(Intents.WeatherGov.RESULT_LAST_QUERIED, SystemClock.elapsedRealtime());
                                return bundle;
                            }
                        }
                    }
                }
            } else {
                lastObservation.failCount = 0;
            }
        }
        Uri uri = WeatherGovContract.CONTENT_URI.buildUpon()
                .appendPath("query_weather_from_server")
                .appendQueryParameter("PARAM_LAT", Double.toString(lat))
                .appendQueryParameter("PARAM_LON", Double.toString(lon))
                .build();
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        // Set before the result is known, so every attempt, with or without data, restarts the
        // observationTtl window. lat and lon are updated only on a null cursor or a read row, not
        // when the cursor has no row.
        lastObservation.lastQueried = SystemClock.elapsedRealtime();
        if (cursor == null) {
            lastObservation.bundle = null;
            lastObservation.lat = lat;
            lastObservation.lon = lon;
            // A null cursor records the point with no bundle and counts one more failure, and the
            // placeholder below is returned.
            lastObservation.failCount = (Integer) lastObservation.failCount + 1;
        } else {
            try {
                if (GpsUtils.moveToFirstSafely(cursor)) {
                    Bundle bundle = new Bundle(12);
                    bundle.putDouble(Intents.WeatherGov.RESULT_LATITUDE, lat);
                    bundle.putDouble(Intents.WeatherGov.RESULT_LONGITUDE, lon);
                    int dtIndex = cursor.getColumnIndexOrThrow("_data24");
                    if (!cursor.isNull(dtIndex)) {
                        long dt = cursor.getLong(dtIndex);
                        bundle.putLong(Intents.WeatherGov.RESULT_DT, dt);
                    }
                    int tzIndex = cursor.getColumnIndexOrThrow("_data199");
                    if (!cursor.isNull(tzIndex)) {
                        String tz = cursor.getString(tzIndex);
                        bundle.putString(Intents.WeatherGov.RESULT_TZ, tz);
                    }
                    int tempIndex = cursor.getColumnIndexOrThrow("_data204");
                    if (!cursor.isNull(tempIndex)) {
                        double temp = cursor.getDouble(tempIndex);
                        bundle.putDouble(Intents.WeatherGov.RESULT_TEMP, temp);
                    }
                    int humidityIndex = cursor.getColumnIndexOrThrow("_data210");
                    if (!cursor.isNull(humidityIndex)) {
                        double humidity = cursor.getDouble(humidityIndex);
                        bundle.putDouble(Intents.WeatherGov.RESULT_HUMIDITY, humidity);
                    }
                    int windSpdIndex = cursor.getColumnIndexOrThrow("_data211");
                    if (!cursor.isNull(windSpdIndex)) {
                        double windSpd = cursor.getDouble(windSpdIndex);
                        bundle.putDouble(Intents.WeatherGov.RESULT_WIND_SPD, windSpd);
                    }
                    int windDirIndex = cursor.getColumnIndexOrThrow("_data212");
                    if (!cursor.isNull(windDirIndex)) {
                        double windDir = cursor.getDouble(windDirIndex);
                        bundle.putDouble(Intents.WeatherGov.RESULT_WIND_DIR, windDir);
                    }
                    int windGustIndex = cursor.getColumnIndexOrThrow("_data218");
                    if (!cursor.isNull(windGustIndex)) {
                        double windGust = cursor.getDouble(windGustIndex);
                        bundle.putDouble(Intents.WeatherGov.RESULT_WIND_GUST, windGust);
                    }
                    int mainIndex = cursor.getColumnIndexOrThrow("_data201");
                    if (!cursor.isNull(mainIndex)) {
                        String main = cursor.getString(mainIndex);
                        bundle.putString(Intents.WeatherGov.RESULT_WEATHER_MAIN, main);
                    }
                    int iconIndex = cursor.getColumnIndexOrThrow("_data203");
                    if (!cursor.isNull(iconIndex)) {
                        String iconRes = cursor.getString(iconIndex);
                        bundle.putString(Intents.WeatherGov.RESULT_WEATHER_ICON, iconRes);
                    }
                    int visibilityIndex = cursor.getColumnIndexOrThrow("_data219");
                    if (!cursor.isNull(visibilityIndex)) {
                        double visibility = cursor.getDouble(visibilityIndex);
                        bundle.putDouble(Intents.WeatherGov.RESULT_VISIBILITY, visibility);
                    }
                    int pressureIndex = cursor.getColumnIndexOrThrow("_data208");
                    if (!cursor.isNull(pressureIndex)) {
                        double pressureSea = cursor.getDouble(pressureIndex);
                        bundle.putDouble(Intents.WeatherGov.RESULT_PRESSURE_SEA, pressureSea);
                    }
                    int windchillIndex = cursor.getColumnIndexOrThrow("_data220");
                    if (!cursor.isNull(windchillIndex)) {
                        String windchill = cursor.getString(windchillIndex);
                        bundle.putString(Intents.WeatherGov.RESULT_WINDCHILL, windchill);
                    }
                    bundle.putLong(Intents.WeatherGov.RESULT_LAST_QUERIED, SystemClock.elapsedRealtime());
                    // A copy is cached, and that cached copy is what gets returned.
                    lastObservation.bundle = new Bundle(bundle);
                    lastObservation.lat = lat;
                    lastObservation.lon = lon;
                    return (Bundle) lastObservation.bundle;
                }
            } finally {
                cursor.close();
            }
            // Reached only when the cursor had no row. A successful read returns above without
            // touching failCount.
            lastObservation.failCount = 0;
        }
        // Placeholder for a null or empty query, stamped with the attempt time so that isStale
        // retries it after weatherIconRetryTtl.
        Bundle invalidBundle = new Bundle(3);
        invalidBundle.putDouble(Intents.WeatherGov.RESULT_LATITUDE, lat);
        invalidBundle.putDouble(Intents.WeatherGov.RESULT_LONGITUDE, lon);
        invalidBundle.putLong(Intents.WeatherGov.RESULT_LAST_QUERIED, (Long) lastObservation.lastQueried);
        return invalidBundle;
    }

    /**
     * Action names, extra keys and cache file names used by the service and its broadcasts.
     * Receivers read results with these same strings.
     */
    private static class Intents {

        static class WeatherGov {

            /**
             * One action for every broadcast. Receivers tell replies apart by which RESULT_ extra
             * is present.
             */
            static final String BROADCAST = "com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service";

            /**
             * Prefix for action, parameter and result keys; it has the same value as BROADCAST.
             */
            private static final String IMPLICIT_INTENT_PREFIX = "com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service";

            static final String ACTION_QUERY_WEATHER = IMPLICIT_INTENT_PREFIX + ".action.query_weather";
            static final String ACTION_QUERY_WEATHER_FOR_PLACEMARK = IMPLICIT_INTENT_PREFIX + ".action.query_weather_for_route";
            static final String ACTION_QUERY_WEATHER_ALONG_THE_ROUTE = IMPLICIT_INTENT_PREFIX + ".action.query_weather_along_the_route";
            static final String ACTION_QUERY_RADAR = IMPLICIT_INTENT_PREFIX + ".action.query_radar";
            static final String ACTION_QUERY_SNOWFALL = IMPLICIT_INTENT_PREFIX + ".action.query_snowfall";
            static final String ACTION_QUERY_CLEAR_WEATHER_FOR_PLACEMARK = IMPLICIT_INTENT_PREFIX + ".action.query_clear_weather_for_route";
            static final String ACTION_QUERY_CLEAR_WEATHER_FOR_PLACEMARK_AND_MAP = IMPLICIT_INTENT_PREFIX + ".action.query_clear_weather_for_route_and_map";

            static final String EXTRA_BUNDLE = IMPLICIT_INTENT_PREFIX + ".extra.bundle";

            static final String PARAM_PLACEMARK = IMPLICIT_INTENT_PREFIX + ".extra.param_placemark";
            static final String PARAM_LAT = IMPLICIT_INTENT_PREFIX + ".extra.param_latitude";
            static final String PARAM_LON = IMPLICIT_INTENT_PREFIX + ".extra.param_longitude";
            static final String PARAM_FORCE_REFRESH = IMPLICIT_INTENT_PREFIX + ".extra.param_force_refresh";

            static final String RESULT_WEATHER_FOR_PLACEMARK = IMPLICIT_INTENT_PREFIX + ".extra.result_weather_for_placemark";
            static final String RESULT_WEATHER_ALONG_ROUTE = IMPLICIT_INTENT_PREFIX + ".extra.result_weather_along_route";
            static final String RESULT_START_WEATHER_ALONG_ROUTE = IMPLICIT_INTENT_PREFIX + ".extra.result_start_weather_along_route";
            static final String RESULT_END_WEATHER_ALONG_ROUTE = IMPLICIT_INTENT_PREFIX + ".extra.result_end_weather_along_route";
            static final String RESULT_ORIG_PLACEMARK = IMPLICIT_INTENT_PREFIX + ".extra.result_orig_placemark";
            static final String RESULT_RADAR = IMPLICIT_INTENT_PREFIX + ".extra.result_radar";
            static final String RESULT_BITMAP = IMPLICIT_INTENT_PREFIX + ".extra.result_bitmap";
            static final String RESULT_NORTH = IMPLICIT_INTENT_PREFIX + ".extra.result_north";
            static final String RESULT_EAST = IMPLICIT_INTENT_PREFIX + ".extra.result_east";
            static final String RESULT_SOUTH = IMPLICIT_INTENT_PREFIX + ".extra.result_south";
            static final String RESULT_WEST = IMPLICIT_INTENT_PREFIX + ".extra.result_west";
            static final String RESULT_SNOWFALL = IMPLICIT_INTENT_PREFIX + ".extra.result_snowfall";
            private static final String RESULT_PREVIOUSLY_EMPTY_WEATHER_ALONG_ROUTE = IMPLICIT_INTENT_PREFIX + ".extra.result_previously_empty_weather_along_route";
            private static final String RESULT_CLEAR_WEATHER_FOR_PLACEMARK_AND_MAP = IMPLICIT_INTENT_PREFIX + ".extra.result_clear_weather_for_route_and_map";
            static final String RESULT_CURRENT_OBSERVATION = IMPLICIT_INTENT_PREFIX + ".extra.result_current_observation";
            static final String RESULT_DT = IMPLICIT_INTENT_PREFIX + ".extra.result_dt";
            static final String RESULT_TZ = IMPLICIT_INTENT_PREFIX + ".extra.result_tz";
            static final String RESULT_HUMIDITY = IMPLICIT_INTENT_PREFIX + ".extra.result_humidity";
            static final String RESULT_WIND_SPD = IMPLICIT_INTENT_PREFIX + ".extra.result_wind_spd";
            static final String RESULT_WIND_DIR = IMPLICIT_INTENT_PREFIX + ".extra.result_wind_dir";
            static final String RESULT_WIND_GUST = IMPLICIT_INTENT_PREFIX + ".extra.result_wind_gust";
            static final String RESULT_WEATHER_MAIN = IMPLICIT_INTENT_PREFIX + ".extra.result_weather_main";
            static final String RESULT_WEATHER_ICON = IMPLICIT_INTENT_PREFIX + ".extra.result_weather_icon";
            static final String RESULT_VISIBILITY = IMPLICIT_INTENT_PREFIX + ".extra.result_visibility";
            static final String RESULT_PRESSURE_SEA = IMPLICIT_INTENT_PREFIX + ".extra.result_pressure_sea";
            static final String RESULT_WINDCHILL = IMPLICIT_INTENT_PREFIX + ".extra.result_windchill";
            static final String RESULT_TEMP = IMPLICIT_INTENT_PREFIX + ".extra.result_temp";
            static final String RESULT_LATITUDE = IMPLICIT_INTENT_PREFIX + ".extra.result_latitude";
            static final String RESULT_LONGITUDE = IMPLICIT_INTENT_PREFIX + ".extra.result_longitude";
            static final String RESULT_LAST_QUERIED = IMPLICIT_INTENT_PREFIX + ".extra.result_last_queried";

            /**
             * File names inside the cache directory. The download methods also append them to
             * their base URLs, so the local name matches the remote one.
             */
            static final String RADAR_PNG = "latest_radar.png";
            static final String RADAR_GIF = "latest_radar.gif";
            static final String RADAR_WORLD_FILE = "latest_radar.gfw";
            static final String SNOWFALL_PNG = "snowfall6h.png";
            static final String SNOWFALL_GFW = "snowfall6h.gfw";

            /**
             * Each file name is appended directly to these bases, so each base must end with a
             * slash.
             */
            static final String DOWNLOAD_URL = "https://files.example/scripts/images/weather-radar/";
            static final String DOWNLOAD_URL2 = "https://files.example/scripts/images/snowfall/";
        }
    }
}
