/*
 * Drives the screen that edits one saved place. onCreateView reads the place, its favorite record
 * and an id from the arguments, fills the form and sets a baseline from them; change watchers and
 * click handlers then track what differs. The plain fields such as iconRes, avoid and miles hold
 * the values last loaded or saved, while the initial-prefixed fields hold the values being edited.
 * refreshSaveState compares the two sets and tells the host activity whether anything can be
 * saved. saveFavorite enqueues an insert through GeoPlacesJobIntentService when any watched text
 * changed, or an update otherwise, and then makes the edited values the new baseline.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.map.util.GpsUtils;
import app.map.util.PlaceRecord;
import app.preference.dialog.ListDialog;
import androidx.core.content.ContextCompat;
import app.route.RouteRepository;
import app.ui.DelegatingHelper;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.EditFavoriteActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host context must implement OnEditFavoriteListener. Because saveFavorite and
 * refreshSaveState cast the listener to EditFavoriteActivity, the host must in fact be that
 * activity.
 */
public class EditFavoriteFragment extends Fragment implements View.OnClickListener {

    /**
     * Holds one watcher per text field, each created with the text its field starts with: 0 name,
     * 1 address, 2 latitude, 3 longitude, 4 notes, 5 avoid radius in miles. Their changed flags
     * decide whether saveFavorite inserts or updates.
     */
    public final TextChangeWatcher[] watchers = new TextChangeWatcher[6];

    /**
     * Raw list handed to the folder dialog as its items; code in this class only reads it.
     */
    public final ArrayList folders = new ArrayList();

    /**
     * Despite the prefix, these hold the values being edited. onClick and saveFavorite write them,
     * and after a save saveFavorite copies them over the baseline fields below.
     */
    public int initialIconRes;
    public int initialColor;
    public boolean initialAvoid;
    public double initialMiles;
    public double initialLimit;
    public String initialNotes;

    /**
     * Baseline values, as loaded or last saved. refreshSaveState compares each one against its
     * initial-prefixed twin. miles and limit use -1.0 for none, and notes holds the folder name
     * rather than the notes text.
     */
    public int iconRes;
    public int color;
    public boolean avoid;
    public double miles;
    public double limit;
    public String notes;
    /**
     * Compared against the limit of 10 when the avoid box is checked. onCreateView sets it to 0
     * only when the place already avoids.
     */
    public int avoidCount;

    public GeoPlace  geoPlace;
    public PlaceRecord favorite;

    /**
     * -1 means no stored place id. saveFavorite passes this value to the insert call and then
     * resets it to -1.
     */
    public long geoPlaceId = -1L;

    /**
     * confirmDialog is the icon picker that showIconPicker builds once and then reuses.
     */
    public AlertDialog confirmDialog;
    public AlertDialog moveDialog;

    public OnEditFavoriteListener listener;
    public ImageButton iconButton;
    public ImageView[] iconViews;
    public CheckBox avoidBox;
    public TextView milesLabel;
    public EditText milesField;
    public CheckBox limitBox;
    public TextView folderLabel;

    public EditText nameField;
    public EditText addressField;
    public EditText latitudeField;
    public EditText longitudeField;
    public EditText notesField;

    @Override
    public final void onAttach(final Context context) {

        super.onAttach(context);

        // The cast fails at attach time, and the rethrown exception names the offending context,
        // so a host that lacks the interface crashes immediately.
        try {
            listener = (OnEditFavoriteListener)context;
        }
        catch (final ClassCastException e) {
            throw new ClassCastException(context + " must implement EditFavoriteFragment.OnEditFavoriteListener");
        }
    }

