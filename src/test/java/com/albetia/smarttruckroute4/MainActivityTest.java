/*
 * Robolectric tests that drive MainActivity end to end through what a driver sees and does. Each
 * test sets preferences or stored data, feeds a position through LocationStandIn, launches the
 * screen with start(), then acts through map gestures, taps, links or broadcasts. Work the screen
 * hands to background services is recorded by RecordingJobScheduler, taken by its action string
 * and run explicitly, so the test sets the order of background steps. setUp starts a local server
 * and points the app's hosts at it before any launch. The static helpers search the map's markers,
 * polylines and circles and the view tree to make the assertions.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.map.WebSocketClient;
import app.map.util.ChatConnection;
import app.ui2.ChatBotFragment;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.settings.SettingsPrefs;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import java.util.Map;
import org.robolectric.shadows.ShadowSettings;
import stubs.host.LicensorStandIn;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.messaging.RemoteMessage;

import app.map.util.GpsUtils;
import app.route.FirebaseMessagingContract;
import app.route.PoiContract;
import app.route.RouteRepository;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;

import com.albetia.smarttruckroute4.services.FirebaseJobIntentService;
import com.albetia.smarttruckroute4.services.MapShapesJobIntentService;
import com.albetia.smarttruckroute4.services.MyFirebaseMessagingService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.ServiceHost;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.LocationStandIn;
import stubs.host.MapStandIn;
import stubs.host.StandInMap;
import stubs.host.StartApp;
import stubs.server.LocalServer;

/**
 * Registering RecordingJobScheduler as a shadow means enqueued work is kept for take() rather than
 * run on its own; without running it, no request reaches the local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.RecordingJobScheduler.class)
public class MainActivityTest {

    /**
     * Local HTTP server for one test; setUp passes its base URL to the app through the "app.hosts"
     * system property.
     */
    private LocalServer server;
    /**
     * Static so that tearDown and the static helpers such as firstMessage reach the screen under
     * test. start() replaces it, while recreate() and newIntent() act on the same controller, so
     * shown.get() returns the newest instance after a recreation.
     */
    private static ActivityController<MainActivity> shown;

    /**
     * The order matters: the server starts on port 0, so the system picks a free port, and only
     * then can its URL go into "app.hosts". The service host gets a new process and the
     * permissions are granted before it goes online, and all of this happens before any test
     * launches the activity.
     */
    @Before
    public void setUp() {
        System.setProperty("robolectric.bindRealServices", "true");
        // A new server for each test, so nothing a test left on it carries into the next.
        server = LocalServer.start(0);
        System.setProperty("app.hosts", server.baseUrl());
        // pushMessageNotificationShowsTheMessageAndMarksItRead calls this again to launch from a
        // notification as if the app were not running.
        ServiceHost.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the application's shadow, so every activity and service in the test has both
        // location permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ServiceHost.online();
        // day theme, so that the first fix does not recreate the activity for the night theme
        GpsUtils.getAppPreferences(app).edit().putInt("DAY_NIGHT_MODE", 1).commit();
    }

    /**
     * The teardown runs in the reverse order of setUp: first the screen, then the server, then the
     * two system properties, so the next setUp starts from clean properties on a new port.
     */
    @After
    public void tearDown() {
        // closed as the user leaves it, so that its receivers don't hear the next test's broadcasts
        shown.pause().stop().destroy();
        // Stopped only after the activity is destroyed, so the activity is gone before its server
        // stops.
        server.stop();
        System.clearProperty("app.hosts");
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * setup() runs the activity through create, start, resume and visible. The main looper is then
     * advanced by two simulated seconds so that posted and delayed work, such as the map becoming
     * ready and the first position arriving, is done before the test looks. The controller is kept
     * in shown for tearDown and later recreations.
     */
    static MainActivity start(Intent intent) {
        shown = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shown.get();
    }

    /**
     * The intent the package manager gives for launching the app, as the home screen would start
     * it.
     */
    static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Returns the first visible marker within 1e-6 degrees of the point on both axes, or null.
     * That is about 0.11 m of latitude, so only the exact coordinates fed in match. Hidden markers
     * are skipped, so a marker that is kept but hidden counts as absent.
     */
    static Marker visibleMarkerAt(StandInMap map, double lat, double lon) {
        for (Marker marker : map.markers()) {
            LatLng p = marker.getPosition();
            if (marker.isVisible() && Math.abs(p.latitude - lat) < 1e-6 && Math.abs(p.longitude - lon) < 1e-6) {
                return marker;
            }
        }
        return null;
    }

    /**
     * A position fed before launch must be marked once the map is ready. A second one fed while
     * the screen runs must get a visible marker after the looper idles.
     */
    @Test
    public void launcherShowsTheMapAndTheFedLocation() {
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());

        StandInMap map = MapStandIn.of(activity.mapFragment);
        // The string is the assertion's failure message: googleMap is null until the map's ready
        // callback has run.
        assertNotNull("onMapReady", activity.googleMap);
        assertNotNull(visibleMarkerAt(map, 40.2732, -76.8867));

        LocationStandIn.feed(40.2801, -76.8802);
        // idle() runs only what is already due, without advancing the clock, which is enough to
        // deliver the new position.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(visibleMarkerAt(map, 40.2801, -76.8802));
    }

    /**
     * A route link on a VIEW intent enqueues create_route. Running it against the local server
     * ends in the refusal dialog, and no line is drawn to the destination.
     */
    @Test
    public void routeLinkEndsAtTheSubscriptionDialog() {
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(view("https://navlink.example/via/truck?daddr=Pier+A@40.7,-74.0"));

        // take() hands back the recorded work for that action, or null if none was enqueued; the
        // message labels that failure.
        Intent work = StartApp.RecordingJobScheduler.take(CREATE_ROUTE);
        assertNotNull("create_route enqueued", work);
        // The service is created and its onHandleWork called on the test thread, so the route
        // request has finished before the looper idles and delivers the result to the screen.
        Robolectric.buildService(RouteJobIntentService.class, work).create().get().onHandleWork(work);
        shadowOf(Looper.getMainLooper()).idle();

        // the route engine refuses a device without a subscription (-3): the licence gate
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        // The expected text comes from a resource looked up by its numeric id and is matched
        // against every shown TextView in the dialog's window.
        assertTrue(showsText(refusal.getWindow().getDecorView(), activity.getString(2132019006)));
        assertFalse(hasLineTo(MapStandIn.of(activity.mapFragment), 40.7, -74.0));
    }

    /**
     * Jobs.route writes a route before launch, so the screen must draw it from storage alone,
     * without a route request.
     */
    @Test
    public void storedRouteIsDrawnOnTheMap() {
        // a route kept from an accepted request (the test's own route file: the route engine refuses this device)
        Jobs.route(Jobs.place("Harrisburg", 40.2732, -76.8867), Jobs.place("Pier A", 40.7, -74.0));
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());

        assertTrue(hasLineTo(MapStandIn.of(activity.mapFragment), 40.7, -74.0));
    }

    /**
     * With a stored route, the summary panel names the destination and shows the distance; the go
     * control then swaps the summary for the navigation panel.
     */
    @Test
    public void routeSummaryGoStartsNavigation() {
        Jobs.route(Jobs.place("Harrisburg", 40.2732, -76.8867), Jobs.place("Pier A", 40.7, -74.0));
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());

        // after a route: the summary with where it ends, its time and distance, and the go control
        View summary = activity.findViewById(R.id.main_infocard_panel);
        assertTrue(showsText(summary, "Pier A"));
        // isShown() is true only if the view and all its ancestors are visible, so this also
        // checks that the panel around it is open.
        assertTrue(activity.findViewById(R.id.main_route_distance).isShown());
        activity.findViewById(R.id.main_hide_map_panel).performClick();
        // Two simulated seconds for the panel change to finish before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(activity.navPanelFragment.isVisible());
        assertFalse(summary.isShown());
    }

    /**
     * The summary's new-route control opens SearchActivity. Its dismiss control asks for
     * confirmation, and confirming drops the stored route, the panel and the line on the map.
     */
    @Test
    public void routeSummaryPlansANewRouteOrClearsTheRoute() {
        Jobs.route(Jobs.place("Harrisburg", 40.2732, -76.8867), Jobs.place("Pier A", 40.7, -74.0));
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());

        activity.findViewById(R.id.map_info_new_route).performClick();
        // getNextStartedActivity() removes and returns the oldest intent the activity started, so
        // each call checks a single start.
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.map_info_alert_dismiss).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The repository, the panel and the map are checked only after the confirmation's posted
        // work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RouteRepository.getInstance2().hasRoute());
        assertFalse(activity.findViewById(R.id.main_infocard_panel).isShown());
        assertFalse(hasLineTo(MapStandIn.of(activity.mapFragment), 40.7, -74.0));
    }

    /**
     * The shortcut intent is built from the app's own shortcuts resource, so the test follows
     * whatever action and target class that resource declares.
     */
    @Test
    public void routeToShortcutOpensTheSearch() throws Exception {
        // the launcher shortcut as the app declares it
        Intent shortcut = null;
        // The XML events are scanned until the first <intent> element. If there is none, shortcut
        // stays null and the getAction() call below fails the test.
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.shortcuts);
        for (int e = xml.next(); e != XmlResourceParser.END_DOCUMENT && shortcut == null; e = xml.next()) {
            if (e == XmlResourceParser.START_TAG && "intent".equals(xml.getName())) {
                // Android attributes are looked up by their namespace URI; the intent is given the
                // declared action and an explicit package and class.
                String android = "http://schemas.android.com/apk/res/android";
                shortcut = new Intent(xml.getAttributeValue(android, "action")).setClassName(
                        xml.getAttributeValue(android, "targetPackage"), xml.getAttributeValue(android, "targetClass"));
            }
        }
        assertEquals("com.albetia.smarttruckroute4.au.route_to", shortcut.getAction());
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(shortcut);

        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A stored route that asks for an alternate draws it as trafficPolyline. Tapping that line
     * enqueues switch_to_alt_route, and running it moves the alternate's points onto
     * routePolyline.
     */
    @Test
    public void tappedAlternateRouteIsDrawnAsTheRoute() {
        // a route kept from an accepted request with its alternate (the test's own route file)
        Route.Builder asked = new Route.Builder();
        asked.startPosition = Jobs.place("Harrisburg", 40.2732, -76.8867);
        asked.endPosition = Jobs.place("Carlisle", 40.2010, -77.1890);
        asked.type = Route.TYPE_TRUCK_QUICKEST;
        asked.showAlternate = true;
        // storeRoute must return 0 before the test goes on to launch.
        assertEquals(0, ServiceHost.storeRoute(asked.build()));
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());
        // Captured before the tap, because after the switch routePolyline must carry exactly these
        // points.
        List<LatLng> alternate = activity.trafficPolyline.getPoints();

        MapStandIn.of(activity.mapFragment).clickPolyline(activity.trafficPolyline);
        Jobs.run(RouteJobIntentService.class, StartApp.RecordingJobScheduler.take(
                "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.action.switch_to_alt_route"));
        assertEquals(alternate, activity.routePolyline.getPoints());
        // The alternate line is still shown after the switch.
        assertTrue(activity.trafficPolyline.isVisible());
    }

    /**
     * With the wind threshold lowered to 5, the weather job along a stored route must add wind
     * markers, and no two of them may share a position.
     */
    @Test
    public void windAlongTheRouteIsMarkedOncePerObservation() {
        GpsUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit().putString("PREFS_HIGH_WINDS_ALONG_THE_ROUTE_MIN_SPEED_MPH2", "5").commit();
        Jobs.route(Jobs.place("Harrisburg", 40.2732, -76.8867), Jobs.place("Carlisle", 40.2010, -77.1890));
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());
        Jobs.run(WeatherGovJobIntentService.class, StartApp.RecordingJobScheduler.take(
                "com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.action.query_weather_along_the_route"));

        List<LatLng> winds = new ArrayList<>();
        for (Marker marker : MapStandIn.of(activity.mapFragment).markers()) {
            // Wind markers are told apart by a title such as "12 mph" or "20 km/h". Markers with
            // no title or any other title are skipped.
            if (marker.getTitle() != null && marker.getTitle().matches("\\d+ (mph|km/h)")) {
                winds.add(marker.getPosition());
            }
        }
        assertFalse(winds.isEmpty());
        // The set drops positions that appear twice, so the sizes match only if each wind marker
        // is at a distinct point: two markers at one spot would give 2 against 1.
        assertEquals(new HashSet<>(winds).size(), winds.size());
    }

    /**
     * An area to avoid is stored through the shapes service and drawn when the layer refreshes. It
     * must appear once, not again on top of the first drawing, and tapping it must offer its
     * deletion.
     */
    @Test
    public void avoidedAreaIsDrawnOnceAndTappingItOffersItsDeletion() {
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());
        StandInMap map = MapStandIn.of(activity.mapFragment);
        // an area to avoid, as the place card's avoid panel asks for it
        activity.insertCircle(Jobs.place("Depot", 40.3000, -76.9000), 500.0);
        // SHAPES is the shared action prefix; the insert only stores the circle, and the next
        // query draws it.
        Jobs.run(MapShapesJobIntentService.class, StartApp.RecordingJobScheduler.take(SHAPES + "insert_circle"));
        // the layer's next refresh, after the map moved
        map.gesture(new CameraPosition(new LatLng(40.3000, -76.9000), 14f, 0f, 0f));
        // One simulated second lets the camera move settle, so the refresh is enqueued as
        // query_in_bounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Jobs.run(MapShapesJobIntentService.class, StartApp.RecordingJobScheduler.take(SHAPES + "query_in_bounds"));
        List<Circle> avoided = circlesAt(map, new LatLng(40.3000, -76.9000));
        // Exactly one circle at the centre: the inserted one, drawn once by the refresh.
        assertEquals(1, avoided.size());

        // The tap opens the map toolbar. Its address button removes the circle, and no circle is
        // left at that centre.
        map.clickCircle(avoided.get(0));
        assertTrue(activity.mapToolbarView.isShown());
        activity.findViewById(R.id.main_address_button).performClick();
        assertTrue(circlesAt(map, new LatLng(40.3000, -76.9000)).isEmpty());
    }

    /**
     * Collects the circles whose centre equals the given point exactly. There is no tolerance,
     * unlike visibleMarkerAt, so callers pass the same coordinates the circle was created with.
     */
    static List<Circle> circlesAt(StandInMap map, LatLng center) {
        List<Circle> found = new ArrayList<>();
        for (Circle circle : map.circles()) {
            if (circle.getCenter().equals(center)) {
                found.add(circle);
            }
        }
        return found;
    }

    /**
     * Ends with "action.", so a test adds only the action's last word, such as "insert_circle".
     */
    static final String SHAPES = "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.action.";

    /**
     * A geo: link with a coordinate query and a label in parentheses opens the place card named
     * "Pier A", with the '+' read as a space, and moves the camera onto the point.
     */
    @Test
    public void geoLinkShowsThePlaceCard() {
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(view("geo:40.7,-74.0?q=40.7,-74.0(Pier+A)"));

        assertTrue(activity.infocardFragment.isVisible());
        View card = activity.infocardFragment.getView();
        assertTrue(showsText(card, "Pier A"));
        assertEquals(40.7, MapStandIn.of(activity.mapFragment).camera().target.latitude, 1e-6);
        // no route: the route links stay hidden; the report link opens the report form
        assertFalse(card.findViewById(R.id.infocard_link_remove).isShown());
        // With no route, the remove link stays hidden; the share-position link's first clickable
        // span opens the report form inside the card.
        TextView report = card.findViewById(R.id.infocard_link_share_position);
        ((Spanned) report.getText()).getSpans(0, report.length(), ClickableSpan.class)[0].onClick(report);
        assertTrue(card.findViewById(R.id.compose_container).isShown());
        // the report is sent and the driver reads so
        activity.infocardFragment.subjectSpinner.setSelection(1);
        activity.infocardFragment.bodyEditText.setText("Gate closed");
        activity.infocardFragment.reportButton.performClick();
        Jobs.run(ReportJobIntentService.class, StartApp.RecordingJobScheduler.take("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.action.report"));
        assertEquals("Report sent. Thank you.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * A long press opens a card for the pressed point. Its route button enqueues a route from the
     * current position to that point and closes the card.
     */
    @Test
    public void placeCardFromALongPressRoutesToThatPlace() {
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());
        MapStandIn.of(activity.mapFragment).longClick(new LatLng(40.3, -76.9));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.infocardFragment.isVisible());
        // the card's address and its distance from here
        assertTrue(activity.infocardFragment.getView().findViewById(R.id.avoid_text).isShown());
        // The distance line is in kilometres, so it contains " km ".
        assertTrue(((TextView) activity.infocardFragment.getView().findViewById(R.id.distance_text)).getText().toString().contains(" km "));

        activity.infocardFragment.getView().findViewById(R.id.routeFromButton).performClick();
        Route route = routeOf(StartApp.RecordingJobScheduler.take(CREATE_ROUTE));
        // The end is the long-pressed latitude, 40.3, and the start the fed position, 40.2732,
        // both compared to within 1e-9.
        assertEquals(40.3, route.end.latLon.latitude, 1e-9);
        assertEquals(40.2732, route.start.latLon.latitude, 1e-9);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.infocardFragment.isVisible());
    }

    /**
     * The card's infocard_link_send link, which removes a stop, stays hidden for a plain
     * long-pressed point. It shows only once the card belongs to a stop of the stored route, here
     * the last place, Carlisle.
     */
    @Test
    public void onlyARouteStopsCardOffersItsRemoval() {
        Jobs.route(Jobs.place("Harrisburg", 40.2732, -76.8867), Jobs.place("Pier A", 40.7, -74.0), Jobs.place("Carlisle", 40.2010, -77.1890));
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());
        StandInMap map = MapStandIn.of(activity.mapFragment);
        map.longClick(new LatLng(40.3, -76.9));
        shadowOf(Looper.getMainLooper()).idle();
        TextView remove = activity.infocardFragment.getView().findViewById(R.id.infocard_link_send);
        assertFalse(remove.isShown());

        // The marker is found at Carlisle's exact coordinates; tapping it reloads the same card
        // view, so the same TextView is checked again.
        map.clickMarker(visibleMarkerAt(map, 40.2010, -77.1890));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(remove.isShown());
        tapLink(remove);
        // The link asks for confirmation and names the stop.
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Remove Carlisle from the route?"));
    }

    /**
     * The drawer's traffic item turns the map's traffic layer on and checks the menu item; a
     * second tap turns the layer off again.
     */
    @Test
    public void drawerTrafficToggleChangesTheMap() {
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());
        StandInMap map = MapStandIn.of(activity.mapFragment);
        assertFalse(map.trafficEnabled());

        // performIdentifierAction runs the item's handler as a tap on the drawer entry would.
        activity.navigationView.getMenu().performIdentifierAction(R.id.menu_traffic_layer, 0);
        assertTrue(map.trafficEnabled());
        assertTrue(activity.navigationView.getMenu().findItem(R.id.menu_traffic_layer).isChecked());

        activity.navigationView.getMenu().performIdentifierAction(R.id.menu_traffic_layer, 0);
        assertFalse(map.trafficEnabled());
    }

    /**
     * handleMapUri returns 1 for each of these links: a geo: query with no value, a navigation
     * link with mode=w, a route link with a start but no destination, and a link whose vehicle
     * path is "boat". None of them may enqueue create_route.
     */
    @Test
    public void malformedLinksAreRefused() {
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());

        assertEquals(1, activity.handleMapUri(Uri.parse("geo:40.7,-74.0?q")));
        assertEquals(1, activity.handleMapUri(Uri.parse("google.navigation:q=40.7,-74.0&mode=w")));
        assertEquals(1, activity.handleMapUri(Uri.parse("https://navlink.example/via/truck?saddr=40.2,-76.8")));
        assertEquals(1, activity.handleMapUri(Uri.parse("https://navlink.example/via/boat?daddr=40.7,-74.0")));
        // take() returns null because none of the four links queued a route.
        assertNull(StartApp.RecordingJobScheduler.take(CREATE_ROUTE));
    }

    /**
     * Return codes as this test and the previous one use them: 0 when a request is enqueued, 1
     * when the link is refused, 2 when only the place is shown.
     */
    @Test
    public void eachLinkFormLeadsToItsRequest() {
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());

        // navigation to coordinates: a route at once, "avoid=t" minimizes tolls
        assertEquals(0, activity.handleMapUri(Uri.parse("google.navigation:q=40.7,-74.0&avoid=t")));
        // routeOf fails if nothing was enqueued, then reads the Route parcel from the work.
        Route route = routeOf(StartApp.RecordingJobScheduler.take(CREATE_ROUTE));
        assertEquals(40.7, route.end.latLon.latitude, 1e-9);
        assertTrue(route.minimizeTolls);

        // route link: its type and options go into the request and stay as the user's preferences
        assertEquals(0, activity.handleMapUri(Uri.parse("https://navlink.example/via/truck?daddr=Pier+A@40.7,-74.0&routeType=9&avoidTunnels=1")));
        route = routeOf(StartApp.RecordingJobScheduler.take(CREATE_ROUTE));
        assertEquals(9, route.type);
        assertTrue(route.avoidTunnels);
        assertTrue(GpsUtils.getAppPreferences(activity).getBoolean("PREFS_AVOID_TUNNELS", false));

        // a link without a vehicle kind only shows the place
        assertEquals(2, activity.handleMapUri(Uri.parse("https://navlink.example/place?daddr=Pier+A@40.7,-74.0")));
        // The place card appears only after the posted work runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.infocardFragment.isVisible());

        // a geo: text query around the current location goes to the geocoder
        assertEquals(0, activity.handleMapUri(Uri.parse("geo:0,0?q=Harrisburg+PA")));
        Intent geocode = StartApp.RecordingJobScheduler.take("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.action.get_from_location_name");
        assertEquals("Harrisburg PA", geocode.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_name"));
    }

    /**
     * Unlike SHAPES and POIS, this prefix has no trailing dot, so action and extra names added to
     * it start with ".".
     */
    static final String ACCOUNT = "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service";

    /**
     * A preset counter leads the screen to enqueue the registration check. The server's answer
     * opens the phone number dialog, and confirming it enqueues set_registration_status; running
     * that stores the registered status as 1.
     */
    @Test
    public void registrationAsksForThePhoneNumberAndRegistersTheDevice() {
        // the seventh start asks the account server whether the device must register
        GpsUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit().putInt("SHOULD_ASK_USER_REGISTERED_STATUS", 1).commit();
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());
        Jobs.run(AccountJobIntentService.class, StartApp.RecordingJobScheduler.take(ACCOUNT + ".action.get_is_registration_required"));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(showsText(dialog.getWindow().getDecorView(), "Enter your phone number."));
        // The number field is found by the platform id text1 inside the dialog.
        EditText phone = dialog.findViewById(android.R.id.text1);
        assertEquals("Phone number", phone.getHint().toString());
        phone.setText("717-555-0100");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.run(AccountJobIntentService.class, StartApp.RecordingJobScheduler.take(ACCOUNT + ".action.set_registration_status"));
        // getUserRegistered returns an Integer, so it is compared with Integer.valueOf(1) by
        // equals.
        assertEquals(Integer.valueOf(1), SettingsPrefs.getUserRegistered(activity));
    }

    /**
     * The alert-notifications job's answer from the local server is shown as a dialog with the
     * "Service notice" text.
     */
    @Test
    public void serverNoticeIsShown() {
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());
        Jobs.run(AccountJobIntentService.class, StartApp.RecordingJobScheduler.take(ACCOUNT + ".action.get_alert_notifications"));
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertTrue(showsText(notice.getWindow().getDecorView(), "Service notice"));
    }

    /**
     * LicensorStandIn supplies settings in a map. After activation is refused, load_config still
     * turns them into preferences: Integer.MIN_VALUE ends as a false PREFS_USE_AUTOZOOM, and 5 as
     * the string "5" for PREFS_OVER_SPEED_INTERVAL.
     */
    @Test
    public void refusedLicenceStillImportsTheLicensorSettings() {
        LicensorStandIn.install(Map.of("PREFS_USE_AUTOZOOM", Integer.MIN_VALUE, "PREFS_OVER_SPEED_INTERVAL", 5));
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());
        // the licence server refuses every order (1); the licensor's settings are imported all the same
        Jobs.run(AccountJobIntentService.class, new Intent(activity, AccountJobIntentService.class).setAction(ACCOUNT + ".action.activate_license")
                .putExtra(ACCOUNT + ".extra_param_orderid", "ORD-100001").putExtra(ACCOUNT + ".extra_param_phone", "717-555-0101"));
        Jobs.run(AccountJobIntentService.class, StartApp.RecordingJobScheduler.take(ACCOUNT + ".action.load_config"));
        assertFalse(GpsUtils.getAppPreferences(activity).getBoolean("PREFS_USE_AUTOZOOM", true));
        assertEquals("5", GpsUtils.getAppPreferences(activity).getString("PREFS_OVER_SPEED_INTERVAL", null));
    }

    /**
     * The drawer's new-route entry opens SearchActivity. The trip-settings entry opens
     * SettingsActivity at the route header, named in an extra whose key is the package name plus
     * ".prefs".
     */
    @Test
    public void drawerNewRouteSearchesAndTripSettingsOpensRouteSettings() {
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());
        activity.navigationView.getMenu().performIdentifierAction(R.id.action_new_route, 0);
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.navigationView.getMenu().performIdentifierAction(R.id.action_trip_settings, 0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("pref_header_route", settings.getStringExtra(activity.getPackageName() + ".prefs"));
    }

    /**
     * The support menu leads to the chat screen. The bot's greeting and its answer to a typed
     * question are read once their typing delay is over; clearing the view model must also close a
     * socket that is just reconnecting.
     */
    @Test
    public void supportChatGreetsAndAnswersATypedQuestion() {
        MainActivity activity = start(launcher());
        shadowOf(activity).clickMenuItem(R.id.main_menu_support);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        ChatBotActivity chat = Robolectric.buildActivity(ChatBotActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ChatBotFragment fragment = (ChatBotFragment) chat.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        // waitFor polls the condition and returns whether it became true; the greeting is the
        // first and only row.
        assertTrue(Jobs.waitFor(() -> list.getChildCount() == 1));
        assertEquals("Hello! Ask me anything about " + chat.getString(R.string.app_name) + "!", typedOut(list, 0));

        fragment.inputField.setText("How do I set the vehicle height for a route?");
        fragment.sendButton.performClick();
        // Three rows: the greeting, the typed question and the bot's answer at index 2.
        assertTrue(Jobs.waitFor(() -> list.getChildCount() == 3));
        assertTrue(typedOut(list, 2).startsWith("Set your vehicle's height"));

        // the chat left just as a reconnection starts: that connection is closed too, not left open
        ChatConnection connection = fragment.viewModel.chatConnection;
        // openSocket() starts a new connection, which is taken before onCleared() so the test can
        // check that this one in particular gets closed.
        connection.openSocket();
        WebSocketClient reconnecting = connection.socket.server;
        fragment.viewModel.onCleared();
        assertTrue(Jobs.waitFor(reconnecting::isClosed));
    }

    /** The chat row's text, once the bot's typing delay is over. */
    static String typedOut(RecyclerView list, int row) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return ((TextView) list.getChildAt(row).findViewById(R.id.mainText)).getText().toString();
    }

    /**
     * With the action panel enabled and overlay drawing allowed, pausing the screen makes the
     * bound LocationUpdateService attach its overlay. A tap on a duty status label stores that
     * status, and resuming removes the overlay.
     */
    @Test
    public void actionPanelFloatsWhileTheMapIsAway() {
        GpsUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PREFS_ACTION_PANEL", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());
        // The service comes through the screen's overlay binder; before any pause its overlay is
        // null.
        LocationUpdateService service = activity.overlayBinder.service;
        assertNull(service.overlayView);

        shown.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.overlayView.isAttachedToWindow());
        assertTrue(service.overlayView.isShown());
        // with no duty status yet, all four can be chosen, and a tap sets one
        for (int i = 0; i < 4; i++) {
            assertTrue(service.eldLabelViews[i].isShown());
        }
        service.eldLabelViews[2].performClick();
        // Three simulated seconds pass before the status is read back as 2, the index of the
        // tapped label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, SettingsPrefs.getEldStatus(service));
        shown.resume();
        assertNull(service.overlayView);
    }

    /**
     * The entrance survey runs with a pending place; answering No shows the pick bar and its
     * prompt. Sending reports the point under the pin at the map's centre, after the camera has
     * moved.
     */
    @Test
    public void entranceSurveyNoShowsThePickBarWithItsPrompt() {
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());
        // pendingPlace is set directly, so run() has a place to ask about without waiting for its
        // usual trigger.
        activity.entranceSurveyTask.pendingPlace = Jobs.place("Depot", 40.2732, -76.8867);
        activity.entranceSurveyTask.run();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.bottomBarView.isShown());
        assertEquals("Tap the map to pick the entrance.", activity.infoText.getText().toString());

        // the map moved under the pin in the middle of the map, then sent: the report carries the place under the pin
        StandInMap map = MapStandIn.of(activity.mapFragment);
        map.gesture(new CameraPosition(new LatLng(40.2750, -76.8850), 16f, 0f, 0f));
        View mapView = activity.mapFragment.getView();
        // The map point under the centre pixel of the map view, which is where the pin sits.
        LatLng underPin = map.fromScreen(mapView.getWidth() / 2.0, mapView.getHeight() / 2.0);
        activity.findViewById(R.id.main_pick_send).performClick();
        String body = StartApp.RecordingJobScheduler.take("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.action.survey_report")
                .getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_body");
        // The body's last '|'-separated field is "lat,lon"; both parts must be within 2e-6 degrees
        // of the point under the pin.
        String[] reported = body.substring(body.lastIndexOf('|') + 1).split(",");
        assertEquals(underPin.latitude, Double.parseDouble(reported[0]), 2e-6);
        assertEquals(underPin.longitude, Double.parseDouble(reported[1]), 2e-6);
    }

    /**
     * On start the camera centres on the fed position. A recreated screen keeps that target
     * instead of losing it, as the exact LatLng equality checks.
     */
    @Test
    public void startCentresOnTheFixAndARecreatedScreenKeepsIt() {
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());
        assertEquals(new LatLng(40.2732, -76.8867), MapStandIn.of(activity.mapFragment).camera().target);

        // the night theme at the first fix (or a rotation) recreates the screen, which keeps the fix as handled
        shown.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(new LatLng(40.2732, -76.8867), MapStandIn.of(shown.get().mapFragment).camera().target);
    }

    /**
     * With Street View and map POI details turned on, tapping a map POI opens its card. A tap on
     * the Street View panel before its query has run shows a toast; after the query the image is
     * shown. The place-details job leaves the POI's own name on the card.
     */
    @Test
    public void settingsTurnOnTheCardsStreetViewAndTheMapPlaceDetails() {
        GpsUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREFS_ENABLE_STREETVIEW", true).putBoolean("PREFS_SHOW_GOOGLE_MAP_POIS_INFO", true).commit();
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());
        // The POI's place id "place-capitol" and its name come with the click, as the map would
        // report them.
        MapStandIn.of(activity.mapFragment).clickPoi(new PointOfInterest(new LatLng(40.2640, -76.8830), "place-capitol", "State Capitol"));
        shadowOf(Looper.getMainLooper()).idle();

        // the card's Street View panel, tapped before its imagery is found
        activity.infoPanelView.performClick();
        assertEquals("Street view is not available for this place.", ShadowToast.getTextOfLatestToast());
        Jobs.run(StreetViewJobIntentService.class, StartApp.RecordingJobScheduler.take(StreetViewJobIntentService.INTENT_BROADCAST + ".action.query_streetview"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.streetViewImage.isShown());
        assertNotNull(activity.streetViewImage.getDrawable());

        // place details are asked for; the Places answer stays behind the account level, which this device lacks
        Jobs.run(PoiJobIntentService.class, StartApp.RecordingJobScheduler.take("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.get_place_by_id"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showsText(activity.infocardFragment.getView(), "State Capitol"));
    }

    /**
     * After the categories are loaded, a POI marker in the queried bounds opens its card with
     * name, address, camera link, amenities and weather link. A reviews result reloads it, and a
     * truck parking is marked once in a later area.
     */
    @Test
    public void tappedPoiShowsItsCard() {
        // Categories are queried before launch, with an intent built by hand, so the POI layer has
        // them when the map first queries.
        Jobs.run(PoiJobIntentService.class, new Intent(RuntimeEnvironment.getApplication(), PoiJobIntentService.class).setAction(POIS + "action.query_categories"));
        LocationStandIn.feed(40.2300, -77.1400);
        MainActivity activity = start(launcher());
        StandInMap map = MapStandIn.of(activity.mapFragment);
        map.gesture(new CameraPosition(new LatLng(40.2255, -77.1500), 15f, 0f, 0f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // stop_running_intents runs before query_in_bounds, the same order the screen enqueued
        // them in.
        poiJobs("stop_running_intents", "query_in_bounds");

        map.clickMarker(visibleMarkerAt(map, 40.2255, -77.1500));
        poiJobs("stop_running_intents", "query_poi");
        assertTrue(activity.infocardFragment.isVisible());
        View card = activity.infocardFragment.getView();
        assertTrue(showsText(card, "Cumberland Valley Travel Plaza"));
        // its address line once, the traffic cameras of its postal code, its amenity icons named
        assertEquals("I-81", ((TextView) card.findViewById(R.id.avoid_text)).getText().toString());
        tapLink(card.findViewById(R.id.streetViewLinkText));
        // The camera link opens a web screen whose PARAMS_URL ends with the place's postal code.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("PARAMS_URL").endsWith("/traffic-cam/17013"));
        card.findViewById(R.id.amenity_row2).performClick();
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Wi-Fi"));
        // its weather links to the weather page of that point, on the app's weather host
        Jobs.run(WeatherGovJobIntentService.class, StartApp.RecordingJobScheduler.take("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.action.query_weather"));
        tapLink(card.findViewById(R.id.weather_text));
        // The weather link points at the local server's base URL with the place's coordinates as
        // lat and lon.
        assertEquals(server.baseUrl() + "/forecast.weather.gov/MapClick.php?lat=40.2255&lon=-77.1500", shadowOf(activity).getNextStartedActivity().getDataString());
        // back from its reviews screen (a review may have been posted): the card is read again from the POI server
        activity.infocardFragment.handleActivityResult(259, Activity.RESULT_OK, null);
        poiJobs("query_poi_on_server");
        assertEquals("Route", activity.infocardFragment.routeButton.getText().toString());

        // truck parking: in the layer's results and in its refresh pass, marked once
        map.gesture(new CameraPosition(new LatLng(40.2900, -76.8200), 15f, 0f, 0f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        poiJobs("stop_running_intents", "query_in_bounds");
        // Markers at the parking's exact position are counted; a second drawing in the refresh
        // pass would make this 2.
        int parking = 0;
        for (Marker marker : map.markers()) {
            parking += marker.getPosition().equals(new LatLng(40.2900, -76.8200)) ? 1 : 0;
        }
        assertEquals(1, parking);
    }

    /**
     * While navigating a stored route with the parking warning on, a new position about 5 km
     * before a truck parking starts the analysis, then a range query, and the toast announces one
     * parking ahead.
     */
    @Test
    public void truckParkingAheadOnTheStoredRouteIsAnnounced() {
        Jobs.run(PoiJobIntentService.class, new Intent(RuntimeEnvironment.getApplication(), PoiJobIntentService.class).setAction(POIS + "action.query_categories"));
        GpsUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PREFS_WARN_TRUCK_PARKING_NEARBY", true).commit();
        Jobs.route(Jobs.place("Harrisburg", 40.2732, -76.8867), Jobs.place("Grantville", 40.3700, -76.6700));
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity activity = start(launcher());
        // The go control starts navigation, so new positions are analyzed against the route.
        activity.findViewById(R.id.main_hide_map_panel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // driving on, 5 km before the truck parking at 40.29, -76.82
        LocationStandIn.feed(40.2760, -76.8800);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Every recorded analysis job is drained and run in the order it was recorded, since one
        // new position may enqueue more than one.
        for (Intent fix; (fix = StartApp.RecordingJobScheduler.take(AnalyzeJobIntentService.ACTION_ANALYZE)) != null; ) {
            Jobs.run(AnalyzeJobIntentService.class, fix);
        }
        shadowOf(Looper.getMainLooper()).idle();
        poiJobs("query_poi_type_in_range");
        assertEquals("1 truck parking ahead", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A local broadcast from the location service, naming the stop the driver stayed at, opens the
     * parking survey. The "good" answer is sent as a report, and the stop's stored details read 0
     * afterwards.
     */
    @Test
    public void parkingSurveyAsksItsQuestionAndTheAnswerReadsBack() {
        Jobs.run(PoiJobIntentService.class, new Intent(RuntimeEnvironment.getApplication(), PoiJobIntentService.class).setAction(POIS + "action.query_categories"));
        MainActivity activity = start(launcher());
        // the truck stop where the driver stayed a minute, as the nearby POI search reports it
        GeoPlace.Builder stop = new GeoPlace.Builder();
        stop.setPosition(40.2255, -77.1500);
        stop.id = "1001";
        stop.name = "Cumberland Valley Travel Plaza";
        String near = "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service";
        // The broadcast carries a numeric event code, the stop as a GeoPlace parcel and a numeric
        // category, all under extras prefixed with the service's broadcast action.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(near).putExtra(near + ".extra_event", 23)
                .putExtra(near + ".extra_nearby_poi", stop.build()).putExtra(near + ".extra_nearby_poi_category", 9522));
        shadowOf(Looper.getMainLooper()).idle();
        View prompt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(showsText(prompt, "How is the parking availability here?"));
        prompt.findViewById(R.id.btn_good).performClick();
        prompt.findViewById(R.id.btn_close).performClick();
        Jobs.run(ReportJobIntentService.class, StartApp.RecordingJobScheduler.take("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.action.survey_parking_availability"));
        // the stop's details now read "usually available" (0)
        try (Cursor details = activity.getContentResolver().query(Uri.withAppendedPath(PoiContract.CONTENT_URI, "poiid_server/1001"), new String[]{"_data106a"}, null, null, null)) {
            assertTrue(details.moveToFirst());
            assertEquals(0, details.getInt(0));
        }
    }

    /**
     * Ends with ".", so "action." and the action name follow directly.
     */
    static final String POIS = "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.";

    /** The POI service's work enqueued for these actions, in this order (the last request of each). */
    static void poiJobs(String... actions) {
        for (String action : actions) {
            Intent last = null;
            for (Intent work; (work = StartApp.RecordingJobScheduler.take(POIS + "action." + action)) != null; ) {
                last = work;
            }
            Jobs.run(PoiJobIntentService.class, last);
        }
    }

    /**
     * A stack.trace file left in the app's files before launch is mailed on start through a
     * chooser. The mail goes to the crash report address, and its text contains the trace.
     */
    @Test
    public void crashReportOfTheLastRunIsMailed() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE; the file replaces any earlier one.
        try (FileOutputStream trace = RuntimeEnvironment.getApplication().openFileOutput("stack.trace", 0)) {
            trace.write("java.lang.IllegalStateException: lost the map\n".getBytes());
        }
        MainActivity activity = start(launcher());

        // sent off the main thread
        Intent[] mail = {null};
        // Each poll takes one started activity. Once a chooser shows up, its inner EXTRA_INTENT is
        // kept in the one-element array, because the lambda cannot assign a local variable.
        assertTrue(Jobs.waitFor(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            mail[0] = started != null && Intent.ACTION_CHOOSER.equals(started.getAction()) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : mail[0];
            return mail[0] != null;
        }));
        assertEquals(activity.getString(R.string.crash_report_email), mail[0].getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail[0].getStringExtra(Intent.EXTRA_TEXT).contains("lost the map"));
    }

    /**
     * The drawer toggle named menu_navigation_arrival_time_toggle recreates the screen. The old
     * instance is destroyed, and the new one, reached through shown, marks the position again.
     */
    @Test
    public void nightModeRecreatesTheMainScreen() {
        LocationStandIn.feed(40.2732, -76.8867);
        MainActivity day = start(launcher());

        day.navigationView.getMenu().performIdentifierAction(R.id.menu_navigation_arrival_time_toggle, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MainActivity night = shown.get();
        assertTrue(day.isDestroyed());
        assertNotNull(visibleMarkerAt(MapStandIn.of(night.mapFragment), 40.2732, -76.8867));
    }

    /**
     * A push message stored and notified while the app is not running opens the screen with the
     * message shown and marked read. A recreation and a late reload of the unread loader keep the
     * message until it is closed, and once closed it does not return; a second push reaches a
     * running screen through newIntent.
     */
    @Test
    public void pushMessageNotificationShowsTheMessageAndMarksItRead() {
        LocationStandIn.feed(40.2732, -76.8867);
        // the app not running: the notification starts the map screen
        Intent opened = pushed("m-1", "I-81 reopened");
        ServiceHost.newProcess();
        start(opened);
        assertTrue(Jobs.waitFor(() -> firstMessage("I-81 reopened") && unread() == 0));
        // the night theme at the first fix (or a rotation) recreates the screen, and the main screen's loader of the
        // unread messages answers last (none now): the opened one stays until it is closed
        shown.recreate();
        MainActivity activity = shown.get();
        // The loader with id 9 is told its content changed, which makes it load again after the
        // message has been marked read.
        LoaderManager.getInstance(activity).getLoader(9).onContentChanged();
        // waitFor must time out: the message has to stay shown for the whole wait.
        assertFalse(Jobs.waitFor(() -> !firstMessage("I-81 reopened")));
        activity.findViewById(R.id.first_message_tip_close).performClick();
        assertFalse(activity.findViewById(R.id.main_first_message_text).isShown());
        // closed for good: a recreated screen does not show it again
        shown.recreate();
        assertFalse(firstMessage("I-81 reopened"));

        // the screen up: the notification comes to the map screen
        shown.newIntent(pushed("m-2", "Weigh station open"));
        assertTrue(Jobs.waitFor(() -> firstMessage("Weigh station open") && unread() == 0));
    }

    /**
     * Checks the first message view of the current instance, so it stays valid after recreate().
     */
    static boolean firstMessage(String text) {
        return showsText(shown.get().findViewById(R.id.main_first_message_text), text);
    }

    /** A push message as the messaging service stores and notifies it, and the notification's intent. */
    static Intent pushed(String id, String body) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .setMessageId(id).addData("title", "Road news").addData("body", body).build());
        Jobs.run(FirebaseJobIntentService.class, StartApp.RecordingJobScheduler.take(FirebaseJobIntentService.INTENT_BROADCAST + ".action.insert_new_message"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
    }

    /**
     * The number of rows the messaging provider returns for its query_unread path; the cursor is
     * closed by try-with-resources.
     */
    static int unread() {
        try (Cursor unread = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.withAppendedPath(FirebaseMessagingContract.CONTENT_URI, "query_unread"), null, null, null, null)) {
            return unread.getCount();
        }
    }

    static final String CREATE_ROUTE = "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.action.create_route";

    /**
     * The explicit class sends the VIEW intent straight to MainActivity, whatever else would
     * handle the link.
     */
    static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /**
     * Fails with a labelled message if no create_route work was recorded, then reads the Route
     * parcel from the param_route extra.
     */
    static Route routeOf(Intent work) {
        assertNotNull("create_route enqueued", work);
        return GpsUtils.getParcelableExtraTyped(work, "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.param_route", Route.class);
    }

    /**
     * True if a visible polyline of two or more points ends within 0.01 degrees of the point,
     * about 1.1 km of latitude. The size check comes before end is read, so an empty line never
     * reaches the null end.
     */
    static boolean hasLineTo(StandInMap map, double lat, double lon) {
        for (Polyline line : map.polylines()) {
            List<LatLng> points = line.getPoints();
            LatLng end = points.isEmpty() ? null : points.get(points.size() - 1);
            if (line.isVisible() && points.size() >= 2 && Math.abs(end.latitude - lat) < 0.01 && Math.abs(end.longitude - lon) < 0.01) {
                return true;
            }
        }
        return false;
    }

    /** Taps the link that the text view's text carries. */
    static void tapLink(TextView text) {
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
    }

    /**
     * Depth-first search for a shown TextView whose whole text equals the string, comparing
     * characters only. A view that is hidden, or inside a hidden parent, does not count, and null
     * returns false.
     */
    static boolean showsText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
