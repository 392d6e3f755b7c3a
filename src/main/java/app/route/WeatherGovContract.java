package app.route;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URI for weather data rows.
 */
public abstract class WeatherGovContract implements BaseColumns {
    public static final Uri CONTENT_URI;

    static {
        CONTENT_URI = Uri.withAppendedPath(WeatherGovAuthority.AUTHORITY_URI, "weathergov");
    }
}
