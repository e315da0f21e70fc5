/*
 * Binds one text row per filter type and keeps the selected index. On a click it moves the
 * highlight and tells the listener which type was picked.
 */
package com.zenvitor.videopreview.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.suncoamba.goaction.R;
import com.zenvitor.transcode.filters.helper.MagicFilterType;

/**
 * The row of filters under the preview; the chosen one is highlighted and reported to the listener.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterHolder> {

    public interface onFilterChangeListener {
        void onFilterChanged(MagicFilterType filterType);
    }

    private final Context context;
    private final MagicFilterType[] filters;
    /**
     * The first filter starts selected, and the listener is not notified of it.
     */
    private int selected = 0;
    private onFilterChangeListener onFilterChangeListener;

    public FilterAdapter(Context context, MagicFilterType[] filters) {
        this.context = context;
        this.filters = filters;
    }

    public void setOnFilterChangeListener(onFilterChangeListener listener) {
        this.onFilterChangeListener = listener;
    }

    @Override
    public FilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FilterHolder(LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(final FilterHolder holder, int position) {
        // Shows the enum constant's name as it stands.
        holder.name.setText(filters[position].name());
        // The selected state lets the row's layout show the highlight.
        holder.name.setSelected(position == selected);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because the bound position can go stale after
                // the list changes. NO_POSITION means the row is being removed or laid out.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION || position == selected) return;
                int old = selected;
                selected = position;
                // Both rows are rebound so the old highlight clears and the new one shows.
                // Clicking the row that is already selected does nothing.
                notifyItemChanged(old);
                notifyItemChanged(selected);
                if (onFilterChangeListener != null) onFilterChangeListener.onFilterChanged(filters[position]);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null array shows an empty list.
        return filters == null ? 0 : filters.length;
    }

    static class FilterHolder extends RecyclerView.ViewHolder {
        final TextView name;

        FilterHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tv_filter_name);
        }
    }
}
