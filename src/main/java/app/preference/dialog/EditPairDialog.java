/*
 * Wraps an AlertDialog whose content is a vertical pair of edit fields, and forwards the
 * DialogInterface calls to that dialog. The constructor installs the content with setView. The
 * other methods pass straight through to the dialog or act on the first field.
 */
package app.preference.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.widget.AppCompatEditText;

public class EditPairDialog implements DialogInterface {
    public final AlertDialog builder;
    public final AppCompatEditText firstField;
    public final AppCompatEditText secondField;

    public EditPairDialog(AlertDialog appDialog) {
        Context context = appDialog.getContext();
        // Theme dimension used as the padding around the content
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(2130968986, typedValue, true);
        this.builder = appDialog;
        AppCompatEditText entranceInfo = new AppCompatEditText(context, null, 0);
        this.firstField = entranceInfo;
        // The fields get the stock text1 and text2 ids, which identify them when looked up inside
        // the dialog's view.
        entranceInfo.setId(android.R.id.text1);
        entranceInfo.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        AppCompatEditText entranceInfo2 = new AppCompatEditText(context, null, 0);
        this.secondField = entranceInfo2;
        entranceInfo2.setId(android.R.id.text2);
        entranceInfo2.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        linearLayout.setOrientation(1);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the fields get no side padding.
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int dimension = (int) typedValue.getDimension(displayMetrics);
            // Only the left and right are padded; top and bottom stay 0.
            linearLayout.setPadding(dimension, 0, dimension, 0);
        }
        linearLayout.addView(entranceInfo);
        linearLayout.addView(entranceInfo2);
        // This replaces any content view set on the dialog earlier.
        appDialog.setView(linearLayout);
    }

    public final void disableCancelOnTouchOutside() {
        // Only taps outside the dialog stop closing it; cancel and dismiss still close it.
        this.builder.setCanceledOnTouchOutside(false);
    }

    public final void setShowListener(DialogInterface.OnShowListener onShowListener) {
        // A new listener replaces any show listener set earlier on the dialog.
        this.builder.setOnShowListener(onShowListener);
    }

    public final void show() {
        this.builder.show();
    }

    /**
     * Puts the cursor in the first field, after any text it holds.
     */
    public final void focusInput() {
        this.firstField.requestFocus();
        this.firstField.setSelection(this.firstField.length());
    }

    @Override
    public final void cancel() {
        this.builder.cancel();
    }

    @Override
    public final void dismiss() {
        this.builder.dismiss();
    }
}
