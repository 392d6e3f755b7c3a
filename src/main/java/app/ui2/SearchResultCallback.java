/*
 * Forwards an activity result to SearchActivity.handleActivityResult, unwrapping the
 * ActivityResult into its result code and data intent. The kind picks the request code: 4097 for
 * kind 2 and 4098 for any other kind, so the activity can tell the two results apart.
 */
package app.ui2;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.albetia.smarttruckroute4.SearchActivity;

public final class SearchResultCallback implements ActivityResultCallback {

    /**
     * Only 2 is special; every other value maps to request code 4098.
     */
    public final int kind;
    public final SearchActivity activity;

    public SearchResultCallback(SearchActivity activity, int kind) {
        this.kind = kind;

        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {

        SearchActivity mActivity = this.activity;
        int kind = this.kind;

        // The result must be an ActivityResult, or this cast throws ClassCastException.
        ActivityResult r = (ActivityResult) result;
        switch (kind) {
            case 2: {
                float speechDetectionTime = SearchActivity.BOUNDS_RADIUS;
                mActivity.handleActivityResult(4097, r.getResultCode(), r.getData());
                break;
            } default: {
                float speechDetectionTime = SearchActivity.BOUNDS_RADIUS;
                mActivity.handleActivityResult(4098, r.getResultCode(), r.getData());
                break;
            }
        }
    }
}
