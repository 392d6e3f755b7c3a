/*
 * Chains Google Maps camera animations and records the one in progress in the static
 * GpsUtils.cameraState. Constructing an instance registers it there at once. onCancel, and
 * onFinish when no end position remains, clear the field only while it still points at this
 * instance, so a newer animation's registration survives an older one ending.
 */
package app.map.util;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

public final class CameraMoveCallback implements GoogleMap.CancelableCallback {

    public final GoogleMap map;
    public final CameraPosition endPosition;
    public final int durationMs;
    public final CameraPosition startPosition;
    public final boolean active;
    /** The first target (startPosition) and the final one (endPosition), as GpsUtils reads them. */
    public final CameraPosition position, nextPosition;

    public CameraMoveCallback(GoogleMap map, CameraPosition from, CameraPosition to, int durationMs) {
        GpsUtils.cameraState = this;
        this.active = true;
        this.map = map;
        this.startPosition = from;
        this.endPosition = to;
        this.durationMs = durationMs;
        this.position = from;
        this.nextPosition = to;
    }

    @Override
    public void onCancel() {
        if (GpsUtils.cameraState == this) {
            GpsUtils.cameraState = null;
        }
    }

    @Override
    public void onFinish() {
        if (this.endPosition != null) {
            CameraUpdate newPosition = CameraUpdateFactory.newCameraPosition(endPosition);
            int halfDuration = durationMs / 2;
            // With an end position the camera is animated to it once more over half the duration,
            // so 1000 ms gives 500 ms. The follow-up callback has a null end, so its own onFinish
            // stops the chain.
            this.map.animateCamera(newPosition, halfDuration, new CameraMoveCallback(this.map, this.endPosition, null, this.durationMs));
        } else if (GpsUtils.cameraState == this) {
            GpsUtils.cameraState = null;
        }
    }
}
