// Stand-in for SupportMapFragment.getMapAsync, which needs the Play services app: there the map
// delegate comes from the Play services APK, so without it onMapReady is never called. Here the
// callback gets, on the main thread, a GoogleMap built on StandInMap's recording delegate (one per
// fragment), and CameraUpdateFactory and BitmapDescriptorFactory are set up to match. As on the
// device, the camera is kept in the fragment's saved state across a recreation of the activity.
// Tests read it back with MapStandIn.last() / lastMap() / of(fragment) and act as the user through
// StandInMap (click, clickMarker, clickPoi, gesture ...).
package stubs.host;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Only the calls below are replaced here; the map itself, its camera and its shapes come from
 * StandInMap, not from a Play services map view.
 */
@Implements(value = SupportMapFragment.class, isInAndroidSdk = false)
public class MapStandIn {

	private static final String CAMERA = "stubs.host.MapStandIn.camera";
	private static StandInMap last;

	@RealObject
	private SupportMapFragment fragment;
	private StandInMap state;
	private double[] savedCamera;

	/** The map of the fragment that last asked for one, or null. */
	public static StandInMap last() {
		fresh();
		return last;
	}

	public static GoogleMap lastMap() {
		fresh();
		return last == null ? null : last.map();
	}

	/** The map of this fragment, or null before it asked for one. */
	public static StandInMap of(SupportMapFragment fragment) {
		MapStandIn shadow = Shadow.extract(fragment);
		return shadow.state;
	}

	/** Sets up CameraUpdateFactory and BitmapDescriptorFactory, as creating a map does. */
	public static void initialize() {
		StandInMap.installFactories();
	}

	/** The map's view: the renderer is in the Play services app, so a plain surface stands for it. */
	@Implementation
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		savedCamera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(CAMERA);
		return surface(inflater.getContext());
	}

	/** The plain surface that stands for a Play services view (the map's, the panorama's). */
	static View surface(Context context) {
		FrameLayout surface = new FrameLayout(context);
		surface.setBackgroundColor(0xFF6B7B88); // mid grey: the overlays' light and dark texts both read on it
		return surface;
	}

	/** As the device's map does, the camera is kept in the fragment's saved state, so a recreated activity's map starts there. */
	@Implementation
	public void onSaveInstanceState(Bundle outState) {
		if (state != null) {
			CameraPosition c = state.camera();
			outState.putDoubleArray(CAMERA, new double[] {c.target.latitude, c.target.longitude, c.zoom, c.tilt, c.bearing});
		}
	}

	@Implementation
	public void getMapAsync(OnMapReadyCallback callback) {
		fresh();
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("getMapAsync() must be called on the main thread");
		}
		if (callback == null) {
			throw new NullPointerException("callback must not be null.");
		}
		if (state == null) {
			Context context = fragment.getContext() != null ? fragment.getContext() : RuntimeEnvironment.getApplication();
			Bundle args = fragment.getArguments();
			GoogleMapOptions options = null;
			if (args != null) {
				args.setClassLoader(GoogleMapOptions.class.getClassLoader());
				options = args.getParcelable("MapOptions");
			}
			if (savedCamera != null) {
				double[] c = savedCamera;
				options = (options == null ? new GoogleMapOptions() : options)
						.camera(new CameraPosition(new LatLng(c[0], c[1]), (float) c[2], (float) c[3], (float) c[4]));
			}
			state = new StandInMap(context, fragment, options);
		}
		last = state;
		deliver(callback, 0);
	}

	/** As on the device, the map comes once the fragment is attached; the callback runs on the main thread. */
	private void deliver(OnMapReadyCallback callback, int tries) {
		// Unlike the real fragment, which hands over the map only once it has created its map
		// view, after 50 tries 20 ms apart (about 1 s of main-looper time) the callback here runs
		// even for a fragment that never attached.
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (fragment.getContext() == null && tries < 50) {
				deliver(callback, tries + 1);
				return;
			}
			callback.onMapReady(state.map());
		}, tries == 0 ? 0 : 20);
	}

	/** Starts from the defaults once per test (or run). */
	static void fresh() {
		if (HostState.isNew(MapStandIn.class)) {
			reset();
		}
	}

	/** Back to the defaults (done by itself when a new test starts). */
	public static void reset() {
		last = null;
	}
}
