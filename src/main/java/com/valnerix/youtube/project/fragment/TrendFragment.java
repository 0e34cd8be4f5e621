/*
 * Shows the trending video kiosk in a two-column grid. A load starts the first time the fragment
 * is un-hidden, and again on each swipe-to-refresh. getTrend switches to the loading state,
 * cancels any pending request, fetches the kiosk through ExtractorHelper on an IO thread and
 * delivers the result on the main thread. getTrendResult then builds a new InfoItemAdapter from
 * the related items, with the listener taken from the host activity in onAttach.
 */
package com.valnerix.youtube.project.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.adapter.InfoItemAdapter;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.cons.UiState;
import com.valnerix.youtube.project.listener.InfoItemListener;
import com.valnerix.youtube.project.newpipe_util.ExtractorHelper;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.kiosk.KioskInfo;

public class TrendFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = TrendFragment.class.getSimpleName();

    private RelativeLayout toolbarTrend;
    private TextView txtTitle;

    private RecyclerView rvTrend;
    private SwipeRefreshLayout vRefresh;
    private ProgressBar loading;

    private InfoItemAdapter adapter;

    private InfoItemListener infoItemListener;

    /**
     * Holds the in-flight kiosk request so that a new load or the view's destruction can dispose
     * it. It is null until the first load.
     */
    public Disposable currentWorker;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_trend, container, false);

        init(view);

        return view;
    }

    @Override
    void init(View view) {
        // The toolbar is looked up in the host activity's layout rather than in this fragment's
        // view, so init throws a NullPointerException if the activity has no view with this id.
        toolbarTrend = getActivity().findViewById(R.id.toolbar_trend);
        txtTitle = toolbarTrend.findViewById(R.id.txt_name);

        rvTrend = view.findViewById(R.id.rv_trend);
        rvTrend.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        vRefresh = view.findViewById(R.id.v_refresh);
        vRefresh.setOnRefreshListener(this);

        loading = view.findViewById(R.id.loading);
    }

    /**
     * Any state other than SHOW_LOADING shows the grid and hides the progress bar. Loading also
     * clears the swipe spinner, so only the centre progress bar is visible.
     */
    public void setUi(UiState state) {
        if (state == UiState.SHOW_LOADING) {
            vRefresh.setRefreshing(false);

            rvTrend.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
        } else {
            rvTrend.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
        }
    }

    private void getTrend() {
        setUi(UiState.SHOW_LOADING);
        // Disposing the previous request first stops a slower, older response from replacing the
        // list after a refresh.
        if (currentWorker != null) currentWorker.dispose();
        final Single<KioskInfo> worker = loadResult("https://www.youtube.com/feed/trending");
        currentWorker = worker.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::getTrendResult, this::onError);
    }

    private void getTrendResult(final KioskInfo result) {
        // Results can arrive after the fragment has detached, and returning here avoids building
        // an adapter with no activity.
        if (getActivity() == null) return;

        setUi(UiState.SHOW_TREND);
        // An empty kiosk only logs the case. The grid stays visible with the previous adapter, if
        // there is one.
        if (!result.getRelatedItems().isEmpty()) {
            final List<InfoItem> list = new ArrayList<>();
            for (int i = 0; i < result.getRelatedItems().size(); i++) {
                if (result.getRelatedItems().get(i) instanceof InfoItem) {
                    list.add(result.getRelatedItems().get(i));
                }
            }

            // A fresh adapter is built on each successful load. Once it is non-null,
            // onHiddenChanged stops starting loads.
            adapter = new InfoItemAdapter(getActivity(), list, false,
                    false,
                    false, null,
                    infoItemListener
            );
            rvTrend.setAdapter(adapter);

        } else {
            Log.e(TAG, "result is empty");
        }
    }

    public Single<KioskInfo> loadResult(String path) {
        return ExtractorHelper.getKioskInfo(getActivity(), Constant.YoutubeServiceId, path);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Only a show that finds no adapter triggers a load. After a success, later show and hide
        // switches keep the current list until the user refreshes, while a failed load is retried
        // on the next show.
        if (!hidden && adapter == null) getTrend();
    }

    @Override
    public void onRefresh() {
        getTrend();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (currentWorker != null) currentWorker.dispose();
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        // The host activity must implement InfoItemListener, or attaching fails at once with a
        // RuntimeException.
        if (!(context instanceof InfoItemListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement InfoItemListener");
        } else {
            infoItemListener = (InfoItemListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the reference so the fragment keeps no hold on the activity after detaching.
        infoItemListener = null;
    }
}
