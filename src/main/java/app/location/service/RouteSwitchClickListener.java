/*
 * Handles taps on the service's status controls and picks a branch from the fixed index s. Index 0
 * only broadcasts event 25 to the app's local receivers. Indexes 1 to 3, and any other value, each
 * select one of four status labels. The chosen label gets a highlight background and text colour
 * while the other three get their plain styles. Pending retry and report callbacks are then
 * cancelled, and the stored status is compared with the choice. A repeat of the stored status
 * refreshes label visibility and schedules a retry. A new status queues a report and restarts the
 * location and trip-stats runnables from one shared timestamp.
 */
package app.location.service;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.albetia.smarttruckroute4.services.LocationUpdateService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.settings.SettingsPrefs;

public final class RouteSwitchClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick: 0 broadcasts, 1, 2 and 3 select the first three status labels,
     * and any other value selects the fourth.
     */
    public final int s;
    /**
     * Supplies the handler, runnables, label views and drawables that this listener reads and
     * changes, as well as the package name for the broadcast.
     */
    public final LocationUpdateService service;

    public RouteSwitchClickListener(LocationUpdateService service, int s) {
        this.s = s;
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        // Arrow cases do not fall through, so exactly one branch runs per tap.
        switch (s) {
            case 0 -> {
                Context context = v.getContext();
                // setPackage keeps the intent inside this app; receivers act on the event extra,
                // which is 25 here.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service").setPackage(service.getPackageName()).putExtra("com.albetia.smarttruckroute4.au.services.broadcast.location_update_service.extra_event", 25));
            }
            // Status 0 is selected: label 0 gets eldBackground8 with eldTextColor2, and labels 1
            // to 3 get their plain backgrounds with eldTextColor1.
            case 1 -> {
                Context context = v.getContext();
                // Indexes 0 to 4 are read, so the array needs at least five slots; any slot may be
                // null and is then skipped.
                TextView[] eldLabelViews = service.eldLabelViews;
                if (eldLabelViews[0] != null) {
                    eldLabelViews[0].setBackground(service.eldBackground8);
                    eldLabelViews[0].setTextColor(service.eldTextColor2);
                }
                if (eldLabelViews[1] != null) {
                    eldLabelViews[1].setBackground(service.eldBackground4);
                    eldLabelViews[1].setTextColor(service.eldTextColor1);
                }
                if (eldLabelViews[2] != null) {
                    eldLabelViews[2].setBackground(service.eldBackground5);
                    eldLabelViews[2].setTextColor(service.eldTextColor1);
                }
                if (eldLabelViews[3] != null) {
                    eldLabelViews[3].setBackground(service.eldBackground6);
                    eldLabelViews[3].setTextColor(service.eldTextColor1);
                }
                // Stop any ongoing tasks using the handler
                service.handler.removeCallbacks(service.retryRunnable);
                // removeCallbacks drops every queued copy, so repeated taps never stack delayed
                // reports or retries.
                service.handler.removeCallbacks(service.reportRunnable);
                // The saved status is the comparison point: choosing the status that is already
                // saved counts as a repeat, not a change.
                int eldStatus = SettingsPrefs.getEldStatus(context);
                // Example: the saved status is 0 and the user taps this button again, so no report
                // is queued; the labels are re-shown and the retry runs after 3 s.
                if (eldStatus == 0) {

                    if (eldLabelViews[0] != null) {
                        eldLabelViews[0].setVisibility(View.VISIBLE);
                    }
                    if (eldLabelViews[1] != null) {
                        eldLabelViews[1].setVisibility(View.VISIBLE);
                    }
                    if (eldLabelViews[2] != null) {
                        eldLabelViews[2].setVisibility(View.VISIBLE);
                    }
                    if (eldLabelViews[3] != null) {
                        eldLabelViews[3].setVisibility(View.VISIBLE);
                    }
                    if (eldLabelViews[4] != null) {
                        // Label 4 is hidden whenever the status is confirmed as unchanged.
                        eldLabelViews[4].setVisibility(View.GONE);
                    }
                    // The 3000 ms retry is queued only on this path; the change path leaves it
                    // cancelled.
                    service.handler.postDelayed(service.retryRunnable, 3_000L);
                } else {
                    // Stores the requested status on the shared report runnable before it is
                    // queued.
                    service.reportRunnable.pendingStatus = 0;
                    // The report waits 2500 ms, so a second tap inside that window cancels it
                    // through the removeCallbacks above and queues a fresh one.
                    service.handler.postDelayed(service.reportRunnable, 2_500L);
                    // Removing both runnables first makes the immediate posts below restart them
                    // instead of adding second copies beside ones already queued.
                    service.handler.removeCallbacks(service.recentLocationRunnable);
                    service.handler.removeCallbacks(service.tripStatsRunnable);
                    // This local s shadows the field s; it holds the click time in milliseconds
                    // and is given to both runnables and to preferences, so all three match.
                    long s = System.currentTimeMillis();
                    service.recentLocationRunnable.startTime = s;
                    service.tripStatsRunnable.lastSpokenAt = s;
                    // Saves the same start time through SettingsPrefs next to the in-memory
                    // copies.
                    SettingsPrefs.setEldStatusTime(context, s);
                    // Both are posted with no delay, so they run on the handler's looper rather
                    // than inside this call.
                    service.handler.post(service.recentLocationRunnable);
                    service.handler.post(service.tripStatsRunnable);
                }
            }
            // Status 1 is selected: the highlight moves to label 1 with eldBackground9 and
            // eldTextColor2, and label 0 takes its plain eldBackground7.
            case 2 -> {
                Context context = v.getContext();
                TextView[] eldLabelViews = service.eldLabelViews;
                if (eldLabelViews[0] != null) {
                    eldLabelViews[0].setBackground(service.eldBackground7);
                    eldLabelViews[0].setTextColor(service.eldTextColor1);
                }
                if (eldLabelViews[1] != null) {
                    eldLabelViews[1].setBackground(service.eldBackground9);
                    eldLabelViews[1].setTextColor(service.eldTextColor2);
                }
                if (eldLabelViews[2] != null) {
                    eldLabelViews[2].setBackground(service.eldBackground5);
                    eldLabelViews[2].setTextColor(service.eldTextColor1);
                }
                if (eldLabelViews[3] != null) {
                    eldLabelViews[3].setBackground(service.eldBackground6);
                    eldLabelViews[3].setTextColor(service.eldTextColor1);
                }
                // Stop any ongoing tasks using the handler
                service.handler.removeCallbacks(service.retryRunnable);
                service.handler.removeCallbacks(service.reportRunnable);
                int eldStatus = SettingsPrefs.getEldStatus(context);
                // Example: the saved status is 0 and the user taps here; 0 != 1, so the else
                // branch records 1 and queues the report after 2500 ms.
                if (eldStatus == 1) {

                    if (eldLabelViews[0] != null) {
                        eldLabelViews[0].setVisibility(View.VISIBLE);
                    }
                    if (eldLabelViews[1] != null) {
                        eldLabelViews[1].setVisibility(View.VISIBLE);
                    }
                    if (eldLabelViews[2] != null) {
                        eldLabelViews[2].setVisibility(View.VISIBLE);
                    }
                    if (eldLabelViews[3] != null) {
                        eldLabelViews[3].setVisibility(View.VISIBLE);
                    }
                    if (eldLabelViews[4] != null) {
                        eldLabelViews[4].setVisibility(View.GONE);
                    }
                    service.handler.postDelayed(service.retryRunnable, 3_000L);
                } else {
                    // Records 1 as the requested status; the restart sequence below matches the
                    // status 0 branch.
                    service.reportRunnable.pendingStatus = 1;
                    service.handler.postDelayed(service.reportRunnable, 2_500L);
                    service.handler.removeCallbacks(service.recentLocationRunnable);
                    service.handler.removeCallbacks(service.tripStatsRunnable);
                    long s = System.currentTimeMillis();
                    service.recentLocationRunnable.startTime = s;
                    service.tripStatsRunnable.lastSpokenAt = s;
                    SettingsPrefs.setEldStatusTime(context, s);
                    service.handler.post(service.recentLocationRunnable);
                    service.handler.post(service.tripStatsRunnable);
                }
            }
            // Status 2 is selected: label 2 is highlighted with eldBackground10 and eldTextColor2,
            // and labels 0, 1 and 3 keep their plain styles.
            case 3 -> {
                Context context = v.getContext();
                TextView[] eldLabelViews = service.eldLabelViews;
                if (eldLabelViews[0] != null) {
                    eldLabelViews[0].setBackground(service.eldBackground7);
                    eldLabelViews[0].setTextColor(service.eldTextColor1);
                }
                if (eldLabelViews[1] != null) {
                    eldLabelViews[1].setBackground(service.eldBackground4);
                    eldLabelViews[1].setTextColor(service.eldTextColor1);
                }
                if (eldLabelViews[2] != null) {
                    eldLabelViews[2].setBackground(service.eldBackground10);
                    eldLabelViews[2].setTextColor(service.eldTextColor2);
                }
                if (eldLabelViews[3] != null) {
                    eldLabelViews[3].setBackground(service.eldBackground6);
                    eldLabelViews[3].setTextColor(service.eldTextColor1);
                }
                // Stop any ongoing tasks using the handler
                service.handler.removeCallbacks(service.retryRunnable);
                service.handler.removeCallbacks(service.reportRunnable);
                int eldStatus = SettingsPrefs.getEldStatus(context);
                // A saved status of 2 means a repeat tap, so only the retry is rescheduled.
                if (eldStatus == 2) {

                    if (eldLabelViews[0] != null) {
                        eldLabelViews[0].setVisibility(View.VISIBLE);
                    }
                    if (eldLabelViews[1] != null) {
                        eldLabelViews[1].setVisibility(View.VISIBLE);
                    }
                    if (eldLabelViews[2] != null) {
                        eldLabelViews[2].setVisibility(View.VISIBLE);
                    }
                    if (eldLabelViews[3] != null) {
                        eldLabelViews[3].setVisibility(View.VISIBLE);
                    }
                    if (eldLabelViews[4] != null) {
                        eldLabelViews[4].setVisibility(View.GONE);
                    }
                    service.handler.postDelayed(service.retryRunnable, 3_000L);
                } else {
                    // Records 2 as the requested status before the report is queued.
                    service.reportRunnable.pendingStatus = 2;
                    service.handler.postDelayed(service.reportRunnable, 2_500L);
                    service.handler.removeCallbacks(service.recentLocationRunnable);
                    service.handler.removeCallbacks(service.tripStatsRunnable);
                    long s = System.currentTimeMillis();
                    service.recentLocationRunnable.startTime = s;
                    service.tripStatsRunnable.lastSpokenAt = s;
                    SettingsPrefs.setEldStatusTime(context, s);
                    service.handler.post(service.recentLocationRunnable);
                    service.handler.post(service.tripStatsRunnable);
                }
            }
            // Reached for s == 4 and for any value outside 0 to 3, all of which act as status 3:
            // label 3 takes eldBackground11 with eldTextColor2.
            default -> {
                Context context = v.getContext();
                TextView[] eldLabelViews = service.eldLabelViews;
                if (eldLabelViews[0] != null) {
                    eldLabelViews[0].setBackground(service.eldBackground7);
                    eldLabelViews[0].setTextColor(service.eldTextColor1);
                }
                if (eldLabelViews[1] != null) {
                    eldLabelViews[1].setBackground(service.eldBackground4);
                    eldLabelViews[1].setTextColor(service.eldTextColor1);
                }
                if (eldLabelViews[2] != null) {
                    eldLabelViews[2].setBackground(service.eldBackground5);
                    eldLabelViews[2].setTextColor(service.eldTextColor1);
                }
                if (eldLabelViews[3] != null) {
                    eldLabelViews[3].setBackground(service.eldBackground11);
                    eldLabelViews[3].setTextColor(service.eldTextColor2);
                }
                // Stop any ongoing tasks using the handler
                service.handler.removeCallbacks(service.retryRunnable);
                service.handler.removeCallbacks(service.reportRunnable);
                int eldStatus = SettingsPrefs.getEldStatus(context);
                // Only a saved status of 3 counts as a repeat for this branch.
                if (eldStatus == 3) {

                    if (eldLabelViews[0] != null) {
                        eldLabelViews[0].setVisibility(View.VISIBLE);
                    }
                    if (eldLabelViews[1] != null) {
                        eldLabelViews[1].setVisibility(View.VISIBLE);
                    }
                    if (eldLabelViews[2] != null) {
                        eldLabelViews[2].setVisibility(View.VISIBLE);
                    }
                    if (eldLabelViews[3] != null) {
                        eldLabelViews[3].setVisibility(View.VISIBLE);
                    }
                    if (eldLabelViews[4] != null) {
                        eldLabelViews[4].setVisibility(View.GONE);
                    }
                    service.handler.postDelayed(service.retryRunnable, 3_000L);
                } else {
                    // Records 3 and restarts the timers in the same way as the other branches.
                    service.reportRunnable.pendingStatus = 3;
                    service.handler.postDelayed(service.reportRunnable, 2_500L);
                    service.handler.removeCallbacks(service.recentLocationRunnable);
                    service.handler.removeCallbacks(service.tripStatsRunnable);
                    long s = System.currentTimeMillis();
                    service.recentLocationRunnable.startTime = s;
                    service.tripStatsRunnable.lastSpokenAt = s;
                    SettingsPrefs.setEldStatusTime(context, s);
                    service.handler.post(service.recentLocationRunnable);
                    service.handler.post(service.tripStatsRunnable);
                }
            }
        }
    }
}
