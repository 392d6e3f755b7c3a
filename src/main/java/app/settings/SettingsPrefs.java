/*
 * Static readers and writers for the app's settings, all kept in the SharedPreferences returned by
 * GpsUtils.getAppPreferences. They cover display, routing, sync, alert, ELD and audio settings,
 * and two helpers query AudioManager directly. Most getters wrap the typed read in a try whose
 * ClassCastException fallback equals the missing-key default, so a value stored under the wrong
 * type reads as if it were absent. Some results combine several keys or other getters, as
 * isPoiEnabled, isSyncEnabled and getMaxSpeedLimit do. Setters commit with apply(), which updates
 * the in-memory map at once, so a later getter in the same process sees the new value.
 */
package app.settings;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.text.style.RelativeSizeSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;

import app.geo.GeoUtils;
import app.map.util.GpsUtils;
import app.util.Checksums;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import java.util.Objects;

/**
 * Abstract with only static members, so it works as a namespace and is never instantiated. No
 * value is cached: each call reads preferences afresh, so a result always reflects the latest
 * write.
 */
public abstract class SettingsPrefs {

    /**
     * A single shared span that scales text to 1.25 times its normal size, so 16sp text renders at
     * 20sp.
     */
    public static final RelativeSizeSpan LARGE_SIZE_SPAN = new RelativeSizeSpan(1.25f);

