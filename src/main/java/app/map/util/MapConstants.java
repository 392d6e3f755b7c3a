package app.map.util;

import java.util.concurrent.TimeUnit;

public abstract class MapConstants {

    // Core Constants
    public static final double FEET_500_METERS = 152.4;          // 500 ft
    /**
     * Distances are in meters; the comments give the imperial equivalent.
     */
    public static final double QUARTER_MILE_METERS = 402.335;    // 1/4 mile
    public static final double MILE_METERS = 1609.34;            // 1 mile
    public static final double TWO_MILES_METERS = 3218.68;       // 2 miles
    public static final double EIGHTH_MILE_METERS = 201.168;     // 1/8 mile
    public static final double FEET_250_METERS = 76.2;           // 250 ft

    /**
     * 32 days is 2,764,800,000 ms, which exceeds int range, so these constants must stay long.
     */
    public static final long CACHE_MAX_AGE_MS = TimeUnit.DAYS.toMillis(32);       // 32 days

    //timeouts
    public static final long TEN_SECONDS_MS = TimeUnit.SECONDS.toMillis(10);      // 10 s
    /**
     * Same value as TEN_SECONDS_MS; both names are kept.
     */
    public static final long TIMEOUT_TEN_S = TimeUnit.SECONDS.toMillis(10);       // 10 s
    public static final long TIMEOUT_THREE_S = TimeUnit.SECONDS.toMillis(3);      // 3 s
    public static final long TIMEOUT_FIVE_S = TimeUnit.SECONDS.toMillis(5);       // 5 s

    public static final long FIVE_DAYS_MS = TimeUnit.DAYS.toMillis(5);            // 5 days
    public static final long TEN_MINUTES_MS = TimeUnit.MINUTES.toMillis(10);      // 10 min
    public static final long FOUR_HOURS_MS = TimeUnit.HOURS.toMillis(4);          // 4 h

    // Imperial thresholds next to their metric values (200 m, 75 m, 2000 m)
    public static final double NEXT_TURN_RANGE_METERS = EIGHTH_MILE_METERS;       // 1/8 mile
    public static final double DESTINATION_CLOSE_METERS = FEET_250_METERS;        // 250 ft
    public static final double IMPERIAL_ALERT_DISTANCE = 2011.68;                 // 1.25 miles

    // Named timeouts, shortest to longest
    public static final long TIMEOUT_TINY_MS = TIMEOUT_THREE_S;                   // 3 s
    public static final long TIMEOUT_SHORT_MS = TIMEOUT_FIVE_S;                   // 5 s
    public static final long TIMEOUT_MEDIUM_MS = TIMEOUT_TEN_S;                   // 10 s
    public static final long TIMEOUT_LONG_MS = TEN_MINUTES_MS;                    // 10 min
    public static final long SURVEY_MAX_AGE_MS = FOUR_HOURS_MS;                   // 4 h
}
