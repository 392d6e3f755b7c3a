/*
 * Row holder for the nearby-places list that looks up a row's views once and reports the picked
 * place back when the row is tapped. The constructor finds every child view and tints the row
 * icons, so later binding only has to fill in values. A tap reads the row's place, amenities and
 * several string columns from the owning NearbyPoisFragment by adapter position. From these it
 * derives a category id and an optional road icon, then passes all four to the fragment's
 * listener, which must be a NearbyPoisActivity.
 */
package app.ui2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.NearbyPoisActivity;
import com.albetia.smarttruckroute4.R;

import app.map.util.GpsUtils;
import app.route.RouteRepository;

public final class PoiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Source of the row data read in onClick and of the listener the result goes to.
     */
    public final NearbyPoisFragment adapter;
    public final ImageView photo;
    public final TextView title;
    public final TextView distance;
    public final TextView address;
    public final TextView phoneLink;
    public final View openingHours;
    public final View phoneRow;
    public final View websiteRow;
    public final TextView categoryText;
    public final TextView rating;
    public final TextView price;
    public final TextView hours;
    public final TextView phone;
    public final TextView website;
    public final TextView amenitiesIcon;
    public final TextView amenitiesText;
    public final TextView detourText;
    public final TextView routeText;
    public final View divider;
    public final RatingBar ratingBar;
    public final TextView reviewCount;

    public PoiViewHolder(NearbyPoisFragment adapter, Context context, View root) {
        super(root);
        this.adapter = adapter;
        // Only this child view receives taps, not the whole root.
        View clickTarget = root.findViewById(R.id.nearby_poi_click);
        clickTarget.setOnClickListener(this);
        photo = root.findViewById(R.id.nearby_poi_photo);
        title = root.findViewById(R.id.nearby_poi_title);
        distance = root.findViewById(R.id.nearby_poi_distance);
        address = root.findViewById(R.id.nearby_poi_address);
        phoneLink = root.findViewById(R.id.nearby_poi_phone_link);
        openingHours = root.findViewById(R.id.nearby_poi_opening_hours);
        phoneRow = root.findViewById(R.id.nearby_poi_phone);
        websiteRow = root.findViewById(R.id.nearby_poi_website);
        categoryText = root.findViewById(R.id.nearby_poi_category_text);
        rating = root.findViewById(R.id.nearby_poi_rating_text);
        price = root.findViewById(R.id.nearby_poi_price_text);
        hours = root.findViewById(R.id.nearby_poi_hours_text);
        phone = root.findViewById(R.id.nearby_poi_phone_text);
        website = root.findViewById(R.id.nearby_poi_website_text);
        // The small and large amenity icons are only locals: they are tinted once here and no
        // field keeps them.
        ImageView amenitiesIconView = root.findViewById(R.id.nearby_poi_amenities_icon_small);
        amenitiesIcon = root.findViewById(R.id.nearby_poi_amenities_text);
        ImageView amenitiesIconLarge = root.findViewById(R.id.nearby_poi_amenities_icon_large);
        amenitiesText = root.findViewById(R.id.nearby_poi_amenities_large_text);
        detourText = root.findViewById(R.id.nearby_poi_detour_text);
        routeText = root.findViewById(R.id.nearby_poi_route_text);
        divider = root.findViewById(R.id.nearby_poi_divider);
        ratingBar = root.findViewById(R.id.nearby_poi_rating_bar);
        reviewCount = root.findViewById(R.id.nearby_poi_rating_count);

        // Most icons get the svg1_fill color; the distance icon alone uses the description text
        // color.
        int i = ContextCompat.getColor(context, R.color.svg1_fill);
        Integer c = ContextCompat.getColor(context, R.color.infocard_description_text);
        Float f = GpsUtils.savedZoom;
        Drawable tintedDrawable;

        // getTintedDrawable may return null, so each drawable is set only when present, leaving
        // whatever the view already had otherwise.
        tintedDrawable = GpsUtils.getTintedDrawable(context, R.drawable.icon_infocard_distance, c, PorterDuff.Mode.SRC_IN);
        if (tintedDrawable != null) {
            distance.setCompoundDrawablesWithIntrinsicBounds(tintedDrawable, null, null, null);
        }
        tintedDrawable = GpsUtils.getTintedDrawable(context, R.drawable.icon_infocard_address, i, PorterDuff.Mode.SRC_IN);
        if (tintedDrawable != null) {
            address.setCompoundDrawablesWithIntrinsicBounds(tintedDrawable, null, null, null);
        }

        tintedDrawable = GpsUtils.getTintedDrawable(context, R.drawable.icon_nearby_poi_category, i, PorterDuff.Mode.SRC_IN);
        if (tintedDrawable != null) {
            categoryText.setCompoundDrawablesWithIntrinsicBounds(tintedDrawable, null, null, null);
        }
        tintedDrawable = GpsUtils.getTintedDrawable(context, R.drawable.icon_nearby_poi_rating, i, PorterDuff.Mode.SRC_IN);
        if (tintedDrawable != null) {
            rating.setCompoundDrawablesWithIntrinsicBounds(tintedDrawable, null, null, null);
        }
        tintedDrawable = GpsUtils.getTintedDrawable(context, R.drawable.icon_nearby_poi_price, i, PorterDuff.Mode.SRC_IN);
        if (tintedDrawable != null) {
            price.setCompoundDrawablesWithIntrinsicBounds(tintedDrawable, null, null, null);
        }
        tintedDrawable = GpsUtils.getTintedDrawable(context, R.drawable.icon_nearby_poi_hours, i, PorterDuff.Mode.SRC_IN);
        if (tintedDrawable != null) {
            hours.setCompoundDrawablesWithIntrinsicBounds(tintedDrawable, null, null, null);
        }
        tintedDrawable = GpsUtils.getTintedDrawable(context, R.drawable.icon_nearby_poi_phone, i, PorterDuff.Mode.SRC_IN);
        if (tintedDrawable != null) {
            phone.setCompoundDrawablesWithIntrinsicBounds(tintedDrawable, null, null, null);
        }
        tintedDrawable = GpsUtils.getTintedDrawable(context, R.drawable.icon_nearby_poi_web, i, PorterDuff.Mode.SRC_IN);
        if (tintedDrawable != null) {
            website.setCompoundDrawablesWithIntrinsicBounds(tintedDrawable, null, null, null);
        }
        tintedDrawable = GpsUtils.getTintedDrawable(context, R.drawable.svg2_fuel, i, PorterDuff.Mode.SRC_IN);
        if (tintedDrawable != null) {
            amenitiesIconView.setImageDrawable(tintedDrawable);
        }
        tintedDrawable = GpsUtils.getTintedDrawable(context, R.drawable.svg4_food, i, PorterDuff.Mode.SRC_IN);
        if (tintedDrawable != null) {
            amenitiesIconLarge.setImageDrawable(tintedDrawable);
        }

        tintedDrawable = GpsUtils.getTintedDrawable(context, R.drawable.icon_onboard_spoke_bold, i, PorterDuff.Mode.SRC_IN);
        if (tintedDrawable != null) {
            detourText.setCompoundDrawablesWithIntrinsicBounds(tintedDrawable, null, null, null);
        }
    }

    @Override
    public final void onClick(View view) {
        // getAdapterPosition returns NO_POSITION (-1) when the holder is no longer bound to an
        // item, e.g. during removal, so the tap is ignored.
        int adapterPosition = getAdapterPosition();
        if (adapterPosition == -1) return;
        NearbyPoisFragment fragment = adapter;
        // Place and amenities are read before the category check, so they are built even when the
        // tap ends without a result.
        GeoPlace geoPlace = NearbyPoisFragment.readGeoPlace(fragment, adapterPosition);
        PoiAmenities amenities = NearbyPoisFragment.readAmenities(fragment, adapterPosition);
        // Column _data23 holds the category id; an empty or null value returns without a result.
        String value = fragment.getColumnString(adapterPosition, "_data23");
        if (TextUtils.isEmpty(value)) return;
        try {
            // A non-numeric category id falls to the outer catch, so no result is returned then
            // either.
            int categoryId = Integer.parseInt(value);
            int roadIconRes = 0;
            try {
                // A null _data27 throws NullPointerException and a non-numeric one
                // NumberFormatException; both leave roadIconRes at 0 but the result is still
                // returned.
                double detour = Double.parseDouble(fragment.getColumnString(adapterPosition, "_data27"));
                // A road icon is computed only for a value of exactly 100.0 or while a route
                // exists; e.g. _data27 "3.5" with no route keeps roadIconRes at 0.
                if (100.0 == detour || RouteRepository.getInstance2().hasRoute()) {
                    int chainId;
                    try {
                        // The _data22 value falls back to -1 when null or non-numeric; e.g.
                        // category 12 with _data22 "x" gives getEventIcon(-1, 12, true).
                        String chainIdStr = fragment.getColumnString(adapterPosition, "_data22");
                        chainId = Integer.parseInt(chainIdStr);
                    } catch (NumberFormatException | NullPointerException e) {
                        chainId = -1;
                    }
                    roadIconRes = GpsUtils.getEventIcon(chainId, categoryId, true);
                }
            } catch (NumberFormatException | NullPointerException e) {
            }
            ((NearbyPoisActivity) fragment.listener).returnResult(geoPlace, amenities, categoryId, roadIconRes);
        } catch (NumberFormatException e) {
        }
    }
}
