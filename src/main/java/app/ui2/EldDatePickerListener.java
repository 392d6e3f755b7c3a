/*
 * Opens a date-and-time picker for one end of the Eld query range held by EldActivity. Type 0
 * seeds the picker with eldHourStart and hands the result to an EldDateSelectedListener of type 1,
 * which writes the start. Any other type seeds it with eldHourEnd and uses type 0, which writes
 * the end. Both pickers cap the choosable date at the moment of the click. Both label days with
 * weekday, day and month, in the order the device's date format uses.
 */
package app.ui2;

import android.view.View;

import app.map.util.GpsUtils;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.albetia.smarttruckroute4.EldActivity;
import com.albetia.smarttruckroute4.R;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class EldDatePickerListener implements View.OnClickListener {

    public final EldActivity activity;
    /**
     * 0 edits the range start and any other value edits the end; the selected-listener types are
     * crossed, with 1 for the start and 0 for the end.
     */
    public final int type;

    public EldDatePickerListener(EldActivity activity, int type)
    {
        super();
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        switch (type) {
            case 0:
            {
                SimpleDateFormat weekDateFormatter;
                {
                    String dateFormatOrder = GpsUtils.getDateFormatOrder(activity);

                    int indexD = dateFormatOrder.indexOf(((int) 'd'));
                    int indexM = dateFormatOrder.indexOf(((int) 'M'));
                    // indexOf returns -1 for a missing letter. An order string such as "dMy" (0 <
                    // 1) gives day-first, and so does a string containing only M. A string with
                    // only d, or with neither letter, gives month-first.
                    if (indexD < indexM)
                        weekDateFormatter = new SimpleDateFormat("EEE, d MMM", Locale.getDefault());
                    else
                        weekDateFormatter = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
                }

                // Seeded with the current start. maxDateRange is read at click time, so no moment
                // after the click can be picked. The type 1 listener routes the chosen date to
                // eldHourStart.
                new SingleDateAndTimePickerDialog.Builder(activity)
                        .defaultDate(new Date(activity.eldHourStart))
                        .maxDateRange(new Date(System.currentTimeMillis()))
                        .setDayFormatter(weekDateFormatter)
                        .mainColor(ContextCompat.getColor(activity, R.color.colorAccent))
                        .backgroundColor(0xFFF5F5F5)
                        .titleTextColor(ContextCompat.getColor(activity, R.color.textPrimary))
                        .title(activity.getString(R.string.action_set_date))
                        .listener(new EldDateSelectedListener(activity, 1)).display();
            }
            break;
            default:
            {
                SimpleDateFormat weekDateFormatter;
                {
                    String dateFormatOrder = GpsUtils.getDateFormatOrder(activity);

                    int indexD = dateFormatOrder.indexOf(((int) 'd'));
                    int indexM = dateFormatOrder.indexOf(((int) 'M'));
                    if (indexD < indexM)
                        weekDateFormatter = new SimpleDateFormat("EEE, d MMM", Locale.getDefault());
                    else
                        weekDateFormatter = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
                }

                // Same picker for the end of the range; the type 0 listener routes the chosen date
                // to eldHourEnd.
                new SingleDateAndTimePickerDialog.Builder(activity)
                        .defaultDate(new Date(activity.eldHourEnd))
                        .maxDateRange(new Date(System.currentTimeMillis()))
                        .setDayFormatter(weekDateFormatter)
                        .mainColor(ContextCompat.getColor(activity, R.color.colorAccent))
                        .backgroundColor(0xFFF5F5F5)
                        .titleTextColor(ContextCompat.getColor(activity, R.color.textPrimary))
                        .title(activity.getString(R.string.action_set_end_date))
                        .listener(new EldDateSelectedListener(activity, 0)).display();
            }
            break;
        }
    }
}
