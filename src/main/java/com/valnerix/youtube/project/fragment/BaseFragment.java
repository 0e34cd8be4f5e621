/*
 * Shared base for the app's fragments: each subclass supplies init to bind its views. Subclasses
 * reuse helpers that log errors, show a network-restart snackbar, turn JSON or NewPipe results
 * into InfoItem lists, and test whether another page exists. Apart from the log tag the class
 * holds no state, so its helpers can be called in any order.
 */
package com.valnerix.youtube.project.fragment;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.valnerix.youtube.R;
import com.valnerix.youtube.project.cons.Constant;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;

abstract class BaseFragment extends Fragment {
    private final String TAG = BaseFragment.class.getSimpleName();

    abstract void init(View view);

    /**
     * Logs and returns true only when both the throwable and its message are non-null; anything
     * else is not logged and yields false.
     */
    protected boolean onError(Throwable t) {
        if (t != null && t.getMessage() != null) {
            Log.e(TAG, t.getMessage());
            return true;
        }
        return false;
    }

    void showErrorOnSnackbar(View view) {
        Snackbar.make(view, R.string.msg_restart_app_on_network, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Builds one StreamInfoItem per array element. An element with a missing key or a non-numeric
     * duration field throws inside the try, is printed and skipped, so the result can be shorter
     * than the input.
     */
    List<InfoItem> parseList(JSONArray jsonArray) {
        List<InfoItem> channels = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String videoId = jsonObject.getString("videoId");
                String thumbnail = jsonObject.getString("thumbnail");
                String name = jsonObject.getString("name");
                String uploader = jsonObject.getString("uploaderName");
                String string = jsonObject.getString("duration");
                // Duration "m:ss" or "h:mm:ss" becomes seconds, e.g. "1:02:05" gives 3600 + 120 +
                // 5 = 3725 and "4:30" gives 240 + 30 = 270; any other field count leaves the
                // duration 0.
                String[] split = string.split(":");
                long hours = 0;
                long minutes = 0;
                long seconds = 0;

                if (split.length == 2) {
                    minutes = Integer.parseInt(split[0]) * 60;
                    seconds = Integer.parseInt(split[1]);
                }
                if (split.length == 3) {
                    hours = Integer.parseInt(split[0]) * 60 * 60;
                    minutes = Integer.parseInt(split[1]) * 60;
                    seconds = Integer.parseInt(split[2]);
                }
                StreamInfoItem streamInfoItem = new StreamInfoItem(Constant.YoutubeServiceId, "https://www.youtube.com/watch?v=" + videoId, name, StreamType.VIDEO_STREAM);
                streamInfoItem.setThumbnailUrl(thumbnail);
                streamInfoItem.setDuration(hours + minutes + seconds);
                streamInfoItem.setUploaderName(uploader);
                channels.add(streamInfoItem);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return channels;
    }

    /**
     * Copies stream items into a list typed as InfoItem, so callers such as ChannelFragment can
     * insert a ChannelInfoItem into it.
     */
    List<InfoItem> extractInfoItems(List<StreamInfoItem> related) {
        List<InfoItem> infoItems = new ArrayList<>();
        for (int i = 0; i < related.size(); i++) {
            if (related.get(i) instanceof InfoItem)
                infoItems.add(related.get(i));
        }
        return infoItems;
    }

    /**
     * Delegates to NewPipe's Page.isValid so every subclass uses one test for whether a further
     * page can be requested.
     */
    boolean hasMoreItems(Page nextPage) {
        return Page.isValid(nextPage);
    }

}
