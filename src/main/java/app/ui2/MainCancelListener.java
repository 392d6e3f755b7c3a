/*
 * Reacts to the cancelling of a dialog shown over MainActivity. Codes 0 through 9 all treat it as
 * a routing progress dialog: they call RouteJobIntentService.setQueued, drop the activity's
 * progressDialog reference and set the requested orientation to 2. Codes 8 and 9 first clear the
 * current route and active vehicle as well. Any other code finishes the activity.
 */
package app.ui2;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import app.map.util.GpsUtils;

public final class MainCancelListener implements DialogInterface.OnCancelListener {
    public final int action;
    public final MainActivity activity;

    /**
     * i picks the branch; codes 0 to 7 behave the same, so the outcome changes only for 8 and 9 or
     * for a code outside 0 to 9.
     */
    public MainCancelListener(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.action) {
            case 0:
                MainActivity mainActivity = this.activity;
                boolean z = MainActivity.sFirstRun;
                mainActivity.getClass();
                // setQueued runs on every progress-dialog cancel, whatever the code.
                RouteJobIntentService.setQueued();
                // Nulling the field drops the activity's reference to the cancelled dialog.
                mainActivity.progressDialog = null;
                Float f = GpsUtils.savedZoom;
                // 2 equals ActivityInfo.SCREEN_ORIENTATION_USER, so rotation follows the user's
                // preference again.
                mainActivity.setRequestedOrientation(2);
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                boolean z2 = MainActivity.sFirstRun;
                mainActivity2.getClass();
                RouteJobIntentService.setQueued();
                mainActivity2.progressDialog = null;
                Float f2 = GpsUtils.savedZoom;
                mainActivity2.setRequestedOrientation(2);
                return;
            case 2:
                MainActivity mainActivity3 = this.activity;
                boolean z3 = MainActivity.sFirstRun;
                mainActivity3.getClass();
                RouteJobIntentService.setQueued();
                mainActivity3.progressDialog = null;
                Float f3 = GpsUtils.savedZoom;
                mainActivity3.setRequestedOrientation(2);
                return;
            case 3:
                MainActivity mainActivity4 = this.activity;
                boolean z4 = MainActivity.sFirstRun;
                mainActivity4.getClass();
                RouteJobIntentService.setQueued();
                mainActivity4.progressDialog = null;
                Float f4 = GpsUtils.savedZoom;
                mainActivity4.setRequestedOrientation(2);
                return;
            case 4:
                MainActivity mainActivity5 = this.activity;
                boolean z5 = MainActivity.sFirstRun;
                mainActivity5.getClass();
                RouteJobIntentService.setQueued();
                mainActivity5.progressDialog = null;
                Float f5 = GpsUtils.savedZoom;
                mainActivity5.setRequestedOrientation(2);
                return;
            case 5:
                MainActivity mainActivity6 = this.activity;
                boolean z6 = MainActivity.sFirstRun;
                mainActivity6.getClass();
                RouteJobIntentService.setQueued();
                mainActivity6.progressDialog = null;
                Float f6 = GpsUtils.savedZoom;
                mainActivity6.setRequestedOrientation(2);
                return;
            case 6:
                MainActivity mainActivity7 = this.activity;
                boolean z7 = MainActivity.sFirstRun;
                mainActivity7.getClass();
                RouteJobIntentService.setQueued();
                mainActivity7.progressDialog = null;
                Float f7 = GpsUtils.savedZoom;
                mainActivity7.setRequestedOrientation(2);
                return;
            case 7:
                MainActivity mainActivity8 = this.activity;
                boolean z8 = MainActivity.sFirstRun;
                mainActivity8.getClass();
                RouteJobIntentService.setQueued();
                mainActivity8.progressDialog = null;
                Float f8 = GpsUtils.savedZoom;
                mainActivity8.setRequestedOrientation(2);
                return;
            case 8:
                MainActivity mainActivity9 = this.activity;
                // Codes 8 and 9 also forget the route and vehicle the activity was holding, so
                // nothing from the cancelled request is kept.
                mainActivity9.currentRoute = null;
                mainActivity9.activeVehicle = null;
                RouteJobIntentService.setQueued();
                mainActivity9.progressDialog = null;
                Float f9 = GpsUtils.savedZoom;
                mainActivity9.setRequestedOrientation(2);
                return;
            case 9:
                MainActivity mainActivity10 = this.activity;
                mainActivity10.currentRoute = null;
                mainActivity10.activeVehicle = null;
                RouteJobIntentService.setQueued();
                mainActivity10.progressDialog = null;
                Float f10 = GpsUtils.savedZoom;
                mainActivity10.setRequestedOrientation(2);
                return;
            default:
                // Any code above 9, or a negative one, closes MainActivity on cancel.
                this.activity.finish();
                return;
        }
    }
}
