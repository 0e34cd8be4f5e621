/*
 * Shows the watch later playlist in a two-column grid, using the same layout as the trending
 * screen. On the first un-hide or any swipe-to-refresh, it shows the loading state and opens the
 * mobile watch later page in a WebView that is never added to the layout. When the page finishes,
 * a script stored under the wlScript preference is loaded into it. showHTML, which page scripts
 * can call through the HtmlViewer bridge, parses a JSON array with parseList and then, on the UI
 * thread, either builds an InfoItemAdapter or shows the empty state. A load error on the main
 * page, a missing script, unparsable text or an empty result all end in SHOW_EMPTY_LIST.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.adapter.InfoItemAdapter;
import com.valnerix.youtube.project.cons.UiState;
import com.valnerix.youtube.project.listener.InfoItemListener;

import java.util.List;

import org.json.JSONArray;
import org.schabi.newpipe.extractor.InfoItem;

public class WLFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private static final String TAG = WLFragment.class.getSimpleName();

    private RelativeLayout toolbarWL;
    private ImageView btnBack;

    private RecyclerView rvWL;
    private SwipeRefreshLayout vRefresh;
    private ProgressBar loading;

    private InfoItemAdapter adapter;

    private InfoItemListener infoItemListener;
    /**
     * Written on the JavaScript bridge thread and read inside runOnUiThread. It is null after a
     * parse failure.
     */
    private List<InfoItem> infoItemList;
    private SharedPreferences pref;
    /**
     * Kept so the previous WebView can be destroyed before a reload creates a new one.
     */
    private WebView webview;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the same layout as TrendFragment, so the grid is looked up under the rv_trend
        // id.
        View view = inflater.inflate(R.layout.frag_trend, container, false);

        init(view);
        initHelper();
        setOnClickListeners(btnBack);

        return view;
    }

    private void initHelper() {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    void init(View view) {
        // The toolbar comes from the host activity's layout, so init throws a NullPointerException
        // if that layout has no view with this id.
        toolbarWL = getActivity().findViewById(R.id.toolbar_wl);
        btnBack = toolbarWL.findViewById(R.id.btn_back);

        rvWL = view.findViewById(R.id.rv_trend);
        rvWL.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        vRefresh = view.findViewById(R.id.v_refresh);
        vRefresh.setOnRefreshListener(this);

        loading = view.findViewById(R.id.loading);
    }

    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    /**
     * SHOW_EMPTY_LIST hides both the grid and the progress bar, which leaves a blank screen. Every
     * other state apart from loading shows the grid.
     */
    public void setUi(UiState state) {
        switch (state) {
            case SHOW_LOADING:
                vRefresh.setRefreshing(false);
                rvWL.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                break;

            case SHOW_EMPTY_LIST:
                rvWL.setVisibility(View.GONE);
                loading.setVisibility(View.GONE);
                break;

            default:
                rvWL.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                break;
        }
    }

    private void getWL() {
        setUi(UiState.SHOW_LOADING);
        loadDataFromWebView();
    }

    private void loadDataFromWebView() {
        // A one-element array gives the anonymous client a flag it can change, since captured
        // locals must be effectively final. Each reload gets a fresh flag, so the script is loaded
        // once per load.
        final boolean[] isLoaded = {false};
        if (webview != null) webview.destroy();
        webview = new WebView(getActivity());
        webview.setVisibility(View.VISIBLE);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.addJavascriptInterface(new MyJavaScriptInterface(), "HtmlViewer");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e(TAG, "onPageFinished: " + url);
                // Any later onPageFinished for this WebView is ignored once the flag is set.
                if (!isLoaded[0]) {
                    isLoaded[0] = true;
                    String js = pref.getString("wlScript", "");
                    if (js.equals("")) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> showErrorOnSnackbar(rvWL));
                        }
                        // WebViewClient callbacks run on the UI thread, so setUi can touch views
                        // here directly.
                        setUi(UiState.SHOW_EMPTY_LIST);
                        return;
                    }
                    //inject the javascript
                    view.loadUrl(js);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Subresource failures are ignored, and so are failures after the fragment has
                // detached. Only a failed main page shows the toast and the empty state.
                if (!request.isForMainFrame() || getActivity() == null) return;
                String data = error.toString();
                Log.e(TAG, "onReceivedError: " + data);
                Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                setUi(UiState.SHOW_EMPTY_LIST);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame() || getActivity() == null) return;
                String data = errorResponse.toString();
                Log.e(TAG, "onReceivedHttpError: " + data);
                Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                setUi(UiState.SHOW_EMPTY_LIST);
            }
        });
        webview.loadUrl("https://m.youtube.com/playlist?list=WL");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Only a show that finds no adapter starts a load. After a failure or an empty result the
        // adapter stays null, so the next show tries again.
        if (!hidden && adapter == null) getWL();
    }

    @Override
    public void onRefresh() {
        getWL();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back button in the activity's toolbar hands control to the activity's own back
            // handling.
            case R.id.btn_back:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
        }
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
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
        infoItemListener = null;
    }

    class MyJavaScriptInterface {
        @JavascriptInterface
        public void showHTML(String html) {
            // A malformed payload, or one that is not an array, leaves infoItemList null. The UI
            // step below treats that the same as an empty list.
            try {
                JSONArray json = new JSONArray(html);
                infoItemList = parseList(json);
            } catch (Exception e) {
                infoItemList = null;
                e.printStackTrace();
            }

            // If the fragment has detached, the parsed list is kept but the screen is not updated.
            if (getActivity() == null) return;

            getActivity().runOnUiThread(() -> {
                // Only a non-empty list replaces the adapter. Setting the adapter also stops
                // onHiddenChanged from reloading on later shows.
                if (infoItemList != null && infoItemList.size() > 0) {
                    setUi(UiState.SHOW_TREND);
                    adapter = new InfoItemAdapter(getActivity(), infoItemList, false,
                            false, false, null,
                            infoItemListener
                    );
                    rvWL.setAdapter(adapter);
                } else {
                    setUi(UiState.SHOW_EMPTY_LIST);
                    Log.e(TAG, "result is empty");
                }
            });
        }
    }
}
