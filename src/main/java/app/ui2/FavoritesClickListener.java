/*
 * Handles clicks for two controls on the favorites screen, with the action code fixed at
 * construction deciding what to do: code 0 leaves the screen as a back press would, and any other
 * code empties the search field.
 */
package app.ui2;

import android.view.View;

import com.albetia.smarttruckroute4.FavoritesActivity;

import app.map.util.GpsUtils;

public final class FavoritesClickListener implements View.OnClickListener {
    public final int action;
    public final FavoritesActivity activity;

    public FavoritesClickListener(final FavoritesActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        final FavoritesActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.onBackPressed();
                break;
            // Any action other than 0 lands here, and nothing happens while the field is already
            // empty, so the keyboard is left as it is.
            default:
                // Clears the search field and hides the keyboard
                if (activity.searchField.getText().length() > 0) {
                    GpsUtils.hideKeyboard(activity, activity.searchField);
                    activity.searchField.setText(null);
                }
                break;
        }
    }
}
