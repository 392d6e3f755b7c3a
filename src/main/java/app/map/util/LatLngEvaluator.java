/*
 * Interpolates between two LatLng values for property animators: in a straight line for latitude
 * and by the shorter way round for longitude.
 */
package app.map.util;

import android.animation.TypeEvaluator;

import com.google.android.gms.maps.model.LatLng;

public final class LatLngEvaluator implements TypeEvaluator {


    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        LatLng start = (LatLng) startValue;
        LatLng end = (LatLng) endValue;

        double startLat = start.latitude;
        double endLat = end.latitude;
        double latitude = startLat + fraction * (endLat - startLat);

        double startLng = start.longitude;
        double endLng = end.longitude;
        double lngDiff = endLng - startLng;
        double longitude;
        // Take the shorter way across the antimeridian
        if (Math.abs(lngDiff) > 180) {
            // Going from 170 to -170 gives a difference of -340, corrected to 20, so fraction 0.5
            // yields 180 rather than 0. LatLng wraps results past 180 into its range.
            longitude = (lngDiff - Math.signum(lngDiff) * 360) * fraction + startLng;
        } else {
            longitude = lngDiff * fraction + startLng;
        }
        return new LatLng(latitude, longitude);
    }
}
