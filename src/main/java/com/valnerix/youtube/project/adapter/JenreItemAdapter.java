/*
 * Displays a list of JenreItem entries in a RecyclerView, using one horizontal layout for every
 * row. Each row shows the item's title and an icon loaded with Glide. A tap hands the whole list
 * and the row's position to the JenreItemListener.
 */
package com.valnerix.youtube.project.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valnerix.youtube.R;
import com.valnerix.youtube.project.listener.JenreItemListener;
import com.valnerix.youtube.project.model.JenreItem;

import java.util.List;

public class JenreItemAdapter extends RecyclerView.Adapter<JenreItemAdapter.ViewHolder> {
    private static final String TAG = "JenreItemAdapter";

    private Context context;
    private List<JenreItem> jenreItems;

    private JenreItemListener listener;

    public JenreItemAdapter(Context context, List<JenreItem> jenreItems, JenreItemListener listener) {
        this.context = context;
        this.jenreItems = jenreItems;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_jenre_item_horizontal, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        bindJenreItem(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // A single row kind exists, so every position reports type 0.
        return 0;
    }

    @Override
    public int getItemCount() {
        return jenreItems.size();
    }

    private void bindJenreItem(@NonNull ViewHolder holder, int position) {
        // The icon value is handed to Glide as is, so it can be any source type Glide can load.
        JenreItem item = jenreItems.get(position);
        holder.txtTitle.setText(item.getTitle());
        Glide.with(context.getApplicationContext()).load(item.getIcon()).centerInside().skipMemoryCache(false).into(holder.icJenre);
        // Position is captured at bind time; the listener gets the full list to index into.
        holder.root.setOnClickListener(view -> listener.onClickJenreItem(jenreItems, position));

    }


    /**
     * Holds the root, icon and title views of the one horizontal row layout.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout root;
        ImageView icJenre;
        TextView txtTitle;

        ViewHolder(View v) {
            super(v);

            root = v.findViewById(R.id.root);
            icJenre = v.findViewById(R.id.ic_jenre);
            txtTitle = v.findViewById(R.id.txt_title);
        }
    }
}
