// Stand-in for the Places SDK client (Places.initialize... / createClient), which needs the Play
// services app and Google's Places service: here fetchPlace answers from local state, the places
// the map stand-in's POI taps made known (StandInMap.clickPoi) plus what tests put() and a small
// fixed table, with only the fields asked for, as the service does; an unknown id fails with
// NOT_FOUND. fetchResolvedPhotoUri answers a local file URI (a PNG written under the app's cache
// dir) for the place's photo metadata. Other calls fail as unsupported here.
package stubs.host;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FetchResolvedPhotoUriRequest;
import com.google.android.libraries.places.api.net.FetchResolvedPhotoUriResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

@Implements(value = Places.class, isInAndroidSdk = false)
public class PlacesStandIn {

	/** A place the stand-in knows: id, name, where, address. */
	static final class Known {
		final String id, name, address;
		final LatLng location;

		Known(String id, String name, LatLng location, String address) {
			this.id = id;
			this.name = name;
			this.location = location;
			this.address = address;
		}
	}

	private static final Map<String, Known> places = new LinkedHashMap<>();
	private static final List<String> fetched = new ArrayList<>();
	private static String apiKey;
	private static Context appContext;

	static {
		seed();
	}

	/** The small fixed table (points the local server's data also covers). */
	private static void seed() {
		put("ChIJstandin-harrisburg", "Harrisburg", new LatLng(40.2732, -76.8867), "Harrisburg, PA 17101, USA");
		put("ChIJstandin-carlisle", "Carlisle", new LatLng(40.2010, -77.1889), "Carlisle, PA 17013, USA");
	}

	/** Makes a place known to fetchPlace (address may be null). */
	public static synchronized void put(String id, String name, LatLng location, String address) {
		fresh();
		if (id != null) {
			places.put(id, new Known(id, name, location, address));
		}
	}

	/** The place ids the app fetched, in order. */
	public static synchronized List<String> fetchedIds() {
		fresh();
		return new ArrayList<>(fetched);
	}

	/** The API key the app initialised Places with, or null. */
	public static String apiKey() {
		fresh();
		return apiKey;
	}

	@Implementation
	protected static void initializeWithNewPlacesApiEnabled(Context context, String key) {
		initializeWithNewPlacesApiEnabled(context, key, null);
	}

	/**
	 * The locale is ignored here, while the real Places SDK uses it for the language of the places
	 * it returns.
	 */
	@Implementation
	protected static synchronized void initializeWithNewPlacesApiEnabled(Context context, String key, Locale locale) {
		fresh();
		if (context == null) {
			throw new NullPointerException("Application context must not be null.");
		}
		if (key == null || key.trim().isEmpty()) {
			throw new IllegalArgumentException("API Key must not be null or empty.");
		}
		apiKey = key;
		appContext = context.getApplicationContext();
	}

	@Implementation
	protected static synchronized boolean isInitialized() {
		fresh();
		return apiKey != null;
	}

	@Implementation
	protected static synchronized void deinitialize() {
		fresh();
		apiKey = null;
	}

