/*
 * Applies the results that several background services broadcast to an infocard fragment and to
 * the main activity that hosts it. onReceive switches on the intent action. Report results clear
 * the compose form and redraw the card. POI results show amenities, build a place from a Places
 * lookup, or frame returned bounds on the map. Map-shape results report restriction counts and
 * move the camera, geoplace results update favorite and history ids, weather results fill the
 * weather text, and geocoder results refine a place's position or open a traffic camera page.
 * Replies are matched to requests through codes stored on the fragment and cleared on a match,
 * while all other state is read from and written to the fragment's public fields.
 */
package app.ui2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.route_lib.model.Restriction;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.ItinerariesActivity;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.ViaActivity;
import com.albetia.smarttruckroute4.WebActivity;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import app.common.UiHelpers;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import app.map.util.GpsUtils;
import app.map.util.PlaceRecord;
import app.route.Placemark;
import tasks.DelayedAction;

import java.util.List;

/**
 * Keeps no state of its own beyond the fragment reference. All bookkeeping it consults (pending
 * report id, request codes, current place, favorite) lives on the fragment, and the map side is
 * reached by casting the fragment's listener to MainActivity.
 */
public final class InfocardReceiver extends BroadcastReceiver {
    /**
     * Read at delivery time, so each broadcast sees the fragment's current fields rather than
     * those from when the matching request was sent.
     */
    public final InfocardFragment fragment;

