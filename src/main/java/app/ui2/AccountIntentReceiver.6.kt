package app.ui2

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteFullException
import android.graphics.Point
import android.graphics.PorterDuff
import android.location.Location
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.IntentSenderRequest
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.JobIntentService

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.albetia.route_lib.model.GeoPlace
import com.albetia.route_lib.model.Route
import com.albetia.route_lib.model.Vehicle
import com.albetia.smarttruckroute4.Application
import com.albetia.smarttruckroute4.EldActivity
import com.albetia.smarttruckroute4.MainActivity
import com.albetia.smarttruckroute4.R
import com.albetia.smarttruckroute4.SearchActivity
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService
import com.albetia.smarttruckroute4.services.LocationUpdateService
import com.albetia.smarttruckroute4.services.PoiJobIntentService
import com.albetia.smarttruckroute4.services.RouteJobIntentService
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService
import com.albetia.smarttruckroute4.services.TextToSpeechService
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService
import java.io.Serializable
import java.util.ArrayList

import app.map.InfoDialog
import app.map.util.MapUtils
import app.route.Placemark
import app.route.RouteLeg
import app.route.RouteRepository
import app.settings.RoutePreferencesFragment
import app.settings.SettingsPrefs
import app.settings.VehiclePrefsFragment
import app.location.service.OverlayBinder
import app.location.service.StreetViewInfo
import app.util.DistanceUtils
import com.google.android.gms.internal.auth_api.a_2
import com.google.android.material.datepicker.m_2

// Receives the service broadcasts for MainActivity and sends each action to its handler.
class AccountIntentReceiver(val activity: MainActivity) : BroadcastReceiver() {
    var satsWithFix: Int = 0
    var mActiveDialog: AlertDialog? = null

