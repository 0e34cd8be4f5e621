/*
 * Shows the download queue as a list whose contents are read from the SQLite database on every
 * access, so the adapter keeps no list of its own. Each row's status text and action icon are
 * chosen from the item's status string, and its thumbnail is loaded with Glide. Progress arrives
 * through updateDownloadProgress or updateMergeProgress, which store one set of adapter-wide
 * values (progress, speed, byte strings, uid) and rebind the rows whose uid matches. Only the row
 * with that uid gets a progress value on its bar, while the speed and percent text comes from
 * those same shared values. Taps on the row and both action icons go to the DownloadItemListener
 * with a fresh copy of the list and the position bound at the time.
 */
package com.valnerix.youtube.project.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valnerix.youtube.R;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.db.SQLite;
import com.valnerix.youtube.project.helper.Helper;
import com.valnerix.youtube.project.listener.DownloadItemListener;
import com.valnerix.youtube.project.model.DownloadItem;
import com.valnerix.youtube.project.newpipe_util.Localization;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadItemAdapter extends RecyclerView.Adapter<DownloadItemAdapter.ViewHolder> {
    private static final String TAG = DownloadItemAdapter.class.getSimpleName();

    private final Context context;
    private final SQLite db;
    private DownloadItemListener downloadItemListener;
    /**
     * Last reported progress; during downloads it is divided by total for the bar, and when total
     * is 0 it is used as a percent as-is.
     */
    private long progress;
    private long speed;
    /**
     * Uid of the item whose progress was last reported; 0 until the first update.
     */
    private int notifId;
    private long total;
    private final Helper helper;
    /**
     * Both byte strings show "??" in the speed line until the first download update supplies real
     * values.
     */
    private String currentByte = "??";
    private String totalByte = "??";

    public DownloadItemAdapter(Context context, SQLite db, DownloadItemListener downloadItemListener) {
        this.context = context;
        this.db = db;
        this.downloadItemListener = downloadItemListener;
        helper = Helper.getInstance(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_stream_item_vertical, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Taken from a new copy of the database list on each bind, so position indexes the
        // database's current order.
        DownloadItem item = getList().get(position);

        bindStatus(item, holder);

        bindProgress(item, holder);

        holder.title.setText(item.getTitle());
        // A duration of 0 or less hides the field instead of showing a zero time.
        if (item.getDuration() > 0) {
            holder.duration.setText(Localization.getDurationString(item.getDuration()));
            holder.duration.setVisibility(View.VISIBLE);
        } else {
            holder.duration.setVisibility(View.GONE);
        }

        //urlImage
        Glide.with(context.getApplicationContext())
                .load(item.getThumbnail())
                .centerInside()
                .skipMemoryCache(false)
                .into(holder.cover);

        //callback
        holder.icAction.setOnClickListener(v -> downloadItemListener.onClickItemAction(this, getList(), position, holder.icAction));
        holder.root.setOnClickListener(v -> {
            // Opening is allowed only when the item is merged and its status is "downloaded"; any
            // other combination shows the not-ready toast.
            if (item.isMerged() && item.getStatus().equals("downloaded")) {
                downloadItemListener.onClickItem(getList(), position);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.toast_not_ready), Toast.LENGTH_SHORT).show();
            }
        });
        holder.icAction2.setOnClickListener(v -> {
            // -1 means no status action; "downloaded" shares the source URL through a chooser
            // instead, and statuses such as "loading" or "error" do nothing.
            int status = -1;

            if (item.getStatus().equals("downloading_video") ||
                    item.getStatus().equals("downloading_audio")) {
                status = Constant.action_pause;
            } else if (item.getStatus().equals("downloading_audio_stream")) {
                status = Constant.action_pause_audio_stream;
            } else if (item.getStatus().equals("paused")) {
                status = Constant.action_resume;
            } else if (item.getStatus().equals("paused_audio_stream")) {
                status = Constant.action_resume_audio_stream;
            } else if (item.getStatus().equals("downloaded")) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, Helper.getSharedVideoText(item.getSourceUrl()));
                context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.txt_share_with)));
            } else if (item.getStatus().equals("merging")) {
                status = Constant.action_cancel_merging;
            } else if (item.getStatus().equals("converting")) {
                status = Constant.action_cancel_converting;
            } else if (item.getStatus().equals("cancel_merging")) {
                status = Constant.action_start_merging;
            } else if (item.getStatus().equals("cancel_converting")) {
                status = Constant.action_start_converting;
            }
            // Rebinding reads the item again through getList(), so the icon and text follow
            // whatever status is stored by then.
            if (status != -1) {
                downloadItemListener.onClickStatus(getList(), position, status);
                notifyItemChanged(position);
            }
        });
    }

    /**
     * Sets the row's progress bar: a value only for the row whose uid matches notifId, then
     * visibility, icon and indeterminate mode from the status.
     */
    private void bindProgress(DownloadItem item, ViewHolder holder) {

        if (item.getUid() == notifId) {
            // With total 1000 and progress 250 the bar gets 250*100/1000 = 25, computed in long;
            // with total 0, as after updateMergeProgress, progress is used as the percent
            // directly.
            holder.progressAudioStream.setProgress(total == 0 ? (int) progress : (int) ((progress * 100) / total));
        } else {
            // This runs before the switch, so loading, downloading, merging and converting
            // statuses make the bar visible again on non-matching rows, which keep whatever value
            // the view last held.
            holder.progressAudioStream.setVisibility(View.GONE);
        }

        // Statuses outside these cases, such as "error", leave the icon and indeterminate mode as
        // an earlier bind of this recycled view set them.
        switch (item.getStatus()) {
            case "loading":
                holder.progressAudioStream.setVisibility(View.VISIBLE);
                holder.icAction2.setImageResource(R.drawable.ic_pause_black);
                holder.progressAudioStream.setIndeterminate(true);
                break;
            case "paused":
                holder.progressAudioStream.setVisibility(View.GONE);
                holder.icAction2.setImageResource(R.drawable.ic_download_black);
                holder.progressAudioStream.setIndeterminate(true);
                break;
            case "paused_audio_stream":
                holder.progressAudioStream.setVisibility(View.GONE);
                holder.icAction2.setImageResource(R.drawable.ic_download_black);
                holder.progressAudioStream.setIndeterminate(true);
                break;
            case "downloading_audio":
            case "downloading_audio_stream":
            case "converting":
            case "merging":
            case "downloading_video":
                holder.progressAudioStream.setVisibility(View.VISIBLE);
                holder.progressAudioStream.setIndeterminate(false);
                holder.icAction2.setImageResource(R.drawable.ic_pause_black);
                break;
            case "cancel_merging":
            case "cancel_converting":
                holder.progressAudioStream.setVisibility(View.GONE);
                holder.icAction2.setImageResource(R.drawable.ic_convert_black);
                holder.progressAudioStream.setIndeterminate(true);
                break;
            case "downloaded":
                holder.progressAudioStream.setVisibility(View.GONE);
                holder.icAction2.setImageResource(R.drawable.ic_share_black);
                holder.progressAudioStream.setIndeterminate(false);
                break;
        }
    }

    /**
     * Fills the status label and the uploader line from the status string; download statuses show
     * speed and byte counts, merging and converting show the shared progress as a percent.
     */
    private void bindStatus(DownloadItem item, ViewHolder holder) {
        Log.e(TAG, "getStatus: " + item.getStatus());
        String status;
        switch (item.getStatus()) {
            case "loading":
                status = context.getResources().getString(R.string.txt_loading_for_download);
                holder.uploader.setText("");
                break;
            case "paused":
                status = context.getResources().getString(R.string.txt_paused);
                holder.uploader.setText("");
                break;
            case "downloading_audio":
                status = "" + context.getResources().getString(R.string.txt_downloading_audio);
                // The speed is wrapped in a font tag so Html.fromHtml colours it green, followed
                // by current and total byte strings joined by the platform file separator.
                String textAudio = "<font color='#05B305'>" + helper.getShortSpeed(speed) + "</font>" + " " + currentByte + File.separator + totalByte;
                holder.uploader.setText(Html.fromHtml(textAudio));
                break;
            case "downloading_audio_stream":
                status = "" + context.getResources().getString(R.string.txt_downloading_audio_stream);
                String textAudio2 = "<font color='#05B305'>" + helper.getShortSpeed(speed) + "</font>" + " " + currentByte + File.separator + totalByte;
                holder.uploader.setText(Html.fromHtml(textAudio2));
                break;
            case "downloading_video":
                status = "" + context.getResources().getString(R.string.txt_downloading_video);
                String textVideo = "<font color='#05B305'>" + helper.getShortSpeed(speed) + "</font>" + " " + currentByte + File.separator + totalByte;
                holder.uploader.setText(Html.fromHtml(textVideo));
                break;
            case "merging":
                status = context.getResources().getString(R.string.txt_merging);
                // Uses the adapter-wide progress, the last value reported for any uid.
                holder.uploader.setText(progress + "%");
                break;
            case "converting":
                status = context.getResources().getString(R.string.txt_converting);
                holder.uploader.setText(progress + "%");
                break;
            case "downloaded":
                // Completed items show audio or video by type, and their size is read from the
                // file at location, separator, title and mime; File.length() gives 0 for a missing
                // file.
                status = item.getType() == Constant.type_audio ? context.getResources().getString(R.string.txt_audio) : context.getResources().getString(R.string.txt_video);
                holder.details.setText("");
                File file = new File(item.getLocation() + File.separator + item.getTitle() + item.getMime());
                holder.uploader.setText(helper.getFileSize(file.length()));
                break;
            case "error":
                status = context.getResources().getString(R.string.txt_failed);
                holder.uploader.setText(status);
                break;
            // Any unlisted status shows the paused text.
            default:
                status = context.getResources().getString(R.string.txt_paused);
                holder.uploader.setText("");
                break;
        }

        holder.status.setText(status);
    }

    /**
     * Builds a new ArrayList from the database list on each call; binding, counting, click
     * handlers and the update loops all call it, so each sees the list as stored at that moment.
     */
    private List<DownloadItem> getList() {
        return new ArrayList<>(db.getDownloadItemList());
    }

    @Override
    public int getItemCount() {
        return getList().size();
    }

    /**
     * Stores the download values for uid, then rebinds each row with that uid; every loop step
     * calls getList() again, both for the bound and for the item lookup.
     */
    public void updateDownloadProgress(final int uid, final long progress, final long speed, final long total, final String currentByte, final String totalByte) {
        this.progress = progress;
        this.speed = speed;
        notifId = uid;
        this.total = total;
        this.currentByte = currentByte;
        this.totalByte = totalByte;
        for (int i = 0; i < getList().size(); i++) {
            if (getList().get(i).getUid() == uid) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Reports merge or convert progress for one item as a percent; speed and byte strings keep
     * their last download values.
     */
    public void updateMergeProgress(final int uid, final long progress) {
        notifId = uid;
        this.progress = progress;
        // A zero total tells bindProgress to take progress as a percent.
        total = 0;
        for (int i = 0; i < getList().size(); i++) {
            if (getList().get(i).getUid() == uid) {
                notifyItemChanged(i);
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout root;
        private final ProgressBar progressAudioStream;
        private final ImageView icAction;
        private final ImageView icAction2;
        private final ImageView cover;
        private final TextView title;
        private final TextView duration;
        private final TextView uploader;
        private final TextView status;
        private final TextView details;

        ViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.itemRoot);
            progressAudioStream = view.findViewById(R.id.progressAudioStream);
            icAction = view.findViewById(R.id.ic_action);
            icAction2 = view.findViewById(R.id.ic_action_2);
            cover = view.findViewById(R.id.itemThumbnailView);
            title = view.findViewById(R.id.itemVideoTitleView);
            duration = view.findViewById(R.id.itemDurationView);
            uploader = view.findViewById(R.id.itemUploaderView);
            status = view.findViewById(R.id.itemStatus);
            details = view.findViewById(R.id.itemAdditionalDetails);
        }
    }
}