    public InfocardReceiver(InfocardFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Returns early when the activity is gone or the action is null; an action not listed in the
     * switch does nothing. Several branches return from inside a case after showing a card, which
     * ends handling exactly as the case's trailing break would.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        InfocardFragment fragment = this.fragment;
        FragmentActivity activity = fragment.getActivity();
        // Every branch touches views, shows dialogs or starts services with this activity, so
        // nothing runs once it is gone.
        if(GpsUtils.isActivityGone(activity)) {
            return;
        }
        String action = intent.getAction();
        if(action==null) {
            return;
        }
        switch(action) {
            // These three steps run for every report result, whatever its code, so the form is
            // usable again before any outcome message appears.
            case "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service": {
                fragment.loadingBar.setVisibility(View.GONE);
                fragment.reportsText.setVisibility(View.VISIBLE);
                fragment.reportButton.setEnabled(true);
                // The result code reads -1 when the extra is missing. 0 means the report was
                // accepted (ReportJobIntentService.successCode); any other value is a failure.
                int resultCode = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra_report_result", -1);
                // Once accepted only a toast is shown and nothing is re-queued.
                if(0==resultCode) {
                    // The toast view is inflated with a throwaway LinearLayout as parent and
                    // attachToRoot false, so its layout params are generated without adding it to
                    // that parent; the message is written into the layout's android.R.id.message
                    // view.
                    Toast toast = new Toast(activity);
                    LayoutInflater inflater = fragment.getLayoutInflater();
                    ViewGroup root = new LinearLayout(activity);
                    View toastLayout = inflater.inflate(R.layout.toast_pretty, root, false);
                    toast.setView(toastLayout);
                    TextView text = toastLayout.findViewById(android.R.id.message);
                    text.setText(R.string.reports_limit_reached);
                    int duration = Toast.LENGTH_SHORT;
                    toast.setDuration(duration);
                    toast.show();
                }
                else if(-1!=resultCode) {
                    // On failure the report data in the bundle is kept as a pending report;
                    // without a bundle or a position, only the dialog is shown.
                    Bundle b = intent.getBundleExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra_report_bundle");
                    // Without a bundle, or with a bundle lacking a position, nothing is enqueued
                    // and only the dialog below is shown.
                    if(b!=null) {
                        LatLon position = GpsUtils.getParcelableFromBundle(b, "position", LatLon.class);
                        if(position!=null) {
                            // The -1 default marks an absent id and is mapped to null, so the
                            // insert receives either a real id or null.
                            long pendingId = b.getLong("pendingReportId", -1L);
                            Long pendingReportId = pendingId==-1L ? null : pendingId; String svId = b.getString("svId");
                            // The bearing is passed as null when the key is absent; getFloat alone
                            // would return 0 and be mistaken for a real bearing.
                            Float svBearing = b.containsKey("svBearing") ? b.getFloat("svBearing") : null;
                            // A missing timestamp reads 0, and a missing subject position reads
                            // -1.
                            long timestamp = b.getLong("timestamp"); int subjectPos = b.getInt("subjectPos", -1);
                            String body = b.getString("body");
                            // Normalizes an empty body to null, so the insert never stores "".
                            body = TextUtils.isEmpty(body) ? null : body;
                            TripStatsJobIntentService.enqueueInsertFailedReport(activity, position, pendingReportId, svId, svBearing, timestamp, subjectPos, body);
                        }
                    }
                    // the placeholder in the message is replaced by an inline icon
                    final String token = "!@PLACEHOLDER@!";
                    // The resource must contain a format placeholder for the token; indexOf then
                    // locates it for the span. For example, with the token at index 10 the span
                    // covers 10 to 25, since the token is 15 characters long.
                    String fullText = fragment.getString(R.string.report_success, token);
                    int start = TextUtils.indexOf(fullText, token);
                    int end = start + token.length();
                    SpannableString spannableString = new SpannableString(fullText);
                    Drawable icon = GpsUtils.getTintedDrawable(activity, R.drawable.ic_action_times, null, PorterDuff.Mode.SRC_IN);
                    // An ImageSpan draws the drawable inside its bounds, which start empty, so
                    // without this the icon would render at zero size.
                    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                    ImageSpan span = new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM);
                    spannableString.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(spannableString);
                    builder.setPositiveButton(android.R.string.ok, null);
                    GpsUtils.showDialog(builder.create());
                }

                // From here on the code runs for every result code, including -1: the keyboard is
                // hidden and the subject, time, creation time, occurrence date and body are all
                // reset.
                GpsUtils.hideKeyboard(activity, fragment.bodyEditText);
                fragment.subjectSpinner.setSelection(0); 
                fragment.timeText.setText(null); 
                fragment.creationTime = 0; fragment.occurrenceDate = null;
                fragment.bodyEditText.setText(null);
                // The action is queued on the scroll view's message queue, so it runs after this
                // receiver returns and after the field resets above.
                fragment.scrollView.post(new DelayedAction(this, 20));

                // When the form had been opened from a stored pending report, that record is
                // deleted and the id is reset to -1, so a second result does not delete it again.
                // No card is redrawn on this path.
                long pendingReportId = fragment.pendingReportId;
                if(pendingReportId!=-1L) {
                    TripStatsJobIntentService.enqueueDeletePendingReport(pendingReportId, context);
                    fragment.pendingReportId = -1L;
                    fragment.confirmDiscardCompose(false);
                }
                else {
                    // Otherwise the card is redrawn for what it was showing before, checked in
                    // this order: restriction with place, avoid mode with place, placemark, then
                    // plain place. The first match returns; with none of them the case simply
                    // ends.
                    Restriction restriction = fragment.restriction;
                    if(restriction!=null) {
                        GeoPlace geoPlace = fragment.geoPlace;
                        if(geoPlace!=null) {
                            fragment.showRestrictionPlace(geoPlace, restriction);
                            return;
                        }
                    }
                    if(fragment.inAvoidMode) {
                        GeoPlace geoPlace = fragment.geoPlace;
                        if(geoPlace!=null) {
                            fragment.showAvoidPlace(geoPlace);
                            return;
                        }
                    }
                    Placemark placemark = fragment.placemark;
                    if(placemark!=null) {
                        fragment.showPlacemark(placemark, fragment.poiAmenities);
                        return;
                    }
                    GeoPlace geoPlace = fragment.geoPlace;
                    if(geoPlace!=null) {
                        // When resId equals this fixed resource id the place is shown as a weather
                        // card. The poiId check below then splits the remaining places between the
                        // favorite card (null or empty poiId) and the parking card.
                        if(fragment.resId == 2131231515) {
                            fragment.showWeatherPlace(geoPlace);
                            return;
                        }
                        if(TextUtils.isEmpty(geoPlace.poiId)) {
                            fragment.showFavoritePlace(fragment.geoPlace, fragment.favorite);
                            return;
                        }
                        fragment.showParkingPlace(fragment.geoPlace, fragment.poiAmenities, fragment.resId);
                        return;
                    }
                }
                break;
            }
            case "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service": {
                // Both conditions are needed: a placemark must be on the card and the marker extra
                // must be present. The amenities themselves come from a different extra, and a
                // null value is ignored. A placemark without the marker extra falls through to the
                // else branch.
                if(fragment.placemark!=null && intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_poiid_amenity")) {
                    PoiAmenities poiAmenities = GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_amenities", PoiAmenities.class);
                    if(poiAmenities!=null) {
                        fragment.showPlacemark(fragment.placemark, poiAmenities);
                    }
                }
                else {
                    // The reply counts only when a request is outstanding and its code equals the
                    // stored one. The stored code is cleared on a match, so a duplicate reply is
                    // ignored.
                    if(fragment.requestCode!=null && intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_request_code")) {
                        long requestCode = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_request_code", Long.MIN_VALUE);
                        if(fragment.requestCode.longValue()==requestCode) {
                            fragment.requestCode = null;
                            Place place = GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_place", Place.class);
                            // When there is no place or it has no location, no card is built, but
                            // the history lookup below still runs if the fragment already holds a
                            // place.
                            if(place!=null) {
                                LatLng latLng = place.getLocation();
                                if(latLng!=null) {
                                    GeoPlace.Builder builder = new GeoPlace.Builder(0);
                                    builder.setLatLon(latLng.latitude, latLng.longitude);
                                    builder.placeId = place.getId();
                                    builder.websiteUri = place.getWebsiteUri();
                                    // Each optional value is copied only when non-null, so the
                                    // builder keeps its own default otherwise.
                                    if(place.getDisplayName()!=null) {
                                        builder.name = place.getDisplayName();
                                    }
                                    if(place.getFormattedAddress()!=null) {
                                        builder.address = place.getFormattedAddress();
                                    }
                                    if(place.getInternationalPhoneNumber()!=null) {
                                        builder.phoneNumber = place.getInternationalPhoneNumber();
                                    }
                                    List<String> attributions = place.getAttributions();
                                    // Attributions are joined with a newline only between items,
                                    // so ["A", "B"] becomes "A\nB" and a single item is kept as
                                    // is.
                                    if(attributions!=null && !attributions.isEmpty()) {
                                        StringBuilder sb = new StringBuilder();
                                        for(String attribution : attributions) {
                                            if(sb.length()>0) { sb.append('\n'); }
                                            sb.append(attribution);
                                        }
                                        builder.attributions = sb.toString();
                                    }
                                    List<PhotoMetadata> photoMetadatas = place.getPhotoMetadatas();
                                    // At most two photos are kept. For example, a list of five
                                    // becomes subList(0, 2), a view of its first two entries; an
                                    // empty list becomes null.
                                    if(photoMetadatas==null || photoMetadatas.isEmpty()) {
                                        fragment.photoMetadatas = null;
                                    }
                                    else if(photoMetadatas.size()>2) {
                                        fragment.photoMetadatas = photoMetadatas.subList(0, 2);
                                    }
                                    else {
                                        fragment.photoMetadatas = photoMetadatas;
                                    }
                                    LatLngBounds viewport = place.getViewport();
                                    if(viewport!=null) {
                                        builder.viewport = new LatLonBounds(GpsUtils.toLatLon(viewport.southwest),
                                                GpsUtils.toLatLon(viewport.northeast));
                                    }
                                    GeoPlace geoPlace = builder.build();
                                    // The card is filled first, and then the activity's details
                                    // view is updated with the same place and the trimmed photos.
                                    // The cast requires the listener to be a MainActivity.
                                    fragment.showFavoritePlace(geoPlace, null);
                                    ((MainActivity) fragment.listener).showPlaceDetails(geoPlace, fragment.photoMetadatas);
                                }
                            }
                            // Starts a history lookup keyed by a fresh elapsed-realtime nanosecond
                            // code. The reply is matched against requestCodeHistory in the
                            // geoplaces case.
                            if(fragment.geoPlace!=null) {
                                fragment.requestCodeHistory = SystemClock.elapsedRealtimeNanos();
                                GeoPlacesJobIntentService.enqueueHistoryLookup(context, fragment.geoPlace, fragment.requestCodeHistory);
                            }
                        }
                    }
                    else if(intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_bounds_south")) {
                        double southLat = intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_bounds_south", Integer.MAX_VALUE);
                        double westLon = intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_bounds_west", Integer.MAX_VALUE);
                        double northLat = intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_bounds_north", Integer.MAX_VALUE);
                        double eastLon = intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_bounds_east", Integer.MAX_VALUE);
                        if(southLat!= Integer.MAX_VALUE && westLon!= Integer.MAX_VALUE && northLat!= Integer.MAX_VALUE && eastLon!= Integer.MAX_VALUE) {
                            LatLonBounds bounds = new LatLonBounds(new LatLon(southLat, westLon),new LatLon(northLat, eastLon));
                            MainActivity mainActivity = (MainActivity) fragment.listener;
                            // With the infocard visible, its state is reset and the markers,
                            // panels, sheet and chosen places are cleared before the card is
                            // hidden. The camera move is then delayed 500 ms through the handler;
                            // the runnable's last argument is 0 here and 1 in the restrictions
                            // case.
                            if (mainActivity.infocardFragment.isVisible()) {
                                mainActivity.infocardFragment.resetState();
                                if(mainActivity.startMarker != null && mainActivity.startMarker.isVisible()) {
                                    mainActivity.startMarker.setVisible(false);
                                }
                                if(mainActivity.destinationMarker != null && mainActivity.destinationMarker.isVisible()) {
                                    mainActivity.destinationMarker.setVisible(false);
                                }
                                mainActivity.infoPanelView.setVisibility(View.GONE);
                                mainActivity.streetViewPlace = null;
                                mainActivity.streetViewInfo = null;
                                mainActivity.bottomSheetView.setVisibility(View.GONE);
                                mainActivity.destinationPlace = null;
                                mainActivity.placeChoices = null;
                                GpsUtils.fadeIn(mainActivity.mapOverlayView);
                                // commit throws IllegalStateException once the activity has saved
                                // its state; the exception is swallowed so the camera move and
                                // launches below still happen.
                                try {
                                    FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    transaction.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out, 0, 0);
                                    transaction.hide(mainActivity.infocardFragment);
                                    transaction.commit();
                                }
                                catch(IllegalStateException ignore) {
                                }
                                LatLngBounds googleBounds = GpsUtils.toLatLngBounds(bounds);
                                Handler handler = mainActivity.handler;
                                // Without a handler the camera is left where it is.
                                if (handler != null) {
                                    handler.postDelayed(new CameraBoundsRunnable(mainActivity, googleBounds, 0), 500);
                                }
                                // A pending itinerary bundle takes precedence over a via bundle.
                                // Either bundle is cleared even when its launcher is null, so it
                                // is never launched twice.
                                if (mainActivity.itineraryBundle != null) {
                                    ActivityResultLauncher<Intent> launcher = mainActivity.itinerariesLauncher;
                                    if(launcher!=null) {
                                        launcher.launch(new Intent(mainActivity, ItinerariesActivity.class)
                                                .putExtra("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_bundle", mainActivity.itineraryBundle));
                                    }
                                    mainActivity.itineraryBundle = null;
                                } else if (mainActivity.viaBundle != null) {
                                    ActivityResultLauncher<Intent> launcher = mainActivity.viaLauncher;
                                    if(launcher!=null) {
                                        launcher.launch(new Intent(mainActivity, ViaActivity.class)
                                                .putExtra("com.albetia.smarttruckroute4.au.viaactivity.extra_via_bundle", mainActivity.viaBundle));
                                    }
                                    mainActivity.viaBundle = null;
                                }
                            } else {
                                // When the card is hidden, the camera animates at once if the map
                                // is ready. The padding is 48 dp in pixels, for example 96 px at
                                // density 2.0 or 126 px at 2.625.
                                if (mainActivity.googleMap != null) {
                                    LatLngBounds googleBounds = GpsUtils.toLatLngBounds(bounds);
                                    int padding = Math.round(48 * mainActivity.getResources().getDisplayMetrics().density);
                                    CameraUpdate cameraUpdate;
                                    // If building the update throws IllegalStateException, the
                                    // variant with the screen's full pixel width and height is
                                    // used instead.
                                    try {
                                        cameraUpdate = CameraUpdateFactory.newLatLngBounds(googleBounds, padding);
                                    } catch (IllegalStateException ignore) {
                                        DisplayMetrics metrics = mainActivity.getResources().getDisplayMetrics();
                                        cameraUpdate = CameraUpdateFactory.newLatLngBounds(googleBounds, metrics.widthPixels, metrics.heightPixels, padding);
                                    }
                                    mainActivity.googleMap.animateCamera(cameraUpdate);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service": {
                // Only a reply carrying a count is handled. The street view image is shown again
                // first; everything else depends on the map being ready, and a null map leaves
                // only that change.
                if(intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.result_restrictions_count")) {
                    ImageView streetViewImage = fragment.streetViewImage;
                    if(streetViewImage!=null) {
                        streetViewImage.setVisibility(View.VISIBLE);
                    }
                    int count = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.result_restrictions_count", 0);
                    LatLonBounds b = GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service.extra.result_bounds", LatLonBounds.class);
                    MainActivity mainActivity = (MainActivity) fragment.listener;
                    if(mainActivity.googleMap!=null) {
                        // The map fragment is refreshed before any message, so the restriction
                        // shapes are drawn when the count is reported.
                        mainActivity.mapFragment.update();
                        if(count>0) {
                            String msg = mainActivity.getResources().getQuantityString(R.plurals.traffic_restrictions, count, count);
                            SharedPreferences prefs = GpsUtils.getAppPreferences(mainActivity);
                            // When the user has opted out of reminders, only a toast is shown.
                            // Otherwise a dialog adds the tap hint and a "Do not remind" button
                            // handled by DialogClickListener3.
                            if(prefs.getBoolean("PREFS_DO_NOT_REMIND_RESTRICTIONS_USAGE", false)) {
                                GpsUtils.showToastMessage(mainActivity, Toast.LENGTH_SHORT, msg);
                            }
                            else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                                builder.setMessage(UiHelpers.concatStrings(msg, "\n\nHint: Tap on any dotted line to view the road restriction info."));
                                builder.setPositiveButton(android.R.string.ok, null);
                                builder.setNegativeButton("Do not remind", new DialogClickListener3(mainActivity, 0));
                                GpsUtils.showDialog(builder.create());
                            }
                            // we turn off Traffic while road restrictions are shown...
                            if(prefs.getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false)) {
                                // The map layer, the menu check mark and the stored preference are
                                // switched off together, so all three stay consistent; apply
                                // writes the preference asynchronously.
                                mainActivity.googleMap.setTrafficEnabled(false);
                                // keep the menu item in sync with the preference
                                mainActivity.navigationView.getMenu().findItem(R.id.menu_traffic_layer).setChecked(false);
                                prefs.edit().putBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false).apply();
                            }
                            // then move the camera to the restrictions' bounds...
                            if (b != null) {
                                // Repeats the POI bounds sequence with runnable argument 1. With
                                // no bounds the camera is not moved, although traffic has already
                                // been turned off.
                                if (mainActivity.infocardFragment.isVisible()) {
                                    mainActivity.infocardFragment.resetState();
                                    if(mainActivity.startMarker != null && mainActivity.startMarker.isVisible()) {
                                        mainActivity.startMarker.setVisible(false);
                                    }
                                    if(mainActivity.destinationMarker != null && mainActivity.destinationMarker.isVisible()) {
                                        mainActivity.destinationMarker.setVisible(false);
                                    }
                                    mainActivity.infoPanelView.setVisibility(View.GONE);
                                    mainActivity.streetViewPlace = null;
                                    mainActivity.streetViewInfo = null;
                                    mainActivity.bottomSheetView.setVisibility(View.GONE);
                                    mainActivity.destinationPlace = null;
                                    mainActivity.placeChoices = null;
                                    GpsUtils.fadeIn(mainActivity.mapOverlayView);
                                    try {
                                        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                                        transaction.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out, 0, 0);
                                        transaction.hide(mainActivity.infocardFragment);
                                        transaction.commit();
                                    }
                                    catch(IllegalStateException ignore) {
                                    }
                                    LatLngBounds googleBounds = GpsUtils.toLatLngBounds(b);
                                    Handler handler = mainActivity.handler;
                                    if (handler != null) {
                                        handler.postDelayed(new CameraBoundsRunnable(mainActivity, googleBounds, 1), 500);
                                    }
                                    if (mainActivity.itineraryBundle != null) {
                                        ActivityResultLauncher<Intent> launcher = mainActivity.itinerariesLauncher;
                                        if(launcher!=null) {
                                            launcher.launch(new Intent(mainActivity, ItinerariesActivity.class)
                                                .putExtra("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_bundle", mainActivity.itineraryBundle));
                                        }
                                        mainActivity.itineraryBundle = null;
                                    } else if (mainActivity.viaBundle != null) {
                                        ActivityResultLauncher<Intent> launcher = mainActivity.viaLauncher;
                                        if(launcher!=null) {
                                            launcher.launch(new Intent(mainActivity, ViaActivity.class)
                                                .putExtra("com.albetia.smarttruckroute4.au.viaactivity.extra_via_bundle", mainActivity.viaBundle));
                                        }
                                        mainActivity.viaBundle = null;
                                    }
                                } else {
                                    if (mainActivity.googleMap != null) {
                                        LatLngBounds googleBounds = GpsUtils.toLatLngBounds(b);
                                        int padding = Math.round(48 * mainActivity.getResources().getDisplayMetrics().density);
                                        CameraUpdate cameraUpdate;
                                        try {
                                            cameraUpdate = CameraUpdateFactory.newLatLngBounds(googleBounds, padding);
                                        } catch (IllegalStateException ignore) {
                                            DisplayMetrics metrics = mainActivity.getResources().getDisplayMetrics();
                                            cameraUpdate = CameraUpdateFactory.newLatLngBounds(googleBounds, metrics.widthPixels, metrics.heightPixels, padding);
                                        }
                                        mainActivity.googleMap.animateCamera(cameraUpdate);
                                    }
                                }
                            }
                        }
                        else if(count==0) {
                            // A count of zero gets its own message.
                            GpsUtils.showToast(mainActivity, R.string.no_restrictions_nearby, Toast.LENGTH_SHORT);
                        }
                        else {
                            // Only negative counts reach here, so they are reported as a failed
                            // check.
                            GpsUtils.showToast(mainActivity, R.string.could_not_check_restrictions, Toast.LENGTH_SHORT);
                        }
                    }
                }
                break;
            }
            case "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service": {
                // Handles three reply kinds, tested in this order: an error code, a place id with
                // favorite, and a history lookup reply matching requestCodeHistory.
                if(intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_code")) {
                    int errorCode = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_code", -2);
                    // Codes 0 and -1 are silent, and the toast appears only while the card is
                    // visible. For example, code 5 shows unspecified_error formatted with 5.
                    if (errorCode != 0 && errorCode != -1) {
                        if(fragment.isVisible()) {
                            Toast.makeText(activity, fragment.getString(R.string.unspecified_error, errorCode), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else if(intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id") && intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorite")) {
                    // This branch needs both extras. A -1 id, which is also the default, is stored
                    // as null.
                    fragment.geoPlaceId = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", -1L);
                    if (fragment.geoPlaceId == -1L) {
                        fragment.geoPlaceId = null;
                    }
                    PlaceRecord placeRecord = GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorite", PlaceRecord.class);
                    // With no favorite, the edit icon becomes the stars icon when resId equals
                    // this fixed id, or the favorite icon when no placemark is shown. In any other
                    // case the icon is left as it is. The street view and alias rows are hidden in
                    // every case.
                    if (placeRecord == null) {
                        fragment.favorite = null;
                        if(fragment.resId == 2131231137) {
                            fragment.editButton.setImageResource(R.drawable.ic_action_stars_24);
                        }
                        else if(fragment.placemark==null) {
                            fragment.editButton.setImageResource(R.drawable.ic_favorite_black_24dp);
                        }
                        fragment.streetViewRow.setVisibility(View.GONE);
                        fragment.aliasRow.setVisibility(View.GONE);
                        fragment.aliasText.setText(null);
                    }
                    else {
                        fragment.favorite = placeRecord;
                        if(fragment.placemark==null) {
                            fragment.editButton.setImageResource(R.drawable.ic_launcher_favorite_edit_24);
                        }
                        fragment.streetViewRow.setVisibility(View.VISIBLE);
                        int color = placeRecord.color;
                        // getIdentifier with null type and package needs a fully qualified name in
                        // the form package:type/entry; it returns 0 when nothing matches, which
                        // selects the fixed fallback id below.
                        int identifier = activity.getResources().getIdentifier(placeRecord.drawable, null, null);
                        // fall back to the default icon when the name is not found
                        int drawableId = identifier == 0 ? 2131230954 : identifier;
                        fragment.typeIcon.setImageResource(drawableId);
                        fragment.typeIcon.setColorFilter(color);
                        String notes = placeRecord.notes;
                        // Empty or null notes hide the alias row and clear its text.
                        if(TextUtils.isEmpty(notes)) {
                            fragment.aliasRow.setVisibility(View.GONE);
                            fragment.aliasText.setText(null);
                        }
                        else {
                            fragment.aliasRow.setVisibility(View.VISIBLE);
                            fragment.aliasText.setText(notes);
                            fragment.aliasText.setAutoLinkMask(Linkify.ALL);
                        }
                    }
                    // The loading bar is hidden for both outcomes, and the edit button is shown
                    // only when no placemark occupies the card.
                    fragment.loadingBar.setVisibility(View.GONE);
                    if(fragment.placemark==null) {
                        fragment.editButton.setVisibility(View.VISIBLE);
                    }
                }
                else if(fragment.requestCodeHistory!=null && intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_request_code")) {
                    // The stored Long is unboxed for the comparison; it is non-null here because
                    // the branch condition checked it.
                    long requestCode = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_request_code", Long.MIN_VALUE);
                    if(fragment.requestCodeHistory==requestCode) {
                        fragment.requestCodeHistory = null;
                        if(intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_history_geoplace_id")) {
                            long geoPlaceId = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_history_geoplace_id", -1L);
                            // A missing id or -1 leaves the previous geoPlaceId in place.
                            if(geoPlaceId !=-1L) {
                                fragment.geoPlaceId = geoPlaceId;
                            }
                        }
                    }
                }
                break;
            }
            case "com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service": {
                // A placemark weather reply is applied only when its original placemark equals the
                // one now on the card, so replies for a placemark the card has since left are
                // dropped. A null or empty bundle shows the failure text.
                if(intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_weather_for_placemark")) {
                    Placemark origPlacemark = GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_orig_placemark", Placemark.class);
                    if(origPlacemark!=null) {
                        if(origPlacemark.equals(fragment.placemark)) {
                            Bundle result = intent.getBundleExtra("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_weather_for_placemark");
                            if(result!=null && !result.isEmpty()) {
                                InfocardFragment.showWeatherBundle(fragment, context, result);
                            }
                            else {
                                fragment.weatherText.setText(R.string.could_not_fetch_weather);
                            }
                        }
                    }
                }
                else if(intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_current_observation")) {
                    // The current-observation reply is not tied to any place and is applied
                    // whenever it arrives.
                    Bundle result = intent.getBundleExtra("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_current_observation");
                    if(result!=null && !result.isEmpty()) {
                        InfocardFragment.showWeatherBundle(fragment, context, result);
                    }
                    else {
                        fragment.weatherText.setText(R.string.could_not_fetch_weather);
                    }
                }
                break;
            }
            case "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service": {
                // One request code is matched against two fields: lastRequestTime for refining a
                // place and lastUpdateTime for the traffic cam lookup. A missing code reads
                // Long.MIN_VALUE.
                long requestCode = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", Long.MIN_VALUE);
                if(requestCode ==fragment.lastRequestTime) {
                    // The code is cleared before the result is checked, so a reply with zero or
                    // several results ends the request without showing anything.
                    fragment.lastRequestTime = -1L;
                    GeoPlace originalGeoPlace = GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_geoplace", GeoPlace.class);
                    if(originalGeoPlace!=null) {
                        int resultsCount = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                        if(resultsCount==1) {
                            GeoPlace[] results = (GeoPlace[]) GpsUtils.getGeoPlaceArrayExtra(intent, "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results");
                            GeoPlace result = results!=null && results.length>=1 ? results[0] : null;
                            if(result!=null) {
                                // 805 is a distance in meters, compared with the
                                // Location.distanceBetween output below.
                                final float slop = 805.0F;
                                // Equal formatted addresses skip the name test and go straight to
                                // the distance check. Otherwise the names must be prefixes of each
                                // other or similar by isSimilarText. For example, "Truck Stop" and
                                // "Truck Stop 12" pass the prefix test.
                                if(!originalGeoPlace.formatAddress(true).equals(result.formatAddress(true))) {
                                    String originalName = originalGeoPlace.name;
                                    String resultName = result.name;
                                    // names that neither prefix each other nor are similar count as another place
                                    if(!((resultName!=null && originalName!=null && (resultName.startsWith(originalName) || originalName.startsWith(resultName)))
                                            || GpsUtils.isSimilarText(resultName, originalName))) {
                                        // For another place, a new geocode is started only when
                                        // the original did not use HTTP only; a missing flag reads
                                        // true, which leaves the card unchanged.
                                        if(!intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", true)) {
                                            // The fresh code replaces the cleared one, so only the
                                            // retry's reply will match.
                                            this.fragment.lastRequestTime = SystemClock.elapsedRealtimeNanos();
                                            GeocoderJobIntentService.startGeocodeGeoPlace(
context, originalGeoPlace, fragment.lastRequestTime);
                                            return;
                                        }
                                        break;
                                    }
                                }
                                // within the slop distance (meters) the geocoded position is taken over
                                float[] distance = new float[1];
                                // distanceBetween writes the distance in meters into distance[0].
                                // For example, 500 m is accepted, while 1200 m leads to a retry
                                // when allowed and otherwise leaves the card unchanged.
                                Location.distanceBetween(originalGeoPlace.position.latitude, originalGeoPlace.position.longitude,
                                        result.position.latitude, result.position.longitude, distance);
                                if(distance[0] < slop) {
                                    // The builder copies the original place, and only
                                    // geocodedPosition is set from the result, so the original
                                    // position and name are kept.
                                    GeoPlace.Builder geoPlaceBuilder = new GeoPlace.Builder(originalGeoPlace);
                                    geoPlaceBuilder.geocodedPosition = result.position;
                                    originalGeoPlace = geoPlaceBuilder.build();
                                    fragment.showFavoritePlace(originalGeoPlace, null);
                                    
                                    // Starts the same history lookup as the POI case, matched
                                    // later through requestCodeHistory.
                                    if(fragment.geoPlace!=null) {
                                        fragment.requestCodeHistory = SystemClock.elapsedRealtimeNanos();
                                        GeoPlacesJobIntentService.enqueueHistoryLookup(context, fragment.geoPlace, fragment.requestCodeHistory);
                                    }
                                }
                                else if(!intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", true)) {
                                    this.fragment.lastRequestTime = SystemClock.elapsedRealtimeNanos();
                                    GeocoderJobIntentService.startGeocodeGeoPlace(
context, originalGeoPlace, fragment.lastRequestTime);
                                    return;
                                }
                            }
                        }
                    }
                }
                else if(requestCode ==fragment.lastUpdateTime) {
                    // Cleared before the value is checked, so a second reply with the same code is
                    // ignored.
                    fragment.lastUpdateTime = -1L;
                    String cityName = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_rseult_postalcode");
                    // A null or empty value shows the toast and opens nothing.
                    if(TextUtils.isEmpty(cityName)) {
                        Toast.makeText(activity, "Unable to check area for Traffic Cams.", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // Uri.Builder.path keeps slashes and encodes the rest, so the value "new
                        // york" yields the path traffic-cam/new%20york.
                        fragment.startActivity(new Intent(activity, WebActivity.class)
                                .putExtra("PARAMS_TITLE", "Traffic Cams by WeatherBug")
                                .putExtra("PARAMS_URL", new Uri.Builder()
                                        .scheme("https")
                                        .authority("www.weatherbug.com")
                                        .path("traffic-cam/".concat(cityName))
                                        .build()
                                        .toString())
                                .putExtra("PARAMS_ENABLE_JAVASCRIPT", true));
                    }
                }
                break;
            }
        }
    }
}
