/*
 * Updates a navigation panel fragment from broadcasts: GPS location and satellite events refresh a
 * status line, POI service results show progress or cache POIs by category, clock and time-zone
 * changes reformat the ETA labels, and trip statistics drive the trip and state odometers plus
 * region and country tracking. Every action is ignored once the fragment's activity is gone. The
 * receiver keeps the last satellite count and Location between broadcasts so either GPS event can
 * rebuild the full status text. The fragment holds the last odometer strings, region and country,
 * which are compared with each broadcast to skip unchanged redraws and to detect border crossings
 * that are spoken and shown as notices.
 */
package app.ui2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;

import androidx.fragment.app.FragmentActivity;

import app.map.util.GpsUtils;
import app.route.RouteRepository;
import app.route.RouteLeg;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.NavPanelFragment;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;

public final class NavPanelReceiver extends BroadcastReceiver {
    public final NavPanelFragment fragment;
    /**
     * Satellite count from the latest satellite event, 0 until one arrives; combined with
     * lastLocation whenever either GPS event rebuilds the status text.
     */
    public int satelliteCount;
    /**
     * Overwritten by every location event, even one that is then not shown; null before the first
     * event.
     */
    public Location lastLocation;

    public NavPanelReceiver(NavPanelFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        NavPanelFragment f = this.fragment;
        FragmentActivity activity = f.getActivity();
        // All branches need the activity for strings and as a context, so a gone activity drops
        // the broadcast.
        if (!GpsUtils.isActivityGone(activity)) {
            String action = intent.getAction();
            if (action != null) {
                String arrivalTime;
                Matcher dist;
                CharSequence text;
                switch (action) {
                    case "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service":
                        // The event code picks the sub-case; a missing extra yields -1, which
                        // matches no case and is ignored.
                        int event = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", -1);
                        switch (event) {
                            case 18:
                                lastLocation = GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_location", Location.class);
                                // Only a location with accuracy or altitude refreshes the text,
                                // though any location is still stored for later satellite events.
                                // Setting LinkMovementMethod after each update lets links in the
                                // built text respond to taps.
                                if (lastLocation != null && (lastLocation.hasAccuracy() || lastLocation.hasAltitude())) {
                                    text = GpsUtils.buildGpsStatusText(activity, this.satelliteCount, this.lastLocation, f.nightMode || f.soundOn);
                                    f.messageText.setText(text);
                                    f.messageText.setMovementMethod(LinkMovementMethod.getInstance());
                                }
                                break;
                            case 21:
                                // Stores the satellite count, defaulting to 0, and rebuilds the
                                // text with whatever location was stored last, which may still be
                                // null.
                                this.satelliteCount = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_gps_status_sats_has_fix", 0);
                                intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_gps_status_sats_has_signal", 0);
                                text = GpsUtils.buildGpsStatusText(activity, this.satelliteCount, this.lastLocation, f.nightMode || f.soundOn);
                                f.messageText.setText(text);
                                f.messageText.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                        break;
                    case "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service":
                        // POI results are told apart by which extra is present, checked in a fixed
                        // order: category progress, corridor start, corridor, then POIs on route;
                        // a broadcast carrying several is handled only by the first match.
                        if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_category_update")) {
                            int categoryIcon = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_category_update", 0);
                            int updateProgress = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_category_update_progress", -2);
                            CharSequence eventText = null;
                            // Progress text is built only for a non-zero category with progress
                            // from 0 to 99; anything else, including the default -2 or 100, clears
                            // the message line, e.g. 45 shows text and 100 clears it.
                            if (categoryIcon != 0 && updateProgress >= 0 && updateProgress < 100) {
                                eventText = GpsUtils.buildEventSpan(activity, categoryIcon, updateProgress, f.nightMode || f.soundOn);
                            }

                            f.messageText.setText(eventText);
                        } else {
                            if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_corridor_start")) {
                                text = GpsUtils.buildIconSpan(activity, f.nightMode || f.soundOn);
                                f.messageText.setText(text);
                            } else {
                                if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_corridor")) {
                                    // A corridor result clears the message line.
                                    f.messageText.setText(null);
                                } else {
                                    if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_pois_on_route")) {
                                        // Each POI bundle of type 9710 whose GeoPlace has a poiId
                                        // that parses as an integer is cached in the fragment's
                                        // iconCache under that number, only when no entry exists
                                        // yet, so the first bundle per id wins. The cached bundle
                                        // copies the place, the type, the heading (default -1) and
                                        // the chain id (default -1); non-numeric ids are skipped.
                                        ArrayList<Bundle> nearbyPois = GpsUtils.getParcelableListExtra(intent, "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_pois_on_route", Bundle.class);
                                        if (nearbyPois != null) {
                                            Iterator<Bundle> iterator = nearbyPois.iterator();

                                            while (iterator.hasNext()) {
                                                Bundle poi = iterator.next();
                                                int poiType = poi.getInt("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_type", -1);
                                                if (9710 == poiType) {
                                                    GeoPlace strangePlace = GpsUtils.getParcelableFromBundle(poi, "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_geoplace", GeoPlace.class);
                                                    if (strangePlace != null) {
                                                        arrivalTime = strangePlace.poiId;
                                                        if (!TextUtils.isEmpty(arrivalTime)) {
                                                            try {

                                                                int categoryId = Integer.parseInt(arrivalTime);
                                                                SparseArray iconSync = f.iconCache;
                                                                if (iconSync.get(categoryId) == null) {
                                                                    Bundle categoryPoi = new Bundle();
                                                                    categoryPoi.putParcelable("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_geoplace", strangePlace);
                                                                    categoryPoi.putInt("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_type", 9710);
                                                                    float heading = poi.getFloat("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_heading", -1.0F);
                                                                    categoryPoi.putFloat("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_heading", heading);
                                                                    int chainId = poi.getInt("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_chain_id", -1);
                                                                    categoryPoi.putInt("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_chain_id", chainId);
                                                                    iconSync.put(categoryId, categoryPoi);
                                                                }
                                                            } catch (NumberFormatException ignored) {
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    // All three time broadcasts share one path: with trip info present, both ETA
                    // labels are reformatted against the new clock, midDistance with tailPlacemark
                    // for etaText and tailDistance with leadPlacemark for destinationEtaText.
                    case "android.intent.action.TIMEZONE_CHANGED":
                    case "android.intent.action.TIME_SET":
                    case "android.intent.action.TIME_TICK":
                        RouteLeg trip = f.tripInfo;
                        if (trip != null) {
                            f.etaText.setText(f.formatEta(trip.midDistance, f.tripInfo.tailPlacemark));
                            f.destinationEtaText.setText(f.formatEta(f.tripInfo.tailDistance, f.tripInfo.leadPlacemark));
                        }
                        break;
                    case "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service":
                        // Trip statistics without a distance sum are ignored.
                        if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_dist_sum")) {
                            double distance = intent.getDoubleExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_dist_sum", 0.0D);
                            String distanceText;
                            // The distance is treated as metres and becomes kilometres (÷1000) or
                            // miles (×0.000621371), shown with one decimal and zero-padded to 8
                            // characters in US locale so the point is always '.'; e.g. 12345 gives
                            // "000012.3" metric and "000007.7" imperial.
                            if (f.metricUnits) {
                                distanceText = String.format(Locale.US, "%08.1f", distance / 1000.0);
                            } else {
                                distanceText = String.format(Locale.US, "%08.1f", distance * 0.000621371D);
                            }

                            // Both extras equal to "_TRIP" mark the whole-trip total; any other
                            // pair is a per-region figure. From here arrivalTime holds the country
                            // string.
                            String region = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_region");
                            arrivalTime = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_country");
                            if ("_TRIP".equals(region) && "_TRIP".equals(arrivalTime)) {
                                // destinationName caches the last trip string, so the odometer is
                                // redrawn only when the formatted text changes.
                                if (TextUtils.isEmpty(f.destinationName) || !f.destinationName.equals(distanceText)) {
                                    f.destinationName = distanceText;
                                    // The three pattern groups are styled differently: the first
                                    // gets the large size and default color spans, the second only
                                    // the large size, and the third is appended plain; text that
                                    // does not match is drawn entirely at the large size.
                                    dist = NavPanelFragment.ONE_DECIMAL_PATTERN.matcher(distanceText);
                                    if (dist.matches()) {
                                        String leftDigits = dist.group(1);
                                        String decimalPoint = dist.group(2);
                                        String rightDigits = dist.group(3);
                                        CharSequence leftText = TextUtils.isEmpty(leftDigits) ? "" : GpsUtils.highlightText(leftDigits, leftDigits, f.largeSizeSpan, f.defaultColorSpan);
                                        CharSequence decimalText = GpsUtils.highlightText(decimalPoint, decimalPoint, f.largeSizeSpan);
                                        f.odometerText.setText(TextUtils.concat(leftText, decimalText, rightDigits));
                                    } else {
                                        text = GpsUtils.highlightText(distanceText, distanceText, f.largeSizeSpan);
                                        f.odometerText.setText(text);
                                    }
                                }
                            } else {
                                // Same change check for the state odometer, with the fragment's
                                // arrivalTime field as the cache.
                                if (TextUtils.isEmpty(f.arrivalTime) || !f.arrivalTime.equals(distanceText)) {
                                    f.arrivalTime = distanceText;
                                    Matcher timeMatcher = NavPanelFragment.ONE_DECIMAL_PATTERN.matcher(distanceText);
                                    if (timeMatcher.matches()) {
                                        String leftDigits = timeMatcher.group(1);
                                        String decimalPoint = timeMatcher.group(2);
                                        String rightDigits = timeMatcher.group(3);
                                        CharSequence leftText = TextUtils.isEmpty(leftDigits) ? "" : GpsUtils.highlightText(leftDigits, leftDigits, f.largeSizeSpan, f.defaultColorSpan);
                                        CharSequence decimalText = GpsUtils.highlightText(decimalPoint, decimalPoint, f.largeSizeSpan);
                                        f.stateOdometerText.setText(TextUtils.concat(leftText, decimalText, rightDigits));
                                    } else {
                                        text = GpsUtils.highlightText(distanceText, distanceText, f.largeSizeSpan);
                                        f.stateOdometerText.setText(text);
                                    }
                                }

                                // a fresh, close fix or an unknown region falls back to the trip's own region and country
                                if (f.tripInfo != null) {
                                    // Fresh means under 10 seconds since tripInfo.timestamp on the
                                    // elapsedRealtime clock, and close means length at most 150;
                                    // the trip names replace the broadcast ones only when both
                                    // fromName and toName are non-empty.
                                    if ((SystemClock.elapsedRealtime() - f.tripInfo.timestamp < 10000L && f.tripInfo.length <= 150.0D)
                                            || "???".equals(region) || "???".equals(arrivalTime)) {
                                        if (!TextUtils.isEmpty(f.tripInfo.fromName) && !TextUtils.isEmpty(f.tripInfo.toName)) {
                                            region = f.tripInfo.fromName;
                                            arrivalTime = f.tripInfo.toName;
                                        }
                                    }
                                }

                                String oldRegion;
                                boolean regionChanged;
                                // An equal, non-empty current region means no change and leaves
                                // oldRegion null; otherwise the region and its subtitle are
                                // updated. regionChanged is true only when there was a previous
                                // region, so the first broadcast sets the label without an alert.
                                if (!TextUtils.isEmpty(f.currentRegion) && f.currentRegion.equals(region)) {
                                    oldRegion = null;
                                    regionChanged = false;
                                } else {
                                    oldRegion = f.currentRegion;
                                    regionChanged = oldRegion != null;
                                    f.currentRegion = region;
                                    f.stateOdometerSubText.setText(activity.getString(R.string.nav_panel_leg_title_part, region));
                                }

                                String oldCountry;
                                boolean countryChanged;
                                // Same rule for the country: a null previous country gives no
                                // alert, while an empty but non-null previous country still counts
                                // as changed.
                                if (!TextUtils.isEmpty(f.currentCountry) && f.currentCountry.equals(arrivalTime)) {
                                    oldCountry = null;
                                    countryChanged = false;
                                } else {
                                    oldCountry = f.currentCountry;
                                    countryChanged = oldCountry != null;
                                    f.currentCountry = arrivalTime;
                                }

                                // Alerts need the border setting on, and a country change takes
                                // precedence over a region change. Each name is replaced by its
                                // lookupExpansion entry when that entry is non-null.
                                if (f.borderCrossingAlert) {
                                    if (countryChanged) {
                                        String[] newExp = TextToSpeechService.lookupExpansion(f.currentRegion, f.currentCountry);
                                        String message;
                                        // A null oldRegion means the region did not change, so the
                                        // three-value template names the old country and the new
                                        // region and country; otherwise the five-value template
                                        // names both old and both new values.
                                        if (oldRegion == null) {
                                            String exp = TextToSpeechService.lookupExpansion(oldCountry, null)[0];
                                            String countryExp = (exp != null ? exp : oldCountry);
                                            exp = newExp[0];
                                            String regionExp = (exp != null ? exp : f.currentRegion);
                                            exp = newExp[1];
                                            message = activity.getString(R.string.tts_alert_map_border_crossed_template_3, countryExp, regionExp, exp != null ? exp : f.currentCountry);
                                        } else {
                                            String[] oldExp = TextToSpeechService.lookupExpansion(oldRegion, oldCountry);
                                            String exp = oldExp[0];
                                            String oldRegionExp = (exp != null ? exp : oldRegion);
                                            exp = oldExp[1];
                                            String oldCountryExp = (exp != null ? exp : oldCountry);
                                            exp = newExp[0];
                                            String regionExp = (exp != null ? exp : f.currentRegion);
                                            exp = newExp[1];
                                            message = activity.getString(R.string.tts_alert_map_border_crossed_template_5, oldRegionExp, oldCountryExp, regionExp, exp != null ? exp : f.currentCountry);
                                        }

                                        // Each alert is both spoken, with 1 as the second
                                        // argument, and shown as a notice.
                                        TextToSpeechService.speakText(context, 1, message);
                                        f.showNotice(message);
                                    } else if (regionChanged) {
                                        // A region-only change uses the template with just the old
                                        // and new region.
                                        String[] newExp = TextToSpeechService.lookupExpansion(f.currentRegion, null);
                                        String exp = TextToSpeechService.lookupExpansion(oldRegion, null)[0];
                                        String oldRegionExp = (exp != null ? exp : oldRegion);
                                        exp = newExp[0];
                                        String regionExp = (exp != null ? exp : f.currentRegion);
                                        String message = activity.getString(R.string.tts_alert_map_border_crossed_template_4, oldRegionExp, regionExp);
                                        TextToSpeechService.speakText(context, 1, message);
                                        f.showNotice(message);
                                    }
                                }

                                // Regardless of the border setting, a country change with an
                                // active route whose type is not 1, 2 or 21 triggers a compliance
                                // reminder built from index 1 of the new expansion pair.
                                if (countryChanged) {
                                    Route activeRoute = RouteRepository.getInstance2().getRoute();
                                    if (activeRoute != null && activeRoute.type != 1 && activeRoute.type != 2 && activeRoute.type != 21) {
                                        String[] exp = TextToSpeechService.lookupExpansion(f.currentRegion, f.currentCountry);
                                        String regionExp = exp[1];
                                        String message = "\nPlease ensure vehicle dimensions are entered correctly and is compliant with " + regionExp + "'s regulations";
                                        TextToSpeechService.speakText(context, 1, message);
                                        f.showNotice(message);
                                    }
                                }
                            }
                        }
                }
            }
        }
    }
}
