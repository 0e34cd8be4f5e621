package com.valnerix.youtube.project.newpipe_util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valnerix.youtube.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows search suggestions with a history or search icon; history rows can be filtered out.
 */
public class SuggestionListAdapter extends RecyclerView.Adapter<SuggestionListAdapter.SuggestionItemHolder> {
    private final List<SuggestionItem> items = new ArrayList<>();
    private final Context context;
    private OnSuggestionItemSelected listener;
    private boolean showSuggestionHistory = true;

    public SuggestionListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<SuggestionItem> items) {
        // Items are copied into the adapter's own list, so later changes to the caller's list show
        // only after the next setItems.
        this.items.clear();
        for (SuggestionItem item : items) {
            // The history filter is applied here and nowhere else.
            if (showSuggestionHistory || !item.isFromHistory()) this.items.add(item);
        }
        notifyDataSetChanged();
    }

    public void setListener(OnSuggestionItemSelected listener) {
        this.listener = listener;
    }

    /**
     * Takes effect at the next setItems; rows already shown are not filtered again.
     */
    public void setShowSuggestionHistory(boolean showSuggestionHistory) {
        this.showSuggestionHistory = showSuggestionHistory;
    }

    @NonNull
    @Override
    public SuggestionItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself; the parent only
        // supplies layout params.
        return new SuggestionItemHolder(LayoutInflater.from(context)
                .inflate(R.layout.list_search_suggestion_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SuggestionItemHolder holder, int position) {
        SuggestionItem item = items.get(position);
        holder.icon.setImageResource(item.isFromHistory()
                ? android.R.drawable.ic_menu_recent_history
                : android.R.drawable.ic_menu_search);
        holder.query.setText(item.getQuery());
        // The listener is read at click time, so one set after binding still applies. With no
        // listener set, clicks do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onSuggestionItemSelected(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class SuggestionItemHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView query;

        SuggestionItemHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.suggestion_icon);
            query = view.findViewById(R.id.suggestion_search);
        }
    }

    public interface OnSuggestionItemSelected {
        void onSuggestionItemSelected(SuggestionItem item);
    }
}
