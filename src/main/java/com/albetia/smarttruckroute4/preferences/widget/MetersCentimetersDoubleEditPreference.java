/*
 * Edits a length stored as one string of total centimeters through two fields, meters and
 * centimeters. splitValues turns the stored value into the two field texts. joinValues turns the
 * edited texts back into centimeters, and setValueFromCentimeters fills both fields from a number.
 * formatMetersCentimeters builds a display text with both parts highlighted.
 */
package com.albetia.smarttruckroute4.preferences.widget;

import android.content.Context;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.albetia.common.widget.DoubleEditTextWithLabelsPreference;
import com.albetia.smarttruckroute4.R;

import app.map.util.GpsUtils;

import app.units.DistanceUtils;

public class MetersCentimetersDoubleEditPreference extends DoubleEditTextWithLabelsPreference {

	public MetersCentimetersDoubleEditPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@NonNull
	public static CharSequence formatMetersCentimeters(@NonNull Context context, String metersCentimetersStr, CharacterStyle... highlightStyles) {
		int meters, centimeters;
		try {
			int i = Integer.parseInt(metersCentimetersStr);
			int[] a = DistanceUtils.splitMetersCentimeters(i);
			meters = a[0];
			centimeters = a[1];
		} catch(NumberFormatException ex) {
			int[] a = DistanceUtils.splitMetersCentimeters(0);
			meters = a[0];
			centimeters = a[1];
		}
		final String sMeters = context.getString(R.string.arg1_feet, meters), sCentimeters = context.getString(R.string.arg1_feet, centimeters);
		final String sMetersAndCentimeters = context.getString(R.string.arg1_based_meters_and_centimeters, sMeters, sCentimeters);
		return GpsUtils.highlightAll(sMetersAndCentimeters, new CharSequence[] { sMeters, sCentimeters }, highlightStyles);
	}

	@Override
	@NonNull
	public final String[] splitValues(String value) {
		int meters, centimeters;
		try {
			// A parse failure, including on null, falls back to splitting 0, so both field texts
			// are always numbers.
			int i = Integer.parseInt(value);
			int[] a = DistanceUtils.splitMetersCentimeters(i);
			meters = a[0];
			centimeters = a[1];
		} catch(NumberFormatException ex) {
			int[] a = DistanceUtils.splitMetersCentimeters(0);
			meters = a[0];
			centimeters = a[1];
		}
		final String[] values = new String[2];
		values[0] = Integer.toString(meters);
		values[1] = Integer.toString(centimeters);
		return values;
	}

	@Override
	public final String joinValues(String firstValue, String secondValue) {
		// A field that does not parse counts as 0: meters "2" and centimeters "45" give 245, and
		// "3" with an empty centimeters field gives 300.
		int meters = 0, centimeters = 0;
		try {
			meters = Integer.parseInt(firstValue);
		} catch (NumberFormatException ignore) {
			// fall through...
		}
		try {
			centimeters = Integer.parseInt(secondValue);
		} catch (NumberFormatException ignore) {
			// fall through...
		}
		final int value = meters * 100 + centimeters;
		return Integer.toString(value);
	}

	public final void setValueFromCentimeters(int centimeters) {
		// Uses the same split as splitValues, so a number set here shows the same way as that
		// number stored.
		final int[] metersCentimeters = DistanceUtils.splitMetersCentimeters(centimeters);
		final String firstValue = Integer.toString(metersCentimeters[0]);
		final String secondValue = Integer.toString(metersCentimeters[1]);
		setValues(firstValue, secondValue);
	}

	public MetersCentimetersDoubleEditPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr, 0);
	}

	public MetersCentimetersDoubleEditPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public MetersCentimetersDoubleEditPreference(@NonNull Context context) {
		super(context, null);
	}
}
