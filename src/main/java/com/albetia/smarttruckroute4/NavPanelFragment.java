/*
 * Drives the on-map navigation panel: it fills the turn, lane, speed, speed-limit, grade, heading,
 * odometer, ETA and nearby-place views from a RouteLeg, and speaks over-speed and steep-grade
 * warnings through TextToSpeechService. onAttach takes the host as the NavPanelListener, and
 * onCreate and onResume copy user settings from the app preferences into fields that the
 * formatting methods read. onViewCreated binds every view and registers timeReceiver, which
 * onDestroyView unregisters together with the layout watchers. Taps on the odometer, ETA, heading,
 * speed-limit and volume views flip display settings, store them at once and redraw, while other
 * taps go to the listener. The main-thread handler runs the delayed notice and list hides, and
 * some steps retry later through posted tasks when views or animations are not ready.
 */
package com.albetia.smarttruckroute4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.skyfishjy.library.RippleBackground;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import androidx.core.content.ContextCompat;

import app.map.util.GpsUtils;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.ui2.HiddenOnLayoutListener;
import app.ui2.LastItemMarginDecoration;
import ui.MainDialogClickListener;
import app.ui2.NavPanelClickListener;
import app.ui2.NavPanelListener;
import app.ui2.NavPanelLayoutListener;
import app.ui2.NavPanelReceiver;
import app.ui2.NavPanelRefreshTask;
import app.ui2.NavPlaceAdapter;
import app.ui2.PanelDeferredTask;
import app.ui2.VisibilityAnimatorListener;


import app.route.GradeInfo;
import app.route.Placemark;
import app.route.RouteLeg;
import app.route.RouteRepository;

import app.settings.PoiFilterPreferencesFragment;
import app.settings.SettingsPrefs;
import app.settings.TruckStopPreferencesFragment;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import tasks.DelayedAction;

import tutorial.TutorialStepListener;

import app.map.util.MapConstants;

