/*
 * Static helpers for a navigation map screen turn route data into display text and camera moves.
 * They format times, durations, distances and bearings as styled text, and turn a Placemark's
 * maneuver and road names into instruction text with US highway shield images. They also aim a
 * Google Map at GPS fixes. buildInstructionText feeds buildRoadSigns, which calls buildShieldSign
 * once per road, and these and the other text helpers end in highlightRange. The lazily filled
 * static ImageSpans, drawableCache and markerIconCache are shared by all callers, savedZoom
 * carries the last auto zoom between camera updates, and animateCamera reads cameraState to build
 * on a camera move in progress.
 */
package app.map.util;

import events.EventContext;

import androidx.core.content.res.ResourcesCompat;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.MetricVehicle;
import com.albetia.route_lib.model.SAEVehicle;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.WebActivity;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import app.common.UiHelpers;

import com.google.maps.android.ui.IconGenerator;


import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import androidx.appcompat.app.AlertDialog;

import database.CursorWindowProvider;


import app.util.Checksums;


import app.geo.GeoUtils;

import app.route.Placemark;
import app.route.RouteRepository;

import app.settings.SettingsPrefs;
import app.settings.VehicleDefaults;

import app.ui2.CancelListener;
import app.ui2.DialogClickListener2;
import app.ui2.VisibilityAnimatorListener;

import app.preference.dialog.EditPairDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Objects;

/**
 * Holds only static members and is declared abstract, so it is used without instances; every
 * helper takes its Context, map or view as an argument.
 */
public abstract class GpsUtils {
    /**
     * Last zoom level produced by the auto-zoom branch of updateCameraToLocation or
     * updateCameraForSpeed. Both methods fall back to it when their auto-zoom step is skipped
     * because the previous update was too recent, so the camera keeps the last computed zoom
     * instead of jumping; while it is null, animateCamera keeps the current zoom.
     */
    public static Float savedZoom;

    /**
     * Read by animateCamera: when it is non-null and its active flag is set, null camera arguments
     * are taken from its pending second-leg position, or from its own position, rather than from
     * the map's current camera.
     */
    public static CameraMoveCallback cameraState;

    /**
     * Satellite-line icon spans for buildGpsStatusText, created on first use and reused by every
     * later call: gpsSpan is untinted and gpsSpanAlt carries the highlight color. Because each
     * span is built only once, its drawable keeps the tint and bounds resolved from the Context of
     * the first call.
     */
    public static ImageSpan gpsSpan;
    public static ImageSpan gpsSpanAlt;

    /**
     * Satellite icon tinted with the warning color, chosen whenever fewer than five satellites are
     * reported, whatever the highlighted flag says.
     */
    public static ImageSpan gpsSatelliteSpan;

    /**
     * Accuracy-line icon spans, following the same pattern as the satellite spans: plain,
     * highlighted, and a warning variant used when the fix has no accuracy or its radius is worse
     * than 15.24 m.
     */
    public static ImageSpan gpsAccuracySpan;
    public static ImageSpan gpsAccuracySpanAlt;
    public static ImageSpan gpsAccuracyWarnSpan;

    /**
     * Altitude-line icon spans; the warning variant is used whenever the Location reports no
     * altitude.
     */
    public static ImageSpan gpsAltitudeSpan;
    public static ImageSpan gpsAltitudeSpanAlt;
    public static ImageSpan gpsAltitudeWarnSpan;

    /**
     * Icon spans for buildEventSpan. Unlike the GPS spans, the highlighted variant here is the
     * untinted one and the normal variant carries a color.
     */
    public static ImageSpan eventSpan;
    public static ImageSpan eventSpanAlt;

    /**
     * Icon spans for buildIconSpan: iconSpan is untinted and iconSpanAlt carries the highlight
     * color.
     */
    public static ImageSpan iconSpan;
    public static ImageSpan iconSpanAlt;

    public static ImageSpan tintedIconSpan;
    public static ImageSpan untintedIconSpan;

    /**
     * Sixty, taken from TimeUnit; the duration formatters divide by it and take remainders to
     * split a minute count into hours and minutes.
     */
    public static final int minutesPerHour = Long.valueOf(TimeUnit.HOURS.toMinutes(1L)).intValue();

    /**
     * Tinted drawables from getTintedDrawable, keyed by resource id, color and blend mode. Only
     * requests with a color are stored, and the stored Drawable object itself is handed back on
     * every later hit.
     */
    public static final HashMap drawableCache;
    /**
     * BitmapDescriptors from getMarkerIcon, keyed by resource id, requested width, requested
     * height and color; this class only adds entries.
     */
    public static final HashMap markerIconCache;

    // Every dialog shown through showDialog
    public static final ArrayList shownDialogs;

    static {
        Long.valueOf(TimeUnit.DAYS.toMinutes(1L)).intValue();
        drawableCache = new HashMap<>();
        markerIconCache = new HashMap<>();
        shownDialogs = new ArrayList<>();
    }

    /**
     * Builds a new formatter on each call, in the default locale, from one of two string-resource
     * patterns picked by the device's 24-hour setting.
     */
    public static SimpleDateFormat getTimeFormat(Context context) {
        return new SimpleDateFormat(context.getString(DateFormat.is24HourFormat(context) ? 2132017681 : 2132017678),
                Locale.getDefault());
    }

    // Case-insensitive variant of highlightRange, searching from 0 up to end
    public static CharSequence highlightIgnoreCase(String text, CharSequence[] parts, int end,
            CharacterStyle... styles) {
        // Null text or parts, a negative end, or an empty parts array return the text unchanged,
        // without making a copy.
        if (text != null && parts != null && end >= 0) {
            int length = parts.length;
            if (length == 0) {
                return text;
            }
            // Matching runs on a lower-cased copy, but the spans are placed on the original text
            // at the same offsets, which assumes that lower-casing leaves the length of text
            // unchanged.
            SpannableString lowerText = toLowerCaseSpanned(text);
            int[] starts = new int[length];
            int[] ends = new int[length];
            // Parts are searched in order, and each search starts where the previous match ended,
            // so parts must appear in the text in the same order. Example: text "Main St and Oak"
            // with parts {"oak", "main"} finds "oak" at 12 and moves from to 15, so "main" is not
            // found and only "Oak" is styled.
            int from = 0;
            for (int index = 0; index < length; index++) {
                SpannableString lowerPart = toLowerCaseSpanned(parts[index]);
                int indexOf = TextUtils.indexOf(lowerText, lowerPart, from, end);
                starts[index] = indexOf;
                // A missing part records -1 and leaves from where it was, so the next part is
                // searched from the same place.
                if (indexOf == -1) {
                    ends[index] = -1;
                } else {
                    from = lowerPart.length() + indexOf;
                    ends[index] = from;
                }
            }
            // The spans go onto a copy of the original text, so the displayed casing is kept.
            SpannableString result = new SpannableString(text);
            for (CharacterStyle style : styles) {
                for (int index = 0; index < length; index++) {
                    if (starts[index] != -1) {
                        // CharacterStyle.wrap gives a fresh span object for each range, because a
                        // single span instance can be attached to only one range of a Spannable.
                        // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
                        result.setSpan(CharacterStyle.wrap(style), starts[index], ends[index], 33);
                    }
                }
            }
            return result;
        }
        return text;
    }

    /**
     * Returns the localized full weekday name for day 0 to 7, where 0 and 7 both mean Sunday and 1
     * means Monday. On API 26+ DayOfWeek.of throws DateTimeException for values outside 1 to 7
     * after the 0 mapping.
     */
    public static String getDayName(int day) {
        if (Build.VERSION.SDK_INT >= 26) {
            // 0 is mapped to DayOfWeek's Sunday value of 7; 1 to 7 pass through as ISO days,
            // Monday first.
            return DayOfWeek.of(day == 0 ? DayOfWeek.SUNDAY.getValue() : day)
                    .getDisplayName(TextStyle.FULL, Locale.getDefault());
        }
        // Older APIs format a fixed calendar day instead. The hard-coded year and month (month
        // index 4, since Calendar months start at 0) begin on a Sunday, so day-of-month day + 1
        // gives Sunday for 0 and 7 and Monday for 1, matching the branch above.
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(new GregorianCalendar(2022, 4, ++day).getTime());
    }

