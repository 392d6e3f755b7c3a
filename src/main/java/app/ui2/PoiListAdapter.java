/*
 * Binds the rows of a RecyclerView of places along a route, reading each row from the
 * POIsAlongTheRouteFragment's cursor columns, GeoPlace and PoiAmenities for the bound position.
 * onCreateViewHolder inflates a row and wraps it in a PoiViewHolder3. onBindViewHolder fills in
 * the name, the distance and compass direction from the fragment's center, the rating, the icon
 * and a tappable phone link. It then shows either the amenity and price panels or, for one
 * category, a reported open/closed line. Rows whose cached timestamp is missing, unparsable or
 * older than PoiContract.poiMaxAge trigger a server query through PoiJobIntentService.
 */
package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.geo.GeoUtils;
import app.route.PoiContract;
import app.map.util.GpsUtils;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.POIsAlongTheRouteFragment;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import java.util.Locale;

public final class PoiListAdapter extends RecyclerView.Adapter {
    public final Context context;
    public final POIsAlongTheRouteFragment poiFragment;
    /**
     * Shown when an amenity value is null, unlike noText, which marks a false or zero value.
     */
    public final String nullText;
    public final String yesText;
    public final String noText;
    /**
     * Output buffer for Location.distanceBetween: index 0 receives the distance in meters and
     * index 1 the initial bearing in degrees. Every bind reuses it instead of allocating one per
     * row.
     */
    public final float[] distanceResults;
    /**
     * A single bold span, passed to formatDistance for every row.
     */
    public final StyleSpan boldSpan;

