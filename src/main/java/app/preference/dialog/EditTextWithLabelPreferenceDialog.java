/*
 * Shows a preference's text field as a centered number entry with a label added after it, plus an
 * optional neutral button that resets the field to a default. The factory methods put the
 * preference key, and optionally a default label and value, into the arguments. onCreateDialog
 * reads them back, builds the alert dialog and binds the inflated view, which stores the EditText.
 * onClick later uses that field together with the default value.
 */
package app.preference.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.albetia.common.widget.EditTextWithLabelPreference;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;
import androidx.appcompat.widget.AppCompatTextView;

public class EditTextWithLabelPreferenceDialog extends EditTextPreferenceDialogFragmentCompat {
  public String defaultValue;
  public EditText editText;

  /**
   * Stores the key plus the default label and value. The key and target fragment are how the base
   * fragment finds its preference, and a non-null default value is what makes the neutral button
   * appear.
   */
  public static EditTextWithLabelPreferenceDialog newInstance(String key, String defaultLabel,
                                                              String defaultValue,
                                                              PreferenceFragmentCompat targetFragment) {
    EditTextWithLabelPreferenceDialog dialog = new EditTextWithLabelPreferenceDialog();
    Bundle bundle = new Bundle(3);
    bundle.putString("key", key);
    bundle.putString("defaultLabel", defaultLabel);
    bundle.putString("defaultValue", defaultValue);
    dialog.setArguments(bundle);
    dialog.setTargetFragment(targetFragment, 0);
    return dialog;
  }

  /**
   * Variant without a default, so onCreateDialog adds no neutral button.
   */
  public static EditTextWithLabelPreferenceDialog newInstance(String key,
                                                              PreferenceFragmentCompat targetFragment) {
    EditTextWithLabelPreferenceDialog dialog = new EditTextWithLabelPreferenceDialog();
    Bundle bundle = new Bundle(1);
    bundle.putString("key", key);
    dialog.setArguments(bundle);
    dialog.setTargetFragment(targetFragment, 0);
    return dialog;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // the neutral button restores the default value and then acts as the positive button
    if (which == -3) {
      // editText stays null when the preference has no dialog layout, because onBindDialogView is
      // then never called. Both checks are therefore needed before filling in the default.
      if (this.defaultValue != null) {
        if (this.editText != null) {
          this.editText.setText(this.defaultValue);
        }
      }
      // -3 and -1 are DialogInterface.BUTTON_NEUTRAL and BUTTON_POSITIVE. Rewriting which makes
      // the base class save the field's text exactly as it does for the positive button.
      which = -1;
    }
    super.onClick(dialog, which);
  }

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();
    // Without an activity there is nothing to build the builder on, so the base class's dialog is
    // used and none of the label or neutral-button setup happens.
    if (activity == null) return super.onCreateDialog(savedInstanceState);

    EditTextWithLabelPreference preference = (EditTextWithLabelPreference) getPreference();

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(preference.getDialogTitle());
    builder.setIcon(preference.getDialogIcon());
    builder.setPositiveButton(preference.getPositiveButtonText(), this);
    builder.setNegativeButton(preference.getNegativeButtonText(), this);

    Bundle bundle = getArguments();
    if (bundle != null) {
      // defaultValue is read here rather than in newInstance, so onClick only sees it after the
      // dialog has been created.
      this.defaultValue = bundle.getString("defaultValue");
      if (this.defaultValue != null) {
        String defaultLabel = bundle.getString("defaultLabel");
        builder.setNeutralButton(defaultLabel, this);
      }
    }

    View contentView = null;
    // A layout id of 0 means the preference has no dialog layout. The dialog then shows only the
    // preference's message and has no edit field.
    if (preference.getDialogLayoutResource() != 0) {
      // Inflated with no parent, so the root's layout params are not applied and the dialog's
      // container decides its size.
      contentView = getLayoutInflater().inflate(preference.getDialogLayoutResource(), null);
    }

    if (contentView != null) {
      // Binding before setView stores editText and adds the label, so the view is complete when
      // the dialog shows it.
      onBindDialogView(contentView);
      builder.setView(contentView);
    } else {
      builder.setMessage(preference.getDialogMessage());
    }

    return builder.create();
  }

  @Override
  public final void onBindDialogView(View view) {
    super.onBindDialogView(view);
    Context context = view.getContext();

    // Kept in a field because onClick writes the default value into it later.
    editText = view.findViewById(android.R.id.edit);
    if (editText == null) {
      throw new IllegalStateException("Dialog view must contain an EditText with id @android:id/edit");
    }

    ViewParent parent = editText.getParent();
    // All the styling and the label depend on having a parent group to add the label to. Without
    // one, the field is left as inflated.
    if (parent instanceof ViewGroup) {
      editText.setGravity(Gravity.CENTER);
      editText.setSelectAllOnFocus(true);
      // Number-class input, so the soft keyboard offers digits.
      editText.setInputType(InputType.TYPE_CLASS_NUMBER);
      // Places the cursor after the existing text. Combined with select-all-on-focus, focusing the
      // field selects the whole value.
      editText.setSelection(editText.getText().length());

      View messageView = view.findViewById(android.R.id.message);
      if (messageView != null) {
        messageView.setVisibility(View.GONE);
      }

      AppCompatTextView labelView = new AppCompatTextView(context, null);
      labelView.setId(android.R.id.text1);
      // The label text comes from the preference's label field, read at bind time.
      labelView.setText(((EditTextWithLabelPreference) getPreference()).label);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      layoutParams.gravity = Gravity.CENTER;
      labelView.setLayoutParams(layoutParams);
      labelView.setGravity(Gravity.CENTER);

      TypedValue typedValue = new TypedValue();
      Resources.Theme theme = context.getTheme();
      // The resolved attribute's dimension becomes the horizontal padding of the parent group
      // below.
      theme.resolveAttribute(2130968986, typedValue, true);

      ViewGroup viewGroup = (ViewGroup) parent;
      // Appended after the existing children, so the label sits after the edit field.
      viewGroup.addView(labelView);
      DisplayMetrics displayMetrics = new DisplayMetrics();
      WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      if (windowManager != null) {
        windowManager
            .getDefaultDisplay()
            .getMetrics(displayMetrics);
        // Converted to whole pixels with the default display's metrics. If no window manager is
        // available, no padding is set.
        int padding = (int) typedValue.getDimension(displayMetrics);
        viewGroup.setPadding(padding, 0, padding, 0);
      }
    }
  }
}
