/*
 * Shows a two-column grid of history items that are read out of a web page loaded in a WebView
 * created in code. The load starts when the fragment is first shown, or on a swipe refresh.
 * getHistory shows the spinner and builds a fresh WebView, which loads Constant.mHistoryUrl and
 * then a second URL taken from preferences. Script in the page hands a JSON array to showHTML
 * through the HtmlViewer bridge. That method parses the array, and on the UI thread it either
 * installs the adapter or falls back to the empty state. Main-frame load errors also end in the
 * empty state.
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
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.adapter.InfoItemAdapter;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.cons.UiState;
import com.valnerix.youtube.project.listener.InfoItemListener;

import java.util.List;

import org.json.JSONArray;
import org.schabi.newpipe.extractor.InfoItem;

public class HistoryFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private static final String TAG = "HistoryFragment";

    // ui
    private RecyclerView rvTrend;
    private SwipeRefreshLayout vRefresh;
    private ProgressBar loading;
    private RelativeLayout toolbarHistory;
    private ImageView btnBack;

    //listener
    private InfoItemListener infoItemListener;

    // private
    private InfoItemAdapter adapter;
    /**
     * Filled by initHelper right after init; onPageFinished reads the history script from it, so
     * it must be set before any load starts.
     */
    private SharedPreferences pref;
    /**
     * Written on the thread that runs JavaScript bridge calls and read inside the runOnUiThread
     * block that follows; null or empty means the empty state is shown.
     */
    private List<InfoItem> infoItemList;
    /**
     * At most one live WebView is kept: each reload destroys the previous one before building its
     * replacement.
     */
    private WebView web;

    public HistoryFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_trend, container, false);

        init(v);
        initHelper();
        // btnBack lives in the activity's toolbar rather than in this fragment's layout, so the
        // click is routed to onClick here.
        setOnClickListeners(btnBack);

        return v;
    }

    private void initHelper() {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    void init(View v) {
        // Looked up in the activity, not in v, so the host layout must contain toolbar_history;
        // otherwise the next line fails with a null reference.
        toolbarHistory = getActivity().findViewById(R.id.toolbar_history);
        btnBack = toolbarHistory.findViewById(R.id.btn_back);
        rvTrend = v.findViewById(R.id.rv_trend);
        rvTrend.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        vRefresh = v.findViewById(R.id.v_refresh);
        vRefresh.setOnRefreshListener(this);
        loading = v.findViewById(R.id.loading);
    }

    private void setOnClickListeners(View ... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    // handle state view
    private void setUi(UiState uiState) {
        // SHOW_LOADING also stops the swipe indicator so that only the spinner shows;
        // SHOW_EMPTY_LIST hides both list and spinner; every other state, such as SHOW_TREND,
        // shows the list.
        switch (uiState) {
            case SHOW_LOADING:
                vRefresh.setRefreshing(false);
                rvTrend.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                break;
            case SHOW_EMPTY_LIST:
                rvTrend.setVisibility(View.GONE);
                loading.setVisibility(View.GONE);
                break;
            default:
                rvTrend.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                break;
        }
    }

    private void getHistory() {
        setUi(UiState.SHOW_LOADING);
        loadDataFromWebView();
    }

    private void loadDataFromWebView() {
        // A one-element array lets the anonymous client below change the flag while the captured
        // variable stays final; each reload gets a fresh flag, so the script runs again.
        final boolean[] isLoaded = {false};

        if (web != null) web.destroy();
        web = new WebView(getActivity());
        web.setVisibility(View.VISIBLE);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Page script reaches showHTML through the name HtmlViewer, so this string and the script
        // must agree.
        web.addJavascriptInterface(new MyJavaScriptInterface(), "HtmlViewer");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e(TAG, "onPageFinished: " + url);
                // run the stored history script only once, after the first page load
                if (!isLoaded[0]) {
                    isLoaded[0] = true;
                    String URL_HISTORY = pref.getString("historyScript", "");
                    // If no script is stored, the load stops here with the error snackbar and the
                    // empty state.
                    if (URL_HISTORY.equals("") && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            showErrorOnSnackbar(rvTrend);
                        });
                        setUi(UiState.SHOW_EMPTY_LIST);
                        return;
                    }
                    // Loading this URL can fire onPageFinished again; the flag above keeps that
                    // second call from loading the script a second time.
                    view.loadUrl(URL_HISTORY);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of sub-resources such as images are ignored, and so are errors arriving
                // after the fragment has left its activity; only a failed main page ends the load.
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

        web.loadUrl(Constant.mHistoryUrl);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Loads only while no adapter exists; once showHTML has installed one, showing the
        // fragment again keeps the old list until a swipe refresh.
        if (!hidden && adapter == null) {
            getHistory();
        }
    }

    // on refresh listener
    @Override
    public void onRefresh() {
        getHistory();
    }

    // on click listener
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InfoItemListener) {
            infoItemListener = (InfoItemListener) context;
        } else {
            // The host activity must implement InfoItemListener, because the adapter passes item
            // events to it.
            throw new RuntimeException(context.toString() + " must implement InfoItemListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        infoItemListener = null;
    }

    @SuppressWarnings("unused")
    class MyJavaScriptInterface {
        @JavascriptInterface
        public void showHTML(String json) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                infoItemList = parseList(jsonArray);
            } catch (Exception e) {
                infoItemList = null;
                e.printStackTrace();
            }
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                if (infoItemList != null && infoItemList.size() > 0) {
                    setUi(UiState.SHOW_TREND);
                    // Assigning adapter here is what stops later onHiddenChanged calls from
                    // reloading.
                    adapter = new InfoItemAdapter(getActivity(), infoItemList, false, false, false, null, infoItemListener);
                    rvTrend.setAdapter(adapter);
                } else {
                    setUi(UiState.SHOW_EMPTY_LIST);
                    Log.e(TAG, "result is empty");
                }
            });
        }
    }

}