    override fun onReceive(context: Context?, intent: Intent) {
        // Broadcasts can arrive after the activity has finished; every handler below touches
        // views, so nothing runs once the activity is gone.
        if (MapUtils.isActivityGone(activity)) return
        when (intent.action) {
            "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service" -> handleIntent(intent)
            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service" -> handleRouteIntent(intent)
            "com.albetia.smarttruckroute4.au.services.broadcast.route_update_service" -> handleUpdate(intent)
            "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service" -> handleAccountIntent(intent)
            "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service" -> {
                // A geoplace id of -1 is the default for a missing extra, so broadcasts without an
                // id are ignored.
                if (intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", -1L) != -1L) {
                    if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorite")) {
                        // The pending flag is read and cleared before it is tested, so a second
                        // favorite broadcast arriving later never re-queues the route; only the
                        // first one after the flag was set acts on it.
                        val pending = Application.favoriteUpdatePending
                        Application.favoriteUpdatePending = false
                        if (pending) {
                            val existingRoute =
                                RouteRepository.getInstance2().getRoute()
                            val existingVehicle =
                                RouteRepository.getInstance2()
                                    .getVehicle()
                            if (existingRoute != null && existingVehicle != null) {
                                val lLargeSizeSpan: RelativeSizeSpan = SettingsPrefs.LARGE_SIZE_SPAN
                                val type: Int =
                                    RoutePreferencesFragment.getRouteType(activity)
                                val lIsMinimizeTolls: Boolean =
                                    RoutePreferencesFragment.isMinimizeTolls(activity)
                                val lIsAvoidTolls: Boolean =
                                    SettingsPrefs.isAvoidTolls(activity)
                                val lIsAvoidTunnels: Boolean =
                                    SettingsPrefs.isAvoidTunnels(activity)
                                val lIsAvoidWeighStations: Boolean =
                                    SettingsPrefs.isAvoidWeighStations(activity)
                                val lIsAvoidBorderCrossings: Boolean =
                                    SettingsPrefs.isAvoidBorderCrossings(activity)
                                val lIsExtraInstructionsHidden: Boolean =
                                    SettingsPrefs.isExtraInstructionsHidden(activity)
                                val lIsDropAvoidPoints: Boolean =
                                    DistanceUtils.isDropAvoidPoints(activity)
                                val lIsShowAlternateRoute: Boolean =
                                    SettingsPrefs.isShowAlternateRoute(activity)
                                val routeType = existingRoute.type
                                val newVehicle: Vehicle =
                                    if (routeType != 1 && routeType != 2 && routeType != 21) {
                                        VehiclePrefsFragment.readVehicle(activity)
                                    } else {
                                        Vehicle.forDefaultType(0)
                                    }
                                val clockOffset: Int = MapUtils.getClockOffset(activity)
                                // The route service is marked as queued before any UI change or
                                // the enqueue call below.
                                RouteJobIntentService.setQueued()
                                val location = Application.getLastLocation()
                                val preserveStart = existingRoute.preserveStart
                                // The route restarts from the current fix unless there is no fix
                                // yet or the route asked to keep its start; in either of those
                                // cases the old start is reused.
                                val startPlace =
                                    if ((location == null) || preserveStart) existingRoute.start else GeoPlace.Builder(
                                        location
                                    )
                                        .build()
                                val copy = Route.Builder(existingRoute)
                                copy.start = startPlace
                                copy.setType(type)
                                copy.setMinimizeTolls(lIsMinimizeTolls)
                                // Tolls are avoided only when minimize-tolls is also on; with
                                // minimize-tolls off the avoid-tolls preference is ignored
                                // whatever its stored value.
                                copy.setAvoidTolls(lIsMinimizeTolls && lIsAvoidTolls)
                                copy.avoidTunnels = lIsAvoidTunnels
                                copy.avoidWeighStations = lIsAvoidWeighStations
                                copy.avoidBorderCrossings = lIsAvoidBorderCrossings
                                copy.simplifiedInstructions = lIsExtraInstructionsHidden
                                copy.dropAvoidPoints = lIsDropAvoidPoints
                                copy.showAlternate = lIsShowAlternateRoute
                                copy.maxSpeed = clockOffset
                                val newRoute = copy.build()
                                activity.infoCardView.setVisibility(View.GONE)
                                activity.scheduleEntranceSurvey(null)
                                RouteJobIntentService.enqueueRoute(
                                    activity,
                                    newRoute,
                                    newVehicle,
                                    if ((location == null) || preserveStart || !location.hasSpeed()) null else location.getSpeed(),
                                    if ((location == null) || preserveStart || !location.hasBearing()) null else location.getBearing(),
                                    3,
                                    null
                                )
                            }
                        }
                    }
                }
            }

            "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service" -> drawTripRoutes(
                intent
            )

            "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service" -> {
                // A missing event extra gives -1, which matches no branch below and is dropped.
                val rc: Int = intent.getIntExtra(
                    "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event",
                    -1
                )
                when (rc) {
                    0 -> {
                        // Event 0 carries either a resolution intent to launch or, when it is
                        // absent, an error code and message that are only logged.
                        val pi1: PendingIntent? = MapUtils.getParcelableExtraTyped<PendingIntent?>(
                            intent,
                            "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_pending_intent",
                            PendingIntent::class.java
                        )
                        if (pi1 != null) {
                            try {
                                // The launcher is null-checked because the broadcast can arrive
                                // before it is registered; in that case the pending intent is
                                // silently dropped.
                                if (activity.cameraLauncher != null) activity.cameraLauncher!!.launch(
                                    IntentSenderRequest.Builder(pi1).build()
                                )
                            } catch (e: ActivityNotFoundException) {
                                // The activity may have finished while the launch was being
                                // attempted, so the toast is shown only if it is still alive.
                                if (!MapUtils.isActivityGone(activity)) {
                                    Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
                                }
                            }
                        } else {
                            val errMessage: String? = intent.getStringExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_msg"
                            )
                            val code = intent.getIntExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_code",
                                0
                            )
                            Log.e("LocationService", "Error: (" + code + ") " + errMessage)
                        }
                    }

                    17 -> {
                        val errMessage: String? = intent.getStringExtra(
                            "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_msg"
                        )
                        val code = intent.getIntExtra(
                            "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_code",
                            0
                        )
                        Log.e("LocationService", "Error: (" + code + ") " + errMessage)
                    }

                    // Event 20 mirrors connectivity: the warning view is shown only while the
                    // extra reports no connectivity, and hidden otherwise, including when the
                    // extra is missing.
                    20 -> if (intent.getBooleanExtra(
                            ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                            false
                        )
                    ) {
                        activity.servicesWarningView.setVisibility(View.VISIBLE)
                    } else {
                        activity.servicesWarningView.setVisibility(View.GONE)
                    }

                    19 -> if (MapUtils.isLocationDisabled(
                            activity
                        )
                    ) {
                        // When location becomes disabled while access is granted, the navigate
                        // state is remembered so it can be restored once location returns.
                        if (Application.isLocationAccessible()) {
                            MapUtils.getAppPreferences(activity).edit()
                                .putBoolean("PREFS_LAST_NAVIGATE_STATE", true).apply()
                        }
                        activity.btnNavigate.setVisibility(View.VISIBLE)
                        activity.setMapPanelHidden(false)
                        activity.applyNavigationMode(false, false)
                    } else {
                        activity.btnNavigate.setVisibility(View.GONE)
                        // The remembered navigate state is consumed exactly once: it is removed
                        // before navigation is resumed, so a later re-enable does not resume
                        // again.
                        if (MapUtils.getAppPreferences(activity)
                                .getBoolean("PREFS_LAST_NAVIGATE_STATE", false)
                        ) {
                            MapUtils.getAppPreferences(activity).edit()
                                .remove("PREFS_LAST_NAVIGATE_STATE").apply()
                            if (activity.googleMap != null) {
                                activity.hideMapPanel()
                                val h: Handler? = activity.handler
                                if (h != null) {
                                    // Resuming is delayed by 1100 ms after the map panel is
                                    // hidden; it is skipped entirely when there is no handler.
                                    h.postDelayed(MainMapRunnable(this, 1), 1100L)
                                }
                            }
                        } else if (!Application.isLocationAccessible()) {
                            activity.setMapPanelHidden(false)
                            activity.applyNavigationMode(false, false)
                        }
                    }

                    18, 35 -> {
                        // Event 35 is handled like 18, except that during an active route it first
                        // stops the location updates through the bound service, if one is bound.
                        if (35 == rc) {
                            if (activity.cameraListener.routeState) {
                                val binder: OverlayBinder? = activity.navigationCallback
                                if (binder != null) {
                                    val running: Boolean =
                                        LocationUpdateService.isRunning
                                    binder.service.stopLocationUpdates()
                                }
                            }
                        }
                        val location: Location? = MapUtils.getParcelableExtraTyped<Location?>(
                            intent,
                            "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_location",
                            Location::class.java
                        )
                        if (location != null) {
                            // The last known location is stored before any UI work so that the
                            // code below and other readers see the newest fix.
                            Application.setLastLocation(location)

                            if (!activity.locationUpdatesPaused && activity.intent.getData() == null && activity.currentIndex == 0) {
                                // Night mode is re-evaluated only when updates are not paused, no
                                // deep link is pending, the first page is shown and the scheduled
                                // update time has been reached.
                                if (System.currentTimeMillis() >= activity.lastUpdateTime) {
                                    activity.applyNightMode(activity.currentIndex)
                                }
                            }

                            // The GPS status text needs accuracy or altitude; a fix with neither
                            // leaves the previous text in place.
                            if (location.hasAccuracy() || location.hasAltitude()) {
                                activity.distanceValue.setText(
                                    MapUtils.buildGpsStatusText(
                                        activity,
                                        satsWithFix,
                                        location,
                                        activity.nightMode || activity.cameraMoving
                                    )
                                )
                                activity.distanceValue.setMovementMethod(LinkMovementMethod.getInstance())
                            }

                            MainActivity.updateLocationMarkers(activity, location)

                            // The first fix after start-up runs one-time setup: mapPanReady is set
                            // before anything else so a later fix never repeats it.
                            if (!activity.mapPanReady) {
                                activity.mapPanReady = true
                                if (!activity.locationUpdatesPaused && activity.intent.getData() == null) {
                                    activity.applyNightMode(activity.currentIndex)
                                }
                                var processWaitingRoute = true

                                val intent = activity.intent

                                // A pending deep link takes priority over a stored route. Status 0
                                // pauses location updates and skips the route, 2 only skips the
                                // route, -1 skips it without clearing the link, and any other
                                // status lets the stored route be shown.
                                val deepLink = activity.handleDeepLinkAction(intent)
                                if (deepLink != null) {
                                    val status = activity.handleMapUri(deepLink)
                                    if (status != -1) {
                                        when (status) {
                                            0 -> {
                                                activity.locationUpdatesPaused = true
                                                processWaitingRoute = false
                                            }

                                            2 -> {
                                                processWaitingRoute = false
                                            }
                                        }
                                        // The intent data is cleared so the same deep link is not
                                        // handled again on the next start-up pass.
                                        intent.setData(null)
                                    } else {
                                        processWaitingRoute = false
                                    }
                                }

                                val repo: RouteRepository = RouteRepository.getInstance2()
                                val currentRoute: Route? = repo.getRoute()
                                // With a stored route and nothing blocking it, the camera fits the
                                // route; otherwise it centres on the current fix.
                                if ((currentRoute != null) && processWaitingRoute) {
                                    if (!Application.isLocationAccessible()) {
                                        MainActivity.launchAnalyzeService(activity, activity)
                                    }
                                    activity.showPlaceInfo(currentRoute.end)
                                    activity.fitCameraToPlaces(repo.loadRouteLatLons())
                                } else {
                                    val map: GoogleMap? = activity.googleMap
                                    if (map != null) {
                                        MapUtils.moveCamera(
                                            map,
                                            location.latitude,
                                            location.longitude,
                                            null,
                                            null,
                                            -2.0f,
                                            false,
                                            true
                                        )
                                    }
                                }
                            } else if (activity.mMapPanReadyStep1) {
                                if (Application.isLocationAccessible()) {
                                    // A fix without bearing borrows the selected marker's rotation
                                    // so the camera does not snap to north.
                                    if (!location.hasBearing()) {
                                        val marker: Marker? = activity.selectedMarker
                                        if (marker != null) {
                                            location.setBearing(marker.getRotation())
                                        }
                                    }

                                    val currentLeg: RouteLeg? = activity.navPanelFragment.currentLeg
                                    // The current leg counts as the last one when its route id is
                                    // 0 and its time is under 1000; changing between states resets
                                    // the camera animation time so the new mode applies at once.
                                    val isLastLeg =
                                        currentLeg != null && currentLeg.routeId == 0 && currentLeg.time < 1000.0
                                    if (isLastLeg != activity.nearDestination) {
                                        activity.cameraAnimationTime = 0L
                                    }
                                    activity.nearDestination = isLastLeg

                                    val map: GoogleMap? = activity.googleMap
                                    if (map != null && activity.mFirstMessageHelper != null) {
                                        if (isLastLeg) {
                                            // Near the destination the camera either follows by
                                            // speed, or in tracking mode is pinned to the map
                                            // centre using the leg speed; the alternate speed is
                                            // used when the service says so for the current unit
                                            // system.
                                            if (!DistanceUtils.isTrackingMode(activity)) {
                                                MapUtils.updateCameraForSpeed(
                                                    activity.googleMap,
                                                    location,
                                                    SettingsPrefs.isSmoothMap(activity),
                                                    activity.screenSize != null && activity.screenSize!!.x > activity.screenSize!!.y,
                                                    activity.cameraAnimationTime,
                                                    activity.autoZoomEnabled,
                                                    activity.autoZoomMoreEnabled,
                                                    activity.autoZoomLessEnabled,
                                                    activity.isBusy,
                                                    true,
                                                    activity.isAutoDimAllowed()
                                                )
                                            } else {
                                                val smoothMap = SettingsPrefs.isSmoothMap(activity)
                                                val point: Point? = activity.screenSize
                                                if (point != null) {
                                                    val x = point.x
                                                    val y = point.y
                                                }
                                                MapUtils.updateCameraToLocation(
                                                    activity.googleMap,
                                                    location,
                                                    smoothMap,
                                                    activity.cameraAnimationTime,
                                                    activity.autoZoomEnabled,
                                                    activity.isBusy,
                                                    if (AnalyzeJobIntentService.useAlternateSpeed(
                                                            currentLeg,
                                                            SettingsPrefs.isUseMetric(activity)
                                                        )
                                                    ) currentLeg!!.alternateSpeed else currentLeg!!.speed,
                                                    activity.mFirstMessageHelper.getMapCenter().x,
                                                    activity.mFirstMessageHelper.getMapCenter().y,
                                                    activity.isAutoDimAllowed()
                                                )
                                            }
                                        } else {
                                            MapUtils.updateCameraForSpeed(
                                                map,
                                                location,
                                                SettingsPrefs.isSmoothMap(activity),
                                                activity.screenSize != null && activity.screenSize!!.x > activity.screenSize!!.y,
                                                activity.cameraAnimationTime,
                                                activity.autoZoomEnabled,
                                                activity.autoZoomMoreEnabled,
                                                activity.autoZoomLessEnabled,
                                                activity.isBusy,
                                                false,
                                                activity.isAutoDimAllowed()
                                            )
                                        }
                                    }
                                } else {
                                    // Without location access the camera only moves to the fix,
                                    // with no speed-based zoom, and the near-destination state is
                                    // cleared.
                                    activity.nearDestination = false
                                    val map: GoogleMap? = activity.googleMap
                                    if (map != null) {
                                        MapUtils.moveCamera(
                                            map,
                                            location.latitude,
                                            location.longitude,
                                            null,
                                            null,
                                            null,
                                            false,
                                            SettingsPrefs.isSmoothMap(activity)
                                        )
                                    }
                                }

                                // The delayed check posted below runs at most once every 10
                                // seconds of elapsed realtime, and not at all while speed alerts
                                // are suppressed.
                                if (!DistanceUtils.isSpeedAlertSuppressed(
                                        activity
                                    ) && SystemClock.elapsedRealtime() - activity.lastEventTime > 10000L
                                ) {
                                    // The timestamp is updated before posting, so the 10 s window
                                    // starts even when no handler exists and nothing is posted.
                                    activity.lastEventTime = SystemClock.elapsedRealtime()
                                    val h: Handler? = activity.handler
                                    if (h != null) {
                                        h.postDelayed(MainMapRunnable(this, 0), 500L)
                                    }
                                }
                            } else {
                                activity.nearDestination = false
                            }

                            // The connector line is redrawn as two points, from the fix to the
                            // tail placemark of the current leg; it is left unchanged when there
                            // is no leg or placemark.
                            if (activity.connectorPolyline != null) {
                                val currentLeg: RouteLeg? = activity.navPanelFragment.currentLeg
                                if (currentLeg != null) {
                                    val nearest: Placemark? = currentLeg.tailPlacemark
                                    if (nearest != null) {
                                        val nearestPos =
                                            ArrayList<LatLng>(2)
                                        nearestPos.add(
                                            LatLng(
                                                location.latitude,
                                                location.longitude
                                            )
                                        )
                                        nearestPos.add(MapUtils.toLatLng(nearest.position))

                                        activity.connectorPolyline.setPoints(nearestPos)
                                    }
                                }
                            }

                            // A trip-stat record is queued only once per location interval,
                            // measured in elapsed realtime so wall-clock changes do not affect it.
                            if ((SystemClock.elapsedRealtime()
                                        - activity.lastLocationTime) >= MainActivity.locationIntervalMillis
                            ) {
                                val telemetryLock = TripStatsJobIntentService.telemetryLock
                                val applicationContext = activity.applicationContext
                                val intent2: Intent = Intent(
                                    applicationContext,
                                    TripStatsJobIntentService::class.java
                                )
                                intent2.setAction("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.action.insert_tripstat")
                                intent2.putExtra(
                                    "com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra.param_location",
                                    location
                                )
                                // This fixed job id is shared by every trip-stat insert, so they
                                // are all queued to the same job.
                                JobIntentService.enqueueWork(
                                    applicationContext,
                                    TripStatsJobIntentService::class.java,
                                    2147482647,
                                    intent2
                                )
                                // The time is taken after enqueueing, so the next record waits a
                                // full interval from this point.
                                activity.lastLocationTime = SystemClock.elapsedRealtime()
                            }

                            // A route waiting for a fix is started from this location and then
                            // cleared, so it is queued exactly once; the fields are nulled before
                            // the enqueue call.
                            val routeToPrepare: Route? = activity.currentRoute
                            val vehicle: Vehicle? = activity.activeVehicle
                            if (routeToPrepare != null && vehicle != null) {
                                val copy = Route.Builder(routeToPrepare)
                                copy.start = GeoPlace.Builder(location).build()
                                val route: Route = copy.build()
                                activity.currentRoute = null
                                activity.activeVehicle = null
                                activity.clearInfoCard()
                                activity.infoCardView.setVisibility(View.GONE)
                                activity.scheduleEntranceSurvey(null)
                                RouteJobIntentService.enqueueRoute(
                                    activity,
                                    route,
                                    vehicle,
                                    if (!location.hasSpeed()) null else location.getSpeed(),
                                    if (!location.hasBearing()) null else location.getBearing(),
                                    0,
                                    null
                                )
                            }
                        }
                    }

                    21 -> {
                        // Event 21 updates the satellite count that the GPS status text uses on
                        // later fixes as well.
                        satsWithFix = intent.getIntExtra(
                            "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_gps_status_sats_has_fix",
                            0
                        )
                        intent.getIntExtra(
                            "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_gps_status_sats_has_signal",
                            0
                        )
                        activity.distanceValue.setText(
                            MapUtils.buildGpsStatusText(
                                activity,
                                satsWithFix,
                                Application.getLastLocation(),
                                activity.nightMode || activity.cameraMoving
                            )
                        )
                        activity.distanceValue.setMovementMethod(LinkMovementMethod.getInstance())
                    }

                    22 -> {
                        val pi1: PendingIntent? = MapUtils.getParcelableExtraTyped<PendingIntent?>(
                            intent,
                            "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_pending_intent",
                            PendingIntent::class.java
                        )
                        if (pi1 != null) {
                            // The location settings prompt is requested at most once; the flag is
                            // reset only if the launch throws, so a failed launch can be retried
                            // on the next event.
                            if (!activity.locationSettingsRequested) {
                                activity.locationSettingsRequested = true
                                try {
                                    if (activity.locationSettingsLauncher != null) activity.locationSettingsLauncher!!.launch(
                                        IntentSenderRequest.Builder(pi1).build()
                                    )
                                } catch (e: ActivityNotFoundException) {
                                    if (!MapUtils.isActivityGone(activity)) {
                                        Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
                                    }
                                    activity.locationSettingsRequested = false
                                }
                            }
                        } else {
                            val errMessage: String? = intent.getStringExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_msg"
                            )
                            val code = intent.getIntExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_code",
                                0
                            )
                            Log.e("LocationService", "Error: (" + code + ") " + errMessage)
                        }
                    }

                    16 -> {
                        // The permission rationale is shown at most once per activity; later
                        // events with the flag set are ignored.
                        if (!activity.permissionRationaleShown) {
                            val permissionName = intent.getStringExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_msg"
                            )
                            val code = intent.getIntExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_code",
                                -1
                            )
                            // Only events whose code is -1, including a missing code, lead to a
                            // rationale or a permission request.
                            if (-1 == code) {
                                // The rationale dialog is used only for fine location when the
                                // system says a rationale should be shown; every other case goes
                                // straight to the permission request.
                                if ("android.permission.ACCESS_FINE_LOCATION" == permissionName &&
                                    ActivityCompat.shouldShowRequestPermissionRationale(
                                        activity,
                                        "android.permission.ACCESS_FINE_LOCATION"
                                    )
                                ) {
                                    activity.permissionRationaleShown = true
                                    val dlg = MaterialAlertDialogBuilder(activity)
                                    dlg.setCancelable(false)
                                    dlg.setMessage(R.string.error_no_location_permission)
                                    dlg.setPositiveButton(
                                        android.R.string.ok,
                                        DialogActionListener(this, 10)
                                    )
                                    val dialog: AlertDialog = dlg.create()
                                    dialog.setCanceledOnTouchOutside(false)
                                    MapUtils.showDialog(dialog)
                                } else {
                                    activity.requestLocationPermission2()
                                }
                            }
                        }
                    }

                    // Only one rating dialog is kept at a time, and only while the app is in the
                    // foreground.
                    23 -> if (mActiveDialog == null && Application.isInForeground()) {
                        val place: GeoPlace? = MapUtils.getParcelableExtraTyped<GeoPlace?>(
                            intent,
                            "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_nearby_poi",
                            GeoPlace::class.java
                        )
                        if (place != null) {
                            val category: Int = intent.getIntExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_nearby_poi_category",
                                0
                            )
                            val chainId: Int = intent.getIntExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_nearby_poi_chain_id",
                                -1
                            )
                            // Only the listed categories or chain id open a rating prompt; other
                            // nearby places are ignored.
                            if (category == 9720 || category == 10000026 || category == 9522 || chainId == 2704) {
                                val popupView =
                                    activity.layoutInflater.inflate(
                                        R.layout.place_rating_dialog,
                                        LinearLayout(activity),
                                        false
                                    )
                                val builder = MaterialAlertDialogBuilder(activity)

                                builder.setView(popupView)

                                mActiveDialog = builder.create()

                                // A one-slot array holds the selected rating so the click
                                // listeners can share and change it.
                                val ratingFlag: Array<Int?> = arrayOfNulls<Int>(1)

                                val button =
                                    popupView.findViewById<Button>(R.id.btn_close)

                                // The close button stays invisible until one of the rating choices
                                // is picked.
                                button.setVisibility(View.INVISIBLE)

                                popupView.findViewById<View>(R.id.btn_terrible)
                                    .setOnClickListener(
                                        SelectionClickListener(
                                            ratingFlag,
                                            button,
                                            0
                                        )
                                    )
                                popupView.findViewById<View>(R.id.btn_poor)
                                    .setOnClickListener(
                                        SelectionClickListener(
                                            ratingFlag,
                                            button,
                                            1
                                        )
                                    )
                                popupView.findViewById<View>(R.id.btn_good)
                                    .setOnClickListener(
                                        SelectionClickListener(
                                            ratingFlag,
                                            button,
                                            2
                                        )
                                    )
                                button.setOnClickListener(
                                    DialogActionClickListener(this, ratingFlag, place, 3)
                                )

                                popupView.findViewById<View>(R.id.btnCancel)
                                    .setOnClickListener(m_2(this, 6))

                                mActiveDialog!!.setOnShowListener(DialogShowListener(this, 0))

                                mActiveDialog!!.setCanceledOnTouchOutside(false)
                                mActiveDialog!!.show()

                                // Notification sound
                                try {
                                    val notification: Uri? = RingtoneManager.getDefaultUri(
                                        RingtoneManager.TYPE_NOTIFICATION
                                    )
                                    if (notification != null) {
                                        val r: Ringtone? = RingtoneManager.getRingtone(
                                            activity, notification
                                        )
                                        if (r != null) {
                                            r.play()
                                        }
                                    }
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }

                    // Event 24 shows a blocking error dialog that cannot be cancelled by back or
                    // by touching outside.
                    24 -> {
                        val builder = MaterialAlertDialogBuilder(activity)
                        builder.setCancelable(false)
                        builder.setTitle("GPS Error")
                        builder.setMessage(
                            ("The GPS Provider returned the following error:\n"
                                    + (intent.getStringExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_msg"
                            )) + "\n\nThis app can not run without a GPS.")
                        )
                        builder.setPositiveButton(
                            R.string.ok,
                            DialogActionListener(this, 9)
                        )
                        val dialog: AlertDialog = builder.create()
                        dialog.setCanceledOnTouchOutside(false)
                        MapUtils.showDialog(dialog)
                    }

                    25 -> activity.startActivity(
                        Intent(
                            activity,
                            EldActivity::class.java
                        )
                    )
                }
            }

            "com.albetia.smarttruckroute4.au.broadcast.error" -> if (intent.hasExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception")) {
                // The class loader is set so the serialized exception can be read back; only an
                // SQLiteFullException is accepted, any other type is ignored.
                intent.setExtrasClassLoader(SQLiteFullException::class.java.getClassLoader())
                val exception: Serializable? =
                    if (Build.VERSION.SDK_INT >= 34) {
                        intent.getSerializableExtra(
                            "com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception",
                            SQLiteFullException::class.java
                        )
                    } else {
                        val serializableExtra = intent.getSerializableExtra(
                            "com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception"
                        )
                        if (SQLiteFullException::class.java.isInstance(serializableExtra))
                            SQLiteFullException::class.java.cast(serializableExtra) else null
                    }
                if (exception != null) {
                    val builder = MaterialAlertDialogBuilder(activity)
                    builder.setTitle(R.string.header_data_error)
                    builder.setMessage(R.string.message_data_error)
                    builder.setPositiveButton(android.R.string.ok, null)
                    MapUtils.showDialog(builder.create())
                }
            }

            "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service" -> {
                // Geocoder results are dropped while the activity is not active.
                if (activity.notActivityActive) {
                    return
                }

                val requestCode =
                    intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", 0L)
                if (requestCode == 247L || requestCode == 249L || requestCode == 248L) {
                    val resultCount: Int =
                        intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", -2)
                    if (resultCount == -1) {
                        MapUtils.showToast(activity, R.string.error_connecting_server, 0)
                        return
                    }
                    if (resultCount == 0) {
                        MapUtils.showToast(activity, R.string.error_fetching_address, 0)
                        return
                    }
                    if (resultCount > 0) {
                        val results: Array<GeoPlace>? =
                            MapUtils.getGeoPlaceArrayExtra(
                                intent,
                                "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results"
                            ) as Array<GeoPlace>?
                        if (requestCode == 247L || requestCode == 249L || resultCount == 1) {
                            if (results != null && results.size > 0) {
                                val result = results[0]
                                GeoPlacesJobIntentService.enqueueUpdateHistory(
                                    activity,
                                    result,
                                    null
                                )

                                // Request 249 starts a route from the current fix to the result
                                // using the current route preferences; it does nothing when there
                                // is no fix.
                                if (requestCode == 249L) {
                                    val location: Location? = Application.getLastLocation()
                                    if (location != null) {
                                        val routeCopy = Route.Builder()
                                        routeCopy.start = GeoPlace.Builder(location).build()
                                        routeCopy.end = result
                                        val lLargeSizeSpan: RelativeSizeSpan = SettingsPrefs.LARGE_SIZE_SPAN
                                        routeCopy.setType(RoutePreferencesFragment.getRouteType(activity))
                                        routeCopy.setMinimizeTolls(
                                            RoutePreferencesFragment.isMinimizeTolls(
                                                activity
                                            )
                                        )
                                        routeCopy.setAvoidTolls(
                                            SettingsPrefs.isAvoidTolls(
                                                activity
                                            )
                                        )
                                        routeCopy.avoidTunnels =
                                            SettingsPrefs.isAvoidTunnels(
                                                activity
                                            )
                                        routeCopy.avoidWeighStations =
                                            SettingsPrefs.isAvoidWeighStations(
                                                activity
                                            )
                                        routeCopy.avoidBorderCrossings =
                                            SettingsPrefs.isAvoidBorderCrossings(
                                                activity
                                            )
                                        routeCopy.simplifiedInstructions =
                                            SettingsPrefs.isExtraInstructionsHidden(
                                                activity
                                            )
                                        routeCopy.dropAvoidPoints =
                                            DistanceUtils.isDropAvoidPoints(
                                                activity
                                            )
                                        routeCopy.showAlternate =
                                            SettingsPrefs.isShowAlternateRoute(
                                                activity
                                            )
                                        routeCopy.maxSpeed = MapUtils.getClockOffset(activity)

                                        val route = routeCopy.build()
                                        val routeType = route.type
                                        val vehicle: Vehicle? =
                                            if (routeType != 1 && routeType != 2 && routeType != 21) {
                                                VehiclePrefsFragment.readVehicle(activity)
                                            } else {
                                                Vehicle.forDefaultType(0)
                                            }

                                        // The old route and its UI are torn down before the
                                        // progress dialog opens and the new route is queued.
                                        activity.closeInfocard()

                                        activity.applyNavigationMode(false, false)
                                        RouteRepository.getInstance2().clearRouteData()
                                        activity.drawMainRoute(null, null, true)

                                        activity.navPanelFragment.reset()
                                        activity.updateMenuVisibility()
                                        activity.clearInfoCard()
                                        activity.scheduleEntranceSurvey(null)
                                        activity.mProgressDialog = InfoDialog.showInfoDialog(
                                            activity, activity.getString(
                                                R.string.please_wait
                                            ), ProgressCancelListener(this, 1)
                                        )
                                        if (activity.mProgressDialog != null) {
                                            activity.mProgressDialog!!.setCanceledOnTouchOutside(false)
                                        }
                                        RouteJobIntentService.enqueueRoute(
                                            activity,
                                            route,
                                            vehicle,
                                            if (location.hasSpeed()) location.getSpeed() else null,
                                            if (location.hasBearing()) location.getBearing() else null,
                                            0,
                                            null
                                        )
                                    }
                                } else {
                                    // Other requests hand the result to the activity as if the
                                    // search screen had returned it with request code 244.
                                    val resultIntent = Intent().putExtra(
                                        "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT",
                                        MapUtils.createBundle(
                                            result,
                                            "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT"
                                        )
                                    )
                                    // The previous result bundle is cleared and replaced, so only
                                    // the latest result is processed.
                                    if (activity.activityResultBundle != null) {
                                        activity.activityResultBundle.clear()
                                    }
                                    activity.activityResultBundle = Bundle()
                                    activity.activityResultBundle.putInt(
                                        "BUNDLE_ACTIVITYRESULT_REQUEST_CODE",
                                        244
                                    )
                                    activity.activityResultBundle.putInt(
                                        "BUNDLE_ACTIVITYRESULT_RESULT_CODE",
                                        Activity.RESULT_OK
                                    )
                                    activity.activityResultBundle.putParcelable(
                                        "BUNDLE_ACTIVITYRESULT_DATA",
                                        resultIntent
                                    )
                                    activity.processPendingActivityResult()
                                }
                            }
                        } else {
                            if (activity.importFileLauncher != null) activity.importFileLauncher.launch(
                                Intent(
                                    activity,
                                    SearchActivity::class.java
                                )
                                    .putExtra(
                                        "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_HINT",
                                        intent.getStringExtra(
                                            "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_orig_location_name"
                                        )
                                    )
                                    .putExtra(
                                        "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_GEOPLACE_RESULTS",
                                        results
                                    )
                            )
                        }
                    } else {
                        MapUtils.showToast(activity, R.string.error_no_results_found, 0)
                    }
                } else if (requestCode == 252L) {
                    val route = MapUtils.getParcelableExtraTyped<Route?>(
                        intent,
                        "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_route",
                        Route::class.java
                    )
                    val vehicle: Vehicle? = MapUtils.getParcelableExtraTyped<Vehicle?>(
                        intent,
                        "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_vehicle",
                        Vehicle::class.java
                    )
                    if (route != null && vehicle != null) {
                        val lLargeSizeSpan: RelativeSizeSpan = SettingsPrefs.LARGE_SIZE_SPAN
                        val defaultType: String = RoutePreferencesFragment.DEFAULT_ROUTE_TYPE
                        when (route.type) {
                            // The route type is stored only when it is one of the listed values;
                            // any other type leaves the saved preference unchanged.
                            1, 2, 7, 8, 9, 10, 13, 14, 16, 17, 18, 21, 22, 23, 24 -> {
                                a_2.o(
                                    route.type,
                                    MapUtils.getAppPreferences(activity).edit(),
                                    "PREFS_ROUTE_TYPE"
                                )
                            }
                        }

                        RoutePreferencesFragment.setMinimizeTolls(
                            activity,
                            route.minimizeTolls
                        )
                        RoutePreferencesFragment.setAvoidTolls(activity, route.avoidTolls)
                        MapUtils.getAppPreferences(activity).edit().putBoolean(
                            "PREFS_AVOID_TUNNELS",
                            route.avoidTunnels
                        ).apply()
                        MapUtils.getAppPreferences(activity).edit().putBoolean(
                            "PREFS_AVOID_WEIGH_STATIONS3",
                            route.avoidWeighStations
                        ).apply()
                        MapUtils.getAppPreferences(activity).edit().putBoolean(
                            "PREFS_AVOID_BORDER_CROSSINGS",
                            route.avoidBorderCrossings
                        ).apply()
                        SettingsPrefs.setExtraInstructionsHidden(
                            activity,
                            route.simplifiedInstructions
                        )

                        VehiclePrefsFragment.writeVehiclePrefs(activity, vehicle)

                        activity.closeInfocard()

                        activity.applyNavigationMode(false, false)
                        RouteRepository.getInstance2().clearRouteData()
                        activity.drawMainRoute(null, null, true)

                        activity.navPanelFragment.reset()
                        activity.updateMenuVisibility()
                        activity.clearInfoCard()
                        activity.scheduleEntranceSurvey(null)
                        activity.mProgressDialog = InfoDialog.showInfoDialog(
                            activity, activity.getString(R.string.please_wait),
                            ProgressCancelListener(this, 2)
                        )
                        if (activity.mProgressDialog != null) {
                            activity.mProgressDialog!!.setCanceledOnTouchOutside(false)
                        }
                        // Without a current fix the route data is cleared and the progress dialog
                        // shown, but no route is queued.
                        val location: Location? = Application.getLastLocation()
                        if (location != null) {
                            RouteJobIntentService.enqueueRoute(
                                activity,
                                route,
                                vehicle,
                                if (location.hasSpeed()) location.getSpeed() else null,
                                if (location.hasBearing()) location.getBearing() else null,
                                0,
                                null
                            )
                        }
                    } else {
                        // Without a route and vehicle, location updates are resumed and the
                        // destination place, if any, is handed over as a search result.
                        activity.locationUpdatesPaused = false
                        val place = MapUtils.getParcelableExtraTyped<GeoPlace?>(
                            intent,
                            "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_daddr",
                            GeoPlace::class.java
                        )
                        if (place != null) {
                            val resultIntent = Intent().putExtra(
                                "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT",
                                MapUtils.createBundle(
                                    place,
                                    "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT"
                                )
                            )
                            if (activity.activityResultBundle != null) {
                                activity.activityResultBundle.clear()
                            }
                            activity.activityResultBundle = Bundle()
                            activity.activityResultBundle.putInt(
                                "BUNDLE_ACTIVITYRESULT_REQUEST_CODE",
                                244
                            )
                            activity.activityResultBundle.putInt(
                                "BUNDLE_ACTIVITYRESULT_RESULT_CODE",
                                Activity.RESULT_OK
                            )
                            activity.activityResultBundle.putParcelable(
                                "BUNDLE_ACTIVITYRESULT_DATA",
                                resultIntent
                            )
                            activity.processPendingActivityResult()
                        }
                    }
                }
            }

            "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service" -> {
                if (!activity.notActivityActive &&
                    intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.extra.result_trafficpointid")
                ) {
                    val fromServer = intent.getBooleanExtra(
                        "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.extra.result_from_server",
                        false
                    )
                    val place = MapUtils.getParcelableExtraTyped<GeoPlace?>(
                        intent,
                        "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.extra.result_geoplace",
                        GeoPlace::class.java
                    )
                    // A place fetched from the server is used only while the info card is visible;
                    // places from other sources are always used.
                    if (!(fromServer && !activity.infocardFragment.isVisible) && place != null) {
                        GeoPlacesJobIntentService.enqueueUpdateHistory(activity, place, null)
                        val resultIntent = Intent().putExtra(
                            "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT",
                            MapUtils.createBundle(
                                place,
                                "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT"
                            )
                        )
                        resultIntent.putExtra(
                            "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_RESID_RESULT",
                            2131231221
                        )
                        if (activity.activityResultBundle != null) {
                            activity.activityResultBundle.clear()
                        }
                        activity.activityResultBundle = Bundle()
                        activity.activityResultBundle.putInt(
                            "BUNDLE_ACTIVITYRESULT_REQUEST_CODE",
                            244
                        )
                        activity.activityResultBundle.putInt(
                            "BUNDLE_ACTIVITYRESULT_RESULT_CODE",
                            Activity.RESULT_OK
                        )
                        activity.activityResultBundle.putParcelable(
                            "BUNDLE_ACTIVITYRESULT_DATA",
                            resultIntent
                        )
                        activity.processPendingActivityResult()
                    }
                }
            }

            "com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_service" -> handleVoiceIntent(
                intent
            )

            "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service" -> {
                if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_request_code")) {
                    val getPreview =
                        intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_orig_getpreview", false)
                    val action =
                        intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_request_code", -1L)
                    // Request 259 updates the info card for a place and request 260 for a
                    // placemark; both show the preview only while the card is visible.
                    if (action == 259L) {
                        val status = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_meta_status")
                        val place =
                            MapUtils.getParcelableExtraTyped<GeoPlace?>(
                                intent,
                                "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_orig_geoplace",
                                GeoPlace::class.java
                            )
                        val location =
                            MapUtils.getParcelableExtraTyped<LatLng?>(
                                intent,
                                "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_meta_location",
                                LatLng::class.java
                            )
                        if (activity.infocardFragment.isVisible && place != null) {
                            val fromCache = intent.getBooleanExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_from_cache",
                                true
                            )
                            // A valid pano with a file id sets the street view data and icon and
                            // returns early; without the preview flag a flagged icon is shown,
                            // with it the loaded bitmap is shown.
                            if ("OK".equals(status)) {
                                val fileId = intent.getStringExtra(
                                    "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_file_id"
                                )
                                // An empty or missing file id falls through to the
                                // refresh-or-compass step below.
                                if (!TextUtils.isEmpty(fileId)) {
                                    if (!getPreview) {
                                        val panoId = intent.getStringExtra(
                                            "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_meta_pano_id"
                                        )
                                        val exBearing = intent.getFloatExtra(
                                            "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_meta_ex_bearing",
                                            -1f
                                        )
                                        activity.lastGeoPlace = place
                                        activity.routeAdapter = StreetViewInfo(panoId, location, exBearing)

                                        activity.iconImage.setImageDrawable(
                                            MapUtils.getTintedDrawable(
                                                activity,
                                                R.drawable.ic_streetview_icon_flagged,
                                                null,
                                                PorterDuff.Mode.SRC_IN
                                            )
                                        )
                                        activity.iconImage.setVisibility(View.VISIBLE)
                                        return
                                    } else {
                                        val bitmap = StreetViewJobIntentService.loadPreviewBitmap(
                                            activity,
                                            fileId
                                        )
                                        if (bitmap != null) {
                                            val panoId = intent.getStringExtra(
                                                "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_meta_pano_id"
                                            )
                                            val exBearing = intent.getFloatExtra(
                                                "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_meta_ex_bearing",
                                                -1f
                                            )
                                            activity.lastGeoPlace = place
                                            activity.routeAdapter =
                                                StreetViewInfo(panoId, location, exBearing)
                                            activity.iconImage.setImageBitmap(bitmap)
                                            activity.iconImage.setVisibility(View.VISIBLE)
                                            return
                                        }
                                    }
                                }
                            }
                            // Only a cached result that is not ZERO_RESULTS asks for a fresh
                            // preview; otherwise the compass icon is shown instead.
                            if (fromCache && !"ZERO_RESULTS".equals(status)) {
                                val originX = intent.getIntExtra(
                                    "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_orig_width", -1
                                )
                                val originY = intent.getIntExtra(
                                    "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_orig_height", -1
                                )
                                StreetViewJobIntentService.showPreview(
                                    activity, place, originX, originY, true,
                                    DistanceUtils.isMetric(activity)
                                )
                            } else {
                                activity.iconImage.setImageDrawable(
                                    MapUtils.getTintedDrawable(
                                        activity,
                                        R.drawable.ic_compass,
                                        null,
                                        PorterDuff.Mode.SRC_IN
                                    )
                                )
                                activity.iconImage.setVisibility(View.VISIBLE)
                            }
                        }
                    } else if (action == 260L) {
                        if (activity.infocardFragment.isVisible) {
                            val fromCache = intent.getBooleanExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_from_cache",
                                true
                            )
                            val status =
                                intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_meta_status")
                            val place =
                                MapUtils.getParcelableExtraTyped<GeoPlace?>(
                                    intent,
                                    "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_orig_geoplace",
                                    GeoPlace::class.java
                                )
                            if ("OK".equals(status)) {
                                val fileId = intent.getStringExtra(
                                    "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_file_id"
                                )
                                if (!TextUtils.isEmpty(fileId)) {
                                    if (!getPreview) {
                                        val previewLocation =
                                            MapUtils.getParcelableExtraTyped<LatLng?>(
                                                intent,
                                                "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_meta_location",
                                                LatLng::class.java
                                            )
                                        val panoId = intent.getStringExtra(
                                            "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_meta_pano_id"
                                        )
                                        val exBearing = intent.getFloatExtra(
                                            "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_meta_ex_bearing",
                                            -1f
                                        )
                                        activity.lastGeoPlace = place
                                        activity.routeAdapter = StreetViewInfo(
                                            panoId,
                                            previewLocation,
                                            exBearing
                                        )
                                        activity.iconImage.setImageDrawable(
                                            MapUtils.getTintedDrawable(
                                                activity,
                                                R.drawable.ic_streetview_icon_flagged,
                                                null,
                                                PorterDuff.Mode.SRC_IN
                                            )
                                        )
                                        activity.iconImage.setVisibility(View.VISIBLE)
                                        return
                                    } else {
                                        val bitmap = StreetViewJobIntentService.loadPreviewBitmap(
                                            activity,
                                            fileId
                                        )
                                        if (bitmap != null) {
                                            val previewLocation =
                                                MapUtils.getParcelableExtraTyped<LatLng?>(
                                                    intent,
                                                    "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_meta_location",
                                                    LatLng::class.java
                                                )
                                            val panoId = intent.getStringExtra(
                                                "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_meta_pano_id"
                                            )
                                            val exBearing = intent.getFloatExtra(
                                                "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_meta_ex_bearing",
                                                -1f
                                            )
                                            activity.lastGeoPlace = place
                                            activity.routeAdapter = StreetViewInfo(
                                                panoId,
                                                previewLocation,
                                                exBearing
                                            )
                                            activity.iconImage.setImageBitmap(bitmap)
                                            activity.iconImage.setVisibility(View.VISIBLE)
                                            return
                                        }
                                    }
                                }
                            }
                            if (fromCache && !"ZERO_RESULTS".equals(status)) {
                                val placemark =
                                    MapUtils.getParcelableExtraTyped<Placemark?>(
                                        intent,
                                        "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_orig_placemark",
                                        Placemark::class.java
                                    )
                                if (placemark != null) {
                                    val originX = intent.getIntExtra(
                                        "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_orig_width", -1
                                    )
                                    val originY = intent.getIntExtra(
                                        "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_orig_height", -1
                                    )
                                    StreetViewJobIntentService.showPlacemarkPreview(
                                        activity, placemark, originX, originY, true,
                                        DistanceUtils.isMetric(activity), action
                                    )
                                }
                            } else {
                                activity.iconImage.setImageDrawable(
                                    MapUtils.getTintedDrawable(
                                        activity,
                                        R.drawable.ic_compass,
                                        null,
                                        PorterDuff.Mode.SRC_IN
                                    )
                                )
                                activity.iconImage.setVisibility(View.VISIBLE)
                            }
                        }
                    }
                }
            }

            "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service" -> if (intent.hasExtra(
                    "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra_survey_report_result"
                )
            ) {
                // Result 0 with a poi id speaks a thank-you and re-queries that poi so the new
                // report shows up.
                if (0 == intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra_survey_report_result", -1)) {
                    if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.survey_report_poiid")) {
                        TextToSpeechService.speakText(
                            activity,
                            1,
                            activity.getString(R.string.voice_thanks_for_reporting)
                        )
                        val locationId =
                            intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.survey_report_poiid")
                        if (!TextUtils.isEmpty(locationId)) {
                            // The id is parsed as a long without a guard, so a non-numeric id
                            // throws here.
                            PoiJobIntentService.startQueryPoiOnServer(
                                activity,
                                locationId!!.toLong(),
                                true
                            )
                        }
                    }
                }
            } else if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra_survey_parking_availability_result")) {
                val result = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra_survey_parking_availability_result", -1)
                if (result != -1) {
                    // Results -5 and 0 may lead to re-querying the place or to the review prompt;
                    // any result other than -1 still speaks the thank-you below.
                    if (result == -5 || result == 0) {
                        val place =
                            MapUtils.getParcelableExtraTyped<GeoPlace?>(
                                intent,
                                "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.survey_geoplace",
                                GeoPlace::class.java
                            )
                        if (place != null) {
                            val locationId = place.locationId
                            if (!TextUtils.isEmpty(locationId)) {
                                val doNotAskReviews =
                                    intent.getBooleanExtra(
                                        "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.survey_do_not_request_review",
                                        false
                                    )
                                // When reviews must not be requested the place is just refreshed;
                                // a non-numeric location id is skipped.
                                if (doNotAskReviews) {
                                    try {
                                        PoiJobIntentService.startQueryPoiOnServer(
                                            activity,
                                            locationId!!.toLong(),
                                            true
                                        )
                                    } catch (e: NumberFormatException) {
                                    }
                                } else {
                                    val builder = MaterialAlertDialogBuilder(activity)
                                    builder.setTitle("Rate and Review")
                                    builder.setMessage("Would you like to help other drivers by rating and reviewing this location?")
                                    builder.setPositiveButton(
                                        "Yes",
                                        PlaceDialogClickListener(this, place, 0)
                                    )
                                    builder.setNegativeButton(
                                        "Not now",
                                        PlaceDialogClickListener(this, place, 1)
                                    )
                                    MapUtils.showDialog(builder.create())
                                }
                            }
                        }
                    }
                    TextToSpeechService.speakText(
                        activity,
                        1,
                        activity.getString(R.string.voice_thanks_for_reporting)
                    )
                }
            }
        }
        return
    }
}
