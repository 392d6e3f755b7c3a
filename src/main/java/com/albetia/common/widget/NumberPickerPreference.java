/*
 * A dialog-backed preference holding one integer along with picker settings (range, soft-input
 * hiding, wheel wrapping) read from plain layout attributes. Every value change goes through
 * setValue, which persists the int and tells dependent preferences only when their enabled state
 * flips. When not persistent, the value is carried through SavedState across instance-state save
 * and restore.
 */
package com.albetia.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.AbsSavedState;

import androidx.preference.DialogPreference;

import app.preference.dialog.SavedState;

public class NumberPickerPreference extends DialogPreference  {

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                  int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Defaults apply only when attributes exist; without them the fields keep Java defaults,
        // so minValue and maxValue are both 0 and wrapSelectorWheel is false.
        if (attrs != null) {
            minValue = attrs.getAttributeIntValue(null, "minValue", 0);
            maxValue = attrs.getAttributeIntValue(null, "maxValue", 100);
            hideSoftInput = attrs.getAttributeBooleanValue(null, "hideSoftInput", false);
            wrapSelectorWheel = attrs.getAttributeBooleanValue(null, "wrapSelectorWheel", true);
        }
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 2130969026);
    }

    public NumberPickerPreference(Context context) {
        this(context, null);
    }

    public int minValue;
    public int maxValue;
    public boolean hideSoftInput;
    public int value;
    public boolean wrapSelectorWheel;

    public final void setValue(int value) {
        // The disable state is taken before the change so dependents are notified only if it
        // flips.
        boolean disableDependentsState = this.shouldDisableDependents();
        this.value = value;
        this.persistInt(value);
        boolean shouldDisableDependents = this.shouldDisableDependents();
        if (shouldDisableDependents != disableDependentsState) {
            this.notifyDependencyChange(shouldDisableDependents);
        }
    }

    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        // A default attribute that is not an int falls back to the current value.
        return a.getInt(index, this.value);
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState is unpacked; any other state goes to the base class.
        if (!state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        // Restore the instance state
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setValue(myState.savedValue);
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        final AbsSavedState myState = AbsSavedState.EMPTY_STATE;
        // A persistent preference reloads its value from storage, so an empty state is enough.
        if (isPersistent()) {
            // No need to save instance state
            return myState;
        }
        SavedState state = new SavedState();
        state.savedValue = this.value;
        return state;
    }

    @Override
    public final void onSetInitialValue(Object defaultValue) {
        // With no default the stored int is read, falling back to the current value; a default is
        // cast to int and persisted by setValue.
        setValue(defaultValue == null ? getPersistedInt(value) : (int) defaultValue);
    }
}