	@Implementation
	protected static synchronized PlacesClient createClient(Context context) {
		fresh();
		if (apiKey == null) {
			throw new IllegalStateException("Places must be initialized first.");
		}
		return StandInMap.proxy(PlacesClient.class, (m, a) -> {
			switch (m.getName()) {
				case "fetchPlace": return fetchPlace((FetchPlaceRequest) a[0]);
				case "fetchResolvedPhotoUri": return fetchPhotoUri(context, (FetchResolvedPhotoUriRequest) a[0]);
				default:
					if (m.getReturnType() == com.google.android.gms.tasks.Task.class) {
						return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, "Not supported by the stand-in")));
					}
					return null;
			}
		});
	}

	/** Starts from the defaults once per test (or run). */
	static void fresh() {
		if (HostState.isNew(PlacesStandIn.class)) {
			reset();
		}
	}

	/** Back to the defaults (done by itself when a new test starts). */
	public static synchronized void reset() {
		places.clear();
		fetched.clear();
		apiKey = null;
		seed();
	}

	static synchronized com.google.android.gms.tasks.Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
		fresh();
		fetched.add(request.getPlaceId());
		Known k = places.get(request.getPlaceId());
		if (k == null) {
			return Tasks.forException(new ApiException(new Status(9013, "NOT_FOUND: " + request.getPlaceId())));
		}
		// Only the fields in this switch are filled here; any other requested field (a rating,
		// opening hours, types) stays unset, where the service fills every requested field the
		// place has.
		List<Place.Field> fields = request.getPlaceFields();
		Place.Builder b = Place.builder();
		for (Place.Field f : fields) {
			switch (f) {
				case ID: b.setId(k.id); break;
				case DISPLAY_NAME: b.setDisplayName(k.name); break;
				case LOCATION: b.setLocation(k.location); break;
				case FORMATTED_ADDRESS: b.setFormattedAddress(k.address); break;
				case VIEWPORT:
					if (k.location != null) {
						// A fixed box of 0.005 degrees each way around the location, e.g.
						// Harrisburg's viewport spans latitudes 40.2682 to 40.2782, where the
						// service gives the place's own extent.
						double d = 0.005;
						b.setViewport(new LatLngBounds(new LatLng(k.location.latitude - d, k.location.longitude - d),
								new LatLng(k.location.latitude + d, k.location.longitude + d)));
					}
					break;
				case PHOTO_METADATAS: b.setPhotoMetadatas(Collections.singletonList(photo(k))); break;
				default: break;
			}
		}
		return Tasks.forResult(FetchPlaceResponse.newInstance(b.build()));
	}

	/** One photo per place; its names are those the new Places API uses. */
	static PhotoMetadata photo(Known k) {
		// Every place has exactly one photo here, always 800 x 600 with the same attribution,
		// where the service gives each place its own photos and sizes.
		PhotoMetadata.Builder b = PhotoMetadata.builder("places/" + k.id + "/photos/0");
		b.setWidth(800);
		b.setHeight(600);
		b.setAttributions("<a href=\"https://example.com/\">Stand-in photographer</a>");
		b.zzb("places/" + k.id + "/photos/0");
		return b.build();
	}

	static com.google.android.gms.tasks.Task<FetchResolvedPhotoUriResponse> fetchPhotoUri(Context context, FetchResolvedPhotoUriRequest request) {
		PhotoMetadata photo = request.getPhotoMetadata();
		int w = request.getMaxWidth() != null ? Math.min(request.getMaxWidth(), photo.getWidth()) : photo.getWidth();
		int h = request.getMaxHeight() != null ? Math.min(request.getMaxHeight(), photo.getHeight()) : photo.getHeight();
		if (w < photo.getWidth() || h < photo.getHeight()) {
			double s = Math.min((double) w / photo.getWidth(), (double) h / photo.getHeight());
			w = Math.max(1, (int) (photo.getWidth() * s));
			h = Math.max(1, (int) (photo.getHeight() * s));
		}
		String name = photo.zzb() != null ? photo.zzb() : photo.zza();
		File dir = new File((appContext != null ? appContext : context).getCacheDir(), "places-photos");
		File file = new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_") + "-" + w + "x" + h + ".png");
		try {
			if (!file.isFile()) {
				dir.mkdirs();
				BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setColor(new Color(0x6d8fb3));
				g.fillRect(0, 0, w, h);
				g.setColor(new Color(0x4b7a3a));
				g.fillRect(0, h * 2 / 3, w, h - h * 2 / 3);
				g.setColor(Color.WHITE);
				g.drawString(name, 8, 20);
				g.dispose();
				ImageIO.write(image, "png", file);
			}
		} catch (IOException e) {
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, e.getMessage())));
		}
		return Tasks.forResult(FetchResolvedPhotoUriResponse.newInstance(Uri.fromFile(file)));
	}
}
