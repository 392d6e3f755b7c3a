/*
 * Lets the user edit an ordered stop list held in a ViaFragment's adapter, where the first item is
 * the start, the last the destination and those between are via points. onPostCreate fills the
 * list once from a bundle extra. isViaChanged compares the list against the route in
 * RouteRepository, and saveResultAndFinish turns the list into start, destination and via extras
 * for the caller, resolving location placeholder tags. Buttons open search for another stop, start
 * an optimization job in a background service, or save; back and up ask to save when the list
 * differs from the route, and dialog listeners call back through callSuperOnBackPressed and
 * onResult.
 */
package com.albetia.smarttruckroute4;

import app.diskcache.MultiTaskHandler;

import androidx.core.app.JobIntentService;

import androidx.appcompat.app.AlertDialog;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentTransaction;

import app.map.BaseActivity;

import app.preference.dialog.EditPairDialog;

import app.route.RouteRepository;

import app.ui2.ViaDialogClickListener;
import app.ui2.DialogShowListener7;
import app.ui2.EmptyMarker;

import app.settings.RoutePreferencesFragment;

import app.map.util.GpsUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;


import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

public class ViaActivity extends BaseActivity implements View.OnClickListener, EmptyMarker
{
    /**
     * Editable via list fragment.
     */
    public ViaFragment viaFragment;

    /**
     * The button that starts the via optimization.
     */
    public Button optimizeButton;


    /**
     * Equals RESULT_CANCELED, the result code an activity reports when none is set.
     */
    public static final int DEFAULT_VALUE = Activity.RESULT_CANCELED;

