/*
 * Shows a Street View panorama for a place passed in the start intent. The place is either a
 * GeoPlace or, failing that, a Placemark, and the activity finishes at once if neither is present.
 * onCreate reads the extras, sets up the optional pinpoint help overlay and toast, registers a
 * local broadcast receiver and asks the fragment for the panorama. onStreetViewPanoramaReady then
 * picks a position source, and the first panorama change applies a stored bearing. In pinpoint
 * mode each later change retitles the toolbar, and finish returns the panorama on screen as the
 * result; onCreate installs a default crash handler that onDestroy replaces with the earlier one.
 */
package com.albetia.smarttruckroute4;

import androidx.core.content.ContextCompat;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.broadcast.ServiceResultReceiver;

import app.map.BaseActivity;

import app.location.service.StreetViewInfo;

import app.map.util.GpsUtils;

import app.route.Placemark;

import app.ui2.RestartOnCrashHandler;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * StreetView activity showing a StreetView image for a given location.
 *
 */
public class StreetViewActivity extends BaseActivity implements OnStreetViewPanoramaReadyCallback, StreetViewPanorama.OnStreetViewPanoramaChangeListener
{
    /**
     * The StreetView panorama displayed here.
     */
    public StreetViewPanorama panorama;

    /**
     * Extra containing the place to show.
     */
    private static final String EXTRA_GEO_PLACE = "com.albetia.smarttruckroute4.au.StreetViewActivity.extra.geoPlace";

    /**
     * Extra signaling to use a GeoPlace pinpoint.
     */
    private static final String EXTRA_PINPOINT = "com.albetia.smarttruckroute4.au.StreetViewActivity.extra.pinpoint";

    /**
     * Read from EXTRA_GEO_PLACE; when non-null it takes priority, and the Placemark extra is not
     * read at all.
     */
    public GeoPlace geoPlace;

    /**
     * The place to show.
     */
    public Placemark placemark;

    /**
     * The info about the StreetView.
     */
    public StreetViewInfo info;

    /**
     * Whether the initial bearing from the info should be applied to the panorama.
     */
    public boolean needsInitialBearing;

    /**
     * True if a pinpoint must be shown.
     */
    public boolean pinpoint;

    /**
     * Extra containing the place to show.
     */
    private static final String EXTRA_PLACEMARK = "com.albetia.smarttruckroute4.au.StreetViewActivity.extra.placemark";

    /**
     * Extra containing the info about the StreetView.
     */
    private static final String EXTRA_INFO = "com.albetia.smarttruckroute4.au.StreetViewActivity.extra.info";

    /**
     * Handle to unregister the broadcast receiver.
     */
    public final ServiceResultReceiver broadcastReceiver = new ServiceResultReceiver(this, 13);

    /**
     * Installed as the default uncaught exception handler in onCreate; onDestroy clears its
     * context and puts its defaultHandler back.
     */
    public RestartOnCrashHandler crashHandler;


