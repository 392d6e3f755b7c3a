/*
 * Forwards an activity result to FavoritesActivity.handleActivityResult, turning the slot this
 * callback was built for into a request code, so one class serves several launchers. Index 0
 * passes 241, index 1 passes 242 and any other index passes 243. Each branch also passes the
 * result code and data intent taken from the ActivityResult.
 */
package app.ui2;

import androidx.activity.result.ActivityResultCallback;

import com.albetia.smarttruckroute4.FavoritesActivity;

import androidx.activity.result.ActivityResult;

public final class FavoritesResultCallback implements ActivityResultCallback {
    public final int resultIndex;
    public final FavoritesActivity activity;

    public FavoritesResultCallback(final FavoritesActivity activity, final int resultIndex) {
        this.resultIndex = resultIndex;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(final Object result) {
        final FavoritesActivity activity = this.activity;
        // Every branch casts the result to ActivityResult, so this callback fits only launchers
        // whose contract yields an ActivityResult.
        switch (resultIndex) {
            case 0: {
                final ActivityResult activityResult = (ActivityResult) result;
                activity.handleActivityResult(241, activityResult.getResultCode(), activityResult.getData());
                break;
            }

            case 1: {
                final ActivityResult activityResult = (ActivityResult) result;
                activity.handleActivityResult(242, activityResult.getResultCode(), activityResult.getData());
                break;
            }

            default: {
                final ActivityResult activityResult = (ActivityResult) result;
                activity.handleActivityResult(243, activityResult.getResultCode(), activityResult.getData());
                break;
            }
        }
    }
}