    /**
     * Replaces one road name inside text with an image of its US highway shield, or styles that
     * road name with the given styles when no shield applies. The shield layout is chosen from the
     * shield type, state and aux code, and the inflated view is filled with the route number and
     * banner texts. IconGenerator renders the view to a bitmap, which is attached as a
     * ShieldImageSpan over the first occurrence of label that has no ImageSpan yet. buildRoadSigns
     * chains calls, passing each result back in as text for the next road.
     */
    public static CharSequence buildShieldSign(ContextWrapper wrapper, SpannableString text, String label,
            Integer shieldType, String routeNumber, String heading, String aux, String country, String state,
            boolean highDensity, Integer iconHeight, CharacterStyle... styles) {
        // auxType starts as the placemark's aux code. Branches below may clear it when the layout
        // already shows that code, or rewrite it, and what is left becomes the banner label at the
        // end.
        String auxType = aux;
        CharSequence routeText;
        Integer type;
        String number;
        // In Texas, the two literal names and labels matching Checksums.ranchPattern or
        // countyRoadPattern are forced to shield type 2 with the whole label as the number. They
        // therefore reach the state table even when the placemark supplied another type or none.
        if ("US".equals(country) && "TX".equals(state)) {
            String labelText = label.toString();
            if ("NASA RD 1".equals(labelText) || "RANCH ROAD 1".equals(labelText)
                    || labelText.matches(Checksums.ranchPattern.pattern())
                    || labelText.matches(Checksums.countyRoadPattern.pattern())) {
                type = 2;
                number = label.toString();
                routeText = number;
            } else {
                type = shieldType;
                number = routeNumber;
                routeText = number;
            }
        } else {
            type = shieldType;
            number = routeNumber;
            routeText = number;
        }
        // A shield is built only for a non-empty label, a non-null type and country "US"; anything
        // else skips straight to the plain-highlight fallback at the end of the method.
        if (!TextUtils.isEmpty(label) && type != null && "US".equals(country)) {
            // The shield font is used for numbers longer than two characters unless the type is 3.
            // Example: type 1 with "101" sets the flag and "95" does not; some state cases below
            // force it on.
            int useShieldFont = number.length() > 2 && type.intValue() != 3 ? 1 : 0;
            int typeValue = type;
            // Default banner word, kept only when auxType ends up as "BR"; see the aux label step
            // after the branches.
            String auxLabel = "BUS";
            String secondText = null;
            int layoutId;
            String bannerText;
            String suffixText;
            int topBannerId;
            String topText;
            // Type dispatch, matching the types buildRoadSigns assigns: 0 for
            // Checksums.interstatePattern matches (the else branch at the bottom), 1 for
            // usRoutePattern, 2 for stateRoutePattern (the state table), 3 for plainRoutePattern
            // and 4 for countyRoutePattern. Other values produce no layout.
            if (typeValue != 0) {
                if (typeValue != 1) {
                    if (typeValue == 2) {
                        int stateIndex;
                        // Translates the two-letter state code into an index used only by the
                        // switch below. Any code not listed yields -1, which the switch's default
                        // sends to the no-shield exit.
                        switch (state) {
                            case "AK":
                                stateIndex = 0;
                                break;
                            case "AL":
                                stateIndex = 1;
                                break;
                            case "AR":
                                stateIndex = 2;
                                break;
                            case "AZ":
                                stateIndex = 3;
                                break;
                            case "CA":
                                stateIndex = 4;
                                break;
                            case "CO":
                                stateIndex = 5;
                                break;
                            case "CT":
                                stateIndex = 6;
                                break;
                            case "DC":
                                stateIndex = 7;
                                break;
                            case "DE":
                                stateIndex = 8;
                                break;
                            case "FL":
                                stateIndex = 9;
                                break;
                            case "GA":
                                stateIndex = 10;
                                break;
                            case "IA":
                                stateIndex = 11;
                                break;
                            case "ID":
                                stateIndex = 12;
                                break;
                            case "IL":
                                stateIndex = 13;
                                break;
                            case "IN":
                                stateIndex = 14;
                                break;
                            case "KS":
                                stateIndex = 15;
                                break;
                            case "KY":
                                stateIndex = 16;
                                break;
                            case "LA":
                                stateIndex = 17;
                                break;
                            case "MA":
                                stateIndex = 18;
                                break;
                            case "MD":
                                stateIndex = 19;
                                break;
                            case "ME":
                                stateIndex = 20;
                                break;
                            case "MI":
                                stateIndex = 21;
                                break;
                            case "MN":
                                stateIndex = 22;
                                break;
                            case "MO":
                                stateIndex = 23;
                                break;
                            case "MS":
                                stateIndex = 24;
                                break;
                            case "MT":
                                stateIndex = 25;
                                break;
                            case "NC":
                                stateIndex = 26;
                                break;
                            case "ND":
                                stateIndex = 27;
                                break;
                            case "NE":
                                stateIndex = 28;
                                break;
                            case "NH":
                                stateIndex = 29;
                                break;
                            case "NJ":
                                stateIndex = 30;
                                break;
                            case "NM":
                                stateIndex = 31;
                                break;
                            case "NV":
                                stateIndex = 32;
                                break;
                            case "NY":
                                stateIndex = 33;
                                break;
                            case "OH":
                                stateIndex = 34;
                                break;
                            case "OK":
                                stateIndex = 35;
                                break;
                            case "OR":
                                stateIndex = 36;
                                break;
                            case "PA":
                                stateIndex = 37;
                                break;
                            case "RI":
                                stateIndex = 38;
                                break;
                            case "SC":
                                stateIndex = 39;
                                break;
                            case "SD":
                                stateIndex = 40;
                                break;
                            case "TN":
                                stateIndex = 41;
                                break;
                            case "TX":
                                stateIndex = 42;
                                break;
                            case "UT":
                                stateIndex = 43;
                                break;
                            case "VA":
                                stateIndex = 44;
                                break;
                            case "VT":
                                stateIndex = 45;
                                break;
                            case "WA":
                                stateIndex = 46;
                                break;
                            case "WI":
                                stateIndex = 47;
                                break;
                            case "WV":
                                stateIndex = 48;
                                break;
                            case "WY":
                                stateIndex = 49;
                                break;
                            default:
                                stateIndex = -1;
                                break;
                        }
                        // The nested labeled blocks are shared exits for the cases below; breaking
                        // out of a block runs the code placed right after it. unknownState sets
                        // topText = heading and layoutId = 0, then continues as clearSuffixDone.
                        // clearSuffixDone sets suffixText = null and skips to the end of resolved.
                        // clearSuffixSetHeading, plainShield and clearSuffix set suffixText = null
                        // and then topText = heading. setHeading only sets topText = heading,
                        // keeping a suffix the case set. resolved adds nothing, because the case
                        // has set everything itself.
                        resolved: {
                            setHeading: {
                                clearSuffix: {
                                    plainShield: {
                                        clearSuffixSetHeading: {
                                            clearSuffixDone: {
                                                unknownState: {
                                                    // A plain break out of this switch lands on the
                                                    // break clearSuffixDone below it, so cases that end
                                                    // with a plain break must set topText themselves.
                                                    switch (stateIndex) {
                                                        case 0:
                                                            layoutId = 2131624098;
                                                            break plainShield;
                                                        case 1:
                                                            layoutId = 2131624099;
                                                            break plainShield;
                                                        case 2:
                                                            // For this state, numbers of two or more characters
                                                            // get a trailing non-breaking space and the shield
                                                            // font. Example: "10" is drawn as "10" followed by
                                                            // that space.
                                                            if (number.length() > 1) {
                                                                routeText = number.concat("\u00a0");
                                                                useShieldFont = 1;
                                                            }
                                                            layoutId = 2131624100;
                                                            break clearSuffix;
                                                        case 3:
                                                            // "LOOP" has its own layout that replaces the aux
                                                            // banner, so auxType is cleared; "BL" is shown as
                                                            // "BUS".
                                                            if ("LOOP".equals(aux)) {
                                                                layoutId = 2131624102;
                                                                auxType = null;
                                                                suffixText = null;
                                                                break setHeading;
                                                            }
                                                            if ("BL".equals(aux)) {
                                                                auxType = "BUS";
                                                            }
                                                            layoutId = 2131624101;
                                                            break clearSuffixSetHeading;
                                                        case 4:
                                                            layoutId = 2131624103;
                                                            break clearSuffixSetHeading;
                                                        case 5:
                                                            layoutId = 2131624104;
                                                            break clearSuffixSetHeading;
                                                        case 6:
                                                            layoutId = 2131624105;
                                                            break clearSuffixSetHeading;
                                                        case 7:
                                                            // Only route "295" has a layout here. Any other
                                                            // number in this state takes the no-shield exit and
                                                            // is highlighted as text instead.
                                                            if ("295".equals(routeText)) {
                                                                layoutId = 2131624106;
                                                                break clearSuffixSetHeading;
                                                            }
                                                            break unknownState;
                                                        case 8:
                                                            layoutId = 2131624107;
                                                            break clearSuffixSetHeading;
                                                        case 9:
                                                            // The "TOLL" aux code has its own layout, which
                                                            // replaces the aux banner.
                                                            if ("TOLL".equals(aux)) {
                                                                layoutId = 2131624109;
                                                                auxType = null;
                                                                suffixText = null;
                                                                break setHeading;
                                                            }
                                                            layoutId = 2131624108;
                                                            break clearSuffixSetHeading;
                                                        case 10:
                                                            layoutId = 2131624110;
                                                            break clearSuffixSetHeading;
                                                        case 11:
                                                            layoutId = 2131624111;
                                                            break clearSuffixSetHeading;
                                                        case 12:
                                                            layoutId = 2131624112;
                                                            break clearSuffixSetHeading;
                                                        case 13:
                                                            layoutId = 2131624113;
                                                            break clearSuffixSetHeading;
                                                        case 14:
                                                            layoutId = 2131624114;
                                                            break clearSuffixSetHeading;
                                                        case 15:
                                                            layoutId = 2131624115;
                                                            break clearSuffixSetHeading;
                                                        case 16:
                                                            layoutId = 2131624116;
                                                            break clearSuffixSetHeading;
                                                        case 17:
                                                            layoutId = 2131624117;
                                                            break clearSuffixSetHeading;
                                                        case 18:
                                                            layoutId = 2131624118;
                                                            break clearSuffixSetHeading;
                                                        case 19:
                                                            layoutId = 2131624119;
                                                            break clearSuffixSetHeading;
                                                        case 20:
                                                            layoutId = 2131624120;
                                                            break clearSuffixSetHeading;
                                                        case 21:
                                                            layoutId = 2131624121;
                                                            break clearSuffixSetHeading;
                                                        case 22:
                                                            // "BR" gets its own layout and no separate aux
                                                            // banner.
                                                            if ("BR".equals(aux)) {
                                                                layoutId = 2131624123;
                                                                auxType = null;
                                                                suffixText = null;
                                                                break setHeading;
                                                            }
                                                            layoutId = 2131624122;
                                                            break clearSuffixSetHeading;
                                                        case 23:
                                                            // A label made only of non-digits after trimming
                                                            // takes the second layout; a label containing any
                                                            // digit takes the first.
                                                            layoutId = !TextUtils.isEmpty(label)
                                                                    && label.toString().trim().matches("^\\D+$")
                                                                    ? 2131624125 : 2131624124;
                                                            break clearSuffixSetHeading;
                                                        case 24:
                                                            layoutId = 2131624126;
                                                            break clearSuffixSetHeading;
                                                        case 25:
                                                            try {
                                                                // Numbers above 200 other than 287 take the second
                                                                // layout. Non-numeric numbers such as "15A" throw
                                                                // NumberFormatException, which is swallowed, so they
                                                                // fall to the first layout like numbers up to 200.
                                                                int parsedNumber = Integer.parseInt(number);
                                                                if (parsedNumber > 200 && parsedNumber != 287) {
                                                                    layoutId = 2131624128;
                                                                    break clearSuffixSetHeading;
                                                                }
                                                            } catch (NumberFormatException e) {}
                                                            layoutId = 2131624127;
                                                            break clearSuffixSetHeading;
                                                        case 26:
                                                            layoutId = 2131624129;
                                                            break clearSuffixSetHeading;
                                                        case 27:
                                                            layoutId = 2131624130;
                                                            break clearSuffixSetHeading;
                                                        case 28:
                                                            {
                                                                // When routeText matches
                                                                // Checksums.nebraskaRoutePattern, group 1 becomes
                                                                // the drawn text, with group 2 shrunk to 70%
                                                                // wherever it occurs inside it. A group 3 of "LINK"
                                                                // or "SPUR" picks those layouts, and the shield font
                                                                // is forced on. Without a match, the default layout
                                                                // and the raw number are kept, and the case leaves
                                                                // by the plain break.
                                                                Matcher matcher = Checksums.nebraskaRoutePattern.matcher(routeText);
                                                                boolean matches = matcher.matches();
                                                                layoutId = 2131624131;
                                                                if (matches) {
                                                                    routeText = highlightText(matcher.group(1), matcher.group(2),
                                                                            new RelativeSizeSpan(0.7F));
                                                                    String kind = matcher.group(3);
                                                                    if (kind != null) {
                                                                        if (kind.equals("LINK")) {
                                                                            layoutId = 2131624132;
                                                                        } else if (kind.equals("SPUR")) {
                                                                            layoutId = 2131624133;
                                                                        } else {
                                                                            layoutId = 2131624131;
                                                                        }
                                                                    } else {
                                                                        layoutId = 2131624131;
                                                                    }
                                                                    suffixText = null;
                                                                    useShieldFont = 1;
                                                                    break setHeading;
                                                                }
                                                                topText = heading;
                                                                break;
                                                            }
                                                        case 29:
                                                            // "BYP" picks the bypass layout and drops the aux
                                                            // banner. Numbers longer than two characters that
                                                            // match Checksums.bypassPattern are split: group 1
                                                            // is drawn as the number and group 2 goes to the
                                                            // suffix view. That split switches to a third layout
                                                            // and keeps the suffix through the setHeading exit.
                                                            if ("BYP".equals(aux)) {
                                                                layoutId = 2131624136;
                                                                auxType = null;
                                                            } else {
                                                                layoutId = 2131624134;
                                                            }
                                                            if (number.length() > 2) {
                                                                Matcher matcher = Checksums.bypassPattern.matcher(routeText);
                                                                if (matcher.matches()) {
                                                                    routeText = matcher.group(1);
                                                                    suffixText = matcher.group(2);
                                                                    layoutId = 2131624135;
                                                                    break setHeading;
                                                                }
                                                            }
                                                            break clearSuffixSetHeading;
                                                        case 30:
                                                            layoutId = 2131624137;
                                                            break clearSuffixSetHeading;
                                                        case 31:
                                                            layoutId = 2131624138;
                                                            break clearSuffixSetHeading;
                                                        case 32:
                                                            layoutId = 2131624139;
                                                            break clearSuffixSetHeading;
                                                        case 33:
                                                            layoutId = 2131624140;
                                                            break clearSuffixSetHeading;
                                                        case 34:
                                                            layoutId = 2131624141;
                                                            break clearSuffixSetHeading;
                                                        case 35:
                                                            {
                                                                // A match only shrinks group 2 to 70% inside the
                                                                // full route text; the layout is the same either
                                                                // way.
                                                                Matcher matcher = Checksums.oklahomaRoutePattern.matcher(routeText);
                                                                boolean matches = matcher.matches();
                                                                layoutId = 2131624142;
                                                                if (matches) {
                                                                    routeText = highlightText(routeText, matcher.group(2),
                                                                            new RelativeSizeSpan(0.7F));
                                                                }
                                                                topText = heading;
                                                                break;
                                                            }
                                                        case 36:
                                                            layoutId = 2131624143;
                                                            break clearSuffixSetHeading;
                                                        case 37:
                                                            // "TPKE" has its own layout and replaces the aux
                                                            // banner.
                                                            if ("TPKE".equals(aux)) {
                                                                layoutId = 2131624145;
                                                                auxType = null;
                                                                suffixText = null;
                                                                break setHeading;
                                                            }
                                                            layoutId = 2131624144;
                                                            break clearSuffixSetHeading;
                                                        case 38:
                                                            layoutId = 2131624146;
                                                            break clearSuffixSetHeading;
                                                        case 39:
                                                            layoutId = 2131624147;
                                                            break clearSuffixSetHeading;
                                                        case 40:
                                                            layoutId = 2131624148;
                                                            break clearSuffixSetHeading;
                                                        case 41:
                                                            layoutId = 2131624149;
                                                            break clearSuffixSetHeading;
                                                        case 42:
                                                            {
                                                                // Texas rules are tried in order, and the first that
                                                                // applies wins. With "TOLL", the listed numbers get
                                                                // one of two toll layouts and lose the aux banner.
                                                                // Any other toll number keeps the plain layout and
                                                                // also keeps "TOLL" as its banner, because the
                                                                // default case exits before auxType is cleared.
                                                                boolean toll = "TOLL".equals(aux);
                                                                layoutId = 2131624150;
                                                                if (toll) {
                                                                    switch (number) {
                                                                        case "1":
                                                                        case "45":
                                                                        case "49":
                                                                        case "99":
                                                                        case "130":
                                                                        case "255":
                                                                        case "550":
                                                                            layoutId = 2131624160;
                                                                            break;
                                                                        case "71":
                                                                        case "290":
                                                                        case "183A":
                                                                            layoutId = 2131624159;
                                                                            break;
                                                                        default:
                                                                            layoutId = 2131624150;
                                                                            break clearSuffixSetHeading;
                                                                    }
                                                                    auxType = null;
                                                                    break clearSuffixSetHeading;
                                                                }
                                                                // "LOOP" sets everything itself and leaves through
                                                                // resolved, skipping the later suffix and heading
                                                                // steps.
                                                                if ("LOOP".equals(aux)) {
                                                                    topText = heading;
                                                                    layoutId = 2131624153;
                                                                    auxType = null;
                                                                    suffixText = null;
                                                                    break resolved;
                                                                }
                                                                if ("SPUR".equals(aux)) {
                                                                    layoutId = 2131624158;
                                                                    auxType = null;
                                                                    suffixText = null;
                                                                    break setHeading;
                                                                }
                                                                // A "P" prefix is stripped for display and selects
                                                                // its own layout. Example: "P12A" is drawn as "12A".
                                                                if (number.matches("^P\\d+\\D?$")) {
                                                                    routeText = number.replaceFirst("^P", "");
                                                                    layoutId = 2131624155;
                                                                    break clearSuffixSetHeading;
                                                                }
                                                                // Example: "1604-LOOP" is drawn as "1604" on the
                                                                // loop layout; the plain break leaves through
                                                                // clearSuffixDone after topText is set here.
                                                                if (number.matches("^\\d+-LOOP$")) {
                                                                    routeText = number.replace("-LOOP", "");
                                                                    topText = heading;
                                                                    layoutId = 2131624153;
                                                                    break;
                                                                }
                                                                // Example: "8-BELTWAY" is drawn as "8".
                                                                if (number.matches("^\\d+-BELTWAY$")) {
                                                                    routeText = number.replace("-BELTWAY", "");
                                                                    layoutId = 2131624151;
                                                                    break clearSuffixSetHeading;
                                                                }
                                                                // These two literal names are the ones forced to
                                                                // type 2 at the top of the method.
                                                                if ("NASA RD 1".equals(routeText)) {
                                                                    layoutId = 2131624154;
                                                                    break clearSuffixSetHeading;
                                                                }
                                                                if ("RANCH ROAD 1".equals(routeText)) {
                                                                    layoutId = 2131624157;
                                                                    break clearSuffixSetHeading;
                                                                }
                                                                // Ranch and county road numbers are drawn as two
                                                                // spaces followed by the pattern's group 1.
                                                                // routeText still equals number at this point, so
                                                                // the second matcher sees the same string. A ranch
                                                                // number whose matcher fails keeps the default
                                                                // layout and the raw text.
                                                                Pattern ranchPattern = Checksums.ranchPattern;
                                                                if (number.matches(ranchPattern.pattern())) {
                                                                    Matcher matcher = ranchPattern.matcher(routeText);
                                                                    if (matcher.matches()) {
                                                                        routeText = UiHelpers.concatStrings("  ", matcher.group(1));
                                                                        layoutId = 2131624156;
                                                                        break clearSuffixSetHeading;
                                                                    }
                                                                    topText = heading;
                                                                    break;
                                                                }
                                                                Pattern countyRoadPattern = Checksums.countyRoadPattern;
                                                                if (number.matches(countyRoadPattern.pattern())) {
                                                                    Matcher matcher = countyRoadPattern.matcher(routeText);
                                                                    if (matcher.matches()) {
                                                                        routeText = UiHelpers.concatStrings("  ", matcher.group(1));
                                                                        layoutId = 2131624152;
                                                                        break clearSuffixSetHeading;
                                                                    }
                                                                }
                                                                topText = heading;
                                                                break;
                                                            }
                                                        case 43:
                                                            layoutId = 2131624161;
                                                            break clearSuffixSetHeading;
                                                        case 44:
                                                            layoutId = 2131624162;
                                                            break clearSuffixSetHeading;
                                                        case 45:
                                                            // The listed numbers take the second layout; all
                                                            // others take the first.
                                                            switch (number) {
                                                                case "23":
                                                                case "35":
                                                                case "53":
                                                                case "8A":
                                                                case "F5":
                                                                case "121":
                                                                case "127":
                                                                case "139":
                                                                case "143":
                                                                case "144":
                                                                case "153":
                                                                case "215":
                                                                case "225":
                                                                case "235":
                                                                case "315":
                                                                    layoutId = 2131624164;
                                                                    break;
                                                                default:
                                                                    layoutId = 2131624163;
                                                                    break;
                                                            }
                                                            // "F5" is drawn as "F-5" with the 5 at 70% size.
                                                            if ("F5".equals(routeText)) {
                                                                routeText = highlightText("F-5", "5", new RelativeSizeSpan(0.7F));
                                                                topText = heading;
                                                                break;
                                                            }
                                                            // For numbers longer than two characters that match
                                                            // Checksums.vermontRoutePattern, group 2 is shrunk
                                                            // to 70% inside the route text.
                                                            if (number.length() > 2) {
                                                                Matcher matcher = Checksums.vermontRoutePattern.matcher(routeText);
                                                                if (matcher.matches()) {
                                                                    routeText = highlightText(routeText, matcher.group(2),
                                                                            new RelativeSizeSpan(0.7F));
                                                                }
                                                            }
                                                            topText = heading;
                                                            break;
                                                        case 46:
                                                            layoutId = 2131624165;
                                                            break clearSuffixSetHeading;
                                                        case 47:
                                                            layoutId = 2131624166;
                                                            break clearSuffixSetHeading;
                                                        case 48:
                                                            layoutId = 2131624167;
                                                            break clearSuffixSetHeading;
                                                        case 49:
                                                            {
                                                                // Numbers made of digits, a space and "BYP" are
                                                                // drawn as the digits alone. Example "59 BYP": with
                                                                // no heading, the top line reads "BYP". With a
                                                                // heading and no aux code, the heading stays on top
                                                                // and auxType becomes "BYP", shown as "BY-P" on the
                                                                // second line. With both, the heading and the aux
                                                                // code stay as they are.
                                                                boolean bypass = number.matches("\\d+ BYP");
                                                                layoutId = 2131624168;
                                                                if (bypass) {
                                                                    if (TextUtils.isEmpty(heading)) {
                                                                        topText = "BYP";
                                                                    } else if (TextUtils.isEmpty(aux)) {
                                                                        topText = heading;
                                                                        auxType = "BYP";
                                                                    } else {
                                                                        topText = heading;
                                                                    }
                                                                    routeText = number.split(" ")[0];
                                                                    break;
                                                                }
                                                                topText = heading;
                                                                break;
                                                            }
                                                        default:
                                                            break unknownState;
                                                    }
                                                    break clearSuffixDone;
                                                }
                                                topText = heading;
                                                layoutId = 0;
                                            }
                                            suffixText = null;
                                            break resolved;
                                        }
                                        suffixText = null;
                                        break setHeading;
                                    }
                                }
                                suffixText = null;
                            }
                            topText = heading;
                        }
                        // Every state-table path uses the same banner view id and no separate
                        // banner text.
                        topBannerId = 2131427852;
                        bannerText = null;
                    } else {
                        // Type 3 pads the number with a non-breaking space on each side and sets
                        // topBannerId to 0, which later skips all top, second and banner text
                        // setup.
                        if (typeValue == 3) {
                            routeText = UiHelpers.concatThree("\u00a0", number, "\u00a0");
                            layoutId = 2131624084;
                            topBannerId = 0;
                            bannerText = null;
                            suffixText = null;
                        } else if (typeValue == 4) {
                            // Type 4 picks separate layouts for WI, WV and all other states. A WV
                            // number of the form "a/b" is split onto two lines; example: "12/3" is
                            // drawn as "12", a newline, then "3".
                            if (!state.equals("WI")) {
                                if (!state.equals("WV")) {
                                    layoutId = 2131624080;
                                } else if (number.matches("\\d+/\\d+")) {
                                    routeText = number.replace("/", "\n");
                                    layoutId = 2131624083;
                                } else {
                                    layoutId = 2131624082;
                                }
                            } else {
                                layoutId = 2131624081;
                            }
                            bannerText = null;
                            suffixText = null;
                            topBannerId = 2131427852;
                        } else {
                            // Any other type value leaves layoutId at 0, which means no shield and
                            // the highlight fallback.
                            layoutId = 0;
                            bannerText = null;
                            suffixText = null;
                            topBannerId = 2131427852;
                        }
                        topText = heading;
                    }
                } else {
                    // Type 1: MD with "BR" and NH with "BYP" have layouts that replace the aux
                    // banner; otherwise CA has its own layout and all other states share one. A
                    // one-character number is padded with non-breaking spaces, so "1" becomes
                    // three characters.
                    if ("MD".equals(state) && "BR".equals(aux)) {
                        layoutId = 2131624173;
                        auxType = null;
                    } else if (!"NH".equals(state) || !"BYP".equals(aux)) {
                        layoutId = "CA".equals(state) ? 2131624175 : 2131624172;
                    } else {
                        layoutId = 2131624174;
                        auxType = null;
                    }
                    if (number.length() == 1) {
                        routeText = UiHelpers.concatThree("\u00a0", number, "\u00a0");
                    }
                    bannerText = null;
                    suffixText = null;
                    topBannerId = 2131427852;
                    topText = heading;
                }
            } else {
                // Type 0: "BL" and "BR" have their own layouts without an aux banner, and the nine
                // listed states have their own layouts. Elsewhere the default layout is used, and
                // "EXPRESS" moves from the top or second line into the separate banner view. The
                // number is always padded with non-breaking spaces.
                if ("BL".equals(aux)) {
                    layoutId = 2131624086;
                    bannerText = null;
                    auxType = null;
                } else if (!"BR".equals(aux)) {
                    if ("CA".equals(state)) {
                        layoutId = 2131624088;
                        bannerText = null;
                    } else if ("IA".equals(state)) {
                        layoutId = 2131624089;
                        bannerText = null;
                    } else if ("KS".equals(state)) {
                        layoutId = 2131624090;
                        bannerText = null;
                    } else if ("NV".equals(state)) {
                        layoutId = 2131624092;
                        bannerText = null;
                    } else if ("NM".equals(state)) {
                        layoutId = 2131624091;
                        bannerText = null;
                    } else if ("OK".equals(state)) {
                        layoutId = 2131624093;
                        bannerText = null;
                    } else if ("TX".equals(state)) {
                        layoutId = 2131624094;
                        bannerText = null;
                    } else if ("WV".equals(state)) {
                        layoutId = 2131624095;
                        bannerText = null;
                    } else if ("WY".equals(state)) {
                        layoutId = 2131624096;
                        bannerText = null;
                    } else {
                        boolean express = "EXPRESS".equals(aux);
                        layoutId = 2131624085;
                        if (express) {
                            bannerText = auxType;
                            auxType = null;
                        } else {
                            bannerText = null;
                        }
                    }
                } else {
                    layoutId = 2131624087;
                    bannerText = null;
                    auxType = null;
                }
                routeText = UiHelpers.concatThree("\u00a0", number, "\u00a0");
                suffixText = null;
                topBannerId = 2131427852;
                topText = heading;
            }
            // Final aux label: "BR" keeps the default "BUS", "BYP" is shown as "BY-P", anything
            // else is shown as itself, and a null auxType leaves no label.
            if (!"BR".equals(auxType)) {
                if ("BYP".equals(auxType)) {
                    auxLabel = "BY-P";
                } else {
                    auxLabel = auxType;
                }
            }
            // Without a heading, the aux label takes the top line; with a heading, it takes the
            // second line. Example: heading "NORTH" with aux "BUS" gives top "NORTH" and second
            // "BUS".
            if (TextUtils.isEmpty(topText)) {
                topText = auxLabel;
            } else {
                secondText = auxLabel;
            }
            // A layoutId of 0 or a missing inflater both skip to the highlight fallback below.
            if (layoutId != 0) {
                LayoutInflater inflater = (LayoutInflater) wrapper.getSystemService("layout_inflater");
                if (inflater != null) {
                    // The throwaway LinearLayout parent lets inflate resolve the root's layout
                    // params without attaching the view anywhere.
                    View view = inflater.inflate(layoutId, new LinearLayout(wrapper), false);
                    // A zero topBannerId (type 3) leaves the inflated banner views exactly as the
                    // layout defines them.
                    if (topBannerId != 0) {
                        if (topText != null && !TextUtils.isEmpty(topText)) {
                            TextView topView = (TextView) view.findViewById(2131427857);
                            String key = topText.toLowerCase();
                            // TextToSpeechService.abbreviations is loaded on first need. The
                            // lower-cased text is looked up there and a non-empty value replaces
                            // it; the result is then upper-cased and padded with non-breaking
                            // spaces.
                            if (TextToSpeechService.abbreviations == null) {
                                TextToSpeechService.loadAbbreviations(wrapper);
                            }
                            String spoken = (String) TextToSpeechService.abbreviations.get(key);
                            topView.setText("\u00a0" + (!TextUtils.isEmpty(spoken) ? spoken : topText).toUpperCase() + "\u00a0");
                        } else {
                            // With no top text, the view whose id is topBannerId is hidden; the
                            // second and banner lines below hide their own container ids the same
                            // way.
                            view.findViewById(topBannerId).setVisibility(View.GONE);
                        }
                        if (secondText != null && !TextUtils.isEmpty(secondText)) {
                            TextView secondView = (TextView) view.findViewById(2131427854);
                            String key = secondText.toLowerCase();
                            if (TextToSpeechService.abbreviations == null) {
                                TextToSpeechService.loadAbbreviations(wrapper);
                            }
                            String spoken = (String) TextToSpeechService.abbreviations.get(key);
                            secondView.setText("\u00a0" + (!TextUtils.isEmpty(spoken) ? spoken : secondText).toUpperCase() + "\u00a0");
                        } else {
                            view.findViewById(2131427853).setVisibility(View.GONE);
                        }
                        // Only the type-0 EXPRESS path sets bannerText. Both the banner text view
                        // and its container may be absent from a layout, hence the null checks.
                        if (bannerText != null && !TextUtils.isEmpty(bannerText)) {
                            TextView bannerView = (TextView) view.findViewById(2131427856);
                            if (bannerView != null) {
                                String key = bannerText.toLowerCase();
                                if (TextToSpeechService.abbreviations == null) {
                                    TextToSpeechService.loadAbbreviations(wrapper);
                                }
                                String spoken = (String) TextToSpeechService.abbreviations.get(key);
                                bannerView.setText((!TextUtils.isEmpty(spoken) ? spoken : bannerText).toUpperCase());
                            }
                        } else {
                            View bannerContainer = view.findViewById(2131427855);
                            if (bannerContainer != null) {
                                bannerContainer.setVisibility(View.GONE);
                            }
                        }
                    }
                    // The number view is looked up without a null check, so every shield layout
                    // must contain it; the outline view is optional.
                    TextView numberView = (TextView) view.findViewById(2131427859);
                    if (useShieldFont != 0) {
                        // The shield font is applied before the text is set, and again to the
                        // outline copy, so both draw the same glyphs.
                        numberView.setTypeface(ResourcesCompat.getFont(wrapper, 2131296268));
                    }
                    numberView.setText(routeText);
                    TextView outlineView = (TextView) view.findViewById(2131427861);
                    if (outlineView != null) {
                        // The optional outline view draws the same text as a 10-pixel stroke
                        // rather than a fill.
                        outlineView.getPaint().setStrokeWidth(10.0F);
                        outlineView.getPaint().setStyle(Paint.Style.STROKE);
                        if (useShieldFont != 0) {
                            outlineView.setTypeface(ResourcesCompat.getFont(wrapper, 2131296268));
                        }
                        outlineView.setText(routeText);
                    }
                    // Only the NH bypass split sets a suffix, and the suffix always uses the
                    // shield font.
                    if (!TextUtils.isEmpty(suffixText)) {
                        TextView suffixView = (TextView) view.findViewById(2131427860);
                        suffixView.setTypeface(ResourcesCompat.getFont(wrapper, 2131296268));
                        suffixView.setText(suffixText);
                    }
                    // IconGenerator measures and draws the view into a bitmap; the
                    // ColorDrawable(0) background is fully transparent.
                    IconGenerator iconBuilder = new IconGenerator(wrapper);
                    iconBuilder.setBackground(new ColorDrawable(0));
                    iconBuilder.setContentView(view);
                    BitmapDrawable drawable = new BitmapDrawable(wrapper.getResources(), iconBuilder.makeIcon());
                    // A BitmapDrawable's intrinsic size scales with targetDensity over the
                    // bitmap's density, so 240 gives an intrinsic size 1.5 times that of 160 for
                    // the same bitmap.
                    drawable.setTargetDensity(highDensity ? 240 : 160);
                    // With iconHeight, the width is scaled to keep the aspect ratio. Example: an
                    // intrinsic 120 x 60 with iconHeight 30 gives bounds of 60 x 30.
                    if (iconHeight != null) {
                        drawable.setBounds(0, 0,
                                Math.round((float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight()
                                * iconHeight.intValue()), iconHeight.intValue());
                    } else {
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    }
                    // The shield goes over the first occurrence of label that has no ImageSpan
                    // yet. Example: text "I 35 / I 35" with label "I 35": the first call covers 0
                    // to 4. A second call finds that range taken, moves end to 5, and covers the
                    // occurrence at 7. If every occurrence is taken, the copy is returned without
                    // a new span.
                    SpannableString result = new SpannableString(text);
                    int indexOf = TextUtils.indexOf(result, label);
                    if (indexOf != -1) {
                        int end;
                        for (; indexOf != -1; indexOf = TextUtils.indexOf(result, label, end)) {
                            end = label.length() + indexOf;
                            ImageSpan[] spans = (ImageSpan[]) result.getSpans(indexOf, end, ImageSpan.class);
                            if (spans == null || spans.length == 0) {
                                result.setSpan(new ShieldImageSpan(drawable), indexOf, end, 33);
                                break;
                            }
                            end++;
                        }
                        return result;
                    }
                }
            }
        }
        // Fallback: style the first occurrence of label not already covered by an ImageSpan,
        // limiting highlightRange to exactly that range. If no such occurrence exists, the
        // original text object is returned unchanged.
        SpannableString result = new SpannableString(text);
        int indexOf = TextUtils.indexOf(result, label);
        if (indexOf != -1) {
            int end;
            for (; indexOf != -1; indexOf = TextUtils.indexOf(result, label, end + 1)) {
                end = label.length() + indexOf;
                ImageSpan[] spans = (ImageSpan[]) result.getSpans(indexOf, end, ImageSpan.class);
                if (spans == null || spans.length == 0) {
                    return highlightRange(result, new CharSequence[]{label}, indexOf, end, styles);
                }
            }
        }
        return text;
    }

    /**
     * Weekday name of an epoch-millisecond instant in the device's default time zone and locale.
     */
    public static String getDayNameFromMillis(long millis) {
        if (Build.VERSION.SDK_INT >= 26) {
            return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).getDayOfWeek()
                    .getDisplayName(TextStyle.FULL, Locale.getDefault());
        }
        java.text.DateFormat format = new SimpleDateFormat("EEEE", Locale.getDefault());
        Calendar calendar = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
        calendar.setTimeInMillis(millis);
        return format.format(calendar.getTime());
    }

