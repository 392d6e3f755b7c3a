/*
 * Fills an Android RecyclerView with a route itinerary: one row for each loaded placemark, then a
 * trip header row and a route header row. The constructor reads the placemarks once from
 * RouteRepository, resolves the text templates and caches colors. onBindViewHolder then styles
 * each row from its placemark, the fragment's navigation state and the results cached in its
 * RouteStopHolder. Binding can start background requests for favorites, Street View images and
 * weather. updateWeatherIcon and updateMapImage store such results in the matching holder and then
 * either redraw the visible row or ask for a rebind.
 */
package app.ui2;

import android.content.Context;
import app.map.HttpFetcher;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import app.location.service.StreetViewInfo;
import app.map.IconSpan;
import app.map.util.GpsUtils;
import app.route.Placemark;
import app.route.RouteRepository;
import app.settings.SettingsPrefs;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.RouteDetailsFragment;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items are untyped RouteStopHolder objects, and every row inflates the same itinerary_row layout.
 * Each bind branch must therefore reset every view that another kind of row may have changed.
 */
public final class RouteDetailsAdapter extends RecyclerView.Adapter {

    /**
     * Containing Fragment
     */
    public final RouteDetailsFragment routeFragment;

    /**
     * These tokens are passed into getString in place of the real arguments. TextUtils.replace
     * later swaps each token for a styled CharSequence, which keeps the spans that String
     * formatting would drop. This array serves the two-slot templates.
     */
    public final String[] placeholderArgs = {"!@PLACEHOLDER@!", "!@PLACEHOLDER2@!"};
    /**
     * Must list the same three tokens, in the same order, that the constructor passes for
     * arrivalTemplate, or a slot stays unreplaced.
     */
    public final String[] dateArgs = {"!@PLACEHOLDER@!", "!@PLACEHOLDER2@!", "!@PLACEHOLDER3@!"};

    /**
     * Localized strings with the tokens already in place, resolved once in the constructor.
     * stopTemplate and layoverTemplate carry only the first token, so the second entry of args has
     * no effect on them.
     */
    public final String tollsTemplate;
    public final String tripTemplate;
    public final String remainingDistanceTemplate;
    public final String arrivalTemplate;
    public final String distanceTemplate;
    public final String stopTemplate;
    public final String layoverTemplate;

    /**
     * Scratch arrays shared by every bind. Each section of onBindViewHolder overwrites args[0] and
     * args[1] just before its own replace call, so a slot must never be assumed to still hold an
     * earlier section's value.
     */
    public final CharSequence[] tripArgs = new CharSequence[2];
    public final CharSequence[] arrivalArgs = new CharSequence[3];
    /**
     * Holds RouteStopHolder entries: placemark rows (index 0) in repository order, then the trip
     * header (index 2) and the route header (index 3) last. Only the constructor adds to the list.
     */
    public final ArrayList items;
    /**
     * Size snapshot taken at the end of construction. getItemCount returns it, so the list must
     * not grow or shrink afterwards.
     */
    public final int itemCount;
    /**
     * Holds the first row's distToDest, or 0 when there are no placemarks. Without navigation,
     * each row subtracts its own distToDest from it.
     */
    public final double totalDuration;
    /**
     * Holds the first row's timeToDest. Without navigation, each row subtracts its own timeToDest
     * from it.
     */
    public final double totalDistance;

    public final int iconColor;

    public final int textColorPrimary;
    public final int textColorSecondary;

    /**
     * Text color of the current placemark row
     */
    public final int highlightColor;

    /**
     * Lane icon colors
     */
    public final int multiStopColor;
    public final int stopColor;

    public final boolean useMetric;

    public final boolean showTimeOfDay;

    /**
     * Created in onCreateViewHolder from the errorText color, so it is set only once a holder
     * exists. The layover and stop lines in onBindViewHolder rely on that order.
     */
    public ForegroundColorSpan warningSpan;

