/*
 * Applies the layover entered in an EditPairDialog to one stop in an itinerary list. The
 * constructor overload picks the action. The (handler, place, dialog) overload builds mode 0,
 * which removes the layoverMins key from the place's JSON appData. The (handler, dialog, place)
 * overload builds mode 1, which sets that key from the hours and minutes typed in the two fields.
 * When the mode changes the place, the rebuilt GeoPlace replaces the item at the holder's current
 * adapter position and only that row is redrawn. The dialog is dismissed whether or not the row
 * still exists.
 */
package app.ui2;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;
import app.preference.dialog.EditPairDialog;
import app.preference.dialog.TextPairDialog;
import androidx.appcompat.widget.AppCompatEditText;
import com.albetia.route_lib.model.GeoPlace;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class LayoverDialogClickListener implements View.OnClickListener {

    /**
     * 0 clears the layover; any other value sets it.
     */
    public final int mode;
    @NonNull public final LayoverClickListener itemHandler;
    @NonNull public final TextPairDialog dialog;
    @NonNull public final GeoPlace place;

    /**
     * Argument order alone selects mode 0; passing dialog before place picks the mode 1
     * constructor.
     */
    public LayoverDialogClickListener(@NonNull LayoverClickListener itemHandler,
                                      @NonNull GeoPlace place,
                                      @NonNull TextPairDialog dialog) {
        this.mode = 0;
        this.itemHandler = itemHandler;
        this.place = place;
        this.dialog = dialog;
    }

    public LayoverDialogClickListener(@NonNull LayoverClickListener itemHandler,
                                      @NonNull TextPairDialog dialog,
                                      @NonNull GeoPlace place) {
        this.mode = 1;
        this.itemHandler = itemHandler;
        this.dialog = dialog;
        this.place = place;
    }

    @Override
    public void onClick(View v) {
        JSONObject object;
        switch (mode) {
            case 0: {
                LayoverClickListener itemHandler = this.itemHandler;
                ItineraryAdapter adapter = itemHandler.adapter;
                PlaceViewHolder2 holder = (PlaceViewHolder2) itemHandler.holder;
                // Position is read at click time, since the list may have changed while the dialog
                // was open; NO_POSITION means the row is gone and nothing is written.
                int position = holder.getAdapterPosition();
                EditPairDialog dialog = (EditPairDialog) this.dialog;
                if (position != RecyclerView.NO_POSITION) {
                    GeoPlace place = this.place;
                    String appData = place.appData;
                    // With no appData there is no layover to remove, so the item is left as it is;
                    // invalid JSON is also left untouched.
                    if (!TextUtils.isEmpty(appData)) {
                        try {
                            object = new JSONObject(appData);
                            object.remove("layoverMins");

                            // Store the app data without the layover.
                            ArrayList<GeoPlace> items = adapter.items;
                            // The place is rebuilt through GeoPlace.Builder with the new appData
                            // and stored at that index, rather than changed in place.
                            GeoPlace.Builder builder = new GeoPlace.Builder(place);
                            builder.appData = object.toString();
                            items.set(position, builder.build());
                            adapter.notifyItemChanged(position);
                        } catch (JSONException e) {
                            // Never mind
                        }
                    }

                    // The keyboard is hidden only when a row was found, but the dialog is
                    // dismissed either way.
                    Dialog builder = dialog.builder;
                    GpsUtils.hideKeyboard(builder.getContext(), dialog.firstField);
                    GpsUtils.hideKeyboard(builder.getContext(), dialog.secondField);
                }
                dialog.dismiss();
                break;
            }
            default: {
                LayoverClickListener itemHandler = this.itemHandler;
                PlaceViewHolder2 holder = (PlaceViewHolder2) itemHandler.holder;
                int position = holder.getAdapterPosition();
                EditPairDialog dialog = (EditPairDialog) this.dialog;
                AppCompatEditText secondField = dialog.secondField;
                AppCompatEditText firstField = dialog.firstField;
                if (position != RecyclerView.NO_POSITION) {
                    // Get hours and minutes.
                    int hours = 0;
                    int minutes = 0;

                    try {
                        hours = Integer.parseInt(firstField.getText().toString());
                    } catch (NumberFormatException ignored) {}

                    try {
                        minutes = Integer.parseInt(secondField.getText().toString());
                    } catch (NumberFormatException ignored) {}

                    // Get app data.
                    GeoPlace place = this.place;
                    String appData = place.appData;
                    // Existing appData keeps its other keys; missing or unparsable appData starts
                    // from an empty object, so any unreadable content is replaced.
                    if (!TextUtils.isEmpty(appData)) {
                        try {
                            object = new JSONObject(appData);
                        } catch (JSONException e) {
                            // Start with a fresh JSON object.
                            object = new JSONObject();
                        }
                    } else object = new JSONObject();

                    // Update app data.
                    try {
                        // 0 h 0 min removes the key instead of storing 0.
                        if (hours == 0
                            && minutes == 0) {
                            object.remove("layoverMins");
                        } else {
                            // Stored as total minutes, for example 2 h 30 min gives 2*60+30 = 150,
                            // and 1 h 75 min gives 135.
                            object.put("layoverMins",
                                (hours * 60) + minutes);
                        }
                    } catch (JSONException ignored) {}

                    // Set the new app data.
                    ItineraryAdapter adapter = itemHandler.adapter;
                    ArrayList<GeoPlace> items = adapter.items;
                    GeoPlace.Builder builder = new GeoPlace.Builder(place);
                    builder.appData = object.toString();
                    items.set(position, builder.build());
                    // Redraws only this row, not the whole list.
                    adapter.notifyItemChanged(position);

                    GpsUtils.hideKeyboard(dialog.builder.getContext(), firstField);
                    GpsUtils.hideKeyboard(dialog.builder.getContext(), secondField);
                }

                dialog.dismiss();
            }
        }
    }
}
