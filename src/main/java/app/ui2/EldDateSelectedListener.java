/*
 * Stores a date picked for the Eld range into EldActivity and keeps the range ordered. Type 0 sets
 * eldHourEnd and any other type sets eldHourStart; if the new value crosses the other bound, the
 * two are swapped. It then queues an Eld insert stamped with the current time and the saved Eld
 * status. Next it either queries the new range at once or, when the range spinner is not on its
 * first item, moves it back there and fires an item click on it.
 */
package app.ui2;

import app.settings.SettingsPrefs;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.albetia.smarttruckroute4.EldActivity;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import java.util.Date;

public final class EldDateSelectedListener implements SingleDateAndTimePickerDialog.Listener {

    public final EldActivity activity;
    public final int type;

    public EldDateSelectedListener(EldActivity activity, int type)
    {
        super();
        this.type = type;
        this.activity = activity;
    }


    @Override
    public void onDateSelected(Date date)
    {
        switch (type) {
            case 0: {
                final EldActivity activity = this.activity;

                final long time = date.getTime();
                activity.eldHourEnd = time;
                final long start = activity.eldHourStart;
                // Keep start before end by swapping them
                if (start > time) {
                    activity.eldHourEnd = start;
                    activity.eldHourStart = time;
                }

                TripStatsJobIntentService.enqueueInsertEld(activity, null, null, System.currentTimeMillis(), SettingsPrefs.getEldStatus(activity));
                // The query uses the range as it stands after any swap.
                if (activity.rangeSpinner.getSelectedItemPosition() == 0) {
                    TripStatsJobIntentService.enqueueQueryEld(activity, activity.eldHourStart, activity.eldHourEnd);
                }
                else {
                    activity.rangeSpinner.setSelection(0, true);
                    activity.rangeSpinner.performItemClick(activity.rangeSpinner.getChildAt(0), 0, activity.rangeSpinner.getAdapter().getItemId(0));
                }
            }
            break;
            default: {
                final EldActivity activity = this.activity;

                final long time = date.getTime();
                activity.eldHourStart = time;
                final long end = activity.eldHourEnd;
                // Keep start before end by swapping them
                if (time > end) {
                    activity.eldHourEnd = time;
                    activity.eldHourStart = end;
                }

                TripStatsJobIntentService.enqueueInsertEld(activity, null, null, System.currentTimeMillis(), SettingsPrefs.getEldStatus(activity));
                if (activity.rangeSpinner.getSelectedItemPosition() == 0) {
                    TripStatsJobIntentService.enqueueQueryEld(activity, activity.eldHourStart, activity.eldHourEnd);
                }
                else {
                    activity.rangeSpinner.setSelection(0, true);
                    activity.rangeSpinner.performItemClick(activity.rangeSpinner.getChildAt(0), 0, activity.rangeSpinner.getAdapter().getItemId(0));
                }
            }
            break;
        }

    }
}
