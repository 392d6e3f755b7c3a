package app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;

/**
 * A TextView that, when given a text appearance, can also take its line height from that
 * appearance style.
 */
public final class ThemedTextView extends AppCompatTextView {

    /**
     * Reads the first of the given attributes that yields a dimension, resolving theme
     * attribute references through the context's theme.
     *
     * @param context a Context object to get a theme
     * @param array a TypedArray to look for attribute values
     * @param attributes indices into the typed array, tried in order
     * @return the first dimension in pixels that is not negative, or -1
     */
    public static int resolveDimensionPixelSize(Context context, TypedArray array, int... attributes) {
        // -1 means no size was found. The loop stops at the first attribute that gives a
        // non-negative size.
        int ret = -1;
        for (int i = 0; i < attributes.length && ret < 0; i++) {
            int attr = attributes[i];
            TypedValue tv = new TypedValue();
            // A theme attribute reference cannot be read as a dimension from the array itself. It
            // is resolved against the context's theme through a one-element attribute array.
            if (array.getValue(attr, tv) && tv.type == TypedValue.TYPE_ATTRIBUTE) {
                TypedArray a2 = context.getTheme().obtainStyledAttributes(new int[]{tv.data});
                // Index 0 is the only entry of the one-element array.
                ret = a2.getDimensionPixelSize(0, -1);
                a2.recycle();
            } else {
                ret = array.getDimensionPixelSize(attr, -1);
            }
        }
        return ret;
    }

    @Override
    public final void setTextAppearance(Context context, int id) {
        super.setTextAppearance(context, id);

        // The line height is applied only when this theme boolean resolves to true. If the theme
        // leaves it unset, it counts as true.
        if (MaterialAttributes.resolveBoolean(context, 2130969857, true)) {
            TypedArray a = context.getTheme().obtainStyledAttributes(id, R.styleable.MaterialTextAppearance);
            // Indices 1 and 2 of the text appearance styleable are tried in that order, and the
            // first non-negative size wins.
            int predefHeight = resolveDimensionPixelSize(getContext(), a, 1, 2);
            a.recycle();

            // A negative value means neither attribute gave a size, so the current line height is
            // kept.
            if (predefHeight >= 0) {
                setLineHeight(predefHeight);
            }
        }
    }

    public ThemedTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }
}
