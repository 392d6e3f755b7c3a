/*
 * A fragment that drives one info card and swaps its content between a searched or favorite place,
 * a POI with amenities and parking data, a route placemark, a road restriction, an avoid target, a
 * weather place and a community report composer. Each show method first resets the shared state
 * through showPlaceDetails, then toggles panel visibility and fills the text with clickable spans,
 * while job services are enqueued for weather, favorites, POI details and reports. Results of
 * those jobs arrive on a local broadcast receiver that is registered in onViewCreated and removed
 * in onDestroyView, and launched activities report back through handleActivityResult. Mode flags
 * and displayed data are written in onSaveInstanceState and read back in onCreate, and
 * onViewStateRestored then replays the matching show method to rebuild the views. The listener is
 * cast to MainActivity throughout, and that activity's via and itinerary bundles decide which
 * buttons appear and where an added place goes.
 */
package com.albetia.smarttruckroute4;

import app.common.UiHelpers;

import androidx.core.content.ContextCompat;

import events.EventContext;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.RecyclerView;

import app.map.CrashReporter;
import app.map.IconSpan;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.route_lib.model.Restriction;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.preferences.widget.FeetInchesDoubleEditPreference;
import com.albetia.smarttruckroute4.preferences.widget.MetersCentimetersDoubleEditPreference;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;

import app.route.RouteRepository;
import app.route.Placemark;

import app.util.Checksums;

import app.dialog.ResultItemAdapter;
import androidx.appcompat.app.AlertDialog;

import app.ui2.PoiLinkSpan;
import app.ui2.ShapesLinkSpan;
import app.ui2.InfocardReceiver;
import app.ui2.ScrollToHourListener;
import app.ui2.Marker2;
import app.ui2.TimeBarAdapter;
import app.ui2.ClickableLinkSpan;
import app.ui2.HistoryDialogClickListener;
import ui.IndexedClickListener;
import app.ui2.InfocardAction;
import app.ui2.InfocardDialogListener;
import app.ui2.InfocardClickListener;
import app.ui2.InfocardResultCallback;
import app.ui2.InfocardLinkSpan;
import app.ui2.StreetViewLinkSpan;
import app.ui2.InfoDialogSpan;
import app.ui2.PlaceRemoveSpan;
import app.ui2.EditDialogSpan;
import app.ui2.InfocardConfirmListener;

import java.util.Collections;
import java.util.Objects;

import app.settings.SettingsPrefs;
import app.settings.RoutePreferencesFragment;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import app.location.service.StreetViewInfo;

import app.map.util.PlaceRecord;
import app.map.util.GpsUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;




import androidx.core.app.JobIntentService;

import app.geo.GeoUtils;

/**
 * Displays and manages the info card panel that shows details
 * about a selected place, route stop, or report. Supports multiple content modes:
 * <ul>
 *   <li>Place info — name, address, phone, hours, amenities, ratings</li>
 *   <li>Route stop — placemark with distance, time, action buttons</li>
 *   <li>Avoid mode — avoid controls for a place</li>
 *   <li>Restriction — vehicle restrictions of a place</li>
 *   <li>Compose mode — creating a community report</li>
 *   <li>Parking — truck parking availability with time-bar grid</li>
 * </ul>
 *
 * <p>Handles favorite management, street view capture, voice-to-text input,
 * and navigation (prev/next placemark, add via point, reroute).</p>
 *
 * <p>Communicates back to {@link MainActivity} via {@link Marker2}.</p>
 */
