package app.ui2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.albetia.route_lib.model.GeoPlace
import com.albetia.route_lib.model.LatLon
import com.albetia.smarttruckroute4.Application
import com.albetia.smarttruckroute4.MainActivity
import com.albetia.smarttruckroute4.NavPanelFragment
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService
import com.albetia.smarttruckroute4.services.PoiJobIntentService
import com.albetia.smarttruckroute4.services.RouteJobIntentService
import app.common.UiHelpers
import geo.GeoUtils
import jobs.JobEnqueuer
import app.map.util.MapConstants
import app.map.util.MapUtils
import app.route.GradeInfo
import app.route.Placemark
import app.route.RouteLeg
import java.util.Locale
import java.util.regex.Pattern

class AccountIntentReceiver(val activity: MainActivity) : BroadcastReceiver() {

    fun handleUpdate(intent: Intent) {
        // Three kinds of update arrive here: repeat the last announcement, show a grade warning,
        // or a new navigation leg. The repeat and grade branches return only when the nav panel
        // has what they need, and otherwise nothing further is done.
        if (intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.route_update_service.extra_repeat_nav_info", false)) {
            // repeat the last announcement
            val panelFragment = activity.navPanelFragment
            if (panelFragment != null) {
                val tripInfo = panelFragment.tripInfo
                if (tripInfo != null) {
                    AnalyzeJobIntentService.enqueueAnnounce(activity, tripInfo)
                    return
                }
            }
        } else if (intent.getBooleanExtra("com.albetia.smarttruckroute4.au.services.broadcast.route_update_service.extra_is_grade_info", false)) {
            // update grade warning
            if (activity.navPanelFragment != null) {
                val gradeInfo: GradeInfo? = MapUtils.getParcelableExtraTyped(
                    intent,
                    "com.albetia.smarttruckroute4.au.services.broadcast.route_update_service.extra_grade_info",
                    GradeInfo::class.java
                )
                // gradeInfo may be null when the extra is absent, and it is passed to
                // showGradeWarning as is.
                activity.navPanelFragment!!.showGradeWarning(activity, gradeInfo, false)
                return
            }
        } else {
            val leg: RouteLeg? = MapUtils.getParcelableExtraTyped(
                intent,
                "com.albetia.smarttruckroute4.au.services.broadcast.route_update_service.extra_nav_info",
                RouteLeg::class.java
            )
            if (leg != null) {
                val routeId = leg.routeId
                // Only legs with routeId 0 update the panel and polylines. Any other route id is
                // ignored.
                if (routeId == 0) {
                    val panelFragment = activity.navPanelFragment
                    // Without a route or a tail placemark there is nothing to compare, so only the
                    // polylines are refreshed.
                    if (panelFragment.route != null && routeId == 0 && leg.tailPlacemark != null) {
                        val fragmentActivityTyped = panelFragment.activity as MainActivity?
                        if (!MapUtils.isActivityGone(fragmentActivityTyped)) {
                            // update navigation instructions
                            val placemark: Placemark? = leg.firstPlacemark
                            if (placemark != null) {
                                val tripInfo = panelFragment.tripInfo
                                // The instruction block is rebuilt only when the first placemark
                                // differs from the one already shown, which avoids redrawing the
                                // same maneuver on every update.
                                if (tripInfo == null || placemark != tripInfo.firstPlacemark) {
                                    val maneuverIcon = MapUtils.getManeuverIcon(fragmentActivityTyped, leg.firstPlacemark, panelFragment.arrowColor)
                                    val firstPlacemark = leg.firstPlacemark
                                    val fragmentActivity = panelFragment.activity
                                    // This stays empty if the activity is gone, so the views are
                                    // still set but show no instruction text.
                                    var instructions: CharSequence? = ""
                                    if (!MapUtils.isActivityGone(fragmentActivity)) {
                                        val type = firstPlacemark.type
                                        val geoPlace = firstPlacemark.geoPlace
                                        instructions = when (type) {
                                            // For these types the place's name is shown
                                            // highlighted, falling back to its address when the
                                            // name is empty. Without a place, generic instruction
                                            // text is built.
                                            9, 12, 90000, 90001, 90002, 90003, 90004, 90005, 90006, 90007, 90008, 90009, 90010 ->
                                                if (geoPlace != null) {
                                                    if (TextUtils.isEmpty(geoPlace.name)) {
                                                        geoPlace.address
                                                    } else {
                                                        MapUtils.highlightText(
                                                            geoPlace.name,
                                                            geoPlace.name,
                                                            panelFragment.largeSizeSpan
                                                        )
                                                    }
                                                } else {
                                                    MapUtils.buildInstructionText(fragmentActivity, firstPlacemark, false, panelFragment.showDisplay, panelFragment.largeSizeSpan)
                                                }
                                            1000 -> panelFragment.getString(2132018863)
                                            1, 2, 3, 4, 6, 15, 16, 17, 24, 25, 26, 27, 104, 105, 106, 107, 10000, 30000, 240000, 260000 -> {
                                                // turn to road (or continue)
                                                val dir = firstPlacemark.targetName
                                                // showSpeedLimitAlways selects the full target name,
                                                // otherwise only its primary part. When the full
                                                // name is used, its " / "-separated parts become
                                                // separate signs. For example, "A / B" gives ["A",
                                                // "B"], and dropLastWhile removes trailing empty
                                                // pieces.
                                                val target = if (panelFragment.showSpeedLimitAlways) dir else MapUtils.getPrimaryPart(dir)
                                                if (target == null) {
                                                    MapUtils.buildInstructionText(fragmentActivity, firstPlacemark, false, panelFragment.showDisplay, panelFragment.largeSizeSpan)
                                                } else {
                                                    MapUtils.buildRoadSigns(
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
                                                // With no target name only the exit sign is shown.
                                                // Otherwise the sign comes first, followed by each "
                                                // / " part of the target.
                                                if (TextUtils.isEmpty(dir)) {
                                                    val sign = firstPlacemark.exitName
                                                    MapUtils.buildRoadSigns(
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
                                                    val target = if (panelFragment.showSpeedLimitAlways) dir else MapUtils.getPrimaryPart(
                                                        dir
                                                    )
                                                    val text = panelFragment.getString(2132018791, sign, target)
                                                    MapUtils.buildRoadSigns(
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
                                                    MapUtils.buildRoadSigns(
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
                                                    val target = if (panelFragment.showSpeedLimitAlways) dir else MapUtils.getPrimaryPart(
                                                        dir
                                                    )
                                                    val text = panelFragment.getString(2132018845, sign, target)
                                                    MapUtils.buildRoadSigns(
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
                                                    MapUtils.buildRoadSigns(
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
                                                    val target = if (panelFragment.showSpeedLimitAlways) dir else MapUtils.getPrimaryPart(
                                                        dir
                                                    )
                                                    val text = panelFragment.getString(2132018848, sign, target)
                                                    MapUtils.buildRoadSigns(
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
                                                // exitOrdinal indexes a string array. An index
                                                // outside the array falls back to a single fallback
                                                // string instead of throwing. The result is
                                                // upper-cased in the default locale.
                                                val cardinal: String? = if (exitOrdinal == null) null else try {
                                                    panelFragment.resources.getStringArray(2130903056)[exitOrdinal]
                                                        .uppercase(Locale.getDefault())
                                                } catch (e: IndexOutOfBoundsException) {
                                                    panelFragment.getString(2132017812)
                                                        .uppercase(Locale.getDefault())
                                                }
                                                // With no road name, the text is either plain or the
                                                // cardinal highlighted inside it. With a road name,
                                                // the cardinal, when present, is the first sign
                                                // before the road's " / " parts.
                                                if (TextUtils.isEmpty(dir)) {
                                                    if (cardinal == null) {
                                                        panelFragment.getString(2132018805)
                                                    } else {
                                                        MapUtils.highlightText(
                                                            panelFragment.getString(2132018802, cardinal),
                                                            cardinal,
                                                            panelFragment.largeSizeSpan
                                                        )
                                                    }
                                                } else {
                                                    val target = if (panelFragment.showSpeedLimitAlways) dir else MapUtils.getPrimaryPart(
                                                        dir
                                                    )
                                                    val text =
                                                        if (cardinal == null) panelFragment.getString(2132018804, target)
                                                        else panelFragment.getString(2132018801, cardinal, target)
                                                    MapUtils.buildRoadSigns(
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
                                                // Same cardinal lookup and fallback as for type 100.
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
                                                        MapUtils.highlightText(
                                                            panelFragment.getString(2132018837, cardinal),
                                                            cardinal,
                                                            panelFragment.largeSizeSpan
                                                        )
                                                    }
                                                } else {
                                                    val target = if (panelFragment.showSpeedLimitAlways) dir else MapUtils.getPrimaryPart(
                                                        dir
                                                    )
                                                    val text =
                                                        if (cardinal == null) panelFragment.getString(2132018839, target)
                                                        else panelFragment.getString(2132018836, cardinal, target)
                                                    MapUtils.buildRoadSigns(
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
                                                // An empty label gives plain text. Otherwise the
                                                // label itself is the only sign.
                                                if (TextUtils.isEmpty(label)) {
                                                    panelFragment.getString(2132018826)
                                                } else {
                                                    val text = panelFragment.getString(2132018824, label)
                                                    MapUtils.buildRoadSigns(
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
                                            else -> MapUtils.buildInstructionText(fragmentActivity, firstPlacemark, false, panelFragment.showDisplay, panelFragment.largeSizeSpan)
                                        }
                                    }
                                    // The same icon and text go to both icon and text pairs so
                                    // that either layout shows the current maneuver.
                                    panelFragment.locationIcon.setImageDrawable(maneuverIcon)
                                    panelFragment.etaText.text = instructions
                                    panelFragment.distanceIcon.setImageDrawable(maneuverIcon)
                                    panelFragment.etaLabel.text = instructions
                                    // The odometer card is hidden whenever a new maneuver is
                                    // shown, and is re-shown below only if a second placemark
                                    // exists.
                                    if (panelFragment.odometerCard.visibility == View.VISIBLE) {
                                        panelFragment.odometerCard.visibility = View.GONE
                                    }
                                    val nextPlacemark: Placemark? = leg.secondPlacemark
                                    if (nextPlacemark != null) {
                                        // The next maneuver's icon is only set when there is one.
                                        // Otherwise the previous icon remains.
                                        panelFragment.headingIcon.setImageDrawable(MapUtils.getManeuverIcon(fragmentActivityTyped, nextPlacemark, panelFragment.arrowColor))
                                    }
                                    panelFragment.updateLaneGuidance(leg)
                                    // This is still the previous leg, because tripInfo is replaced
                                    // only further down. The current GeoPlace is kept when the old
                                    // first placemark had one of these types, and is cleared for
                                    // any other type.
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
                                    panelFragment.showListPanel = false
                                }
                            }
                            // notify records whether leg.time changed. It decides the distance,
                            // lane and odometer refresh here and the grade warning re-show after
                            // tripInfo is replaced.
                            val notify: Boolean
                            val timeLeg = panelFragment.tripInfo
                            if (timeLeg != null && leg.time == timeLeg.time) {
                                notify = false
                            } else {
                                // update distance
                                val distanceText = MapUtils.formatDistance(
                                    fragmentActivityTyped,
                                    leg.time, panelFragment.metricUnits,
                                    false,
                                    false,
                                    panelFragment.largeSizeSpan
                                )
                                panelFragment.distanceText.text = distanceText
                                panelFragment.nextTurnText.text = distanceText
                                val nextTurnDistance = if (panelFragment.metricUnits) 150.0 else MapConstants.FEET_500_METERS
                                // The lane-change card appears when the only remaining maneuver is
                                // the tail and leg.time is within 150 in metric, or
                                // MapConstants.FEET_500_METERS otherwise. leg.time is formatted as
                                // a distance above.
                                if ((leg.tailPlacemark == leg.firstPlacemark) && (leg.time <= nextTurnDistance)) {
                                    // show lane change button card
                                    if (panelFragment.laneButtonCard.visibility != View.VISIBLE) {
                                        panelFragment.laneButtonCard.visibility = View.VISIBLE
                                        (panelFragment.listener as MainActivity).updateMapPadding()
                                        val tailPlacemark = leg.tailPlacemark
                                        // No entrance survey is scheduled for tail placemarks of
                                        // type 90008, 90009 or 90010.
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
                                    if (panelFragment.laneButtonCard.visibility == View.VISIBLE) {
                                        panelFragment.laneButtonCard.visibility = View.GONE
                                        (panelFragment.listener as MainActivity).updateMapPadding()
                                    }
                                }
                                // Near the end of the route the maneuver icon is swapped for a
                                // fixed drawable, and showListPanel marks the swap so it is done
                                // once and can be undone below.
                                if ((leg.tailPlacemark == leg.firstPlacemark) &&
                                    (leg.duration >= leg.tailPlacemark.routeShapeId - 1) && (leg.length > panelFragment.toleranceMeters)
                                ) {
                                    // replace the maneuver icon near the end of the route
                                    if (!panelFragment.showListPanel) {
                                        val icon: Drawable? =
                                            MapUtils.getTintedDrawable(fragmentActivityTyped, 2131231559, null, PorterDuff.Mode.SRC_IN)
                                        panelFragment.locationIcon.setImageDrawable(icon)
                                        panelFragment.distanceIcon.setImageDrawable(icon)
                                        panelFragment.showListPanel = true
                                    }
                                    if (panelFragment.laneAssistCard.visibility == View.VISIBLE) {
                                        panelFragment.laneAssistCard.visibility = View.GONE
                                    }
                                } else {
                                    // restore the maneuver icon
                                    if (panelFragment.showListPanel) {
                                        val firstPlacemark: Placemark? = leg.firstPlacemark
                                        if (firstPlacemark != null) {
                                            val icon: Drawable? = MapUtils.getManeuverIcon(fragmentActivityTyped, firstPlacemark, panelFragment.arrowColor)
                                            panelFragment.locationIcon.setImageDrawable(icon)
                                            panelFragment.distanceIcon.setImageDrawable(icon)
                                        }
                                        panelFragment.showListPanel = false
                                    }
                                    // show or hide odometer, depending on availability of another maneuver
                                    if (leg.secondPlacemark != null) {
                                        if (panelFragment.odometerCard.visibility != View.VISIBLE) {
                                            panelFragment.odometerCard.visibility = View.VISIBLE
                                        }
                                    } else {
                                        if (panelFragment.odometerCard.visibility == View.VISIBLE) {
                                            panelFragment.odometerCard.visibility = View.GONE
                                        }
                                    }
                                    // toggle lane-assist card visibility
                                    if ((leg.firstPlacemark != null) && (leg.time <= panelFragment.maxDistance) && (panelFragment.laneImages[0].visibility == View.VISIBLE)) {
                                        if (panelFragment.laneAssistCard.visibility != View.VISIBLE) {
                                            panelFragment.laneAssistCard.visibility = View.VISIBLE
                                        }
                                    } else {
                                        if (panelFragment.laneAssistCard.visibility == View.VISIBLE) {
                                            panelFragment.laneAssistCard.visibility = View.GONE
                                        }
                                    }
                                }
                                notify = true
                            }
                            // update label
                            val labelLeg = panelFragment.tripInfo
                            // The destination label is redrawn only when it changes. An empty
                            // label falls back to a fixed string, and hiding the text also clears
                            // it.
                            if (labelLeg == null || leg.label != labelLeg.label) {
                                if (panelFragment.showCurrentTarget) {
                                    if (TextUtils.isEmpty(leg.label)) {
                                        panelFragment.destinationText.setText(2132018889)
                                    } else {
                                        panelFragment.destinationText.text =
                                            if ((panelFragment.showSpeedLimitAlways)) leg.label else MapUtils.getPrimaryPart(leg.label)
                                    }
                                    panelFragment.destinationText.visibility = View.VISIBLE
                                } else {
                                    panelFragment.destinationText.visibility = View.GONE
                                    panelFragment.destinationText.text = null
                                }
                            }
                            val headingLeg = panelFragment.tripInfo
                            if (headingLeg == null || leg.endHeading != headingLeg.endHeading) {
                                // update current heading text
                                panelFragment.speedText.text = panelFragment.formatBearing(leg.endHeading)
                            }
                            val speedLeg = panelFragment.tripInfo
                            // The speed texts depend on the start heading and on the start and end
                            // types, so they are rebuilt only when one of these changes. A null
                            // second text hides the panel and clears both limit views.
                            if (speedLeg == null || leg.startHeading != speedLeg.startHeading ||
                                leg.startType != speedLeg.startType || leg.endType != speedLeg.endType
                            ) {
                                // update active speed limit indicator
                                val texts = panelFragment.buildSpeedTexts(leg)
                                panelFragment.lanesText.setText(texts[0], TextView.BufferType.SPANNABLE)
                                val extraText = panelFragment.extraText
                                if (extraText != null) {
                                    extraText.setText(texts[0], TextView.BufferType.SPANNABLE)
                                }
                                val spannable2 = texts[1]
                                if (spannable2 == null) {
                                    panelFragment.activeSpeedLimitPanel.visibility = View.GONE
                                    panelFragment.speedLimitTextPrimary.setText(null)
                                    panelFragment.speedLimitTextSecondary.setText(null)
                                } else {
                                    panelFragment.speedLimitTextPrimary.setText(spannable2, TextView.BufferType.SPANNABLE)
                                    // Both primary and secondary views get the same text and
                                    // background.
                                    panelFragment.speedLimitTextSecondary.setText(texts[1], TextView.BufferType.SPANNABLE)
                                    val background = panelFragment.getSpeedLimitDrawable(leg)
                                    panelFragment.speedLimitTextPrimary.background = background
                                    panelFragment.speedLimitTextSecondary.background = background
                                    panelFragment.activeSpeedLimitPanel.visibility = View.VISIBLE
                                }
                            }
                            // check for steep grades
                            if (panelFragment.warnSteepGrades) {
                                val gradeLeg = panelFragment.tripInfo
                                if (gradeLeg != null) {
                                    val duration = leg.duration
                                    // A new analysis is needed when the leg's duration, passed on
                                    // as the route shape id, changes, or when no grade segment is
                                    // known yet. It is only started while RouteJobIntentService is
                                    // active.
                                    if (duration != gradeLeg.duration || panelFragment.gradeSegment == null) {
                                        val routeShapeId: Long = duration.toLong()
                                        if (RouteJobIntentService.isActive()) {
                                            var alreadyRunning = false
                                            // running is tested and set under the same lock, so
                                            // only one grade analysis is enqueued at a time across
                                            // concurrent updates.
                                            synchronized(AnalyzeJobIntentService.lock) {
                                                if (AnalyzeJobIntentService.running) {
                                                    alreadyRunning = true
                                                } else {
                                                    AnalyzeJobIntentService.running = true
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
                                                    JobEnqueuer.enqueue(
                                                        appContext,
                                                        AnalyzeJobIntentService::class.java,
                                                        2147469647,
                                                        toQuery
                                                    )
                                                } catch (e: Exception) {
                                                    // If building or enqueueing the job throws, the flag
                                                    // is cleared. Otherwise running would stay true and
                                                    // later updates could never start a grade analysis.
                                                    synchronized(AnalyzeJobIntentService.lock) {
                                                        AnalyzeJobIntentService.running = false
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // update total
                            val totalLeg = panelFragment.tripInfo
                            // midDistance is shown as a duration and an ETA to the tail placemark,
                            // and midTime as a distance.
                            if (totalLeg == null || leg.midDistance != totalLeg.midDistance) {
                                panelFragment.streetText.text =
                                    MapUtils.formatDurationMinutes(fragmentActivityTyped, leg.midDistance, false, panelFragment.largeSizeSpan)
                                panelFragment.localEtaText.text = panelFragment.formatEta(leg.midDistance, leg.tailPlacemark)
                            }
                            val midLeg = panelFragment.tripInfo
                            if (midLeg == null || leg.midTime != midLeg.midTime) {
                                panelFragment.streetNameText.text =
                                    MapUtils.formatDistance(fragmentActivityTyped, leg.midTime, panelFragment.metricUnits, false, false, panelFragment.largeSizeSpan)
                            }

                            // update street name
                            val place: GeoPlace? = leg.geoPlace
                            if (place != null) {
                                val placeLeg = panelFragment.tripInfo
                                // The street row is redrawn when the place or the leg's
                                // coordinates change.
                                if (placeLeg == null || place != placeLeg.geoPlace ||
                                    leg.longitude != placeLeg.longitude || leg.latitude != placeLeg.latitude
                                ) {
                                    var arrivalsName = leg.geoPlace.name
                                    if (arrivalsName != null) {
                                        // The pattern accepts an integer with an optional
                                        // fractional part and surrounding whitespace, for example
                                        // " 60 " or "12.5", and nothing else.
                                        val matcher = Pattern.compile("^\\s*(\\d+)(\\.\\d+)?\\s*$").matcher(arrivalsName)
                                        if (matcher.matches()) {
                                            // stack the digits vertically and show the decimal part separately
                                            val digits = matcher.group(1)
                                            // The digits are stacked one per line. The zero-width
                                            // match before every character except the first
                                            // inserts a newline, and trim drops the trailing one.
                                            // For example, "12.5" gives digits "12", which becomes
                                            // "1\n2", and decimals ".5" go to the secondary panel.
                                            // A name that is not purely numeric is shown
                                            // unchanged.
                                            arrivalsName = digits.replace("(?<!^)".toRegex(), "\n").trim { it <= ' ' }
                                            val decimals = matcher.group(2)
                                            if (!TextUtils.isEmpty(decimals)) {
                                                panelFragment.speedLimitPanelSecondary.text = decimals
                                                if (panelFragment.speedLimitPanelSecondary.visibility != View.VISIBLE) {
                                                    panelFragment.speedLimitPanelSecondary.visibility = View.VISIBLE
                                                }
                                            }
                                        }
                                        panelFragment.arrivalText.text = arrivalsName
                                        if (panelFragment.etaRow.visibility != View.VISIBLE) {
                                            panelFragment.etaRow.visibility = View.VISIBLE
                                        }
                                    }
                                }
                            } else if (leg.geoPlace == null && panelFragment.etaRow.visibility != View.GONE) {
                                panelFragment.etaRow.visibility = View.GONE
                                panelFragment.arrivalText.text = null
                                panelFragment.speedLimitPanelSecondary.visibility = View.GONE
                                panelFragment.speedLimitPanelSecondary.text = null
                            }

                            // update lead turn
                            val leadPlacemark: Placemark? = leg.leadPlacemark
                            // Lead-turn views are refreshed when the lead placemark or either tail
                            // value changes. Each text is then redrawn only if its own value
                            // changed.
                            if (leadPlacemark != null) {
                                val leadLeg = panelFragment.tripInfo
                                if (leadLeg == null || leadPlacemark != leadLeg.leadPlacemark ||
                                    leg.tailTime != leadLeg.tailTime || leg.tailDistance != leadLeg.tailDistance
                                ) {
                                    val tailTimeLeg = panelFragment.tripInfo
                                    if (tailTimeLeg == null || leg.tailTime != tailTimeLeg.tailTime) {
                                        panelFragment.headingText.text =
                                            MapUtils.formatDistance(fragmentActivityTyped, leg.tailTime, panelFragment.metricUnits, false, false, panelFragment.largeSizeSpan)
                                    }
                                    val tailDistanceLeg = panelFragment.tripInfo
                                    if (tailDistanceLeg == null || leg.tailDistance != tailDistanceLeg.tailDistance) {
                                        panelFragment.zoneText.text =
                                            MapUtils.formatDurationMinutes(fragmentActivityTyped, leg.tailDistance, false, panelFragment.largeSizeSpan)
                                        panelFragment.zonedEtaText.text = panelFragment.formatEta(leg.tailDistance, leg.leadPlacemark)
                                    }
                                    if (panelFragment.hideRow.visibility != View.VISIBLE) {
                                        panelFragment.hideRow.visibility = View.VISIBLE
                                        // When extraText exists it already shows the speed text,
                                        // so lanesText is hidden while the lead row is visible.
                                        if (panelFragment.extraText != null) {
                                            panelFragment.lanesText.visibility = View.GONE
                                        }
                                    }
                                    if (panelFragment.cancelButton.visibility != View.VISIBLE) {
                                        panelFragment.cancelButton.visibility = View.VISIBLE
                                        (panelFragment.listener as MainActivity).updateMapPadding()
                                    }
                                    // The mute icon's tag marks which drawable is set (TRUE for
                                    // the near variant under 150), so the drawable is only
                                    // reloaded when crossing that threshold.
                                    if (leg.tailTime < 150.0) {
                                        if (panelFragment.muteIcon.tag == null) {
                                            panelFragment.muteIcon.setImageDrawable(MapUtils.getTintedDrawable(fragmentActivityTyped, 2131231523, null, PorterDuff.Mode.SRC_IN))
                                            panelFragment.muteIcon.tag = java.lang.Boolean.TRUE
                                        }
                                    } else {
                                        if (panelFragment.muteIcon.tag != null) {
                                            panelFragment.muteIcon.setImageDrawable(MapUtils.getTintedDrawable(fragmentActivityTyped, 2131231522, null, PorterDuff.Mode.SRC_IN))
                                            panelFragment.muteIcon.tag = null
                                        }
                                    }
                                }
                            } else if (leg.leadPlacemark == null) {
                                if (panelFragment.hideRow.visibility == View.VISIBLE) {
                                    panelFragment.hideRow.visibility = View.GONE
                                    panelFragment.lanesText.visibility = View.VISIBLE
                                }
                                if (panelFragment.cancelButton.visibility == View.VISIBLE) {
                                    panelFragment.cancelButton.visibility = View.GONE
                                    panelFragment.muteIcon.setImageDrawable(MapUtils.getTintedDrawable(fragmentActivityTyped, 2131231522, null, PorterDuff.Mode.SRC_IN))
                                    panelFragment.muteIcon.tag = null
                                    (panelFragment.listener as MainActivity).updateMapPadding()
                                }
                            }

                            // query the enabled POI types in range
                            val poiLeg = panelFragment.tripInfo
                            // The POI query runs only when duration changed, not on every position
                            // update, and only while the activity exists.
                            if ((poiLeg == null || leg.duration != poiLeg.duration) && !MapUtils.isActivityGone(panelFragment.activity)) {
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
                                // With no POI kinds enabled, no query is sent.
                                if (size > 0) {
                                    // The selected type ids are copied into an IntArray in the
                                    // order they were added.
                                    val typesToQuery = IntArray(size)
                                    for (i3 in 0 until size) {
                                        typesToQuery[i3] = selector[i3]
                                    }
                                    val location1: LatLon? = leg.midPoint
                                    val location2: LatLon? = leg.endPoint
                                    val speed = leg.startHeading
                                    val appContext: Context = fragmentActivityTyped!!.applicationContext
                                    val toQuery = UiHelpers.createIntent(
                                        appContext,
                                        PoiJobIntentService::class.java,
                                        "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.query_poi_type_in_range"
                                    )
                                    // The keys and values are paired by position, so the two lists
                                    // must stay in the same order.
                                    toQuery.putExtra(
                                        "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.bundle",
                                        MapUtils.buildBundle(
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
                                    JobEnqueuer.enqueue(
                                        appContext,
                                        PoiJobIntentService::class.java,
                                        2147472647,
                                        toQuery
                                    )
                                }
                            }

                            // update active leg
                            panelFragment.tripInfo = leg
                            // tripInfo now holds the new leg, so every "changed since last update"
                            // check must run above this point. notify is true only when leg.time
                            // changed, so a repeated time does not re-show the grade warning.
                            if (panelFragment.warnSteepGrades && notify) {
                                val gradeSegment = panelFragment.gradeSegment
                                if (gradeSegment != null) {
                                    panelFragment.showGradeWarning(fragmentActivityTyped, gradeSegment, false)
                                }
                            }
                            // announce cached POIs as they are approached
                            var c = 0
                            // Each entry is checked against the leg's start point. A delete is
                            // always followed by break, so at most one entry is removed or
                            // announced per update. Breaking also avoids indexing into a shifted
                            // SparseArray after keyAt/valueAt positions change.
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
                                    // is checked only after DRIVING_DIRECTION_TIMEOUT_MILLI_SECS
                                    // since the last check, to limit distance work on far POIs.
                                    if (lastChecked == -1L || priorDistance < 750.0f ||
                                        (priorDistance > 750.0f) && (checkTime - lastChecked) >= NavPanelFragment.DRIVING_DIRECTION_TIMEOUT_MILLI_SECS
                                    ) {
                                        val poi: GeoPlace? = MapUtils.getParcelableFromBundle(
                                            iconData,
                                            "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_geoplace",
                                            GeoPlace::class.java
                                        )
                                        // An entry with no GeoPlace can never be announced, so it
                                        // is dropped.
                                        if (poi == null) {
                                            panelFragment.iconCache.delete(id)
                                            break
                                        }
                                        val location: LatLon? = leg.startPoint
                                        if (location != null) {
                                            val poiLocation = poi.latLon
                                            val distance = GeoUtils.distanceBetween(
                                                location.latitude,
                                                location.longitude,
                                                poiLocation.latitude,
                                                poiLocation.longitude
                                            )
                                            // Within 61 m the POI is shown for 10000 ms and
                                            // forgotten, so it is announced once.
                                            if (distance <= 61.0f) {
                                                fragmentActivityTyped!!.loadListener.show(poi, 10000L)
                                                panelFragment.iconCache.delete(id)
                                                break
                                            }
                                            // The distance did not shrink since the last check, so
                                            // the POI has been passed or is not being approached.
                                            // It is still shown if it was under 750 m, and is
                                            // dropped either way. The -1 default means there is no
                                            // prior distance, and that case never counts as moving
                                            // away.
                                            if ((priorDistance != -1.0f) && (priorDistance <= distance)) {
                                                if (distance < 750.0f) {
                                                    fragmentActivityTyped!!.loadListener.show(poi, 10000L)
                                                }
                                                panelFragment.iconCache.delete(id)
                                                break
                                            }
                                            // The distance and time are stored back into the
                                            // cached Bundle in place. The next update compares
                                            // against them and applies the recheck timeout.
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
                    // Polylines are refreshed for every routeId-0 leg, even when the activity is
                    // gone or the panel has no route.
                    activity.updateRoutePolylines(leg, false)
                }
            }
        }
    }
}
