/*
 * A dialog-backed preference that keeps two string values, each with an optional label read from
 * the layout attributes. Both values are stored as one string joined with "|" and split back apart
 * when the initial value is loaded. Each change goes through setValues, which persists the joined
 * string and tells dependent preferences only when their enabled state flips. When the preference
 * is not persistent, the two values travel through SavedTextState across instance-state save and
 * restore.
 */
package com.albetia.common.widget;

import app.common.UiHelpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.AbsSavedState;

import androidx.preference.DialogPreference;

import app.preference.dialog.SavedTextState;

public class DoubleEditTextWithLabelsPreference extends DialogPreference {

    public DoubleEditTextWithLabelsPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // The label can be given as a string resource or as a literal string; a resource id of 0
        // means no resource was set, so the raw attribute value is used, which is null when the
        // attribute is absent.
        String label1 = null;
        if (attrs != null) {
            final int labelResId = attrs.getAttributeResourceValue(null, "label1", 0);
            if (labelResId == 0) {
                label1 = attrs.getAttributeValue(null, "label1");
            } else {
                label1 = context.getResources().getString(labelResId);
            }
        }
        this.firstLabel = label1;

        String label2 = null;
        if (attrs != null) {
            final int labelResId = attrs.getAttributeResourceValue(null, "label2", 0);
            if (labelResId == 0) {
                label2 = attrs.getAttributeValue(null, "label2");
            } else {
                label2 = context.getResources().getString(labelResId);
            }
        }
        this.secondLabel = label2;
    }

    public DoubleEditTextWithLabelsPreference(Context context, AttributeSet attrs) {
        // Delegates with a fixed defStyleAttr and no style resource.
        this(context, attrs, 2130969026, 0);
    }

    public String firstValue;
    public final String firstLabel;
    public String secondValue;
    public final String secondLabel;


    /**
     * && binds tighter than ||, so dependents are disabled when both values are empty, or whenever
     * the base class says so.
     */
    @Override
    public final boolean shouldDisableDependents() {
        return TextUtils.isEmpty(this.firstValue)
                && TextUtils.isEmpty(this.secondValue)
                || super.shouldDisableDependents();
    }

    public final void setValues(String value1, String value2) {
        // The disable state is sampled before the fields change so it can be compared afterwards;
        // without this, dependents would be told on every call instead of only on a flip.
        boolean disableDependentsState = shouldDisableDependents();
        this.firstValue = value1;
        this.secondValue = value2;

        persistString(joinValues(value1, value2));

        boolean shouldDisableDependents = shouldDisableDependents();
        if (shouldDisableDependents != disableDependentsState) {
            notifyDependencyChange(shouldDisableDependents);
        }

    }

    /**
     * Always returns a two-element array; a null input gives {null, null}. For example "a|b" gives
     * {"a", "b"}, "|b" gives {"", "b"}, and "a|" gives {"a", null} because split drops trailing
     * empty parts; parts after the second are ignored.
     */
    public String[] splitValues(String value) {
        String[] values = new String[2];

        if (value != null) {

            String[] parts = value.split("\\|");
            if (parts.length > 0) {
                values[0] = parts[0];
            }
            if (parts.length > 1) {
                values[1] = parts[1];
            }

        }
        return values;
    }

    /**
     * Produces the stored form that splitValues reads back, with "|" as separator.
     */
    public String joinValues(String value1, String value2) {
        return UiHelpers.concatThreeStrings(value1, "|", value2);
    }


    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // An exact class match is required, so any other state, including a subclass of
        // SavedTextState, goes to the base class unchanged.
        if (!state.getClass().equals(SavedTextState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedTextState myState = (SavedTextState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setValues(myState.firstValue, myState.secondValue);
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        // When the preference is persistent the values come back from storage through
        // onSetInitialValue, so only an empty state is returned.
        final AbsSavedState myState = AbsSavedState.EMPTY_STATE;
        if (isPersistent()) {
            // No need to save instance state
            return myState;
        }

        SavedTextState state = new SavedTextState();

        state.firstValue = this.firstValue;
        state.secondValue = this.secondValue;
        return state;
    }

    @Override
    public final void onSetInitialValue(Object defaultValue) {
        String val;
        if (defaultValue == null) {
            // With no default, the stored string is read, falling back to the current values
            // joined; a given default is used as is and then persisted by setValues.
            val = getPersistedString(joinValues(this.firstValue, this.secondValue));
        } else { // default to set
            val = (String) defaultValue;
        }

        // Index 1 may be null when the stored string has no second part.
        String[] values = splitValues(val);
        setValues(values[0], values[1]);
    }
}
