package app.map.util;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import app.ui2.DialogClickListener2;

/**
 * Clickable text showing GPS help; caseSwitch picks satellites (0), precision (1) or elevation
 * (any other value).
 */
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
                // The reminder dialog appears only while flag holds and the user has not opted
                // out; otherwise the help shows directly.
                if (isGpsOn && !MapUtils.getPrefs(context).getBoolean("PREFS_DO_NOT_REMIND_GPS_SATELLITE", false)) {
                    J1.e builder = (new J1.e(context));
                    ((g.f_2) builder.e).d = "GPS Satellites";
                    ((g.f_2) builder.e).f = "Tap an option below for more info.";
                    builder.l("OK, but do not show this message next time", new DialogClickListener2(context, 5));
                    builder.m(android.R.string.ok, new DialogClickListener2(context, 6));
                    MapUtils.showDialog(builder.c());
                } else {
                    MapUtils.showGpsSatellitesHelp(context);
                }
                return;
            }
            case 1: {
                boolean isHighAccuracy = flag;
                Context context2 = this.context;
                if (isHighAccuracy && !MapUtils.getPrefs(context2).getBoolean("PREFS_DO_NOT_REMIND_GPS_ACCURACY", false)) {
                    J1.e builder2 = (new J1.e(context2));
                    ((g.f_2) builder2.e).d = "GPS Precision";
                    ((g.f_2) builder2.e).f = "Tap an option below for more info.";
                    builder2.l("OK, but do not show this message next time", new DialogClickListener2(context2, 7));
                    builder2.m(android.R.string.ok, new DialogClickListener2(context2, 8));
                    MapUtils.showDialog(builder2.c());
                } else {
                    MapUtils.showGpsPrecisionHelp(context2);
                }
                return;
            }
            default: {
                boolean hasElevation = flag;
                Context context3 = this.context;
                // The condition is inverted here: the reminder appears when flag is false.
                if (!hasElevation && !MapUtils.getPrefs(context3).getBoolean("PREFS_DO_NOT_REMIND_GPS_ALTITUDE", false)) {
                    J1.e builder3 = (new J1.e(context3));
                    ((g.f_2) builder3.e).d = "GPS Elevation";
                    ((g.f_2) builder3.e).f = "Tap an option below for more info.";
                    builder3.l("OK, but do not show this message next time", new DialogClickListener2(context3, 9));
                    builder3.m(android.R.string.ok, new DialogClickListener2(context3, 10));
                    MapUtils.showDialog(builder3.c());
                } else {
                    MapUtils.showGpsElevationHelp(context3);
                }
            }
        }
    }
}
