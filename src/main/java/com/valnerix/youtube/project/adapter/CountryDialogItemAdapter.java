/*
 * Shows a single-choice list of countries in a dialog, with one radio button row per country. The
 * constructor reads the saved content-country preference, checks the matching row and scrolls the
 * list to it. Tapping a row or its radio button moves the check to that row, reports the country
 * and its position to the listener, and redraws every row so only one stays checked.
 */
package com.valnerix.youtube.project.adapter;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.listener.CountryListener;
import com.valnerix.youtube.project.model.Country;

import java.util.List;

public class CountryDialogItemAdapter extends RecyclerView.Adapter<CountryDialogItemAdapter.ViewHolder> {

    private final Context context;
    private final List<Country> countries;
    private final CountryListener listener;
    /**
     * Index of the checked row; stays 0, the first country, when no ISO code matches the saved
     * preference.
     */
    private int lastCheckedPosition = 0;

    public CountryDialogItemAdapter(Context context, RecyclerView recyclerView, List<Country> countries, CountryListener listener) {
        this.context = context;
        this.countries = countries;
        this.listener = listener;
        // The saved value defaults to "GB" and is lowercased before comparing, so ISO codes are
        // matched in lowercase; e.g. a stored "DE" matches a country whose getIso() is "de".
        String lastCountry = PreferenceManager.getDefaultSharedPreferences(context).getString(Constant.pref_content_country_key, "GB");
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getIso().equals(lastCountry.toLowerCase())) {
                lastCheckedPosition = i;
                // The loop does not stop at a match, so with duplicate codes the last match wins
                // both the check and the scroll.
                recyclerView.scrollToPosition(i);
            }
        }
    }

    @Override
    public CountryDialogItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_country_item, parent, false);
        return new CountryDialogItemAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CountryDialogItemAdapter.ViewHolder holder, int position) {
        holder.countryName.setText(countries.get(position).getName());
        // Set on every bind because rows are recycled; a reused row would otherwise keep its old
        // check state.
        holder.rb.setChecked(position == lastCheckedPosition);

        holder.root.setOnClickListener(v -> {
            lastCheckedPosition = position;
            listener.onSelectCountry(countries.get(position), position);
            // A full rebind is needed to clear the radio button on the previously checked row,
            // whose position isn't tracked anywhere else.
            notifyDataSetChanged();
        });

        // Same handler as the row, because a tap on a RadioButton checks it by itself and would
        // otherwise leave lastCheckedPosition unchanged.
        holder.rb.setOnClickListener(view -> {
            lastCheckedPosition = position;
            listener.onSelectCountry(countries.get(position), position);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView countryName;
        private final RadioButton rb;
        private final RelativeLayout root;

        ViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.root);
            countryName = view.findViewById(R.id.country_name);

            rb = view.findViewById(R.id.rb);
        }
    }
}
