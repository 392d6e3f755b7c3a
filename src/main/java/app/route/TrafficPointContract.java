/*
 * Defines the trafficpoint content URI under the traffic points authority and a maximum age of 24
 * hours, which is 86,400,000 ms.
 */
package app.route;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.concurrent.TimeUnit;

public abstract class TrafficPointContract implements BaseColumns {
    public static final Uri CONTENT_URI;
    public static final long MAX_AGE_MILLIS;

    static {
        CONTENT_URI = Uri.withAppendedPath(TrafficPointsAuthority.AUTHORITY_URI, "trafficpoint");
        MAX_AGE_MILLIS = TimeUnit.HOURS.toMillis(24);
    }
}
