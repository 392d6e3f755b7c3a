/*
 * A preference row shown with a radio button, where all RadioButtonPreference entries that share a
 * key act as one group. Checking one unchecks the others with the same key and stores this entry's
 * value under that shared key. On bind, each button shows checked only when the stored string
 * equals its own value, so the stored string is the single record of the selection.
 */
package com.albetia.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.PreferenceManager;

public class RadioButtonPreference extends Preference {

    public RadioButtonPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                 int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 2130969627);
    }

    public RadioButtonPreference(Context context) {
        this(context, null);
    }

    /**
     * Taken from the defaultValue attribute in onGetDefaultValue and written under the key when
     * this entry is checked.
     */
    public String value;
    /**
     * Set on bind; null until the row has been bound.
     */
    public RadioButton radioButton;

    public final void setChecked(boolean checked) {
        if (radioButton != null) {
            radioButton.setChecked(checked);
        }
        // Unchecking only changes the button, so the stored value is changed only by the entry
        // being checked.
        if (checked) {
            String group = getKey();
            PreferenceManager controller = getPreferenceManager();
            if (group != null && controller != null) {
                PreferenceGroup g = controller.getPreferenceScreen();
                int count = g.getPreferenceCount();
                // Only the direct children of the preference screen are scanned, so members of nested
                // groups are not unchecked.
                for (int i = 0; i < count; i++) {
                    final Preference preference = g.getPreference(i);
                    final String preferenceGroup = preference.getKey();
                    // The key doubles as the group name; this entry is skipped to avoid recursing
                    // into itself.
                    if (group.equals(preferenceGroup) && preference instanceof RadioButtonPreference &&
                            preference != this) {
                        RadioButtonPreference buttonPref = (RadioButtonPreference) preference;
                        buttonPref.setChecked(false);
                    }
                }
            }
            persistString(value);
        }
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final ViewGroup widgetFrame = (ViewGroup) holder.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            // Reuse the radio button in the widget frame, or create one the first time
            if ((radioButton = (RadioButton) widgetFrame.findViewById(2131428449)) == null) {
                (radioButton = new AppCompatRadioButton(widgetFrame.getContext(), null, 0)).setId(2131428449);
                radioButton.setGravity(Gravity.CENTER);
                // The button takes no clicks or focus, so a tap reaches the row and onClick.
                radioButton.setClickable(false);
                radioButton.setFocusable(false);
                radioButton.setFocusableInTouchMode(false);
                widgetFrame.addView(radioButton);
            }

            // Checked state comes from storage rather than the field, so a recycled row shows the
            // current selection.
            String str = this.getPersistedString(null);
            radioButton.setChecked(str != null && str.equals(value));
            widgetFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        // The default value is kept as this entry's own value, which makes it the string the entry
        // compares against and persists.
        value = a.getString(index);
        return value;
    }

    @Override
    public final void onClick() {
        setChecked(true);
    }
}