    /**
     * {@inheritDoc}
     */
    @Override public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streetview);
        // This replaces the process-wide default handler, and the instance is kept so onDestroy
        // can undo it.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler = new RestartOnCrashHandler(this));

        final Intent intent = getIntent();

        geoPlace = GpsUtils.getParcelableExtraTyped(intent, StreetViewActivity.EXTRA_GEO_PLACE, GeoPlace.class);

        // Placemark is only looked up when no GeoPlace came in, so at most one of the two is
        // non-null.
        if (geoPlace == null)
        {
            placemark = GpsUtils.getParcelableExtraTyped(intent, StreetViewActivity.EXTRA_PLACEMARK, Placemark.class);
        }

        // Without a place there is nothing to show; the early return skips receiver registration
        // and panorama setup.
        if ((geoPlace == null) && (placemark == null))
        {

            finish();
            return;
        }

        // Pinpoint mode needs a GeoPlace, so a Placemark launch runs without it and the help
        // overlay below is hidden.
        if (geoPlace != null)
        {
            pinpoint = intent.getBooleanExtra(StreetViewActivity.EXTRA_PINPOINT, false);
        }
        else
        {
            pinpoint = false;
        }

        final View helpOverlay = this.findViewById(R.id.sv_help_overlay);
        helpOverlay.setVisibility(pinpoint ? View.VISIBLE : View.GONE);

        if (pinpoint)
        {
            // The message is formatted with a placeholder token, whose position is then found so
            // an ImageSpan of the tinted pinpoint marker can cover exactly those characters.
            final String message = this.getString(R.string.streetview_help_message, "!@PLACEHOLDER@!");
            final int placeholderStartIndex = TextUtils.indexOf(message, "!@PLACEHOLDER@!");
            final SpannableString messageSpanned = new SpannableString(message);
            final Drawable pinpointMarker = GpsUtils.getTintedDrawable(this, R.drawable.pinpoint, ContextCompat.getColor(this, R.color.fuzzy_blue), PorterDuff.Mode.SRC_IN);
            // ImageSpan draws the drawable at its bounds, so they are set to the intrinsic size
            // first.
            pinpointMarker.setBounds(0, 0, pinpointMarker.getIntrinsicWidth(), pinpointMarker.getIntrinsicHeight());
            final ImageSpan imageSpan = new ImageSpan(pinpointMarker, ImageSpan.ALIGN_BOTTOM);
            messageSpanned.setSpan(imageSpan, placeholderStartIndex, placeholderStartIndex + "!@PLACEHOLDER@!".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            Toast.makeText(this, messageSpanned, Toast.LENGTH_LONG).show();

            // Tapping the overlay hides it, and nothing here shows it again for this activity
            // instance.
            helpOverlay.setOnClickListener(v -> v.setVisibility(View.GONE));

        }

        // The StreetViewInfo extra is only read for a GeoPlace launch; with a Placemark, info
        // stays null and onStreetViewPanoramaReady falls through to the service job.
        if (geoPlace != null)
        {
            info = GpsUtils.getParcelableExtraTyped(intent, StreetViewActivity.EXTRA_INFO, StreetViewInfo.class);
        }

        final Toolbar appbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(appbar);

        final ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null)
        {
            supportActionBar.setDisplayHomeAsUpEnabled(true);

            if (geoPlace != null)
            {
                supportActionBar.setTitle(geoPlace.getTitle());
            }
        }

        final SupportStreetViewPanoramaFragment streetViewPanoramaFragment = (MyStreetViewPanoramaFragment) this.getSupportFragmentManager().findFragmentById(R.id.map);

        // Receiver registration and the async panorama request both depend on the fragment being
        // present; the receiver is registered first, so it is in place before
        // onStreetViewPanoramaReady can enqueue the service job.
        if (streetViewPanoramaFragment != null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.albetia.smarttruckroute4.au.services.broadcast.streetview_intent_service");
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
            streetViewPanoramaFragment.getStreetViewPanoramaAsync(this);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override public final void onDestroy()
    {
        super.onDestroy();

        // Undoes onCreate: unregisters the receiver, drops the handler's reference to this
        // activity and reinstates the handler that was the default before.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        crashHandler.context = null;
        Thread.setDefaultUncaughtExceptionHandler(crashHandler.defaultHandler);
    }


    /**
     * {@inheritDoc}
     */
    @Override public final boolean onOptionsItemSelected(final MenuItem item)
    {
        final int itemId = item.getItemId();

        if (itemId == android.R.id.home)
        {
            // Up goes through finish, so in pinpoint mode it also delivers the chosen panorama as
            // the result.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Left in pinpoint mode, the panorama on screen goes back to the caller as the chosen one.
     */
    @Override public final void finish()
    {
        // location is null when pinpoint is off, when the panorama has not been delivered yet or
        // when it has no current location; in each case no result is set and the caller gets the
        // default RESULT_CANCELED.
        final StreetViewPanoramaLocation location = (pinpoint && (panorama != null)) ? panorama.getLocation() : null;

        if (location != null)
        {
            setResult(RESULT_OK, new Intent().putExtra("com.albetia.smarttruckroute4.au.StreetViewActivity.extra.result.panoramainfo",
                    new StreetViewInfo(location.panoId, location.position, panorama.getPanoramaCamera().bearing)));
        }

        super.finish();
    }


    @Override public final void onStreetViewPanoramaChange(StreetViewPanoramaLocation panoramaLocation)
    {
        // The flag is set in onStreetViewPanoramaReady, so only the first change after positioning
        // applies the stored bearing, even in pinpoint mode; later changes fall through to the
        // pinpoint branch.
        if (needsInitialBearing)
        {
            needsInitialBearing = false;

            // Set bearing.
            if ((info != null) && (info.speed != -1.0F))
            {
                // info.speed is used as the bearing, with -1.0F skipping it; duration 0 moves the
                // camera at once, and tilt and zoom are copied from the current camera.
                panorama.animateTo(new StreetViewPanoramaCamera.Builder(panorama.getPanoramaCamera()).bearing(info.speed).build(), 0);
            }
        }
        else if (pinpoint)
        {
            final ActionBar supportActionBar = this.getSupportActionBar();

            if (supportActionBar != null)
            {
                // The title comes from a GeoPlace built only from the new position, so it changes
                // as the user moves through the panorama.
                final GeoPlace.Builder builder = new GeoPlace.Builder(0);
                builder.setLatLon(panoramaLocation.position.latitude, panoramaLocation.position.longitude);
                final GeoPlace place = builder.build();
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setTitle(place.getTitle());
            }
        }
    }


    @Override public final void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama)
    {
        this.panorama = streetViewPanorama;

        // The listener and flag are set before setPosition, so the change event caused by
        // positioning is the first one handled and applies the initial bearing.
        panorama.setOnStreetViewPanoramaChangeListener(this);
        needsInitialBearing = true;

        // Position sources in priority order: an explicit LatLng in info, then info.text used as a
        // panorama id, then the GeoPlace coordinates.
        if ((info != null) && (info.location != null))
        {
            panorama.setPosition(info.location);
        }
        else if ((info != null) && (!TextUtils.isEmpty(info.text)))
        {
            panorama.setPosition(info.text);
        }
        else if (geoPlace != null)
        {
            panorama.setPosition(new LatLng(geoPlace.latLon.latitude, geoPlace.latLon.longitude));
        }
        else if (placemark != null)
        {
            // Only a Placemark launch reaches here; the panorama is not positioned in this method,
            // and a service job is enqueued with the placemark instead.
            StreetViewJobIntentService.enqueue(this, placemark, 160, 90, false, false, 274);
        }
    }


}
