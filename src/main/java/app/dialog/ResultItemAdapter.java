// List adapter of dialogs and spinners: kind 0 rows are service result bundles shown by their label, kind 1 rows are plain strings.
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * This is a raw ArrayAdapter, so getItem returns Object and kind 0 rows need the cast to Bundle.
 */
public final class ResultItemAdapter extends ArrayAdapter {
    public final int kind;

    /**
     * Without a text view id, ArrayAdapter treats the whole row layout as the TextView, which the
     * cast in getView relies on.
     */
    public ResultItemAdapter(Context context, int resource, List<Bundle> items) {
        super(context, resource, items);
        this.kind = 0;
    }

    public ResultItemAdapter(Context context, int resource, int textViewResourceId, String[] items, int kind) {
        super(context, resource, textViewResourceId, items);
        this.kind = kind;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass fills the row with the item's toString(). For a bundle that is not the
        // label, so kind 0 overwrites it below.
        View view = super.getView(position, convertView, parent);
        if (kind == 0) {
            Bundle bundle = (Bundle) getItem(position);
            ((TextView) view).setText(bundle.getString("com.albetia.smarttruckroute4.au.services.broadcast.vehicles_intent_service.extra.result_label"));
        }
        return view;
    }
}
