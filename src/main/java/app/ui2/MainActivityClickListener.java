/*
 * Dispatches clicks on the main map screen. The action number given at construction selects one of
 * seventeen numbered behaviours or a default alert. Every branch works on the MainActivity's
 * public fields, and several read the route held by RouteRepository. Most map branches first check
 * that the activity is alive and that googleMap exists, and otherwise ignore the click. Some
 * branches act in place: they move the camera, select markers, toggle panels or reset correction
 * mode. Others hand work on to the search and photo screens or to the route and report job
 * services. Two branches end by showing an alert whose OK button is wired to
 * MainDialogClickListener.
 */
package app.ui2;

import ui.MainDialogClickListener;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.PlacesPhotoActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SearchActivity;
import com.albetia.smarttruckroute4.StreetViewActivity;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.fragment.app.FragmentTransaction;
import app.location.service.StreetViewInfo;
import app.map.util.MapItem;
import app.map.util.GpsUtils;
import app.route.Placemark;
import app.route.RouteRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

// View click handler of MainActivity; the action selects what a click does
public final class MainActivityClickListener implements View.OnClickListener
{
    /**
     * Fixed per instance; values 0 to 16 select a case and any other value shows the default
     * alert.
     */
    public final int action;
    public final MainActivity activity;

    public MainActivityClickListener( MainActivity activity, int action )
        {
        this.action = action;
        this.activity = activity;
        }