    /**
     * The three placeholder strings are resolved once from the fragment, so the fragment must be
     * attached to a context when the adapter is built.
     */
    public PoiListAdapter(POIsAlongTheRouteFragment fragment, Context context) {
        poiFragment = fragment;
        nullText = fragment.getString(2132017858);
        yesText = fragment.getString(2132017841);
        noText = fragment.getString(2132017866);
        distanceResults = new float[2];
        boldSpan = new StyleSpan(Typeface.BOLD);
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // The item count comes straight from the fragment's current cursor, so replacing that
        // cursor changes the list size; a null cursor gives an empty list.
        final Cursor cursor = poiFragment.cursor;
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = this.context;
        // Every row uses the same layout; viewType is not consulted.
        return new PoiViewHolder3(this.poiFragment, context, LayoutInflater.from(context).inflate(2131623987, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PoiViewHolder3 item = (PoiViewHolder3) holder;
        // The holder's current adapter position is used for all cursor lookups instead of the
        // position argument, and the bind stops when there is none.
        final int position2 = item.getAdapterPosition();
        final TextView ratingCountView = item.ratingCountView;
        final RatingBar rBar = item.ratingBar;
        final View ratingPanel = item.ratingPanel;
        if (position2 == RecyclerView.NO_POSITION) return;
        final POIsAlongTheRouteFragment fragment = poiFragment;
        final GeoPlace geoPlace = POIsAlongTheRouteFragment.getGeoPlace(fragment, position2);
        final View reportPanel = item.reportPanel;
        final View amenitiesPanel = item.amenitiesPanel;
        final View detailsPanel = item.detailsPanel;
        final ImageView iconView = item.iconView;
        final TextView nameView = item.nameView;
        // Without a GeoPlace the row is blanked and its three panels hidden, so a recycled view
        // shows no earlier place.
        if (geoPlace == null) {
            nameView.setText(null);
            iconView.setImageDrawable(null);
            detailsPanel.setVisibility(View.GONE);
            amenitiesPanel.setVisibility(View.GONE);
            reportPanel.setVisibility(View.GONE);
            return;
        }
        // The "_data25" column holds epoch milliseconds as text; it is compared with
        // System.currentTimeMillis below.
        final String timestamp = fragment.getColumnString(position2, "_data25");
        // a missing or outdated timestamp makes the place be queried again at the end
        boolean isCoordinate = timestamp == null;
        // An empty title picks one of two fallback labels, depending on whether a timestamp
        // exists; otherwise the title is shown with its match text highlighted by the fragment's
        // bold span.
        if (TextUtils.isEmpty(geoPlace.getTitle(true)))
            nameView.setText(isCoordinate ? 2132018030 : 2132018031);
        else
            nameView.setText(GpsUtils.highlightText(geoPlace.getTitle(true), geoPlace.getMatchText(), fragment.boldSpan));
        // Example: if poiMaxAge were one day, a timestamp 25 hours old sets isCoordinate to true
        // and one 2 hours old sets it to false; an unparsable timestamp counts as outdated.
        if (timestamp != null) try {
            isCoordinate = System.currentTimeMillis() - Long.parseLong(timestamp) > PoiContract.poiMaxAge;
        } catch (NumberFormatException e) {
            isCoordinate = true;
        }
        final String distanceString = fragment.getColumnString(position2, "_data26");
        final TextView distanceView = item.distanceView;
        final Context context = this.context;
        // Only the presence of "_data26" matters here; the distance itself is computed from
        // fragment.center to geoPlace.location.
        if (distanceString == null)
            distanceView.setVisibility(View.GONE);
        else {
            final boolean status = fragment.displayOption;
            final CharacterStyle[] style = {boldSpan};
            final LatLng droid = fragment.center;
            final LatLon target = geoPlace.location;
            Location.distanceBetween(droid.latitude, droid.longitude, target.latitude, target.longitude, distanceResults);
            distanceView.setText(GpsUtils.formatDistance(context, distanceResults[0], status, true, false, style));
            distanceView.append("\u00A0");
            // The bearing in distanceResults[1] is turned into a compass point and shown as a
            // short direction, after a non-breaking space so that distance and direction stay on
            // one line.
            distanceView.append(GpsUtils.getShortCompassDirection(context, GeoUtils.toCompassPoint(distanceResults[1])));
            distanceView.setVisibility(View.VISIBLE);
        }
        final String ratingString = fragment.getColumnString(position2, "_data23");
        try {
            final int t = Integer.parseInt(ratingString);
            // Only these three cursor values of "_data23" show the rating panel. Any other value,
            // or one that does not parse (an empty or null one too), hides the panel and clears it.
            switch (t) {
                case 9522:
                case 9720:
                case 10000026:
                    float rating;
                    int reviews;
                    // Both "_data33" (the rating) and "_data34" (the review count) must be
                    // non-empty and parse. If either is empty or malformed, both fall back to 0;
                    // for example, "4.5" with an empty count shows no stars and zero reviews.
                    try {
                        final String d33 = fragment.getColumnString(position2, "_data33");
                        final String d34 = fragment.getColumnString(position2, "_data34");
                        if (!TextUtils.isEmpty(d33) && !TextUtils.isEmpty(d34)) {
                            rating = Float.parseFloat(d33);
                            reviews = Integer.parseInt(d34);
                        } else
                            rating = reviews = 0;
                    } catch (final NumberFormatException e) {
                        rating = reviews = 0;
                    }
                    try {
                        rBar.setRating(rating);
                        // The count goes through a plural resource, so 1 and 12 reviews can get
                        // different wording, and is wrapped in parentheses.
                        ratingCountView.setText("(" + fragment.getResources().getQuantityString(2131886089, reviews, reviews) + ")");
                        ratingPanel.setVisibility(View.VISIBLE);
                    } catch (final NumberFormatException e) {
                        ratingPanel.setVisibility(View.GONE);
                        rBar.setRating(0);
                        ratingCountView.setText(null);
                    }
                    break;
                default:
                    ratingPanel.setVisibility(View.GONE);
                    rBar.setRating(0);
                    ratingCountView.setText(null);
            }
        } catch (final NumberFormatException e) {
            ratingPanel.setVisibility(View.GONE);
            rBar.setRating(0);
            ratingCountView.setText(null);
        }
        // "_data22" picks the icon together with fragment.category. A null or unparsable value
        // gives -1, and when getEventIcon returns -1 a fixed fallback drawable is used.
        int iconType;
        try {
            final String m = fragment.getColumnString(position2, "_data22");
            iconType = m != null ? Integer.parseInt(m) : -1;
        } catch (final NumberFormatException ignored) {
            iconType = -1;
        }
        int iconRes = GpsUtils.getEventIcon(iconType, fragment.category, false);
        if (iconRes == -1) iconRes = 2131231489;
        iconView.setImageDrawable(GpsUtils.getTintedDrawable(context, iconRes, null, PorterDuff.Mode.SRC_IN));
        // The background is cleared so that no background set on an earlier bind of this holder
        // remains.
        iconView.setBackground(null);
        final String number = geoPlace.phone;
        final TextView phoneView = item.phoneView;
        if (TextUtils.isEmpty(number)) {
            phoneView.setVisibility(View.GONE);
            phoneView.setText(null);
            phoneView.setMovementMethod(null);
        } else {
            // The displayed text is formatted with US numbering rules, while the link span keeps
            // the raw number for its click.
            final String standardNumber = number.isEmpty() ? number : PhoneNumberUtils.formatNumber(number, "US");
            final SpannableString link = new SpannableString(standardNumber);
            link.setSpan(new LinkSpan2(this, number, 3), 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            phoneView.setText(link);
            // LinkMovementMethod is what lets the span receive taps in a plain TextView.
            phoneView.setMovementMethod(LinkMovementMethod.getInstance());
            phoneView.setVisibility(View.VISIBLE);
        }
        final PoiAmenities st = POIsAlongTheRouteFragment.getPoiAmenities(fragment, position2);
        final TextView priceView = item.priceView;
        final TextView foodView = item.foodView;
        final TextView wifiView = item.wifiView;
        final TextView showersView = item.showersView;
        final TextView restroomView = item.restroomView;
        final TextView parkingView = item.parkingView;
        final TextView fuelView = item.fuelView;
        final TextView openStatusView = item.openStatusView;
        final TextView hoursView = item.hoursView;
        // Category 9710 never shows the amenity panels, even when amenities exist; it can show
        // only the open/closed line below.
        if (st == null || fragment.category == 9710) {
            detailsPanel.setVisibility(View.GONE);
            amenitiesPanel.setVisibility(View.GONE);
            reportPanel.setVisibility(View.GONE);
            // The hidden views are emptied too, so a recycled holder keeps no values from another
            // place.
            fuelView.setText(null);
            parkingView.setText(null);
            restroomView.setText(null);
            showersView.setText(null);
            foodView.setText(null);
            wifiView.setText(null);
            hoursView.setText(null);
            priceView.setText(null);
            // iTimestamp is unboxed below only when it is set and iCode is 0 or 1. Without it the
            // reported status is shown with no time.
            if (fragment.category == 9710 && st != null && (st.openStatus != null || st.openStatusTime != null)) {
                final Integer iCode = st.openStatus;
                final Long iTimestamp = st.openStatusTime;
                String iString;
                // Example: openStatus 1 with a time ten minutes ago gives "Reported Open" followed
                // by a relative time such as "(10 minutes ago)"; a null or unknown code gives the
                // unknown text.
                if (iCode == null) iString = "Open/Closed Status: Unknown";
                else switch (iCode) {
                    case 0:
                        iString = "Reported Closed" + (iTimestamp == null ? "" : " (" + DateUtils.getRelativeTimeSpanString(iTimestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS) + ")");
                        break;
                    case 1:
                        iString = "Reported Open" + (iTimestamp == null ? "" : " (" + DateUtils.getRelativeTimeSpanString(iTimestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS) + ")");
                        break;
                    default:
                        iString = "Open/Closed Status: Unknown";
                }
                openStatusView.setText(iString);
                openStatusView.setVisibility(View.VISIBLE);
            } else openStatusView.setVisibility(View.GONE);
        } else {
            openStatusView.setVisibility(View.GONE);
            final String yesText = this.yesText;
            final String noText = this.noText;
            final String nullText = this.nullText;
            // Each Boolean amenity has three states: null shows nullText, true shows yesText and
            // false shows noText.
            if (st.fuel == null) fuelView.setText(nullText);
            else fuelView.setText(st.fuel ? yesText : noText);
            if (st.parking == null) parkingView.setText(nullText);
            else parkingView.setText(st.parking ? yesText : noText);
            // A restroom count of 0 shows noText; any other count fills the count template, for
            // example 4.
            if (st.restrooms == null) restroomView.setText(nullText);
            else restroomView.setText(st.restrooms == 0 ? noText : String.format(Locale.getDefault(), fragment.getString(2132017674), st.restrooms));
            if (st.showers == null) showersView.setText(nullText);
            else showersView.setText(st.showers ? yesText : noText);
            if (st.food == null) foodView.setText(nullText);
            else foodView.setText(st.food ? yesText : noText);
            if (st.wifi == null) wifiView.setText(nullText);
            else wifiView.setText(st.wifi ? yesText : noText);
            // hoursView holds the truck parking total: null shows nullText, zero or less shows
            // noText, and a positive count fills a template and enables the availability lines
            // below.
            final Integer totalParking = st.totalParking;
            final boolean totalParkingAvailable;
            if (totalParking == null) {
                hoursView.setText(nullText);
                totalParkingAvailable = false;
            } else {
                totalParkingAvailable = totalParking > 0;
                if (totalParkingAvailable)
                    hoursView.setText(fragment.getString(2132017726, String.format(Locale.getDefault(), fragment.getString(2132017674), totalParking)));
                else
                    hoursView.setText(noText);
            }
            // Availability codes 0, 1 and 2 each append their own line, followed by the last
            // report time when one is known. A null or other code appends the same fallback line
            // and never a time. Example: total 20 with code 2 and a report time gives three lines.
            if (totalParkingAvailable) {
                final Integer availableParking = st.parkingAvailability;
                if (availableParking == null)
                    hoursView.append("\n" + fragment.getString(2132017730));
                else {
                    boolean known = true;
                    switch (availableParking) {
                        case 0:
                            hoursView.append("\n" + fragment.getString(2132017728));
                            break;
                        case 1:
                            hoursView.append("\n" + fragment.getString(2132017729));
                            break;
                        case 2:
                            hoursView.append("\n" + fragment.getString(2132017727));
                            break;
                        default:
                            hoursView.append("\n" + fragment.getString(2132017730));
                            known = false;
                    }
                    if (known) {
                        final Long lastReported = st.parkingReportTime;
                        if (lastReported != null)
                            hoursView.append("\nLast reported: " + DateUtils.getRelativeTimeSpanString(lastReported, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
                    }
                }
            }
            final TextView statusView = item.statusView;
            // A null status shows nullText; an empty status string shows noText.
            if (st.status == null)
                statusView.setText(nullText);
            else
                statusView.setText(st.status.isEmpty() ? noText : st.status);
            // The four prices follow one rule: null is nullText, exactly 0 is noText, and anything
            // else gets three decimals, so 4.1 becomes 4.100, with the decimal mark of the default
            // locale.
            final String[] p = new String[4];
            if (st.firstPrice == null) p[0] = nullText;
            else p[0] = st.firstPrice == 0 ? noText : String.format(Locale.getDefault(), "%.3f", st.firstPrice);
            if (st.secondPrice == null) p[1] = nullText;
            else p[1] = st.secondPrice == 0 ? noText : String.format(Locale.getDefault(), "%.3f", st.secondPrice);
            if (st.thirdPrice == null) p[2] = nullText;
            else p[2] = st.thirdPrice == 0 ? noText : String.format(Locale.getDefault(), "%.3f", st.thirdPrice);
            if (st.fourthPrice == null) p[3] = nullText;
            else p[3] = st.fourthPrice == 0 ? noText : String.format(Locale.getDefault(), "%.3f", st.fourthPrice);
            // The same four strings fill the price template and are also passed to highlightAll
            // along with a 1.1 relative size span.
            priceView.setText(GpsUtils.highlightAll(fragment.getString(2132017723, p[0], p[1], p[2], p[3]), p, new RelativeSizeSpan(1.1f)));
            detailsPanel.setVisibility(View.VISIBLE);
            amenitiesPanel.setVisibility(View.VISIBLE);
            reportPanel.setVisibility(View.VISIBLE);
        }
        // The refresh request runs after the row is fully bound, with the poiId parsed as a long;
        // rows without a poiId are never queried.
        if (isCoordinate) {
            final String id = geoPlace.poiId;
            if (id != null)
                PoiJobIntentService.startQueryPoiOnServer(context, Long.parseLong(id), false);
        }
    }
}
