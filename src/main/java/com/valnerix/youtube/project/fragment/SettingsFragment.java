/*
 * Shows the settings screen from a preference resource and copies each choice into the default
 * SharedPreferences under the app's own keys. onCreate sets things up in a fixed order: it loads
 * the preference resource, finds the toolbar back button, and gets the SharedPreferences and
 * helper. Then it looks up the preferences, fills them from stored values, and attaches listeners
 * last, because initPreferences reads pref and the listeners need the looked-up preferences.
 * Download folders are picked through one shared directory chooser. The content country is picked
 * in a list dialog that, on confirm, stores the code and reinitialises the extractor library.
 */
package com.valnerix.youtube.project.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.codekidlabs.storagechooser.StorageChooser;
import com.valnerix.youtube.R;
import com.valnerix.youtube.project.adapter.CountryDialogItemAdapter;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.helper.Helper;
import com.valnerix.youtube.project.model.Country;
import com.valnerix.youtube.project.newpipe_util.DownloaderImpl;
import com.valnerix.youtube.project.newpipe_util.Localization;
import com.valnerix.youtube.project.util.CountryUtils;
import com.liulishuo.filedownloader.FileDownloader;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;

public class SettingsFragment extends PreferenceFragmentCompat implements
        Preference.OnPreferenceClickListener,
        View.OnClickListener,
        Preference.OnPreferenceChangeListener {

    private static final String TAG = "SettingsFragment";

    /**
     * These keys name the preferences in the XML resource and are matched in the click and change
     * handlers; the values themselves are stored under separate Constant keys.
     */
    private static final String KEY_DOWNLOAD_THREAD_COUNT = "download_thread_count";

    private static final String KEY_AUTO_CACHE_STATUS = "auto_cache_status";

    private static final String KEY_CLIPBOARD_STATUS = "clipboard_status";

    private static final String KEY_CONTENT_LOCATION = "content_location";

    private static final String KEY_VIDEO_DOWNLOAD_PATH = "video_download_path";

    private static final String KEY_AUDIO_DOWNLOAD_PATH = "audio_download_path";

    private SeekBarPreference downloadThreadCount;

    private CheckBoxPreference autoCacheStatus;

    private CheckBoxPreference clipboardStatus;

    private Preference contentLocation;

    private Preference audioDownloadPath;

    private Preference videoDownloadPath;

    private ImageView btnBack;

    private RelativeLayout toolbarSettings;
    private SharedPreferences pref;
    private StorageChooser chooser;
    private Helper helper;
    /**
     * Set by the country dialog's item callback and not reset when the dialog reopens, so pressing
     * OK without a new pick reapplies the last chosen country.
     */
    private Country selectedCountry;
    private int selectedPos;

    /**
     * Nothing is added here; the preferences are added from the resource in onCreate instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initPreferences, since findPreference returns null for preferences not
        // yet added.
        addPreferencesFromResource(R.xml.pref_settings);
        init();
        initHelper();
        initPreferences();
        initChooserDialog();
        setOnClickListeners(btnBack);
        setOnPreferenceClickListener(audioDownloadPath, videoDownloadPath,
                contentLocation);
        setOnPreferenceChangeListener(clipboardStatus, downloadThreadCount, autoCacheStatus);
    }

    private void init() {
        // If the activity has no settings toolbar, btnBack stays null, and setOnClickListeners
        // skips null views.
        if (getActivity() == null) {
            return;
        }
        toolbarSettings = getActivity().findViewById(R.id.toolbar_settings);
        if (toolbarSettings != null) {
            btnBack = toolbarSettings.findViewById(R.id.btn_back);
        }
    }

    private void setOnClickListeners(View... views) {
        for (View v : views) {
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
    }

    private void initChooserDialog() {
        // A single chooser that allows adding folders is reused for both download paths; each
        // click sets its select listener anew.
        chooser = new StorageChooser.Builder()
                .withActivity(getActivity())
                .withFragmentManager(getActivity().getFragmentManager())
                .allowAddFolder(true)
                .skipOverview(true)
                .setType(StorageChooser.DIRECTORY_CHOOSER)
                .build();
    }

    private void initHelper() {
        if (getActivity() == null) {
            return;
        }
        helper = Helper.getInstance(getActivity());
        // pref is read by initPreferences and read or written by every handler below.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    private void setOnPreferenceClickListener(Preference... preferences) {
        for (Preference pref : preferences) {
            pref.setOnPreferenceClickListener(this);
        }
    }

    private void setOnPreferenceChangeListener(Preference... preferences) {
        for (Preference pref : preferences) {
            pref.setOnPreferenceChangeListener(this);
        }
    }

    private void initPreferences() {
        downloadThreadCount = findPreference(KEY_DOWNLOAD_THREAD_COUNT);
        autoCacheStatus = findPreference(KEY_AUTO_CACHE_STATUS);
        // Stored defaults: auto cache off, clipboard on, and country code "GB"; the paths fall
        // back to the Constant defaults.
        autoCacheStatus.setChecked(pref.getBoolean(Constant.pref_auto_cache_is_enable, false));
        clipboardStatus = findPreference(KEY_CLIPBOARD_STATUS);
        clipboardStatus.setChecked(pref.getBoolean(Constant.pref_clipboard_is_enable, true));
        contentLocation = findPreference(KEY_CONTENT_LOCATION);
        // The stored ISO code is turned into a full country name and shown through the txt_current
        // string.
        contentLocation.setSummary(getString(R.string.txt_current,
                CountryUtils.getCountryFullNameByIso(getActivity(), pref.getString(Constant.pref_content_country_key, "GB"))));
        audioDownloadPath = findPreference(KEY_AUDIO_DOWNLOAD_PATH);
        audioDownloadPath.setSummary(pref.getString(Constant.pref_location_download_audios, Constant.def_location_audios));
        videoDownloadPath = findPreference(KEY_VIDEO_DOWNLOAD_PATH);
        videoDownloadPath.setSummary(pref.getString(Constant.pref_location_download_videos, Constant.def_location_videos));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            if (getActivity() == null) {
                return;
            }
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            if (getActivity() == null) {
                return;
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning true marks the click as handled; unknown keys return false.
        switch (preference.getKey()) {
            case KEY_CONTENT_LOCATION:
                showCountryChooserDialog();
                return true;
            case KEY_AUDIO_DOWNLOAD_PATH:
                // The listener is replaced on every click, so the picked path is saved to, and
                // shown under, whichever row opened the chooser.
                chooser.setOnSelectListener(path -> {
                    pref.edit().putString(Constant.pref_location_download_audios, path).apply();
                    audioDownloadPath.setSummary(path);
                });
                chooser.show();
                return true;
            case KEY_VIDEO_DOWNLOAD_PATH:
                chooser.setOnSelectListener(path -> {
                    pref.edit().putString(Constant.pref_location_download_videos, path).apply();
                    videoDownloadPath.setSummary(path);
                });
                chooser.show();
                return true;
        }
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The checkbox cases return true so the preference also updates its own checked state; the
        // value is stored as well under the Constant key that the rest of the app reads.
        switch (preference.getKey()) {
            case KEY_CLIPBOARD_STATUS:
                boolean isEnableClipboard = (boolean) newValue;
                pref.edit().putBoolean(Constant.pref_clipboard_is_enable, isEnableClipboard).apply();
                return true;
            case KEY_DOWNLOAD_THREAD_COUNT:
                int count = (int) newValue;
                // Sets the seek bar value by hand, stores it, and applies it to FileDownloader at
                // once; the break then returns false, so the framework does not set the value a
                // second time.
                downloadThreadCount.setValue(count);
                pref.edit().putInt(Constant.pref_download_thread_count, count).apply();
                FileDownloader.getImpl().setMaxNetworkThreadCount(count);
                break;
            case KEY_AUTO_CACHE_STATUS:
                boolean isEnableAutoCache = (boolean) newValue;
                pref.edit().putBoolean(Constant.pref_auto_cache_is_enable, isEnableAutoCache).apply();
                return true;
        }
        return false;
    }

    private void showCountryChooserDialog() {
        if (getActivity() == null) {
            return;
        }
        CountryUtils.getAllCountries(getActivity());
        MaterialDialog materialDialog = new MaterialDialog
                .Builder(getActivity())
                .customView(R.layout.lay_country_dialog, false)
                .backgroundColorRes(R.color.colorPrimary)
                .title(R.string.txt_choose_content_location)
                .build();
        // The dialog's custom layout has a RelativeLayout root, which holds the country list and
        // both buttons.
        RelativeLayout parent = (RelativeLayout) materialDialog.getCustomView();
        RecyclerView rvCountries = parent.findViewById(R.id.rv_countries);
        rvCountries.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL,
                false));
        Button btnOk = parent.findViewById(R.id.btn_ok);
        Button btnCancel = parent.findViewById(R.id.btn_cancel);
        CountryDialogItemAdapter adapter = new CountryDialogItemAdapter(getActivity(),
                rvCountries,
                CountryUtils.getAllCountries(getActivity()),
                (country, pos) -> {
                    selectedCountry = country;
                    selectedPos = pos;
                });
        rvCountries.setAdapter(adapter);

        btnCancel.setOnClickListener(v -> {
            // Cancel only closes the dialog, and the recorded pick stays in the fields.
            if (materialDialog.isShowing()) {
                materialDialog.dismiss();
            }
        });

        btnOk.setOnClickListener(v -> {
            if (materialDialog.isShowing()) {
                materialDialog.dismiss();
            }
            // OK with nothing ever picked just closes the dialog.
            if (selectedCountry == null) {
                return;
            }
            // The ISO code is upper-cased, so "gb" is stored as "GB". apply updates the in-memory
            // preferences at once, so the NewPipe.init that follows reads the new country through
            // Localization.
            pref.edit().putString(Constant.pref_content_country_key, selectedCountry.getIso().toUpperCase()).apply();
            NewPipe.init(getDownloader(),
                    Localization.getPreferredLocalization(getActivity()),
                    Localization.getPreferredContentCountry(getActivity()));
            contentLocation.setSummary(getString(R.string.txt_current, selectedCountry.getName()));
            Toast.makeText(getActivity(), R.string.toast_successful, Toast.LENGTH_SHORT).show();
        });

        materialDialog.show();
    }

    @SuppressWarnings("unused,override")
    protected Downloader getDownloader() {
        final DownloaderImpl downloader = DownloaderImpl.init(null);
        setCookiesToDownloader(downloader);
        return downloader;
    }

    @SuppressWarnings("unused,override")
    protected void setCookiesToDownloader(final DownloaderImpl downloader) {
        final SharedPreferences preferences = android.preference.PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // Falls back to an empty cookie when none is stored.
        downloader.setCookie("recaptcha_cookies",
                preferences.getString(Constant.pref_cookies, ""));
        downloader.updateYoutubeRestrictedModeCookies(getActivity());
    }
}
