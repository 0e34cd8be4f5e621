/*
 * Lists downloaded and in-progress files from the SQLite store and lets the user open, play,
 * convert, locate, delete, pause or resume them. The adapter is created on the first show and is
 * given the same db instance. User actions write status strings to the db, then drive
 * FileDownloader or helper tasks, or start DownloadService with an action and the item's uid.
 * Download progress arrives as "download", "refresh" and "ffmpeg" broadcasts that bReceiver
 * forwards to the adapter. A DownloadReceiver created in onCreateView sends a cancel result, keyed
 * by the item's uid as notification id, when a transfer is paused or removed.
 */
package com.valnerix.youtube.project.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valnerix.youtube.R;
import com.valnerix.youtube.project.activity.ReceiveActivity;
import com.valnerix.youtube.project.activity.VideoDetailActivity;
import com.valnerix.youtube.project.adapter.DownloadItemAdapter;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.db.SQLite;
import com.valnerix.youtube.project.helper.Helper;
import com.valnerix.youtube.project.listener.DownloadItemListener;
import com.valnerix.youtube.project.model.DownloadItem;
import com.valnerix.youtube.project.receiver.DownloadReceiver;
import com.valnerix.youtube.project.service.AudioService;
import com.valnerix.youtube.project.service.DownloadService;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DownloadFragment extends BaseFragment implements DownloadItemListener {
    private static final String TAG = DownloadFragment.class.getSimpleName();
    private SQLite db;
    private DownloadItemAdapter adapter;
    private RecyclerView rvDownloads;
    private TextView emptyImage;
    private LinearLayoutManager llm;
    /**
     * Sends Constant.result_code_receiver_cancel with the item's uid under Constant.notif_id
     * whenever a transfer is paused or deleted.
     */
    private DownloadReceiver receiver;
    private Helper helper;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_download, container, false);
        // The db and helper singletons are fetched first because setData, dialogs and status
        // actions all use them.
        initHelper();
        init(root);
        // new Handler() binds to the looper of the calling thread, here the main thread running
        // onCreateView.
        receiver = new DownloadReceiver(getActivity(), new Handler());
        return root;
    }

    private void initHelper() {
        db = SQLite.getInstance(getActivity());
        helper = Helper.getInstance(getActivity());
    }

    /**
     * Builds the adapter and at once syncs the empty-state text with the current row count.
     */
    private void setData() {
        adapter = new DownloadItemAdapter(getActivity(), db, this);
        rvDownloads.setAdapter(adapter);
        setEmptyText();
    }

    @Override
    public void onClickItem(List<DownloadItem> downloadItems, int position) {
        // Returns early when the fragment has no activity, since the Intent and the transition
        // both need one.
        if (getActivity() == null) return;
        DownloadItem downloadItem = downloadItems.get(position);
        Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
        intent.putExtra("source_url", downloadItem.getSourceUrl());
        intent.putExtra("name", downloadItem.getTitle());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.enter, R.anim.fade_out);
    }

    @Override
    public void onClickItemAction(DownloadItemAdapter adapter, List<DownloadItem> downloadItems, int position, View view) {
        DownloadItem item = downloadItems.get(position);
        // Audio and video items open the same popup; items of any other type get no menu.
        switch (item.getType()) {
            case Constant.type_audio:
                showVideoActionDialog(item, view, position);
                break;
            case Constant.type_video:
                showVideoActionDialog(item, view, position);
                break;
        }
    }

    private void showVideoActionDialog(DownloadItem item, View view, int position) {
        if (getActivity() == null) return;
        PopupMenu menu = new PopupMenu(getActivity(), view);
        menu.getMenuInflater().inflate(R.menu.popup_menu_local_video, menu.getMenu());
        menu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.action_play_as_music:
                    // The playable path is location + separator + title + mime, the same pattern
                    // the delete path uses; e.g. location "/d", title "a" and mime ".x" give
                    // "/d/a.x".
                    item.setUrl(item.getLocation() + File.separator + item.getTitle() + item.getMime());
                    AudioService.getInstance().startMusicService(getActivity(), item, 0);
                    return true;
                case R.id.action_convert_to_audio:
                    showConvertDialog(item, adapter);
                    return true;
                case R.id.action_download_another_resolution:
                    // Resends the source URL as a plain-text share to ReceiveActivity, so the flow
                    // that handles shared links handles it again.
                    Intent intent = new Intent(getActivity(), ReceiveActivity.class);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, item.getSourceUrl());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setType("text/plain");
                    startActivity(intent);
                    return true;

                case R.id.action_location:
                    showLocationDialog(item);
                    return true;
                case R.id.action_delete:
                    showDeleteDialog(item, adapter, position);
                    return true;
            }
            return false;
        });
        // Menu entries at positions 0 to 2 are disabled for audio items and for video items whose
        // status is not "downloaded"; position follows the menu resource, so reordering
        // popup_menu_local_video changes which actions are blocked.
        if (item.getType() == Constant.type_audio) {
            menu.getMenu().getItem(0).setEnabled(false);
            menu.getMenu().getItem(2).setEnabled(false);
            menu.getMenu().getItem(1).setEnabled(false);
        } else if (!item.getStatus().equals("downloaded")) {
            menu.getMenu().getItem(0).setEnabled(false);
            menu.getMenu().getItem(1).setEnabled(false);
            menu.getMenu().getItem(2).setEnabled(false);
        }
        menu.show();
    }

    private void showConvertDialog(DownloadItem item, DownloadItemAdapter adapter) {
        if (getActivity() == null) return;
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.lay_video_convert_dialog, false)
                .build();
        LinearLayout rootView = (LinearLayout) dialog.getCustomView();
        // Without a custom view nothing is shown and no copy happens.
        if (rootView == null) return;
        ProgressBar progressBar = rootView.findViewById(R.id.progress);
        dialog.show();
        // The copy itself runs only after the progress bar reaches 100 in updateProgress.
        updateProgress(item, dialog, progressBar, 0);
    }

    /**
     * Each call posts itself again one second later with progress raised by 25: 0, 25, 50, 75,
     * 100, so the copy starts after four seconds. Only an exact 100 ends the chain, so the step
     * must divide 100 evenly from the start value 0.
     */
    private void updateProgress(DownloadItem item, MaterialDialog dialog, ProgressBar progressBar, int progress) {
        new Handler().postDelayed(() -> {
            int v = progress + 25;
            progressBar.setProgress(v);
            if (v == 100) {
                try {
                    // Copies the hidden .m4a companion of the video into the audio folder as an
                    // .mp3 and records it as a new downloaded audio row; the video's own row is
                    // left in place.
                    helper.copyFile(new File(Constant.def_location_hidden_audios + File.separator + item.getTitle() + ".m4a"), new File(Constant.def_location_audios + File.separator + item.getTitle() + ".mp3"));
                    db.insertDownloadItem(null, null, ".mp3", Constant.type_audio, item.getSourceUrl(), item.getTitle(), item.getDuration(), item.getThumbnail(), Constant.def_location_audios, "downloaded");
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                } catch (IOException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                    Toast.makeText(dialog.getContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            } else updateProgress(item, dialog, progressBar, v);
        }, 1000);
    }

    private void showLocationDialog(DownloadItem downloadItem) {
        if (getActivity() == null) return;
        new MaterialDialog.Builder(getActivity())
                .title(R.string.txt_location)
                .content(downloadItem.getLocation())
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> dialog.dismiss())
                .build()
                .show();
    }

    private void showDeleteDialog(DownloadItem downloadItem, DownloadItemAdapter adapter, int position) {
        if (getActivity() == null) return;
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.txt_delete)
                .content(R.string.txt_delete_question)
                .negativeText(R.string.txt_cancel)
                .onNegative((dialog1, which) -> dialog1.dismiss())
                .positiveText(R.string.txt_delete)
                .onPositive((dialog1, which) -> {
                    dialog1.dismiss();
                    // Items not yet "downloaded" are cancelled and their partial files removed;
                    // finished items lose their row, their file and the hidden .m4a companion.
                    if (!downloadItem.getStatus().equals("downloaded")) {
                        deleteOnDownloadingItem(downloadItem, position);
                    } else {
                        db.deleteDownloadItem(downloadItem.getUid());
                        helper.deleteFile(downloadItem.getLocation() + File.separator + downloadItem.getTitle() + downloadItem.getMime());
                        helper.deleteFile(Constant.def_location_hidden_audios + File.separator + downloadItem.getTitle() + ".m4a");
                        adapter.notifyItemRemoved(position);
                        adapter.notifyDataSetChanged();
                        setEmptyText();
                        Toast.makeText(getActivity(), R.string.toast_deleted_successfully, Toast.LENGTH_SHORT).show();
                    }
                }).build();
        dialog.show();
    }

    /**
     * Counts every row in the db on each call, so it reflects inserts and deletes made by any path
     * in this class.
     */
    private void setEmptyText() {
        emptyImage.setVisibility(db.getDownloadItemList().size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void deleteOnDownloadingItem(DownloadItem downloadItem, int position) {
        Bundle resultData = new Bundle(); // sent through the download receiver
        resultData.putInt(Constant.notif_id, downloadItem.getUid());
        // The cancel result is sent before the row is removed, using the uid as notification id.
        receiver.send(Constant.result_code_receiver_cancel, resultData);
        db.deleteDownloadItem(downloadItem.getUid());
        FileDownloader.getImpl().clear(downloadItem.getDownloadId(), "");
        adapter.notifyItemRemoved(position);
        adapter.notifyDataSetChanged();
        setEmptyText();
        Toast.makeText(getActivity(), R.string.toast_successful, Toast.LENGTH_SHORT).show();
        // Partial files carry a ".temp" suffix: title "a" with mime ".x" leaves "a.x.temp" in the
        // item's location and "a.m4a.temp" in the hidden audio folder.
        helper.deleteFile(Constant.def_location_hidden_audios + File.separator + downloadItem.getTitle() + ".m4a.temp");
        helper.deleteFile(downloadItem.getLocation() + File.separator + downloadItem.getTitle() + downloadItem.getMime() + ".temp");

    }

    @Override
    public void onClickStatus(List<DownloadItem> downloadItems, int position, int statusId) {
        if (getActivity() == null) return;
        Bundle b = new Bundle();
        Intent i = new Intent(getActivity(), DownloadService.class);
        switch (statusId) {
            case Constant.action_pause:
                db.setStatusDownloadItem(downloadItems.get(position).getUid(), "paused");
                FileDownloader.getImpl().pause(downloadItems.get(position).getDownloadId());
                b.putInt(Constant.notif_id, downloadItems.get(position).getUid());
                // The cancel result goes out 500 ms after the pause call, on a Handler bound to
                // the main thread.
                new Handler().postDelayed(() -> receiver.send(Constant.result_code_receiver_cancel, b), 500);
                break;
            case Constant.action_resume:
                db.setStatusDownloadItem(downloadItems.get(position).getUid(), "loading");
                i.setAction("download_service_action_resume");
                i.putExtra("uid", downloadItems.get(position).getUid());
                getActivity().startService(i);
                break;
            // The audio-stream variants mirror pause and resume but use their own status and
            // service action.
            case Constant.action_pause_audio_stream:
                db.setStatusDownloadItem(downloadItems.get(position).getUid(), "paused_audio_stream");
                FileDownloader.getImpl().pause(downloadItems.get(position).getDownloadId());
                b.putInt(Constant.notif_id, downloadItems.get(position).getUid());
                new Handler().postDelayed(() -> receiver.send(Constant.result_code_receiver_cancel, b), 500);
                break;
            case Constant.action_resume_audio_stream:
                db.setStatusDownloadItem(downloadItems.get(position).getUid(), "loading");
                i.setAction("download_service_action_resume_audio_stream");
                i.putExtra("uid", downloadItems.get(position).getUid());
                getActivity().startService(i);
                break;
            // Cancelling merging or converting only sets the status and asks the helper to stop
            // its task; no service is started.
            case Constant.action_cancel_merging:
                db.setStatusDownloadItem(downloadItems.get(position).getUid(), "cancel_merging");
                helper.cancelMergeTask();
                break;
            case Constant.action_start_merging:
                // Start actions hand only the uid to DownloadService; the service is expected to
                // read the rest of the item from the db.
                db.setStatusDownloadItem(downloadItems.get(position).getUid(), "merging");
                i.setAction("download_service_action_start_merging");
                i.putExtra("uid", downloadItems.get(position).getUid());
                getActivity().startService(i);
                break;
            case Constant.action_cancel_converting:
                db.setStatusDownloadItem(downloadItems.get(position).getUid(), "cancel_converting");
                helper.cancelConvertTask();
                break;
            case Constant.action_start_converting:
                db.setStatusDownloadItem(downloadItems.get(position).getUid(), "converting");
                i.setAction("download_service_action_start_converting");
                i.putExtra("uid", downloadItems.get(position).getUid());
                getActivity().startService(i);
                break;
        }
    }

    @Override
    void init(View view) {
        llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        emptyImage = view.findViewById(R.id.empty_image);
        rvDownloads = view.findViewById(R.id.rv_downloads);
        rvDownloads.setLayoutManager(llm);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The adapter is built only on the first show; later shows keep it, and updates then come
        // through bReceiver.
        if (!hidden)
            if (adapter == null)
                setData();
    }


    /**
     * Each branch checks the adapter first because broadcasts can arrive after onAttach registers
     * the receiver but before the first show builds the adapter.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            switch (intent.getAction()) {
                case "download":
                    int notif_id = intent.getIntExtra(Constant.notif_id, 0);
                    // Numeric extras are read as ints and widened to long; a missing progress,
                    // total or speed reads as 1.
                    long progress = intent.getIntExtra(Constant.notif_progress, 1);
                    long totalByte = intent.getIntExtra(Constant.notif_total_byte, 1);
                    long speed = intent.getIntExtra(Constant.notif_speed, 1);
                    String currentByteString = intent.getStringExtra(Constant.notif_current_byte_string);
                    String totalByteString = intent.getStringExtra(Constant.notif_total_byte_string);
                    if (adapter != null)
                        adapter.updateDownloadProgress(notif_id, progress, speed, totalByte, currentByteString, totalByteString);
                    break;
                case "refresh":
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        setEmptyText();
                    }
                    break;
                case "ffmpeg":
                    notif_id = intent.getIntExtra(Constant.notif_id, 0);
                    // A missing merge progress reads as 0.
                    progress = intent.getIntExtra(Constant.notif_progress, 0);
                    if (adapter != null)
                        adapter.updateMergeProgress(notif_id, progress);
                    break;

            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // One receiver object is registered under three single-action filters; the single
        // unregisterReceiver call in onDetach removes all of its filters.
        context.registerReceiver(bReceiver, new IntentFilter("download"));
        context.registerReceiver(bReceiver, new IntentFilter("refresh"));
        context.registerReceiver(bReceiver, new IntentFilter("ffmpeg"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() != null)
            getActivity().unregisterReceiver(bReceiver);
    }
}
