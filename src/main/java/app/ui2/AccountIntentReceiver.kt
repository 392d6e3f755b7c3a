/*
 * Turns the broadcasts that the app's background services send into work on the one MainActivity
 * passed to the constructor: dialogs, toasts, spoken announcements, nav panel updates, camera
 * moves, telemetry polylines and follow-up jobs queued to other services. onReceive drops every
 * broadcast once the activity is gone, then picks a handler by action string: POI results, route
 * building, live navigation legs, account and alert results, voice recording, trip telemetry,
 * location events, geocoder, traffic, street view and report results. Most extras are read by
 * fixed key with a sentinel default such as -1, so a missing extra usually means the step is
 * skipped. Results are often handed back through activity fields such as progressDialog,
 * pendingResults and activityResultBundle, which later calls like processPendingActivityResult and
 * the progress events read. The receiver itself keeps only a guard flag for the activation dialog,
 * the open rating dialog and the last count of satellites with a fix.
 */
package app.ui2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.util.Linkify
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import app.util.Checksums
import app.map.util.GpsUtils
import app.preference.dialog.EditPairDialog
import app.route.AccountInfo
import app.route.AlertNotificationResult
import app.settings.SettingsPrefs
import com.albetia.route_lib.model.GeoPlace
import com.albetia.smarttruckroute4.MainActivity
import com.albetia.smarttruckroute4.R
import com.albetia.smarttruckroute4.services.AccountJobIntentService
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService
import com.albetia.smarttruckroute4.services.TextToSpeechService
import java.util.ArrayList
import java.util.Objects
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import android.app.Activity
import android.graphics.PorterDuff
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import app.common.UiHelpers
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import com.albetia.route_lib.model.PoiAmenities
import com.albetia.smarttruckroute4.Application
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService
import com.albetia.smarttruckroute4.services.PoiJobIntentService
import java.util.Locale
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.location.Location
import app.preference.dialog.ProgressDialog
import app.route.RouteRepository
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.albetia.route_lib.model.LatLonBounds
import com.albetia.route_lib.model.Route
import com.albetia.route_lib.model.Vehicle
import com.albetia.smarttruckroute4.EntrancesActivity
import com.albetia.smarttruckroute4.NavPanelFragment
import com.albetia.smarttruckroute4.services.MapShapesJobIntentService
import com.albetia.smarttruckroute4.services.RouteJobIntentService
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService
import java.util.Collections
import java.util.regex.Matcher
import android.graphics.drawable.Drawable
import android.os.SystemClock
import com.albetia.route_lib.model.LatLon
import app.geo.GeoUtils
import app.map.util.MapConstants
import app.route.GradeInfo
import app.route.Placemark
import app.route.RouteLeg
import android.Manifest
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import app.settings.ActionRunnable
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.database.sqlite.SQLiteFullException
import android.graphics.Point
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.result.IntentSenderRequest
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.JobIntentService
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.albetia.smarttruckroute4.EldActivity
import com.albetia.smarttruckroute4.SearchActivity
import com.albetia.smarttruckroute4.services.LocationUpdateService
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService
import java.io.Serializable
import app.map.InfoDialog
import app.settings.RoutePreferencesFragment
import app.settings.VehiclePrefsFragment
import app.location.service.OverlayBinder
import app.location.service.StreetViewInfo

// Handles route-related broadcast intents, choosing the dialogs, progress messages and map
// updates for each event.
// Receives the service broadcasts for MainActivity and sends each action to its handler.
class AccountIntentReceiver(@JvmField val activity: MainActivity) : BroadcastReceiver() {

    // region Instance vars
    @JvmField
    var pendingRetries: Int = 0

    /**
     * The rating dialog built by location event 23. A new rating prompt is built only while this
     * is null, and the cancel button dismisses the dialog through this field. The field must
     * therefore be assigned before its click listeners can run.
     */
    @JvmField
    var activeDialog: AlertDialog? = null

    // endregion Instance vars
    @JvmField
    var receiverActive = false
    /**
     * Number of satellites with a fix, stored by location event 21. Location events 18 and 35
     * reuse it to rebuild the GPS status text, so the text shows the last reported count rather
     * than zero between status broadcasts.
     */
    var satsWithFix: Int = 0

    companion object {
        const val DEFAULT_ID = 0
    }

    /**
     * Speaks and shows the summary line, then speaks one line per result bundle in list order:
     * display name, formatted distance and compass direction. Each element must be a Bundle, or
     * the cast throws ClassCastException. A bundle is skipped when its place is missing or when
     * distance or heading still equal the -1 default, so a missing extra drops only that place's
     * line. For example, distance 1609.0 with heading 90 speaks the name, the distance text
     * formatAnnounce gives for 1609 m in the chosen units, and the direction text for 90 degrees.
     */
    fun announcePois(announcement: String, results: ArrayList<*>) {
        val activity = activity
        // The summary is spoken before the loop, so the count is heard before the individual
        // places. An empty results list leaves only this summary spoken and shown.
        TextToSpeechService.speakText(activity, 1, announcement)
        activity.showAnnouncement(announcement)

        // The unit setting is read once per call, so every line of one announcement uses the same
        // units even if the setting changes meanwhile.
        val useMetric = SettingsPrefs.isUseMetric(activity)
        val resultsSize = results.size
        for (index2 in 0 until resultsSize) {
            // The unchecked cast to Bundle is the contract with callers: the per-type lists built
            // in handleIntent hold only the normalized bundles created there.
            val bundle = results[index2] as Bundle
            val place =
                GpsUtils.getParcelableFromBundle(
                    bundle,
                    "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_geoplace",
                    GeoPlace::class.java
                ) as GeoPlace?

            val distanceMetres = bundle.getDouble(
                "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_distance",
                -1.0
            )
            // Heading is read as a float with a -1.0f default, while distance is a double with
            // -1.0. The key types must match what the POI service and handleIntent store, or the
            // typed getters return the default and the place is silently skipped.
            val bearingDegrees = bundle.getFloat(
                "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_heading",
                -1.0f
            )

            // Both sentinel checks compare the boxed values with equals. A stored distance or
            // heading of exactly -1 is therefore treated as missing and that place is not spoken.
            if (place != null && !distanceMetres.equals(-1.0) && !bearingDegrees.equals(-1.0f)) {
                // Distance formatting goes through AnalyzeJobIntentService with the unit flag read
                // above, so metric and imperial output follow the user setting.
                val formattedDistance =
                    AnalyzeJobIntentService.formatDistance(activity, distanceMetres, useMetric)
                val direction =
                    GpsUtils.getCompassDirection(activity, bearingDegrees.toDouble())
                // Each place line uses the same first argument 1 as the summary line, so all lines
                // of one announcement go through the same speech mode.
                TextToSpeechService.speakText(
                    activity,
                    1,
                    place.getDisplayName() + ", " + formattedDistance + ", " + direction
                )
            }
        }
    }

