package com.valnerix.youtube.project.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.jzvd.Jzvd;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valnerix.youtube.R;
import com.valnerix.youtube.project.app.App;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.dialog.DownloadDialog;
import com.valnerix.youtube.project.fragment.ChannelFragment;
import com.valnerix.youtube.project.fragment.DownloadFragment;
import com.valnerix.youtube.project.fragment.HistoryFragment;
import com.valnerix.youtube.project.fragment.HomeFragment;
import com.valnerix.youtube.project.fragment.PlaylistFragment;
import com.valnerix.youtube.project.fragment.PlaylistsFragment;
import com.valnerix.youtube.project.fragment.SearchFragment;
import com.valnerix.youtube.project.fragment.SettingsFragment;
import com.valnerix.youtube.project.fragment.TrendFragment;
import com.valnerix.youtube.project.fragment.UserFragment;
import com.valnerix.youtube.project.fragment.WLFragment;
import com.valnerix.youtube.project.helper.Helper;
import com.valnerix.youtube.project.holder.AudioPlaylistHolder;
import com.valnerix.youtube.project.holder.FragmentStateHolder;
import com.valnerix.youtube.project.listener.InfoItemListener;
import com.valnerix.youtube.project.listener.UserListener;
import com.valnerix.youtube.project.model.DownloadItem;
import com.valnerix.youtube.project.service.DownloadService;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main screen that keeps every section fragment in one container and switches between them by
 * hiding all but one, with a matching toolbar for each. Fragments and list adapters call back into
 * it for item clicks; of the MediaPlayer callbacks, only onPrepared does anything.
 */
