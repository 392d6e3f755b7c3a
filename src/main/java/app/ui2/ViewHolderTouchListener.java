/*
 * Touch listener base class that keeps the RecyclerView view holder whose item it handles.
 */
package app.ui2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ViewHolderTouchListener implements View.OnTouchListener {
    public ViewHolderTouchListener(RecyclerView.ViewHolder holder) {
        this.holder = holder;
    }

    public final RecyclerView.ViewHolder holder;
}
