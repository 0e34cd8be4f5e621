/*
 * Lists downloadable video or audio streams in a dialog, one row per SpinnerModel, and starts a
 * background request for each bound row to fetch its stream's byte size. The type passed in
 * decides whether every model's stream is read as a VideoStream (format, resolution and an HD
 * badge) or as an AudioStream (bitrate). A row shows a calculating placeholder until its size
 * arrives, and a stream whose size comes back as zero or less is removed from the shared models
 * list before the list redraws. Tapping a sized row hands the model and a matching audio URL to
 * the DownloadListener.
 */
package com.valnerix.youtube.project.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.helper.Helper;
import com.valnerix.youtube.project.listener.DownloadListener;
import com.valnerix.youtube.project.model.SpinnerModel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.VideoStream;

public class DownloadDialogItemAdapter extends RecyclerView.Adapter<DownloadDialogItemAdapter.ViewHolder> {

    private final Context context;
    private final List<SpinnerModel> models;
    /**
     * Compared with Constant.type_video; any other value makes every row bind as audio.
     */
    private final int type;
    /**
     * When a row is tapped, the m4a URL is paired with ".mp4" video models and the webm URL with
     * every other mime.
     */
    private final String m4aAudio;
    private final String webmAudio;
    private final DownloadListener listener;

    public DownloadDialogItemAdapter(Context context, List<SpinnerModel> models, int type, String m4aAudio, String webmAudio, DownloadListener listener) {
        this.context = context;
        this.models = models;
        this.type = type;
        this.m4aAudio = m4aAudio;
        this.webmAudio = webmAudio;
        this.listener = listener;
    }

    @Override
    public DownloadDialogItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_download_item, parent, false);
        return new DownloadDialogItemAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DownloadDialogItemAdapter.ViewHolder holder, int position) {

        SpinnerModel model = models.get(position);
        // a recycled row drops the size its earlier stream was still calculating
        if (holder.task != null)
            holder.task.cancel(false);
        // The placeholder also serves as the not-ready flag that the click handler checks below.
        holder.volume.setText(R.string.txt_calculate);

        if (type == Constant.type_video) {
            VideoStream stream = (VideoStream) model.getStream();
            String tempQuality = stream.getFormat().getSuffix().toUpperCase();

            // Takes the digits before the first "p", e.g. "1080p60" gives 1080; a resolution
            // without a leading number throws NumberFormatException here.
            int res = Integer.parseInt(stream.getResolution().split("p")[0]);
            if (res == 720 || res == 1080) {
                holder.hd.setVisibility(View.VISIBLE);
                holder.hd.setText(R.string.txt_hd); // a recycled row may still show 2K/4K in red
                holder.hd.setTextColor(context.getResources().getColor(R.color.colorText));
            } else if (res > 1080) {
                holder.hd.setVisibility(View.VISIBLE);
                holder.hd.setText(model.getResolution().split(" ")[0]);
                holder.hd.setTextColor(context.getResources().getColor(R.color.colorRed));
            } else {
                holder.hd.setVisibility(View.INVISIBLE);
            }
            // "2K" and "4K" are stripped from the label because the badge shows them; the format
            // suffix comes first in upper case, e.g. "mp4" gives "MP4 " followed by the label.
            holder.resolution.setText(tempQuality + " " + model.getResolution().replaceAll("2K", "").replaceAll("4K", ""));
            holder.task = new Task(stream.url, holder.volume, model);
            // The thread pool executor lets several rows fetch their sizes at once instead of
            // queueing on AsyncTask's serial default.
            holder.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AudioStream stream = (AudioStream) model.getStream();
            holder.resolution.setText("MP3 " + stream.getAverageBitrate());
            holder.hd.setVisibility(View.GONE);
            holder.task = new Task(stream.url, holder.volume, model);
            holder.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        holder.root.setOnClickListener(view -> {
            if (context == null)
                return;

            // Taps are ignored until the size is known, so a stream that may still be dropped
            // can't be chosen.
            if (holder.volume.getText().toString().equals(context.getResources().getString(R.string.txt_calculate))) {
                return;
            }

            listener.onClickDownload(model, model.getMime().equals(".mp4") ? m4aAudio : webmAudio);
        });
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView resolution;
        private final TextView volume;
        private final TextView hd;
        private final RelativeLayout root;
        /**
         * Size request for the stream currently bound to this row; replaced on each bind.
         */
        private Task task;

        ViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.root);
            resolution = view.findViewById(R.id.resolution);
            volume = view.findViewById(R.id.volume);
            hd = view.findViewById(R.id.hd);
        }
    }

    /**
     * Fetches a stream URL's Content-Length off the main thread, then writes the formatted size
     * into the row's size view, or drops the model when no positive length is reported.
     */
    private class Task extends AsyncTask<Void, Void, Integer> {

        private final String source;
        private final TextView volume;
        private final SpinnerModel model;

        Task(String source, TextView volume, SpinnerModel model) {
            this.source = source;
            this.volume = volume;
            this.model = model;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int size = 0;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                // getContentLength returns -1 when the server sends no length or the length
                // exceeds int range; after an IOException size stays 0; both lead to removal
                // below.
                size = connection.getContentLength();
                connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return size;
        }

        /**
         * A task cancelled in onBindViewHolder gets onCancelled instead of this method, so a
         * recycled row never receives an older stream's size or removal.
         */
        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            // Streams whose size can't be determined are dropped from the list
            if (integer <= 0) {
                // Removal is by object, so it still finds the model after earlier removals have
                // shifted positions.
                models.remove(model);
                notifyDataSetChanged();
            } else {
                volume.setText(Helper.getInstance(context).getFileSize(integer));
            }
        }
    }
}
