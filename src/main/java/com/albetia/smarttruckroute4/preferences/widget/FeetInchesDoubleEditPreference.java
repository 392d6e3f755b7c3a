/*
 * Edits a length stored as one string of total inches through two fields, feet and inches.
 * splitValues turns the stored value into the two field texts. joinValues turns the edited texts
 * back into inches, and setValueFromInches fills both fields from a number. formatFeetInches
 * builds a display text with both parts highlighted.
 */
package com.albetia.smarttruckroute4.preferences.widget;

import app.units.DistanceUtils;

import android.content.Context;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.albetia.common.widget.DoubleEditTextWithLabelsPreference;
import com.albetia.smarttruckroute4.R;

import app.map.util.GpsUtils;

public class FeetInchesDoubleEditPreference extends DoubleEditTextWithLabelsPreference {

	public FeetInchesDoubleEditPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@NonNull
	public static CharSequence formatFeetInches(@NonNull FragmentActivity activity, String feetInchesStr, CharacterStyle... highlightStyles) {
		int feet, inches;
		try {
			int i = Integer.parseInt(feetInchesStr);
			int[] a = DistanceUtils.splitFeetInches(i);
			feet = a[0];
			inches = a[1];
		} catch(NumberFormatException ex) {
			int[] a = DistanceUtils.splitFeetInches(0);
			feet = a[0];
			inches = a[1];
		}
		final String sFeet = activity.getString(R.string.arg1_feet, feet), sInches = activity.getString(R.string.arg1_feet, inches);
		final String sFeetAndInches = activity.getString(R.string.arg1_based_feet_and_inches, sFeet, sInches);
		return GpsUtils.highlightAll(sFeetAndInches, new CharSequence[] { sFeet, sInches }, highlightStyles);
	}

	@Override
	@NonNull
	public final String[] splitValues(String value) {
		int feet, inches;
		try {
			// A parse failure, including on null, falls back to splitting 0, so both field texts
			// are always numbers.
			int i = Integer.parseInt(value);
			int[] a = DistanceUtils.splitFeetInches(i);
			feet = a[0];
			inches = a[1];
		} catch(NumberFormatException ex) {
			int[] a = DistanceUtils.splitFeetInches(0);
			feet = a[0];
			inches = a[1];
		}
		final String[] values = new String[2];
		values[0] = Integer.toString(feet);
		values[1] = Integer.toString(inches);
		return values;
	}

	@Override
	public final String joinValues(String firstValue, String secondValue) {
		// A field that does not parse counts as 0: feet "5" and inches "7" give 67, and "5" with
		// an empty inches field gives 60.
		int feet = 0, inches = 0;
		try {
			feet = Integer.parseInt(firstValue);
		} catch (NumberFormatException ignore) {
			// fall through...
		}
		try {
			inches = Integer.parseInt(secondValue);
		} catch (NumberFormatException ignore) {
			// fall through...
		}
		final int value = feet * 12 + inches;
		return Integer.toString(value);
	}

	public final void setValueFromInches(int inches) {
		// Uses the same split as splitValues, so a number set here shows the same way as that
		// number stored.
		final int[] feetInches = DistanceUtils.splitFeetInches(inches);
		final String firstValue = Integer.toString(feetInches[0]);
		final String secondValue = Integer.toString(feetInches[1]);
		setValues(firstValue, secondValue);
	}

	public FeetInchesDoubleEditPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr, 0);
	}

	public FeetInchesDoubleEditPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public FeetInchesDoubleEditPreference(@NonNull Context context) {
		super(context, null);
	}
}
