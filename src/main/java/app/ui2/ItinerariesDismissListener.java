/*
 * Handles a dialog button for the itineraries screen. Mode 0 opens the label dialog of the current
 * itinerary edit fragment, and any other mode closes the itinerary editor through a static helper
 * on the activity.
 */
package app.ui2;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.ItinerariesActivity;
import ui.ItineraryFragment;

public final class ItinerariesDismissListener implements DialogInterface.OnClickListener
{
    /**
     * Set at construction; 0 selects the label-dialog branch.
     */
    public final int mode;
    public final ItinerariesActivity activity;
    
    public ItinerariesDismissListener(final ItinerariesActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final int mode = this.mode;
        final ItinerariesActivity activity = this.activity;
        switch (mode) {
            default: {
                ItinerariesActivity.closeItineraryEditor(activity);
                break;
            }
            case 0: {
                final ItineraryFragment itineraryEditFragment = activity.itineraryEditFragment;
                // With no edit fragment attached there is nothing to label, so the click is
                // ignored.
                if (itineraryEditFragment == null) {
                    return;
                }

                itineraryEditFragment.showLabelDialog();
                break;
            }
        }
    }
}
