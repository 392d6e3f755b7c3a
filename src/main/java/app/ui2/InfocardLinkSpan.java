/*
 * Clickable span for links in an info card; the action code fixed at construction picks, in
 * onClick, one of many responses built from the fragment's reportLatLon, geoPlace or placemark:
 * centering the map, dialing, opening web pages, sharing a position as text, enqueueing geocoder
 * work, showing dialogs or launching activities. The fragment's fields are read at click time, so
 * the span acts on whatever the fragment holds when tapped, not when the span was made. Most
 * branches return with no effect when the data they read is null.
 */
package app.ui2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import androidx.appcompat.app.AlertDialog;
import app.common.UiHelpers;
import androidx.core.app.JobIntentService;
import app.route.RouteRepository;
import app.map.util.GpsUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.ReviewsActivity;
import com.albetia.smarttruckroute4.WebActivity;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class InfocardLinkSpan extends ClickableSpan {

    public final int action; // selects what a click on the link does
    public final InfocardFragment fragment;

    public InfocardLinkSpan(InfocardFragment fragment, int i) {
        action = i;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        LatLon location;
        GeoPlace geoPlace;
        InfocardFragment fragment = this.fragment;
        // Codes 0 and 9 behave the same, as do 15, 16 and 17; any code not listed falls into the
        // default weigh-station branch.
        switch (action) {
            case 0:
                // Map centering goes through the fragment's listener cast to MainActivity, so that
                // listener must be a MainActivity or the cast throws ClassCastException.
                if (fragment.reportLatLon != null) {
                    ((MainActivity) fragment.listener).centerMapOn(fragment.reportLatLon);
                } /* eof if */
                return;
            case 1:
                if (fragment.geoPlace != null) {
                    try {
                        // ACTION_DIAL with a tel: URI only fills in the number for the user to
                        // call; if no app handles it, a long toast is shown instead of crashing.
                        fragment.startActivity(
                            new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + fragment.geoPlace.phone))
                        );
                    } catch (ActivityNotFoundException e) {
                        Context ctx = view.getContext();
                        Toast.makeText(ctx, R.string.unable_to_start_phone_dialer, Toast.LENGTH_LONG).show();
                    }
                } /* eof if */
                return;
            case 2: {
                Context ctx = view.getContext();
                // The website URI is opened from the view's context with ACTION_VIEW, so whichever
                // app handles that URI is started.
                Uri website = fragment.geoPlace.websiteUri;
                try {
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, website));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ctx, R.string.unable_to_start_phone_dialer, Toast.LENGTH_LONG).show();
                } /* end of try-catch */
                return;
            }
            case 3:
                if (fragment.geoPlace != null) {
                    ((MainActivity) fragment.listener).centerMapOn(fragment.geoPlace.latLon);
                } /* eof if */
                return;
            case 4:
                if (fragment.geoPlace != null) {
                    // A non-empty camera id builds an https URL whose path is traffic-cam/ plus
                    // the id, e.g. id 42 gives traffic-cam/42, shown in WebActivity with
                    // JavaScript enabled.
                    if (!TextUtils.isEmpty(fragment.geoPlace.trafficCamId)) {
                        fragment.startActivity(new Intent(view.getContext(), WebActivity.class)
                            .putExtra("PARAMS_TITLE", "Traffic Cams by WeatherBug")
                            .putExtra("PARAMS_URL", new Uri.Builder().scheme("https")
                                .authority("www.weatherbug.com")
                                .path("traffic-cam/" + fragment.geoPlace.trafficCamId)
                                .build().toString()
                            ).putExtra("PARAMS_ENABLE_JAVASCRIPT", true));
                    } else {
                        // no camera: ask the geocoder service for the postal code of this position
                        fragment.lastUpdateTime = SystemClock.elapsedRealtimeNanos();
                        // The elapsedRealtimeNanos value just stored in lastUpdateTime is also
                        // sent as the job's request code extra, so the fragment and the job carry
                        // the same value.
                        Context ctx = view.getContext();
                        LatLon latLon = fragment.geoPlace.latLon;
                        // The intent is built and enqueued against the application context rather
                        // than the view's activity context.
                        Context applicationContext = ctx.getApplicationContext();
                        Intent intent = UiHelpers.createIntent(applicationContext, GeocoderJobIntentService.class,
                            "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.action.get_postalcode_from_position");
                        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_latitude",
                            latLon.latitude);
                        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_longitude",
                            latLon.longitude);
                        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra.param_request_code",
                            fragment.lastUpdateTime);
                        // JobIntentService expects one job id for all work enqueued to the same
                        // service class, so this constant must match other enqueues to
                        // GeocoderJobIntentService.
                        JobIntentService.enqueueWork(applicationContext, GeocoderJobIntentService.class, 2147474647, intent);
                    }
                } /* eof if */
                return;
            case 5: {
                // The placemark's position takes priority over the place's coordinates; with
                // neither present the click does nothing.
                if (fragment.placemark != null) {
                    location = fragment.placemark.position;
                } else if (fragment.geoPlace != null) {
                    location = fragment.geoPlace.latLon;
                } else {
                    return;
                } /* end of if-else */
                // The subject embeds the current time formatted with the default locale's
                // date-time style.
                Date date = new Date();
                date.setTime(System.currentTimeMillis());
                String sbj = fragment.getString(R.string.menu_pin_map_center_email_subject,
                    DateFormat.getDateTimeInstance().format(date)
                );
                // The body is two localized lines, each filled with the location's toString and
                // separated by a blank line; the subject is repeated at the top of the text extra.
                String text = fragment.getString(R.string.menu_pin_map_center_email_line1, location.toString()) +
                    "\n\n" + fragment.getString(R.string.menu_pin_map_center_email_line2, location.toString());
                try {
                    // A chooser wraps the plain-text ACTION_SEND so the user picks the sharing
                    // app, titled with share_email_hint; with no handler a toast is shown.
                    fragment.startActivity(Intent.createChooser(
                        new Intent()
                            .setAction(Intent.ACTION_SEND)
                            .putExtra(Intent.EXTRA_SUBJECT, sbj)
                            .putExtra(Intent.EXTRA_TEXT, sbj + "\n\n" + text)
                            .setType("text/plain"),
                        fragment.getString(R.string.share_email_hint)
                    ));
                } catch (ActivityNotFoundException e) {
                    Context ctx = view.getContext();
                    Toast.makeText(ctx, R.string.unable_to_start_phone_dialer, Toast.LENGTH_LONG).show();
                } /* end of try-catch */
                return;
            }
            case 6:
                // Reuses the edit button's own click handling, so editButton must already be set
                // on the fragment.
                fragment.editButton.performClick();
                return;
            case 7:
                if (fragment.geoPlace != null) {
                    // Only places with a non-empty poiId open the survey page, which gets the poi
                    // id and a hashed serial from RouteRepository as query parameters; other
                    // places do nothing.
                    if (!TextUtils.isEmpty(fragment.geoPlace.poiId)) {
                        fragment.startActivity(new Intent(view.getContext(), WebActivity.class)
                            .putExtra("PARAMS_TITLE", "Help other drivers by answering the survey")
                            .putExtra("PARAMS_URL", new Uri.Builder().scheme("https")
                                .authority("survey.example")
                                .path("surveys/index.php")
                                .appendQueryParameter("page", "ParkingSpaceSurvey")
                                .appendQueryParameter("serial", RouteRepository.getInstance2().getHashedSerial("ttt"))
                                .appendQueryParameter("poi_id", fragment.geoPlace.poiId)
                                .build().toString()
                            ).putExtra("PARAMS_ENABLE_JAVASCRIPT", true));
                    } /* end of if */
                } /* end of if */
                return;
            case 8:
                // Same priority as the share branch: placemark position, then place coordinates,
                // else null and compose mode is not shown.
                location = fragment.placemark != null ? fragment.placemark.position :
                    fragment.geoPlace != null ? fragment.geoPlace.latLon : null;
                if (location != null) {
                    fragment.showComposeMode(location);
                } /* eof if */
                return;
            case 9:
                if (fragment.reportLatLon != null) {
                    ((MainActivity) fragment.listener).centerMapOn(fragment.reportLatLon);
                } /* eof if */
                return;
            case 10: {
                // A placemark's own geoPlace wins even when it is null, which ends the click; the
                // fragment's place is used only when there is no placemark.
                geoPlace = fragment.placemark != null ? fragment.placemark.geoPlace : fragment.geoPlace;
                if (geoPlace == null) {
                    return;
                } /* eof if */
                FragmentActivity activity = fragment.getActivity();
                // The dialog is skipped when GpsUtils reports the activity gone or it is not a
                // MainActivity, because the item listener below takes a MainActivity.
                if (GpsUtils.isActivityGone(activity) || !(activity instanceof MainActivity)) {
                    return;
                } /* eof if */
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Select type of map feature to submit as feedback");
                // Each row from filter_poi_categories is handled by MultiClickListener with code
                // 3, the activity and the chosen place.
                builder.setItems(R.array.filter_poi_categories, new MultiClickListener(3, (MainActivity) activity, geoPlace));
                builder.setNegativeButton(android.R.string.cancel, null);
                GpsUtils.showDialog(builder
                .create());
                return;
            }
            case 11:
                if (fragment.placemark != null) {
                    // The place's display name is preferred; without a geoPlace the raw position
                    // is formatted for the default locale.
                    String pointDescription = fragment.placemark.geoPlace != null ?
                        fragment.placemark.geoPlace.getDisplayName() :
                        fragment.placemark.position.format(
                            Locale.getDefault()
                        );
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    // The description is inserted into the confirm message and then highlighted
                    // inside it with the fragment's bold span.
                    builder.setMessage(GpsUtils.highlightText(fragment.getString(R.string.pin_map_center_confirm_msg,
                        pointDescription),
                        pointDescription,
                        fragment.boldSpan));
                    // OK is routed to DialogActionListener2 with this span and code 5; cancel only
                    // closes the dialog.
                    builder.setPositiveButton(android.R.string.ok, new DialogActionListener2(this, 5));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    GpsUtils.showDialog(builder
                    .create());
                } /* eof if */
                return;
            case 12:
                if (fragment.geoPlace != null) {
                    // The place's coordinates are passed straight to the reverse-geocode helper
                    // together with request code 247.
                    GeocoderJobIntentService.startReverseGeocode(view.getContext(), fragment.geoPlace.latLon.latitude, fragment.geoPlace.latLon.longitude, 247L);
                } /* eof if */
                return;
            case 13:
                if (fragment.geoPlace != null) {
                    if (!TextUtils.isEmpty(fragment.geoPlace.poiId)) {
                        Intent intent = new Intent(view.getContext(), ReviewsActivity.class)
                            .putExtra("com.albetia.smarttruckroute4.au.ReviewsActivity.extra.geoplace", fragment.geoPlace);
                        // Reviews open only for places with a non-empty poiId; launching through
                        // itineraryLauncher lets ReviewsActivity return a result to the fragment.
                        fragment.itineraryLauncher.launch(intent);
                    } /* eof if */
                } /* eof if */
                return;
            case 14:
                if (fragment.placemark != null) {
                    ((MainActivity) fragment.listener).centerMapOn(fragment.placemark.position);
                } /* eof if */
                return;
            case 15:
                ((MainActivity) fragment.listener).openViaActivity();
                return;
            case 16:
                ((MainActivity) fragment.listener).openViaActivity();
                return;
            case 17:
                ((MainActivity) fragment.listener).openViaActivity();
                return;
            default:
                // Only places with a non-empty poiId are scheduled on the activity's weigh-station
                // prompt, with 100L as the second argument.
                if (fragment.geoPlace != null) {
                    if (!TextUtils.isEmpty(fragment.geoPlace.poiId)) {
                        ((MainActivity) fragment.listener).weighStationPrompt.schedule(fragment.geoPlace, 100L);
                    } /* eof if */
                } /* eof if */
                return;
        } /* end of switch */
    }
} /* end of class InfocardLinkSpan */
