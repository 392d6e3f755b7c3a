package app.ui2

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.widget.Toast
import app.alerts.AlertDialogBuilder
import app.base.Helpers
import app.common.UiHelpers
import app.compat.ColorCompat
import app.dialog.AlertParams
import app.dialog.AppDialog
import app.jobs.JobEnqueuer
import app.settings.SettingsPrefs
import app.text.TextHelpers
import com.albetia.route_lib.model.GeoPlace
import com.albetia.route_lib.model.PoiAmenities
import com.albetia.smarttruckroute4.Application
import com.albetia.smarttruckroute4.MainActivity
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService
import com.albetia.smarttruckroute4.services.PoiJobIntentService
import com.albetia.smarttruckroute4.services.TextToSpeechService
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

class AccountIntentReceiver(
    val activity: MainActivity,
) : BroadcastReceiver() {
    var activeDialog: AppDialog? = null
    var receiverActive = false

    fun handleIntent(intent: Intent) {
        if(intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_category_update")) {
            val category = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_category_update", 0)
            val progress = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_category_update_progress", -2)
            // The label shows progress only for a non-zero category with progress from 0 to 99.
            // Any other value, including the -2 default when the extra is absent, clears the
            // label.
            activity.distanceLabel.text = if(category != 0 && progress in 0..99)
                UiHelpers.buildEventSpan(activity, category, progress, activity.nightMode || activity.cameraMoving) else null
            // Progress 100 ends the update with a short toast built with the -2 variant of the
            // event span. The label was already cleared above.
            if(progress == 100) {
                UiHelpers.showToastMessage(activity, Toast.LENGTH_SHORT, UiHelpers.buildEventSpan(activity, category, -2,
                    activity.nightMode || activity.cameraMoving).toString())
            }
            else if(progress == -1) {
                // Progress -1 gets its own toast text, built with the -3 variant instead of -2.
                UiHelpers.showToastMessage(activity, Toast.LENGTH_SHORT, UiHelpers.buildEventSpan(activity, category, -3,
                    activity.nightMode || activity.cameraMoving).toString())
            }
        }
        else if(intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_corridor_start")) {
            // The start of a corridor load only places the icon span on the label. The corridor
            // result below replaces or clears it.
            activity.distanceLabel.text = UiHelpers.buildIconSpan(activity, activity.nightMode || activity.cameraMoving)
        }
        else if(intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_corridor")) {
            val mapFragment = activity.firstMessageHelper
            // Cancel the pending refresh before asking for area POIs, so the runnable does not
            // fire a second request on top of this one.
            mapFragment.handler.removeCallbacks(mapFragment.refreshRunnable)
            mapFragment.loadingIndicator.hide()
            val hostActivity = mapFragment.requireActivity()
            // Area POIs are requested only when the host is still alive, the map and camera exist,
            // and POIs are switched on. Visible bounds may still be null, in which case nothing is
            // sent.
            if(!UiHelpers.isActivityFinishing(hostActivity) && mapFragment.googleMap != null
                && mapFragment.cameraPosition != null && mapFragment.showPois) {
                val bounds = mapFragment.getVisibleBounds()
                if(bounds != null) {
                    PoiJobIntentService.requestAreaPois(hostActivity, UiHelpers.toBoundingBox(bounds),
                        mapFragment.cameraPosition.zoom, true)
                }
            }
            // Only the value 1 clears the label and shows the toast. Other values leave the label
            // as it is.
            if(intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_corridor", 0) == 1) {
                activity.distanceLabel.text = null
                UiHelpers.showToast(activity, 2132017932, Toast.LENGTH_SHORT)
            }
        }
        else if(!activity.isActivityReady && intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_bundles")) {
            // Without location access, the results are dropped and the pending state is left
            // untouched.
            if(Application.isLocationAccessible()) {
                val resultCount = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_count", 0)
                val pendingResults = activity.pendingResults
                // A count of zero or less skips the bundle list entirely and goes to the reset
                // below.
                if(resultCount > 0) {
                    val bundles = UiHelpers.getParcelableListExtra(
                        intent,
                        "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_bundles",
                        Bundle::class.java
                    )
                    val type9522Pois = ArrayList<Bundle>()
                    val rawLayerData = ArrayList<Bundle>()
                    val type10000010Pois = ArrayList<Bundle>()
                    val rawMarkerData = ArrayList<Bundle>()
                    val type10000021Pois = ArrayList<Bundle>()
                    val dotWeighStation = ArrayList<Bundle>()
                    val type10000025Pois = ArrayList<Bundle>()
                    val type10000028Pois = ArrayList<Bundle>()
                    val type10000029Pois = ArrayList<Bundle>()
                    val type5540Pois = ArrayList<Bundle>()
                    val type10000002Pois = ArrayList<Bundle>()
                    val type10000017Pois = ArrayList<Bundle>()
                    val type10000019Pois = ArrayList<Bundle>()
                    val type9720Pois = ArrayList<Bundle>()
                    val type10000026Pois = ArrayList<Bundle>()
                    val type7897Pois = ArrayList<Bundle>()
                    val type10000003Pois = ArrayList<Bundle>()
                    val type10000005Pois = ArrayList<Bundle>()
                    val type10000009Pois = ArrayList<Bundle>()
                    val type10000023Pois = ArrayList<Bundle>()
                    var dotWeighStationCount = 0
                    var type10000010Count = 0
                    var type10000025Count = 0
                    var type10000028Count = 0
                    var type10000029Count = 0
                    var type9522Count = 0
                    var type10000002Count = 0
                    var type10000021Count = 0
                    var type5540Count = 0
                    var type10000017Count = 0
                    var type10000019Count = 0
                    var type9720Count = 0
                    var type10000026Count = 0
                    var type7897Count = 0
                    var type10000003Count = 0
                    var type10000005Count = 0
                    var type10000009Count = 0
                    var type10000023Count = 0
                    if(bundles != null) {
                        // When weigh-station warnings are off, the survey-participation preference
                        // decides, defaulting to true. A stored value of the wrong type also
                        // counts as true. When warnings are on, weigh stations are always handled.
                        val isHwyLocationEnabled: Boolean = if(!SettingsPrefs.isWarnWeighStationNearby(activity)) {
                            try {
                                UiHelpers.getAppPreferences(activity).getBoolean("PREFS_SURVEY_PARTICIPATION_WEIGHSTATION", true)
                            }
                            catch(e: ClassCastException) {
                                true
                            }
                        }
                        else {
                            true
                        }

                        for(bundle in bundles) {
                            // A bundle with no type (-1) is skipped, as is one without a GeoPlace.
                            val type = bundle.getInt("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_type", -1)
                            if(type != -1) {
                                val placeBundle = UiHelpers.getParcelableFromBundle(
                                    bundle,
                                    "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_geoplace",
                                    GeoPlace::class.java
                                ) ?: continue
                                val uid = placeBundle.uid
                                // An empty uid is skipped before any collection.
                                if (!TextUtils.isEmpty(uid)) {
                                    // Types 9522 and 10000010 within the radius are also kept as given, even when already known
                                    if(type == 9522) {
                                        // This copy is taken before the pendingResults check
                                        // below, so it is refilled on every broadcast.
                                        if(bundle.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_distance", -1.0) <= activity.alertRadiusMeters) {
                                            rawLayerData.add(bundle)
                                        }
                                    }

                                    if(type == 10000010) {
                                        if(bundle.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_distance", -1.0) <= activity.alertRadiusMeters) {
                                            rawMarkerData.add(bundle)
                                        }
                                    }

                                    // The uid must parse as an Int to be used as the
                                    // pendingResults key. A non-numeric uid throws, and the catch
                                    // skips only the announcement part; the raw copies above are
                                    // already kept.
                                    try {
                                        val id = uid.toInt()
                                        // Only a uid not yet in pendingResults is announced. Later
                                        // broadcasts with the same uid are ignored until the map
                                        // is cleared.
                                        if (pendingResults[id] == null) {
                                            val distance =
                                                bundle.getDouble(
                                                    "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_distance",
                                                    -1.0
                                                )
                                            // -1.0 is the missing-distance default and is excluded
                                            // here. Only places within the alert radius are
                                            // recorded.
                                            if (distance != -1.0 && distance <= activity.alertRadiusMeters) {
                                                // The normalized bundle carries only the place,
                                                // type, distance, heading and chain id. Missing
                                                // heading and chain id become -1.
                                                val normalize = Bundle()
                                                normalize.putParcelable(
                                                    "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_geoplace",
                                                    placeBundle
                                                )
                                                normalize.putInt(
                                                    "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_type",
                                                    type
                                                )
                                                normalize.putDouble(
                                                    "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_distance",
                                                    distance
                                                )
                                                normalize.putFloat(
                                                    "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_heading",
                                                    bundle.getFloat(
                                                        "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_heading",
                                                        -1f
                                                    )
                                                )
                                                normalize.putInt(
                                                    "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_chain_id",
                                                    bundle.getInt(
                                                        "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_chain_id",
                                                        -1
                                                    )
                                                )
                                                // The id is recorded before the type switch. Types
                                                // with no case, and 9710 while weigh stations are
                                                // off, are still marked seen, so they stay silent on
                                                // later broadcasts.
                                                pendingResults.put(id, normalize)
                                                when (type) {
                                                    5540 -> {
                                                        type5540Count++
                                                        type5540Pois.add(normalize)
                                                    }
                                                    7897 -> {
                                                        type7897Count++
                                                        type7897Pois.add(normalize)
                                                    }
                                                    9522 -> {
                                                        type9522Count++
                                                        type9522Pois.add(normalize)
                                                    }
                                                    9710 -> {
                                                        // Weigh stations are not announced here. They are
                                                        // collected and sent to the on-route check below.
                                                        if(isHwyLocationEnabled) {
                                                            dotWeighStationCount++
                                                            if(bundle.containsKey("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_hwy_location")) {
                                                                // The highway location is copied only for weigh
                                                                // stations, and only when the source bundle has it.
                                                                normalize.putString("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_hwy_location", bundle.getString("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_hwy_location"))
                                                            }
                                                            dotWeighStation.add(normalize)
                                                        }
                                                    }
                                                    9720 -> {
                                                        type9720Count++
                                                        type9720Pois.add(normalize)
                                                    }
                                                    10000002 -> {
                                                        type10000002Count++
                                                        type10000002Pois.add(normalize)
                                                    }
                                                    10000003 -> {
                                                        type10000003Count++
                                                        type10000003Pois.add(normalize)
                                                    }
                                                    10000005 -> {
                                                        type10000005Count++
                                                        type10000005Pois.add(normalize)
                                                    }
                                                    10000009 -> {
                                                        type10000009Count++
                                                        type10000009Pois.add(normalize)
                                                    }
                                                    10000010 -> {
                                                        type10000010Count++
                                                        type10000010Pois.add(normalize)
                                                    }
                                                    10000017 -> {
                                                        type10000017Count++
                                                        type10000017Pois.add(normalize)
                                                    }
                                                    10000019 -> {
                                                        type10000019Count++
                                                        type10000019Pois.add(normalize)
                                                    }
                                                    10000021 -> {
                                                        type10000021Count++
                                                        type10000021Pois.add(normalize)
                                                    }
                                                    10000023 -> {
                                                        type10000023Count++
                                                        type10000023Pois.add(normalize)
                                                    }
                                                    10000025 -> {
                                                        type10000025Count++
                                                        type10000025Pois.add(normalize)
                                                    }
                                                    10000026 -> {
                                                        type10000026Count++
                                                        type10000026Pois.add(normalize)
                                                    }
                                                    10000028 -> {
                                                        type10000028Count++
                                                        type10000028Pois.add(normalize)
                                                    }
                                                    10000029 -> {
                                                        type10000029Count++
                                                        type10000029Pois.add(normalize)
                                                    }
                                                    else -> {
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    catch(ignored: NumberFormatException) {
                                    }
                                }
                            }
                        }
                    }
                    // Ask the POI service whether the collected weigh stations are on the route,
                    // passing a radius of 152.4. The answer comes back as the pois_on_route extra
                    // handled at the end of this method.
                    if(dotWeighStationCount > 0) {
                        val context = activity.applicationContext
                        val onRouteIntent = Helpers.createIntent(
                            context, PoiJobIntentService::class.java,
                            "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.is_poi_on_route"
                        )
                        onRouteIntent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.bundle",
                            UiHelpers.bundleOf(arrayOf("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_bundles",
                                "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_radius"),
                                dotWeighStation, 152.4))
                        // The job is enqueued under a fixed job id.
                        JobEnqueuer.enqueue(context, PoiJobIntentService::class.java, 2147472647, onRouteIntent)
                    }
                    // The reroute flag is set when either 9522 or 10000010 places are newly
                    // announced. It is passed to updateRouteList.
                    var isReroute = 0
                    if(type9522Count > 0) {
                        announcePois(activity.resources.getQuantityString(2131886118, type9522Count, type9522Count), type9522Pois)
                        isReroute = 1
                    }
                    if(type10000010Count > 0) {
                        announcePois(activity.resources.getQuantityString(2131886110, type10000010Count, type10000010Count), type10000010Pois)
                        isReroute = 1
                    }
                    // Marker entries are appended after the layer entries, so 9522 entries come
                    // first in the list.
                    if(!rawMarkerData.isEmpty()) {
                        rawLayerData.addAll(rawMarkerData)
                    }
                    // An empty list is passed as null, so the route list is updated on every
                    // broadcast.
                    if(!rawLayerData.isEmpty()) {
                        activity.navPanelFragment.updateRouteList(rawLayerData, isReroute != 0)
                    }
                    else {
                        activity.navPanelFragment.updateRouteList(null, isReroute != 0)
                    }
                    // The remaining announcements run in this fixed order, each only when its
                    // count is non-zero.
                    if(type10000025Count > 0) {
                        announcePois(activity.resources.getQuantityString(2131886101, type10000025Count, type10000025Count), type10000025Pois)
                    }
                    if(type10000028Count > 0) {
                        announcePois(activity.resources.getQuantityString(2131886106, type10000028Count, type10000028Count), type10000028Pois)
                    }
                    if(type10000029Count > 0) {
                        announcePois(activity.resources.getQuantityString(2131886113, type10000029Count, type10000029Count), type10000029Pois)
                    }
                    if(type5540Count > 0) {
                        val message = activity.resources.getQuantityString(2131886104, type5540Count, type5540Count)
                        // Too many to list: only speak and show the count
                        if(type5540Count > 10) {
                            TextToSpeechService.speakText(activity, 1, message)
                            activity.navPanelFragment.showNotice(message)
                        }
                        else {
                            announcePois(message, type5540Pois)
                        }
                    }
                    if(type10000021Count > 0) {
                        announcePois(activity.resources.getQuantityString(2131886112, type10000021Count, type10000021Count), type10000021Pois)
                    }
                    if(type10000002Count > 0) {
                        announcePois(activity.resources.getQuantityString(2131886102, type10000002Count, type10000002Count), type10000002Pois)
                    }
                    if(type10000017Count > 0) {
                        announcePois(activity.resources.getQuantityString(2131886100, type10000017Count, type10000017Count), type10000017Pois)
                    }
                    if(type10000019Count > 0) {
                        announcePois(activity.resources.getQuantityString(2131886116, type10000019Count, type10000019Count), type10000019Pois)
                    }
                    if(type9720Count > 0) {
                        announcePois(activity.resources.getQuantityString(2131886114, type9720Count, type9720Count), type9720Pois)
                    }
                    if(type10000026Count > 0) {
                        announcePois(activity.resources.getQuantityString(2131886115, type10000026Count, type10000026Count), type10000026Pois)
                    }
                    if(type7897Count > 0) {
                        announcePois(activity.resources.getQuantityString(2131886108, type7897Count, type7897Count), type7897Pois)
                    }
                    if(type10000003Count > 0) {
                        announcePois(activity.resources.getQuantityString(2131886117, type10000003Count, type10000003Count), type10000003Pois)
                    }
                    if(type10000005Count > 0) {
                        announcePois(activity.resources.getQuantityString(2131886111, type10000005Count, type10000005Count), type10000005Pois)
                    }
                    if(type10000009Count > 0) {
                        announcePois(activity.resources.getQuantityString(2131886107, type10000009Count, type10000009Count), type10000009Pois)
                    }
                    if(type10000023Count > 0) {
                        announcePois(activity.resources.getQuantityString(2131886103, type10000023Count, type10000023Count), type10000023Pois)
                    }
                }
                else {
                    // An empty result resets the seen set and the icon cache. After this, every
                    // place is announced again the next time it is reported.
                    pendingResults.clear()
                    val fragment = activity.navPanelFragment
                    if(fragment != null) {
                        fragment.iconCache.clear()
                    }
                }
            }
        }
        else if(!activity.isActivityReady && intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_poiid")) {
            val poiId = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_poiid", -1L)
            val poiIdServer = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_poiid_server", -1)
            val place = UiHelpers.getParcelableExtraTyped(
                intent,
                "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_geoplace",
                GeoPlace::class.java
            )
            if(place == null) {
                // With no place and server code 2, the label shows the message with an icon in
                // place of the placeholder. No toast or dialog is shown.
                if(poiIdServer == 2) {
                    val label = activity.distanceLabel
                    val useNightStyle = activity.nightMode || activity.cameraMoving
                    val iconSpan: ImageSpan
                    if(useNightStyle) {
                        // Each style's icon span is built once and kept in UiHelpers for reuse.
                        // The bounds must be set before the span can draw the drawable.
                        if(UiHelpers.untintedIconSpan == null) {
                            val drawable = UiHelpers.getTintedDrawable(activity, 2131231491, null, PorterDuff.Mode.SRC_IN)
                            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                            UiHelpers.untintedIconSpan = ImageSpan(drawable, 0)
                        }
                        iconSpan = UiHelpers.untintedIconSpan
                    }
                    else {
                        if(UiHelpers.tintedIconSpan == null) {
                            val drawable = UiHelpers.getTintedDrawable(activity, 2131231491,
                                ColorCompat.getColor(activity, 2131099713), PorterDuff.Mode.SRC_IN)
                            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                            UiHelpers.tintedIconSpan = ImageSpan(drawable, 0)
                        }
                        iconSpan = UiHelpers.tintedIconSpan
                    }
                    // The placeholder is passed as the format argument so its position in the
                    // localized text can be found and covered by the icon.
                    val text = activity.getString(2132017927, "!@PLACEHOLDER@!")
                    val spannable = SpannableString(text)
                    val index = TextUtils.indexOf(text, "!@PLACEHOLDER@!")
                    if(index != -1) {
                        // 15 is the length of the placeholder, which the icon replaces
                        spannable.setSpan(iconSpan, index, index + 15, 33)
                    }
                    // In night style, or while the camera is moving, the whole text is also
                    // recoloured.
                    if(useNightStyle) {
                        spannable.setSpan(ForegroundColorSpan(ColorCompat.getColor(activity, 2131099801)), 0,
                            spannable.length, 33)
                    }
                    label.text = spannable
                    return
                }
                else {
                    // Any other missing-place result clears the label. If the POI was removed, a
                    // dialog is shown whose OK button passes the poi id to the history listener.
                    // Otherwise a toast is shown.
                    activity.distanceLabel.text = null
                    if(intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_poi_remove", false)) {
                        val builder = AlertDialogBuilder(activity)
                        (builder.params as AlertParams).message = "The POI no longer exists."
                        builder.setPositiveButton(android.R.string.ok, HistoryDialogClickListener(this, poiId, 1))
                        UiHelpers.showDialog(builder.create())
                        return
                    }
                    else {
                        UiHelpers.showToast(activity, 2132019007, Toast.LENGTH_SHORT)
                    }
                    return
                }
            }
            activity.distanceLabel.text = null
            val resultData = Intent()
            val amenities = UiHelpers.getParcelableExtraTyped(
                intent,
                "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_amenities",
                PoiAmenities::class.java
            )
            // Amenities are added to the result bundle only when present. Otherwise the bundle
            // holds the place alone.
            resultData.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT",
                if(amenities == null) UiHelpers.createBundle(place, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT") else UiHelpers.bundleOf(arrayOf(
                    "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT",
                    "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_AMENITIES_RESULT"
                ), place, amenities)
            )
            resultData.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_RESID_RESULT",
                intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_resid", 0))
            val poiType = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_type", 0)
            // A type of 0 means none was sent, and then neither the type nor the chain id is
            // passed on.
            if(poiType != 0) {
                resultData.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_POI_TYPE", poiType)
                resultData.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_POI_CHAIN_ID",
                    intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_chain_id", 0))
            }
            // This puts the result code into the result Intent. The activity-result bundle below
            // always uses RESULT_OK.
            if(intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_search_from", false)) {
                resultData.putExtra("BUNDLE_ACTIVITYRESULT_RESULT_CODE", 272)
            }
            // History is updated unless the sender asks not to.
            if(!intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_no_update_history", false)) {
                GeoPlacesJobIntentService.enqueueUpdateHistory(activity, place, null)
            }
            // Any earlier result bundle is emptied and then replaced. processPendingActivityResult
            // then handles the result as though a request with code 244 had returned.
            var activityResultData = activity.activityResultBundle
            if(activityResultData != null) {
                activityResultData.clear()
            }
            activityResultData = Bundle()
            activity.activityResultBundle = activityResultData
            activityResultData.putInt("BUNDLE_ACTIVITYRESULT_REQUEST_CODE", 244)
            activityResultData.putInt("BUNDLE_ACTIVITYRESULT_RESULT_CODE", Activity.RESULT_OK)
            activityResultData.putParcelable("BUNDLE_ACTIVITYRESULT_DATA", resultData)
            activity.processPendingActivityResult()
        }
        else if(!activity.isActivityReady && intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_pois_on_route")) {
            // On-route weigh-station results are announced only while weigh-station warnings are
            // on.
            if(SettingsPrefs.isWarnWeighStationNearby(activity)) {
                val bundle = UiHelpers.getParcelableListExtra(
                    intent,
                    "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_pois_on_route",
                    Bundle::class.java
                )
                if(bundle != null) {
                    val isMetric = SettingsPrefs.isUseMetric(activity)
                    for(weighStation in bundle) {
                        if(9710 ==
                            weighStation.getInt("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_type", -1)) {
                            val distance = weighStation.getDouble(
                                "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_distance",
                                -1.0
                            )
                            // A missing distance (-1.0) skips the station.
                            if (distance != -1.0) {
                                val surveyIsOpen = weighStation.getInt(
                                    "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_survey_is_open",
                                    -1
                                )
                                val surveyTimestamp = weighStation.getLong(
                                    "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_survey_timestamp",
                                    -1L
                                )
                                val distanceText: String
                                val message: String
                                if (isMetric) {
                                    // For example, 2500 m gives "2.5 km" on screen and speaks "2.5
                                    // kilometers".
                                    val distanceKilometers = distance / 1000.0
                                    distanceText = String.format(Locale.getDefault(), "Weigh Station ahead in %.1f km", distanceKilometers)
                                    message = if(distanceKilometers == 1.0) {
                                        "Weigh Station ahead in one kilometer"
                                    }
                                    else {
                                        String.format(Locale.getDefault(),"Weigh Station ahead in %.1f kilometers. ", distanceKilometers)
                                    }
                                }
                                else {
                                    // For example, 2000 m × 0.000621371 ≈ 1.24, shown as "1.2 mi".
                                    val distanceMilies = distance * 0.000621371
                                    distanceText = String.format(Locale.getDefault(),"Weigh Station ahead in %.1f mi", distanceMilies)
                                    message = if(distanceMilies == 1.0) {
                                        "Weigh Station ahead in one mile"
                                    }
                                    else {
                                        String.format(Locale.getDefault(),"Weigh Station ahead in %.1f miles. ", distanceMilies)
                                    }
                                }
                                var isAvailable = false
                                var speakMessage = message
                                // A status is reported only when it is exactly open (1) or closed
                                // (0) and has a timestamp.
                                if((surveyIsOpen == 1 || surveyIsOpen == 0) && surveyTimestamp != -1L) {
                                    val now = System.currentTimeMillis()
                                    // A report is fresh if it is less than 3 hours old. A
                                    // timestamp in the future also counts as fresh.
                                    if(surveyTimestamp > now || now-surveyTimestamp < TimeUnit.HOURS.toMillis(3)) {
                                        isAvailable = true
                                        speakMessage += if(surveyIsOpen == 1) "Status, OPEN, last reported "
                                        else "Status, CLOSED, last reported "
                                        // Reports under one minute old, or dated in the future,
                                        // are spoken as "just now". Older ones use a relative time
                                        // rounded to minutes.
                                        speakMessage = if(surveyTimestamp > now || now-surveyTimestamp<TimeUnit.MINUTES.toMillis(1)) {
                                            Helpers.concatStrings(speakMessage, "just now. ")
                                        }
                                        else {
                                            Helpers.concatStrings(
                                                TextHelpers.newBuilder(speakMessage).append(
                                                    DateUtils.getRelativeTimeSpanString(
                                                        surveyTimestamp, now,
                                                        DateUtils.MINUTE_IN_MILLIS, 0
                                                    )
                                                ).toString(),
                                                ". "
                                            )
                                        }
                                    }
                                }
                                // A missing or stale status adds a fixed suffix to the spoken
                                // text.
                                if(!isAvailable) {
                                    speakMessage = Helpers.concatStrings(speakMessage, "Recent status unavailable.")
                                }
                                TextToSpeechService.speakText(activity, 1, speakMessage)

                                // The notice shows only the short distance text. The status is
                                // spoken, not displayed.
                                activity.navPanelFragment.showNotice(distanceText)
                            }
                        }
                    }
                }
            }
        }
    }
}