    /**
     * To start the SearchActivity from this Activity.
     */
    public final ActivityResultLauncher resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MultiTaskHandler(this, 16));


    /**
     * Lets dialog listeners run the default back handling, bypassing the unsaved changes check.
     */
    public static void callSuperOnBackPressed(final ViaActivity activity)
    {
        activity.superOnBackPressed();
    }


    /**
     * Returns true if something has changed to the current route.
     *
     */
    public final boolean isViaChanged()
    {
        // Starts false: without both a destination and a start in the fragment's result intent,
        // the list counts as unchanged.
        boolean changed = false;
        final Intent intent = viaFragment.buildResultIntent();
        final GeoPlace destination = GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.viaactivity.extra_via_destination", GeoPlace.class);

        if (destination != null)
        {
            final GeoPlace start = GpsUtils.getParcelableExtraTyped(intent, "com.albetia.smarttruckroute4.au.viaactivity.extra_via_start", GeoPlace.class);

            if (start != null)
            {
                // From here the answer is true unless every check in the loop passes, and with no
                // current route it stays true.
                changed = true;
                final Route route = RouteRepository.getInstance().getRoute();

                // Runs at most once; every break leaves the result as currently set.
                while (route != null)
                {
                    if (!route.end.equals(destination))
                    {
                        break;
                    }

                    if (route.preserveStart && !route.start.equals(start))
                    {
                        break;
                    }

                    // When the route does not keep its own start, the list's start must carry one
                    // of the two location placeholder tags; any other start counts as a change.
                    if (!route.preserveStart && !"!@YOUR_LOCATION@!".equals(start.tag) && !"!@YOUR_PREVIOUS_START_LOCATION@!".equals(start.tag))
                    {
                        break;
                    }

                    final ArrayList<GeoPlace> viaList = GpsUtils.getParcelableListExtra(intent, "com.albetia.smarttruckroute4.au.viaactivity.extra_via_list", GeoPlace.class);
                    boolean nullOrEmpty = true;

                    if ((viaList != null) && (!viaList.isEmpty()))
                    {
                        nullOrEmpty = false;
                    }

                    // Breaks as changed when only one side has via points, e.g. a route with two
                    // vias against an empty or missing list.
                    if (route.hasVia() == nullOrEmpty)
                    {
                        break;
                    }

                    if (route.hasVia())
                    {
                        final List<GeoPlace> viaPoints = Collections.unmodifiableList(route.via);
                        final int size = viaPoints.size();

                        // Different counts leave it changed; equal counts reset it to false and
                        // the loop below sets it back to true on the first mismatched pair.
                        if (size != viaList.size())
                        {
                            break;
                        }

                        changed = false;

                        for (int i = 0; i < size; i++)
                        {
                            if (!viaPoints.get(i).equals(viaList.get(i)))
                            {
                                changed = true;
                                break;
                            }
                        }
                    }
                    else
                    {
                        // Neither side has via points and start and end matched, so nothing
                        // changed.
                        changed = false;
                    }

                    break;
                }
            }
        }

        return changed;
    }


    /**
     * Called when the 'Done!' button is pressed.
     */
    public final void saveResultAndFinish()
    {
        if (isViaChanged())
        {
            final ViaFragment viaFragment = this.viaFragment;
            final Intent resultIntent = new Intent();
            // Read once, so every current-location placeholder in this save resolves to the same
            // position.
            final Location lastLocation = Application.getLastLocation();
            final List<GeoPlace> geoPlaces = viaFragment.viaAdapter.items;
            final int size = geoPlaces.size();

            // With fewer than two items no start or destination is written, yet the result is
            // still RESULT_OK because isViaChanged returned true.
            if (size > 1)
            {
                GeoPlace start = geoPlaces.get(0);

                // A start tagged as the current location is left out of the result; a
                // previous-start placeholder keeps its tag but loses its label.
                if (!"!@YOUR_LOCATION@!".equals(start.tag))
                {
                    if ("!@YOUR_PREVIOUS_START_LOCATION@!".equals(start.tag))
                    {
                        final GeoPlace.Builder builder = new GeoPlace.Builder(start);
                        builder.label = null;
                        start = builder.build();
                    }

                    resultIntent.putExtra("com.albetia.smarttruckroute4.au.viaactivity.extra_via_start", start);
                }

                GeoPlace end = geoPlaces.get(size - 1);

                // As destination, the current-location placeholder becomes the last known
                // location, or, if none is known, the same place with label and tag cleared; a
                // previous-start placeholder is stripped of both.
                if ("!@YOUR_LOCATION@!".equals(end.tag))
                {
                    if (lastLocation == null)
                    {
                        final GeoPlace.Builder builder = new GeoPlace.Builder(end);
                        builder.label = null;
                        builder.tag = null;
                        end = builder.build();
                    }
                    else
                    {
                        end = new GeoPlace.Builder(lastLocation).build();
                    }
                }
                else if ("!@YOUR_PREVIOUS_START_LOCATION@!".equals(end.tag))
                {
                    final GeoPlace.Builder builder = new GeoPlace.Builder(end);
                    builder.label = null;
                    builder.tag = null;
                    end = builder.build();
                }

                resultIntent.putExtra("com.albetia.smarttruckroute4.au.viaactivity.extra_via_destination", end);
            }
            if (size > 2)
            {
                // Example: items [A, B, C, D] give start A, destination D and via [B, C] from
                // subList(1, 3), each via resolved by the same placeholder rules as the
                // destination.
                final ArrayList<GeoPlace> via = new ArrayList<>(size - 2);
                final List<GeoPlace> subList = geoPlaces.subList(1, size - 1);

                for (final GeoPlace geoPlace : subList)
                {
                    if ("!@YOUR_LOCATION@!".equals(geoPlace.tag))
                    {
                        if (lastLocation == null)
                        {
                            final GeoPlace.Builder builder = new GeoPlace.Builder(geoPlace);
                            builder.label = null;
                            builder.tag = null;
                            via.add(builder.build());
                        }
                        else
                        {
                            via.add(new GeoPlace.Builder(lastLocation).build());
                        }
                    }
                    else if ("!@YOUR_PREVIOUS_START_LOCATION@!".equals(geoPlace.tag))
                    {
                        final GeoPlace.Builder builder = new GeoPlace.Builder(geoPlace);
                        builder.label = null;
                        builder.tag = null;
                        via.add(builder.build());
                    }
                    else
                    {
                        via.add(geoPlace);
                    }
                }

                resultIntent.putParcelableArrayListExtra("com.albetia.smarttruckroute4.au.viaactivity.extra_via_list", via);
            }

            this.setResult(Activity.RESULT_OK, resultIntent);
        }
        else
        {
            // Unchanged lists return no data, so the caller keeps its route.
            this.setResult(Activity.RESULT_CANCELED, null);
        }

        this.finish();
    }

    /**
     * Extra containing the via points.
     */
    private static final String EXTRA_VIA_BUNDLE = "com.albetia.smarttruckroute4.au.viaactivity.extra_via_bundle";


    /**
     * {@inheritDoc}
     */
    @Override public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_via);

        final Toolbar appbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(appbar);

        final ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null)
        {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment, so a new one is only added
        // when none is found.
        viaFragment = (ViaFragment) supportFragmentManager.findFragmentById(R.id.via_fragment);

        if (viaFragment == null)
        {
            viaFragment = new ViaFragment();
            final FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.add(R.id.via_fragment, viaFragment, null);
            transaction.commit();
        }

        ((Button) this.findViewById(R.id.searchOption)).setOnClickListener(this);

        optimizeButton = this.findViewById(R.id.optimizeOption);
        optimizeButton.setOnClickListener(this);

        final Button doneButton = this.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(this);

        final Drawable drawable;
        final int color = ContextCompat.getColor(this, R.color.via_button_text_color);

        // The done button gets an icon for the current route type; types not listed give null, and
        // the button keeps its layout text.
        drawable = switch (RoutePreferencesFragment.getRouteType(this))
        {
            case 1, 2, 21 ->
                    GpsUtils.getTintedDrawable(this, R.drawable.ic_directions_bike_white_small, color, PorterDuff.Mode.SRC_IN);
            case 13, 14, 22 ->
                    GpsUtils.getTintedDrawable(this, R.drawable.ic_map_white_small, color, PorterDuff.Mode.SRC_IN);
            case 16, 17, 18, 23 ->
                    GpsUtils.getTintedDrawable(this, R.drawable.ic_directions_car_white_small, color, PorterDuff.Mode.SRC_IN);
            case 7, 8, 9, 10, 24 ->
                    GpsUtils.getTintedDrawable(this, R.drawable.ic_local_shipping_white_small, color, PorterDuff.Mode.SRC_IN);
            default -> null;
        };

        if (drawable != null)
        {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            final ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            // The label is upper-cased before the "#@#" token is located, and an ImageSpan then
            // covers those three characters with the icon.
            final String source = this.getString(R.string.via_findroute).toUpperCase();
            final int atStart = TextUtils.indexOf(source, "#@#");
            final SpannableString replacement = new SpannableString(source);
            replacement.setSpan(span, atStart, atStart + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            doneButton.setText(replacement);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override public final boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.via_menu, menu);
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view)
    {
        final int id = view.getId();

        if (id == R.id.searchOption)
        {
            if (viaFragment != null)
            {
                final int viasCount = viaFragment.viaAdapter.items.size();
                // The first list item is not counted. Example: 21 items give 20 and search opens;
                // 22 items give 21 and the limit dialog shows instead.
                final int realViasCount = viasCount > 0 ? (viasCount - 1) : 0;

                if (realViasCount < 21)
                {
                    final Intent intent = new Intent(this, SearchActivity.class).putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_YOUR_LOCATION", true);
                    // The search result comes back through the MultiTaskHandler given to
                    // resultLauncher.
                    resultLauncher.launch(intent);
                }
                else
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("The maximum number of Via points has been reached.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    GpsUtils.showDialog(builder.create());
                }
            }
        }
        else if (id == R.id.optimizeOption)
        {
            // When viaFragment.changed is already true, no job is started, but the button is still
            // disabled below.
            if (!viaFragment.changed)
            {
                final FragmentActivity activity = viaFragment.getActivity();

                // If the fragment's activity is gone, the button is restored and nothing starts.
                if (GpsUtils.isActivityGone(activity))
                {
                    optimizeButton.setEnabled(true);
                    optimizeButton.setText(R.string.via_optimize_default);
                    return;
                }
                else
                {
                    final int viaPointsCount = viaFragment.viaAdapter.items.size();

                    switch (viaPointsCount)
                    {
                        // Up to three items, e.g. start, one via and destination, get the error
                        // dialog and the button is restored.
                        case 0, 1, 2, 3 ->
                        {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.via_optimize_error);
                            builder.setPositiveButton(android.R.string.ok, null);
                            GpsUtils.showDialog(builder.create());

                            optimizeButton.setEnabled(true);
                            optimizeButton.setText(R.string.via_optimize_default);
                            return;
                        }
                        default ->
                        {
                            // changed is set before the job is enqueued, and the job receives a
                            // new ArrayList, so later adds or removals in the adapter do not alter
                            // it.
                            viaFragment.changed = true;
                            final ArrayList<GeoPlace> viaPoints = new ArrayList<>(viaFragment.viaAdapter.items);
                            final Context applicationContext = activity.getApplicationContext();
                            JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647,
                                    new Intent(applicationContext, GeoPlacesJobIntentService.class)
                                            .setAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.optimize_via")
                                            .putParcelableArrayListExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplaces", viaPoints));
                        }
                    }
                }
            }

            // Reached after a job is enqueued or when changed was already set; the early returns
            // above skip it.
            optimizeButton.setEnabled(false);
            optimizeButton.setText(R.string.via_optimize_started);
        }
        else if (id == R.id.doneButton)
        {
            saveResultAndFinish();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override public final void onPostCreate(final Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        final Intent creatorIntent = getIntent();

        // The list is assembled as start, then the bundle's via list, then destination, each part
        // optional in the bundle.
        if (creatorIntent.hasExtra(EXTRA_VIA_BUNDLE))
        {
            final Bundle viaBundle = creatorIntent.getBundleExtra(EXTRA_VIA_BUNDLE);

            if (viaBundle != null)
            {
                ArrayList<GeoPlace> geoPlaces = GpsUtils.getParcelableListFromBundle(viaBundle, "com.albetia.smarttruckroute4.au.viaactivity.extra_via_list", GeoPlace.class);

                if (geoPlaces == null)
                {
                    geoPlaces = new ArrayList<>(2);
                }

                final GeoPlace start = GpsUtils.getParcelableFromBundle(viaBundle, "com.albetia.smarttruckroute4.au.viaactivity.extra_via_start", GeoPlace.class);

                // With no start given, a current-location placeholder is built from the last known
                // location and put first; without a known location no start is added.
                if (start == null)
                {
                    final Location lastLocation = Application.getLastLocation();

                    if (lastLocation != null)
                    {
                        final GeoPlace.Builder builder = new GeoPlace.Builder(lastLocation);
                        builder.label = "Your location";
                        builder.tag = "!@YOUR_LOCATION@!";
                        final GeoPlace yourLocation = builder.build();
                        geoPlaces.add(0, yourLocation);
                    }
                }
                else
                {
                    geoPlaces.add(0, start);
                }

                final String itineraryLabel = viaBundle.containsKey("com.albetia.smarttruckroute4.au.viaactivity.extra_via_itinerary_label") ?
                        viaBundle.getString("com.albetia.smarttruckroute4.au.viaactivity.extra_via_itinerary_label") : null;

                final GeoPlace destination = GpsUtils.getParcelableFromBundle(viaBundle, "com.albetia.smarttruckroute4.au.viaactivity.extra_via_destination", GeoPlace.class);

                // Nothing is loaded without a destination, so the fragment keeps its list and the
                // itinerary label is not applied either.
                if (destination != null)
                {
                    geoPlaces.add(destination);

                    final ViaFragment fragment = this.viaFragment;

                    if (itineraryLabel != null)
                    {
                        fragment.itineraryLabel = itineraryLabel;
                        fragment.setItineraryTitle(itineraryLabel);
                    }

                    fragment.viaAdapter.loadItems(geoPlaces);
                }
            }
        }

        // Removing the extra keeps a later onPostCreate on this same intent from reloading the
        // list over the user's edits.
        creatorIntent.removeExtra(EXTRA_VIA_BUNDLE);
        // The help dialog shows automatically only while the preference is missing or true;
        // showViaHelpOnce sets it to false.
        final boolean firstTime = GpsUtils.getAppPreferences(this).getBoolean("MANAGE_VIA_FIRST_TIME", true);

        if (firstTime)
        {
            showViaHelpOnce();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override public final boolean onOptionsItemSelected(final MenuItem item)
    {
        final int itemId = item.getItemId();

        if (itemId == android.R.id.home)
        {
            // Up is routed through onBackPressed, so it gets the same unsaved changes prompt.
            this.onBackPressed();
            return true;
        }
        else if (itemId == R.id.manage_via_edit_itinerary)
        {
            final ViaFragment fragment = this.viaFragment;

            // Any earlier dialog request is cancelled before a new one replaces it in the
            // fragment.
            if (fragment.geoPlacesRequest != null)
            {
                fragment.geoPlacesRequest.cancel();
            }

            final FragmentActivity activity = fragment.getActivity();

            if (GpsUtils.isActivityGone(activity))
            {
                return true;
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.via_editname_prompt);
            builder.setPositiveButton(R.string.yes, null);
            builder.setNegativeButton(android.R.string.cancel, null);
            final AlertDialog dialog = builder.create();
            fragment.geoPlacesRequest = new EditPairDialog(dialog);
            fragment.geoPlacesRequest.setShowListener(new DialogShowListener7(fragment, 0));
            fragment.geoPlacesRequest.firstField.setHint(R.string.via_enteritinerary_hint);
            fragment.geoPlacesRequest.firstField.setInputType(InputType.TYPE_CLASS_TEXT);
            // The field is cleared and then given the current label, if any, so it starts empty
            // for an unnamed itinerary.
            fragment.geoPlacesRequest.firstField.setText(null);

            if (fragment.itineraryLabel != null)
            {
                fragment.geoPlacesRequest.firstField.append(fragment.itineraryLabel);
            }

            fragment.geoPlacesRequest.secondField.setVisibility(View.GONE);
            // The dialog is not dismissed by touches outside it, and the soft keyboard starts
            // hidden.
            fragment.geoPlacesRequest.disableCancelOnTouchOutside();
            fragment.geoPlacesRequest.builder.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            fragment.geoPlacesRequest.show();
            return true;
        }
        else if (itemId == R.id.manage_via_importitinerarytilde)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.via_importitinerary_prompt);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new ViaDialogClickListener(this, 2));

            GpsUtils.showDialog(builder.create());

            return true;
        }
        else if (itemId == R.id.manage_via_help)
        {
            showViaHelpOnce();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public final void showViaHelpOnce()
    {
        // Shows on each call, including from the help menu; the preference write stops only the
        // automatic showing in onPostCreate.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.menu_manage_via_help);

        builder.setPositiveButton(android.R.string.ok, null);
        GpsUtils.showDialog(builder.create());

        GpsUtils.getAppPreferences(this).edit().putBoolean("MANAGE_VIA_FIRST_TIME", false).apply();
    }


    /**
     * {@inheritDoc}
     */
    @Override public final void onBackPressed()
    {
        // With unsaved changes, a dialog offers save, cancel or discard; cancel only closes the
        // dialog, leaving the activity open.
        if (ViaActivity.this.isViaChanged())
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to save the changes by creating the route?");
            builder.setPositiveButton(R.string.yes, new ViaDialogClickListener(this, 0));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setNeutralButton("Discard changes", new ViaDialogClickListener(this, 1));
            GpsUtils.showDialog(builder.create());
        }
        else
        {
            super.onBackPressed();
        }
    }


    /**
     * A separate private method is needed because a super call cannot be made on another instance
     * from a static method.
     */
    private void superOnBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Refills the stop list (the "import itinerary" prompt passes null: the stops of the active
     * route).
     */
    @Override public final void onResult(final ArrayList places)
    {
        viaFragment.viaAdapter.loadItems(places);
    }
}
