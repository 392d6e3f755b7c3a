/*
 * Binds rows of a nearby-places list from the fragment's cursor into PoiViewHolder tiles, with a
 * null cursor meaning an empty list. For each row it reads a GeoPlace and several raw string
 * columns through the fragment. From these it fills the title, the distance and compass direction
 * from the fragment's location, a rating row for some search ids, a tinted icon and a tappable
 * phone link. It then shows either amenity details or a survey open/closed line. A row whose
 * timestamp column is missing, unreadable or older than the place time limit queues a server query
 * for that place after binding.
 */
package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.geo.GeoUtils;
import app.map.util.GpsUtils;
import app.route.PoiContract;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import java.util.Locale;

public final class PlaceListAdapter3 extends RecyclerView.Adapter {
    public final Context context;
    public final NearbyPoisFragment fragment;
    /**
     * Localized words for unknown, yes and no, read once at construction and reused in every
     * amenity cell.
     */
    public final String noText;
    public final String unknownText;
    public final String yesText;

    /**
     * Reused output for Location.distanceBetween: slot 0 receives the distance in metres and slot
     * 1 the initial bearing in degrees. It is shared across binds, so binding has to stay on one
     * thread.
     */
    public final float[] distanceResults = new float[2];
    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

    public PlaceListAdapter3(NearbyPoisFragment fragment, Context context) {
        this.fragment = fragment;
        unknownText = fragment.getString(R.string.term_unknown);
        yesText = fragment.getString(R.string.term_yes);
        noText = fragment.getString(R.string.term_no);
        this.context = context;
    }

