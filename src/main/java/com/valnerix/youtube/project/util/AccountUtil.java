/*
 * Drives account sign-in and sign-out through dialogs. login and refreshPage each build a dialog
 * from lay_login_dialog, give its WebView a client that hides the page behind a progress bar while
 * loading, turn on JavaScript and DOM storage, and load a URL; login reports success through its
 * listener once the account page is reached. logout asks for confirmation, resets the stored login
 * preferences, wipes WebView cookies through clearCookies and then notifies its listener. Both
 * dialog methods write the same static webView and loginDialog fields, so the page callbacks act
 * on whichever dialog was built last.
 */
package com.valnerix.youtube.project.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valnerix.youtube.R;
import com.valnerix.youtube.project.cons.Constant;

public class AccountUtil {

    private static final String TAG = "AccountUtil";

    private static Context context_;
    /**
     * Set by login from its arguments.
     */
    private static View.OnClickListener listener_;
    /**
     * Replaced by each refreshPage or login call with the WebView of the newly built dialog.
     */
    private static WebView webView;
    private static String foundCookies = "";
    /**
     * Start page that login loads.
     */
    private static String login_url = "https://accounts.google.com/";
    /**
     * The page callbacks read this field rather than a local, so they reach the most recently
     * built dialog.
     */
    private static MaterialDialog loginDialog;

    /**
     * Shows url in a dialog that cannot be canceled until a page finishes loading; listener runs
     * if the user cancels it after that.
     */
    public static void refreshPage(Context context, String url, DialogInterface.OnCancelListener listener) {
        loginDialog = new MaterialDialog.Builder(context)
                .customView(R.layout.lay_login_dialog, false)
                .backgroundColorRes(R.color.colorPrimary)
                .build();
        RelativeLayout contentLayout = (RelativeLayout) loginDialog.getCustomView();

        loginDialog.setOnCancelListener(listener);

        // If the dialog has no custom view or the layout has no web_view, nothing is loaded and no
        // dialog is shown.
        if (contentLayout != null) {
            webView = contentLayout.findViewById(R.id.web_view);
            ProgressBar progressBar = contentLayout.findViewById(R.id.progress_bar);

            if (webView != null) {
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // While a page loads the WebView is hidden and the progress bar shown;
                        // onPageFinished reverses this.
                        progressBar.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        progressBar.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        // Lifts the lock set just before show(); later finished pages set it
                        // again.
                        loginDialog.setCancelable(true);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Delegates to the default, so links keep loading inside this WebView.
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                });
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.loadUrl(url);
                // Set after loadUrl but before show, so the dialog is locked from its first
                // appearance.
                loginDialog.setCancelable(false);
                loginDialog.show();
            }
        }
    }

    /**
     * Confirms before signing out; the negative button only closes the dialog.
     */
    public static void logout(Context context, View.OnClickListener listener) {
        new MaterialDialog.Builder(context)
                .title(R.string.txt_log_out)
                .backgroundColorRes(R.color.colorPrimary)
                .content(R.string.txt_question_logout)
                .negativeColorRes(R.color.colorGray)
                .negativeText(R.string.txt_cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveColorRes(R.color.colorRed)
                .positiveText(R.string.txt_log_out)
                .negativeColorRes(R.color.colorText)
                .onPositive((dialog, which) -> {
                    // Marks the user logged out and blanks the stored account and cookie strings;
                    // apply() writes asynchronously.
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putBoolean(Constant.pref_logged, false)
                            .putString(Constant.pref_account, "")
                            .putString(Constant.pref_cookies, "")
                            .apply();
                    clearCookies(context);
                    dialog.dismiss();

                    // The listener receives a null View, so it must not use its argument.
                    listener.onClick(null);
                })
                .show();
    }

    /**
     * Loads login_url and treats reaching the account page as a successful sign-in.
     */
    public static void login(Context context, View.OnClickListener listener) {
        // One-element array so the anonymous client can change a flag captured from this method;
        // it keeps the success callback to a single run even if the account page finishes loading
        // again.
        final boolean[] isLoaded = {false};

        context_ = context;
        listener_ = listener;
        loginDialog = new MaterialDialog.Builder(context)
                .customView(R.layout.lay_login_dialog, false)
                .backgroundColorRes(R.color.colorPrimary)
                .build();
        RelativeLayout contentLayout = (RelativeLayout) loginDialog.getCustomView();

        if (contentLayout != null) {
            webView = contentLayout.findViewById(R.id.web_view);
            ProgressBar progressBar = contentLayout.findViewById(R.id.progress_bar);

            if (webView != null) {
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        progressBar.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        progressBar.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);

                        if (url.equals("https://myaccount.google.com/") && !isLoaded[0]) {
                            isLoaded[0] = true;

                            // The listener runs before the dialog is dismissed, again with a null
                            // View.
                            listener.onClick(null);
                            loginDialog.dismiss();
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                });
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.loadUrl(login_url);
                // Unlike refreshPage, this dialog stays cancelable and gets no cancel listener
                // here.
                loginDialog.show();
            }
        }
    }

    /**
     * Removes every WebView cookie, choosing the API by platform level.
     */
    @SuppressWarnings("deprecation")
    public static void clearCookies(Context context) {
        // From LOLLIPOP_MR1 on, removal is asynchronous and its callback flushes the emptied store
        // to persistent storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d(TAG, "Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieManager.getInstance().removeAllCookies(
                    aBoolean -> CookieManager.getInstance().flush());
        } else {
            Log.d(TAG, "Using clearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP_MR1);
            // Older path: removal runs between CookieSyncManager start and stop, and sync() pushes
            // the change to storage.
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }
}
