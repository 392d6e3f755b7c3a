/*
 * Replaces a preference dialog's text field with a number picker whose range, wrapping and
 * keyboard behaviour come from the preference. The current value comes from the preference on
 * first creation and from saved state after recreation. It is carried into the picker when the
 * view is bound, and written back to the preference only when the dialog closes with a positive
 * result and the change listener accepts it.
 */
package app.preference.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.albetia.common.widget.NumberPickerPreference;

import androidx.preference.PreferenceDialogFragmentCompat;

public class NumberPickerPreferenceDialog extends PreferenceDialogFragmentCompat {
  public NumberPicker numberPicker;
  /**
   * Value to show in the picker until the picker exists; after that, the picker holds the live
   * value.
   */
  public int pickerValue;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      pickerValue = ((NumberPickerPreference) getPreference()).value;
    } else {
      // Must use the same key as onSaveInstanceState.
      pickerValue = savedInstanceState.getInt("NumberPickerPreferenceDialogFragment.int");
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("NumberPickerPreferenceDialogFragment.int",
        numberPicker != null ? numberPicker.getValue() : pickerValue);
  }

  @Override
  public final void onBindDialogView(View view) {
    super.onBindDialogView(view);

    // A view with the custom id already holds the picker added on an earlier bind, so a second one
    // is not added.
    if (view.findViewById(android.R.id.custom) != null) {
      return;
    }

    EditText editText = view.findViewById(android.R.id.edit);
    if (editText == null) {
      throw new IllegalStateException("Dialog view must contain an EditText with id @android:id/edit");
    }

    ViewParent parent = editText.getParent();
    if (!(parent instanceof ViewGroup)) {
      return;
    }

    Context context = view.getContext();
    // The EditText is hidden rather than removed, and serves only to locate the parent the picker
    // is added to.
    editText.setVisibility(View.GONE);

    View messageView = view.findViewById(android.R.id.message);
    if (messageView != null) {
      messageView.setVisibility(View.GONE);
    }

    numberPicker = new NumberPicker(context);
    numberPicker.setId(android.R.id.custom);
    numberPicker.setMinValue(((NumberPickerPreference) getPreference()).minValue);
    numberPicker.setMaxValue(((NumberPickerPreference) getPreference()).maxValue);
    // Minimum and maximum are set first, so the value is applied within the preference's range.
    numberPicker.setValue(pickerValue);
    numberPicker.setWrapSelectorWheel(((NumberPickerPreference) getPreference()).wrapSelectorWheel);

    if (((NumberPickerPreference) getPreference()).hideSoftInput) {
      // Blocking descendant focus stops the picker's inner text field from taking focus, so no
      // soft keyboard opens.
      numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.CENTER;
    numberPicker.setLayoutParams(layoutParams);
    numberPicker.setGravity(Gravity.CENTER);

    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = context.getTheme();
    // Same theme attribute lookup as in the label dialog; its dimension becomes the parent's side
    // padding.
    theme.resolveAttribute(2130968986, typedValue, true);

    ViewGroup viewGroup = (ViewGroup) parent;
    viewGroup.addView(numberPicker);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    if (windowManager != null) {
      windowManager
          .getDefaultDisplay()
          .getMetrics(displayMetrics);
      int padding = (int) typedValue.getDimension(displayMetrics);
      viewGroup.setPadding(padding, 0, padding, 0);
    }
  }

  @Override
  public final void onDialogClosed(boolean positiveResult) {
    if (positiveResult) {
      int value = numberPicker.getValue();
      // The value is stored only if the preference's change listener accepts it.
      if (((NumberPickerPreference) getPreference()).callChangeListener(value)) {
        ((NumberPickerPreference) getPreference()).setValue(value);
      }
    }
  }
}