    /**
     * Returns true both when the key is absent and when it holds a non-boolean, because getBoolean
     * throws ClassCastException on a type mismatch and the catch returns the same default. The
     * boolean getters below follow this pattern, each with its own default.
     */
    public static boolean isHighWindsAlongRoute(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_HIGH_WINDS_ALONG_THE_ROUTE2", true);
        } catch (final ClassCastException e) {
            return true;
        }
    }

    public static boolean isHourMarkersEnabled(@NonNull final MainActivity context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_HOUR_MARKERS", true);
        } catch (final ClassCastException e) {
            return true;
        }
    }

    public static boolean isShowLocalTimezone(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_LOCAL_TIMEZONE", true);
        } catch (final ClassCastException e) {
            return true;
        }
    }

    /**
     * Unlike most flags here, this one is off unless true has been stored.
     */
    public static boolean isRouteShowStart(@NonNull final FragmentActivity context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_ROUTE_SHOW_START", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    /**
     * Maps a side-menu item id to its own visibility key, each defaulting to true. There is no
     * ClassCastException catch, so a non-boolean stored under one of these keys throws to the
     * caller.
     */
    public static boolean isSideMenuItemVisible(@NonNull final MainActivity context, final int itemId) {
        if (itemId == R.id.menu_three_d_buildings) {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_BUILDINGS", true);

        } else if (itemId == R.id.menu_pois) {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_POIS", true);

        } else if (itemId == R.id.menu_satellite_layer) {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_SATELLITE", true);

        } else if (itemId == R.id.menu_terrain_layer) {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_TERRAIN", true);

        } else if (itemId == R.id.menu_traffic_layer) {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_TRAFFIC", true);

        } else if (itemId == R.id.menu_navigation_arrival_time_toggle) {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_AUTO_DAYNIGHT", true);

        } else if (itemId == R.id.menu_odometer_reports) {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_ODO_REPORT", true);

        } else if (itemId == R.id.menu_eld) {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_ELD_REPORT", true);

        } else if (itemId == R.id.menu_itineraries) {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_ITINERARIES", true);

        } else if (itemId == R.id.menu_route_details) {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_ROUTE_DETAILS", true);

        } else if (itemId == R.id.menu_via_points) {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_VIA", true);

        } else if (itemId == R.id.menu_show_route) {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_ZOOM_ROUTE", true);

        } else if (itemId == R.id.menu_map_my_location) {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_HIGH_WIND_ALERTS", true);

        } else if (itemId == R.id.menu_delete_restrictions) {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_REMOVE_ROUTE", true);

        } else if (itemId == R.id.action_help) {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_OPEN_MENU", true);

        } else if (itemId == R.id.menu_exit) {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SIDE_MENU_EXIT", true);
        }
        // Any id not matched above, including 0, ends here, so unknown menu items read as hidden.
        return false;
    }

    public static boolean isShowSpeedLimit(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_SPEED_LIMIT", true);
        } catch (final ClassCastException e) {
            return true;
        }
    }

    public static boolean isShowTimezone(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_TIMEZONE", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    /**
     * The stored key has the opposite sense ("extra instructions shown") and the result is
     * negated. An absent key reads false and therefore returns true, and the catch returns true to
     * match. setExtraInstructionsHidden writes the negated value, so writing then reading gives
     * back the same answer.
     */
    public static boolean isExtraInstructionsHidden(@NonNull final Context context) {
        try {
            return !GpsUtils.getAppPreferences(context).getBoolean("PREFS_EXTRA_INSTRUCTIONS", false);
        } catch (final ClassCastException e) {
            return true;
        }
    }

    public static boolean isSmoothMap(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SMOOTH_MAP2", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    public static boolean isStreetViewDestinationEnabled(@NonNull final MainActivity context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_ENABLE_STREETVIEW_DESTINATION", true);
        } catch (final ClassCastException e) {
            return true;
        }
    }

    public static boolean isUseSyncFavorites(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_USE_SYNC_FAVORITES", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    public static boolean isUseSyncItineraries(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_USE_SYNC_ITINERARIES", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    public static boolean isUseSyncOdometer(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_USE_SYNC_ODOMETER", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    public static boolean isUseEntrances(@NonNull final ContextWrapper context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_USE_ENTRANCES2", true);
        } catch (final ClassCastException e) {
            return true;
        }
    }

    /**
     * Metric is the default, and disableUseMetric stores an explicit false. getMaxSpeedLimit and
     * getOverSpeedThreshold call this to choose between their metric and US keys.
     */
    public static boolean isUseMetric(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_USE_METRIC", true);
        } catch (final ClassCastException e) {
            return true;
        }
    }

    /**
     * getShortcutLabel also reads this to choose the label of the audio shortcut.
     */
    public static boolean isUseTts(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_USE_TTS", true);
        } catch (final ClassCastException e) {
            return true;
        }
    }

    public static boolean isUseZoomControls(@NonNull final FragmentActivity context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_USE_ZOOMCONTROLS", true);
        } catch (final ClassCastException e) {
            return true;
        }
    }

    /**
     * Reflects only the stored flag. isVolumeAudible reads the real stream volume instead, so the
     * two can disagree.
     */
    public static boolean isVolumeMuted(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_VOLUME_IS_MUTE", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    public static boolean isWarnOverSpeed(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_OVER_SPEED", true);
        } catch (final ClassCastException e) {
            return true;
        }
    }

    /**
     * Both checks must pass. Because && short-circuits, the truck-stop warning check runs only
     * when the filter for feature 9522 and this category is enabled. A null category is passed
     * unchanged to both.
     */
    public static boolean isPoiEnabled(@NonNull final PoiJobIntentService context, @Nullable final Integer category) {
        return PoiFilterPreferencesFragment.isFeatureEnabled(context, 9522, category) &&
                TruckStopPreferencesFragment.isWarningEnabled(context, category);
    }

    public static boolean isWarnWeighStationNearby(@NonNull final Context context) {
        // The feature gate comes first. While it is off the method returns false without reading
        // the warning key, so the stored preference counts only while the feature is enabled.
        if (PoiFilterPreferencesFragment.isFeatureEnabled(context, 9710, null)) {
            try {
                return GpsUtils.getAppPreferences(context).getBoolean("PREFS_WARN_WEIGHSTATION_NEARBY", true);
            } catch (final ClassCastException e) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null value removes the key. Otherwise only the result of Checksums.compute(value) is
     * stored, never the raw string.
     */
    public static void setAlertsEveryone(@NonNull final Context context, @Nullable final String value) {
        if (value == null) {
            GpsUtils.getAppPreferences(context).edit()
                    .remove("ALERTS_EVERYONE")
                    .apply();

        } else {
            GpsUtils.getAppPreferences(context).edit()
                    .putString("ALERTS_EVERYONE", Checksums.compute(value))
                    .apply();
        }
    }

    /**
     * Stores the checksum together with the wall-clock time of the write in milliseconds. A null
     * value removes both keys in one edit, so the pair is written and cleared together.
     */
    public static void setAlertsExpiring(@NonNull final Context context, @Nullable final String value) {
        if (value == null) {
            GpsUtils.getAppPreferences(context).edit()
                    .remove("ALERTS_EXPIRING")
                    .remove("ALERTS_EXPIRING_MODIFIED")
                    .apply();

        } else {
            GpsUtils.getAppPreferences(context).edit()
                    .putString("ALERTS_EXPIRING", Checksums.compute(value))
                    .putLong("ALERTS_EXPIRING_MODIFIED", System.currentTimeMillis())
                    .apply();
        }
    }

    /**
     * A null in either argument clears both keys. Otherwise the checksum is computed over value
     * followed directly by timestamp, so "abc" and "17" give Checksums.compute("abc17"). The
     * modified key records when that write happened.
     */
    public static void setAlertsUpdate(@NonNull final Context context, @Nullable final String value, @Nullable final String timestamp) {
        if (value == null || timestamp == null) {
            GpsUtils.getAppPreferences(context).edit()
                    .remove("ALERTS_UPDATE")
                    .remove("ALERTS_UPDATE_MODIFIED")
                    .apply();

        } else {
            GpsUtils.getAppPreferences(context).edit()
                    .putString("ALERTS_UPDATE", Checksums.compute(value.concat(timestamp)))
                    .putLong("ALERTS_UPDATE_MODIFIED", System.currentTimeMillis())
                    .apply();
        }
    }

    /**
     * Follows the same remove-or-store-checksum rule as setAlertsEveryone, under its own key.
     */
    public static void setAlertsUser(@NonNull final Context context, @Nullable final String value) {
        if (value == null) {
            GpsUtils.getAppPreferences(context).edit()
                    .remove("ALERTS_USER")
                    .apply();

        } else {
            GpsUtils.getAppPreferences(context).edit()
                    .putString("ALERTS_USER", Checksums.compute(value))
                    .apply();
        }
    }

    /**
     * A true argument removes the key, and a false argument stores true under it.
     */
    public static void setLocationAutosyncComplete(@NonNull final TripStatsJobIntentService context, final boolean value) {
        if (value) {
            GpsUtils.getAppPreferences(context).edit()
                    .remove("LOCATION_AUTOSYNC_COMPLETE")
                    .apply();

        } else {
            GpsUtils.getAppPreferences(context).edit()
                    .putBoolean("LOCATION_AUTOSYNC_COMPLETE", true)
                    .apply();
        }
    }

    /**
     * Only MODE_NIGHT_NO and MODE_NIGHT_YES pass through as stored. The -1 default for an absent
     * key, and any other int including other AppCompatDelegate modes, map to MODE_NIGHT_AUTO_TIME.
     * This read has no ClassCastException catch.
     */
    @AppCompatDelegate.NightMode
    public static int getDayNightMode(@NonNull final FragmentActivity context) {
        final int dayNightMode = GpsUtils.getAppPreferences(context).getInt("DAY_NIGHT_MODE", -1);

        switch (dayNightMode) {
            case AppCompatDelegate.MODE_NIGHT_NO:
            case AppCompatDelegate.MODE_NIGHT_YES:
                return dayNightMode;
            default:
                return AppCompatDelegate.MODE_NIGHT_AUTO_TIME;
        }
    }

    /**
     * Only 0 to 3 are kept. Any other value, such as 7 or -5, is stored as -1, which matches
     * getEldStatus's default, so an out-of-range status reads the same as one never set.
     */
    public static void setEldStatus(@NonNull final Context context, final int value) {
        if (value == 0 || value == 1 || value == 2 || value == 3) {
            GpsUtils.getAppPreferences(context).edit()
                    .putInt("ELD_STATUS", value)
                    .apply();
        } else {
            GpsUtils.getAppPreferences(context).edit()
                    .putInt("ELD_STATUS", -1)
                    .apply();
        }
    }

    /**
     * Returns -1 when nothing was stored or when the last set was out of range.
     */
    public static int getEldStatus(@NonNull final Context context) {
        return GpsUtils.getAppPreferences(context).getInt("ELD_STATUS", -1);
    }

    /**
     * A null value removes the key rather than storing a sentinel.
     */
    public static void setEldStatusTime(@NonNull final Context context, @Nullable final Long value) {
        if (value == null) {
            GpsUtils.getAppPreferences(context).edit()
                    .remove("ELD_STATUS_TIME")
                    .apply();

        } else {
            GpsUtils.getAppPreferences(context).edit()
                    .putLong("ELD_STATUS_TIME", value)
                    .apply();
        }
    }

    /**
     * The setting is stored as a string and parsed. requireNonNull turns a stored null into a
     * NullPointerException, so all three failure kinds share the fallback of 60. For example, "45"
     * gives 45, while "abc" and "45.5" both give 60, since parseInt rejects decimals.
     */
    public static int getHighWindsMinSpeedMph(@NonNull final FragmentActivity context) {
        try {
            return Integer.parseInt(Objects.requireNonNull(GpsUtils.getAppPreferences(context)
                    .getString("PREFS_HIGH_WINDS_ALONG_THE_ROUTE_MIN_SPEED_MPH2", RoutePreferencesFragment.DEFAULT_WIND_SPEED_MPH)));
        } catch (final NumberFormatException | ClassCastException | NullPointerException e) {
            return 60;
        }
    }

    /**
     * SharedPreferences.Editor treats putString with a null value like remove, so passing null
     * clears the stored id.
     */
    public static void setFavoritesDotWayEncodedDriveId(@NonNull final GeoPlacesJobIntentService context, @Nullable final String value) {
        GpsUtils.getAppPreferences(context).edit()
                .putString("FAVORITES_DOT_WAY_ENCODED_DRIVE_ID", value)
                .apply();
    }

    /**
     * The unit setting selects the metric or the US key, each defaulting to "0". The result is 0
     * when the key is unset or unparsable; for example, "70" gives 70 and "" gives 0.
     */
    public static int getMaxSpeedLimit(@NonNull final Context context) {
        final SharedPreferences settings = GpsUtils.getAppPreferences(context);
        try {
            final String maxSpeedLimit = (isUseMetric(context) ? settings.getString("PREFS_MAX_SPEED_LIMIT_METRIC", "0") :
                    settings.getString("PREFS_MAX_SPEED_LIMIT_US", "0"));
            return Integer.parseInt(Objects.requireNonNull(maxSpeedLimit));
        } catch (final NumberFormatException | ClassCastException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * The long is stored exactly as given, with no range check.
     */
    public static void setFavoritesDotWayModifiedDate(@NonNull final GeoPlacesJobIntentService context, final long value) {
        GpsUtils.getAppPreferences(context).edit()
                .putLong("FAVORITES_DOT_WAY_MODIFIED_DATE", value)
                .apply();
    }

    /**
     * Any parse, type or null failure falls back to 120.
     */
    public static int getOverSpeedInterval(@NonNull final Context context) {
        final SharedPreferences settings = GpsUtils.getAppPreferences(context);
        try {
            return Integer.parseInt(Objects.requireNonNull(settings.getString("PREFS_OVER_SPEED_INTERVAL", NavigationPreferencesFragment.DEFAULT_SPEED_INTERVAL)));
        } catch (final NumberFormatException | ClassCastException | NullPointerException e) {
            return 120;
        }
    }

    /**
     * As with the favorites id, a null value clears the entry.
     */
    public static void setItinerariesDotItrEncodedDriveId(@NonNull final GeoPlacesJobIntentService context, @Nullable final String value) {
        GpsUtils.getAppPreferences(context).edit()
                .putString("ITINERARIES_DOT_ITR_ENCODED_DRIVE_ID", value)
                .apply();
    }

    /**
     * Each unit keeps its own threshold, with defaults of 20 for metric and 15 for US. There is no
     * requireNonNull here, but Integer.parseInt(null) throws NumberFormatException, so a null
     * still reaches the catch.
     */
    public static int getOverSpeedThreshold(@NonNull final Context context) {
        final SharedPreferences settings = GpsUtils.getAppPreferences(context);
        if (isUseMetric(context)) {
            try {
                return Integer.parseInt(settings.getString("PREFS_OVER_SPEED_THRESHOLD_METRIC", "20"));
            } catch (final NumberFormatException | ClassCastException e) {
                return 20;
            }
        } else {
            try {
                return Integer.parseInt(settings.getString("PREFS_OVER_SPEED_THRESHOLD_US", "15"));
            } catch (final NumberFormatException | ClassCastException e) {
                return 15;
            }
        }
    }

    /**
     * The long is stored exactly as given, with no range check.
     */
    public static void setItinerariesDotItrModifiedDate(@NonNull final GeoPlacesJobIntentService context, final long value) {
        GpsUtils.getAppPreferences(context).edit()
                .putLong("ITINERARIES_DOT_ITR_MODIFIED_DATE", value)
                .apply();
    }

    /**
     * A point is stored as two int keys formed by appending ":X" and ":Y", so key "pin" reads
     * "pin:X" and "pin:Y". Each coordinate defaults to -1 on its own, so a stored -1 reads the
     * same as an absent one.
     */
    public static Point getStoredPoint(@NonNull final Context context, @NonNull final String key) {
        final Point point = new Point();
        final SharedPreferences settings = GpsUtils.getAppPreferences(context);
        point.x = settings.getInt(key.concat(":X"), -1);
        point.y = settings.getInt(key.concat(":Y"), -1);
        return point;
    }

    /**
     * Both coordinates are written in one edit and one apply, using the same suffixes that
     * getStoredPoint reads.
     */
    public static void setStoredPoint(@NonNull final Context context, final int x, final int y, @NonNull final String key) {
        GpsUtils.getAppPreferences(context).edit()
                .putInt(key.concat(":X"), x)
                .putInt(key.concat(":Y"), y)
                .apply();
    }

    /**
     * The -1 sentinel, meaning never set, becomes null. Otherwise the stored int is returned
     * boxed, and setUserRegistered writes only 0 or 1.
     */
    @Nullable
    public static Integer getUserRegistered(@NonNull final Context context) {
        final int userRegistered = GpsUtils.getAppPreferences(context).getInt("USER_REGISTERED", -1);
        return (userRegistered == -1 ? null : userRegistered);
    }

    /**
     * Normalises the value: 1 stays 1, and anything else, such as 2 or 0, becomes 0. The value is
     * unboxed, so a null argument throws.
     */
    public static void setUserRegistered(@NonNull final Context context, final Integer value) {
        GpsUtils.getAppPreferences(context).edit()
                .putInt("USER_REGISTERED", (value.intValue() == 1 ? 1 : 0))
                .apply();
    }

    /**
     * Day and night have separate keys, each defaulting to step 0. The step, passed through
     * GeoUtils.clamp with bounds -3 and 3, picks a width multiplier. Below zero each step takes
     * 0.25 off 1.0, so -2 gives 0.5. Above zero each step adds 1.0, so 2 gives 3.0. A non-int
     * stored value gives 1.0.
     */
    public static float getRouteWidth(@NonNull final MainActivity context, final boolean isNightViewEnabled) {
        try {
            switch (GeoUtils.clamp(GpsUtils.getAppPreferences(context).getInt((isNightViewEnabled ? "PREFS_COLOR_WIDTH_ROUTE1_NIGHT" : "PREFS_COLOR_WIDTH_ROUTE1"), 0), -3, 3)) {
                case -3:
                    return 0.25f;
                case -2:
                    return 0.5f;
                case -1:
                    return 0.75f;
                case 0:
                    return 1.0f;
                case 1:
                    return 2.0f;
                case 2:
                    return 3.0f;
                case 3:
                    return 4.0f;
                default:
                    // Reached only if the clamp result falls outside -3 to 3. It gives the same
                    // 1.0 as step 0.
                    return 1.0f;
            }
        } catch (final ClassCastException e) {
            return 1.0f;
        }
    }

    /**
     * Stores the negation, mirroring how isExtraInstructionsHidden negates on read.
     */
    public static void setExtraInstructionsHidden(@NonNull final Context context, final boolean value) {
        GpsUtils.getAppPreferences(context).edit()
                .putBoolean("PREFS_EXTRA_INSTRUCTIONS", !value)
                .apply();
    }

    /**
     * Each of the three shortcut view ids reads its own assignment code, where "0" means
     * unassigned; any other view id keeps "0". Codes "1", "2", "4", "5" and "6" map to label
     * strings, and "0", "3" or any unknown code returns null.
     */
    @Nullable
    public static String getShortcutLabel(@NonNull final Context context, final int viewId) {
        String shortcut = "0";
        try {
            if (viewId == R.id.menu_shortcut1) {
                shortcut = GpsUtils.getAppPreferences(context).getString("PREFS_ASSIGN_SHORTCUT_1", "0");
            } else if (viewId == R.id.menu_shortcut2) {
                shortcut = GpsUtils.getAppPreferences(context).getString("PREFS_ASSIGN_SHORTCUT_2", "0");
            } else if (viewId == R.id.menu_shortcut3) {
                shortcut = GpsUtils.getAppPreferences(context).getString("PREFS_ASSIGN_SHORTCUT_3", "0");
            }
        } catch (final ClassCastException ignored) {
            shortcut = "0";
        }
        if (!"0".equals(shortcut)) {
            switch (shortcut) {
                case "1":
                    return context.getString(R.string.label_route_option_avoid_border_crossings);
                case "2":
                    return context.getString(R.string.label_route_option_avoid_tolls);
                case "4":
                    return context.getString(R.string.title_shortcut_avoid_tunnels);
                case "5":
                    return context.getString(R.string.title_shortcut_avoid_highways);
                case "6":
                    // The audio label depends on the current TTS setting: the on/off label while
                    // TTS is enabled, otherwise the "audio on" label.
                    return context.getString((isUseTts(context) ? R.string.title_shortcut_audio_on_off :
                            R.string.title_shortcut_audio_on));
                default:
                    break;
            }
        }
        return null;
    }

    public static void setUseSyncFavorites(@NonNull final Context context, final boolean value) {
        GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_USE_SYNC_FAVORITES", value).apply();
    }

    /**
     * Parsed the same way as getHighWindsMinSpeedMph. On failure it returns
     * RoutePreferencesFragment.DEFAULT_SPEED_MPH, a constant separate from the
     * DEFAULT_GUST_SPEED_MPH passed to getString.
     */
    public static int getWindGustsMinSpeedMph(@NonNull final FragmentActivity context) {
        try {
            return Integer.parseInt(Objects.requireNonNull(GpsUtils.getAppPreferences(context)
                    .getString("PREFS_WIND_GUSTS_ALONG_THE_ROUTE_MIN_SPEED_MPH2", RoutePreferencesFragment.DEFAULT_GUST_SPEED_MPH)));
        } catch (final NumberFormatException | ClassCastException | NullPointerException e) {
            return RoutePreferencesFragment.DEFAULT_SPEED_MPH;
        }
    }

    public static void setUseSyncItineraries(@NonNull final Context context, final boolean value) {
        GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_USE_SYNC_ITINERARIES", value).apply();
    }

    public static boolean isActionPanel(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_ACTION_PANEL", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    public static void setUseSyncOdometer(@NonNull final Context context, final boolean value) {
        GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_USE_SYNC_ODOMETER", value).apply();
    }

    public static boolean isTurnMarkers(@NonNull final MainActivity context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_TURN_MARKERS", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    /**
     * Writes an explicit false rather than removing the key.
     */
    public static void resetUseMaxVol(@NonNull final FragmentActivity context) {
        GpsUtils.getAppPreferences(context).edit()
                .putBoolean("PREFS_USE_MAX_VOL", false)
                .apply();
    }

    /**
     * Returns true as soon as any one of the three sync flags is set. Only when all three are
     * false is the location-sync key read, with its own false default.
     */
    public static boolean isSyncEnabled(@NonNull final Context context) {
        if (isUseSyncFavorites(context) ||
                isUseSyncOdometer(context) ||
                isUseSyncItineraries(context)) {
            return true;
        }
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_USE_SYNC_LOCATION", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    /**
     * An explicit false overrides isUseMetric's default of true.
     */
    public static void disableUseMetric(@NonNull final Context context) {
        GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_USE_METRIC", false).apply();
    }

    public static boolean isAutoRemoveVia(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_AUTO_REMOVE_VIA", true);
        } catch (final ClassCastException e) {
            return true;
        }
    }

    public static void setUseTts(@NonNull final Context context, final boolean value) {
        GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_USE_TTS", value).apply();
    }

    public static boolean isAvoidBorderCrossings(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_AVOID_BORDER_CROSSINGS", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    /**
     * Avoiding tolls counts only while minimize-tolls is on. Because && short-circuits,
     * PREFS_AVOID_TOLLS is read only in that case, and a ClassCastException from either part
     * returns false.
     */
    public static boolean isAvoidTolls(@NonNull final Context context) {
        try {
            return RoutePreferencesFragment.isMinimizeTolls(context) && GpsUtils.getAppPreferences(context).getBoolean("PREFS_AVOID_TOLLS", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    public static boolean isAvoidTunnels(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_AVOID_TUNNELS", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    public static boolean isAvoidWeighStations(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_AVOID_WEIGH_STATIONS3", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    public static boolean isShowBigHighwayShields(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_BIG_HIGHWAY_SHIELDS", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    /**
     * The Android 12 boundary (VERSION_CODES.S) selects one of two keys with opposite defaults:
     * false on 12 and above, true below. The catch returns whichever default applies to the
     * running version.
     */
    public static boolean isForceGpsProvider(@NonNull final Context context) {
        final boolean isAndroid12orHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        try {
            if (isAndroid12orHigher) {
                return GpsUtils.getAppPreferences(context).getBoolean("PREFS_FORCE_GPS_PROVIDER_A12_AND_ABOVE", false);
            } else {
                return GpsUtils.getAppPreferences(context).getBoolean("PREFS_FORCE_GPS_PROVIDER_A11_AND_BELOW", true);
            }
        } catch (final ClassCastException e) {
            return !isAndroid12orHigher;
        }
    }

    public static boolean isShowHighwayShields(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_HIGHWAY_SHIELDS", true);
        } catch (final ClassCastException e) {
            return true;
        }
    }

    public static boolean isAlternateRoadNames(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_ALTERNATE_ROAD_NAMES", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    public static boolean isShowAlternateRoute(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_ALTERNATE_ROUTE", true);
        } catch (final ClassCastException e) {
            return true;
        }
    }

    public static boolean isShowDestLabel(@NonNull final MainActivity context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_DEST_LABEL", true);
        } catch (final ClassCastException e) {
            return true;
        }
    }

    /**
     * Reads a tri-state int: -1 (absent) gives null, 1 gives TRUE, and any other value, such as 0
     * or 2, gives FALSE. The boxed result means callers must handle null.
     */
    public static Boolean getShowDirectionAndDegrees(@NonNull final Context context) {
        try {
            final int showDirectionAndDegrees = GpsUtils.getAppPreferences(context).getInt("PREFS_SHOW_DIRECTION_AND_DEGREES", -1);
            return (showDirectionAndDegrees != -1 ? (showDirectionAndDegrees == 1) : null);
        } catch (final ClassCastException e) {
            return null;
        }
    }

    public static boolean isUseWebGeocoderOnFail(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_USE_WEB_GEOCODER_ON_FAIL", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    public static boolean isDropAvoid(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_DROP_AVOID", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    /**
     * Stored as a string in meters; any parse, type or null failure gives the 61 m default.
     */
    public static double getRerouteDistanceThreshold(@NonNull final Context context) {
        // Double.parseDouble accepts decimal strings such as "61.5". requireNonNull turns a stored
        // null into the NullPointerException caught below.
        try {
            return Double.parseDouble(Objects.requireNonNull(GpsUtils.getAppPreferences(context)
                    .getString("PREFS_REROUTE_DISTANCE_THRESHOLD8", SettingsFragment.DEFAULT_REROUTE_DISTANCE)));
        } catch (final NumberFormatException | ClassCastException | NullPointerException e) {
            return 61.0;
        }
    }

    public static boolean isPreviewStreetview(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_PREVIEW_STREETVIEW", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    public static boolean isUseLatestMapRenderer(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_USE_LATEST_MAP_RENDERER", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    public static boolean isUseEnhancedAutozoom(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_USE_ENHANCED_AUTOZOOM", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    public static boolean isFullscreenNav(@NonNull final Context context) {
        try {
            return GpsUtils.getAppPreferences(context).getBoolean("PREFS_FULLSCREEN_NAV", false);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    /**
     * The current vehicle carries HazMat when any HazMat class flag is set.
     */
    public static boolean isHazMat(@NonNull final FragmentActivity context) {
        return VehiclePrefsFragment.readVehicle(context).hazMatClassFlag != 0;
    }

    /**
     * Raises the music stream, the one speech uses, to its maximum volume.
     */
    public static void applyMaxVolume(@NonNull final Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Passing flags 0 changes the volume without showing the system volume panel or playing a
        // sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    /**
     * True whenever the music stream level is above zero, independent of the PREFS_VOLUME_IS_MUTE
     * flag.
     */
    public static boolean isVolumeAudible(@NonNull final Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
    }

}
