/*
 * Feeds an ordered list of GeoPlace stops into a RecyclerView of itinerary cards, and keeps the
 * owning ItineraryFragment's add-stop, optimize and save buttons in step with the list size each
 * time the item count is read. The list comes from the caller or, when none is given, from the
 * fragment's arguments bundle; removeItem and setItems change it in place and then call
 * notifyDataSetChanged. onCreateViewHolder builds the marker icon span that onBindViewHolder later
 * puts in front of notes, so a holder must be created before notes are bound. Each bound row reads
 * per-stop JSON from the place's extras for notes and layover minutes, and gets its flag from
 * whether it is the first, last or a middle stop.
 */
package app.ui2;

import android.content.Context;
import android.graphics.PorterDuff.Mode;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.map.IconSpan;
import app.map.util.GpsUtils;
import app.settings.SettingsPrefs;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;

import java.util.ArrayList;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;
import ui.ItineraryFragment;

public final class ItineraryAdapter extends RecyclerView.Adapter {
    /**
     * Backing list, final so its reference never changes; setItems and removeItem change its
     * contents in place. It may hold null entries, which onBindViewHolder shows as blank rows.
     */
    public final ArrayList<GeoPlace> items;
    /**
     * Shared span instances handed to highlightText for coordinate-like names; every row reuses
     * these same objects.
     */
    public final StyleSpan boldSpan;
    public final UnderlineSpan underlineSpan;
    public final ItineraryFragment fragment;
    /**
     * Set in onCreateViewHolder with the parent's context and the accent color; null until the
     * first holder is created, and replaced by each later creation.
     */
    public IconSpan markerIcon;

    /**
     * Starts empty and then loads from the fragment's arguments through setItems(null), so the
     * fragment's arguments are read during construction.
     */
    public ItineraryAdapter(ItineraryFragment fragment) {
        super();
        this.items = new ArrayList();
        this.boldSpan = new StyleSpan(2);
        this.underlineSpan = new UnderlineSpan();
        this.fragment = fragment;
        this.setItems(null);
    }

    /**
     * Copies every element of data; unlike the other constructor it never reads the fragment's
     * arguments or calls notifyDataSetChanged. A null data makes addAll throw.
     */
    public ItineraryAdapter(ItineraryFragment fragment, ArrayList data) {
        super();
        this.items = new ArrayList();
        this.boldSpan = new StyleSpan(2);
        this.underlineSpan = new UnderlineSpan();
        this.fragment = fragment;
        this.items.addAll(data);
    }

    /**
     * The item count floor is one: with a single stop nothing is removed and no refresh happens.
     * Calling getItemCount here also refreshes the fragment's buttons.
     */
    public final void removeItem(int position) {
        if (this.getItemCount() > 1) {
            try {
                this.items.remove(position);
            } catch (IndexOutOfBoundsException ignored) {
            }

            // Runs even when the position was out of range and the list is unchanged, e.g.
            // removing position 5 from 3 items rebinds all rows without removing anything.
            this.notifyDataSetChanged();
        }
    }

    /**
     * A non-null list is copied as given, even if empty; null falls back to the place list stored
     * under the itinerary key in the fragment's arguments, and leaves the adapter empty when there
     * are no arguments, no such key or an empty list.
     */
    public final void setItems(ArrayList places) {
        this.items.clear();
        if (places != null) {
            this.items.addAll(places);
        } else {
            Bundle args = this.fragment.getArguments();
            if (args != null) {
                if (args.containsKey("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list")) {
                    ArrayList<GeoPlace> list = GpsUtils.getParcelableListFromBundle(args, "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list", GeoPlace.class);
                    if (list != null && !list.isEmpty()) {
                        this.items.addAll(list);
                    }
                }
            }
        }

        // Notifies in every branch, including an empty result, so rows from an earlier list are
        // cleared.
        this.notifyDataSetChanged();
    }

