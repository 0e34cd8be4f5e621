/*
 * Builds a home screen with a four-column genre grid and three result sections, filled by three
 * parallel searches for the current genre's word. The sections are videos in a two-column grid,
 * with playlists and channels in horizontal lists. onCreateView picks the music genre and loads. A
 * genre tap or a swipe refresh swaps the query and calls loadData again. Each search runs on the
 * io scheduler and delivers to the main thread. The three isFinished flags let the last handler to
 * run replace the spinner with the content. The query word is the genre label resolved in a locale
 * built from the saved content-country preference.
 */
package com.valnerix.youtube.project.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.adapter.InfoItemAdapter;
import com.valnerix.youtube.project.adapter.JenreItemAdapter;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.listener.InfoItemListener;
import com.valnerix.youtube.project.model.JenreItem;
import com.valnerix.youtube.project.newpipe_util.ExtractorHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.schabi.newpipe.extractor.search.SearchInfo;

public class HomeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "HomeFragment";

    // ui
    private SwipeRefreshLayout vRefresh;
    private ProgressBar loading;
    /**
     * Parent of the three result sections; hidden while any search is still pending.
     */
    private LinearLayout content;

    // recyclerview
    private RecyclerView rvJenres, rvPlaylists, rvChannels, rvVideos;
    /**
     * Holds a layout manager only briefly: init creates a new one for each horizontal list,
     * because a LayoutManager can serve only one RecyclerView.
     */
    private LinearLayoutManager llm;

    //listener
    private InfoItemListener infoItemListener;

    // private
    private InfoItemAdapter adapter;
    /**
     * Set only by getQueryBySec; an unknown section leaves the previous word in place.
     */
    private String query;
    private String sortFilter = "";
    /**
     * Reset to false just before each search starts and set to true only in the matching result
     * handler; a search that ends in onError leaves its flag false.
     */
    private boolean isFinishedPlaylists, isFinishedVideos, isFinishedChannels;

    public HomeFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_home, container, false);

        init(v);
        // Must run before loadData, since the three searches all read query.
        getQueryBySec(Constant.sec_jenre_music);
        setDataJenres();
        loadData();

        return v;
    }

    private void loadData() {
        loading.setVisibility(View.VISIBLE);
        content.setVisibility(View.GONE);
        getDataVideos(query);
        getDataPlaylists(query);
        getDataChannels(query);
    }

    /**
     * Maps a genre id to its label string, resolved through getTranslatedStr so the search word
     * follows the content country.
     */
    private void getQueryBySec(int section) {
        switch (section) {
            case Constant.sec_jenre_music:
                query = getTranslatedStr(R.string.txt_music);
                break;
            case Constant.sec_jenre_movie:
                query = getTranslatedStr(R.string.txt_movie);
                break;
            case Constant.sec_jenre_game:
                query = getTranslatedStr(R.string.txt_game);
                break;
            case Constant.sec_jenre_technology:
                query = getTranslatedStr(R.string.txt_technology);
                break;
            case Constant.sec_jenre_sport:
                query = getTranslatedStr(R.string.txt_sport);
                break;
            case Constant.sec_jenre_news:
                query = getTranslatedStr(R.string.txt_news);
                break;
            case Constant.sec_jenre_fashion:
                query = getTranslatedStr(R.string.txt_fashion);
                break;
            case Constant.sec_jenre_kitchen:
                query = getTranslatedStr(R.string.txt_kitchen);
                break;
            default:
                break;
        }
    }

    /**
     * Labels here use the app's current language through getString, while the search word for the
     * same genre comes from getTranslatedStr. The ids passed in are what onClickItem switches on.
     */
    private void setDataJenres() {
        List<JenreItem> items = new ArrayList<>();
        items.add(new JenreItem(Constant.sec_jenre_music, getResources().getString(R.string.txt_music), getResources().getDrawable(R.drawable.ic_music)));
        items.add(new JenreItem(Constant.sec_jenre_movie, getResources().getString(R.string.txt_movie), getResources().getDrawable(R.drawable.ic_movie)));
        items.add(new JenreItem(Constant.sec_jenre_game, getResources().getString(R.string.txt_game), getResources().getDrawable(R.drawable.ic_game)));
        items.add(new JenreItem(Constant.sec_jenre_technology, getResources().getString(R.string.txt_technology), getResources().getDrawable(R.drawable.ic_technology)));
        items.add(new JenreItem(Constant.sec_jenre_sport, getResources().getString(R.string.txt_sport), getResources().getDrawable(R.drawable.ic_sport)));
        items.add(new JenreItem(Constant.sec_jenre_news, getResources().getString(R.string.txt_news), getResources().getDrawable(R.drawable.ic_news)));
        items.add(new JenreItem(Constant.sec_jenre_fashion, getResources().getString(R.string.txt_fashion), getResources().getDrawable(R.drawable.ic_fashion)));
        items.add(new JenreItem(Constant.sec_jenre_kitchen, getResources().getString(R.string.txt_kitchen), getResources().getDrawable(R.drawable.ic_kitchen)));

        // The click callback receives the list and a position, and the tapped JenreItem is looked
        // up from them.
        JenreItemAdapter adapter = new JenreItemAdapter(getActivity(), items, (items1, position) -> {
            JenreItem item = items1.get(position);
            onClickItem(item);
        });
        rvJenres.setAdapter(adapter);
    }

    private void getDataVideos(String query) {
        isFinishedVideos = false;
        // The single content filter limits results to videos, and sortFilter is empty for all
        // three searches.
        ExtractorHelper.searchFor(Constant.YoutubeServiceId, query, Arrays.asList("videos"), sortFilter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::getResultVideos, this::onError);
    }

    private void getDataPlaylists(String query) {
        isFinishedPlaylists = false;
        ExtractorHelper.searchFor(Constant.YoutubeServiceId, query, Arrays.asList("playlists"), sortFilter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::getResultPlaylists, this::onError);
    }

    private void getDataChannels(String query) {
        isFinishedChannels = false;
        ExtractorHelper.searchFor(Constant.YoutubeServiceId, query, Arrays.asList("channels"), sortFilter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::getResultChannels, this::onError);
    }

    /**
     * An empty result, or a detached fragment, keeps whatever adapter the list already had, but
     * the section still counts as finished.
     */
    private void getResultVideos(SearchInfo result) {
        if (!result.getRelatedItems().isEmpty() && getActivity() != null) {
            adapter = new InfoItemAdapter(getActivity(), result.getRelatedItems(), false, true, false, null, infoItemListener);
            rvVideos.setAdapter(adapter);
        } else {
            Log.e(TAG, "result is empty");
        }
        isFinishedVideos = true;
        // Only the handler that runs last sees both other flags true. For example, if videos and
        // then channels finish, the playlists handler is the one that shows the content.
        if (isFinishedPlaylists && isFinishedChannels) {
            loading.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }
    }

    private void getResultPlaylists(SearchInfo result) {
        if (!result.getRelatedItems().isEmpty() && getActivity() != null) {
            adapter = new InfoItemAdapter(getActivity(), result.getRelatedItems(), false, false, false, null, infoItemListener);
            rvPlaylists.setAdapter(adapter);
        } else {
            Log.e(TAG, "result is empty");
        }
        isFinishedPlaylists = true;
        if (isFinishedVideos && isFinishedChannels) {
            loading.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }
    }

    private void getResultChannels(SearchInfo result) {
        if (!result.getRelatedItems().isEmpty() && getActivity() != null) {
            adapter = new InfoItemAdapter(getActivity(), result.getRelatedItems(), false, false, false, null, infoItemListener);
            rvChannels.setAdapter(adapter);
        } else {
            Log.e(TAG, "result is empty");
        }
        isFinishedChannels = true;
        if (isFinishedPlaylists && isFinishedVideos) {
            loading.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the shared Resources locale long enough to read one string, then swaps it back. A
     * stored code of fr builds Locale("fr", "fr"), whose country Java uppercases, giving fr_FR. If
     * anything throws, the method returns an empty string as the query.
     */
    private String getTranslatedStr(int resId) {
        String result = "";
        Resources res;
        try {
            res = getResources();
            Configuration conf = res.getConfiguration();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String country_code = pref.getString(Constant.pref_content_country_key, "");
            Locale saved_locale = conf.locale;
            Log.e(TAG, "saved_locale: " + saved_locale);
            Log.e(TAG, "country_code: " + country_code);
            // The one country code serves as both language and country.
            conf.locale = new Locale(country_code, country_code);
            res.updateConfiguration(conf, null);
            result = res.getString(resId);
            // the app's own strings stay in the language they were in
            conf.locale = saved_locale;
            res.updateConfiguration(conf, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(TAG, "getTranslatedStr: " + result);
        return result;
    }

    @Override
    void init(View v) {
        vRefresh = v.findViewById(R.id.v_refresh);
        vRefresh.setOnRefreshListener(this);
        rvJenres = v.findViewById(R.id.rv_jenres);
        // Four genres per row, scrolling vertically.
        rvJenres.setLayoutManager(new GridLayoutManager(getActivity(), 4, RecyclerView.VERTICAL, false));
        rvVideos = v.findViewById(R.id.rv_videos);
        rvVideos.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        llm = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        rvPlaylists = v.findViewById(R.id.rv_playlists);
        rvPlaylists.setLayoutManager(llm);
        // A second instance for the channel list, since the first is already bound to the
        // playlists list.
        llm = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        rvChannels = v.findViewById(R.id.rv_channels);
        rvChannels.setLayoutManager(llm);

        // snap the channel list to its items while scrolling
        SnapHelper helper = new LinearSnapHelper();
        helper.attachToRecyclerView(rvChannels);

        loading = v.findViewById(R.id.loading);
        content = v.findViewById(R.id.content);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InfoItemListener) {
            infoItemListener = (InfoItemListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement InfoItemListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        infoItemListener = null;
    }

    /**
     * Every known id selects its own section, and an unknown id keeps the previous query. Both
     * cases then reload all three sections.
     */
    public void onClickItem(JenreItem item) {
        switch (item.getId()) {
            case Constant.sec_jenre_music:
                getQueryBySec(Constant.sec_jenre_music);
                break;
            case Constant.sec_jenre_movie:
                getQueryBySec(Constant.sec_jenre_movie);
                break;
            case Constant.sec_jenre_game:
                getQueryBySec(Constant.sec_jenre_game);
                break;
            case Constant.sec_jenre_technology:
                getQueryBySec(Constant.sec_jenre_technology);
                break;
            case Constant.sec_jenre_sport:
                getQueryBySec(Constant.sec_jenre_sport);
                break;
            case Constant.sec_jenre_news:
                getQueryBySec(Constant.sec_jenre_news);
                break;
            case Constant.sec_jenre_fashion:
                getQueryBySec(Constant.sec_jenre_fashion);
                break;
            case Constant.sec_jenre_kitchen:
                getQueryBySec(Constant.sec_jenre_kitchen);
                break;
            default:
                break;
        }

        loadData();
    }

    @Override
    public void onRefresh() {
        // The swipe indicator is cleared at once, and the loading spinner shows progress instead.
        vRefresh.setRefreshing(false);
        loadData();
    }
}
