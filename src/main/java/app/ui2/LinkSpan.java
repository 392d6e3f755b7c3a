/*
 * Clickable text span in the itinerary empty-state text; type picks the action. Types 0 and 2 open
 * the itinerary editor with no arguments. They need fragment.listener to be an
 * ItinerariesActivity, or the cast throws. Type 1 and every other value open the eula_link URL
 * using the clicked view's context.
 */
package app.ui2;

import android.text.style.ClickableSpan;
import android.view.View;

import app.map.util.GpsUtils;
import com.albetia.smarttruckroute4.ItinerariesActivity;
import com.albetia.smarttruckroute4.R;

public final class LinkSpan extends ClickableSpan {

    public final RecentPlacesFragment fragment;
    public final int type;

    public LinkSpan(RecentPlacesFragment fragment, int type)
    {
        super();
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View widget) {
        switch (type)
        {
            case 0:
            {
                ((ItinerariesActivity) fragment.listener).showItineraryEditor(null, null);
                break;
            }
            case 1:
            {
                GpsUtils.openUrl(widget.getContext(), fragment.getString(R.string.eula_link));
                break;
            }
            case 2:
            {
                ((ItinerariesActivity) fragment.listener).showItineraryEditor(null, null);
                break;
            }
            default:
            {
                GpsUtils.openUrl(widget.getContext(), fragment.getString(R.string.eula_link));
                break;
            }
        }
    }

}
