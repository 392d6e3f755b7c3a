// The app's <application> class: starts the process-wide helpers and holds the state that activities, services and receivers share.
package com.albetia.smarttruckroute4;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.albetia.route_lib.model.GeoPlace;

import app.map.CrashReporter;
import app.ui2.AppLifecycleObserver;
import app.ui2.ConnectivityCallback;

/**
 * Every field here is shared by the whole process. The getters and setters lock the monitor for
 * the field's group, so UI and service threads see each other's writes.
 */
public class Application extends android.app.Application {

    public static final Object lock = new Object();
    public static final Object foregroundLock = new Object();
    public static final Object geoPlaceLock = new Object();
    public static final Object firstRunLock = new Object();

    /**
     * Set in onCreate, which runs before any activity, service or receiver of the process is
     * created.
     */
    public static Application instance;

    // Navigation mode: the location is followed and the services keep running in the background
    public static boolean navigating;
    public static boolean simulating;
    public static boolean inForeground;
    public static boolean pipMode;
    public static boolean toastSuppressed;
    // Set when a favorite's avoid data changed, so the next favorite update re-queues the route
    public static boolean favoriteUpdatePending;
    public static boolean firstRunPending = true;
    public static boolean reportClaimed;

    public static Location lastLocation;
    public static GeoPlace currentGeoPlace;
    // elapsedRealtime at which currentGeoPlace was stored
    public static long currentGeoPlaceTime;
    /**
     * Guarded by lock, unlike currentGeoPlaceTime, which belongs to geoPlaceLock.
     */
    public static long placeTimestamp;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Created before it is installed, so it chains to the handler that was there before
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        // Observes the whole process rather than a single activity, so moving between screens does
        // not count as going to the background.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver(this));
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).registerNetworkCallback(
                new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                new ConnectivityCallback(this));
    }

    public static Location getLastLocation() {
        synchronized (lock) {
            return lastLocation;
        }
    }

    public static void setLastLocation(Location location) {
        synchronized (lock) {
            lastLocation = location;
        }
    }

    public static boolean isNavigating() {
        synchronized (lock) {
            return navigating;
        }
    }

    public static void setNavigating(boolean navigating) {
        synchronized (lock) {
            Application.navigating = navigating;
        }
    }

    public static boolean isSimulating() {
        synchronized (lock) {
            return simulating;
        }
    }

    public static boolean isInForeground() {
        synchronized (foregroundLock) {
            return inForeground;
        }
    }

    public static GeoPlace getCurrentGeoPlace() {
        synchronized (geoPlaceLock) {
            return currentGeoPlace;
        }
    }

    public static void setCurrentGeoPlace(GeoPlace place, long time) {
        synchronized (geoPlaceLock) {
            // Place and time are written under one lock, so readers holding geoPlaceLock see both
            // change together.
            currentGeoPlace = place;
            currentGeoPlaceTime = time;
        }
    }

    public static long getPlaceTimestamp() {
        synchronized (lock) {
            return placeTimestamp;
        }
    }

    public static void setPlaceTimestamp(long time) {
        synchronized (lock) {
            placeTimestamp = time;
        }
    }

    // True once per run: the first caller after start (or after the app was closed) gets true
    public static boolean claimFirstRun() {
        synchronized (firstRunLock) {
            // Read and clear happen under one lock, so of two concurrent callers exactly one gets
            // true.
            boolean pending = firstRunPending;
            firstRunPending = false;
            return pending;
        }
    }

    // True for the first report after start (or after resetReport)
    public static boolean tryClaimReport() {
        synchronized (lock) {
            // Check and set share the lock, so only one caller wins until resetReport clears the
            // flag.
            if (reportClaimed) {
                return false;
            }
            reportClaimed = true;
            return true;
        }
    }

    public static void resetReport() {
        synchronized (lock) {
            reportClaimed = false;
        }
    }
}