    /**
     * Builds the form in this order: read the arguments, derive the baseline from the record or
     * from defaults, fill each field and attach its watcher, lock the fields for route stops, then
     * start loader 13.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstance) {

        final View view = inflater.inflate(R.layout.favorites_edit_layout, container, false);
        final Bundle bundle = getArguments();

        // Without arguments, geoPlace and favorite stay null and geoPlaceId stays -1, which gives
        // an empty form with the default icon and color.
        if (bundle != null) {
            geoPlaceId = bundle.getLong("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", -1L);
            geoPlace = GpsUtils.getParcelableFromBundle(bundle, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace", GeoPlace.class);
            favorite = GpsUtils.getParcelableFromBundle(bundle, "com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorite", PlaceRecord.class);
        }

        iconButton = view.findViewById(R.id.icon);
        iconButton.setOnClickListener(this);

        avoidBox = view.findViewById(R.id.permanent_avoid);
        milesLabel = view.findViewById(R.id.avoid_radius_text);
        milesField = view.findViewById(R.id.avoid_radius_field);

        limitBox = view.findViewById(R.id.limit_to_zoom);

        folderLabel = view.findViewById(R.id.set_folder);
        folderLabel.setOnClickListener(this);

        final Context context = view.getContext();

        // Defaults for a new favorite: -1.0 for miles means no avoid radius, -1.0 for limit means
        // no zoom limit, and the folder name is empty.
        if (favorite == null) {
            iconRes = R.drawable.ic_place_black_48dp;
            color = ContextCompat.getColor(context, R.color.blue_500);
            avoid = false;
            miles = -1.0D;
            limit = -1.0D;
            notes = "";
        }
        else {
            color = favorite.color;
            // The record stores its drawable as a resource name. getIdentifier returns 0 when that
            // name does not resolve, and the default place icon is used in that case.
            iconRes = context.getResources().getIdentifier(favorite.drawable, null, null);

            if (iconRes == 0) {
                iconRes = R.drawable.ic_place_black_48dp;
            }

            avoid = favorite.avoid;

            // A negative stored radius means none and maps to the -1.0 sentinel. Otherwise, for
            // example, a stored 1609.34 becomes about 1.0.
            if (favorite.avoidRadius < 0.0D) {
                miles = -1.0D;
            }
            else {
                // meters to miles
                miles = favorite.avoidRadius * 0.000621371D;
            }

            limit = favorite.minZoom;
            // The folder name goes into notes and is shown by folderLabel. The record's notes text
            // is read separately into notesField further down.
            notes = favorite.getFolderOrEmpty();
        }

        iconButton.setImageResource(iconRes);
        iconButton.setColorFilter(color);

        avoidBox.setChecked(avoid);

        // The avoid controls are shown only when the place already avoids. Otherwise they are
        // hidden, and avoidReceiver is registered before the count query is enqueued so that a
        // reply broadcast cannot arrive before a receiver exists.
        if (avoid) {
            avoidCount = 0;
            avoidBox.setVisibility(View.VISIBLE);
            milesLabel.setVisibility(View.VISIBLE);
            milesField.setVisibility(View.VISIBLE);
        }
        else {
            avoidBox.setVisibility(View.GONE);
            milesLabel.setVisibility(View.GONE);
            milesField.setVisibility(View.GONE);

            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");

            LocalBroadcastManager.getInstance(context).registerReceiver(avoidReceiver, filter);
            GeoPlacesJobIntentService.enqueueQueryFavoriteAvoidCount(context);
        }

        avoidBox.setOnClickListener(this);

        // Any limit other than -1.0 counts as a zoom limit, so a stored 2.0 leaves the box
        // checked.
        limitBox.setChecked(limit != -1.0D);
        limitBox.setOnClickListener(this);

        // Both sets start equal, so refreshSaveState reports no change until a click or a watcher
        // alters something.
        initialIconRes = iconRes;
        initialColor = color;
        initialAvoid = avoid;
        initialMiles = miles;
        initialLimit = limit;
        initialNotes = notes;

        nameField = view.findViewById(R.id.name_field);

        String text = geoPlace == null ? null : geoPlace.title;

        if (TextUtils.isEmpty(text)) {
            text = "";
        }

        // The name is cleared and then appended rather than set directly.
        nameField.setText(null);
        nameField.append(text);

        // Each watcher is attached only after its field is filled and receives that same text, so
        // filling the form never marks a field as changed.
        watchers[0] = new TextChangeWatcher(this, text);
        nameField.addTextChangedListener(watchers[0]);

        addressField = view.findViewById(R.id.address_field);

        text = geoPlace == null ? null : geoPlace.address;

        if (TextUtils.isEmpty(text)) {
            text = "";
        }

        addressField.setText(text);

        watchers[1] = new TextChangeWatcher(this, text);
        addressField.addTextChangedListener(watchers[1]);

        // Locale.US keeps the decimal separator a dot on any device, which Double.parseDouble in
        // saveFavorite requires. A comma locale would render 52.5 as 52,5, and that would fail to
        // parse.
        final String format = getString(R.string.fmt_location);
        latitudeField = view.findViewById(R.id.latitude_field);

        // Without a place, the latitude and longitude fields and their watchers start from null
        // text.
        text = geoPlace == null ? null : String.format(Locale.US, format, geoPlace.location.latitude);

        latitudeField.setText(text);

        watchers[2] = new TextChangeWatcher(this, text);
        latitudeField.addTextChangedListener(watchers[2]);

        longitudeField = view.findViewById(R.id.longitude_field);

        text = geoPlace == null ? null : String.format(Locale.US, format,
                                                       geoPlace.location.longitude
        );

        longitudeField.setText(text);

        watchers[3] = new TextChangeWatcher(this, text);
        longitudeField.addTextChangedListener(watchers[3]);

        notesField = view.findViewById(R.id.notes_field);

        text = favorite == null ? null : favorite.notes;

        if (TextUtils.isEmpty(text)) {
            text = "";
        }

        notesField.setText(text);
        // Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in the
        // notes clickable.
        notesField.setAutoLinkMask(Linkify.ALL);

        watchers[4] = new TextChangeWatcher(this, text);
        notesField.addTextChangedListener(watchers[4]);

        // The radius label color follows the avoid state. onClick applies the same two colors when
        // the box is toggled.
        milesLabel.setTextColor(ContextCompat.getColor(context, avoid ? 2131099791 : 2131099729));

        // The radius shows one decimal place, so 1.04 becomes "1.0", and the -1.0 sentinel shows
        // as an empty field.
        if (miles == -1.0D) {
            text = "";
        } else {
            text =  String.format(Locale.US, "%.1f", miles);
        }

        milesField.setText(text);
        watchers[5] = new TextChangeWatcher(this, text);
        milesField.addTextChangedListener(watchers[5]);

        // The radius can be typed only while avoid is on.
        milesField.setEnabled(avoid);

        folderLabel.setText(notes);

        // disabled becomes true when the place's extras carry a favoriteId other than -1, or when
        // the place is a via stop of the current route. Malformed JSON or a non-numeric id leaves
        // it false. For example, {"favoriteId":"42"} parses to 42 and locks the form.
        boolean disabled = false;

        if (geoPlace != null && !TextUtils.isEmpty(geoPlace.extras)) {
            try {
                disabled =
                    Long.parseLong(new JSONObject(geoPlace.extras).optString("favoriteId", "-1")) != -1L;
            }
            catch (final JSONException | NumberFormatException e) {
                disabled = false;
            }
        }

        // places that are stops of the current route can't be moved or renamed
        if (!disabled && geoPlace != null && RouteRepository.getInstance2().hasRoute()) {
            // Places are matched to route stops by getKey, and the loop stops at the first match.
            final Route route = RouteRepository.getInstance2().getRoute();

            if (route != null && route.hasVia()) {

                for (GeoPlace via : route.via) {
                    if (geoPlace.getKey().equals(via.getKey())) {
                        disabled = true;
                        break;
                    }
                }
            }
        }

        // Only the icon button and the notes field stay editable. Every other control is disabled,
        // and the radius label turns grey.
        if (disabled) {
            nameField.setEnabled(false);
            addressField.setEnabled(false);
            latitudeField.setEnabled(false);
            longitudeField.setEnabled(false);
            avoidBox.setEnabled(false);
            milesLabel.setTextColor(ContextCompat.getColor(context, R.color.grey_700));
            milesField.setEnabled(false);
            limitBox.setEnabled(false);
            folderLabel.setEnabled(false);

            Toast.makeText(context, "This Favorite is part of a route. Only the Icon and Notes can be edited.", Toast.LENGTH_LONG).show();
        }

        final Activity activity = getActivity();

        if (!GpsUtils.isActivityGone(activity)) {
            activity.setTitle(R.string.edit_favorites_title);
        }

        // Loader id 13 must match the one destroyed in onDestroyView. forceLoad asks the loader to
        // load now.
        LoaderManager.getInstance(this)
            .initLoader(13, null, new DelegatingHelper(this, 25))
            .forceLoad();
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // The text listeners are removed from the same fields they were added to. Both receivers
        // are unregistered whether or not they were registered, which LocalBroadcastManager
        // ignores for receivers it does not hold.
        LoaderManager.getInstance(this)
            .destroyLoader(13);

        nameField.removeTextChangedListener(watchers[0]);
        addressField.removeTextChangedListener(watchers[1]);
        latitudeField.removeTextChangedListener(watchers[2]);
        longitudeField.removeTextChangedListener(watchers[3]);
        notesField.removeTextChangedListener(watchers[4]);
        milesField.removeTextChangedListener(watchers[5]);

        final Context context = getContext();

        // getContext returns null once the fragment is detached; in that case unregistering is
        // skipped.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(insertReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(avoidReceiver);
        }
    }

    /**
     * Handles clicks from the folder label, the icon button, the avoid box and the zoom-limit box;
     * any other view is ignored.
     */
    @Override
    public final void onClick(final View view) {

        switch (view.getId()) {
        case R.id.set_folder:

            final FragmentActivity activity = requireActivity();
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle("Move to Folder");
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton("Move", null);
            // Remove from folder is offered only when the label shows a non-blank folder name.
            // None of the three buttons gets a click listener here.
            if (!TextUtils.isEmpty(folderLabel.getText().toString().trim())) {
                builder.setNeutralButton("Remove from folder", null);
            }

            final AlertDialog dialog = builder.create();
            final ListDialog listDialog = new ListDialog(dialog);

            listDialog.builder.setOnShowListener(
                new DialogShowListener5(this, listDialog, 2)
            );
            listDialog.headerView.setHint("Enter folder name");
            listDialog.headerView.setInputType(InputType.TYPE_CLASS_TEXT);
            // The header starts with the pending folder name, not the saved one.
            listDialog.headerView.setText(initialNotes);

            final Context context = activity;

            listDialog.icon = GpsUtils.getTintedDrawable(
                context, R.drawable.ic_folder_open_black_24dp, ContextCompat.getColor(context, 2131099765), PorterDuff.Mode.SRC_IN
            );
            // The dialog shows the entries in folders with a tinted folder icon.
            listDialog.setItems(folders);

            final Dialog builder1 = listDialog.builder;
            // Touching outside the dialog cannot dismiss it. The soft keyboard is requested hidden
            // as the window opens, even though the header takes focus right after show.
            builder1.setCanceledOnTouchOutside(false);
            builder1.getWindow()
                .setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                );
            builder1.show();

            listDialog.headerView.requestFocus();
            return;

        case R.id.icon:

            // hide the keyboard of whichever input has focus while selecting the icon:
            if (nameField.hasFocus()) {
                GpsUtils.hideKeyboard(view.getContext(), nameField);
            }
            else if (addressField.hasFocus()) {
                GpsUtils.hideKeyboard(view.getContext(), addressField);
            }
            else if (latitudeField.hasFocus()) {
                GpsUtils.hideKeyboard(view.getContext(), latitudeField);
            }
            else if (longitudeField.hasFocus()) {
                GpsUtils.hideKeyboard(view.getContext(), longitudeField);
            }
            else if (notesField.hasFocus()) {
                GpsUtils.hideKeyboard(view.getContext(), notesField);
            }
            else if (avoidBox.hasFocus()) {
                GpsUtils.hideKeyboard(view.getContext(), avoidBox);
            }
            else if (milesField.hasFocus()) {
                GpsUtils.hideKeyboard(view.getContext(), milesField);
            }
            else if (limitBox.hasFocus()) {
                GpsUtils.hideKeyboard(view.getContext(), limitBox);
            }
            else {
                // When none of the listed fields has focus, the icon button that was clicked is
                // passed to hideKeyboard.
                GpsUtils.hideKeyboard(view.getContext(), view);
            }

            showIconPicker();
            return;

        case R.id.permanent_avoid:

            // A CheckBox has already toggled by the time its click listener runs, so checked is
            // the state the user asked for.
            final boolean checked = avoidBox.isChecked();

            // With 10 or more avoid points counted, turning avoid on is refused and the box is
            // unchecked again. Turning avoid off never reaches this block.
            if (checked && avoidCount >= 10) {

                avoidBox.setChecked(false);

                final Context context1 = view.getContext();
                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context1);

                alertBuilder.setMessage("The maximum number of Permanent Avoid points has been reached.");
                alertBuilder.setPositiveButton(android.R.string.ok, null);

                GpsUtils.showDialog(alertBuilder.create());
                return;
            }

