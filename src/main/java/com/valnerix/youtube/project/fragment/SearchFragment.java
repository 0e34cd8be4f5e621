/*
 * Runs the search screen. Typing in the activity's search toolbar builds a suggestion list from
 * stored search history plus remote suggestions, and submitting a query runs a search whose first
 * page fills a result list that grows as the user scrolls. Network calls run through RxJava on an
 * IO thread and deliver results on the main thread. Each new search or suggestion request disposes
 * the one before it, so at most one of each stays alive. The shared isLoading flag stops typing,
 * submitting, paging and refresh from starting new work while a search or page load runs.
 */
package com.valnerix.youtube.project.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.valnerix.youtube.project.cons.UiState;
import com.valnerix.youtube.project.db.SQLite;
import com.valnerix.youtube.project.helper.Helper;
import com.valnerix.youtube.project.listener.InfoItemListener;
import com.valnerix.youtube.project.model.SearchHistoryItem;
import com.valnerix.youtube.project.newpipe_util.ExtractorHelper;
import com.valnerix.youtube.project.newpipe_util.OnScrollBelowItemsListener;
import com.valnerix.youtube.project.newpipe_util.SuggestionItem;
import com.valnerix.youtube.project.newpipe_util.SuggestionListAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.search.SearchInfo;

public class SearchFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = SearchFragment.class.getSimpleName();
    private static final int SUGGESTIONS_DEBOUNCE = 100;
    private InfoItemAdapter adapter;
    private InfoItemListener infoItemListener;
    private LinearLayoutManager llm;
    private LinearLayoutManager llmSug;
    private RecyclerView rvSearch;
    private RecyclerView rvSuggest;
    private EditText txtSearch;
    private ImageView btnClear;
    private ImageView btnBack;
    private RelativeLayout toolbarSearch;
    private ProgressBar loading;
    private SwipeRefreshLayout vRefresh;
    /**
     * Page token from the latest result; hasMoreItems checks it and getMoreSearchItems fetches
     * from it, and every page load replaces it.
     */
    private Page nextPage;
    /**
     * The filters are only read here and are passed unchanged to the first-page and next-page
     * requests, so paging uses the same filters as the search that began it.
     */
    private String[] contentFilter = {};
    private String sortFilter = "";
    /**
     * Last submitted query, reused by paging and pull-to-refresh; the clear button empties it,
     * after which a refresh does nothing.
     */
    private String searchString = "";
    /**
     * True from the start of a search or page request until its result or error arrives; while
     * set, search, paging and suggestion lookups are skipped.
     */
    private boolean isLoading = false;
    private Disposable searchDisposable;
    private Disposable suggestionDisposable;
    private SuggestionListAdapter suggestionListAdapter;
    private BottomNavigationView bottomNav;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.frag_search, container, false);
        // init must run first, because it looks up the toolbar buttons that the next call
        // registers.
        init(v);
        setOnClickListeners(btnClear, btnBack);
        return v;
    }

    // Hides the bottom navigation while the soft keyboard takes more than 15% of the screen
    private void setNavBarVisibility(View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect rect = new Rect();
            view.getWindowVisibleDisplayFrame(rect);
            int screenHeight = view.getRootView().getHeight();
            if (screenHeight - rect.bottom > (screenHeight * 0.15)) {
                Log.e(TAG, "GONE: ");
                bottomNav.setVisibility(View.GONE);
            } else {
                Log.e(TAG, "VISIBLE: ");
                bottomNav.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The search runs before the text is set: search sets isLoading, so the text change that
        // follows skips a needless suggestion lookup.
        suggestionListAdapter.setListener(item -> {
            search(item.getQuery());
            txtSearch.setText(item.getQuery());
            // Moves the cursor to the end of the inserted query.
            txtSearch.setSelection(txtSearch.getText().length());
        });
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                if (input.length() > 0) {
                    btnClear.setVisibility(View.VISIBLE);
                } else {
                    btnClear.setVisibility(View.GONE);
                }

                // While a search is loading, only the clear button reacts to typing.
                if (!isLoading) {
                    List<SuggestionItem> items = new ArrayList<>();

                    // An empty box shows the full history and returns before any remote request is
                    // made.
                    if (input.isEmpty()) {
                        setOnlyHistoryItems();
                        return;
                    } else {
                        // History matches go first, each with its stored uid and a true flag.
                        // Remote suggestions are appended later with -1 and false, so history
                        // entries always come before remote ones.
                        for (SearchHistoryItem item : SQLite.getInstance(getActivity())
                                .getSearchHistoryItemListByText(input)) {
                            Log.e(TAG, "searchHistory: " + item.getText());
                            items.add(new SuggestionItem(item.getUid(), true, item.getText()));
                        }
                    }

                    // Drops the request for older text so that its late reply cannot overwrite
                    // suggestions for the current text.
                    if (suggestionDisposable != null) suggestionDisposable.dispose();
                    suggestionDisposable = ExtractorHelper.suggestionsFor(Constant.YoutubeServiceId, s.toString())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(suggested -> {

                                for (String sug : suggested) {
                                    items.add(new SuggestionItem(-1, false, sug));
                                }
                                // History matches for this input appear only once the remote
                                // suggestions arrive.
                                getSuggestions(items);
                    }, SearchFragment.this::onError);
                }
            }
        });
        // Returning true consumes the keyboard action for a non-empty query; an empty query
        // returns false and leaves the action to default handling.
        txtSearch.setOnEditorActionListener((v, actionId, event) -> {
            String query = txtSearch.getText().toString();
            if (!query.isEmpty()) {
                search(query);
                return true;
            }
            return false;
        });
        // Reaching the bottom of the results list triggers the next-page load.
        rvSearch.addOnScrollListener(new OnScrollBelowItemsListener() {
            @Override
            public void onScrolledDown(RecyclerView recyclerView) {
                onScrollToBottom();
            }
        });
    }

    /**
     * Fills the suggestion list from the whole stored history without a network request, as used
     * for an empty search box.
     */
    private void setOnlyHistoryItems() {
        List<SuggestionItem> items = new ArrayList<>();
        for (SearchHistoryItem item : SQLite.getInstance(getActivity())
                .getSearchHistoryItemList()) {
            items.add(new SuggestionItem(item.getUid(), true, item.getText()));
        }
        getSuggestions(items);
    }

    private void onScrollToBottom() {
        // A page load starts only when the last result reported more items and nothing is already
        // loading.
        if (hasMoreItems(nextPage) && !isLoading) {
            loadMoreItems();
        }
    }

    private void loadMoreItems() {
        // A null page or an empty page URL means there is nothing more to fetch.
        if (nextPage != null && !nextPage.getUrl().isEmpty()) {
            if (searchDisposable != null) {
                searchDisposable.dispose();
            }

            // Set before subscribing so that repeated scroll callbacks cannot start duplicate page
            // requests.
            isLoading = true;

            searchDisposable = ExtractorHelper.getMoreSearchItems(Constant.YoutubeServiceId, searchString, Arrays.asList(contentFilter), sortFilter, nextPage)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnEvent((result, throwable) -> {
                        if (throwable != null) {
                            RxJavaPlugins.onError(throwable);
                        }
                        if (throwable != null && throwable.getMessage() != null) {
                            Log.e(TAG, throwable.getMessage());
                        }
                    })
                    .subscribe(this::getResultNextPage, throwable -> {
                        // Clearing the flag lets a later scroll retry, since nextPage stays
                        // unchanged after a failure.
                        isLoading = false;
                        onError(throwable);
                    });

        }
    }

    @Override
    void init(View v) {
        // The search box and its buttons live in the activity's toolbar, not in this fragment's
        // view, so they are found through getActivity().
        toolbarSearch = getActivity().findViewById(R.id.toolbar_search);
        bottomNav = getActivity().findViewById(R.id.bottom_nav);
        txtSearch = toolbarSearch.findViewById(R.id.txt_search);
        btnBack = toolbarSearch.findViewById(R.id.btn_back);
        btnClear = toolbarSearch.findViewById(R.id.btn_clear);

        vRefresh = v.findViewById(R.id.v_refresh);
        vRefresh.setOnRefreshListener(this);

        loading = v.findViewById(R.id.loading);
        rvSearch = v.findViewById(R.id.rv_search);
        rvSuggest = v.findViewById(R.id.rv_suggest);
        // The adapter is created in onAttach, which runs before this view setup.
        rvSuggest.setAdapter(suggestionListAdapter);

        llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvSearch.setLayoutManager(llm);

        llmSug = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvSuggest.setLayoutManager(llmSug);
    }

    private void getSuggestions(final List<SuggestionItem> suggestions) {
        Log.d(TAG, "getSuggestions() called with: suggestions = [" + suggestions + "]");
        // Scrolls back to the top and posts the new items to the list's message queue, so they are
        // set after the current layout work.
        rvSuggest.smoothScrollToPosition(0);
        rvSuggest.post(() -> suggestionListAdapter.setItems(suggestions));

        setUi(UiState.SHOW_SUGGESTIONS);
    }

    private void search(String query) {

        // A request already running wins; new queries are dropped, not queued.
        if (isLoading) return;
        if (query == null) {
            // A null query only stops the refresh spinner and progress bar; list visibility is
            // left as it was.
            setUiBlank();
            return;
        }

        setUi(UiState.SHOW_LOADING);

        searchString = query;
        // Every call records the query in history, including a pull-to-refresh of the same query.
        SQLite.getInstance(getActivity()).insertSearchHistoryItem(searchString);
        Helper.getInstance(getActivity()).hideKeyboard(txtSearch);
        startLoading(searchString);

    }

    private void setUiBlank() {
        vRefresh.setRefreshing(false);
        loading.setVisibility(View.GONE);
    }

    private void setUi(UiState state) {
        switch (state) {
            case SHOW_LOADING:
                // Only SHOW_LOADING stops the refresh spinner, because the progress bar takes
                // over; the other states leave the spinner as it is.
                vRefresh.setRefreshing(false);
                rvSearch.setVisibility(View.GONE);
                rvSuggest.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                break;
            case SHOW_SUGGESTIONS:
                rvSearch.setVisibility(View.GONE);
                rvSuggest.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                break;
            case SHOW_SEARCH:
                rvSearch.setVisibility(View.VISIBLE);
                rvSuggest.setVisibility(View.GONE);
                loading.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Disposes the running search and the pending suggestion request, so neither can replace or
     * cover this search's results.
     */
    public void startLoading(String q) {
        isLoading = true;

        if (searchDisposable != null) searchDisposable.dispose();
        if (suggestionDisposable != null) suggestionDisposable.dispose();

        searchDisposable = ExtractorHelper.searchFor(Constant.YoutubeServiceId, q,
                Arrays.asList(contentFilter), sortFilter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::getResultFirstPage, throwable -> {
                    // On failure the flag is cleared and the indicators are hidden, so the user
                    // can submit again.
                    isLoading = false;
                    setUiBlank();
                    showErrorOnSnackbar(rvSearch);
                    onError(throwable);
                });
    }

    private void getResultFirstPage(final SearchInfo result) {
        isLoading = false;

        setUi(UiState.SHOW_SEARCH);

        // nextPage is stored even when no items came back.
        nextPage = result.getNextPage();
        if (!result.getRelatedItems().isEmpty()) {
            // A new adapter replaces the old list for each first page; hasMoreItems tells it
            // whether further pages follow.
            adapter = new InfoItemAdapter(getActivity(), result.getRelatedItems(),
                    true, false, hasMoreItems(nextPage),null, infoItemListener);
            rvSearch.setAdapter(adapter);
        } else {
            rvSearch.setAdapter(null);
            Log.e(TAG, "result is empty");
        }
    }

    /**
     * Appends a page to the adapter built from the first page and passes along whether more pages
     * follow.
     */
    public void getResultNextPage(final ListExtractor.InfoItemsPage result) {
        isLoading = false;

        nextPage = result.getNextPage();
        Log.e(TAG, nextPage + " <--------, " + result.getItems().size());

        adapter.addInfoItemList(result.getItems(), hasMoreItems(nextPage));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_clear:
                // Emptying the box fires afterTextChanged, which shows the full history unless a
                // search is loading.
                searchString = "";
                txtSearch.setText("");
                break;
            case R.id.btn_back:
                // Back returns to the results list and hides the suggestions.
                setUi(UiState.SHOW_SEARCH);
                break;
        }
    }

    @Override
    public void onRefresh() {
        // With no query to repeat, only the spinner is stopped.
        if (searchString.equals("")) {
            vRefresh.setRefreshing(false);
            return;
        }
        search(searchString);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible, focuses the search box and shows history when there is no current
        // query.
        if (!hidden) {
            txtSearch.requestFocus();

            if (searchString.equals("")) {
                setOnlyHistoryItems();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing here keeps result callbacks from touching views after the view is destroyed.
        if (searchDisposable != null) searchDisposable.dispose();
        if (suggestionDisposable != null) suggestionDisposable.dispose();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Created here so that init can attach it to the suggestion list once the view is built.
        suggestionListAdapter = new SuggestionListAdapter(context);
        suggestionListAdapter.setShowSuggestionHistory(true);

        // The host activity must implement InfoItemListener, which receives result item events;
        // otherwise attaching fails with an exception.
        if (context instanceof InfoItemListener) {
            infoItemListener = (InfoItemListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement InfoItemListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached activity is not held.
        infoItemListener = null;
    }

}
