// Stand-in for fused location (LocationServices' FusedLocationProviderClient and SettingsClient),
// which needs the Play services app: the fused provider runs there, so updates never come. Here the
// client delivers the locations a run feeds it, through the app's LocationCallback / LocationListener
// on the looper or executor the app gave, and answers getLastLocation / getCurrentLocation with the
// latest one. Tests call LocationStandIn.feed(location); the start command sets
// -Dapp.location=lat,lon[,speed,bearing] (a device standing or driving there: one fix at each
// request's interval). The settings check answers satisfied. Without a location permission the
// calls' tasks fail with SecurityException, as the fused provider answers.
package stubs.host;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.DeviceOrientationListener;
import com.google.android.gms.location.DeviceOrientationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class LocationStandIn {

	/** One requestLocationUpdates: the app's callback or listener and where it wants to hear. */
	static final class Registration {
		final Object receiver;
		final Handler handler;
		final Executor executor;
		final long intervalMillis;
		Runnable repeat;

		Registration(Object receiver, Looper looper, Executor executor, LocationRequest request) {
			this.receiver = receiver;
			this.handler = looper == null ? null : new Handler(looper);
			this.executor = executor;
			this.intervalMillis = Math.max(1000L, request.getIntervalMillis());
		}

		void deliver(Location location) {
			Location copy = new Location(location);
			Runnable r = () -> {
				if (receiver instanceof LocationCallback) {
					((LocationCallback) receiver).onLocationResult(LocationResult.create(Collections.singletonList(copy)));
				} else {
					((LocationListener) receiver).onLocationChanged(copy);
				}
			};
			if (executor != null) {
				executor.execute(r);
			} else {
				handler.post(r);
			}
		}
	}

	private static final List<Registration> registrations = new ArrayList<>();
	private static final List<Location> fed = new ArrayList<>();
	private static Location last;

	/** A new fix: every active request hears it, and it becomes the last location. */
	public static synchronized void feed(Location location) {
		fresh();
		Location l = stamp(new Location(location));
		last = l;
		fed.add(l);
		for (Registration r : new ArrayList<>(registrations)) {
			r.deliver(l);
		}
	}

	/** A new fix at this point, now. */
	public static void feed(double latitude, double longitude) {
		Location l = new Location("fused");
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAccuracy(5f);
		feed(l);
	}

	/** The last fix fed (or set by -Dapp.location), or null. */
	public static synchronized Location lastLocation() {
		fresh();
		if (last == null) {
			Location p = fromProperty();
			if (p != null) {
				return p;
			}
		}
		return last == null ? null : new Location(last);
	}

	/** The fixes fed so far, in order. */
	public static synchronized List<Location> fedLocations() {
		fresh();
		return new ArrayList<>(fed);
	}

	/** How many requests for updates are active. */
	public static synchronized int activeRequests() {
		fresh();
		return registrations.size();
	}

	/** The -Dapp.location point as a fresh fix, or null when the property is unset. */
	static Location fromProperty() {
		String v = System.getProperty("app.location");
		if (v == null || v.trim().isEmpty()) {
			return null;
		}
		String[] f = v.split(",");
		Location l = new Location("fused");
		l.setLatitude(Double.parseDouble(f[0].trim()));
		l.setLongitude(Double.parseDouble(f[1].trim()));
		l.setAccuracy(5f);
		if (f.length > 2) {
			l.setSpeed(Float.parseFloat(f[2].trim()));
		}
		if (f.length > 3) {
			l.setBearing(Float.parseFloat(f[3].trim()));
		}
		return stamp(l);
	}

	/** A fix without a time gets "now", as a fresh fix from the provider has. */
	static Location stamp(Location l) {
		if (l.getTime() == 0) {
			l.setTime(System.currentTimeMillis());
		}
		if (l.getElapsedRealtimeNanos() == 0) {
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		}
		if (l.getProvider() == null) {
			l.setProvider("fused");
		}
		return l;
	}

	static synchronized Task<Void> register(Context context, Object receiver, Looper looper, Executor executor, LocationRequest request) {
		fresh();
		SecurityException denied = denied(context);
		if (denied != null) {
			return Tasks.forException(denied);
		}
		if (looper == null && executor == null) {
			looper = Looper.myLooper();
			if (looper == null) {
				throw new IllegalStateException("Can't create handler inside thread that has not called Looper.prepare()");
			}
		}
		unregister(receiver);
		Registration r = new Registration(receiver, looper, executor, request);
		registrations.add(r);
		// The provider answers a new request soon with where the device is.
		Location now = lastLocation();
		if (now != null) {
			r.deliver(now);
		}
		if (fromProperty() != null && r.handler != null) {
			r.repeat = new Runnable() {
				@Override
				public void run() {
					synchronized (LocationStandIn.class) {
						if (!registrations.contains(r)) {
							return;
						}
						Location next = last != null ? new Location(last) : fromProperty();
						next.setTime(System.currentTimeMillis());
						next.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
						r.deliver(next);
					}
					r.handler.postDelayed(this, r.intervalMillis);
				}
			};
			r.handler.postDelayed(r.repeat, r.intervalMillis);
		}
		return Tasks.forResult(null);
	}

	static synchronized void unregister(Object receiver) {
		fresh();
		for (Registration r : new ArrayList<>(registrations)) {
			if (r.receiver == receiver) {
				registrations.remove(r);
				if (r.repeat != null) {
					r.handler.removeCallbacks(r.repeat);
				}
			}
		}
	}

	static SecurityException denied(Context context) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations.");
		}
		return null;
	}

	@Implementation
	protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedClient(context);
	}

	@Implementation
	protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
		return new FusedClient(activity);
	}

	@Implementation
	protected static SettingsClient getSettingsClient(Context context) {
		return new Settings();
	}

	@Implementation
	protected static SettingsClient getSettingsClient(Activity activity) {
		return new Settings();
	}

	/** Starts from the defaults once per test (or run). */
	static void fresh() {
		if (HostState.isNew(LocationStandIn.class)) {
			reset();
		}
	}

	/** Back to the defaults (done by itself when a new test starts). */
	public static synchronized void reset() {
		for (Registration r : registrations) {
			if (r.repeat != null) {
				r.handler.removeCallbacks(r.repeat);
			}
		}
		registrations.clear();
		fed.clear();
		last = null;
	}

	/** The fused client the app gets. */
	static final class FusedClient implements FusedLocationProviderClient {
		final Context context;

		FusedClient(Context context) {
			this.context = context;
		}

		/**
		 * This stub answers a null ApiKey, while the public client answers a non-null key for its
		 * API.
		 */
		@Override
		public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
			return null;
		}

		@Override
		public Task<Location> getLastLocation() {
			SecurityException denied = denied(context);
			return denied != null ? Tasks.forException(denied) : Tasks.forResult(lastLocation());
		}

		@Override
		public Task<Location> getLastLocation(LastLocationRequest request) {
			return getLastLocation();
		}

		@Override
		public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
			return getLastLocation();
		}

		@Override
		public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
			return getLastLocation();
		}

		@Override
		public Task<LocationAvailability> getLocationAvailability() {
			// The task here gives null, while the public client gives a LocationAvailability
			// object.
			return Tasks.forResult(null);
		}

		@Override
		public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationListener listener) {
			return register(context, listener, null, executor, request);
		}

		@Override
		public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
			return register(context, listener, looper, null, request);
		}

		@Override
		public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
			return register(context, callback, looper, null, request);
		}

		@Override
		public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationCallback callback) {
			return register(context, callback, null, executor, request);
		}

		@Override
		public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
			SecurityException denied = denied(context);
			return denied != null ? Tasks.forException(denied) : Tasks.forResult(null);
		}

		@Override
		public Task<Void> removeLocationUpdates(LocationListener listener) {
			unregister(listener);
			return Tasks.forResult(null);
		}

		@Override
		public Task<Void> removeLocationUpdates(LocationCallback callback) {
			unregister(callback);
			return Tasks.forResult(null);
		}

		@Override
		public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
			return Tasks.forResult(null);
		}

		@Override
		public Task<Void> flushLocations() {
			return Tasks.forResult(null);
		}

		@Override
		public Task<Void> setMockMode(boolean mockMode) {
			return Tasks.forResult(null);
		}

		@Override
		public Task<Void> setMockLocation(Location location) {
			feed(location);
			return Tasks.forResult(null);
		}

		@Override
		public Task<Void> requestDeviceOrientationUpdates(DeviceOrientationRequest request, Executor executor, DeviceOrientationListener listener) {
			return Tasks.forResult(null);
		}

		@Override
		public Task<Void> requestDeviceOrientationUpdates(DeviceOrientationRequest request, DeviceOrientationListener listener, Looper looper) {
			return Tasks.forResult(null);
		}

		@Override
		public Task<Void> removeDeviceOrientationUpdates(DeviceOrientationListener listener) {
			return Tasks.forResult(null);
		}
	}

	/** The settings client: location is on and usable. */
	static final class Settings implements SettingsClient {
		@Override
		public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
			return null;
		}

		@Override
		public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
			LocationSettingsStates states = new LocationSettingsStates(true, true, false, true, true, false);
			return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, states)));
		}

		@Override
		public Task<Boolean> isGoogleLocationAccuracyEnabled() {
			return Tasks.forResult(true);
		}
	}
}
