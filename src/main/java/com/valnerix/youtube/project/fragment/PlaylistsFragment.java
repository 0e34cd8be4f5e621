/*
 * Lists the user's playlists in a two-column grid by loading the mobile site's library page in an
 * off-screen WebView. When the page finishes, a script stored in preferences is injected, and it
 * sends JSON back through the HtmlViewer bridge. showHTML parses that JSON into PlaylistInfoItem
 * objects on the bridge thread, then posts to the UI thread to build a new adapter or show the
 * empty state. A load starts the first time the fragment is shown without an adapter, and again on
 * every swipe refresh. Failures of the main page show a toast and the empty state.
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
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.adapter.InfoItemAdapter;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.cons.UiState;
import com.valnerix.youtube.project.listener.InfoItemListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;

public class PlaylistsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private static final String TAG = "PlaylistsFragment";

    // Preference
    private SharedPreferences pref;

    //Recycler item
    private List<InfoItem> list;

    //Listener
    private InfoItemListener infoItemListener;

    //Properties
    private boolean isLoaded;

    // Views
    private RecyclerView rvPlaylists;
    private InfoItemAdapter adapter;
    private RelativeLayout toolbarPlaylists;
    private ImageView btnBack;
    private TextView txtTitle;
    private ProgressBar loading;
    private SwipeRefreshLayout vRefresh;
    /**
     * Kept so each new load can destroy the WebView before it is replaced.
     */
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the trend layout, so the list is looked up as rv_trend.
        View v = inflater.inflate(R.layout.frag_trend, container, false);
        init(v);
        initHelper();
        setOnClickListeners(btnBack);
        return v;
    }

    private void setOnClickListeners(View... views) {
        for (View a : views)
            a.setOnClickListener(this);
    }

    @Override
    void init(View view) {
        // The toolbar is looked up in the activity layout, so init needs the fragment to be
        // attached.
        toolbarPlaylists = getActivity().findViewById(R.id.toolbar_playlists);
        btnBack = toolbarPlaylists.findViewById(R.id.btn_back);
        txtTitle = toolbarPlaylists.findViewById(R.id.txt_name);
        rvPlaylists = view.findViewById(R.id.rv_trend);
        rvPlaylists.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        vRefresh = view.findViewById(R.id.v_refresh);
        vRefresh.setOnRefreshListener(this);
        loading = view.findViewById(R.id.loading);
    }

    private void initHelper() {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    /**
     * Every state other than SHOW_LOADING shows the grid and hides the spinner.
     */
    private void setUi(UiState state) {
        switch (state) {
            case SHOW_LOADING:
                vRefresh.setRefreshing(false);
                rvPlaylists.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                break;

            default:
                rvPlaylists.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Starts a load; the overload taking a String parses the result.
     */
    private void getPlaylist() {
        setUi(UiState.SHOW_LOADING);
        loadDataFromWebView();
    }

    private void loadDataFromWebView() {
        // Reset for each load and read by the client below, so the script is injected once per
        // load even if onPageFinished fires again.
        isLoaded = false;
        if (webView != null) webView.destroy();
        webView = new WebView(getActivity());

        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.addJavascriptInterface(new MyJavaScriptInterface(), "HtmlViewer");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e(TAG, "onPageFinished: " + url);
                if (!isLoaded) {
                    isLoaded = true;
                    String playlistsScript = pref.getString("playlistsScript", "");
                    // Without a stored script nothing is injected: a snackbar is posted and the
                    // empty state shown.
                    if (playlistsScript.equals("")) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> showErrorOnSnackbar(rvPlaylists));
                        }
                        setUi(UiState.SHOW_EMPTY_LIST);
                        return;
                    }
                    view.loadUrl(playlistsScript);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failed subresources such as images are ignored; only a failed main page, while
                // attached, switches to the empty state.
                if (!request.isForMainFrame() || getActivity() == null) return;
                Log.e(TAG, "onReceivedError: " + error.toString());
                Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                setUi(UiState.SHOW_EMPTY_LIST);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame() || getActivity() == null) return;
                Log.e(TAG, "onReceivedHttpError: " + errorResponse.toString());
                Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                setUi(UiState.SHOW_EMPTY_LIST);
            }
        });
        webView.loadUrl("https://m.youtube.com/feed/library");
    }

    /**
     * Builds a fresh list on each call. A missing key, bad JSON or an unparsable count throws, and
     * the catch keeps the items added so far.
     */
    private void getPlaylist(String json) {
        list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            JSONObject jsonObject;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString("id");
                String thumbnail = jsonObject.getString("thumbnail");
                String name = jsonObject.getString("name");
                String uploader = jsonObject.getString("uploaderName");
                String videos = jsonObject.getString("videoCount").replaceAll(",", "");

                // Stop at the first playlist whose video count is not an exact number
                if (videos.contains("+")) {
                    return;
                }
                // The playlist url is built from the id field alone.
                PlaylistInfoItem item = new PlaylistInfoItem(Constant.YoutubeServiceId, "https://m.youtube.com/playlist?list=" + id, name);
                // A count with non-digits other than commas makes parseLong throw, which ends
                // parsing through the catch below.
                item.setStreamCount(Long.parseLong(videos));
                item.setUploaderName(uploader);
                item.setThumbnailUrl(thumbnail);
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // A null adapter means nothing has been shown yet, so later shows keep the existing grid
        // and only a refresh reloads it.
        if (!hidden && adapter == null) {
            getPlaylist();
        }
    }

    @Override
    public void onRefresh() {
        getPlaylist();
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
         * Called by the injected script on the WebView's background thread; the list field written
         * there is read in the runnable posted below.
         */
        @JavascriptInterface
        public void showHTML(String json) {

            getPlaylist(json);

            // If the fragment is detached, the parsed list is not shown.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                if (!list.isEmpty()) {
                    setUi(UiState.SHOW_PLAYLISTS);
                    adapter = new InfoItemAdapter(getActivity(), list, false, true, false, null, infoItemListener);
                    rvPlaylists.setAdapter(adapter);
                } else {
                    setUi(UiState.SHOW_EMPTY_LIST);
                    Log.e(TAG, "result is empty");
                }
            });
        }
    }
}
