/*
 * Shows the items of one playlist whose name and url arrive as fragment arguments each time the
 * fragment is shown. Most urls go through ExtractorHelper on an io thread. The first page builds a
 * fresh adapter, and further pages are appended when the list is scrolled down, with nextPage
 * carrying the continuation between requests. A url ending in "LL" is instead opened in an
 * off-screen WebView, where a script taken from preferences sends JSON back through the HtmlViewer
 * bridge. Each extractor request disposes the previous playlistDisposable first, so only one
 * subscription is live, and the host activity must implement InfoItemListener.
 */
package com.valnerix.youtube.project.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.adapter.InfoItemAdapter;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.cons.UiState;
import com.valnerix.youtube.project.listener.InfoItemListener;
import com.valnerix.youtube.project.newpipe_util.ExtractorHelper;
import com.valnerix.youtube.project.newpipe_util.OnScrollBelowItemsListener;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.playlist.PlaylistInfo;

public class PlaylistFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private static final String TAG = "PlaylistFragment";

    //Recycler item
    private List<InfoItem> infoItemList;

    //Listener
    private InfoItemListener infoItemListener;

    // Preference
    private SharedPreferences pref;

    //Properties
    private String name, url;
    /**
     * Continuation from the extractor; null before the first page and after each reload, and
     * passed to hasMoreItems to decide whether paging goes on.
     */
    private Page nextPage;
    /**
     * True from the start of a request until its result or error arrives; onScrollToBottom checks
     * it so scrolling during a fetch does not start a second page request.
     */
    private boolean isLoading = false;
    /**
     * The single live extractor subscription; disposing it before each new request keeps a stale
     * response from landing in the list.
     */
    private Disposable playlistDisposable;
    /**
     * Kept so the next WebView load and onDestroyView can destroy it.
     */
    private WebView webView;

    // Views
    private RecyclerView rvPlaylist;
    private InfoItemAdapter adapter;
    private LinearLayoutManager llm;
    private RelativeLayout toolbarPlaylist;
    private ImageView btnBack;
    private TextView txtName;
    private ProgressBar loading;
    private SwipeRefreshLayout vRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_playlist, container, false);
        init(v);
        initHelper();
        setOnClickListeners(btnBack);
        return v;
    }

    private void initHelper() {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    private void setOnClickListeners(View... views) {
        for (View a : views)
            a.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here because rvPlaylist is only found in init, which onCreateView runs before
        // this callback.
        rvPlaylist.addOnScrollListener(new OnScrollBelowItemsListener() {
            @Override
            public void onScrolledDown(RecyclerView recyclerView) {
                onScrollToBottom();
            }
        });
    }

    @Override
    void init(View view) {
        // The toolbar belongs to the activity layout, not this fragment's view, so init needs the
        // fragment to be attached.
        toolbarPlaylist = getActivity().findViewById(R.id.toolbar_playlist);
        btnBack = toolbarPlaylist.findViewById(R.id.btn_back);
        txtName = toolbarPlaylist.findViewById(R.id.txt_name);
        llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvPlaylist = view.findViewById(R.id.rv_playlists);
        rvPlaylist.setLayoutManager(llm);
        vRefresh = view.findViewById(R.id.v_refresh);
        vRefresh.setOnRefreshListener(this);
        loading = view.findViewById(R.id.loading);
    }

    private void onScrollToBottom() {

        // A null page only logs here; whether to fetch is left to hasMoreItems and isLoading.
        if (nextPage == null)
            Log.e(TAG, "onScrollToBottom: nextPage is NULL");

        if (hasMoreItems(nextPage) && !isLoading) {
            loadMoreItems();
        }
    }

    private void loadMoreItems() {
        Log.e(TAG, "loadMoreItems()");

        // A null page or an empty url means there is no continuation, so nothing is requested and
        // isLoading is left unchanged.
        if (nextPage != null && !nextPage.getUrl().isEmpty()) {
            if (playlistDisposable != null) {
                playlistDisposable.dispose();
            }

            isLoading = true;
            playlistDisposable = ExtractorHelper.getMorePlaylistItems(Constant.YoutubeServiceId, url, nextPage)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnEvent((result, throwable) -> {
                        if (throwable != null)
                            RxJavaPlugins.onError(throwable);
                        if (throwable != null)
                            if (throwable.getMessage() != null)
                                Log.e(TAG, throwable.getMessage());
                    })
                    .subscribe(result -> getResultNextPage(result),
                            throwable -> {
                                isLoading = false;
                                onError(throwable);
                            });
        }
    }

    /**
     * The adapter always exists here: loadMoreItems needs a non-null nextPage, and after
     * startLoading only getResultFirstPage sets one, and only when it also builds the adapter.
     */
    private void getResultNextPage(ListExtractor.InfoItemsPage result) {
        isLoading = false;

        // Replaced before hasMoreItems is asked, so the adapter learns whether another page
        // follows the items it gets now.
        nextPage = result.getNextPage();
        Log.e(TAG, nextPage + " list size " + result.getItems().size());
        adapter.addInfoItemList(extractInfoItems(result.getItems()), hasMoreItems(nextPage));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Reloads from the first page on every show that has arguments, even when the url is
        // unchanged.
        if (!hidden && getArguments() != null) {
            name = getArguments().getString("name");
            url = getArguments().getString("url");
            startLoading();
        }
    }

    private void startLoading() {
        isLoading = true;
        // nothing of the list shown before belongs to this one
        nextPage = null;
        // Detaching the adapter clears the old rows at once; a new one is created only when the
        // first page arrives.
        rvPlaylist.setAdapter(null);
        txtName.setText(getResources().getString(R.string.txt_playlist_, name));

        setUi(UiState.SHOW_LOADING);
        // The "LL" playlist is read from the mobile site through a WebView instead of the extractor
        if (!url.endsWith("LL")) {
            if (playlistDisposable != null) {
                playlistDisposable.dispose();
            }
            Log.e(TAG, "startLoading: " + url);
            // On failure only the spinner is hidden and a snackbar shown; isLoading is reset so a
            // refresh can start again.
            playlistDisposable = loadResult(url)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            result -> getResultFirstPage(result),
                            throwable -> {
                                isLoading = false;
                                loading.setVisibility(View.GONE);
                                showErrorOnSnackbar(rvPlaylist);
                                onError(throwable);
                            });
        } else {
            loadDataFromWebView();
        }
    }

    private void loadDataFromWebView() {
        // A one-element array lets the anonymous client flip a flag captured from this method;
        // each load gets a fresh flag, so the script is injected once even if onPageFinished fires
        // again.
        final boolean[] isLoaded = {false};
        if (webView != null) webView.destroy();
        webView = new WebView(getActivity());

        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // The injected script must call showHTML on the object registered under this name.
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "HtmlViewer");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e(TAG, "onPageFinished: " + url);
                if (!isLoaded[0]) {
                    isLoaded[0] = true;
                    // An empty stored script shows a snackbar on the UI thread.
                    String playlistItemScript = pref.getString("playlistItemScript", "");
                    if (playlistItemScript.equals("")) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> showErrorOnSnackbar(rvPlaylist));
                        }
                    }
                    view.loadUrl(playlistItemScript);
                }
            }
        });
        webView.loadUrl("https://m.youtube.com/playlist?list=LL");
    }

    /**
     * The Single is cold: no request runs until startLoading subscribes on the io scheduler.
     */
    public Single<PlaylistInfo> loadResult(String url) {
        return ExtractorHelper.getPlaylistInfo(Constant.YoutubeServiceId, url);
    }

    private void getResultFirstPage(PlaylistInfo result) {
        Log.e(TAG, "" + result.getRelatedItems().size());

        isLoading = false;
        setUi(UiState.SHOW_PLAYLIST);
        // On an empty result nextPage stays null and no adapter is set, so the list is shown empty
        // and scrolling requests nothing.
        if (!result.getRelatedItems().isEmpty()) {
            nextPage = result.getNextPage();
            Log.e(TAG, nextPage + " list size " + result.getRelatedItems().size());

            adapter = new InfoItemAdapter(getActivity(), extractInfoItems(result.getRelatedItems()), true, false, false, null, infoItemListener);
            rvPlaylist.setAdapter(adapter);
        } else {
            Log.e(TAG, "result is empty");
        }
    }

    /**
     * Only SHOW_LOADING differs; every other state, including SHOW_PLAYLIST, SHOW_TREND and
     * SHOW_EMPTY_LIST, shows the list and hides the spinner.
     */
    public void setUi(UiState state) {
        Log.e(TAG, "setUi() " + state);
        switch (state) {
            case SHOW_LOADING:
                // Stops the swipe indicator because the progress bar takes over.
                vRefresh.setRefreshing(false);
                rvPlaylist.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                break;

            default:
                rvPlaylist.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
        }
    }

    class MyJavaScriptInterface {
        /**
         * WebView calls JavascriptInterface methods on a background thread, so parsing happens
         * there and the adapter work is posted to the UI thread.
         */
        @JavascriptInterface
        public void showHTML(String json) {

            try {
                JSONArray jsonArray = new JSONArray(json);
                infoItemList = parseList(jsonArray);
            } catch (Exception e) {
                // a page that is no list shows an empty list
                infoItemList = new ArrayList<>();
                e.printStackTrace();
            }

            // If the fragment is no longer attached, the parsed list is dropped.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                if (infoItemList.size() > 0) {
                    Log.e(TAG, "size: " + infoItemList.size());
                    setUi(UiState.SHOW_TREND);
                    // After startLoading nextPage is null on this path, and that is what
                    // hasMoreItems receives.
                    adapter = new InfoItemAdapter(getActivity(), infoItemList, true, false, hasMoreItems(nextPage), null, infoItemListener);
                    rvPlaylist.setAdapter(adapter);
                } else {
                    setUi(UiState.SHOW_EMPTY_LIST);
                    Log.e(TAG, "result is empty");
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // Reuses the name and url from the last arguments read in onHiddenChanged.
        startLoading();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) webView.destroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time so the adapters built later always get a listener.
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
}