    /**
     * With highway shields turned on in settings, each road name in roads becomes a shield or
     * styled text inside text; otherwise all road names are only styled through highlightAll. The
     * first three roads use the placemark's hwyShield fields 1, 2 and 3 in order, and roads beyond
     * the third are classified by pattern. Each result is fed in as text for the next road, so
     * shields already placed are skipped by later searches.
     */
    public static CharSequence buildRoadSigns(ContextWrapper wrapper, CharSequence text, CharSequence[] roads,
            Placemark placemark, boolean highDensity, Integer iconHeight, CharacterStyle... styles) {
        if (SettingsPrefs.isShowHighwayShields(wrapper)) {
            SpannableString result = new SpannableString(text);
            if (roads.length > 0) {
                // Roads are trimmed before searching, so spaces left around a name by splitting do
                // not stop it from matching inside text.
                String road = roads[0].toString().trim();
                Integer shieldType = placemark.hwyShieldType1;
                String heading = placemark.hwyShieldHeading1;
                String aux = placemark.hwyShieldAux1;
                CharSequence signed = buildShieldSign(wrapper, result, road, shieldType, placemark.hwyShieldRtNum1,
                        heading, aux, placemark.country, placemark.state, highDensity, iconHeight, styles);
                result = new SpannableString(signed);
            }
            if (roads.length > 1) {
                String road = roads[1].toString().trim();
                Integer shieldType = placemark.hwyShieldType2;
                String heading = placemark.hwyShieldHeading2;
                String aux = placemark.hwyShieldAux2;
                CharSequence signed = buildShieldSign(wrapper, result, road, shieldType, placemark.hwyShieldRtNum2,
                        heading, aux, placemark.country, placemark.state, highDensity, iconHeight, styles);
                result = new SpannableString(signed);
            }
            if (roads.length > 2) {
                String road = roads[2].toString().trim();
                Integer shieldType = placemark.hwyShieldType3;
                String heading = placemark.hwyShieldHeading3;
                String aux = placemark.hwyShieldAux3;
                CharSequence signed = buildShieldSign(wrapper, result, road, shieldType, placemark.hwyShieldRtNum3,
                        heading, aux, placemark.country, placemark.state, highDensity, iconHeight, styles);
                result = new SpannableString(signed);
            }
            if (roads.length > 3) {
                // Patterns are tried in this order, and the first match decides the shield type:
                // interstate 0, US route 1, county route 4, state route 2, plain 3. A road
                // matching none is only styled.
                CharSequence[] otherRoads = Arrays.copyOfRange(roads, 3, roads.length);
                for (CharSequence otherRoad : otherRoads) {
                    String road = otherRoad.toString().trim();
                    Matcher interstateMatcher = Checksums.interstatePattern.matcher(road);
                    if (interstateMatcher.matches()) {
                        // Interstate groups: 1 is the number and 4 the heading; the aux code is
                        // group 3 when that is non-empty, else group 2.
                        CharSequence signed = buildShieldSign(wrapper, result, road, 0, interstateMatcher.group(1),
                                interstateMatcher.group(4),
                                TextUtils.isEmpty(interstateMatcher.group(3)) ? interstateMatcher.group(2)
                                : interstateMatcher.group(3), placemark.country, placemark.state,
                                highDensity, iconHeight, styles);
                        result = new SpannableString(signed);
                    } else {
                        Matcher usRouteMatcher = Checksums.usRoutePattern.matcher(road);
                        if (usRouteMatcher.matches()) {
                            // For US, county and state routes, group 1 is the number, group 3 the
                            // heading and group 2 the aux code.
                            CharSequence signed = buildShieldSign(wrapper, result, road, 1, usRouteMatcher.group(1),
                                    usRouteMatcher.group(3), usRouteMatcher.group(2), placemark.country,
                                    placemark.state, highDensity, iconHeight, styles);
                            result = new SpannableString(signed);
                        } else {
                            Matcher countyRouteMatcher = Checksums.countyRoutePattern.matcher(road);
                            if (countyRouteMatcher.matches()) {
                                CharSequence signed = buildShieldSign(wrapper, result, road, 4,
                                        countyRouteMatcher.group(1), countyRouteMatcher.group(3),
                                        countyRouteMatcher.group(2), placemark.country, placemark.state, highDensity,
                                        iconHeight, styles);
                                result = new SpannableString(signed);
                            } else {
                                Matcher stateRouteMatcher = Checksums.stateRoutePattern.matcher(road);
                                if (stateRouteMatcher.matches()) {
                                    CharSequence signed = buildShieldSign(wrapper, result, road, 2,
                                            stateRouteMatcher.group(1), stateRouteMatcher.group(3),
                                            stateRouteMatcher.group(2), placemark.country, placemark.state,
                                            highDensity, iconHeight, styles);
                                    result = new SpannableString(signed);
                                } else if (Checksums.plainRoutePattern.matcher(road).matches()) {
                                    // A plain route uses the whole road text as its number, with
                                    // no heading or aux code.
                                    CharSequence signed = buildShieldSign(wrapper, result, road, 3, road, null, null,
                                            placemark.country, placemark.state, highDensity, iconHeight, styles);
                                    result = new SpannableString(signed);
                                } else {
                                    // A road that matches no pattern is styled at its first
                                    // occurrence only, with no check for an existing shield.
                                    CharSequence highlighted = highlightText(result, road, styles);
                                    result = new SpannableString(highlighted);
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }
        return highlightAll(text, roads, styles);
    }

    /**
     * Reformats a four-digit 24-hour "HHmm" string into the user's clock style, using one of two
     * string-resource patterns picked by the device's 24-hour setting. Example: "1430" comes out
     * in 12- or 24-hour form. Below API 26 an unparseable value is returned unchanged; on API 26+
     * LocalTime.parse throws DateTimeParseException instead.
     */
    public static String formatHhmm(FragmentActivity activity, String time) {
        if (Build.VERSION.SDK_INT >= 26) {
            return LocalTime.parse(time, DateTimeFormatter.ofPattern("HHmm", Locale.US))
                    .format(DateTimeFormatter.ofPattern(DateFormat.is24HourFormat(activity)
                    ? activity.getString(2132017680) : activity.getString(2132017677), Locale.getDefault()));
        }
        java.text.DateFormat format = new SimpleDateFormat(DateFormat.is24HourFormat(activity)
                ? activity.getString(2132017680) : activity.getString(2132017677), Locale.getDefault());
        java.text.DateFormat inputFormat = new SimpleDateFormat("HHmm", Locale.US);
        try {
            Date date = inputFormat.parse(time);
            if (date != null) {
                return format.format(date);
            }
        } catch (ParseException e) {}
        return time;
    }

    /**
     * Formats a minute count as text with its numbers styled, after rounding to whole minutes.
     * Under one minute it shows "0" when allowZero is set, and otherwise a separate resource with
     * 1. Under sixty minutes only minutes are shown; otherwise hours and the remainder both
     * appear, even when the remainder is 0. Examples: 0.4 gives 0 or 1 depending on allowZero, 45
     * gives 45, 135 gives 2 and 15, and 60 gives 1 and 0.
     */
    public static CharSequence formatDurationMinutes(Context context, double minutes, boolean allowZero,
            CharacterStyle... styles) {
        int totalMinutes = Long.valueOf(Math.round(minutes)).intValue();
        if (totalMinutes < 1) {
            if (allowZero) {
                return highlightText(context.getString(2132017870, "0"), "0", styles);
            }
            String value = context.getString(2132017674, Integer.valueOf(1));
            return highlightText(context.getString(2132017871, value), value, styles);
        }
        int perHour = minutesPerHour;
        if (totalMinutes < perHour) {
            String value = context.getString(2132017674, Integer.valueOf(totalMinutes));
            return highlightText(context.getString(2132017870, value), value, styles);
        }
        // Integer division gives whole hours and the remainder gives the leftover minutes; both go
        // through the shared number resource.
        Integer hours = totalMinutes / perHour;
        String[] values = new String[2];
        String hoursText = context.getString(2132017674, hours);
        String minutesText = context.getString(2132017674, Integer.valueOf(totalMinutes % perHour));
        Object[] formatArgs = {hoursText, minutesText};
        values[0] = hoursText;
        values[1] = minutesText;
        // highlightAll finds the hours first and the minutes after them, so the resource must
        // place hours before minutes for both to be styled.
        return highlightAll(context.getString(2132017868, formatArgs), values, styles);
    }

    /**
     * On API 26+ the stream comes from java.nio Files, and earlier from FileInputStream; either
     * way the caller must close it.
     */
    public static InputStream openInputStream(File file) throws IOException {
        if (Build.VERSION.SDK_INT >= 26) {
            return Files.newInputStream(file.toPath());
        }
        return new FileInputStream(file);
    }

    /**
     * Like formatDurationMinutes but without the under-one-minute case, so 0 or negative minutes
     * are shown as they are. An exact number of hours uses an hours-only resource. Examples: 45
     * gives 45 minutes, 120 gives 2 through the hours-only resource, and 135 gives 2 and 15.
     */
    public static CharSequence formatDuration(FragmentActivity activity, double minutes, CharacterStyle... styles) {
        int totalMinutes = Long.valueOf(Math.round(minutes)).intValue();
        int perHour = minutesPerHour;
        if (totalMinutes < perHour) {
            String value = activity.getString(2132017674, Integer.valueOf(totalMinutes));
            return highlightText(activity.getString(2132017870, value), value, styles);
        }
        int remainder = totalMinutes % perHour;
        if (remainder == 0) {
            String value = activity.getString(2132017674, Integer.valueOf(totalMinutes / perHour));
            return highlightText(activity.getString(2132017867, value), value, styles);
        }
        Integer hours = totalMinutes / perHour;
        String[] values = new String[2];
        String hoursText = activity.getString(2132017674, hours);
        String minutesText = activity.getString(2132017674, Integer.valueOf(remainder));
        Object[] formatArgs = {hoursText, minutesText};
        values[0] = hoursText;
        values[1] = minutesText;
        return highlightAll(activity.getString(2132017868, formatArgs), values, styles);
    }

    /**
     * Hour of day, 0 to 23, of an epoch-millisecond instant in the default time zone. The older
     * path formats the hour with pattern "H" in the US locale and parses the result back.
     */
    public static int getHourOfDay(long millis) {
        if (Build.VERSION.SDK_INT >= 26) {
            return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).getHour();
        }
        Locale locale;
        java.text.DateFormat format = new SimpleDateFormat("H", locale = Locale.US);
        Calendar calendar = new GregorianCalendar(TimeZone.getDefault(), locale);
        calendar.setTimeInMillis(millis);
        return Integer.parseInt(format.format(calendar.getTime()));
    }

    // Parses "[name@]latitude,longitude"
    public static GeoPlace parseGeoPlace(String value) {
        Matcher matcher = Pattern.compile("^(?:(.+?)@)?([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?)),([-+]?(?:180(?:\\.0+)?|(?:1[0-7]\\d|[1-9]?\\d)(?:\\.\\d+)?))$",
                32).matcher(value);
        if (matcher.matches()) {
            String name = matcher.group(1);
            String latitudeText = matcher.group(2);
            // Groups 2 and 3 are mandatory in the pattern, so after a match these checks always
            // pass.
            Objects.requireNonNull(latitudeText);
            double latitude = Double.parseDouble(latitudeText);
            String longitudeText = matcher.group(3);
            Objects.requireNonNull(longitudeText);
            double longitude = Double.parseDouble(longitudeText);
            LatLon lon = new LatLon(latitude, longitude);
            String title = name == null ? lon.toDisplayString(Locale.getDefault()) : name;
            GeoPlace.Builder builder = new GeoPlace.Builder(0);
            builder.position = lon;
            builder.name = title;
            return builder.build();
        }
        return null;
    }

    /**
     * Returns the stored max speed limit setting when it is positive, negated under metric units,
     * and 0 otherwise. Example: a setting of 5 gives -5 with metric and 5 without.
     */
    public static int getClockOffset(Context context) {
        if (SettingsPrefs.getMaxSpeedLimit(context) > 0) {
            boolean metric = SettingsPrefs.isUseMetric(context);
            int offset = SettingsPrefs.getMaxSpeedLimit(context);
            return metric ? offset * -1 : offset;
        }
        return 0;
    }

    /**
     * Converts a route_lib LatLon to a Google Maps LatLng; this and the other converters below
     * copy latitude and longitude only.
     */
    public static LatLng toLatLng(LatLon lon) {
        return new LatLng(lon.latitude, lon.longitude);
    }

    /**
     * Same API split as openInputStream; the caller must close the stream.
     */
    public static OutputStream openOutputStream(File file) throws IOException {
        if (Build.VERSION.SDK_INT >= 26) {
            return Files.newOutputStream(file.toPath());
        }
        return new FileOutputStream(file);
    }

    /**
     * The bounds are rebuilt from the converted southwest and northeast corners.
     */
    public static LatLngBounds toLatLngBounds(LatLonBounds bounds) {
        return new LatLngBounds(toLatLng(bounds.southWest), toLatLng(bounds.northEast));
    }

    // Groups the stored value into blocks of four characters
    public static String getFormattedSerial() {
        // The value is read from RouteRepository under key "ttt". Only lengths divisible by four
        // are regrouped; other values come back unchanged, and an empty value gives an empty
        // string.
        String value = RouteRepository.getInstance().getString("ttt");
        if (value.length() % 4 == 0) {
            StringBuilder builder = new StringBuilder();
            int next;
            for (int index = 0; index < value.length(); index = next) {
                if (builder.length() > 0) {
                    // Blocks are joined with a non-breaking hyphen (U+2011), except for the
                    // separator before the block at index 16, which is a plain hyphen. Example: 24
                    // characters AAAABBBBCCCCDDDDEEEEFFFF become AAAA, BBBB, CCCC and DDDD joined
                    // by non-breaking hyphens, then a plain hyphen, then EEEE and FFFF joined by a
                    // non-breaking hyphen.
                    if (index == 16) {
                        builder.append("-");
                    } else {
                        builder.append("\u2011");
                    }
                }
                next = index + 4;
                builder.append(value, index, next);
            }
            value = builder.toString();
        }
        return value;
    }

    /**
     * The raw List is cast element by element, so any element that is not a LatLon throws
     * ClassCastException.
     */
    public static ArrayList toLatLngList(List list) {
        ArrayList result = new ArrayList<>(list.size());
        for (LatLon lon : (List<LatLon>) list) {
            result.add(toLatLng(lon));
        }
        return result;
    }

    /**
     * Setting the class loader first lets the Bundle unparcel app classes. API 34+ uses the typed
     * overload, and older releases use the untyped call.
     */
    public static <T extends Parcelable> T getParcelableFromBundle(Bundle bundle, String key, Class<T> type) {
        bundle.setClassLoader(type.getClassLoader());
        if (Build.VERSION.SDK_INT >= 34) {
            return bundle.getParcelable(key, type);
        }
        return bundle.getParcelable(key);
    }

    public static LatLon toLatLon(LatLng lng) {
        return new LatLon(lng.latitude, lng.longitude);
    }

    /**
     * Returns an array whose runtime type is GeoPlace[], with non-GeoPlace entries set to null;
     * returns null when the extra is absent.
     */
    public static Parcelable[] getGeoPlaceArrayExtra(Intent intent, String name) {
        intent.setExtrasClassLoader(GeoPlace.class.getClassLoader());
        if (Build.VERSION.SDK_INT >= 34) {
            return castGeoPlaces((Parcelable[]) intent.getParcelableArrayExtra(name, GeoPlace.class));
        }
        return castGeoPlaces(intent.getParcelableArrayExtra(name));
    }

    public static LatLonBounds toLatLonBounds(LatLngBounds bounds) {
        return new LatLonBounds(toLatLon(bounds.southwest), toLatLon(bounds.northeast));
    }

    /**
     * Same API split as getParcelableFromBundle, for an ArrayList value.
     */
    public static <T extends Parcelable> ArrayList<T> getParcelableListFromBundle(Bundle bundle, String key, Class<T> type) {
        bundle.setClassLoader(type.getClassLoader());
        if (Build.VERSION.SDK_INT >= 34) {
            return bundle.getParcelableArrayList(key, type);
        }
        return bundle.getParcelableArrayList(key);
    }

    /**
     * Returns a lower-cased copy, in the default locale, carrying the same span objects at the
     * same offsets with their flags reset to 0. The offsets stay valid only when lower-casing does
     * not change the text length.
     */
    public static SpannableString toLowerCaseSpanned(CharSequence sequence) {
        SpannableString source = new SpannableString(sequence);
        Object[] spans = source.getSpans(0, source.length(), Object.class);
        SpannableString lower = new SpannableString(sequence.toString().toLowerCase());
        for (Object span : spans) {
            lower.setSpan(span, source.getSpanStart(span), source.getSpanEnd(span), 0);
        }
        return lower;
    }

    /**
     * Same API split as getParcelableFromBundle, reading an ArrayList extra from an Intent.
     */
    public static <T extends Parcelable> ArrayList<T> getParcelableListExtra(Intent intent, String name, Class<T> type) {
        intent.setExtrasClassLoader(type.getClassLoader());
        if (Build.VERSION.SDK_INT >= 34) {
            return intent.getParcelableArrayListExtra(name, type);
        }
        return intent.getParcelableArrayListExtra(name);
    }

    /**
     * Lower-cases only the first character, so "Main" becomes "main"; null or empty input is
     * returned as is.
     */
    public static String decapitalize(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        return value.substring(0, 1).toLowerCase() + value.substring(1);
    }

    /**
     * Same API split as getParcelableFromBundle, reading a single Parcelable extra.
     */
    public static <T extends Parcelable> T getParcelableExtraTyped(Intent intent, String name, Class<T> type) {
        intent.setExtrasClassLoader(type.getClassLoader());
        if (Build.VERSION.SDK_INT >= 34) {
            return intent.getParcelableExtra(name, type);
        }
        return intent.getParcelableExtra(name);
    }

    /**
     * Parses a comma-separated vehicle profile and returns null when the text does not match or a
     * value is rejected. The fields in order are: optional unit "us" or "m", height, width,
     * length, one to three weights joined by '|', hazmat classes ("0", or up to nine digits 1 to 9
     * joined by '|'), axles 2 to 33, trailers 0 to 3, and an enabled flag 0 or 1. Example:
     * "m,400,260,1800,36000|12000,3|8,5,1,1" gives a metric vehicle with two weights, classes 3
     * and 8, five axles, one trailer, enabled.
     */
    public static Vehicle parseVehicle(String value) {
        Matcher matcher = Pattern.compile("^(?:(us|m),)?(\\d+),(\\d+),(\\d+),(\\d+(?:\\|\\d+){0,2}),(0|[1-9](?:\\|[1-9]){0,8}),(3[0-3]|[1-2]\\d|[2-9]),([0-3]),([01])$")
                .matcher(value);
        if (matcher.matches()) {
            String unitText = matcher.group(1);
            int hazmat = 0;
            // Metric only when the unit is "m"; a missing unit means US units, the same as "us".
            int metric = unitText != null && !"us".equals(unitText) ? 1 : 0;
            RelativeSizeSpan smallSpan = SettingsPrefs.LARGE_SIZE_SPAN;
            Vehicle vehicle;
            if (metric != 0) {
                vehicle = VehicleDefaults.createMetricVehicle();
            } else {
                vehicle = Vehicle.createDefault(17);
            }
            // Trailers are parsed first because the weight parsing below rejects profiles with
            // more trailers than weights.
            String trailersText = matcher.group(8);
            Objects.requireNonNull(trailersText);
            int trailers = Integer.parseInt(trailersText);
            int weight2 = 0;
            int weight3;
            int weight1;
            // Weight parsing uses labeled exits. Three weights fill weight3, weight2 and weight1
            // from the last index down; two weights leave weight3 at 0; one weight leaves weights
            // 2 and 3 at 0. A trailer count above the number of weights returns null. Example:
            // trailers 2 with "36000|12000" is rejected.
            parsed: {
                invalid: {
                    firstInvalid: {
                        String[] weights;
                        firstOnly: {
                            try {
                                String weightsText = matcher.group(5);
                                if (weightsText == null) {
                                    weight1 = 0;
                                    weight3 = 0;
                                    weight2 = 0;
                                    break parsed;
                                }
                                weights = weightsText.split("\\|");
                                int length = weights.length;
                                if (trailers > length) {
                                    return null;
                                }
                                if (length != 2) {
                                    if (length != 3) {
                                        weight3 = 0;
                                        weight2 = 0;
                                        break firstOnly;
                                    }
                                    weight3 = Integer.parseInt(weights[2]);
                                } else {
                                    weight3 = 0;
                                }
                            } catch (NumberFormatException e) {
                                // The pattern admits only digits, so NumberFormatException can
                                // arise here only from a value too large for int. A failure on
                                // weight 3 zeroes all three weights. A failure on weight 2 zeroes
                                // weight 1 but keeps weight 3. A failure on weight 1 zeroes only
                                // that weight.
                                weight3 = 0;
                                break invalid;
                            }
                            try {
                                weight2 = Integer.parseInt(weights[1]);
                            } catch (NumberFormatException e) {
                                break firstInvalid;
                            }
                        }
                        try {
                            weight1 = Integer.parseInt(weights[0]);
                            break parsed;
                        } catch (NumberFormatException e) {
                        }
                    }
                }
                weight1 = 0;
            }
            try {
                String hazmatText = matcher.group(6);
                // Each hazmat class becomes a bit from Vehicle.hazmatFlag and the bits are OR-ed
                // together, so a repeated class changes nothing and "0" leaves no flags. An
                // oversized class number only drops the hazmat flags, not the vehicle.
                if (hazmatText != null && !"0".equals(hazmatText)) {
                    String[] classes = hazmatText.split("\\|");
                    int length = classes.length;
                    int flags = 0;
                    for (int index = 0; index < length; index++) {
                        flags |= Vehicle.hazmatFlag(Integer.parseInt(classes[index]));
                    }
                    hazmat = flags;
                }
            } catch (NumberFormatException e) {}
            try {
                // The builder must match the default vehicle's unit system: 1 takes the metric
                // builder and 2 the SAE builder. The catch also covers NumberFormatException, a
                // subclass of IllegalArgumentException, so an oversized height, width, length or
                // axle count returns null, as does a build that rejects the values.
                int unitSystem = vehicle.getUnitSystem();
                Vehicle.Builder builder;
                if (unitSystem != 1) {
                    if (unitSystem != 2) {
                        throw new IllegalArgumentException("wrong unit system");
                    }
                    builder = new SAEVehicle.Builder((SAEVehicle) vehicle);
                } else {
                    builder = new MetricVehicle.Builder((MetricVehicle) vehicle);
                }
                String heightText = matcher.group(2);
                Objects.requireNonNull(heightText);
                builder.height = Integer.parseInt(heightText);
                String widthText = matcher.group(3);
                Objects.requireNonNull(widthText);
                builder.width = Integer.parseInt(widthText);
                String lengthText = matcher.group(4);
                Objects.requireNonNull(lengthText);
                builder.length = Integer.parseInt(lengthText);
                builder.weight = weight1;
                builder.weight2 = weight2;
                builder.weight3 = weight3;
                builder.hazmat = hazmat;
                String axlesText = matcher.group(7);
                Objects.requireNonNull(axlesText);
                builder.axles = Integer.parseInt(axlesText);
                builder.trailers = trailers;
                // Enabled only for "1".
                builder.enabled = "1".equals(matcher.group(9));
                return builder.build();
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Version code of the Google Play services package. On API 28+ the long version code is read
     * and narrowed to int by the cast. A missing package throws RuntimeException.
     */
    public static int getGmsVersionCode(Context context) {
        long versionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            versionCode = Build.VERSION.SDK_INT >= 28 ? PackageInfoCompat.getLongVersionCode(packageInfo)
                    : packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        return (int) versionCode;
    }

    /**
     * Maps placemark.maneuverType to a drawable resource. Icons requested with MULTIPLY take the
     * caller's color, which getTintedDrawable applies only when it is non-null. Icons requested
     * with a null color and SRC_IN are always drawn uncolored, because the mode is ignored without
     * a color. Several types share one icon; for example, 5, 7, 15, 18, 19, 23, 106 and 107 all
     * use the same resource.
     */
    public static Drawable getManeuverIcon(FragmentActivity activity, Placemark placemark, Integer color) {
        int type = placemark.maneuverType;
        // Each of these eight types is answered by one of the returns after the switch: the
        // innermost return belongs to 501 and the outermost to 36.
        if (type != 36) {
            if (type != 37) {
                if (type != 100) {
                    if (type != 101) {
                        if (type != 120) {
                            if (type != 121) {
                                if (type != 500) {
                                    if (type != 501) {
                                        switch (type) {
                                            case 1:
                                                return getTintedDrawable(activity, 2131231565, color, PorterDuff.Mode.MULTIPLY);
                                            case 2:
                                                return getTintedDrawable(activity, 2131231574, color, PorterDuff.Mode.MULTIPLY);
                                            case 3:
                                                return getTintedDrawable(activity, 2131231571, color, PorterDuff.Mode.MULTIPLY);
                                            case 4:
                                                return getTintedDrawable(activity, 2131231575, color, PorterDuff.Mode.MULTIPLY);
                                            case 5:
                                            case 7:
                                                return getTintedDrawable(activity, 2131231556, color, PorterDuff.Mode.MULTIPLY);
                                            case 6:
                                                return getTintedDrawable(activity, 2131231569, color, PorterDuff.Mode.MULTIPLY);
                                            case 8:
                                                return getTintedDrawable(activity, 2131231576, null, PorterDuff.Mode.SRC_IN);
                                            case 9:
                                                // Type 9 breaks out of the switch to the return just
                                                // after it, sharing its icon with types 90002, 90005
                                                // and 90008.
                                                break;
                                            default:
                                                switch (type) {
                                                    case 12:
                                                        return getTintedDrawable(activity, 2131231579, null, PorterDuff.Mode.SRC_IN);
                                                    case 1000:
                                                        return getTintedDrawable(activity, 2131231567, null, PorterDuff.Mode.SRC_IN);
                                                    case 10000:
                                                    case 280000:
                                                        return getTintedDrawable(activity, 2131231566, color, PorterDuff.Mode.MULTIPLY);
                                                    case 30000:
                                                    case 300000:
                                                        return getTintedDrawable(activity, 2131231572, color, PorterDuff.Mode.MULTIPLY);
                                                    case 240000:
                                                        return getTintedDrawable(activity, 2131231565, color, PorterDuff.Mode.MULTIPLY);
                                                    case 260000:
                                                        return getTintedDrawable(activity, 2131231571, color, PorterDuff.Mode.MULTIPLY);
                                                    default:
                                                        switch (type) {
                                                            case 23:
                                                                return getTintedDrawable(activity, 2131231556, color,
                                                                        PorterDuff.Mode.MULTIPLY);
                                                            case 24:
                                                            case 28:
                                                                return getTintedDrawable(activity, 2131231565, color,
                                                                        PorterDuff.Mode.MULTIPLY);
                                                            case 25:
                                                            case 29:
                                                                return getTintedDrawable(activity, 2131231574, color,
                                                                        PorterDuff.Mode.MULTIPLY);
                                                            case 26:
                                                            case 30:
                                                                return getTintedDrawable(activity, 2131231571, color,
                                                                        PorterDuff.Mode.MULTIPLY);
                                                            case 27:
                                                            case 31:
                                                                return getTintedDrawable(activity, 2131231575, color,
                                                                        PorterDuff.Mode.MULTIPLY);
                                                            case 32:
                                                                return getTintedDrawable(activity, 2131231562, color,
                                                                        PorterDuff.Mode.MULTIPLY);
                                                            case 33:
                                                                return getTintedDrawable(activity, 2131231563, color,
                                                                        PorterDuff.Mode.MULTIPLY);
                                                            default:
                                                                switch (type) {
                                                                    case 130000:
                                                                    case 130001:
                                                                    case 130002:
                                                                    case 130003:
                                                                    case 130004:
                                                                    case 130005:
                                                                    case 130006:
                                                                    case 130007:
                                                                        return getTintedDrawable(activity, 2131231576, null,
                                                                                PorterDuff.Mode.SRC_IN);
                                                                    default:
                                                                        switch (type) {
                                                                            case 140000:
                                                                            case 140001:
                                                                            case 140002:
                                                                            case 140003:
                                                                            case 140004:
                                                                            case 140005:
                                                                            case 140006:
                                                                            case 140007:
                                                                                return getTintedDrawable(activity, 2131231576, null,
                                                                                        PorterDuff.Mode.SRC_IN);
                                                                            default:
                                                                                switch (type) {
                                                                                    case 15:
                                                                                    case 18:
                                                                                    case 19:
                                                                                        return getTintedDrawable(activity, 2131231556, color,
                                                                                                PorterDuff.Mode.MULTIPLY);
                                                                                    case 16:
                                                                                        return getTintedDrawable(activity, 2131231574, color,
                                                                                                PorterDuff.Mode.MULTIPLY);
                                                                                    case 17:
                                                                                        return getTintedDrawable(activity, 2131231575, color,
                                                                                                PorterDuff.Mode.MULTIPLY);
                                                                                    default:
                                                                                        switch (type) {
                                                                                            case 104:
                                                                                                return getTintedDrawable(activity, 2131231571, color,
                                                                                                        PorterDuff.Mode.MULTIPLY);
                                                                                            case 105:
                                                                                                return getTintedDrawable(activity, 2131231565, color,
                                                                                                        PorterDuff.Mode.MULTIPLY);
                                                                                            case 106:
                                                                                            case 107:
                                                                                                return getTintedDrawable(activity, 2131231556, color,
                                                                                                        PorterDuff.Mode.MULTIPLY);
                                                                                            default:
                                                                                                switch (type) {
                                                                                                case 1003:
                                                                                                return getTintedDrawable(activity, 2131231573, null,
                                                                                                        PorterDuff.Mode.SRC_IN);
                                                                                                case 1004:
                                                                                                return getTintedDrawable(activity, 2131231570, null,
                                                                                                        PorterDuff.Mode.SRC_IN);
                                                                                                case 1005:
                                                                                                case 1007:
                                                                                                return getTintedDrawable(activity, 2131231564, null,
                                                                                                        PorterDuff.Mode.SRC_IN);
                                                                                                case 1006:
                                                                                                case 1008:
                                                                                                return getTintedDrawable(activity, 2131231557, null,
                                                                                                        PorterDuff.Mode.SRC_IN);
                                                                                                default:
                                                                                                switch (type) {
                                                                                                case 90000:
                                                                                                case 90003:
                                                                                                case 90006:
                                                                                                case 90009:
                                                                                                return getTintedDrawable(activity, 2131231560, null,
                                                                                                        PorterDuff.Mode.SRC_IN);
                                                                                                case 90001:
                                                                                                case 90004:
                                                                                                case 90007:
                                                                                                case 90010:
                                                                                                return getTintedDrawable(activity, 2131231561, null,
                                                                                                        PorterDuff.Mode.SRC_IN);
                                                                                                case 90002:
                                                                                                case 90005:
                                                                                                case 90008:
                                                                                                return getTintedDrawable(activity, 2131231559, null,
                                                                                                        PorterDuff.Mode.SRC_IN);
                                                                                                default:
                                                                                                // Types not listed anywhere return null, so callers
                                                                                                // must accept a missing icon.
                                                                                                return null;
                                                                                                }
                                                                                                }
                                                                                        }
                                                                                }
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                        return getTintedDrawable(activity, 2131231559, null, PorterDuff.Mode.SRC_IN);
                                    }
                                    return getTintedDrawable(activity, 2131231577, color, PorterDuff.Mode.MULTIPLY);
                                }
                                return getTintedDrawable(activity, 2131231578, color, PorterDuff.Mode.MULTIPLY);
                            }
                            return getTintedDrawable(activity, 2131231575, color, PorterDuff.Mode.MULTIPLY);
                        }
                        return getTintedDrawable(activity, 2131231574, color, PorterDuff.Mode.MULTIPLY);
                    }
                    return getTintedDrawable(activity, 2131231555, color, PorterDuff.Mode.MULTIPLY);
                }
                return getTintedDrawable(activity, 2131231554, color, PorterDuff.Mode.MULTIPLY);
            }
            return getTintedDrawable(activity, 2131231569, color, PorterDuff.Mode.MULTIPLY);
        }
        return getTintedDrawable(activity, 2131231568, color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Opens the app's default preferences file, named after the package plus "_preferences", in
     * private mode (0). Any failure other than ClassCastException is rethrown as one with the same
     * message, so a caller that catches ClassCastException around a read also covers a failure to
     * open the file.
     */
    public static SharedPreferences getAppPreferences(Context context) {
        try {
            return context.getSharedPreferences(context.getPackageName() + "_preferences", 0);
        } catch (Exception e) {
            if (e instanceof ClassCastException) {
                throw e;
            }
            throw new ClassCastException(e.getMessage());
        }
    }

    /**
     * Builds the instruction text for a placemark's maneuver. A string resource chosen by
     * maneuverType is formatted with the road name, and the result goes through buildRoadSigns so
     * road names in it become shields or styled text. Several types return a plain String early,
     * which skips shields and styling. name is both the format argument and, at the end, the text
     * split into road names, so branches that reassign it change what buildRoadSigns searches for.
     */
    public static CharSequence buildInstructionText(ContextWrapper wrapper, Placemark placemark, boolean keepFullName,
            boolean highDensity, CharacterStyle... styles) {
        String name = placemark.roadName;
        // A null road name becomes empty. Unless keepFullName is set, only the part before the
        // first '/' is kept (see getPrimaryPart).
        if (name == null) {
            name = "";
        } else if (!keepFullName) {
            name = getPrimaryPart(name);
        }
        int type = placemark.maneuverType;
        CharSequence text;
        // Exits: break resolved goes straight to buildRoadSigns with text as set, and break
        // continueOn formats the continue resource with name. A plain break out of the first
        // switch (type 9 only) returns a fixed resource without shields.
        resolved: {
            // The four outer tests handle 120, 121, 500 and 501; their texts are set in the else
            // branches at the bottom, with 120 in the outermost. 120, 121 and 501 use a separate
            // resource when name is empty, and 500 never uses name.
            if (type != 120) {
                if (type != 121) {
                    if (type != 500) {
                        if (type != 501) {
                            String exitName = placemark.exitName;
                            continueOn: {
                                String formatted;
                                switch (type) {
                                    case 1:
                                        break continueOn;
                                    case 2:
                                        text = wrapper.getString(2132018786, name);
                                        break resolved;
                                    case 3:
                                        text = wrapper.getString(2132018787, name);
                                        break resolved;
                                    case 4:
                                        text = wrapper.getString(2132018788, name);
                                        break resolved;
                                    case 5:
                                        // Exit maneuvers: with no road name, the exit name alone
                                        // is used, and it also becomes name so its shield can be
                                        // found. Otherwise name is replaced by a resource
                                        // combining the exit and road names, and that combined
                                        // string is what gets split into roads.
                                        if (TextUtils.isEmpty(name)) {
                                            text = wrapper.getString(2132018792, exitName);
                                            name = exitName;
                                            break resolved;
                                        }
                                        formatted = wrapper.getString(2132018789, exitName, name);
                                        name = wrapper.getString(2132018888, exitName, name);
                                        text = formatted;
                                        break resolved;
                                    case 6:
                                        text = TextUtils.isEmpty(name) ? wrapper.getString(2132018852)
                                                : wrapper.getString(2132018793, name);
                                        break resolved;
                                    case 7:
                                        text = wrapper.getString(2132018794, name);
                                        break resolved;
                                    case 8:
                                        text = wrapper.getString(2132018795, name);
                                        break resolved;
                                    case 9:
                                        break;
                                    default:
                                        {
                                            String prefix;
                                            switch (type) {
                                                case 12:
                                                    {
                                                        // A destination title matching
                                                        // Checksums.unnamedPlacePattern is not shown, and
                                                        // the generic arrival resource is returned instead.
                                                        // Both paths return early, as does a missing
                                                        // destination.
                                                        GeoPlace destination = placemark.destination;
                                                        if (destination != null) {
                                                            String title = destination.getTitle();
                                                            if (!Checksums.unnamedPlacePattern.matcher(title).matches()) {
                                                                return wrapper.getString(2132018816, title);
                                                            }
                                                        }
                                                        return wrapper.getString(2132018813);
                                                    }
                                                case 1000:
                                                    text = wrapper.getString(2132018862);
                                                    break resolved;
                                                case 10000:
                                                    text = wrapper.getString(2132018798, name);
                                                    break resolved;
                                                case 30000:
                                                    text = wrapper.getString(2132018833, name);
                                                    break resolved;
                                                // The empty instruction still passes through
                                                // buildRoadSigns, which then has nothing to replace.
                                                case 80000:
                                                    text = "";
                                                    break resolved;
                                                case 240000:
                                                    // These two types use fixed English prefixes joined
                                                    // to name after the switch, not string resources.
                                                    prefix = "Turn left for ";
                                                    break;
                                                case 260000:
                                                    prefix = "Turn right for ";
                                                    break;
                                                case 280000:
                                                    return wrapper.getString(2132018831);
                                                case 300000:
                                                    return wrapper.getString(2132018832);
                                                default:
                                                    switch (type) {
                                                        case 23:
                                                            text = wrapper.getString(2132018819);
                                                            break;
                                                        case 24:
                                                            break continueOn;
                                                        case 25:
                                                            text = wrapper.getString(2132018786, name);
                                                            break;
                                                        case 26:
                                                            text = wrapper.getString(2132018787, name);
                                                            break;
                                                        case 27:
                                                            text = wrapper.getString(2132018788, name);
                                                            break;
                                                        case 28:
                                                            return wrapper.getString(2132018799);
                                                        case 29:
                                                            return wrapper.getString(2132018829);
                                                        case 30:
                                                            return wrapper.getString(2132018834);
                                                        case 31:
                                                            return wrapper.getString(2132018850);
                                                        case 32:
                                                            if (TextUtils.isEmpty(name)) {
                                                                text = wrapper.getString(2132018846, exitName);
                                                                name = exitName;
                                                                break;
                                                            }
                                                            formatted = wrapper.getString(2132018844, exitName, name);
                                                            name = wrapper.getString(2132018888, exitName, name);
                                                            text = formatted;
                                                            break;
                                                        case 33:
                                                            if (TextUtils.isEmpty(name)) {
                                                                text = wrapper.getString(2132018849, exitName);
                                                                name = exitName;
                                                                break;
                                                            }
                                                            formatted = wrapper.getString(2132018847, exitName, name);
                                                            name = wrapper.getString(2132018888, exitName, name);
                                                            text = formatted;
                                                            break;
                                                        default:
                                                            switch (type) {
                                                                case 15:
                                                                    text = TextUtils.isEmpty(name)
                                                                            ? wrapper.getString(2132018819)
                                                                            : wrapper.getString(2132018822, name);
                                                                    break;
                                                                case 16:
                                                                    text = TextUtils.isEmpty(name)
                                                                            ? wrapper.getString(2132018820)
                                                                            : wrapper.getString(2132018817, name);
                                                                    break;
                                                                case 17:
                                                                    text = TextUtils.isEmpty(name)
                                                                            ? wrapper.getString(2132018821)
                                                                            : wrapper.getString(2132018818, name);
                                                                    break;
                                                                case 18:
                                                                    text = wrapper.getString(2132018853);
                                                                    break;
                                                                case 19:
                                                                    text = wrapper.getString(2132018792, name);
                                                                    break;
                                                                default:
                                                                    {
                                                                        // For types 100 to 103, the ordinal comes from a
                                                                        // string array indexed by placemark.ordinal. An
                                                                        // index outside the array, including a negative one,
                                                                        // throws an IndexOutOfBoundsException subclass and
                                                                        // falls back to another resource. Both results are
                                                                        // upper-cased in the default locale.
                                                                        String ordinalText = null;
                                                                        Integer ordinal = placemark.ordinal;
                                                                        switch (type) {
                                                                            case 100:
                                                                            case 102:
                                                                                if (ordinal != null) {
                                                                                    try {
                                                                                        ordinalText = wrapper.getResources()
                                                                                                .getStringArray(2130903056)[ordinal.intValue()]
                                                                                                .toUpperCase(Locale.getDefault());
                                                                                    } catch (IndexOutOfBoundsException e) {
                                                                                        ordinalText = wrapper.getString(2132017812)
                                                                                                .toUpperCase(Locale.getDefault());
                                                                                    }
                                                                                }
                                                                                // Type 100 with a road name styles the ordinal
                                                                                // inside the text and replaces name with a resource
                                                                                // built from the "!#ordinal#!" marker and the road
                                                                                // name. Type 102, or a missing name, returns early:
                                                                                // either the ordinal-only text with the ordinal
                                                                                // styled, or a generic resource when there is no
                                                                                // ordinal.
                                                                                if (102 != type && !TextUtils.isEmpty(name)) {
                                                                                    if (ordinalText == null) {
                                                                                        text = wrapper.getString(2132018803, name);
                                                                                        break;
                                                                                    }
                                                                                    text = highlightText(wrapper.getString(2132018800, ordinalText,
                                                                                            name), ordinalText, styles);
                                                                                    name = wrapper.getString(2132018888,
                                                                                            "!#ordinal#!", name);
                                                                                    break;
                                                                                }
                                                                                if (ordinalText == null) {
                                                                                    return wrapper.getString(2132018806);
                                                                                }
                                                                                return highlightText(wrapper.getString(2132018807, ordinalText), ordinalText,
                                                                                        styles);
                                                                            case 101:
                                                                            case 103:
                                                                                if (ordinal != null) {
                                                                                    try {
                                                                                        ordinalText = wrapper.getResources()
                                                                                                .getStringArray(2130903056)[ordinal.intValue()]
                                                                                                .toUpperCase(Locale.getDefault());
                                                                                    } catch (IndexOutOfBoundsException e) {
                                                                                        ordinalText = wrapper.getString(2132017812)
                                                                                                .toUpperCase(Locale.getDefault());
                                                                                    }
                                                                                }
                                                                                // Same scheme as types 100 and 102, using their own
                                                                                // resources.
                                                                                if (103 != type && !TextUtils.isEmpty(name)) {
                                                                                    if (ordinalText == null) {
                                                                                        text = wrapper.getString(2132018838, name);
                                                                                        break;
                                                                                    }
                                                                                    // The ordinal is styled inside the formatted text
                                                                                    // here, before buildRoadSigns adds shields, so both
                                                                                    // kinds of spans end up on the result.
                                                                                    text = highlightText(wrapper.getString(2132018835, ordinalText,
                                                                                            name), ordinalText, styles);
                                                                                    name = wrapper.getString(2132018888,
                                                                                            "!#ordinal#!", name);
                                                                                    break;
                                                                                }
                                                                                if (ordinalText == null) {
                                                                                    return wrapper.getString(2132018841);
                                                                                }
                                                                                return highlightText(wrapper.getString(2132018842, ordinalText), ordinalText,
                                                                                        styles);
                                                                            case 104:
                                                                                text = wrapper.getString(2132018843, name);
                                                                                break;
                                                                            case 105:
                                                                                text = wrapper.getString(2132018808, name);
                                                                                break;
                                                                            case 106:
                                                                                text = wrapper.getString(2132018851, name);
                                                                                break;
                                                                            case 107:
                                                                                text = wrapper.getString(2132018830, name);
                                                                                break;
                                                                            default:
                                                                                switch (type) {
                                                                                    case 1003:
                                                                                        text = wrapper.getString(2132018854);
                                                                                        break;
                                                                                    case 1004:
                                                                                        text = wrapper.getString(2132018856);
                                                                                        break;
                                                                                    case 1005:
                                                                                    case 1007:
                                                                                        text = wrapper.getString(2132018858);
                                                                                        break;
                                                                                    case 1006:
                                                                                    case 1008:
                                                                                        text = wrapper.getString(2132018860);
                                                                                        break;
                                                                                    default:
                                                                                        switch (type) {
                                                                                            case 90000:
                                                                                            case 90003:
                                                                                            case 90006:
                                                                                                return wrapper.getString(2132018880);
                                                                                            case 90001:
                                                                                            case 90004:
                                                                                            case 90007:
                                                                                                return wrapper.getString(2132018881);
                                                                                            case 90002:
                                                                                            case 90005:
                                                                                                return wrapper.getString(2132018796);
                                                                                            case 90008:
                                                                                                return wrapper.getString(2132018883);
                                                                                            case 90009:
                                                                                                return wrapper.getString(2132018884);
                                                                                            case 90010:
                                                                                                return wrapper.getString(2132018885);
                                                                                            default:
                                                                                                switch (type) {
                                                                                                case 130000:
                                                                                                return wrapper.getString(2132018872);
                                                                                                case 130001:
                                                                                                return wrapper.getString(2132018873);
                                                                                                case 130002:
                                                                                                return wrapper.getString(2132018874);
                                                                                                case 130003:
                                                                                                return wrapper.getString(2132018875);
                                                                                                case 130004:
                                                                                                return wrapper.getString(2132018876);
                                                                                                case 130005:
                                                                                                return wrapper.getString(2132018877);
                                                                                                case 130006:
                                                                                                return wrapper.getString(2132018878);
                                                                                                case 130007:
                                                                                                return wrapper.getString(2132018879);
                                                                                                default:
                                                                                                switch (type) {
                                                                                                case 140000:
                                                                                                text = wrapper.getString(2132018864, name);
                                                                                                break;
                                                                                                case 140001:
                                                                                                text = wrapper.getString(2132018865, name);
                                                                                                break;
                                                                                                case 140002:
                                                                                                text = wrapper.getString(2132018866, name);
                                                                                                break;
                                                                                                case 140003:
                                                                                                text = wrapper.getString(2132018867, name);
                                                                                                break;
                                                                                                case 140004:
                                                                                                text = wrapper.getString(2132018868, name);
                                                                                                break;
                                                                                                case 140005:
                                                                                                text = wrapper.getString(2132018869, name);
                                                                                                break;
                                                                                                case 140006:
                                                                                                text = wrapper.getString(2132018870, name);
                                                                                                break;
                                                                                                case 140007:
                                                                                                text = wrapper.getString(2132018871, name);
                                                                                                break;
                                                                                                default:
                                                                                                // Any type not handled above shows its number
                                                                                                // between '#' signs followed by the road name, for
                                                                                                // example "#42# Main St".
                                                                                                text = "#" + type + "# " + name;
                                                                                                break;
                                                                                                }
                                                                                                break resolved;
                                                                                                }
                                                                                        }
                                                                                }
                                                                                break;
                                                                        }
                                                                        break;
                                                                    }
                                                            }
                                                            break;
                                                    }
                                                    break resolved;
                                            }
                                            text = UiHelpers.concatStrings(prefix, name);
                                            break resolved;
                                        }
                                }
                                return wrapper.getString(2132018796);
                            }
                            text = wrapper.getString(2132018785, name);
                        } else {
                            text = TextUtils.isEmpty(name) ? wrapper.getString(2132018825)
                                    : wrapper.getString(2132018823, name);
                        }
                    } else {
                        text = wrapper.getString(2132018827);
                    }
                } else {
                    text = TextUtils.isEmpty(name) ? wrapper.getString(2132018812) : wrapper.getString(2132018811, name);
                }
            } else {
                text = TextUtils.isEmpty(name) ? wrapper.getString(2132018810) : wrapper.getString(2132018809, name);
            }
        }
        // name is null only when an exit branch copied a null exitName, and then a single empty
        // road is searched. Otherwise the name is split on " / ", for example "I 35 / US 290" into
        // two roads. No icon height is passed, so shields keep their intrinsic size.
        return buildRoadSigns(wrapper, text, name == null ? new String[]{""} : name.split(" / "), placemark,
                highDensity, null, styles);
    }

    /**
     * Maps a bearing in degrees to one of eight direction resources, each covering 45 degrees
     * centred on a multiple of 45. Lower bounds are inclusive, so 22.5 falls in the first sector.
     * Bearings of 337.5 and up, below 22.5, negative, 360 or above, and NaN all get the final
     * resource. Example: 100 lies in the 67.5 to 112.5 sector.
     */
    public static String getCompassDirection(Context context, double bearing) {
        if (bearing >= 22.5 && bearing < 67.5) {
            return context.getString(2132017798);
        }
        if (bearing >= 67.5 && bearing < 112.5) {
            return context.getString(2132017792);
        }
        if (bearing >= 112.5 && bearing < 157.5) {
            return context.getString(2132017803);
        }
        if (bearing >= 157.5 && bearing < 202.5) {
            return context.getString(2132017800);
        }
        if (bearing >= 202.5 && bearing < 247.5) {
            return context.getString(2132017804);
        }
        if (bearing >= 247.5 && bearing < 292.5) {
            return context.getString(2132017806);
        }
        if (bearing >= 292.5 && bearing < 337.5) {
            return context.getString(2132017799);
        }
        return context.getString(2132017795);
    }

    /**
     * Same 24-hour choice as getTimeFormat, with a second pair of resources selected by
     * withSeconds; formatHhmm uses the two patterns without seconds.
     */
    public static SimpleDateFormat getTimeFormatWithSeconds(Context context, boolean withSeconds) {
        return new SimpleDateFormat(DateFormat.is24HourFormat(context)
                ? context.getString(withSeconds ? 2132017682 : 2132017680)
                : context.getString(withSeconds ? 2132017679 : 2132017677), Locale.getDefault());
    }

    /**
     * Returns a Context bound to display 0 (Display.DEFAULT_DISPLAY), or null when the
     * DisplayManager or that display is unavailable. On API 30+ it is further turned into a window
     * context for window type 2038, TYPE_APPLICATION_OVERLAY; below 30 the plain display context
     * is returned.
     */
    public static Context createOverlayContext(Context context) {
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        Display display;
        Context displayContext;
        if (displayManager != null && (display = displayManager.getDisplay(0)) != null) {
            displayContext = context.createDisplayContext(display);
        } else {
            displayContext = null;
        }
        if (displayContext != null) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 30) {
                displayContext = displayContext.createWindowContext(sdk < 26 ? 2003 : 2038, null);
            }
        }
        return displayContext;
    }

    public static SpannableString buildGpsStatusText(Context context, int satellites, Location location,
            boolean highlighted) {
        boolean fewSatellites;
        // Fewer than five satellites counts as weak: the icon switches to the warning tint
        // regardless of highlighting, and a reminder may be appended.
        if (satellites < 5) {
            fewSatellites = true;
        } else {
            fewSatellites = false;
        }
        ImageSpan satelliteSpan;
        if (fewSatellites) {
            if (gpsSatelliteSpan == null) {
                Drawable drawable = getTintedDrawable(context, 2131231504, ContextCompat.getColor(context, 2131099775),
                        PorterDuff.Mode.SRC_IN);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                gpsSatelliteSpan = new ImageSpan(drawable, 0);
            }
            satelliteSpan = gpsSatelliteSpan;
        } else if (highlighted) {
            if (gpsSpanAlt == null) {
                Drawable drawable = getTintedDrawable(context, 2131231504, ContextCompat.getColor(context, 2131099801),
                        PorterDuff.Mode.SRC_IN);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                gpsSpanAlt = new ImageSpan(drawable, 0);
            }
            satelliteSpan = gpsSpanAlt;
        } else {
            if (gpsSpan == null) {
                Drawable drawable = getTintedDrawable(context, 2131231504, null, PorterDuff.Mode.SRC_IN);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                gpsSpan = new ImageSpan(drawable, 0);
            }
            satelliteSpan = gpsSpan;
        }
        String satelliteText = context.getString(2132017929, "!@PLACEHOLDER@!",
                context.getString(2132017674, Integer.valueOf(satellites)));
        // An asterisk is appended whenever the GPS provider is not forced in settings.
        if (!SettingsPrefs.isForceGpsProvider(context)) {
            satelliteText = UiHelpers.concatStrings(satelliteText, "*");
        }
        // The reminder is added unless the user chose not to be reminded about satellites; the
        // accuracy and altitude lines use their own preference keys.
        if (fewSatellites && !getAppPreferences(context).getBoolean("PREFS_DO_NOT_REMIND_GPS_SATELLITE", false)) {
            satelliteText = UiHelpers.concatStrings(satelliteText, " (Tap the red icon for more info!)");
        }
        int indexOf = TextUtils.indexOf(satelliteText, "!@PLACEHOLDER@!");
        SpannableString result = new SpannableString(satelliteText);
        // indexOf + 15 covers exactly the placeholder, so the resource must contain it; the shared
        // ImageSpan instance is attached to this new string.
        result.setSpan(satelliteSpan, indexOf, indexOf + 15, 33);
        // The GpsInfoSpan is placed by asking where the icon span ended up, which stays correct
        // after concatenation moves it.
        result.setSpan(new GpsInfoSpan(0, context, fewSatellites), result.getSpanStart(satelliteSpan),
                result.getSpanEnd(satelliteSpan), 33);
        if (location != null) {
            boolean poorAccuracy;
            // Accuracy counts as poor when the fix has no accuracy or its radius exceeds 15.24 m;
            // exactly 15.24 passes.
            if (location.hasAccuracy() && !(location.getAccuracy() > 15.24F)) {
                poorAccuracy = false;
            } else {
                poorAccuracy = true;
            }
            ImageSpan accuracySpan;
            if (poorAccuracy) {
                if (gpsAccuracyWarnSpan == null) {
                    Drawable drawable = getTintedDrawable(context, 2131231426, ContextCompat.getColor(context, 2131099775),
                            PorterDuff.Mode.SRC_IN);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    gpsAccuracyWarnSpan = new ImageSpan(drawable, 0);
                }
                accuracySpan = gpsAccuracyWarnSpan;
            } else if (highlighted) {
                if (gpsAccuracySpanAlt == null) {
                    Drawable drawable = getTintedDrawable(context, 2131231426, ContextCompat.getColor(context, 2131099801),
                            PorterDuff.Mode.SRC_IN);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    gpsAccuracySpanAlt = new ImageSpan(drawable, 0);
                }
                accuracySpan = gpsAccuracySpanAlt;
            } else {
                if (gpsAccuracySpan == null) {
                    Drawable drawable = getTintedDrawable(context, 2131231426, null, PorterDuff.Mode.SRC_IN);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    gpsAccuracySpan = new ImageSpan(drawable, 0);
                }
                accuracySpan = gpsAccuracySpan;
            }
            String accuracyText;
            if (location.hasAccuracy()) {
                // A missing accuracy shows "---"; otherwise the radius goes through formatDistance
                // with the metric setting and no forced decimals.
                accuracyText = context.getString(2132017929, "!@PLACEHOLDER@!",
                        formatDistance(context, location.getAccuracy(), SettingsPrefs.isUseMetric(context), false, false));
            } else {
                accuracyText = context.getString(2132017929, "!@PLACEHOLDER@!", "---");
            }
            if (poorAccuracy && !getAppPreferences(context).getBoolean("PREFS_DO_NOT_REMIND_GPS_ACCURACY", false)) {
                accuracyText = UiHelpers.concatStrings(accuracyText, " (Tap the red icon for more info!)");
            }
            int accuracyIndex = TextUtils.indexOf(accuracyText, "!@PLACEHOLDER@!");
            SpannableString accuracyLine = new SpannableString(accuracyText);
            accuracyLine.setSpan(accuracySpan, accuracyIndex, accuracyIndex + 15, 33);
            // TextUtils.concat carries the spans of both parts into the joined text, so the
            // accuracy icon span's new position can be looked up on combined.
            SpannableString combined = new SpannableString(TextUtils.concat(result, "\n", accuracyLine));
            combined.setSpan(new GpsInfoSpan(1, context, poorAccuracy), combined.getSpanStart(accuracySpan),
                    combined.getSpanEnd(accuracySpan), 33);
            boolean hasAltitude = location.hasAltitude();
            ImageSpan altitudeSpan;
            if (!hasAltitude) {
                if (gpsAltitudeWarnSpan == null) {
                    Drawable drawable = getTintedDrawable(context, 2131231513, ContextCompat.getColor(context, 2131099775),
                            PorterDuff.Mode.SRC_IN);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    gpsAltitudeWarnSpan = new ImageSpan(drawable, 0);
                }
                altitudeSpan = gpsAltitudeWarnSpan;
            } else if (highlighted) {
                if (gpsAltitudeSpanAlt == null) {
                    Drawable drawable = getTintedDrawable(context, 2131231513, ContextCompat.getColor(context, 2131099801),
                            PorterDuff.Mode.SRC_IN);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    gpsAltitudeSpanAlt = new ImageSpan(drawable, 0);
                }
                altitudeSpan = gpsAltitudeSpanAlt;
            } else {
                if (gpsAltitudeSpan == null) {
                    Drawable drawable = getTintedDrawable(context, 2131231513, null, PorterDuff.Mode.SRC_IN);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    gpsAltitudeSpan = new ImageSpan(drawable, 0);
                }
                altitudeSpan = gpsAltitudeSpan;
            }
            String altitudeText;
            // No altitude and negative altitudes both show "---". Otherwise the altitude is
            // rounded to whole meters, or converted with 3.28084 and rounded to whole feet.
            // Example: 100.4 m gives 100 under metric and 329 under imperial.
            if (!hasAltitude) {
                altitudeText = context.getString(2132017929, "!@PLACEHOLDER@!", "---");
            } else if (location.getAltitude() < 0.0) {
                altitudeText = context.getString(2132017929, "!@PLACEHOLDER@!", "---");
            } else if (SettingsPrefs.isUseMetric(context)) {
                altitudeText = context.getString(2132017929, "!@PLACEHOLDER@!",
                        context.getString(2132017878,
                        context.getString(2132017674,
                        Long.valueOf(Double.valueOf(Math.rint(location.getAltitude())).longValue()))));
            } else {
                altitudeText = context.getString(2132017929, "!@PLACEHOLDER@!",
                        context.getString(2132017873,
                        context.getString(2132017674,
                        Long.valueOf(Double.valueOf(Math.rint(location.getAltitude() * 3.28084)).longValue()))));
            }
            if (!hasAltitude && !getAppPreferences(context).getBoolean("PREFS_DO_NOT_REMIND_GPS_ALTITUDE", false)) {
                altitudeText = UiHelpers.concatStrings(altitudeText, " (Tap the red icon for more info!)");
            }
            int altitudeIndex = TextUtils.indexOf(altitudeText, "!@PLACEHOLDER@!");
            SpannableString altitudeLine = new SpannableString(altitudeText);
            altitudeLine.setSpan(altitudeSpan, altitudeIndex, altitudeIndex + 15, 33);
            // The altitude line is placed above the satellite and accuracy lines.
            result = new SpannableString(TextUtils.concat(altitudeLine, "\n", combined));
            result.setSpan(new GpsInfoSpan(2, context, hasAltitude), result.getSpanStart(altitudeSpan),
                    result.getSpanEnd(altitudeSpan), 33);
            // Weak-signal dialog state lives in PREFS_LAST_SHOWN_LOW_GPS_SATELLITE: -1 (absent)
            // means no episode, another value is the time both accuracy and satellites first
            // turned poor, and Long.MIN_VALUE means the dialog was already shown. The whole step
            // is skipped once the user has turned off accuracy reminders.
            if (!getAppPreferences(context).getBoolean("PREFS_DO_NOT_REMIND_GPS_ACCURACY", false)) {
                // With both signals good again, a pending timestamp is removed, but MIN_VALUE and
                // MAX_VALUE are kept, so a dialog already shown is not offered again. With only
                // one signal poor, nothing changes.
                if (!poorAccuracy && !fewSatellites) {
                    long lastShown = getAppPreferences(context).getLong("PREFS_LAST_SHOWN_LOW_GPS_SATELLITE", -1L);
                    if (lastShown != -1L && lastShown != Long.MAX_VALUE && lastShown != Long.MIN_VALUE) {
                        getAppPreferences(context).edit().remove("PREFS_LAST_SHOWN_LOW_GPS_SATELLITE").apply();
                    }
                } else if (poorAccuracy && fewSatellites) {
                    // With both signals poor, the first call records the elapsed-realtime clock. A
                    // later call more than 10 seconds after that marks MIN_VALUE and shows the
                    // dialog once. Example: if both signals first turn poor at 100000 ms, the
                    // dialog appears on the first call after 110000 ms.
                    long lastShown = getAppPreferences(context).getLong("PREFS_LAST_SHOWN_LOW_GPS_SATELLITE", -1L);
                    if (lastShown == -1L) {
                        getAppPreferences(context).edit()
                                .putLong("PREFS_LAST_SHOWN_LOW_GPS_SATELLITE", SystemClock.elapsedRealtime()).apply();
                    } else if (lastShown != Long.MAX_VALUE && lastShown != Long.MIN_VALUE
                            && SystemClock.elapsedRealtime() - lastShown > TimeUnit.SECONDS.toMillis(10L)) {
                        getAppPreferences(context).edit()
                                .putLong("PREFS_LAST_SHOWN_LOW_GPS_SATELLITE", Long.MIN_VALUE).apply();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("The current GPS signal is weak, which may compromise the true position of the vehicle.");
                        builder.setNeutralButton("Don't show again", new DialogClickListener2(context, 3));
                        builder.setPositiveButton(android.R.string.ok, new DialogClickListener2(context, 4));
                        builder.setOnCancelListener(new CancelListener(context, 4));
                        // showDialog records the dialog in shownDialogs and enlarges its message
                        // text.
                        showDialog(builder.create());
                    }
                }
            }
        }
        // Highlighting recolors the whole text with one span over its full length.
        if (highlighted) {
            result.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, 2131099801)), 0, result.length(), 33);
        }
        return result;
    }

    /**
     * Hides the soft keyboard for the window holding view; nothing happens when the input method
     * service is unavailable.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService("input_method");
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sizes below 1024 are shown in bytes; larger ones use binary steps with one decimal. The
     * exponent is the floor of log base 1024, which indexes "kMGTPE" starting at k. Example: 1536
     * gives exponent 1 and "1.5 kB", with the decimal separator of the default locale.
     */
    public static String formatFileSize(long size) {
        if (size < 1024L) {
            return size + " B";
        }
        double bytes = size;
        int exponent = (int) (Math.log(bytes) / Math.log(1024.0));
        String unit = String.valueOf("kMGTPE".charAt(exponent - 1));
        return String.format(Locale.getDefault(), "%.1f %sB", Double.valueOf(bytes / Math.pow(1024.0, exponent)), unit);
    }

    /**
     * True for a null activity or one that is finishing or destroyed; showToast and
     * showToastMessage use it to skip toasts on such activities.
     */
    public static boolean isActivityGone(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Reports online only when there is an active network whose capabilities include 12,
     * NET_CAPABILITY_INTERNET. A missing service, no active network, unknown capabilities or a
     * SecurityException all count as offline.
     */
    public static boolean isOffline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        if (connectivityManager != null) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                try {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (networkCapabilities != null && networkCapabilities.hasCapability(12)) {
                        return false;
                    }
                } catch (SecurityException e) {}
            }
        }
        return true;
    }

    /**
     * Below API 28, reads the Secure "location_mode" setting, where 0 means off, and a missing
     * setting counts as disabled. From API 28 on, asks LocationManager.isLocationEnabled, and a
     * missing service counts as disabled.
     */
    public static boolean isLocationDisabled(Context context) {
        if (Build.VERSION.SDK_INT < 28) {
            try {
                if (Settings.Secure.getInt(context.getContentResolver(), "location_mode") != 0) {
                    return false;
                }
            } catch (Settings.SettingNotFoundException e) {}
        } else {
            LocationManager locationManager = (LocationManager) context.getSystemService("location");
            if (locationManager != null) {
                return !locationManager.isLocationEnabled();
            }
        }
        return true;
    }

    // True when the texts agree, ignoring case, on at least 70% of the second text before differing
    public static boolean isSimilarText(String first, String second) {
        // Null handling: first null with second non-null is false, both null is true, and first
        // non-null with second null is false. Comparison stops at the shorter length, so a prefix
        // of the other text always counts as similar, and so does an empty second text. Example:
        // "Main Ave" against "Main St" first differs at index 5, and 5 / 7 is about 71%, so they
        // count as similar.
        if (first == null && second != null) {
            return false;
        }
        if (first == null || second != null) {
            if (first != null) {
                int length = first.length();
                int length1 = second.length();
                for (int index = 0; index < length && index < length1; index++) {
                    int next = index + 1;
                    if (second.substring(index, next).compareToIgnoreCase(first.substring(index, next)) != 0) {
                        // The score is the length of the matching prefix divided by the second
                        // text's length.
                        return (float) index / length1 * 100.0F >= 70.0F;
                    }
                }
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the in-app WebActivity on the low-precision help page with JavaScript enabled;
     * openSatelliteHelp and openElevationHelp differ only in title and page.
     */
    public static void openPrecisionHelp(Context context) {
        context.startActivity(new Intent(context, WebActivity.class).putExtra("PARAMS_TITLE", "GPS Precision")
                .putExtra("PARAMS_URL",
                new Uri.Builder().scheme("https").authority("navapp.example").path("str-info")
                .appendPath("index.php").appendQueryParameter("page", "LowPrecisionSatellites").build().toString())
                .putExtra("PARAMS_ENABLE_JAVASCRIPT", true));
    }

    /**
     * True when called off the main thread, including on threads with no Looper, where myLooper
     * returns null.
     */
    public static boolean isNotMainThread() {
        return Looper.myLooper() != Looper.getMainLooper();
    }

    public static void openSatelliteHelp(Context context) {
        context.startActivity(new Intent(context, WebActivity.class).putExtra("PARAMS_TITLE", "GPS Satellites")
                .putExtra("PARAMS_URL",
                new Uri.Builder().scheme("https").authority("navapp.example").path("str-info")
                .appendPath("index.php").appendQueryParameter("page", "LowVisibleSatellites").build().toString())
                .putExtra("PARAMS_ENABLE_JAVASCRIPT", true));
    }

    /**
     * Opens url with an ACTION_VIEW intent. When no app can handle it, a long toast (duration 1)
     * with a string resource is shown instead of the exception escaping.
     */
    public static void openUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        try {
            context.startActivity(new Intent("android.intent.action.VIEW", uri));
            return;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, 2132017539, 1).show();
            return;
        }
    }

    public static void openElevationHelp(Context context) {
        context.startActivity(new Intent(context, WebActivity.class).putExtra("PARAMS_TITLE", "GPS Elevation")
                .putExtra("PARAMS_URL",
                new Uri.Builder().scheme("https").authority("navapp.example").path("str-info")
                .appendPath("index.php").appendQueryParameter("page", "Elevation").build().toString())
                .putExtra("PARAMS_ENABLE_JAVASCRIPT", true));
    }

    /**
     * Locking keeps the current orientation: portrait (Configuration orientation 1) requests 12,
     * SCREEN_ORIENTATION_USER_PORTRAIT, and anything else requests 11,
     * SCREEN_ORIENTATION_USER_LANDSCAPE. Unlocking requests 2, SCREEN_ORIENTATION_USER. A null
     * activity is ignored.
     */
    public static void setOrientationLock(Activity activity, boolean locked) {
        if (activity == null) {
            return;
        }
        if (locked) {
            if (1 == activity.getResources().getConfiguration().orientation) {
                activity.setRequestedOrientation(12);
                return;
            }
            activity.setRequestedOrientation(11);
            return;
        }
        activity.setRequestedOrientation(2);
    }

    /**
     * Applies a font scale to the activity's resources and recreates the activity when anything
     * changed. With relativeToSystem, the scale multiplies the system "font_scale" setting (1.0
     * when unset); example: system 1.15 with fontScale 1.2 gives 1.38. scaledDensity is recomputed
     * as density times the new scale. Returns false without further work when both values are
     * unchanged, and true after updating the configuration and calling recreate.
     */
    public static boolean applyFontScale(FragmentActivity activity, float fontScale, boolean relativeToSystem) {
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        float previousScale = configuration.fontScale;
        // The live Configuration object is modified in place, which is why previousScale is read
        // before the assignment.
        configuration.fontScale = fontScale;
        if (relativeToSystem) {
            configuration.fontScale = Settings.System.getFloat(activity.getContentResolver(), "font_scale", 1.0F)
                    * fontScale;
        }
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float previousDensity = displayMetrics.scaledDensity;
        float newScale = configuration.fontScale;
        float newDensity = displayMetrics.scaledDensity = displayMetrics.density * newScale;
        if (previousScale == newScale && previousDensity == newDensity) {
            return false;
        }
        resources.updateConfiguration(configuration, displayMetrics);
        activity.recreate();
        return true;
    }

    public static void logDebug(String message) {
        new StringBuilder().append(message);
    }

    /**
     * Fades a non-visible view in, starting from alpha 0 and animating translationY back to 0; an
     * already visible view is left alone.
     */
    public static void fadeIn(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0.0F);
            view.setVisibility(View.VISIBLE);
            view.animate().translationY(0.0F).alpha(1.0F).setInterpolator(new DecelerateInterpolator())
                    .setListener(new VisibilityAnimatorListener(view, 0, 1));
        }
    }

    /**
     * Delegates to animateCamera with a fixed 1000 ms duration.
     */
    public static void moveCamera(GoogleMap map, Double latitude, Double longitude, Float bearing, Float tilt,
            Float zoom, boolean twoStep, boolean animate) {
        animateCamera(map, latitude, longitude, bearing, tilt, zoom, twoStep, animate, 1000);
    }

    /**
     * Slides a visible view down by its own height while fading it out; the listener receives the
     * view and 8, which is the value of View.GONE.
     */
    public static void fadeOut(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.animate().translationY(view.getHeight()).alpha(0.0F).setInterpolator(new DecelerateInterpolator())
                    .setListener(new VisibilityAnimatorListener(view, 8, 1));
        }
    }

    /**
     * Moves or animates the map camera, where null arguments keep current values. If a tracked
     * move is active, nulls are first filled from its pending second-leg position, or from its own
     * position when there is none. A new request therefore builds on where that move ends rather
     * than on where the camera is mid-flight.
     */
    public static void animateCamera(GoogleMap map, Double latitude, Double longitude, Float bearing, Float tilt,
            Float zoom, boolean twoStep, boolean animate, int duration) {
        // Two-step moves need animation, so an instant move always takes a single step.
        if (!animate) {
            twoStep = false;
        }
        CameraMoveCallback state = cameraState;
        if (state != null && state.active) {
            CameraPosition next = state.nextPosition;
            if (next == null) {
                latitude = latitude == null ? state.position.target.latitude : latitude.doubleValue();
                longitude = longitude == null ? cameraState.position.target.longitude : longitude.doubleValue();
                bearing = bearing == null ? cameraState.position.bearing : bearing.floatValue();
                tilt = tilt == null ? cameraState.position.tilt : tilt.floatValue();
                zoom = zoom == null ? cameraState.position.zoom : zoom.floatValue();
            } else {
                latitude = latitude == null ? next.target.latitude : latitude.doubleValue();
                longitude = longitude == null ? cameraState.nextPosition.target.longitude : longitude.doubleValue();
                bearing = bearing == null ? cameraState.nextPosition.bearing : bearing.floatValue();
                tilt = tilt == null ? cameraState.nextPosition.tilt : tilt.floatValue();
                zoom = zoom == null ? cameraState.nextPosition.zoom : zoom.floatValue();
            }
        }
        CameraPosition cameraPosition = map.getCameraPosition();
        // Zoom codes: null keeps the current zoom, -1 means 16, and -2 means at least 16. Example:
        // -2 with the camera at 14 gives 16, and with the camera at 18 it stays 18.
        if (zoom == null) {
            zoom = cameraPosition.zoom;
        } else if (zoom.floatValue() == -1.0F) {
            zoom = 16.0F;
        } else if (zoom.floatValue() == -2.0F) {
            zoom = Math.max(cameraPosition.zoom, 16.0F);
        }
        // Latitude and longitude are used only as a pair; if either is still null the current
        // target is kept. A NaN tilt also keeps the current tilt.
        CameraPosition position = new CameraPosition.Builder()
                .target(latitude != null && longitude != null
                ? new LatLng(latitude.doubleValue(), longitude.doubleValue())
                : cameraPosition.target).bearing(bearing == null ? cameraPosition.bearing : bearing.floatValue())
                .tilt(tilt != null && !Float.isNaN(tilt.floatValue()) ? tilt.floatValue() : cameraPosition.tilt)
                .zoom(zoom).build();
        // Taken only when bearing or tilt actually changes; otherwise a single animation is used.
        // The first leg runs for half the duration, and CameraMoveCallback is handed the final
        // position and the full duration.
        if (twoStep && (position.bearing != cameraPosition.bearing || position.tilt != cameraPosition.tilt)) {
            // First rotate/tilt in place, then move to the final position
            CameraPosition intermediate = new CameraPosition.Builder().target(cameraPosition.target)
                    .bearing(position.bearing).tilt(position.tilt).zoom(cameraPosition.zoom).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(intermediate), duration / 2,
                    new CameraMoveCallback(map, intermediate, position, duration));
            return;
        }
        // Single animated move; the callback gets no second position.
        if (animate) {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(position), duration,
                    new CameraMoveCallback(map, position, null, duration));
            return;
        }
        // Without animation, the camera jumps immediately and no callback is created.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * One-entry Bundle; the accepted value types are those of putBundleValue.
     */
    public static Bundle createBundle(Object value, String key) {
        Bundle bundle = new Bundle();
        putBundleValue(bundle, key, value);
        return bundle;
    }

    /**
     * On API 28+ a SQLiteCursor first gets a window from CursorWindowProvider. Any exception, from
     * that step or from the move, returns false, the same as an empty cursor.
     */
    public static boolean moveToFirstSafely(Cursor cursor) {
        try {
            if (Build.VERSION.SDK_INT >= 28 && cursor instanceof SQLiteCursor) {
                ((SQLiteCursor) cursor).setWindow(CursorWindowProvider.createWindow());
            }
            return cursor.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keys and values pair by index. Zero values throws even when keys is empty too, as does any
     * count mismatch. Example: keys {"id", "name"} with values (7, "Depot") store an int and a
     * String.
     */
    public static Bundle createBundleFromPairs(String[] keys, Object... values) {
        int length = keys.length;
        int length1 = values.length;
        if (length1 == 0 || length != length1) {
            throw new IllegalArgumentException("Count of keys and values do not match!");
        }
        Bundle bundle = new Bundle();
        for (int index = 0; index < length; index++) {
            putBundleValue(bundle, keys[index], values[index]);
        }
        return bundle;
    }

    /**
     * Follows a GPS fix with the camera, zooming so the upcoming maneuver point fits on screen.
     * Auto zoom runs only when autoZoom is set and more than MapConstants.TIMEOUT_TINY_MS has
     * passed since lastUpdate; otherwise savedZoom is reused. Overview mode forces an instant
     * move, auto zoom, a zoom limit 1.5 below the map's maximum, and zero tilt.
     */
    public static void updateCameraToLocation(GoogleMap map, Location location, boolean animate, long lastUpdate,
            boolean autoZoom, boolean northUp, Placemark placemark, int width, int height, boolean overview) {
        boolean hasBearing = location.hasBearing();
        Float zoom = null;
        // A fix without a bearing passes null, so animateCamera keeps the current bearing.
        Float bearing = hasBearing ? Float.valueOf(location.getBearing()) : null;
        if (overview) {
            animate = false;
            autoZoom = true;
        }
        // lastUpdate is compared with SystemClock.elapsedRealtime, so it must come from the same
        // clock.
        if (autoZoom && SystemClock.elapsedRealtime() - lastUpdate > MapConstants.TIMEOUT_TINY_MS) {
            float maxZoomLevel = map.getMaxZoomLevel();
            float zoomLimit = maxZoomLevel - (overview ? 1.5F : 0.0F);
            if (placemark != null) {
                double[] northEastPoint = new double[2];
                double[] southWestPoint = new double[2];
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                LatLon point = placemark.point;
                // The box starts with the maneuver's distance as its corner radius and grows by 5%
                // of that distance each round until it contains the point; its corners lie at 45
                // and 225 degrees from the fix.
                float distance = GeoUtils.distanceBetween(latitude, longitude, point.latitude, point.longitude);
                float scale = 1.0F;
                // Grow the box around the location until it contains the maneuver point
                while (true) {
                    float radius = distance * scale;
                    GeoUtils.destinationPoint(latitude, longitude, 45.0F, radius, northEastPoint);
                    GeoUtils.destinationPoint(latitude, longitude, 225.0F, radius, southWestPoint);
                    LatLon southWest;
                    LatLon northEast;
                    if (new LatLonBounds(southWest = new LatLon(southWestPoint[0], southWestPoint[1]),
                            northEast = new LatLon(northEastPoint[0], northEastPoint[1])).contains(point)) {
                        // The zoom fits the box into width x height pixels on 256-pixel tiles. The
                        // box's Mercator height divided by pi, and its longitude width over 360,
                        // give its fraction of the map. Per axis, zoom = log2(pixels / 256 /
                        // fraction); the smaller value is taken and capped at the map's maximum. A
                        // negative longitude difference, which occurs across the antimeridian, is
                        // wrapped by adding 360.
                        double latSpan = (GeoUtils.mercatorY(northEast.latitude) - GeoUtils.mercatorY(southWest.latitude))
                                / 3.141592653589793;
                        double lonDelta = northEast.longitude - southWest.longitude;
                        double lonSpan = (lonDelta < 0.0 ? lonDelta + 360.0 : lonDelta) / 360.0;
                        float fitZoom = (float) Math.min(Math.min(Math.log(height / 256.0 / latSpan) / 0.6931471805599453,
                                Math.log(width / 256.0 / lonSpan) / 0.6931471805599453), maxZoomLevel);
                        zoom = fitZoom;
                        // The result is capped at zoomLimit and otherwise raised to at least 16.
                        // Example: a height of 1000 px with a latitude fraction of 0.0001 gives
                        // log2(39062.5), about 15.25, which is raised to 16.
                        if (fitZoom > zoomLimit) {
                            zoom = zoomLimit;
                            break;
                        }
                        if (fitZoom < 16.0) {
                            zoom = 16.0F;
                        }
                        break;
                    }
                    scale += 0.05F;
                }
            } else {
                // Without a placemark, the zoom goes straight to the limit.
                zoom = zoomLimit;
            }
            // Stored so that later updates inside the timeout reuse it.
            savedZoom = zoom;
        }
        if (zoom == null) {
            Float saved = savedZoom;
            if (saved != null) {
                zoom = saved;
            }
        }
        float tilt;
        if (northUp) {
            bearing = 0.0F;
            tilt = 0.0F;
        } else if (!overview) {
            float currentZoom;
            if (zoom == null) {
                currentZoom = map.getCameraPosition().zoom;
            } else {
                currentZoom = zoom;
            }
            // Tilt follows zoom: 30 below 10, then 3.75 z - 7.5 up to 14, then 15 z - 165 up to
            // 15.5, then 67.5, with 10 subtracted in every case. The pieces meet at 10, 14 and
            // 15.5, so tilt rises without jumps from 20 to 57.5. Example: zoom 12 gives 27.5 and
            // zoom 16 gives 57.5.
            tilt = (currentZoom < 10.0F ? 30.0F
                    : currentZoom >= 10.0F && currentZoom < 14.0F ? Math.min(currentZoom * 3.75F - 7.5F, 67.5F)
                    : currentZoom >= 14.0F && currentZoom < 15.5F ? Math.min(currentZoom * 15.0F - 165.0F, 67.5F)
                    : 67.5F) - 10.0F;
        } else {
            tilt = 0.0F;
        }
        // A fixed 1100 ms single-step move.
        animateCamera(map, location.getLatitude(), location.getLongitude(), bearing, tilt, zoom, false, animate, 1100);
    }

    /**
     * Destination point from lng at the given bearing and distance, computed by
     * GeoUtils.destinationPoint, whose distance unit it shares.
     */
    public static LatLng offsetLatLng(LatLng lng, float bearing, float distance) {
        double[] result = new double[2];
        GeoUtils.destinationPoint(lng.latitude, lng.longitude, bearing, distance, result);
        return new LatLng(result[0], result[1]);
    }

    /**
     * Sets zoom from speed rather than from the maneuver point. Auto zoom needs more than
     * MapConstants.TIMEOUT_MEDIUM_MS since lastUpdate; otherwise savedZoom is reused. Overview
     * forces an instant move, auto zoom, no slow bonus and the extra zoom-out, and keeps tilt at
     * 0. North-up sets the bearing to 0 and also leaves tilt at 0.
     */
    public static void updateCameraForSpeed(GoogleMap map, Location location, boolean animate, boolean zoomOutLittle,
            long lastUpdate, boolean autoZoom, boolean zoomOutMore, boolean zoomInSlow, boolean northUp,
            boolean fixedZoom, boolean overview) {
        boolean hasBearing = location.hasBearing();
        Float zoom = null;
        Float bearing = hasBearing ? Float.valueOf(location.getBearing()) : null;
        if (overview) {
            animate = false;
            autoZoom = true;
            zoomInSlow = false;
            zoomOutMore = true;
        }
        float tilt = 0.0F;
        if (autoZoom && SystemClock.elapsedRealtime() - lastUpdate > MapConstants.TIMEOUT_MEDIUM_MS) {
            float maxZoom = map.getMaxZoomLevel() - (overview ? 1.5F : 0.0F);
            float extraZoomOut = 3.0F;
            if (fixedZoom) {
                // fixedZoom ignores speed and all adjustments, giving three levels below the
                // maximum (already reduced in overview).
                zoom = maxZoom - 3.0F;
            } else {
                // adjustment starts at 2.25, minus 1.25 with zoomOutLittle and minus 3 with
                // zoomOutMore, so it ranges from -2 to 2.25.
                float adjustment = 2.25F - (zoomOutLittle ? 1.25F : 0.0F) - (!zoomOutMore ? 0.0F : extraZoomOut);
                float slowBonus;
                if (zoomInSlow) {
                    slowBonus = 1.0F;
                } else {
                    slowBonus = 0.0F;
                }
                double speed = location.getSpeed();
                // Speed bands rise in equal steps of 4.4704 m/s. Below 13.4112 the offset is 5
                // levels, below 17.8816 it is 6, below 22.352 it is 7, and anything faster is 9;
                // the one-level slow bonus applies only below 17.8816. Example with a maximum of
                // 21: 10 m/s with zoomInSlow gives 21 - 5 + 2.25 + 1 = 19.25, and 30 m/s with
                // zoomOutMore gives 21 - 9 + 2.25 - 3 = 11.25.
                if (speed < 4.4704) {
                    zoom = maxZoom - 5.0F + adjustment + slowBonus;
                } else if (speed < 8.9408) {
                    zoom = maxZoom - 5.0F + adjustment + slowBonus;
                } else if (speed < 13.4112) {
                    zoom = maxZoom - 5.0F + adjustment + slowBonus;
                } else if (speed < 17.8816) {
                    zoom = maxZoom - 6.0F + adjustment + slowBonus;
                } else if (speed < 22.352) {
                    zoom = maxZoom - 7.0F + adjustment;
                } else if (speed < 26.8224) {
                    zoom = maxZoom - 9.0F + adjustment;
                } else if (speed < 31.2928) {
                    zoom = maxZoom - 9.0F + adjustment;
                } else if (speed < 35.7632) {
                    zoom = maxZoom - 9.0F + adjustment;
                } else {
                    zoom = maxZoom - 9.0F + adjustment;
                }
            }
            savedZoom = zoom;
        }
        if (zoom == null) {
            Float saved = savedZoom;
            if (saved != null) {
                zoom = saved;
            }
        }
        if (northUp) {
            bearing = 0.0F;
        } else if (!overview) {
            float currentZoom;
            if (zoom == null) {
                currentZoom = map.getCameraPosition().zoom;
            } else {
                currentZoom = zoom;
            }
            // Same tilt curve as updateCameraToLocation.
            tilt = (currentZoom < 10.0F ? 30.0F
                    : currentZoom >= 10.0F && currentZoom < 14.0F ? Math.min(currentZoom * 3.75F - 7.5F, 67.5F)
                    : currentZoom >= 14.0F && currentZoom < 15.5F ? Math.min(currentZoom * 15.0F - 165.0F, 67.5F)
                    : 67.5F) - 10.0F;
        }
        animateCamera(map, location.getLatitude(), location.getLongitude(), bearing, tilt, zoom, false, animate, 1100);
    }

    /**
     * Settings.canDrawOverlays reports whether the app may draw over other apps.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Settings.canDrawOverlays(context)) {
            return true;
        }
        return false;
    }

    /**
     * Copies into an array created with component type GeoPlace, so the result can be cast to
     * GeoPlace[]; entries of any other type become null. A null input returns null.
     */
    public static Parcelable[] castGeoPlaces(Parcelable[] parcelables) {
        if (parcelables != null) {
            Class type = GeoPlace.class;
            int length = parcelables.length;
            Parcelable[] result = (Parcelable[]) Array.newInstance(type, length);
            for (int index = 0; index < length; index++) {
                if (GeoPlace.class.isInstance(parcelables[index])) {
                    result[index] = (Parcelable) GeoPlace.class.cast(parcelables[index]);
                } else {
                    result[index] = null;
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Deletes a file, or a directory after its contents, depth first. It stops at the first child
     * that fails and returns false, leaving the rest in place. Null or non-existent paths return
     * false, and a directory whose listing fails is still passed to delete.
     */
    public static boolean deleteRecursively(File file) {
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            if (children != null) {
                for (String child : children) {
                    if (!deleteRecursively(new File(file, child))) {
                        return false;
                    }
                }
            }
            return file.delete();
        }
        if (file != null && file.isFile()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Single-line text with the icon in place of the placeholder; a resource without the
     * placeholder yields no icon. Highlighting both picks the colored icon span and recolors the
     * whole text.
     */
    public static SpannableString buildIconSpan(Context context, boolean highlighted) {
        ImageSpan span;
        if (highlighted) {
            if (iconSpanAlt == null) {
                Drawable drawable = getTintedDrawable(context, 2131231507, ContextCompat.getColor(context, 2131099801),
                        PorterDuff.Mode.SRC_IN);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                iconSpanAlt = new ImageSpan(drawable, 0);
            }
            span = iconSpanAlt;
        } else {
            if (iconSpan == null) {
                Drawable drawable = getTintedDrawable(context, 2131231507, null, PorterDuff.Mode.SRC_IN);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                iconSpan = new ImageSpan(drawable, 0);
            }
            span = iconSpan;
        }
        String text = context.getString(2132017931, "!@PLACEHOLDER@!");
        SpannableString result = new SpannableString(text);
        int indexOf = TextUtils.indexOf(text, "!@PLACEHOLDER@!");
        if (indexOf != -1) {
            result.setSpan(span, indexOf, indexOf + 15, 33);
        }
        if (highlighted) {
            result.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, 2131099801)), 0, result.length(), 33);
        }
        return result;
    }

    /**
     * Sums sizes recursively and includes the directory's own File.length value. A plain file
     * returns its length, because listFiles is null for it; null or missing paths give 0.
     */
    public static long getFolderSize(File file) {
        if (file != null && file.exists()) {
            long length = file.length();
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    length = (child.isDirectory() ? getFolderSize(child) : child.length()) + length;
                }
            }
            return length;
        }
        return 0L;
    }

    /**
     * Builds one line naming an event type and its status, with an icon in place of the
     * placeholder. Event types map to name resources, and unknown types show the number itself.
     * Status -3 and -2 use resources without a placeholder, so no icon is shown and the text is
     * trimmed. -1 and 100 have their own resources, and any other status is passed as a third
     * argument, for example 45 as "45".
     */
    public static SpannableString buildEventSpan(Context context, int eventType, int status, boolean highlighted) {
        ImageSpan span;
        if (highlighted) {
            if (eventSpanAlt == null) {
                Drawable drawable = getTintedDrawable(context, 2131231491, null, PorterDuff.Mode.SRC_IN);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                eventSpanAlt = new ImageSpan(drawable, 0);
            }
            span = eventSpanAlt;
        } else {
            if (eventSpan == null) {
                Drawable drawable = getTintedDrawable(context, 2131231491, ContextCompat.getColor(context, 2131099713),
                        PorterDuff.Mode.SRC_IN);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                eventSpan = new ImageSpan(drawable, 0);
            }
            span = eventSpan;
        }
        String eventName;
        switch (eventType) {
            case 5540:
                eventName = context.getString(2132017584);
                break;
            case 7897:
                eventName = context.getString(2132017590);
                break;
            case 9522:
                eventName = context.getString(2132017603);
                break;
            case 9710:
                eventName = context.getString(2132017607);
                break;
            case 9719:
                eventName = context.getString(2132017598);
                break;
            case 9720:
                eventName = context.getString(2132017600);
                break;
            case 424990:
                eventName = context.getString(2132017582);
                break;
            case 721211:
                eventName = context.getString(2132017593);
                break;
            case 10000001:
                eventName = context.getString(2132017586);
                break;
            case 10000002:
                eventName = context.getString(2132017580);
                break;
            case 10000003:
                eventName = context.getString(2132017604);
                break;
            case 10000005:
                eventName = context.getString(2132017595);
                break;
            case 10000009:
                eventName = context.getString(2132017589);
                break;
            case 10000010:
                eventName = context.getString(2132017591);
                break;
            case 10000011:
                eventName = context.getString(2132017594);
                break;
            case 10000012:
                eventName = context.getString(2132017588);
                break;
            case 10000014:
                eventName = context.getString(2132017581);
                break;
            case 10000017:
                eventName = context.getString(2132017578);
                break;
            case 10000019:
                eventName = context.getString(2132017602);
                break;
            case 10000020:
                eventName = context.getString(2132017605);
                break;
            case 10000021:
                eventName = context.getString(2132017597);
                break;
            case 10000023:
                eventName = context.getString(2132017583);
                break;
            case 10000025:
                eventName = context.getString(2132017579);
                break;
            case 10000026:
                eventName = context.getString(2132017601);
                break;
            case 10000028:
                eventName = context.getString(2132017585);
                break;
            case 10000029:
                eventName = context.getString(2132017599);
                break;
            case 10000030:
                eventName = context.getString(2132017587);
                break;
            default:
                eventName = Integer.toString(eventType);
                break;
        }
        String text;
        if (status != -3) {
            if (status != -2) {
                if (status != -1) {
                    if (status != 100) {
                        text = context.getString(2132017936, "!@PLACEHOLDER@!", eventName, Integer.toString(status));
                    } else {
                        text = context.getString(2132017934, "!@PLACEHOLDER@!", eventName);
                    }
                } else {
                    text = context.getString(2132017933, "!@PLACEHOLDER@!", eventName);
                }
            } else {
                text = context.getString(2132017934, "", eventName).trim();
            }
        } else {
            text = context.getString(2132017935, eventName).trim();
        }
        SpannableString result = new SpannableString(text);
        int indexOf = TextUtils.indexOf(text, "!@PLACEHOLDER@!");
        if (indexOf != -1) {
            result.setSpan(span, indexOf, indexOf + 15, 33);
        }
        if (highlighted) {
            result.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, 2131099801)), 0, result.length(), 33);
        }
        return result;
    }

    /**
     * Formats a distance with its number styled. Negative input is formatted from its absolute
     * value, and the sign is put back on the number. Metric: under 100 m gives whole meters, using
     * a separate resource that shows 1 when rounding gives 0. From 10 km, whole kilometers unless
     * alwaysDecimal; otherwise kilometers to one decimal, written as an integer when whole unless
     * forceDecimal. Examples: 1234 m gives 1.2, 2000 m gives 2, and 15400 m gives 15.
     */
    public static CharSequence formatDistance(Context context, double meters, boolean metric, boolean alwaysDecimal,
            boolean forceDecimal, CharacterStyle... styles) {
        int negativeOne = -1;
        int negative;
        if (meters < 0.0) {
            negative = 1;
        } else {
            negative = 0;
        }
        if (negative != 0) {
            meters = Math.abs(meters);
        }
        String value;
        String text;
        if (metric) {
            if (meters < 100.0) {
                int rounded = Double.valueOf(Math.rint(meters)).intValue();
                if (rounded == 0) {
                    value = context.getString(2132017674, Integer.valueOf(negative == 0 ? 1 : negativeOne));
                    text = context.getString(2132017880, value);
                } else {
                    value = context.getString(2132017674, Integer.valueOf(negative != 0 ? rounded * -1 : rounded));
                    text = context.getString(2132017878, value);
                }
            } else if (!alwaysDecimal && !(meters < 10000.0)) {
                value = context.getString(2132017674, Long.valueOf(Math.round(meters / 1000.0)));
                text = context.getString(2132017877, value);
            } else {
                double kilometers = Math.round(meters / 100.0) / 10.0;
                if (!forceDecimal && kilometers == Math.rint(kilometers)) {
                    value = context.getString(2132017674,
                            Long.valueOf(Double.valueOf(negative != 0 ? kilometers * -1.0 : kilometers).longValue()));
                } else {
                    value = context.getString(2132017673, Double.valueOf(negative != 0 ? kilometers * -1.0 : kilometers));
                }
                text = context.getString(2132017877, value);
            }
        } else {
            // Imperial: under 0.18958 miles the distance is given in whole feet, with 0 feet shown
            // as 1 through its own resource. From 10 miles, whole miles unless alwaysDecimal;
            // otherwise tenths of a mile. Examples: 200 m gives 656 feet, 1609 m gives 1 mile, and
            // 20000 m gives 12 miles.
            double miles = 0.000621371 * meters;
            if (miles < 0.18958) {
                long feet = Double.valueOf(Math.rint(meters * 3.28084)).longValue();
                if (feet == 0L) {
                    value = context.getString(2132017674, Integer.valueOf(negative == 0 ? 1 : negativeOne));
                    text = context.getString(2132017875, value);
                } else {
                    value = context.getString(2132017674, Long.valueOf(negative != 0 ? feet * -1L : feet));
                    text = context.getString(2132017873, value);
                }
            } else if (!alwaysDecimal && !(miles < 10.0)) {
                value = context.getString(2132017674, Long.valueOf(Math.round(negative != 0 ? miles * -1.0 : miles)));
                text = context.getString(2132017881, value);
            } else {
                double roundedMiles = Math.round(miles * 10.0) / 10.0;
                if (!forceDecimal && roundedMiles == Math.rint(roundedMiles)) {
                    value = context.getString(2132017674,
                            Long.valueOf(Double.valueOf(negative != 0 ? roundedMiles * -1.0 : roundedMiles).longValue()));
                } else {
                    value = context.getString(2132017673, Double.valueOf(negative != 0 ? roundedMiles * -1.0 : roundedMiles));
                }
                text = context.getString(2132017881, value);
            }
        }
        // highlightText styles the first occurrence of value in text, so the number is styled only
        // if the resource shows it verbatim.
        return highlightText(text, value, styles);
    }

    /**
     * Stores value under key according to its runtime type. null is stored as a null String, and
     * every Parcelable, including the app's model types, goes through putParcelable. An ArrayList
     * is stored only when its first element is Parcelable, and only that element is checked; an
     * empty ArrayList stores nothing, leaving the key absent. Any other type, or a non-Parcelable
     * first element, throws IllegalArgumentException.
     */
    public static void putBundleValue(Bundle bundle, String key, Object value) {
        if (value == null) {
            bundle.putString(key, null);
            return;
        }
        if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
            return;
        }
        if (value instanceof Float) {
            bundle.putFloat(key, (Float) value);
            return;
        }
        if (value instanceof Double) {
            bundle.putDouble(key, (Double) value);
            return;
        }
        if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
            return;
        }
        if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
            return;
        }
        if (value instanceof GeoPlace) {
            bundle.putParcelable(key, (GeoPlace) value);
            return;
        }
        if (value instanceof Placemark) {
            bundle.putParcelable(key, (Placemark) value);
            return;
        }
        if (value instanceof LatLon) {
            bundle.putParcelable(key, (LatLon) value);
            return;
        }
        if (value instanceof LatLonBounds) {
            bundle.putParcelable(key, (LatLonBounds) value);
            return;
        }
        if (value instanceof Parcelable) {
            bundle.putParcelable(key, (Parcelable) value);
            return;
        }
        if (value instanceof int[]) {
            bundle.putIntArray(key, (int[]) value);
            return;
        }
        if (value instanceof String) {
            bundle.putString(key, (String) value);
            return;
        }
        if (!(value instanceof ArrayList)) {
            throw new IllegalArgumentException("Unknown value type found!");
        }
        ArrayList list = (ArrayList) value;
        if (!list.isEmpty()) {
            if (!(list.get(0) instanceof Parcelable)) {
                throw new IllegalArgumentException("Unknown array value type found!");
            }
            bundle.putParcelableArrayList(key, list);
            return;
        }
    }

    // Clears the first text view in the hierarchy that holds clickable spans
    public static void clearClickableSpans(View view, EventContext eventContext) {
        // The return ends only the current call, so the recursion over a ViewGroup continues into
        // later children, and every TextView whose text holds a ClickableSpan has its text and
        // movement method cleared. eventContext is passed down unchanged.
        if (view != null) {
            boolean isTextView = TextView.class.isInstance(view);
            int index = 0;
            if (isTextView) {
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    CharSequence text = textView.getText();
                    if (text instanceof Spannable) {
                        Spannable spannable = (Spannable) text;
                        ClickableSpan[] spans = spannable.getSpans(0, spannable.length(), ClickableSpan.class);
                        if (spans != null && spans.length > 0) {
                            textView.setText(null);
                            textView.setMovementMethod(null);
                            return;
                        }
                    }
                }
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (; index < group.getChildCount(); index++) {
                    clearClickableSpans(group.getChildAt(index), eventContext);
                }
            }
        }
    }

