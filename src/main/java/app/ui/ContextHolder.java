// Divider between the rows of a settings list, drawn with the theme's list divider.
package app.ui;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

public class ContextHolder extends DividerItemDecoration {

    public ContextHolder(Context context) {
        // VERTICAL draws horizontal lines between the rows of a vertically scrolling list.
        super(context, VERTICAL);
    }
}
