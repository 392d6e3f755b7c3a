/*
 * Handles a button of two confirm dialogs, with the mode fixed by the constructor used. Mode 0
 * copies the original phone, or the original email and order id, from an Intent into
 * AccountFragment and opens the matching restore dialog. Mode 1 gathers the InfocardFragment's
 * compose form into a report queued on TripStatsJobIntentService, resets the form, and shows a
 * notice that cannot be cancelled, with an icon set into its text. The which argument is ignored,
 * so the same work runs whichever button this listener is attached to.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.location.service.StreetViewInfo;
import app.map.util.GpsUtils;
import androidx.appcompat.app.AlertDialog;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import java.util.Calendar;

public final class InfocardConfirmListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Fragment fragment;
    public final Object payload;
    /**
     * In mode 0 it chooses the phone or the email restore path; in mode 1 it is only passed on to
     * InfocardDialogListener.
     */
    public final boolean usePhone;

    public InfocardConfirmListener(AccountFragment fragment, boolean usePhone, Intent payload) {
        this.mode = 0;
        this.fragment = fragment;
        this.usePhone = usePhone;
        this.payload = payload;
    }

    /**
     * Mode 1; payload is the activity used both to queue the report and to build the notice
     * dialog.
     */
    public InfocardConfirmListener(InfocardFragment fragment, FragmentActivity payload, boolean usePhone) {
        this.mode = 1;
        this.fragment = fragment;
        this.payload = payload;
        this.usePhone = usePhone;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final boolean usePhone = this.usePhone;
        final Fragment fragment = this.fragment;
        final Object payload = this.payload;
        switch (this.mode) {
            case 0: {
                final AccountFragment accountFragment = (AccountFragment)fragment;
                final Intent intent = (Intent)payload;
                if (usePhone) {
                    accountFragment.restorePhone = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_orig_phone");
                    accountFragment.showRestoreByPhoneDialog();
                }
                else {
                    accountFragment.restoreEmail = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_orig_email");
                    accountFragment.restoreOrderId = intent.getStringExtra("com.albetia.smarttruckroute4.au.services.broadcast.account_intent_service.extra_orig_orderid");
                    accountFragment.showRestoreDialog();
                }
                return;
            }
            default: {
                final InfocardFragment infocardFragment = (InfocardFragment)fragment;
                // The subject is sent as the spinner's position, not as its text.
                final int selectedItemPosition = infocardFragment.subjectSpinner.getSelectedItemPosition();
                final Calendar occurrenceDate = infocardFragment.occurrenceDate;
                // Null when no occurrence date was picked, so the report then carries no
                // timestamp.
                final Long timestampMilis = occurrenceDate != null ? Long.valueOf(occurrenceDate.getTimeInMillis()) : null;
                final String trim = infocardFragment.bodyEditText.getText().toString().trim();
                final StreetViewInfo streetViewInfo = infocardFragment.streetViewInfo;
                String streetViewId;
                Float graphicLat;
                // Without streetViewInfo, both its values are sent as null.
                if (streetViewInfo != null) {
                    graphicLat = streetViewInfo.speed;
                    streetViewId = streetViewInfo.text;
                }
                else {
                    streetViewId = null;
                    graphicLat = null;
                }
                final LatLon reportLatLon = infocardFragment.reportLatLon;
                final long pendingReportId = infocardFragment.pendingReportId;
                // -1 marks that there is no pending report, and it is sent as null rather than -1.
                final Long reportId = (pendingReportId == -1L) ? null : Long.valueOf(pendingReportId);
                final FragmentActivity activity = (FragmentActivity)payload;
                // A body that is empty after trimming is sent as null instead of "".
                TripStatsJobIntentService.enqueueInsertFailedReport(activity, reportLatLon, reportId, streetViewId, graphicLat, timestampMilis, selectedItemPosition, TextUtils.isEmpty(trim) ? null : trim);
                // Reset the compose form
                infocardFragment.streetViewInfo = null;
                // The reset runs right after queueing, so the report is sent with the old values
                // and the form then starts empty, with no pending report id.
                infocardFragment.inComposeMode = false;
                infocardFragment.subjectSpinner.setSelection(0);
                infocardFragment.timeText.setText((CharSequence)null);
                infocardFragment.creationTime = 0L;
                infocardFragment.occurrenceDate = null;
                infocardFragment.bodyEditText.setText((CharSequence)null);
                infocardFragment.pendingReportId = -1L;
                // post runs InfocardAction mode 2 on the scroll view later on the UI thread, after
                // the current changes have been handled.
                infocardFragment.scrollView.post(new InfocardAction(infocardFragment, 2));
                // The marker text is passed as the format argument, so its position in the
                // formatted message can be found and covered by an image; indexOf gives -1 only if
                // the message lacks the marker, and setSpan would then throw.
                final String string = infocardFragment.getString(2132019033, "!@PLACEHOLDER@!");
                final int index = TextUtils.indexOf(string, "!@PLACEHOLDER@!");
                final SpannableString text = new SpannableString(string);
                final Float savedZoom = GpsUtils.savedZoom;
                // Bounds are set to the drawable's intrinsic size because ImageSpan draws with the
                // drawable's bounds. Span flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, and alignment 0 is
                // ALIGN_BOTTOM.
                final Drawable tintedDrawable = GpsUtils.getTintedDrawable(activity, 2131231500, null, PorterDuff.Mode.SRC_IN);
                tintedDrawable.setBounds(0, 0, tintedDrawable.getIntrinsicWidth(), tintedDrawable.getIntrinsicHeight());
                // Replace the placeholder (15 chars) with the icon
                text.setSpan(new ImageSpan(tintedDrawable, 0), index, index + 15, 33);
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                // Back-press cancel and outside-touch cancel are both turned off, so OK, handled
                // by InfocardDialogListener mode 1, is the only way to close the notice.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage(text);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new InfocardDialogListener(infocardFragment, usePhone, 1));
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                GpsUtils.showDialog(alertDialog);
                return;
            }
        }
    }
}
