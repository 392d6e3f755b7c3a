// Subscription plans offered for purchase, one row each with the plan's title and price.
package app.ui2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.map.ProductDetailsInfo;

import java.util.List;

/**
 * Each row is one plan, and the base adapter gets the full list at construction.
 */
public final class PlanListAdapter extends ArrayAdapter<ProductDetailsInfo> {

    public PlanListAdapter(Context context, List products) {
        // The two-line platform row is inflated, and text1 is named as the field that the base
        // adapter fills for each item.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, products);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter reuses convertView or inflates the row, then writes the item's toString
        // into text1; the next two lines overwrite text1 with the title and set text2 to the
        // price.
        final View view = super.getView(position, convertView, parent);
        final ProductDetailsInfo plan = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(plan.title);
        ((TextView) view.findViewById(android.R.id.text2)).setText(plan.price);
        return view;
    }
}
