/*
 * Resolves a video page URL into its streams, shows the video and audio choices in a bottom sheet,
 * and queues the chosen one as a download row in the database. onCreate reads the "source_url"
 * argument and first tries a cached StreamInfo from VideoHistoryHolder, reusing it only if a
 * RequestTask probe of its first video stream URL returns HTTP 200; otherwise extractData fetches
 * fresh info off the main thread. setData fills the two grids with adapters that are handed this
 * dialog as their DownloadListener, and onClickDownload then swaps the lists for a form of file
 * name, path and type. The download button checks for an existing or in-progress file, inserts the
 * row and starts the download service, while dismissal reports a null selection to the outer
 * listener.
 */
package com.valnerix.youtube.project.dialog;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.codekidlabs.storagechooser.StorageChooser;
import com.valnerix.youtube.R;
import com.valnerix.youtube.project.adapter.DownloadDialogItemAdapter;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.db.SQLite;
import com.valnerix.youtube.project.helper.Helper;
import com.valnerix.youtube.project.holder.VideoHistoryHolder;
import com.valnerix.youtube.project.listener.DownloadListener;
import com.valnerix.youtube.project.model.SpinnerModel;
import com.valnerix.youtube.project.model.VideoHistoryModel;
import com.valnerix.youtube.project.newpipe_util.ExtractorHelper;
import com.valnerix.youtube.project.util.RequestTask;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;

public class DownloadDialog extends BottomSheetDialogFragment implements DownloadListener {

    private static final String TAG = "DownloadDialog";
    private TextView btnCancel, btnChange, btnDownload;
    private LinearLayout loading;
    private LinearLayout download;
    private LinearLayout content;
    private RecyclerView rvVideos;
    private RecyclerView rvAudios;
    private TextView txtTitle;
    private LinearLayout secTitle;
    private RelativeLayout secTitleDownload;
    private TextView txtTitleType;
    private AppCompatEditText txtFileName;
    private TextView txtResolution;
    private TextView txtDownloadPath;
    private ImageView icType;
    private SQLite db;
    private SharedPreferences pref;
    private DownloadDialogItemAdapter downloadDialogItemAdapter;
    private DownloadListener listener;
    /**
     * Kept so that setData can be run again with the same info after the folder-permission result
     * comes back in onActivityResult.
     */
    private StreamInfo streamInfo_;
    private Uri treeUri;
    private String sourceUrl;
    private String thumbnailUrl;
    private long duration;
    /**
     * Base of the saved file name; after the text watcher runs it is the edited name followed by
     * "(resolution)".
     */
    private String title;
    /**
     * Stream name taken from StreamInfo; onClickDownload uses it as the starting title.
     */
    private String name;
    /**
     * Target folder for the current download, first read from preferences by media type and then
     * possibly replaced by the storage chooser.
     */
    private String location;
    /**
     * Audio URL that comes with the selection; it is stored in the database only when the chosen
     * stream is video-only.
     */
    private String defaultAudio;
    private String resolution;
    /**
     * Selected stream; null until onClickDownload runs, and the download button relies on it being
     * set.
     */
    private SpinnerModel model;
    private StorageChooser chooser;
    /**
     * Pending extraction, disposed in onDestroy so its callback cannot reach views that are gone.
     */
    private Disposable extraction;

    /**
     * Public no-arg constructor that the framework uses to recreate the fragment; listener stays
     * null here until onCreate takes it from the activity.
     */
    public DownloadDialog() {

    }

