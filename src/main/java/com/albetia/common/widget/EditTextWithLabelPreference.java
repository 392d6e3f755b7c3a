/*
 * An EditTextPreference that also carries a label read from the layout's "label" attribute, which
 * may be a string resource or a literal string. The constructors that take attributes read it
 * once; the context-only one leaves it null.
 */
package com.albetia.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public class EditTextWithLabelPreference extends EditTextPreference {

    public EditTextWithLabelPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                       int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        label = readLabel(context, attrs);
    }

    public EditTextWithLabelPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
        label = readLabel(context, attrs);
    }

    public EditTextWithLabelPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = readLabel(context, attrs);
    }

    /**
     * No attributes are available here, so label stays null.
     */
    public EditTextWithLabelPreference(Context context) {
        super(context, null);
    }

    public String label;

    /**
     * A non-zero resource id wins over the literal value; with no attributes, or no label
     * attribute, the result is null.
     */
    public static String readLabel(Context context, AttributeSet attrs) {
        if (attrs != null) {
            final int labelResId = attrs.getAttributeResourceValue(null, "label", 0);
            if (labelResId == 0) {
                return attrs.getAttributeValue(null, "label");
            }

            return context.getResources().getString(labelResId);
        }

        return null;
    }
}