    /**
     * Chooses a branch by which account result key the intent carries. Registration-required and
     * set-registration results are acted on only for request code 253. Alert results and alert
     * refreshes fall through to the shared display section at the end. Account results for request
     * 265 or 275 open the subscription dialog, and a license activation result asks for the
     * account again. The display section shows the update, expiring, user and everyone notices in
     * that order, and after a refresh that showed none it shows a short notice dialog.
     */
    fun handleAccountIntent(intent: Intent) {
        val activity = activity

        // Both the result extra and the request code must be present; a registration result
        // without a request code falls to the later branches.
        if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_is_registration_required_result") &&
            intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_request_code")
        ) {
            // getLongExtra returns Long.MIN_VALUE when the code is absent. Bundle's typed getters
            // also return the default when the value was stored as another type, so only a long
            // 253 passes this check.
            if (intent.getLongExtra(
                    "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_request_code",
                    Long.MIN_VALUE
                ) == 253L
            ) {
                // A 200 code opens the PIN entry dialog and a 401 code marks the user registered.
                // The -1 default for a missing value, and any other code, do nothing.
                val responseCode = intent.getIntExtra(
                    "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_is_registration_required_result",
                    -1
                )

                when {
                    responseCode == 200 -> {
                        // receiverActive keeps a second activation dialog from being built while
                        // the flag is set. The flag is raised just before show, so another 200
                        // result arriving while it is true is ignored.
                        if (!receiverActive) {
                            // The dialog has a title and a fixed message, and cannot be cancelled
                            // with back, so the user has to use one of its buttons.
                            val builder = MaterialAlertDialogBuilder(activity).apply {
                                setTitle(R.string.activation)
                                setMessage(R.string.enter_phone_number)

                                apply {
                                    setCancelable(false)
                                }

                                // The positive button is given a null listener here. The ok and
                                // cancel buttons go to DialogActionListener with codes 2 and 4.
                                setPositiveButton(R.string.lost_pin, null)
                                setNegativeButton(
                                    R.string.ok,
                                    DialogActionListener(
                                        this@AccountIntentReceiver,
                                        2
                                    )
                                )
                                setNeutralButton(
                                    R.string.cancel,
                                    DialogActionListener(
                                        this@AccountIntentReceiver,
                                        4
                                    )
                                )
                            }

                            // The AlertDialog is created first because EditPairDialog takes an
                            // already-built dialog and configures its fields and show listener.
                            val dialog = builder.create()

                            // The EditPairDialog is set up as a single-field prompt.
                            // DialogShowListener5 with code 3 receives both this receiver and the
                            // pair dialog, the first field gets the pin hint with phone-type
                            // input, and the second field is hidden.
                            val pairDialog = EditPairDialog(dialog).apply {
                                setShowListener(
                                    DialogShowListener5(
                                        this@AccountIntentReceiver,
                                        this, 3
                                    )
                                )
                                firstField.apply {
                                    setHint(R.string.pin)
                                    inputType = InputType.TYPE_CLASS_PHONE
                                }

                                // GONE rather than INVISIBLE, so the unused second field takes no
                                // layout space in the dialog.
                                secondField.visibility = View.GONE
                                disableCancelOnTouchOutside()
                            }

                            // SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the keyboard closed when the
                            // dialog first appears. The !! relies on the created dialog already
                            // having a window.
                            dialog.window!!.setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            )

                            receiverActive = true
                            pairDialog.show()
                        }
                    }

                    // A 401 response stores the registered value 1, the same value a successful
                    // set-registration result stores below.
                    responseCode == 401 -> {
                        SettingsPrefs.setUserRegistered(activity, 1)
                    }
                }
            }
        } else if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_set_registration_result") &&
            intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_request_code")
        ) {
            // Same long request-code check as the first branch. Set-registration results for any
            // other request are ignored.
            if (intent.getLongExtra(
                    "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_request_code",
                    Long.MIN_VALUE
                ) == 253L
            ) {
                // Defaults to false, so a value stored with another type is treated as a failed
                // verification and only the error toast appears.
                val isSuccess =
                    intent.getBooleanExtra(
                        "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_set_registration_result",
                        false
                    )

                if (isSuccess) {
                    GpsUtils.showToast(
                        activity,
                        R.string.license_verified, Toast.LENGTH_SHORT
                    )
                    // Registration is stored only on success. The failure path shows a toast and
                    // stores nothing.
                    SettingsPrefs.setUserRegistered(activity, 1)
                } else {
                    GpsUtils.showToast(activity, R.string.error_verifying, Toast.LENGTH_SHORT)
                }
            }
        } else {
            // result and isRefresh get a value on every path below. isRefresh stays null for the
            // account and license branches, so the final no-alert notice never appears for them.
            val result: AlertNotificationResult?
            val isRefresh: Boolean?
            if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_alert_notification_result")) {
                // Plain alert result. Its notices are shown through the display section below, but
                // when none of them is shown nothing else appears.
                result = GpsUtils.getParcelableExtraTyped(
                    intent,
                    "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_alert_notification_result",
                    AlertNotificationResult::class.java
                ) as AlertNotificationResult?
                isRefresh = false
            } else if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_alert_notification_refresh_result")) {
                // Refresh result. isRefresh is true, so if none of the four notices ends up shown,
                // a notice dialog still appears at the end.
                result = GpsUtils.getParcelableExtraTyped(
                    intent,
                    "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_alert_notification_refresh_result",
                    AlertNotificationResult::class.java
                ) as AlertNotificationResult?
                isRefresh = true
                // Before display, each of the four alert settings is given null. The display
                // checks below then read the ALERTS_* preferences to decide what counts as already
                // seen.
                SettingsPrefs.setAlertsUpdate(activity, null, null)
                SettingsPrefs.setAlertsExpiring(activity, null)
                SettingsPrefs.setAlertsUser(activity, null)
                SettingsPrefs.setAlertsEveryone(activity, null)
            } else {
                // Account result for request 265: the subscription dialog opens when the account
                // parcel is present, and the method returns, skipping the alert display entirely.
                // The request code is read as an int here, unlike the long reads in the
                // registration branches, so the sender's type must match each branch.
                if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_account_result") &&
                    intent.getIntExtra(
                        "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_request_code", 0
                    ) == 265
                ) {
                    val accountResult = GpsUtils.getParcelableExtraTyped(
                        intent,
                        "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_account_result",
                        AccountInfo::class.java
                    ) as AccountInfo?

                    if (accountResult != null) {
                        MainActivity.showSubscriptionDialog(activity, accountResult)
                    }
                    // The early return is needed because result and isRefresh have not been
                    // assigned on this path.
                    return
                }
                // License activation result. A 0 code asks for the account under request 265; any
                // other value, including the -1 default, asks under request 275. The account
                // result that comes back with either code lands in one of the two account branches
                // here. enqueueLoadConfigIfNeeded is tried first, and getAccount is queued only
                // when that call returns false.
                if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_activate_license_result")) {
                    val responseCode = intent.getIntExtra(
                        "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_activate_license_result",
                        -1
                    )

                    if (responseCode == 0) {
                        if (!AccountJobIntentService.enqueueLoadConfigIfNeeded(activity, 265)) {
                            AccountJobIntentService.enqueueGetAccount(activity, 265)
                        }
                        // Return for the 0 code, so the 275 enqueue below is reached only for
                        // non-zero codes.
                        return
                    }
                    if (!AccountJobIntentService.enqueueLoadConfigIfNeeded(activity, 275)) {
                        AccountJobIntentService.enqueueGetAccount(activity, 275)
                    }
                } else if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_account_result") &&
                    intent.getIntExtra(
                        "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_request_code", 0
                    ) == 275
                ) {
                    // Account result for request 275 also opens the subscription dialog. Unlike
                    // 265 it does not return, but the display section does nothing because result
                    // is set to null just below.
                    val accountResult = GpsUtils.getParcelableExtraTyped(
                        intent,
                        "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_account_result",
                        AccountInfo::class.java
                    ) as AccountInfo?

                    if (accountResult != null) {
                        MainActivity.showSubscriptionDialog(activity, accountResult)
                    }
                }
                // No alert extra was present, so the display section sees a null result and
                // isRefresh null, and neither shows anything.
                result = null
                isRefresh = null
            }

            // Both values are assigned on each branch below. alertShown becomes true as soon as
            // any one of the four notices is shown and stays true.
            val context: Context
            var alertShown: Boolean
            // Only a 200 response shows notices. Any other code, or no result, skips to the
            // refresh notice with alertShown false.
            if (result != null && result.responseCode == 200) {
                val updateVersion = result.updateVersion
                context = activity
                // An update notice needs both a version string and a message. If either is empty,
                // the update setting is given null and no update dialog appears.
                if (!TextUtils.isEmpty(updateVersion)) {
                    val updateMessage = result.updateMessage
                    if (!TextUtils.isEmpty(updateMessage)) {
                        val relativeSizeSpan: RelativeSizeSpan = SettingsPrefs.LARGE_SIZE_SPAN
                        // Time and checksum last stored for the update notice, from
                        // ALERTS_UPDATE_MODIFIED and ALERTS_UPDATE. The defaults 0 and null mean
                        // nothing has been stored, which always lets the notice through.
                        val modified = GpsUtils.getAppPreferences(context).getLong("ALERTS_UPDATE_MODIFIED", 0L)
                        val stored = GpsUtils.getAppPreferences(context).getString("ALERTS_UPDATE", null)
                        // The same update notice is shown again only after 12 hours
                        if (modified != 0L && stored != null &&
                            Checksums.hash(updateVersion + updateMessage).equals(stored) &&
                            System.currentTimeMillis() - modified <= TimeUnit.HOURS.toMillis(12L)
                        ) {
                            // Suppressed because the hash of version plus message matches the
                            // stored checksum and the stored time is at most 12 hours old. For
                            // example, the same text stored 3 hours ago gives 3 h <= 12 h, so no
                            // dialog.
                            alertShown = false
                        } else {
                            // The version must be two dot-separated numbers, eight digits, an
                            // underscore and a final number, for example 1.2.12345678_512. Group
                            // 4, here 512, is the version code the installed app has to be below
                            // for the notice to appear. Any other shape shows nothing.
                            val matcher = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d{4}\\d{2}\\d{2})_(\\d+)$")
                                .matcher(updateVersion)
                            if (matcher.matches()) {
                                var minVersionCode = 0
                                // If the final group fails to parse, minVersionCode stays 0.
                                // Installed version codes are positive, so the notice is then
                                // never shown.
                                try {
                                    val versionGroup = matcher.group(4)
                                    Objects.requireNonNull(versionGroup)
                                    minVersionCode = Integer.parseInt(versionGroup)
                                } catch (e: NumberFormatException) {
                                } catch (e: NullPointerException) {
                                }
                                val versionCode: Long
                                try {
                                    val packageInfo: PackageInfo = context.packageManager
                                        .getPackageInfo(context.packageName, 0)
                                    // API 28 and later use the long version code through
                                    // PackageInfoCompat; older releases read the int field. Both
                                    // are compared after toInt below.
                                    versionCode = if (Build.VERSION.SDK_INT >= 28) {
                                        PackageInfoCompat.getLongVersionCode(packageInfo)
                                    } else {
                                        packageInfo.versionCode.toLong()
                                    }
                                } catch (e: PackageManager.NameNotFoundException) {
                                    throw RuntimeException("Could not get package name: $e")
                                }
                                // The notice applies only to installs older than its version code
                                if (versionCode.toInt() < minVersionCode) {
                                    // Notice text uses a "title,body" form split at the first
                                    // comma only. For example, "Update,Install 5.0, then restart"
                                    // gives the title "Update" and the body "Install 5.0, then
                                    // restart". Text without a comma becomes the whole body with
                                    // no title.
                                    val parts = updateMessage.split(",", limit = 2)
                                    // The dialog can be cancelled with back, which sends the
                                    // cancel to UpdateAlertListener. That listener receives the
                                    // version and message of this notice.
                                    val builder = MaterialAlertDialogBuilder(context)
                                    builder.setCancelable(true)
                                    // The positive and neutral buttons go to DialogActionListener
                                    // with codes 5 and 6, and the negative button to
                                    // DialogClickListener 14. The labels are literal resource ids.
                                    builder.setPositiveButton(2132017384, DialogActionListener(this, 5))
                                    builder.setNegativeButton(2132017320, DialogClickListener(14))
                                    builder.setNeutralButton(2132017387, DialogActionListener(this, 6))
                                    builder.setOnCancelListener(UpdateAlertListener(this, updateVersion, updateMessage))
                                    // A message that starts with a comma has an empty first part.
                                    // It keeps the dialog untitled but still uses the rest as the
                                    // body.
                                    if (parts.size > 1) {
                                        if (!TextUtils.isEmpty(parts[0])) {
                                            builder.setTitle(parts[0])
                                        }
                                        builder.setMessage(parts[1])
                                    } else {
                                        builder.setMessage(parts[0])
                                    }
                                    val dialog = builder.create()
                                    // A touch outside does not close the dialog, while back still
                                    // cancels it because setCancelable(true) was set. The cancel
                                    // listener is reached only through back.
                                    dialog.setCanceledOnTouchOutside(false)
                                    GpsUtils.showDialog(dialog)
                                    // The message view only exists once the dialog is shown, so
                                    // links are added after GpsUtils.showDialog.
                                    val messageView: View? = dialog.findViewById(android.R.id.message)
                                    // The message view is found only if the dialog layout uses the
                                    // standard android message id. Linkify.ALL then turns web
                                    // addresses, email addresses and phone numbers in the body
                                    // into tappable links.
                                    if (messageView is TextView) {
                                        Linkify.addLinks(messageView, Linkify.ALL)
                                    }
                                    // Counts for the refresh notice at the end: once any notice is
                                    // shown, a refresh will not also show the "nothing new"
                                    // dialog.
                                    alertShown = true
                                } else {
                                    alertShown = false
                                }
                            } else {
                                alertShown = false
                            }
                        }
                    } else {
                        // The message is empty while a version is present: the update setting is
                        // given null and no dialog appears.
                        SettingsPrefs.setAlertsUpdate(context, null, null)
                        alertShown = false
                    }
                } else {
                    SettingsPrefs.setAlertsUpdate(context, null, null)
                    alertShown = false
                }

                // Expiring notice, following the same 12-hour rule as the update notice, with two
                // differences: the hash covers the message alone, and the test is written
                // positively. It is shown when nothing is stored, the hash differs, or more than
                // 12 hours have passed. For example, the same text stored 13 hours ago gives 13 h
                // > 12 h, so it shows again.
                val expiringMessage = result.expiringMessage
                if (TextUtils.isEmpty(expiringMessage)) {
                    SettingsPrefs.setAlertsExpiring(context, null)
                } else {
                    val relativeSizeSpan: RelativeSizeSpan = SettingsPrefs.LARGE_SIZE_SPAN
                    val modified = GpsUtils.getAppPreferences(context).getLong("ALERTS_EXPIRING_MODIFIED", 0L)
                    val stored = GpsUtils.getAppPreferences(context).getString("ALERTS_EXPIRING", null)
                    if (modified == 0L || stored == null ||
                        !Checksums.hash(expiringMessage).equals(stored) ||
                        System.currentTimeMillis() - modified > TimeUnit.HOURS.toMillis(12L)
                    ) {
                        // Same comma split into title and body as the update notice.
                        val parts = expiringMessage.split(",", limit = 2)
                        val builder = MaterialAlertDialogBuilder(context)
                        builder.setCancelable(true)
                        // The positive and neutral buttons go to DialogActionListener with codes 8
                        // and 3, the negative button to DialogClickListener 15. Cancelling goes to
                        // AlertListener with the message and kind 0.
                        builder.setPositiveButton(2132017367, DialogActionListener(this, 8))
                        builder.setNegativeButton(2132017320, DialogClickListener(15))
                        builder.setNeutralButton(2132017387, DialogActionListener(this, 3))
                        builder.setOnCancelListener(AlertListener(this, expiringMessage, 0))
                        if (parts.size > 1) {
                            if (!TextUtils.isEmpty(parts[0])) {
                                builder.setTitle(parts[0])
                            }
                            builder.setMessage(parts[1])
                        } else {
                            builder.setMessage(parts[0])
                        }
                        val dialog = builder.create()
                        dialog.setCanceledOnTouchOutside(false)
                        GpsUtils.showDialog(dialog)
                        val messageView: View? = dialog.findViewById(android.R.id.message)
                        if (messageView is TextView) {
                            Linkify.addLinks(messageView, Linkify.ALL)
                        }
                        alertShown = true
                    }
                }

                // User notice with no time window. It is shown whenever no checksum is stored
                // under ALERTS_USER or the stored checksum differs from the hash of this message.
                // An unchanged message stays hidden for as long as its hash remains stored.
                val userMessage = result.userMessage
                if (TextUtils.isEmpty(userMessage)) {
                    SettingsPrefs.setAlertsUser(context, null)
                } else {
                    val stored = GpsUtils.getAppPreferences(context).getString("ALERTS_USER", null)
                    if (stored == null || !Checksums.hash(userMessage).equals(stored)) {
                        val parts = userMessage.split(",", limit = 2)
                        val builder = MaterialAlertDialogBuilder(context)
                        builder.setCancelable(true)
                        // Only an OK button, wired to DialogClickListener 12. Cancelling gives the
                        // message to AlertListener with kind 1.
                        builder.setNegativeButton(android.R.string.ok, DialogClickListener(12))
                        builder.setOnCancelListener(AlertListener(this, userMessage, 1))
                        if (parts.size > 1) {
                            if (!TextUtils.isEmpty(parts[0])) {
                                builder.setTitle(parts[0])
                            }
                            builder.setMessage(parts[1])
                        } else {
                            builder.setMessage(parts[0])
                        }
                        val dialog = builder.create()
                        dialog.setCanceledOnTouchOutside(false)
                        GpsUtils.showDialog(dialog)
                        val messageView: View? = dialog.findViewById(android.R.id.message)
                        if (messageView is TextView) {
                            Linkify.addLinks(messageView, Linkify.ALL)
                        }
                        alertShown = true
                    }
                }

                // Everyone notice, following the same rule as the user notice but with the
                // ALERTS_EVERYONE key. OK goes to DialogClickListener 13, and cancel goes to
                // AlertListener with kind 2.
                val everyoneMessage = result.everyoneMessage
                if (TextUtils.isEmpty(everyoneMessage)) {
                    SettingsPrefs.setAlertsEveryone(context, null)
                } else {
                    val stored = GpsUtils.getAppPreferences(context).getString("ALERTS_EVERYONE", null)
                    if (stored == null || !Checksums.hash(everyoneMessage).equals(stored)) {
                        val parts = everyoneMessage.split(",", limit = 2)
                        val builder = MaterialAlertDialogBuilder(context)
                        builder.setCancelable(true)
                        builder.setNegativeButton(android.R.string.ok, DialogClickListener(13))
                        builder.setOnCancelListener(AlertListener(this, everyoneMessage, 2))
                        if (parts.size > 1) {
                            if (!TextUtils.isEmpty(parts[0])) {
                                builder.setTitle(parts[0])
                            }
                            builder.setMessage(parts[1])
                        } else {
                            builder.setMessage(parts[0])
                        }
                        val dialog = builder.create()
                        dialog.setCanceledOnTouchOutside(false)
                        GpsUtils.showDialog(dialog)
                        val messageView: View? = dialog.findViewById(android.R.id.message)
                        if (messageView is TextView) {
                            Linkify.addLinks(messageView, Linkify.ALL)
                        }
                        alertShown = true
                    }
                }
            } else {
                // Non-200 or missing result: no notice is shown, but context still needs the
                // activity for the refresh notice below.
                context = activity
                alertShown = false
            }

            // A refresh that brought no alert still tells the user so
            if (isRefresh == true && !alertShown) {
                // A plain message dialog with one OK button and no listener. This is the only
                // feedback a refresh gives when every check above suppressed its notice.
                val builder = MaterialAlertDialogBuilder(context)
                builder.setCancelable(true)
                builder.setMessage(2132019003)
                builder.setNegativeButton(android.R.string.ok, null)
                val dialog = builder.create()
                dialog.setCanceledOnTouchOutside(false)
                GpsUtils.showDialog(dialog)
            }
        }
    }

    /**
     * Handles POI service broadcasts. One branch runs, chosen by the first matching extra:
     * category download progress, corridor start, corridor finished, nearby result bundles, a
     * single looked-up POI, or POIs on the route. The last three run only while
     * activity.isActivityReady is false. The bundle branch removes duplicates by numeric POI id
     * through activity.pendingResults, groups newly seen nearby POIs by type, announces each group
     * and feeds the nav panel's route list.
     */
    fun handleIntent(intent: Intent) {
        if(intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_category_update")) {
            // Progress defaults to -2 when missing. That value matches none of the cases below, so
            // the label is simply cleared with no toast.
            val category = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_category_update", 0)
            val progress = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_category_update_progress", -2)
            // From 0 to 99 inclusive the distance label shows the category's progress span;
            // category 0 or any other progress clears it. For example, progress 45 shows the span,
            // 100 clears it and toasts the span text built with -2, and -1 clears it and toasts
            // the text built with -3.
            activity.distanceLabel.text = if(category != 0 && progress in 0..99)
                GpsUtils.buildEventSpan(activity, category, progress, activity.nightMode || activity.satellite_enabled) else null
            // The completion and failure toasts take plain text from toString, so any styling of
            // the span is lost in the toast.
            if(progress == 100) {
                GpsUtils.showToastMessage(activity, Toast.LENGTH_SHORT, GpsUtils.buildEventSpan(activity, category, -2,
                    activity.nightMode || activity.satellite_enabled).toString())
            }
            else if(progress == -1) {
                GpsUtils.showToastMessage(activity, Toast.LENGTH_SHORT, GpsUtils.buildEventSpan(activity, category, -3,
                    activity.nightMode || activity.satellite_enabled).toString())
            }
        }
        else if(intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_corridor_start")) {
            // Corridor start only puts the icon span into the distance label. The result_corridor
            // broadcast below clears it when its value is 1.
            activity.distanceLabel.text = GpsUtils.buildIconSpan(activity, activity.nightMode || activity.satellite_enabled)
        }
        else if(intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_corridor")) {
            // Corridor finished: the pending POI refresh is taken off the map fragment's handler
            // and the POI cache is emptied, so markers are fetched again.
            val mapFragment = activity.mapFragment
            mapFragment.poiHandler.removeCallbacks(mapFragment.poiRefreshTask)
            mapFragment.poiCache.clear()
            val hostActivity = mapFragment.requireActivity()
            // A fresh query for the visible bounds is sent only when the host activity is alive,
            // the map exists, a camera position is known and POIs are enabled. The zoom comes from
            // that last camera position, which the null check above makes safe to unwrap.
            if(!GpsUtils.isActivityGone(hostActivity) && mapFragment.googleMap != null
                && mapFragment.lastCameraPosition != null && mapFragment.poisEnabled) {
                val bounds = mapFragment.getVisibleBounds()
                if(bounds != null) {
                    PoiJobIntentService.startQueryInBounds(hostActivity, GpsUtils.toLatLonBounds(bounds),
                        mapFragment.lastCameraPosition!!.zoom.toDouble(), true)
                }
            }
            // Only the value 1 clears the label and shows the toast. Any other value, including
            // the 0 default, leaves the label as it is.
            if(intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_corridor", 0) == 1) {
                activity.distanceLabel.text = null
                GpsUtils.showToast(activity, 2132017932, Toast.LENGTH_SHORT)
            }
        }
        else if(!activity.isActivityReady && intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_bundles")) {
            if(Application.isNavigating()) {
                val resultCount = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_count", 0)
                val pendingResults = activity.pendingResults
                if(resultCount > 0) {
                    val bundles = GpsUtils.getParcelableListExtra(
                        intent,
                        "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_bundles",
                        Bundle::class.java
                    )
                    // One list and one counter per handled type; each counter always equals its
                    // list's size. rawLayerData and rawMarkerData collect types 9522 and 10000010
                    // within the alert radius before the duplicate check, so they also hold POIs
                    // announced earlier.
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
                    // A null parcel list skips the loop, but every counter is still 0, so only the
                    // route-list update with null and isReroute 0 happens below.
                    if(bundles != null) {
                        // When isWarnWeighStationNearby is true the flag is true. Otherwise it
                        // takes the PREFS_SURVEY_PARTICIPATION_WEIGHSTATION preference, which is
                        // true when the key is missing or stored with another type (getBoolean
                        // throws ClassCastException in that case).
                        val isHwyLocationEnabled: Boolean = if(!SettingsPrefs.isWarnWeighStationNearby(activity)) {
                            try {
                                GpsUtils.getAppPreferences(activity).getBoolean("PREFS_SURVEY_PARTICIPATION_WEIGHSTATION", true)
                            }
                            catch(e: ClassCastException) {
                                true
                            }
                        }
                        else {
                            true
                        }

                        for(bundle in bundles) {
                            // Bundles without a type are skipped, and so are bundles whose place
                            // cannot be read, through the continue on the elvis.
                            val type = bundle.getInt("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_type", -1)
                            if(type != -1) {
                                val placeBundle = GpsUtils.getParcelableFromBundle(
                                    bundle,
                                    "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_geoplace",
                                    GeoPlace::class.java
                                ) ?: continue
                                val uid = placeBundle.poiId
                                // An empty POI id drops the bundle before both the raw lists and
                                // the duplicate map.
                                if (!TextUtils.isEmpty(uid)) {
                                    // Types 9522 and 10000010 within the radius are also kept as given, even when already known
                                    if(type == 9522) {
                                        // A missing distance reads as -1.0, which is within any
                                        // radius of zero or more. Such a bundle still enters the
                                        // raw list here, while the duplicate path below rejects
                                        // it.
                                        if(bundle.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_distance", -1.0) <= activity.alertRadiusMeters) {
                                            rawLayerData.add(bundle)
                                        }
                                    }

                                    if(type == 10000010) {
                                        if(bundle.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_distance", -1.0) <= activity.alertRadiusMeters) {
                                            rawMarkerData.add(bundle)
                                        }
                                    }

                                    // toInt throws NumberFormatException for an id that is not a
                                    // number, and the empty catch below swallows it. POIs with
                                    // such ids can therefore only ever reach the raw lists.
                                    try {
                                        val id = uid.toInt()
                                        // pendingResults maps numeric POI id to its bundle. A POI
                                        // already present is never counted or announced again
                                        // until the map is cleared, which this method does on an
                                        // empty result and the route handlers do on some outcomes.
                                        if (pendingResults[id] == null) {
                                            val distance =
                                                bundle.getDouble(
                                                    "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_distance",
                                                    -1.0
                                                )
                                            // The distance must be real and within
                                            // activity.alertRadiusMeters. For example, with radius
                                            // 1609, a distance of 1200 passes, while 2000 or the
                                            // -1 default fail.
                                            if (distance != -1.0 && distance <= activity.alertRadiusMeters) {
                                                // A fresh bundle holds only the keys announcePois
                                                // and the on-route query need: place, type,
                                                // distance, heading and chain id. Heading and chain
                                                // id default to -1 when absent.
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
                                                // Stored before the type switch, so a POI of a type
                                                // not listed below is still marked as seen and will
                                                // never be counted.
                                                pendingResults.put(id, normalize)
                                                // Each listed type raises its counter and appends
                                                // the same normalize object that went into the
                                                // duplicate map, so the later highway-location edit
                                                // for type 9710 is visible through both.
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
                                                        // Type 9710 is collected only while the flag is
                                                        // true. Otherwise the POI is marked as seen but is
                                                        // neither counted nor sent for the on-route check.
                                                        if(isHwyLocationEnabled) {
                                                            dotWeighStationCount++
                                                            if(bundle.containsKey("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_hwy_location")) {
                                                                // The highway location is copied only when present,
                                                                // so bundles without it do not gain the key with a
                                                                // null value.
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
                    // Collected type 9710 bundles go to the POI service's is_poi_on_route action,
                    // with the bundle list and radius 152.4 packed under the param keys. A
                    // result_pois_on_route broadcast is what the last branch of this method
                    // speaks.
                    if(dotWeighStationCount > 0) {
                        val context = activity.applicationContext
                        val onRouteIntent = UiHelpers.createIntent(
                            context, PoiJobIntentService::class.java,
                            "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.is_poi_on_route"
                        )
                        onRouteIntent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.bundle",
                            GpsUtils.createBundleFromPairs(arrayOf("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_bundles",
                                "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_radius"),
                                dotWeighStation, 152.4))
                        // JobIntentService needs one fixed job id per service class, and
                        // 2147472647 is the id used for every PoiJobIntentService enqueue in this
                        // class.
                        JobIntentService.enqueueWork(context, PoiJobIntentService::class.java, 2147472647, onRouteIntent)
                    }
                    // Set to 1 when either route-list type had newly seen POIs, and passed to
                    // updateRouteList as a boolean together with the list.
                    var isReroute = 0
                    if(type9522Count > 0) {
                        announcePois(activity.resources.getQuantityString(2131886118, type9522Count, type9522Count), type9522Pois)
                        isReroute = 1
                    }
                    if(type10000010Count > 0) {
                        announcePois(activity.resources.getQuantityString(2131886110, type10000010Count, type10000010Count), type10000010Pois)
                        isReroute = 1
                    }
                    // The two raw lists are merged into rawLayerData, so the panel receives both
                    // types in one list, type 9522 first. An empty merge passes null.
                    if(!rawMarkerData.isEmpty()) {
                        rawLayerData.addAll(rawMarkerData)
                    }
                    if(!rawLayerData.isEmpty()) {
                        activity.navPanelFragment.updateRouteList(rawLayerData, isReroute != 0)
                    }
                    else {
                        activity.navPanelFragment.updateRouteList(null, isReroute != 0)
                    }
                    // The remaining groups are announced in this fixed order, each as a summary
                    // followed by one line per place, so a result with many groups produces a long
                    // run of speech.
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
                        // Plural resource with the count used both to choose the form and as the
                        // format argument. For example, 3 new type 5540 POIs choose the plural
                        // form for 3 and insert 3 into it.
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
                    // Zero results: the duplicate map and the panel's icon cache are emptied, so
                    // POIs seen before can be counted and announced again on the next result.
                    pendingResults.clear()
                    val fragment = activity.navPanelFragment
                    if(fragment != null) {
                        fragment.iconCache.clear()
                    }
                }
            }
        }
        else if(!activity.isActivityReady && intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_poiid")) {
            // poiId is read as a long and the server id as an int. A null place means the lookup
            // found nothing. A server id of 2 then shows an icon notice in the distance label;
            // otherwise the label is cleared and either a removal dialog or a toast follows.
            val poiId = intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_poiid", -1L)
            val poiIdServer = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_poiid_server", -1)
            val place = GpsUtils.getParcelableExtraTyped(
                intent,
                "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_geoplace",
                GeoPlace::class.java
            )
            if(place == null) {
                if(poiIdServer == 2) {
                    val label = activity.distanceLabel
                    val useNightStyle = activity.nightMode || activity.satellite_enabled
                    val iconSpan: ImageSpan
                    if(useNightStyle) {
                        // The two icon spans are built once and cached in GpsUtils statics: the
                        // untinted one for night or satellite style, the colour-tinted one
                        // otherwise. setBounds to the intrinsic size is needed because ImageSpan
                        // draws the drawable using its bounds.
                        if(GpsUtils.untintedIconSpan == null) {
                            val drawable = GpsUtils.getTintedDrawable(activity, 2131231491, null, PorterDuff.Mode.SRC_IN)
                            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                            GpsUtils.untintedIconSpan = ImageSpan(drawable, 0)
                        }
                        iconSpan = GpsUtils.untintedIconSpan
                    }
                    else {
                        if(GpsUtils.tintedIconSpan == null) {
                            val drawable = GpsUtils.getTintedDrawable(activity, 2131231491,
                                ContextCompat.getColor(activity, 2131099713), PorterDuff.Mode.SRC_IN)
                            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                            GpsUtils.tintedIconSpan = ImageSpan(drawable, 0)
                        }
                        iconSpan = GpsUtils.tintedIconSpan
                    }
                    // The string is formatted with a marker token, so the icon lands wherever the
                    // translated text places its argument.
                    val text = activity.getString(2132017927, "!@PLACEHOLDER@!")
                    val spannable = SpannableString(text)
                    val index = TextUtils.indexOf(text, "!@PLACEHOLDER@!")
                    // If the formatted text does not contain the marker, the text is shown without
                    // the icon.
                    if(index != -1) {
                        // 15 is the length of the placeholder, which the icon replaces
                        spannable.setSpan(iconSpan, index, index + 15, 33)
                    }
                    // Night style also colours the whole text with a fixed colour resource, on top
                    // of the icon span.
                    if(useNightStyle) {
                        spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(activity, 2131099801)), 0,
                            spannable.length, 33)
                    }
                    label.text = spannable
                    return
                }
                else {
                    activity.distanceLabel.text = null
                    // A removed POI gets a dialog with a fixed English message, whose OK goes to
                    // HistoryDialogClickListener with the POI id and code 1. Otherwise a toast is
                    // shown.
                    if(intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_poi_remove", false)) {
                        val builder = AlertDialog.Builder(activity)
                        builder.setMessage("The POI no longer exists.")
                        builder.setPositiveButton(android.R.string.ok, HistoryDialogClickListener(this, poiId, 1))
                        GpsUtils.showDialog(builder.create())
                        return
                    }
                    else {
                        GpsUtils.showToast(activity, 2132019007, Toast.LENGTH_SHORT)
                    }
                    return
                }
            }
            // Found: the label is cleared and the place is delivered as a search result. It is
            // stored in activityResultBundle with request code 244 and RESULT_OK, and
            // processPendingActivityResult consumes it.
            activity.distanceLabel.text = null
            val resultData = Intent()
            val amenities = GpsUtils.getParcelableExtraTyped(
                intent,
                "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_amenities",
                PoiAmenities::class.java
            )
            // When amenities were sent they travel in the same bundle as the place under a second
            // key; otherwise the bundle holds only the place.
            resultData.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT",
                if(amenities == null) GpsUtils.createBundle(place, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT") else GpsUtils.createBundleFromPairs(arrayOf(
                    "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT",
                    "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_AMENITIES_RESULT"
                ), place, amenities)
            )
            resultData.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_RESID_RESULT",
                intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_resid", 0))
            // Type and chain id are added only for a non-zero type. The chain id defaults to 0
            // when absent.
            val poiType = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_type", 0)
            if(poiType != 0) {
                resultData.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_POI_TYPE", poiType)
                resultData.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_POI_CHAIN_ID",
                    intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_chain_id", 0))
            }
            // The result_search_from flag puts result code 272 inside the data intent. This is
            // separate from the outer RESULT_OK stored in the pending bundle.
            if(intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_search_from", false)) {
                resultData.putExtra("BUNDLE_ACTIVITYRESULT_RESULT_CODE", 272)
            }
            // The place is added to history unless the sender set result_no_update_history.
            if(!intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_no_update_history", false)) {
                GeoPlacesJobIntentService.enqueueUpdateHistory(activity, place, null)
            }
            // Any earlier pending result is cleared and replaced by a new bundle, so only this
            // newest result is processed.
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
            // Spoken only while the weigh station warning setting is on. Each type 9710 entry with
            // a real distance produces one spoken message and one panel notice, in list order.
            if(SettingsPrefs.isWarnWeighStationNearby(activity)) {
                val bundle = GpsUtils.getParcelableListExtra(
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
                                // Both texts are formatted with the default locale, so the decimal
                                // separator follows the device, for example "2,5" in some locales.
                                if (isMetric) {
                                    // Metric example: 2500 m gives 2.5, so the screen shows "in
                                    // 2.5 km" and speech says "in 2.5 kilometers. ". Exactly 1000
                                    // m gives 1.0 and the "one kilometer" wording.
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
                                    // Miles are metres times 0.000621371. For example, 3218.7 m
                                    // gives about 2.0 mi. The "one mile" wording is used only when
                                    // the product is exactly 1.0.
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
                                // Status is added only for a known state (1 open, 0 closed) with a
                                // timestamp, and only when the report is under 3 hours old or in
                                // the future. For example, a report 20 minutes old appends
                                // "Status, OPEN, last reported 20 minutes ago. ", and one 30
                                // seconds old says "just now. ".
                                if((surveyIsOpen == 1 || surveyIsOpen == 0) && surveyTimestamp != -1L) {
                                    val now = System.currentTimeMillis()
                                    if(surveyTimestamp > now || now-surveyTimestamp < TimeUnit.HOURS.toMillis(3)) {
                                        isAvailable = true
                                        speakMessage += if(surveyIsOpen == 1) "Status, OPEN, last reported "
                                        else "Status, CLOSED, last reported "
                                        // Within one minute, or with a timestamp in the future,
                                        // "just now" is used. Otherwise DateUtils gives a relative
                                        // span rounded to minutes.
                                        speakMessage = if(surveyTimestamp > now || now-surveyTimestamp<TimeUnit.MINUTES.toMillis(1)) {
                                            UiHelpers.concatStrings(speakMessage, "just now. ")
                                        }
                                        else {
                                            UiHelpers.concatStrings(
                                                StringBuilder(speakMessage).append(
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
                                // A station without a usable recent report ends with the
                                // status-unavailable sentence instead.
                                if(!isAvailable) {
                                    speakMessage = UiHelpers.concatStrings(speakMessage, "Recent status unavailable.")
                                }
                                TextToSpeechService.speakText(activity, 1, speakMessage)

                                // The panel shows only the short distance text, while the spoken
                                // message also carries the survey status.
                                activity.navPanelFragment.showNotice(distanceText)
                            }
                        }
                    }
                }
            }
        }
    }


	// region Intent handlers
	fun handleRouteIntent(intent: Intent) {
		// Handles route service broadcasts by event: 16 passes an entrances bundle back as
		// activity result 273; 1 to 4 update the progress dialog; 5 reports a failure by code; 6
		// opens the progress dialog; 7 applies a finished route. Event 9 asks about destination
		// entrances instead. type is the hint extra, 0 when missing. It sets how many times a
		// suffix string is repeated in progress messages, the progress title, and the camera
		// behaviour after success.
		val type: Int = intent.getIntExtra(
            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_hint", 0
        )
		val event: Int = intent.getIntExtra(
            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_event", -1
        )
		val activity: MainActivity = this.activity
		// A missing event reads as -1, which enters the when below and matches no branch.
		if (event != 9) {
			// Event 16: a present entrances bundle becomes result 273 with RESULT_OK (-1); a
			// missing one becomes RESULT_CANCELED (0). In both cases the pending result is
			// processed right away.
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
					activity.handleActivityResult(273, -1, intent1)
				} else {
					activity.handleActivityResult(273, 0, null)
				}
				activity.processPendingActivityResult()
				return
			}
			// Message used when the restriction code is not recognized
			var messageId = 2132017556
			// Branches 1 to 4 return early only when the progress dialog exists. Without it,
			// control falls out of the when and the method ends.
			when (event) {
				1 -> {
					// Event 1: the progress message gets a suffix made by repeating one string
					// resource type times. For example, type 3 appends it three times and type 0
					// appends nothing.
					val dialog: InfoDialog? = activity.progressDialog
					if (dialog != null) {
						val sb: StringBuilder = StringBuilder()
						for (i in 0 until type) {
							sb.append(activity.getString(2132017865))
						}
						dialog.setMessage(activity.getString(2132018895, sb.toString()))
						return
					}
				}
				// Event 2: the message is chosen by the route type extra and the via flag, and via
				// picks the second string of each pair. Types 1, 2 and 21 form one group; 7 to 10
				// and 24 split further by the hazmat flag; 13, 14 and 22 form another. Types 16 to
				// 18 and 23 have separate spoken and shown strings, and anything else uses the
				// default pair.
				2 -> {
					val dialog: InfoDialog? = activity.progressDialog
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
							16, 17, 18, 23 -> {
								msgWithEllipsis = activity.getString(if (via) 2132018904 else 2132018902, ellipsis)
								msg = activity.getString(if (via) 2132018905 else 2132018903, ellipsis)
							}
							else -> {
								msg = activity.getString(if (via) 2132018915 else 2132018914, ellipsis)
								msgWithEllipsis = msg
							}
						}
						// Speaks only when the announce extra is true. Speech uses msg while the
						// dialog shows msgWithEllipsis; the two differ only for types 16, 17, 18
						// and 23.
						if (intent.getBooleanExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_announce",
                                false
                            )
						) {
							TextToSpeechService.speakText(activity, 0, msg)
						}
						dialog.setMessage(msgWithEllipsis)
						return
					}
				}
				// Event 3: the message is updated, and if bounds came with the intent and the map
				// exists, the camera animates to fit them with 48 dp of padding. For example,
				// density 2.75 gives round(132.0) = 132 px.
				3 -> {
					val dialog: InfoDialog? = activity.progressDialog
					if (dialog != null) {
						dialog.setMessage(activity.getString(2132018898))
						val latLonBounds: LatLonBounds? = GpsUtils.getParcelableExtraTyped(
                            intent,
                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_bounds",
                            LatLonBounds::class.java
                        ) as LatLonBounds?
						if (latLonBounds != null) {
							val googleMap: GoogleMap? = activity.googleMap
							if (googleMap != null) {
								googleMap.animateCamera(
										CameraUpdateFactory.newLatLngBounds(
												GpsUtils.toLatLngBounds(latLonBounds),
												Math.round(activity.resources.displayMetrics.density * 48.0f)
										)
								)
								return
							}
						}
					}
				}
				// Event 4: the panel views are reset and both routes are drawn from the
				// repository. clearCache runs only after both draw calls have read the
				// repository's locations and ids.
				4 -> {
					val dialog: InfoDialog? = activity.progressDialog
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
						repository.clearCache()
						return
					}
				}
				5 -> {
					// region Handle event: Failed
					activity.locationUpdatesPaused = false
					// A failure always resumes location updates and unlocks orientation, even
					// without a progress dialog. The code-specific handling below runs only when
					// the dialog exists.
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
					val dialog: InfoDialog? = activity.progressDialog
					if (dialog != null) {
						val failCode: Int = intent.getIntExtra(
                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_code",
                            -1
                        )
						// The code defaults to -1, which does nothing except reach the dismissal
						// at the end. Unknown codes fall to the else branch toast.
						when (failCode) {
							-8 -> {
								// Code -8: the original route and vehicle are sent to the
								// create_route_stage_2 action, but only when both came back and
								// RouteJobIntentService reports itself active.
								val route: Route? = GpsUtils.getParcelableExtraTyped(
                                    intent,
                                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_route",
                                    Route::class.java
                                ) as Route?
								val vehicle: Vehicle? = GpsUtils.getParcelableExtraTyped(
                                    intent,
                                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_vehicle",
                                    Vehicle::class.java
                                ) as Vehicle?
								if (route != null && vehicle != null && RouteJobIntentService.isActive()) {
									val applicationContext: Context = activity.applicationContext
									// 2147470647 is the fixed job id used here for
									// RouteJobIntentService work, as JobIntentService requires one
									// id per service class.
									JobIntentService.enqueueWork(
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
								// Code -4: a titled dialog whose positive button goes to
								// DialogActionListener code 1. Cancel only closes it.
								val builder = MaterialAlertDialogBuilder(activity)
								builder.setTitle(2132018970)
								builder.setMessage(2132018969)
								builder.setPositiveButton(2132017385, DialogActionListener(this, 1))
								builder.setNegativeButton(android.R.string.cancel, null)
								GpsUtils.showDialog(builder.create())
							}
							-3 -> {
								// Code -3: an untitled dialog whose positive button goes to
								// DialogActionListener code 0.
								val builder = MaterialAlertDialogBuilder(activity)
								builder.setMessage(2132019006)
								builder.setPositiveButton(2132017386, DialogActionListener(this, 0))
								builder.setNegativeButton(android.R.string.cancel, null)
								GpsUtils.showDialog(builder.create())
							}
							-2 -> {
								// Code -2: the original request is retried. Speed, heading and
								// hint become null when their extras are absent, so the retry
								// carries the same absent values rather than zeros.
								val route: Route? = GpsUtils.getParcelableExtraTyped(
                                    intent,
                                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_route",
                                    Route::class.java
                                ) as Route?
								val vehicle: Vehicle? = GpsUtils.getParcelableExtraTyped(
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
								// The count carried in the intent is incremented, and
								// RetryRunnable receives the new value. For example, a first
								// failure arrives with 0, becomes 1 and is retried; one arriving
								// with 8 becomes 9, fails the < 9 test and is not retried, so at
								// most eight retries follow the first try.
								val exceptionCount: Int = intent.getIntExtra(
                                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_exception_count",
                                    0
                                ) + 1
								// Retry the route after a short delay, up to a fixed number of attempts
								if (exceptionCount < 9 && route != null && vehicle != null) {
									// Posted on the activity's handler 1.5 s later. The toast
									// below appears on every -2 failure, whether it is retried or
									// not.
									activity.handler.postDelayed(
									    RetryRunnable(this, route, vehicle, speed, heading, hint, exceptionCount),
										1500L
                                    )
								}
								GpsUtils.showToast(activity, 2132019048, 1)
							}
							-1 -> {
							}
							// Code 0: a stored route is still displayed. Both POI caches are
							// cleared, telemetry is recorded when a last location exists, markers
							// are drawn, the corridor is updated and the different-country
							// reminder is checked.
							0 -> {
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
										TripStatsJobIntentService.enqueueInsertTelemetry(
                                            activity, location, route,
                                            repository.tripStats
                                        )
									}
									// Markers are drawn in this order: route end with placemarks,
									// avoided places, hourly samples, then turn points.
									val places = repository.loadPlacemarks()
									activity.showRouteMarkers(route.end, places)
									activity.showPlaceMarkers(Collections.unmodifiableList(route.avoid))
									activity.showHourMarkers(repository.sampleRouteLocations())
									activity.addPlaceMarkers(repository.listTurnPoints())
									// With neither toll option, the corridor update gets true.
									// Otherwise the toll settings are applied first and the
									// corridor update gets false.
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
									// The reminder needs both country strings non-empty and
									// different, and the do-not-remind preference off. For
									// example, start "X" and end "Y" speaks the text and shows the
									// dialog, while a missing ending country skips both.
									if (!TextUtils.isEmpty(endingCountry)
											&& !TextUtils.isEmpty(startingCountry)
											&& startingCountry != endingCountry
											&& !GpsUtils.getAppPreferences(activity)
													.getBoolean("PREFS_DO_NOT_REMIND_DIFFERENT_COUNTRY", false)
									) {
										TextToSpeechService.speakText(
                                            activity, 1,
                                            "The destination is in a different country than the start of the route.\nPlease ensure vehicle dimensions are entered correctly and is compliant with the destination country's regulations."
                                        )
										val builder = MaterialAlertDialogBuilder(activity)
										builder.setTitle("Verify Vehicle Dimensions")
										builder.setMessage("The destination is in a different country than the start of the route.\nPlease ensure vehicle dimensions are entered correctly and is compliant with the destination country's regulations.")
										builder.setPositiveButton(android.R.string.ok, null)
										// The neutral button goes to DialogActionListener 7 and
										// the negative button to code 11. The positive OK only
										// closes the dialog.
										builder.setNeutralButton("Do not remind", DialogActionListener(this, 7))
										builder.setNegativeButton("Open Settings", DialogActionListener(this, 11))
										GpsUtils.showDialog(builder.create())
									}
								}
								// Outside navigation, the camera fits the repository's camera
								// points and the analysis service is launched.
								if (!Application.isNavigating()) {
									activity.fitCameraToPlaces(repository.cameraPoints)
									MainActivity.launchAnalyzeService(activity, activity)
								}
								// The hashed serial is saved on every code-0 outcome, whether a
								// route was found or not.
								val serialNumber: String? = RouteRepository.getInstance2().getHashedSerial("ttt")
								GpsUtils.getAppPreferences(activity).edit().putString("PREFS_SAVED_SERIAL", serialNumber)
										.apply()
								activity.updateMenuVisibility()
								// Remove HOT weather markers, fetch parameters for route
								val applicationContext: Context = activity.applicationContext
								JobIntentService.enqueueWork(
										applicationContext,
										WeatherGovJobIntentService::class.java,
										2147478647,
										UiHelpers.createIntent(
												applicationContext,
												WeatherGovJobIntentService::class.java,
												"com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.action.query_clear_weather_for_route_and_map"
										)
								)
								// This path only ever turns the high-winds layer on; it never
								// hides it.
								if (activity.highWindsAlongRoute) {
									activity.mapFragment.setHighWindsLayerVisible(true)
								}
							}
							3 -> {
								// Code 3: a restriction blocked the route. The restriction code
								// from the repository is parsed into a message id, some regions
								// also query restriction shapes, and a dialog offers options
								// before navigation is reset.
								val restrictionCode: String? = RouteRepository.getInstance2().loadRestrictionCode()
								val route: Route? = GpsUtils.getParcelableExtraTyped(
                                    intent,
                                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_route",
                                    Route::class.java
                                ) as Route?
								val vehicle: Vehicle? = GpsUtils.getParcelableExtraTyped(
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
								// A code that does not match keeps the default message id set
								// before the when. For example, "15030" gives region "15" and
								// number 30, and 30 < 50 makes isLowerHalf true. "15" alone
								// matches with no number, so isLowerHalf is null.
								if (matcher.matches()) {
									val region: String? = matcher.group(1)
									val number: String? = matcher.group(2)
									// A missing or unparsable number gives null, a third state
									// that selects the general message in regions 11 and 15.
									val isLowerHalf: Boolean? = if (!TextUtils.isEmpty(number)) {
										try {
											Integer.parseInt(number) < 50
										} catch (e: NumberFormatException) {
											null
										}
									} else {
										null
									}
									if (region != null) {
										val showShapes: Boolean
										// Regions 11 and 12, and region 15 with avoidTolls, set a
										// message but query no shapes. Region 15 otherwise, and
										// regions 24 to 29, query shapes. Unknown regions keep the
										// default message and query no shapes.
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
												// With avoidTolls on, region 15 gets its own
												// message, whose id also changes the neutral button
												// label below.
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
											// Shapes are queried around the route start only for
											// region 15 when isLowerHalf is true or null;
											// otherwise around the end. For example, "15070" gives
											// false, so the end is used.
											MapShapesJobIntentService.enqueueRestrictionsQuery(
                                                activity,
                                                if ("15" == region && false != isLowerHalf) route.start.latLon
                                                else route.end.latLon
                                            )
										}
									}
								}
								// Shown for every code-3 failure, whether the code matched or not.
								// OK goes to DialogActionListener 12, and the neutral button gets
								// RouteConfirmListener with the original request and mode 1.
								val builder = MaterialAlertDialogBuilder(activity)
								builder.setTitle(2132017555)
								builder.setMessage(messageId)
								builder.setPositiveButton(android.R.string.ok, DialogActionListener(this, 12))
								builder.setNeutralButton(
                                    if (messageId == 2132017546) 2132017311 else 2132017368,
                                    RouteConfirmListener(this, route, restrictionCode, vehicle, speed, heading, 1)
                                )
								GpsUtils.showDialog(builder.create())
								// Navigation is reset right after the dialog is shown. The
								// listener keeps its own copies of the route and vehicle.
								activity.resetNavigation()
							}
							// Codes 4 and 5 only show a toast. Codes 6 and 7 also reset
							// navigation.
							4 -> GpsUtils.showToast(activity, 2132019034, 1)
							5 -> GpsUtils.showToastMessage(activity, 1, "Unable to load route file")
							6 -> {
								GpsUtils.showToastMessage(activity, 1, "Unable to parse KML")
								activity.resetNavigation()
							}
							7 -> {
								GpsUtils.showToastMessage(activity, 1, "KML has bad data")
								activity.resetNavigation()
							}
							// Code 8: a confirm dialog whose OK goes to DialogActionListener 13.
							8 -> {
								val builder = MaterialAlertDialogBuilder(activity)
								builder.setMessage(2132019000)
								builder.setNegativeButton(android.R.string.cancel, null)
								builder.setPositiveButton(android.R.string.ok, DialogActionListener(this, 13))
								GpsUtils.showDialog(builder.create())
							}
							else -> GpsUtils.showToast(activity, 2132019048, 1)
						}
						// Every failure that reached this point dismisses the dialog and nulls the
						// field. Later progress events 1 to 4 then find no dialog and do nothing.
						activity.progressDialog.dismiss()
						activity.progressDialog = null
					}
					// endregion Handle event: Failed
				}
				6 -> {
					// Event 6 locks orientation and opens a new progress dialog titled by type.
					// Type 3 also speaks a notice for route types 1, 2 and 21; types 4 to 8 have
					// their own titles; any other type uses the default.
					GpsUtils.setOrientationLock(activity, true)
					val progressMessageId: Int = when (type) {
						3 -> {
							val routeType: Int = intent.getIntExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_type",
                                0
                            )
							if (routeType == 1 || routeType == 2 || routeType == 21) {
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
					// Cancelling the dialog runs CancelListener code 0. The dialog is stored on
					// the activity, where events 1 to 5 and 7 look it up.
					val progressDialog: InfoDialog? = InfoDialog.showInfoDialog(
                        activity,
                        activity.getString(progressMessageId), CancelListener(this, 0)
                    )
					activity.progressDialog = progressDialog
					// Outside touches are disabled only when showInfoDialog returned a dialog. A
					// null result leaves the field null, so later progress events do nothing.
					if (progressDialog != null) {
						progressDialog.setCanceledOnTouchOutside(false)
						return
					}
				}
				7 -> {
					// region Handle event: Succeeded
					activity.locationUpdatesPaused = false
					// Like failure, success resumes location updates and unlocks orientation
					// before checking the dialog. Without a dialog nothing else happens.
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
					val progressDialog: InfoDialog? = activity.progressDialog
					if (progressDialog != null) {
						val successCode: Int = intent.getIntExtra(
                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_code",
                            -1
                        )
						// A non-zero code changes nothing on the map. Only code 3 with a hint from
						// 3 to 7 and a stored restriction code shows the restriction dialog; other
						// codes just dismiss the progress dialog.
						if (successCode != 0) {
							if (successCode == 3) {
								// The hint is read again with default 1, so a missing hint skips
								// the restriction dialog.
								val hint: Int = intent.getIntExtra(
                                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra_hint",
                                    1
                                )
								if (hint == 3 || hint == 4 || hint == 5 || hint == 6 || hint == 7) {
									val repository: RouteRepository = RouteRepository.getInstance2()
									// The restriction code is read while holding the repository's
									// monitor.
									val restrictionCode: String? = synchronized(repository) {
										repository.restrictionCode
									}
									if (restrictionCode != null) {
										val route: Route? = GpsUtils.getParcelableExtraTyped(
                                            intent,
                                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_route",
                                            Route::class.java
                                        ) as Route?
										val vehicle: Vehicle? = GpsUtils.getParcelableExtraTyped(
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
													Integer.parseInt(number) < 50
												} catch (e: NumberFormatException) {
													null
												}
											} else {
												null
											}
											if (region != null) {
												// Same region mapping as the failure path, except
												// that region 15 ignores avoidTolls and no shapes
												// are queried.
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
										val builder = MaterialAlertDialogBuilder(activity)
										builder.setTitle(2132017555)
										builder.setMessage(messageId)
										// The positive button goes to DismissClickListener 11. The
										// neutral button gets RouteConfirmListener with the
										// original request and mode 0.
										builder.setPositiveButton(android.R.string.ok, DismissClickListener(11))
										builder.setNeutralButton(
                                            2132017368,
                                            RouteConfirmListener(this, route, restrictionCode, vehicle, speed, heading, 0)
                                        )
										GpsUtils.showDialog(builder.create())
									}
								}
							}
						} else {
							// Hint 1 keeps the duplicate map and the icon cache; any other hint
							// clears both, so POIs along the new route are announced afresh.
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
								// Drawing needs both a route and route locations. clearCache still
								// runs whenever a route exists, even if there were no locations to
								// draw.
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
									activity.lastZoom = -1.0f
									// Type 8 skips the corridor update; every other type refreshes
									// it without the toll flag.
									if (type != 8) {
										PoiJobIntentService.startUpdateCorridor(activity, false)
									}
									// While navigating, analysis restarts from the last location.
									// Otherwise the camera depends on type: 6 and 7 move to zoom
									// 13.5 with null coordinates, 8 fits the route points, and 3
									// applies the toll settings when either option is set and then
									// fits the route.
									if (Application.isNavigating()) {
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
													GpsUtils.moveCamera(googleMap, null, null, 0.0f, 0.0f, 13.5f, true, true)
												}
											} else if (type == 8) {
												activity.fitCameraToPlaces(routePoints)
											}
										} else {
											if (route.minimizeTolls || route.avoidTolls) {
												MainActivity.applyTollSettings(activity, route.avoidTolls)
											}
											activity.fitCameraToPlaces(routePoints)
										}
										// The analysis service is launched for every success
										// outside navigation, whatever the type.
										MainActivity.launchAnalyzeService(activity, activity)
									}
								}
								repository2.clearCache()
							}
							activity.updateMenuVisibility()
							// Remove HOT weather markers, fetch parameters for route
							val applicationContext: Context = activity.applicationContext
							// Uses the query_clear_weather_for_route action, where the failure
							// path's code 0 uses the ..._and_map action. Both use job id
							// 2147478647.
							JobIntentService.enqueueWork(
								applicationContext,
								WeatherGovJobIntentService::class.java,
								2147478647,
								UiHelpers.createIntent(
									applicationContext,
									WeatherGovJobIntentService::class.java,
									"com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.action.query_clear_weather_for_route"
								)
							)
							if (activity.highWindsAlongRoute) {
								activity.mapFragment.setHighWindsLayerVisible(true)
							}
						}
						// Dismissed for every success code, as in the failure path, so later
						// progress events find no dialog.
						activity.progressDialog.dismiss()
						activity.progressDialog = null
					}
					// endregion Handle event: Succeeded
				}
			}
		} else if (activity.activityLauncher != null) {
			// Event 9 needs activity.activityLauncher; without it the event is dropped. A missing
			// bundle or route also does nothing.
			val entrancesBundle: Bundle? = intent.getBundleExtra(
                "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.route_entrances_bundle"
            )
			if (entrancesBundle != null) {
				val route: Route? = GpsUtils.getParcelableFromBundle(
                    entrancesBundle,
                    "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_route",
                    Route::class.java
                ) as Route?
				if (route != null) {
					// Ask only the first time; afterwards open the entrances screen directly
					val firstTime: Boolean = try {
						// The first-time flag is read and immediately set to false, so only the
						// first event 9 asks. A value stored with another type counts as first
						// time and is not overwritten.
						val preferences: SharedPreferences = GpsUtils.getAppPreferences(activity)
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
						// The wording depends on whether the route has several destinations.
						// Manually goes to EntrancesDialogListener 2 and Auto-select to 3.
						val message: String = if (route.hasMultipleDestinations())
							"One or more destinations have been detected with multiple entrances.\n\nDo you want to manually select them or auto-select the default ones?"
						else
							"The destination has been detected with multiple entrances.\n\nDo you want to manually select one or auto-select the default one?"
						val builder = MaterialAlertDialogBuilder(activity)
						builder.setMessage(message)
						builder.setNegativeButton("Manually", EntrancesDialogListener(this, entrancesBundle, 2))
						builder.setPositiveButton("Auto-select", EntrancesDialogListener(this, entrancesBundle, 3))
						val dialog: AlertDialog = builder.create()
						dialog.setCanceledOnTouchOutside(false)
						// Neither back nor an outside touch closes the dialog, so one of the two
						// buttons has to be chosen.
						dialog.setCancelable(false)
						GpsUtils.showDialog(dialog)
					} else {
						// After the first time, EntrancesActivity opens directly with the bundle
						// through the activity's launcher.
						activity.activityLauncher.launch(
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

    fun handleUpdate(intent: Intent) {
        // Handles navigation updates of three kinds: repeat the last announcement, show a grade
        // warning, or apply a new RouteLeg to the nav panel. For a leg, each view is redrawn only
        // when its source value differs from panelFragment.tripInfo, the leg applied last time.
        // That field is replaced near the end, so every comparison must stay before that
        // assignment.
        if (intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.route_update_service.extra_repeat_nav_info", false)) {
            // repeat the last announcement
            val panelFragment = activity.navPanelFragment
            if (panelFragment != null) {
                // With no stored leg there is nothing to repeat, and the request ends silently.
                val tripInfo = panelFragment.tripInfo
                if (tripInfo != null) {
                    AnalyzeJobIntentService.enqueueAnnounce(activity, tripInfo)
                    return
                }
            }
        } else if (intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.route_update_service.extra_is_grade_info", false)) {
            // update grade warning
            if (activity.navPanelFragment != null) {
                // gradeInfo may be null; it is passed on to showGradeWarning as is, with false as
                // the last argument.
                val gradeInfo: GradeInfo? = GpsUtils.getParcelableExtraTyped(
                    intent,
                    "com.albetia.smarttruckroute4.au.services.broadcast.route_update_service.extra_grade_info",
                    GradeInfo::class.java
                )
                activity.navPanelFragment!!.showGradeWarning(activity, gradeInfo, false)
                return
            }
        } else {
            val leg: RouteLeg? = GpsUtils.getParcelableExtraTyped(
                intent,
                "com.albetia.smarttruckroute4.au.services.broadcast.route_update_service.extra_nav_info",
                RouteLeg::class.java
            )
            // Only legs with routeId 0 reach the panel, and they also need a panel route, a tail
            // placemark and a live activity.
            if (leg != null) {
                val routeId = leg.routeId
                if (routeId == 0) {
                    val panelFragment = activity.navPanelFragment
                    if (panelFragment.route != null && routeId == 0 && leg.tailPlacemark != null) {
                        val fragmentActivityTyped = panelFragment.activity as MainActivity?
                        if (!GpsUtils.isActivityGone(fragmentActivityTyped)) {
                            // update navigation instructions
                            val placemark: Placemark? = leg.firstPlacemark
                            if (placemark != null) {
                                val tripInfo = panelFragment.tripInfo
                                // Instruction text and icons are rebuilt only when the first
                                // placemark differs from the stored leg's, or when nothing is
                                // stored yet.
                                if (tripInfo == null || placemark != tripInfo.firstPlacemark) {
                                    val maneuverIcon = GpsUtils.getManeuverIcon(fragmentActivityTyped, leg.firstPlacemark, panelFragment.arrowColor)
                                    val firstPlacemark = leg.firstPlacemark
                                    val fragmentActivity = panelFragment.activity
                                    var instructions: CharSequence? = ""
                                    if (!GpsUtils.isActivityGone(fragmentActivity)) {
                                        val type = firstPlacemark.type
                                        val geoPlace = firstPlacemark.geoPlace
                                        // Instruction text by placemark type. Named places show
                                        // their highlighted name, or the address when the name is
                                        // empty. Road turns build road-sign text from the target
                                        // name. Exit types 5, 32 and 33 combine the exit and
                                        // target names. Types 100 and 101 add a direction word
                                        // chosen by the exit ordinal. Types 500, 1000 and 1003 to
                                        // 1008 use fixed strings, and anything else uses the
                                        // generic builder.
                                        instructions = when (type) {
                                            9, 12, 90000, 90001, 90002, 90003, 90004, 90005, 90006, 90007, 90008, 90009, 90010 ->
                                                if (geoPlace != null) {
                                                    if (TextUtils.isEmpty(geoPlace.name)) {
                                                        geoPlace.address
                                                    } else {
                                                        GpsUtils.highlightText(
                                                            geoPlace.name,
                                                            geoPlace.name,
                                                            panelFragment.largeSizeSpan
                                                        )
                                                    }
                                                } else {
                                                    GpsUtils.buildInstructionText(fragmentActivity, firstPlacemark, false, panelFragment.showDisplay, panelFragment.largeSizeSpan)
                                                }
                                            1000 -> panelFragment.getString(2132018863)
                                            1, 2, 3, 4, 6, 15, 16, 17, 24, 25, 26, 27, 104, 105, 106, 107, 10000, 30000, 240000, 260000 -> {
                                                // turn to road (or continue)
                                                val dir = firstPlacemark.targetName
                                                // showSpeedLimitAlways keeps the full target name,
                                                // otherwise only its primary part is used. With the
                                                // full name, each " / " part becomes its own sign.
                                                // For example, "A / B" gives the signs A and B.
                                                val target = if (panelFragment.showSpeedLimitAlways) dir else GpsUtils.getPrimaryPart(dir)
                                                if (target == null) {
                                                    GpsUtils.buildInstructionText(fragmentActivity, firstPlacemark, false, panelFragment.showDisplay, panelFragment.largeSizeSpan)
                                                } else {
                                                    GpsUtils.buildRoadSigns(
                                                        fragmentActivity,
                                                        target,
                                                        if (panelFragment.showSpeedLimitAlways) dir.split(
                                                            " / ".toRegex()
                                                        ).dropLastWhile { it.isEmpty() }.toTypedArray()
                                                        else arrayOf(target),
                                                        firstPlacemark,
                                                        panelFragment.showDisplay,
                                                        null,
                                                        panelFragment.largeSizeSpan
                                                    )
                                                }
                                            }
                                            5 -> {
                                                // turn to road with sign
                                                val dir = firstPlacemark.targetName
                                                // With no target name, the exit name alone is both
                                                // the text and the only sign.
                                                if (TextUtils.isEmpty(dir)) {
                                                    val sign = firstPlacemark.exitName
                                                    GpsUtils.buildRoadSigns(
                                                        fragmentActivity,
                                                        sign,
                                                        arrayOf<CharSequence?>(sign),
                                                        firstPlacemark,
                                                        panelFragment.showDisplay,
                                                        null,
                                                        panelFragment.largeSizeSpan
                                                    )
                                                } else {
                                                    val sign = firstPlacemark.exitName
                                                    val target = if (panelFragment.showSpeedLimitAlways) dir else GpsUtils.getPrimaryPart(
                                                        dir
                                                    )
                                                    // Two-argument string with sign and target;
                                                    // showBothZones removes its newlines. The signs are
                                                    // the exit name followed by each " / " part of the
                                                    // target.
                                                    val text = panelFragment.getString(2132018791, sign, target)
                                                    GpsUtils.buildRoadSigns(
                                                        fragmentActivity,
                                                        if (panelFragment.showBothZones) text.replace(
                                                            "\n",
                                                            ""
                                                        ) else text,
                                                        java.util.ArrayList<CharSequence?>()
                                                            .apply {
                                                                add(sign)
                                                                addAll(target.split(" / ".toRegex())
                                                                    .dropLastWhile { it.isEmpty() })
                                                            }
                                                            .toTypedArray(),
                                                        firstPlacemark,
                                                        panelFragment.showDisplay,
                                                        null,
                                                        panelFragment.largeSizeSpan
                                                    )
                                                }
                                            }
                                            32 -> {
                                                val dir = firstPlacemark.targetName
                                                if (TextUtils.isEmpty(dir)) {
                                                    val sign = firstPlacemark.exitName
                                                    GpsUtils.buildRoadSigns(
                                                        fragmentActivity,
                                                        sign,
                                                        arrayOf<CharSequence?>(sign),
                                                        firstPlacemark,
                                                        panelFragment.showDisplay,
                                                        null,
                                                        panelFragment.largeSizeSpan
                                                    )
                                                } else {
                                                    val sign = firstPlacemark.exitName
                                                    val target = if (panelFragment.showSpeedLimitAlways) dir else GpsUtils.getPrimaryPart(
                                                        dir
                                                    )
                                                    val text = panelFragment.getString(2132018845, sign, target)
                                                    GpsUtils.buildRoadSigns(
                                                        fragmentActivity,
                                                        if (panelFragment.showBothZones) text.replace(
                                                            "\n",
                                                            ""
                                                        ) else text,
                                                        java.util.ArrayList<CharSequence?>()
                                                            .apply {
                                                                add(sign)
                                                                addAll(target.split(" / ".toRegex())
                                                                    .dropLastWhile { it.isEmpty() })
                                                            }
                                                            .toTypedArray(),
                                                        firstPlacemark,
                                                        panelFragment.showDisplay,
                                                        null,
                                                        panelFragment.largeSizeSpan
                                                    )
                                                }
                                            }
                                            33 -> {
                                                val dir = firstPlacemark.targetName
                                                if (TextUtils.isEmpty(dir)) {
                                                    val sign = firstPlacemark.exitName
                                                    GpsUtils.buildRoadSigns(
                                                        fragmentActivity,
                                                        sign,
                                                        arrayOf<CharSequence?>(sign),
                                                        firstPlacemark,
                                                        panelFragment.showDisplay,
                                                        null,
                                                        panelFragment.largeSizeSpan
                                                    )
                                                } else {
                                                    val sign = firstPlacemark.exitName
                                                    val target = if (panelFragment.showSpeedLimitAlways) dir else GpsUtils.getPrimaryPart(
                                                        dir
                                                    )
                                                    val text = panelFragment.getString(2132018848, sign, target)
                                                    GpsUtils.buildRoadSigns(
                                                        fragmentActivity,
                                                        if (panelFragment.showBothZones) text.replace(
                                                            "\n",
                                                            ""
                                                        ) else text,
                                                        java.util.ArrayList<CharSequence?>()
                                                            .apply {
                                                                add(sign)
                                                                addAll(target.split(" / ".toRegex())
                                                                    .dropLastWhile { it.isEmpty() })
                                                            }
                                                            .toTypedArray(),
                                                        firstPlacemark,
                                                        panelFragment.showDisplay,
                                                        null,
                                                        panelFragment.largeSizeSpan
                                                    )
                                                }
                                            }
                                            100 -> {
                                                // turn onto road
                                                val dir = firstPlacemark.targetName
                                                val exitOrdinal = firstPlacemark.exitOrdinal
                                                // The exit ordinal indexes a string array. An index
                                                // out of range falls back to a default string, and
                                                // both are upper-cased in the default locale. For
                                                // example, ordinal 2 uses the array's third entry.
                                                val cardinal: String? = if (exitOrdinal == null) null else try {
                                                    panelFragment.resources.getStringArray(2130903056)[exitOrdinal]
                                                        .uppercase(Locale.getDefault())
                                                } catch (e: IndexOutOfBoundsException) {
                                                    panelFragment.getString(2132017812)
                                                        .uppercase(Locale.getDefault())
                                                }
                                                // Without a target, the text is either a plain
                                                // string or a one-argument string with the direction
                                                // word highlighted.
                                                if (TextUtils.isEmpty(dir)) {
                                                    if (cardinal == null) {
                                                        panelFragment.getString(2132018805)
                                                    } else {
                                                        GpsUtils.highlightText(
                                                            panelFragment.getString(2132018802, cardinal),
                                                            cardinal,
                                                            panelFragment.largeSizeSpan
                                                        )
                                                    }
                                                } else {
                                                    val target = if (panelFragment.showSpeedLimitAlways) dir else GpsUtils.getPrimaryPart(
                                                        dir
                                                    )
                                                    // With a target, the direction word, when present,
                                                    // is the first sign, followed by each " / " part of
                                                    // the target.
                                                    val text =
                                                        if (cardinal == null) panelFragment.getString(2132018804, target)
                                                        else panelFragment.getString(2132018801, cardinal, target)
                                                    GpsUtils.buildRoadSigns(
                                                        fragmentActivity,
                                                        if (panelFragment.showBothZones) text.replace(
                                                            "\n",
                                                            ""
                                                        ) else text,
                                                        java.util.ArrayList<CharSequence?>()
                                                            .apply {
                                                                if (cardinal != null) {
                                                                    add(cardinal)
                                                                }
                                                                addAll(target.split(" / ".toRegex())
                                                                    .dropLastWhile { it.isEmpty() })
                                                            }
                                                            .toTypedArray(), firstPlacemark, panelFragment.showDisplay, null, panelFragment.largeSizeSpan
                                                    )
                                                }
                                            }
                                            101 -> {
                                                // continue onto road
                                                val dir = firstPlacemark.targetName
                                                val exitOrdinal = firstPlacemark.exitOrdinal
                                                val cardinal: String? = if (exitOrdinal == null) null else try {
                                                    panelFragment.resources.getStringArray(2130903056)[exitOrdinal]
                                                        .uppercase(Locale.getDefault())
                                                } catch (e: IndexOutOfBoundsException) {
                                                    panelFragment.getString(2132017812)
                                                        .uppercase(Locale.getDefault())
                                                }
                                                if (TextUtils.isEmpty(dir)) {
                                                    if (cardinal == null) {
                                                        panelFragment.getString(2132018840)
                                                    } else {
                                                        GpsUtils.highlightText(
                                                            panelFragment.getString(2132018837, cardinal),
                                                            cardinal,
                                                            panelFragment.largeSizeSpan
                                                        )
                                                    }
                                                } else {
                                                    val target = if (panelFragment.showSpeedLimitAlways) dir else GpsUtils.getPrimaryPart(
                                                        dir
                                                    )
                                                    val text =
                                                        if (cardinal == null) panelFragment.getString(2132018839, target)
                                                        else panelFragment.getString(2132018836, cardinal, target)
                                                    GpsUtils.buildRoadSigns(
                                                        fragmentActivity,
                                                        if (panelFragment.showBothZones) text.replace(
                                                            "\n",
                                                            ""
                                                        ) else text,
                                                        java.util.ArrayList<CharSequence?>()
                                                            .apply {
                                                                if (cardinal != null) {
                                                                    add(cardinal)
                                                                }
                                                                addAll(target.split(" / ".toRegex())
                                                                    .dropLastWhile { it.isEmpty() })
                                                            }
                                                            .toTypedArray(), firstPlacemark, panelFragment.showDisplay, null, panelFragment.largeSizeSpan
                                                    )
                                                }
                                            }
                                            500 -> panelFragment.getString(2132018828)
                                            501 -> {
                                                val label = firstPlacemark.targetName
                                                if (TextUtils.isEmpty(label)) {
                                                    panelFragment.getString(2132018826)
                                                } else {
                                                    val text = panelFragment.getString(2132018824, label)
                                                    GpsUtils.buildRoadSigns(
                                                        fragmentActivity,
                                                        if (panelFragment.showBothZones) text.replace(
                                                            "\n",
                                                            ""
                                                        ) else text,
                                                        arrayOf<CharSequence?>(label),
                                                        firstPlacemark,
                                                        panelFragment.showDisplay,
                                                        null,
                                                        panelFragment.largeSizeSpan
                                                    )
                                                }
                                            }
                                            1003 -> panelFragment.getString(2132018855)
                                            1004 -> panelFragment.getString(2132018857)
                                            1005, 1007 -> panelFragment.getString(2132018859)
                                            1006, 1008 -> panelFragment.getString(2132018861)
                                            else -> GpsUtils.buildInstructionText(fragmentActivity, firstPlacemark, false, panelFragment.showDisplay, panelFragment.largeSizeSpan)
                                        }
                                    }
                                    // The regular and pip views get the same icon and text.
                                    panelFragment.turnIcon.setImageDrawable(maneuverIcon)
                                    panelFragment.turnStreetText.text = instructions
                                    panelFragment.pipTurnIcon.setImageDrawable(maneuverIcon)
                                    panelFragment.pipTurnStreetText.text = instructions
                                    // The sign card is hidden on a new maneuver and may be shown
                                    // again below when the leg has a second placemark.
                                    if (panelFragment.signCard.visibility == View.VISIBLE) {
                                        panelFragment.signCard.visibility = View.GONE
                                    }
                                    val nextPlacemark: Placemark? = leg.secondPlacemark
                                    if (nextPlacemark != null) {
                                        panelFragment.signIcon.setImageDrawable(GpsUtils.getManeuverIcon(fragmentActivityTyped, nextPlacemark, panelFragment.arrowColor))
                                    }
                                    panelFragment.updateLaneGuidance(leg)
                                    // The current geo place is cleared when the previous leg's
                                    // first placemark was of any type other than those listed.
                                    val previousLeg = panelFragment.tripInfo
                                    if (previousLeg != null) {
                                        val tripPlacemark = previousLeg.firstPlacemark
                                        if (tripPlacemark != null) {
                                            when (tripPlacemark.type) {
                                                7, 18, 500, 501, 1000, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008 -> {}
                                                else -> Application.setCurrentGeoPlace(null, 0L)
                                            }
                                        }
                                    }
                                    // showListPanel false marks the regular maneuver icon as
                                    // showing, which the near-end check below relies on.
                                    panelFragment.showListPanel = false
                                }
                            }
                            val notify: Boolean
                            val timeLeg = panelFragment.tripInfo
                            // An unchanged leg.time leaves every distance-related view as it is
                            // and keeps notify false. That also suppresses the grade warning at
                            // the end.
                            if (timeLeg != null && leg.time == timeLeg.time) {
                                notify = false
                            } else {
                                // update distance
                                val distanceText = GpsUtils.formatDistance(
                                    fragmentActivityTyped,
                                    leg.time, panelFragment.metricUnits,
                                    false,
                                    false,
                                    panelFragment.largeSizeSpan
                                )
                                // leg.time is formatted as a distance here and also compared with
                                // distance thresholds below.
                                panelFragment.turnDistanceText.text = distanceText
                                panelFragment.pipTurnDistanceText.text = distanceText
                                // The threshold is 150 in metric units, or
                                // MapConstants.FEET_500_METERS otherwise.
                                val nextTurnDistance = if (panelFragment.metricUnits) 150.0 else MapConstants.FEET_500_METERS
                                // The lane-change button shows when the next maneuver is the tail
                                // placemark and within the threshold. For example, in metric,
                                // leg.time 120 <= 150 shows it and 200 hides it. The map padding
                                // is updated on each change of visibility.
                                if ((leg.tailPlacemark == leg.firstPlacemark) && (leg.time <= nextTurnDistance)) {
                                    // show lane change button card
                                    if (panelFragment.trafficButton.visibility != View.VISIBLE) {
                                        panelFragment.trafficButton.visibility = View.VISIBLE
                                        (panelFragment.listener as MainActivity).updateMapPadding()
                                        val tailPlacemark = leg.tailPlacemark
                                        // Unless the tail is type 90008, 90009 or 90010, showing
                                        // the button also schedules an entrance survey for the
                                        // tail's place.
                                        when (tailPlacemark.type) {
                                            90008, 90009, 90010 -> {}
                                            else -> {
                                                val placemarkPlace = tailPlacemark.geoPlace
                                                if (placemarkPlace != null) {
                                                    fragmentActivityTyped!!.scheduleEntranceSurvey(placemarkPlace)
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (panelFragment.trafficButton.visibility == View.VISIBLE) {
                                        panelFragment.trafficButton.visibility = View.GONE
                                        (panelFragment.listener as MainActivity).updateMapPadding()
                                    }
                                }
                                // Near-end test: the first placemark is the tail, leg.duration is
                                // at least the tail's routeShapeId minus 1, and leg.length exceeds
                                // toleranceMeters. The special icon then replaces the maneuver
                                // icon once, guarded by showListPanel, and the lane card hides.
                                if ((leg.tailPlacemark == leg.firstPlacemark) &&
                                    (leg.duration >= leg.tailPlacemark.routeShapeId - 1) && (leg.length > panelFragment.toleranceMeters)
                                ) {
                                    // replace the maneuver icon near the end of the route
                                    if (!panelFragment.showListPanel) {
                                        val icon: Drawable? =
                                            GpsUtils.getTintedDrawable(fragmentActivityTyped, 2131231559, null, PorterDuff.Mode.SRC_IN)
                                        panelFragment.turnIcon.setImageDrawable(icon)
                                        panelFragment.pipTurnIcon.setImageDrawable(icon)
                                        panelFragment.showListPanel = true
                                    }
                                    if (panelFragment.laneCard.visibility == View.VISIBLE) {
                                        panelFragment.laneCard.visibility = View.GONE
                                    }
                                } else {
                                    // restore the maneuver icon
                                    if (panelFragment.showListPanel) {
                                        // The regular icon is restored from the first placemark,
                                        // undoing the near-end replacement.
                                        val firstPlacemark: Placemark? = leg.firstPlacemark
                                        if (firstPlacemark != null) {
                                            val icon: Drawable? = GpsUtils.getManeuverIcon(fragmentActivityTyped, firstPlacemark, panelFragment.arrowColor)
                                            panelFragment.turnIcon.setImageDrawable(icon)
                                            panelFragment.pipTurnIcon.setImageDrawable(icon)
                                        }
                                        panelFragment.showListPanel = false
                                    }
                                    // show or hide odometer, depending on availability of another maneuver
                                    if (leg.secondPlacemark != null) {
                                        // The sign card shows only when there is a next maneuver
                                        // whose icon was set above.
                                        if (panelFragment.signCard.visibility != View.VISIBLE) {
                                            panelFragment.signCard.visibility = View.VISIBLE
                                        }
                                    } else {
                                        if (panelFragment.signCard.visibility == View.VISIBLE) {
                                            panelFragment.signCard.visibility = View.GONE
                                        }
                                    }
                                    // toggle lane-assist card visibility
                                    if ((leg.firstPlacemark != null) && (leg.time <= panelFragment.maxDistance) && (panelFragment.laneImages[0].visibility == View.VISIBLE)) {
                                        // The lane card needs a first placemark, leg.time within
                                        // maxDistance, and a first lane image that is visible.
                                        if (panelFragment.laneCard.visibility != View.VISIBLE) {
                                            panelFragment.laneCard.visibility = View.VISIBLE
                                        }
                                    } else {
                                        if (panelFragment.laneCard.visibility == View.VISIBLE) {
                                            panelFragment.laneCard.visibility = View.GONE
                                        }
                                    }
                                }
                                notify = true
                            }
                            // update label
                            val labelLeg = panelFragment.tripInfo
                            // Label: a placeholder string when empty, otherwise the full label or
                            // its primary part, as for targets. When showCurrentTarget is off, the
                            // label view is hidden and cleared.
                            if (labelLeg == null || leg.label != labelLeg.label) {
                                if (panelFragment.showCurrentTarget) {
                                    if (TextUtils.isEmpty(leg.label)) {
                                        panelFragment.currentTargetText.setText(2132018889)
                                    } else {
                                        panelFragment.currentTargetText.text =
                                            if ((panelFragment.showSpeedLimitAlways)) leg.label else GpsUtils.getPrimaryPart(leg.label)
                                    }
                                    panelFragment.currentTargetText.visibility = View.VISIBLE
                                } else {
                                    panelFragment.currentTargetText.visibility = View.GONE
                                    panelFragment.currentTargetText.text = null
                                }
                            }
                            val headingLeg = panelFragment.tripInfo
                            // The heading text changes only when endHeading changed.
                            if (headingLeg == null || leg.endHeading != headingLeg.endHeading) {
                                // update current heading text
                                panelFragment.headingText.text = panelFragment.formatBearing(leg.endHeading)
                            }
                            val speedLeg = panelFragment.tripInfo
                            // Speed texts are rebuilt when startHeading, startType or endType
                            // changed. texts[0] goes to both distance views; a null texts[1] hides
                            // the speed limit panel and clears both speed limit texts.
                            if (speedLeg == null || leg.startHeading != speedLeg.startHeading ||
                                leg.startType != speedLeg.startType || leg.endType != speedLeg.endType
                            ) {
                                // update active speed limit indicator
                                val texts = panelFragment.buildSpeedTexts(leg)
                                panelFragment.distanceText.setText(texts[0], TextView.BufferType.SPANNABLE)
                                val distanceSubText = panelFragment.distanceSubText
                                if (distanceSubText != null) {
                                    distanceSubText.setText(texts[0], TextView.BufferType.SPANNABLE)
                                }
                                val spannable2 = texts[1]
                                if (spannable2 == null) {
                                    panelFragment.activeSpeedLimitPanel.visibility = View.GONE
                                    panelFragment.speedLimitText.setText(null)
                                    panelFragment.smallSpeedLimitText.setText(null)
                                } else {
                                    panelFragment.speedLimitText.setText(spannable2, TextView.BufferType.SPANNABLE)
                                    panelFragment.smallSpeedLimitText.setText(texts[1], TextView.BufferType.SPANNABLE)
                                    // Both speed limit views share the background drawable built
                                    // for this leg.
                                    val background = panelFragment.getSpeedLimitDrawable(leg)
                                    panelFragment.speedLimitText.background = background
                                    panelFragment.smallSpeedLimitText.background = background
                                    panelFragment.activeSpeedLimitPanel.visibility = View.VISIBLE
                                }
                            }
                            // check for steep grades
                            if (panelFragment.warnSteepGrades) {
                                // Grade analysis is requested when leg.duration changed or no
                                // grade segment is known, and only while RouteJobIntentService is
                                // active. Nothing happens when no leg is stored yet.
                                val gradeLeg = panelFragment.tripInfo
                                if (gradeLeg != null) {
                                    val duration = leg.duration
                                    if (duration != gradeLeg.duration || panelFragment.gradeSegment == null) {
                                        // leg.duration is sent as the route shape id extra.
                                        val routeShapeId: Long = duration.toLong()
                                        if (RouteJobIntentService.isActive()) {
                                            var alreadyRunning = false
                                            // The running flag is checked and set in one block
                                            // under AnalyzeJobIntentService.lock, so two updates
                                            // cannot both queue a grade request. This code clears
                                            // the flag only when enqueueing throws.
                                            synchronized(AnalyzeJobIntentService.lock) {
                                                if (AnalyzeJobIntentService.mRunning) {
                                                    alreadyRunning = true
                                                } else {
                                                    AnalyzeJobIntentService.mRunning = true
                                                }
                                            }
                                            if (!alreadyRunning) {
                                                try {
                                                    val appContext: Context = fragmentActivityTyped!!.applicationContext
                                                    val toQuery = Intent(appContext, AnalyzeJobIntentService::class.java)
                                                    toQuery.action = "com.albetia.smarttruckroute4.au.services.broadcast.analyze_intent_service.action.analyze_grade_info"
                                                    toQuery.putExtra(
                                                        "com.albetia.smarttruckroute4.au.services.broadcast.analyze_intent_service.extra.param_rteshp_id",
                                                        routeShapeId
                                                    )
                                                    JobIntentService.enqueueWork(
                                                        appContext,
                                                        AnalyzeJobIntentService::class.java,
                                                        2147469647,
                                                        toQuery
                                                    )
                                                } catch (e: Exception) {
                                                    synchronized(AnalyzeJobIntentService.lock) {
                                                        AnalyzeJobIntentService.mRunning = false
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // update total
                            val totalLeg = panelFragment.tripInfo
                            // Remaining time and ETA come from midDistance formatted as a
                            // duration, while timeText shows midTime formatted as a distance. Each
                            // is redone only when its own value changed.
                            if (totalLeg == null || leg.midDistance != totalLeg.midDistance) {
                                panelFragment.timeLabel.text =
                                    GpsUtils.formatDurationMinutes(fragmentActivityTyped, leg.midDistance, false, panelFragment.largeSizeSpan)
                                panelFragment.etaText.text = panelFragment.formatEta(leg.midDistance, leg.tailPlacemark)
                            }
                            val midLeg = panelFragment.tripInfo
                            if (midLeg == null || leg.midTime != midLeg.midTime) {
                                panelFragment.timeText.text =
                                    GpsUtils.formatDistance(fragmentActivityTyped, leg.midTime, panelFragment.metricUnits, false, false, panelFragment.largeSizeSpan)
                            }

                            // update street name
                            val place: GeoPlace? = leg.geoPlace
                            if (place != null) {
                                val placeLeg = panelFragment.tripInfo
                                // The exit view is redone when the place or the leg's coordinates
                                // changed.
                                if (placeLeg == null || place != placeLeg.geoPlace ||
                                    leg.longitude != placeLeg.longitude || leg.latitude != placeLeg.latitude
                                ) {
                                    var arrivalsName = leg.geoPlace.name
                                    if (arrivalsName != null) {
                                        // A purely numeric name such as " 12.5 " is stacked: the
                                        // digits go one per line in the main text and ".5" goes to
                                        // the sub text. Names that are not numbers are shown
                                        // unchanged.
                                        val matcher = Pattern.compile("^\\s*(\\d+)(\\.\\d+)?\\s*$").matcher(arrivalsName)
                                        if (matcher.matches()) {
                                            // stack the digits vertically and show the decimal part separately
                                            val digits = matcher.group(1)
                                            // The lookbehind matches every empty position except
                                            // the start, putting a newline between digits and
                                            // another at the end, which trim removes. For example,
                                            // "105" becomes 1, 0 and 5 on separate lines.
                                            arrivalsName = digits.replace("(?<!^)".toRegex(), "\n").trim { it <= ' ' }
                                            val decimals = matcher.group(2)
                                            if (!TextUtils.isEmpty(decimals)) {
                                                panelFragment.exitInfoSubText.text = decimals
                                                if (panelFragment.exitInfoSubText.visibility != View.VISIBLE) {
                                                    panelFragment.exitInfoSubText.visibility = View.VISIBLE
                                                }
                                            }
                                        }
                                        // A null name leaves the exit view as it is; a non-null
                                        // name makes it visible.
                                        panelFragment.exitInfoText.text = arrivalsName
                                        if (panelFragment.exitInfoView.visibility != View.VISIBLE) {
                                            panelFragment.exitInfoView.visibility = View.VISIBLE
                                        }
                                    }
                                }
                            } else if (leg.geoPlace == null && panelFragment.exitInfoView.visibility != View.GONE) {
                                // With no place, the exit view hides and both texts clear.
                                panelFragment.exitInfoView.visibility = View.GONE
                                panelFragment.exitInfoText.text = null
                                panelFragment.exitInfoSubText.visibility = View.GONE
                                panelFragment.exitInfoSubText.text = null
                            }

                            // update lead turn
                            val leadPlacemark: Placemark? = leg.leadPlacemark
                            // The lead row shows while a lead placemark exists: its distance comes
                            // from tailTime, its time and ETA from tailDistance, each redone only
                            // on change.
                            if (leadPlacemark != null) {
                                val leadLeg = panelFragment.tripInfo
                                if (leadLeg == null || leadPlacemark != leadLeg.leadPlacemark ||
                                    leg.tailTime != leadLeg.tailTime || leg.tailDistance != leadLeg.tailDistance
                                ) {
                                    val tailTimeLeg = panelFragment.tripInfo
                                    if (tailTimeLeg == null || leg.tailTime != tailTimeLeg.tailTime) {
                                        panelFragment.destinationDistanceText.text =
                                            GpsUtils.formatDistance(fragmentActivityTyped, leg.tailTime, panelFragment.metricUnits, false, false, panelFragment.largeSizeSpan)
                                    }
                                    val tailDistanceLeg = panelFragment.tripInfo
                                    if (tailDistanceLeg == null || leg.tailDistance != tailDistanceLeg.tailDistance) {
                                        panelFragment.destinationTimeText.text =
                                            GpsUtils.formatDurationMinutes(fragmentActivityTyped, leg.tailDistance, false, panelFragment.largeSizeSpan)
                                        panelFragment.destinationEtaText.text = panelFragment.formatEta(leg.tailDistance, leg.leadPlacemark)
                                    }
                                    // Showing the lead row for the first time hides distanceText
                                    // when distanceSubText exists.
                                    if (panelFragment.destinationRow.visibility != View.VISIBLE) {
                                        panelFragment.destinationRow.visibility = View.VISIBLE
                                        // When distanceSubText exists it already shows the speed text,
                                        // so distanceText is hidden while the lead row is visible.
                                        if (panelFragment.distanceSubText != null) {
                                            panelFragment.distanceText.visibility = View.GONE
                                        }
                                    }
                                    if (panelFragment.voiceButton.visibility != View.VISIBLE) {
                                        panelFragment.voiceButton.visibility = View.VISIBLE
                                        (panelFragment.listener as MainActivity).updateMapPadding()
                                    }
                                    // The voice icon switches at tailTime 150, and the view tag
                                    // records which drawable is set so it is not reloaded each
                                    // update. For example, 120 sets the near icon and tag TRUE,
                                    // and 200 restores the other icon and clears the tag.
                                    if (leg.tailTime < 150.0) {
                                        if (panelFragment.voiceIcon.tag == null) {
                                            panelFragment.voiceIcon.setImageDrawable(GpsUtils.getTintedDrawable(fragmentActivityTyped, 2131231523, null, PorterDuff.Mode.SRC_IN))
                                            panelFragment.voiceIcon.tag = java.lang.Boolean.TRUE
                                        }
                                    } else {
                                        if (panelFragment.voiceIcon.tag != null) {
                                            panelFragment.voiceIcon.setImageDrawable(GpsUtils.getTintedDrawable(fragmentActivityTyped, 2131231522, null, PorterDuff.Mode.SRC_IN))
                                            panelFragment.voiceIcon.tag = null
                                        }
                                    }
                                }
                            } else if (leg.leadPlacemark == null) {
                                // With no lead placemark, the lead row and voice button hide,
                                // distanceText returns, and the voice icon and tag are reset.
                                if (panelFragment.destinationRow.visibility == View.VISIBLE) {
                                    panelFragment.destinationRow.visibility = View.GONE
                                    panelFragment.distanceText.visibility = View.VISIBLE
                                }
                                if (panelFragment.voiceButton.visibility == View.VISIBLE) {
                                    panelFragment.voiceButton.visibility = View.GONE
                                    panelFragment.voiceIcon.setImageDrawable(GpsUtils.getTintedDrawable(fragmentActivityTyped, 2131231522, null, PorterDuff.Mode.SRC_IN))
                                    panelFragment.voiceIcon.tag = null
                                    (panelFragment.listener as MainActivity).updateMapPadding()
                                }
                            }

                            // query the enabled POI types in range
                            val poiLeg = panelFragment.tripInfo
                            // POI types are queried when leg.duration changed and the activity is
                            // alive, with the types taken from the panel's enabled settings in a
                            // fixed order.
                            if ((poiLeg == null || leg.duration != poiLeg.duration) && !GpsUtils.isActivityGone(panelFragment.activity)) {
                                val selector = java.util.ArrayList<Int>()
                                if (panelFragment.odometerActive) {
                                    selector.add(9522)
                                }
                                if (panelFragment.retailOutletsNearby) {
                                    selector.add(10000010)
                                }
                                if (panelFragment.tollBoothsNearby) {
                                    selector.add(10000021)
                                }
                                if (panelFragment.surveyEnabled) {
                                    selector.add(9710)
                                }
                                if (panelFragment.borderPatrolNearby) {
                                    selector.add(10000025)
                                }
                                if (panelFragment.mandatoryBrakeNearby) {
                                    selector.add(10000028)
                                }
                                if (panelFragment.inspectionStopNearby) {
                                    selector.add(10000029)
                                }
                                if (panelFragment.gasStationsNearby) {
                                    selector.add(5540)
                                }
                                if (panelFragment.catScalesNearby) {
                                    selector.add(10000002)
                                }
                                if (panelFragment.agInspectionNearby) {
                                    selector.add(10000017)
                                }
                                if (panelFragment.truckScalesNearby) {
                                    selector.add(10000019)
                                }
                                if (panelFragment.truckParkingNearby) {
                                    selector.add(9720)
                                }
                                if (panelFragment.safeHavenNearby) {
                                    selector.add(10000026)
                                }
                                if (panelFragment.restAreasNearby) {
                                    selector.add(7897)
                                }
                                if (panelFragment.truckWashesNearby) {
                                    selector.add(10000003)
                                }
                                if (panelFragment.fitnessNearby) {
                                    selector.add(10000023)
                                }
                                if (panelFragment.speedCamerasNearby) {
                                    selector.add(10000005)
                                }
                                if (panelFragment.redLightNearby) {
                                    selector.add(10000009)
                                }
                                val size = selector.size
                                // Nothing is sent when no type is enabled.
                                if (size > 0) {
                                    val typesToQuery = IntArray(size)
                                    for (i3 in 0 until size) {
                                        typesToQuery[i3] = selector[i3]
                                    }
                                    // The query runs from midPoint to endPoint with radius
                                    // 11265.0, and leg.startHeading is passed under the
                                    // param_speed key.
                                    val location1: LatLon? = leg.midPoint
                                    val location2: LatLon? = leg.endPoint
                                    val speed = leg.startHeading
                                    val appContext: Context = fragmentActivityTyped!!.applicationContext
                                    val toQuery = UiHelpers.createIntent(
                                        appContext,
                                        PoiJobIntentService::class.java,
                                        "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.query_poi_type_in_range"
                                    )
                                    toQuery.putExtra(
                                        "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.bundle",
                                        GpsUtils.createBundleFromPairs(
                                            arrayOf(
                                                "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_latlon",
                                                "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_radius",
                                                "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_type",
                                                "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_latlon_to",
                                                "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_speed"
                                            ),
                                            location1,
                                            11265.0f,
                                            typesToQuery,
                                            location2,
                                            speed
                                        )
                                    )
                                    // Same PoiJobIntentService job id as the on-route query in
                                    // handleIntent.
                                    JobIntentService.enqueueWork(
                                        appContext,
                                        PoiJobIntentService::class.java,
                                        2147472647,
                                        toQuery
                                    )
                                }
                            }

                            // update active leg
                            panelFragment.tripInfo = leg
                            // notify is true only when leg.time changed, so the grade warning
                            // repeats on distance changes rather than on every update.
                            if (panelFragment.warnSteepGrades && notify) {
                                val gradeSegment = panelFragment.gradeSegment
                                if (gradeSegment != null) {
                                    panelFragment.showGradeWarning(fragmentActivityTyped, gradeSegment, false)
                                }
                            }
                            // announce cached POIs as they are approached
                            var c = 0
                            // Each delete is followed by break, so at most one cached POI is
                            // removed per update and the rest wait for the next leg.
                            while (c < panelFragment.iconCache.size()) {
                                val id = panelFragment.iconCache.keyAt(c)
                                val iconData = panelFragment.iconCache.valueAt(c) as Bundle?
                                if (iconData != null) {
                                    val lastChecked = iconData.getLong(
                                        "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_last_checked",
                                        -1L
                                    )
                                    val priorDistance = iconData.getFloat(
                                        "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_distance",
                                        -1.0f
                                    )
                                    val checkTime = SystemClock.elapsedRealtime()
                                    // An entry is checked on its first pass (no timestamp yet) and
                                    // on every pass while it was last under 750 m. Beyond 750 m it
                                    // is checked only after DEFAULT_TIMEOUT_MS
                                    // since the last check, to limit distance work on far POIs.
                                    if (lastChecked == -1L || priorDistance < 750.0f ||
                                        (priorDistance > 750.0f) && (checkTime - lastChecked) >= NavPanelFragment.DEFAULT_TIMEOUT_MS
                                    ) {
                                        val poi: GeoPlace? = GpsUtils.getParcelableFromBundle(
                                            iconData,
                                            "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_geoplace",
                                            GeoPlace::class.java
                                        )
                                        // An entry without a readable place is deleted.
                                        if (poi == null) {
                                            panelFragment.iconCache.delete(id)
                                            break
                                        }
                                        val location: LatLon? = leg.startPoint
                                        if (location != null) {
                                            val poiLocation = poi.latLon
                                            // Distance from the leg's start point to the POI, as a
                                            // float. A null start point leaves the entry
                                            // untouched.
                                            val distance = GeoUtils.distanceBetween(
                                                location.latitude,
                                                location.longitude,
                                                poiLocation.latitude,
                                                poiLocation.longitude
                                            )
                                            // Within 61 m the activity's weighStationPrompt
                                            // schedules the POI with 10000 ms and the entry is
                                            // dropped.
                                            if (distance <= 61.0f) {
                                                fragmentActivityTyped!!.weighStationPrompt.schedule(poi, 10000L)
                                                panelFragment.iconCache.delete(id)
                                                break
                                            }
                                            // If the distance has not shrunk since the last check,
                                            // the vehicle is no longer closing in: the prompt is
                                            // scheduled when still under 750 m, then the entry is
                                            // dropped. For example, 500 then 520 schedules the
                                            // prompt, while 900 then 950 drops the entry silently.
                                            if ((priorDistance != -1.0f) && (priorDistance <= distance)) {
                                                if (distance < 750.0f) {
                                                    fragmentActivityTyped!!.weighStationPrompt.schedule(poi, 10000L)
                                                }
                                                panelFragment.iconCache.delete(id)
                                                break
                                            }
                                            // Otherwise the new distance and check time are stored
                                            // for the next pass and the 750 m rule.
                                            iconData.putFloat(
                                                "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_distance",
                                                distance
                                            )
                                            iconData.putLong(
                                                "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_last_checked",
                                                checkTime
                                            )
                                        }
                                    }
                                }
                                ++c
                            }
                        }
                    }
                    // Polylines are updated for every routeId 0 leg, even when the panel skipped
                    // its views.
                    activity.updateRoutePolylines(leg, false)
                }
            }
        }
    }

    /**
     * Handles voice events: start an incident recording, speak a voice report result, or ask for
     * the microphone permission after recognition error 9.
     */
    fun handleVoiceIntent(intent: Intent) {
        when {
            intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_serviceevent_speech_recognition_start") -> {
                // A recording starts only when none is active and a current location exists. The
                // if expression gives null when skipped, false on failure and true when recording
                // started.
                val startIncidentVoiceInput = TextToSpeechService.mediaRecorder == null && TextToSpeechService.currentLocation != null
                                if (startIncidentVoiceInput) {
                                    TextToSpeechService.deleteRecording()
                                    TextToSpeechService.mediaRecorder = MediaRecorder()
                                    TextToSpeechService.mediaRecorder?.apply {
                                        // The setter order follows MediaRecorder's state rules:
                                        // source before format, format before output file and
                                        // encoder, and everything before prepare.
                                        setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                                        setOutputFormat(MediaRecorder.OutputFormat.AMR_WB)
                                        // The file name carries the start time, the location to
                                        // six decimals, and the recorded coordinates to two
                                        // decimals or "null". Locale.US keeps the decimal point a
                                        // dot.
                                        TextToSpeechService.recordingPath = String.format(
                                            Locale.US,
                                            "incidentReport_%d_%.6f_%.6f_%s_%s.awb",
                                            TextToSpeechService.recordingStartMillis,
                                            TextToSpeechService.currentLocation!!.latitude,
                                            TextToSpeechService.currentLocation!!.longitude,
                                            if (TextToSpeechService.recordedLatitude != null) String.format(
                                                Locale.US,
                                                "%.2f",
                                                TextToSpeechService.recordedLatitude
                                            ) else "null",
                                            if (TextToSpeechService.recordedLongitude != null) String.format(Locale.US, "%.2f", TextToSpeechService.recordedLongitude) else "null"
                                        )
                                        setOutputFile("${activity.cacheDir.absolutePath}/${TextToSpeechService.recordingPath}")
                                        setAudioChannels(1)
                                        setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB)
                                        setAudioSamplingRate(16000)
                                    }
                                    // If prepare or start fails, the recorder is released, the
                                    // static field is nulled and the partial file deleted, leaving
                                    // a clean state for the next attempt.
                                    try {
                                        TextToSpeechService.mediaRecorder?.prepare()
                                        TextToSpeechService.mediaRecorder?.start()
                                        true
                                    } catch (e: Exception) {
                                        TextToSpeechService.mediaRecorder?.release()
                                        TextToSpeechService.mediaRecorder = null
                                        TextToSpeechService.deleteRecording()
                                        false
                                    }
                                } else {
                                    null

                                }.also { recordingOutcome ->
                                    when (recordingOutcome) {
                                        true -> {
                                            val savedZoom = GpsUtils.savedZoom
                                            try {
                                                // A 500 ms tone on the alarm stream marks the start.
                                                // Inside with, this is the ToneGenerator, so
                                                // ActionRunnable 9 receives the tone generator and
                                                // runs 550 ms later on the main looper. A
                                                // RuntimeException from the tone is ignored.
                                                with(ToneGenerator(AudioManager.STREAM_ALARM, 100)) {
                                                    startTone(ToneGenerator.TONE_DTMF_0, 500)
                                                    Handler(Looper.getMainLooper()).postDelayed(ActionRunnable(this, 9), 550)
                                                }
                                            } catch (e: RuntimeException) {
                                            }
                                            // The countdown starts even if the tone failed.
                                            NavCountdownTimer(this@AccountIntentReceiver).start()
                                        }

                                        false -> TextToSpeechService.speakText(activity, 1, "There is a system error with the voice recorder. Please try again later.")
                                        else -> Unit
                                    }
                                }
            }

            intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_serviceevent_voice_report_error") -> {
                // -1 is silent, 0 speaks the completion string, 9 a fixed retry sentence, and
                // anything else the failure string.
                when (intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_serviceevent_voice_report_error", -1)) {
                    -1 -> Unit

                    0 -> {
                        TextToSpeechService.speakText(activity, 1, activity.getString(R.string.voice_report_completed))
                    }

                    9 -> {
                        TextToSpeechService.speakText(activity, 1, "Your voice was unable to be processed, please try again.")
                    }

                    else -> {
                        TextToSpeechService.speakText(
                            activity,
                            1,
                            activity.getString(R.string.voice_report_failure)
                        )
                    }
                }
            }

            intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_serviceevent_speech_recognition_error") -> {
                // Only recognition error 9 leads to a permission check. The request uses code 262
                // and is skipped when already granted.
                if (intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.text_to_speech_serviceevent_speech_recognition_error", 0) == 9) {
                    val isRecordAudioGranted = ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.RECORD_AUDIO
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    if (!isRecordAudioGranted) {
                        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), 262)
                    }
                }
            }
        }
    }

    /**
     * Draws trip telemetry as dashed grey polylines. Old lines are removed, the batches are copied
     * under the telemetry lock, and the shared batches are cleared even if copying throws.
     */
    fun drawTripRoutes(intent: Intent) {
        when {
            intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_telemetry_count") -> if (activity.googleMap != null) {
                // Old telemetry lines are removed from the map before drawing, even when the new
                // count is zero.
                for (viaMarker in activity.pendingViaMarkers) {
                    (viaMarker as Polyline).remove()
                }

                if (intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service.extra_result_telemetry_count", 0) > 0) {
                    // Pattern of 20 px dashes and 10 px gaps.
                    val patternExtruded: MutableList<PatternItem> = ArrayList(2)
                    patternExtruded.add(Dash(20F))
                    patternExtruded.add(Gap(10F))

                    var polylines = listOf<List<com.google.android.gms.maps.model.LatLng>>()
                    try {
                        val tempList = mutableListOf<List<com.google.android.gms.maps.model.LatLng>>()
                        // Batches are copied while holding telemetryLock, so the map work below
                        // runs without holding it.
                        synchronized(TripStatsJobIntentService.telemetryLock) {
                            for (telemetryBatch in TripStatsJobIntentService.telemetryBatches) {
                                // it!! expects no null points in a batch. A null throws, and the
                                // finally still clears the batches.
                                tempList.add(telemetryBatch.map { it!! })
                            }
                        }
                        polylines = tempList.toList()
                    } finally {
                        TripStatsJobIntentService.clearTelemetryBatches()
                    }

                    for (telemetryBatch in polylines) {
                        // A batch needs at least two points to form a line.
                        if (telemetryBatch.size > 1) {
                            // 0xCC7F7F7F is grey at alpha 0xCC (about 80%), drawn 8 px wide and
                            // geodesic with z-index 0.1.
                            val chain = PolylineOptions()
                                .color(0xCC7F7F7F.toInt())
                                .width(8F)
                                .geodesic(true)
                                .pattern(patternExtruded)
                                .zIndex(0.1F)
                                .addAll(telemetryBatch)
                            // The map is unwrapped again here; the branch is entered only when
                            // googleMap was non-null at the top.
                            activity.pendingViaMarkers.add(activity.googleMap!!.addPolyline(chain))
                        }
                    }
                }
            }

            else -> Unit
        }
    }


    override fun onReceive(context: Context?, intent: Intent) {
        // Every broadcast is dropped once the activity is gone; unknown actions match no branch.
        if (GpsUtils.isActivityGone(activity)) return
        when (intent.action) {
            "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service" -> handleIntent(intent)
            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service" -> handleRouteIntent(intent)
            "com.albetia.smarttruckroute4.au.services.broadcast.route_update_service" -> handleUpdate(intent)
            "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service" -> handleAccountIntent(intent)
            "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service" -> {
                // Only a real place id, not the -1 default, together with a favourite extra
                // reaches the re-route.
                if (intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", -1L) != -1L) {
                    if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorite")) {
                        // The pending flag is read and cleared before the check, so a second
                        // result for the same update does nothing.
                        val pending = Application.favoriteUpdatePending
                        Application.favoriteUpdatePending = false
                        if (pending) {
                            val existingRoute =
                                RouteRepository.getInstance2().getRoute()
                            val existingVehicle =
                                RouteRepository.getInstance2()
                                    .getVehicle()
                            // The route is rebuilt from the stored route and the current settings.
                            // The start becomes the last location unless none exists or
                            // preserveStart is set.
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
                                    SettingsPrefs.isDropAvoid(activity)
                                val lIsShowAlternateRoute: Boolean =
                                    SettingsPrefs.isShowAlternateRoute(activity)
                                val routeType = existingRoute.type
                                // Route types 1, 2 and 21 use the default vehicle of type 0; other
                                // types read the saved vehicle.
                                val newVehicle: Vehicle =
                                    if (routeType != 1 && routeType != 2 && routeType != 21) {
                                        VehiclePrefsFragment.readVehicle(activity)
                                    } else {
                                        Vehicle.forDefaultType(0)
                                    }
                                val clockOffset: Int = GpsUtils.getClockOffset(activity)
                                RouteJobIntentService.setQueued()
                                val location = Application.getLastLocation()
                                val preserveStart = existingRoute.preserveStart
                                val startPlace =
                                    if ((location == null) || preserveStart) existingRoute.start else GeoPlace.Builder(
                                        location
                                    )
                                        .build()
                                val copy = Route.Builder(existingRoute)
                                copy.start = startPlace
                                copy.setType(type)
                                copy.setMinimizeTolls(lIsMinimizeTolls)
                                // Avoid-tolls is kept only together with minimize-tolls. For
                                // example, minimize off and avoid on give avoidTolls false.
                                copy.setAvoidTolls(lIsMinimizeTolls && lIsAvoidTolls)
                                copy.avoidTunnels = lIsAvoidTunnels
                                copy.avoidWeighStations = lIsAvoidWeighStations
                                copy.avoidBorderCrossings = lIsAvoidBorderCrossings
                                copy.simplifiedInstructions = lIsExtraInstructionsHidden
                                copy.dropAvoidPoints = lIsDropAvoidPoints
                                copy.showAlternate = lIsShowAlternateRoute
                                copy.maxSpeed = clockOffset
                                val newRoute = copy.build()
                                // The info card is hidden and the entrance survey cleared before
                                // the route is queued.
                                activity.infoCardView.setVisibility(View.GONE)
                                activity.scheduleEntranceSurvey(null)
                                // Speed and bearing are sent only when the start is the live
                                // location and the fix has them. The hint passed is 3.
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
                // Location events arrive under extra_event, which is -1 when missing and then
                // matches no branch.
                val rc: Int = intent.getIntExtra(
                    "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event",
                    -1
                )
                when (rc) {
                    // Event 0: a PendingIntent launches through cameraLauncher as an
                    // IntentSenderRequest, and a missing launcher skips it silently. Without a
                    // PendingIntent, the error code and message are logged.
                    0 -> {
                        val pi1: PendingIntent? = GpsUtils.getParcelableExtraTyped<PendingIntent?>(
                            intent,
                            "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_pending_intent",
                            PendingIntent::class.java
                        )
                        if (pi1 != null) {
                            try {
                                if (activity.cameraLauncher != null) activity.cameraLauncher!!.launch(
                                    IntentSenderRequest.Builder(pi1).build()
                                )
                            } catch (e: ActivityNotFoundException) {
                                // A missing activity for the intent is shown as a toast only while
                                // the activity is alive.
                                if (!GpsUtils.isActivityGone(activity)) {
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

                    // Event 20: the banner follows ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                    // where true shows it.
                    20 -> if (intent.getBooleanExtra(
                            ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                            false
                        )
                    ) {
                        activity.bannerView.setVisibility(View.VISIBLE)
                    } else {
                        activity.bannerView.setVisibility(View.GONE)
                    }

                    // Event 19 with location disabled: the navigating state is saved when
                    // navigating, the bottom bar shows and navigation mode is turned off.
                    19 -> if (GpsUtils.isLocationDisabled(
                            activity
                        )
                    ) {
                        if (Application.isNavigating()) {
                            GpsUtils.getAppPreferences(activity).edit()
                                .putBoolean("PREFS_LAST_NAVIGATE_STATE", true).apply()
                        }
                        activity.bottomBarView2.setVisibility(View.VISIBLE)
                        activity.setMapPanelHidden(false)
                        activity.applyNavigationMode(false, false)
                    } else {
                        activity.bottomBarView2.setVisibility(View.GONE)
                        // Location enabled again: a saved navigating state is removed, and if the
                        // map exists the panel is hidden and MainMapRunnable 1 runs 1.1 s later.
                        // Without a saved state and outside navigation, the panel is shown in
                        // non-navigation mode.
                        if (GpsUtils.getAppPreferences(activity)
                                .getBoolean("PREFS_LAST_NAVIGATE_STATE", false)
                        ) {
                            GpsUtils.getAppPreferences(activity).edit()
                                .remove("PREFS_LAST_NAVIGATE_STATE").apply()
                            if (activity.googleMap != null) {
                                activity.hideMapPanel()
                                val h: Handler? = activity.handler
                                if (h != null) {
                                    h.postDelayed(MainMapRunnable(this, 1), 1100L)
                                }
                            }
                        } else if (!Application.isNavigating()) {
                            activity.setMapPanelHidden(false)
                            activity.applyNavigationMode(false, false)
                        }
                    }

                    // Events 18 and 35 carry a location; 35 first stops updates through the bound
                    // overlay service.
                    18, 35 -> {
                        if (35 == rc) {
                            if (activity.locationConnection.bound) {
                                val binder: OverlayBinder? = activity.overlayBinder
                                if (binder != null) {
                                    val running: Boolean =
                                        LocationUpdateService.isRunning
                                    binder.service.stopLocationUpdates()
                                }
                            }
                        }
                        val location: Location? = GpsUtils.getParcelableExtraTyped<Location?>(
                            intent,
                            "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_location",
                            Location::class.java
                        )
                        if (location != null) {
                            // The location is stored as the last location before anything else, so
                            // the calls below that use Application.getLastLocation see it.
                            Application.setLastLocation(location)

                            // With dayNightMode 0, updates not paused and no launch data, night
                            // mode is reapplied once the current time reaches lastUpdateTime.
                            if (!activity.locationUpdatesPaused && activity.intent.getData() == null && activity.dayNightMode == 0) {
                                if (System.currentTimeMillis() >= activity.lastUpdateTime) {
                                    activity.applyNightMode(activity.dayNightMode)
                                }
                            }

                            // The status text uses the latest satellite count from event 21 and is
                            // made clickable with LinkMovementMethod.
                            if (location.hasAccuracy() || location.hasAltitude()) {
                                activity.distanceValue.setText(
                                    GpsUtils.buildGpsStatusText(
                                        activity,
                                        satsWithFix,
                                        location,
                                        activity.nightMode || activity.satellite_enabled
                                    )
                                )
                                activity.distanceValue.setMovementMethod(LinkMovementMethod.getInstance())
                            }

                            MainActivity.updateLocationMarker(activity, location)

                            // First fix since isUserLocated was false: any deep link is handled,
                            // then the stored route is shown or the camera is centred.
                            if (!activity.isUserLocated) {
                                activity.isUserLocated = true
                                if (!activity.locationUpdatesPaused && activity.intent.getData() == null) {
                                    activity.applyNightMode(activity.dayNightMode)
                                }
                                var processWaitingRoute = true

                                val intent = activity.intent

                                val deepLink = activity.handleDeepLinkAction(intent)
                                if (deepLink != null) {
                                    // handleMapUri status 0 pauses updates and skips the stored
                                    // route; 2 also skips it; -1 skips it and keeps the intent
                                    // data. Any other status keeps processWaitingRoute true. Every
                                    // status except -1 clears the intent data, so the link is
                                    // handled once.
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
                                        intent.setData(null)
                                    } else {
                                        processWaitingRoute = false
                                    }
                                }

                                val repo: RouteRepository = RouteRepository.getInstance2()
                                val currentRoute: Route? = repo.getRoute()
                                // With a stored route, the analysis service starts outside
                                // navigation, the end place is shown and the camera fits the
                                // route.
                                if ((currentRoute != null) && processWaitingRoute) {
                                    if (!Application.isNavigating()) {
                                        MainActivity.launchAnalyzeService(activity, activity)
                                    }
                                    activity.showPlaceInfo(currentRoute.end)
                                    activity.fitCameraToPlaces(repo.loadRouteLatLons())
                                } else if (processWaitingRoute) {
                                    val map: GoogleMap? = activity.googleMap
                                    if (map != null) {
                                        GpsUtils.moveCamera(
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
                            } else if (activity.isInFollowMode) {
                                // Follow mode while navigating: a fix without a bearing takes the
                                // marker's rotation.
                                if (Application.isNavigating()) {
                                    if (!location.hasBearing()) {
                                        val marker: Marker? = activity.locationMarker
                                        if (marker != null) {
                                            location.setBearing(marker.getRotation())
                                        }
                                    }

                                    val currentLeg: RouteLeg? = activity.navPanelFragment.tripInfo
                                    // Last leg means routeId 0 and leg.time under 1000. A change
                                    // between last leg and not resets cameraTime to 0.
                                    val isLastLeg =
                                        currentLeg != null && currentLeg.routeId == 0 && currentLeg.time < 1000.0
                                    if (isLastLeg != activity.nearDestination) {
                                        activity.cameraTime = 0L
                                    }
                                    activity.nearDestination = isLastLeg

                                    val map: GoogleMap? = activity.googleMap
                                    if (map != null && activity.mapFragment != null) {
                                        if (isLastLeg) {
                                            // Near the end, normal auto zoom uses
                                            // updateCameraForSpeed with the tenth argument true.
                                            // Enhanced auto zoom targets the second placemark when
                                            // within range, else the first; isLastLeg makes
                                            // currentLeg non-null for the !!.
                                            if (!SettingsPrefs.isUseEnhancedAutozoom(activity)) {
                                                GpsUtils.updateCameraForSpeed(
                                                    activity.googleMap,
                                                    location,
                                                    SettingsPrefs.isSmoothMap(activity),
                                                    activity.screenSize != null && activity.screenSize!!.x > activity.screenSize!!.y,
                                                    activity.cameraTime,
                                                    activity.autoZoomEnabled,
                                                    activity.autoZoomMoreEnabled,
                                                    activity.autoZoomLessEnabled,
                                                    activity.northUpEnabled,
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
                                                GpsUtils.updateCameraToLocation(
                                                    activity.googleMap,
                                                    location,
                                                    smoothMap,
                                                    activity.cameraTime,
                                                    activity.autoZoomEnabled,
                                                    activity.northUpEnabled,
                                                    if (AnalyzeJobIntentService.isWithinRange(
                                                            currentLeg,
                                                            SettingsPrefs.isUseMetric(activity)
                                                        )
                                                    ) currentLeg!!.secondPlacemark else currentLeg!!.firstPlacemark,
                                                    activity.mapFragment.getMapCenter().x,
                                                    activity.mapFragment.getMapCenter().y,
                                                    activity.isAutoDimAllowed()
                                                )
                                            }
                                        } else {
                                            // Away from the end the same call is made with the
                                            // tenth argument false.
                                            GpsUtils.updateCameraForSpeed(
                                                map,
                                                location,
                                                SettingsPrefs.isSmoothMap(activity),
                                                activity.screenSize != null && activity.screenSize!!.x > activity.screenSize!!.y,
                                                activity.cameraTime,
                                                activity.autoZoomEnabled,
                                                activity.autoZoomMoreEnabled,
                                                activity.autoZoomLessEnabled,
                                                activity.northUpEnabled,
                                                false,
                                                activity.isAutoDimAllowed()
                                            )
                                        }
                                    }
                                } else {
                                    // Outside navigation nearDestination is reset and the camera
                                    // follows the location plainly.
                                    activity.nearDestination = false
                                    val map: GoogleMap? = activity.googleMap
                                    if (map != null) {
                                        GpsUtils.moveCamera(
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

                                // Without smooth map, MainMapRunnable 0 runs 0.5 s later, at most
                                // once every 10 s.
                                if (!SettingsPrefs.isSmoothMap(
                                        activity
                                    ) && SystemClock.elapsedRealtime() - activity.lastEventTime > 10000L
                                ) {
                                    activity.lastEventTime = SystemClock.elapsedRealtime()
                                    val h: Handler? = activity.handler
                                    if (h != null) {
                                        h.postDelayed(MainMapRunnable(this, 0), 500L)
                                    }
                                }
                            } else {
                                activity.nearDestination = false
                            }

                            // The connector polyline runs from the current position to the current
                            // leg's tail placemark.
                            if (activity.connectorPolyline != null) {
                                val currentLeg: RouteLeg? = activity.navPanelFragment.tripInfo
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
                                        nearestPos.add(GpsUtils.toLatLng(nearest.position))

                                        activity.connectorPolyline.setPoints(nearestPos)
                                    }
                                }
                            }

                            // A trip stat is inserted at most once per
                            // MainActivity.LOCATION_UPDATE_INTERVAL_MS, using job id 2147482647.
                            if ((SystemClock.elapsedRealtime()
                                        - activity.lastLocationTime) >= MainActivity.LOCATION_UPDATE_INTERVAL_MS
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
                                JobIntentService.enqueueWork(
                                    applicationContext,
                                    TripStatsJobIntentService::class.java,
                                    2147482647,
                                    intent2
                                )
                                activity.lastLocationTime = SystemClock.elapsedRealtime()
                            }

                            // A route waiting for a fix starts now from this location. Both fields
                            // are cleared first, so the next fix does not queue it again.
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
                        // Event 21 stores the fix count for later status texts and redraws the
                        // status line.
                        satsWithFix = intent.getIntExtra(
                            "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_gps_status_sats_has_fix",
                            0
                        )
                        intent.getIntExtra(
                            "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_gps_status_sats_has_signal",
                            0
                        )
                        activity.distanceValue.setText(
                            GpsUtils.buildGpsStatusText(
                                activity,
                                satsWithFix,
                                Application.getLastLocation(),
                                activity.nightMode || activity.satellite_enabled
                            )
                        )
                        activity.distanceValue.setMovementMethod(LinkMovementMethod.getInstance())
                    }

                    // Event 22: location settings are resolved through a PendingIntent.
                    // locationEnablePending lets only one launch happen at a time; this code
                    // resets it only when the launch fails.
                    22 -> {
                        val pi1: PendingIntent? = GpsUtils.getParcelableExtraTyped<PendingIntent?>(
                            intent,
                            "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_pending_intent",
                            PendingIntent::class.java
                        )
                        if (pi1 != null) {
                            if (!activity.locationEnablePending) {
                                activity.locationEnablePending = true
                                try {
                                    if (activity.locationSettingsLauncher != null) activity.locationSettingsLauncher!!.launch(
                                        IntentSenderRequest.Builder(pi1).build()
                                    )
                                } catch (e: ActivityNotFoundException) {
                                    if (!GpsUtils.isActivityGone(activity)) {
                                        Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
                                    }
                                    activity.locationEnablePending = false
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

                    // Event 16: for code -1, a fine-location rationale dialog is shown when the
                    // system says to; otherwise the activity requests the permission.
                    // permissionRequested stops further handling of this event once set.
                    16 -> {
                        if (!activity.permissionRequested) {
                            val permissionName = intent.getStringExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_msg"
                            )
                            val code = intent.getIntExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_stats_code",
                                -1
                            )
                            if (-1 == code) {
                                if ("android.permission.ACCESS_FINE_LOCATION" == permissionName &&
                                    ActivityCompat.shouldShowRequestPermissionRationale(
                                        activity,
                                        "android.permission.ACCESS_FINE_LOCATION"
                                    )
                                ) {
                                    activity.permissionRequested = true
                                    val dlg = MaterialAlertDialogBuilder(activity)
                                    dlg.setCancelable(false)
                                    dlg.setMessage(R.string.error_no_location_permission)
                                    dlg.setPositiveButton(
                                        android.R.string.ok,
                                        DialogActionListener(this, 10)
                                    )
                                    val dialog: AlertDialog = dlg.create()
                                    dialog.setCanceledOnTouchOutside(false)
                                    GpsUtils.showDialog(dialog)
                                } else {
                                    activity.requestLocationPermission2()
                                }
                            }
                        }
                    }

                    // Event 23: a rating prompt for categories 9720, 10000026 and 9522 or chain
                    // 2704, only in the foreground and while no rating dialog is open.
                    23 -> if (activeDialog == null && Application.isInForeground()) {
                        val place: GeoPlace? = GpsUtils.getParcelableExtraTyped<GeoPlace?>(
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
                            if (category == 9720 || category == 10000026 || category == 9522 || chainId == 2704) {
                                val popupView =
                                    activity.layoutInflater.inflate(
                                        R.layout.place_rating_dialog,
                                        LinearLayout(activity),
                                        false
                                    )
                                val builder = MaterialAlertDialogBuilder(activity)

                                builder.setView(popupView)

                                activeDialog = builder.create()

                                // ratingFlag is a one-element holder shared by the three choice
                                // listeners and the submit listener. The submit button starts
                                // invisible and is handed to each SelectionClickListener.
                                val ratingFlag: Array<Int?> = arrayOfNulls<Int>(1)

                                val button =
                                    popupView.findViewById<Button>(R.id.btn_close)!!

                                button.setVisibility(View.INVISIBLE)

                                popupView.findViewById<View>(R.id.btn_terrible)!!
                                    .setOnClickListener(
                                        SelectionClickListener(
                                            ratingFlag,
                                            button,
                                            0
                                        )
                                    )
                                popupView.findViewById<View>(R.id.btn_poor)!!
                                    .setOnClickListener(
                                        SelectionClickListener(
                                            ratingFlag,
                                            button,
                                            1
                                        )
                                    )
                                popupView.findViewById<View>(R.id.btn_good)!!
                                    .setOnClickListener(
                                        SelectionClickListener(
                                            ratingFlag,
                                            button,
                                            2
                                        )
                                    )
                                // Submit goes to DialogActionClickListener with the flag, the
                                // place and code 3.
                                button.setOnClickListener(
                                    DialogActionClickListener(this, ratingFlag, place, 3)
                                )

                                popupView.findViewById<View>(R.id.btnCancel)!!
                                    .setOnClickListener(View.OnClickListener { activeDialog!!.dismiss() })

                                // activeDialog is set before these calls, so the !! always finds
                                // the dialog just built.
                                activeDialog!!.setOnShowListener(DialogShowListener(this, 0))

                                activeDialog!!.setCanceledOnTouchOutside(false)
                                activeDialog!!.show()

                                // Notification sound
                                try {
                                    // A notification sound plays after the dialog shows; any
                                    // failure is ignored.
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

                    // Event 24: a dialog that cannot be cancelled, showing the provider's message;
                    // OK goes to DialogActionListener 9.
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
                        GpsUtils.showDialog(dialog)
                    }

                    // Event 25 opens EldActivity.
                    25 -> activity.startActivity(
                        Intent(
                            activity,
                            EldActivity::class.java
                        )
                    )
                }
            }

            "com.albetia.smarttruckroute4.au.broadcast.error" -> if (intent.hasExtra("com.albetia.smarttruckroute4.au.broadcast.error.extra_error_exception")) {
                // The class loader is set before reading so the serialized exception can be
                // resolved. Only SQLiteFullException is accepted: through the typed getter on API
                // 34 and later, and through an instance check before that.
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
                    GpsUtils.showDialog(builder.create())
                }
            }

            "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service" -> {
                // Ignored while paused. Request codes 247, 248 and 249 are address lookups: -1 and
                // 0 counts show error toasts, and the -2 default matches neither positive branch.
                if (activity.paused) {
                    return
                }

                val requestCode =
                    intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_request_code", 0L)
                if (requestCode == 247L || requestCode == 249L || requestCode == 248L) {
                    val resultCount: Int =
                        intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results_count", -2)
                    if (resultCount == -1) {
                        GpsUtils.showToast(activity, R.string.error_connecting_server, 0)
                        return
                    }
                    if (resultCount == 0) {
                        GpsUtils.showToast(activity, R.string.error_fetching_address, 0)
                        return
                    }
                    if (resultCount > 0) {
                        val results: Array<GeoPlace>? =
                            GpsUtils.getGeoPlaceArrayExtra(
                                intent,
                                "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_results"
                            ) as Array<GeoPlace>?
                        if (requestCode == 247L || requestCode == 249L || resultCount == 1) {
                            // A positive count with request 247 or 249, or a single result, uses
                            // the first result. Several results for request 248 open the search
                            // screen with all of them.
                            if (results != null && results.size > 0) {
                                val result = results[0]
                                GeoPlacesJobIntentService.enqueueUpdateHistory(
                                    activity,
                                    result,
                                    null
                                )

                                // Request 249 routes straight from the last location to the result
                                // using the current route settings. Without a last location, only
                                // the history update happens.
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
                                            SettingsPrefs.isDropAvoid(
                                                activity
                                            )
                                        routeCopy.showAlternate =
                                            SettingsPrefs.isShowAlternateRoute(
                                                activity
                                            )
                                        routeCopy.maxSpeed = GpsUtils.getClockOffset(activity)

                                        val route = routeCopy.build()
                                        val routeType = route.type
                                        val vehicle: Vehicle? =
                                            if (routeType != 1 && routeType != 2 && routeType != 21) {
                                                VehiclePrefsFragment.readVehicle(activity)
                                            } else {
                                                Vehicle.forDefaultType(0)
                                            }

                                        // Old route state is torn down in this order before a
                                        // please-wait dialog opens and the route is queued.
                                        activity.closeInfocard()

                                        activity.applyNavigationMode(false, false)
                                        RouteRepository.getInstance2().clearRouteData()
                                        activity.drawMainRoute(null, null, true)

                                        activity.navPanelFragment.reset()
                                        activity.updateMenuVisibility()
                                        activity.clearInfoCard()
                                        activity.scheduleEntranceSurvey(null)
                                        activity.progressDialog = InfoDialog.showInfoDialog(
                                            activity, activity.getString(
                                                R.string.please_wait
                                            ), MainCancelListener(activity, 1)
                                        )
                                        if (activity.progressDialog != null) {
                                            activity.progressDialog!!.setCanceledOnTouchOutside(false)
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
                                    // Requests 247 and 248 deliver the result as search result 244
                                    // with RESULT_OK through the pending activity result.
                                    val resultIntent = Intent().putExtra(
                                        "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT",
                                        GpsUtils.createBundle(
                                            result,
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
                        } else {
                            // Several results open SearchActivity with the original location name
                            // as a hint; nothing happens without a launcher.
                            if (activity.searchLauncher != null) activity.searchLauncher.launch(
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
                        GpsUtils.showToast(activity, R.string.error_no_results_found, 0)
                    }
                } else if (requestCode == 252L) {
                    // Request 252: with both a route and a vehicle, their settings are written
                    // back to preferences and the route is recalculated. Otherwise the destination
                    // place, if any, is delivered as search result 244.
                    val route = GpsUtils.getParcelableExtraTyped<Route?>(
                        intent,
                        "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_route",
                        Route::class.java
                    )
                    val vehicle: Vehicle? = GpsUtils.getParcelableExtraTyped<Vehicle?>(
                        intent,
                        "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_vehicle",
                        Vehicle::class.java
                    )
                    if (route != null && vehicle != null) {
                        val lLargeSizeSpan: RelativeSizeSpan = SettingsPrefs.LARGE_SIZE_SPAN
                        val defaultType: String = RoutePreferencesFragment.DEFAULT_ROUTE_TYPE
                        // Only the listed route types are saved as the preferred type.
                        when (route.type) {
                            1, 2, 7, 8, 9, 10, 13, 14, 16, 17, 18, 21, 22, 23, 24 -> {
                                putPreference(
                                    route.type,
                                    GpsUtils.getAppPreferences(activity).edit(),
                                    "PREFS_ROUTE_TYPE"
                                )
                            }
                        }

                        RoutePreferencesFragment.setMinimizeTolls(
                            activity,
                            route.minimizeTolls
                        )
                        RoutePreferencesFragment.setAvoidTolls(activity, route.avoidTolls)
                        GpsUtils.getAppPreferences(activity).edit().putBoolean(
                            "PREFS_AVOID_TUNNELS",
                            route.avoidTunnels
                        ).apply()
                        GpsUtils.getAppPreferences(activity).edit().putBoolean(
                            "PREFS_AVOID_WEIGH_STATIONS3",
                            route.avoidWeighStations
                        ).apply()
                        GpsUtils.getAppPreferences(activity).edit().putBoolean(
                            "PREFS_AVOID_BORDER_CROSSINGS",
                            route.avoidBorderCrossings
                        ).apply()
                        SettingsPrefs.setExtraInstructionsHidden(
                            activity,
                            route.simplifiedInstructions
                        )

                        // The vehicle is saved too, so later reads of the vehicle preferences
                        // return this one.
                        VehiclePrefsFragment.writeVehiclePrefs(activity, vehicle)

                        activity.closeInfocard()

                        activity.applyNavigationMode(false, false)
                        RouteRepository.getInstance2().clearRouteData()
                        activity.drawMainRoute(null, null, true)

                        activity.navPanelFragment.reset()
                        activity.updateMenuVisibility()
                        activity.clearInfoCard()
                        activity.scheduleEntranceSurvey(null)
                        activity.progressDialog = InfoDialog.showInfoDialog(
                            activity, activity.getString(R.string.please_wait),
                            MainCancelListener(activity, 2)
                        )
                        if (activity.progressDialog != null) {
                            activity.progressDialog!!.setCanceledOnTouchOutside(false)
                        }
                        // The route is queued only when a last location exists.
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
                        // Without a route, location updates resume before the destination is
                        // delivered.
                        activity.locationUpdatesPaused = false
                        val place = GpsUtils.getParcelableExtraTyped<GeoPlace?>(
                            intent,
                            "com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service.extra_result_daddr",
                            GeoPlace::class.java
                        )
                        if (place != null) {
                            val resultIntent = Intent().putExtra(
                                "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT",
                                GpsUtils.createBundle(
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
                if (!activity.paused &&
                    intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.extra.result_trafficpointid")
                ) {
                    val fromServer = intent.getBooleanExtra(
                        "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.extra.result_from_server",
                        false
                    )
                    val place = GpsUtils.getParcelableExtraTyped<GeoPlace?>(
                        intent,
                        "com.albetia.smarttruckroute4.au.services.broadcast.trafficpoints_intent_service.extra.result_geoplace",
                        GeoPlace::class.java
                    )
                    // A result from the server is used only while the info card is visible. The
                    // place goes to history and is delivered as result 244 with a fixed resource
                    // id.
                    if (!(fromServer && !activity.infocardFragment.isVisible) && place != null) {
                        GeoPlacesJobIntentService.enqueueUpdateHistory(activity, place, null)
                        val resultIntent = Intent().putExtra(
                            "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT",
                            GpsUtils.createBundle(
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
                // Street view results for request 259 (place) and 260 (placemark) are handled only
                // while the info card is visible.
                if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_request_code")) {
                    val getPreview =
                        intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_orig_getpreview", false)
                    val action =
                        intent.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_request_code", -1L)
                    if (action == 259L) {
                        val status = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_meta_status")
                        val place =
                            GpsUtils.getParcelableExtraTyped<GeoPlace?>(
                                intent,
                                "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_orig_geoplace",
                                GeoPlace::class.java
                            )
                        val location =
                            GpsUtils.getParcelableExtraTyped<LatLng?>(
                                intent,
                                "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_meta_location",
                                LatLng::class.java
                            )
                        if (activity.infocardFragment.isVisible && place != null) {
                            val fromCache = intent.getBooleanExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_from_cache",
                                true
                            )
                            // With status OK and a file id, either the flag icon is shown (no
                            // preview asked for) or the preview bitmap is shown. A missing bitmap
                            // falls through to the fallback below.
                            if ("OK".equals(status)) {
                                val fileId = intent.getStringExtra(
                                    "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_file_id"
                                )
                                if (!TextUtils.isEmpty(fileId)) {
                                    if (!getPreview) {
                                        val panoId = intent.getStringExtra(
                                            "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_meta_pano_id"
                                        )
                                        val exBearing = intent.getFloatExtra(
                                            "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_meta_ex_bearing",
                                            -1f
                                        )
                                        activity.streetViewPlace = place
                                        activity.streetViewInfo = StreetViewInfo(panoId, location, exBearing)

                                        activity.streetViewImage.setImageDrawable(
                                            GpsUtils.getTintedDrawable(
                                                activity,
                                                R.drawable.ic_streetview_icon_flagged,
                                                null,
                                                PorterDuff.Mode.SRC_IN
                                            )
                                        )
                                        activity.streetViewImage.setVisibility(View.VISIBLE)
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
                                            activity.streetViewPlace = place
                                            activity.streetViewInfo =
                                                StreetViewInfo(panoId, location, exBearing)
                                            activity.streetViewImage.setImageBitmap(bitmap)
                                            activity.streetViewImage.setVisibility(View.VISIBLE)
                                            return
                                        }
                                    }
                                }
                            }
                            // A result from the cache that is not ZERO_RESULTS asks for the
                            // preview again with the original size; anything else shows the
                            // compass icon.
                            if (fromCache && !"ZERO_RESULTS".equals(status)) {
                                val originX = intent.getIntExtra(
                                    "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_orig_width", -1
                                )
                                val originY = intent.getIntExtra(
                                    "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_orig_height", -1
                                )
                                StreetViewJobIntentService.showPreview(
                                    activity, place, originX, originY, true,
                                    SettingsPrefs.isPreviewStreetview(activity)
                                )
                            } else {
                                activity.streetViewImage.setImageDrawable(
                                    GpsUtils.getTintedDrawable(
                                        activity,
                                        R.drawable.ic_compass,
                                        null,
                                        PorterDuff.Mode.SRC_IN
                                    )
                                )
                                activity.streetViewImage.setVisibility(View.VISIBLE)
                            }
                        }
                    } else if (action == 260L) {
                        // Same flow for request 260, except that the retry goes through
                        // showPlacemarkPreview and needs the original placemark.
                        if (activity.infocardFragment.isVisible) {
                            val fromCache = intent.getBooleanExtra(
                                "com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_from_cache",
                                true
                            )
                            val status =
                                intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service.extra.result_meta_status")
                            val place =
                                GpsUtils.getParcelableExtraTyped<GeoPlace?>(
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
                                            GpsUtils.getParcelableExtraTyped<LatLng?>(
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
                                        activity.streetViewPlace = place
                                        activity.streetViewInfo = StreetViewInfo(
                                            panoId,
                                            previewLocation,
                                            exBearing
                                        )
                                        activity.streetViewImage.setImageDrawable(
                                            GpsUtils.getTintedDrawable(
                                                activity,
                                                R.drawable.ic_streetview_icon_flagged,
                                                null,
                                                PorterDuff.Mode.SRC_IN
                                            )
                                        )
                                        activity.streetViewImage.setVisibility(View.VISIBLE)
                                        return
                                    } else {
                                        val bitmap = StreetViewJobIntentService.loadPreviewBitmap(
                                            activity,
                                            fileId
                                        )
                                        if (bitmap != null) {
                                            val previewLocation =
                                                GpsUtils.getParcelableExtraTyped<LatLng?>(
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
                                            activity.streetViewPlace = place
                                            activity.streetViewInfo = StreetViewInfo(
                                                panoId,
                                                previewLocation,
                                                exBearing
                                            )
                                            activity.streetViewImage.setImageBitmap(bitmap)
                                            activity.streetViewImage.setVisibility(View.VISIBLE)
                                            return
                                        }
                                    }
                                }
                            }
                            if (fromCache && !"ZERO_RESULTS".equals(status)) {
                                val placemark =
                                    GpsUtils.getParcelableExtraTyped<Placemark?>(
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
                                        SettingsPrefs.isPreviewStreetview(activity), action
                                    )
                                }
                            } else {
                                activity.streetViewImage.setImageDrawable(
                                    GpsUtils.getTintedDrawable(
                                        activity,
                                        R.drawable.ic_compass,
                                        null,
                                        PorterDuff.Mode.SRC_IN
                                    )
                                )
                                activity.streetViewImage.setVisibility(View.VISIBLE)
                            }
                        }
                    }
                }
            }

            "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service" -> if (intent.hasExtra(
                    "com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra_survey_report_result"
                )
            ) {
                // A survey result of 0 with a POI id thanks the user, then refreshes that POI from
                // the server when the id parses as a long.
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
                            // The id is parsed as a long; a non-numeric id is skipped.
                            locationId!!.toLongOrNull()?.let {
                                PoiJobIntentService.startQueryPoiOnServer(activity, it, true)
                            }
                        }
                    }
                }
            } else if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra_survey_parking_availability_result")) {
                val result = intent.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra_survey_parking_availability_result", -1)
                if (result != -1) {
                    // A parking result of -5 or 0 with a place id either refreshes the POI or asks
                    // for a review. Any result other than -1 ends with the thanks message.
                    if (result == -5 || result == 0) {
                        val place =
                            GpsUtils.getParcelableExtraTyped<GeoPlace?>(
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
                                // With the do-not-ask flag, the POI is refreshed; an id that is
                                // not a number is ignored.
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
                                    // The review dialog's Yes and Not now go to
                                    // PlaceDialogClickListener with codes 0 and 1.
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
                                    GpsUtils.showDialog(builder.create())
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

    // Stores an int preference, value first as the route-type call passes it.
    private fun putPreference(value: Int, editor: SharedPreferences.Editor, key: String) {
        editor.putInt(key, value).apply()
    }
}
