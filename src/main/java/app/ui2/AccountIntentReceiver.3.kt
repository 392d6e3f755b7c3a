package app.ui2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.location.Location
import android.os.Bundle
import android.text.TextUtils
import app.common.UiHelpers
import app.dialog.AppDialog
import app.map.util.MapUtils
import app.preference.dialog.ProgressDialog
import app.route.RouteRepository
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.albetia.route_lib.model.LatLonBounds
import com.albetia.route_lib.model.Route
import com.albetia.route_lib.model.Vehicle
import com.albetia.smarttruckroute4.Application
import com.albetia.smarttruckroute4.EntrancesActivity
import com.albetia.smarttruckroute4.MainActivity
import com.albetia.smarttruckroute4.NavPanelFragment
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService
import com.albetia.smarttruckroute4.services.MapShapesJobIntentService
import com.albetia.smarttruckroute4.services.PoiJobIntentService
import com.albetia.smarttruckroute4.services.RouteJobIntentService
import com.albetia.smarttruckroute4.services.TextToSpeechService
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService
import java.util.Collections
import java.util.regex.Matcher
import java.util.regex.Pattern

// Handles route-related broadcast intents, choosing the dialogs, progress messages and map
// updates for each event.
class AccountIntentReceiver(@JvmField val activity: MainActivity) : BroadcastReceiver() {

    // region Instance vars
    @JvmField
    var pendingRetries: Int = 0

    @JvmField
    var activeDialog: g.i_2? = null

    // endregion Instance vars

