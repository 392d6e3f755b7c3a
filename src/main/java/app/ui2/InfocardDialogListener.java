/*
 * Handles a button press in a dialog raised by the infocard fragment, acting directly on that
 * fragment's public fields. The action number picks one of two flows. Action 0 first clears the
 * report being composed: Street View info, compose mode, subject, time, creation time and body. It
 * then redisplays the card, or deals with a pending report, or closes the card. Every other action
 * only redisplays or closes. In both flows `confirmed` chooses between showing the card again and
 * closing it. The redisplay always checks in the same order: restriction, then avoid mode, then
 * placemark, then a plain place chosen by its kind.
 */
package app.ui2;

import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;

import androidx.appcompat.app.AlertDialog;
import app.map.util.GpsUtils;

// Dialog click handler of InfocardFragment
public final class InfocardDialogListener implements DialogInterface.OnClickListener
{
    /**
     * Only 0 has its own branch; every other value takes the default branch.
     */
    public final int action;
    public final InfocardFragment fragment;
    /**
     * True shows the card again for its current content; false closes it, or, for action 0, may
     * first ask about a pending report.
     */
    public final boolean confirmed;

    public InfocardDialogListener( InfocardFragment fragment, boolean confirmed, int action )
        {
        this.action = action;
        this.fragment = fragment;
        this.confirmed = confirmed;
        }

    @Override
    public final void onClick( DialogInterface dialogInterface, int wid )
        {
        InfocardFragment fragment = this.fragment;
        switch (action)
            {
            case 0:
            fragment.streetViewInfo = null;
            fragment.inComposeMode = false;

            fragment.subjectSpinner.setSelection( 0 );

            fragment.timeText.setText( null );
            fragment.creationTime = 0;
            fragment.occurrenceDate = null;
            fragment.bodyEditText.setText( null );

            // Posted rather than called, so InfocardAction 3 runs on a later pass of the UI
            // thread, after the field and view changes above.
            fragment.scrollView.post( new InfocardAction( fragment, 3 ) );
            if (confirmed)
                {
                // For action 0 the place is copied out and the field nulled before the show calls,
                // which receive the copy; the default branch passes the field itself and leaves it
                // set.
                GeoPlace geoPlace = fragment.geoPlace;

                fragment.geoPlace = null;

                // Show the infocard again for its current content
                if (fragment.restriction != null && geoPlace != null)
                    fragment.showRestrictionPlace( geoPlace, fragment.restriction );
                else
                    if (fragment.inAvoidMode && geoPlace != null)
                        fragment.showAvoidPlace( geoPlace );
                    else
                        if (fragment.placemark != null)
                            fragment.showPlacemark( fragment.placemark, fragment.poiAmenities );
                        else
                            if (geoPlace != null)
                                {
                                // When resId is 2131231515 the place goes to showWeatherPlace.
                                // Otherwise an empty or null placeId sends it to
                                // showFavoritePlace, and any other placeId to showParkingPlace.
                                if (fragment.resId == 2131231515)
                                    fragment.showWeatherPlace( geoPlace );
                                else
                                    if (TextUtils.isEmpty( geoPlace.placeId ))
                                        fragment.showFavoritePlace( geoPlace, fragment.favorite );
                                    else
                                        fragment.showParkingPlace( geoPlace, fragment.poiAmenities, fragment.resId );
                                }
                }
            else
                if (fragment.pendingReportId != -1L)
                    {
                    // Reached when not confirmed and a report is pending, where -1 means none. A
                    // dialog asks what to do, handing OK to InfocardClickListener 3 and the
                    // negative button to 4, and the card stays open meanwhile.
                    FragmentActivity activity = fragment.getActivity();

                    // No dialog is built for an activity that is gone, since the builder takes
                    // this activity as its context.
                    if (!GpsUtils.isActivityGone( activity ))
                       {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( activity );
                        dialogBuilder.setMessage( 2132018956 );
                        dialogBuilder.setCancelable(false);

                        dialogBuilder.setPositiveButton( android.R.string.ok, new InfocardClickListener( fragment, 3 ) );

                        dialogBuilder.setNegativeButton( 2132017356, new InfocardClickListener( fragment, 4 ) );
						AlertDialog alertDialog = dialogBuilder.create();
                        // Together with setCancelable(false), this leaves the two buttons as the
                        // only way to close the dialog.
                        alertDialog.setCanceledOnTouchOutside( false );
                        GpsUtils.showDialog( alertDialog );
                        }
                    }
                else
                    {
                    // With no pending report, both request fields are cleared before the listener,
                    // cast to MainActivity, closes the card.
                    fragment.requestCode = null;
                    fragment.requestCodeHistory = null;
                    ((MainActivity) fragment.listener).closeInfocard();
                    }

            break;

            default:
            // Same order of checks as action 0, but nothing was cleared beforehand, so the
            // fragment keeps its place while it is shown again.
            if (confirmed)
                {
                if (fragment.restriction != null && fragment.geoPlace != null)
                    fragment.showRestrictionPlace( fragment.geoPlace, fragment.restriction );
                else
                    if (fragment.inAvoidMode && fragment.geoPlace != null)
                        fragment.showAvoidPlace( fragment.geoPlace );
                    else
                        if (fragment.placemark != null)
                            fragment.showPlacemark( fragment.placemark, fragment.poiAmenities );
                        else
                            if (fragment.geoPlace != null)
                                {
                                if (fragment.resId == 2131231515)
                                    fragment.showWeatherPlace( fragment.geoPlace );
                                else
                                    if (TextUtils.isEmpty( fragment.geoPlace.placeId ))
                                        fragment.showFavoritePlace( fragment.geoPlace, fragment.favorite );
                                    else
                                        fragment.showParkingPlace( fragment.geoPlace, fragment.poiAmenities, fragment.resId );
                                }
                }
            else
                {
                // In this branch the card is closed without checking pendingReportId.
                fragment.requestCode = null;
                fragment.requestCodeHistory = null;
                ((MainActivity) fragment.listener).closeInfocard();
                }
            }
        }
    }
