/*
 * Long-press handler whose target object and behavior depend on type. Type 0 treats target as a
 * FavoritesFragment and opens the rename dialog for the current folder. Type 1 treats it as
 * MainActivity and opens SearchActivity centred on the map camera, through the activity's result
 * launcher. Any other type treats it as an ImageView and toggles the text-to-speech setting in
 * SettingsPrefs. The return value tells Android whether the long press was consumed.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.settings.SettingsPrefs;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.SearchActivity;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

public final class LongClickAction implements View.OnLongClickListener {

    public final int type;
    /**
     * Kept as Object so one class serves unrelated targets; the cast in onLongClick must match
     * type or it throws ClassCastException.
     */
    @NonNull public final Object target;

    public LongClickAction(@NonNull Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public boolean onLongClick(View v) {
        boolean result = false;
        final Object target = this.target;
        switch (type) {
            case 0: {
                FavoritesFragment fragment = (FavoritesFragment)target;
                String folder = fragment.folderName;
                if (folder != null) {
                    fragment.showRenameDialog(folder);
                }
                // Consumed even when no folder is open.
                result = true;
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity)target;
                GoogleMap googleMap = activity.googleMap;
                // Without a map the press is not consumed and false is returned, letting other
                // handlers see it.
                if (googleMap != null) {
                    // Open the search only when the launcher is set
                    if (activity.alertLauncher != null) {
                        CameraPosition position = googleMap.getCameraPosition();
                        LatLng center = position.target;
                        // The search receives the camera target's latitude and longitude plus a
                        // boolean flag extra.
                        activity.alertLauncher.launch(new Intent(activity, SearchActivity.class)
                            .putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LAT", center.latitude)
                            .putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LON", center.longitude)
                            .putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_FROM", true));
                    }
                    // Stop event propagation
                    result = true;
                }
                break;
            }
            default: {
                Context context = v.getContext();
                // Read before toggling, so useTts holds the old value and the branches below act
                // on the new state.
                boolean useTts = SettingsPrefs.isUseTts(context);

                // Toggle state.
                SettingsPrefs.setUseTts(context, !useTts);

                ImageView view = (ImageView)target;
                // TTS was off and is now on: the icon is hidden, and a local broadcast asks the
                // route update service to repeat the current navigation info.
                if (!useTts) {
                    view.setVisibility(View.GONE);

                    // Ask the route update service to repeat the current nav info.
                    LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.route_update_service")
                            .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.route_update_service.extra_repeat_nav_info", true));
                } else {
                    view.setVisibility(View.VISIBLE);

                    // TTS is now off: the icon is shown and TextToSpeechService.sendSilence is
                    // called with zeros.
                    TextToSpeechService.sendSilence(context, 0L, 0);
                }
                result = true;
            }
        }
        return result;
    }
}
