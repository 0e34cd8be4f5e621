/*
 * Shows a full-screen prompt that, driven by the launching intent, either offers an app update
 * (action "update") or offers another app for download (any other non-null action). onCreate binds
 * the views, gives both button cards one touch listener and calls setData, which copies intent
 * extras into fields and fills the view from them. Releasing a card opens the store link or runs
 * updateApp/downloadChameleonApp. These open an installed app, install an existing APK, download
 * one through DownloadApk, or ask for storage permission and retry from
 * onRequestPermissionsResult. The isDownloading flag lasts as long as a download and makes the
 * text links, skip and website handlers return early.
 */
package com.valnerix.youtube.project.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.valnerix.youtube.R;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.helper.Helper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Implements OnTouchListener so a single onTouch serves both button cards; the active mode is kept
 * in isUpdate and read again by the click paths and the download task.
 */
public class UpdateActivity extends AppCompatActivity implements View.OnTouchListener {

    /***************************** variables *****************************/
    /*////////////// Which shown Data //////////////*/
    private boolean isUpdate;
    /*////////////// Store Data //////////////*/
    private String storeName;
    /**
     * Drawable for the store button, set together with storeName in setUpdate; it stays 0 when
     * none of the three store packages is installed.
     */
    private int background;
    /**
     * Labels for the store button; setUpdate picks the one whose store package it finds first.
     */
    private final String XIAOMI = "Xiaomi Market";
    private final String HUAWEI = "AppGallery";
    private final String SAMSUNG = "Galaxy Store";
    /**
     * Read from the intent only when a store package is found; otherwise it stays false and
     * setUpdateData never shows the store card.
     */
    private boolean isVisibleStore;
    private String storeUrl;
    /*////////////// Update No Store Data //////////////*/
    private boolean defaultIsVisible;
    /**
     * When true, a missing APK is downloaded from defaultUrl; when false, the public Downloads
     * folder is checked and the URL is only opened.
     */
    private boolean defaultIsApk;
    private boolean isSkipVisible;
    private String releaseNote;
    private String defaultId;
    private String defaultApkName;
    private String defaultUrl;
    /*////////////// Chameleon Data //////////////*/
    private String chameleonId;
    private String chameleonApkName;
    private boolean chameleonIsApk;
    private String chameleonUrl;
    private String chameleonDesc;
    private String chameleonTitle;
    private String chameleonIcon;
    /*////////////// Others //////////////*/
    private Helper helper;
    /**
     * Set in DownloadApk.onPreExecute and cleared in onPostExecute.
     */
    private boolean isDownloading = false;
    /**
     * Request codes that let onRequestPermissionsResult rerun the flow that asked for permission.
     */
    private static final int UPDATE_REQUEST = 1233;
    private static final int CHAMELEON_REQUEST = 1234;
    /**
     * Shared by the install flows and DownloadApk. The flows set it to the target APK,
     * doInBackground overwrites it first with the folder and then with the written file, and
     * onPostExecute installs or deletes whatever it holds.
     */
    private String path;
    /**
     * Line break plus bullet that replaces each " - " in the release note or description, so "a -
     * b" shows as two bullet lines.
     */
    private String seperator = "\n\u2022 ";
    /***************************** Widgets *****************************/
    private TextView txtProblem, txtTelegram, pageTitle, pageSubtitle, txtNews, btnUpdateNowStore, btnUpdateNowDefault;
    /**
     * secBtns holds both cards and is hidden during a download, which keeps a second download from
     * being started.
     */
    private LinearLayout btnSkip, btnStore, secBtns;
    private ProgressBar progressView;
    private ImageView icon;
    private CardView secBtnStore, secBtnDefault;

    /***************************** Main Methods *****************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        helper = Helper.getInstance(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_activity_update);
        initialize();
        setOnTouchListener(secBtnStore, secBtnDefault);
        // setData relies on the views bound by initialize, so the order of these calls matters.
        setData();
    }

    /*////////////////////////////////////// control listener */
    private void setOnTouchListener(View... views) {
        for (View view : views) {
            view.setOnTouchListener(this);
        }
    }

    /*////////////////////////////////////// initialize Components */
    private void initialize() {
        txtProblem = findViewById(R.id.sec_problem);
        txtTelegram = findViewById(R.id.txt_telegram);
        pageTitle = findViewById(R.id.page_title);
        pageSubtitle = findViewById(R.id.page_subtitle);
        progressView = findViewById(R.id.progress_bar);
        txtNews = findViewById(R.id.txt_news);
        icon = findViewById(R.id.icon);
        btnUpdateNowStore = findViewById(R.id.btn_update_now_store);
        btnUpdateNowDefault = findViewById(R.id.btn_update_now_default);
        btnSkip = findViewById(R.id.btn_skip);
        btnStore = findViewById(R.id.btn_store);
        secBtns = findViewById(R.id.sec_btns);
        secBtnStore = findViewById(R.id.sec_btn_store);
        secBtnDefault = findViewById(R.id.sec_btn_default);
    }

