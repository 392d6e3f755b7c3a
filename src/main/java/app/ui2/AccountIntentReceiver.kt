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
import app.crypto.HashUtils
import app.map.util.MapUtils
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

class AccountIntentReceiver(
    val activity: MainActivity
) : BroadcastReceiver() {

    var pendingRetries = 0
    var receiverActive = false
    var activeDialog: g.i_2? = null

    companion object {
        const val DEFAULT_ID = 0
    }

    fun announcePois(announcement: String, results: ArrayList<*>) {
        val activity = activity
        // The summary is spoken and shown first, then each place in the order of results.
        TextToSpeechService.speakText(activity, 1, announcement)
        activity.mapHost.showAnnouncement(announcement)

        val useMetric = SettingsPrefs.isUseMetric(activity)
        val resultsSize = results.size
        for (index2 in 0 until resultsSize) {
            val bundle = results[index2] as Bundle
            val place =
                MapUtils.getParcelableFromBundle(
                    bundle,
                    "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_geoplace",
                    GeoPlace::class.java
                ) as GeoPlace?

            val distanceMetres = bundle.getDouble(
                "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_distance",
                -1.0
            )
            val bearingDegrees = bundle.getFloat(
                "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_heading",
                -1.0f
            )

            // A value of -1 is the default for a missing extra, so entries without a place, a
            // distance or a heading are skipped.
            if (place != null && !distanceMetres.equals(-1.0) && !bearingDegrees.equals(-1.0f)) {
                val formattedDistance =
                    AnalyzeJobIntentService.formatDistance(activity, distanceMetres, useMetric)
                val direction =
                    MapUtils.getCompassDirection(activity, bearingDegrees)
                TextToSpeechService.speakText(
                    activity,
                    1,
                    place.getDisplayName() + ", " + formattedDistance + ", " + direction
                )
            }
        }
    }

    fun handleAccountIntent(intent: Intent) {
        val activity = activity

        if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_is_registration_required_result") &&
            intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_request_code")
        ) {
            // Only replies to request code 253 are handled; a missing code reads as Long.MIN_VALUE
            // and is ignored.
            if (intent.getLongExtra(
                    "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_request_code",
                    Long.MIN_VALUE
                ) == 253L
            ) {
                val responseCode = intent.getIntExtra(
                    "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_is_registration_required_result",
                    -1
                )

                when {
                    responseCode == 200 -> {
                        // receiverActive keeps a second PIN dialog from opening while one is
                        // already shown; it is set just before show().
                        if (!receiverActive) {
                            val builder = J1.e(activity).apply {
                                o(R.string.activation)
                                g(R.string.enter_pin)

                                (e as g.f_2).apply {
                                    m = false
                                }

                                m(R.string.lost_pin, null)
                                h(
                                    R.string.ok,
                                    DialogActionListener(
                                        this@AccountIntentReceiver,
                                        2
                                    )
                                )
                                k(
                                    R.string.cancel,
                                    DialogActionListener(
                                        this@AccountIntentReceiver,
                                        4
                                    )
                                )
                            }

                            val dialog = builder.c()

                            val pairDialog = EditPairDialog(dialog).apply {
                                setShowListener(
                                    FolderDialogShowListener(
                                        this@AccountIntentReceiver,
                                        this, 4
                                    )
                                )
                                firstField.apply {
                                    setHint(R.string.pin)
                                    inputType = InputType.TYPE_CLASS_PHONE
                                }

                                secondField.visibility = View.GONE
                                disableCancelOnTouchOutside()
                            }

                            // The keyboard is kept hidden when the PIN dialog first opens.
                            dialog.window!!.setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            )

                            receiverActive = true
                            pairDialog.show()
                        }
                    }

                    // A 401 reply marks the user as registered, the same as a successful
                    // registration does below.
                    responseCode == 401 -> {
                        SettingsPrefs.setUserRegistered(activity, 1)
                    }
                }
            }
        } else if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_set_registration_result") &&
            intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_request_code")
        ) {
            if (intent.getLongExtra(
                    "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_request_code",
                    Long.MIN_VALUE
                ) == 253L
            ) {
                val isSuccess =
                    intent.getBooleanExtra(
                        "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_set_registration_result",
                        false
                    )

                if (isSuccess) {
                    MapUtils.showToast(
                        activity,
                        R.string.license_verified, Toast.LENGTH_SHORT
                    )
                    SettingsPrefs.setUserRegistered(activity, 1)
                } else {
                    MapUtils.showToast(activity, R.string.error_verifying, Toast.LENGTH_SHORT)
                }
            }
        } else {
            val result: AlertNotificationResult?
            val isRefresh: Boolean?
            if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_alert_notification_result")) {
                // Not a refresh, so stored records stay and already seen alerts are held back.
                result = MapUtils.getParcelableExtraTyped(
                    intent,
                    "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_alert_notification_result",
                    AlertNotificationResult::class.java
                ) as AlertNotificationResult?
                isRefresh = false
            } else if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_alert_notification_refresh_result")) {
                result = MapUtils.getParcelableExtraTyped(
                    intent,
                    "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_alert_notification_refresh_result",
                    AlertNotificationResult::class.java
                ) as AlertNotificationResult?
                isRefresh = true
                // A refresh clears all four stored alert records first, so every alert in the
                // refreshed result counts as new and is shown whatever was seen before.
                SettingsPrefs.setAlertsUpdate(activity, null, null)
                SettingsPrefs.setAlertsExpiring(activity, null)
                SettingsPrefs.setAlertsUser(activity, null)
                SettingsPrefs.setAlertsEveryone(activity, null)
            } else {
                // Request code 265 is the one enqueued after a license was activated with response
                // 0; its account result opens the subscription dialog and nothing else in this
                // intent is handled.
                if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_account_result") &&
                    intent.getIntExtra(
                        "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_request_code", 0
                    ) == 265
                ) {
                    val accountResult = MapUtils.getParcelableExtraTyped(
                        intent,
                        "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_account_result",
                        AccountInfo::class.java
                    ) as AccountInfo?

                    if (accountResult != null) {
                        MainActivity.showSubscriptionDialog(activity, accountResult)
                    }
                    return
                }
                if (intent.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_activate_license_result")) {
                    val responseCode = intent.getIntExtra(
                        "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_activate_license_result",
                        -1
                    )

                    // Response 0 and every other response enqueue the same loading step and differ
                    // only in request code, 265 or 275, which decides how the account result is
                    // handled later.
                    if (responseCode == 0) {
                        // Account info is fetched directly only when no configuration load was
                        // enqueued.
                        if (!AccountJobIntentService.enqueueLoadConfigIfNeeded(activity, 265)) {
                            AccountJobIntentService.enqueueGetAccount(activity, 265)
                        }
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
                    val accountResult = MapUtils.getParcelableExtraTyped(
                        intent,
                        "com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_account_result",
                        AccountInfo::class.java
                    ) as AccountInfo?

                    if (accountResult != null) {
                        MainActivity.showSubscriptionDialog(activity, accountResult)
                    }
                }
                // Account and license intents carry no alert result, so the alert section below
                // shows nothing for them.
                result = null
                isRefresh = null
            }

            val context: Context
            var alertShown: Boolean
            // Each alert kind (update, expiring, user, everyone) is checked in turn, so several
            // dialogs can open from one result; alertShown ends true if any of them opened.
            if (result != null && result.responseCode == 200) {
                val updateVersion = result.updateVersion
                context = activity
                if (!TextUtils.isEmpty(updateVersion)) {
                    val updateMessage = result.updateMessage
                    if (!TextUtils.isEmpty(updateMessage)) {
                        val relativeSizeSpan: RelativeSizeSpan = SettingsPrefs.relativeSizeSpan
                        val modified = MapUtils.getPreferences(context).getLong("ALERTS_UPDATE_MODIFIED", 0L)
                        val stored = MapUtils.getPreferences(context).getString("ALERTS_UPDATE", null)
                        // The same update notice is shown again only after 12 hours
                        if (modified != 0L && stored != null &&
                            HashUtils.hash(updateVersion + updateMessage).equals(stored) &&
                            System.currentTimeMillis() - modified <= TimeUnit.HOURS.toMillis(12L)
                        ) {
                            alertShown = false
                        } else {
                            // Update versions look like major.minor.yyyyMMdd_code, for example
                            // "4.2.20240115_310"; only the trailing group after the underscore is
                            // compared with the installed version code.
                            val matcher = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d{4}\\d{2}\\d{2})_(\\d+)$")
                                .matcher(updateVersion)
                            if (matcher.matches()) {
                                // Stays 0 when group 4 cannot be parsed, and since no version code
                                // is below 0 the notice is then not shown.
                                var minVersionCode = 0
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
                                    // From API 28 the version code is a long; below that only the
                                    // int field exists.
                                    versionCode = if (Build.VERSION.SDK_INT >= 28) {
                                        F.c_2.c(packageInfo)
                                    } else {
                                        packageInfo.versionCode.toLong()
                                    }
                                } catch (e: PackageManager.NameNotFoundException) {
                                    // A missing entry for the app's own package name is not
                                    // expected to happen, so it is turned into an unchecked
                                    // failure instead of being handled.
                                    throw RuntimeException("Could not get package name: $e")
                                }
                                // The notice applies only to installs older than its version code
                                if (versionCode.toInt() < minVersionCode) {
                                    // A message of the form "Title,Body" splits on the first comma
                                    // only, so the body may hold more commas; with no comma the
                                    // whole text becomes the body and there is no title.
                                    val parts = updateMessage.split(",", limit = 2)
                                    val builder = J1.e(context)
                                    val params = builder.e as g.f_2
                                    params.m = true
                                    builder.m(2132017384, DialogActionListener(this, 5))
                                    builder.h(2132017320, DialogClickListener(14))
                                    builder.k(2132017387, DialogActionListener(this, 6))
                                    // This listener gets the version and message so that the hash
                                    // used by the 12 hour check above can be stored.
                                    params.n = UpdateAlertListener(this, updateVersion, updateMessage)
                                    if (parts.size > 1) {
                                        // An empty part before the comma, as in ",Body", leaves
                                        // the dialog without a title.
                                        if (!TextUtils.isEmpty(parts[0])) {
                                            params.d = parts[0]
                                        }
                                        params.f = parts[1]
                                    } else {
                                        params.f = parts[0]
                                    }
                                    val dialog = builder.c()
                                    dialog.setCanceledOnTouchOutside(false)
                                    MapUtils.showDialog(dialog)
                                    // The message view only exists once the dialog is shown, so
                                    // links are added after MapUtils.showDialog.
                                    val messageView: View? = dialog.findViewById(android.R.id.message)
                                    if (messageView is TextView) {
                                        Linkify.addLinks(messageView, Linkify.ALL)
                                    }
                                    alertShown = true
                                } else {
                                    alertShown = false
                                }
                            } else {
                                alertShown = false
                            }
                        }
                    } else {
                        // An update version with no message clears the stored update record, so a
                        // later notice with that version is treated as new.
                        SettingsPrefs.setAlertsUpdate(context, null, null)
                        alertShown = false
                    }
                } else {
                    // With no update version the stored update record is cleared too.
                    SettingsPrefs.setAlertsUpdate(context, null, null)
                    alertShown = false
                }

                val expiringMessage = result.expiringMessage
                if (TextUtils.isEmpty(expiringMessage)) {
                    SettingsPrefs.setAlertsExpiring(context, null)
                } else {
                    val relativeSizeSpan: RelativeSizeSpan = SettingsPrefs.relativeSizeSpan
                    val modified = MapUtils.getPreferences(context).getLong("ALERTS_EXPIRING_MODIFIED", 0L)
                    val stored = MapUtils.getPreferences(context).getString("ALERTS_EXPIRING", null)
                    // This is the reverse of the update check: the expiring notice is shown when
                    // nothing is stored, the text changed, or more than 12 hours have passed since
                    // it was last recorded.
                    if (modified == 0L || stored == null ||
                        !HashUtils.hash(expiringMessage).equals(stored) ||
                        System.currentTimeMillis() - modified > TimeUnit.HOURS.toMillis(12L)
                    ) {
                        val parts = expiringMessage.split(",", limit = 2)
                        val builder = J1.e(context)
                        val params = builder.e as g.f_2
                        params.m = true
                        builder.m(2132017367, DialogActionListener(this, 8))
                        builder.h(2132017320, DialogClickListener(15))
                        builder.k(2132017387, DialogActionListener(this, 3))
                        params.n = AlertListener(this, expiringMessage, 0)
                        if (parts.size > 1) {
                            if (!TextUtils.isEmpty(parts[0])) {
                                params.d = parts[0]
                            }
                            params.f = parts[1]
                        } else {
                            params.f = parts[0]
                        }
                        val dialog = builder.c()
                        dialog.setCanceledOnTouchOutside(false)
                        MapUtils.showDialog(dialog)
                        val messageView: View? = dialog.findViewById(android.R.id.message)
                        if (messageView is TextView) {
                            Linkify.addLinks(messageView, Linkify.ALL)
                        }
                        alertShown = true
                    }
                }

                val userMessage = result.userMessage
                if (TextUtils.isEmpty(userMessage)) {
                    SettingsPrefs.setAlertsUser(context, null)
                } else {
                    // User and everyone messages have no time limit: a message is shown once and
                    // again only when its hash differs from the stored one.
                    val stored = MapUtils.getPreferences(context).getString("ALERTS_USER", null)
                    // The hash is compared with what was stored, so an unchanged message stays
                    // hidden, while any edit to the text shows it again.
                    if (stored == null || !HashUtils.hash(userMessage).equals(stored)) {
                        val parts = userMessage.split(",", limit = 2)
                        val builder = J1.e(context)
                        val params = builder.e as g.f_2
                        params.m = true
                        builder.h(android.R.string.ok, DialogClickListener(12))
                        params.n = AlertListener(this, userMessage, 1)
                        if (parts.size > 1) {
                            if (!TextUtils.isEmpty(parts[0])) {
                                params.d = parts[0]
                            }
                            params.f = parts[1]
                        } else {
                            params.f = parts[0]
                        }
                        val dialog = builder.c()
                        dialog.setCanceledOnTouchOutside(false)
                        MapUtils.showDialog(dialog)
                        val messageView: View? = dialog.findViewById(android.R.id.message)
                        if (messageView is TextView) {
                            Linkify.addLinks(messageView, Linkify.ALL)
                        }
                        alertShown = true
                    }
                }

                val everyoneMessage = result.everyoneMessage
                if (TextUtils.isEmpty(everyoneMessage)) {
                    SettingsPrefs.setAlertsEveryone(context, null)
                } else {
                    val stored = MapUtils.getPreferences(context).getString("ALERTS_EVERYONE", null)
                    if (stored == null || !HashUtils.hash(everyoneMessage).equals(stored)) {
                        val parts = everyoneMessage.split(",", limit = 2)
                        val builder = J1.e(context)
                        val params = builder.e as g.f_2
                        params.m = true
                        builder.h(android.R.string.ok, DialogClickListener(13))
                        params.n = AlertListener(this, everyoneMessage, 2)
                        if (parts.size > 1) {
                            if (!TextUtils.isEmpty(parts[0])) {
                                params.d = parts[0]
                            }
                            params.f = parts[1]
                        } else {
                            params.f = parts[0]
                        }
                        val dialog = builder.c()
                        dialog.setCanceledOnTouchOutside(false)
                        MapUtils.showDialog(dialog)
                        val messageView: View? = dialog.findViewById(android.R.id.message)
                        if (messageView is TextView) {
                            Linkify.addLinks(messageView, Linkify.ALL)
                        }
                        alertShown = true
                    }
                }
            } else {
                context = activity
                alertShown = false
            }

            // A refresh that brought no alert still tells the user so
            if (isRefresh == true && !alertShown) {
                val builder = J1.e(context)
                (builder.e as g.f_2).m = true
                builder.g(2132019003)
                builder.h(android.R.string.ok, null)
                val dialog = builder.c()
                dialog.setCanceledOnTouchOutside(false)
                MapUtils.showDialog(dialog)
            }
        }
    }
}