public class InfocardFragment extends Fragment
    implements View.OnClickListener, View.OnLongClickListener {
    /**
     * A single bold span instance is handed to every highlight, instruction and distance-format
     * call in this card, instead of creating a new span for each call.
     */
    public final StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);

    /**
     * Launchers are registered in field initializers because the activity result API accepts
     * registrations only before the fragment is created. Each InfocardResultCallback gets its own
     * index from 0 to 3, so one callback class can tell which launch finished. This launcher opens
     * EditFavoriteActivity from the edit button in onClick.
     */
    public final ActivityResultLauncher editFavoriteLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        new InfocardResultCallback(this, 0));

    /**
     * Starts the system speech recognizer from the mic button. On a device with no recognizer the
     * launch raises ActivityNotFoundException, which onClick catches and shows as a toast.
     */
    public final ActivityResultLauncher recognizerLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        new InfocardResultCallback(this, 1));

    public final ActivityResultLauncher viaLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        new InfocardResultCallback(this, 2));

    public final ActivityResultLauncher itineraryLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        new InfocardResultCallback(this, 3));

    /**
     * Header of the amenity block. showAmenities shows it together with the three clickable
     * amenity rows when any amenity value is set, and showPlaceDetails hides it for every new
     * place.
     */
    public View amenitiesHeader;

    /**
     * View amenity_row2; onViewCreated makes it clickable, and onClick opens the shared amenity
     * dialog for it.
     */
    public View amenitiesRowTwo;

    /**
     * Shows PoiAmenities.hasWifi in showAmenities. onViewCreated also gives it the first tinted
     * amenity icon.
     */
    public TextView restroomText;

    /**
     * Shows PoiAmenities.hasTse in showAmenities.
     */
    public TextView showersText;

    /**
     * Shows PoiAmenities.showerStalls as a formatted count, or the "false" string when the count
     * is 0.
     */
    public TextView dieselText;

    /**
     * Shows PoiAmenities.hasTruckScales.
     */
    public TextView truckWashText;

    /**
     * Shows PoiAmenities.hasTruckRepairs.
     */
    public TextView scaleText;

    /**
     * Shows PoiAmenities.hasTruckWash; it is bound to the view with id weighStationText.
     */
    public TextView weighScaleText;

    /**
     * View amenity_row3; it is clickable like the other two amenity rows.
     */
    public View amenityRow;

    /**
     * Holds the parking text built in showAmenities: the total space count, the availability line
     * and, when known, the last report time.
     */
    public TextView laneText;

    /**
     * View amenity_row4; it is clickable like the other two amenity rows.
     */
    public View amenityRowThree;

    /**
     * Shows PoiAmenities.restaurants as text, or the "false" string when that text is empty.
     */
    public TextView noteText;

    /**
     * Shows the four fuel prices, each enlarged inside one formatted string.
     */
    public TextView fuelPricesText;

    /**
     * Section of the hourly parking grid. It is visible only after showAmenities has built the
     * grid from jsonPeriods.
     */
    public View parkingSection;

    public View parkingRow;

    /**
     * Found by a raw id inside the time-bar layout. showAmenities attaches IndexedClickListener
     * index 2 to it.
     */
    public ImageView parkingIcon;

    /**
     * Summary above the parking grid. It is cleared whenever the grid cannot be built.
     */
    public TextView parkingSummaryText;

    public ImageView parkingNextButton;

    /**
     * Receives a TimeBarAdapter holding seven rows of 24 hourly slots.
     */
    public RecyclerView parkingList;

    public View hoursPanel;

    /**
     * Open hours taken from historical data; they are shown only when a survey status exists.
     */
    public TextView hoursText;

    public View reportsPanel;

    /**
     * Latest open/closed reports, with an optional tappable prompt below them.
     */
    public TextView reportsText;

    public View reportsDivider;

    /**
     * Panel used by placemarks. showPlacemark shows it, and showPlaceDetails, showRestrictionPlace
     * and showAvoidPlace hide it.
     */
    public View infoPanel;

    /**
     * Previous placemark button. A short press moves one placemark back and a long press moves to
     * the previous via point.
     */
    public Button previousButton;

    /**
     * Next placemark button, the mirror of previousButton. Destination-type placemarks disable it.
     */
    public Button nextButton;

    /**
     * Coordinate link, followed by the distance and direction from the last known location for
     * places, or by the bare coordinates for maneuvers.
     */
    public TextView distanceText;

    /**
     * Disabled when a report is submitted; only setComposeMode enables it again.
     */
    public Button reportButton;

    public View favoriteRow;

    public View composeContainer;

    /**
     * Scroll view of the composer. InfocardAction tasks are posted to it so that they run after
     * the pending layout pass.
     */
    public ScrollView scrollView;

    /**
     * View with id time_text. In compose mode it holds the street view link.
     */
    public TextView streetViewLinkText;

    /**
     * Report subject chooser. Position 0 counts as "nothing chosen" in onClick.
     */
    public Spinner subjectSpinner;

    /**
     * Website link with span index 2; it is bound to the view with id hoursLinkText.
     */
    public TextView hoursLinkText;

    public View hoursLinkContainer;

    public EditText bodyEditText;

    /**
     * Shows the occurrence date. It is bound to the view with id hoursLinkTextView, and its taps
     * go to IndexedClickListener index 0.
     */
    public TextView timeText;

    /**
     * Report coordinates link; it is bound to the view with id time_Text.
     */
    public TextView reportLocationText;

    /**
     * Shows GeoPlace.summary; it is hidden when the summary is empty.
     */
    public TextView addressText;

    public View addressRow;

    public TextView phoneText;

    /**
     * Notes of a favorite record, auto-linked with every Linkify pattern.
     */
    public TextView aliasText;

    /**
     * Filled by bindWeather. Every new weather query clears it first, so stale text does not stay
     * next to a new place.
     */
    public TextView weatherText;

    /**
     * View with id streetViewLinkText. For a first place it gets link span index 4, which is
     * separate from the composer field streetViewLinkText.
     */
    public TextView placeLinkText;
    /**
     * Visible only while a favorite record is shown. Every other display path hides it.
     */
    public View streetViewRow;
    public View phoneRow;
    public View aliasRow;
    /**
     * Visible for parking places only when isParking is set. showPlaceDetails hides it for
     * everything else.
     */
    public View routeRow;

    public View actionRow;
    /**
     * Row of the reroute button. Only type-12 placemarks show it.
     */
    public View rerouteRow;
    public View notesPanel;
    public TextView notesText;
    public View notesDivider;
    public View coordinatesRow;
    public View viaDividerRow;
    public View viaRow;

    /**
     * Hint row under the address. showPlaceDetails shows it, and showFavoritePlace may replace the
     * address text with a link.
     */
    public View viaHintRow;
    public Button addViaButton;
    public Button routeButton;
    /**
     * Holds the route and add-via buttons. It is swapped with savePanel while MainActivity edits a
     * via list or an itinerary.
     */
    public View composePanel;

    public View savePanel;

    public Button secondaryButton;

    /**
     * Primary save button. It shares the add-via path in onClick, while secondaryButton shares the
     * back path.
     */
    public Button primaryButton;
    public View avoidPanel;
    public View streetViewPanel;
    public ImageView streetViewImage;

    public TextView ratingCountText;

    public View ratingContainer;

    public RatingBar ratingBar;

    public ProgressBar loadingBar;

    public ImageView editButton;
    /**
     * Header icon. showPlaceDetails hides it, and each show method sets its own icon and makes it
     * visible again.
     */
    public ImageView iconImage;

    public TextView titleText;

    public View contentPanel;

    public ImageView typeIcon;

    /**
     * Shows the address lines, the via-hint link, or the complete restriction text, depending on
     * which show method ran last.
     */
    public TextView avoidText;
    /**
     * Receives the six job-service actions registered in onViewCreated. It holds this fragment, so
     * its registration must be removed in onDestroyView.
     */
    public final InfocardReceiver broadcastReceiver = new InfocardReceiver(this);
    /**
     * Moment the reported event happened. setComposeMode sets it to the creation time. On submit
     * its millis are sent as the timestamp, or 0 when it is null. It is saved under the key
     * "mOccurenceDate".
     */
    public Calendar occurrenceDate;
    /**
     * Place photo metadata restored from saved state. onViewStateRestored passes it to
     * MainActivity.showPlaceDetails only when a place is also shown; resetState clears it.
     */
    public List photoMetadatas;
    /**
     * Place currently on the card. showPlaceDetails assigns it and the default branch of
     * showPlacemark clears it. Restore and discard paths set it to null before a show call, so
     * showPlaceDetails treats the place as a first one and queries weather and street view again.
     */
    public GeoPlace geoPlace;
    /**
     * Favorite record of the shown place, paired with geoPlaceId. It is null while the lookup
     * enqueued by showFavoritePlace or showParkingPlace is still outstanding. When it is non-null,
     * the edit button opens EditFavoriteActivity.
     */
    public PlaceRecord favorite;
    public Placemark placemark;
    public PoiAmenities poiAmenities;
    /**
     * Row id of the favorite or stored place. onClick sends it to EditFavoriteActivity and tags
     * route and via places with it as "favoriteId". Without a record it offers the row dialog.
     */
    public Long geoPlaceId;
    /**
     * Marker icon resource of the shown place. Two particular values route restoration to
     * showParkingPlace or showWeatherPlace and change getPlaceIconRes; another value disables
     * editing and ratings. showPlaceDetails resets it to 0, so callers set it after that call.
     */
    public int resId;
    /**
     * Chooses the route button path. When true, MainActivity.routeFromPlace is called and the card
     * closes only on success; when false, a route starts from the current location. It also picks
     * the button text.
     */
    public boolean isSearchFrom;
    /**
     * True only while showAvoidPlace owns the card. It ranks above placemarks in
     * getCurrentLocation, onViewStateRestored and confirmDiscardCompose, and it makes
     * isPlainGeoPlace false.
     */
    public boolean inAvoidMode;
    /**
     * True from setComposeMode until a discard completes. While it is set, back and cancel go
     * through confirmDiscardCompose, and handleActivityResult accepts speech and street view
     * results only in this state.
     */
    public boolean inComposeMode;
    /**
     * When true, showParkingPlace shows the route row. It is restored from saved state and cleared
     * by resetState.
     */
    public boolean isParking = false;
    /**
     * Position of the report being composed. setComposeMode sets it, a street view result moves
     * it, and it is sent as the position extra on submit.
     */
    public LatLon reportLatLon;
    /**
     * Wall-clock millis at the moment compose mode started, sent as the created extra.
     * confirmDiscardCompose resets it to 0.
     */
    public long creationTime;
    /**
     * Street view panorama picked for the report. Its speed and text fields become the bearing and
     * id extras on submit.
     */
    public StreetViewInfo streetViewInfo;
    /**
     * Saved and restored with the card. Every close path in this fragment sets both codes to null.
     */
    public Long requestCode = null;
    public Long requestCodeHistory = null;
    /**
     * Restriction shown by showRestrictionPlace. showPlaceDetails does not clear it, so restore
     * and discard paths keep ranking the restriction view first until resetState runs.
     */
    public Restriction restriction;
    /**
     * Id of a report being edited, or -1 for a new report. It is sent with the report and decides
     * whether leaving compose mode asks about the pending report.
     */
    public long pendingReportId = -1L;
    public long lastUpdateTime = -1L;
    public long lastRequestTime = -1L;
    /**
     * Host activity typed as Marker2 and set in onAttach. Every use in this fragment casts it
     * again to MainActivity.
     */
    public Marker2 listener;

    /**
     * Turns one weather result bundle into the weather text. Each field has a formatted resource
     * for when its key is present and a fallback resource for when it is absent. The metric flag
     * picks both the format resource and the converted value, so each pair must change together.
     */
    public static void bindWeather(final InfocardFragment fragment, final Context context, final Bundle data) {
        // Results that arrive after the card has lost both its place and its placemark are
        // dropped, so a late broadcast cannot write weather into an empty card.
        if (fragment.geoPlace == null && fragment.placemark == null) {
            return;
        }

        // Values arrive in imperial units; when metric is on, the branches below convert each
        // number before formatting it.
        boolean useMetricSystem = SettingsPrefs.isUseMetric(context);

        String temp;
        String outdoorHeat;
        // (t - 32) / 1.8 converts Fahrenheit to Celsius, so a temperature of 50 becomes 10.0.
        if (data.containsKey("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_temp")) {
            outdoorHeat = fragment.getString(useMetricSystem
                    ? 2132017778
                    : 2132017779
                , useMetricSystem
                    ? (data.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_temp") - 32.0) / 1.8
                    : data.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_temp")
            );
        } else {
            outdoorHeat = fragment.getString(2132017780);
        }

        // Wind has four cases: direction with speed, direction only, speed only, and neither.
        // GpsUtils.getDirection turns the degree value into a direction name.
        if (data.containsKey("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_wind_dir") &&
            data.containsKey("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_wind_spd")) {
            // For metric, speeds are multiplied by 1.60934 to go from miles to kilometres, so 10
            // becomes 16.0934 before the format rounds it.
            temp = fragment.getString(
                useMetricSystem
                    ? 2132017785
                    : 2132017788
                ,
                GpsUtils.getDirection(context, data.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_wind_dir")),
                useMetricSystem
                    ? data.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_wind_spd") * 1.60934
                    : data.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_wind_spd")
            );
        } else if (data.containsKey("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_wind_dir")) {
            temp = fragment.getString(2132017787,
                GpsUtils.getDirection(context, data.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_wind_dir")));
        } else if (data.containsKey("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_wind_spd")) {
            // Speed without a direction reuses the combined format with "" in the direction slot,
            // so one resource covers both speed cases.
            temp = fragment.getString(useMetricSystem
                    ? 2132017785
                    : 2132017788
                , "",
                useMetricSystem
                    ? data.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_wind_spd") * 1.60934
                    : data.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_wind_spd")
            );
        } else {
            temp = fragment.getString(2132017786);
        }

        String windGusts;
        // Gusts use the same 1.60934 factor as the wind speed.
        if (data.containsKey("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_wind_gust")) {
            windGusts = fragment.getString(useMetricSystem
                    ? 2132017767
                    : 2132017769
                , useMetricSystem
                    ? data.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_wind_gust") * 1.60934
                    : data.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_wind_gust")
            );
        } else {
            windGusts = fragment.getString(2132017768);
        }

        String humidity;
        if (data.containsKey("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_humidity")) {
            // Humidity passes through unconverted in both unit systems.
            humidity = fragment.getString(2132017771,
                data.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_humidity"));
        } else {
            humidity = fragment.getString(2132017772);
        }

        String pressure;
        if (data.containsKey("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_pressure_sea")) {
            // For metric, sea-level pressure is multiplied by 33.8637526 to go from inches of
            // mercury to hectopascals, turning 29.92 into about 1013.2.
            pressure = fragment.getString(useMetricSystem
                    ? 2132017775
                    : 2132017777
                , useMetricSystem
                    ? data.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_pressure_sea") * 33.8637526
                    : data.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_pressure_sea")
            );
        } else {
            pressure = fragment.getString(2132017776);
        }

        String localTime;
        // Local time needs both keys. The instant is read as epoch millis and shown in the short
        // time style, followed by the zone text as received.
        if (data.containsKey("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_dt") &&
            data.containsKey("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_tz")) {
            DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
            localTime = fragment.getString(2132017764,
                df.format(new Date(data.getLong("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_dt")))
                    + " " + data.getString("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_tz")
            );
        } else {
            localTime = fragment.getString(2132017765);
        }

        String visibility;
        if (data.containsKey("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_visibility")) {
            // For metric, visibility is multiplied by 1609.34 and divided by 1000, so 10 miles
            // becomes 16.0934 kilometres.
            visibility = fragment.getString(useMetricSystem
                    ? 2132017782
                    : 2132017784
                , useMetricSystem
                    ? (data.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_visibility") * 1609.34) / 1000.0
                    : data.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_visibility")
            );
        } else {
            visibility = fragment.getString(2132017783);
        }

        // The attribution text is passed into the combined format and is also searched for
        // afterwards to place the link.
        String attribution = fragment.getString(2132017774);
        // The combined format receives the main weather text, then temperature, wind, gusts,
        // humidity, pressure, visibility, local time and attribution, in that order.
        String formattedWeather = fragment.getString(2132017781,
            data.getString("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_weather_main"),
            outdoorHeat, temp, windGusts, humidity, pressure,
            visibility, localTime, attribution);
        String locationText = fragment.getString(2132017773,
            data.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_latitude"),
            data.getDouble("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service.extra.result_longitude")
        );

        // indexOf locates the attribution inside the combined string, so the combined format must
        // embed that argument unchanged for the span range to be valid. The ClickableLinkSpan
        // carries the coordinate text.
        int spanStart = formattedWeather.indexOf(attribution);
        SpannableString spannable = new SpannableString(formattedWeather);
        spannable.setSpan(
            new ClickableLinkSpan(locationText, 3),
            spanStart,
            spanStart + attribution.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        fragment.weatherText.setText(spannable);
        // LinkMovementMethod is what lets the TextView deliver taps to the clickable span.
        fragment.weatherText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Formats a date as the default date format followed by the short time format.
     */
    public static String formatDateTime(final Date date) {
        // getDateInstance() uses the default date style of the default locale; the time part uses
        // the short style, and a single space joins the two.
        return UiHelpers.concatThreeStrings(DateFormat.getDateInstance().format(date), " ",
            DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);

        try {
            // The cast makes a host that lacks Marker2 fail when the fragment attaches, with the
            // context named in the message, instead of at the first click.
            this.listener = (Marker2) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context
                + " must implement InfocardFragment.InfocardFragmentListener");
        }
    }

    @Override
    public final void onClick(final View v) {
        // Each branch below is chosen by the clicked view's id. The views are wired to this
        // listener in onViewCreated.
        final Context context = v.getContext();
        final int id = v.getId();
        if (id == R.id.edit_button) {
            // One particular resId disables the edit button entirely. With a favorite record, the
            // editor opens with the row id, the place and the record, and its result goes to the
            // callback registered for editFavoriteLauncher.
            if (resId != 2131231137) {
                if (favorite != null) {
                    Intent intent = new Intent(context, EditFavoriteActivity.class)
                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", geoPlaceId)
                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace", geoPlace)
                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorite", favorite)
                        ;
                    editFavoriteLauncher.launch(intent);
                } else if (geoPlaceId != null) {
                    // Without a favorite but with a known row id, a confirmation dialog hands the
                    // id to HistoryDialogClickListener. The id is unboxed now, so the dialog keeps
                    // the value from the moment of the click.
                    long historyId = this.geoPlaceId;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(2132018947);
                    builder.setPositiveButton(android.R.string.ok, new HistoryDialogClickListener(this, historyId, 0));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    Float zoom = GpsUtils.savedZoom;
                    GpsUtils.showDialog(builder.create());
                }
            }
        } else if (id == R.id.backButton || id == R.id.secondaryButton) {
            // Back and secondary share one path. In compose mode confirmDiscardCompose(false)
            // decides what happens; otherwise the card closes. Every close in this fragment clears
            // both request codes first.
            if (inComposeMode) {
                confirmDiscardCompose(false);
            } else {
                requestCode = null;
                requestCodeHistory = null;
                ((MainActivity) listener).closeInfocard();
            }
        } else if (id == R.id.previousButton) {
            // Loads the placemark one index earlier from the route repository. The card closes
            // only when a placemark comes back and MainActivity.selectPlacemark accepts it;
            // otherwise the card stays as it is.
            if (placemark != null) {
                Placemark p = RouteRepository.getInstance2().loadPlacemark(placemark.index - 1, false);
                if (p != null && ((MainActivity) listener).selectPlacemark(p)) {
                    requestCode = null;
                    requestCodeHistory = null;
                    ((MainActivity) listener).closeInfocard();
                }
            }
        } else if (id == R.id.nextButton) {
            if (placemark != null) {
                // Same as the previous button, one index later.
                Placemark p = RouteRepository.getInstance2().loadPlacemark(placemark.index + 1, false);
                if (p != null && ((MainActivity) listener).selectPlacemark(p)) {
                    requestCode = null;
                    requestCodeHistory = null;
                    ((MainActivity) listener).closeInfocard();
                }
            }
        } else if (id == R.id.reroute_button) {
            // Rerouting always asks first; the OK button runs InfocardClickListener with index 2.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(2132019019);
            builder.setPositiveButton(android.R.string.ok, new InfocardClickListener(this, 2));
            builder.setNegativeButton(android.R.string.cancel, null);
            Float zoom = GpsUtils.savedZoom;
            GpsUtils.showDialog(builder.create());
        } else if (id == R.id.mic_button) {
            try {
                // Uses the free-form language model with a prompt from resources. In compose mode,
                // handleActivityResult appends the first recognized string for request code 257.
                recognizerLauncher.launch(new Intent("android.speech.action.RECOGNIZE_SPEECH")
                    .putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
                    .putExtra("android.speech.extra.PROMPT", getString(2132019024)));
            } catch (ActivityNotFoundException exc) {
                // When no recognizer is installed, the exception message is shown as a toast, but
                // only if the activity is still alive.
                FragmentActivity activity = getActivity();
                if (!GpsUtils.isActivityGone(activity)) {
                    Toast.makeText(activity, exc.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (id == R.id.reportButton) {
            // The keyboard is hidden before validation so that the toast and the scroll target are
            // visible.
            GpsUtils.hideKeyboard(context, bodyEditText);
            // Position 0 of the subject adapter counts as no subject. The body is trimmed, so one
            // made only of spaces or newlines also fails. Each failed check shows a toast and
            // posts an InfocardAction to the scroll view.
            if (subjectSpinner.getSelectedItemPosition() == 0) {
                Toast.makeText(context, 2132019026, Toast.LENGTH_SHORT).show();
                scrollView.post(new InfocardAction(this, 4));
            } else if (bodyEditText.getText().toString().trim().isEmpty()) {
                Toast.makeText(context, 2132019025, Toast.LENGTH_SHORT).show();
                scrollView.post(new InfocardAction(this, 5));
            } else {
                int subjectPos = subjectSpinner.getSelectedItemPosition();
                String subject = (String) subjectSpinner.getSelectedItem();
                String body = bodyEditText.getText().toString().trim();
                // The icon is swapped for the progress bar and the report button is disabled, so a
                // second tap cannot enqueue a second copy; setComposeMode is what enables it
                // again.
                iconImage.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                reportButton.setEnabled(false);
                Float svBearing = null;
                String svId = null;

                // Street view extras are sent only when a panorama was chosen. The speed and text
                // fields of StreetViewInfo become the bearing and the panorama id.
                if (streetViewInfo != null) {
                    svBearing = streetViewInfo.speed;
                    svId = streetViewInfo.text;
                }

                // A missing occurrence date is sent as timestamp 0.
                long timestamp = occurrenceDate != null ? occurrenceDate.getTimeInMillis() : 0L;
                LatLon position = reportLatLon;
                long pendingId = pendingReportId;
                long created = creationTime;
                // The last known device location, which may be null, travels as its own extra next
                // to the report position.
                Location location = Application.getLastLocation();
                int jobId = ReportJobIntentService.successCode;
                Context applicationContext = context.getApplicationContext();
                Intent intent = new Intent(applicationContext, ReportJobIntentService.class);
                intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.action.report");
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_position", position);
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_pending_report_id", pendingId);
                if (svId != null) {
                    intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_sv_id", svId);
                }
                if (svBearing != null) {
                    intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_sv_bearing", svBearing.floatValue());
                }
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_subject_pos", subjectPos);
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_subject", subject);
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_body", body);
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_timestamp", timestamp);
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_created", created);
                intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service.extra.param_location", location);
                // JobIntentService requires one job id per service class across the app, so this
                // id must match every other place ReportJobIntentService is enqueued. The outcome
                // returns as a local broadcast on the report action.
                JobIntentService.enqueueWork(applicationContext, ReportJobIntentService.class, 2147471647, intent);
            }
        } else if (id == R.id.cancelButton) {
            // Cancel passes true, which lets confirmDiscardCompose return to the content shown
            // before composing.
            confirmDiscardCompose(true);
        } else if (id == R.id.routeFromButton) {
            // Starts a route with the shown place; nothing happens when no place is shown.
            GeoPlace place = geoPlace;
            if (place != null) {
                // A favorite is tagged by copying the place with "favoriteId" added to its extras
                // JSON as a string. Unparsable extras are replaced by an empty object, so their
                // other keys are lost. For example, {"viaNotes":"gate 3"} with id 42 gives
                // {"viaNotes":"gate 3","favoriteId":"42"}.
                if (favorite != null && geoPlaceId != null) {
                    String extra = place.extras;
                    JSONObject favoritesJson;
                    if (!TextUtils.isEmpty(extra)) {
                        try {
                            favoritesJson = new JSONObject(extra);
                        } catch (JSONException exc) {
                            favoritesJson = new JSONObject();
                        }
                    } else {
                        favoritesJson = new JSONObject();
                    }

                    try {
                        // On a JSONException the untagged place is used unchanged.
                        favoritesJson.put("favoriteId", geoPlaceId.toString());
                        GeoPlace.Builder builder = new GeoPlace.Builder(place);
                        builder.extras = favoritesJson.toString();
                        place = builder.build();
                    } catch (JSONException exc) {
                    }
                }

                // Routing from a searched place closes the card only when routeFromPlace reports
                // success. Routing from the current location always closes it.
                if (isSearchFrom) {
                    if (((MainActivity) listener).routeFromPlace(place)) {
                        requestCode = null;
                        requestCodeHistory = null;
                        ((MainActivity) listener).closeInfocard();
                    }
                } else {
                    ((MainActivity) listener).startRouteFromCurrentLocation(place, null, null);
                    requestCode = null;
                    requestCodeHistory = null;
                    ((MainActivity) listener).closeInfocard();
                }
            }
        } else if (id == R.id.addViaButton || id == R.id.primaryButton) {
            // Adds the shown place to whichever list MainActivity is editing, via or itinerary,
            // after the same favorite tagging used by the route button.
            GeoPlace place = geoPlace;
            if (place != null) {
                if (favorite != null && geoPlaceId != null) {
                    String extra = place.extras;
                    JSONObject favoritesJson;
                    if (!TextUtils.isEmpty(extra)) {
                        try {
                            favoritesJson = new JSONObject(extra);
                        } catch (JSONException exc) {
                            favoritesJson = new JSONObject();
                        }
                    } else {
                        favoritesJson = new JSONObject();
                    }

                    try {
                        favoritesJson.put("favoriteId", geoPlaceId.toString());
                        GeoPlace.Builder builder = new GeoPlace.Builder(place);
                        builder.extras = favoritesJson.toString();
                        place = builder.build();
                    } catch (JSONException exc) {
                    }
                }

                GeoPlace[] places = {place};
                MainActivity activity = (MainActivity) listener;
                ArrayList currentList;
                // set when the via bundle is created here and must be dropped again on failure
                boolean createdViaBundle;
                // Choosing the list: an open itinerary wins. With no via bundle, a new one is
                // seeded from the current route's via points, start and end. Otherwise the
                // existing via bundle's list is used. A missing list becomes an empty one.
                if (activity.itineraryBundle != null) {
                    currentList = GpsUtils.getParcelableListFromBundle(activity.itineraryBundle, "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list", GeoPlace.class);
                    if (currentList == null) {
                        currentList = new ArrayList<>(1);
                    }

                    createdViaBundle = false;
                } else if (activity.viaBundle == null) {
                    activity.viaBundle = new Bundle();
                    currentList = new ArrayList<>();
                    Route route = RouteRepository.getInstance2().getRoute();
                    if (route != null) {
                        if (route.hasVia()) {
                            // The route's via points are copied into the new ArrayList, so adding
                            // to it leaves the route's own list as it is.
                            currentList.addAll(Collections.unmodifiableList(route.via));
                        }

                        activity.viaBundle.putParcelable("com.albetia.smarttruckroute4.au.viaactivity.extra_via_start", route.start);
                        activity.viaBundle.putParcelable("com.albetia.smarttruckroute4.au.viaactivity.extra_via_destination", route.end);
                    }
                    createdViaBundle = true;
                } else {
                    currentList = GpsUtils.getParcelableListFromBundle(activity.viaBundle, "com.albetia.smarttruckroute4.au.viaactivity.extra_via_list", GeoPlace.class);
                    if (currentList == null) {
                        currentList = new ArrayList<>(1);
                    }
                    createdViaBundle = false;
                }

                // The via path runs whenever a via bundle exists at this point; otherwise the
                // itinerary path runs.
                if (activity.viaBundle != null) {
                    // Up to 20 via points are allowed. With 20 already listed, 21 > 20 rejects the
                    // add and shows a dialog. A bundle created by this click is dropped again, so
                    // a rejected add leaves no new bundle behind.
                    if (currentList.size() + 1 > 20) {
                        if (createdViaBundle) {
                            activity.viaBundle = null;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage("The maximum number of Via points has been reached.");
                        builder.setPositiveButton(android.R.string.ok, null);
                        Float zoom = GpsUtils.savedZoom;
                        GpsUtils.showDialog(builder.create());
                        return;
                    }

                    // The list is written into the bundle, and the bundle goes to ViaActivity
                    // inside the intent. Without a launcher nothing is started.
                    if (activity.viaLauncher != null) {
                        Collections.addAll(currentList, places);
                        activity.viaBundle.putParcelableArrayList("com.albetia.smarttruckroute4.au.viaactivity.extra_via_list", currentList);
                        activity.viaLauncher.launch(new Intent(activity, ViaActivity.class)
                            .putExtra("com.albetia.smarttruckroute4.au.viaactivity.extra_via_bundle", activity.viaBundle));
                    }

                    // The activity field is cleared after launching, so later cards show the
                    // normal buttons instead of the via save panel.
                    activity.viaBundle = null;
                } else {
                    // With neither bundle present there is nothing to add to, and the card stays
                    // open.
                    if (activity.itineraryBundle == null) {
                        return;
                    }

                    // Itinerary lists allow up to 22 entries; with 22 present the add is rejected
                    // and the card stays open.
                    if (currentList.size() + 1 > 22) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage("The maximum number of Via points has been reached.");
                        builder.setPositiveButton(android.R.string.ok, null);
                        Float zoom = GpsUtils.savedZoom;
                        GpsUtils.showDialog(builder.create());
                        return;
                    }

                    // An empty itinerary gets the place, then a "Your location" entry inserted at
                    // index 0. That entry is built from the last known location, or from an empty
                    // LatLon when none is known, and is marked with a fixed source tag.
                    if (currentList.isEmpty()) {
                        Collections.addAll(currentList, places);
                        Location location = Application.getLastLocation();
                        if (location == null) {
                            GeoPlace.Builder builder = new GeoPlace.Builder(0);
                            builder.location = new LatLon();
                            builder.sourceTag = "!@YOUR_LOCATION@!";
                            builder.name = "Your location";
                            currentList.add(0, builder.build());
                        } else {
                            GeoPlace.Builder builder = new GeoPlace.Builder(location);
                            builder.sourceTag = "!@YOUR_LOCATION@!";
                            builder.name = "Your location";
                            currentList.add(0, builder.build());
                        }
                    } else {
                        // In a non-empty itinerary the place goes in before the last entry, so the
                        // final stop stays last: [A, B, D] plus C gives [A, B, C, D].
                        GeoPlace lastPlace = (GeoPlace) currentList.remove(currentList.size() - 1);
                        Collections.addAll(currentList, places);
                        currentList.add(lastPlace);
                    }

                    if (activity.itinerariesLauncher != null) {
                        activity.itineraryBundle.putParcelableArrayList("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list", currentList);
                        activity.itinerariesLauncher.launch(new Intent(activity, ItinerariesActivity.class)
                            .putExtra("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_bundle", activity.itineraryBundle));
                    }

                    // Cleared like the via bundle so that the normal buttons return.
                    activity.itineraryBundle = null;
                }

                // The card closes after any add that got this far, whether or not a launcher
                // existed.
                requestCode = null;
                requestCodeHistory = null;
                ((MainActivity) listener).closeInfocard();
            }
        } else if (id == R.id.amenity_row2 || id == R.id.amenity_row3 || id == R.id.amenity_row4) {
            // All three amenity rows open the same dialog with a fixed title and an inflated
            // layout.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(2132017378);
            builder.setView(2131624009);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    @Override
    public final boolean onLongClick(final View v) {
        // A long press jumps between via points instead of single placemarks.
        final int id = v.getId();
        if (id == R.id.previousButton) {
            Placemark p;
            if (placemark != null) {
                // A prevVia of -1 means there is no earlier via point, so the jump goes to
                // placemark 0.
                if (placemark.prevVia == -1) {
                    p = RouteRepository.getInstance2().loadPlacemark(0, false);
                } else {
                    p = RouteRepository.getInstance2().loadPlacemark(placemark.prevVia, false);
                }

                if (p != null && ((MainActivity) listener).selectPlacemark(p)) {
                    requestCode = null;
                    requestCodeHistory = null;
                    ((MainActivity) listener).closeInfocard();
                }
            }

            // Returning true consumes the long press, so the click handler does not also fire.
            return true;
        } else {
            if (id == R.id.nextButton) {
                Placemark p;
                if (placemark != null) {
                    // A nextVia of -1 falls back to the route's last placemark.
                    if (placemark.nextVia == -1) {
                        p = RouteRepository.getInstance2().getLastPlacemark();
                    } else {
                        p = RouteRepository.getInstance2().loadPlacemark(placemark.nextVia, false);
                    }

                    if (p != null && ((MainActivity) listener).selectPlacemark(p)) {
                        requestCode = null;
                        requestCodeHistory = null;
                        ((MainActivity) listener).closeInfocard();
                    }
                }

                return true;
            } else {
                // Other views keep the default long-press handling.
                return false;
            }
        }
    }

    /**
     * Processes activity results: a looked-up geoplace, a POI update,
     * speech input and a street view selection while composing a report.
     *
     * @param requestCode The request code identifying the launcher.
     * @param resultCode  The result code (RESULT_OK or RESULT_CANCELED).
     * @param data        The result intent (may be null).
     */
    public final void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 240 carries a looked-up place. geoPlace is assigned before showFavoritePlace runs,
        // so showPlaceDetails sees a non-empty card and skips its first-place weather and street
        // view queries. The favorite is assigned inline and passed along.
        if (requestCode == 240) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                GeoPlace geoPlaceValue = (GeoPlace) GpsUtils.getParcelableExtraTyped(data, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace", GeoPlace.class);
                if (geoPlaceValue != null) {
                    geoPlace = geoPlaceValue;
                    showFavoritePlace(geoPlaceValue, favorite = (PlaceRecord) GpsUtils.getParcelableExtraTyped(data, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorite", PlaceRecord.class));
                    // This is read after showFavoritePlace, so the intent's id, or -1 when the
                    // extra is absent, replaces the id that method took from the record.
                    geoPlaceId = data.getLongExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", -1L);
                    ((MainActivity) listener).centerMapOn(geoPlaceValue.location);
                }
            }
        } else if (requestCode == 259) {
            // Code 259 asks PoiJobIntentService to fetch the POI again from the server by its
            // numeric id. It needs a POI place and a live activity.
            if (resultCode == Activity.RESULT_OK && geoPlace != null && !TextUtils.isEmpty(geoPlace.poiId)) {
                FragmentActivity activity = getActivity();
                if (!GpsUtils.isActivityGone(activity)) {
                    PoiJobIntentService.startQueryPoiOnServer(activity, Long.parseLong(geoPlace.poiId), true);
                }
            }
        } else if (inComposeMode) {
            // Speech and street view results are used only while composing; when they arrive at
            // any other time they are dropped.
            if (requestCode == 257) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<String> results = data.getStringArrayListExtra("android.speech.extra.RESULTS");
                    // Only the first recognition candidate is used, and a newline follows it so
                    // the next dictation starts on a new line.
                    if (results != null && !results.isEmpty()) {
                        String firstResult = results.get(0);
                        if (!TextUtils.isEmpty(firstResult)) {
                            bodyEditText.append(firstResult);
                            bodyEditText.append("\n");
                        }
                    }
                }
            } else if (requestCode == 258 && resultCode == Activity.RESULT_OK && data != null) {
                // A chosen panorama replaces streetViewInfo and moves the report to its location,
                // rewriting the coordinate link with span index 9.
                StreetViewInfo info = (StreetViewInfo) GpsUtils.getParcelableExtraTyped(data, "com.albetia.smarttruckroute4.au.StreetViewActivity.extra.result.panoramainfo", StreetViewInfo.class);
                if (info != null) {
                    streetViewInfo = info;
                    try {
                        LatLng latLng = info.location;
                        // requireNonNull turns a missing location into the caught exception. In
                        // that case the report keeps its previous position while streetViewInfo
                        // already holds the new panorama.
                        Objects.requireNonNull(latLng);
                        reportLatLon = new LatLon(latLng.latitude, latLng.longitude);
                        SpannableString spannable = new SpannableString(reportLatLon.format(Locale.getDefault()));
                        spannable.setSpan(new InfocardLinkSpan(this, 9), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        reportLocationText.setText(spannable);
                        reportLocationText.setMovementMethod(LinkMovementMethod.getInstance());
                    } catch (NullPointerException exc) {
                    }
                }
            }
        }

    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a non-null bundle restores anything; a fresh fragment keeps its field defaults.
        if (savedInstanceState != null) {
            photoMetadatas = GpsUtils.getParcelableListFromBundle(savedInstanceState, "mPhotoMetadatas", PhotoMetadata.class);
            geoPlace = (GeoPlace) GpsUtils.getParcelableFromBundle(savedInstanceState, "mGeoPlace", GeoPlace.class);
            favorite = (PlaceRecord) GpsUtils.getParcelableFromBundle(savedInstanceState, "mFavorite", PlaceRecord.class);
            placemark = (Placemark) GpsUtils.getParcelableFromBundle(savedInstanceState, "mPlacemark", Placemark.class);
            poiAmenities = (PoiAmenities) GpsUtils.getParcelableFromBundle(savedInstanceState, "mPoiAmenities", PoiAmenities.class);
            restriction = (Restriction) GpsUtils.getParcelableFromBundle(savedInstanceState, "mRestriction", Restriction.class);
            streetViewInfo = (StreetViewInfo) GpsUtils.getParcelableFromBundle(savedInstanceState, "mStreetViewPanoramaInfo", StreetViewInfo.class);
            reportLatLon = (LatLon) GpsUtils.getParcelableFromBundle(savedInstanceState, "mReportLatLon", LatLon.class);
            // Primitive and boxed fields are read only when their key exists, because
            // onSaveInstanceState writes some keys only for non-null values. Absent keys leave
            // defaults such as a null geoPlaceId and a pendingReportId of -1.
            if (savedInstanceState.containsKey("mCreationTime")) {
                creationTime = savedInstanceState.getLong("mCreationTime");
            }

            // The class loader is set before reading the Serializable. From API 34 the typed
            // getSerializable is used; before that, the value is read untyped and kept only if it
            // is a Calendar, so any other type yields null.
            savedInstanceState.setClassLoader(Calendar.class.getClassLoader());
            Serializable serializable;
            if (Build.VERSION.SDK_INT >= 34) {
                // The key spelling "mOccurenceDate" must match the one written in
                // onSaveInstanceState.
                serializable = savedInstanceState.getSerializable("mOccurenceDate", Calendar.class);
            } else {
                Class<Calendar> calendarClass = Calendar.class;
                Serializable stored = savedInstanceState.getSerializable("mOccurenceDate");
                serializable = calendarClass.isInstance(stored) ? (Serializable) Calendar.class.cast(stored) : null;
            }
            occurrenceDate = (Calendar) serializable;

            if (savedInstanceState.containsKey("isInAvoidMode")) {
                inAvoidMode = savedInstanceState.getBoolean("isInAvoidMode");
            }
            if (savedInstanceState.containsKey("isInComposeMode")) {
                inComposeMode = savedInstanceState.getBoolean("isInComposeMode");
            }
            if (savedInstanceState.containsKey("isSearchFrom")) {
                isSearchFrom = savedInstanceState.getBoolean("isSearchFrom");
            }
            if (savedInstanceState.containsKey("mGeoPlaceId")) {
                geoPlaceId = savedInstanceState.getLong("mGeoPlaceId");
            }
            if (savedInstanceState.containsKey("mResId")) {
                resId = savedInstanceState.getInt("mResId");
            }
            if (savedInstanceState.containsKey("mRequestCode")) {
                requestCode = savedInstanceState.getLong("mRequestCode");
            }
            if (savedInstanceState.containsKey("mRequestCodeHistory")) {
                requestCodeHistory = savedInstanceState.getLong("mRequestCodeHistory");
            }
            if (savedInstanceState.containsKey("isParking")) {
                isParking = savedInstanceState.getBoolean("isParking", false);
            }
            if (savedInstanceState.containsKey("pendingReportId")) {
                pendingReportId = savedInstanceState.getLong("pendingReportId", -1L);
            }
        }
    }

    /**
     * Saves all UI state to the bundle so it survives configuration changes
     * and process death. Includes photo metadata, geoPlace, placemark,
     * amenities, mode flags, report data, and street view info.
     *
     * @param outState The bundle to write state into.
     */
    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // Fields are written only when GpsUtils.isActivityGone reports the activity gone or the
        // activity is changing configuration. In any other save, outState holds only what super
        // adds, and the restore paths find none of these keys.
        final Activity activity = getActivity();
        if (GpsUtils.isActivityGone(activity) || activity.isChangingConfigurations()) {
            outState.putLong("mCreationTime", creationTime);
            if (occurrenceDate != null) {
                outState.putSerializable("mOccurenceDate", occurrenceDate);
            }
            outState.putBoolean("isInAvoidMode", inAvoidMode);
            outState.putBoolean("isInComposeMode", inComposeMode);
            outState.putBoolean("isSearchFrom", isSearchFrom);

            if (geoPlace != null) {
                outState.putParcelable("mGeoPlace", geoPlace);
            }

            if (geoPlaceId != null) {
                outState.putLong("mGeoPlaceId", geoPlaceId);
            }

            if (favorite != null) {
                outState.putParcelable("mFavorite", favorite);
            }

            if (placemark != null) {
                outState.putParcelable("mPlacemark", placemark);
            }

            if (null != poiAmenities) {
                outState.putParcelable("mPoiAmenities", poiAmenities);
            }

            if (null != restriction) {
                outState.putParcelable("mRestriction", restriction);
            }

            // putParcelableArrayList needs an ArrayList, so the list is copied into one.
            if (photoMetadatas != null) {
                outState.putParcelableArrayList("mPhotoMetadatas",
                    new ArrayList<>(photoMetadatas));
            }

            outState.putInt("mResId", resId);
            if (reportLatLon != null) {
                outState.putParcelable("mReportLatLon", reportLatLon);
            }

            if (requestCode != null) {
                outState.putLong("mRequestCode", requestCode);
            }

            if (requestCodeHistory != null) {
                outState.putLong("mRequestCodeHistory", requestCodeHistory);
            }

            outState.putBoolean("isParking", isParking);
            outState.putLong("pendingReportId", pendingReportId);

            if (streetViewInfo != null) {
                outState.putParcelable("mStreetViewPanoramaInfo", streetViewInfo);
            }

            // Clickable spans are removed from the card's views before super saves the view state.
            // onViewStateRestored rebuilds them by replaying the show methods.
            GpsUtils.clearClickableSpans(getView(), new EventContext(16));
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Restore priority is compose, restriction, avoid, placemark, then plain place.
            // setComposeMode stamps a new creation time and occurrence date, so the saved values
            // are held in temporaries, written back, and the time text is refreshed from the saved
            // date.
            if (inComposeMode && reportLatLon != null) {
                Calendar tempOccurrenceDate = occurrenceDate;
                long tempCreationTime = creationTime;
                setComposeMode(reportLatLon);
                creationTime = tempCreationTime;
                occurrenceDate = tempOccurrenceDate;
                timeText.setText(formatDateTime(tempOccurrenceDate.getTime()));
                ((MainActivity) listener).centerMapOn(reportLatLon);
            } else if (restriction != null && geoPlace != null) {
                // geoPlace is cleared before each show call, so showPlaceDetails treats the place
                // as a first one and queries weather and street view again.
                GeoPlace tempGeoPlace = geoPlace;
                geoPlace = null;
                showRestrictionPlace(tempGeoPlace, restriction);
                ((MainActivity) listener).centerMapOn(tempGeoPlace.location);
            } else if (inAvoidMode && geoPlace != null) {
                GeoPlace tempGeoPlace = geoPlace;
                geoPlace = null;
                showAvoidPlace(tempGeoPlace);
                ((MainActivity) listener).centerMapOn(tempGeoPlace.location);
            } else if (placemark != null) {
                geoPlace = null;
                showPlacemark(placemark, poiAmenities);
                ((MainActivity) listener).centerMapOn(placemark.position);
            } else if (geoPlace != null) {
                GeoPlace tempGeoPlace = geoPlace;
                geoPlace = null;
                // Places without a POI id are routed by resId to the parking, weather or favorite
                // display. The favorite path gets the restored record, so a null record triggers a
                // new lookup. POI places always use showParkingPlace with the restored amenities.
                if (TextUtils.isEmpty(tempGeoPlace.poiId)) {
                    if (resId == 2131231221) {
                        showParkingPlace(tempGeoPlace, poiAmenities, resId);
                    } else if (resId == 2131231515) {
                        showWeatherPlace(tempGeoPlace);
                    } else {
                        showFavoritePlace(tempGeoPlace, favorite);
                    }
                } else {
                    showParkingPlace(tempGeoPlace, poiAmenities, resId);
                }

                ((MainActivity) listener).centerMapOn(tempGeoPlace.location);
            }

            // By now the show methods have reassigned geoPlace. Photo details are shown only when
            // both the photos and a place exist, and are cleared otherwise.
            if (photoMetadatas != null && geoPlace != null) {
                ((MainActivity) listener).showPlaceDetails(geoPlace, photoMetadatas);
            } else {
                ((MainActivity) listener).showPlaceDetails(null, null);
            }

        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity != null) {
            // adjust pan, keyboard always hidden
            activity.getWindow().setSoftInputMode(35);
        }

    }


    /**
     * Inflates the InfocardFragment layout, reporting inflation failures
     * to the crash reporter before rethrowing them.
     *
     * @param inflater           The layout inflater.
     * @param container          The parent view.
     * @param savedInstanceState Saved state bundle (may be null).
     * @return The root view of the fragment.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        try {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            return inflater.inflate(2131624060, container, false);
        } catch (Exception exc) {
            CrashReporter reporter = new CrashReporter(inflater.getContext());
            reporter.collectDeviceInfo();
            reporter.uncaughtException(Thread.currentThread(), exc);
            // Rethrowing the caught Exception compiles without a throws clause because the try
            // block throws only unchecked exceptions, which Java's precise rethrow recognizes.
            throw exc;
        }
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = view.getContext();

        // Find options views.
        loadingBar = view.findViewById(R.id.loadingBar);
        editButton = view.findViewById(R.id.edit_button);
        // Views wired to this in the block below send their clicks to onClick, which switches on
        // the view id.
        editButton.setOnClickListener(this);
        iconImage = view.findViewById(R.id.icon);
        titleText = view.findViewById(R.id.title);
        view.findViewById(R.id.backButton).setOnClickListener(this);

        Context iconContext = view.getContext();

        // Find info cards views.
        contentPanel = view.findViewById(R.id.info_content);
        notesPanel = view.findViewById(R.id.note_panel);
        notesText = view.findViewById(R.id.note_text);
        notesDivider = view.findViewById(R.id.note_divider);
        viaHintRow = view.findViewById(R.id.viahint_row);
        typeIcon = view.findViewById(R.id.type_icon);
        avoidText = view.findViewById(R.id.avoid_text);
        aliasRow = view.findViewById(R.id.alias_row);
        aliasText = view.findViewById(R.id.alias_text);
        streetViewPanel = view.findViewById(R.id.streetViewPanel);
        streetViewImage = view.findViewById(R.id.streetViewPreview);
        phoneRow = view.findViewById(R.id.phone_row);
        phoneText = view.findViewById(R.id.phone_text);
        reportsPanel = view.findViewById(R.id.reportsPanel);
        reportsText = view.findViewById(R.id.reportsText);
        hoursPanel = view.findViewById(R.id.hoursPanel);
        hoursText = view.findViewById(R.id.hoursText);
        reportsDivider = view.findViewById(R.id.reportsDivider);
        amenitiesHeader = view.findViewById(R.id.amenityHeaderRow);
        amenitiesRowTwo = view.findViewById(R.id.amenity_row2);
        // The three amenity rows are clickable, and each opens the amenity dialog in onClick.
        amenitiesRowTwo.setOnClickListener(this);
        restroomText = view.findViewById(R.id.restroomText);
        showersText = view.findViewById(R.id.showersText);
        dieselText = view.findViewById(R.id.dieselText);
        truckWashText = view.findViewById(R.id.truckWashText);
        scaleText = view.findViewById(R.id.scaleText);
        weighScaleText = view.findViewById(R.id.weighStationText);
        laneText = view.findViewById(R.id.laneText);
        amenityRow = view.findViewById(R.id.amenity_row3);
        amenityRow.setOnClickListener(this);
        noteText = view.findViewById(R.id.noteText);
        amenityRowThree = view.findViewById(R.id.amenity_row4);
        amenityRowThree.setOnClickListener(this);
        parkingSection = view.findViewById(R.id.parkingSection);
        parkingRow = view.findViewById(R.id.parkingRow);
        View parkingLayout = view.findViewById(R.id.timeBar);
        // The parking views live inside the time-bar layout and are looked up there; the icon is
        // found by a raw id.
        parkingIcon = parkingLayout.findViewById(2131427829);
        parkingSummaryText = parkingLayout.findViewById(R.id.parkingSummaryText);
        parkingNextButton = parkingLayout.findViewById(R.id.parkingNextButton);
        parkingList = parkingLayout.findViewById(R.id.parkingSpaceList);
        fuelPricesText = view.findViewById(R.id.fuelPricesText);
        ratingContainer = view.findViewById(R.id.ratingContainer);
        ratingBar = view.findViewById(R.id.ratingBar);
        ratingCountText = view.findViewById(R.id.ratingCountText);
        hoursLinkContainer = view.findViewById(R.id.hoursLinkContainer);
        hoursLinkText = view.findViewById(R.id.hoursLinkText);
        addressRow = view.findViewById(R.id.address_row);
        addressText = view.findViewById(R.id.address_text);
        coordinatesRow = view.findViewById(R.id.coordinates_row);
        weatherText = view.findViewById(R.id.weather_text);
        routeRow = view.findViewById(R.id.route_row);
        viaRow = view.findViewById(R.id.viaRow);
        viaDividerRow = view.findViewById(R.id.viaDividerRow);
        distanceText = view.findViewById(R.id.distance_text);
        actionRow = view.findViewById(R.id.action_row);
        rerouteRow = view.findViewById(R.id.reroute_row);
        favoriteRow = view.findViewById(R.id.favorite_row);
        infoPanel = view.findViewById(R.id.info_panel);
        previousButton = view.findViewById(R.id.previousButton);
        previousButton.setOnClickListener(this);
        // Previous and next take both short and long presses: a short press moves one placemark
        // and a long press moves one via point.
        previousButton.setOnLongClickListener(this);
        nextButton = view.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);
        nextButton.setOnLongClickListener(this);
        avoidPanel = view.findViewById(R.id.avoid_panel);
        view.findViewById(R.id.reroute_button).setOnClickListener(this);
        composePanel = view.findViewById(R.id.compose_buttons);
        addViaButton = view.findViewById(R.id.addViaButton);
        addViaButton.setOnClickListener(this);
        routeButton = view.findViewById(R.id.routeFromButton);
        routeButton.setOnClickListener(this);
        savePanel = view.findViewById(R.id.save_buttons);
        secondaryButton = view.findViewById(R.id.secondaryButton);
        secondaryButton.setOnClickListener(this);
        primaryButton = view.findViewById(R.id.primaryButton);
        primaryButton.setOnClickListener(this);

        // This field holds the view with id streetViewLinkText. The composer's streetViewLinkText
        // field is bound to a different view further below.
        placeLinkText = view.findViewById(R.id.streetViewLinkText);

        // Tint the amenity icons.
        int color = ContextCompat.getColor(iconContext, 2131099696);
        // One color and the SRC_IN mode tint every amenity icon. A null drawable leaves its view
        // without an icon rather than failing.
        Integer colorint = color;
        Float zoom = GpsUtils.savedZoom;
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        Drawable drawable = GpsUtils.getTintedDrawable(iconContext, 2131231416, colorint, mode);
        if (drawable != null) {
            restroomText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        Drawable drawable1 = GpsUtils.getTintedDrawable(iconContext, 2131231415, color, mode);
        if (drawable1 != null) {
            showersText.setCompoundDrawablesWithIntrinsicBounds(drawable1, null, null, null);
        }
        Drawable drawable2 = GpsUtils.getTintedDrawable(iconContext, 2131231412, color, mode);
        if (drawable2 != null) {
            dieselText.setCompoundDrawablesWithIntrinsicBounds(drawable2, null, null, null);
        }
        Drawable drawable3 = GpsUtils.getTintedDrawable(iconContext, 2131231413, color, mode);
        if (drawable3 != null) {
            truckWashText.setCompoundDrawablesWithIntrinsicBounds(drawable3, null, null, null);
        }
        Drawable drawable4 = GpsUtils.getTintedDrawable(iconContext, 2131231410, color, mode);
        if (drawable4 != null) {
            scaleText.setCompoundDrawablesWithIntrinsicBounds(drawable4, null, null, null);
        }
        Drawable drawable5 = GpsUtils.getTintedDrawable(iconContext, 2131231414, color, mode);
        if (drawable5 != null) {
            weighScaleText.setCompoundDrawablesWithIntrinsicBounds(drawable5, null, null, null);
        }
        Drawable drawable6 = GpsUtils.getTintedDrawable(iconContext, 2131231409, color, mode);
        if (drawable6 != null) {
            ((ImageView) view.findViewById(2131427974)).setImageDrawable(drawable6);
        }
        Drawable drawable7 = GpsUtils.getTintedDrawable(iconContext, 2131231411, color, mode);
        if (drawable7 != null) {
            ((ImageView) view.findViewById(2131427976)).setImageDrawable(drawable7);
        }
        Drawable drawable8 = GpsUtils.getTintedDrawable(iconContext, 2131231408, color, mode);
        if (drawable8 != null) {
            fuelPricesText.setCompoundDrawablesWithIntrinsicBounds(drawable8, null, null, null);
        }

        // Turn the static link texts into clickable spans.
        TextView linkView = view.findViewById(2131428032);
        // Each static label is rebuilt as a SpannableString with one span across its whole text.
        // InfocardLinkSpan gets a distinct index per label (5, 6, 7, 8, 10, 11), and four labels
        // use dedicated span classes. Without LinkMovementMethod the spans would not receive taps.
        SpannableString linkString = new SpannableString(linkView.getText().toString());
        linkString.setSpan(new InfocardLinkSpan(this, 5), 0, linkString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkView.setText(linkString);
        linkView.setMovementMethod(LinkMovementMethod.getInstance());
        streetViewRow = view.findViewById(2131428000);
        TextView linkView1 = view.findViewById(2131428001);
        SpannableString linkString1 = new SpannableString(linkView1.getText().toString());
        linkString1.setSpan(new InfocardLinkSpan(this, 6), 0, linkString1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkView1.setText(linkString1);
        linkView1.setMovementMethod(LinkMovementMethod.getInstance());
        TextView linkView2 = view.findViewById(2131428025);
        SpannableString linkString2 = new SpannableString(linkView2.getText().toString());
        linkString2.setSpan(new InfocardLinkSpan(this, 7), 0, linkString2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkView2.setText(linkString2);
        linkView2.setMovementMethod(LinkMovementMethod.getInstance());
        TextView linkView3 = view.findViewById(2131428026);
        SpannableString linkString3 = new SpannableString(linkView3.getText().toString());
        linkString3.setSpan(new InfocardLinkSpan(this, 8), 0, linkString3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkView3.setText(linkString3);
        linkView3.setMovementMethod(LinkMovementMethod.getInstance());
        TextView linkView4 = view.findViewById(2131428023);
        SpannableString linkString4 = new SpannableString(linkView4.getText().toString());
        linkString4.setSpan(new InfocardLinkSpan(this, 10), 0, linkString4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkView4.setText(linkString4);
        linkView4.setMovementMethod(LinkMovementMethod.getInstance());
        TextView linkView5 = view.findViewById(2131427987);
        SpannableString linkString5 = new SpannableString(linkView5.getText().toString());
        linkString5.setSpan(new InfoDialogSpan(this), 0, linkString5.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkView5.setText(linkString5);
        linkView5.setMovementMethod(LinkMovementMethod.getInstance());
        TextView linkView6 = view.findViewById(2131428020);
        SpannableString linkString6 = new SpannableString(linkView6.getText().toString());
        linkString6.setSpan(new InfocardLinkSpan(this, 11), 0, linkString6.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkView6.setText(linkString6);
        linkView6.setMovementMethod(LinkMovementMethod.getInstance());
        TextView linkView7 = view.findViewById(2131428031);
        SpannableString linkString7 = new SpannableString(linkView7.getText().toString());
        linkString7.setSpan(new PlaceRemoveSpan(this), 0, linkString7.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkView7.setText(linkString7);
        linkView7.setMovementMethod(LinkMovementMethod.getInstance());
        TextView linkView8 = view.findViewById(2131427966);
        SpannableString linkString8 = new SpannableString(linkView8.getText().toString());
        linkString8.setSpan(new EditDialogSpan(this), 0, linkString8.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkView8.setText(linkString8);
        linkView8.setMovementMethod(LinkMovementMethod.getInstance());
        TextView linkView9 = view.findViewById(2131428016);
        SpannableString linkString9 = new SpannableString(linkView9.getText().toString());
        linkString9.setSpan(new PoiLinkSpan(this), 0, linkString9.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkView9.setText(linkString9);
        linkView9.setMovementMethod(LinkMovementMethod.getInstance());
        TextView linkView10 = view.findViewById(2131428029);
        SpannableString linkString10 = new SpannableString(linkView10.getText().toString());
        linkString10.setSpan(new ShapesLinkSpan(this), 0, linkString10.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkView10.setText(linkString10);
        linkView10.setMovementMethod(LinkMovementMethod.getInstance());

        // Find compose mode views and attach listeners.
        Context ctx = view.getContext();
        // Subjects come from a string array. Report validation treats position 0 as "no subject",
        // so the array's first entry must not be a real subject.
        ArrayAdapter subjectsAdapter = new ResultItemAdapter(ctx, 2131624285, android.R.id.text1, getResources().getStringArray(2130903059), 1);
        subjectsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        composeContainer = view.findViewById(R.id.compose_container);
        scrollView = view.findViewById(R.id.scrollView);
        subjectSpinner = view.findViewById(R.id.subject_Spinner);
        subjectSpinner.setAdapter(subjectsAdapter);
        timeText = view.findViewById(R.id.hoursLinkTextView);
        timeText.setCompoundDrawablesWithIntrinsicBounds(null, null,
            GpsUtils.getTintedDrawable(ctx, 2131231427, Integer.valueOf(ContextCompat.getColor(ctx, 2131099761)), mode), null);
        // Taps on the occurrence date go to IndexedClickListener with index 0.
        timeText.setOnClickListener(new IndexedClickListener(this, 0));
        bodyEditText = view.findViewById(R.id.edit_Text);
        reportLocationText = view.findViewById(R.id.time_Text);
        streetViewLinkText = view.findViewById(R.id.time_text);
        reportButton = view.findViewById(R.id.reportButton);
        reportButton.setOnClickListener(this);
        view.findViewById(R.id.cancelButton).setOnClickListener(this);
        // The mic button appears only when a speech recognizer is installed; otherwise it is
        // hidden and never gets a listener.
        if (SpeechRecognizer.isRecognitionAvailable(ctx)) {
            View micButton = (ImageButton) view.findViewById(R.id.mic_button);
            micButton.setVisibility(View.VISIBLE);
            micButton.setOnClickListener(this);
        } else {
            view.findViewById(R.id.mic_button).setVisibility(View.GONE);
        }

        // Register to receive messages.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.report_intent_service");
        filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
        filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.weathergov_intent_service");
        filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.geocoder_intent_service");
        filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.mapshapes_intent_service");
        filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service");
        // LocalBroadcastManager delivers only in-process broadcasts. The receiver stays registered
        // until onDestroyView, so job results reach this card only between these two callbacks.
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter);

        // Hide views until content is shown.
        iconImage.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        contentPanel.setVisibility(View.GONE);
        composeContainer.setVisibility(View.GONE);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // getContext returns null once the fragment is detached, and then the unregister is
        // skipped.
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Displays a place selected from search results or a map marker tap.
     * If the place belongs to a route placemark, the placemark is shown instead.
     * Otherwise sets up the favorite details, or queries them when unknown.
     *
     * @param place  The place to display.
     * @param record The favorite record of the place (may be null).
     * @return False if a matching route placemark was shown instead, true otherwise.
     */
    public final boolean showFavoritePlace(final GeoPlace place, final PlaceRecord record) {
        // Avoid and compose modes are left before anything is drawn, so the restore and location
        // logic sees plain-place mode.
        inAvoidMode = false;
        inComposeMode = false;
        composeContainer.setVisibility(View.GONE);
        contentPanel.setVisibility(View.VISIBLE);

        MainActivity mainActivity = (MainActivity) listener;
        // With a route loaded and no via or itinerary edit open, a place that equals a placemark's
        // place is shown as that placemark instead. The scan is linear over all placemarks and
        // stops at the first match.
        if (mainActivity.itineraryBundle == null && mainActivity.viaBundle == null && RouteRepository.getInstance2().hasRoute()) {
            for (Placemark placemark : (List<Placemark>) RouteRepository.getInstance2().loadPlacemarks()) {
                if (place.equals(placemark.geoPlace)) {
                    this.showPlacemark(placemark, this.poiAmenities);
                    return false;
                }
            }
        }

        // showPlaceDetails resets the shared state and fills the common rows, so the favorite
        // fields below must be set after it.
        showPlaceDetails(place);
        Context context = getContext();
        LatLon latLon = null;
        // For an unknown record, the spinner shows and the favorite lookup is enqueued; its answer
        // arrives through the broadcast receiver. favorite and geoPlaceId stay null until then.
        if (record == null) {
            loadingBar.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);
            streetViewRow.setVisibility(View.GONE);
            geoPlaceId = null;
            favorite = null;
            if (context != null) {
                GeoPlacesJobIntentService.enqueueQueryFavorite(context, place);
            }
        } else {
            favorite = record;
            this.geoPlaceId = record.id;

            editButton.setImageResource(2131231454);
            loadingBar.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
            streetViewRow.setVisibility(View.VISIBLE);

            int color = record.color;
            // getIdentifier is called with null type and package, so record.drawable must be a
            // full "package:type/name" reference. A failed lookup, or a missing context, gives 0
            // and falls back to a default icon.
            int iconRes = context == null ? 0 : context.getResources().getIdentifier(record.drawable, null, null);
            int iconId = iconRes == 0 ? 2131230954 : iconRes;
            typeIcon.setImageResource(iconId);
            typeIcon.setColorFilter(color);
            String notes = record.notes;
            if (TextUtils.isEmpty(notes)) {
                aliasRow.setVisibility(View.GONE);
                aliasText.setText(null);
            } else {
                aliasRow.setVisibility(View.VISIBLE);
                aliasText.setText(notes);
                // Every Linkify pattern is applied to the notes, so web addresses, emails and
                // phone numbers in them become tappable.
                aliasText.setAutoLinkMask(Linkify.ALL);
            }
        }

        // A name that only holds coordinates is parsed back into a position.
        if (!TextUtils.isEmpty(place.name)) {
            // Checksums.coordinatePattern must match the whole name and expose two groups. Numbers
            // that fail to parse leave latLon null.
            Matcher matcher = Checksums.coordinatePattern.matcher(place.name);
            if (matcher.matches() && matcher.groupCount() >= 2) {
                String s1 = matcher.group(1);
                String s2 = matcher.group(2);
                if (s1 != null && s2 != null) {
                    try {
                        latLon = new LatLon(Double.parseDouble(s1), Double.parseDouble(s2));
                    } catch (NumberFormatException exc) {
                    }
                }
            }
        }

        // A place with no address, whose name parses to exactly its own location, gets the link
        // with span index 12 in avoidText in place of the address lines.
        if (TextUtils.isEmpty(place.address) && place.location.equals(latLon)) {
            viaHintRow.setVisibility(View.VISIBLE);
            SpannableString spannableString = new SpannableString(getString(2132017717));
            spannableString.setSpan(
                new InfocardLinkSpan(this, 12),
                0,
                spannableString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            avoidText.setText(spannableString);
            avoidText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Returns true both when a record was shown and when its lookup was enqueued.
        return true;
    }

    /**
     * Displays a place with the weather icon and refreshes its weather
     * when another place was shown before.
     *
     * @param place The place to display.
     */
    public final void showWeatherPlace(final GeoPlace place) {
        FragmentActivity activity = getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            inAvoidMode = false;
            inComposeMode = false;
            composeContainer.setVisibility(View.GONE);
            contentPanel.setVisibility(View.VISIBLE);
            // Captured before showPlaceDetails replaces geoPlace.
            boolean wasEmpty = geoPlace == null;

            showPlaceDetails(place);
            // Set after showPlaceDetails, which resets resId to 0.
            this.resId = 2131231515;
            iconImage.setImageDrawable(GpsUtils.getTintedDrawable(activity, 2131231515,
                null, PorterDuff.Mode.SRC_IN));
            loadingBar.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            streetViewRow.setVisibility(View.GONE);
            // Weather places carry no favorite, so the edit button and the street view row stay
            // hidden.
            this.geoPlaceId = null;
            this.favorite = null;
            iconImage.setVisibility(View.VISIBLE);
            // showPlaceDetails already queried the weather for a first place
            if (!wasEmpty) {
                weatherText.setText(null);
                LatLon latLon = geoPlace.location;
                WeatherGovJobIntentService.enqueueWeatherQuery(
                    activity, latLon.latitude, latLon.longitude);
            }
        }
    }

    /**
     * Displays detailed information about a route placemark (step, via, or place).
     * Populates enabled/disabled state for prev/next buttons, the direction icon,
     * instruction text, notes, and distance rows.
     *
     * @param placemark    The placemark to display.
     * @param poiAmenities Amenities of the placemark's POI (may be null).
     */
    public final void showPlacemark(final Placemark placemark, final PoiAmenities poiAmenities) {
        FragmentActivity activity = getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            inAvoidMode = false;
            inComposeMode = false;
            composeContainer.setVisibility(View.GONE);
            contentPanel.setVisibility(View.VISIBLE);
            // Both navigation buttons are enabled on every call; some placemark types disable one
            // of them below.
            previousButton.setEnabled(true);
            nextButton.setEnabled(true);
            // Captured before any showPlaceDetails call inside the switch, because that method
            // sets this.placemark to null.
            boolean firstMarker = this.placemark == null;

            boolean hideFavorite = false;
            int type = placemark.type;
            StyleSpan boldSpan = this.boldSpan;
            LatLon latLon = placemark.position;
            GeoPlace geoPlace = placemark.geoPlace;
            switch (type) {
                // Type 12 shows place details, building a place named by its coordinates when the
                // placemark has none, and swaps the action row for the reroute row.
                case 12:
                    if (geoPlace == null) {
                        GeoPlace.Builder builder = new GeoPlace.Builder(0);
                        builder.name = latLon.format(Locale.getDefault());
                        builder.location = latLon;
                        showPlaceDetails(builder.build());
                    } else {
                        showPlaceDetails(geoPlace);
                    }

                    iconImage.setImageDrawable(GpsUtils.getManeuverIcon(activity, placemark,
                        ContextCompat.getColor(activity, 2131099795)));
                    actionRow.setVisibility(View.GONE);
                    rerouteRow.setVisibility(View.VISIBLE);
                    break;
                // These types show the placemark's place and request street view every time; next
                // is disabled and the favorite row hidden. showPlaceDetails reads the place's
                // title, so these placemarks need a place.
                case 8:
                case 9:
                case 90000:
                case 90001:
                case 90002:
                case 90003:
                case 90004:
                case 90005:
                case 90006:
                case 90007:
                case 90008:
                case 90009:
                case 90010:
                    showPlaceDetails(geoPlace);
                    ((MainActivity) listener).showStreetView(placemark);
                    iconImage.setImageDrawable(GpsUtils.getTintedDrawable(activity, 2131231559, null, PorterDuff.Mode.SRC_IN));
                    actionRow.setVisibility(View.GONE);
                    nextButton.setEnabled(false);
                    favoriteRow.setVisibility(View.GONE);
                    break;
                case 130000:
                case 130001:
                case 130002:
                case 130003:
                case 130004:
                case 130005:
                case 130006:
                case 130007:
                case 140000:
                case 140001:
                case 140002:
                case 140003:
                case 140004:
                case 140005:
                case 140006:
                case 140007:
                    // These types disable the previous button and hide the favorite row, then
                    // continue into the default branch.
                    previousButton.setEnabled(false);
                    hideFavorite = true;
                    // fall through
                default:
                    // The default branch shows a maneuver. Place state is cleared, the title
                    // becomes the instruction text built with the road-name and shield settings,
                    // and most place rows are hidden.
                    this.geoPlace = null;
                    this.resId = 0;
                    this.reportLatLon = null;
                    this.streetViewInfo = null;
                    iconImage.setImageDrawable(GpsUtils.getManeuverIcon(activity,
                        placemark,
                        ContextCompat.getColor(activity, 2131099795))
                    );

                    titleText.setText(GpsUtils.buildInstructionText(
                        activity,
                        placemark,
                        SettingsPrefs.isAlternateRoadNames(activity),
                        SettingsPrefs.isShowBigHighwayShields(activity),
                        boldSpan),
                        TextView.BufferType.SPANNABLE);
                    viaHintRow.setVisibility(View.GONE);
                    avoidText.setText(null);
                    avoidText.setHint(2132017718);
                    aliasRow.setVisibility(View.GONE);
                    aliasText.setText(null);
                    phoneRow.setVisibility(View.GONE);
                    phoneText.setText(null);
                    phoneText.setMovementMethod(null);
                    ratingContainer.setVisibility(View.GONE);
                    hoursLinkContainer.setVisibility(View.GONE);
                    hoursLinkText.setMovementMethod(null);
                    addressRow.setVisibility(View.GONE);
                    addressText.setText(null);
                    coordinatesRow.setVisibility(View.GONE);
                    routeRow.setVisibility(View.GONE);
                    viaRow.setVisibility(View.VISIBLE);
                    // The via divider shows only when the placemark has a place.
                    viaDividerRow.setVisibility(geoPlace == null ? View.GONE : View.VISIBLE);
                    streetViewPanel.setVisibility(View.VISIBLE);
                    streetViewImage.setVisibility(View.VISIBLE);

                    // The coordinates become a link with span index 14.
                    SpannableString spannableString = new SpannableString(latLon.format(Locale.getDefault()));
                    spannableString.setSpan(
                        new InfocardLinkSpan(this, 14),
                        0,
                        spannableString.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    distanceText.setText(spannableString);
                    distanceText.setMovementMethod(LinkMovementMethod.getInstance());
                    actionRow.setVisibility(View.VISIBLE);
                    rerouteRow.setVisibility(View.GONE);
                    favoriteRow.setVisibility(hideFavorite ? View.GONE : View.VISIBLE);
                    // Street view is requested only for the first placemark shown on this card.
                    if (firstMarker) {
                        ((MainActivity) listener).showStreetView(placemark);
                    }
            }

            // Stored after the switch because showPlaceDetails, which some branches call, sets
            // placemark to null.
            this.placemark = placemark;
            loadingBar.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            streetViewRow.setVisibility(View.GONE);
            this.geoPlaceId = null;
            this.favorite = null;
            iconImage.setVisibility(View.VISIBLE);

            GeoPlace placemarkPlace = this.placemark.geoPlace;
            // Ratings come from "totalReviews" and "avgRating" in the place extras. Both must be
            // present, because the -1 defaults hide the stars.
            if (placemarkPlace != null && !TextUtils.isEmpty(placemarkPlace.extras)) {
                try {
                    JSONObject json = new JSONObject(this.placemark.geoPlace.extras);
                    int totalReviews = json.optInt("totalReviews", -1);
                    // A missing rating defaults to -1, which hides the stars. A non-numeric
                    // avgRating throws NumberFormatException, which is caught below.
                    double avgRating = Double.parseDouble(json.optString("avgRating", "-1.0"));
                    if (totalReviews != -1 && avgRating != -1.0d) {
                        showRating(totalReviews, avgRating);
                    } else {
                        ratingContainer.setVisibility(View.GONE);
                    }
                } catch (JSONException | NumberFormatException exc) {
                }
            } else {
                ratingContainer.setVisibility(View.GONE);
            }

            String addNotes = "!@PLACEHOLDER@! Add notes";
            CharSequence str = "";
            // A distToNext of 0 shows only the via notes line. Any other value shows the distance
            // lines and the type-specific extras.
            if (this.placemark.distToNext == 0.0d) {
                if (this.placemark.geoPlace != null) {
                    try {
                        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(activity, 2131099748));
                        JSONObject json = TextUtils.isEmpty(this.placemark.geoPlace.extras) ? new JSONObject("{}") : new JSONObject(this.placemark.geoPlace.extras);

                        String viaNotes = json.optString("viaNotes", "");
                        String formattedText = !TextUtils.isEmpty(viaNotes)
                            ? "!@PLACEHOLDER@! " + viaNotes
                            : addNotes;
                        // The 15-character token "!@PLACEHOLDER@!" is covered on screen by an
                        // IconSpan spanning exactly those 15 characters, and the whole line links
                        // with index 15.
                        int placeholderIndex = TextUtils.indexOf(formattedText, "!@PLACEHOLDER@!");

                        SpannableString spannable = new SpannableString(formattedText);
                        spannable.setSpan(
                            new IconSpan(activity,
                                2131231437,
                                ContextCompat.getColor(activity, 2131099761)),
                            placeholderIndex,
                            placeholderIndex + 15,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(
                            new InfocardLinkSpan(this, 15),
                            0,
                            spannable.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str = GpsUtils.highlightText(spannable, spannable, foregroundColorSpan);
                    } catch (JSONException exc) {
                    }
                }

                // An empty result, for example a placemark without a place, hides the notes panel.
                if (TextUtils.isEmpty(str)) {
                    notesPanel.setVisibility(View.GONE);
                    notesText.setText(null);
                    notesDivider.setVisibility(View.GONE);
                } else {
                    notesText.setText(str);
                    notesText.setMovementMethod(LinkMovementMethod.getInstance());
                    notesPanel.setVisibility(View.VISIBLE);
                    notesDivider.setVisibility(View.VISIBLE);
                }
            } else {
                boolean useMetric = SettingsPrefs.isUseMetric(activity);
                // The formats receive the token as their argument. TextUtils.replace then swaps it
                // for a spanned distance, keeping the bold span that getString would drop.
                String instructionFormat = this.getString(2132017743, "!@PLACEHOLDER@!");
                String viaFormat = this.getString(2132017742, "!@PLACEHOLDER@!");
                String destFormat = this.getString(2132017741, "!@PLACEHOLDER@!");
                String token = "!@PLACEHOLDER@!";
                CharSequence[] values;

                values = new CharSequence[]{GpsUtils.formatDistance(activity, this.placemark.distToNext, useMetric, true, false, boldSpan)};
                str = TextUtils.replace(instructionFormat, new String[]{token}, values);
                // A via line appears only when a via point lies ahead.
                if (this.placemark.distToNextVia > 0.0d) {
                    str = TextUtils.concat(str, "\n");
                    values = new CharSequence[]{GpsUtils.formatDistance(activity, this.placemark.distToNextVia, useMetric, true, false, boldSpan)};
                    str = TextUtils.concat(str, TextUtils.replace(viaFormat, new String[]{token}, values));
                }

                str = TextUtils.concat(str, "\n");
                values = new CharSequence[]{GpsUtils.formatDistance(activity, this.placemark.distToDest, useMetric, true, false, boldSpan)};
                str = TextUtils.concat(str, TextUtils.replace(destFormat, new String[]{token}, values));
                // Type 12 with a place adds a layover line (link 16) and a notes line (link 17),
                // each led by an icon over the token.
                if (this.placemark.type == 12 && this.placemark.geoPlace != null) {
                    try {
                        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(activity, 2131099748));
                        JSONObject json = TextUtils.isEmpty(this.placemark.geoPlace.extras)
                            ? new JSONObject("{}")
                            : new JSONObject(this.placemark.geoPlace.extras);

                        // A "layoverMins" above 0 is formatted; 0 or a missing key gives the "Add
                        // layover" prompt.
                        int layoverMinutes = json.optInt("layoverMins", 0);
                        CharSequence layoverText;
                        if (layoverMinutes > 0) {
                            values = new CharSequence[]{GpsUtils.formatDurationMinutes(activity, layoverMinutes, true, boldSpan)};
                            layoverText = TextUtils.replace(this.getString(2132018751, "!@PLACEHOLDER@!"), new String[]{"!@PLACEHOLDER@!"}, values);
                        } else {
                            layoverText = "Add layover";
                        }

                        CharSequence log = TextUtils.concat("!@PLACEHOLDER@! ", layoverText);
                        int placeholderIndex = TextUtils.indexOf(log, "!@PLACEHOLDER@!");
                        SpannableString spannable = new SpannableString(log);
                        spannable.setSpan(
                            new IconSpan(activity,
                                2131231404,
                                ContextCompat.getColor(activity, 2131099761)),
                            placeholderIndex,
                            placeholderIndex + 15,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(
                            new InfocardLinkSpan(this, 16),
                            0,
                            spannable.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str = TextUtils.concat(str, "\n");
                        str = TextUtils.concat(str, GpsUtils.highlightText(spannable, spannable, foregroundColorSpan));

                        String viaNotes = json.optString("viaNotes", "");
                        String viaNoteText = !TextUtils.isEmpty(viaNotes)
                            ? "!@PLACEHOLDER@! " + viaNotes
                            : addNotes;
                        int noteIndex = TextUtils.indexOf(viaNoteText, "!@PLACEHOLDER@!");
                        SpannableString noteSpannable = new SpannableString(viaNoteText);
                        noteSpannable.setSpan(
                            new IconSpan(activity,
                                2131231437,
                                ContextCompat.getColor(activity, 2131099761)),
                            noteIndex,
                            noteIndex + 15,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        noteSpannable.setSpan(
                            new InfocardLinkSpan(this, 17),
                            0,
                            noteSpannable.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str = TextUtils.concat(str, "\n");
                        str = TextUtils.concat(str, GpsUtils.highlightText(noteSpannable, noteSpannable, foregroundColorSpan));
                    } catch (JSONException ex) {
                    }
                }

                // A positive layoverTime adds a line for timeToDest plus layoverTime; for example,
                // 90 and 30 give 120 minutes to format.
                if (this.placemark.layoverTime > 0) {
                    values = new CharSequence[]{GpsUtils.formatDurationMinutes(
                        activity, this.placemark.timeToDest + this.placemark.layoverTime, false, boldSpan)};
                    CharSequence layoverArgsText = TextUtils.replace(this.getString(
                        2132018765, "!@PLACEHOLDER@!"), new String[]{"!@PLACEHOLDER@!"}, values);
                    CharSequence formattedText = TextUtils.concat("!@PLACEHOLDER@! ", layoverArgsText);
                    int placeholderIndex = TextUtils.indexOf(formattedText, "!@PLACEHOLDER@!");
                    SpannableString spannable = new SpannableString(formattedText);
                    spannable.setSpan(
                        new IconSpan(activity,
                            2131231450,
                            ContextCompat.getColor(activity, 2131099761)),
                        placeholderIndex,
                        placeholderIndex + 15,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ForegroundColorSpan log1 = new ForegroundColorSpan(ContextCompat.getColor(activity, 2131099748));
                    str = TextUtils.concat(str, "\n");
                    str = TextUtils.concat(str, GpsUtils.highlightText(spannable, spannable, log1));
                }

                notesText.setText(str);
                notesText.setMovementMethod(LinkMovementMethod.getInstance());
                notesPanel.setVisibility(View.VISIBLE);
                notesDivider.setVisibility(View.VISIBLE);
            }

            avoidPanel.setVisibility(View.GONE);
            composePanel.setVisibility(View.GONE);
            savePanel.setVisibility(View.GONE);
            infoPanel.setVisibility(View.VISIBLE);
            // The amenities passed in replace this.poiAmenities, and the POI query below checks
            // the field after this call.
            this.showAmenities(poiAmenities);
            // Weather and POI amenities are queried only for the first placemark, and amenities
            // only when none were passed and the place has a POI id. A non-numeric id is ignored.
            // The job id must match every other PoiJobIntentService enqueue.
            if (firstMarker) {
                weatherText.setText(null);
                WeatherGovJobIntentService.enqueuePlacemarkQuery(activity, this.placemark);
                if (this.poiAmenities == null && geoPlace != null) {
                    String poiId = geoPlace.poiId;
                    if (poiId != null) {
                        try {
                            long longValue = Long.parseLong(poiId);
                            Object lock = PoiJobIntentService.cacheLock;
                            Context applicationContext = activity.getApplicationContext();
                            Intent intent = new Intent(applicationContext, PoiJobIntentService.class);
                            intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.query_poi_AMENITIES");
                            intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.bundle",
                                GpsUtils.createBundle(Long.valueOf(longValue), "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.extra.param_poiid"));
                            JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647, intent);
                        } catch (NumberFormatException exc) {
                        }
                    }
                }
            }

            // this.geoPlace is set only by branches that called showPlaceDetails. A "favoriteId"
            // other than -1 in its extras, such as "42", triggers a new favorite lookup. A missing
            // key defaults to "-1", and then nothing is queried.
            if (this.geoPlace != null && !TextUtils.isEmpty(this.geoPlace.extras)) {
                try {
                    JSONObject json = new JSONObject(this.geoPlace.extras);

                    String favoriteIdValue = json.optString("favoriteId", "-1");
                    long favoriteId = Long.parseLong(favoriteIdValue);
                    if (favoriteId != -1L) {
                        this.geoPlaceId = null;
                        this.favorite = null;
                        GeoPlacesJobIntentService.enqueueQueryFavorite(activity, this.geoPlace);
                    }
                } catch (JSONException | NumberFormatException exc) {
                }
            }
        }
    }

    /**
     * Displays a POI place with its amenity details and rating (if available),
     * and queries its favorite state.
     *
     * @param place        The place to display.
     * @param poiAmenities Amenities of the place (may be null).
     * @param resId        Resource ID of the marker icon.
     */
    public final void showParkingPlace(final GeoPlace place, final PoiAmenities poiAmenities, final int resId) {
        FragmentActivity activity = getActivity();

        if (!GpsUtils.isActivityGone(activity)) {
            inAvoidMode = false;
            inComposeMode = false;
            composeContainer.setVisibility(View.GONE);
            contentPanel.setVisibility(View.VISIBLE);
            showPlaceDetails(place);
            // Set after showPlaceDetails, which resets resId to 0.
            this.resId = resId;
            showAmenities(poiAmenities);

            // As in showFavoritePlace without a record, every call shows the spinner and enqueues
            // a favorite lookup.
            loadingBar.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);
            streetViewRow.setVisibility(View.GONE);
            geoPlaceId = null;
            favorite = null;
            GeoPlacesJobIntentService.enqueueQueryFavorite(activity, place);

            String name = place.name;
            String extras = place.extras;
            // One exact place name shows a fixed message as a toast and also speaks it through
            // TextToSpeechService.
            if ("Walmart w/ Truck Parking".equals(name)) {
                String parkingInfo = getString(2132019049);
                Toast.makeText(activity, parkingInfo, Toast.LENGTH_SHORT).show();
                TextToSpeechService.speakText(activity, 0, parkingInfo);
            }

            // showPlaceDetails hid the route row; isParking decides whether it comes back.
            routeRow.setVisibility(isParking ? View.VISIBLE : View.GONE);

            try {
                // Ratings are skipped when extras are empty, or for the one resId that also
                // disables editing. Missing keys or unparsable JSON hide the rating row.
                if (TextUtils.isEmpty(extras) || this.resId == 2131231137) {
                    ratingContainer.setVisibility(View.GONE);
                    return;
                }

                JSONObject json = new JSONObject(extras);

                int totalReviews = json.optInt("totalReviews", -1);
                double avgRating = Double.parseDouble(json.optString("avgRating", "-1.0"));

                if (totalReviews == -1 || avgRating == -1.0) {
                    ratingContainer.setVisibility(View.GONE);
                    return;
                }

                showRating(totalReviews, avgRating);
            } catch (JSONException | NumberFormatException exc) {
                ratingContainer.setVisibility(View.GONE);
            }
        }
    }

    public final void showRating(final int totalReviews, final double avgRating) {
        // The bar receives the average as a float, unrounded.
        ratingBar.setRating((float) avgRating);
        // getQuantityString picks the plural form for totalReviews and formats the count into it.
        // The result is wrapped in parentheses and linked with index 13.
        String ratingText = UiHelpers.appendTwo(new StringBuilder("("), getResources().getQuantityString(2131886089, totalReviews, totalReviews), ")");
        SpannableString spannableString = new SpannableString(ratingText);
        spannableString.setSpan(
            new InfocardLinkSpan(this, 13),
            0,
            spannableString.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ratingCountText.setText(spannableString);
        ratingCountText.setMovementMethod(LinkMovementMethod.getInstance());
        ratingContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Displays a place that has a vehicle, hazmat, weight, size or trailer restriction.
     * No action buttons are shown; only the detail text is visible.
     *
     * @param place        The place to display.
     * @param restriction  The restriction data to format.
     */
    public final void showRestrictionPlace(final GeoPlace place, final Restriction restriction) {
        FragmentActivity activity = getActivity();
        if (GpsUtils.isActivityGone(activity)) {
            return;
        }
        // showPlaceDetails runs first and resets the shared fields; restriction is stored
        // afterwards so that the restore paths can rebuild this view.
        showPlaceDetails(place);
        this.inAvoidMode = false;
        this.inComposeMode = false;

        this.restriction = restriction;
        // Lines are joined with "\n" only after the first one, so the text never starts with a
        // blank line.
        StringBuilder sb = new StringBuilder();

        // typeCode is a bit set: 8 for trucks, 4 for buses, 2 for RVs and 1 for cars. For example,
        // 12 gives "No Trucks Allowed\nNo Buses Allowed".
        Integer v = restriction.typeCode;
        if (v != null && v != 0) {
            if ((v & 8) != 0) {
                sb.append("No Trucks Allowed");
            }

            if ((v & 4) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("No Buses Allowed");
            }

            if ((v & 2) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("No RVs Allowed");
            }

            if ((v & 1) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("No Cars Allowed");
            }
        }

        List distances = Collections.unmodifiableList(restriction.distances);
        String str;
        // weightLimit is read here as a direction code. 1 means both directions; 2 or 3 take a
        // compass direction from the first entry of distances. The direction line waits in str and
        // is appended last.
        v = restriction.weightLimit;
        if (v != null) {
            if (v == 1) {
                str = "Direction: Both";
            } else if (v == 2 || v == 3) {
                Double dist = (Double) distances.get(0);
                if (dist != null) {
                    str = "Direction: " + GpsUtils.getCompassDirection(activity, dist);
                } else {
                    str = null;
                }
            } else {
                str = null;
            }
        } else {
            str = null;
        }

        // heightLimit is a bit set. Bits 0x1 to 0x100 each add a pair of resource strings, bits
        // 0x10000 to 0x80000 add hazardous-material classes, and bits 0x100000 to 0x800000 add
        // tunnel categories B to E. For example, 0x10001 gives the first pair and "Any Hazardous
        // Material".
        v = restriction.heightLimit;
        if (v != null) {
            if ((v & 0x1) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: ").append(getString(2132018330) + " - " + getString(2132018329));
            }

            if ((v & 0x2) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: ").append(getString(2132018332) + " - " + getString(2132018331));
            }

            if ((v & 0x4) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: ").append(getString(2132018334) + " - " + getString(2132018333));
            }

            if ((v & 0x8) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: ").append(getString(2132018336) + " - " + getString(2132018335));
            }

            if ((v & 0x10) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: ").append(getString(2132018338) + " - " + getString(2132018337));
            }

            if ((v & 0x20) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: ").append(getString(2132018340) + " - " + getString(2132018339));
            }

            if ((v & 0x40) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: ").append(getString(2132018342) + " - " + getString(2132018341));
            }

            if ((v & 0x80) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: ").append(getString(2132018344) + " - " + getString(2132018343));
            }

            if ((v & 0x100) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: ").append(getString(2132018346) + " - " + getString(2132018345));
            }

            if ((v & 0x10000) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: Any Hazardous Material");
            }

            if ((v & 0x20000) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: Poisonous Inhalation Hazard (PIH)");
            }

            if ((v & 0x40000) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: Goods Harmful for Water");
            }

            if ((v & 0x80000) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Not allowed: Explosive and Flammable");
            }

            if ((v & 0x100000) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Tunnel Category B");
            }

            if ((v & 0x200000) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Tunnel Category C");
            }

            if ((v & 0x400000) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Tunnel Category D");
            }

            if ((v & 0x800000) != 0) {
                sb.append(sb.length() > 0 ? "\n" : "");
                sb.append("Tunnel Category E");
            }
        }

        // Each timeSpecPair holds a category code and a signed weight. Known codes add their
        // label, and unknown codes skip the whole pair. The weight's sign picks one of two format
        // resources, and its absolute value is grouped in the default locale. For example, (20,
        // -36000) formats "36,000" inside "Any Hazardous Material (Weight Limit …)".
        List timeSpecPairs = Collections.unmodifiableList(restriction.timeSpecPairs);
        if (!timeSpecPairs.isEmpty()) {
            for (Pair pair : (List<Pair>) timeSpecPairs) {
                switch ((Integer) pair.first) {
                    case 1:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append(getString(2132018330) + " - " + getString(2132018329));
                        break;
                    case 2:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append(getString(2132018332) + " - " + getString(2132018331));
                        break;
                    case 3:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append(getString(2132018334) + " - " + getString(2132018333));
                        break;
                    case 4:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append(getString(2132018336) + " - " + getString(2132018335));
                        break;
                    case 5:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append(getString(2132018338) + " - " + getString(2132018337));
                        break;
                    case 6:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append(getString(2132018340) + " - " + getString(2132018339));
                        break;
                    case 7:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append(getString(2132018342) + " - " + getString(2132018341));
                        break;
                    case 8:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append(getString(2132018344) + " - " + getString(2132018343));
                        break;
                    case 9:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append(getString(2132018346) + " - " + getString(2132018345));
                        break;
                    case 20:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Any Hazardous Material");
                        break;
                    case 21:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Poisonous Inhalation Hazard (PIH)");
                        break;
                    case 22:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Goods Harmful for Water");
                        break;
                    case 23:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Explosive and Flammable");
                        break;
                    case 24:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Tunnel Category B");
                        break;
                    case 28:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Tunnel Category C");
                        break;
                    case 32:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Tunnel Category D");
                        break;
                    case 34:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Tunnel Category E");
                        break;
                    default:
                        continue;
                }

                sb.append(" (Weight Limit ");
                sb.append(String.format(getString((Integer) pair.second < 0 ? 2132017876 : 2132017882), String.format(Locale.getDefault(), "%,d", Math.abs((Integer) pair.second))));
                sb.append(")");
            }
        }

        // For dimension limits the sign selects the unit. Negative values go through the
        // metres/centimetres formatter after Math.abs, and others through the feet/inches
        // formatter. lengthLimit is shown as the height limit.
        v = restriction.lengthLimit;
        if (v != null) {
            if (sb.length() > 0) {
                sb.append("\n");
            }

            if (v < 0) {
                sb.append("No Height > ");
                sb.append(MetersCentimetersDoubleEditPreference.formatMetersCentimeters(activity, Integer.toString(Math.abs(v))));
            } else {
                sb.append("No Height > ");
                sb.append(FeetInchesDoubleEditPreference.formatFeetInches(activity, Integer.toString(v)));
            }
        }

        // widthLimit is shown as a weight limit. Its absolute value passes through one number
        // resource, and the sign picks the outer format.
        v = restriction.widthLimit;
        if (v != null) {
            if (sb.length() > 0) {
                sb.append("\n");
            }

            String s;
            if (v < 0) {
                s = this.getString(2132017675, Integer.valueOf(Math.abs(v)));
                sb.append("No Weight > ");
                sb.append(getString(2132017876, s));
            } else {
                s = this.getString(2132017675, v);
                sb.append("No Weight > ");
                sb.append(getString(2132017882, s));
            }
        }

        // axleLimit uses the same two outer formats as the weight limit; here the number resource
        // receives v with its sign.
        v = restriction.axleLimit;
        if (v != null) {
            if (sb.length() > 0) {
                sb.append("\n");
            }

            String s = this.getString(2132017675, v);
            if (v < 0) {
                sb.append("No Weight Per Axle > ");
                sb.append(getString(2132017876, s));
            } else {
                sb.append("No Weight Per Axle > ");
                sb.append(getString(2132017882, s));
            }
        }

        // speedLimit is shown as the length limit, and vehicleClass below it as the width limit,
        // both with the sign rule above.
        v = restriction.speedLimit;
        if (v != null) {
            if (sb.length() > 0) {
                sb.append("\n");
            }

            if (v < 0) {
                sb.append("No Length > ");
                sb.append(MetersCentimetersDoubleEditPreference.formatMetersCentimeters(activity, Integer.toString(Math.abs(v))));
            } else {
                sb.append("No Length > ");
                sb.append(FeetInchesDoubleEditPreference.formatFeetInches(activity, Integer.toString(v)));
            }
        }

        v = restriction.vehicleClass;
        if (v != null) {
            if (sb.length() > 0) {
                sb.append("\n");
            }

            if (v < 0) {
                sb.append("No Width > ");
                sb.append(MetersCentimetersDoubleEditPreference.formatMetersCentimeters(activity, Integer.toString(Math.abs(v))));
            } else {
                sb.append("No Width > ");
                sb.append(FeetInchesDoubleEditPreference.formatFeetInches(activity, Integer.toString(v)));
            }
        }

        // vehicleMask codes 1 to 4 give trailer rules; other values add nothing.
        v = restriction.vehicleMask;
        if (v != null) {
            String trailerText = null;
            switch (v) {
                case 1:
                    trailerText = "No Trailers allowed";
                    break;
                case 2:
                    trailerText = "Two or more trailers not allowed";
                    break;
                case 3:
                    trailerText = "Three or more trailers not allowed";
                    break;
                case 4:
                    trailerText = "Semi-trailers not allowed";
            }

            if (trailerText != null) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }

                sb.append(trailerText);
            }
        }

        // descriptionPairs list trailer kinds with a signed weight, formatted as for
        // timeSpecPairs. notePairs below list the same kinds with a length: negative values use a
        // numeric resource and others the feet/inches formatter.
        List descriptionPairs = Collections.unmodifiableList(restriction.descriptionPairs);
        if (!descriptionPairs.isEmpty()) {
            for (Pair pair : (List<Pair>) descriptionPairs) {
                switch ((Integer) pair.first) {
                    case 1:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("1 Trailer");
                        break;
                    case 2:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("2 Trailers");
                        break;
                    case 3:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("3 Trailers");
                        break;
                    case 4:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Semi-Trailers");
                        break;
                    default:
                        continue;
                }

                sb.append(" (Weight Limit ");
                sb.append(String.format(getString((Integer) pair.second < 0 ? 2132017876 : 2132017882), String.format(Locale.getDefault(), "%,d", Math.abs((Integer) pair.second))));
                sb.append(")");
            }
        }

        List notePairs = Collections.unmodifiableList(restriction.notePairs);
        if (!notePairs.isEmpty()) {
            for (Pair pair : (List<Pair>) notePairs) {
                switch ((Integer) pair.first) {
                    case 1:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("1 Trailer");
                        break;
                    case 2:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("2 Trailers");
                        break;
                    case 3:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("3 Trailers");
                        break;
                    case 4:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Semi-Trailers");
                        break;
                    default:
                        continue;
                }

                sb.append(" (Length Limit ");
                if ((Integer) pair.second < 0) {
                    sb.append(String.format(getString(2132017878), String.format(Locale.getDefault(), "%,d", Math.abs((Integer) pair.second))));
                    sb.append(")");
                } else {
                    sb.append(FeetInchesDoubleEditPreference.formatFeetInches(activity, Integer.toString((Integer) pair.second)));
                    sb.append(")");
                }
            }
        }

        // routePairs and zonePairs map codes 1 to 7 to axle configurations. Route pairs carry
        // weights and zone pairs carry lengths, with the same sign rules; unknown codes are
        // skipped.
        List routePairs = Collections.unmodifiableList(restriction.routePairs);
        if (!routePairs.isEmpty()) {
            for (Pair pair : (List<Pair>) routePairs) {
                switch ((Integer) pair.first) {
                    case 1:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Two Axles");
                        break;
                    case 2:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Three Axles");
                        break;
                    case 3:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Four Axles");
                        break;
                    case 4:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Five Axles");
                        break;
                    case 5:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Six Axles");
                        break;
                    case 6:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Single Axle Trailer");
                        break;
                    case 7:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Tandem Axle Trailer");
                        break;
                    default:
                        continue;
                }

                sb.append(" (Weight Limit ");
                sb.append(String.format(getString((Integer) pair.second < 0 ? 2132017876 : 2132017882), String.format(Locale.getDefault(), "%,d", Math.abs((Integer) pair.second))));
                sb.append(")");
            }
        }

        List zonePairs = Collections.unmodifiableList(restriction.zonePairs);
        if (!zonePairs.isEmpty()) {
            for (Pair pair : (List<Pair>) zonePairs) {
                switch ((Integer) pair.first) {
                    case 1:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Two Axles");
                        break;
                    case 2:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Three Axles");
                        break;
                    case 3:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Four Axles");
                        break;
                    case 4:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Five Axles");
                        break;
                    case 5:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Six Axles");
                        break;
                    case 6:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Single Axle Trailer");
                        break;
                    case 7:
                        sb.append(sb.length() > 0 ? "\n" : "");
                        sb.append("Tandem Axle Trailer");
                        break;
                    default:
                        continue;
                }

                sb.append(" (Length Limit ");
                if ((Integer) pair.second < 0) {
                    sb.append(String.format(getString(2132017878), String.format(Locale.getDefault(), "%,d", Math.abs((Integer) pair.second))));
                    sb.append(")");
                } else {
                    sb.append(FeetInchesDoubleEditPreference.formatFeetInches(activity, Integer.toString((Integer) pair.second)));
                    sb.append(")");
                }
            }
        }

        // hourLimit is shown as the kingpin-to-rearmost-axle length, following the sign rule.
        v = restriction.hourLimit;
        if (v != null) {
            if (sb.length() > 0) {
                sb.append("\n");
            }

            if (v < 0) {
                sb.append("No KPRA (kingpin-to-rearmost-axle) Length > ");
                sb.append(MetersCentimetersDoubleEditPreference.formatMetersCentimeters(activity, Integer.toString(Math.abs(v))));
            } else {
                sb.append("No KPRA (kingpin-to-rearmost-axle) Length > ");
                sb.append(FeetInchesDoubleEditPreference.formatFeetInches(activity, Integer.toString(v)));
            }
        }

        // minuteLimit codes 1 to 10 append a permit requirement; other codes add nothing.
        v = restriction.minuteLimit;
        if (v != null) {
            switch (v) {
                case 1:
                    sb.append(this.getString(2132018330) + " - " + this.getString(2132018329) + " permit required");
                    break;
                case 2:
                    sb.append(this.getString(2132018332) + " - " + this.getString(2132018331) + " permit required");
                    break;
                case 3:
                    sb.append(this.getString(2132018334) + " - " + this.getString(2132018333) + " permit required");
                    break;
                case 4:
                    sb.append(this.getString(2132018336) + " - " + this.getString(2132018335) + " permit required");
                    break;
                case 5:
                    sb.append(this.getString(2132018338) + " - " + this.getString(2132018337) + " permit required");
                    break;
                case 6:
                    sb.append(this.getString(2132018340) + " - " + this.getString(2132018339) + " permit required");
                    break;
                case 7:
                    sb.append(this.getString(2132018342) + " - " + this.getString(2132018341) + " permit required");
                    break;
                case 8:
                    sb.append(this.getString(2132018344) + " - " + this.getString(2132018343) + " permit required");
                    break;
                case 9:
                    sb.append(this.getString(2132018346) + " - " + this.getString(2132018345) + " permit required");
                    break;
                case 10:
                    sb.append("Poisonous Inhalation Hazard (PIH) permit required");
                    break;
                default:
                    break;
            }
        }

        // With nothing collected, the text falls back to "No Commercial Vehicles", followed by the
        // direction line when there is one.
        if (sb.length() == 0) {
            sb.append("No Commercial Vehicles");
        }

        if (str != null) {
            sb.append("\n");
            sb.append(str);
        }

        // The full text goes into avoidText. The info, compose and save panels and the via and
        // favorite controls are hidden, so the card offers no actions.
        typeIcon.setImageResource(2131231484);
        avoidText.setText(sb.toString());
        composeContainer.setVisibility(View.GONE);
        contentPanel.setVisibility(View.VISIBLE);
        iconImage.setImageDrawable(GpsUtils.getTintedDrawable(activity, 2131231484, null, PorterDuff.Mode.SRC_IN));
        loadingBar.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        streetViewRow.setVisibility(View.GONE);
        geoPlaceId = null;
        favorite = null;
        iconImage.setVisibility(View.VISIBLE);
        infoPanel.setVisibility(View.GONE);
        composePanel.setVisibility(View.GONE);
        savePanel.setVisibility(View.GONE);
        addViaButton.setVisibility(View.GONE);
        favoriteRow.setVisibility(View.GONE);
        streetViewPanel.setVisibility(View.GONE);
    }

    /**
     * Switches the info card to compose mode for creating a new community report.
     * Sets up the occurrence date, report position and street view link, and
     * initializes report state (creationTime, reportLatLon).
     *
     * @param latLon The coordinates for the report.
     */
    public final void setComposeMode(final LatLon latLon) {
        FragmentActivity activity = getActivity();
        if (GpsUtils.isActivityGone(activity)) {
            return;
        }

        // Only the compose fields and the favorite pair change. geoPlace, placemark, restriction,
        // resId and inAvoidMode stay as they were, which lets confirmDiscardCompose and
        // onViewStateRestored return to the earlier content.
        reportLatLon = latLon;
        inComposeMode = true;
        contentPanel.setVisibility(View.GONE);
        composeContainer.setVisibility(View.VISIBLE);

        bodyEditText.requestFocus();
        // Re-enables the button that a previous submit disabled.
        reportButton.setEnabled(true);
        iconImage.setImageDrawable(
            GpsUtils.getTintedDrawable(activity, 2131231500, ContextCompat.getColor(activity,
                2131099761), PorterDuff.Mode.SRC_IN));
        iconImage.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        streetViewRow.setVisibility(View.GONE);

        geoPlaceId = null;
        favorite = null;

        titleText.setText(2132017747, TextView.BufferType.SPANNABLE);
        // The coordinates link with span index 0. StreetViewLinkSpan keeps the original latLon
        // even after a street view result moves reportLatLon.
        SpannableString spannableString = new SpannableString(reportLatLon.format(Locale.getDefault()));
        spannableString.setSpan(
            new InfocardLinkSpan(this, 0),
            0,
            spannableString.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        reportLocationText.setText(spannableString);
        reportLocationText.setMovementMethod(LinkMovementMethod.getInstance());

        String streetViewLinkTextFormatted = getString(2132017753);
        spannableString = new SpannableString(streetViewLinkTextFormatted);
        spannableString.setSpan(
            new StreetViewLinkSpan(this, latLon),
            0,
            spannableString.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        streetViewLinkText.setText(spannableString);
        streetViewLinkText.setMovementMethod(LinkMovementMethod.getInstance());
        // Creation time and occurrence date start out equal; onViewStateRestored puts the saved
        // values back after calling this.
        creationTime = System.currentTimeMillis();

        occurrenceDate = Calendar.getInstance();
        occurrenceDate.setTime(new Date(creationTime));

        timeText.setText(formatDateTime(occurrenceDate.getTime()));

        // InfocardAction 0 is posted to the main looper and runs 800 ms later, after this call has
        // returned.
        new Handler(Looper.getMainLooper())
            .postDelayed(new InfocardAction(this, 0), 800L);
    }

    /**
     * Shows the avoid panel for the given place.
     *
     * @param place The place to show avoid controls for.
     */
    public final void showAvoidPlace(final GeoPlace place) {
        FragmentActivity activity = this.getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            // showPlaceDetails runs first because it resets state. inAvoidMode is set afterwards
            // and drives the restore priority and getCurrentLocation.
            this.showPlaceDetails(place);
            this.inAvoidMode = true;
            this.inComposeMode = false;
            this.composeContainer.setVisibility(View.GONE);
            this.contentPanel.setVisibility(View.VISIBLE);
            this.iconImage.setImageDrawable(GpsUtils.getTintedDrawable(activity, 2131231558,
                null, PorterDuff.Mode.SRC_IN));
            this.loadingBar.setVisibility(View.GONE);
            this.editButton.setVisibility(View.GONE);
            this.streetViewRow.setVisibility(View.GONE);
            this.geoPlaceId = null;
            this.favorite = null;
            this.iconImage.setVisibility(View.VISIBLE);
            this.actionRow.setVisibility(View.GONE);
            this.infoPanel.setVisibility(View.GONE);
            this.composePanel.setVisibility(View.GONE);
            this.savePanel.setVisibility(View.GONE);
            // Of the bottom panels only the avoid panel stays visible; the info, compose, save,
            // action and favorite rows are hidden.
            this.avoidPanel.setVisibility(View.VISIBLE);
            this.favoriteRow.setVisibility(View.GONE);
        }
    }

    /**
     * Fills in the primary place details (title, type icon, phone, address,
     * coordinates, route buttons) for the info card header. For the first
     * place shown, also queries its weather and street view preview.
     *
     * @param place The place whose details to display.
     */
    public final void showPlaceDetails(final GeoPlace place) {

        FragmentActivity activity = this.getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            // wasEmpty is true only when no place was shown before; it gates the weather and
            // street view queries at the end.
            boolean wasEmpty = this.geoPlace == null;
            // Switching to a place drops the placemark, amenities, report position, panorama and
            // resId. restriction, favorite and the mode flags are left for the callers to set.
            this.geoPlace = place;
            this.placemark = null;
            this.poiAmenities = null;
            this.reportLatLon = null;
            this.streetViewInfo = null;
            this.resId = 0;
            this.iconImage.setVisibility(View.GONE);
            String title = this.geoPlace.getTitle();

            // Passing the title as both the text and the target makes the whole title bold.
            this.titleText.setText(GpsUtils.highlightText(title, title, this.boldSpan),
                TextView.BufferType.SPANNABLE);
            this.notesPanel.setVisibility(View.GONE);
            this.notesText.setText(null);
            this.notesDivider.setVisibility(View.GONE);
            this.typeIcon.setImageResource(2131231489);
            this.typeIcon.setColorFilter(ContextCompat.getColor(activity,
                2131099761));
            this.avoidText.setMovementMethod(null);
            // Without an address, the location's string form is used, and a subtitle, when
            // present, goes on the line above.
            String address = this.geoPlace.address;
            if (TextUtils.isEmpty(address)) {
                address = this.geoPlace.location.toString();
            }

            String addressLines = !TextUtils.isEmpty(this.geoPlace.subtitle)
                ? UiHelpers.concatThreeStrings(this.geoPlace.subtitle, "\n", address)
                : address;

            this.avoidText.setText(addressLines);
            this.avoidText.setHint(this.geoPlace.location.toString());
            this.viaHintRow.setVisibility(View.VISIBLE);
            this.aliasRow.setVisibility(View.GONE);
            this.aliasText.setText(null);
            if (TextUtils.isEmpty(this.geoPlace.phone)) {
                this.phoneRow.setVisibility(View.GONE);
                this.phoneText.setText(null);
                this.phoneText.setMovementMethod(null);
            } else {
                String phone;
                // Phone numbers are formatted with US region rules and linked with span index 1.
                SpannableString spannableString = new SpannableString((phone = this.geoPlace.phone) != null && !phone.isEmpty()
                    ? PhoneNumberUtils.formatNumber(phone, "US") : phone);
                spannableString.setSpan(new InfocardLinkSpan(this, 1), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                this.phoneText.setText(spannableString);
                this.phoneText.setMovementMethod(LinkMovementMethod.getInstance());
                this.phoneRow.setVisibility(View.VISIBLE);
            }

            // Report, hours, amenity and parking rows are cleared here; showAmenities fills them
            // again when amenities exist.
            this.reportsPanel.setVisibility(View.GONE);
            this.reportsText.setText(null);
            this.hoursPanel.setVisibility(View.GONE);
            this.hoursText.setText(null);
            this.reportsDivider.setVisibility(View.GONE);
            this.amenitiesHeader.setVisibility(View.GONE);
            this.amenitiesRowTwo.setVisibility(View.GONE);
            this.amenityRow.setVisibility(View.GONE);
            this.amenityRowThree.setVisibility(View.GONE);
            this.parkingSection.setVisibility(View.GONE);
            this.parkingRow.setVisibility(View.GONE);
            this.restroomText.setText(null);
            this.showersText.setText(null);
            this.dieselText.setText(null);
            this.truckWashText.setText(null);
            this.scaleText.setText(null);
            this.weighScaleText.setText(null);
            this.laneText.setText(null);
            this.noteText.setText(null);
            this.fuelPricesText.setText(null);
            // A non-null website shows a link with span index 2.
            if (this.geoPlace.website == null) {
                this.hoursLinkContainer.setVisibility(View.GONE);
                this.hoursLinkText.setMovementMethod(null);
            } else {
                SpannableString spannableString = new SpannableString(this.getString(2132017789));
                spannableString.setSpan(new InfocardLinkSpan(this, 2), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.hoursLinkText.setText(spannableString);
                this.hoursLinkText.setMovementMethod(LinkMovementMethod.getInstance());
                this.hoursLinkContainer.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(this.geoPlace.summary)) {
                this.addressRow.setVisibility(View.GONE);
                this.addressText.setText(null);
            } else {
                this.addressText.setText(this.geoPlace.summary);
                this.addressRow.setVisibility(View.VISIBLE);
            }

            this.coordinatesRow.setVisibility(View.VISIBLE);
            LatLon placeLocation = this.geoPlace.location;
            // Coordinates use six decimals in the default locale, so a locale with decimal commas
            // gives "40,712800,-74,006000".
            String coordinatesString = String.format(Locale.getDefault(), "%.6f,%.6f", Double.valueOf(placeLocation.latitude), Double.valueOf(placeLocation.longitude));
            Location anchorLocation = Application.getLastLocation();
            CharSequence coordinatesText;
            // With a last known location, distanceBetween puts the distance in metres in
            // results[0] and the initial bearing in results[1]. The bearing is normalized and
            // turned into a lowercase compass direction, and the distance is bolded.
            if (anchorLocation != null) {
                boolean useMetric = SettingsPrefs.isUseMetric(activity);
                float[] results = new float[2];
                double latitude = anchorLocation.getLatitude();
                double longitude = anchorLocation.getLongitude();
                LatLon target = this.geoPlace.location;

                Location.distanceBetween(latitude, longitude, target.latitude, target.longitude, results);
                String distanceStringBase = GpsUtils.formatDistance(activity, results[0], useMetric, true, false).toString();
                coordinatesText = GpsUtils.highlightText(this.getString(2132017740, coordinatesString, distanceStringBase,
                    GpsUtils.getCompassDirection(activity, GeoUtils.normalizeBearing(results[1])).toLowerCase()), distanceStringBase, this.boldSpan);
            } else {
                coordinatesText = coordinatesString;
            }

            SpannableString spannableString = new SpannableString(coordinatesText);
            // The link covers the first coordinatesString.length() characters, so the format must
            // begin with the coordinates. For example, "40.712800,-74.006000" gives a span over
            // characters 0 to 20.
            spannableString.setSpan(new InfocardLinkSpan(this, 3), 0, coordinatesString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            this.distanceText.setText(spannableString);
            this.distanceText.setMovementMethod(LinkMovementMethod.getInstance());
            this.infoPanel.setVisibility(View.GONE);
            this.avoidPanel.setVisibility(View.GONE);
            this.routeRow.setVisibility(View.GONE);
            this.ratingContainer.setVisibility(View.GONE);
            // With an itinerary or via edit open, the save panel shows with matching texts. A
            // plain route shows the route, add-via, favorite and street view controls. Without a
            // route, add-via becomes INVISIBLE so that it keeps its space.
            if (RouteRepository.getInstance2().hasRoute()) {
                MainActivity mainActivity = (MainActivity) this.listener;
                if (mainActivity.itineraryBundle != null) {
                    this.primaryButton.setText(2132017705);
                    this.secondaryButton.setText(2132017708);
                    this.composePanel.setVisibility(View.GONE);
                    this.savePanel.setVisibility(View.VISIBLE);
                    this.actionRow.setVisibility(View.GONE);
                    this.favoriteRow.setVisibility(View.GONE);
                    this.streetViewPanel.setVisibility(View.GONE);
                    this.streetViewImage.setVisibility(View.GONE);
                    this.viaRow.setVisibility(View.GONE);
                    this.viaDividerRow.setVisibility(View.GONE);
                } else if (mainActivity.viaBundle != null) {
                    this.primaryButton.setText(2132017706);
                    this.secondaryButton.setText(2132017709);
                    this.composePanel.setVisibility(View.GONE);
                    this.savePanel.setVisibility(View.VISIBLE);
                    this.actionRow.setVisibility(View.GONE);
                    this.favoriteRow.setVisibility(View.GONE);
                    this.streetViewPanel.setVisibility(View.GONE);
                    this.streetViewImage.setVisibility(View.GONE);
                    this.viaRow.setVisibility(View.GONE);
                    this.viaDividerRow.setVisibility(View.GONE);
                } else {
                    this.savePanel.setVisibility(View.GONE);
                    this.composePanel.setVisibility(View.VISIBLE);
                    this.actionRow.setVisibility(View.VISIBLE);
                    this.favoriteRow.setVisibility(View.VISIBLE);
                    this.addViaButton.setVisibility(View.VISIBLE);
                    this.streetViewPanel.setVisibility(View.VISIBLE);
                    this.streetViewImage.setVisibility(View.VISIBLE);
                    this.viaRow.setVisibility(View.VISIBLE);
                    this.viaDividerRow.setVisibility(View.VISIBLE);
                }
            } else {
                this.actionRow.setVisibility(View.GONE);
                this.favoriteRow.setVisibility(View.GONE);
                this.addViaButton.setVisibility(View.INVISIBLE);
                if (((MainActivity) this.listener).itineraryBundle != null) {
                    this.primaryButton.setText(2132017705);
                    this.secondaryButton.setText(2132017708);
                    this.composePanel.setVisibility(View.GONE);
                    this.savePanel.setVisibility(View.VISIBLE);
                    this.streetViewPanel.setVisibility(View.GONE);
                    this.streetViewImage.setVisibility(View.GONE);
                    this.viaRow.setVisibility(View.GONE);
                    this.viaDividerRow.setVisibility(View.GONE);
                } else {
                    this.savePanel.setVisibility(View.GONE);
                    this.composePanel.setVisibility(View.VISIBLE);
                    this.streetViewPanel.setVisibility(View.VISIBLE);
                    this.streetViewImage.setVisibility(View.VISIBLE);
                    this.viaRow.setVisibility(View.VISIBLE);
                    this.viaDividerRow.setVisibility(View.VISIBLE);
                }
            }

            this.rerouteRow.setVisibility(View.GONE);
            int color = ContextCompat.getColor(activity, 2131099761);
            RelativeSizeSpan relativeSpan = SettingsPrefs.LARGE_SIZE_SPAN;
            Drawable drawable;

            // The route type picks the route button's icon, text and color. Types without a case
            // get no icon, and both buttons keep whatever compound drawables they already had.
            switch (RoutePreferencesFragment.getRouteType(activity)) {
                case 1:
                case 2:
                case 21:
                    drawable = GpsUtils.getTintedDrawable(activity, 2131231445, color, PorterDuff.Mode.SRC_IN);
                    // Types 1, 2 and 21 use their own text when not searching from a place, and a
                    // different text color.
                    this.routeButton.setText(!this.isSearchFrom ? 2132017710 : 2132017758);
                    this.routeButton.setTextColor(ContextCompat.getColor(activity, 2131099775));
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 24:
                    drawable = GpsUtils.getTintedDrawable(activity, 2131231476, color, PorterDuff.Mode.SRC_IN);
                    this.routeButton.setText(this.isSearchFrom ? 2132017758 : 2132017711);
                    this.routeButton.setTextColor(ContextCompat.getColor(activity, 2131099696));
                    break;
                case 13:
                case 14:
                case 22:
                    drawable = GpsUtils.getTintedDrawable(activity, 2131231446, color, PorterDuff.Mode.SRC_IN);
                    this.routeButton.setText(this.isSearchFrom ? 2132017758 : 2132017711);
                    this.routeButton.setTextColor(ContextCompat.getColor(activity, 2131099696));
                    break;
                case 16:
                case 17:
                case 18:
                case 23:
                    drawable = GpsUtils.getTintedDrawable(activity, 2131231444, color, PorterDuff.Mode.SRC_IN);
                    this.routeButton.setText(this.isSearchFrom ? 2132017758 : 2132017711);
                    this.routeButton.setTextColor(ContextCompat.getColor(activity, 2131099696));
                    break;
                default:
                    this.routeButton.setText(this.isSearchFrom ? 2132017758 : 2132017711);
                    this.routeButton.setTextColor(ContextCompat.getColor(activity, 2131099696));
                    drawable = null;
            }

            if (drawable != null) {
                this.routeButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                this.addViaButton.setCompoundDrawablesWithIntrinsicBounds(GpsUtils.getTintedDrawable(activity, 2131231521, Integer.valueOf(color),
                    PorterDuff.Mode.SRC_IN), null, null, null);
            }

            // For a first place only: weather is queried, MainActivity's street view state is
            // cleared, and a 160 by 90 preview is requested when the street view preference is on.
            if (wasEmpty) {
                this.weatherText.setText(null);
                LatLon weatherLocation = this.geoPlace.location;
                WeatherGovJobIntentService.enqueueWeatherQuery(activity, weatherLocation.latitude, weatherLocation.longitude);
                MainActivity mainActivity = (MainActivity) this.listener;
                GeoPlace geoPlace = this.geoPlace;
                mainActivity.streetViewPlace = null;
                mainActivity.streetViewInfo = null;
                if (!GpsUtils.isActivityGone(mainActivity)) {
                    boolean isEnabled = false;

                    // A preference stored with a non-boolean type throws ClassCastException and is
                    // treated as off.
                    try {
                        isEnabled = GpsUtils.getAppPreferences(mainActivity).getBoolean("PREFS_ENABLE_STREETVIEW", false);
                    } catch (ClassCastException exc) {
                    }

                    if (isEnabled) {
                        mainActivity.streetViewImage.setVisibility(View.INVISIBLE);
                        mainActivity.infoPanelView.setVisibility(View.VISIBLE);
                        mainActivity.streetViewImage.setImageDrawable(null);
                        StreetViewJobIntentService.enqueuePreview(mainActivity, geoPlace, 160, 90, false, SettingsPrefs.isPreviewStreetview(mainActivity));
                    }
                }

                if (this.geoPlace == null) {
                    this.placeLinkText.setVisibility(View.GONE);
                    return;
                }

                // The place link label gets span index 4 and is made visible.
                SpannableString spannableString2 = new SpannableString(this.placeLinkText.getText().toString());
                spannableString2.setSpan(new InfocardLinkSpan(this, 4), 0, spannableString2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.placeLinkText.setText(spannableString2);
                this.placeLinkText.setMovementMethod(LinkMovementMethod.getInstance());
                this.placeLinkText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns true when only a plain place is shown: no favorite, avoid mode,
     * placemark or restriction, and no POI, place or row id.
     */
    public final boolean isPlainGeoPlace() {
        if (this.favorite == null && !this.inAvoidMode && this.placemark == null && this.restriction == null) {
            GeoPlace place = this.geoPlace;
            if (place != null && TextUtils.isEmpty(place.poiId) && TextUtils.isEmpty(this.geoPlace.placeId) && this.geoPlace.getRowId() == -1L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves compose mode, prompting for confirmation if the report text is non-empty.
     *
     * @param isExiting Whether to return to the content shown before composing,
     *                  used only when no pending report is being edited.
     */
    public final void confirmDiscardCompose(final boolean isExiting) {
        FragmentActivity activity = this.getActivity();
        if (!GpsUtils.isActivityGone(activity)) {
            // isCancelled is true only when cancel leaves a new report. Back, or a pending report
            // being edited, takes the other path.
            boolean isCancelled = this.pendingReportId == -1L && isExiting;
            // Outside compose mode the call does nothing.
            if (this.inComposeMode) {
                GpsUtils.hideKeyboard(activity, this.bodyEditText);
                // A body with visible text asks first and returns, and the dialog listeners take
                // over with isCancelled. Only a blank body, counting whitespace-only text, is
                // reset right here.
                if (!this.bodyEditText.getText().toString().trim().isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(2132019023);
                    builder.setPositiveButton(android.R.string.ok, new InfocardDialogListener(this, isCancelled, 0));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setNeutralButton(2132017372, new InfocardConfirmListener(this, activity, isCancelled));
                    GpsUtils.showDialog(builder.create());
                    return;
                }

                // Resets the compose fields and posts InfocardAction 1 to the scroll view.
                this.inComposeMode = false;
                this.subjectSpinner.setSelection(0);
                this.timeText.setText(null);
                this.creationTime = 0L;

                this.occurrenceDate = null;
                this.bodyEditText.setText(null);
                this.scrollView.post(new InfocardAction(this, 1));
                if (isCancelled) {
                    // geoPlace is cleared so showPlaceDetails treats the restored place as new.
                    // The order is restriction, avoid, placemark, weather place, favorite for
                    // places without a POI id, then parking. setComposeMode cleared favorite, so
                    // showFavoritePlace looks it up again.
                    GeoPlace placeToRestore = this.geoPlace;
                    this.geoPlace = null;
                    Restriction restriction = this.restriction;
                    if (restriction != null && placeToRestore != null) {
                        this.showRestrictionPlace(placeToRestore, restriction);
                    } else if (this.inAvoidMode && placeToRestore != null) {
                        this.showAvoidPlace(placeToRestore);
                    } else if (this.placemark != null) {
                        this.showPlacemark(this.placemark, this.poiAmenities);
                    } else if (placeToRestore != null) {
                        if (this.resId == 2131231515) {
                            this.showWeatherPlace(placeToRestore);
                        } else if (TextUtils.isEmpty(placeToRestore.poiId)) {
                            this.showFavoritePlace(placeToRestore, this.favorite);
                        } else {
                            this.showParkingPlace(placeToRestore, this.poiAmenities, this.resId);
                        }
                    }
                } else {
                    // A pending report gets a dialog that back and outside touches cannot dismiss;
                    // its buttons run InfocardClickListener with indexes 0 and 1.
                    if (this.pendingReportId != -1L) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(2132018956);
                        builder.setCancelable(false);
                        builder.setPositiveButton(android.R.string.ok, new InfocardClickListener(this, 0));
                        builder.setNegativeButton(2132017356, new InfocardClickListener(this, 1));
                        AlertDialog appDialog = builder.create();
                        appDialog.setCanceledOnTouchOutside(false);
                        GpsUtils.showDialog(appDialog);
                        return;
                    }

                    // With no pending report the card simply closes.
                    this.requestCode = null;
                    this.requestCodeHistory = null;
                    ((MainActivity) this.listener).closeInfocard();
                }
            }
        }
    }

    /**
     * Resets all internal state variables to their defaults when the fragment
     * is reused for a different place or mode.
     */
    public final void resetState() {
        // favorite, geoPlaceId, resId, creationTime, occurrenceDate and the request codes are not
        // touched here; the show methods and the close paths set them.
        this.pendingReportId = -1L;
        this.inAvoidMode = false;
        this.inComposeMode = false;
        this.placemark = null;
        this.geoPlace = null;
        this.poiAmenities = null;
        this.reportLatLon = null;
        this.restriction = null;
        this.streetViewInfo = null;
        this.isSearchFrom = false;
        this.photoMetadatas = null;
        this.isParking = false;
    }

    /**
     * Returns the icon resource ID for the currently displayed place.
     *
     * @return The drawable resource ID, or 0 if no icon is applicable.
     */
    public final int getPlaceIconRes() {
        // The parking icon returns itself and the weather icon maps to another resource. Any other
        // resId counts only for POI places: a place without a poiId returns 0.
        if (this.resId == 2131231221) {
            return this.resId;
        } else if (this.resId == 2131231515) {
            return 2131231225;
        } else {
            return this.geoPlace != null && !TextUtils.isEmpty(this.geoPlace.poiId) ? this.resId : 0;
        }
    }

    /**
     * Returns the current displayed location as the best available coordinates:
     * compose report location, restriction place location, avoid place location,
     * placemark position, or generic place location.
     *
     * @return The current {@link LatLon} or {@code null}.
     */
    public final LatLon getCurrentLocation() {
        // Compose mode without a report position falls through to the later sources.
        if (this.inComposeMode) {
            LatLon latLon = this.reportLatLon;
            if (latLon != null) {
                return latLon;
            }
        }

        if (this.restriction != null) {
            GeoPlace place = this.geoPlace;
            if (place != null) {
                return place.location;
            }
        }

        if (this.inAvoidMode) {
            GeoPlace place = this.geoPlace;
            if (place != null) {
                return place.location;
            }
        }

        // The placemark position ranks above the place location.
        if (this.placemark != null) {
            return this.placemark.position;
        }

        GeoPlace place = this.geoPlace;
        return place != null ? place.location : null;
    }

    /**
     * Hides all content panels, shows a loading indicator and resets the state.
     */
    public final void clearViews() {
        // Views are null-checked because this can run before onViewCreated has found them.
        // resetState runs even when the activity is gone.
        if (!GpsUtils.isActivityGone(this.getActivity())) {
            if (this.iconImage != null) {
                this.iconImage.setVisibility(View.GONE);
            }

            if (this.editButton != null) {
                this.editButton.setVisibility(View.GONE);
            }

            if (this.streetViewRow != null) {
                this.streetViewRow.setVisibility(View.GONE);
            }

            if (this.contentPanel != null) {
                this.contentPanel.setVisibility(View.GONE);
            }

            if (this.composeContainer != null) {
                this.composeContainer.setVisibility(View.GONE);
            }

            if (this.titleText != null) {
                this.titleText.setText(null);
            }

            if (this.loadingBar != null) {
                this.loadingBar.setVisibility(View.VISIBLE);
            }

            ((MainActivity) this.listener).showPlaceDetails(null, null);
        }

        this.resetState();
    }

    /**
     * Populates all POI amenity display fields, fuel prices, reported
     * open/closed status, opening hours and parking availability.
     * Hides sections where no data is available.
     *
     * @param amenities The amenity object to display, or {@code null}.
     */
    public final void showAmenities(final PoiAmenities amenities) {
        // Stored first because the rest of the method reads the field, and showPlacemark relies on
        // this assignment when it decides whether to query amenities.
        this.poiAmenities = amenities;
        // The amenity rows show when at least one of these fourteen fields is set. jsonPeriods,
        // the survey fields and previous reports are not part of this test.
        if (amenities != null && (amenities.hasWifi != null || amenities.hasTse != null || amenities.hasTruckScales != null
            || amenities.hasTruckRepairs != null || amenities.hasTruckWash != null || amenities.showerStalls != null
            || amenities.parkingSpaces != null || amenities.parkingSpacesAvailable != null || amenities.parkingSpacesTimestamp != null
            || amenities.restaurants != null || amenities.gasPriceUnleaded != null || amenities.gasPriceMidgrade != null
            || amenities.gasPricePremium != null || amenities.gasPriceDiesel != null)) {
            // Three fixed strings are used below: the first for a null value, the second for true,
            // and the third for false or zero.
            String string = this.getString(2132017858);
            String string2 = this.getString(2132017841);
            String string3 = this.getString(2132017866);
            // Each boolean amenity uses the same three-way display: null, true or false.
            if (this.poiAmenities.hasWifi == null) {
                this.restroomText.setText(string);
            } else {
                this.restroomText.setText(this.poiAmenities.hasWifi ? string2 : string3);
            }

            if (this.poiAmenities.hasTse == null) {
                this.showersText.setText(string);
            } else {
                this.showersText.setText(this.poiAmenities.hasTse ? string2 : string3);
            }

            if (this.poiAmenities.showerStalls == null) {
                this.dieselText.setText(string);
            } else {
                // A stall count of 0 shows the "false" string; other counts go through a number
                // format in the default locale.
                this.dieselText.setText(this.poiAmenities.showerStalls == 0 ? string3
                    : String.format(Locale.getDefault(), this.getString(2132017674), this.poiAmenities.showerStalls));
            }

            if (this.poiAmenities.hasTruckScales == null) {
                this.truckWashText.setText(string);
            } else {
                this.truckWashText.setText(this.poiAmenities.hasTruckScales ? string2 : string3);
            }

            if (this.poiAmenities.hasTruckRepairs == null) {
                this.scaleText.setText(string);
            } else {
                this.scaleText.setText(this.poiAmenities.hasTruckRepairs ? string2 : string3);
            }

            if (this.poiAmenities.hasTruckWash == null) {
                this.weighScaleText.setText(string);
            } else {
                this.weighScaleText.setText(!this.poiAmenities.hasTruckWash ? string3 : string2);
            }

            boolean appendNewline;
            boolean hasParking;
            // appendNewline says whether laneText already holds a line that the availability must
            // follow. For example, 40 spaces with availability 1 and a timestamp give three lines:
            // the count, the availability and "Last reported: …". No total with availability 2
            // gives the availability alone.
            if (this.poiAmenities.parkingSpaces == null) {
                if (this.poiAmenities.parkingSpacesAvailable == null) {
                    this.laneText.setText(string);
                    appendNewline = true;
                } else {
                    this.laneText.setText("");
                    appendNewline = false;
                }
                hasParking = false;
            } else {
                // Zero spaces show the "false" string. hasParking then stays false, so without an
                // availability value nothing more is added.
                hasParking = this.poiAmenities.parkingSpaces > 0;
                if (hasParking) {
                    this.laneText.setText(this.getString(2132017726,
                        String.format(Locale.getDefault(), this.getString(2132017674), this.poiAmenities.parkingSpaces)));
                } else {
                    this.laneText.setText(string3);
                }
                appendNewline = true;
            }

            if (hasParking || this.poiAmenities.parkingSpacesAvailable != null) {
                Integer available = this.poiAmenities.parkingSpacesAvailable;
                if (available == null) {
                    this.laneText.append("\n" + this.getString(2132017730));
                } else {
                    String availability;
                    boolean isKnown;
                    // Availability codes 0, 1 and 2 are known. Other codes show the unknown text
                    // and never a report time.
                    switch (available) {
                        case 0:
                            availability = this.getString(2132017728);
                            isKnown = true;
                            break;
                        case 1:
                            availability = this.getString(2132017729);
                            isKnown = true;
                            break;
                        case 2:
                            availability = this.getString(2132017727);
                            isKnown = true;
                            break;
                        default:
                            availability = this.getString(2132017730);
                            isKnown = false;
                            break;
                    }

                    if (appendNewline) {
                        this.laneText.append("\n");
                    }

                    if (isKnown && this.poiAmenities.parkingSpacesTimestamp != null) {
                        this.laneText.append(availability);
                        this.laneText.append("\n");
                        // With a resolution of 60000 ms, the relative time reads in minutes or
                        // coarser, never in seconds.
                        this.laneText.append("Last reported: " + DateUtils.getRelativeTimeSpanString(this.poiAmenities.parkingSpacesTimestamp.longValue(),
                            System.currentTimeMillis(), 60000L));
                    } else {
                        this.laneText.append(availability);
                    }
                }
            }

            if (this.poiAmenities.restaurants == null) {
                this.noteText.setText(string);
            } else {
                // An empty restaurants string shows the "false" string; otherwise the text itself
                // is shown.
                this.noteText.setText(this.poiAmenities.restaurants.isEmpty() ? string3 : this.poiAmenities.restaurants);
            }

            // Prices are in the order unleaded, midgrade, premium, diesel. A 0.0 shows the "false"
            // string and other values show three decimals, so 3.4567 becomes "3.457".
            String[] prices = new String[4];
            if (this.poiAmenities.gasPriceUnleaded == null) {
                prices[0] = string;
            } else {
                prices[0] = this.poiAmenities.gasPriceUnleaded.doubleValue() == 0.0 ? string3 : String.format(Locale.getDefault(), "%.3f", this.poiAmenities.gasPriceUnleaded);
            }

            if (this.poiAmenities.gasPriceMidgrade == null) {
                prices[1] = string;
            } else {
                prices[1] = this.poiAmenities.gasPriceMidgrade.doubleValue() == 0.0 ? string3 : String.format(Locale.getDefault(), "%.3f", this.poiAmenities.gasPriceMidgrade);
            }

            if (this.poiAmenities.gasPricePremium == null) {
                prices[2] = string;
            } else {
                prices[2] = this.poiAmenities.gasPricePremium.doubleValue() == 0.0 ? string3 : String.format(Locale.getDefault(), "%.3f", this.poiAmenities.gasPricePremium);
            }

            if (this.poiAmenities.gasPriceDiesel == null) {
                prices[3] = string;
            } else {
                prices[3] = this.poiAmenities.gasPriceDiesel.doubleValue() != 0.0 ? String.format(Locale.getDefault(), "%.3f", this.poiAmenities.gasPriceDiesel) : string3;
            }

            String fuelPrices = this.getString(2132017723, prices[0], prices[1], prices[2], prices[3]);
            // highlightAll enlarges each price by a factor of 1.1 inside the combined string.
            this.fuelPricesText.setText(GpsUtils.highlightAll(fuelPrices, prices, new RelativeSizeSpan(1.1F)));
            this.amenitiesHeader.setVisibility(View.VISIBLE);
            this.amenitiesRowTwo.setVisibility(View.VISIBLE);
            this.amenityRow.setVisibility(View.VISIBLE);
            this.amenityRowThree.setVisibility(View.VISIBLE);
            // The parking grid is hidden here and is shown again at the end only if its data
            // builds.
            this.parkingSection.setVisibility(View.GONE);
            this.parkingRow.setVisibility(View.VISIBLE);
        } else {
            this.amenitiesHeader.setVisibility(View.GONE);
            this.amenitiesRowTwo.setVisibility(View.GONE);
            this.amenityRow.setVisibility(View.GONE);
            this.amenityRowThree.setVisibility(View.GONE);
            this.parkingSection.setVisibility(View.GONE);
            this.parkingRow.setVisibility(View.GONE);
            this.restroomText.setText(null);
            this.showersText.setText(null);
            this.dieselText.setText(null);
            this.truckWashText.setText(null);
            this.scaleText.setText(null);
            this.weighScaleText.setText(null);
            this.laneText.setText(null);
            this.noteText.setText(null);
            this.fuelPricesText.setText(null);
        }

        // Without amenities, the reports, hours and parking summary are cleared and the method
        // ends.
        if (this.poiAmenities == null) {
            this.reportsPanel.setVisibility(View.GONE);
            this.reportsText.setText(null);
            this.reportsText.setMovementMethod(null);
            this.hoursPanel.setVisibility(View.GONE);
            this.hoursText.setText(null);
            this.hoursText.setMovementMethod(null);
            this.reportsDivider.setVisibility(View.GONE);
            this.parkingSummaryText.setText(null);
            return;
        }

        // Open hours and the latest reports are rendered only when a survey status or time exists.
        boolean hasStatus = poiAmenities.surveyIsOpen != null || poiAmenities.surveyTimestamp != null;

        if (hasStatus) {
            long now = System.currentTimeMillis();
            SpannableStringBuilder reportsText = new SpannableStringBuilder();

            // --- Latest summary line ---
            String status;
            // A null surveyIsOpen is treated as unknown status.
            switch (poiAmenities.surveyIsOpen != null ? poiAmenities.surveyIsOpen : -1) {
                // 0 means closed and 1 means open. Without a timestamp, either value falls back to
                // the unknown text.
                case 0:
                    status = poiAmenities.surveyTimestamp != null
                        ? "Reported Closed (" + DateUtils.getRelativeTimeSpanString(poiAmenities.surveyTimestamp, now, 60_000L) + ")"
                        : "Open/Closed Status: Unknown";
                    break;
                case 1:
                    status = poiAmenities.surveyTimestamp != null
                        ? "Reported Open (" + DateUtils.getRelativeTimeSpanString(poiAmenities.surveyTimestamp, now, 60_000L) + ")"
                        : "Open/Closed Status: Unknown";
                    break;
                default:
                    status = "Open/Closed Status: Unknown";
                    break;
            }

            // --- Stack older reports for last 24 hours ---
            if (!TextUtils.isEmpty(poiAmenities.jsonPreviousReports)) {
                try {
                    // Previous reports carry "timestamp" in seconds plus "open" and "close" flags.
                    // Reports older than 24 hours, or with equal flags, are skipped. Reports
                    // matching the pending status raise its count; a different one flushes it,
                    // adding "by N others" when N > 1, and becomes the new pending status.
                    long cutoff = now - TimeUnit.HOURS.toMillis(24);
                    JSONArray reportsArray = new JSONArray(poiAmenities.jsonPreviousReports);
                    // At most five lines are flushed. Once five have been written the loop stops,
                    // and the pending status is not appended.
                    int maxLines = 5;
                    int statusCount = 1;

                    for (int i = 0; i < reportsArray.length() && maxLines > 0; i++) {
                        JSONObject reportObj;
                        long timestampMs;
                        boolean isOpen;
                        try {
                            reportObj = reportsArray.getJSONObject(i);
                            // Seconds are multiplied by 1000 so they can be compared with
                            // millisecond times.
                            timestampMs = reportObj.getLong("timestamp") * 1000L;
                            isOpen = reportObj.getInt("open") == 1;
                        } catch (JSONException e) {
                            continue;
                        }

                        try {
                            boolean isClosed = reportObj.getInt("close") == 1;

                            if (isOpen == isClosed) continue; // skip unknown
                            if (timestampMs < cutoff) continue;

                            String reportText = isOpen
                                ? "Reported Open (" + DateUtils.getRelativeTimeSpanString(timestampMs, System.currentTimeMillis(), 60_000L) + ")"
                                : "Reported Closed (" + DateUtils.getRelativeTimeSpanString(timestampMs, System.currentTimeMillis(), 60_000L) + ")";

                            // Grouping compares the full text, so reports merge only when both the
                            // state and the relative time match. For example, the pending
                            // "Reported Open (5 minutes ago)" plus another identical report gives
                            // a count of 2, and a later closed report flushes " Reported Open (5
                            // minutes ago) by 2 others".
                            if (status.equals(reportText)) {
                                statusCount++;
                                continue;
                            }

                            if (reportsText.length() > 0) reportsText.append("\n");
                            if (statusCount > 1) {
                                reportsText.append(" ").append(status).append(" by ").append(Integer.toString(statusCount)).append(" others");
                                statusCount = 1;
                            } else {
                                reportsText.append(" ").append(status);
                            }

                            status = reportText;
                            maxLines--;
                        } catch (JSONException e) {
                        }
                    }

                    // --- Append the latest statuses text ---
                    if (maxLines > 0) {
                        // After the loop, the pending status is appended if a line is still
                        // allowed.
                        if (reportsText.length() > 0) reportsText.append("\n");
                        if (statusCount > 1) {
                            reportsText.append(" ").append(status).append(" by ").append(Integer.toString(statusCount)).append(" others");
                        } else {
                            reportsText.append(" ").append(status);
                        }
                    }

                } catch (JSONException e) {
                    // Ignore bad JSON
                }
            }

            // --- Add the header in italics ---
            if (reportsText.length() > 0) {
                SpannableStringBuilder spannableText = new SpannableStringBuilder(reportsText);
                // A copy of the body is taken before the header is inserted, and that copy is the
                // target of the italic style.
                reportsText.insert(0, "Latest Reports\n");
                CharSequence headerText = GpsUtils.highlightText(reportsText, spannableText, new StyleSpan(2));
                reportsText = new SpannableStringBuilder(headerText);
            }

            FragmentActivity activity = this.getActivity();
            // The tappable prompt with span index 18 is added only for POI places while the
            // activity is alive; otherwise the text has no links.
            if (!GpsUtils.isActivityGone(activity) && this.geoPlace != null && !TextUtils.isEmpty(this.geoPlace.poiId)) {
                String text = "Tap here to help other drivers by submitting\nthe latest Open or Closed status.";
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new InfocardLinkSpan(this, 18), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.reportsText.setText(reportsText.append("\n").append(spannableString));
                this.reportsText.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                this.reportsText.setText(reportsText);
                this.reportsText.setMovementMethod(null);
            }

            this.reportsPanel.setVisibility(View.VISIBLE);
            this.reportsDivider.setVisibility(View.VISIBLE);

            // --- Open hours based on historical data ---
            try {
                SpannableStringBuilder openHoursText = new SpannableStringBuilder();

                // Hours reuse jsonPeriods, whose entries may hold "open" and "close" objects with
                // "day" and "time". Only a close means closed that day, only an open means open,
                // and both give times. A "times" key on the close object takes precedence over
                // "time".
                if (!GpsUtils.isActivityGone(activity) && !TextUtils.isEmpty(this.poiAmenities.jsonPeriods)) {
                    String todayName = GpsUtils.getDayNameFromMillis(now);
                    JSONArray periods = new JSONArray(this.poiAmenities.jsonPeriods);
                    int dayOffset = 0;

                    for (int i = 0, size = periods.length(); i < size; ++i) {
                        try {
                            JSONObject period = periods.getJSONObject(i);
                            JSONObject openTime = period.optJSONObject("open");
                            JSONObject closeTime = period.optJSONObject("close");

                            if (openTime == null && closeTime != null) {
                                int dayValue = closeTime.getInt("day");
                                // When the first period's day is 1, every day is shifted down by
                                // one before naming, so day 1 is named as day 0.
                                if (i == 0 && dayValue == 1) dayOffset = 1;
                                String dayName = GpsUtils.getDayName(dayValue - dayOffset);

                                if (openHoursText.length() > 0) {
                                    openHoursText.append("\n");
                                }

                                // Today's line is bold; it is matched by comparing day names.
                                if (todayName.equals(dayName)) {
                                    SpannableStringBuilder tempHours = new SpannableStringBuilder();
                                    tempHours.append(" ").append(dayName).append(": Closed");
                                    openHoursText.append(GpsUtils.highlightText(tempHours, tempHours, new StyleSpan(1)));
                                } else {
                                    openHoursText.append(" ").append(dayName).append(": Closed");
                                }
                            } else if (openTime != null && closeTime == null) {
                                int dayValue = openTime.getInt("day");
                                if (i == 0 && dayValue == 1) dayOffset = 1;
                                String dayName = GpsUtils.getDayName(dayValue - dayOffset);

                                if (openHoursText.length() > 0) {
                                    openHoursText.append("\n");
                                }

                                if (todayName.equals(dayName)) {
                                    SpannableStringBuilder tempHours = new SpannableStringBuilder();
                                    tempHours.append(" ").append(dayName).append(": Open");
                                    openHoursText.append(GpsUtils.highlightText(tempHours, tempHours, new StyleSpan(1)));
                                } else {
                                    openHoursText.append(" ").append(dayName).append(": Open");
                                }
                            } else if (openTime != null) {
                                int dayValue = openTime.getInt("day");
                                if (i == 0 && dayValue == 1) dayOffset = 1;
                                String dayName = GpsUtils.getDayName(dayValue - dayOffset);
                                String opens = openTime.getString("time");
                                String closes = closeTime.has("times") ? closeTime.getString("times") : closeTime.getString("time");

                                if (openHoursText.length() > 0) {
                                    openHoursText.append("\n");
                                }

                                SpannableStringBuilder dayHours = new SpannableStringBuilder();
                                // A "0000" paired with an empty time marks the day closed or open.
                                // Two times are formatted as "opens - closes", and two empty times
                                // give Unknown.
                                if (TextUtils.isEmpty(opens) && "0000".equals(closes)) {
                                    dayHours.append(" ").append(dayName).append(": Closed");
                                } else if ("0000".equals(opens) && TextUtils.isEmpty(closes)) {
                                    dayHours.append(" ").append(dayName).append(": Open");
                                } else if (!TextUtils.isEmpty(opens) && !TextUtils.isEmpty(closes)) {
                                    dayHours.append(" ").append(dayName).append(": ").append(GpsUtils.formatHhmm(activity, opens))
                                        .append(" - ").append(GpsUtils.formatHhmm(activity, closes));
                                } else if (TextUtils.isEmpty(opens) && TextUtils.isEmpty(closes)) {
                                    dayHours.append(" ").append(dayName).append(": Unknown");
                                }

                                if (dayHours.length() > 0) {
                                    if (todayName.equals(dayName)) {
                                        openHoursText.append(GpsUtils.highlightText(dayHours, dayHours, new StyleSpan(1)));
                                    } else {
                                        openHoursText.append(dayHours);
                                    }
                                }
                            }
                        } catch (JSONException ignored) {}
                    }
                }

                // Render results
                if (openHoursText.length() > 0) {
                    // A copy of the lines, taken before the header is inserted, is the target of
                    // the italic style.
                    SpannableStringBuilder tempHours = new SpannableStringBuilder(openHoursText);
                    openHoursText.insert(0, "Open Hours based on Historical Data\n");
                    CharSequence highlightedHours = GpsUtils.highlightText(openHoursText, tempHours, new StyleSpan(2));
                    this.hoursText.setText(highlightedHours);
                    this.hoursPanel.setVisibility(View.VISIBLE);
                } else {
                    this.hoursPanel.setVisibility(View.GONE);
                    this.hoursText.setText(null);
                }

                this.hoursText.setMovementMethod(null);

            } catch (JSONException exc) {
            }
        } else {
            this.reportsPanel.setVisibility(View.GONE);
            this.reportsText.setText(null);
            this.reportsText.setMovementMethod(null);
            this.hoursPanel.setVisibility(View.GONE);
            this.hoursText.setText(null);
            this.hoursText.setMovementMethod(null);
            this.reportsDivider.setVisibility(View.GONE);
        }

        // The parking grid needs jsonPeriods and either an availability value or a report time.
        if (this.poiAmenities.parkingSpacesAvailable == null && this.poiAmenities.parkingSpacesTimestamp == null || TextUtils.isEmpty(this.poiAmenities.jsonPeriods)) {
            this.parkingSummaryText.setText(null);
        } else {
            // one row of 24 hourly slots per weekday
            ArrayList<int[]> parkingPeriods = new ArrayList<>(7);
            for (int i = 0; i < 7; i++) {
                parkingPeriods.add(new int[24]);
            }

            try {
                JSONArray periods = new JSONArray(this.poiAmenities.jsonPeriods);
                if (periods.length() != 0) {
                    for (int i = 0; i < periods.length(); ++i) {
                        JSONObject period = periods.optJSONObject(i);
                        if (period != null) {
                            int day = period.optInt("day", -1);
                            int type = period.optInt("type", -1);
                            int time = period.optInt("time", -1);
                            if (day != -1 && type != -1 && time != -1) {
                                // Each period sets slot time / 100 of its day row to its type, so
                                // time 1430 fills slot 14. day must be 0 to 6 and time must be
                                // below 2400, because both are used directly as indexes.
                                parkingPeriods.get(day)[time / 100] = type;
                            }
                        }
                    }

                    // An empty array clears the summary instead. Otherwise the adapter is attached
                    // and updated for today, the summary shows its day count, and a
                    // ScrollToHourListener is added to the section's view tree observer.
                    TimeBarAdapter timeBarAdapter = new TimeBarAdapter(parkingPeriods);
                    this.parkingList.setAdapter(timeBarAdapter);
                    timeBarAdapter.updateToday();
                    this.parkingSummaryText.setText("Available Parking Spaces\n-- " + timeBarAdapter.formatDayCount() + " --");
                    this.parkingNextButton.setOnClickListener(new IndexedClickListener(this, 1));
                    this.parkingIcon.setOnClickListener(new IndexedClickListener(this, 2));
                    this.parkingSection.setVisibility(View.VISIBLE);
                    this.parkingSection.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollToHourListener(this));
                    return;
                }

                this.parkingSummaryText.setText(null);
            } catch (JSONException exc) {
                this.parkingSummaryText.setText(null);
            }
        }
    }

    // Other names the callers use for the members above.

    public static String formatTime(final Date date) {
        // Returns the same date-and-time text as formatDateTime.
        return formatDateTime(date);
    }

    public static void showWeatherBundle(final InfocardFragment fragment, final Context context, final Bundle data) {
        bindWeather(fragment, context, data);
    }

    public final int getIconResId() {
        return getPlaceIconRes();
    }

    public final LatLon getLatLon() {
        return getCurrentLocation();
    }

    /**
     * isStartPlace and isEmptyPlace return the same test.
     */
    public final boolean isStartPlace() {
        return isPlainGeoPlace();
    }

    public final boolean isEmptyPlace() {
        return isPlainGeoPlace();
    }

    /**
     * Enters compose mode at the position rather than only storing it.
     */
    public final void setReportLatLon(final LatLon latLon) {
        setComposeMode(latLon);
    }

    public final void showComposeMode(final LatLon latLon) {
        setComposeMode(latLon);
    }

    /**
     * Passes no record, so a favorite lookup is always enqueued.
     */
    public final void showPlace(final GeoPlace place) {
        showFavoritePlace(place, null);
    }

    public final void showPoiPlace(final GeoPlace place, final PlaceRecord record) {
        showFavoritePlace(place, record);
    }

    public final void showRestriction(final GeoPlace place, final Restriction restriction) {
        showRestrictionPlace(place, restriction);
    }

    /**
     * Shows the place as a weather place.
     */
    public final void showWindAlert(final GeoPlace place) {
        showWeatherPlace(place);
    }
}