    /*////////////////////////////////////// set Data */
    private void setData() {
        // Without an action nothing is filled and the layout stays as inflated; any non-null
        // action other than "update" is handled as the chameleon mode.
        if (this.getIntent().getAction() == null) {
            return;
        }
        // Set Telegram
        String text = getResources().getString(R.string.txt_telegram_text).replace(getResources().getString(R.string.txt_telegram_news), "<font color='#FCC22C'>" + getResources().getString(R.string.txt_telegram_news) + "</font>");
        txtTelegram.setText(Html.fromHtml(text));
        txtTelegram.setOnClickListener(v -> {
            if (isDownloading) {
                return;
            }
            helper.goToAppInPlayMarketURL("https://community.example/forum");
        });
        // Set Problem
        text = getResources().getString(R.string.txt_any_problem_install).replace(getResources().getString(R.string.txt_click_here_text), "<font color='#FCC22C'>" + getResources().getString(R.string.txt_click_here_text) + "</font>");
        txtProblem.setText(Html.fromHtml(text));
        txtProblem.setOnClickListener(v -> {
            if (isDownloading) {
                return;
            }
            // Empties the APK cache folder, so the next press on the default card finds no cached
            // file and downloads or looks it up again.
            helper.deleteRecursive(new File(Constant.def_location_apks));
            Toast.makeText(this, R.string.toast_successful, Toast.LENGTH_SHORT).show();
        });
        // Check Request
        if (this.getIntent().getAction().equals("update")) {
            this.isUpdate = true;
            setUpdate();
        } else {
            this.isUpdate = false;
            setChameleon();
        }
    }

    /*////////////////////////////////////// Chameleon Data */
    private void setChameleon() {
        // Extras are read without checks; setChameleonData calls replace on the description, so
        // that extra has to be present.
        chameleonIsApk = this.getIntent().getBooleanExtra("isApk", false);
        chameleonId = this.getIntent().getStringExtra("id");
        chameleonApkName = this.getIntent().getStringExtra("apkName");
        chameleonUrl = this.getIntent().getStringExtra("url");
        chameleonDesc = this.getIntent().getStringExtra("description");
        chameleonTitle = this.getIntent().getStringExtra("title");
        chameleonIcon = this.getIntent().getStringExtra("icon");
        isSkipVisible = true;
        setChameleonData();
    }

    /*////////////////////////////////////// Update Data */
    private void setUpdate() {
        // get main data
        defaultIsVisible = this.getIntent().getBooleanExtra("defaultIsVisible", false);
        defaultIsApk = this.getIntent().getBooleanExtra("defaultIsApk", false);
        isSkipVisible = this.getIntent().getBooleanExtra("isSkipVisible", false);
        defaultId = this.getIntent().getStringExtra("defaultId");
        defaultApkName = this.getIntent().getStringExtra("defaultApkName");
        defaultUrl = this.getIntent().getStringExtra("defaultUrl");
        releaseNote = this.getIntent().getStringExtra("releaseNote");
        // Check Stores
        if (helper.isAppExisted("com.huawei.appmarket")) {
            storeName = HUAWEI;
            background = R.drawable.bg_huawei_store;
            isVisibleStore = this.getIntent().getBooleanExtra("isVisible", false);
            storeUrl = this.getIntent().getStringExtra("url");
        } else if (helper.isAppExisted("com.sec.android.app.samsungapps")) {
            storeName = SAMSUNG;
            background = R.drawable.bg_galaxy_store;
            isVisibleStore = this.getIntent().getBooleanExtra("isVisible", false);
            storeUrl = this.getIntent().getStringExtra("url");
        } else {
            if (helper.isAppExisted("com.xiaomi.market")) {
                storeName = XIAOMI;
                background = R.drawable.bg_xiaomi_store;
                isVisibleStore = this.getIntent().getBooleanExtra("isVisible", false);
                storeUrl = this.getIntent().getStringExtra("url");
            }
        }
        setUpdateData();
    }

