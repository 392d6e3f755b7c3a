/*
 * Shows a cancelable, untitled message dialog built on ProgressDialog. The static factory returns
 * null when the activity is already gone. While navigating, it gives the dialog a white card and
 * dark text. A color is set on its view when that view exists, or stored in a pending field when
 * it does not.
 */
package app.map;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.R;

import androidx.core.content.ContextCompat;
import app.preference.dialog.ProgressDialog;
import app.map.util.GpsUtils;

public final class InfoDialog extends ProgressDialog {

    public static InfoDialog showInfoDialog(Activity context, String message, DialogInterface.OnCancelListener onCancel) {
        if (GpsUtils.isActivityGone(context)) {
            // Callers get null here and must check for it before using the dialog.
            return null;
        }

        InfoDialog dialog = new InfoDialog(context, 0);
        dialog.setTitle(null);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(onCancel);

        if (Application.isNavigating()) {
            // Set colors programmatically
            int card = ContextCompat.getColor(context, R.color.white);
            // The card and message views may not exist yet before the dialog is created, so the
            // color goes into a pending field instead.
            if (dialog.cardView != null) {
                dialog.cardView.setCardBackgroundColor(card);
            } else {
                dialog.pendingBackgroundColor = card;
            }

            int text = ContextCompat.getColor(context, R.color.grey_black_1000);
            if (dialog.messageView != null) {
                dialog.messageView.setTextColor(text);
            } else {
                dialog.pendingTextColor = text;
            }

            Window window = dialog.getWindow();
            if (window != null) {
                // A color value of 0 is fully transparent, so only the card background shows
                // around the content.
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
        }

        // The activity is checked again before show. If it went away in between, the dialog is
        // returned without being shown.
        if (!GpsUtils.isActivityGone(context)) {
            dialog.show();
            View messageTextView = dialog.findViewById(R.id.message);
            if (messageTextView instanceof TextView) {
                TextView messageText = (TextView) messageTextView;
                // The message view is looked up after show and enlarged by 8 pixels, for example
                // from 40 px to 48 px. Each call adds to the current size.
                messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageText.getTextSize() + 8);
            }
        }

        return dialog;
    }

    public InfoDialog(ContextThemeWrapper context, int themeId) {
        super(context, themeId);
    }
}