    /**
     * Swaps every pixel that exactly equals fromColor, alpha included, for toColor. All pixels are
     * read and written through one int array of width * height entries, and setPixels requires a
     * mutable bitmap.
     */
    public static void replaceColor(Bitmap bitmap, int fromColor, int toColor) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int count = width * height;
        int[] pixels = new int[count];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int index = 0; index < count; index++) {
            if (pixels[index] == fromColor) {
                pixels[index] = toColor;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Parses a UTC "yyyy-MM-dd HH:mm:ss" timestamp and returns only the date, in the default
     * locale's medium style (2) and the default time zone; text that does not parse is returned
     * unchanged.
     */
    public static String formatDateTime(String value) {
        try {
            java.text.DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.text.DateFormat dateInstance = java.text.DateFormat.getDateInstance(2, Locale.getDefault());
            dateInstance.setTimeZone(TimeZone.getDefault());
            Date date = format.parse(value);
            if (date != null) {
                value = dateInstance.format(date);
            }
        } catch (ParseException e) {}
        return value;
    }

    /**
     * Sets the location marker's icon. The avatar stored in PREFS_MAP_AVATAR is used only with
     * useAvatar set, north-up off, and a resource found for that name. Because getIdentifier gets
     * null type and package, the stored name must be a full "package:type/name". Every other case
     * uses the default resource.
     */
    public static void updateMarkerIcon(Context context, Marker marker, boolean useAvatar) {
        if (marker != null) {
            int identifier;
            if (useAvatar) {
                RelativeSizeSpan smallSpan = SettingsPrefs.LARGE_SIZE_SPAN;
                boolean northUp = false;
                try {
                    // A north-up value stored with another type throws ClassCastException, and
                    // north-up is then treated as off.
                    northUp = getAppPreferences(context).getBoolean("PREFS_USE_NORTH_UP", false);
                } catch (ClassCastException e) {}
                if (!northUp) {
                    String avatar = getAppPreferences(context).getString("PREFS_MAP_AVATAR", null);
                    if (avatar != null) {
                        identifier = context.getResources().getIdentifier(avatar, null, null);
                        if (identifier == 0) {
                            identifier = 2131230982;
                        }
                    } else {
                        identifier = 2131230982;
                    }
                } else {
                    identifier = 2131230982;
                }
            } else {
                identifier = 2131230982;
            }
            // Sizes of 0 and 0 ask getMarkerIcon for the drawable's intrinsic size, unscaled.
            marker.setIcon(getMarkerIcon(context, identifier, 0, 0, null));
            // An avatar icon stays upright with rotation 0; the default icon is drawn flat on the
            // map and turned to the last known bearing.
            if (identifier != 2131230982) {
                marker.setFlat(false);
                marker.setRotation(0.0F);
                return;
            }
            marker.setFlat(true);
            Location location = Application.getLastLocation();
            // Without a bearing, the marker keeps its previous rotation.
            if (location != null && location.hasBearing()) {
                marker.setRotation(location.getBearing());
            }
        }
    }

    /**
     * Like formatDateTime, but returns the short-style (3) time in the default time zone.
     */
    public static String formatTime(String value) {
        try {
            java.text.DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.text.DateFormat timeInstance = java.text.DateFormat.getTimeInstance(3, Locale.getDefault());
            timeInstance.setTimeZone(TimeZone.getDefault());
            Date date = format.parse(value);
            if (date != null) {
                value = timeInstance.format(date);
            }
        } catch (ParseException e) {}
        return value;
    }

    /**
     * Mutating first gives this drawable its own state, so the tint list from the color resource
     * does not reach other drawables loaded from the same resource.
     */
    public static Drawable tintDrawable(Context context, Drawable drawable) {
        ColorStateList colorStateList = ContextCompat.getColorStateList(context, 2131101173);
        Drawable mutated = drawable.mutate();
        mutated.setTintList(colorStateList);
        return mutated;
    }

    /**
     * Short direction names for eight 45-degree sectors; -1 means no bearing and returns an empty
     * string. Here the upper bounds are inclusive, so 22.5 goes to the fallback resource, whereas
     * getCompassDirection puts 22.5 in its first sector.
     */
    public static String getShortCompassDirection(Context context, double bearing) {
        if (bearing != -1.0) {
            if (bearing > 22.5 && bearing <= 67.5) {
                return context.getString(2132017855);
            }
            if (bearing > 67.5 && bearing <= 112.5) {
                return context.getString(2132017844);
            }
            if (bearing > 112.5 && bearing <= 157.5) {
                return context.getString(2132017862);
            }
            if (bearing > 157.5 && bearing <= 202.5) {
                return context.getString(2132017861);
            }
            if (bearing > 202.5 && bearing <= 247.5) {
                return context.getString(2132017863);
            }
            if (bearing > 247.5 && bearing <= 292.5) {
                return context.getString(2132017864);
            }
            if (bearing > 292.5 && bearing <= 337.5) {
                return context.getString(2132017856);
            }
            return context.getString(2132017854);
        }
        return "";
    }

    /**
     * Skipped while Application.toastSuppressed is set, or when the context is an activity that is
     * finishing or destroyed; for any other context the toast is shown.
     */
    public static void showToast(Context context, int textId, int duration) {
        if (!Application.toastSuppressed && (!(context instanceof Activity) || !isActivityGone((Activity) context))) {
            Toast.makeText(context, textId, duration).show();
        }
    }

    /**
     * versionName with ":au" appended; a missing package throws RuntimeException.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + ":au";
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Same rules as showToast, and a null or empty message is also skipped.
     */
    public static void showToastMessage(Context context, int duration, String message) {
        if (!TextUtils.isEmpty(message) && !Application.toastSuppressed
                && (!(context instanceof Activity) || !isActivityGone((Activity) context))) {
            Toast.makeText(context, message, duration).show();
        }
    }

    /**
     * Renders a drawable into a cached BitmapDescriptor. Negative sizes become 0, and 0 means the
     * drawable's intrinsic pixels; explicit sizes are multiplied by the display density. The cache
     * key uses the requested sizes and color, before scaling. Example: width 24 at density 2.75
     * gives a 66-pixel-wide bitmap cached under the id followed by "_24_0_". A missing drawable or
     * a non-positive intrinsic size returns null without caching.
     */
    public static BitmapDescriptor getMarkerIcon(Context context, int drawableId, int width, int height, Integer color) {
        if (width < 0) {
            width = 0;
        }
        if (height < 0) {
            height = 0;
        }
        String key = new StringBuilder().append(drawableId).append("_").append(width).append("_").append(height)
                .append("_").append(color == null ? "" : color.toString()).toString();
        HashMap cache = markerIconCache;
        BitmapDescriptor descriptor = (BitmapDescriptor) cache.get(key);
        if (descriptor == null) {
            Drawable drawable = getTintedDrawable(context, drawableId, color, PorterDuff.Mode.SRC_IN);
            if (drawable == null) {
                return null;
            }
            int scaleHeight = 1;
            int scaleWidth;
            if (width == 0) {
                width = drawable.getIntrinsicWidth();
                if (width <= 0) {
                    return null;
                }
                scaleWidth = 0;
            } else {
                scaleWidth = 1;
            }
            if (height == 0) {
                height = drawable.getIntrinsicHeight();
                if (height <= 0) {
                    return null;
                }
                scaleHeight = 0;
            }
            if (scaleWidth != 0 || scaleHeight != 0) {
                float density = getDensity(context);
                if (scaleWidth != 0) {
                    width = Float.valueOf(width * density).intValue();
                }
                if (scaleHeight != 0) {
                    height = Float.valueOf(height * density).intValue();
                }
            }
            // The drawable is stretched to fill the bitmap and each side scales independently, so
            // giving only one explicit size can change its proportions.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            BitmapDescriptor created = BitmapDescriptorFactory.fromBitmap(bitmap);
            cache.put(key, created);
            return created;
        }
        return descriptor;
    }

    /**
     * Shows the dialog first, because its message view can be found only after show; the message
     * then grows by 8 pixels (unit 0 is TypedValue.COMPLEX_UNIT_PX).
     */
    public static void enlargeDialogMessage(EditPairDialog dialog) {
        dialog.show();
        View view = dialog.builder.findViewById(android.R.id.message);
        if (view instanceof TextView) {
            TextView messageView = (TextView) view;
            messageView.setTextSize(0, messageView.getTextSize() + 8.0F);
        }
    }

    /**
     * Loads a drawable, trying VectorDrawableCompat first and falling back to ContextCompat.
     * Without a color, a new drawable is returned each time and mode is ignored. With a color, the
     * result is cached under the id, "_", the color and the mode's name (for id 7, black and
     * SRC_IN: "7_-16777216SRC_IN"). The same Drawable object is returned on later calls, so bounds
     * set by one caller are seen by all.
     */
    public static Drawable getTintedDrawable(Context context, int drawableId, Integer color, PorterDuff.Mode mode) {
        if (color == null) {
            try {
                VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(context.getResources(), drawableId,
                        context.getTheme());
                if (vectorDrawable != null) {
                    return vectorDrawable;
                }
            } catch (Resources.NotFoundException e) {}
            return ContextCompat.getDrawable(context, drawableId);
        }
        String key = drawableId + "_" + color + mode;
        HashMap cache = drawableCache;
        Drawable drawable = (Drawable) cache.get(key);
        if (drawable == null) {
            try {
                drawable = VectorDrawableCompat.create(context.getResources(), drawableId, context.getTheme());
            } catch (Resources.NotFoundException e) {}
            if (drawable == null) {
                drawable = ContextCompat.getDrawable(context, drawableId);
            }
            if (drawable != null) {
                // mutate() before the color filter keeps the filter off other drawables that share
                // the resource's constant state. A drawable that could not be loaded stays null
                // and is not cached.
                drawable.mutate().setColorFilter(new PorterDuffColorFilter(color.intValue(), mode));
                cache.put(key, drawable);
            }
        }
        return drawable;
    }

    /**
     * Adds the dialog to shownDialogs before showing it, then enlarges the message text by 8
     * pixels as enlargeDialogMessage does; the message view exists only after show.
     */
    public static void showDialog(AlertDialog dialog) {
        shownDialogs.add(dialog);
        dialog.show();
        View view = dialog.findViewById(android.R.id.message);
        if (view instanceof TextView) {
            TextView messageView = (TextView) view;
            messageView.setTextSize(0, messageView.getTextSize() + 8.0F);
        }
    }

    /**
     * Sixteen-point direction names. 999.0 is a special value with its own resource; other
     * bearings fall into 22.5-degree sectors with inclusive lower bounds. Values from 348.75,
     * below 11.25, negative, or NaN get the final resource. Example: 45 lies in the 33.75 to 56.25
     * sector.
     */
    public static String getDirection(Context context, double bearing) {
        if (bearing == 999.0) {
            return context.getString(2132017805);
        }
        if (bearing >= 11.25 && bearing < 33.75) {
            return context.getString(2132017796);
        }
        if (bearing >= 33.75 && bearing < 56.25) {
            return context.getString(2132017798);
        }
        if (bearing >= 56.25 && bearing < 78.75) {
            return context.getString(2132017793);
        }
        if (bearing >= 78.75 && bearing < 101.25) {
            return context.getString(2132017792);
        }
        if (bearing >= 101.25 && bearing < 123.75) {
            return context.getString(2132017794);
        }
        if (bearing >= 123.75 && bearing < 146.25) {
            return context.getString(2132017803);
        }
        if (bearing >= 146.25 && bearing < 168.75) {
            return context.getString(2132017801);
        }
        if (bearing >= 168.75 && bearing < 191.25) {
            return context.getString(2132017800);
        }
        if (bearing >= 191.25 && bearing < 213.75) {
            return context.getString(2132017802);
        }
        if (bearing >= 213.75 && bearing < 236.25) {
            return context.getString(2132017804);
        }
        if (bearing >= 236.25 && bearing < 258.75) {
            return context.getString(2132017808);
        }
        if (bearing >= 258.75 && bearing < 281.25) {
            return context.getString(2132017806);
        }
        if (bearing >= 281.25 && bearing < 303.75) {
            return context.getString(2132017807);
        }
        if (bearing >= 303.75 && bearing < 326.25) {
            return context.getString(2132017799);
        }
        if (bearing >= 326.25 && bearing < 348.75) {
            return context.getString(2132017797);
        }
        return context.getString(2132017795);
    }

    /**
     * Neither the back button nor a tap outside closes the dialog; it is still shown through
     * showDialog.
     */
    public static void showNonCancelableDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        showDialog(dialog);
    }

    /**
     * Returns a drawable resource id for an event icon, or -1 for unknown event types.
     * Brand-specific icons apply only when brand is not -1 and the event type is one of the seven
     * listed; brands without an entry fall back to the icon for the event type. Example: brand 12
     * shares the icon of brand 512.
     */
    public static int getEventIcon(int brand, int eventType, boolean highlighted) {
        byEventType: {
            if (brand != -1 && (eventType == 5540 || eventType == 9522 || eventType == 10000010 || eventType == 9719
                    || eventType == 10000003 || eventType == 10000023 || eventType == 424990)) {
                if (brand != 7) {
                    if (brand != 8) {
                        if (brand != 127) {
                            if (brand != 128) {
                                if (brand != 151) {
                                    if (brand != 152) {
                                        if (brand != 572) {
                                            if (brand != 573) {
                                                if (brand != 731) {
                                                    if (brand != 732) {
                                                        if (brand != 5001) {
                                                            if (brand != 5002) {
                                                                switch (brand) {
                                                                    case 10:
                                                                        return 2131231156;
                                                                    case 11:
                                                                        return 2131231157;
                                                                    case 12:
                                                                        break;
                                                                    case 13:
                                                                        return 2131231158;
                                                                    default:
                                                                        switch (brand) {
                                                                            case 21:
                                                                                return 2131231194;
                                                                            case 33:
                                                                                return 2131231159;
                                                                            case 83:
                                                                                return 2131231160;
                                                                            case 112:
                                                                                return 2131231161;
                                                                            case 123:
                                                                                return 2131231162;
                                                                            case 131:
                                                                                return 2131231165;
                                                                            case 136:
                                                                                return 2131231166;
                                                                            case 138:
                                                                                return 2131231195;
                                                                            case 140:
                                                                                return 2131231167;
                                                                            case 143:
                                                                                return 2131231168;
                                                                            case 147:
                                                                                return 2131231169;
                                                                            case 154:
                                                                                return 2131231172;
                                                                            case 425:
                                                                                return 2131231173;
                                                                            case 512:
                                                                                return 2131231174;
                                                                            case 515:
                                                                                return 2131231175;
                                                                            case 525:
                                                                                return 2131231176;
                                                                            case 530:
                                                                                return 2131231177;
                                                                            case 535:
                                                                                return 2131231178;
                                                                            case 616:
                                                                                return 2131231180;
                                                                            case 653:
                                                                                return 2131231181;
                                                                            case 737:
                                                                            case 4785:
                                                                                return 2131231184;
                                                                            case 925:
                                                                                return 2131231185;
                                                                            case 1059:
                                                                                return 2131231186;
                                                                            case 2682:
                                                                                return 2131231126;
                                                                            case 2704:
                                                                                return 2131231127;
                                                                            case 3690:
                                                                                return 2131231128;
                                                                            case 3897:
                                                                                return 2131231213;
                                                                            case 4798:
                                                                                return 2131231197;
                                                                            case 8295:
                                                                                return 2131231187;
                                                                            default:
                                                                                switch (brand) {
                                                                                    case 9900000:
                                                                                        return 2131231200;
                                                                                    case 9900001:
                                                                                        return 2131231119;
                                                                                    case 9900002:
                                                                                        return 2131231120;
                                                                                    default:
                                                                                        switch (brand) {
                                                                                            case 9900004:
                                                                                                return 2131231201;
                                                                                            case 9900005:
                                                                                                return 2131231188;
                                                                                            case 9900006:
                                                                                                return 2131231202;
                                                                                            case 9900007:
                                                                                                return 2131231142;
                                                                                            case 9900008:
                                                                                                return 2131231203;
                                                                                            case 9900009:
                                                                                                return 2131231152;
                                                                                            default:
                                                                                                break byEventType;
                                                                                        }
                                                                                }
                                                                        }
                                                                }
                                                                // Brand 12 breaks out of its switch to this return.
                                                                return 2131231174;
                                                            }
                                                            return 2131231199;
                                                        }
                                                        return 2131231198;
                                                    }
                                                    return 2131231183;
                                                }
                                                return 2131231182;
                                            }
                                            return 2131231196;
                                        }
                                        return 2131231179;
                                    }
                                    return 2131231171;
                                }
                                return 2131231170;
                            }
                            return 2131231164;
                        }
                        return 2131231163;
                    }
                    return 2131231155;
                }
                return 2131231154;
            }
        }
        // Icons by event type, many with a highlighted variant. Type 9720 also checks brand 2704
        // here, even when brand-specific icons did not apply. Example: 10000012 and 10000014 share
        // one pair of icons.
        switch (eventType) {
            case 5540:
                if (highlighted) {
                    return 2131231153;
                }
                return 2131231189;
            case 7897:
                if (highlighted) {
                    return 2131231191;
                }
                return 2131231192;
            case 9522:
                return 2131231193;
            case 9710:
                if (highlighted) {
                    return 2131231205;
                }
                return 2131231206;
            case 9719:
                return 2131231209;
            case 9720:
                if (brand == 2704) {
                    if (highlighted) {
                        return 2131231211;
                    }
                    return 2131231212;
                }
                if (highlighted) {
                    return 2131231210;
                }
                return 2131231214;
            case 424990:
                return 2131231151;
            case 721211:
                return 2131231190;
            case 10000001:
                if (highlighted) {
                    return 2131231115;
                }
                return 2131231116;
            case 10000002:
                return 2131231117;
            case 10000003:
                return 2131231118;
            case 10000005:
                if (highlighted) {
                    return 2131231121;
                }
                return 2131231122;
            case 10000009:
                if (highlighted) {
                    return 2131231123;
                }
                return 2131231124;
            case 10000010:
                return 2131231125;
            case 10000011:
                if (highlighted) {
                    return 2131231129;
                }
                return 2131231130;
            case 10000012:
            case 10000014:
                if (highlighted) {
                    return 2131231131;
                }
                return 2131231132;
            case 10000017:
                if (highlighted) {
                    return 2131231133;
                }
                return 2131231134;
            case 10000019:
                if (highlighted) {
                    return 2131231135;
                }
                return 2131231136;
            case 10000020:
                if (highlighted) {
                    return 2131231137;
                }
                return 2131231138;
            case 10000021:
                if (highlighted) {
                    return 2131231139;
                }
                return 2131231140;
            case 10000023:
                if (highlighted) {
                    return 2131231141;
                }
                return 2131231143;
            case 10000025:
                if (highlighted) {
                    return 2131231144;
                }
                return 2131231145;
            case 10000026:
                if (highlighted) {
                    return 2131231146;
                }
                return 2131231147;
            case 10000028:
                return 2131231148;
            case 10000029:
                return 2131231149;
            case 10000030:
                return 2131231150;
            default:
                return -1;
        }
    }

    // Appends an HMAC-SHA1 signature of the path and query, keyed with the URL-safe Base64 key
    public static String signUrl(Uri uri, String key) {
        try {
            // The signed string is the encoded path, a '?', and the encoded query, exactly as they
            // appear in the URI.
            String resource = uri.getEncodedPath() + "?" + uri.getEncodedQuery();
            Charset charset;
            // Flag 8 is Base64.URL_SAFE, used both to decode the key and to encode the signature,
            // which is appended as the "signature" query parameter. An InvalidKeyException or
            // NoSuchAlgorithmException returns the URI unsigned.
            SecretKeySpec spec = new SecretKeySpec(Base64.decode(key.getBytes(charset = StandardCharsets.UTF_8), 8),
                    "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(spec);
            byte[] signature = mac.doFinal(resource.getBytes(charset));
            return uri.buildUpon().appendQueryParameter("signature", Base64.encodeToString(signature, 8)).build()
                    .toString();
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            return uri.toString();
        }
    }

    /**
     * Returns the order of day, month and year in the device's date format as three characters,
     * such as "dMy". When Android's DateFormat.getDateFormatOrder rejects the pattern, the default
     * locale's short (3) date pattern is scanned instead, and a non-SimpleDateFormat instance
     * gives "Mdy".
     */
    public static String getDateFormatOrder(Context context) {
        try {
            char[] dateFormatOrder = DateFormat.getDateFormatOrder(context);
            return new String(dateFormatOrder);
        } catch (IllegalArgumentException e) {
            java.text.DateFormat dateInstance = java.text.DateFormat.getDateInstance(3);
            if (dateInstance instanceof SimpleDateFormat) {
                String pattern = ((SimpleDateFormat) dateInstance).toPattern();
                char[] order = new char[3];
                int count = 0;
                int hasDay = 0;
                int hasMonth = 0;
                int hasYear = 0;
                // Scanning keeps the first d, the first M or L (stored as M) and the first y.
                // Quoted literal text is skipped, and a doubled quote counts as a literal quote.
                // Example: "dd.MM.yy" gives "dMy". A field missing from the pattern leaves a zero
                // char in its slot.
                for (int index = 0; index < pattern.length(); index++) {
                    char charAt = pattern.charAt(index);
                    if (charAt != 'd' && charAt != 'L' && charAt != 'M' && charAt != 'y') {
                        if (charAt != 'G' && (charAt < 'a' || charAt > 'z') && (charAt < 'A' || charAt > 'Z')
                                && charAt == '\'') {
                            if (index < pattern.length() - 1) {
                                int next = index + 1;
                                if (pattern.charAt(next) == '\'') {
                                    index = next;
                                    continue;
                                }
                            }
                            index++;
                            // 39 is the char code of the single quote; the scan resumes after the
                            // closing quote, or at the current position when none follows.
                            int indexOf = pattern.indexOf(39, index);
                            if (indexOf != -1) {
                                index = indexOf + 1;
                            }
                        }
                    } else if (charAt == 'd' && hasDay == 0) {
                        order[count] = 'd';
                        count++;
                        hasDay = 1;
                    } else if (charAt != 'L' && charAt != 'M' || hasMonth != 0) {
                        if (charAt == 'y' && hasYear == 0) {
                            order[count] = 'y';
                            count++;
                            hasYear = 1;
                        }
                    } else {
                        order[count] = 'M';
                        count++;
                        hasMonth = 1;
                    }
                }
                return new String(order);
            }
            return "Mdy";
        }
    }

    /**
     * Styles the first occurrence of part; null text or a null part returns text unchanged.
     */
    public static CharSequence highlightText(CharSequence text, CharSequence part, CharacterStyle... styles) {
        return text != null && part != null
                ? highlightRange(text, new CharSequence[]{part}, 0, text.length(), styles) : text;
    }

    /**
     * The default date instance's localized pattern, then "  -  ", then the time pattern chosen as
     * in getTimeFormatWithSeconds.
     */
    public static SimpleDateFormat getDateTimePattern(Context context, boolean withSeconds) {
        return new SimpleDateFormat(new StringBuilder()
                .append(((SimpleDateFormat) java.text.DateFormat.getDateInstance()).toLocalizedPattern())
                .append("  -  ")
                .append(DateFormat.is24HourFormat(context) ? context.getString(withSeconds ? 2132017682 : 2132017680)
                : context.getString(withSeconds ? 2132017679 : 2132017677)).toString(), Locale.getDefault());
    }

    // Applies the styles to each part, searched in order between start and end
    public static CharSequence highlightRange(CharSequence text, CharSequence[] parts, int start, int end,
            CharacterStyle... styles) {
        // Null text or parts, a negative start or end, end before start, or an empty parts array
        // return text unchanged. Null parts are skipped without moving start, and each found part
        // moves start past itself, so parts must appear in order. Example: "2 h 15 min" with parts
        // {"2", "15"} styles 0 to 1, then searches from 1 and finds "15" at 4.
        if (text != null && parts != null && start >= 0 && end >= 0 && end >= start) {
            int length = parts.length;
            if (length == 0) {
                return text;
            }
            int[] starts = new int[length];
            int[] ends = new int[length];
            for (int index = 0; index < length; index++) {
                CharSequence part = parts[index];
                if (part == null) {
                    starts[index] = -1;
                    ends[index] = -1;
                } else {
                    int indexOf = TextUtils.indexOf(text, part, start, end);
                    starts[index] = indexOf;
                    if (indexOf == -1) {
                        ends[index] = -1;
                    } else {
                        start = part.length() + indexOf;
                        ends[index] = start;
                    }
                }
            }
            SpannableString result = new SpannableString(text);
            // Each style is applied to every found part through its own wrapped copy, with flag 33
            // as in highlightIgnoreCase.
            for (CharacterStyle style : styles) {
                for (int index = 0; index < length; index++) {
                    if (starts[index] != -1) {
                        result.setSpan(CharacterStyle.wrap(style), starts[index], ends[index], 33);
                    }
                }
            }
            return result;
        }
        return text;
    }

    /**
     * Display density factor; getMarkerIcon multiplies explicit sizes by it to get pixels.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Styles each part in order from the start of text; see highlightRange for the ordering rule.
     */
    public static CharSequence highlightAll(CharSequence text, CharSequence[] parts, CharacterStyle... styles) {
        return text != null && parts != null ? highlightRange(text, parts, 0, text.length(), styles) : text;
    }

    /**
     * Keeps the trimmed text before the first '/', provided there is text on both sides; otherwise
     * the value comes back untrimmed. Null gives an empty string. Example: "Main St / Oak Ave"
     * gives "Main St", and "/Oak" is unchanged.
     */
    public static String getPrimaryPart(String value) {
        if (value == null) {
            return "";
        }
        Matcher matcher = Pattern.compile("^(.+?)/(.+)$").matcher(value);
        if (matcher.matches()) {
            String primary = matcher.group(1);
            if (primary == null) {
                return "";
            }
            value = primary.trim();
        }
        return value;
    }

    /**
     * Styles the whole of text as a single range.
     */
    public static CharSequence highlightWhole(String text, CharacterStyle... styles) {
        return highlightRange(text, new CharSequence[]{text}, 0, text.length(), styles);
    }
}