    /*////////////////////////////////////// Set Update Data */
    @SuppressLint("SetTextI18n")
    private void setUpdateData() {
        // set Release Note
        txtNews.setText("\u2022 " + releaseNote.replace(" - ", seperator));
        // is skip Visible
        btnSkip.setVisibility(isSkipVisible ? View.VISIBLE : View.INVISIBLE);
        // check store
        if (isVisibleStore && defaultIsVisible) {
            secBtnStore.setVisibility(View.VISIBLE);
            secBtnDefault.setVisibility(View.VISIBLE);
            btnStore.setBackgroundResource(background);
            btnUpdateNowStore.setText(storeName);
        } else if (defaultIsVisible) {
            secBtnStore.setVisibility(View.INVISIBLE);
            secBtnDefault.setVisibility(View.VISIBLE);
        } else if (isVisibleStore) {
            secBtnStore.setVisibility(View.VISIBLE);
            secBtnDefault.setVisibility(View.INVISIBLE);
            btnStore.setBackgroundResource(background);
            btnUpdateNowStore.setText(storeName);
        }
    }

    /*////////////////////////////////////// Set Chameleon Data */
    private void setChameleonData() {
        // Reuses the update layout: title and subtitle are replaced, the default button becomes a
        // download button, the store card is hidden and Glide loads the icon from the URL extra.
        pageTitle.setText(chameleonTitle);
        pageSubtitle.setText(R.string.txt_description);
        btnUpdateNowDefault.setText(R.string.txt_download);
        txtNews.setText("\u2022 " + chameleonDesc.replace(" - ", seperator));
        btnSkip.setVisibility(View.VISIBLE);
        secBtnStore.setVisibility(View.INVISIBLE);
        icon.setVisibility(View.VISIBLE);
        Glide.with(this).load(chameleonIcon).into(icon);
    }

    /***************************** Skip *****************************/
    public void onClickSkip(View view) {
        if (isDownloading) {
            return;
        }
        // Skipping opens MainActivity and closes this screen, so back does not return here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /*////////////////////////////////////// Go To Website */
    public void onClickGoWebsite(View view) {
        if (isDownloading) {
            return;
        }
        helper.goToAppInPlayMarketURL("https://www.video-app.example/");
    }

    /*////////////////////////////////////// back pressed */
    @Override
    public void onBackPressed() {
        // Back only finishes; unlike skip, it starts no other screen.
        finish();
    }

    /*////////////////////////////////////////////// update downloading and install */
    private void updateApp() {
        // If the target package has a launch intent and is not the one excluded id, the app is
        // simply opened and nothing is downloaded.
        Intent intentx = getPackageManager().getLaunchIntentForPackage(defaultId);
        if (defaultId != null && intentx != null && !defaultId.equals("com.letvid.youtube")) {
            // open app if Exists
            startActivity(intentx);
        } else {
            // APK file path and file name
            path = Constant.def_location_apks + "/" + defaultApkName;
            // check apk is Exists Or not
            if (!(new File(path).exists()) && Helper.isReadWritePermissionGranted(this)) {
                if (defaultIsApk) { // if no Apk then Download it by "path"
                    new DownloadApk().execute();
                } else { // if no Download Apk then check other apk is Exists Or Not
                    // This local path shadows the field, so the field keeps the cache path for
                    // later steps.
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + defaultApkName;
                    if (new File(path).exists()) { // is Exists
                        Helper.installApk(this, path);
                    } else { // isn't Exists then open Google Play
                        // With no file in either place, the URL extra is handed to the helper to
                        // open.
                        helper.goToAppInPlayMarketURL(defaultUrl);
                    }
                }
            } else {
                if (Helper.isReadWritePermissionGranted(this)) {
                    Helper.installApk(this, path);
                } else {
                    // The answer comes back in onRequestPermissionsResult with UPDATE_REQUEST,
                    // which calls updateApp again with the same fields.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, UPDATE_REQUEST);
                }
            }
        }
    }

    /*////////////////////////////////////////////// Chameleon downloading and install */
    private void downloadChameleonApp() {
        // Same decision chain as updateApp, but it reads the chameleon extras and asks for
        // permission with CHAMELEON_REQUEST.
        Intent intentx = getPackageManager().getLaunchIntentForPackage(chameleonId);
        if (chameleonId != null && intentx != null && !chameleonId.equals("com.letvid.youtube")) {
            // open app if Exists
            startActivity(intentx);
        } else {
            // APK file path and file name
            path = Constant.def_location_apks + "/" + chameleonApkName;
            // check apk is Exists Or not
            if (!(new File(path).exists()) && Helper.isReadWritePermissionGranted(this)) {
                if (chameleonIsApk) { // if no Apk then Download It by "path"
                    new DownloadApk().execute();
                } else {  // if no Download Apk then check other apk is Exists Or Not
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + chameleonApkName;
                    if (new File(path).exists()) { // is Exists
                        Helper.installApk(this, path);
                    } else { // isn't Exists then open Google Play
                        helper.goToAppInPlayMarketURL(chameleonUrl);
                    }
                }
            } else {
                if (Helper.isReadWritePermissionGranted(this)) {
                    Helper.installApk(this, path);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CHAMELEON_REQUEST);
                }
            }
        }
    }