    /**
     * Besides returning the size, this updates the fragment's buttons on every call, but only once
     * all three buttons exist. Adding stays enabled up to 20 stops (count < 21), save needs at
     * least 2 stops and optimize at least 3. The add label follows the next place's role: with 0
     * items it becomes the start, with 1 the end, otherwise a stop. E.g. 3 items: add, optimize
     * and save all enabled, label add-as-stop.
     */
    @Override
    public final int getItemCount() {
        int count = this.items.size();

        if (this.fragment.addStopButton != null && this.fragment.optimizeButton != null && this.fragment.saveButton != null) {
            this.fragment.addStopButton.setEnabled(count < 21);
            if (count == 0) {
                this.fragment.optimizeButton.setEnabled(false);
                this.fragment.saveButton.setEnabled(false);
                this.fragment.addStopButton.setText(R.string.food_search_autocomplete_dialog_add_as_start);
            } else if (count == 1) {
                this.fragment.optimizeButton.setEnabled(false);
                this.fragment.saveButton.setEnabled(false);
                this.fragment.addStopButton.setText(R.string.food_search_autocomplete_dialog_add_as_end);
            } else if (count == 2) {
                this.fragment.optimizeButton.setEnabled(false);
                this.fragment.saveButton.setEnabled(true);
                this.fragment.addStopButton.setText(R.string.food_search_autocomplete_dialog_add_as_stop);
            } else {
                this.fragment.optimizeButton.setEnabled(true);
                this.fragment.saveButton.setEnabled(true);
                this.fragment.addStopButton.setText(R.string.food_search_autocomplete_dialog_add_as_stop);
            }
        }

        return this.items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        this.markerIcon =
                new IconSpan(context, R.drawable.ic_add_black_24dp, ContextCompat.getColor(context, R.color.ColorAccent));
        View view = LayoutInflater.from(context).inflate(R.layout.itinerary_card_item, parent, false);
        return new PlaceViewHolder2(view);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        final PlaceViewHolder2 holder = (PlaceViewHolder2) viewHolder;
        // The passed position is replaced by the holder's current adapter position; -1 means the
        // holder is no longer tied to an item, and the row is left untouched.
        position = holder.getAdapterPosition();
        if (position != -1) {
            final GeoPlace place = (GeoPlace) this.items.get(position);

            final FragmentActivity activity = this.fragment.getActivity();
            // Nothing is bound once the activity is gone, since the colors, drawables and settings
            // below all use it as a context.
            if (!GpsUtils.isActivityGone(activity)) {
                holder.iconView.setOnTouchListener(new TouchActionListener(this, holder));
                TextView textView = holder.nameView;
                TextView noteView = holder.distanceView;
                String notes;
                // A null entry gives an empty row with no name click and hidden notes, but still
                // gets flag, remove and arrow controls below.
                if (place == null) {
                    textView.setText((CharSequence) null);
                    textView.setOnClickListener((View.OnClickListener) null);
                    noteView.setText((CharSequence) null);
                    noteView.setVisibility(View.GONE);
                } else {
                    // Prefers getName(true) and falls back to the location text only when that
                    // name is empty.
                    notes = place.getName(true);
                    if (TextUtils.isEmpty(notes)) {
                        notes = place.getLocationText();
                    }

                    // Names matching the fragment's coordinate pattern are drawn with the shared
                    // spans plus the view's link color and become clickable through
                    // GeocodeClickListener; other names are plain text and any earlier listener is
                    // cleared, because holders are recycled.
                    Matcher matcher = ItineraryFragment.COORDINATE_PATTERN.matcher(notes);
                    if (matcher.matches()) {
                        CharSequence geoText = GpsUtils.highlightText(notes, notes,
                                this.boldSpan, this.underlineSpan, new ForegroundColorSpan(textView.getLinkTextColors().getDefaultColor())
                        );
                        textView.setText(geoText);
                        textView.setOnClickListener(new GeocodeClickListener(this, holder));
                    } else {
                        textView.setText(notes);
                        textView.setOnClickListener((View.OnClickListener) null);
                    }

                    // extras is JSON text; a non-empty viaNotes value is shown under the name,
                    // while empty extras, a missing or empty viaNotes, or malformed JSON all hide
                    // the note view.
                    String viaJson = place.extras;
                    if (!TextUtils.isEmpty(viaJson)) {
                        try {
                            JSONObject json = new JSONObject(viaJson);
                            notes = json.optString("viaNotes");
                            if (TextUtils.isEmpty(notes)) {
                                noteView.setText((CharSequence) null);
                                noteView.setVisibility(View.GONE);
                            } else {
                                String hintString = "!@PLACEHOLDER@! ";
                                notes = new StringBuilder().append(hintString).append(notes).toString();
                                // the icon replaces the placeholder token only, not the space after it
                                int noteStart = TextUtils.indexOf(notes, "!@PLACEHOLDER@!");
                                // 15 is the length of the token, and noteStart is 0 because the
                                // token is the prefix, so for "!@PLACEHOLDER@! Gate 4" the span
                                // covers indices 0 to 15.
                                int noteEnd = noteStart + 15;
                                SpannableString staticSpan = new SpannableString(notes);
                                staticSpan.setSpan(this.markerIcon, noteStart, noteEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                noteView.setText(staticSpan);
                                noteView.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            noteView.setText((CharSequence) null);
                            noteView.setVisibility(View.GONE);
                        }
                    } else {
                        noteView.setText((CharSequence) null);
                        noteView.setVisibility(View.GONE);
                    }
                }

                int defaultBlue = ContextCompat.getColor(activity, R.color.ColorAccent);
                holder.removeView.setColorFilter(defaultBlue, Mode.SRC_IN);
                holder.removeView.setOnClickListener(new PlaceRemoveListener(this, holder));
                // The role check uses the last index first, so with a single item position 0 is
                // treated as the end, not the start. The last row gets the checkered flag and
                // always shows; the first row gets the blue flag and shows only when the start-row
                // setting is on; every other row gets the green flag plus layover controls.
                int totalCount = this.getItemCount();
                if (position == totalCount - 1) {
                    holder.flagView.setImageDrawable(GpsUtils.getTintedDrawable(activity, R.drawable.ic_checkered_flag_orange_36dp, null, Mode.SRC_IN));
                    holder.editView.setVisibility(View.GONE);
                    holder.noteView.setVisibility(View.GONE);
                    holder.rowView.setVisibility(View.VISIBLE);
                } else if (position == 0) {
                    holder.flagView.setImageDrawable(GpsUtils.getTintedDrawable(activity, R.drawable.ic_blue_flag_36dp, defaultBlue, Mode.SRC_IN));
                    holder.editView.setVisibility(View.GONE);
                    holder.noteView.setVisibility(View.GONE);
                    boolean showRow = SettingsPrefs.isRouteShowStart(activity);
                    holder.rowView.setVisibility(showRow ? View.VISIBLE : View.GONE);
                } else {
                    holder.flagView.setImageDrawable(GpsUtils.getTintedDrawable(activity, R.drawable.ic_green_flag_36dp, defaultBlue, Mode.SRC_IN));
                    holder.editView.setVisibility(View.VISIBLE);
                    holder.rowView.setVisibility(View.VISIBLE);
                    // Layover minutes come from layoverMins in the extras JSON; a null place,
                    // empty extras, a missing key or malformed JSON all give 0.
                    int layoverMins;
                    if (place != null) {
                        notes = place.extras;
                        if (!TextUtils.isEmpty(notes)) {
                            try {
                                layoverMins = new JSONObject(notes).optInt("layoverMins", 0);
                            } catch (JSONException ignored) {
                                layoverMins = 0;
                            }
                        } else {
                            layoverMins = 0;
                        }
                    } else {
                        layoverMins = 0;
                    }

                    // A positive layover tints the edit icon orange and shows the formatted
                    // duration, with each double space in the formatted text turned into a line
                    // break; zero hides and clears the layover text.
                    if (layoverMins > 0) {
                        int accentColor = ContextCompat.getColor(activity, R.color.material_orange);
                        holder.editView.setColorFilter(accentColor, Mode.SRC_IN);
                        holder.noteView.setVisibility(View.VISIBLE);
                        CharSequence formatted = GpsUtils.formatDuration(activity, layoverMins);
                        holder.noteView.setText(formatted.toString().replace("  ", "\n"));
                    } else {
                        holder.editView.setColorFilter(defaultBlue, Mode.SRC_IN);
                        holder.noteView.setVisibility(View.GONE);
                        holder.noteView.setText((CharSequence) null);
                    }

                    // Listeners are set on every bind of a middle row so a recycled holder never
                    // keeps handlers from another position; first and last rows hide these views
                    // instead.
                    holder.editView.setOnClickListener(new PlaceClickListener2(this, holder));
                    holder.noteView.setOnClickListener(new LayoverClickListener(this, holder));
                }

                // Uses the list size directly, so this check does not refresh the fragment's
                // buttons again. The arrow control is live only with more than two stops; with two
                // or fewer its listener is cleared, it is disabled and it is tinted orange.
                int itemCount = this.items.size();
                if (itemCount > 2) {
                    holder.arrowView.setOnClickListener(new RemoveViaClickListener(this, holder));
                    holder.arrowView.setColorFilter(defaultBlue);
                    holder.arrowView.setEnabled(true);
                } else {
                    holder.arrowView.setOnClickListener((View.OnClickListener) null);
                    holder.arrowView.setColorFilter(ContextCompat.getColor(activity, R.color.material_orange));
                    holder.arrowView.setEnabled(false);
                }
            }

        }
    }
}
