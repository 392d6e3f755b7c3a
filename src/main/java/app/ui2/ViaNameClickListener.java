/*
 * Button handler for the name prompt in ViaFragment. It trims the name typed in the fragment's
 * open geoPlacesRequest dialog. An empty name shows a short toast asking for one; otherwise it
 * calls requestGeoPlaces with the name and cancels that dialog. Type 0 passes true as the second
 * argument, and any other type passes false. When the fragment holds no request dialog, the dialog
 * given to the constructor is cancelled instead.
 */
package app.ui2;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.preference.dialog.EditPairDialog;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.ViaFragment;

public final class ViaNameClickListener implements View.OnClickListener {

    public final int type;
    @NonNull public final ViaFragment fragment;
    /**
     * Closed only when fragment.geoPlacesRequest is null.
     */
    @NonNull public final DialogInterface dialog;

    public ViaNameClickListener(@NonNull ViaFragment fragment,
                                @NonNull DialogInterface dialog,
                                int type) {
        this.type = type;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (type) {
            case 0: {
                ViaFragment fragment = this.fragment;
                EditPairDialog geoPlacesRequest = fragment.geoPlacesRequest;
                if (geoPlacesRequest == null) {
                    dialog.cancel();
                } else {
                    String name = geoPlacesRequest.firstField.getText().toString().trim();
                    // Whitespace-only input trims to empty, so for example "  " shows the toast
                    // and keeps the dialog open.
                    if (TextUtils.isEmpty(name)) {
                        Toast.makeText(v.getContext(), R.string.alert_text_requires_a_name_for_geo_place, Toast.LENGTH_SHORT).show();
                    } else {
                        // The request dialog is cancelled only after a non-empty name has been
                        // passed on.
                        fragment.requestGeoPlaces(name, true);
                        fragment.geoPlacesRequest.cancel();
                    }
                }
                break;
            }
            default: {
                ViaFragment fragment = this.fragment;
                EditPairDialog geoPlacesRequest = fragment.geoPlacesRequest;
                if (geoPlacesRequest == null) {
                    dialog.cancel();
                } else {
                    String name = geoPlacesRequest.firstField.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        Toast.makeText(v.getContext(), R.string.alert_text_requires_a_name_for_geo_place, Toast.LENGTH_SHORT).show();
                    } else {
                        // Same steps as type 0, but with false as the second argument.
                        fragment.requestGeoPlaces(name, false);
                        fragment.geoPlacesRequest.cancel();
                    }
                }
            }
        }
    }
}
