/*
 * Handles a button of the favorite editing dialogs by action code. Code 0 enqueues a favorite
 * update with a null value for the fragment's stored place id and closes the activity. Code 1
 * hands saving to the fragment. Any other code just finishes the activity.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;

import com.albetia.smarttruckroute4.EditFavoriteActivity;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

/**
 * A {@link DialogInterface.OnClickListener} implementation that handles the delete, save and
 * close actions of the edit favorite dialogs.
 */
public final class EditFavoriteClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final EditFavoriteActivity activity;

    public EditFavoriteClickListener(EditFavoriteActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        EditFavoriteActivity activity = this.activity;
        switch (action) {
            case 0:
                EditFavoriteFragment favoriteFragment = activity.favoriteFragment;
                // An id of -1 means there is no stored place, so nothing is enqueued and the
                // activity stays open.
                if (favoriteFragment.geoPlaceId != -1L) {
                    Context context = favoriteFragment.getContext();
                    // With no attached context the update is skipped, but the activity is still
                    // finished.
                    if (context != null) {
                        GeoPlacesJobIntentService.enqueueUpdateFavorite(
                                context,
                                favoriteFragment.geoPlaceId,
                                null);
                    }
                    activity.finish();
                }
                break;
            case 1:
                // The fragment does the saving, and this branch leaves the activity open.
                activity.favoriteFragment.saveFavorite();
                break;
            default:
                int state = EditFavoriteActivity.state;
                activity.finish();
        }
    }
}
