// Stand-in for the device's geocoding backend behind the platform Geocoder, which answers nothing
// under Robolectric: names are looked up and points reverse-geocoded in the local server's gazetteer
// (stubs/server/data/gazetteer.csv, through GeoHost, the web geocoder stand-in on the same data), and
// each place is answered as an Address filled as the platform fills it.
package stubs.host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.server.GeoHost;

@Implements(Geocoder.class)
public class GeocoderStandIn {

	/** How far (metres) from a point its places are found, as the web geocoder stand-in answers. */
	private static final double NEAR = 50000;

	@Implementation
	protected static boolean isPresent() {
		// Always true here; the platform answers false when the device has no geocoding backend.
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
			throw new IllegalArgumentException("latitude or longitude out of range: " + latitude + "," + longitude);
		}
		return addresses(GeoHost.near(latitude, longitude, NEAR, false), maxResults);
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		return addresses(GeoHost.named(locationName, null), maxResults);
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
			double upperRightLatitude, double upperRightLongitude) {
		return addresses(GeoHost.named(locationName, new double[]{lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude, upperRightLongitude}),
				maxResults);
	}

	private static List<Address> addresses(List<GeoHost.Place> places, int maxResults) {
		List<Address> out = new ArrayList<>();
		for (GeoHost.Place p : places.subList(0, Math.max(0, Math.min(maxResults, places.size())))) {
			Address a = new Address(Locale.getDefault());
			boolean city = p.kind.equals("city");
			a.setFeatureName(p.kind.equals("address") ? p.number : city ? p.city : p.street);
			if (p.kind.equals("address")) {
				a.setSubThoroughfare(p.number);
			}
			if (!city) {
				a.setThoroughfare(p.street);
				a.setPostalCode(p.zip);
			}
			a.setLocality(p.city);
			a.setSubAdminArea(p.county);
			a.setAdminArea(p.state);
			a.setCountryName(p.country);
			a.setCountryCode(p.countryCode);
			a.setAddressLine(0, p.formatted());
			a.setLatitude(p.lat);
			a.setLongitude(p.lng);
			out.add(a);
		}
		return out;
	}
}
