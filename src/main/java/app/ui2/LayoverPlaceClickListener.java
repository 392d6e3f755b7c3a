/*
 * Handles a tap on a via-list row. If the place's JSON extra data holds a positive layoverMins
 * value, it opens a two-field dialog filled in with that time as hours and minutes. In every other
 * case the tap is passed on to the row's action view. The dialog's show listener,
 * DialogShowListener4 in mode 2, receives this listener, the dialog, the place and its adapter
 * position.
 */
package app.ui2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.preference.dialog.TextPairDialog;
import androidx.appcompat.app.AlertDialog;
import app.ui.DelegatingHelper;

import com.albetia.route_lib.model.GeoPlace;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class  LayoverPlaceClickListener  extends BaseClickListener {
    public final ViaAdapter adapter;

    public LayoverPlaceClickListener(final ViaAdapter adapter,
                                          final PoiViewHolder2 holder) {
        super(holder);
        this.adapter = adapter;
    }

    @Override
    public void onClick(final View v) {
        final PoiViewHolder2 holder = (PoiViewHolder2) this.holder;
        final int position = holder.getAdapterPosition();
        // A holder that is no longer bound has no adapter position, and the tap is dropped.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        final GeoPlace place = (GeoPlace) this.adapter.items.get(position);
        // A null entry at that position is ignored without falling back to the row action.
        if (place == null) {
            return;
        }

        final String extraData = place.extraData;

        // Missing extra data, malformed JSON, or a layover of zero or less all fall back to the
        // row's default action.
        if (!TextUtils.isEmpty(extraData)) {
            try {
                final JSONObject obj = new JSONObject(extraData);
                final int minutes = obj.optInt("layoverMins", 0);
                if (minutes > 0) {
                    final Context context = v.getContext();
                    final DelegatingHelper factory = new DelegatingHelper(context, 16);
                    final AlertDialog.Builder builder = (AlertDialog.Builder) factory.delegate;
                    builder.setTitle(2132017906);
                    builder.setNeutralButton(2132017369, null);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(android.R.string.ok, null);
                    final TextPairDialog dialog = factory.buildPairView();
                    // The dialog cannot be closed by touching outside it, so it is left only
                    // through one of its three buttons.
                    dialog.disableCancelOnTouchOutside();
                    dialog.setShowListener(new DialogShowListener4(this, dialog, place, position, 2));
                    // Layover split into hours and minutes
                    dialog.firstField.setText(String.format(Locale.getDefault(), "%d", minutes / 60));
                    // For example, 135 minutes shows 2 in the first field and 15 in the second.
                    // Digits are formatted with the default locale.
                    dialog.secondField.setText(String.format(Locale.getDefault(), "%d", minutes % 60));
                    dialog.firstTextView.setText(2132017846);
                    dialog.secondTextView.setText(2132017852);
                    dialog.show();
                } else {
                    holder.action.performClick();
                }
            } catch (final JSONException ignored) {
                holder.action.performClick();
            }
        } else {
            holder.action.performClick();
        }
    }
}
