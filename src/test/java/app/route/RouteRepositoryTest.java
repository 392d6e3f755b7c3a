/*
 * Runs RouteRepository under the ServiceHost rule, whose static helpers route, place, storeRoute
 * and app supply a route template, places, storage and the application. Each test stores a route
 * through request, then reads placemarks, the route file or the nearest route state back through
 * the instance fetched in setUp.
 */
package app.route;

import static com.albetia.smarttruckroute4.services.ServiceHost.*;
import static org.junit.Assert.*;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.services.ServiceHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The route request, route file and route table rules that the route jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RouteRepositoryTest {
    @Rule
    public final ServiceHost host = new ServiceHost();
    private RouteRepository repository;

    @Before
    public void setUp() {
        repository = RouteRepository.getInstance2();
    }

    /**
     * Copies the template, sets start and end and at most one via point; the result is
     * storeRoute's code, 0 meaning stored in these tests.
     */
    private static int request(GeoPlace start, GeoPlace via, GeoPlace end) {
        Route.Builder builder = new Route.Builder(route());
        builder.startPosition = start;
        builder.endPosition = end;
        if (via != null) {
            builder.via.add(via);
        }
        return storeRoute(builder.build());
    }

    @Test
    public void arrivalsCarryTheirStopAndRegion() {
        GeoPlace via = place(40.2010, -77.1890);
        GeoPlace end = place(39.9526, -75.1652);
        assertEquals(0, request(place(40.2732, -76.8867), via, end));
        List<Placemark> placemarks = repository.loadPlacemarks();
        // The first placemark carries country and region for its position.
        assertEquals("US", placemarks.get(0).country);
        assertEquals("PA", placemarks.get(0).region);
        int arrivals = 0;
        for (Placemark placemark : placemarks) {
            // Type 12 placemarks are arrivals: the first must sit on the via point and the second
            // on the end.
            if (placemark.type == 12) {
                assertEquals(arrivals++ == 0 ? via.latLon : end.latLon, placemark.geoPlace.latLon);
            }
        }
        assertEquals(2, arrivals);
        // The last placemark is at the destination, so its remaining distance is near zero.
        assertEquals(0.0, placemarks.get(placemarks.size() - 1).distToDest, 0.5);
    }

    @Test
    public void routeFileFaultsHaveTheirOwnCodes() throws Exception {
        File file = new File(app().getFilesDir(), "route.kml");
        file.delete();
        // A missing file gives 5, unparsable text 6, and valid KML with no route 7; rebuildViews
        // reports the same 7.
        assertEquals(5, repository.loadRouteFromFile());
        Files.write(file.toPath(), "not a route".getBytes(StandardCharsets.UTF_8));
        assertEquals(6, repository.loadRouteFromFile());
        Files.write(file.toPath(), "<kml xmlns:tt=\"http://www.albetia.com/kml\"><Document/></kml>".getBytes(StandardCharsets.UTF_8));
        assertEquals(7, repository.loadRouteFromFile());
        assertEquals(7, repository.rebuildViews());
    }

    @Test
    public void positionIsMatchedToTheRouteAndItsDirection() {
        // No route is stored yet in this test, and the match reports routeId 1.
        assertEquals(1, repository.findNearestRouteState(new LatLon(40.25, -76.95), 270f, 20f, false).routeId);
        // The route runs west along one latitude, from -76.8867 to -77.1890.
        assertEquals(0, request(place(40.2732, -76.8867), null, place(40.2732, -77.1890)));
        List<LatLon> shape = repository.loadRouteLatLons();
        LatLon onRoute = shape.get(shape.size() / 2);
        // Heading 270 is west, along the route, so the match is routeId 0.
        RouteLeg ahead = repository.findNearestRouteState(onRoute, 270f, 20f, false);
        assertEquals(0, ahead.routeId);
        // the callers read midTime as the metres and midDistance as the minutes to the destination
        assertTrue(ahead.midTime > 5000 && ahead.midTime < 20000);
        // Heading 90 runs against the route and yields routeId 3.
        assertEquals(3, repository.findNearestRouteState(onRoute, 90f, 20f, false).routeId);
    }
}
