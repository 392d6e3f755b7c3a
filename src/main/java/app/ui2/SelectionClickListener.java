/*
 * Records one of three choices in a shared one-slot array and shows a button. Type 0 writes
 * TYPE_BUTTON_INDEX, type 1 writes TYPE_SELECTION_INDEX and any other type writes TYPE_NONE_INDEX
 * into values[0]. Anyone holding the array sees the latest choice. The array must have at least
 * one slot.
 */
package app.ui2;

import android.view.View;
import android.widget.Button;

public final class SelectionClickListener implements View.OnClickListener {

    public final int type;
    public final Button button;
    public final Integer[] values;

    public SelectionClickListener(Integer[] values, Button button, int type)
    {
        super();
        this.type = type;
        this.values = values;
        this.button = button;
    }

    @Override
    public void onClick(View v)
    {
        switch (type) {
            case 0:
                values[0] = TYPE_BUTTON_INDEX;
                // The button is made visible in every branch, whichever choice was made.
                button.setVisibility(View.VISIBLE);
                break;
            case 1:
                values[0] = TYPE_SELECTION_INDEX;
                button.setVisibility(View.VISIBLE);
                break;
            default:
                values[0] = TYPE_NONE_INDEX;
                button.setVisibility(View.VISIBLE);
                break;
        }
    }

    private static final int TYPE_NONE_INDEX = 2131428652;
    private static final int TYPE_BUTTON_INDEX = 2131428653;
    private static final int TYPE_SELECTION_INDEX = 2131428654;
}
