/*
 * Derives four content URIs, for the tripstat, pending_reports, eld and telemetry paths, from the
 * single trip-stats authority URI, so all four share one provider authority.
 */
package app.route;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class TripStatContract implements BaseColumns {
    public static final Uri ELD_URI;
    public static final Uri PENDING_REPORTS_URI;
    public static final Uri TELEMETRY_URI;
    public static final Uri TRIPSTAT_URI;

    static {
        Uri authority = TripStatsAuthority.AUTHORITY_URI;
        TRIPSTAT_URI = Uri.withAppendedPath(authority, "tripstat");
        PENDING_REPORTS_URI = Uri.withAppendedPath(authority, "pending_reports");
        ELD_URI = Uri.withAppendedPath(authority, "eld");
        TELEMETRY_URI = Uri.withAppendedPath(authority, "telemetry");
    }
}