            // The new state is stored in initialAvoid, so refreshSaveState sees it differ from
            // avoid and reports a change.
            initialAvoid = checked;
            refreshSaveState();
            milesLabel.setTextColor(ContextCompat.getColor(view.getContext(), initialAvoid ? 2131099791 : 2131099729));
            milesField.setEnabled(initialAvoid);
            return;

        case R.id.limit_to_zoom:

            // Checking the box sets a zoom limit of 2.0; unchecking sets -1.0, meaning no limit.
            if (limitBox.isChecked()) {
                initialLimit = 2.0D;
            }
            else {
                initialLimit = -1.0D;
            }

            refreshSaveState();
            return;

        default:
            return;
        }
    }

    /**
     * Returns without saving when there is no context, when latitude or longitude fails to parse,
     * when the name is blank, or when nothing differs from the baseline.
     */
    public final void saveFavorite() {

        final Context context = getContext();
        final Resources resources;
        double dval;

        if (context != null) {
            resources = context.getResources();

            // An edit to any watched text field, even just the notes or the radius, sends the
            // whole place down the insert path.
            final boolean textChanged = watchers[0].changed || watchers[1].changed ||watchers[2].changed ||  watchers[3].changed ||
                watchers[4].changed || watchers[5].changed;

            if (textChanged) {

                double lat;
                double lon;

                // Both coordinates must parse. "52.5" and "-1.9" pass, while "" or "52,5" show the
                // bad-coordinates toast and stop the save.
                try {
                    lat = Double.parseDouble(latitudeField.getText().toString());
                    lon = Double.parseDouble(longitudeField.getText().toString());
                }
                catch (final NumberFormatException exception) {
                    Toast.makeText(context, R.string.toast_bad_latlon, Toast.LENGTH_SHORT)
                        .show();
                    return;
                }

                // The name is trimmed, so a name made only of spaces counts as missing.
                final String name = nameField.getText().toString().trim();

                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(context, R.string.toast_missing_name, Toast.LENGTH_SHORT)
                        .show();
                    return;
                }

                // Builds a new place from the form; the address is trimmed and may be empty.
                final GeoPlace.Builder placeBuilder = new GeoPlace.Builder(0);
                placeBuilder.title = name;
                placeBuilder.address = addressField.getText().toString().trim();
                placeBuilder.location = new LatLon(lat, lon);
                final GeoPlace place = placeBuilder.build();

                // With avoid on, a blank or unparsable radius is stored as -1.0. With avoid off,
                // the radius is dropped to -1.0 regardless of the field.
                if (initialAvoid) {

                    try {
                        dval = Double.parseDouble(milesField.getText().toString().trim());
                    }
                    catch (final NumberFormatException e) {
                        dval = -1.0D;
                    }

                    initialMiles = dval;
                }
                else {
                    initialMiles = -1.0D;
                }

                final PlaceRecord record;

                // radius is stored in meters
                if (favorite == null) {
                    final long currentTimeMillis = System.currentTimeMillis();
                    // The record id is -1 on this path, whereas the update path uses geoPlaceId.
                    // The radius is scaled from miles, so 1.0 becomes 1609.34, and -1.0 passes
                    // through unchanged.
                    record = new PlaceRecord(
                        -1L,
                        resources.getResourceName(initialIconRes),
                        initialColor,
                        currentTimeMillis,
                        currentTimeMillis,
                        notesField.getText().toString().trim(),
                        initialAvoid,
                        initialMiles == -1.0D ? -1.0D : initialMiles * 1609.34D,
                        initialLimit,
                        initialNotes
                    );
                }
                else {
                    // Editing an existing favorite keeps its creation time and stamps a new
                    // modification time.
                    record = new PlaceRecord(
                        -1L,
                        resources.getResourceName(initialIconRes),
                        initialColor,
                        favorite.dateCreated,
                        System.currentTimeMillis(),
                        notesField.getText().toString().trim(),
                        initialAvoid,
                        initialMiles == -1.0D ? -1.0D : initialMiles * 1609.34D,
                        initialLimit,
                        initialNotes
                    );
                }

                final IntentFilter filter = new IntentFilter("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");

                // insertReceiver is registered before the insert is enqueued, so the service's
                // broadcast cannot arrive unheard.
                LocalBroadcastManager.getInstance(context).registerReceiver(insertReceiver, filter);
                GeoPlacesJobIntentService.enqueueInsertFavorite(context, geoPlaceId, place, record);
                // After queuing, the old id is cleared and the new place and record become
                // current, so a later save in this screen works from them.
                geoPlaceId = -1L;
                geoPlace = place;
                // The name and radius watchers get the saved text as their new target. The radius
                // text uses the same "%.1f" format as the field.
                watchers[0].target = place.title;
                watchers[5].target = String.format(Locale.US, "%.1f", initialMiles);
                favorite = record;
            }
            else {
                // Nothing differs from the baseline, so nothing is saved and the activity stays
                // open.
                if (iconRes == initialIconRes && color == initialColor && avoid == initialAvoid &&
                    miles == initialMiles && limit == initialLimit && notes.equals(initialNotes)) {
                    return;
                }

                // The update path keeps geoPlaceId as the record id and sends only the record,
                // leaving the place untouched.
                PlaceRecord record;
                if (favorite == null) {
                    final long currentTimeMillis = System.currentTimeMillis();
                    record = new PlaceRecord(
                        geoPlaceId,
                        resources.getResourceName(initialIconRes),
                        initialColor,
                        currentTimeMillis,
                        currentTimeMillis,
                        notesField.getText().toString().trim(),
                        initialAvoid,
                        initialMiles == -1.0D ? -1.0D : initialMiles * 1609.34D,
                        initialLimit,
                        initialNotes
                    );
                }
                else {
                    record = new PlaceRecord(
                        geoPlaceId,
                        resources.getResourceName(initialIconRes),
                        initialColor,
                        favorite.dateCreated,
                        System.currentTimeMillis(),
                        notesField.getText().toString().trim(),
                        initialAvoid,
                        initialMiles == -1.0D ? -1.0D : initialMiles * 1609.34D,
                        initialLimit,
                        initialNotes
                    );
                }

                GeoPlacesJobIntentService.enqueueUpdateFavorite(context, geoPlaceId, record);
                favorite = record;
            }

            // The pending values become the new baseline, so refreshSaveState reports no change
            // until the next edit.
            iconRes = initialIconRes;
            color = initialColor;

            // This comparison must run before avoid and miles are overwritten. A change in either
            // one raises Application.favoriteUpdatePending.
            if (avoid != initialAvoid || miles != initialMiles) {
                Application.favoriteUpdatePending = true;
            }

            avoid = initialAvoid;
            miles = initialMiles;
            limit = initialLimit;
            notes = initialNotes;
            ((EditFavoriteActivity) listener).setFavorite(false);

            // Only the update path returns a result and finishes here. The result carries the id,
            // place and record under the same keys onCreateView reads from the arguments. After an
            // insert, the activity stays open.
            if (!textChanged) {
                final Activity activity = (EditFavoriteActivity) listener;
                activity.setResult(Activity.RESULT_OK,
                    new Intent()
                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id",
                                  geoPlaceId)
                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_geoplace",
                                  geoPlace)
                        .putExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.result_favorite",
                                  favorite));
                activity.finish();
            }
        }
    }

    /**
     * In this class it runs after avoid and zoom-limit clicks. It ORs every watcher flag with each
     * baseline comparison and passes the result to the host activity.
     */
    public final void refreshSaveState() {

        final boolean changed = watchers[0].changed || watchers[1].changed || watchers[2].changed ||
               watchers[3].changed || watchers[4].changed || watchers[5].changed ||
               iconRes != initialIconRes || color != initialColor || avoid != initialAvoid ||
               miles != initialMiles || limit != initialLimit ||
               !notes.equals(initialNotes);

        ((EditFavoriteActivity) listener).setFavorite(changed);
    }

    /**
     * Does nothing when isActivityGone reports the activity gone.
     */
    public final void showIconPicker() {
        final FragmentActivity activity = getActivity();

        if (GpsUtils.isActivityGone(activity)) {
            return;
        }

        // The dialog and its option layout are built on first use only; later calls show the same
        // instance.
        if (confirmDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(R.string.favorites_choose_icon);
            // Cancel is handled by a DialogClickListener bound to this fragment.
            builder.setNegativeButton(android.R.string.cancel, new DialogClickListener(this, 0));

            confirmDialog = builder.create();
            // A single listener instance is shared by every option view in the layout.
            final ColorOptionClickListener listener = new ColorOptionClickListener(this, 0);
            final LayoutInflater inflater = confirmDialog.getLayoutInflater();
            final View view = inflater.inflate(R.layout.icon_selector_layout, new ScrollView(activity), false);

            view.findViewById(2131427864).setOnClickListener(listener); view.findViewById(2131427891).setOnClickListener(listener);
            view.findViewById(2131427892).setOnClickListener(listener); view.findViewById(2131427893).setOnClickListener(listener);
            view.findViewById(2131427894).setOnClickListener(listener); view.findViewById(2131427896).setOnClickListener(listener);
            view.findViewById(2131427897).setOnClickListener(listener); view.findViewById(2131427898).setOnClickListener(listener);
            view.findViewById(2131427899).setOnClickListener(listener); view.findViewById(2131427900).setOnClickListener(listener);
            view.findViewById(2131427901).setOnClickListener(listener); view.findViewById(2131427902).setOnClickListener(listener);
            view.findViewById(2131427904).setOnClickListener(listener); view.findViewById(2131427905).setOnClickListener(listener);
            view.findViewById(2131427906).setOnClickListener(listener); view.findViewById(2131427907).setOnClickListener(listener);
            view.findViewById(2131427908).setOnClickListener(listener); view.findViewById(2131427909).setOnClickListener(listener);
            view.findViewById(2131427920).setOnClickListener(listener); view.findViewById(2131427921).setOnClickListener(listener);
            view.findViewById(2131427922).setOnClickListener(listener); view.findViewById(2131427923).setOnClickListener(listener);
            view.findViewById(2131427924).setOnClickListener(listener); view.findViewById(2131427926).setOnClickListener(listener);
            view.findViewById(2131427927).setOnClickListener(listener); view.findViewById(2131427928).setOnClickListener(listener);
            view.findViewById(2131427930).setOnClickListener(listener); view.findViewById(2131427931).setOnClickListener(listener);
            view.findViewById(2131427932).setOnClickListener(listener); view.findViewById(2131427933).setOnClickListener(listener);
            view.findViewById(2131427895).setOnClickListener(listener); view.findViewById(2131427929).setOnClickListener(listener);
            view.findViewById(2131427903).setOnClickListener(listener); view.findViewById(2131427925).setOnClickListener(listener);
            view.findViewById(2131427865).setOnClickListener(listener); view.findViewById(2131427866).setOnClickListener(listener);
            view.findViewById(2131427867).setOnClickListener(listener); view.findViewById(2131427868).setOnClickListener(listener);
            view.findViewById(2131427869).setOnClickListener(listener); view.findViewById(2131427870).setOnClickListener(listener);
            view.findViewById(2131427871).setOnClickListener(listener); view.findViewById(2131427872).setOnClickListener(listener);
            view.findViewById(2131427873).setOnClickListener(listener); view.findViewById(2131427874).setOnClickListener(listener);
            view.findViewById(2131427875).setOnClickListener(listener); view.findViewById(2131427876).setOnClickListener(listener);
            view.findViewById(2131427877).setOnClickListener(listener); view.findViewById(2131427878).setOnClickListener(listener);
            view.findViewById(2131427879).setOnClickListener(listener); view.findViewById(2131427880).setOnClickListener(listener);
            view.findViewById(2131427881).setOnClickListener(listener); view.findViewById(2131427882).setOnClickListener(listener);
            view.findViewById(2131427883).setOnClickListener(listener); view.findViewById(2131427884).setOnClickListener(listener);
            view.findViewById(2131427885).setOnClickListener(listener); view.findViewById(2131427886).setOnClickListener(listener);
            view.findViewById(2131427887).setOnClickListener(listener); view.findViewById(2131427888).setOnClickListener(listener);
            view.findViewById(2131427889).setOnClickListener(listener); view.findViewById(2131427890).setOnClickListener(listener);
            view.findViewById(2131427910).setOnClickListener(listener); view.findViewById(2131427911).setOnClickListener(listener);
            view.findViewById(2131427912).setOnClickListener(listener); view.findViewById(2131427913).setOnClickListener(listener);
            view.findViewById(2131427914).setOnClickListener(listener); view.findViewById(2131427915).setOnClickListener(listener);
            view.findViewById(2131427916).setOnClickListener(listener); view.findViewById(2131427917).setOnClickListener(listener);
            view.findViewById(2131427918).setOnClickListener(listener); view.findViewById(2131427919).setOnClickListener(listener);

            // Touching outside the picker cannot dismiss it, so a choice or Cancel is needed to
            // close it.
            confirmDialog.setView(view);
            confirmDialog.setCanceledOnTouchOutside(false);
        }

        confirmDialog.show();
    }

    /**
     * Registered in saveFavorite just before an insert is enqueued, and unregistered in
     * onDestroyView. Field initializers run at construction, so it exists before any lifecycle
     * method uses it.
     */
    public final FavoriteBroadcastReceiver insertReceiver = new FavoriteBroadcastReceiver(this, 0);

    /**
     * Registered in onCreateView only when the place does not avoid, just before the avoid-count
     * query is enqueued. Unregistered in onDestroyView.
     */
    public final FavoriteBroadcastReceiver avoidReceiver = new FavoriteBroadcastReceiver(this, 1);

}
