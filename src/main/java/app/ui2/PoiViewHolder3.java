/*
 * Holds the views of one place row and responds to taps on its panel by returning the chosen place
 * to the calling activity. The constructor looks up each view once and tints its leading icon with
 * one of two colors, so binding needs no further lookups. A tap reads the place, its amenities and
 * an icon resource for the current adapter position from the fragment. It records the place in
 * history through GeoPlacesJobIntentService, then finishes the hosting activity with RESULT_OK and
 * an intent that carries those values.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.route.RouteRepository;
import app.map.util.GpsUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.POIsAlongTheRouteActivity;
import com.albetia.smarttruckroute4.POIsAlongTheRouteFragment;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public final class PoiViewHolder3 extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final ImageView iconView;
    public final TextView nameView;
    public final TextView openStatusView;
    public final TextView phoneView;

    public final View detailsPanel;
    public final View amenitiesPanel;
    public final View reportPanel;
    public final TextView fuelView;
    public final TextView parkingView;
    public final TextView restroomView;
    public final TextView showersView;
    public final TextView foodView;
    public final TextView wifiView;
    public final TextView hoursView;
    public final TextView statusView;
    public final TextView priceView;
    public final TextView distanceView;
    public final View ratingPanel;
    public final RatingBar ratingBar;
    public final TextView ratingCountView;
    /**
     * Supplies the cursor rows when a row is tapped and, through its listener, the activity that
     * receives the result.
     */
    public final POIsAlongTheRouteFragment fragment;

    public PoiViewHolder3(POIsAlongTheRouteFragment pAr, Context context, View view) {
        super(view);
        fragment = pAr;
        // Only the poi_item_panel view is clickable, not the whole item view.
        view.findViewById(R.id.poi_item_panel).setOnClickListener(this);
        // Color one tints every icon except the open-status icon, which uses color two. It is
        // boxed because getTintedDrawable accepts a nullable tint, as the null passed in the
        // adapter shows.
        final int one = ContextCompat.getColor(context, 2131099696);
        final Integer two = ContextCompat.getColor(context, 2131099761);
        final PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        nameView = view.findViewById(R.id.poi_name);
        openStatusView = view.findViewById(R.id.poi_open_status);
        final Drawable statusIcon = GpsUtils.getTintedDrawable(context, 2131231404, two, mode);
        // getTintedDrawable may return null; each icon is set only when it is non-null, and
        // otherwise the view is left without a drawable.
        if (statusIcon != null)
            openStatusView.setCompoundDrawablesWithIntrinsicBounds(statusIcon, null, null, null);
        phoneView = view.findViewById(R.id.poi_phone);
        final Drawable phoneIcon = GpsUtils.getTintedDrawable(context, 2131231487, one, mode);
        if (phoneIcon != null)
            phoneView.setCompoundDrawablesWithIntrinsicBounds(phoneIcon, null, null, null);
        iconView = view.findViewById(R.id.poi_icon);
        detailsPanel = view.findViewById(R.id.details_panel);
        amenitiesPanel = view.findViewById(R.id.amenities_panel);
        reportPanel = view.findViewById(R.id.report_panel);
        fuelView = view.findViewById(R.id.fuel);
        final Drawable fuelIcon = GpsUtils.getTintedDrawable(context, 2131231416, one, mode);
        if (fuelIcon != null)
            fuelView.setCompoundDrawablesWithIntrinsicBounds(fuelIcon, null, null, null);
        parkingView = view.findViewById(R.id.parking);
        final Drawable parkingIcon = GpsUtils.getTintedDrawable(context, 2131231415, one, mode);
        if (parkingIcon != null)
            parkingView.setCompoundDrawablesWithIntrinsicBounds(parkingIcon, null, null, null);
        restroomView = view.findViewById(R.id.restroom);
        final Drawable restroomIcon = GpsUtils.getTintedDrawable(context, 2131231412, one, mode);
        if (restroomIcon != null)
            restroomView.setCompoundDrawablesWithIntrinsicBounds(restroomIcon, null, null, null);
        showersView = view.findViewById(R.id.showers);
        final Drawable showersIcon = GpsUtils.getTintedDrawable(context, 2131231413, one, mode);
        if (showersIcon != null)
            showersView.setCompoundDrawablesWithIntrinsicBounds(showersIcon, null, null, null);
        foodView = view.findViewById(R.id.food);
        final Drawable foodIcon = GpsUtils.getTintedDrawable(context, 2131231410, one, mode);
        if (foodIcon != null)
            foodView.setCompoundDrawablesWithIntrinsicBounds(foodIcon, null, null, null);
        wifiView = view.findViewById(R.id.wifi);
        final Drawable wifiIcon = GpsUtils.getTintedDrawable(context, 2131231414, one, mode);
        if (wifiIcon != null)
            wifiView.setCompoundDrawablesWithIntrinsicBounds(wifiIcon, null, null, null);
        hoursView = view.findViewById(R.id.hours);
        final Drawable hoursIcon = GpsUtils.getTintedDrawable(context, 2131231409, one, mode);
        // Hours and status show their icons in separate ImageViews (hours_icon and status_icon)
        // instead of as compound drawables.
        if (hoursIcon != null)
            ((ImageView) view.findViewById(R.id.hours_icon)).setImageDrawable(hoursIcon);
        statusView = view.findViewById(R.id.status);
        final Drawable statusImage = GpsUtils.getTintedDrawable(context, 2131231411, one, mode);
        if (statusImage != null)
            ((ImageView) view.findViewById(R.id.status_icon)).setImageDrawable(statusImage);
        distanceView = view.findViewById(R.id.distance);
        priceView = view.findViewById(R.id.price);
        final Drawable priceIcon = GpsUtils.getTintedDrawable(context, 2131231408, one, mode);
        if (priceIcon != null)
            priceView.setCompoundDrawablesWithIntrinsicBounds(priceIcon, null, null, null);
        ratingPanel = view.findViewById(R.id.rating_panel);
        ratingBar = view.findViewById(R.id.rating);
        ratingCountView = view.findViewById(R.id.rating_count);
    }

    @Override
    public void onClick(final View pView) {
        // The position is read at click time, so the cursor row is the one the adapter currently
        // maps to this holder.
        final int position = getAdapterPosition();
        final GeoPlace geoPlace = POIsAlongTheRouteFragment.getGeoPlace(fragment, position);
        final PoiAmenities st = POIsAlongTheRouteFragment.getPoiAmenities(fragment, position);
        int iconRes;
        try {
            // An icon is resolved only when "_data27" parses to exactly 100 or the repository
            // already holds a route. Because "_data27" is parsed first, a null or unparsable value
            // lands in the outer catch and gives 0 without consulting the route.
            if (100. == Double.parseDouble(fragment.getColumnString(position, "_data27")) || RouteRepository.getInstance2().hasRoute()) {
                int iconType;
                try {
                    // Unlike the adapter, this call passes the row's "_data23" value rather than
                    // fragment.category, plus a true flag; a null or unparsable "_data23" also
                    // gives 0.
                    iconType = Integer.parseInt(fragment.getColumnString(position, "_data22"));
                } catch (final NumberFormatException | NullPointerException ignored) {
                    iconType = -1;
                }
                iconRes = GpsUtils.getEventIcon(iconType, Integer.parseInt(fragment.getColumnString(position, "_data23")), true);
            } else
                iconRes = 0;
        } catch (final NumberFormatException | NullPointerException ignored) {
            iconRes = 0;
        }
        // fragment.listener is cast to POIsAlongTheRouteActivity, so the fragment must be hosted
        // by that activity for taps to work.
        finish((POIsAlongTheRouteActivity) fragment.listener, geoPlace, st, iconRes);
    }

    /**
     * History is enqueued before the result is built. The result bundle stores the place and its
     * amenities under the two search keys, and iconRes goes into its own extra, where 0 means no
     * icon was resolved.
     */
    private static void finish(final Activity activity, final GeoPlace geoPlace, final PoiAmenities st, final int iconRes) {
        GeoPlacesJobIntentService.enqueueUpdateHistory(activity, geoPlace, null);
        final Intent result = new Intent();
        result.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT", GpsUtils.createBundleFromPairs(new String[]{"com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_AMENITIES_RESULT"}, geoPlace, st));
        result.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_RESID_RESULT", iconRes);
        activity.setResult(Activity.RESULT_OK, result);
        // setResult comes before finish so that the result is delivered to the caller when the
        // activity closes.
        activity.finish();
    }
}
