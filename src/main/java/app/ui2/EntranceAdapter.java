/*
 * Binds the owner fragment's entrances list into RecyclerView rows, one EntranceItem per row. Each
 * row shows a title, an optional subtitle, an icon tinted when the item is highlighted, and up to
 * four radio buttons. A radio is shown only for type strings found in the item's entrance
 * categories, and the one matching the item's own entranceType is checked. The icon container's
 * minimum height follows the number of visible radios, and each radio gets a PoiTypeCheckListener
 * carrying its index 0 to 3.
 */
package app.ui2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;

public final class EntranceAdapter extends RecyclerView.Adapter {
    public final Context context;
    public final RouteEntrancesFragment owner;
    public EntranceAdapter(RouteEntrancesFragment owner, Context context) {
        super();
        this.owner = owner;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the owner's list on each call; nothing is cached in the
        // adapter.
        return owner.entrances.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EntranceViewHolder vh = (EntranceViewHolder) holder;
        EntranceItem item = (EntranceItem) owner.entrances.get(position);
        vh.titleView.setText(item.title);
        // An empty or null subtitle hides the view and also clears its text, so a recycled row
        // keeps no old subtitle.
        if (TextUtils.isEmpty(item.subtitle)) {
            vh.subtitleView.setVisibility(View.GONE);
            vh.subtitleView.setText(null);
        } else {
            vh.subtitleView.setText(item.subtitle);
            vh.subtitleView.setVisibility(View.VISIBLE);
        }

        Integer blueColor;
        Context context = this.context;
        ImageView icon = vh.icon;
        if (item.highlighted) {
            blueColor = ContextCompat.getColor(context, 2131099761);
            icon.setImageDrawable(GpsUtils.getTintedDrawable(context, 2131231521, blueColor, PorterDuff.Mode.SRC_IN));
        } else {
            icon.setImageDrawable(GpsUtils.getTintedDrawable(context, 2131231442, null, PorterDuff.Mode.SRC_IN));
        }

        // All four radios are hidden first because holders are reused; the loop below shows only
        // those whose type appears in this item.
        RadioButton entranceRadio = vh.entranceRadio;
        entranceRadio.setVisibility(View.GONE);
        RadioButton roadRadio = vh.roadRadio;
        roadRadio.setVisibility(View.GONE);
        RadioButton weighRadio = vh.weighRadio;
        weighRadio.setVisibility(View.GONE);
        RadioButton yardRadio = vh.yardRadio;
        yardRadio.setVisibility(View.GONE);

        // One radio is checked when entranceType equals one of the four type strings; any other
        // value, including null, leaves all four unchecked.
        if ("entrance".equals(item.entranceType)) {
            entranceRadio.setChecked(true);
            roadRadio.setChecked(false);
            weighRadio.setChecked(false);
            yardRadio.setChecked(false);
        } else if ("10000012".equals(item.entranceType)) {
            entranceRadio.setChecked(false);
            roadRadio.setChecked(true);
            weighRadio.setChecked(false);
            yardRadio.setChecked(false);
        } else if ("10000011".equals(item.entranceType)) {
            entranceRadio.setChecked(false);
            roadRadio.setChecked(false);
            weighRadio.setChecked(true);
            yardRadio.setChecked(false);
        } else if ("10000014".equals(item.entranceType)) {
            entranceRadio.setChecked(false);
            roadRadio.setChecked(false);
            weighRadio.setChecked(false);
            yardRadio.setChecked(true);
        } else {
            entranceRadio.setChecked(false);
            roadRadio.setChecked(false);
            weighRadio.setChecked(false);
            yardRadio.setChecked(false);
        }

        int showCount = 0;
        // The loop runs to the size of entrances.entrances but reads categories at the same index,
        // so both lists must have at least that many entries. A type listed twice shows its radio
        // once but adds to showCount twice.
        for (int i = 0; i < item.entrances.entrances.size(); i++) {
            String type = (String) item.entrances.categories.get(i);
            if ("entrance".equals(type)) {
                entranceRadio.setVisibility(View.VISIBLE);
                showCount++;
            } else if ("10000012".equals(type)) {
                roadRadio.setVisibility(View.VISIBLE);
                showCount++;
            } else if ("10000011".equals(type)) {
                weighRadio.setVisibility(View.VISIBLE);
                showCount++;
            } else if ("10000014".equals(type)) {
                yardRadio.setVisibility(View.VISIBLE);
                showCount++;
            }
        }

        View container = vh.container;
        // A container whose minimum height is 0 is left unchanged. Otherwise each visible radio
        // gets 32dp: 3 radios at density 2.0 give round(2.0 * 96) = 192 px, while 0 to 2 radios
        // keep a 64dp floor (128 px at density 2.0).
        if (container.getMinimumHeight() != 0) {
            if (showCount > 2) {
                container.setMinimumHeight(Math.round(GpsUtils.getDensity(container.getContext()) * (showCount * 32.0f)));
            } else {
                container.setMinimumHeight(Math.round(64.0f * GpsUtils.getDensity(container.getContext())));
            }
        }

        // Each bind installs new listeners tied to this holder; the index argument tells the
        // listener which of the four radios changed.
        entranceRadio.setOnCheckedChangeListener(new PoiTypeCheckListener(this, vh, 0));

        roadRadio.setOnCheckedChangeListener(new PoiTypeCheckListener(this, vh, 1));

        weighRadio.setOnCheckedChangeListener(new PoiTypeCheckListener(this, vh, 2));

        yardRadio.setOnCheckedChangeListener(new PoiTypeCheckListener(this, vh, 3));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, and viewType is not read.
        View view = LayoutInflater.from(parent.getContext()).inflate(2131623982, parent, false);
        return new EntranceViewHolder(view);
    }
}
