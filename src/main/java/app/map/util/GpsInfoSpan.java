/*
 * Clickable text span that explains one of three GPS topics, chosen by caseSwitch: 0 is
 * satellites, 1 is precision and any other value is elevation. A click either shows a titled
 * dialog through GpsUtils.showDialog or goes straight to the matching GpsUtils help page. The
 * dialog's neutral and OK buttons are each wired to a DialogClickListener2 code of their own. The
 * dialog is skipped once the topic's do-not-remind preference is true.
 */
package app.map.util;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import app.ui2.DialogClickListener2;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class GpsInfoSpan extends ClickableSpan {
    public final Context context;
    public final int caseSwitch;
    public final boolean flag;


    public  GpsInfoSpan(int caseSwitch, Context context, boolean z) {
        super();
        this.caseSwitch = caseSwitch;
        this.flag = z;
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        switch (this.caseSwitch) {
            case 0: {
                boolean isGpsOn = flag;
                Context context = this.context;
                // The dialog shows only when flag is true and PREFS_DO_NOT_REMIND_GPS_SATELLITE is
                // unset or false. With flag false the help opens directly.
                if (isGpsOn && !GpsUtils.getAppPreferences(context).getBoolean("PREFS_DO_NOT_REMIND_GPS_SATELLITE", false)) {
                    MaterialAlertDialogBuilder builder = (new MaterialAlertDialogBuilder(context));
                    builder.setTitle("GPS Satellites");
                    builder.setMessage("Tap an option below for more info.");
                    builder.setNeutralButton("OK, but do not show this message next time", new DialogClickListener2(context, 5));
                    builder.setPositiveButton(android.R.string.ok, new DialogClickListener2(context, 6));
                    GpsUtils.showDialog(builder.create());
                } else {
                    GpsUtils.openSatelliteHelp(context);
                }
                return;
            }
            case 1: {
                boolean isHighAccuracy = flag;
                Context context2 = this.context;
                // Same rule as the satellite case, but it reads PREFS_DO_NOT_REMIND_GPS_ACCURACY.
                if (isHighAccuracy && !GpsUtils.getAppPreferences(context2).getBoolean("PREFS_DO_NOT_REMIND_GPS_ACCURACY", false)) {
                    MaterialAlertDialogBuilder builder2 = (new MaterialAlertDialogBuilder(context2));
                    builder2.setTitle("GPS Precision");
                    builder2.setMessage("Tap an option below for more info.");
                    builder2.setNeutralButton("OK, but do not show this message next time", new DialogClickListener2(context2, 7));
                    builder2.setPositiveButton(android.R.string.ok, new DialogClickListener2(context2, 8));
                    GpsUtils.showDialog(builder2.create());
                } else {
                    GpsUtils.openPrecisionHelp(context2);
                }
                return;
            }
            // Any caseSwitch other than 0 or 1 lands here, so 2 and 7 both mean elevation.
            default: {
                boolean hasElevation = flag;
                Context context3 = this.context;
                // The test is reversed here: the dialog needs flag false. caseSwitch 2 with flag
                // false and the preference unset shows GPS Elevation, while flag true opens the
                // elevation help.
                if (!hasElevation && !GpsUtils.getAppPreferences(context3).getBoolean("PREFS_DO_NOT_REMIND_GPS_ALTITUDE", false)) {
                    MaterialAlertDialogBuilder builder3 = (new MaterialAlertDialogBuilder(context3));
                    builder3.setTitle("GPS Elevation");
                    builder3.setMessage("Tap an option below for more info.");
                    builder3.setNeutralButton("OK, but do not show this message next time", new DialogClickListener2(context3, 9));
                    builder3.setPositiveButton(android.R.string.ok, new DialogClickListener2(context3, 10));
                    GpsUtils.showDialog(builder3.create());
                } else {
                    GpsUtils.openElevationHelp(context3);
                }
            }
        }
    }
}
