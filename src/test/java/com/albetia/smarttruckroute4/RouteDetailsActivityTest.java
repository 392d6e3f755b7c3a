/*
 * Stores a Harrisburg to Pittsburgh route and opens the route details with a null navigation leg
 * extra, as the drawer does before the first fix. One test lays out the turn list and searches the
 * text of all its rows for the first instruction and the destination. The other sends the
 * directions from the menu and checks that the shared text holds the first leg's line, built with
 * the same distance and duration formatting the app uses.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;
import app.route.Placemark;
import app.route.RouteLeg;
import app.route.RouteRepository;
import app.settings.SettingsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The turn list of the calculated route. */
@RunWith(RobolectricTestRunner.class)
public class RouteDetailsActivityTest extends HostTest {

    /**
     * Walks the view tree depth first and joins the text of every TextView, each followed by '|'.
     * Other leaf views add nothing. For example, a group holding TextViews "A" and "B" gives
     * "A|B|".
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The route details of a stored Harrisburg to Pittsburgh route, as the drawer opens them. */
    private static RouteDetailsActivity routeDetails() {
        // Jobs.route stores the route that the activity then reads.
        Jobs.route(Jobs.place("Harrisburg", 40.2732, -76.8867), Jobs.place("Pittsburgh", 40.4406, -79.9959));
        // The drawer passes the navigation panel's trip, none before the first fix.
        return Robolectric.buildActivity(RouteDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RouteDetailsActivity.class)
                        .putExtra("com.albetia.smarttruckroute4.au.RouteDetailsActivity.extra_nav_info", (RouteLeg) null)).setup().get();
    }

    @Test
    public void turnListShowsTheRouteToItsDestination() {
        RouteDetailsActivity activity = routeDetails();
        RecyclerView turns = activity.detailsFragment.recyclerView;
        // More than two rows means the list has more than a start and an end.
        assertTrue(turns.getAdapter().getItemCount() > 2);
        turns.measure(0, 0);
        // The tall layout binds as many rows as fit in 4000 pixels, so their texts can be
        // collected.
        turns.layout(0, 0, 480, 4000);
        String shown = texts(turns);
        assertTrue(shown, shown.contains("Head west"));
        assertTrue(shown, shown.contains("Pittsburgh"));
    }

    @Test
    public void sharedDirectionsGiveEachLegBeforeTheTurnItLeadsTo() {
        RouteDetailsActivity activity = routeDetails();
        shadowOf(activity).clickMenuItem(R.id.action_send_directions_gmaps);
        // The started activity wraps the shared intent in EXTRA_INTENT, and the directions text is
        // read from that inner intent.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        // The first stored placemark carries the distance and time of the first leg.
        Placemark start = RouteRepository.getInstance().loadPlacemarks().get(0);
        // The expected line uses the same format string and helpers as the activity, with the
        // metric setting read from preferences, so units and rounding match.
        String leg = activity.getString(R.string.format_start_stats,
                GpsUtils.formatDistance(activity, start.distToNext, SettingsPrefs.isUseMetric(activity), true, false),
                GpsUtils.formatDurationMinutes(activity, start.timeToNext, false));
        // The leg line must stand on its own line, followed by a blank line, which places it
        // before the turn it leads to.
        assertTrue(text, text.contains("\n" + leg + "\n\n"));
    }
}
