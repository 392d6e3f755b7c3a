/*
 * Handles broadcast results for a search activity from geocoding and POI lookups. Geocoder results
 * are routed by request code. Code 4100 checks the activity's last picked place against a fresh
 * geocode, returns one of them and finishes. A code equal to the activity's pending request fills
 * the suggestion list, starts a follow-up search, or builds origin and destination pairs. POI
 * results return the found place with its amenities, or report a removed or missing POI.
 */
package app.ui2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import app.map.util.GpsUtils;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SearchActivity;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GeocoderResultReceiver extends BroadcastReceiver {

	public final SearchActivity activity;

	public GeocoderResultReceiver(SearchActivity context) {
		activity = context;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void onReceive(Context context, Intent intent) {
		final SearchActivity activity = this.activity;
		// Late broadcasts are dropped once GpsUtils reports the activity gone, since the branches
		// below touch its views and finish it.
		if (GpsUtils.isActivityGone(activity)) {
			return;
		}

		final String action = intent.getAction();
		if ("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service".equals(action)) {
			// A missing request code reads as 0 and so is not taken as a 4100 result.
			long requestId = intent.getLongExtra(
				"com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", 0L);

			// request that re-geocodes the last picked place
			if (4100L == requestId) {
				SearchActivity.setSearchProgress(activity, false);
				// The count defaults to 0, so a missing count falls to the else branch and returns
				// the last place.
				int size = intent.getIntExtra(
					"com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", 0);
				if (size == 1) {
					final GeoPlace[] res =
						(GeoPlace[]) GpsUtils.getGeoPlaceArrayExtra(intent,
							"com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results");
					// If the array is missing or empty, no place is returned, but the activity
					// still finishes below.
					if ((res != null) && (res.length > 0)) {
						GeoPlace match = res[0];
						GeoPlace last = activity.lastPlace;
						if (last == null) {
							activity.returnPlace(match, null);
						} else {
							// The labels differ, so the addresses must agree or be similar before
							// the distance test is allowed to run.
							if (!last.getLabel(true).equals(match.getLabel(true))) {
								String a1 = match.address;
								String a2 = activity.lastPlace.address;
								// Addresses agree when one is a prefix of the other: "12 Main St"
								// and "12 Main St, Springfield" pass. A null on either side always
								// goes on to the similarity check.
								if (a1 == null || a2 == null
										|| !(a1.startsWith(a2) || a2.startsWith(a1))) {
									if (!GpsUtils.isSimilarText(a1, a2)) {
										// Defaults to true, so an absent flag returns the last
										// place unchanged instead of geocoding again.
										boolean httpOnly = intent.getBooleanExtra(
												"com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", true);
										if (httpOnly) {
											activity.returnPlace(activity.lastPlace, null);
											activity.finish();
											return;
										}
										// The retry reuses code 4100, so its answer comes back
										// through this same branch while the activity stays open.
										SearchActivity.setSearchProgress(activity, true);
										GeocoderJobIntentService.startGeocode(activity,
												activity.lastPlace.address,
												1, 4100L, true, true);
										return;
									}
								}
							}

							// Reached when the labels match, or the addresses share a prefix, or
							// the addresses are similar.
							float[] distance = new float[1];
							{
								double lat1 = activity.lastPlace.location.latitude;
								double lon1 = activity.lastPlace.location.longitude;
								double lat2 = match.location.latitude;
								double lon2 = match.location.longitude;
								Location.distanceBetween(lat1, lon1, lat2, lon2, distance);
							}
							// 805 m is about half a mile. A match 300 m away keeps the last
							// place's name and address but takes the geocoded location.
							if (distance[0] < 805.0f) {
								GeoPlace.Builder builder = new GeoPlace.Builder(activity.lastPlace);
								builder.location = match.location;
								match = builder.build();
								activity.returnPlace(match, null);
							} else {
								boolean httpOnly = intent.getBooleanExtra(
										"com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", true);
								// Farther than that, the code geocodes again unless the http-only
								// flag is set or absent. In that case it returns the last place as
								// it was.
								if (!httpOnly) {
									SearchActivity.setSearchProgress(activity, true);
									GeocoderJobIntentService.startGeocode(activity,
											activity.lastPlace.address,
											1, 4100L, true, true);
									return;
								}
								activity.returnPlace(activity.lastPlace, null);
							}
						}
					}
				} else {
					// The count is not exactly one. With no last place the activity is left open,
					// and nothing is returned.
					if (activity.lastPlace == null) {
						return;
					}
					activity.returnPlace(activity.lastPlace, null);
				}
				activity.finish();
			} else if (requestId == activity.pendingRequestId) {
				SearchActivity.setSearchProgress(activity, false);
				// The pending id is cleared first, so a second broadcast with the same id no
				// longer matches. It is set again only if an auto-resolve retry starts.
				activity.pendingRequestId = -1L;
				// Defaults to -2. A count of -1 means an invalid location, 0 means no results, and
				// a positive value is the result count. Any count below -1, including a missing
				// one, is handled as a from/to pair result.
				int results = intent.getIntExtra(
					"com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", -2);
				if (results == -1) {
					Toast.makeText(activity,
						activity.getString(R.string.error_invalid_Location),
						Toast.LENGTH_SHORT).show();
				} else if (results == 0) {
					String outLocName = intent.getStringExtra(
						"com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name");
					// A follow-up geocode runs only when the lower-left latitude extra is present
					// and the original name is non-empty. Otherwise a single "no match" row is
					// shown.
					boolean canAuto = intent.hasExtra(
						"com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_lower_left_latitude");
					if (!canAuto || TextUtils.isEmpty(outLocName)) {
						List<GeoPlace> suggestions = new ArrayList<>(1);

						// All three points of the placeholder share one default-constructed
						// LatLon.
						LatLon invalid = new LatLon();
						GeoPlace.Builder place = new GeoPlace.Builder(0);
							place.routingPoint = invalid;
							place.location = invalid;
							place.displayPoint = invalid;
							place.name = activity.getString(R.string.label_no_match);
							place.address = outLocName;
						suggestions.add(place.build());

						String text = intent.getStringExtra(outLocName);
						activity.suggestionAdapter.setPlaces(text, suggestions);
						activity.recyclerView.setVisibility(View.VISIBLE);
						return;
					}
					// try auto-resolve
					activity.pendingRequestId = SystemClock.elapsedRealtime();
					GeocoderJobIntentService.startGeocode(activity,
						outLocName, 10, activity.pendingRequestId, false, false);
				} else if (results > 0) {
					String outLocName = intent.getStringExtra(
						"com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name");
					final GeoPlace[] res =
						(GeoPlace[]) GpsUtils.getGeoPlaceArrayExtra(intent,
							"com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results");
					// A null array leaves the suggestion list as it was.
					if (res != null) {
						activity.suggestionAdapter.setPlaces(outLocName, Arrays.asList(res));
						activity.recyclerView.setVisibility(View.VISIBLE);
					}
				} else if (!intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_from")
					    || !intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_to")) {
					Toast.makeText(activity,
						R.string.error_invalid_locations,
						Toast.LENGTH_SHORT).show();
				} else {
					// The from and to extras are nested Intents. Each carries its own results
					// array and original search text.
					final Intent from =
						GpsUtils.getParcelableExtraTyped(intent,
							"com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_from", Intent.class);
					final Intent to =
						GpsUtils.getParcelableExtraTyped(intent,
							"com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_to", Intent.class);
					if ((from != null) && (to != null)) {
						final GeoPlace[] fromRes =
							(GeoPlace[]) GpsUtils.getGeoPlaceArrayExtra(from,
								"com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results");
						final GeoPlace[] toRes =
							(GeoPlace[]) GpsUtils.getGeoPlaceArrayExtra(to,
								"com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results");
						// If either nested array is null, nothing is shown and no message appears.
						if ((fromRes != null) && (toRes != null)) {
							String originSearch1 = from.getStringExtra(
								"com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name");
							String originSearch2 = to.getStringExtra(
								"com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name");

							// The list holds every origin and destination combination, origins
							// outermost: 2 origins and 3 destinations give 6 pairs, and the first
							// origin's pairs come first.
							ArrayList suggestions =
								new ArrayList<>(fromRes.length * toRes.length);

							// every combination of origin and destination candidates
							for (GeoPlace from1 : fromRes) {
								for (GeoPlace to1 : toRes) {
									suggestions.add(new Pair<>(from1, to1));
								}
							}
							// The adapter is filled field by field. Places are cleared, the pairs
							// go into filteredPlaces, and the data-changed notification redraws
							// the list.
							PlaceListAdapter2 adapter = activity.suggestionAdapter;
							adapter.places = null;
							adapter.filteredPlaces = suggestions;

							if (originSearch1 != null) {
								// The text is split on runs of whitespace, so " 12  Main St "
								// gives [12, Main, St]. Origin words become queryWords, and
								// destination words become highlightWords.
								adapter.queryWords = originSearch1.trim().split("\\s+");
							} else {
								adapter.queryWords = null;
							}

							if (originSearch2 != null) {
								adapter.highlightWords = originSearch2.trim().split("\\s+");
							} else {
								adapter.highlightWords = null;
							}

							adapter.notifyDataSetChanged();

							activity.recyclerView.setVisibility(View.VISIBLE);
							return;
						}
					}
				}
			}
		} else if ("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service".equals(action)
				&& intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_poiid")) {
			final long poiID = intent.getLongExtra(
				"com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_poiid", -1L);
			// Defaults to -1 when the broadcast has no server id.
			final int srcPOIID = intent.getIntExtra(
				"com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_poiid_server", -1);
			GeoPlace place =
				GpsUtils.getParcelableExtraTyped(intent,
					"com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_geoplace", GeoPlace.class);
			// A place means the lookup succeeded. It is returned with amenities, type and resid,
			// with 0 as the default for a missing type or resid, and the activity finishes.
			if (place != null) {
				PoiAmenities amen =
					GpsUtils.getParcelableExtraTyped(intent,
						"com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_amenities", PoiAmenities.class);
				int resid = intent.getIntExtra(
					"com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_resid", 0);
				activity.returnPlaceWithAmenities(place, amen,
					intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_type", 0), resid);
				activity.finish();
			} else if (srcPOIID != 2) {
				boolean remove = intent.getBooleanExtra(
					"com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_poi_remove", false);
				if (remove) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("The POI no longer exists.");
					// OK is handled by HistoryDialogClickListener with the local POI id and the
					// receiving context.
					builder.setPositiveButton(android.R.string.ok, new HistoryDialogClickListener(poiID, context));
					GpsUtils.showDialog(builder.create());
				} else {
					Toast.makeText(activity, R.string.error_no_data, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
