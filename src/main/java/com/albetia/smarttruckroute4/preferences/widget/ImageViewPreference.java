/*
 * Stores the chosen drawable as its full resource name and turns it back into an id only when
 * binding its view. On binding it fills the ImageView whose id comes from the XML attribute
 * imageViewId. setImageResourceId and onSetInitialValue store the name, persist it and notify
 * dependents and listeners only when it differs from the current one. A disabled preference shows
 * a faded copy of the drawable.
 */
package com.albetia.smarttruckroute4.preferences.widget;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * A Preference that shows a drawable, stored by its resource name, in an ImageView of its layout.
 */
public class ImageViewPreference extends Preference {

	/**
	 * Read from an attribute with no namespace; 0 when the attribute is absent or the one-argument
	 * constructor is used.
	 */
	public int imageViewId;
	public String imageResourceName;

	public ImageViewPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		this.imageViewId = attrs != null ? attrs.getAttributeResourceValue(null, "imageViewId", 0) : 0;
	}

	public final void setImageResourceId(@DrawableRes int drawableRes) {
		try {
			final Context context = getContext();
			// An id with no resource throws NotFoundException, which is caught below and leaves
			// the value unchanged.
			final String resourceName = context.getResources().getResourceName(drawableRes);
			if (resourceName != null) {
				if (imageResourceName == null || !imageResourceName.equals(resourceName)) {
					this.imageResourceName = resourceName;
					persistString(resourceName);
					// notify dependents and listeners of the change
					notifyDependencyChange(shouldDisableDependents());
					notifyChanged();
				}
			}
		}
		catch(Resources.NotFoundException ignore) {
			// ignore
		}
	}

	@Override
	public final void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		final ImageView imageView = (ImageView) holder.findViewById(imageViewId);
		if (imageView != null) {
			@DrawableRes int drawableRes = 0;
			if (imageResourceName != null)
				drawableRes = getContext().getResources().getIdentifier(imageResourceName, null, null);
			if (drawableRes != 0) {
				if (isEnabled()) {
					imageView.setImageResource(drawableRes);
				} else {
					final Drawable drawable = ContextCompat.getDrawable(imageView.getContext(), drawableRes);
					if (drawable != null) {
						// mutate keeps the alpha change on this drawable instead of on state
						// shared with other uses of the same resource; 31 of 255 leaves it about
						// 12% opaque.
						drawable.mutate().setAlpha(31);
						imageView.setImageDrawable(drawable);
					} else
						imageView.setImageDrawable(null);
				}
			}
		}
	}

	@Override
	@Nullable
	public final Object onGetDefaultValue(@NonNull TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	public final void onSetInitialValue(@Nullable Object defaultValue) {
		final String value;
		// With no default the persisted string is used; otherwise the default string is taken as
		// given, persisted and notified if it differs.
		if (defaultValue == null)
			value = getPersistedString(null);
		else
			value = (String)defaultValue;
		if (value != null) {
			if (imageResourceName == null || !imageResourceName.equals(value)) {
				this.imageResourceName = value;
				persistString(value);
				// notify dependents and listeners of the change
				notifyDependencyChange(shouldDisableDependents());
				notifyChanged();
			}
		}
	}

	public ImageViewPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.imageViewId = attrs != null ? attrs.getAttributeResourceValue(null, "imageViewId", 0) : 0;
	}

	public ImageViewPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		this.imageViewId = attrs != null ? attrs.getAttributeResourceValue(null, "imageViewId", 0) : 0;
	}

	public ImageViewPreference(@NonNull Context context) {
		super(context);
	}
}
