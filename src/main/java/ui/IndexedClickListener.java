// Click listener of the infocard's report time (kind 0) and parking availability views (kind 1: next day, kind 2: today).
package ui;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.R;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;

import java.util.Calendar;
import java.util.Date;

import app.map.util.GpsUtils;
import app.ui2.TimeBarAdapter;

public final class IndexedClickListener implements View.OnClickListener {
    public final InfocardFragment fragment;
    public final int kind;

    public IndexedClickListener(InfocardFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        final InfocardFragment f = this.fragment;
        if (kind == 0) {
            // The reported incident happened at the picked date and time, never in the future.
            final FragmentActivity activity = f.getActivity();
            // A gone activity cannot host the dialog, so the click then does nothing.
            if (GpsUtils.isActivityGone(activity)) {
                return;
            }
            // The picker opens at the stored occurrence time, or at now before any pick. The
            // latest allowed date is fixed when the dialog is built.
            new SingleDateAndTimePickerDialog.Builder(activity)
                    .defaultDate(f.occurrenceDate != null ? f.occurrenceDate.getTime() : new Date())
                    .maxDateRange(new Date(System.currentTimeMillis()))
                    .title(activity.getString(R.string.action_set_date))
                    .listener(date -> {
                        // The calendar is created on the first pick and reused afterwards, so
                        // later picks only change its time.
                        if (f.occurrenceDate == null) {
                            f.occurrenceDate = Calendar.getInstance();
                        }
                        f.occurrenceDate.setTime(date);
                        f.timeText.setText(InfocardFragment.formatDateTime(date));
                    }).display();
            return;
        }
        // Kinds 1 and 2 need a TimeBarAdapter; with any other adapter, or none, the click is
        // ignored.
        if (!(f.parkingList.getAdapter() instanceof TimeBarAdapter)) {
            return;
        }
        final TimeBarAdapter adapter = (TimeBarAdapter) f.parkingList.getAdapter();
        if (kind == 1) {
            // Steps through seven day indices: from 6, the next day wraps to 0.
            adapter.dayOfWeekIndex = (adapter.dayOfWeekIndex + 1) % 7;
            adapter.notifyDataSetChanged();
        } else {
            // Kind 2, and any other nonzero kind, returns the list to today.
            adapter.updateToday();
        }
        // The summary is rewritten after either change, so it matches the day the adapter now
        // shows.
        f.parkingSummaryText.setText("Available Parking Spaces\n-- " + adapter.formatDayCount() + " --");
    }
}
