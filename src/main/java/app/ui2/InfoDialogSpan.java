/*
 * A clickable text span that, when tapped, builds a Material dialog with a message, an OK and a
 * Cancel button, and hands the created dialog to GpsUtils.showDialog for display.
 */
package app.ui2;

import android.text.style.ClickableSpan;
import android.view.View;

import app.map.util.GpsUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.albetia.smarttruckroute4.InfocardFragment;

public final class InfoDialogSpan extends ClickableSpan {
    public InfoDialogSpan(InfocardFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public final InfocardFragment fragment;

    @Override
    public void onClick(View pWidget) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(pWidget.getContext());
        builder.setMessage(2132018946);
        // The OK listener is given this span, and through it the stored fragment; Cancel has no
        // listener, so it only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, new DialogActionListener2(this, 4));
        builder.setNegativeButton(android.R.string.cancel, null);
        GpsUtils.showDialog(builder.create());
    }
}
