package app.ui2;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;

import androidx.preference.DropDownPreference;

import app.map.util.GpsUtils;
import app.settings.SettingsPrefs;
import com.albetia.smarttruckroute4.EldActivity;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

/**
 * Item selection handling, chosen by kind: the ELD hour spinner (0), a popup list (1)
 * or a drop-down preference (any other kind).
 */
public final class ItemSelectionListener implements AdapterView.OnItemSelectedListener {

    public final int kind;
    public final Object owner;

    public ItemSelectionListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    private void nothingSelectedEldHour(AdapterView parent) {}

    private void nothingSelectedPopup(AdapterView parent) {}

    private void nothingSelectedPreference(AdapterView parent) {}

    @Override
    public void onItemSelected(AdapterView parent, View v, int position, long id) {
        switch (kind) {
            case 0: {

                Context context = parent.getContext();

                // The chosen position is saved before any query so the spinner can be restored to
                // it later.
                GpsUtils.getAppPreferences(context).edit().putInt("PREFS_ELD_HOUR_POSITION", position).apply();

                // Records the current ELD status at this moment before the new time window is
                // queried.
                TripStatsJobIntentService.enqueueInsertEld(context, null, null, System.currentTimeMillis(), SettingsPrefs.getEldStatus(context));

                EldActivity eldActivity = (EldActivity) this.owner;
                // Position 0 queries the activity's own start and end hours; other positions look
                // back a fixed number of hours from now.
                if (position == 0) {
                    TripStatsJobIntentService.enqueueQueryEld(context, eldActivity.eldHourStart, eldActivity.eldHourEnd);
                } else {
                    long date = System.currentTimeMillis();
                    // hourOffsets is indexed by spinner position, so it must have as many entries
                    // as the spinner has items; for example, 8 at a position gives the window now
                    // minus 8 hours up to now.
                    long hours = eldActivity.hourOffsets[position];
                    TripStatsJobIntentService.enqueueQueryEld(context, date - hours * DateUtils.HOUR_IN_MILLIS, date);
                }
                break;
            }
/* Left out of the build: library-internal role (see README, "Left out of the build").
            case 1: {

                // INVALID_POSITION means the selection was cleared, and then the list selection is
                // left as it is.
                if (position != AdapterView.INVALID_POSITION) {

                    n.x0_2 spinner = ((n.J0_2) this.owner).f_3;
                    if (spinner != null) {

                        spinner.setListSelectionHidden(false);
                    }
                }
                break;
            }
*/
            default: {

                // A negative position has no entry in Y, so it is ignored.
                if (position >= 0) {

                    DropDownPreference view = (DropDownPreference) this.owner;
                    String value = view.getEntryValues()[position].toString();
                    // Selecting the value already held does nothing, and a.a() must agree before
                    // the new value is stored.
                    if (!value.equals(view.getValue())) {
                        if (view.callChangeListener(value)) {
                            view.setValue(value);
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }
}
