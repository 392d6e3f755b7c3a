package app.ui2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.map.util.GpsUtils;
import com.albetia.smarttruckroute4.EldActivity;
import com.albetia.smarttruckroute4.R;
import androidx.core.content.ContextCompat;

/**
 * Spinner adapter whose closed view is shown in the accent color, centered, with an expand icon.
 */
public final class EldArrayAdapter extends ArrayAdapter {

    public final EldActivity activity;

    public EldArrayAdapter(EldActivity activity, EldActivity context, String[] items)
    {
        super(context, R.layout.simple_spinner_dropdown_item_1, android.R.id.text1, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Return the standard view if convertView exists (for recycled reuse).
        if (convertView != null) {
            View view = convertView;
            return view;
        }

        // Use the standard view generation logic.
        final View view = super.getView(position, null, parent);

        // Apply styling (color, gravity, and drawable) directly to the freshly generated view.
        if (view instanceof TextView) {

            // The accent color is used both for the text and as the tint of the arrow icon.
            final int ACCENT_COLOR = ContextCompat.getColor(activity, R.color.colorAccent);

            // 1. Style Text
            ((TextView) view).setTextColor(ACCENT_COLOR);
            ((TextView) view).setGravity(Gravity.CENTER_HORIZONTAL);

            // 2. Apply Tinted Drawable (using ACCENT_COLOR for tint)
            final Context context = view.getContext();
            int drawableId = R.drawable.ic_expand_more_black_24px;
            Drawable originalDrawable = GpsUtils.getTintedDrawable(context, drawableId, ACCENT_COLOR, PorterDuff.Mode.SRC_IN);

            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, originalDrawable, null);
        }

        return view;
    }
}
