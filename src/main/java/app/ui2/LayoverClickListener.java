/*
 * Handles a tap on an itinerary row. If the row's GeoPlace has extraJson with a positive
 * layoverMins, the tap opens a TextPairDialog to edit that layover as hours and minutes.
 * Otherwise, including for empty or malformed JSON, it forwards the tap to the row's editView. The
 * dialog's buttons are wired when it shows, by DialogShowListener3 kind 4, which receives this
 * listener and the place.
 */
package app.ui2;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import app.preference.dialog.TextPairDialog;
import app.ui.DelegatingHelper;

import com.albetia.route_lib.model.GeoPlace;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class LayoverClickListener extends BaseClickListener {

    public final ItineraryAdapter adapter;

    public LayoverClickListener(@NonNull ItineraryAdapter adapter, @NonNull PlaceViewHolder2 holder) {
        super(holder);
        this.adapter = adapter;
    }

    @Override
    public void onClick(@NonNull View anchor) {
        PlaceViewHolder2 holder = (PlaceViewHolder2) super.holder;
        // The position is NO_POSITION while the row is being removed or rebound, and the tap is
        // then ignored.
        final int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            final GeoPlace place = (GeoPlace) adapter.items.get(position);
            if (place != null) {
                final String json_layover = place.extraJson;
                // Empty JSON, malformed JSON, and a missing or non-positive layoverMins all fall
                // through to the editView click below.
                if (!TextUtils.isEmpty(json_layover)) {
                    try {
                        JSONObject json = new JSONObject(json_layover);
                        final int minutes = json.optInt("layoverMins", 0);
                        if (minutes > 0) {
                            // Layover set: edit it as hours and minutes
                            DelegatingHelper helper = new DelegatingHelper(anchor.getContext(), 16);
                            // All three buttons are declared with null listeners, so the show
                            // listener can attach its own and control when the dialog closes.
                            AlertDialog.Builder builder = (AlertDialog.Builder) helper.delegate;
                            builder.setTitle(2132017906);
                            builder.setNeutralButton(2132017369, null);
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.setPositiveButton(android.R.string.ok, null);
                            TextPairDialog dialog = helper.buildPairView();
                            dialog.disableCancelOnTouchOutside();
                            dialog.setShowListener(new DialogShowListener3(this, dialog, place, 4));
                            // For example, 135 minutes puts 2 in the hours field and 15 in the
                            // minutes field, formatted with the default locale.
                            dialog.firstField.setText(String.format(Locale.getDefault(), "%d", minutes / 60));
                            dialog.secondField.setText(String.format(Locale.getDefault(), "%d", minutes % 60));
                            dialog.firstTextView.setText(2132017846);
                            dialog.secondTextView.setText(2132017852);
                            dialog.show();
                            // Returning here skips the fallback click, so an existing layover
                            // opens only this dialog.
                            return;
                        }
                    } catch (JSONException ignored) {
                    }
                }
                holder.editView.performClick();
            }
        }
    }
}
