// Result handler of the main screen's activity-result launchers: the kind gives the request code under which MainActivity handles the result (kind 7 is the in-app update check instead).
package ui;

import android.content.IntentSender;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.albetia.smarttruckroute4.MainActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public final class ActivityCallback implements ActivityResultCallback<ActivityResult>, OnSuccessListener<AppUpdateInfo> {
    // Request code of each launcher kind, in the order onCreate registers them (kinds 7 and 15 are
    // not launchers).
    static final int[] REQUEST_CODES = {257, 258, 272, 273, 274, 241, 242, 0, 243, 244, 246, 248, 250, 251, 254, 0, 240, 256};

    public final int kind;
    public final MainActivity activity;

    public ActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Example: kind 2 is handled under 272; kinds 7 and 15 would give 0, and a kind above 17
        // throws.
        activity.handleActivityResult(REQUEST_CODES[kind], result.getResultCode(), result.getData());
    }

    // An available update is installed through the immediate update flow; its result comes back
    // to onActivityResult under request code 264.
    @Override
    public void onSuccess(AppUpdateInfo info) {
        // An update that allows only the flexible flow is not started.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                // If sending the intent fails, no flow starts and the app goes on with the
                // installed version.
                activity.updateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, 264);
            } catch (IntentSender.SendIntentException ignored) {
            }
        }
    }
}
