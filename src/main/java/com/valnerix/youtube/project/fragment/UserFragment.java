/*
 * Shows the stored account's email, title and cover image from shared preferences, or a sign-in
 * prompt when none can be read, and routes taps on its sections to the host UserListener. After
 * AccountUtil signs in, a WebView that is never added to the layout opens the mobile library page.
 * When that page finishes, its cookies are saved to preferences and given to DownloaderImpl, and a
 * script stored under the userScript preference is loaded into it. showHTML, which page scripts
 * can call through the HtmlViewer bridge, stores the parsed Account and the logged flag and then
 * redraws the view.
 */
package com.valnerix.youtube.project.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.valnerix.youtube.R;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.listener.UserListener;
import com.valnerix.youtube.project.model.Account;
import com.valnerix.youtube.project.newpipe_util.DownloaderImpl;
import com.valnerix.youtube.project.util.AccountUtil;

import org.json.JSONObject;

public class UserFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = UserFragment.class.getSimpleName();
    private ImageView userCover;
    private TextView secSync;
    private LinearLayout secSettings;
    private LinearLayout secLogout;
    private TextView btnSignIn;
    private LinearLayout secShareApp;
    private SharedPreferences pref;
    private TextView txtDescription;

    private UserListener userListener;
    private FrameLayout secWL;
    private FrameLayout secHistory;
    /**
     * Makes sure the user script is loaded only on the first finished page of a sync. It is reset
     * at the start of each LoadDataFromWebView.
     */
    private boolean isLoaded;

    /**
     * Because it is static, the last matched cookie string is shared by every instance of this
     * fragment for the life of the process.
     */
    private static String foundCookies = "";
    private FrameLayout secPlaylists;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_user, container, false);
        init(view);
        // initHelper must run before checkLogin and setUserData, because both read pref.
        initHelper();
        checkLogin();
        setUserData();
        setOnClickListeners(secSettings, secShareApp, secLogout, btnSignIn, secWL,
                secHistory, secPlaylists);
        return view;
    }

    /**
     * Expects pref_account to hold a JSON object with cover, email and title strings. When nothing
     * is stored or a field is missing, parsing throws and the catch shows the sign-in text with
     * the default user icon.
     */
    public void setUserData() {
        String account = pref.getString(Constant.pref_account, "");
        try {
            JSONObject json = new JSONObject(account);
            String imageUrl = json.getString("cover");
            // The description has two lines, with the email above the title.
            String name = json.getString("email") + "\n" + json.getString("title");
            txtDescription.setText(name);
            Glide.with(getActivity())
                    .load(imageUrl)
                    .centerInside()
                    .skipMemoryCache(false)
                    .into(userCover);

        } catch (Exception e) {
            txtDescription.setText(R.string.txt_signin_desc);
            Glide.with(getActivity())
                    .load(R.drawable.ic_user_black)
                    .centerInside()
                    .skipMemoryCache(false)
                    .into(userCover);
        }
    }

    private void checkLogin() {
        // The pref_logged flag alone decides which control shows. When it is set, logout shows and
        // sign-in hides, and the reverse otherwise.
        if (pref.getBoolean(Constant.pref_logged, false)) {
            btnSignIn.setVisibility(View.GONE);
            secLogout.setVisibility(View.VISIBLE);
        } else {
            btnSignIn.setVisibility(View.VISIBLE);
            secLogout.setVisibility(View.GONE);
        }
    }

    private void initHelper() {
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    void init(View view) {
        userCover = view.findViewById(R.id.user_cover);
        secSync = view.findViewById(R.id.sec_sync);
        secSettings = view.findViewById(R.id.sec_settings);
        secLogout = view.findViewById(R.id.sec_logout);
        btnSignIn = view.findViewById(R.id.btn_sign_in);
        secShareApp = view.findViewById(R.id.sec_share_app);
        txtDescription = view.findViewById(R.id.txt_description);
        secWL = view.findViewById(R.id.sec_wl);
        secHistory = view.findViewById(R.id.sec_history);
        secPlaylists = view.findViewById(R.id.sec_playlists);
    }

    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sec_playlists:
                // Playlists, watch later and history do nothing unless the logged flag is set.
                // Settings and share work either way.
                if (pref.getBoolean(Constant.pref_logged, false)) {
                    userListener.onClickPlaylists();
                }
                break;

            case R.id.sec_wl:
                if (pref.getBoolean(Constant.pref_logged, false)) {
                    userListener.onClickWL();
                }
                break;

            case R.id.sec_history:
                if (pref.getBoolean(Constant.pref_logged, false)) {
                    userListener.onClickHistory();
                }
                break;

            case R.id.sec_settings:
                userListener.onClickSettings();
                break;

            case R.id.sec_share_app:
                // With no activity the share chooser can't be started, so the click is ignored.
                if (getActivity() == null) return;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.txt_share_app));
                getActivity().startActivity(Intent.createChooser(shareIntent, getActivity().getResources().getString(R.string.txt_share_with)));
                break;

            case R.id.btn_sign_in:
                // Once AccountUtil calls back, the sync indicator stays visible until showHTML or
                // a missing script hides it. The callback's argument is not used here.
                AccountUtil.login(getActivity(), (is_logged) -> {
                    secSync.setVisibility(View.VISIBLE);
                    LoadDataFromWebView();
                });
                break;

            case R.id.sec_logout:
                // Logout redraws the screen with checkLogin and setUserData, from whatever
                // AccountUtil left in the preferences.
                AccountUtil.logout(getActivity(), (is_logged) -> {
                    checkLogin();
                    setUserData();
                });
                break;
        }
    }

    private void LoadDataFromWebView() {
        isLoaded = false;
        // The WebView is created from the activity but never attached to a layout. It exists only
        // to load the page so its cookies and the injected script take effect.
        WebView webview = new WebView(getActivity());
        webview.setVisibility(View.VISIBLE);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // Page scripts can reach showHTML on this object as window.HtmlViewer.
        webview.addJavascriptInterface(new MyJavaScriptInterface(), "HtmlViewer");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e(TAG, "onPageFinished: " + url);
                // Cookies are checked on every finished page, including redirects, not only on the
                // first one.
                handleCookies(url);
                if (!isLoaded) {
                    isLoaded = true;
                    // When no script is stored under userScript, the sync stops with the error
                    // snackbar and the indicator is hidden. Otherwise the stored string is passed
                    // to loadUrl on the current page.
                    String js = pref.getString("userScript", "");
                    if (js.equals("")) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> showErrorOnSnackbar(userCover));
                        }
                        secSync.setVisibility(View.GONE);
                        return;
                    }
                    //inject the javascript
                    view.loadUrl(js);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of subresources are ignored. A toast appears only when the main page
                // itself fails.
                if (!request.isForMainFrame()) return;
                String data = error.toString();
                Log.e(TAG, "onReceivedError: " + data);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame()) return;
                String data = errorResponse.toString();
                Log.e(TAG, "onReceivedHttpError: " + data);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        });
        webview.loadUrl("https://m.youtube.com/feed/library");
    }

    /**
     * Returns null when the text is not a JSON object with title, email and cover strings.
     * showHTML turns that null into a logged-out state.
     */
    private Account getUserInfo(String html) {
        Account user = null;
        try {
            JSONObject json = new JSONObject(html);
            String name = json.getString("title");
            String email = json.getString("email");
            String image = json.getString("cover");

            user = new Account(name, email, image);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    private void handleCookies(String url) {
        // CookieManager returns all cookies stored for the URL as one string, or null when there
        // are none.
        String cookies = CookieManager.getInstance().getCookie(url);
        Log.d(TAG, "handleCookies: url=" + url + "; cookies=" + ((cookies == null) ? "null" : "present"));
        if (cookies == null) return;
        addYoutubeCookies(cookies);
    }

    private void addYoutubeCookies(String url) {
        // A cookie string is kept only if it contains one of these three names. All others are
        // skipped without a log.
        boolean isYoutube = url.contains("s_gl=") || url.contains("goojf=") || url.contains("VISITOR_INFO1_LIVE=");
        if (isYoutube) {
            addCookie(url);
        }
    }

    private void addCookie(String cookie) {
        // the cookie header holds every current cookie of the page
        foundCookies = cookie;

        if (!foundCookies.isEmpty()) {
            pref.edit()
                    .putString(Constant.pref_cookies, foundCookies)
                    .apply();
            // The same string is saved under pref_cookies and set on the shared downloader under
            // the recaptcha_cookies key.
            DownloaderImpl.getInstance().setCookie("recaptcha_cookies", foundCookies);
            Log.e(TAG, "cookies saved");
        }
    }

    class MyJavaScriptInterface {
        @JavascriptInterface
        public void showHTML(String html) {
            Account account = getUserInfo(html);
            // A null Account, from unparsable text, records a logged-out state and clears the
            // stored account.
            pref.edit()
                    .putBoolean(Constant.pref_logged, account != null)
                    .putString(Constant.pref_account, account != null ? account.toString() : "")
                    .apply();

            // If the fragment has detached, the preferences are still updated and only the view
            // refresh is skipped.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                secSync.setVisibility(View.GONE);
                setUserData();
                checkLogin();
            });
        }
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        // The host activity must implement UserListener, or attaching fails at once with a
        // RuntimeException.
        if (!(context instanceof UserListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement UserListener");
        } else {
            userListener = (UserListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        userListener = null;
    }
}
