/*
 * Builds an AlertDialog content view with an editable header field above a list of text items.
 * Both parts sit inside one-pixel borders drawn in the theme's tertiary text color. The header,
 * items, icon, padding and item background live in public fields that DialogItemAdapter reads when
 * binding rows, and that DialogItemViewHolder uses to copy a clicked item into the header. Callers
 * fill the list through setItems, which refreshes the adapter and hides or shows the list's border
 * frame.
 */
package app.preference.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import androidx.appcompat.app.AlertDialog;

import androidx.core.content.ContextCompat;

import androidx.appcompat.widget.AppCompatEditText;

public final class ListDialog implements DialogInterface {
    public final AlertDialog builder;
    public final AppCompatEditText headerView;
    public final RecyclerView listView;
    public final int itemBackgroundRes;
    public final int padding;
    /**
     * Shared with DialogItemAdapter, which reads entries by position; each entry must be a
     * CharSequence.
     */
    public final ArrayList items = new ArrayList();
    /**
     * Read on each row bind and drawn before the item text; null shows no icon.
     */
    public Drawable icon;

    public ListDialog(AlertDialog appDialog) {
        Context context = appDialog.getContext();
        Resources.Theme theme = context.getTheme();
        // Theme dimension used as the padding around the content
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(2130968986, typedValue, true);
        TypedValue typedValue2 = new TypedValue();
        theme.resolveAttribute(android.R.attr.colorBackground, typedValue2, true);
        // Only resourceId is kept, so these color attributes must point at color resources for
        // getColor below to read them.
        int backgroundRes = typedValue2.resourceId;
        TypedValue typedValue3 = new TypedValue();
        theme.resolveAttribute(android.R.attr.textColorTertiary, typedValue3, true);
        int borderRes = typedValue3.resourceId;
        TypedValue typedValue4 = new TypedValue();
        theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue4, true);
        this.itemBackgroundRes = typedValue4.resourceId;
        this.builder = appDialog;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            // This becomes the base unit for spacing: adapter rows use a half and a third of it,
            // and the icon gap uses a quarter.
            this.padding = (int) typedValue.getDimension(displayMetrics);
        } else {
            // Without a window manager every spacing derived from this is 0.
            this.padding = 0;
        }
        AppCompatEditText entranceInfo = new AppCompatEditText(context, null, 0);
        this.headerView = entranceInfo;
        entranceInfo.setId(android.R.id.text1);
        entranceInfo.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        entranceInfo.setBackgroundColor(ContextCompat.getColor(context, backgroundRes));
        // Top and bottom keep the edit text's own padding and only the sides change; padding 48
        // gives 24 on each side.
        entranceInfo.setPadding(this.padding / 2, entranceInfo.getPaddingTop(), this.padding / 2, entranceInfo.getPaddingBottom());
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        // One pixel on every side lets the border color show around the header.
        frameLayout.setPadding(1, 1, 1, 1);
        frameLayout.setBackgroundColor(ContextCompat.getColor(context, borderRes));
        frameLayout.addView(entranceInfo);
        RecyclerView recyclerView = new RecyclerView(context, null);
        this.listView = recyclerView;
        recyclerView.setId(android.R.id.list);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        recyclerView.setLayoutManager(new LinearLayoutManager(context, 1, false));
        recyclerView.setBackgroundColor(ContextCompat.getColor(context, backgroundRes));
        // The adapter keeps a reference to this dialog and reads its fields live.
        recyclerView.setAdapter(new DialogItemAdapter(this));
        FrameLayout frameLayout2 = new FrameLayout(context);
        frameLayout2.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        // There is no top padding here, so the header frame's bottom pixel is the only line
        // between header and list, not two.
        frameLayout2.setPadding(1, 0, 1, 1);
        frameLayout2.setBackgroundColor(ContextCompat.getColor(context, borderRes));
        frameLayout2.addView(recyclerView);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        linearLayout.setOrientation(1);
        int padding = this.padding;
        // Example: padding 48 gives 48 at the sides, 24 on top and nothing at the bottom.
        linearLayout.setPadding(padding, padding / 2, padding, 0);
        linearLayout.addView(frameLayout);
        linearLayout.addView(frameLayout2);
        appDialog.setView(linearLayout);
    }

    // Replaces the list items; the list is hidden when there are none
    public final void setItems(ArrayList newItems) {
        ArrayList currentItems = this.items;
        currentItems.clear();
        if (newItems != null) {
            currentItems.addAll(newItems);
        }
        RecyclerView recyclerView = this.listView;
        // The cast assumes the adapter set in the constructor is still in place; a null adapter
        // skips the refresh.
        DialogItemAdapter adapter = (DialogItemAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // The bordered container is hidden when empty and shown again by a later non-empty call.
        if (currentItems.isEmpty()) {
            ((View) recyclerView.getParent()).setVisibility(View.GONE);
        } else {
            ((View) recyclerView.getParent()).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void cancel() {
        this.builder.cancel();
    }

    @Override
    public final void dismiss() {
        this.builder.dismiss();
    }
}
