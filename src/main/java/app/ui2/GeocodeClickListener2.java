/*
 * Handles the buttons of an address-entry dialog on the nearby-POIs screen. In mode 0 it trims the
 * typed text. If anything remains, it shows the progress bar, disables the location and distance
 * buttons, clears the location label and starts a geocode request with the value 211, which it
 * also stores in requestMode. Any other mode only hides the keyboard.
 */
package app.ui2;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.map.util.GpsUtils;

import com.albetia.smarttruckroute4.NearbyPoisActivity;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;

public final class GeocodeClickListener2 implements DialogInterface.OnClickListener {
    public final NearbyPoisActivity activity;
    public final EditText input;
    public final int mode;

    public GeocodeClickListener2(NearbyPoisActivity activity, EditText input, int which) {
        this.mode = which;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EditText input = this.input;
        switch (this.mode) {
            case 0: {
                NearbyPoisActivity activity = this.activity;
                String address = input.getText().toString().trim();
                // Blank or whitespace-only input skips the request, but the keyboard is still
                // hidden below.
                if (!TextUtils.isEmpty(address)) {
                    activity.progressBar.setVisibility(View.VISIBLE);
                    activity.locationButton.setEnabled(false);
                    activity.distanceButton.setEnabled(false);
                    activity.locationButton.setText(null);

                    activity.requestMode = 211L;
                    GeocoderJobIntentService.startGeocode(activity, address, 1,
                            211L,
                            false, false);
                }
                // The keyboard is hidden whether or not a request started, so the dialog never
                // leaves it open.
                GpsUtils.hideKeyboard(activity, input);
                break;
            }
            default: {
                NearbyPoisActivity activity = this.activity;
                GpsUtils.hideKeyboard(activity, input);
                break;
            }
        }
    }
}
