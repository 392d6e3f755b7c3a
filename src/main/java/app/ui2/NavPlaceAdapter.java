/*
 * Fills a RecyclerView in NavPanelFragment with nearby places, where each item is a Bundle of
 * extras for place, distance, heading, type and chain id. Creating a holder reloads the panel
 * colors from the app preferences into fields shared by the whole adapter. Binding reads those
 * fields, so every row takes the colors from the most recent holder creation. Binding also turns
 * the heading into a compass label, picks an icon from chain id and type, and writes the
 * direction, distance and place label into the row.
 */
package app.ui2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;
import app.settings.SettingsPrefs;
import androidx.core.content.ContextCompat;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.NavPanelFragment;
import com.albetia.smarttruckroute4.R;

import java.util.ArrayList;

public final class NavPlaceAdapter extends RecyclerView.Adapter {

    public final NavPanelFragment fragment;

    /**
     * These are 0 until the first holder is created, and each creation overwrites them.
     */
    public int gradientStartColor, gradientEndColor;
    /**
     * A single drawable instance, set as the background of every row bound after it was built.
     */
    public GradientDrawable backgroundDrawable;

    public int textColor;

    /**
     * Raw list of Bundle items. Both getItemCount and onBindViewHolder treat null as an empty
     * list.
     */
    public ArrayList places;

    public NavPlaceAdapter(NavPanelFragment fragment) {
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View rowView = LayoutInflater.from(context)
                .inflate(R.layout.simple_nav_place_row2, parent, false);

        final RelativeSizeSpan LARGE_SIZE_SPAN = SettingsPrefs.LARGE_SIZE_SPAN;

        // getInt throws ClassCastException when the key holds another type. The catch then falls
        // back to the same default used for a missing key. The two reads below follow the same
        // pattern.
        try {
            // Try to get theme color 1
            gradientStartColor = GpsUtils
                    .getAppPreferences(context)
                    .getInt(
                            "PREFS_COLOR_NAVPANEL_1",
                            ContextCompat.getColor(context, R.color.dark_blue_bg)
                    );
        } catch (ClassCastException e) {
            gradientStartColor = ContextCompat.getColor(context, R.color.dark_blue_bg);
        }
        try {
            // Try to get theme color 2
            gradientEndColor = GpsUtils
                    .getAppPreferences(context)
                    .getInt(
                            "PREFS_COLOR_NAVPANEL_2",
                            ContextCompat.getColor(context, R.color.theme_blue)
                    );
        } catch (ClassCastException e) {
            gradientEndColor = ContextCompat.getColor(context, R.color.theme_blue);
        }
        // The first array color is drawn at the top, so the gradient runs from the NAVPANEL_2
        // color at the top to the NAVPANEL_1 color at the bottom.
        backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { gradientEndColor, gradientStartColor });

        try {
            // Determine shared text color
            textColor = GpsUtils
                    .getAppPreferences(context)
                    .getInt(
                            "PREFS_COLOR_NAVPANEL_TEXT",
                            ContextCompat.getColor(context, R.color.map_white)
                    );
        } catch (ClassCastException e) {
            textColor = ContextCompat.getColor(context, R.color.map_white);
        }

        return new GeoPlaceViewHolder(rowView, fragment);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int index) {
        GeoPlaceViewHolder holder = (GeoPlaceViewHolder) viewHolder;
        // A null list or null item returns early, and the recycled row keeps whatever it showed
        // before.
        if (places == null) return;
        Bundle bundle = (Bundle) places.get(index);
        if (bundle == null) return;

        Context context = holder.rowView.getContext();

        boolean isUsingMetric = SettingsPrefs.isUseMetric(context);

        // Read the place data from the bundle

        GeoPlace place = (GeoPlace) GpsUtils.getParcelableFromBundle(bundle, "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_geoplace", GeoPlace.class);
        // Missing keys yield -1 for distance, heading, type and chain id. A heading of -1 means no
        // direction label is shown.
        double distance = bundle.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_distance", -1);

        float bearing = bundle.getFloat("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_heading", -1F);

        int type = bundle.getInt("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_type", -1);
        int chainId = bundle.getInt("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.result_chain_id", -1);

        // Render bearing as easy to understand directional labels
        String bearingFormatted = "";

        // Splits the circle into eight 45 degree sectors centered on the compass points, each open
        // at its low end. Example: 100 degrees falls between 67.5 and 112.5 and shows east. Both
        // 10 and 350 match no range and fall through to north, as does any other value outside 0
        // to 360.
        if (bearing != -1) {
            if (bearing > 22.5F && bearing <= 67.5F) {
                bearingFormatted = context.getString(R.string.aux_nav_panel_place_ne);
            } else if (bearing > 67.5F && bearing <= 112.5F) {
                bearingFormatted = context.getString(R.string.aux_nav_panel_place_east);
            } else if (bearing > 112.5F && bearing <= 157.5F) {
                bearingFormatted = context.getString(R.string.aux_nav_panel_place_se);
            } else if (bearing > 157.5F && bearing <= 202.5F) {
                bearingFormatted = context.getString(R.string.aux_nav_panel_place_south);
            } else if (bearing > 202.5F && bearing <= 247.5F) {
                bearingFormatted = context.getString(R.string.aux_nav_panel_place_sw);
            } else if (bearing > 247.5F && bearing <= 292.5F) {
                bearingFormatted = context.getString(R.string.aux_nav_panel_place_west);
            } else if (bearing > 292.5F && bearing <= 337.5F) {
                bearingFormatted = context.getString(R.string.aux_nav_panel_place_nw);
            } else {
                bearingFormatted = context.getString(R.string.aux_nav_panel_place_north);
            }
        }

        // Load icon

        int icon = GpsUtils.getEventIcon(chainId, type, false);
        // A result of -1 is replaced by a generic pin icon.
        if (icon == -1) {
            icon = R.drawable.noun_pin_1101033;
        }

        // Set styles and format text

        holder.rowView.setBackground(backgroundDrawable);

        holder.nameText.setTextColor(textColor);
        holder.addressText.setTextColor(textColor);
        holder.distanceText.setTextColor(textColor);

        // The field names do not match what they show: nameText gets the direction label,
        // addressText the formatted distance, and distanceText the place label.
        holder.nameText.setText(bearingFormatted);
        // A missing distance arrives here as -1 and is passed to formatDistance unchanged.
        holder.addressText.setText(GpsUtils.formatDistance(context, distance, isUsingMetric, true, false));
        Drawable iconDrawable = GpsUtils.getTintedDrawable(context, icon, null, PorterDuff.Mode.SRC_IN);
        holder.iconView.setImageDrawable(iconDrawable);

        String sponsorName = "";

        // With no GeoPlace in the bundle the label stays empty, so a recycled row does not keep an
        // old name.
        if (place != null) {
            sponsorName = place.label;
        }

        holder.distanceText.setText(sponsorName);
    }

    @Override
    public int getItemCount() {
        return (places == null) ? 0 : places.size();
    }

}