import app.map.ViewLayoutWatcher;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class NavPanelFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener,
        SensorEventListener {
    /**
     * Matches a number with exactly one decimal digit after optional leading zeros, split into
     * zeros, integer part and fraction: "007.5" gives "00", "7", ".5", and "0.5" gives "", "0",
     * ".5" because the zeros group backs off to leave a digit for the second group.
     */
    public static final Pattern ONE_DECIMAL_PATTERN = Pattern.compile("^(0*)(\\d+|0)(\\.\\d)$");
    /**
     * Thirty seconds in milliseconds, that is 30 000.
     */
    public static final long DEFAULT_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30L);

    /**
     * Current route; resetViews clears it and then takes the repository's route again if one
     * exists.
     */
    public Route route;
    /**
     * Latest route leg shown by the panel; it is null after resetViews, so the handlers that
     * redraw from it check for null first.
     */
    public RouteLeg tripInfo;
    /**
     * Grade segment now on screen, set by showGradeWarning and cleared by hideGradeWarning.
     */
    public GradeInfo gradeSegment;
    public String currentRegion;
    public String currentCountry;
    public String destinationName;
    public String arrivalTime;

    public View instructionHeader;
    public View instructionDivider;
    public View instructionPanel;
    public ImageView turnIcon;
    public TextView turnDistanceText;
    public TextView turnStreetText;
    public ImageView pipTurnIcon;
    public TextView pipTurnDistanceText;
    public TextView pipTurnStreetText;
    public View exitInfoView; // the mile marker, with exitInfoText and exitInfoSubText
    public TextView exitInfoText;
    public TextView exitInfoSubText;
    public TextView signText;
    public View signCard; // the maneuver after the next one
    public ImageView signIcon;
    public View voiceButton;
    public ImageView voiceIcon;
    public View trafficButton;
    public CardView laneCard;
    /**
     * Six lane slots filled in onViewCreated; updateLaneGuidance only draws lane counts from 1 up
     * to this length.
     */
    public ImageView[] laneImages;
    public View volumeButton;
    public ImageView volumeIcon;
    public ImageView volumeMutedIcon;
    public View bookmarkButton;
    public TextView bookmarkText;
    public View soundButton;
    public ImageView soundIcon;
    public View zoomControls;
    public View zoomButtonsCard;
    public ImageView zoomInButton;
    public ImageView zoomOutButton;
    public View noticePanel;
    public TextView noticeText;
    public View refreshRow;
    public ImageView refreshIcon;
    public View loadingCard;
    public ProgressBar loadingProgress;
    public View expandPanel;
    public View alertButton;
    public ImageView alertIcon;
    public View flagButton;
    public ImageView flagIcon;
    public View cameraButton;
    public ImageView cameraIcon;
    public View reportButton;
    public ImageView reportIcon;
    public View expandToggleButton;
    public ImageView expandToggleIcon;
    public View voiceReportButton;
    public ImageView voiceReportIcon;
    public View bottomPanel;
    public TextView currentTargetText;
    public ImageView headingIcon;
    public TextView headingText; // the course
    public View odometerRowA;
    public TextView odometerText;
    public View odometerRowB;
    public TextView stateOdometerText;
    public TextView stateOdometerSubText;
    public TextView distanceText; // the current speed, with distanceSubText
    public TextView distanceSubText;
    public TextView timeText; // time and distance to the destination, with timeLabel
    public TextView timeLabel;
    public TextView etaText;
    public View destinationRow; // the next stop
    public TextView destinationDistanceText;
    public TextView destinationTimeText;
    public TextView destinationEtaText;
    public View speedLimitPanel;
    public TextView speedLimitText;
    public ImageView speedWarningIcon;
    public View smallSpeedLimitPanel;
    public TextView smallSpeedLimitText;
    public ImageView smallSpeedWarningIcon;
    /**
     * Whichever of the large or small speed-limit panel the PREFS_SHOW_SMALL_SPEED_LIMIT setting
     * picks; the other panel is set to gone.
     */
    public View speedLimitView;
    public TextView headerText;
    public TextView messageText;
    public View gradeCard;
    public ImageView gradeIcon;
    public TextView gradeText;
    public TextView gradeNextText;
    public View listPanel;
    public RippleBackground listRipple;
    public ImageView listToggleIcon;
    public RecyclerView nearbyRecycler;

    /**
     * True selects km/h (factor 3.6 from m/s) and the km/h limit of a leg; false selects mph
     * (factor 2.23694) and the mph limit.
     */
    public boolean metricUnits;
    public boolean showSpeedSign;
    /**
     * When true, the limit status text is built even while the speed is within every limit.
     */
    public boolean alwaysShowSpeedLimit;
    /**
     * User maximum speed; above zero it stands in for a missing posted limit in the status text
     * and is a second over-limit test.
     */
    public int speedLimitThreshold;
    public boolean overSpeedWarn;
    /**
     * Margin above the posted limit within which speeding is drawn in the milder colour and no
     * warning is spoken.
     */
    public int warnMarginSpeed;
    /**
     * Minimum gap between spoken over-speed warnings, converted from a setting given in seconds.
     */
    public long speakIntervalMs;
    /**
     * elapsedRealtime of the last spoken over-speed warning; zero lets the next over-limit check
     * speak at once.
     */
    public long lastSpeakTime;
    public boolean truckStopsNearby;
    public boolean retailOutletsNearby;
    public boolean tollBoothsNearby;
    public boolean surveyEnabled;
    public boolean borderPatrolNearby;
    public boolean mandatoryBrakeNearby;
    public boolean inspectionStopNearby;
    public boolean gasStationsNearby;
    public boolean catScalesNearby;
    public boolean agInspectionNearby;
    public boolean truckScalesNearby;
    public boolean truckParkingNearby;
    public boolean safeHavenNearby;
    public boolean restAreasNearby;
    public boolean truckWashesNearby;
    public boolean speedCamerasNearby;
    public boolean redLightNearby;
    public boolean fitnessNearby;
    public boolean borderCrossingAlert;
    public boolean showStateOdometer;
    public boolean showBothOdometers;
    /**
     * Mirrors the speech setting; toggleVolume flips and stores it, onResume reloads it.
     */
    public boolean ttsEnabled;
    /**
     * Toggled by a long press on either ETA text and passed to the time format so the zone shows
     * even when it equals the local one.
     */
    public boolean showAlwaysTimeZone;
    /**
     * Toggled by a tap on either ETA text; when true formatEta uses the placemark's time zone if
     * it is valid.
     */
    public boolean showDestinationTimeZone;
    public boolean showHighwayShields;
    public boolean showBigHighwayShields;
    public boolean showCurrentTarget;
    public boolean alternateRoadNames;
    /**
     * Reroute distance threshold from settings, read through getToleranceMeters.
     */
    public double rerouteTolerance;
    public boolean warnSteepGrades;
    /**
     * Tri-state course format read by formatCourse: null shows only the direction word, FALSE only
     * degrees, TRUE the direction with the degrees in brackets.
     */
    public Boolean showDegreesMode;
    /**
     * 2000 in metric, otherwise the imperial constant; read through getMaxDistance.
     */
    public double alertDistance;
    /**
     * Text shown in place of unknown values, loaded in onCreate.
     */
    public String placeholderText;
    /**
     * One Date reused and overwritten by formatEta on SDK levels below 26, so each call replaces
     * the time of the previous one.
     */
    public Date currentDate;
    /**
     * Spans built once in onCreate and reused by every text builder; largeSizeSpan scales the
     * marked text by 1.33.
     */
    public RelativeSizeSpan largeSizeSpan;
    public ForegroundColorSpan defaultColorSpan;
    public ForegroundColorSpan overSpeedSpan;
    public ForegroundColorSpan nominalSpeedSpan;
    public ForegroundColorSpan overLimitSpan;
    public StyleSpan boldSpan;
    public int lastZoomLevel;
    public int lastDirection;
    public int lastSpeedColor;
    public boolean showListPanel;
    /**
     * Chooses the _NIGHT preference keys in applyColors.
     */
    public boolean nightMode;
    /**
     * Records the state last passed to setSoundIcon.
     */
    public boolean soundOn;
    /**
     * Set by applyColors from the day or night settings; the two lane colours tint the images in
     * updateLaneGuidance.
     */
    public int arrowColor;
    public int laneActiveColor;
    public int laneOffColor;
    /**
     * Adapter of the horizontal nearby-place list; applyColors pushes the panel colours into it.
     */
    public NavPlaceAdapter nearbyAdapter;
    /**
     * Layout watchers created in onViewCreated and released and nulled in onDestroyView.
     */
    public HiddenOnLayoutListener expandPanelWatcher;
    public NavPanelLayoutListener bottomPanelWatcher;
    public NavPanelLayoutListener voiceButtonWatcher;
    public NavPanelLayoutListener trafficButtonWatcher;
    /**
     * Host activity cast in onAttach; it receives every click this fragment does not handle
     * itself.
     */
    public NavPanelListener listener;
    /**
     * Cleared in resetViews together with the other per-route state.
     */
    public final SparseArray iconCache = new SparseArray<>();
    /**
     * Set when onHiddenChanged starts the tutorial and cleared in onDestroyView; while it is set,
     * consumeBackPress returns true.
     */
    public MaterialShowcaseSequence tutorialSequence = null;
    /**
     * Wall-clock time of the last report or voice-report tap passed on; taps within 8 seconds
     * after it are dropped.
     */
    public long lastClickTime = 0L;
    /**
     * Main-thread handler holding the two delayed hide tasks, so each can be cancelled and posted
     * again.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted 8 seconds after each notice in showNotice; cancelled when the notice is cleared or in
     * resetViews.
     */
    public final NavPanelRefreshTask hideNoticeTask = new NavPanelRefreshTask(this, 0);
    /**
     * Posted 30 seconds after the nearby list slides in; cancelled when the list is shown again or
     * in resetViews.
     */
    public final NavPanelRefreshTask hideListTask = new NavPanelRefreshTask(this, 1);
    /**
     * Registered in onViewCreated with both the context and the local broadcast manager, and
     * unregistered from both in onDestroyView.
     */
    public final NavPanelReceiver timeReceiver = new NavPanelReceiver(this);

    /**
     * Slides a hidden panel back in: it becomes visible, slideTarget returns to translationX 0 and
     * the panel fades to full alpha, both over 500 ms. A panel that is already visible is left
     * alone, so repeated calls do not restart the animation.
     */
    public static void showWithSlide(View panel, View slideTarget) {
        if (panel.getVisibility() != View.VISIBLE) {
            panel.setVisibility(View.VISIBLE);
            slideTarget.animate().setDuration(500L).translationX(0.0F).setInterpolator(new DecelerateInterpolator())
                    .setListener(new VisibilityAnimatorListener(panel, 0, 0));
            panel.animate().setDuration(500L).alpha(1.0F).setInterpolator(new DecelerateInterpolator());
        }
    }

    /**
     * Slides a visible panel out to the right by slideTarget's width minus offsetView's width, so
     * the offset view's strip stays on screen, while the panel fades to alpha 0; the listener
     * receives the final visibility. With a 600 px target and a 120 px offset view the target ends
     * at translationX 480; with no offset view it moves its full width.
     */
    public static void hideWithSlide(View panel, View offsetView, View slideTarget, int visibility, long duration) {
        if (panel.getVisibility() == View.VISIBLE) {
            slideTarget.animate().setDuration(duration)
                    .translationX(slideTarget.getWidth() - (offsetView != null ? offsetView.getWidth() : 0))
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new VisibilityAnimatorListener(panel, visibility, 0));
            panel.animate().setDuration(duration).alpha(0.0F).setInterpolator(new DecelerateInterpolator());
        }
    }

    /**
     * Records the state in soundOn and shows one of two icons for it; setSatelliteMode calls this.
     */
    public final void setSoundIcon(boolean enabled) {
        soundOn = enabled;
        if (enabled) {
            soundIcon.setImageResource(2131820545);
            return;
        }
        soundIcon.setImageResource(2131820546);
    }

    /**
     * A negative value hides the loading card and resets the bar to 0; zero or more shows the card
     * at that value on the 0–100 scale set in onViewCreated. While the card shows, onClick ignores
     * report taps.
     */
    public final void setLoadingProgress(int progress) {
        if (progress < 0) {
            loadingCard.setVisibility(View.GONE);
            loadingProgress.setProgress(0);
            return;
        }
        loadingCard.setVisibility(View.VISIBLE);
        loadingProgress.setProgress(progress);
    }

    /**
     * Builds two texts for a leg: index 0 is the current speed, index 1 the speed-limit status or
     * null when nothing needs showing. The speed arrives in m/s and is converted and rounded; the
     * status colour depends on how far the speed is over the posted limit or the user maximum, and
     * crossing either can trigger a throttled spoken warning.
     */
    public final CharSequence[] buildSpeedTexts(RouteLeg routeLeg) {
        Context context = getContext();
        if (context == null) {
            // Without a context no string resources can be read, so both entries come back null.
            return new CharSequence[]{null, null};
        }
        CharSequence[] texts = new CharSequence[2];
        float speedMps = routeLeg.speed;
        int speedLimitInteger = -1;
        String speedText;
        int speedInteger;
        // -1 marks an unknown speed; speedInteger then stays -1, which can never exceed a positive
        // limit, so no warning follows.
        if (speedMps == -1.0F) {
            speedText = placeholderText;
            speedInteger = -1;
        } else {
            double speedValue;
            double factor;
            if (metricUnits) {
                speedValue = speedMps;
                factor = 3.6;
            } else {
                speedValue = speedMps;
                factor = 2.23694;
            }
            // Example: 25 m/s in imperial units is 25 × 2.23694 = 55.92, rounded to 56; in metric
            // it is 25 × 3.6 = 90.
            speedInteger = Long.valueOf(Math.round(speedValue * factor)).intValue();
            speedText = getString(2132017674, Integer.valueOf(speedInteger));
        }
        // The unit-specific label wraps the number, and only the number is passed to be marked
        // with largeSizeSpan.
        texts[0] = GpsUtils.highlightText(getString(metricUnits ? 2132017838 : 2132017839, speedText), speedText,
                largeSizeSpan);
        int speedLimitValue;
        if (metricUnits) {
            speedLimitValue = routeLeg.speedLimitKmh;
        } else {
            speedLimitValue = routeLeg.speedLimitMph;
        }
        // A posted limit wins; without one the user maximum is shown as the limit, but
        // speedLimitInteger stays -1 so only the user-maximum branch below can apply. With
        // neither, the placeholder is shown.
        String speedLimitText = placeholderText;
        if (speedLimitValue > 0) {
            speedLimitText = getString(2132017674, Integer.valueOf(speedLimitValue));
            speedLimitInteger = speedLimitValue;
        } else {
            int threshold = speedLimitThreshold;
            if (threshold > 0) {
                speedLimitText = getString(2132017674, Integer.valueOf(threshold));
            }
        }
        String statusText = getString(metricUnits ? 2132018890 : 2132018891, speedLimitText);
        // Over a posted limit, speeds below limit plus margin count as nominal: with limit 55 and
        // margin 5, 56 to 59 are nominal and 60 or more are over-speed.
        if (speedLimitInteger > 0 && speedInteger > speedLimitInteger) {
            if (speedInteger < speedLimitInteger + warnMarginSpeed) {
                // The inner call passes the whole status text as the part to mark with the colour
                // span; the outer call marks the limit number with the bold and large spans.
                texts[1] = GpsUtils.highlightText(texts[1] = GpsUtils.highlightText(statusText, statusText,
                        nominalSpeedSpan), speedLimitText, boldSpan, largeSizeSpan);
                return texts;
            }
            texts[1] = GpsUtils.highlightText(texts[1] = GpsUtils.highlightText(statusText, statusText,
                    overSpeedSpan), speedLimitText, boldSpan, largeSizeSpan);
            // Speech needs warnings on, active navigation and more than speakIntervalMs since the
            // last warning; storing the new time restarts the interval.
            if (overSpeedWarn && Application.isNavigating()
                    && SystemClock.elapsedRealtime() - lastSpeakTime > speakIntervalMs) {
                TextToSpeechService.speakText(context, 1, getString(2132018965));
                lastSpeakTime = SystemClock.elapsedRealtime();
                return texts;
            }
        } else {
            // Not over a posted limit, so the user maximum is tested: threshold 65 and speed 70
            // gives the over-limit colour and its own spoken message.
            int threshold = speedLimitThreshold;
            if (threshold > 0 && speedInteger > threshold) {
                texts[1] = GpsUtils.highlightText(texts[1] = GpsUtils.highlightText(statusText, statusText,
                        overLimitSpan), speedLimitText, boldSpan, largeSizeSpan);
                if (overSpeedWarn && Application.isNavigating()
                        && SystemClock.elapsedRealtime() - lastSpeakTime > speakIntervalMs) {
                    TextToSpeechService.speakText(context, 1, getString(2132018966));
                    lastSpeakTime = SystemClock.elapsedRealtime();
                    return texts;
                }
            } else if (alwaysShowSpeedLimit) {
                texts[1] = GpsUtils.highlightText(statusText, speedLimitText, boldSpan, largeSizeSpan);
            }
        }
        return texts;
    }

    /**
     * Shows or hides the grade card for a segment: it shows only with a trip, a non-zero grade, a
     * segment not yet passed and active navigation, and otherwise hides the card, except when
     * navigation is off, which returns leaving the card as it was. Before the segment the card
     * shows the grade plus the distance to its start; inside it shows the grade with the remaining
     * length.
     */
    public final void showGradeWarning(Context context, GradeInfo grade, boolean forceAnnounce) {
        RouteLeg routeLeg = this.tripInfo;
        if (routeLeg != null && grade != null) {
            double gradePercent = grade.gradePercent;
            // A zero grade is treated as no grade and falls through to hideGradeWarning.
            if (gradePercent != 0.0) {
                long position = routeLeg.distanceAlongRoute;
                // A segment that ended behind the current position, such as end 12 000 with
                // position 12 500, also falls through to the hide.
                if (grade.endDistance >= position) {
                    if (!Application.isNavigating()) {
                        return;
                    }
                    this.gradeSegment = grade;
                    if (gradePercent > 0.0) {
                        gradeIcon.setImageDrawable(
                                GpsUtils.getTintedDrawable(context, 2131231564, null, PorterDuff.Mode.SRC_IN));
                    } else {
                        gradeIcon.setImageDrawable(
                                GpsUtils.getTintedDrawable(context, 2131231557, null, PorterDuff.Mode.SRC_IN));
                    }
                    // Speaks only when the card first appears or the caller forces it, so repeated
                    // updates on the same grade stay silent.
                    boolean announce = forceAnnounce || gradeCard.getVisibility() != View.VISIBLE;
                    // The sign is dropped: -6.4 gives "6% GRADE", and the icon and the words
                    // uphill or downhill carry the direction.
                    String formattedGrade = String.format(Locale.US, "%.0f%% GRADE",
                            Double.valueOf(Math.abs(gradePercent)));
                    long currentPosition = this.tripInfo.distanceAlongRoute;
                    // Still before the segment start: the grade goes in the title and the distance
                    // to the start in the second view, as in "Warning! 6% GRADE downhill in"
                    // followed by that distance.
                    if (grade.startDistance > currentPosition) {
                        gradeText.setText(formattedGrade);
                        CharSequence formattedDistance = GpsUtils.formatDistance(context, grade.distanceToStart,
                                metricUnits, false, false, new CharacterStyle[0]);
                        gradeNextText.setText(formattedDistance);
                        gradeNextText.setVisibility(View.VISIBLE);
                        if (announce) {
                            if (gradePercent > 0.0) {
                                TextToSpeechService.speakText(context, 1,
                                        "Warning! " + formattedGrade + " uphill in " + formattedDistance);
                            } else {
                                TextToSpeechService.speakText(context, 1,
                                        "Warning! " + formattedGrade + " downhill in " + formattedDistance);
                            }
                        }
                    } else {
                        // Already inside the segment: title and remaining length share one
                        // two-line text and the second view is hidden and emptied.
                        CharSequence formattedDistance = GpsUtils.formatDistance(context, grade.remainingLength,
                                metricUnits, false, false, new CharacterStyle[0]);
                        String summary = formattedGrade + "\n" + formattedDistance;
                        gradeText.setText(summary);
                        gradeNextText.setVisibility(View.GONE);
                        gradeNextText.setText(null);
                        if (announce) {
                            if (gradePercent > 0.0) {
                                TextToSpeechService.speakText(context, 1,
                                        "Warning! " + formattedGrade + " uphill for " + formattedDistance);
                            } else {
                                TextToSpeechService.speakText(context, 1,
                                        "Warning! " + formattedGrade + " downhill for " + formattedDistance);
                            }
                        }
                    }
                    gradeCard.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
        hideGradeWarning();
    }

    /**
     * Shows a notice or clears it with null. A non-null notice is appended on a new line to any
     * text still shown, so notices stack until the hide task fires.
     */
    public final void showNotice(String notice) {
        Handler mainHandler = handler;
        NavPanelRefreshTask task = hideNoticeTask;
        if (notice == null) {
            noticeText.setText(null);
            noticePanel.setVisibility(View.GONE);
            mainHandler.removeCallbacks(task);
            return;
        }
        if (noticeText.getText().length() > 0) {
            noticeText.append("\n");
            noticeText.append(notice);
        } else {
            noticeText.setText(notice);
        }
        noticePanel.setVisibility(View.VISIBLE);
        // Cancelling before posting restarts the timer, so the panel stays up 8 seconds after the
        // latest notice rather than the first.
        mainHandler.removeCallbacks(task);
        mainHandler.postDelayed(task, 8000);
    }

    /**
     * Swaps the nearby-place list and either slides it in or updates the ripple on the toggle. The
     * swap waits while the RecyclerView is still animating items.
     */
    public final void updateNearbyList(ArrayList items, boolean show) {
        RecyclerView.ItemAnimator animator = nearbyRecycler.getItemAnimator();
        if (animator != null && animator.isRunning()) {
            // Retry once the running item animation has finished.
            new Handler(Looper.getMainLooper()).postDelayed(new PanelDeferredTask(this, items, show), 100L);
            return;
        }
        NavPlaceAdapter adapter = nearbyAdapter;
        // Skipped only when both the new and the current list are null; a null list replacing a
        // filled one still clears the adapter.
        if (items != null || adapter.places != null) {
            adapter.places = items;
            adapter.notifyDataSetChanged();
        }
        // Showing cancels the pending hide, stops the ripple, slides the list in and schedules a
        // hide 30 seconds later.
        if (show) {
            Handler mainHandler = handler;
            NavPanelRefreshTask task = hideListTask;
            mainHandler.removeCallbacks(task);
            listRipple.stopRippleAnimation();
            showWithSlide(nearbyRecycler, listPanel);
            mainHandler.postDelayed(task, 30000L);
            return;
        }
        // Not showing: the ripple runs while the list is hidden but has items, and stops in every
        // other case; a running ripple is not restarted.
        if (nearbyRecycler.getVisibility() != View.VISIBLE && nearbyAdapter.getItemCount() != 0) {
            RippleBackground background = listRipple;
            if (!background.isRippleAnimationRunning()) {
                background.startRippleAnimation();
            }
            return;
        }
        listRipple.stopRippleAnimation();
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        String sensorText = sensor.toString();
        new StringBuilder("onAccuracyChanged()\n").append(sensorText).append("\nAccuracy: ").append(accuracy);
    }

    /**
     * The host activity must implement NavPanelListener; otherwise attaching fails with a
     * ClassCastException that names the context.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (NavPanelListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement NavPanelFragment.NavPanelFragmentListener");
        }
    }

    /**
     * Handles taps by view id; each group returns after handling, and ids outside the groups go to
     * the listener. Setting changes are stored at once with apply() so onResume reads them back
     * unchanged.
     */
    @Override
    public final void onClick(View view) {
        // An open expand panel is closed first by clicking its toggle; the result is not used, so
        // the tap is still handled below.
        consumeBackPress();
        Context context = view.getContext();
        int id = view.getId();
        // Odometer views: each flag change is written to the preferences right away. Then the rows
        // show as state only (row B), both (rows A and B) or total only (row A).
        if (id == 2131428280 || id == 2131428278 || id == 2131428277 || id == 2131428275) {
            // Cycle: total odometer -> state odometer -> both -> total odometer.
            if (showStateOdometer) {
                if (showBothOdometers) {
                    showBothOdometers = false;
                    GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_BOTH_ODOMETERS", false).apply();
                    showStateOdometer = false;
                    GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_STATE_ODOMETER", false).apply();
                } else {
                    showBothOdometers = true;
                    GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_BOTH_ODOMETERS", true).apply();
                }
            } else {
                showBothOdometers = false;
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_BOTH_ODOMETERS", false).apply();
                showStateOdometer = true;
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_STATE_ODOMETER", true).apply();
            }
            if (showStateOdometer) {
                odometerRowA.setVisibility(showBothOdometers ? View.VISIBLE : View.GONE);
                odometerRowB.setVisibility(View.VISIBLE);
                return;
            }
            odometerRowA.setVisibility(View.VISIBLE);
            odometerRowB.setVisibility(View.GONE);
            return;
        }
        // ETA views: flips the destination-zone choice, stores it, says which zone is used and
        // redraws both the destination and next-stop ETA.
        if (id == 2131428167 || id == 2131428168) {
            boolean destinationZone = showDestinationTimeZone = !showDestinationTimeZone;
            GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_LOCAL_TIMEZONE", destinationZone).apply();
            if (showDestinationTimeZone) {
                Toast.makeText(context, "ETA showing Destination's TimeZone", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "ETA showing your TimeZone", Toast.LENGTH_SHORT).show();
            }
            RouteLeg routeLeg = this.tripInfo;
            if (routeLeg != null) {
                etaText.setText(formatEta(routeLeg.destinationMinutes, routeLeg.destinationPlacemark));
                destinationEtaText.setText(formatEta(routeLeg.nextStopMinutes, routeLeg.nextStopPlacemark));
            }
            return;
        }
        // Report and voice-report: passed on at most once every 8 seconds and never while the
        // loading card shows.
        if (id == 2131428477 || id == 2131428220) {
            if (System.currentTimeMillis() - lastClickTime >= 8000L && loadingCard.getVisibility() != View.VISIBLE) {
                lastClickTime = System.currentTimeMillis();
                listener.onNavPanelClick(view);
            }
            return;
        }
        // Speed-limit panels: flips over-speed warnings in the preferences.
        if (id == 2131428178 || id == 2131428174) {
            boolean warn = !overSpeedWarn;
            GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_WARN_OVER_SPEED", warn).apply();
            // The value is read back through SettingsPrefs; the warning icons show while warnings
            // are off and hide while they are on.
            if (!(overSpeedWarn = SettingsPrefs.isWarnOverSpeed(context))) {
                speedWarningIcon.setVisibility(View.VISIBLE);
                smallSpeedWarningIcon.setVisibility(View.VISIBLE);
                return;
            }
            speedWarningIcon.setVisibility(View.GONE);
            smallSpeedWarningIcon.setVisibility(View.GONE);
            // After turning warnings on, lastSpeakTime is reset so the rebuilt speed texts may
            // warn at once, and both limit backgrounds are redrawn.
            RouteLeg routeLeg = this.tripInfo;
            if (routeLeg != null) {
                lastSpeakTime = 0L;
                buildSpeedTexts(routeLeg);
                Drawable drawable = getSpeedLimitDrawable(this.tripInfo);
                speedLimitText.setBackground(drawable);
                smallSpeedLimitText.setBackground(drawable);
            }
            return;
        }
        // Volume button: with speech on and not muted in settings, a tap only opens the volume
        // panel; otherwise it turns speech on or off and tells the listener.
        if (id == 2131428236) {
            if (!SettingsPrefs.isVolumeMuted(context) && ttsEnabled) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager == null) {
                    GpsUtils.showToastMessage(context, 0, "Unable to open volume controls.");
                    return;
                }
                // ADJUST_SAME with FLAG_SHOW_UI shows the system volume panel for the music stream
                // without changing its level.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME,
                        AudioManager.FLAG_SHOW_UI);
                return;
            }
            toggleVolume(context);
            listener.onNavPanelClick(view);
            return;
        }
        if (id == 2131428169 || id == 2131428170) {
            // Cycle: direction -> degrees only -> direction and degrees.
            if (showDegreesMode == null) {
                showDegreesMode = Boolean.FALSE;
            } else {
                showDegreesMode = null;
            }
            // From null the tap gives FALSE; from FALSE or TRUE it gives null. Null removes the
            // key so SettingsPrefs falls back to its default, TRUE would be stored as 1 and FALSE
            // as 0.
            Boolean mode = showDegreesMode;
            if (mode == null) {
                GpsUtils.getAppPreferences(context).edit().remove("PREFS_SHOW_DIRECTION_AND_DEGREES").apply();
            } else if (mode) {
                GpsUtils.getAppPreferences(context).edit().putInt("PREFS_SHOW_DIRECTION_AND_DEGREES", 1).apply();
            } else {
                GpsUtils.getAppPreferences(context).edit().putInt("PREFS_SHOW_DIRECTION_AND_DEGREES", 0).apply();
            }
            // Redraws the heading at once; -1 gives the placeholder when there is no trip.
            RouteLeg routeLeg = this.tripInfo;
            if (routeLeg == null) {
                headingText.setText(formatCourse(-1.0F));
                return;
            }
            headingText.setText(formatCourse(routeLeg.course));
            return;
        }
        // Instruction panel: while the nearby list is visible a tap works the list toggle instead
        // of going to the listener.
        if (id == 2131428184) {
            if (nearbyRecycler.getVisibility() == View.VISIBLE) {
                listToggleIcon.performClick();
                return;
            }
            listener.onNavPanelClick(view);
            return;
        }
        listener.onNavPanelClick(view);
    }

    /**
     * Loads the settings the panel needs before any view exists, so the formatters work from the
     * first update; onResume reloads the same values. Without a context nothing is loaded and the
     * fields keep their Java defaults.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        if (context == null) {
            return;
        }
        placeholderText = getString(2132017853);
        showAlwaysTimeZone = SettingsPrefs.isShowTimezone(context);
        showDestinationTimeZone = SettingsPrefs.isShowLocalTimezone(context);
        showHighwayShields = SettingsPrefs.isShowHighwayShields(context);
        showBigHighwayShields = SettingsPrefs.isShowBigHighwayShields(context);
        // Reading a key stored with another type throws ClassCastException, caught here and below
        // to fall back to the default.
        try {
            showCurrentTarget = GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_CURRENT_TARGET2", true);
        } catch (ClassCastException e) {
            showCurrentTarget = true;
        }
        showDegreesMode = SettingsPrefs.getShowDirectionAndDegrees(context);
        currentDate = new Date();
        // The two red spans are separate objects built from the same colour, one for over-speed
        // and one for over the user maximum.
        largeSizeSpan = new RelativeSizeSpan(1.33F);
        defaultColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, 2131099792));
        overSpeedSpan = new ForegroundColorSpan(ContextCompat.getColor(context, 2131099801));
        nominalSpeedSpan = new ForegroundColorSpan(ContextCompat.getColor(context, 2131099713));
        overLimitSpan = new ForegroundColorSpan(ContextCompat.getColor(context, 2131099801));
        boldSpan = new StyleSpan(Typeface.BOLD);
        metricUnits = SettingsPrefs.isUseMetric(context);
        showSpeedSign = SettingsPrefs.isShowSpeedLimit(context);
        try {
            alwaysShowSpeedLimit = GpsUtils.getAppPreferences(context).getBoolean("PREFS_ALWAYS_SHOW_SPEED_LIMIT",
                    true);
        } catch (ClassCastException e) {
            alwaysShowSpeedLimit = true;
        }
        speedLimitThreshold = SettingsPrefs.getMaxSpeedLimit(context);
        overSpeedWarn = SettingsPrefs.isWarnOverSpeed(context);
        warnMarginSpeed = SettingsPrefs.getOverSpeedThreshold(context);
        // A setting of 30 seconds becomes 30 000 ms.
        speakIntervalMs = TimeUnit.SECONDS.toMillis(SettingsPrefs.getOverSpeedInterval(context));
        alternateRoadNames = SettingsPrefs.isAlternateRoadNames(context);
        alertDistance = metricUnits ? 2000.0 : MapConstants.IMPERIAL_ALERT_DISTANCE;
        rerouteTolerance = SettingsPrefs.getRerouteDistanceThreshold(context);
        try {
            warnSteepGrades = GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_STEEP_GRADES3", false);
        } catch (ClassCastException e) {
            warnSteepGrades = false;
        }
        ttsEnabled = SettingsPrefs.isUseTts(context);
    }

    /**
     * Inflates without attaching; the container only supplies layout parameters.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131624062, container, false);
    }

    /**
     * Undoes what onViewCreated set up, since the fragment can outlive its view.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        Context context = getContext();
        if (context != null) {
            NavPanelReceiver receiver = this.timeReceiver;
            // The receiver was registered twice, once with the context and once with the local
            // broadcast manager, so both registrations are removed.
            context.unregisterReceiver(receiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        // Each watcher is released and nulled so a later view builds fresh ones.
        ViewLayoutWatcher voiceWatcher = voiceButtonWatcher;
        if (voiceWatcher != null) {
            voiceWatcher.release();
            voiceButtonWatcher = null;
        }
        ViewLayoutWatcher trafficWatcher = trafficButtonWatcher;
        if (trafficWatcher != null) {
            trafficWatcher.release();
            trafficButtonWatcher = null;
        }
        ViewLayoutWatcher bottomWatcher = bottomPanelWatcher;
        if (bottomWatcher != null) {
            bottomWatcher.release();
            bottomPanelWatcher = null;
        }
        ViewLayoutWatcher expandWatcher = expandPanelWatcher;
        if (expandWatcher != null) {
            expandWatcher.release();
            expandPanelWatcher = null;
        }
        // Dropping the sequence stops consumeBackPress from reporting the back press as consumed.
        tutorialSequence = null;
    }

    /**
     * When the panel becomes visible and the activity is alive, builds and starts the "nav_panel"
     * tutorial, which the library keys by that id so it is not shown again once finished.
     */
    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            FragmentActivity activity = getActivity();
            if (!GpsUtils.isActivityGone(activity)) {
                MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(activity, "nav_panel");
                int stepCount = 1;
                // The tutorial has already been completed.
                if (sequence.hasFired()) {
                    return;
                }
                this.tutorialSequence = sequence;
                ShowcaseConfig config = new ShowcaseConfig();
                config.setDelay(500L);
                // The tutorial draws over the navigation bar and waits 500 ms between items.
                config.setRenderOverNavigationBar(true);
                config.setDismissTextStyle(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                config.setMaskColor(ContextCompat.getColor(activity, 2131099785));
                // Both text colours are the same resource colour.
                config.setContentTextColor(ContextCompat.getColor(activity, 2131099801));
                config.setDismissTextColor(ContextCompat.getColor(activity, 2131099801));
                this.tutorialSequence.setConfig(config);
                String dismissText = activity.getString(android.R.string.ok);
                // The zoom and sound items are added only when zoom controls are enabled;
                // stepCount then stays 1, else it becomes 0.
                if (SettingsPrefs.isUseZoomControls(activity)) {
                    this.tutorialSequence.addSequenceItem(zoomButtonsCard, "These buttons will zoom in/out of the map.", dismissText);
                    this.tutorialSequence.addSequenceItem(soundButton, "This button will toggle satellite view.", dismissText);
                } else {
                    stepCount = 0;
                }
                this.tutorialSequence.addSequenceItem(refreshRow, "This button will refresh the route.", dismissText);
                // With the two items added below, TutorialStepListener receives 3 when zoom
                // controls are on and 2 when they are off.
                stepCount += 2;
                this.tutorialSequence.addSequenceItem(voiceReportButton,
                        "Use this button to report a detailed road incident using your voice.", dismissText);
                this.tutorialSequence.setOnItemDismissedListener(new TutorialStepListener(this, stepCount));
                // Skips the items that were already shown in an earlier run.
                this.tutorialSequence.start();
            }
        }
    }

    /**
     * Handles long presses: ETA views flip the always-show-zone setting, odometer views open a
     * report or a confirmation dialog, and the volume button toggles speech and refreshes the
     * side-menu shortcuts. It returns false only for ids it does not handle.
     */
    @Override
    public final boolean onLongClick(View view) {
        Context context = view.getContext();
        int id = view.getId();
        if (id != 2131428167 && id != 2131428168) {
            // The volume long press toggles speech here and then continues to the shortcut refresh
            // below.
            if (id == 2131428236) {
                toggleVolume(context);
            }
            // The host must be MainActivity here, not just a NavPanelListener, or this cast
            // throws.
            MainActivity activity = (MainActivity) this.listener;
            int viewId = view.getId();
            // State odometer views open OdometerReportActivity.
            if (viewId == 2131428277 || viewId == 2131428275) {
                activity.startActivity(new Intent(activity, OdometerReportActivity.class));
                return true;
            }
            // Total odometer views ask for confirmation; OK goes to MainDialogClickListener with
            // code 9, Cancel only closes.
            if (viewId == 2131428280 || viewId == 2131428278) {
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
                dialogBuilder.setMessage(2132019027);
                dialogBuilder.setPositiveButton(android.R.string.ok, new MainDialogClickListener(activity, 9));
                dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                GpsUtils.showDialog(dialogBuilder.create());
                return true;
            }
            // Any other id is left unconsumed so the system handles it.
            if (viewId != 2131428236) {
                return false;
            }
            Menu menu = activity.navigationView.getMenu();
            int[] menuIds = {2131427449, 2131427450, 2131427451};
            // Each of the three shortcut items shows its stored label, and an empty label hides
            // the item.
            for (int index = 0; index < 3; index++) {
                int menuId = menuIds[index];
                String title = SettingsPrefs.getShortcutLabel(activity, menuId);
                if (TextUtils.isEmpty(title)) {
                    menu.findItem(menuId).setVisible(false);
                } else {
                    menu.findItem(menuId).setTitle(title).setVisible(true);
                }
            }
        } else {
            // ETA views: flips always-show-zone, stores it, says which mode is on and redraws both
            // ETA texts.
            boolean alwaysZone = showAlwaysTimeZone = !showAlwaysTimeZone;
            GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_SHOW_TIMEZONE", alwaysZone).apply();
            if (showAlwaysTimeZone) {
                Toast.makeText(context, "Always show TimeZone", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Hide TimeZone if same as local", Toast.LENGTH_SHORT).show();
            }
            RouteLeg routeLeg = this.tripInfo;
            if (routeLeg != null) {
                etaText.setText(formatEta(routeLeg.destinationMinutes, routeLeg.destinationPlacemark));
                destinationEtaText.setText(formatEta(routeLeg.nextStopMinutes, routeLeg.nextStopPlacemark));
            }
        }
        return true;
    }

    /**
     * Brings the panel up to date after any pause: colours, picture-in-picture layout, ripple,
     * speech icons, current target and every setting the formatters read. POI and odometer flags
     * are read only here, not in onCreate.
     */
    @Override
    public final void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            applyColors();
            // From SDK 31 the activity is asked directly, on 26 to 30 the stored
            // Application.pipMode is reused, and older devices never use picture-in-picture.
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 26) {
                if (sdk >= 31) {
                    applyPipLayout(activity.isInPictureInPictureMode(), null);
                } else {
                    applyPipLayout(Application.pipMode, null);
                }
            } else {
                applyPipLayout(false, null);
            }
            if (nearbyRecycler.getVisibility() != View.VISIBLE && nearbyAdapter.getItemCount() != 0) {
                RippleBackground background = listRipple;
                if (!background.isRippleAnimationRunning()) {
                    background.startRippleAnimation();
                }
            } else {
                listRipple.stopRippleAnimation();
            }
            // The assignment inside the condition reloads the speech setting; the muted icon shows
            // only while speech is off.
            if (ttsEnabled = SettingsPrefs.isUseTts(activity)) {
                volumeMutedIcon.setVisibility(View.GONE);
            } else {
                volumeMutedIcon.setVisibility(View.VISIBLE);
            }
            boolean showVolume;
            try {
                showVolume = GpsUtils.getAppPreferences(activity).getBoolean("PREFS_SHOW_VOLUME", false);
            } catch (ClassCastException e) {
                showVolume = false;
            }
            // The volume button hides only when its setting is off and speech is on, so with
            // speech off it always shows.
            volumeButton.setVisibility(!showVolume && ttsEnabled ? View.GONE : View.VISIBLE);
            showAlwaysTimeZone = SettingsPrefs.isShowTimezone(activity);
            showDestinationTimeZone = SettingsPrefs.isShowLocalTimezone(activity);
            showHighwayShields = SettingsPrefs.isShowHighwayShields(activity);
            showBigHighwayShields = SettingsPrefs.isShowBigHighwayShields(activity);
            try {
                showCurrentTarget = GpsUtils.getAppPreferences(activity).getBoolean("PREFS_SHOW_CURRENT_TARGET2",
                        true);
            } catch (ClassCastException e) {
                showCurrentTarget = true;
            }
            if (showCurrentTarget) {
                RouteLeg routeLeg = this.tripInfo;
                if (routeLeg != null && !TextUtils.isEmpty(routeLeg.currentTargetName)) {
                    // alternateRoadNames keeps the full target name; otherwise only the part
                    // GpsUtils.getPrimaryPart returns is shown.
                    currentTargetText.setText(alternateRoadNames ? this.tripInfo.currentTargetName
                            : GpsUtils.getPrimaryPart(this.tripInfo.currentTargetName));
                } else {
                    // With no trip or an empty target name a fixed string is shown instead.
                    currentTargetText.setText(2132018889);
                }
                currentTargetText.setVisibility(View.VISIBLE);
            } else {
                currentTargetText.setVisibility(View.GONE);
                currentTargetText.setText(null);
            }
            showDegreesMode = SettingsPrefs.getShowDirectionAndDegrees(activity);
            metricUnits = SettingsPrefs.isUseMetric(activity);
            showSpeedSign = SettingsPrefs.isShowSpeedLimit(activity);
            try {
                alwaysShowSpeedLimit = GpsUtils.getAppPreferences(activity)
                        .getBoolean("PREFS_ALWAYS_SHOW_SPEED_LIMIT", true);
            } catch (ClassCastException e) {
                alwaysShowSpeedLimit = true;
            }
            speedLimitThreshold = SettingsPrefs.getMaxSpeedLimit(activity);
            overSpeedWarn = SettingsPrefs.isWarnOverSpeed(activity);
            // Resetting lastSpeakTime lets the first over-limit reading after a resume speak at
            // once.
            lastSpeakTime = 0L;
            warnMarginSpeed = SettingsPrefs.getOverSpeedThreshold(activity);
            speakIntervalMs = TimeUnit.SECONDS.toMillis(SettingsPrefs.getOverSpeedInterval(activity));
            alternateRoadNames = SettingsPrefs.isAlternateRoadNames(activity);
            // Each nearby-warning flag needs its feature code enabled in the POI filter and its
            // own preference on; every flag is first set false so a disabled feature always ends
            // false.
            truckStopsNearby = PoiFilterPreferencesFragment.isFeatureEnabled(activity, 9522, null)
                    && TruckStopPreferencesFragment.isWarningEnabled(activity, null);
            retailOutletsNearby = false;
            if (PoiFilterPreferencesFragment.isFeatureEnabled(activity, 10000010, null)) {
                try {
                    retailOutletsNearby = GpsUtils.getAppPreferences(activity)
                            .getBoolean("PREFS_WARN_RETAIL_OUTLETS_NEARBY", false);
                } catch (ClassCastException e) {
                    retailOutletsNearby = false;
                }
            }
            tollBoothsNearby = false;
            if (PoiFilterPreferencesFragment.isFeatureEnabled(activity, 10000021, null)) {
                try {
                    tollBoothsNearby = GpsUtils.getAppPreferences(activity)
                            .getBoolean("PREFS_WARN_TOLL_BOOTHS_NEARBY", false);
                } catch (ClassCastException e) {
                    tollBoothsNearby = false;
                }
            }
            // True whenever the weigh-station warning is on; otherwise the survey preference
            // decides, defaulting to true.
            surveyEnabled = true;
            if (!SettingsPrefs.isWarnWeighStationNearby(activity)) {
                try {
                    surveyEnabled = GpsUtils.getAppPreferences(activity)
                            .getBoolean("PREFS_SURVEY_PARTICIPATION_WEIGHSTATION", true);
                } catch (ClassCastException e) {
                    surveyEnabled = true;
                }
            }
            borderPatrolNearby = false;
            if (PoiFilterPreferencesFragment.isFeatureEnabled(activity, 10000025, null)) {
                try {
                    borderPatrolNearby = GpsUtils.getAppPreferences(activity)
                            .getBoolean("PREFS_WARN_BORDER_PATROL_STATION_NEARBY", false);
                } catch (ClassCastException e) {
                    borderPatrolNearby = false;
                }
            }
            mandatoryBrakeNearby = false;
            if (PoiFilterPreferencesFragment.isFeatureEnabled(activity, 10000028, null)) {
                try {
                    mandatoryBrakeNearby = GpsUtils.getAppPreferences(activity)
                            .getBoolean("PREFS_WARN_MANDATORY_BRAKE_STOP_NEARBY", false);
                } catch (ClassCastException e) {
                    mandatoryBrakeNearby = false;
                }
            }
            inspectionStopNearby = false;
            if (PoiFilterPreferencesFragment.isFeatureEnabled(activity, 10000029, null)) {
                try {
                    inspectionStopNearby = GpsUtils.getAppPreferences(activity)
                            .getBoolean("PREFS_WARN_TRUCK_INSPECTION_STOP_NEARBY", false);
                } catch (ClassCastException e) {
                    inspectionStopNearby = false;
                }
            }
            gasStationsNearby = false;
            if (PoiFilterPreferencesFragment.isFeatureEnabled(activity, 5540, null)) {
                try {
                    gasStationsNearby = GpsUtils.getAppPreferences(activity)
                            .getBoolean("PREFS_WARN_GAS_STATIONS_NEARBY", false);
                } catch (ClassCastException e) {
                    gasStationsNearby = false;
                }
            }
            catScalesNearby = false;
            if (PoiFilterPreferencesFragment.isFeatureEnabled(activity, 10000002, null)) {
                try {
                    catScalesNearby = GpsUtils.getAppPreferences(activity)
                            .getBoolean("PREFS_WARN_CAT_SCALES_NEARBY", false);
                } catch (ClassCastException e) {
                    catScalesNearby = false;
                }
            }
            agInspectionNearby = false;
            if (PoiFilterPreferencesFragment.isFeatureEnabled(activity, 10000017, null)) {
                try {
                    agInspectionNearby = GpsUtils.getAppPreferences(activity)
                            .getBoolean("PREFS_WARN_AGRICULTURAL_INSPECTION_STATIONS_NEARBY", false);
                } catch (ClassCastException e) {
                    agInspectionNearby = false;
                }
            }
            truckScalesNearby = false;
            if (PoiFilterPreferencesFragment.isFeatureEnabled(activity, 10000019, null)) {
                try {
                    truckScalesNearby = GpsUtils.getAppPreferences(activity)
                            .getBoolean("PREFS_WARN_TRUCK_SCALES_NEARBY", false);
                } catch (ClassCastException e) {
                    truckScalesNearby = false;
                }
            }
            truckParkingNearby = false;
            if (PoiFilterPreferencesFragment.isFeatureEnabled(activity, 9720, null)) {
                try {
                    truckParkingNearby = GpsUtils.getAppPreferences(activity)
                            .getBoolean("PREFS_WARN_TRUCK_PARKING_NEARBY", false);
                } catch (ClassCastException e) {
                    truckParkingNearby = false;
                }
            }
            safeHavenNearby = false;
            if (PoiFilterPreferencesFragment.isFeatureEnabled(activity, 10000026, null)) {
                try {
                    safeHavenNearby = GpsUtils.getAppPreferences(activity)
                            .getBoolean("PREFS_WARN_TRUCK_PARKING_SAFE_HAVEN_NEARBY", false);
                } catch (ClassCastException e) {
                    safeHavenNearby = false;
                }
            }
            restAreasNearby = false;
            if (PoiFilterPreferencesFragment.isFeatureEnabled(activity, 7897, null)) {
                try {
                    restAreasNearby = GpsUtils.getAppPreferences(activity)
                            .getBoolean("PREFS_WARN_REST_AREAS_NEARBY", false);
                } catch (ClassCastException e) {
                    restAreasNearby = false;
                }
            }
            truckWashesNearby = false;
            if (PoiFilterPreferencesFragment.isFeatureEnabled(activity, 10000003, null)) {
                try {
                    truckWashesNearby = GpsUtils.getAppPreferences(activity)
                            .getBoolean("PREFS_WARN_TRUCK_WASHES_NEARBY", false);
                } catch (ClassCastException e) {
                    truckWashesNearby = false;
                }
            }
            speedCamerasNearby = false;
            if (PoiFilterPreferencesFragment.isFeatureEnabled(activity, 10000005, null)) {
                try {
                    speedCamerasNearby = GpsUtils.getAppPreferences(activity)
                            .getBoolean("PREFS_WARN_SPEED_CAMERAS_NEARBY", false);
                } catch (ClassCastException e) {
                    speedCamerasNearby = false;
                }
            }
            redLightNearby = false;
            if (PoiFilterPreferencesFragment.isFeatureEnabled(activity, 10000009, null)) {
                try {
                    redLightNearby = GpsUtils.getAppPreferences(activity)
                            .getBoolean("PREFS_WARN_RED_LIGHT_CAMERAS_NEARBY", false);
                } catch (ClassCastException e) {
                    redLightNearby = false;
                }
            }
            fitnessNearby = false;
            if (PoiFilterPreferencesFragment.isFeatureEnabled(activity, 10000023, null)) {
                try {
                    fitnessNearby = GpsUtils.getAppPreferences(activity)
                            .getBoolean("PREFS_WARN_FITNESS_CENTERS_NEARBY", false);
                } catch (ClassCastException e) {
                    fitnessNearby = false;
                }
            }
            try {
                borderCrossingAlert = GpsUtils.getAppPreferences(activity).getBoolean("PREFS_WARN_BORDER_CROSSING",
                        true);
            } catch (ClassCastException e) {
                borderCrossingAlert = true;
            }
            alertDistance = metricUnits ? 2000.0 : MapConstants.IMPERIAL_ALERT_DISTANCE;
            try {
                showStateOdometer = GpsUtils.getAppPreferences(activity).getBoolean("PREFS_SHOW_STATE_ODOMETER",
                        false);
            } catch (ClassCastException e) {
                showStateOdometer = false;
            }
            try {
                showBothOdometers = GpsUtils.getAppPreferences(activity).getBoolean("PREFS_SHOW_BOTH_ODOMETERS",
                        false);
            } catch (ClassCastException e) {
                showBothOdometers = false;
            }
            zoomControls.setVisibility(SettingsPrefs.isUseZoomControls(activity) ? View.VISIBLE : View.GONE);
            rerouteTolerance = SettingsPrefs.getRerouteDistanceThreshold(activity);
            try {
                warnSteepGrades = GpsUtils.getAppPreferences(activity).getBoolean("PREFS_WARN_STEEP_GRADES3", false);
            } catch (ClassCastException e) {
                warnSteepGrades = false;
            }
            // Turning steep-grade warnings off also clears any grade card still on screen.
            if (!warnSteepGrades) {
                hideGradeWarning();
            }
            boolean showSmallSpeed;
            try {
                showSmallSpeed = GpsUtils.getAppPreferences(activity).getBoolean("PREFS_SHOW_SMALL_SPEED_LIMIT",
                        true);
            } catch (ClassCastException e) {
                showSmallSpeed = true;
            }
            // The same choice as in onViewCreated, repeated so a changed setting applies on
            // return.
            if (showSmallSpeed) {
                speedLimitPanel.setVisibility(View.GONE);
                speedLimitView = smallSpeedLimitPanel;
            } else {
                smallSpeedLimitPanel.setVisibility(View.GONE);
                speedLimitView = speedLimitPanel;
            }
            // The same row rule as the odometer tap in onClick.
            if (showStateOdometer) {
                odometerRowA.setVisibility(showBothOdometers ? View.VISIBLE : View.GONE);
                odometerRowB.setVisibility(View.VISIBLE);
            } else {
                odometerRowA.setVisibility(View.VISIBLE);
                odometerRowB.setVisibility(View.GONE);
            }
            // Icons show while over-speed warnings are off.
            if (overSpeedWarn) {
                speedWarningIcon.setVisibility(View.GONE);
                smallSpeedWarningIcon.setVisibility(View.GONE);
            } else {
                speedWarningIcon.setVisibility(View.VISIBLE);
                smallSpeedWarningIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * When the activity is gone or only changing configuration, the message text and its movement
     * method are cleared before the base class saves state.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        Activity activity = getActivity();
        if (GpsUtils.isActivityGone(activity) || activity.isChangingConfigurations()) {
            TextView view = messageText;
            if (view != null) {
                view.setText(null);
                messageText.setMovementMethod(null);
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Works only with a last location that has a speed and an event with at least three values at
     * accuracy 3, SensorManager's high-accuracy status.
     */
    @Override
    public final void onSensorChanged(SensorEvent event) {
        Location location = Application.getLastLocation();
        if (location != null && location.hasSpeed()) {
            float speed = location.getSpeed();
            if (event.values.length > 2 && event.accuracy == 3) {
                // The ages of the location fix and of the sensor event are both taken in
                // milliseconds against the same elapsed-realtime clock.
                long nowNanos = SystemClock.elapsedRealtimeNanos();
                Locale locale = Locale.US;
                TimeUnit unit = TimeUnit.NANOSECONDS;
                String.format(locale, "%d  |  Speed: %.1f (%.1f MPH)",
                        Long.valueOf(unit.toMillis(nowNanos - location.getElapsedRealtimeNanos())),
                        Float.valueOf(speed), Double.valueOf(speed * 2.23694));
                String.format(locale, "%d  |  %.1f , %.1f , %.1f",
                        Long.valueOf(unit.toMillis(nowNanos - event.timestamp)),
                        Float.valueOf(event.values[0]), Float.valueOf(event.values[1]),
                        Float.valueOf(event.values[2]));
            }
        }
    }

    /**
     * Binds every view to its field and sets the listeners, creates the layout watchers, sets up
     * the nearby list and registers timeReceiver. The receiver and watchers are undone in
     * onDestroyView, so both methods must change together.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Context context = view.getContext();
        instructionHeader = view.findViewById(2131428183);
        instructionDivider = view.findViewById(2131428190);
        (instructionPanel = view.findViewById(2131428184)).setOnClickListener(this);
        turnIcon = (ImageView) view.findViewById(2131428188);
        turnDistanceText = (TextView) view.findViewById(2131428191);
        turnStreetText = (TextView) view.findViewById(2131428186);
        pipTurnIcon = (ImageView) view.findViewById(2131428189);
        pipTurnDistanceText = (TextView) view.findViewById(2131428192);
        pipTurnStreetText = (TextView) view.findViewById(2131428187);
        (exitInfoView = view.findViewById(2131428204)).setOnClickListener(this);
        exitInfoText = (TextView) view.findViewById(2131428206);
        exitInfoSubText = (TextView) view.findViewById(2131428205);
        signCard = view.findViewById(2131428212);
        signText = (TextView) view.findViewById(2131428214);
        signIcon = (ImageView) view.findViewById(2131428213);
        signCard.setOnClickListener(this);
        laneCard = (CardView) view.findViewById(2131428193);
        (laneImages = new ImageView[6])[0] = (ImageView) view.findViewById(2131428194);
        laneImages[1] = (ImageView) view.findViewById(2131428195);
        laneImages[2] = (ImageView) view.findViewById(2131428196);
        laneImages[3] = (ImageView) view.findViewById(2131428197);
        laneImages[4] = (ImageView) view.findViewById(2131428198);
        laneImages[5] = (ImageView) view.findViewById(2131428199);
        laneCard.setOnClickListener(this);
        volumeButton = view.findViewById(2131428236);
        volumeIcon = (ImageView) view.findViewById(2131428235);
        volumeMutedIcon = (ImageView) view.findViewById(2131428237);
        bookmarkButton = view.findViewById(2131428201);
        bookmarkText = (TextView) view.findViewById(2131428200);
        // The bookmark icon is tinted and set as the left compound drawable only when the drawable
        // loads.
        Integer textColor = ContextCompat.getColor(context, 2131099775);
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        Drawable drawable = GpsUtils.getTintedDrawable(context, 2131231479, textColor, mode);
        if (drawable != null) {
            bookmarkText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        soundButton = view.findViewById(2131428228);
        soundIcon = (ImageView) view.findViewById(2131428227);
        zoomControls = view.findViewById(2131428239);
        zoomButtonsCard = view.findViewById(2131428238);
        (zoomInButton = (ImageView) view.findViewById(2131428240)).setOnClickListener(this);
        (zoomOutButton = (ImageView) view.findViewById(2131428241)).setOnClickListener(this);
        noticePanel = view.findViewById(2131428203);
        noticeText = (TextView) view.findViewById(2131428202);
        refreshRow = view.findViewById(2131428225);
        (refreshIcon = (ImageView) view.findViewById(2131428224)).setOnClickListener(this);
        loadingCard = view.findViewById(2131428223);
        (loadingProgress = (ProgressBar) view.findViewById(2131428222)).setMax(100);
        View expandView = expandPanel = view.findViewById(2131428221);
        // Watchers keep references to their views and are released in onDestroyView.
        expandPanelWatcher = new HiddenOnLayoutListener(expandView);
        (alertButton = view.findViewById(2131428473)).setOnClickListener(this);
        alertIcon = (ImageView) view.findViewById(2131428472);
        (flagButton = view.findViewById(2131428469)).setOnClickListener(this);
        flagIcon = (ImageView) view.findViewById(2131428468);
        (cameraButton = view.findViewById(2131428475)).setOnClickListener(this);
        cameraIcon = (ImageView) view.findViewById(2131428474);
        (reportButton = view.findViewById(2131428477)).setOnClickListener(this);
        reportIcon = (ImageView) view.findViewById(2131428476);
        (expandToggleButton = view.findViewById(2131428471)).setOnClickListener(new NavPanelClickListener(this, 0));
        expandToggleIcon = (ImageView) view.findViewById(2131428470);
        (voiceReportButton = view.findViewById(2131428220)).setOnClickListener(this);
        voiceReportIcon = (ImageView) view.findViewById(2131428219);
        (voiceButton = view.findViewById(2131428218)).setOnClickListener(this);
        voiceButtonWatcher = new NavPanelLayoutListener(this, voiceButton, 0);
        (voiceIcon = (ImageView) view.findViewById(2131428217))
                .setImageDrawable(GpsUtils.getTintedDrawable(context, 2131231522, null, mode));
        voiceIcon.setTag(null);
        (trafficButton = view.findViewById(2131428216)).setOnClickListener(this);
        trafficButtonWatcher = new NavPanelLayoutListener(this, trafficButton, 1);
        (bottomPanel = view.findViewById(2131428162)).setOnClickListener(this);
        bottomPanelWatcher = new NavPanelLayoutListener(this, bottomPanel, 2);
        (currentTargetText = (TextView) view.findViewById(2131428163)).setOnClickListener(this);
        (headingIcon = (ImageView) view.findViewById(2131428170)).setOnClickListener(this);
        (headingText = (TextView) view.findViewById(2131428169)).setOnClickListener(this);
        odometerRowA = view.findViewById(2131428279);
        // The odometer label is only needed for its listeners, so it stays a local.
        View odometerLabel = view.findViewById(2131428280);
        odometerText = (TextView) view.findViewById(2131428278);
        odometerRowB = view.findViewById(2131428276);
        stateOdometerText = (TextView) view.findViewById(2131428277);
        stateOdometerSubText = (TextView) view.findViewById(2131428275);
        distanceText = (TextView) view.findViewById(2131428175);
        distanceSubText = (TextView) view.findViewById(2131428176);
        // The volume button takes both taps and long presses.
        volumeButton.setOnClickListener(this);
        volumeButton.setOnLongClickListener(this);
        bookmarkButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        odometerLabel.setOnClickListener(this);
        odometerText.setOnClickListener(this);
        odometerLabel.setOnLongClickListener(this);
        odometerText.setOnLongClickListener(this);
        stateOdometerText.setOnClickListener(this);
        stateOdometerSubText.setOnClickListener(this);
        stateOdometerText.setOnLongClickListener(this);
        stateOdometerSubText.setOnLongClickListener(this);
        // This view matches no id group in onClick, so its taps go straight to the listener.
        view.findViewById(2131428164).setOnClickListener(this);
        timeText = (TextView) view.findViewById(2131428179);
        timeLabel = (TextView) view.findViewById(2131428165);
        (etaText = (TextView) view.findViewById(2131428167)).setOnClickListener(this);
        etaText.setOnLongClickListener(this);
        destinationRow = view.findViewById(2131428181);
        destinationDistanceText = (TextView) view.findViewById(2131428180);
        destinationTimeText = (TextView) view.findViewById(2131428166);
        (destinationEtaText = (TextView) view.findViewById(2131428168)).setOnClickListener(this);
        destinationEtaText.setOnLongClickListener(this);
        speedLimitPanel = view.findViewById(2131428178);
        speedLimitText = (TextView) view.findViewById(2131428177);
        speedWarningIcon = (ImageView) view.findViewById(2131428172);
        smallSpeedLimitPanel = view.findViewById(2131428174);
        smallSpeedLimitText = (TextView) view.findViewById(2131428173);
        smallSpeedWarningIcon = (ImageView) view.findViewById(2131428171);
        boolean showSmallSpeed;
        try {
            showSmallSpeed = GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SMALL_SPEED_LIMIT", true);
        } catch (ClassCastException e) {
            showSmallSpeed = true;
        }
        if (showSmallSpeed) {
            speedLimitPanel.setVisibility(View.GONE);
            speedLimitView = smallSpeedLimitPanel;
        } else {
            smallSpeedLimitPanel.setVisibility(View.GONE);
            speedLimitView = speedLimitPanel;
        }
        speedLimitPanel.setOnClickListener(this);
        smallSpeedLimitPanel.setOnClickListener(this);
        // overSpeedWarn here is the value loaded in onCreate.
        if (overSpeedWarn) {
            speedWarningIcon.setVisibility(View.GONE);
            smallSpeedWarningIcon.setVisibility(View.GONE);
        } else {
            speedWarningIcon.setVisibility(View.VISIBLE);
            smallSpeedWarningIcon.setVisibility(View.VISIBLE);
        }
        headerText = (TextView) view.findViewById(2131428233);
        messageText = (TextView) view.findViewById(2131428226);
        nearbyRecycler = (RecyclerView) view.findViewById(2131428208);
        // Orientation 0 makes the nearby list scroll horizontally.
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), 0, false);
        nearbyRecycler.setLayoutManager(layoutManager);
        nearbyAdapter = new NavPlaceAdapter(this);
        // Half of the dimension is passed to the decoration.
        int dimensionPixelOffset = getResources().getDimensionPixelOffset(2131166047);
        nearbyRecycler.addItemDecoration(new LastItemMarginDecoration(dimensionPixelOffset / 2));
        nearbyRecycler.setAdapter(nearbyAdapter);
        (gradeCard = view.findViewById(2131428229)).setOnClickListener(new NavPanelClickListener(this, 1));
        gradeIcon = (ImageView) view.findViewById(2131428231);
        gradeText = (TextView) view.findViewById(2131428232);
        gradeNextText = (TextView) view.findViewById(2131428230);
        listPanel = view.findViewById(2131428209);
        listRipple = (RippleBackground) view.findViewById(2131428211);
        (listToggleIcon = (ImageView) view.findViewById(2131428210))
                .setOnClickListener(new NavPanelClickListener(this, 2));
        // One filter covers three app service broadcasts and the system time tick, time zone
        // change and time set actions.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service");
        filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.tripstats_intent_service");
        filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service");
        filter.addAction("android.intent.action.TIME_TICK");
        filter.addAction("android.intent.action.TIMEZONE_CHANGED");
        filter.addAction("android.intent.action.TIME_SET");
        NavPanelReceiver receiver = this.timeReceiver;
        // Flag 4 is ContextCompat.RECEIVER_NOT_EXPORTED, so other apps cannot deliver to this
        // receiver.
        ContextCompat.registerReceiver(context, receiver, filter, 4);
        // The same receiver and filter also listen on the local broadcast manager.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Clears the grade state and empties and hides the card; called when a grade no longer
     * applies, when steep-grade warnings are off and from resetViews.
     */
    public final void hideGradeWarning() {
        gradeSegment = null;
        gradeCard.setVisibility(View.GONE);
        gradeIcon.setImageDrawable(null);
        gradeText.setText(null);
        gradeNextText.setVisibility(View.GONE);
        gradeNextText.setText(null);
    }

    /**
     * Flips speech on or off and stores the new value with SettingsPrefs.
     */
    public final void toggleVolume(Context context) {
        boolean wasEnabled = this.ttsEnabled;
        this.ttsEnabled = !wasEnabled;
        if (!wasEnabled) {
            volumeMutedIcon.setVisibility(View.GONE);
            // When speech comes back on during navigation with a trip, the current leg is queued
            // for announcing.
            if (tripInfo != null && Application.isNavigating()) {
                AnalyzeJobIntentService.enqueueAnnounce(context, tripInfo);
            }
            boolean showVolume;
            try {
                showVolume = GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_VOLUME", false);
            } catch (ClassCastException e) {
                showVolume = false;
            }
            // With speech now on, the button shows only when PREFS_SHOW_VOLUME is set, the same
            // rule as in onResume.
            volumeButton.setVisibility(!showVolume ? View.GONE : View.VISIBLE);
        } else {
            volumeMutedIcon.setVisibility(View.VISIBLE);
            // Turning speech off sends silence to the speech service.
            TextToSpeechService.sendSilence(context, 0L, 0);
        }
        SettingsPrefs.setUseTts(context, this.ttsEnabled);
    }

    /**
     * Stores the picture-in-picture state in Application.pipMode and swaps between the full
     * instruction views and the compact pip views.
     */
    public final void applyPipLayout(boolean isPip, Configuration configuration) {
        Application.pipMode = isPip;
        View header = this.instructionHeader;
        // Views are not bound yet, so the call is posted again 500 ms later with the same
        // arguments.
        if (header == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new PanelDeferredTask(this, isPip, configuration), 500L);
            return;
        }
        if (isPip) {
            header.setVisibility(View.GONE);
            instructionDivider.setVisibility(View.GONE);
            turnDistanceText.setVisibility(View.GONE);
            turnIcon.setVisibility(View.GONE);
            turnStreetText.setVisibility(View.GONE);
            pipTurnDistanceText.setVisibility(View.VISIBLE);
            pipTurnIcon.setVisibility(View.VISIBLE);
            pipTurnStreetText.setVisibility(View.VISIBLE);
            return;
        }
        pipTurnDistanceText.setVisibility(View.GONE);
        pipTurnIcon.setVisibility(View.GONE);
        pipTurnStreetText.setVisibility(View.GONE);
        this.instructionHeader.setVisibility(View.VISIBLE);
        instructionDivider.setVisibility(View.VISIBLE);
        turnDistanceText.setVisibility(View.VISIBLE);
        turnIcon.setVisibility(View.VISIBLE);
        turnStreetText.setVisibility(View.VISIBLE);
    }

    /**
     * Formats now plus timeMinutes as a clock time, with the short time marked large inside a
     * longer form that has seconds and maybe the zone. Returns an empty string when there is no
     * context.
     */
    public final CharSequence formatEta(double timeMinutes, Placemark placemark) {
        int sdk = Build.VERSION.SDK_INT;
        TimeZone destinationTimeZone = null;
        ZoneId destinationZoneId = null;
        if (sdk < 26) {
            Context context = getContext();
            if (context != null) {
                // Minutes are rounded first: 42.6 becomes 43, so the ETA is now plus 2 580 000 ms.
                int minutes = Long.valueOf(Math.round(timeMinutes)).intValue();
                Date date = currentDate;
                long currentTimeMillis = System.currentTimeMillis();
                // Overwrites the shared Date, so the text must be built before another call
                // changes it.
                date.setTime(TimeUnit.MINUTES.toMillis(minutes) + currentTimeMillis);
                DateFormat timeFormat = GpsUtils.getTimeFormat(context);
                DateFormat longTimeFormat;
                if (showDestinationTimeZone) {
                    if (placemark != null) {
                        String timeZoneId = placemark.timeZoneId;
                        if (!TextUtils.isEmpty(timeZoneId)) {
                            // Only ids in TimeZone.getAvailableIDs are used; others are logged and
                            // the device zone stays.
                            if (Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZoneId)) {
                                destinationTimeZone = TimeZone.getTimeZone(timeZoneId);
                            } else {
                                Log.w("STR", "Invalid Time Zone Id: " + timeZoneId);
                            }
                        }
                    }
                    // A destination zone that differs from the device zone forces the zone into
                    // the long format; otherwise showAlwaysTimeZone decides.
                    if (destinationTimeZone != null && !TimeZone.getDefault().equals(destinationTimeZone)) {
                        longTimeFormat = GpsUtils.getTimeFormatWithSeconds(context, true);
                        longTimeFormat.setTimeZone(destinationTimeZone);
                        timeFormat.setTimeZone(destinationTimeZone);
                    } else {
                        longTimeFormat = GpsUtils.getTimeFormatWithSeconds(context, showAlwaysTimeZone);
                    }
                } else {
                    longTimeFormat = GpsUtils.getTimeFormatWithSeconds(context, showAlwaysTimeZone);
                }
                // The long form with seconds is the whole text; the short form is the part marked
                // large.
                return GpsUtils.highlightText(longTimeFormat.format(currentDate), timeFormat.format(currentDate),
                        largeSizeSpan);
            }
        } else {
            // From SDK 26 java.time is used, reusing the patterns of the same DateFormat objects.
            Context context = getContext();
            if (context != null) {
                int minutes = Long.valueOf(Math.round(timeMinutes)).intValue();
                long currentTimeMillis = System.currentTimeMillis();
                Instant instant = Instant.ofEpochMilli(TimeUnit.MINUTES.toMillis(minutes) + currentTimeMillis);
                ZoneId systemZoneId = ZoneId.systemDefault();
                String longFormatted;
                String shortFormatted;
                if (showDestinationTimeZone) {
                    if (placemark != null) {
                        String zoneIdString = placemark.timeZoneId;
                        if (!TextUtils.isEmpty(zoneIdString)) {
                            try {
                                // ZoneId.of throws DateTimeException for an unknown or malformed
                                // id, which is logged and leaves the device zone.
                                destinationZoneId = ZoneId.of(zoneIdString);
                            } catch (DateTimeException e) {
                                Log.w("STR", "Invalid Time Zone Id: " + zoneIdString);
                            }
                        }
                    }
                    // As on older SDKs, only a different destination zone forces the zone into the
                    // text.
                    if (destinationZoneId != null && !systemZoneId.equals(destinationZoneId)) {
                        ZonedDateTime zonedDateTime = instant.atZone(destinationZoneId);
                        longFormatted = zonedDateTime.format(
                                DateTimeFormatter.ofPattern(GpsUtils.getTimeFormatWithSeconds(context, true).toPattern()));
                        shortFormatted = zonedDateTime.format(
                                DateTimeFormatter.ofPattern(GpsUtils.getTimeFormat(context).toPattern()));
                    } else {
                        ZonedDateTime zonedDateTime = instant.atZone(systemZoneId);
                        longFormatted = zonedDateTime.format(DateTimeFormatter.ofPattern(
                                GpsUtils.getTimeFormatWithSeconds(context, showAlwaysTimeZone).toPattern()));
                        shortFormatted = zonedDateTime.format(
                                DateTimeFormatter.ofPattern(GpsUtils.getTimeFormat(context).toPattern()));
                    }
                } else {
                    ZonedDateTime zonedDateTime = instant.atZone(systemZoneId);
                    longFormatted = zonedDateTime.format(DateTimeFormatter.ofPattern(
                            GpsUtils.getTimeFormatWithSeconds(context, showAlwaysTimeZone).toPattern()));
                    shortFormatted = zonedDateTime.format(
                            DateTimeFormatter.ofPattern(GpsUtils.getTimeFormat(context).toPattern()));
                }
                return GpsUtils.highlightText(longFormatted, shortFormatted, largeSizeSpan);
            }
        }
        return "";
    }

    /**
     * Chooses the speed-limit background by the same speed rules as buildSpeedTexts: within the
     * margin over the posted limit, beyond the margin, over the user maximum, or the default.
     * Without the speed sign setting or with an unknown speed it returns the default; without a
     * context it returns null.
     */
    public final Drawable getSpeedLimitDrawable(RouteLeg routeLeg) {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        if (showSpeedSign) {
            float speedMps = routeLeg.speed;
            if (speedMps != -1.0F) {
                double speedValue;
                double factor;
                if (metricUnits) {
                    speedValue = speedMps;
                    factor = 3.6;
                } else {
                    speedValue = speedMps;
                    factor = 2.23694;
                }
                int speed = Long.valueOf(Math.round(speedValue * factor)).intValue();
                int speedLimit;
                if (metricUnits) {
                    speedLimit = routeLeg.speedLimitKmh;
                } else {
                    speedLimit = routeLeg.speedLimitMph;
                }
                // With limit 55 and margin 5 imperial, 57 takes the first tinted image and 62 the
                // second.
                if (speedLimit > 0 && speed > speedLimit) {
                    if (speed < speedLimit + warnMarginSpeed) {
                        return GpsUtils.getTintedDrawable(context, 2131231261, null, PorterDuff.Mode.SRC_IN);
                    }
                    return GpsUtils.getTintedDrawable(context, 2131231262, null, PorterDuff.Mode.SRC_IN);
                }
                // Reached when the posted limit is missing or not exceeded; only then can the user
                // maximum pick its background.
                int threshold = speedLimitThreshold;
                if (threshold > 0 && speed > threshold) {
                    return GpsUtils.getTintedDrawable(context, 2131231252, null, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return GpsUtils.getTintedDrawable(context, 2131231250, null, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Turns a course in degrees into text by showDegreesMode; -1 is an unknown course and gives
     * the placeholder in every mode.
     */
    public final CharSequence formatCourse(float courseDegrees) {
        if (Boolean.FALSE.equals(showDegreesMode)) {
            String degreeText;
            if (courseDegrees == -1.0F) {
                degreeText = placeholderText + getString(2132017842);
            } else {
                // The course is rounded to whole degrees, so 44.6 is shown as 45 followed by the
                // unit string.
                degreeText = String.format(Locale.getDefault(), "%d%s", Integer.valueOf(Math.round(courseDegrees)),
                        getString(2132017842));
            }
            return GpsUtils.highlightText(degreeText, degreeText, largeSizeSpan);
        }
        String cardinalDirection;
        // Eight 45° sectors with the upper bound inclusive: 67.5 falls in the first listed sector
        // and 67.6 in the second.
        if (courseDegrees == -1.0F) {
            cardinalDirection = placeholderText;
        } else if (courseDegrees > 22.5F && courseDegrees <= 67.5F) {
            cardinalDirection = getString(2132017855);
        } else if (courseDegrees > 67.5F && courseDegrees <= 112.5F) {
            cardinalDirection = getString(2132017844);
        } else if (courseDegrees > 112.5F && courseDegrees <= 157.5F) {
            cardinalDirection = getString(2132017862);
        } else if (courseDegrees > 157.5F && courseDegrees <= 202.5F) {
            cardinalDirection = getString(2132017861);
        } else if (courseDegrees > 202.5F && courseDegrees <= 247.5F) {
            cardinalDirection = getString(2132017863);
        } else if (courseDegrees > 247.5F && courseDegrees <= 292.5F) {
            cardinalDirection = getString(2132017864);
        } else if (courseDegrees > 292.5F && courseDegrees <= 337.5F) {
            cardinalDirection = getString(2132017856);
        } else {
            // Catches everything above 337.5 and up to 22.5, plus any value outside the listed
            // ranges.
            cardinalDirection = getString(2132017854);
        }
        if (showDegreesMode == null) {
            return GpsUtils.highlightText(cardinalDirection, cardinalDirection, largeSizeSpan);
        }
        String directionText;
        // TRUE mode puts the degrees in brackets after the direction word.
        if (courseDegrees == -1.0F) {
            directionText = cardinalDirection + " (" + placeholderText + getString(2132017842) + ")";
        } else {
            directionText = String.format(Locale.getDefault(), "%s (%d%s)", cardinalDirection,
                    Integer.valueOf(Math.round(courseDegrees)), getString(2132017842));
        }
        return GpsUtils.highlightText(directionText, directionText, largeSizeSpan);
    }

    /**
     * Reads the seven panel colours from the day or night preference keys, falling back to colour
     * resources, and paints the panels, buttons, icons and texts. It also stores the arrow and
     * lane colours for later drawing and refreshes the nearby adapter only when its colours
     * changed.
     */
    public final void applyColors() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        boolean night = nightMode;
        int headerColor;
        // Each colour follows the same pattern: night key or day key, and the resource default
        // when the key is missing or has another type.
        if (night) {
            try {
                headerColor = GpsUtils.getAppPreferences(context).getInt("PREFS_COLOR_NAVPANEL_1_NIGHT",
                        ContextCompat.getColor(context, 2131099759));
            } catch (ClassCastException e) {
                headerColor = ContextCompat.getColor(context, 2131099759);
            }
        } else {
            try {
                headerColor = GpsUtils.getAppPreferences(context).getInt("PREFS_COLOR_NAVPANEL_1",
                        ContextCompat.getColor(context, 2131099759));
            } catch (ClassCastException e) {
                headerColor = ContextCompat.getColor(context, 2131099759);
            }
        }
        int footerColor;
        if (night) {
            try {
                footerColor = GpsUtils.getAppPreferences(context).getInt("PREFS_COLOR_NAVPANEL_2_NIGHT",
                        ContextCompat.getColor(context, 2131099758));
            } catch (ClassCastException e) {
                footerColor = ContextCompat.getColor(context, 2131099758);
            }
        } else {
            try {
                footerColor = GpsUtils.getAppPreferences(context).getInt("PREFS_COLOR_NAVPANEL_2",
                        ContextCompat.getColor(context, 2131099758));
            } catch (ClassCastException e) {
                footerColor = ContextCompat.getColor(context, 2131099758);
            }
        }
        int textColor;
        if (night) {
            try {
                textColor = GpsUtils.getAppPreferences(context).getInt("PREFS_COLOR_NAVPANEL_TEXT_NIGHT",
                        ContextCompat.getColor(context, 2131099801));
            } catch (ClassCastException e) {
                textColor = ContextCompat.getColor(context, 2131099801);
            }
        } else {
            try {
                textColor = GpsUtils.getAppPreferences(context).getInt("PREFS_COLOR_NAVPANEL_TEXT",
                        ContextCompat.getColor(context, 2131099801));
            } catch (ClassCastException e) {
                textColor = ContextCompat.getColor(context, 2131099801);
            }
        }
        int arrow;
        if (night) {
            try {
                arrow = GpsUtils.getAppPreferences(context).getInt("PREFS_COLOR_NAVPANEL_ARROW_NIGHT",
                        ContextCompat.getColor(context, 2131099795));
            } catch (ClassCastException e) {
                arrow = ContextCompat.getColor(context, 2131099795);
            }
        } else {
            try {
                arrow = GpsUtils.getAppPreferences(context).getInt("PREFS_COLOR_NAVPANEL_ARROW",
                        ContextCompat.getColor(context, 2131099795));
            } catch (ClassCastException e) {
                arrow = ContextCompat.getColor(context, 2131099795);
            }
        }
        // Stored for use outside this method; applyColors itself does not draw with it.
        arrowColor = arrow;
        int laneColor;
        if (night) {
            try {
                laneColor = GpsUtils.getAppPreferences(context).getInt("PREFS_COLOR_NAVPANEL_LANE_ASSIST_NIGHT",
                        ContextCompat.getColor(context, 2131099725));
            } catch (ClassCastException e) {
                laneColor = ContextCompat.getColor(context, 2131099725);
            }
        } else {
            try {
                laneColor = GpsUtils.getAppPreferences(context).getInt("PREFS_COLOR_NAVPANEL_LANE_ASSIST",
                        ContextCompat.getColor(context, 2131099725));
            } catch (ClassCastException e) {
                laneColor = ContextCompat.getColor(context, 2131099725);
            }
        }
        int laneOn;
        if (night) {
            try {
                laneOn = GpsUtils.getAppPreferences(context).getInt("PREFS_COLOR_NAVPANEL_LANE_ASSIST_ON_NIGHT",
                        ContextCompat.getColor(context, 2131099745));
            } catch (ClassCastException e) {
                laneOn = ContextCompat.getColor(context, 2131099745);
            }
        } else {
            try {
                laneOn = GpsUtils.getAppPreferences(context).getInt("PREFS_COLOR_NAVPANEL_LANE_ASSIST_ON",
                        ContextCompat.getColor(context, 2131099745));
            } catch (ClassCastException e) {
                laneOn = ContextCompat.getColor(context, 2131099745);
            }
        }
        laneActiveColor = laneOn;
        int laneOff;
        if (night) {
            try {
                laneOff = GpsUtils.getAppPreferences(context).getInt("PREFS_COLOR_NAVPANEL_LANE_ASSIST_OFF_NIGHT",
                        ContextCompat.getColor(context, 2131099746));
            } catch (ClassCastException e) {
                laneOff = ContextCompat.getColor(context, 2131099746);
            }
        } else {
            try {
                laneOff = GpsUtils.getAppPreferences(context).getInt("PREFS_COLOR_NAVPANEL_LANE_ASSIST_OFF",
                        ContextCompat.getColor(context, 2131099746));
            } catch (ClassCastException e) {
                laneOff = ContextCompat.getColor(context, 2131099746);
            }
        }
        laneOffColor = laneOff;
        laneCard.setCardBackgroundColor(laneColor);
        GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
        // The instruction panel runs header colour to footer colour top to bottom; the bottom
        // panel below uses the reverse order.
        instructionPanel.setBackground(new GradientDrawable(orientation, new int[]{headerColor, footerColor}));
        turnStreetText.setTextColor(textColor);
        turnDistanceText.setTextColor(textColor);
        pipTurnStreetText.setTextColor(textColor);
        pipTurnDistanceText.setTextColor(textColor);
        gradeNextText.setTextColor(textColor);
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        listToggleIcon.setImageDrawable(GpsUtils.getTintedDrawable(context, 2131231448, textColor, mode));
        NavPlaceAdapter adapter = nearbyAdapter;
        // The adapter is only rebuilt and redrawn when a colour really changed, so repeated
        // resumes cost nothing.
        if (adapter.gradientStartColor != headerColor || adapter.gradientEndColor != footerColor
                || adapter.textColor != textColor) {
            adapter.gradientStartColor = headerColor;
            adapter.gradientEndColor = footerColor;
            adapter.textColor = textColor;
            // The adapter's gradient runs from end colour to start colour, reversed from the
            // instruction panel.
            adapter.backgroundDrawable = new GradientDrawable(orientation,
                    new int[]{adapter.gradientEndColor, adapter.gradientStartColor});
            adapter.textColor = textColor;
            adapter.notifyDataSetChanged();
        }
        ((CardView) signCard).setCardBackgroundColor(footerColor);
        signText.setTextColor(textColor);
        ((CardView) trafficButton).setCardBackgroundColor(footerColor);
        ((CardView) voiceButton).setCardBackgroundColor(footerColor);
        ((CardView) noticePanel).setCardBackgroundColor(footerColor);
        noticeText.setTextColor(textColor);
        expandPanel.setBackgroundColor(footerColor);
        alertIcon.setImageDrawable(GpsUtils.getTintedDrawable(context, 2131231492, textColor, mode));
        ((CardView) alertButton).setCardBackgroundColor(footerColor);
        flagIcon.setImageDrawable(GpsUtils.getTintedDrawable(context, 2131231405, textColor, mode));
        ((CardView) flagButton).setCardBackgroundColor(footerColor);
        cameraIcon.setImageDrawable(GpsUtils.getTintedDrawable(context, 2131231502, textColor, mode));
        ((CardView) cameraButton).setCardBackgroundColor(footerColor);
        reportIcon.setImageDrawable(GpsUtils.getTintedDrawable(context, 2131231497, textColor, mode));
        ((CardView) reportButton).setCardBackgroundColor(footerColor);
        expandToggleIcon.setImageDrawable(GpsUtils.getTintedDrawable(context, 2131231472, textColor, mode));
        ((CardView) expandToggleButton).setCardBackgroundColor(footerColor);
        ((CardView) voiceReportButton).setCardBackgroundColor(footerColor);
        voiceReportIcon.setImageDrawable(GpsUtils.getTintedDrawable(context, 2131231500, textColor, mode));
        ((CardView) refreshRow).setCardBackgroundColor(footerColor);
        refreshIcon.setImageDrawable(GpsUtils.getTintedDrawable(context, 2131231499, textColor, mode));
        ((CardView) zoomButtonsCard).setCardBackgroundColor(footerColor);
        zoomInButton.setImageDrawable(GpsUtils.getTintedDrawable(context, 2131231525, textColor, mode));
        zoomOutButton.setImageDrawable(GpsUtils.getTintedDrawable(context, 2131231526, textColor, mode));
        ((CardView) soundButton).setCardBackgroundColor(footerColor);
        ((CardView) volumeButton).setCardBackgroundColor(footerColor);
        volumeIcon.setImageDrawable(GpsUtils.getTintedDrawable(context, 2131231524, textColor, mode));
        volumeMutedIcon.setImageDrawable(GpsUtils.getTintedDrawable(context, 2131231422, null, mode));
        ((CardView) bookmarkButton).setCardBackgroundColor(footerColor);
        bookmarkText.setTextColor(textColor);
        bottomPanel.setBackground(new GradientDrawable(orientation, new int[]{footerColor, headerColor}));
        currentTargetText.setTextColor(textColor);
        // mutate() gives the current-target background its own state, so recolouring it leaves
        // other users of that drawable unchanged.
        GradientDrawable targetBackground = (GradientDrawable) ((GradientDrawable) currentTargetText.getBackground())
                .mutate();
        targetBackground.setColors(new int[]{footerColor, headerColor});
        currentTargetText.setBackground(targetBackground);
        headingIcon.setImageDrawable(GpsUtils.getTintedDrawable(context, 2131231436, textColor, mode));
        headingText.setTextColor(textColor);
        distanceText.setTextColor(textColor);
        TextView subText = this.distanceSubText;
        if (subText != null) {
            subText.setTextColor(textColor);
        }
        destinationDistanceText.setTextColor(textColor);
        destinationTimeText.setTextColor(textColor);
        destinationEtaText.setTextColor(textColor);
        timeText.setTextColor(textColor);
        timeLabel.setTextColor(textColor);
        etaText.setTextColor(textColor);
        // The border width is the density truncated: 2.75 gives 2 px; the corner radius is 6 dp,
        // 16.5 px at that density.
        float density = context.getResources().getDisplayMetrics().density;
        int borderWidth = Float.valueOf(density).intValue();
        GradientDrawable odometerBackground = new GradientDrawable();
        odometerBackground.setCornerRadius(6.0F * density);
        odometerBackground.setStroke(borderWidth, textColor);
        odometerBackground.setColor(footerColor);
        odometerRowA.setBackground(odometerBackground);
        // Both odometer rows share one background drawable object.
        odometerRowB.setBackground(odometerBackground);
        odometerText.setTextColor(textColor);
        stateOdometerText.setTextColor(textColor);
        stateOdometerSubText.setTextColor(textColor);
    }

    /**
     * Redraws lane guidance from the leg's lane data: every lane view is cleared first, then lanes
     * firstLane to lastLane (1-based) get the active image and the rest the off image. Nothing is
     * drawn when the activity is gone, there is no lane data or the lane count is outside 1 to 6.
     */
    public final void updateLaneGuidance(RouteLeg routeLeg) {
        FragmentActivity activity = getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            laneCard.setVisibility(View.GONE);
            for (ImageView laneImage : laneImages) {
                laneImage.setVisibility(View.GONE);
                laneImage.setImageDrawable(null);
            }
            Placemark laneInfo = routeLeg.laneInfo;
            if (laneInfo != null) {
                int totalLaneCount = laneInfo.laneCount;
                if (totalLaneCount > 0 && totalLaneCount <= laneImages.length) {
                    // Converted to 0-based indexes into laneImages.
                    int startLaneIndex = laneInfo.firstLane - 1;
                    int endLaneIndex = laneInfo.lastLane - 1;
                    int laneType = laneInfo.laneTurnType;
                    PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;
                    // Active block at the leftmost lane: the turn code chooses the active arrow,
                    // and unknown codes use the plain active image that the middle case also uses.
                    if (startLaneIndex == 0) {
                        Drawable laneOffImage = GpsUtils.getTintedDrawable(activity, 2131231528, laneOffColor, mode);
                        int activeRes;
                        switch (laneType) {
                            case 1:
                            case 24:
                            case 28:
                            case 100:
                            case 105:
                            case 240000:
                                activeRes = 2131231531;
                                break;
                            case 2:
                            case 5:
                            case 25:
                            case 29:
                            case 32:
                            case 37:
                                activeRes = 2131231537;
                                break;
                            case 10000:
                            case 280000:
                                activeRes = 2131231532;
                                break;
                            default:
                                activeRes = 2131231529;
                                break;
                        }
                        Drawable laneActiveImage = GpsUtils.getTintedDrawable(activity, activeRes, laneActiveColor,
                                mode);
                        int index;
                        // With 4 lanes, first 1 and last 2, indexes 0 and 1 are active and 2 and 3
                        // off.
                        for (index = 0; index <= endLaneIndex; index++) {
                            laneImages[index].setImageDrawable(laneActiveImage);
                            laneImages[index].setVisibility(View.VISIBLE);
                        }
                        for (; index < totalLaneCount; index++) {
                            laneImages[index].setImageDrawable(laneOffImage);
                            laneImages[index].setVisibility(View.VISIBLE);
                        }
                    } else if (endLaneIndex == totalLaneCount - 1) {
                        Drawable laneOffImage = GpsUtils.getTintedDrawable(activity, 2131231528, laneOffColor, mode);
                        int activeRes;
                        switch (laneType) {
                            case 3:
                            case 26:
                            case 30:
                            case 101:
                            case 104:
                            case 260000:
                                activeRes = 2131231534;
                                break;
                            case 4:
                            case 5:
                            case 27:
                            case 31:
                            case 33:
                            case 36:
                                activeRes = 2131231539;
                                break;
                            case 30000:
                            case 300000:
                                activeRes = 2131231535;
                                break;
                            default:
                                activeRes = 2131231529;
                                break;
                        }
                        Drawable laneActiveImage = GpsUtils.getTintedDrawable(activity, activeRes, laneActiveColor,
                                mode);
                        int index;
                        for (index = 0; index < startLaneIndex; index++) {
                            laneImages[index].setImageDrawable(laneOffImage);
                            laneImages[index].setVisibility(View.VISIBLE);
                        }
                        for (; index < totalLaneCount; index++) {
                            laneImages[index].setImageDrawable(laneActiveImage);
                            laneImages[index].setVisibility(View.VISIBLE);
                        }
                    } else {
                        Drawable leftOffImage = GpsUtils.getTintedDrawable(activity, 2131231536, laneOffColor, mode);
                        Drawable laneActiveImage = GpsUtils.getTintedDrawable(activity, 2131231529, laneActiveColor,
                                mode);
                        Drawable rightOffImage = GpsUtils.getTintedDrawable(activity, 2131231538, laneOffColor, mode);
                        int index;
                        for (index = 0; index < startLaneIndex; index++) {
                            laneImages[index].setImageDrawable(leftOffImage);
                            laneImages[index].setVisibility(View.VISIBLE);
                        }
                        for (; index <= endLaneIndex; index++) {
                            laneImages[index].setImageDrawable(laneActiveImage);
                            laneImages[index].setVisibility(View.VISIBLE);
                        }
                        for (; index < totalLaneCount; index++) {
                            laneImages[index].setImageDrawable(rightOffImage);
                            laneImages[index].setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when a back press is used here: an open, laid-out expand panel is closed by
     * clicking its toggle, and otherwise the press counts as used while the tutorial sequence is
     * set.
     */
    public final boolean consumeBackPress() {
        View panel = expandPanel;
        // A width of 0 means the panel has not been laid out yet, so there is nothing on screen to
        // close.
        if (panel != null && panel.getVisibility() == View.VISIBLE && expandPanel.getWidth() != 0) {
            View toggle = this.expandToggleButton;
            if (toggle != null) {
                toggle.performClick();
                return true;
            }
        }
        return tutorialSequence != null;
    }

    /**
     * Clears every per-route view and state: texts, icons, lanes, notice, target, heading, speed,
     * ETA, limits, grade and nearby list. It then takes the repository's route again if one
     * exists, so route ends null only when the repository has none.
     */
    public final void resetViews() {
        route = null;
        tripInfo = null;
        turnIcon.setImageDrawable(null);
        turnDistanceText.setText(null);
        turnStreetText.setText(null);
        pipTurnIcon.setImageDrawable(null);
        pipTurnDistanceText.setText(null);
        pipTurnStreetText.setText(null);
        signCard.setVisibility(View.GONE);
        signIcon.setImageDrawable(null);
        laneCard.setVisibility(View.GONE);
        for (ImageView laneImage : laneImages) {
            laneImage.setVisibility(View.GONE);
            laneImage.setImageDrawable(null);
        }
        Handler mainHandler = handler;
        mainHandler.removeCallbacks(hideNoticeTask);
        noticePanel.setVisibility(View.GONE);
        noticeText.setText(null);
        currentTargetText.setText(null);
        currentTargetText.setVisibility(View.GONE);
        headingText.setText(null);
        distanceText.setText(null);
        TextView subText = this.distanceSubText;
        if (subText != null) {
            subText.setText(null);
        }
        timeText.setText(null);
        timeLabel.setText(null);
        etaText.setText(null);
        destinationRow.setVisibility(View.GONE);
        distanceText.setVisibility(View.VISIBLE);
        destinationDistanceText.setText(null);
        destinationTimeText.setText(null);
        destinationEtaText.setText(null);
        speedLimitPanel.setVisibility(View.GONE);
        speedLimitText.setText(null);
        smallSpeedLimitPanel.setVisibility(View.GONE);
        smallSpeedLimitText.setText(null);
        hideGradeWarning();
        mainHandler.removeCallbacks(hideListTask);
        listRipple.stopRippleAnimation();
        // Duration 0 hides the list at once and visibility 4 (INVISIBLE) keeps its space, leaving
        // the toggle icon's width on screen.
        hideWithSlide(nearbyRecycler, listToggleIcon, listPanel, 4, 0L);
        // Posts DelayedAction with code 22 to run 10 ms later.
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(this, 22), 10L);
        iconCache.clear();
        Route currentRoute = RouteRepository.getInstance().getRoute();
        if (currentRoute != null) {
            route = currentRoute;
        }
    }

    // Other names the callers use for the methods above.

    public final void setSatelliteMode(boolean enabled) {
        // Sets the icon and soundOn through setSoundIcon.
        setSoundIcon(enabled);
    }

    public final void setProgress(int progress) {
        // Same rules as setLoadingProgress, negative hides.
        setLoadingProgress(progress);
    }

    public final void updateRouteList(ArrayList items, boolean show) {
        // Same retry, show and ripple rules as updateNearbyList.
        updateNearbyList(items, show);
    }

    public final void applyThemeColors() {
        // Rereads all colour settings and repaints.
        applyColors();
    }

    /** After the map has loaded: the panel colours are applied again. */
    public final void refresh() {
        // Rereads the day or night colours by the current nightMode.
        applyColors();
    }

    /** Clears the per-route views (resetViews). */
    public final void reset() {
        // Also reattaches the repository's route after clearing.
        resetViews();
    }

    /** The same as formatCourse. */
    public final CharSequence formatBearing(float courseDegrees) {
        // -1 still gives the placeholder.
        return formatCourse(courseDegrees);
    }

    // Other names of the settings above, as the navigation update reads them.

    /** Big highway shields (passed on as the shields' size switch). */
    public final boolean getShowDisplay() {
        // Refreshed from settings in onCreate and onResume.
        return showBigHighwayShields;
    }

    /** Highway shields shown: an exit sign's text then stays on one line. */
    public final boolean getShowBothZones() {
        // Refreshed from settings in onCreate and onResume.
        return showHighwayShields;
    }

    /** Full road names (all " / " parts) instead of only the primary part. */
    public final boolean getShowSpeedLimitAlways() {
        // The same flag picks the full or primary current-target name in onResume.
        return alternateRoadNames;
    }

    /** Truck stop (9522) warnings nearby. */
    public final boolean getOdometerActive() {
        // True only when the filter feature and the truck-stop warning are both enabled; read in
        // onResume only.
        return truckStopsNearby;
    }

    public final double getToleranceMeters() {
        // Loaded from settings in onCreate and onResume.
        return rerouteTolerance;
    }

    public final double getMaxDistance() {
        // Recomputed whenever the units are reloaded: 2000 in metric, the imperial constant
        // otherwise.
        return alertDistance;
    }

    /** The speed-limit panel in use (speedLimitView). */
    public final View getActiveSpeedLimitPanel() {
        // Null until onViewCreated picks a panel.
        return speedLimitView;
    }

    /** The voice shortcut of the side menu: the same as a long press on the volume button. */
    public final void applyShortcut(MainActivity activity) {
        // Flips speech and stores it as a volume long press does, without that press's menu
        // refresh.
        toggleVolume(activity);
    }
}