    @Override
    public int getItemCount() {
        final Cursor cursor = fragment.cursor;
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PoiViewHolder poiHolder = (PoiViewHolder) holder;
        // The holder's adapter position is used instead of the position argument, and a holder at
        // NO_POSITION is left untouched.
        int index = poiHolder.getAdapterPosition();
        final TextView distance = poiHolder.reviewCount;
        final RatingBar rating = poiHolder.ratingBar;
        final View subtitle = poiHolder.divider;
        if (index != RecyclerView.NO_POSITION) {
            GeoPlace item = NearbyPoisFragment.readGeoPlace(fragment, index);
            final View directions = poiHolder.websiteRow;
            final View website = poiHolder.phoneRow;
            final View details = poiHolder.openingHours;
            final ImageView photo = poiHolder.photo;
            final TextView title = poiHolder.title;
            // No place at this row: the title and icon are cleared and the three detail rows
            // hidden. Returning early skips every other column, so no refetch is queued.
            if (item == null) {
                title.setText(null);
                photo.setImageDrawable(null);
                details.setVisibility(View.GONE);
                website.setVisibility(View.GONE);
                directions.setVisibility(View.GONE);
                return;
            }
            // _data25 is treated as a millisecond timestamp. Null marks a place never fetched,
            // which both selects the locating text for an empty title and forces a refetch.
            String itemSource = fragment.getColumnString(index, "_data25");
            boolean refetch;
            if (itemSource == null) {
                refetch = true;
            } else {
                refetch = false;
            }
            // With an empty title, the message depends on whether a timestamp exists: none means
            // still locating, and one means the last refresh left no title. Otherwise the title is
            // shown with its match text in bold.
            if (TextUtils.isEmpty(item.getTitle(true))) {
                if (refetch) {
                    title.setText(R.string.locating_place);
                } else {
                    title.setText(R.string.error_refreshing);
                }
            } else {
                title.setText(GpsUtils.highlightText(item.getTitle(true), item.getMatchText(), fragment.boldSpan));
            }
            // An existing timestamp decides refetch by age. Example: a timestamp 10 minutes old
            // refetches only if PLACE_TIME_LIMIT is under 600000 ms.
            if (itemSource != null) {
                try {
                    final long age = System.currentTimeMillis() - Long.parseLong(itemSource);
                    refetch = age > PoiContract.PLACE_TIME_LIMIT;
                } catch (NumberFormatException ignore) {
                    // An unreadable timestamp forces a refresh
                    refetch = true;
                }
            }
            // _data26 only acts as a switch here: when it is non-null, the distance and direction
            // are shown, and otherwise the route text is hidden. The variable is reused later for
            // the review count column.
            String itemOrder = fragment.getColumnString(index, "_data26");
            Context context = this.context;
            final TextView routeText = poiHolder.routeText;
            if (itemOrder == null) {
                routeText.setVisibility(View.GONE);
            } else {
                // The fragment's location must be set whenever a row has _data26, since it is read
                // without a null check.
                LatLng location = fragment.location;
                LatLon latLon = item.latLon;
                Location.distanceBetween(
                        location.latitude,
                        location.longitude,
                        latLon.latitude, latLon.longitude,
                        distanceResults);
                // The bold-styled distance follows the fragment's unit choice. A non-breaking
                // space keeps it on the same line as the short compass name for the bearing.
                routeText.setText(GpsUtils.formatDistance(this.context, distanceResults[0],
                        fragment.useMetric, true, false, new CharacterStyle[]{boldSpan}));
                routeText.append("\u00a0");
                routeText.append(GpsUtils.getShortCompassDirection(context, GeoUtils.toCompassPoint(distanceResults[1])));
                routeText.setVisibility(View.VISIBLE);
            }

            // An empty or null _data23 hides and clears the rating row, as an id without a rating
            // does.
            String itemExtra = fragment.getColumnString(index, "_data23");
            if (!TextUtils.isEmpty(itemExtra)) {
                int searchId;
                try {
                    searchId = Integer.parseInt(itemExtra);
                    // Only these three search ids show a rating row, with its value from _data33
                    // and its review count from _data34. If either is missing or unparsable, both
                    // fall back to zero. Example: "4.5" and "12" give 4.5 stars and the plural
                    // reviews text for 12, in parentheses.
                    if (searchId == 9522 || searchId == 9720 || searchId == 10000026) {
                        itemExtra = fragment.getColumnString(index, "_data33");
                        itemOrder = fragment.getColumnString(index, "_data34");
                        float rated = 0f;
                        searchId = 0;
                        if (!TextUtils.isEmpty(itemExtra)) {
                            if (!TextUtils.isEmpty(itemOrder)) {
                                try {
                                    rated = Float.parseFloat(itemExtra);
                                    searchId = Integer.parseInt(itemOrder);
                                } catch (NumberFormatException ignore) {
                                    // Use default
                                    rated = 0f;
                                    searchId = 0;
                                }
                            }
                        }
                        rating.setRating(rated);
                        // The same count both picks the plural form and fills its format argument.
                        itemExtra = fragment.getResources()
                                .getQuantityString(R.plurals.quantity_reviews, searchId,
                                        searchId);
                        distance.setText('(' + itemExtra + ')');
                        subtitle.setVisibility(View.VISIBLE);
                    } else {
                        subtitle.setVisibility(View.GONE);
                        rating.setRating(0f);
                        distance.setText(null);
                    }
                } catch (NumberFormatException ignore) {
                    // Not a number
                    subtitle.setVisibility(View.GONE);
                    rating.setRating(0f);
                    distance.setText(null);
                }
            } else {
                subtitle.setVisibility(View.GONE);
                rating.setRating(0f);
                distance.setText(null);
            }

            // _data22 holds a number passed to getEventIcon along with the fragment's search id.
            // Null or non-numeric text becomes -1 first, and a -1 result falls back to the default
            // location pin.
            itemSource = fragment.getColumnString(index, "_data22");
            int icon;
            if (itemSource == null) {
                icon = -1;
            } else {
                try {
                    icon = Integer.parseInt(itemSource);
                } catch (NumberFormatException ignore) {
                    icon = -1;
                }
            }
            icon = GpsUtils.getEventIcon(icon, fragment.searchId, false);
            if (icon == -1) {
                // No resource found, show default icon
                icon = R.drawable.ic_location_on_primary_24dp;
            }
            photo.setImageDrawable(GpsUtils.getTintedDrawable(context,
                    icon, null, PorterDuff.Mode.SRC_IN));
            photo.setBackground(null);

            // Show formatted phone number
            final String phoneNumber = item.phone;
            final TextView phoneText = poiHolder.phoneLink;
            if (TextUtils.isEmpty(phoneNumber)) {
                phoneText.setVisibility(View.GONE);
                phoneText.setText(null);
                phoneText.setMovementMethod(null);
            } else {
                // The visible text is the number formatted by US rules, while the link span keeps
                // the raw number. The span covers the whole text, and LinkMovementMethod makes it
                // tappable.
                final SpannableString linkedPhone = new SpannableString(
                        phoneNumber != null && !phoneNumber.isEmpty() ?
                                PhoneNumberUtils.formatNumber(phoneNumber, "US")
                                : phoneNumber);
                linkedPhone.setSpan(new LinkSpan2(this, phoneNumber, 2),
                        0, linkedPhone.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                phoneText.setText(linkedPhone);
                phoneText.setMovementMethod(LinkMovementMethod.getInstance());
                phoneText.setVisibility(View.VISIBLE);
            }

            // Without amenities, or for search id 9710, the three detail rows are hidden and every
            // amenity cell is cleared, so a recycled holder shows no stale values.
            PoiAmenities values = NearbyPoisFragment.readAmenities(fragment, index);
            final TextView alcohol = poiHolder.detourText;
            final TextView delivery = poiHolder.website;
            final TextView dineIn = poiHolder.phone;
            final TextView driveThrough = poiHolder.hours;
            final TextView outdoor = poiHolder.price;
            final TextView meal = poiHolder.rating;
            final TextView serves = poiHolder.categoryText;
            final TextView open = poiHolder.distance;
            final TextView tags = poiHolder.amenitiesIcon;
            if (values == null || fragment.searchId == 9710) {
                details.setVisibility(View.GONE);
                website.setVisibility(View.GONE);
                directions.setVisibility(View.GONE);

                serves.setText(null);
                meal.setText(null);
                outdoor.setText(null);
                driveThrough.setText(null);
                dineIn.setText(null);
                delivery.setText(null);
                tags.setText(null);
                alcohol.setText(null);

                // For 9710 with amenities, the open line shows survey results instead, and it is
                // hidden when both survey fields are null. Example: isOpen 1 with a survey time
                // five minutes ago reads like "Reported Open (5 minutes ago)" in an English
                // locale.
                if (fragment.searchId == 9710 && values != null) {
                    Long surveyTime = values.surveyTimestamp;
                    Integer isOpen = values.surveyIsOpen;
                    String reportStatus = null;
                    // A null isOpen is an unknown status, and a null surveyTime shows the status
                    // with no time, so neither is unboxed.
                    if (isOpen != null || surveyTime != null) {
                        if (isOpen == null) reportStatus = "Open/Closed Status: Unknown";
                        else switch (isOpen) {
                            case 0:
                                reportStatus = "Reported Closed" + (surveyTime == null ? "" : " (" +
                                        DateUtils.getRelativeTimeSpanString(surveyTime, System.currentTimeMillis(),
                                                DateUtils.MINUTE_IN_MILLIS) + ")");
                                break;
                            case 1:
                                reportStatus = "Reported Open" + (surveyTime == null ? "" : " (" +
                                        DateUtils.getRelativeTimeSpanString(surveyTime, System.currentTimeMillis(),
                                                DateUtils.MINUTE_IN_MILLIS) + ")");
                                break;
                            default:
                                reportStatus = "Open/Closed Status: Unknown";
                        }
                    }
                    if (reportStatus != null) {
                        open.setText(reportStatus);
                        open.setVisibility(View.VISIBLE);
                    } else {
                        open.setVisibility(View.GONE);
                    }
                } else {
                    open.setVisibility(View.GONE);
                }
            } else {
                // Amenities path: the open line is hidden, and each Boolean shows yes, no, or the
                // unknown word for null.
                open.setVisibility(View.GONE);
                final String yes = yesText;
                final String no = noText;
                final String unknown = unknownText;
                Boolean bool = values.hasWifi;
                if (bool == null) {
                    serves.setText(unknown);
                } else {
                    serves.setText(bool ? yes : no);
                }

                bool = values.hasTse;
                if (bool == null) {
                    meal.setText(unknown);
                } else {
                    meal.setText(bool ? yes : no);
                }

                // A stall count of zero reads as no; any other count goes through the stalls
                // format.
                Integer number = values.showerStalls;
                if (number == null) {
                    outdoor.setText(unknown);
                } else {
                    outdoor.setText(number == 0 ? no
                            : String.format(Locale.getDefault(), fragment.getString(R.string.format_truck_stalls), number));
                }
                bool = values.hasTruckScales;
                if (bool == null) {
                    driveThrough.setText(unknown);
                } else {
                    driveThrough.setText(bool ? yes : no);
                }

                bool = values.hasTruckRepairs;
                if (bool == null) {
                    dineIn.setText(unknown);
                } else {
                    dineIn.setText(bool ? yes : no);
                }
                bool = values.hasTruckWash;
                if (bool == null) {
                    delivery.setText(unknown);
                } else {
                    delivery.setText(bool ? yes : no);
                }

                // Parking shows the space count when positive, no for zero or less, and unknown
                // for null. Only a positive count adds an availability line, where 0, 1 and 2 map
                // to none, some and lots, and null or any other value reads as unknown.
                number = values.parkingSpaces;
                boolean parking;
                if (number == null) {
                    tags.setText(unknown);
                    parking = false;
                } else {
                    parking = number > 0;
                    if (parking) {
                        tags.setText(fragment.getString(R.string.parking_repeat,
                                String.format(Locale.getDefault(), fragment.getString(R.string.format_truck_stalls), number)));
                    } else {
                        tags.setText(no);
                    }
                }
                if (parking) {
                    number = values.parkingSpacesAvailable;
                    if (number == null) {
                        tags.append("\n" + fragment.getString(R.string.parking_spaces_unknown));
                    } else {
                        switch (number) {
                            case 0:
                                tags.append("\n" + fragment.getString(R.string.parking_quality_none));
                                break;
                            case 1:
                                tags.append("\n" + fragment.getString(R.string.parking_quality_some));
                                break;
                            case 2:
                                tags.append("\n" + fragment.getString(R.string.parking_quality_lots));
                                break;
                            default:
                                tags.append("\n" + fragment.getString(R.string.parking_spaces_unknown));
                        }
                        // The report time is only shown for a known availability
                        final Long time = values.parkingSpacesTimestamp;
                        if (time != null && number >= 0 && number <= 2) {
                            tags.append("\nLast reported: " +
                                    DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                                            DateUtils.MINUTE_IN_MILLIS));
                        }
                    }
                }
                final TextView foods = poiHolder.amenitiesText;
                // An empty restaurants string reads as no, and null reads as unknown.
                String string = values.restaurants;
                if (string == null) {
                    foods.setText(unknown);
                } else {
                    foods.setText(string.isEmpty() ? no : string);
                }
                Double rate;
                final String price;
                // Four fuel prices are passed in this order to gas_price_all: unleaded, midgrade,
                // premium, diesel. Each reads as unknown for null, no for exactly zero, and
                // otherwise three decimals in the default locale, e.g. 3.4 becomes "3.400".
                final String[] prices = new String[4];
                rate = values.gasPriceUnleaded;
                if (rate == null) {
                    prices[0] = unknown;
                } else {
                    prices[0] = rate == 0D ? no :
                            String.format(Locale.getDefault(), "%.3f", rate);
                }
                rate = values.gasPriceMidgrade;
                if (rate == null) {
                    prices[1] = unknown;
                } else {
                    prices[1] = rate == 0D ? no :
                            String.format(Locale.getDefault(), "%.3f", rate);
                }
                rate = values.gasPricePremium;
                if (rate == null) {
                    prices[2] = unknown;
                } else {
                    prices[2] = rate == 0D ? no :
                            String.format(Locale.getDefault(), "%.3f", rate);
                }
                rate = values.gasPriceDiesel;
                if (rate == null) {
                    prices[3] = unknown;
                } else {
                    prices[3] = rate == 0D ? no :
                            String.format(Locale.getDefault(), "%.3f", rate);
                }
                price = fragment.getString(R.string.gas_price_all, (Object[]) prices);
                // highlightAll is given the four price strings as the parts to mark with the 1.1
                // size span.
                alcohol.setText(GpsUtils.highlightAll(price, prices, new RelativeSizeSpan(1.1f)));

                details.setVisibility(View.VISIBLE);
                website.setVisibility(View.VISIBLE);
                directions.setVisibility(View.VISIBLE);
            }

            // The query is queued after the row is bound, so the current values stay visible
            // meanwhile. A null poiId skips it; a present one is parsed as a long id.
            if (refetch) {
                final String uid = item.poiId;
                if (uid != null) {
                    PoiJobIntentService.startQueryPoiOnServer(context, Long.parseLong(uid), false);
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = this.context;
        // Every row uses the same tile layout, and the holder gets the fragment and context along
        // with the inflated view.
        View v = LayoutInflater.from(context)
                .inflate(R.layout.layout_shopping_tile, parent, false);
        return new PoiViewHolder(fragment, context, v);
    }
}
