/*
 * Handles local broadcasts from the geoplaces intent service for an EditFavoriteFragment, in one
 * of two roles fixed by mode. Mode 0 waits for a successful insert result. It copies the returned
 * id, place and favorite into the fragment, hands them back to the hosting EditFavoriteActivity as
 * an OK result and finishes it. Any other mode waits for an avoid count, stores it on the fragment
 * and reveals the avoid box and the miles label and field. After acting, each role unregisters the
 * fragment's insertReceiver or avoidReceiver respectively.
 */
package app.ui2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.map.util.GpsUtils;
import app.map.util.PlaceRecord;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.EditFavoriteActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class FavoriteBroadcastReceiver extends BroadcastReceiver {

    public final int mode;
    public final EditFavoriteFragment owner;
    public FavoriteBroadcastReceiver(EditFavoriteFragment owner, int mode) {

        super();
        this.mode = mode;
        this.owner = owner;
    }

    // owner.avoidCount, long geoPlaceId, GeoPlace geoPlace, PlaceRecord favorite
    @Override
    public void onReceive(Context c, Intent i) {

        EditFavoriteFragment owner;
        String localName;

        switch(this.mode) {
            case 0:
                owner = this.owner;
                // Broadcasts that arrive once the fragment's activity is gone are dropped, because
                // the handler works on that activity and its views.
                if (!GpsUtils.isActivityGone(owner.getActivity())) {

                    localName = i.getAction();
                    // A result carrying an error code extra is ignored, and the receiver stays
                    // registered for a later broadcast.
                    if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service".equals(localName) && !i.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_error_code")) {

                        // -1 is the value stored when the broadcast has no id extra.
                        owner.geoPlaceId = i.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", -1L);
                        owner.geoPlace = (GeoPlace) GpsUtils.getParcelableExtraTyped(i, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace", GeoPlace.class);
                        PlaceRecord f = (PlaceRecord)GpsUtils.getParcelableExtraTyped(i, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorite", PlaceRecord.class);
                        owner.favorite = f;
                        OnEditFavoriteListener listener = owner.listener;
                        long geoPlaceId = owner.geoPlaceId;
                        GeoPlace geoPlace = owner.geoPlace;
                        // The fragment's listener must be an EditFavoriteActivity; any other
                        // listener makes this cast throw ClassCastException.
                        EditFavoriteActivity activity = (EditFavoriteActivity)listener;
                        Intent intent = new Intent();
                        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", geoPlaceId);

                        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace", geoPlace).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorite", f);
                        // -1 is Activity.RESULT_OK; the result intent repeats the three extras
                        // under the service's own keys, so the caller reads them the same way.
                        activity.setResult(-1, intent);
                        activity.finish();
                        LocalBroadcastManager.getInstance(c).unregisterReceiver(owner.insertReceiver);

                    }
                }
                return;

            default:

                owner = this.owner;
                if (!GpsUtils.isActivityGone(owner.getActivity())) {

                    localName = i.getAction();
                    // Only broadcasts that carry an avoid count are handled; any other broadcast
                    // leaves the receiver registered.
                    if ("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service".equals(localName) && i.hasExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorite_avoid_count")) {
                        owner.avoidCount = i.getIntExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorite_avoid_count", 0);
                        owner.avoidBox.setVisibility(View.VISIBLE);
                        owner.milesLabel.setVisibility(View.VISIBLE);
                        owner.milesField.setVisibility(View.VISIBLE);
                        LocalBroadcastManager.getInstance(c).unregisterReceiver(owner.avoidReceiver);
                    }
                }

        }
    }
}