    /**
     * Listener passed in directly; it is not saved across recreation, which is why onCreate falls
     * back to the activity.
     */
    public DownloadDialog(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style must be set before the dialog is created, so it is applied here rather than in
        // onCreateDialog.
        setStyle(STYLE_NORMAL, R.style. BottomSheetDialog);

        // Without an activity or arguments nothing is loaded, and db and pref stay null as well.
        if (getActivity() == null || getArguments() == null)
            return;

        // a dialog brought back after a rotation tells the activity that opened it
        if (listener == null && getActivity() instanceof DownloadListener)
            listener = (DownloadListener) getActivity();
        db = SQLite.getInstance(getActivity());
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sourceUrl = getArguments().getString("source_url");
        // An empty history means there is no cache to check, so the streams are extracted right
        // away.
        if (VideoHistoryHolder.getInstance(getActivity()).getVideos().size() == 0) {
            extractData(sourceUrl);
            return;
        }
        // Only the first history entry whose URL matches is used; the loop returns as soon as one
        // is found.
        for (VideoHistoryModel model : VideoHistoryHolder.getInstance(getActivity()).getVideos()) {
            if (model.getUrl().equals(sourceUrl)) {
                // The probe's result is an HTTP status code; only HTTP_OK keeps the cached
                // StreamInfo, and any other code falls back to a fresh extraction.
                RequestTask requestTask = new RequestTask(getActivity()) {
                    @Override
                    protected void onPostExecute(Integer integer) {
                        super.onPostExecute(integer);
                        if (integer == HttpURLConnection.HTTP_OK) {
                            streamInfo_ = model.getStreamInfo();
                            setData(model.getStreamInfo());
                        } else
                            extractData(sourceUrl);
                    }
                };
                // A cached entry with no video streams has no URL to probe, so it is treated as a
                // miss.
                if (model.getStreamInfo().getVideoStreams().size() == 0) {
                    extractData(sourceUrl);
                    return;
                }
                // Runs on the thread pool so that the probe does not queue behind other AsyncTasks
                // on the serial executor.
                requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model.getStreamInfo().getVideoStreams().get(0).url);
                return;
            }
        }
        extractData(sourceUrl);
    }

    /**
     * Every cancel or dismissal reports (null, null) to the listener, telling it that no stream
     * was chosen.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null)
            listener.onClickDownload(null, null);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null)
            listener.onClickDownload(null, null);
    }

    @Override
    public void onDestroy() {
        if (extraction != null)
            extraction.dispose();
        super.onDestroy();
    }

    /**
     * Extraction runs on the io scheduler, and results are delivered on the main thread because
     * setData changes views; any error goes to onError.
     */
    private void extractData(String sourceUrl) {
        extraction = ExtractorHelper.getStreamInfo(Constant.YoutubeServiceId, sourceUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(streamInfo -> {
                    streamInfo_ = streamInfo;
                    setData(streamInfo);
                }, error -> onError(error));
    }

    /**
     * Asks the user to pick a folder tree with read and write grants; the answer comes back in
     * onActivityResult under REQUEST_CODE_DOCUMENT_TREE.
     */
    private void sendPermissionRequest() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (getActivity() != null)
            startActivityForResult(intent, Constant.REQUEST_CODE_DOCUMENT_TREE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each time the sheet is shown it is forced to the fully expanded state instead of
        // stopping at the peek height.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(d -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) d;

            FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.lay_video_download_dialog, container, false);
        initComponents(root);
        if (getActivity() == null)
            return root;
        // Directory-only picker; the chosen path replaces location for this download only and is
        // not written back to preferences.
        chooser = new StorageChooser.Builder()
                .withActivity(getActivity())
                .withFragmentManager(getActivity().getFragmentManager())
                .skipOverview(true) // Optional: Skips the "Overview Screen"
                .setType("dir")
                .build();
        // get path that the user has chosen
        chooser.setOnSelectListener(path -> {
            location = path;
            txtDownloadPath.setText(location);
        });
        // Tapping the download header leaves the form and shows the stream lists again without
        // clearing the current selection.
        secTitleDownload.setOnClickListener(v -> {
            loading.setVisibility(View.GONE);
            download.setVisibility(View.GONE);
            secTitleDownload.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        });
        btnChange.setOnClickListener(v -> {
            if (getActivity() == null)
                return;
            chooser.show();
        });
        btnCancel.setOnClickListener(v -> {
            if (getDialog() != null)
                getDialog().dismiss();
        });
        // This handler assumes onClickDownload has already set model, title and location, since
        // the form holding the button appears only after a selection.
        btnDownload.setOnClickListener(v -> {
            // For example, name "Clip" with resolution "720p" gives title "Clip(720p)", so the
            // target is location/Clip(720p).mp4.
            String fileTitle = toFileName(title);
            File file = new File(location + File.separator + fileTitle + model.getMime());
            Log.e(TAG, "onClickDownload: " + file.getAbsolutePath());
            if (file.exists()) {
                Toast.makeText(getActivity(), R.string.toast_exists, Toast.LENGTH_SHORT).show();
                return;
            }
            // A matching ".temp" file marks a download that is still in progress, so a second copy
            // is refused.
            File file2 = new File(location + File.separator + fileTitle + model.getMime() + ".temp");
            Log.e(TAG, "onClickDownload: " + file2.getAbsolutePath());
            if (file2.exists()) {
                Toast.makeText(getActivity(), R.string.toast_downloading, Toast.LENGTH_SHORT).show();
                return;
            }
            // A muxed stream stores null as its audio URL; the row starts in the "loading" state,
            // and a failed insert is only logged, so the dialog is dismissed either way.
            if (!db.insertDownloadItem(model.isOnlyVideo() ? defaultAudio : null,
                    model.getStream().url,
                    model.getMime(),
                    model.getType(),
                    sourceUrl,
                    fileTitle,
                    duration,
                    thumbnailUrl,
                    location,
                    "loading")) {
                Log.e(TAG, "NOT_INSERTEDDDDDDDDDD");
            } else {
                Log.e(TAG, "INSERTEDDDDDDDDDD " + defaultAudio);
            }
            // Runs after the insert so that the queued row already exists when the service starts.
            Helper.checkPermissionsForStartDownService(getActivity());
            if (getDialog() != null)
                getDialog().dismiss();
        });
        // Every edit, including the setText call in onClickDownload, rebuilds title with the
        // current resolution appended.
        txtFileName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                title = s.toString() + "(" + resolution + ")";
            }
        });
        return root;
    }

    private void initComponents(View root) {
        content = root.findViewById(R.id.sec_content);
        loading = root.findViewById(R.id.sec_loading);
        download = root.findViewById(R.id.sec_download);
        rvAudios = root.findViewById(R.id.rv_audios);
        txtTitle = root.findViewById(R.id.title);
        secTitle = root.findViewById(R.id.sec_title);
        secTitleDownload = root.findViewById(R.id.sec_title_download);
        txtTitleType = root.findViewById(R.id.txt_type_title);
        txtFileName = root.findViewById(R.id.txt_file_name);
        txtResolution = root.findViewById(R.id.txt_resolution);
        txtDownloadPath = root.findViewById(R.id.txt_download_path);
        txtDownloadPath.setSelected(true);
        btnChange = root.findViewById(R.id.btn_change);
        btnCancel = root.findViewById(R.id.btn_cancel);
        btnDownload = root.findViewById(R.id.btn_download);
        icType = root.findViewById(R.id.ic_type);
        // Both grids use three columns.
        rvAudios.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        rvVideos = root.findViewById(R.id.rv_videos);
        rvVideos.setLayoutManager(new GridLayoutManager(getActivity(), 3));
    }

    /**
     * Called from both the extraction callback and onActivityResult; a null argument means nothing
     * has been loaded yet, so extraction starts again.
     */
    private void setData(StreamInfo streamInfo) {
        if (streamInfo == null) {
            extractData(sourceUrl);
            return;
        }
        if (!checkForSdCardPermission()) {
            sendPermissionRequest();
            return;
        }
        // Switches from the loading view to the list view and hides the download form.
        loading.setVisibility(View.GONE);
        download.setVisibility(View.GONE);
        secTitleDownload.setVisibility(View.GONE);
        secTitle.setVisibility(View.VISIBLE);
        content.setVisibility(View.VISIBLE);
        name = streamInfo.getName();
        duration = streamInfo.getDuration();
        thumbnailUrl = streamInfo.getThumbnailUrl();
        txtTitle.setText(name);

        // Muxed and video-only streams are merged into a single list and ordered by
        // Helper.SortByResolution.
        List<VideoStream> videoStreams = new ArrayList<>();
        for (VideoStream stream : streamInfo.getVideoStreams())
            videoStreams.add(stream);
        for (VideoStream stream : streamInfo.getVideoOnlyStreams())
            videoStreams.add(stream);
        Collections.sort(videoStreams, new Helper.SortByResolution());

        // Caching the info here lets the next dialog for the same URL skip extraction if the probe
        // succeeds.
        VideoHistoryHolder.getInstance(getActivity())
                .addStreamInfo(new VideoHistoryModel(sourceUrl, name, streamInfo));

        List<AudioStream> audios = streamInfo.getAudioStreams();
        // Audio URLs are taken by position; with a single audio stream, m4aAudio is its URL and
        // webmAudio is null, and with none both are null.
        String m4aAudio = audios.isEmpty() ? null : audios.get(0).url;
        String webmAudio = audios.size() < 2 ? null : audios.get(1).url;
        downloadDialogItemAdapter = new DownloadDialogItemAdapter(getActivity(), getVideoList(videoStreams), Constant.type_video, m4aAudio, webmAudio, this);
        rvVideos.setAdapter(downloadDialogItemAdapter);
        // The field is reused, so afterwards it holds only the audio adapter.
        downloadDialogItemAdapter = new DownloadDialogItemAdapter(getActivity(), getAudioList(streamInfo.getAudioStreams()), Constant.type_audio, m4aAudio, webmAudio, this);
        rvAudios.setAdapter(downloadDialogItemAdapter);
    }

    /**
     * Builds each label from the resolution text split on "p": "1080p60" splits into
     * ["1080","60"], giving quality 1080, inf " 60", fps "f" and the label "1080 60f", while
     * "720p" gives just "720". Text before "p" that is not a number makes parseInt throw.
     */
    private List<SpinnerModel> getVideoList(List<VideoStream> streams) {
        List<SpinnerModel> videoList = new ArrayList<>();
        for (VideoStream stream : streams) {
            String inf = stream.getResolution().split("p").length > 1 ? " " + stream.getResolution().split("p")[1] : "";
            String fps = stream.getResolution().split("p").length > 1 ? "f" : "";
            int quality = Integer.parseInt(stream.getResolution().split("p")[0]);
            // 1440 becomes "2K", 2160 becomes "4K" and anything above 4000 becomes "8K"; the skip
            // test below relies on the "K" in these labels.
            String qualityLabel = quality == 1440 ? "2K" :
                    quality == 2160 ? "4K" :
                            quality > 4000 ? "8K" :
                                    "" + quality;
            // webm streams are listed only for 2K and above or 720p
            boolean skip = stream.getFormat().suffix.equals("webm") && !qualityLabel.contains("K") && !stream.getResolution().equals("720p") && !stream.getResolution().equals("720p60");
            if (skip)
                continue;
            videoList.add(new SpinnerModel(stream.isVideoOnly(), Constant.type_video, "." + stream.getFormat().suffix,
                    qualityLabel + inf + fps,
                    stream));
        }
        return videoList;
    }

    /**
     * Audio entries are labelled with their average bitrate and never count as video-only.
     */
    private List<SpinnerModel> getAudioList(List<AudioStream> streams) {
        List<SpinnerModel> audioList = new ArrayList<>();
        for (AudioStream stream : streams)
            audioList.add(new SpinnerModel(false, Constant.type_audio, "." + stream.getFormat().suffix,
                    String.valueOf(stream.getAverageBitrate()), stream));
        return audioList;
    }

    /**
     * The toast and dismissal happen only while the dialog is showing; otherwise the error is just
     * logged.
     */
    private void onError(Throwable error) {
        Log.e(TAG, "onError:" + error.getMessage());
        if (getDialog() != null && getDialog().isShowing()) {
            Toast.makeText(getActivity(), R.string.toast_not_found_youtube_video, Toast.LENGTH_SHORT).show();
            getDialog().dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (getActivity() == null || data == null)
            return;

        if (requestCode == Constant.REQUEST_CODE_DOCUMENT_TREE) {
            // Get Uri from Storage Access Framework.
            if (data.getData() == null)
                return;
            // The tree URI is saved to preferences, so code that reads pref_tree_path can reach
            // this folder later.
            treeUri = data.getData();
            pref.edit().putString(Constant.pref_tree_path, treeUri.toString()).apply();
            Log.e(TAG, "onActivityResult: " + treeUri);
            getActivity().grantUriPermission(getActivity().getPackageName(),
                    treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final ContentResolver resolver = getActivity().getContentResolver();
                // Persist URI permissions across reboots.
                resolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // streamInfo_ may still be null at this point, and setData then starts a fresh
            // extraction.
            setData(streamInfo_);
        }
    }

    /**
     * Stores the chosen stream and its audio URL, then switches the sheet to the download form.
     */
    @Override
    public void onClickDownload(SpinnerModel model, String defaultAudio) {
        if (getActivity() == null)
            return;

        this.model = model;
        this.defaultAudio = defaultAudio;
        resolution = model.getResolution();
        // The folder comes from preferences by media type, with the constant defaults used when
        // nothing has been saved.
        location = model.getType() == Constant.type_video ?
                pref.getString(Constant.pref_location_download_videos, Constant.def_location_videos) :
                pref.getString(Constant.pref_location_download_audios, Constant.def_location_audios);
        title = name;

        secTitleDownload.setVisibility(View.VISIBLE);
        download.setVisibility(View.VISIBLE);
        content.setVisibility(View.GONE);
        txtDownloadPath.setText(location);
        // Setting the text fires the watcher, so title becomes name plus "(resolution)" right
        // away.
        txtFileName.setText(title);
        // A mime of ".mp4" is shown as "MP4", giving for example "720p / MP4".
        txtResolution.setText(resolution + " / " + model.getMime().replaceAll("\\.", "").toUpperCase());
        txtTitleType.setText(model.getType() == Constant.type_video ? R.string.txt_video : R.string.txt_music);
        icType.setImageResource(model.getType() == Constant.type_video ? R.drawable.ic_video : R.drawable.ic_music_);
    }

    private boolean checkForSdCardPermission() {
        return true;
    }

    /**
     * Replaces the platform separator and '/' with '_' so that a title cannot create subfolders,
     * for example "A/B(720p)" becomes "A_B(720p)"; a null title returns null.
     */
    private static String toFileName(String text) {
        return text == null ? null : text.replace(File.separatorChar, '_').replace('/', '_');
    }
}
