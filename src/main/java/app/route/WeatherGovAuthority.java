package app.route;

import android.net.Uri;

/**
 * Authority for the weather provider.
 */
public abstract class WeatherGovAuthority {
    public static final Uri AUTHORITY_URI;

    static {
        AUTHORITY_URI = Uri.parse("content://com.albetia.smarttruckroute4.au.route_lib.provider.weathergov");
    }
}
