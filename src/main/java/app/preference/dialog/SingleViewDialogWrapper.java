/*
 * Puts a single check box into an AlertDialog as its only content and forwards cancel and dismiss
 * to that dialog. The box is reachable through the container field and carries an app-defined id.
 */
package app.preference.dialog;

import com.albetia.smarttruckroute4.R;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.widget.AppCompatCheckBox;

public final class SingleViewDialogWrapper implements DialogInterface {
    public final AlertDialog builder;
    public final AppCompatCheckBox container;

    /**
     * Wraps an AppDialog whose only content is a single check box (the callers' "don't show
     * again" choice), padded by a theme dimension.
     */
    public SingleViewDialogWrapper(AlertDialog appDialog) {
        Context context = appDialog.getContext();
        // Theme dimension used as the padding around the content
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(2130968986, typedValue, true);
        this.builder = appDialog;
        AppCompatCheckBox appEditText = new AppCompatCheckBox(context, null);
        this.container = appEditText;
        // The id lets the box be found inside the dialog's view.
        appEditText.setId(R.id.idDialogContent);
        appEditText.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        linearLayout.setOrientation(1);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the box gets no padding.
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int dimension = (int) typedValue.getDimension(displayMetrics);
            // The left, top and right are padded and the bottom stays 0, unlike EditPairDialog,
            // which pads only the sides.
            linearLayout.setPadding(dimension, dimension, dimension, 0);
        }
        linearLayout.addView(appEditText);
        // This replaces any content view the dialog had before.
        appDialog.setView(linearLayout);
    }

    @Override
    public final void cancel() {
        // Forwarded directly, so cancelling through the wrapper is the same as cancelling the
        // wrapped dialog.
        this.builder.cancel();
    }

    @Override
    public final void dismiss() {
        this.builder.dismiss();
    }
}
