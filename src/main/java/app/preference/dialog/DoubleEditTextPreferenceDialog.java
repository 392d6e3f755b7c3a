/*
 * Edits a DoubleEditTextWithLabelsPreference through two fields, each with its label below it.
 * onCreate takes the starting texts from the preference or from saved state. onBindDialogView then
 * swaps the layout's single edit field for two equal columns holding the editors and labels.
 * onDialogClosed writes both values back when the dialog is confirmed and the change listener
 * accepts them, so onBindDialogView must have run before it reads the editors.
 */
package app.preference.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.albetia.common.widget.DoubleEditTextWithLabelsPreference;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.AppCompatEditText;

import androidx.preference.PreferenceDialogFragmentCompat;

public class DoubleEditTextPreferenceDialog extends PreferenceDialogFragmentCompat {
    public AppCompatEditText firstEditor;
    public AppCompatEditText secondEditor;
    public CharSequence firstText;
    public CharSequence secondText;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A null bundle means a fresh dialog, so the texts come from the preference; otherwise
        // they come from the keys onSaveInstanceState wrote.
        if (bundle == null) {
            this.firstText = ((DoubleEditTextWithLabelsPreference) getPreference()).firstValue;
            this.secondText = ((DoubleEditTextWithLabelsPreference) getPreference()).secondValue;
        } else {
            this.firstText = bundle.getCharSequence("EditTextPreferenceDialogFragment.text1");
            this.secondText = bundle.getCharSequence("EditTextPreferenceDialogFragment.text2");
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys must match the ones onCreate reads.
        bundle.putCharSequence("EditTextPreferenceDialogFragment.text1", this.firstText);
        bundle.putCharSequence("EditTextPreferenceDialogFragment.text2", this.secondText);
    }

    // Replaces the single edit field of the dialog layout with two labelled fields side by side
    @Override
    public final void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The layout must hold the stock edit field, because the two editors take its place.
        EditText editText = (EditText) view.findViewById(android.R.id.edit);
        if (editText == null) {
            throw new IllegalStateException("Dialog view must contain an EditText with id @android:id/edit");
        }
        ViewParent parent = editText.getParent();
        // Without a ViewGroup parent there is nowhere to insert the new fields, and nothing beyond
        // the base binding happens.
        if (parent instanceof ViewGroup) {
            View findViewById = view.findViewById(android.R.id.message);
            if (findViewById != null) {
                findViewById.setVisibility(View.GONE);
            }
            ViewGroup viewGroup = (ViewGroup) parent;
            // The original field is removed so that only the two new editors remain.
            viewGroup.removeView(editText);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.gravity = 17;
            Context context = view.getContext();
            // Editors are created on the first bind and reused on later ones, where setText below
            // resets them to the stored texts.
            if (this.firstEditor == null) {
                this.firstEditor = new AppCompatEditText(context, null, 0);
            }
            this.firstEditor.setLayoutParams(layoutParams);
            // Giving the first editor the stock edit id keeps lookups by that id working after the
            // original field is removed.
            this.firstEditor.setId(android.R.id.edit);
            this.firstEditor.setGravity(17);
            this.firstEditor.setSelectAllOnFocus(true);
            this.firstEditor.setText(this.firstText);
            this.firstEditor.setInputType(2);
            if (this.secondEditor == null) {
                this.secondEditor = new AppCompatEditText(context, null, 0);
            }
            this.secondEditor.setLayoutParams(layoutParams);
            this.secondEditor.setId(android.R.id.custom);
            this.secondEditor.setGravity(17);
            this.secondEditor.setSelectAllOnFocus(true);
            this.secondEditor.setText(this.secondText);
            this.secondEditor.setInputType(2);
            // The labels wrap their content, while the editors fill their column's width.
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2);
            layoutParams2.gravity = 17;
            AppCompatTextView appTextView = new AppCompatTextView(context, null);
            appTextView.setId(android.R.id.text1);
            appTextView.setText(((DoubleEditTextWithLabelsPreference) getPreference()).firstLabel);
            appTextView.setLayoutParams(layoutParams2);
            appTextView.setGravity(17);
            AppCompatTextView appTextView2 = new AppCompatTextView(context, null);
            appTextView2.setId(android.R.id.text2);
            appTextView2.setText(((DoubleEditTextWithLabelsPreference) getPreference()).secondLabel);
            appTextView2.setLayoutParams(layoutParams2);
            appTextView2.setGravity(17);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(1);
            // Width 0 with weight 1 in both columns splits the row into two equal halves.
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f));
            // A reused editor may still sit in the column built by an earlier bind, and a view
            // with a parent cannot be added again, so it is detached first.
            detachFromParent(this.firstEditor);
            linearLayout.addView(this.firstEditor);
            linearLayout.addView(appTextView);
            LinearLayout linearLayout2 = new LinearLayout(context);
            linearLayout2.setOrientation(1);
            linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f));
            detachFromParent(this.secondEditor);
            linearLayout2.addView(this.secondEditor);
            linearLayout2.addView(appTextView2);
            LinearLayout linearLayout3 = new LinearLayout(context);
            linearLayout3.setOrientation(0);
            linearLayout3.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            linearLayout3.addView(linearLayout);
            linearLayout3.addView(linearLayout2);
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(2130968986, typedValue, true);
            // The row goes where the removed edit field's parent can hold it.
            viewGroup.addView(linearLayout3);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // Without a window manager the container keeps its existing padding.
            if (windowManager != null) {
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                int dimension = (int) typedValue.getDimension(displayMetrics);
                // Only the sides are padded; top and bottom become 0.
                viewGroup.setPadding(dimension, 0, dimension, 0);
            }
        }
    }

    /**
     * Removes the view from its parent when that parent is a ViewGroup; a view with no parent is
     * left as it is.
     */
    private static void detachFromParent(View child) {
        ViewParent oldParent = child.getParent();
        if (oldParent instanceof ViewGroup) {
            ((ViewGroup) oldParent).removeView(child);
        }
    }

    @Override
    public final void onDialogClosed(boolean positiveResult) {
        // A negative result discards the edits, and the preference keeps its values.
        if (positiveResult) {
            Editable text = this.firstEditor.getText();
            Editable text2 = this.secondEditor.getText();
            ((DoubleEditTextWithLabelsPreference) getPreference()).joinValues(text.toString(), text2.toString());
            // The change listener receives the joined pair, and both values are stored with
            // setValues only if it accepts.
            if (getPreference().callChangeListener(((DoubleEditTextWithLabelsPreference) getPreference()).joinValues(text.toString(), text2.toString()))) {
                ((DoubleEditTextWithLabelsPreference) getPreference()).setValues(text.toString(), text2.toString());
            }
        }
    }
}