    /**
     * refreshWeather narrows the rows to the current placemark plus the listed stop types;
     * otherwise every loaded placemark gets a row. Templates and colors are resolved here, so the
     * fragment must already be able to supply strings and the context colors.
     */
    public RouteDetailsAdapter(RouteDetailsFragment routeFragment, final Context context,
                               final boolean useMetric, final boolean showTimeOfDay, final boolean refreshWeather) {

        this.routeFragment = routeFragment;

        // Each call puts the literal tokens into the format slots, so they land in the localized
        // text exactly where the arguments belong. Replacing them later keeps the translator's
        // word order.
        tollsTemplate = routeFragment.getString(R.string.place_state_tolls, "!@PLACEHOLDER@!", "!@PLACEHOLDER2@!");
        tripTemplate = routeFragment.getString(R.string.place_state_trip, "!@PLACEHOLDER@!", "!@PLACEHOLDER2@!");
        remainingDistanceTemplate = routeFragment.getString(R.string.place_state_remaining_dist, "!@PLACEHOLDER@!", "!@PLACEHOLDER2@!");
        arrivalTemplate = routeFragment.getString(R.string.place_state_arrival, "!@PLACEHOLDER@!", "!@PLACEHOLDER2@!", "!@PLACEHOLDER3@!");
        distanceTemplate = routeFragment.getString(R.string.place_state_dist, "!@PLACEHOLDER@!", "!@PLACEHOLDER2@!");
        stopTemplate = routeFragment.getString(R.string.place_state_stop_for, "!@PLACEHOLDER@!");
        layoverTemplate = routeFragment.getString(R.string.place_state_stop_layover, "!@PLACEHOLDER@!");

        textColorPrimary = ContextCompat.getColor(context, R.color.textColorPrimary);
        textColorSecondary = ContextCompat.getColor(context, R.color.textColorSecondary);

        iconColor = ContextCompat.getColor(context, R.color.iconColor);
        highlightColor = ContextCompat.getColor(context, R.color.highlightColor);

        stopColor = ContextCompat.getColor(context, R.color.uiStopIconColor);
        multiStopColor = ContextCompat.getColor(context, R.color.red);

        // The placemarks are read only here. Later repository changes reach the screen only when a
        // new adapter is built.
        final List<Placemark> list = RouteRepository.getInstance2().loadPlacemarks();
        items = new ArrayList<>(list.size() + 1);
        for (final Placemark source : list) {

            // The filter applies unless this placemark equals navInfo.firstPlacemark. With a null
            // navInfo or a null firstPlacemark it applies to every placemark, so all unlisted
            // types are dropped through the continue in default.
            if (refreshWeather) {
                // Besides the current placemark, only the listed types are kept
                if (null == routeFragment.navInfo || null == routeFragment.navInfo.firstPlacemark
                        || !routeFragment.navInfo.firstPlacemark.equals(source)) {
                    switch (source.type) {
                        case 9:
                        case 12:
                        case 90000: case 90001: case 90002: case 90003: case 90004: case 90005:
                        case 90006: case 90007: case 90008: case 90009: case 90010:
                        case 130000: case 130001: case 130002: case 130003:
                        case 130004: case 130005: case 130006: case 130007:
                        case 140000: case 140001: case 140002: case 140003:
                        case 140004: case 140005: case 140006: case 140007:
                            break;

                        default:
                            continue;
                    }
                }
            }

            // Index 0 marks a placemark row. onBindViewHolder treats any index other than 1, 2 and
            // 3 as a placemark and reads its source, which must be non-null.
            items.add(new RouteStopHolder(0, source));
        }

        // The trip header has a null source; its click listener is created with mode 0.
        items.add(new RouteStopHolder(2, null));

        // The route header is added last, so it always takes the final position; its listener uses
        // mode 1.
        items.add(new RouteStopHolder(3, null));

        itemCount = items.size();

        this.useMetric = useMetric;
        this.showTimeOfDay = showTimeOfDay;

        // items always holds at least the two headers, so get(0) cannot fail. With an empty
        // repository it returns the trip header, whose null source makes both totals 0.
        final RouteStopHolder first = (RouteStopHolder) items.get(0);
        totalDuration = (first.source == null) ? 0 : first.source.distToDest;
        totalDistance = (first.source == null) ? 0 : first.source.timeToDest;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View itemView = inflater.inflate(R.layout.itinerary_row, parent, false);

        // Replaced each time a holder is created, so all rows use the latest instance.
        warningSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.errorText));

        return new ItineraryViewHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holderParam, int position) {

        final ItineraryViewHolder holder = (ItineraryViewHolder) holderParam;

        // If the activity is gone, binding is skipped and the recycled views keep whatever they
        // showed before.
        final FragmentActivity activity = routeFragment.getActivity();
        if (GpsUtils.isActivityGone(activity)) {
            return;
        }

        // Uses the holder's live adapter position instead of the position argument. A holder being
        // removed reports NO_POSITION and is left unbound.
        final int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }

        final RouteStopHolder rowHolder = (RouteStopHolder) items.get(pos);

        final TextView stopNameText = holder.stopNameText;
        final TextView distanceText = holder.distanceText;
        final TextView addressText = holder.addressText;
        final TextView stopCountText = holder.stopCountText;
        final View headerRow = holder.headerRow;
        final TextView startTimeText = holder.startTimeText;
        final TextView endTimeText = holder.endTimeText;
        final TextView durationText = holder.durationText;
        final TextView detailText = holder.detailText;
        final View detailRow = holder.detailRow;
        final ImageView detailIcon = holder.detailIcon;
        final View actionRow = holder.actionRow;
        final ImageView actionIcon = holder.actionIcon;
        final View statusRow = holder.statusRow;
        final ImageView statusIcon = holder.statusIcon;

        final View headerBackground = holder.headerBackground;
        final View container = holder.container;
        final int textColorSecondary = this.textColorSecondary;
        final int textColorPrimary = this.textColorPrimary;
        // Header-style rows show only the status icon and the endTimeText label. All other texts
        // and the lane, Street View and weather rows are hidden, and the colors are reset, because
        // the recycled view may last have shown a highlighted placemark.
        if (rowHolder.index == 1) {
            // Removes the ripple background that a current-placemark row may have left on this
            // view.
            headerBackground.setBackgroundResource(0);

            startTimeText.setTextColor(textColorPrimary);
            endTimeText.setTextColor(textColorPrimary);
            durationText.setTextColor(textColorPrimary);
            distanceText.setTextColor(textColorPrimary);
            stopCountText.setTextColor(textColorSecondary);
            stopNameText.setTextColor(textColorSecondary);
            addressText.setTextColor(textColorSecondary);

            statusIcon.setImageDrawable(GpsUtils.getTintedDrawable(activity, R.drawable.flag_checkered,
                    null, PorterDuff.Mode.SRC_IN));

            statusRow.setVisibility(View.GONE);

            endTimeText.setText(R.string.route_details_override_end);
            durationText.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
            stopCountText.setVisibility(View.GONE);
            stopNameText.setVisibility(View.GONE);
            addressText.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            detailText.setVisibility(View.GONE);
            detailText.setText(null);

            detailRow.setVisibility(View.GONE);
            detailIcon.setVisibility(View.GONE);

            actionRow.setVisibility(View.GONE);
            actionIcon.setVisibility(View.GONE);

            headerRow.setOnClickListener(new RouteItemClickListener(this, holder, 0));
            headerBackground.setVisibility(View.VISIBLE);
            return;
        }

        final int iconColor = this.iconColor;

        // Applies the same reset as the branch above; only the icon, the label and the listener
        // mode differ.
        if (rowHolder.index == 2) {
            headerBackground.setBackgroundResource(0);

            startTimeText.setTextColor(textColorPrimary);
            endTimeText.setTextColor(textColorPrimary);
            durationText.setTextColor(textColorPrimary);
            distanceText.setTextColor(textColorPrimary);
            stopCountText.setTextColor(textColorSecondary);
            stopNameText.setTextColor(textColorSecondary);
            addressText.setTextColor(textColorSecondary);

            statusIcon.setImageDrawable(GpsUtils.getTintedDrawable(activity, R.drawable.flag_outline,
                    iconColor, PorterDuff.Mode.SRC_IN));

            statusRow.setVisibility(View.GONE);

            endTimeText.setText(R.string.route_details_header_trip);
            durationText.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
            stopCountText.setVisibility(View.GONE);
            stopNameText.setVisibility(View.GONE);
            addressText.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            detailText.setVisibility(View.GONE);
            detailText.setText(null);

            detailRow.setVisibility(View.GONE);
            detailIcon.setVisibility(View.GONE);

            actionRow.setVisibility(View.GONE);
            actionIcon.setVisibility(View.GONE);

            headerRow.setOnClickListener(new RouteDetailsNavigationListener(holder, activity, 0));
            headerBackground.setVisibility(View.VISIBLE);
            return;
        }

        if (rowHolder.index == 3) {
            headerBackground.setBackgroundResource(0);

            startTimeText.setTextColor(textColorPrimary);
            endTimeText.setTextColor(textColorPrimary);
            durationText.setTextColor(textColorPrimary);
            distanceText.setTextColor(textColorPrimary);
            stopCountText.setTextColor(textColorSecondary);
            stopNameText.setTextColor(textColorSecondary);
            addressText.setTextColor(textColorSecondary);

            statusIcon.setImageDrawable(GpsUtils.getTintedDrawable(activity, R.drawable.map_marker_distance,
                    iconColor, PorterDuff.Mode.SRC_IN));

            statusRow.setVisibility(View.GONE);

            endTimeText.setText(R.string.route_details_header_route);
            durationText.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
            stopCountText.setVisibility(View.GONE);
            stopNameText.setVisibility(View.GONE);
            addressText.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            detailText.setVisibility(View.GONE);
            detailText.setText(null);

            detailRow.setVisibility(View.GONE);
            detailIcon.setVisibility(View.GONE);

            actionRow.setVisibility(View.GONE);
            actionIcon.setVisibility(View.GONE);

            // Mode 1 tells the route header's click apart from the trip header's mode 0.
            headerRow.setOnClickListener(new RouteDetailsNavigationListener(holder, activity, 1));
            headerBackground.setVisibility(View.VISIBLE);
            return;
        }

        // From here on, every item is a placemark row with a non-null source.
        final Placemark source = rowHolder.source;
        final int sourceType = source.type;
        boolean hasAlternateNotes = false;
        // Only types 9, 12 and 90000–90010 read alternate notes and provider attributes below. The
        // 130000 and 140000 ranges kept by the constructor's filter do not.
        switch (sourceType) {
            case 9:
            case 12:
            case 90000: case 90001: case 90002: case 90003: case 90004: case 90005:
            case 90006: case 90007: case 90008: case 90009: case 90010:
                hasAlternateNotes = true;
                break;

            default:
                break;
        }

        boolean styleAsIntermediateStop = false;
        // The current navigation placemark, matched with equals rather than identity, gets the
        // ripple background and shows every text in highlightColor.
        if (null != routeFragment.navInfo && null != routeFragment.navInfo.firstPlacemark
                && routeFragment.navInfo.firstPlacemark.equals(source)) {

            headerBackground.setBackgroundResource(R.drawable.ripple_header);

            final int highlightColor = this.highlightColor;
            startTimeText.setTextColor(highlightColor);
            endTimeText.setTextColor(highlightColor);
            durationText.setTextColor(highlightColor);
            distanceText.setTextColor(highlightColor);
            stopCountText.setTextColor(highlightColor);
            stopNameText.setTextColor(highlightColor);
            addressText.setTextColor(highlightColor);

            headerBackground.setVisibility(View.VISIBLE);
        } else {

            // The listed types stay visible in alternate mode
            switch (sourceType) {
                case 9:
                case 12:
                case 90000: case 90001: case 90002: case 90003: case 90004: case 90005:
                case 90006: case 90007: case 90008: case 90009: case 90010:
                case 130000: case 130001: case 130002: case 130003:
                case 130004: case 130005: case 130006: case 130007:
                case 140000: case 140001: case 140002: case 140003:
                case 140004: case 140005: case 140006: case 140007:
                    // There is no break: listed types set the flag and fall through into default.
                    // They share its color reset but always keep the header visible.
                    styleAsIntermediateStop = true;

                default:
                    // In alternate mode only the listed types keep their header. For example, a
                    // type 1 row hides its header while a type 12 row keeps it.
                    if (!styleAsIntermediateStop && routeFragment.alternateMode) {
                        headerBackground.setVisibility(View.GONE);
                    } else {
                        headerBackground.setVisibility(View.VISIBLE);
                    }

                    headerBackground.setBackgroundResource(0);

                    startTimeText.setTextColor(textColorPrimary);
                    endTimeText.setTextColor(textColorPrimary);
                    durationText.setTextColor(textColorPrimary);
                    distanceText.setTextColor(textColorPrimary);
                    stopCountText.setTextColor(textColorSecondary);
                    stopNameText.setTextColor(textColorSecondary);
                    addressText.setTextColor(textColorSecondary);
            }
        }

        // Placemark type icon
        final Drawable type = GpsUtils.getManeuverIcon(activity, source, ContextCompat.getColor(activity, R.color.colorPrimary));
        statusIcon.setImageDrawable(type);

        // Cleared first because only the via-notes branch below fills it. Without this, a recycled
        // row would keep another placemark's via notes.
        distanceText.setText(null);
        distanceText.setVisibility(View.GONE);

        final StyleSpan boldTagSpan = routeFragment.boldSpan;
        final boolean showTimeOfDay = this.showTimeOfDay;
        final GeoPlace place = source.geoPlace;

        // Instruction Text
        final CharSequence instructions;
        // Alternate-note handling needs both a qualifying type and a GeoPlace; every other row
        // uses the generated instruction text.
        if (hasAlternateNotes && (null != place)) {

            // Provider attributes are stored as JSON text
            final String attributes = place.providerAttributes;
            // providerAttributes is optional JSON text. Empty text skips parsing, and malformed
            // JSON is caught so the row still binds.
            if (!TextUtils.isEmpty(attributes)) {
                try {
                    final JSONObject attrs = new JSONObject(attributes);
                    // A missing favoriteId defaults to "-1" and sends no request. A non-numeric
                    // value throws NumberFormatException, which the catch absorbs, so it sends no
                    // request either.
                    final long favoriteId = Long.parseLong(attrs.optString("favoriteId", "-1"));
                    if (favoriteId != -1) {

                        // The elapsed-realtime nanosecond reading serves as a request token. The
                        // holder is stored under it in routeFragment.pendingRequests, and the same
                        // token is passed with the favorite query.
                        final long token = (pos == RecyclerView.NO_POSITION) ? -1L : SystemClock.elapsedRealtimeNanos();
                        if (pos != RecyclerView.NO_POSITION) {
                            routeFragment.pendingRequests.put(token, holder);
                        }

                        // Begin an Asynchronous load for this placemark
                        GeoPlacesJobIntentService.enqueueQueryFavoriteAtPosition(activity, place, token);
                    }
                } catch (JSONException | NumberFormatException ignored) {
                }
            }

            // Non-empty alternate notes replace the generated instructions and are passed through
            // highlightText with the bold span.
            final String alternateNotes = place.getAlternateNotes();
            if (TextUtils.isEmpty(alternateNotes)) {
                instructions = GpsUtils.buildInstructionText(activity, source, showTimeOfDay, SettingsPrefs.isShowBigHighwayShields(activity), boldTagSpan);
            } else {
                instructions = GpsUtils.highlightText(alternateNotes, alternateNotes, boldTagSpan);
            }

            if (!TextUtils.isEmpty(attributes)) {
                try {
                    final JSONObject attrs = new JSONObject(attributes);
                    final String viaNotes = attrs.optString("viaNotes", "");
                    if (!TextUtils.isEmpty(viaNotes)) {

                        // The notes are prefixed with the first token so that an icon span can
                        // cover it. For example, notes "Exit 4" give "!@PLACEHOLDER@! Exit 4",
                        // index 0 and a span from 0 to 15, the token's length in characters.
                        final String origExtra = "!@PLACEHOLDER@! " + viaNotes;
                        final int index = TextUtils.indexOf(origExtra, "!@PLACEHOLDER@!");
                        final SpannableString extra = new SpannableString(origExtra);
                        // Taking the distance text's default color makes the icon match the text
                        // around it.
                        final Integer tint = distanceText.getTextColors().getDefaultColor();

                        // Replace the placeholder with an icon
                        extra.setSpan(new IconSpan(activity, R.drawable.variant_decimal_small, tint), index, index + 15, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // distanceText becomes visible only when via notes exist; otherwise it
                        // stays hidden from the reset above.
                        distanceText.setText(extra);
                        distanceText.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException ignored) {
                }
            }
        } else {

            instructions = GpsUtils.buildInstructionText(activity, source, showTimeOfDay, SettingsPrefs.isShowBigHighwayShields(activity), boldTagSpan);
        }

        // For type 501 the instructions get the fragment's highlightSpan. SPANNABLE stores the
        // text as a Spannable so that its spans can still be changed later.
        if (sourceType == 501) {
            endTimeText.setText(GpsUtils.highlightText(instructions, instructions, routeFragment.highlightSpan), TextView.BufferType.SPANNABLE);
        } else {
            endTimeText.setText(instructions, TextView.BufferType.SPANNABLE);
        }

        // durationText is hidden on every placemark row.
        durationText.setVisibility(View.GONE);

        // Lane Info
        final int totalLanes = source.laneInfoTotal;
        // Lane numbers are 1-based and inclusive. A total of 0 or less hides the lane row and
        // leaves startTimeText as it was.
        if (totalLanes > 0) {
            final int startLane = source.laneInfoStart;
            final int endLane = source.laneInfoEnd;
            // For example, lanes 2 through 3 give numTakenLanes 2, which also selects the plural
            // form.
            final int numTakenLanes = endLane - startLane + 1;
            final String laneText;
            // The order of checks matters. A range starting at lane 1 is labelled left even when
            // it also ends at the last lane, and only a range touching neither edge gets the
            // middle text; for example, lanes 2–3 of 4 are middle.
            if (startLane == 1) {
                laneText = routeFragment.getResources().getQuantityString(R.plurals.route_details_lane_info_left, numTakenLanes, numTakenLanes);
            } else if (endLane == totalLanes) {
                laneText = routeFragment.getResources().getQuantityString(R.plurals.route_details_lane_info_right, numTakenLanes, numTakenLanes);
            } else {
                laneText = routeFragment.getResources().getQuantityString(R.plurals.route_details_lane_info_middle, numTakenLanes, numTakenLanes);
            }
            startTimeText.setText(laneText);

            final ImageView[] legIcons = holder.legIcons;
            // Icons are drawn only when every lane has an ImageView. With more lanes than icons
            // the lane text stays but the icon row is hidden.
            if (totalLanes <= legIcons.length) {
                // Normalize Selected Lanes to zero-based indexing for rendering in ImageView array
                final int selStartIndex = startLane - 1;
                // For example, lanes 2–3 become indexes 1 and 2.
                final int selEndIndex = endLane - 1;

                final Drawable denotedIcon;
                final Drawable selectedIcon;
                final Drawable lastArrow;
                final int multiStopColor = this.multiStopColor;
                final int stopColor = this.stopColor;
                // The taken range starts at the left edge, so the first loop draws nothing.
                // sourceType picks the icon for the taken lanes, and the lanes to their right get
                // selectedIcon through lastArrow.
                if (selStartIndex == 0) {
                    selectedIcon = GpsUtils.getTintedDrawable(activity, 2131231528, multiStopColor, PorterDuff.Mode.MULTIPLY);
                    switch (sourceType) {
                        case 1:
                        case 24:
                        case 28:
                        case 100:
                        case 105:
                        case 240000:
                            denotedIcon = GpsUtils.getTintedDrawable(activity, 2131231531, stopColor, PorterDuff.Mode.MULTIPLY);
                            break;

                        case 2:
                        case 5:
                        case 25:
                        case 29:
                        case 32:
                        case 37:
                            denotedIcon = GpsUtils.getTintedDrawable(activity, 2131231537, stopColor, PorterDuff.Mode.MULTIPLY);
                            break;

                        case 10000:
                        case 280000:
                            denotedIcon = GpsUtils.getTintedDrawable(activity, 2131231532, stopColor, PorterDuff.Mode.MULTIPLY);
                            break;

                        default:
                            denotedIcon = GpsUtils.getTintedDrawable(activity, 2131231529, stopColor, PorterDuff.Mode.MULTIPLY);
                    }
                    lastArrow = selectedIcon;
                } else if (selEndIndex == totalLanes - 1) {
                    // The taken range ends at the right edge: lanes to its left get selectedIcon,
                    // and the third loop draws nothing because the range reaches the last lane.
                    selectedIcon = GpsUtils.getTintedDrawable(activity, 2131231528, multiStopColor, PorterDuff.Mode.MULTIPLY);
                    switch (sourceType) {
                        case 3:
                        case 26:
                        case 30:
                        case 101:
                        case 104:
                        case 260000:
                            denotedIcon = GpsUtils.getTintedDrawable(activity, 2131231534, stopColor, PorterDuff.Mode.MULTIPLY);
                            break;

                        case 4:
                        case 5:
                        case 27:
                        case 31:
                        case 33:
                        case 36:
                            denotedIcon = GpsUtils.getTintedDrawable(activity, 2131231539, stopColor, PorterDuff.Mode.MULTIPLY);
                            break;

                        case 30000:
                        case 300000:
                            denotedIcon = GpsUtils.getTintedDrawable(activity, 2131231535, stopColor, PorterDuff.Mode.MULTIPLY);
                            break;

                        default:
                            denotedIcon = GpsUtils.getTintedDrawable(activity, 2131231529, stopColor, PorterDuff.Mode.MULTIPLY);
                    }
                    lastArrow = selectedIcon;
                } else {

                    // Split or Middle Lanes Case
                    selectedIcon = GpsUtils.getTintedDrawable(activity, 2131231536, multiStopColor, PorterDuff.Mode.MULTIPLY);
                    // Middle range: lanes to the left get selectedIcon, the taken lanes a plain
                    // icon, and lanes to the right the separate lastArrow drawable.
                    denotedIcon = GpsUtils.getTintedDrawable(activity, 2131231529, stopColor, PorterDuff.Mode.MULTIPLY);
                    lastArrow = GpsUtils.getTintedDrawable(activity, 2131231538, multiStopColor, PorterDuff.Mode.MULTIPLY);
                }

                // The four loops share i. For example, with 4 lanes and indexes 1–2 taken, icon 0
                // gets selectedIcon, icons 1–2 get denotedIcon and icon 3 gets lastArrow; the last
                // loop then hides every spare icon from index 4 upward.
                int i = 0;
                while (i < selStartIndex) {
                    legIcons[i].setImageDrawable(selectedIcon);
                    legIcons[i++].setVisibility(View.VISIBLE);
                }

                while (i <= selEndIndex) {
                    legIcons[i].setImageDrawable(denotedIcon);
                    legIcons[i++].setVisibility(View.VISIBLE);
                }

                while (i < totalLanes) {
                    legIcons[i].setImageDrawable(lastArrow);
                    legIcons[i++].setVisibility(View.VISIBLE);
                }

                while (i < legIcons.length) {
                    legIcons[i++].setVisibility(View.GONE);
                }
                statusRow.setVisibility(View.VISIBLE);
            } else {
                statusRow.setVisibility(View.GONE);
            }
        } else {
            statusRow.setVisibility(View.GONE);
        }

        // Street View = detailRow
        boolean streetViewPref = false;
        // SharedPreferences.getBoolean throws ClassCastException when the key holds a non-boolean
        // value, and that case is treated as disabled.
        try {
            final SharedPreferences preferences = GpsUtils.getAppPreferences(activity);
            streetViewPref = preferences.getBoolean("PREFS_ENABLE_STREETVIEW", false);
        } catch (ClassCastException ignored) {
        }
        if (streetViewPref) {
            // rowHolder.result has three states. null means no answer yet, so the icon is hidden
            // and a 160×90 image is requested; updateMapImage sets it to true or false.
            if (null == rowHolder.result) {
                detailRow.setVisibility(View.VISIBLE);
                detailIcon.setVisibility(View.INVISIBLE);
                detailIcon.setOnClickListener(null);

                // The request is sent on every bind while result is null, so a row scrolled back
                // into view before the answer arrives requests again.
                StreetViewJobIntentService.requestStreetViewImage(activity, source, 160, 90, false, routeFragment.isLargeScreen, 256L);
            } else {
                detailRow.setVisibility(View.INVISIBLE);
                // true: the icon gets a RouteDetailsClickListener2 in mode 0 and shows the cached
                // bitmap, or the generic Street View icon when no bitmap was stored.
                if (rowHolder.result) {

                    detailIcon.setOnClickListener(new RouteDetailsClickListener2(this, rowHolder, 0));
                    final Bitmap bitmap = rowHolder.bitmap;
                    if (null == bitmap) {
                        detailIcon.setImageDrawable(GpsUtils.getTintedDrawable(activity, R.drawable.ic_streetview_76dp, iconColor, PorterDuff.Mode.SRC_IN));
                    } else {
                        detailIcon.setImageBitmap(bitmap);
                    }
                } else {

                    // Street View not available
                    detailIcon.setOnClickListener(null);
                    detailIcon.setImageDrawable(GpsUtils.getTintedDrawable(activity, R.drawable.ic_streetview_disabled, iconColor, PorterDuff.Mode.SRC_IN));
                }
                detailIcon.setVisibility(View.VISIBLE);
            }
        } else {
            detailRow.setVisibility(View.GONE);
            detailIcon.setVisibility(View.GONE);
        }

        // Weather Gov = actionRow
        if (routeFragment.showWeather) {
            // When the stored bundle is stale, the icon is hidden and a new query is enqueued.
            // updateWeatherIcon is what stores a newer bundle and redraws the row.
            if (WeatherGovJobIntentService.isStale(rowHolder.bundle)) {
                actionRow.setVisibility(View.VISIBLE);
                actionIcon.setVisibility(View.GONE);

                WeatherGovJobIntentService.enqueuePlacemarkQuery(activity, source);
            } else {
                // The bundle's weather icon entry is a file name appended to the forecast image
                // path. An empty name shows the blank icon tinted with iconColor.
                final String weatherIconURL = rowHolder.bundle.getString("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_weather_icon");
                if (TextUtils.isEmpty(weatherIconURL)) {
                    actionIcon.setImageDrawable(GpsUtils.getTintedDrawable(activity, R.drawable.weather_icon_blank,
                            iconColor, PorterDuff.Mode.SRC_IN));
                } else {
                    // The URL passes through HttpFetcher.localHost before Glide loads the image
                    // into actionIcon asynchronously.
                    Glide.with(actionIcon).load(HttpFetcher.localHost("https://forecast.weather.gov/newimages/medium/" + weatherIconURL)).into(actionIcon);
                }
                actionRow.setVisibility(View.INVISIBLE);
                actionIcon.setVisibility(View.VISIBLE);
            }
        } else {
            actionRow.setVisibility(View.GONE);
            actionIcon.setVisibility(View.GONE);
        }

        final double leg = source.distToNextVia;
        CharSequence cs;
        final String[] placeholderArgs = this.placeholderArgs;

        // args is the same array as tripArgs. The trip, remaining, distance, layover, stop and
        // tolls sections all reuse it in turn.
        final CharSequence[] args = tripArgs;
        // The leg to the next via point shows only for a positive distance. Otherwise
        // stopCountText is cleared so a recycled row drops its old text.
        if (leg > 0) {
            args[0] = GpsUtils.formatDistance(activity, leg, useMetric, true, false, boldTagSpan);
            args[1] = GpsUtils.formatDurationMinutes(activity, source.timeToNextVia, false, boldTagSpan);

            cs = TextUtils.replace(tripTemplate, placeholderArgs, args);
            stopCountText.setText(cs);
            stopCountText.setVisibility(View.VISIBLE);
        } else {
            stopCountText.setVisibility(View.GONE);
            stopCountText.setText(null);
        }

        double remaining, remainingTime;
        // Without navigation, remaining is totalDuration minus this row's distToDest. For example,
        // 500 − 320 gives 180; the first row itself gets 0 and hides the line.
        if (null == routeFragment.navInfo) {
            remaining = totalDuration - source.distToDest;
            if (remaining > 0) {
                args[0] = GpsUtils.formatDistance(activity, remaining, useMetric, true, false, boldTagSpan);
                remainingTime = totalDistance - source.timeToDest;
                args[1] = GpsUtils.formatDurationMinutes(activity, remainingTime, false, boldTagSpan);

                cs = TextUtils.replace(remainingDistanceTemplate, placeholderArgs, args);
                stopNameText.setText(cs);
                stopNameText.setVisibility(View.VISIBLE);
            } else {
                stopNameText.setVisibility(View.GONE);
                stopNameText.setText(null);
            }
        } else {

            // With navigation, the values start from the current placemark's distToDest and
            // timeToDest, or 0 when it is null. They then add navInfo.time and navInfo.distance
            // respectively and subtract this row's own distToDest and timeToDest.
            remaining = 0;
            remainingTime = 0;
            if (null != routeFragment.navInfo.firstPlacemark) {
                remaining = routeFragment.navInfo.firstPlacemark.distToDest;
                remainingTime = routeFragment.navInfo.firstPlacemark.timeToDest;
            }
            remaining += routeFragment.navInfo.time;
            remainingTime += routeFragment.navInfo.distance;

            remaining -= source.distToDest;
            remainingTime -= source.timeToDest;
            // Both results must be positive for the arrival line to show; otherwise stopNameText
            // is hidden and cleared.
            if (remaining > 0 && remainingTime > 0) {
                final CharSequence[] arrivalArgs = this.arrivalArgs;
                arrivalArgs[0] = GpsUtils.formatDistance(activity, remaining, useMetric, true, false, boldTagSpan);
                arrivalArgs[1] = GpsUtils.formatDurationMinutes(activity, remainingTime, false, boldTagSpan);

                {
                    // Estimated arrival time
                    final int duration = Long.valueOf(Math.round(remainingTime)).intValue();
                    // The arrival time is now plus the rounded minutes. For example, 95.4 rounds
                    // to 95, which adds 5,700,000 ms; the result overwrites
                    // routeFragment.createdAt, a single object shared by every bind.
                    final long currentTimeMillis = System.currentTimeMillis();
                    routeFragment.createdAt.setTime(currentTimeMillis + TimeUnit.MINUTES.toMillis(duration));
                }

                final DateFormat dateFormat = GpsUtils.getDateTimePattern(activity, routeFragment.useImperial);
                final DateFormat timeFormat = GpsUtils.getTimeFormat(activity);

                // When showTimes is on and the placemark names a known zone id, both formats
                // switch to that zone. An unknown id is logged and the formats are left unchanged.
                if (routeFragment.showTimes) {
                    final String tzId = source.timeZoneId;
                    if (!TextUtils.isEmpty(tzId)) {
                        // The id is checked against the available list because
                        // TimeZone.getTimeZone falls back to GMT for unknown ids instead of
                        // failing.
                        final List<String> tzList = Arrays.asList(TimeZone.getAvailableIDs());
                        if (tzList.contains(tzId)) {
                            // Use the Place's local TimeZone, otherwise default TimeZone
                            final TimeZone timeZone = TimeZone.getTimeZone(tzId);
                            dateFormat.setTimeZone(timeZone);
                            timeFormat.setTimeZone(timeZone);
                        } else {
                            Log.w("STR", "Invalid Time Zone Id: " + tzId);
                        }
                    }
                }

                // Date and time are both formatted from createdAt; highlightText receives the time
                // string together with the bold span.
                final CharSequence date = dateFormat.format(routeFragment.createdAt);
                final CharSequence time = timeFormat.format(routeFragment.createdAt);
                final CharSequence dateTime = GpsUtils.highlightText(date, time, routeFragment.boldSpan);
                arrivalArgs[2] = dateTime;

                // Uses the three-token dateArgs; the third slot receives the formatted date and
                // time.
                cs = TextUtils.replace(arrivalTemplate, dateArgs, arrivalArgs);
                stopNameText.setText(cs);
                stopNameText.setVisibility(View.VISIBLE);
            } else {
                stopNameText.setVisibility(View.GONE);
                stopNameText.setText(null);
            }
        }

        // Distance and time to the destination fill addressText. Layover and stop lines are
        // appended below in the warning color.
        final double distToDest = source.distToDest;
        if (distToDest > 0) {
            args[0] = GpsUtils.formatDistance(activity, distToDest, useMetric, true, false, boldTagSpan);
            args[1] = GpsUtils.formatDurationMinutes(activity, source.timeToDest, false, boldTagSpan);

            cs = TextUtils.replace(distanceTemplate, placeholderArgs, args);
            addressText.setText(cs);

            // Layover from the provider attributes
            if (sourceType == 12 && (null != place)) {

                // Only type 12 reads layoverMins from providerAttributes. Malformed JSON or a
                // missing key leaves 0 and adds no line.
                final String override = place.providerAttributes;
                if (!TextUtils.isEmpty(override)) {
                    int minutes = 0;
                    try {
                        final JSONObject overrides = new JSONObject(override);
                        minutes = overrides.optInt("layoverMins", 0);
                    } catch (JSONException ignored) {
                    }
                    if (minutes > 0) {
                        args[0] = GpsUtils.formatDurationMinutes(activity, minutes, true, boldTagSpan);
                        addressText.append("\n");
                        cs = TextUtils.replace(layoverTemplate, placeholderArgs, args);
                        addressText.append(GpsUtils.highlightText(cs, cs, warningSpan));
                    }
                }
            }

            // The stop line shows layoverTime plus timeToDest in minutes, for example 30 + 240 =
            // 270.
            final int layoverTime = source.layoverTime;
            if (layoverTime > 0) {
                args[0] = GpsUtils.formatDurationMinutes(activity, layoverTime + source.timeToDest, false, boldTagSpan);
                addressText.append("\n");
                cs = TextUtils.replace(stopTemplate, placeholderArgs, args);
                addressText.append(GpsUtils.highlightText(cs, cs, warningSpan));
            }
            addressText.setVisibility(View.VISIBLE);
        } else {
            addressText.setVisibility(View.GONE);
            addressText.setText(null);
        }

        final double nextLegDist = source.distToNext;
        // The tolls template is filled with the distance and time to the next placemark. In
        // alternate mode the text is still set but hidden.
        if (nextLegDist > 0) {
            args[0] = GpsUtils.formatDistance(activity, nextLegDist, useMetric, true, false, boldTagSpan);
            args[1] = GpsUtils.formatDurationMinutes(activity, source.timeToNext, false, boldTagSpan);

            cs = TextUtils.replace(tollsTemplate, placeholderArgs, args);
            detailText.setText(cs);
            detailText.setVisibility(routeFragment.alternateMode ? View.GONE : View.VISIBLE);

            // Listed types always show their container. Other rows show it when the current
            // placemark's index equals this position, and otherwise hide it in alternate mode.
            switch (sourceType) {
                case 9:
                case 12:
                case 90000: case 90001: case 90002: case 90003: case 90004: case 90005:
                case 90006: case 90007: case 90008: case 90009: case 90010:
                case 130000: case 130001: case 130002: case 130003:
                case 130004: case 130005: case 130006: case 130007:
                case 140000: case 140001: case 140002: case 140003:
                case 140004: case 140005: case 140006: case 140007:

                    container.setVisibility(View.VISIBLE);
                    break;
                default:
                    if (null != routeFragment.navInfo && routeFragment.navInfo.firstPlacemark != null &&
                            routeFragment.navInfo.firstPlacemark.index == pos) {
                        container.setVisibility(View.VISIBLE);
                    } else {
                        container.setVisibility(routeFragment.alternateMode ? View.GONE : View.VISIBLE);
                    }
                    break;
            }
        } else {

            // With no next leg, the container always shows and only the tolls line is hidden.
            container.setVisibility(View.VISIBLE);

            detailText.setVisibility(View.GONE);
            detailText.setText(null);
        }
        // Placemark rows pass mode 1 to RouteItemClickListener.
        headerRow.setOnClickListener(new RouteItemClickListener(this, holder, 1));
    }

    @Override
    public final int getItemCount() {
        return itemCount;
    }

    /**
     * Updates the weather icon of the row showing the given placemark
     */
    public final void updateWeatherIcon(final FragmentActivity activity, final Placemark placemark, final Bundle bundle) {

        // Finds the first holder whose source equals the placemark. An unknown placemark returns
        // without changing anything.
        final RouteDetailsFragment routeFragment = this.routeFragment;
        try {
            boolean match = false;
            final ArrayList items = this.items;
            RouteStopHolder rowHolder, current = null;

            // i counts the items before the match, so it equals that row's adapter position.
            int i = 0;
            for (Object item : items) {
                rowHolder = (RouteStopHolder) item;
                if (!placemark.equals(rowHolder.source)) {
                    ++i;
                    continue;
                }
                current = rowHolder;
                match = true;
                break;
            }
            final int position = match ? i : -1;

            if (null == current) {
                return;
            }
            // The bundle is stored before any view work, so a later rebind shows this result even
            // when no holder is on screen.
            current.bundle = bundle;

            final RecyclerView recycler = routeFragment.recyclerView;
            if (null == recycler) {
                return;
            }

            // Null if the row is not currently shown
            final ItineraryViewHolder holder = (ItineraryViewHolder) recycler.findViewHolderForAdapterPosition(position);

            // No visible holder: notifyItemChanged schedules a rebind, which reads the stored
            // bundle through onBindViewHolder.
            if (null == holder) {
                notifyItemChanged(position);
                return;
            }

            final View actionRow = holder.actionRow;
            final ImageView actionIcon = holder.actionIcon;
            // Applies the same icon and visibility rules as the fresh-bundle branch of
            // onBindViewHolder, directly to the visible holder.
            if (routeFragment.showWeather) {
                final String weatherIconURL = current.bundle.getString("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_weather_icon");
                if (TextUtils.isEmpty(weatherIconURL)) {
                    actionIcon.setImageDrawable(GpsUtils.getTintedDrawable(activity, R.drawable.weather_icon_blank,
                            null, PorterDuff.Mode.SRC_IN));
                } else {
                    Glide.with(actionIcon).load(HttpFetcher.localHost("https://forecast.weather.gov/newimages/medium/" + weatherIconURL)).into(actionIcon);
                }
                actionRow.setVisibility(View.INVISIBLE);
                actionIcon.setVisibility(View.VISIBLE);
            } else {
                actionRow.setVisibility(View.GONE);
                actionIcon.setVisibility(View.GONE);
            }
        } catch (IndexOutOfBoundsException ignored) {
        }
    }

    /**
     * Updates the Street View image of the row showing the given placemark
     */
    public final void updateMapImage(final FragmentActivity activity, final Placemark placemark, final GeoPlace place,
                                     final StreetViewInfo result, final Bitmap bitmap) {
        // Uses the same first-match lookup as updateWeatherIcon. The holder's fields are updated
        // before any view work so that a rebind also sees them.
        try {
            boolean match = false;
            final ArrayList items = this.items;
            RouteStopHolder rowHolder, current = null;

            int i = 0;
            for (Object item : items) {
                rowHolder = (RouteStopHolder) item;
                if (!placemark.equals(rowHolder.source)) {
                    ++i;
                    continue;
                }
                current = rowHolder;
                match = true;
                break;
            }
            final int position = match ? i : -1;

            if (null == current) {
                return;
            }
            current.place = place;
            current.extra = result;
            current.bitmap = bitmap;
            // A null StreetViewInfo records false, so later binds show the disabled icon and send
            // no new request; a non-null one records true.
            current.result = (null != result);

            final RecyclerView recycler = routeFragment.recyclerView;
            if (null == recycler) {
                return;
            }

            // Null if the row is not currently shown
            final ItineraryViewHolder holder = (ItineraryViewHolder) recycler.findViewHolderForAdapterPosition(position);

            if (null == holder) {
                // No visible holder: the rebind reads the fields just stored.
                notifyItemChanged(position);
                return;
            }

            final ImageView detailIcon = holder.detailIcon;
            holder.detailRow.setVisibility(View.INVISIBLE);
            // As in the bind, a positive result gets a click listener, here in mode 1, and shows
            // the bitmap just stored or the generic icon when it is null.
            if (current.result) {
                detailIcon.setOnClickListener(new RouteDetailsClickListener2(this, current, 1));
                final Bitmap previous = current.bitmap;
                if (null == previous) {
                    detailIcon.setImageDrawable(GpsUtils.getTintedDrawable(activity, R.drawable.ic_streetview_76dp, null, PorterDuff.Mode.SRC_IN));
                } else {
                    detailIcon.setImageBitmap(previous);
                }
            } else {
                // Disable the click when Street View is not available
                detailIcon.setOnClickListener(null);
                detailIcon.setImageDrawable(GpsUtils.getTintedDrawable(activity, R.drawable.ic_streetview_disabled, null, PorterDuff.Mode.SRC_IN));
            }
            detailIcon.setVisibility(View.VISIBLE);
        } catch (IndexOutOfBoundsException ignored) {
        }
    }
}