public class MainActivity extends AppCompatActivity implements UserListener,
        InfoItemListener,
        BottomNavigationView.OnNavigationItemSelectedListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = "MainActivity";

    private SharedPreferences pref;
    private AdView bannerView;
    /**
     * Only the latest opened playlist is kept; onBackPressed uses it to rebuild the playlist
     * screen's arguments, so after a nested playlist, back restores the newest one.
     */
    private PlaylistInfoItem lastPlaylistItem;

    // ********** Views **********
    private AppBarLayout appBarLay;
    private BottomNavigationView bottomNavMenu;
    private FrameLayout sectionAds;

    // ********** Fragments *********
    private Fragment homeFragment = new HomeFragment();
    private Fragment trendFragment = new TrendFragment();
    private Fragment searchFragment = new SearchFragment();
    private Fragment channelFragment = new ChannelFragment();
    private Fragment playlistFragment = new PlaylistFragment();
    private Fragment downloadFragment = new DownloadFragment();
    private Fragment userFragment = new UserFragment();
    private Fragment settingsFragment = new SettingsFragment();
    private Fragment wlFragment = new WLFragment();
    private Fragment playlistsFragment = new PlaylistsFragment();
    private Fragment historyFragment = new HistoryFragment();

    /**
     * Holds the same instances as the fields above; showFragment only looks at fragments in this
     * list, so a fragment left out of addFragments can never be shown or hidden.
     */
    private List<Fragment> fragmentList;

    // ********* Toolbars **********
    private RelativeLayout toolbarSearch;
    private RelativeLayout toolbarTrend;
    private RelativeLayout toolbarChannel;
    private RelativeLayout toolbarHome;
    private RelativeLayout toolbarPlaylist;
    private RelativeLayout toolbarDownload;
    private RelativeLayout toolbarUser;
    private RelativeLayout toolbarSettings;
    private RelativeLayout toolbarWl;
    private RelativeLayout toolbarHistory;
    private RelativeLayout toolbarPlaylists;

    private List<RelativeLayout> toolbarList;

    /**
     * The order matters: views must exist before the toolbar and fragment lists are built, and the
     * fragments must be added by loadAllViews before showHomeFragment can find them by tag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // on the launcher start: open the update screen if the last update data asks for it,
        // and fetch the update data again
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            boolean isUpdateOpened = openUpdateIfExist();
            // The fetch runs before the early return, so fresh data is stored even when the update
            // screen opens. Each launch acts on what an earlier launch stored, never on this
            // fetch.
            getUpdateData();
            // The activity is already finishing here, so setContentView and all setup below must
            // be skipped; the field views stay null.
            if (isUpdateOpened) return;
        }
        setContentView(R.layout.activity_main);
        initComponents();
        initHelper();

        // validate permission and if was granted then start service
        if (!Helper.isReadWritePermissionGranted(this))
            Helper.sendStoragePermissionRequest(this,
                    Constant.REQUEST_CODE_START_DOWNLOAD_SERVICE);
        else startDownloadServiceForClipboard();

        // add fragments and toolbars
        addFragments(
                homeFragment,
                trendFragment,
                channelFragment,
                playlistFragment,
                searchFragment,
                downloadFragment,
                userFragment,
                settingsFragment,
                wlFragment,
                historyFragment,
                playlistsFragment
        );
        addToolbars(
                toolbarTrend,
                toolbarSearch,
                toolbarChannel,
                toolbarHome,
                toolbarPlaylist,
                toolbarDownload,
                toolbarUser,
                toolbarSettings,
                toolbarWl,
                toolbarHistory,
                toolbarPlaylists
        );
        // load all views
        loadAllViews();

        // show home fragment
        showHomeFragment(new Bundle());

        // send analitics data
        sendAnaliticsData();

        // show ads
        showAds();
    }

    /**
     * Asynchronous, with its result used only on a later launch. Missing keys are stored as "" or
     * 0 or false, except the skip flag, which defaults to true, the same default openUpdateIfExist
     * reads. Any failure, including a null body from a non-successful response, is only logged and
     * leaves the stored values as they were.
     */
    private void getUpdateData() {
        App.getYouTubeApi().getUpdateData().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject data = new JSONObject(response.body().string());
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString(Constant.TAG_NOTIFICATION_MESSAGE, data.optString(Constant.TAG_NOTIFICATION_MESSAGE))
                            .putString(Constant.TAG_HISTORY_SCRIPT, data.optString(Constant.TAG_HISTORY_SCRIPT))
                            .putString(Constant.TAG_WL_SCRIPT, data.optString(Constant.TAG_WL_SCRIPT))
                            .putString(Constant.TAG_PLAYLIST_ITEM_SCRIPT, data.optString(Constant.TAG_PLAYLIST_ITEM_SCRIPT))
                            .putString(Constant.TAG_PLAYLISTS_SCRIPT, data.optString(Constant.TAG_PLAYLISTS_SCRIPT))
                            .putString(Constant.TAG_USER_SCRIPT, data.optString(Constant.TAG_USER_SCRIPT))
                            .putInt(Constant.TAG_LAST_APP_VERSION_CODE, data.optInt(Constant.TAG_LAST_APP_VERSION_CODE))
                            .putString(Constant.TAG_LAST_APP_URL, data.optString(Constant.TAG_LAST_APP_URL))
                            .putString(Constant.TAG_LAST_APP_ID, data.optString(Constant.TAG_LAST_APP_ID))
                            .putBoolean(Constant.TAG_LAST_APP_IS_APK, data.optBoolean(Constant.TAG_LAST_APP_IS_APK))
                            .putString(Constant.TAG_LAST_APP_NEWS, data.optString(Constant.TAG_LAST_APP_NEWS))
                            .putString(Constant.TAG_UPDATE_URL, data.optString(Constant.TAG_UPDATE_URL))
                            .putBoolean(Constant.TAG_UPDATE_SKIP_VISIBILITY, data.optBoolean(Constant.TAG_UPDATE_SKIP_VISIBILITY, true))
                            .putString(Constant.TAG_CHAMELEON, data.optString(Constant.TAG_CHAMELEON))
                            .apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Returns true only when it has started UpdateActivity and finished this activity. A newer
     * version takes priority over the stored chameleon data.
     */
    private boolean openUpdateIfExist() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = new Intent(this, UpdateActivity.class);
        int versionCode;
        try {
            // If the app's own package isn't found, the normal start goes on.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        String chameleonData = pref.getString(Constant.TAG_CHAMELEON, "");
        // The default 0 means nothing has been fetched yet. With any positive installed code it
        // never opens the screen. For example, stored 42 against installed 41 opens it, while 41
        // against 41 does not.
        if (pref.getInt(Constant.TAG_LAST_APP_VERSION_CODE, 0) > versionCode) {
            // a newer version: the update screen
            String url = pref.getString(Constant.TAG_LAST_APP_URL, "");
            String storeUrl = pref.getString(Constant.TAG_UPDATE_URL, "");
            // Each visibility flag follows whether its url is non-empty. For a url ending in
            // /files/app.apk, the apk name is app.apk.
            intent.setAction("update")
                    .putExtra("defaultIsVisible", !url.isEmpty())
                    .putExtra("defaultIsApk", pref.getBoolean(Constant.TAG_LAST_APP_IS_APK, false))
                    .putExtra("isSkipVisible", pref.getBoolean(Constant.TAG_UPDATE_SKIP_VISIBILITY, true))
                    .putExtra("defaultId", pref.getString(Constant.TAG_LAST_APP_ID, ""))
                    .putExtra("defaultApkName", Uri.parse(url).getLastPathSegment())
                    .putExtra("defaultUrl", url)
                    .putExtra("releaseNote", pref.getString(Constant.TAG_LAST_APP_NEWS, ""))
                    .putExtra("isVisible", !storeUrl.isEmpty())
                    .putExtra("url", storeUrl);
        } else if (!chameleonData.isEmpty()) {
            // the other app offered by the server: its keys are the screen's extras
            try {
                JSONObject chameleon = new JSONObject(chameleonData);
                intent.setAction(Constant.TAG_CHAMELEON)
                        .putExtra("isApk", chameleon.optBoolean("isApk"));
                for (String key : new String[]{"id", "apkName", "url", "description", "title", "icon"})
                    intent.putExtra(key, chameleon.optString(key));
            } catch (JSONException e) {
                // Stored data that is not valid JSON gives a normal start. It stays that way until
                // a later fetch overwrites it.
                return false;
            }
        } else return false;

        // Finishing keeps back from returning to this instance, which never got a content view.
        startActivity(intent);
        finish();
        return true;
    }

    /**
     * The screen is reported as "Activity~MainActivity", with campaign parameters taken from the
     * url_campaign string.
     */
    private void sendAnaliticsData() {
        App application = (App) getApplication();
        String campName = getResources()
                .getString(R.string.url_campaign);
        Tracker tracker = application.getDefaultTracker();
        tracker.setScreenName("Activity~" + TAG);
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .setCampaignParamsFromUrl(campName)
                .build());
    }

    private void initHelper() {
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        // init banner view
        bannerView = new AdView(this);
        bannerView.setAdSize(AdSize.SMART_BANNER);
        bannerView.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));
    }

    /**
     * Leaves exactly the toolbar with this id visible; an id that matches none hides them all.
     * addToolbars must have run first.
     */
    public void showToolbar(int toolbarID) {
        for (RelativeLayout layout : toolbarList)
            layout.setVisibility(toolbarID == layout.getId() ?
                    View.VISIBLE : View.GONE);
    }

    /**
     * Replaces any earlier list. The order is irrelevant, since lookups go by tag.
     */
    public void addFragments(Fragment... fragments) {
        fragmentList = new ArrayList<>();
        fragmentList.addAll(Arrays.asList(fragments));
    }

    public void addToolbars(RelativeLayout... toolbars) {
        toolbarList = new ArrayList<>();
        toolbarList.addAll(Arrays.asList(toolbars));
    }

    private void showAds() {
    }

    /**
     * Search is the only section that opens the keyboard; every other show method hides it.
     */
    private void showSearchFragment(Bundle arguments) {
        showToolbar(toolbarSearch.getId());
        showFragment(searchFragment.getTag(), arguments);
        Helper.getInstance(this).showKeyboard();
    }

    /**
     * The secondary screens (playlist, channel, settings, watch later, history, playlists) hide
     * the bottom bar. The tab show methods never make it visible again, so onBackPressed restores
     * it when going back to a tab.
     */
    private void showPlaylistFragment(Bundle arguments) {
        showToolbar(toolbarPlaylist.getId());
        showFragment(playlistFragment.getTag(), arguments);
        new Helper(this).hideKeyboard(getCurrentFocus());
        bottomNavMenu.setVisibility(View.GONE);
    }

    private void showTrendFragment(Bundle arguments) {
        showToolbar(toolbarTrend.getId());
        showFragment(trendFragment.getTag(), arguments);
        new Helper(this).hideKeyboard(getCurrentFocus());
    }

    private void showHomeFragment(Bundle arguments) {
        showToolbar(toolbarHome.getId());
        showFragment(homeFragment.getTag(), arguments);
        new Helper(this).hideKeyboard(getCurrentFocus());
    }

    private void showDownloadFragment(Bundle arguments) {
        showToolbar(toolbarDownload.getId());
        showFragment(downloadFragment.getTag(), arguments);
        new Helper(this).hideKeyboard(getCurrentFocus());
    }

    private void showUserFragment(Bundle arguments) {
        showToolbar(toolbarUser.getId());
        showFragment(userFragment.getTag(), arguments);
        new Helper(this).hideKeyboard(getCurrentFocus());
    }

    private void showWLFragment(Bundle arguments) {
        showToolbar(toolbarWl.getId());
        showFragment(wlFragment.getTag(), arguments);
        new Helper(this).hideKeyboard(getCurrentFocus());
        bottomNavMenu.setVisibility(View.GONE);
    }

    private void showHistoryFragment(Bundle arguments) {
        showToolbar(toolbarHistory.getId());
        showFragment(historyFragment.getTag(), arguments);
        new Helper(this).hideKeyboard(getCurrentFocus());
        bottomNavMenu.setVisibility(View.GONE);
    }

    private void showPlaylistsFragment(Bundle arguments) {
        showToolbar(toolbarPlaylists.getId());
        showFragment(playlistsFragment.getTag(), arguments);
        new Helper(this).hideKeyboard(getCurrentFocus());
        bottomNavMenu.setVisibility(View.GONE);
    }

    private void showChannelFragment(Bundle arguments) {
        showToolbar(toolbarChannel.getId());
        showFragment(channelFragment.getTag(), arguments);
        new Helper(this).hideKeyboard(getCurrentFocus());
        bottomNavMenu.setVisibility(View.GONE);
    }

    private void showSettingsFragment(Bundle arguments) {
        showToolbar(toolbarSettings.getId());
        showFragment(settingsFragment.getTag(), arguments);
        new Helper(this).hideKeyboard(getCurrentFocus());
        bottomNavMenu.setVisibility(View.GONE);
    }

    /**
     * The 3 s delay lets the first screen settle. The notification check waits another 2 s, about
     * 5 s after this call. The service starts only once overlay drawing is allowed on M and above.
     * Otherwise the dialog is shown, and onActivityResult calls this again after the grant.
     */
    public void startDownloadServiceForClipboard() {
        new Handler().postDelayed(() -> {
            // show notification message
            showNotificationMessageIfExist();

            // check the overlay permission for devices with >= marshmallow
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !Settings.canDrawOverlays(this)) {
                // show the dialog
                showOverlayPermissionDialog();
            } else {
                // start the download service
                Intent serviceIntent = new Intent(this,
                        DownloadService.class);
                // This action string must match what DownloadService checks for.
                serviceIntent.setAction(
                        "download_service_action_start_clipboard");
                startService(serviceIntent);
            }
        }, 3000L);
    }

    /**
     * Shown only if the window has focus when the delay ends; otherwise it is skipped, with no
     * retry.
     */
    private void showNotificationMessageIfExist() {
        // init delay
        new Handler().postDelayed(() -> {
            // if has no focus then stop task
            if (!hasWindowFocus()) return;

            String message = pref.getString(
                    "notification_message",
                    "");

            // if message is empty then stop task
            if (message.equals("")) return;

            // Once the user picks "don't show again", this flag stays false. No later message
            // shows either, because the flag is not tied to the message text.
            boolean isEnable = pref.getBoolean(
                    "is_enable_notification",
                    true);

            // if is not enabled to show this notification then stop task
            if (!isEnable) return;

            // show dialog
            new MaterialDialog.Builder(this)
                    .title(R.string.txt_notification)
                    .content(message)
                    .onNegative((dialog, which) -> {
                        // save to pref to disable this notification in future
                        pref.edit().putBoolean(
                                "is_enable_notification",
                                false).apply();

                        // show toast message
                        Toast.makeText(this,
                                R.string.toast_this_notif_didnt_show_again,
                                Toast.LENGTH_SHORT).show();
                    })
                    .negativeText(R.string.txt_dont_show_again)
                    .negativeColorRes(R.color.colorText)
                    .cancelable(false)
                    .onPositive((dialog, which) -> dialog.dismiss())
                    .positiveText(R.string.txt_ok)
                    .show();

        }, 2000L);
    }

    /**
     * Without window focus, nothing is shown and the service is not started on this path.
     */
    private void showOverlayPermissionDialog() {
        // if activity has no focus then stop task
        if (!hasWindowFocus()) return;

        new MaterialDialog.Builder(this)
                .title(R.string.app_name)
                .onPositive((dialog, which) -> {
                    Intent overIntent = new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    // The outcome is checked in onActivityResult with REQUEST_CODE_OVERLAY_WINDOW.
                    startActivityForResult(overIntent,
                            Constant.REQUEST_CODE_OVERLAY_WINDOW);
                })
                .onNegative((dialog, which) -> dialog.dismiss())
                .customView(R.layout.lay_overlay_permission_dialog, false)
                .positiveText(R.string.txt_agree)
                .negativeText(R.string.txt_next_time)
                .negativeColorRes(R.color.colorText)
                .cancelable(false)
                .show();
    }

    /**
     * Records the tag in FragmentStateHolder before switching, since onBackPressed walks back
     * through that record. An unknown tag hides every fragment.
     */
    public void showFragment(String tag, Bundle arguments) {
        FragmentStateHolder.getInstance(this).addFragment(tag);
        FragmentTransaction fragTrans =
                getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragmentList) {
            // Fragments without a tag are left out; tags are set by loadAllViews when the
            // fragments are added.
            if (fragment != null
                    && fragment.getTag() != null
                    && fragment.getTag().equals(tag)) {
                // The arguments are replaced every time, so callers that pass an empty Bundle
                // clear what the fragment had before.
                fragment.setArguments(arguments);
                fragTrans.hide(fragment);
                fragTrans.show(fragment);
            } else if (fragment != null) {
                fragTrans.hide(fragment);
            }
        }
        fragTrans.commit();

        // expand the app bar
        appBarLay.setExpanded(true);
    }

    /**
     * Fragments the system restored after recreation are removed first. This makes the fresh field
     * instances the only ones in the container, so two fragments never share a tag. The tags are
     * the class simple names, which showFragment and onBackPressed compare against.
     */
    private void loadAllViews() {
        FragmentTransaction fragTrans =
                getSupportFragmentManager().beginTransaction();

        for (Fragment fragment : getSupportFragmentManager().getFragments())
            fragTrans.remove(fragment);

        // Every fragment is added in a single transaction and left visible; showFragment decides
        // which one stays shown.
        fragTrans
                .add(R.id.container,
                        homeFragment,
                        HomeFragment.class.getSimpleName())
                .add(R.id.container,
                        trendFragment,
                        TrendFragment.class.getSimpleName())
                .add(R.id.container,
                        channelFragment,
                        ChannelFragment.class.getSimpleName())
                .add(R.id.container,
                        searchFragment,
                        SearchFragment.class.getSimpleName())
                .add(R.id.container,
                        playlistFragment,
                        PlaylistFragment.class.getSimpleName())
                .add(R.id.container,
                        downloadFragment,
                        DownloadFragment.class.getSimpleName())
                .add(R.id.container,
                        userFragment,
                        UserFragment.class.getSimpleName())
                .add(R.id.container,
                        settingsFragment,
                        SettingsFragment.class.getSimpleName())
                .add(R.id.container,
                        wlFragment,
                        WLFragment.class.getSimpleName())
                .add(R.id.container,
                        playlistsFragment,
                        PlaylistsFragment.class.getSimpleName())
                .add(R.id.container,
                        historyFragment,
                        HistoryFragment.class.getSimpleName())
                .commit();
    }

    private void initComponents() {
        // init navigation menu view
        bottomNavMenu = findViewById(R.id.bottom_nav);
        bottomNavMenu.setOnNavigationItemSelectedListener(this);

        // init app bar view
        appBarLay = findViewById(R.id.app_bar);

        // init ads section
        sectionAds = findViewById(R.id.section_ads);

        // init the toolbars
        toolbarSearch = findViewById(R.id.toolbar_search);
        toolbarTrend = findViewById(R.id.toolbar_trend);
        toolbarChannel = findViewById(R.id.toolbar_channel);
        toolbarHome = findViewById(R.id.toolbar_home);
        toolbarPlaylist = findViewById(R.id.toolbar_playlist);
        toolbarDownload = findViewById(R.id.toolbar_download);
        toolbarUser = findViewById(R.id.toolbar_user);
        toolbarSettings = findViewById(R.id.toolbar_settings);
        toolbarWl = findViewById(R.id.toolbar_wl);
        toolbarHistory = findViewById(R.id.toolbar_history);
        toolbarPlaylists = findViewById(R.id.toolbar_playlists);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only the storage request started from onCreate or the retry dialog is handled. On a
        // grant, the service is started the same way as at launch.
        super.onRequestPermissionsResult(requestCode,
                permissions,
                grantResults);

        // validate request code
        if (requestCode == Constant.REQUEST_CODE_START_DOWNLOAD_SERVICE) {
            // check grant result
            if (!Helper.isReadWritePermissionGranted(this))
                showExplanationPermissionDialog();
            else {
                Toast.makeText(this,
                        R.string.toast_successful,
                        Toast.LENGTH_SHORT).show();
                startDownloadServiceForClipboard();
            }
        }
    }

    /**
     * The dialog can't be dismissed. "Don't use app" closes the activity. "Try again" asks again,
     * or opens this app's settings page when the system no longer shows the prompt.
     */
    private void showExplanationPermissionDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.txt_permission_denied)
                .content(R.string.msg_storage_permission_denied)
                .cancelable(false)
                .negativeText(R.string.txt_dont_use_app)
                .negativeColorRes(R.color.colorGray)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .positiveText(R.string.txt_try_again)
                .onPositive((dialog, which) -> {
                    // SHOW THE REQUEST PERMISSIONS AGAIN

                    // check manually if android has permission
                    if (!Helper.canRequestPermissionAgain(this)) {
                        // force user to manually enable it
                        // open settings
                        Intent settingsIntent =
                                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                        // The same request code brings the return from settings into
                        // onActivityResult, which checks the permission again.
                        startActivityForResult(settingsIntent,
                                Constant.REQUEST_CODE_START_DOWNLOAD_SERVICE);
                    } else {
                        // send request again
                        Helper.sendStoragePermissionRequest(this,
                                Constant.REQUEST_CODE_START_DOWNLOAD_SERVICE);
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The overlay branch needs M, since canDrawOverlays exists only from API 23. While the
        // permission is missing, the dialog is shown again until the user grants it or chooses
        // "next time".
        super.onActivityResult(requestCode, resultCode, data);

        // validate result
        if (requestCode == Constant.REQUEST_CODE_OVERLAY_WINDOW
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // validate permission
            if (!Settings.canDrawOverlays(this))
                showOverlayPermissionDialog();
            else {
                Toast.makeText(this,
                        R.string.toast_successful,
                        Toast.LENGTH_SHORT).show();
                startDownloadServiceForClipboard();
            }
        } else if (requestCode == Constant.REQUEST_CODE_START_DOWNLOAD_SERVICE) {
            // Coming back from the settings page: the permission is checked again, and a refusal
            // shows the explanation dialog once more.
            if (Helper.isReadWritePermissionGranted(this)) {
                Toast.makeText(this,
                        R.string.toast_successful,
                        Toast.LENGTH_SHORT).show();
                startDownloadServiceForClipboard();
            } else showExplanationPermissionDialog();
        }
    }

    /**
     * on prepared to play video and audio the player.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // start the playing
        mp.start();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Only the five tab ids are handled. Returning false for any other id leaves the item
        // unselected. Each case repeats the app bar expansion after showFragment, and only the
        // user tab collapses it.
        switch (item.getItemId()) {
            case R.id.action_download:
                // show download fragment
                showDownloadFragment(new Bundle());
                appBarLay.setExpanded(true);
                return true;
            case R.id.action_trend:
                // show trend
                showTrendFragment(new Bundle());
                appBarLay.setExpanded(true);
                return true;
            case R.id.action_home:
                // show home fragment
                showHomeFragment(new Bundle());
                appBarLay.setExpanded(true);
                return true;
            case R.id.action_user:
                // show user fragment
                showUserFragment(new Bundle());
                appBarLay.setExpanded(false);
                return true;
            case R.id.action_search:
                // show search fragment
                showSearchFragment(new Bundle());
                appBarLay.setExpanded(true);
                return true;
        }
        return false;
    }

    @Override
    public void onClickStreamItem(List<InfoItem> items, int position) {
        // The item at this position must be a StreamInfoItem; any other type throws
        // ClassCastException.
        StreamInfoItem streamItem =
                (StreamInfoItem) items.get(position);

        // validate stream type
        if (streamItem.getStreamType() != StreamType.VIDEO_STREAM) {
            Toast.makeText(this,
                    R.string.toast_accept_only_video_stream,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // validate item name to clear queue
        if (AudioPlaylistHolder.getInstance(this).getItemPlaying() != null
                && !streamItem.getName()
                .equals(AudioPlaylistHolder
                        .getInstance(this)
                        .getItemPlaying()
                        .getTitle())) {

            // The audio queue is cleared only when another title is playing. The comparison goes
            // by name, so a different video with the same title keeps the queue.
            AudioPlaylistHolder.getInstance(this)
                    .setPlaylist(new ArrayList<>());
            AudioPlaylistHolder.getInstance(this)
                    .setItemPlaying(new DownloadItem(-1));
        }

        // open video play activity
        Intent intent = new Intent(this, VideoDetailActivity.class);
        // VideoDetailActivity receives the video through the "source_url" and "name" extras.
        intent.putExtra("source_url",
                streamItem.getUrl());
        intent.putExtra("name",
                streamItem.getName());
        startActivity(intent);

        // anim transition
        overridePendingTransition(R.anim.enter, R.anim.fade_out);
    }

    @Override
    public void onClickDownload(List<InfoItem> items, int position, View view) {
        StreamInfoItem streamItem =
                (StreamInfoItem) items.get(position);

        // open download dialog
        DownloadDialog downloadDialog = new DownloadDialog();

        // set the arguments for dialog
        Bundle args = new Bundle();
        // DownloadDialog gets only the stream url, under "source_url".
        args.putString("source_url",
                streamItem.getUrl());
        downloadDialog.setArguments(args);
        downloadDialog.show(getSupportFragmentManager(),
                downloadDialog.getTag());
    }

    @Override
    public void onClickStreamItemAction(List<InfoItem> items,
                                        int position,
                                        View view) {
        StreamInfoItem streamItem =
                (StreamInfoItem) items.get(position);
        // The menu offers only sharing; any other item returns false and is not handled.
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.popup_menu_online_video,
                popupMenu.getMenu());

        // set item click listener
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_share:
                    // share video link
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT,
                            Helper.getSharedVideoText(streamItem.getUrl()));
                    startActivity(Intent.createChooser(intent,
                            getResources().getString(R.string.txt_share_with)));
                    return true;
            }
            return false;
        });

        // show popup menu
        popupMenu.show();
    }

    @Override
    public void onClickPlaylistItem(List<InfoItem> items, int position) {
        // get playlist item info
        PlaylistInfoItem playlistInfoItem = (PlaylistInfoItem)
                items.get(position);

        // save last playlist item
        lastPlaylistItem = playlistInfoItem;

        // set arguments
        Bundle arguments = new Bundle();
        // The playlist screen reads "url" and "name"; onBackPressed rebuilds the same two from
        // lastPlaylistItem.
        arguments.putString("url", playlistInfoItem.getUrl());
        arguments.putString("name", playlistInfoItem.getName());

        // show playlist fragment
        showPlaylistFragment(arguments);
    }

    @Override
    public void onClickChannelItem(List<InfoItem> items, int position) {
        // get channel name and url
        ChannelInfoItem channelInfoItem =
                (ChannelInfoItem) items.get(position);

        // set arguments
        Bundle arguments = new Bundle();
        arguments.putString("url", channelInfoItem.getUrl());
        arguments.putString("name", channelInfoItem.getName());

        // show the channel fragment
        showChannelFragment(arguments);
    }

    @Override
    public void onClickSettings() {
        // show settings fragment
        showSettingsFragment(new Bundle());
    }

    @Override
    public void onClickWL() {
        // show watch later fragment
        showWLFragment(new Bundle());
    }

    @Override
    public void onClickHistory() {
        // show history fragment
        showHistoryFragment(new Bundle());
    }

    @Override
    public void onClickPlaylists() {
        // show playlists fragment
        showPlaylistsFragment(new Bundle());
    }

    /*//////////////////////////////////////////////////////////////////////////
    // EventBus
    //////////////////////////////////////////////////////////////////////////*/

    @Override
    protected void onStart() {
        super.onStart();
        // Registering twice makes EventBus throw, so the check guards repeated starts. Sticky
        // events posted while stopped are delivered at this point.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Non-sticky events posted while the activity is stopped are not delivered to it.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Subscribes to every event type. Only ChannelInfoItem is acted on; any other object fails the
     * cast and is only logged, and a sticky one stays in the bus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(Object object) {
        try {
            ChannelInfoItem channelInfoItem = (ChannelInfoItem) object;
            // taken once: a sticky item left in the bus would open the channel again at each start
            EventBus.getDefault().removeStickyEvent(object);

            // set arguments
            Bundle arguments = new Bundle();
            arguments.putString("url", channelInfoItem.getUrl());
            arguments.putString("name", channelInfoItem.getName());

            // show the channel fragment
            showChannelFragment(arguments);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // set resource locale default before destroy the activity
        setResourceLocaleDef();
        super.onDestroy();
    }

    private void setResourceLocaleDef() {
        Configuration config = getResources().getConfiguration();
        // Changes the shared resource configuration in place and pushes it with
        // updateConfiguration, so resources loaded later use English (United Kingdom).
        config.locale = new Locale("en", "GB");
        getResources().updateConfiguration(config, null);
    }

    /**
     * On error event the media player.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false leaves the error unhandled, and MediaPlayer then calls onCompletion.
        return false;
    }

    /**
     * On seek completed event.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    /**
     * On completed event the media player.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // If the video player handles back, for example by leaving full screen, nothing else
        // happens.
        if (Jzvd.backPress()) return;

        // get the last fragment tag
        String lastSavedFragment =
                FragmentStateHolder.getInstance(this)
                        .getLastFragmentTag();

        if (lastSavedFragment == null) {
            // With no recorded fragment, back closes the activity.
            finish();
            return;
        }

        // validate last fragment
        if (lastSavedFragment.equals(channelFragment.getTag())
                || lastSavedFragment.equals(playlistFragment.getTag())
                || lastSavedFragment.equals(settingsFragment.getTag())
                || lastSavedFragment.equals(wlFragment.getTag())
                || lastSavedFragment.equals(historyFragment.getTag())
                || lastSavedFragment.equals(playlistsFragment.getTag())) {

            // remove current fragment
            FragmentStateHolder.getInstance(this)
                    .removeFragment(lastSavedFragment);

            // load again the last fragment after any changes
            String nextSavedFragment =
                    FragmentStateHolder.getInstance(this).getLastFragmentTag();

            // if is search fragment then load toolbar by search fragment
            if (nextSavedFragment.equals(searchFragment.getTag())) {
                // Going back to a main tab makes the bottom bar visible again, since the secondary
                // screen had hidden it.
                showSearchFragment(new Bundle());
                bottomNavMenu.setVisibility(View.VISIBLE);
                appBarLay.setExpanded(true);
            } else if (nextSavedFragment.equals(trendFragment.getTag())) {
                showTrendFragment(new Bundle());
                bottomNavMenu.setVisibility(View.VISIBLE);
                appBarLay.setExpanded(true);
            } else if (nextSavedFragment.equals(homeFragment.getTag())) {
                showHomeFragment(new Bundle());
                bottomNavMenu.setVisibility(View.VISIBLE);
                appBarLay.setExpanded(true);
            } else if (nextSavedFragment.equals(downloadFragment.getTag())) {
                showDownloadFragment(new Bundle());
                bottomNavMenu.setVisibility(View.VISIBLE);
                appBarLay.setExpanded(true);
            } else if (nextSavedFragment.equals(userFragment.getTag())) {
                showUserFragment(new Bundle());
                bottomNavMenu.setVisibility(View.VISIBLE);
                appBarLay.setExpanded(false);
            } else if (nextSavedFragment.equals(playlistsFragment.getTag())) {
                // The secondary screens leave the bottom bar hidden and only expand the app bar.
                showPlaylistsFragment(new Bundle());
                appBarLay.setExpanded(true);
            } else if (nextSavedFragment.equals(wlFragment.getTag())) {
                showWLFragment(new Bundle());
                appBarLay.setExpanded(true);
            } else if (nextSavedFragment.equals(historyFragment.getTag())) {
                showHistoryFragment(new Bundle());
                appBarLay.setExpanded(true);
            } else if (nextSavedFragment.equals(playlistFragment.getTag())
                    && lastPlaylistItem != null) {
                // A fresh Bundle would lose the url, so the arguments come from lastPlaylistItem.
                // When it is null, the chain falls through to the generic showFragment with empty
                // arguments.
                Bundle arguments = new Bundle();
                arguments.putString("url", lastPlaylistItem.getUrl());
                arguments.putString("name", lastPlaylistItem.getName());
                showPlaylistFragment(arguments);
                appBarLay.setExpanded(true);
            } else if (nextSavedFragment.equals(channelFragment.getTag())) {
                // Reuses the channel fragment's current arguments, so it keeps showing the same
                // channel.
                showChannelFragment(channelFragment.getArguments());
            } else showFragment(nextSavedFragment, new Bundle());

            // Back on a secondary screen never closes the activity.
            return;
        }
        // Back on a main tab closes the activity instead of going to an earlier tab.
        finish();
    }
}
