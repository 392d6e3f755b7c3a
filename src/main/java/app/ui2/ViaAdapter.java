/*
 * Backs the route's stop list, in the order origin, via points, destination, and binds each row
 * with an icon for its role plus its notes and layover time. Items come either from a given list
 * or, through loadItems(null), from the route held by RouteRepository. In that case the origin is
 * replaced by a current-location or previous-start entry unless the route keeps its own start. Row
 * clicks go to listener objects built with this adapter and the holder. Removal needs more than
 * two stops, a limit enforced both in removeItem and by the remove button's enabled state.
 */
package app.ui2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.location.Location;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.ViaFragment;

import java.util.Collections;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.map.IconSpan;
import app.map.util.GpsUtils;
import app.route.RouteRepository;
import app.settings.SettingsPrefs;

public final class ViaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Icon drawn over the notes marker text; each onCreateViewHolder replaces it and all rows
     * bound afterwards share it, so it is set before any bind.
     */
    public IconSpan placeholderSpan;
    /**
     * Ordered stops; index 0 is the origin and the last index the destination, which decides the
     * icons chosen in onBindViewHolder.
     */
    public final ArrayList<GeoPlace> items;
    public final ViaFragment fragment;

    public ViaAdapter(ViaFragment viaFragment) {
        ArrayList arrayList = new ArrayList();
        items = arrayList;
        fragment = viaFragment;
        loadItems(null);
    }

    public final void removeItem(int i) {
        // Ignores -1 and any removal that would leave fewer than two stops; e.g. with three stops
        // one can go, with two none. An out-of-range index is swallowed and the list is still
        // refreshed.
        if (i == -1 || items.size() <= 2) return;
        try {
            items.remove(i);
        } catch (IndexOutOfBoundsException e) {
        }
        notifyDataSetChanged();
    }

    /**
     * A non-null list replaces the items as given; null rebuilds them from the current route, and
     * with no route the list is left empty.
     */
    public final void loadItems(ArrayList arrayList) {
        items.clear();
        if (arrayList != null) {
            items.addAll(arrayList);
        } else {
            Route route = RouteRepository.getInstance2().getRoute();
            if (route == null) {
                notifyDataSetChanged();
                return;
            }
            GeoPlace geoPlace = route.start;
            // preserveStart keeps the route's own start; otherwise the origin is the device
            // location, or the previous start's coordinates when no last location is known, each
            // marked by its tag string.
            if (route.preserveStart) {
                items.add(geoPlace);
            } else {
                Location location = Application.getLastLocation();
                if (location == null) {
                    GeoPlace.Builder builder = new GeoPlace.Builder(0);
                    builder.location = geoPlace.location;
                    builder.name = "Your previous start location";
                    builder.tag = "!@YOUR_PREVIOUS_START_LOCATION@!";
                    items.add(builder.build());
                } else {
                    GeoPlace.Builder builder = new GeoPlace.Builder(location);
                    builder.name = "Your location";
                    builder.tag = "!@YOUR_LOCATION@!";
                    items.add(builder.build());
                }
            }
            if (route.hasVia()) {
                // Via points are appended between origin and destination in route order.
                items.addAll(Collections.unmodifiableList(route.via));
            }
            items.add(route.end);
        }
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        PoiViewHolder2 holder = (PoiViewHolder2) viewHolder;
        FragmentActivity activity = fragment.getActivity();
        if (GpsUtils.isActivityGone(activity)) return;
        int pos = holder.getAdapterPosition();
        if (pos == -1) return;

        // Listeners are created anew on each bind so they refer to the current holder.
        TouchDownListener touchDownListener = new TouchDownListener(this, holder);
        holder.icon.setOnTouchListener(touchDownListener);
        ArrayList items = this.items;
        GeoPlace geoPlace = (GeoPlace) items.get(pos);
        TextView title;
        // A null entry gets a cleared title and a hidden subtitle.
        if (geoPlace == null) {
            title = holder.title;
            title.setText(null);
            title.setOnClickListener(null);
            TextView subtitle = holder.subtitle;
            subtitle.setText(null);
            subtitle.setVisibility(View.GONE);
        } else {
            String description = geoPlace.getDescription(true);
            // Falls back to the label when there is no description.
            if (TextUtils.isEmpty(description)) description = geoPlace.getLabel();
            // Titles matching COORDINATE_PATTERN go through highlightText with italic, underline
            // and link-color spans and get a click listener; other titles are plain text with the
            // listener cleared, because the holder may be reused.
            if (ViaFragment.COORDINATE_PATTERN.matcher(description).matches()) {
                title = holder.title;
                CharSequence highlightedTitle = GpsUtils.highlightText(description, description, italicSpan, underlineSpan, new ForegroundColorSpan(title.getLinkTextColors().getDefaultColor()));
                title.setText(highlightedTitle);
                title.setOnClickListener(new CoordinateClickListener(this, holder));
            } else {
                title = holder.title;
                title.setText(description);
                title.setOnClickListener(null);
            }
            // additionalData is JSON; its viaNotes entry becomes the subtitle, and missing, empty
            // or malformed data hides it.
            String additionalDataJson = geoPlace.additionalData;
            if (!TextUtils.isEmpty(additionalDataJson)) {
                try {
                    JSONObject jSONObject = new JSONObject(additionalDataJson);
                    TextView viaNotes = holder.subtitle;
                    String notes = jSONObject.optString("viaNotes");
                    if (TextUtils.isEmpty(notes)) {
                        viaNotes.setText(null);
                        viaNotes.setVisibility(View.GONE);
                    } else {
                        // The marker prefix reserves text for the icon span: it starts at index 0
                        // and is 15 characters long, so the span covers 0 to 15 and the notes
                        // follow after the space.
                        String display = "!@PLACEHOLDER@! " + notes;
                        int placeholderStart = TextUtils.indexOf((CharSequence) display, (CharSequence) "!@PLACEHOLDER@!");
                        SpannableString notesSpannable = new SpannableString(display);
                        // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
                        notesSpannable.setSpan(placeholderSpan, placeholderStart, placeholderStart + 15, 33);
                        viaNotes.setText(notesSpannable);
                        viaNotes.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    TextView viaNotes = holder.subtitle;
                    viaNotes.setText(null);
                    viaNotes.setVisibility(View.GONE);
                }
            } else {
                TextView viaNotes = holder.subtitle;
                viaNotes.setText(null);
                viaNotes.setVisibility(View.GONE);
            }
        }
        int contentColor = ContextCompat.getColor(activity, R.color.infocard_description_text);
        ImageView arrow = holder.arrow;
        arrow.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        arrow.setOnClickListener(new ViaNotesClickListener(this, holder));
        int lastIndex = items.size() - 1;
        ImageView thumbnail = holder.thumbnail;
        ImageView action = holder.action;
        TextView distance = holder.distance;
        View badge = holder.badge;
        // The last-index test comes first, so a one-item list shows its only row as the
        // destination; with two items the rows are origin and destination.
        if (pos == lastIndex) {
            thumbnail.setImageDrawable(GpsUtils.getTintedDrawable(activity, R.drawable.icon_via_destination, null, PorterDuff.Mode.SRC_IN));
            action.setVisibility(View.GONE);
            distance.setVisibility(View.GONE);
            badge.setVisibility(View.VISIBLE);
        } else if (pos == 0) {
            thumbnail.setImageDrawable(GpsUtils.getTintedDrawable(activity, R.drawable.icon_via_origin, contentColor, PorterDuff.Mode.SRC_IN));
            action.setVisibility(View.GONE);
            distance.setVisibility(View.GONE);
            // The origin's badge shows only when SettingsPrefs.isRouteShowStart is true.
            badge.setVisibility(SettingsPrefs.isRouteShowStart(activity) ? View.VISIBLE : View.GONE);
        } else {
            thumbnail.setImageDrawable(GpsUtils.getTintedDrawable(activity, R.drawable.icon_via_waypoint, contentColor, PorterDuff.Mode.SRC_IN));
            action.setVisibility(View.VISIBLE);
            badge.setVisibility(View.VISIBLE);
            int layoverMins = 0;
            if (geoPlace != null) {
                String additionalData = geoPlace.additionalData;
                if (!TextUtils.isEmpty(additionalData)) {
                    try {
                        JSONObject jSONObject2 = new JSONObject(additionalData);
                        // layoverMins defaults to 0 when the key is missing or the JSON is
                        // malformed, which hides the duration text.
                        layoverMins = jSONObject2.optInt("layoverMins", 0);
                    } catch (JSONException e) {
                    }
                }
            }
            if (layoverMins > 0) {
                action.setColorFilter(ContextCompat.getColor(activity, R.color.map_layover_indicator), PorterDuff.Mode.SRC_IN);
                distance.setVisibility(View.VISIBLE);
                // Double spaces in the formatted duration become line breaks, so its parts sit on
                // separate lines.
                distance.setText(GpsUtils.formatDuration(activity, layoverMins).toString().replace("  ", "\n"));
            } else {
                action.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
                distance.setVisibility(View.GONE);
                distance.setText(null);
            }
            action.setOnClickListener(new LayoverClickListener2(this, holder));
            distance.setOnClickListener(new LayoverPlaceClickListener(this, holder));
        }
        // The remove button is live only above two stops, matching the floor in removeItem.
        if (items.size() > 2) {
            ImageView flag = holder.flag;
            flag.setOnClickListener(new RemoveViaClickListener2(this, holder));
            flag.setColorFilter(contentColor);
            flag.setEnabled(true);
        } else {
            ImageView flag = holder.flag;
            flag.setOnClickListener(null);
            flag.setColorFilter(ContextCompat.getColor(activity, R.color.map_layover_indicator));
            flag.setEnabled(false);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Context context = viewGroup.getContext();
        int color = ContextCompat.getColor(context, R.color.infocard_description_text);
        // Each new holder replaces the shared placeholderSpan with a fresh IconSpan in the current
        // text color.
        placeholderSpan = new IconSpan(context, R.drawable.icon_via_layover_inline, color);
        View rootView = LayoutInflater.from(context).inflate(R.layout.via_list_row2, viewGroup, false);
        return new PoiViewHolder2(rootView);
    }

    /**
     * Copies the given list without reading the route and, unlike the other constructor, does not
     * call notifyDataSetChanged.
     */
    public ViaAdapter(ViaFragment viaFragment, ArrayList arrayList) {
        ArrayList arrayList2 = new ArrayList();
        items = arrayList2;
        fragment = viaFragment;
        arrayList2.addAll(arrayList);
    }

    /**
     * Style 2 is Typeface.ITALIC; these span instances are shared by every coordinate title.
     */
    public final StyleSpan italicSpan = new StyleSpan(2);
    public final UnderlineSpan underlineSpan = new UnderlineSpan();
}
