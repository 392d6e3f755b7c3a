/*
 * Runs one of two actions on a place when a dialog button is pressed, chosen by the which given at
 * construction; the which passed to onClick is ignored. Action 0 opens the reviews screen for the
 * place through the activity's settingsLauncher3 and then calls applyNavigationMode(false, false).
 * Any other value asks PoiJobIntentService to query the place on the server.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.ReviewsActivity;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

public final class PlaceDialogClickListener implements DialogInterface.OnClickListener {

    public final int which;

    public final AccountIntentReceiver owner;
    public final GeoPlace place;

    public PlaceDialogClickListener(AccountIntentReceiver owner, GeoPlace place, int which) {

        this.which = which;
        this.owner = owner;
        this.place = place;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (this.which)
        {
            case 0:
                MainActivity activity = this.owner.activity;
                ActivityResultLauncher rl = activity.settingsLauncher3;
                // With no launcher the reviews screen is not opened, yet the navigation mode call
                // below still runs.
                if (rl != null) {rl.launch((new Intent(activity, ReviewsActivity.class)).putExtra("com.albetia.smarttruckroute4.au.ReviewsActivity.extra.geoplace", this.place));}
                activity.applyNavigationMode(false, false);
                return;
            default:
                GeoPlace geoPlace = this.place;
                AccountIntentReceiver accountIntentReceiver = this.owner;
                try
                {
                    // poiId must parse as a long: "42" queries id 42, while a non-numeric or null
                    // id throws NumberFormatException, which is caught, so no query starts.
                    long geoPlaceId = Long.parseLong(geoPlace.poiId);
                    PoiJobIntentService.startQueryPoiOnServer(accountIntentReceiver.activity, geoPlaceId, true);
                }catch (NumberFormatException ignore) {
                }
        }
    }
}
