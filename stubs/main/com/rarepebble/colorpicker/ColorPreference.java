// Stand-in for com.rarepebble:colorpicker's ColorPreference, which no registry serves: a dialog preference that stores an int colour, edited as #AARRGGBB text.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceFragmentCompat;

public class ColorPreference extends DialogPreference {
	private int color = Color.BLACK;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getColor(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		color = getPersistedInt(defaultValue instanceof Integer ? (Integer) defaultValue : Color.BLACK);
	}

	/** Opens the colour editor; a valid colour the change listener accepts is stored. */
	public void showDialog(PreferenceFragmentCompat fragment, int requestCode) {
		// The requestCode is ignored here, unlike the library, which uses it to link its colour
		// dialog fragment back to the calling fragment.
		final EditText input = new EditText(fragment.requireContext());
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setText(String.format("#%08X", color));
		new AlertDialog.Builder(fragment.requireContext())
				.setTitle(getDialogTitle() != null ? getDialogTitle() : getTitle())
				.setView(input)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					int picked;
					try {
						picked = Color.parseColor(input.getText().toString().trim());
					} catch (IllegalArgumentException e) {
						return;
					}
					if (callChangeListener(picked)) {
						color = picked;
						persistInt(picked);
						notifyChanged();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