    /***************************** Listeners *****************************/
    /*////////////////////////////////////// On Touch */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Consumes down, up and cancel so the card animates on press and release; the action runs
        // only on up, never on cancel.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // do anim
                helper.animDown(view.getId() == R.id.sec_btn_default ? secBtnDefault : secBtnStore);
                return true;
            case MotionEvent.ACTION_UP:
                // do Anim
                helper.animUp(view.getId() == R.id.sec_btn_default ? secBtnDefault : secBtnStore);
                // set Delay Action Up
                new Handler().postDelayed(() -> {
                    // Check isStore Or no
                    if (view.getId() == R.id.sec_btn_store) {
                        helper.goToAppInPlayMarketURL(storeUrl);
                    } else if (view.getId() == R.id.sec_btn_default) {
                        // Check isUpdate Or No
                        if (isUpdate) {
                            updateApp();
                        } else {
                            downloadChameleonApp();
                        }
                    }
                }, 160);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // do Anim
                helper.animUp(view.getId() == R.id.sec_btn_default ? secBtnDefault : secBtnStore);
                return true;
            default:
                return false;
        }
    }

    /*////////////////////////////////////// Request Permission Listener */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted request delivers empty results
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getResources().getString(R.string.msg_not_install_by_permission), Toast.LENGTH_SHORT).show();
            return;
        }
        // the same choice as the button: download, install, or open the link
        if (requestCode == UPDATE_REQUEST) {
            updateApp();
        } else if (requestCode == CHAMELEON_REQUEST) {
            downloadChameleonApp();
        }
    }

    /***************************** Class Downloading *****************************/
    private class DownloadApk extends AsyncTask<Object, Object, Object> {

        // on Start Download
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the flag and hidden buttons are in
            // place before any bytes are read.
            isDownloading = true;
            secBtns.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
            progressView.setIndeterminate(true);
        }

        // on Download
        @Override
        protected Object doInBackground(Object... params) {
            try {
                String url = isUpdate ? defaultUrl : chameleonUrl;
                // get Connection
                URLConnection ucon = new URL(url).openConnection();
                ucon.connect();
                // get File Size
                int fileLength = ucon.getContentLength();
                // reader connection
                InputStream inputStream = new BufferedInputStream(ucon.getInputStream());
                // check location is Exists or no
                path = Constant.def_location_apks;
                File directory = new File(path);
                if (!directory.exists()) { // Create
                    directory.mkdirs();
                } else { // delete and re-create
                    helper.deleteRecursive(directory);
                    directory.mkdirs();
                }
                // get apk name
                String name = isUpdate ? defaultApkName : chameleonApkName;
                // The file name comes from the same mode flag as the URL, so the cached name
                // matches what the install flows look for.
                path = directory.getAbsolutePath() + "/" + name;
                // create File Writer
                OutputStream outputStream = new FileOutputStream(path);
                // Loop
                byte[] data = new byte[1024];
                long total = 0;
                int count;
                int progress = 0;
                // Percent is total*100/fileLength computed in long, so 512000 of 1024000 bytes
                // gives 50 without int overflow on large files.
                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    int prog = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                    // switch to determinate progress once the first percent arrives
                    if (prog == 1 && progress == 0) {
                        runOnUiThread(() -> progressView.setIndeterminate(false));
                        progress++;
                    }
                    progressView.setProgress(prog);
                    outputStream.write(data, 0, count);
                }
                // Close Streams
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                // On success the buttons come back here, before onPostExecute installs the file.
                runOnUiThread(() -> {
                    progressView.setVisibility(View.INVISIBLE);
                    secBtns.setVisibility(View.VISIBLE);
                });
                // The boolean is boxed to Object here and unboxed in onPostExecute.
                return true;
            } catch (Exception e) {
                // something is wrong
                e.printStackTrace();
                // Any network or file error ends the task with false.
                return false;
            }
        }

        // on Finished
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            boolean isTrue = (boolean) result;
            // Cleared before installing, so the links and skip work again while the installer is
            // shown.
            isDownloading = false;
            if (isTrue) { // installing apk
                // Installs only while permission is still granted; otherwise the file stays
                // cached, and the next press on the default card installs it or asks for
                // permission.
                if (Helper.isReadWritePermissionGranted(UpdateActivity.this)) {
                    Helper.installApk(UpdateActivity.this, path);
                }
            } else { // something is wrong
                // path holds whatever was set last: the cache folder, the partial file, or the
                // flow's target file if the failure came before either.
                helper.deleteDir(path); // then deleting downloaded apk
                progressView.setVisibility(View.INVISIBLE);
                secBtns.setVisibility(View.VISIBLE);
            }
        }

    }  // end class
}