	// region Intent handlers
	fun handleRouteIntent(intent: Intent) {
		val type: Int = intent.getIntExtra(
            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_hint", 0
        )
		val event: Int = intent.getIntExtra(
            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_event", -1
        )
		val activity: MainActivity = this.activity
		// Event 9 is handled only when an activity launcher exists; otherwise it is dropped
		// without effect.
		if (event != 9) {
			if (event == 16) {
				val entrancesBundle: Bundle? = intent.getBundleExtra(
                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.route_entrances_bundle"
                )
				if (entrancesBundle != null) {
					val intent1: Intent = Intent()
							.putExtra(
                                "com.albetia.smarttruckroute4.au.entrancesactivity.extra_entrances_bundle",
                                entrancesBundle
                            )
					// A result code of -1 is Activity.RESULT_OK and 0 is RESULT_CANCELED, so a
					// missing bundle reports a cancelled entrances result. In both cases the
					// result is processed immediately afterwards.
					activity.handleActivityResult(273, -1, intent1)
				} else {
					activity.handleActivityResult(273, 0, null)
				}
				activity.processPendingActivityResult()
				return
			}
			// Message used when the restriction code is not recognized
			var messageId = 2132017556
			when (event) {
				1 -> {
					val dialog: AppDialog? = activity.progressDialog
					if (dialog != null) {
						val sb: StringBuilder = StringBuilder()
						// The suffix repeats one string once per unit of the hint. A hint of 3
						// gives three copies, and 0 or a negative value gives an empty suffix.
						for (i in 0 until type) {
							sb.append(activity.getString(2132017865))
						}
						dialog.setMessage(activity.getString(2132018895, sb.toString()))
						return
					}
				}
				2 -> {
					val dialog: AppDialog? = activity.progressDialog
					if (dialog != null) {
						val msg: String
						val msgWithEllipsis: String
						val sb: StringBuilder = StringBuilder()
						for (i in 0 until type) {
							sb.append(activity.getString(2132017865))
						}
						val ellipsis: String = sb.toString()
						val via: Boolean = intent.getBooleanExtra(
                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_via",
                            false
                        )
						when (intent.getIntExtra(
                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_type",
                            0
                        )) {
							1, 2, 21 -> {
								msg = activity.getString(if (via) 2132018907 else 2132018906, ellipsis)
								msgWithEllipsis = msg
							}
							7, 8, 9, 10, 24 -> {
								msg = if (intent.getBooleanExtra(
                                        "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_hazmat",
                                        false
                                    )
								) {
									activity.getString(if (via) 2132018909 else 2132018908, ellipsis)
								} else {
									activity.getString(if (via) 2132018913 else 2132018912, ellipsis)
								}
								msgWithEllipsis = msg
							}
							13, 14, 22 -> {
								msg = activity.getString(if (via) 2132018911 else 2132018910, ellipsis)
								msgWithEllipsis = msg
							}
							// For these types the dialog shows a different string from the one
							// that is spoken. For all other types the two are the same.
							16, 17, 18, 23 -> {
								msgWithEllipsis = activity.getString(if (via) 2132018904 else 2132018902, ellipsis)
								msg = activity.getString(if (via) 2132018905 else 2132018903, ellipsis)
							}
							else -> {
								msg = activity.getString(if (via) 2132018915 else 2132018914, ellipsis)
								msgWithEllipsis = msg
							}
						}
						if (intent.getBooleanExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_announce",
                                false
                            )
						) {
							// Speech uses msg, while the dialog shows msgWithEllipsis.
							TextToSpeechService.speakText(activity, 0, msg)
						}
						dialog.setMessage(msgWithEllipsis)
						return
					}
				}
				3 -> {
					val dialog: AppDialog? = activity.progressDialog
					if (dialog != null) {
						dialog.setMessage(activity.getString(2132018898))
						val latLonBounds: LatLonBounds? = MapUtils.getParcelableExtraTyped(
                            intent,
                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_bounds",
                            LatLonBounds::class.java
                        ) as LatLonBounds?
						if (latLonBounds != null) {
							val googleMap: GoogleMap? = activity.googleMap
							if (googleMap != null) {
								googleMap.animateCamera(
										CameraUpdateFactory.newLatLngBounds(
												MapUtils.toLatLngBounds(latLonBounds),
												Math.round(activity.resources.displayMetrics.density * 48.0f)
										)
								)
								// The return is reached only when the map exists. In every other
								// case the when block falls through with nothing further to do.
								return
							}
						}
					}
				}
				4 -> {
					val dialog: AppDialog? = activity.progressDialog
					if (dialog != null) {
						dialog.setMessage(activity.getString(2132018916))
						activity.navPanelFragment.resetViews()
						val repository: RouteRepository = RouteRepository.getInstance2()
						activity.drawMainRoute(
                            repository.routeLocations,
                            repository.firstRouteId, true
                        )
						val secondRouteLocations = repository.secondRouteLocations
						activity.drawAlternativeRoute(
                            repository.secondRouteId,
                            secondRouteLocations
                        )
						// The cache is cleared only after both the main and alternative routes
						// have been drawn from the repository's locations.
						repository.clearCache()
						return
					}
				}
				5 -> {
					// region Handle event: Failed
					activity.locationUpdatesPaused = false
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
					val dialog: AppDialog? = activity.progressDialog
					if (dialog != null) {
						val failCode: Int = intent.getIntExtra(
                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_code",
                            -1
                        )
						when (failCode) {
							-8 -> {
								val route: Route? = MapUtils.getParcelableExtraTyped(
                                    intent,
                                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_route",
                                    Route::class.java
                                ) as Route?
								val vehicle: Vehicle? = MapUtils.getParcelableExtraTyped(
                                    intent,
                                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_vehicle",
                                    Vehicle::class.java
                                ) as Vehicle?
								if (route != null && vehicle != null && RouteJobIntentService.isActive()) {
									val applicationContext: Context = activity.applicationContext
									// The second-stage request is enqueued only while the route
									// service is still active and both the original route and
									// vehicle were passed back.
									E.v_2.a(
											applicationContext,
											RouteJobIntentService::class.java, 2147470647,
											Intent(applicationContext, RouteJobIntentService::class.java)
													.setAction("com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.action.create_route_stage_2")
													.putExtra(
                                                        "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.param_route",
                                                        route
                                                    )
													.putExtra(
                                                        "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.param_vehicle",
                                                        vehicle
                                                    )
									)
								}
							}
							-4 -> {
								val builder = J1.e(activity)
								builder.o(2132018970)
								builder.g(2132018969)
								builder.m(2132017385, DialogActionListener(this, 1))
								builder.h(android.R.string.cancel, null)
								MapUtils.showDialog(builder.c())
							}
							-3 -> {
								val builder = J1.e(activity)
								builder.g(2132019006)
								builder.m(2132017386, DialogActionListener(this, 0))
								builder.h(android.R.string.cancel, null)
								MapUtils.showDialog(builder.c())
							}
							-2 -> {
								val route: Route? = MapUtils.getParcelableExtraTyped(
                                    intent,
                                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_route",
                                    Route::class.java
                                ) as Route?
								val vehicle: Vehicle? = MapUtils.getParcelableExtraTyped(
                                    intent,
                                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_vehicle",
                                    Vehicle::class.java
                                ) as Vehicle?
								val speed: Float? = when {
									intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_speed") ->
                                        intent.getFloatExtra(
                                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_speed",
                                            0.0f
                                        )
									else -> null
								}
								val heading: Float? = when {
									intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_heading") ->
                                        intent.getFloatExtra(
                                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_heading",
                                            0.0f
                                        )
									else -> null
								}
								val hint: Int? = when {
									intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_hint") ->
                                        intent.getIntExtra(
                                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_hint",
                                            0
                                        )
									else -> null
								}
								val exceptionCount: Int = intent.getIntExtra(
                                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_exception_count",
                                    0
                                ) + 1
								// Retry the route after a short delay, up to a fixed number of attempts
								if (exceptionCount < 9 && route != null && vehicle != null) {
									activity.handler.postDelayed(
									    RetryRunnable(this, route, vehicle, speed, heading, hint, exceptionCount),
										1500L
                                    )
								}
								// This toast is shown whether or not a retry was scheduled, so the
								// user is told of every failed attempt.
								MapUtils.showToast(activity, 2132019048, 1)
							}
							-1 -> {
							}
							0 -> {
								// A failure code of 0 still refreshes the route state, much like
								// the success path, but also starts trip stats and clears weather
								// for both route and map.
								activity.pendingResults.clear()
								val fragment: NavPanelFragment? = activity.navPanelFragment
								if (fragment != null) {
									fragment.iconCache.clear()
								}
								val repository: RouteRepository = RouteRepository.getInstance2()
								val route: Route? = repository.route
								if (route != null) {
									val location: Location? = Application.getLastLocation()
									if (location != null) {
										// Trip stats need a last known location; without one this
										// step is skipped.
										TripStatsJobIntentService.startTripStats(
                                            activity, location, route,
                                            repository.tripStats
                                        )
									}
									val places = repository.loadPlacemarks()
									activity.showRouteMarkers(route.end, places)
									activity.showPlaceMarkers(Collections.unmodifiableList(route.avoid))
									activity.showHourMarkers(repository.sampleRouteLocations())
									activity.addPlaceMarkers(repository.listTurnPoints())
									// The corridor update takes true only when neither toll option
									// is set. Otherwise toll settings are applied first and false
									// is passed.
									if (!route.minimizeTolls && !route.avoidTolls) {
										PoiJobIntentService.startUpdateCorridor(activity, true)
									} else {
										MainActivity.applyTollSettings(activity, route.avoidTolls)
										PoiJobIntentService.startUpdateCorridor(activity, false)
									}
									val startingCountry: String? = intent.getStringExtra(
                                        "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.starting_country"
                                    )
									val endingCountry: String? = intent.getStringExtra(
                                        "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.ending_country"
                                    )
									// TextUtils.isEmpty covers null as well, so missing country
									// extras never trigger the reminder. The preference lets the
									// user silence it.
									if (!TextUtils.isEmpty(endingCountry)
											&& !TextUtils.isEmpty(startingCountry)
											&& startingCountry != endingCountry
											&& !MapUtils.getAppPreferences(activity)
													.getBoolean("PREFS_DO_NOT_REMIND_DIFFERENT_COUNTRY", false)
									) {
										// The reminder is spoken and also shown as a dialog with
										// the same text.
										TextToSpeechService.speakText(
                                            activity, 1,
                                            "The destination is in a different country than the start of the route.\nPlease ensure vehicle dimensions are entered correctly and is compliant with the destination country's regulations."
                                        )
										val builder = J1.e(activity)
										val params = builder.e as g.f_2
										params.d = "Verify Vehicle Dimensions"
										params.f = "The destination is in a different country than the start of the route.\nPlease ensure vehicle dimensions are entered correctly and is compliant with the destination country's regulations."
										builder.m(android.R.string.ok, null)
										builder.l("Do not remind", DialogActionListener(this, 7))
										builder.j("Open Settings", DialogActionListener(this, 11))
										MapUtils.showDialog(builder.c())
									}
								}
								// Without location access, the camera is fitted to the route and
								// analysis is launched directly, instead of waiting for a location
								// fix.
								if (!Application.isLocationAccessible()) {
									activity.fitCameraToPlaces(repository.cameraPoints)
									MainActivity.launchAnalyzeService(activity, activity)
								}
								val serialNumber: String? = RouteRepository.getInstance2().getHashedSerial("ttt")
								MapUtils.getAppPreferences(activity).edit().putString("PREFS_SAVED_SERIAL", serialNumber)
										.apply()
								activity.updateMenuVisibility()
								// Remove HOT weather markers, fetch parameters for route
								val applicationContext: Context = activity.applicationContext
								// The same fixed job id is used for both weather requests, so they
								// share one job queue.
								E.v_2.a(
										applicationContext,
										WeatherGovJobIntentService::class.java,
										2147478647,
										UiHelpers.createIntent(
												applicationContext,
												WeatherGovJobIntentService::class.java,
												"com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.action.query_clear_weather_for_route_and_map"
										)
								)
								if (activity.gpsEnabled) {
									activity.firstMessageHelper.setShown(true)
								}
							}
							3 -> {
								val restrictionCode: String? = RouteRepository.getInstance2().loadRestrictionCode()
								val route: Route? = MapUtils.getParcelableExtraTyped(
                                    intent,
                                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_route",
                                    Route::class.java
                                ) as Route?
								val vehicle: Vehicle? = MapUtils.getParcelableExtraTyped(
                                    intent,
                                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_vehicle",
                                    Vehicle::class.java
                                ) as Vehicle?
								val speed: Float? = when {
									intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_speed") ->
                                        intent.getFloatExtra(
                                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_speed",
                                            0.0f
                                        )
									else -> null
								}
								val heading: Float? = when {
									intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_heading") ->
                                        intent.getFloatExtra(
                                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_heading",
                                            0.0f
                                        )
									else -> null
								}
								// Two-digit region followed by an optional three-digit number
								val matcher: Matcher = Pattern.compile("^(\\d{2})(\\d{3})?$")
										.matcher(restrictionCode)
								if (matcher.matches()) {
									val region: String? = matcher.group(1)
									val number: String? = matcher.group(2)
									val isLowerHalf: Boolean? = if (!TextUtils.isEmpty(number)) {
										try {
											// Values 000 to 049 count as the lower half. With no
											// three-digit group, or when parsing throws,
											// isLowerHalf is null, which selects each region's
											// fallback message below.
											Integer.parseInt(number) < 50
										} catch (e: NumberFormatException) {
											null
										}
									} else {
										null
									}
									if (region != null) {
										val showShapes: Boolean
										when (region) {
											"11" -> {
												messageId = if (isLowerHalf == null) {
													2132017541
												} else if (isLowerHalf) {
													2132017543
												} else {
													2132017542
												}
												showShapes = false
											}
											"12" -> {
												showShapes = false
												messageId = 2132017544
											}
											"15" -> if (route != null && route.avoidTolls) {
												showShapes = false
												messageId = 2132017546
											} else {
												messageId = if (isLowerHalf == null) {
													2132017545
												} else if (isLowerHalf) {
													2132017548
												} else {
													2132017547
												}
												showShapes = true
											}
											"24" -> {
												messageId = 2132017549
												showShapes = true
											}
											"25" -> {
												messageId = 2132017550
												showShapes = true
											}
											"26" -> {
												messageId = 2132017551
												showShapes = true
											}
											"27" -> {
												messageId = 2132017552
												showShapes = true
											}
											"28" -> {
												messageId = 2132017553
												showShapes = true
											}
											"29" -> {
												messageId = 2132017554
												showShapes = true
											}
											else -> showShapes = false
										}
										if (showShapes && route != null) {
											MapShapesJobIntentService.enqueueShapes(
                                                activity,
                                                if ("15" == region && false != isLowerHalf) route.start.state
                                                else route.end.state
                                            )
										}
									}
								}
								val builder = J1.e(activity)
								builder.o(2132017555)
								builder.g(messageId)
								builder.m(android.R.string.ok, DialogActionListener(this, 12))
								// The second button's label depends on whether the region-15
								// avoid-tolls message was chosen. The listener receives the route,
								// vehicle, speed and heading, so the choice can act on the
								// original request.
								builder.k(
                                    if (messageId == 2132017546) 2132017311 else 2132017368,
                                    RouteConfirmListener(this, route, restrictionCode, vehicle, speed, heading, 1)
                                )
								MapUtils.showDialog(builder.c())
								activity.resetNavigation()
							}
							4 -> MapUtils.showToast(activity, 2132019034, 1)
							5 -> MapUtils.showToastMessage(activity, 1, "Unable to load route file")
							6 -> {
								MapUtils.showToastMessage(activity, 1, "Unable to parse KML")
								activity.resetNavigation()
							}
							7 -> {
								MapUtils.showToastMessage(activity, 1, "KML has bad data")
								activity.resetNavigation()
							}
							8 -> {
								val builder = J1.e(activity)
								builder.g(2132019000)
								builder.h(android.R.string.cancel, null)
								builder.m(android.R.string.ok, DialogActionListener(this, 13))
								MapUtils.showDialog(builder.c())
							}
							else -> MapUtils.showToast(activity, 2132019048, 1)
						}
						// Every failure code falls through to here, so the progress dialog is
						// always dismissed and released once it existed.
						activity.progressDialog.dismiss()
						activity.progressDialog = null
					}
					// endregion Handle event: Failed
				}
				6 -> {
					// The screen stays locked during the route computation. The failed (5) and
					// succeeded (7) events return it to SCREEN_ORIENTATION_USER.
					MapUtils.lockScreenOrientation(activity, true)
					val progressMessageId: Int = when (type) {
						3 -> {
							val routeType: Int = intent.getIntExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_type",
                                0
                            )
							if (routeType == 1 || routeType == 2 || routeType == 21) {
								// Only route types 1, 2 and 21 announce the reroute aloud.
								TextToSpeechService.speakText(activity, 0, "Rerouting Car Route")
							}
							2132018896
						}
						4 -> 2132018894
						5 -> 2132018900
						6 -> 2132018893
						7 -> 2132018899
						8 -> 2132018917
						else -> 2132018901
					}
					val progressDialog: ProgressDialog? = ProgressDialog.show(
                        activity,
                        activity.getString(progressMessageId), CancelListener(this, 0)
                    )
					activity.progressDialog = progressDialog
					if (progressDialog != null) {
						// The dialog cannot be dismissed by touching outside it; only its cancel
						// listener ends it early.
						progressDialog.setCanceledOnTouchOutside(false)
						return
					}
				}
				7 -> {
					// region Handle event: Succeeded
					activity.locationUpdatesPaused = false
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
					val progressDialog: AppDialog? = activity.progressDialog
					if (progressDialog != null) {
						val successCode: Int = intent.getIntExtra(
                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_code",
                            -1
                        )
						if (successCode != 0) {
							if (successCode == 3) {
								// The default here is 1, unlike the top-level read of the same
								// extra, which defaults to 0. A missing hint therefore never falls
								// into the 3 to 7 range.
								val hint: Int = intent.getIntExtra(
                                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_hint",
                                    1
                                )
								// A success code of 3 shows the restriction dialog only for hints
								// 3 to 7. For other hints, and for any other nonzero code, the
								// progress dialog is just dismissed.
								if (hint == 3 || hint == 4 || hint == 5 || hint == 6 || hint == 7) {
									val repository: RouteRepository = RouteRepository.getInstance2()
									// The restriction code is read while holding the repository's
									// lock, so the read is not interleaved with other code that
									// locks the same object.
									val restrictionCode: String? = synchronized(repository) {
										repository.restrictionCode
									}
									if (restrictionCode != null) {
										val route: Route? = MapUtils.getParcelableExtraTyped(
                                            intent,
                                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_route",
                                            Route::class.java
                                        ) as Route?
										val vehicle: Vehicle? = MapUtils.getParcelableExtraTyped(
                                            intent,
                                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_vehicle",
                                            Vehicle::class.java
                                        ) as Vehicle?
										val speed: Float? = when {
											intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_speed") ->
                                                intent.getFloatExtra(
                                                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_speed",
                                                    0.0f
                                                )
											else -> null
										}
										val heading: Float? = when {
											intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_heading") ->
                                                intent.getFloatExtra(
                                                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_heading",
                                                    0.0f
                                                )
											else -> null
										}
										// Two-digit region followed by an optional three-digit number
										val matcher: Matcher = Pattern.compile("^(\\d{2})(\\d{3})?$").matcher(restrictionCode)
										if (matcher.matches()) {
											val region: String? = matcher.group(1)
											val number: String? = matcher.group(2)
											val isLowerHalf: Boolean? = if (!TextUtils.isEmpty(number)) {
												try {
													// Values 000 to 049 count as the lower half and 050
													// to 999 as the upper half. For example, "15045"
													// gives region "15" and number 45, so isLowerHalf is
													// true. With no three-digit group, isLowerHalf stays
													// null, and each region then picks its own fallback
													// message.
													Integer.parseInt(number) < 50
												} catch (e: NumberFormatException) {
													null
												}
											} else {
												null
											}
											if (region != null) {
												when (region) {
													"11" -> messageId = if (isLowerHalf == null) {
														2132017541
													} else if (isLowerHalf) {
														2132017543
													} else {
														2132017542
													}
													"12" -> messageId = 2132017544
													"15" -> messageId = if (isLowerHalf == null) {
														2132017545
													} else if (isLowerHalf) {
														2132017548
													} else {
														2132017547
													}
													"24" -> messageId = 2132017549
													"25" -> messageId = 2132017550
													"26" -> messageId = 2132017551
													"27" -> messageId = 2132017552
													"28" -> messageId = 2132017553
													"29" -> messageId = 2132017554
												}
											}
										}
										val builder = J1.e(activity)
										builder.o(2132017555)
										builder.g(messageId)
										builder.m(android.R.string.ok, DismissClickListener(11))
										builder.k(
                                            2132017368,
                                            RouteConfirmListener(this, route, restrictionCode, vehicle, speed, heading, 0)
                                        )
										MapUtils.showDialog(builder.c())
									}
								}
							}
						} else {
							// A type of 1 keeps pending results and the icon cache; every other
							// type clears them before redrawing.
							if (type != 1) {
								activity.pendingResults.clear()
								val fragment: NavPanelFragment? = activity.navPanelFragment
								if (fragment != null) {
									fragment.iconCache.clear()
								}
							}
							val repository2: RouteRepository = RouteRepository.getInstance2()
							val route: Route? = repository2.route
							if (route != null) {
								activity.navPanelFragment.resetViews()
								val routePoints = repository2.routeLocations
								if (routePoints != null) {
									activity.drawMainRoute(routePoints, repository2.firstRouteId, false)
									val altRouteLocations = repository2.secondRouteLocations
									activity.drawAlternativeRoute(repository2.secondRouteId, altRouteLocations)
									val places = repository2.loadPlacemarks()
									activity.showRouteMarkers(route.end, places)
									activity.showPlaceMarkers(Collections.unmodifiableList(route.avoid))
									activity.showHourMarkers(repository2.sampleRouteLocations())
									activity.addPlaceMarkers(repository2.listTurnPoints())
									// The stored zoom is set to -1 so the next zoom comparison
									// does not reuse the previous value.
									activity.lastZoom = -1.0f
									// Type 8 skips the corridor update.
									if (type != 8) {
										PoiJobIntentService.startUpdateCorridor(activity, false)
									}
									// With location access, analysis waits for a known last
									// location. Without it, the camera is positioned according to
									// the type, and analysis is launched regardless of position.
									if (Application.isLocationAccessible()) {
										if (RouteRepository.getInstance2().hasRoute()) {
											val lastLocation: Location? = Application.getLastLocation()
											if (lastLocation != null) {
												AnalyzeJobIntentService.enqueueAnalyze(activity, lastLocation)
											}
										}
									} else {
										if (type != 3) {
											if (type == 6 || type == 7) {
												val googleMap: GoogleMap? = activity.googleMap
												if (googleMap != null) {
													// Types 6 and 7 move the camera to zoom 13.5. Type 8
													// fits the route instead, and other types other than
													// 3 leave the camera alone.
													MapUtils.moveCamera(googleMap, null, null, 0.0f, 0.0f, 13.5f, true, true)
												}
											} else if (type == 8) {
												activity.fitCameraToPlaces(routePoints)
											}
										} else {
											// Only type 3 applies toll settings, and only when a
											// toll option is set on the route.
											if (route.minimizeTolls || route.avoidTolls) {
												MainActivity.applyTollSettings(activity, route.avoidTolls)
											}
											activity.fitCameraToPlaces(routePoints)
										}
										MainActivity.launchAnalyzeService(activity, activity)
									}
								}
								// The cache is cleared even when no route locations were
								// available.
								repository2.clearCache()
							}
							activity.updateMenuVisibility()
							// Remove HOT weather markers, fetch parameters for route
							val applicationContext: Context = activity.applicationContext
							E.v_2.a(
								applicationContext,
								WeatherGovJobIntentService::class.java,
								2147478647,
								UiHelpers.createIntent(
									applicationContext,
									WeatherGovJobIntentService::class.java,
									"com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.action.query_clear_weather_for_route"
								)
							)
							if (activity.gpsEnabled) {
								activity.firstMessageHelper.setShown(true)
							}
						}
						activity.progressDialog.dismiss()
						activity.progressDialog = null
					}
					// endregion Handle event: Succeeded
				}
			}
		} else if (activity.activityLauncher != null) {
			val entrancesBundle: Bundle? = intent.getBundleExtra(
                "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.route_entrances_bundle"
            )
			if (entrancesBundle != null) {
				val route: Route? = MapUtils.getParcelableTyped(
                    entrancesBundle,
                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_route",
                    Route::class.java
                ) as Route?
				if (route != null) {
					// Ask only the first time; afterwards open the entrances screen directly
					val firstTime: Boolean = try {
						val preferences: SharedPreferences = MapUtils.getAppPreferences(activity)
						val value: Boolean = preferences.getBoolean("PREFS_USE_ENTRANCES_FOR_FIRST_TIME", true)
						if (value) {
							try {
								preferences.edit().putBoolean("PREFS_USE_ENTRANCES_FOR_FIRST_TIME", false).apply()
							} catch (e: ClassCastException) {
							}
						}
						value
					} catch (e: ClassCastException) {
						true
					}
					if (firstTime) {
						val message: String = if (route.hasMultipleDestinations())
							"One or more destinations have been detected with multiple entrances.\n\nDo you want to manually select them or auto-select the default ones?"
						else
							"The destination has been detected with multiple entrances.\n\nDo you want to manually select one or auto-select the default one?"
						val builder = J1.e(activity)
						(builder.e as g.f_2).f = message
						builder.j("Manually", EntrancesChoiceListener(this, entrancesBundle, 2))
						builder.n("Auto-select", EntrancesChoiceListener(this, entrancesBundle, 3))
						// The dialog cannot be cancelled by touch or the back key, so one of the
						// two entrance choices must be picked.
						val dialog: g.i_2 = builder.c()
						dialog.setCanceledOnTouchOutside(false)
						dialog.setCancelable(false)
						MapUtils.showDialog(dialog)
					} else {
						// After the first time, the entrances screen opens directly with the
						// bundle, without asking.
						activity.activityLauncher.a(
                            Intent(activity, EntrancesActivity::class.java)
                                .putExtra(
                                    "com.albetia.smarttruckroute4.au.entrancesactivity.extra_entrances_bundle",
                                    entrancesBundle
                                )
                        )
					}
				}
			}
		}
	}
	// endregion Intent handlers
}