    @Override
    public final void onClick( View view )
        {
        MainActivity activity = this.activity;
        switch (action)
            {
            // Open search around the camera target
            case 0:
            // The search is centred on the current camera target, not the device location; with no
            // map, or before searchLauncher is set, the click does nothing.
            if (activity.googleMap != null)
                {
                LatLng latLng = activity.googleMap.getCameraPosition().target;

                ActivityResultLauncher<Intent> searchLauncher = activity.searchLauncher;

                if (null != searchLauncher)
                    searchLauncher.launch( new Intent( activity, SearchActivity.class ).
                        putExtra( "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LAT", latLng.latitude ).
                        putExtra( "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LON", latLng.longitude ) );
                }

            break;

            // Show the route start
            case 1:
            if (!GpsUtils.isActivityGone(activity) && activity.googleMap != null)
                {
                RouteRepository routeRepository = RouteRepository.getInstance2();
                Route route = routeRepository.getRoute();

                if (route != null)
                    {
                    // Placemark index 0 is looked up. If it has a marker on the map, that marker
                    // is selected as if tapped; otherwise the camera moves to route.start.
                    Placemark placemark = routeRepository.loadPlacemark( 0, false );
                    MapItem mapItem = activity.markerManager.findMapItem( placemark );

                    if (mapItem != null)
                        activity.onMarkerSelected( mapItem.marker );
                    else
                        {
                        GeoPlace geoPlace = route.start;
                        GpsUtils.moveCamera( activity.googleMap, geoPlace.location.latitude, geoPlace.location.longitude, 0.0F, 0.0F, -2.0F, true, true );
                        }
                    }
                }

            break;

            // Show the route end
            case 2:
            if (!GpsUtils.isActivityGone(activity) && activity.googleMap != null)
                {
                RouteRepository routeRepository = RouteRepository.getInstance2();
                Route route = routeRepository.getRoute();

                if (route != null)
                    {
                    // Unlike case 1, a null last placemark ends the click without moving the
                    // camera.
                    Placemark placemark = routeRepository.getLastPlacemark();

                    if (placemark != null)
                        {
                        MapItem mapItem = activity.markerManager.findMapItem( placemark );

                        if (mapItem != null)
                            activity.onMarkerSelected( mapItem.marker );
                        else
                            {
                            GeoPlace geoPlace = route.end;
                            GpsUtils.moveCamera( activity.googleMap, geoPlace.location.latitude, geoPlace.location.longitude, 0.0F, 0.0F, -2.0F, true, true );
                            }
                        }
                    }
                }

            break;

            // Show the end place and fit the camera to the route
            case 3:
            if (!GpsUtils.isActivityGone(activity) && activity.googleMap != null && activity.mapFragment != null)
                {
                Route route = RouteRepository.getInstance2().getRoute();

                if (route != null)
                    {
                    // The end place's info is shown first, then the camera is fitted to the
                    // coordinates loaded for the route.
                    activity.showPlaceInfo( route.end );
                    activity.fitCameraToPlaces( RouteRepository.getInstance2().loadRouteLatLons() );
                    }
                }

            break;

            // Switch to the alternative route
            case 4:
            // Needs a traffic polyline on the map and an active RouteJobIntentService. The switch
            // itself is queued to that service under job id 2147470647, which JobIntentService
            // requires to be the same for every request to one service class.
            if (!GpsUtils.isActivityGone(activity) && activity.googleMap != null && activity.mapFragment != null &&
                activity.trafficPolyline != null && RouteJobIntentService.isActive())
                {
                Context applicationContext = activity.getApplicationContext();
                Intent intent = new Intent( applicationContext, RouteJobIntentService.class );
                intent.setAction( "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.action.switch_to_alt_route" );
                JobIntentService.enqueueWork( applicationContext, RouteJobIntentService.class, 2147470647, intent );
                }

            break;

            // Open Street View for the last place
            case 5:
            // Without a Street View place only a short toast appears. Otherwise the place and its
            // info go to StreetViewActivity as extras.
            if (activity.streetViewPlace == null)
                GpsUtils.showToast( activity, 2132019039, Toast.LENGTH_SHORT );
            else
                activity.startActivity( new Intent( activity, StreetViewActivity.class ).
                    putExtra( "com.albetia.smarttruckroute4.au.StreetViewActivity.extra.geoPlace", activity.streetViewPlace ).
                    putExtra( "com.albetia.smarttruckroute4.au.StreetViewActivity.extra.info", activity.streetViewInfo ) );

            break;

            // Show the photos of a place
            case 6:
            // placeChoices is copied into a new ArrayList because putParcelableArrayListExtra
            // takes an ArrayList; the photos are sent together with destinationPlace.
            if (activity.placeChoices == null)
                {
                String error = "No photos are available for this POI";
                GpsUtils.showToastMessage( activity, Toast.LENGTH_SHORT, error );
                }
            else
                activity.startActivity( new Intent( activity, PlacesPhotoActivity.class ).
                    putExtra( "com.albetia.smarttruckroute4.au.PlacesPhotoActivity.extra.geoPlace", activity.destinationPlace ).
                    putParcelableArrayListExtra( "com.albetia.smarttruckroute4.au.PlacesPhotoActivity.extra.photoMetadatas", new ArrayList<>( activity.placeChoices ) ) );

            break;

            // Send the location correction report and leave correction mode
            case 7:
            if (!GpsUtils.isActivityGone( activity ) && activity.googleMap != null)
                {
                if (activity.mapPickedPlace != null)
                    {
                    // The pick overlay centres its pin over the map, so the overlay's centre in
                    // screen pixels is the pin's, mapped to a coordinate; a 40 px wide overlay at
                    // left 100 gives x = 120.
                    int centerX = activity.bottomBarView.getWidth() / 2 + activity.bottomBarView.getLeft();
                    int centerY = activity.bottomBarView.getHeight() / 2 + activity.bottomBarView.getTop();
                    // fromScreenLocation turns that pixel into a map coordinate, which is
                    // converted to the app's LatLon type for the report text.
                    LatLon latLon = GpsUtils.toLatLon( activity.googleMap.getProjection().fromScreenLocation( new Point( centerX, centerY ) ) );
                    // The report fields are separated by pipes: the literal "No", the picked
                    // place's label, the trimmed search text, then the coordinate as LatLon
                    // renders it. For example, the label "Depot" and the text "Gate 2" give
                    // "No|Depot|Gate 2|" followed by the coordinate.
                    String report = "No|" + activity.mapPickedPlace.getLabel( true ) + "|" + activity.searchField.getText().toString().trim() + "|" + latLon;
                    int correctionType = activity.mapPickingMode;
                    // Picking mode sets the category: 1 gives CorrectEntrance, 2 CorrectExit, 3
                    // CorrectParking, and anything else, including 0, gives Unspecified.
                    String category = correctionType != 1 ? correctionType != 2 ? correctionType != 3 ? "Unspecified" : "CorrectParking" : "CorrectExit"
                        : "CorrectEntrance";
                    // The report is filed at the picked place's own coordinate; the coordinate
                    // taken from the screen travels only inside the report text.
                    ReportJobIntentService.enqueueSurveyReport( activity, activity.mapPickedPlace.latLon, category, report, System.currentTimeMillis(), null );
                    }

                // Correction mode is left whether or not a place was picked; this reset matches
                // case 8 step for step, so both ways out leave the screen in the same state.
                activity.mapPickedPlace = null;
                activity.mapPickingMode = 0;
                activity.bottomBarView.setVisibility( View.GONE );
                activity.searchField.setText( null );
                activity.updateCorrectionViews();
                activity.setMapPanelHidden( false );
                activity.updateMapControls( false, true );
                }

            break;

            // Cancel the location correction
            case 8:
            // The same reset as case 7, without sending anything; unlike case 7 it does not
            // require googleMap.
            if (!GpsUtils.isActivityGone( activity ))
                {
                activity.mapPickedPlace = null;
                activity.mapPickingMode = 0;
                activity.bottomBarView.setVisibility( View.GONE );
                activity.searchField.setText( null );
                activity.updateCorrectionViews();
                activity.setMapPanelHidden( false );
                activity.updateMapControls( false, true );
                }

            break;

            // Dismiss the first-run message
            case 9:
            // Storing false for PREFS_FIRST_MESSAGE records the dismissal; the message is then
            // hidden on the map fragment.
            GpsUtils.getAppPreferences( view.getContext() ).edit().putBoolean( "PREFS_FIRST_MESSAGE", false ).apply();
            activity.mapFragment.hideFirstMessage();
            break;

            // Show a saved report in the infocard
            case 10:
            // moveToFirstSafely must succeed, so an empty cursor does nothing. Only the first row
            // is read, and columns are found by name, so a missing column throws
            // IllegalArgumentException.
            if (activity.googleMap != null && activity.activeCursor != null && GpsUtils.moveToFirstSafely( activity.activeCursor ))
                {
                long reportId   = activity.activeCursor.getLong( activity.activeCursor.getColumnIndexOrThrow( "_id" ) );
                double latitude = activity.activeCursor.getDouble( activity.activeCursor.getColumnIndexOrThrow( "_data1" ) );

                double longitude    = activity.activeCursor.getDouble( activity.activeCursor.getColumnIndexOrThrow( "_data2" ) );
                long occurrenceTime = activity.activeCursor.getLong( activity.activeCursor.getColumnIndexOrThrow( "_data5" ) );
                long creationTime   = activity.activeCursor.getLong( activity.activeCursor.getColumnIndexOrThrow( "_data13" ) );

                String panoramaId = activity.activeCursor.getString( activity.activeCursor.getColumnIndexOrThrow( "_data9" ) );

                int columnIndex    = activity.activeCursor.getColumnIndexOrThrow( "_data3" );
                // _data3 and _data11 may hold SQL NULL, which is kept as a null box so the checks
                // below can tell "absent" from a stored number.
                Float panoramaHead = activity.activeCursor.isNull( columnIndex ) ? null : Float.valueOf( activity.activeCursor.getFloat( columnIndex ) );

                columnIndex  = activity.activeCursor.getColumnIndexOrThrow( "_data11" );
                Integer pick = activity.activeCursor.isNull( columnIndex ) ? null : activity.activeCursor.getInt( columnIndex );

                String body = activity.activeCursor.getString( activity.activeCursor.getColumnIndexOrThrow( "_data12" ) );

                // resetState runs first, and the saved report's values are then written over it.
                activity.infocardFragment.resetState();

                // Fill the infocard with the saved report
                InfocardFragment fragment = activity.infocardFragment;
                LatLon latLon = new LatLon( latitude, longitude );
                // A report id other than -1 makes InfocardDialogListener action 0 ask about the
                // pending report instead of closing the card.
                fragment.pendingReportId = reportId;
                fragment.setReportLatLon( latLon );
                fragment.creationTime = creationTime;
                (fragment.occurrenceDate = Calendar.getInstance()).setTime( new Date( occurrenceTime ) );
                fragment.timeText.setText( InfocardFragment.formatTime( fragment.occurrenceDate.getTime() ) );

                if (pick != null)
                    fragment.subjectSpinner.setSelection( pick.intValue() );

                fragment.bodyEditText.setText( body );

                // Street View info is rebuilt only when both the panorama id and the heading were
                // stored; otherwise the fragment keeps whatever resetState left.
                if (null != panoramaId && null != panoramaHead)
                    fragment.streetViewInfo = new StreetViewInfo( panoramaId, GpsUtils.toLatLng( latLon ), panoramaHead.floatValue() );

                activity.setMapPanelHidden( false );

                ActionBar actionBar = activity.getSupportActionBar();

                if (actionBar != null) actionBar.hide();

                Point screen = activity.screenSize;

                // In landscape the full screen width goes in the first padding argument, in
                // portrait the full height in the second. A 1080 x 2340 portrait screen gives
                // setMapPadding(0, 2340, 0, 0).
                if (screen.x > screen.y)
                    activity.setMapPadding( screen.x, 0, 0, 0 );
                else
                    activity.setMapPadding( 0, screen.y, 0, 0 );

                GpsUtils.fadeOut( activity.mapOverlayView );
                activity.infoCardView.setVisibility( View.GONE );
                LatLng latLng = new LatLng( latitude, longitude );
                // Both markers are placed at the report position, but only the start marker is
                // made visible.
                activity.startMarker.setPosition( latLng );
                activity.destinationMarker.setPosition( latLng );
                activity.startMarker.setVisible( true );
                activity.destinationMarker.setVisible( false );
                GpsUtils.moveCamera( activity.googleMap, latitude, longitude, 0.0F, 0.0F, -2.0F, true, true );

                // The fragment is shown with a fade only if it is hidden. An IllegalStateException
                // from commit, which FragmentTransaction throws after the activity has saved its
                // state, is swallowed, so the card just stays hidden.
                if (!activity.infocardFragment.isVisible())
                    {
                    try
                        {
                        FragmentManager fragmentManager    = activity.getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations( android.R.anim.fade_in, android.R.anim.fade_in, 0, 0 );
                        fragmentTransaction.show( activity.infocardFragment );
                        fragmentTransaction.commit();
                        }
                    catch (IllegalStateException ignored)
                        { }
                    }
                }

            break;

            // Zoom in camera
            case 11:
            if (activity.googleMap != null)
                {
                // Only the zoom value is given, one level above the current camera zoom; all
                // positional arguments are null.
                GpsUtils.moveCamera( activity.googleMap, null, null,null, null, activity.googleMap.getCameraPosition().zoom + 1.0f, true, true );
                activity.infoCardView.setVisibility( View.GONE );
                }

            break;

            // Zoom out camera
            case 12:
            if (activity.googleMap != null)
                {
                // The same call as case 11, one level below the current zoom.
                GpsUtils.moveCamera( activity.googleMap, null, null,null, null, activity.googleMap.getCameraPosition().zoom - 1.0f, true, true );
                activity.infoCardView.setVisibility( View.GONE );
                }

            break;

            // Open the trip settings menu item
            case 13:
            activity.handleMenuItem( activity.navigationView.getMenu().findItem( R.id.action_trip_settings ) );
            break;

            // Hide the map panel, then run the delayed action
            case 14:
            if (activity.googleMap != null)
                {
                // MainActionRunnable 6 is posted to run 1100 ms after hideMapPanel is called; if
                // there is no handler, nothing is scheduled.
                activity.hideMapPanel();

                if (null != activity.handler)
                    activity.handler.postDelayed( new MainActionRunnable( activity, 6 ), 1100L );
                }

            break;

            // Close map panel
            case 15:
            if (activity.googleMap != null)
                {
                // Unlike case 14, the panel is hidden at once and no follow-up action is
                // scheduled.
                activity.setMapPanelHidden( true );
                activity.infoCardView.setVisibility( View.GONE );
                }

            break;

            // Show an alert
            case 16:
                {
                // This alert and the default one differ only in their message and in the
                // MainDialogClickListener action: 1 here, 5 in the default.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( activity );
                dialogBuilder.setMessage( 2132018051 );
                dialogBuilder.setPositiveButton( android.R.string.ok, new MainDialogClickListener( activity, 1 ) );
                GpsUtils.showDialog( dialogBuilder.create() );
                }

            break;

            default:
                {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( activity );
                dialogBuilder.setMessage( 2132018047 );
                dialogBuilder.setPositiveButton( android.R.string.ok, new MainDialogClickListener( activity, 5 ) );
                GpsUtils.showDialog( dialogBuilder.create() );
                }
            }
        }
    }
