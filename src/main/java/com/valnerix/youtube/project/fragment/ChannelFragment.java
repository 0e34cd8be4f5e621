/*
 * Shows one channel's videos in a RecyclerView under a channel header, fetching pages through
 * ExtractorHelper on an IO thread and handling results on the main thread. Showing the fragment
 * with "name" and "url" arguments calls startLoading, which fetches the first page and builds a
 * new adapter. Scrolling near the end calls loadMoreItems, which appends the next page to that
 * adapter. Both paths share isLoading, which blocks a second fetch while one runs, and nextPage,
 * which records where the following fetch starts. channelDisposable holds only the latest request
 * and is disposed before each new one and when the view is destroyed.
 */
package com.valnerix.youtube.project.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.adapter.InfoItemAdapter;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.cons.HeaderType;
import com.valnerix.youtube.project.cons.UiState;
import com.valnerix.youtube.project.listener.InfoItemListener;
import com.valnerix.youtube.project.newpipe_util.ExtractorHelper;
import com.valnerix.youtube.project.newpipe_util.OnScrollBelowItemsListener;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.channel.ChannelInfo;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;

@SuppressWarnings({"ConstantConditions", "unchecked"})
public class ChannelFragment extends
        BaseFragment implements
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {


    private static final String TAG = ChannelFragment.class.getSimpleName();

    // True from the start of any fetch until its success or error handler runs; onScrollToBottom
    // reads it so page requests never overlap.
    private boolean isLoading = false;

    private ImageView btnBack;
    // Cursor for the next page, replaced by every result; once it fails hasMoreItems, scrolling
    // stops requesting pages.
    private Page nextPage;
    private RecyclerView rvChannel;
    private RelativeLayout toolbarChannel;
    private InfoItemAdapter adapter;
    private SwipeRefreshLayout vRefresh;
    private LinearLayoutManager llm;
    private Disposable channelDisposable;
    private String url, name;
    private ProgressBar loading;
    private InfoItemListener infoItemListener;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_channel, container, false);
        init(root);
        // The back button lives in the activity's toolbar that init looks up, so this must run
        // after init.
        setOnClickListeners(btnBack);
        return root;
    }

    /*Set OnClickListeners for views
     * */
    private void setOnClickListeners(View... views) {
        for (View v : views) v.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pagination is driven by scrolling: each scroll past the listener's threshold funnels
        // into onScrollToBottom.
        rvChannel.addOnScrollListener(new OnScrollBelowItemsListener() {
            @Override
            public void onScrolledDown(RecyclerView recyclerView) {
                onScrollToBottom();
            }
        });
    }

    // Both checks matter: hasMoreItems stops requests after the last page, and isLoading stops
    // repeats while any fetch, including the first page, is still running.
    private void onScrollToBottom() {
        if (hasMoreItems(nextPage) && !isLoading)
            loadMoreItems();
    }

    @Override
    void init(View view) {
        // The toolbar is looked up in the host activity, not in this fragment's layout, so the
        // activity must contain toolbar_channel or the next line throws a NullPointerException.
        toolbarChannel = getActivity().findViewById(R.id.toolbar_channel);
        btnBack = toolbarChannel.findViewById(R.id.btn_back);

        llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvChannel = view.findViewById(R.id.rv_channel);
        rvChannel.setLayoutManager(llm);

        vRefresh = view.findViewById(R.id.v_refresh);
        vRefresh.setOnRefreshListener(this);

        loading = view.findViewById(R.id.loading);
    }

    private void loadMoreItems() {
        // Besides the hasMoreItems check done by the caller, a page whose URL is empty is also
        // refused here.
        if (nextPage != null && !nextPage.getUrl().isEmpty()) {
            // The earlier request is disposed so only this one can still deliver a result.
            if (channelDisposable != null) channelDisposable.dispose();
            isLoading = true;
            channelDisposable = ExtractorHelper.getMoreChannelItems(Constant.YoutubeServiceId, url, nextPage)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnEvent((result, throwable) -> {
                        if (throwable != null) RxJavaPlugins.onError(throwable);
                        if (throwable != null && throwable.getMessage() != null) {
                            Log.e(TAG, throwable.getMessage());
                        }
                    })
                    .subscribe(result -> ChannelFragment.this.getResultNextPage(result), throwable -> {
                        isLoading = false;
                        onError(throwable);
                    });
        }
    }

    private void getResultNextPage(ListExtractor.InfoItemsPage result) {
        isLoading = false;
        // The new cursor is stored before appending, so the adapter is told from it whether still
        // more pages exist.
        nextPage = result.getNextPage();
        Log.e(TAG, nextPage + " <--------, " + result.getItems().size());
        adapter.addInfoItemList(result.getItems(), hasMoreItems(nextPage));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment becomes visible with arguments, the channel is reloaded from its
        // first page, replacing the previous list.
        if (!hidden) {
            if (getArguments() != null) {
                name = getArguments().getString("name");
                url = getArguments().getString("url");
                startLoading();
            }
        }
    }

    /*Switch between loading layout and channel layout
     * */
    public void setUi(UiState state) {
        Log.e(TAG, "setUi() " + state);
        switch (state) {
            case SHOW_LOADING:
                // Stops the swipe-refresh spinner so only the progress bar indicates the load.
                vRefresh.setRefreshing(false);
                rvChannel.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                break;
            default:
                rvChannel.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                break;
        }
    }

    /*Start loading channel
     * */
    private void startLoading() {
        // Set before the request so scrolling cannot start loadMoreItems while the first page is
        // pending.
        isLoading = true;
        setUi(UiState.SHOW_LOADING);
        if (channelDisposable != null) channelDisposable.dispose();
        channelDisposable = loadResult(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> ChannelFragment.this.getResultFirstPage(result), throwable -> {
                    // On failure the progress bar is hidden and a snackbar is shown anchored to
                    // the list view.
                    isLoading = false;
                    loading.setVisibility(View.GONE);
                    showErrorOnSnackbar(rvChannel);
                    onError(throwable);
                });

    }

    /*Load ChannelInfo from {String channel_url} and return result {ChannelInfo}
     * */
    public Single<ChannelInfo> loadResult(String channel_url) {
        return ExtractorHelper.getChannelInfo(Constant.YoutubeServiceId, channel_url);
    }

    private void getResultFirstPage(ChannelInfo result) {
        isLoading = false;
        setUi(UiState.SHOW_CHANNEL);
        nextPage = result.getNextPage();
        // An empty first page detaches any adapter from the list instead of showing a header with
        // no videos.
        if (!result.getRelatedItems().isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putInt("header_type", HeaderType.TYPE_CHANNEL_HEAD);
            bundle.putLong("channel_subscriber_count", result.getSubscriberCount());
            bundle.putString("channel_banner_url", result.getBannerUrl());
            bundle.putString("channel_avatar_url", result.getAvatarUrl());
            bundle.putString("channel_name", result.getName());
            List<InfoItem> items = extractInfoItems(result.getRelatedItems());
            // the header takes position 0: the channel itself holds it, so the first video stays in the list
            items.add(0, new ChannelInfoItem(Constant.YoutubeServiceId, url, result.getName()));
            // A fresh adapter replaces any previous one, so a refresh discards pages appended
            // earlier.
            adapter = new InfoItemAdapter(getActivity(), items,
                    true, false, hasMoreItems(nextPage), bundle, infoItemListener);

            rvChannel.setAdapter(adapter);
        } else {
            rvChannel.setAdapter(null);
            Log.e(TAG, "result is empty");
        }
    }


    /*onClick handler
     * */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                if (getActivity() != null) getActivity().onBackPressed();
                break;
        }
    }

    /*Refresh listener
     * */
    @Override
    public void onRefresh() {
        // Pull-to-refresh reuses the first-page path, which disposes any pending request and
        // rebuilds the list.
        startLoading();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing here stops a pending result from reaching views that no longer exist.
        if (channelDisposable != null) channelDisposable.dispose();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement InfoItemListener, which is handed to each new adapter; attaching
        // to any other context fails at once.
        if (context instanceof InfoItemListener)
            infoItemListener = (InfoItemListener) context;
        else throw new RuntimeException(context.toString() + " must implement InfoItemListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity it left.
        infoItemListener = null;
    }
}
