// Stand-in for SupportStreetViewPanoramaFragment.getStreetViewPanoramaAsync, which needs the Play
// services app: the panorama viewer and the Street View coverage live there. Here its view is a plain
// surface (instead of Play services' error text) and the callback gets
// a StreetViewPanorama on a delegate that keeps camera and settings, and answers setPosition with a
// panorama snapped to the 0.0005-degree grid that the local server's Street View metadata uses (same
// "SV<lat>_<lng>" ids), inside the coverage boxes of stubs/server/data/streetview.csv; outside them
// the change listener gets null, as on the device.
package stubs.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A fixed local node stands for the phone here; Play services gives the device's own node.
 */
@Implements(value = SupportStreetViewPanoramaFragment.class, isInAndroidSdk = false)
public class StreetViewStandIn {

	static final double GRID = 0.0005;
	private static Panorama last;

	@RealObject
	private SupportStreetViewPanoramaFragment fragment;
	private Panorama panorama;

	/** The panorama a fragment last handed out, or null. */
	public static Panorama last() {
		fresh();
		return last;
	}

	/** The panorama's view: the viewer is in the Play services app, so a plain surface stands for it. */
	@Implementation
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return MapStandIn.surface(inflater.getContext());
	}

	@Implementation
	public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
		fresh();
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("getStreetViewPanoramaAsync() must be called on the main thread");
		}
		if (panorama == null) {
			panorama = new Panorama();
		}
		last = panorama;
		new Handler(Looper.getMainLooper()).post(() -> callback.onStreetViewPanoramaReady(panorama.panorama));
	}

	/** Starts from the defaults once per test (or run). */
	static void fresh() {
		if (HostState.isNew(StreetViewStandIn.class)) {
			reset();
		}
	}

	/** Back to the defaults (done by itself when a new test starts). */
	public static void reset() {
		last = null;
	}

	/** The panorama's state: where it stands and how its camera looks. */
	public static final class Panorama {
		final Handler main = new Handler(Looper.getMainLooper());
		final StreetViewPanorama panorama;
		StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0f, 0f, 0f);
		StreetViewPanoramaLocation location;
		final Map<String, Boolean> flags = new HashMap<>();
		final Map<String, Object> listeners = new HashMap<>();

		Panorama() {
			panorama = new StreetViewPanorama(StandInMap.proxy(IStreetViewPanoramaDelegate.class, this::on));
		}

		public StreetViewPanorama panorama() {
			return panorama;
		}

		public StreetViewPanoramaLocation location() {
			return location;
		}

		public StreetViewPanoramaCamera camera() {
			return camera;
		}

		private Object on(Method m, Object[] a) {
			String n = m.getName();
			switch (n) {
				case "getPanoramaCamera": return camera;
				case "getStreetViewPanoramaLocation": return location;
				// animateTo sets the camera at once and ignores the duration, unlike Play
				// services, which animates over it.
				case "animateTo":
					StreetViewPanoramaCamera to = (StreetViewPanoramaCamera) a[0];
					camera = to;
					main.post(() -> fire("setOnStreetViewPanoramaCameraChangeListener", to));
					return null;
				case "setPosition":
				case "setPositionWithSource":
					go(at((LatLng) a[0], 50));
					return null;
				case "setPositionWithRadius":
				case "setPositionWithRadiusAndSource":
					go(at((LatLng) a[0], (Integer) a[1]));
					return null;
				case "setPositionWithID":
					go(byId((String) a[0]));
					return null;
				case "enablePanning": flags.put("Panning", (Boolean) a[0]); return null;
				case "enableStreetNames": flags.put("StreetNames", (Boolean) a[0]); return null;
				case "enableUserNavigation": flags.put("UserNavigation", (Boolean) a[0]); return null;
				case "enableZoom": flags.put("Zoom", (Boolean) a[0]); return null;
				case "isPanningGesturesEnabled": return flag("Panning");
				case "isStreetNamesEnabled": return flag("StreetNames");
				case "isUserNavigationEnabled": return flag("UserNavigation");
				case "isZoomGesturesEnabled": return flag("Zoom");
				default:
					if (n.startsWith("setOn")) {
						listeners.put(n, a[0]);
					}
					return StandInMap.dflt(m.getReturnType());
			}
		}

		private boolean flag(String name) {
			Boolean b = flags.get(name);
			return b == null || b;
		}

		private void go(StreetViewPanoramaLocation to) {
			location = to;
			main.post(() -> fire("setOnStreetViewPanoramaChangeListener", to));
		}

		private void fire(String setter, Object arg) {
			Object l = listeners.get(setter);
			if (l != null) {
				StandInMap.call(l, "zzb", arg);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// coverage: the grid and boxes of the local server's Street View metadata

	static StreetViewPanoramaLocation at(LatLng near, int radius) {
		// Panoramas sit only on this grid here: 48.00026 snaps to 48.0005, about 27 m away, so it
		// passes the 50 m default.
		double lat = Math.round(near.latitude / GRID) * GRID, lng = Math.round(near.longitude / GRID) * GRID;
		if (distance(near.latitude, near.longitude, lat, lng) > radius || !covered(lat, lng)) {
			return null;
		}
		return location(lat, lng);
	}

	static StreetViewPanoramaLocation byId(String id) {
		String[] idx = id == null ? new String[0] : id.replace('m', '-').replace("SV", "").split("_");
		try {
			double lat = Long.parseLong(idx[0]) * GRID, lng = Long.parseLong(idx[1]) * GRID;
			return idx.length == 2 && covered(lat, lng) ? location(lat, lng) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	static String id(double lat, double lng) {
		return String.format(Locale.US, "SV%d_%d", Math.round(lat / GRID), Math.round(lng / GRID)).replace('-', 'm');
	}

	/** A panorama with links to its grid neighbours along the four compass directions. */
	static StreetViewPanoramaLocation location(double lat, double lng) {
		List<StreetViewPanoramaLink> links = new ArrayList<>();
		double[][] steps = {{GRID, 0, 0}, {0, GRID, 90}, {-GRID, 0, 180}, {0, -GRID, 270}};
		for (double[] s : steps) {
			if (covered(lat + s[0], lng + s[1])) {
				links.add(new StreetViewPanoramaLink(id(lat + s[0], lng + s[1]), (float) s[2]));
			}
		}
		return new StreetViewPanoramaLocation(links.toArray(new StreetViewPanoramaLink[0]), new LatLng(lat, lng), id(lat, lng));
	}

	private static List<double[]> boxes;

	static synchronized boolean covered(double lat, double lng) {
		// Without a readable streetview.csv every point counts as covered, unlike real Street View
		// coverage.
		if (boxes == null) {
			boxes = new ArrayList<>();
			File csv = dataFile("streetview.csv");
			if (csv != null) {
				try {
					List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
					String[] head = null;
					for (String line : lines) {
						if (line.startsWith("#") || line.trim().isEmpty()) {
							continue;
						}
						String[] f = line.split(",");
						if (head == null) {
							head = f;
							continue;
						}
						Map<String, String> row = new HashMap<>();
						for (int i = 0; i < head.length && i < f.length; i++) {
							row.put(head[i].trim(), f[i].trim());
						}
						boxes.add(new double[] {Double.parseDouble(row.get("south")), Double.parseDouble(row.get("west")),
								Double.parseDouble(row.get("north")), Double.parseDouble(row.get("east"))});
					}
				} catch (Exception e) {
					boxes = null;
					return true;
				}
			} else {
				boxes = null;
				return true;
			}
		}
		for (double[] b : boxes) {
			if (lat >= b[0] && lat <= b[2] && lng >= b[1] && lng <= b[3]) {
				return true;
			}
		}
		return false;
	}

	/** The local server's data: -Dlocalserver.data, else stubs/server/data under the working dir or above. */
	static File dataFile(String name) {
		String property = System.getProperty("localserver.data");
		if (property != null) {
			File f = new File(property, name);
			return f.isFile() ? f : null;
		}
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File f = new File(dir, "stubs/server/data/" + name);
			if (f.isFile()) {
				return f;
			}
		}
		return null;
	}

	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371008.8, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * r * Math.asin(Math.sqrt(h));
	}
}
