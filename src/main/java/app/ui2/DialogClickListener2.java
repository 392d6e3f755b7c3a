/*
 * Handles a button press on a reminder dialog, picking the action by the kind fixed at
 * construction. Kinds 0 to 2 save a don't-remind flag for auto-sync and then show a follow-up
 * dialog with an icon placed inside its text. Kinds 3 and 4 store a last-shown time for the
 * low-satellite reminder. The rest open satellite, precision or elevation help, some of them
 * saving a don't-remind flag first.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import app.map.util.GpsUtils;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick; any value above 9 falls to the default, which opens elevation
     * help.
     */
    public final int kind;
    /**
     * Used for preferences, the tinted icon, the follow-up dialog and the help screens.
     */
    public final Context context;

    public DialogClickListener2(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int index;
        Drawable drawable;
        SpannableString msg;
        switch (this.kind) {
            case 0:
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_DO_NOT_REMIND_AUTO_SYNC_FAVORITES", true).apply();
                // The marker's position decides where the icon goes; if the marker were missing
                // from the text, indexOf would return -1 and setSpan would throw for the negative
                // start.
                index = TextUtils.indexOf("In the future, Auto-sync can be enabled by tapping this icon !@PLACEHOLDER@! in the upper right corner of the Favorites screen.", "!@PLACEHOLDER@!");
                // SRC_IN keeps only the icon's shape and fills it with the given color.
                drawable = GpsUtils.getTintedDrawable(context, 2131231433, ContextCompat.getColor(context, 2131099761), PorterDuff.Mode.SRC_IN);
                // ImageSpan sizes itself from the drawable's bounds, so they are set to the
                // natural size or the icon would take no space.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                ImageSpan favoritesSpan = new ImageSpan(drawable, 0);
                msg = new SpannableString("In the future, Auto-sync can be enabled by tapping this icon !@PLACEHOLDER@! in the upper right corner of the Favorites screen.");
                // The span runs from index to index + 15, the length of the 15-character marker,
                // so the icon replaces the whole marker text.
                msg.setSpan(favoritesSpan, index, index + 15, 33);
                AlertDialog.Builder favoritesDialog = new AlertDialog.Builder(context);
                favoritesDialog.setMessage(msg);
                // OK has no listener, so it only closes the dialog.
                favoritesDialog.setPositiveButton(android.R.string.ok, null);
                GpsUtils.showDialog(favoritesDialog.create());
                return;
            case 1:
                // Same steps as kind 0, with the Itineraries flag and text.
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_DO_NOT_REMIND_AUTO_SYNC_ITINERARIES", true).apply();
                index = TextUtils.indexOf("In the future, Auto-sync can be enabled by tapping this icon !@PLACEHOLDER@! in the upper right corner of the Itineraries screen.", "!@PLACEHOLDER@!");
                drawable = GpsUtils.getTintedDrawable(context, 2131231433, ContextCompat.getColor(context, 2131099761), PorterDuff.Mode.SRC_IN);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                ImageSpan itinerariesSpan = new ImageSpan(drawable, 0);
                msg = new SpannableString("In the future, Auto-sync can be enabled by tapping this icon !@PLACEHOLDER@! in the upper right corner of the Itineraries screen.");
                msg.setSpan(itinerariesSpan, index, index + 15, 33);
                AlertDialog.Builder itinerariesDialog = new AlertDialog.Builder(context);
                itinerariesDialog.setMessage(msg);
                itinerariesDialog.setPositiveButton(android.R.string.ok, null);
                GpsUtils.showDialog(itinerariesDialog.create());
                return;
            case 2:
                // Same steps as kind 0, with the odometers flag and the Mileage Report text.
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_DO_NOT_REMIND_AUTO_SYNC_ODOMETERS", true).apply();
                index = TextUtils.indexOf("In the future, Auto-sync can be enabled by tapping this icon !@PLACEHOLDER@! in the upper right corner of the Mileage Report screen.", "!@PLACEHOLDER@!");
                drawable = GpsUtils.getTintedDrawable(context, 2131231433, ContextCompat.getColor(context, 2131099761), PorterDuff.Mode.SRC_IN);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                ImageSpan odometersSpan = new ImageSpan(drawable, 0);
                msg = new SpannableString("In the future, Auto-sync can be enabled by tapping this icon !@PLACEHOLDER@! in the upper right corner of the Mileage Report screen.");
                msg.setSpan(odometersSpan, index, index + 15, 33);
                AlertDialog.Builder odometersDialog = new AlertDialog.Builder(context);
                odometersDialog.setMessage(msg);
                odometersDialog.setPositiveButton(android.R.string.ok, null);
                GpsUtils.showDialog(odometersDialog.create());
                return;
            case 3:
                // Long.MAX_VALUE as the last-shown time is larger than any elapsedRealtime
                // reading, unlike kind 4, which records the present moment.
                GpsUtils.getAppPreferences(context).edit().putLong("PREFS_LAST_SHOWN_LOW_GPS_SATELLITE", Long.MAX_VALUE).apply();
                return;
            case 4:
                // elapsedRealtime counts from boot, so the stored value is only comparable with
                // readings taken before the next reboot.
                GpsUtils.getAppPreferences(context).edit().putLong("PREFS_LAST_SHOWN_LOW_GPS_SATELLITE", SystemClock.elapsedRealtime()).apply();
                return;
            case 5:
                // Kinds 5, 7 and 9 save a don't-remind flag before opening help; kinds 6, 8 and
                // the default open the same help without saving anything.
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_DO_NOT_REMIND_GPS_SATELLITE", true).apply();
                GpsUtils.openSatelliteHelp(context);
                return;
            case 6:
                GpsUtils.openSatelliteHelp(context);
                return;
            case 7:
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_DO_NOT_REMIND_GPS_ACCURACY", true).apply();
                GpsUtils.openPrecisionHelp(context);
                return;
            case 8:
                GpsUtils.openPrecisionHelp(context);
                return;
            case 9:
                GpsUtils.getAppPreferences(context).edit().putBoolean("PREFS_DO_NOT_REMIND_GPS_ALTITUDE", true).apply();
                GpsUtils.openElevationHelp(context);
                return;
            default:
                GpsUtils.openElevationHelp(context);
        }
    }
}
