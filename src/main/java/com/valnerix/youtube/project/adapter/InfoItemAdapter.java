/*
 * Shows a mixed list of streams, playlists and channels in a RecyclerView, optionally topped by a
 * channel or video-detail header and, in vertical lists, ended by a loading row. getItemViewType
 * picks a row kind from the header bundle, the item's info type and the isVertical/isFull flags.
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder routes to one bind method
 * per kind. Clicks are passed to the InfoItemListener as the whole item list plus a position.
 * addInfoItemList appends pages and keeps the loading row in step with hasMoreItems, while the
 * detail header also reads and writes the shared music-mode preference.
 */
package com.valnerix.youtube.project.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valnerix.youtube.R;
import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.cons.HeaderType;
import com.valnerix.youtube.project.dialog.DownloadDialog;
import com.valnerix.youtube.project.helper.Helper;
import com.valnerix.youtube.project.listener.InfoItemListener;
import com.valnerix.youtube.project.listener.MusicModeListener;
import com.valnerix.youtube.project.newpipe_util.Localization;
import com.valnerix.youtube.project.service.PopupPlayerService;
import com.valnerix.youtube.project.view.RepeatButton;

import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class InfoItemAdapter extends RecyclerView.Adapter<InfoItemAdapter.ViewHolder> {
    private static final String TAG = "InfoItemAdapter";

    private Context context;
    private List<InfoItem> relatedItems;
    private boolean hasMoreItems;
    /**
     * Null means no header row; otherwise its "header_type" int selects the channel or detail
     * header, and its other keys feed the header's views.
     */
    private Bundle headBundle;
    private InfoItemListener infoItemListener;
    /**
     * Vertical lists use the vertical layouts and get the trailing loading row; horizontal lists
     * never do.
     */
    private final boolean isVertical;
    /**
     * Only matters for horizontal playlists, where it selects the match-width playlist layout.
     */
    private final boolean isFull;
    /**
     * Shared by the whole adapter rather than stored per view, so it describes whichever detail
     * header was bound last.
     */
    private boolean isCollapsed = true;
    /**
     * Default shared preferences, the same store the music-mode switch writes through
     * getDefaultSharedPreferences, so the popup check sees the switch's value.
     */
    private SharedPreferences pref;
    /**
     * Set through setVideoUrl and sent to the popup player as its "url" extra; null until set.
     */
    private String url;
    private MusicModeListener musicModeListener;

    public InfoItemAdapter(Context context, List<InfoItem> related_items, boolean isVertical, boolean isFull, boolean hasMoreItems, Bundle headBundle, InfoItemListener infoItemListener) {
        this.context = context;
        this.relatedItems = related_items;
        this.hasMoreItems = hasMoreItems;
        this.headBundle = headBundle;
        this.infoItemListener = infoItemListener;
        this.isVertical = isVertical;
        this.isFull = isFull;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        // Any view type not listed falls to the default branch and gets the vertical stream
        // layout; TYPE_LOADING still matches its own case even though it comes after default.
        switch (viewType) {
            case HeaderType.TYPE_CHANNEL_HEAD:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_channel, parent, false);
                break;
            case HeaderType.TYPE_DETAIL_HEAD:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_detail, parent, false);
                break;
            case HeaderType.TYPE_PLAYLIST_HORIZONTAL_MATCH:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_playlist_item_horizontal_match, parent, false);
                break;
            case HeaderType.TYPE_PLAYLIST_HORIZONTAL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_playlist_item_horizontal, parent, false);
                break;
            case HeaderType.TYPE_STREAM_HORIZONTAL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_stream_item_horizontal, parent, false);
                break;
            case HeaderType.TYPE_PLAYLIST_VERTICAL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_playlist_item_vertical, parent, false);
                break;
            case HeaderType.TYPE_CHANNEL_HORIZONTAL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_channel_item_horizontal, parent, false);
                break;
            case HeaderType.TYPE_CHANNEL_VERTICAL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_channel_item_vertical, parent, false);
                break;
            case HeaderType.TYPE_STREAM_VERTICAL:
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_stream_item_vertical, parent, false);
                break;
            case HeaderType.TYPE_LOADING:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
                break;
        }

        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // A recognised header takes position 0, so the item at relatedItems index 0 is not bound
        // as a normal row; getItemCount adds no extra row for the header.
        if (headBundle != null && position == 0) {
            if (headBundle.getInt("header_type") == HeaderType.TYPE_CHANNEL_HEAD) return HeaderType.TYPE_CHANNEL_HEAD;
            if (headBundle.getInt("header_type") == HeaderType.TYPE_DETAIL_HEAD) return HeaderType.TYPE_DETAIL_HEAD;
        }
        // In vertical lists the last row shows the loading indicator while more items can be loaded
        if (position == getItemCount() - 1 && hasMoreItems && isVertical) {
            return HeaderType.TYPE_LOADING;
        } else {
            return getType(position);
        }
    }

    private int getType(int position) {
        // Any info type other than PLAYLIST or CHANNEL is treated as a stream, so the cast in
        // bindStreamItem needs such items to be StreamInfoItem. For example, a playlist in a
        // horizontal list with isFull set gives TYPE_PLAYLIST_HORIZONTAL_MATCH.
        switch (relatedItems.get(position).getInfoType()) {
            case PLAYLIST:
                if (isVertical) return HeaderType.TYPE_PLAYLIST_VERTICAL;
                if (isFull) return HeaderType.TYPE_PLAYLIST_HORIZONTAL_MATCH;
                return HeaderType.TYPE_PLAYLIST_HORIZONTAL;
            case CHANNEL:
                if (isVertical) return HeaderType.TYPE_CHANNEL_VERTICAL;
                return HeaderType.TYPE_CHANNEL_HORIZONTAL;
            default:
                if (isVertical) return HeaderType.TYPE_STREAM_VERTICAL;
                return HeaderType.TYPE_STREAM_HORIZONTAL;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Dispatches on the holder's view type rather than recomputing it, so each bind method
        // only touches views that exist in the layout inflated for that type.
        switch (holder.getItemViewType()) {
            case HeaderType.TYPE_LOADING:
                bindLoading(holder);
                break;
            case HeaderType.TYPE_STREAM_HORIZONTAL:
            case HeaderType.TYPE_STREAM_VERTICAL:
                bindStreamItem(holder, position);
                break;
            case HeaderType.TYPE_PLAYLIST_HORIZONTAL:
            case HeaderType.TYPE_PLAYLIST_VERTICAL:
            case HeaderType.TYPE_PLAYLIST_HORIZONTAL_MATCH:
                bindPlaylistItem(holder, position);
                break;
            case HeaderType.TYPE_CHANNEL_VERTICAL:
            case HeaderType.TYPE_CHANNEL_HORIZONTAL:
                bindChannelItem(holder, position);
                break;
            case HeaderType.TYPE_CHANNEL_HEAD:
                bindChannelHead(holder);
                break;
            case HeaderType.TYPE_DETAIL_HEAD:
                bindDetailHead(holder, position);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // the loading row of a vertical list with more items takes a row of its own below them
        return relatedItems.size() + (hasMoreItems && isVertical ? 1 : 0);
    }

    private void bindDetailHead(@NonNull ViewHolder holder, int position) {
        // All header data comes from headBundle under fixed string keys; a missing long key reads
        // as 0 and a missing string reads as null.
        String name = headBundle.getString("name");
        String description = headBundle.getString("description");
        String cover_url = headBundle.getString("uploader_cover");
        String sourceUrl = headBundle.getString("source_url");
        String uploaderUrl = headBundle.getString("uploader_url");
        String uploaderName = headBundle.getString("uploader_name");
        String thumbnailString = headBundle.getString("thumbnail");
        long duration = headBundle.getLong("duration");
        long countView = headBundle.getLong("count_view");
        long like_count = headBundle.getLong("like_count");
        long dislike_count = headBundle.getLong("dislike_count");

        // Counts start in their short form, matching the collapsed state; expanding switches them
        // to long forms.
        holder.detailLikeCount.setText(Localization.shortCount(context, like_count));
        holder.detailDislikeCount.setText(Localization.shortCount(context, dislike_count));
        holder.detailName.setText(name);
        holder.detailUploaderName.setText(uploaderName);
        // Concatenating the parsed HTML with a String turns it into plain text, prefixed by the
        // localised "description" label and a blank line.
        holder.detailDescription.setText(context.getResources().getString(R.string.txt_description) + ":\n\n" + Html.fromHtml(description));
        holder.detailViewCount.setText(Localization.shortCount(context, countView));
        // The switch reflects the stored music-mode flag, defaulting to off when it has never been
        // set.
        holder.detailSwMusicMode.setChecked(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constant.pref_music_mode, false));

        Glide.with(context.getApplicationContext()).load(cover_url).centerInside().skipMemoryCache(false).into(holder.detailUploaderCover);

        // the flag follows the view it is bound to: a fresh view starts collapsed
        isCollapsed = holder.detailDescription.getVisibility() != View.VISIBLE;
        // Toggles between collapsed (one-line title, hidden description, down arrow, short counts)
        // and expanded (up to six title lines, shown description, up arrow, long counts and
        // localised view count).
        holder.detailSecName.setOnClickListener(v->{
            if (isCollapsed){
                holder.detailName.setMaxLines(6);
                holder.detailDescription.setVisibility(View.VISIBLE);
                holder.detailDownUpImg.setImageResource(R.drawable.ic_arrow_up_black);
                holder.detailLikeCount.setText(Localization.longCount(context, like_count));
                holder.detailDislikeCount.setText(Localization.longCount(context, dislike_count));
                holder.detailViewCount.setText(Localization.localizeViewCount(context, countView));
                isCollapsed = false;
            }else {
                holder.detailName.setMaxLines(1);
                holder.detailDescription.setVisibility(View.GONE);
                holder.detailDownUpImg.setImageResource(R.drawable.ic_arrow_down_black);
                holder.detailLikeCount.setText(Localization.shortCount(context, like_count));
                holder.detailDislikeCount.setText(Localization.shortCount(context, dislike_count));
                holder.detailViewCount.setText(Localization.shortViewCount(context, countView));
                isCollapsed = true;
            }
        });

        // Opens the uploader as a channel by wrapping it in a one-element list and passing index
        // 0, the same call shape as a tap on a channel row.
        holder.detailUploader.setOnClickListener(view -> {
            List<InfoItem> infoItems = new ArrayList<>();
            infoItems.add(new ChannelInfoItem(Constant.YoutubeServiceId, uploaderUrl, uploaderName));
            infoItemListener.onClickChannelItem(infoItems, 0);
        });

        // Lets a tap anywhere in the repeat section act as a tap on the RepeatButton itself.
        holder.detailSecRepeat.setOnClickListener(view -> holder.detailBtnRepeat.performClick());

        // Saves the new music-mode state and then notifies the optional listener, so the listener
        // can read the updated preference.
        holder.detailSwMusicMode.setOnCheckedChangeListener((compoundButton, b) -> {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Constant.pref_music_mode, b).apply();
            if (musicModeListener!= null) musicModeListener.change();
        });

        // Casting context to AppCompatActivity requires the adapter to be built with such an
        // activity; the dialog receives only the source URL.
        holder.detailSecDownload.setOnClickListener(view -> {
            DownloadDialog downloadDialog = new DownloadDialog();
            Bundle bundle = new Bundle();
            bundle.putString("source_url", sourceUrl);
            downloadDialog.setArguments(bundle);
            downloadDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), downloadDialog.getTag());
        });

        holder.detailSecShare.setOnClickListener(view -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, Helper.getSharedVideoText(sourceUrl));
            context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.txt_share_with)));
        });

        // The popup player is refused while music mode is on. On Android M and later without
        // overlay permission, the system overlay-permission screen for this package opens instead,
        // and the tap has to be repeated after granting it.
        holder.detailSecPip.setOnClickListener(view -> {
            if (pref.getBoolean(Constant.pref_music_mode, false)){
                Toast.makeText(context, R.string.toast_error_popup_because_music_mode_enable, Toast.LENGTH_SHORT).show();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                ((Activity) context).startActivity(intent);
            } else {
                // Passes the source URL, the URL set through setVideoUrl and the title as
                // currently displayed to PopupPlayerService.
                Intent intent = new Intent(context, PopupPlayerService.class);
                intent.putExtra("source_url", sourceUrl);
                intent.putExtra("url", url);
                intent.putExtra("name", holder.detailName.getText().toString());
                context.startService(intent);
            }
        });
    }

    private void bindChannelHead(@NonNull ViewHolder holder) {
        // Channel header data comes from headBundle; a missing subscriber count reads as 0.
        String avatarUrl = headBundle.getString("channel_avatar_url");
        String bannerUrl = headBundle.getString("channel_banner_url");
        String channelName = headBundle.getString("channel_name");
        long count = headBundle.getLong("channel_subscriber_count");

        holder.channelTitle.setText(channelName);
        holder.channelSubscriberCount.setText(Localization.localizeSubscribersCount(context, count));
        Glide.with(context.getApplicationContext()).load(avatarUrl).centerInside().skipMemoryCache(false).into(holder.channelCoverAvatar);
        Glide.with(context.getApplicationContext()).load(bannerUrl).centerInside().skipMemoryCache(false).into(holder.channelCoverBanner);
    }

    private void bindPlaylistItem(@NonNull ViewHolder holder, int position) {
        PlaylistInfoItem infoItem = (PlaylistInfoItem) relatedItems.get(position);

        holder.itemTitleView.setText(infoItem.getName());
        // The stream count is shown as a plain number with no localisation.
        holder.itemStreamCountView.setText(String.valueOf(infoItem.getStreamCount()));
        holder.uploader.setText(infoItem.getUploaderName());
        Glide.with(context.getApplicationContext()).load(infoItem.getThumbnailUrl()).centerInside().skipMemoryCache(false).into(holder.cover);

        // The position is captured when the row is bound, and the listener receives the full list
        // so it can index into it.
        holder.root.setOnClickListener(view -> infoItemListener.onClickPlaylistItem(relatedItems, position));
    }

    private void bindChannelItem(@NonNull ViewHolder holder, int position) {
        ChannelInfoItem item = (ChannelInfoItem) relatedItems.get(position);

        holder.itemTitleView.setText(item.getName());
        holder.details.setText(getDetailLine(item));
        holder.itemChannelDescriptionView.setText(item.getDescription());
        Glide.with(context.getApplicationContext()).load(item.getThumbnailUrl()).centerInside().skipMemoryCache(false).into(holder.cover);

        holder.root.setOnClickListener(view -> infoItemListener.onClickChannelItem(relatedItems, position));
    }

    private void bindLoading(@NonNull ViewHolder holder) {
        // Shows the progress bar while more items can be loaded and the end text otherwise.
        holder.loading.setVisibility(hasMoreItems ? View.VISIBLE : View.GONE);
        holder.txtEnd.setVisibility(hasMoreItems ? View.GONE : View.VISIBLE);
    }

    private void bindStreamItem(@NonNull ViewHolder holder, int position) {
        StreamInfoItem streamInfoItem = (StreamInfoItem) relatedItems.get(position);
        holder.title.setText(streamInfoItem.getName());
        holder.uploader.setText(streamInfoItem.getUploaderName());
        // A duration of 0 or less is shown as a red "Live" label instead of a formatted time.
        if (streamInfoItem.getDuration() > 0) {
            holder.duration.setText(Localization.getDurationString(streamInfoItem.getDuration()));
        } else {
            holder.duration.setText(Html.fromHtml("<font color=#F01C1C>Live</font>"));
        }
        holder.details.setText(getStreamInfoDetailLine(streamInfoItem));
        Glide.with(context.getApplicationContext()).load(streamInfoItem.getThumbnailUrl()).centerInside().skipMemoryCache(false).into(holder.cover);

        holder.root.setOnClickListener(view -> infoItemListener.onClickStreamItem(relatedItems, position));
        // The action icon view is passed along, presumably so the listener can anchor UI to it;
        // the second icon is forced to the download image on every bind.
        holder.itemIcAction.setOnClickListener(view -> infoItemListener.onClickStreamItemAction(relatedItems, position, holder.itemIcAction));
        holder.itemIcAction2.setImageResource(R.drawable.ic_download_black);
        holder.itemIcAction2.setOnClickListener(view -> infoItemListener.onClickDownload(relatedItems, position, holder.itemIcAction2));

    }

    protected String getDetailLine(ChannelInfoItem infoItem) {
        String details = "";
        // A negative subscriber count is left out, giving an empty detail line.
        if (infoItem.getSubscriberCount() >= 0) {
            details += Localization.shortSubscriberCount(context, infoItem.getSubscriberCount());
        }
        return details;
    }

    private String getStreamInfoPublishDate(StreamInfoItem streamInfoItem) {
        // Returns an empty string when the item has no parsed upload date.
        return (streamInfoItem.getUploadDate() != null) ? Localization.localizeUploadDate(context, streamInfoItem.getUploadDate().date().getTime()) : "";
    }

    /**
     * Optional; with none set, music-mode switch changes only write the preference.
     */
    public void setMusicModeListener(MusicModeListener musicModeListener) {
        this.musicModeListener = musicModeListener;
    }

    /**
     * Joins the short view count and the upload time with " • ". It uses the parsed date as
     * relative time if present, else the non-empty textual date. With a negative view count but a
     * date, the result begins with " • ".
     */
    private String getStreamInfoDetailLine(StreamInfoItem infoItem) {
        String viewAndDate = "";

        if (infoItem.getViewCount() >= 0) {
            viewAndDate += Localization.shortViewCount(context, infoItem.getViewCount());
        }

        if (infoItem.getUploadDate() != null) {
            viewAndDate += " • " + Localization.relativeTime(infoItem.getUploadDate().date());
        } else if (infoItem.getTextualUploadDate() != null && !infoItem.getTextualUploadDate().isEmpty()) {
            viewAndDate += " • " + infoItem.getTextualUploadDate();
        }
        return viewAndDate;
    }

    /**
     * Appends a page of items and updates hasMoreItems, even when the new list is null. The
     * combined list is a new ArrayList, so the list held before is not modified. Example: 20 items
     * with a loading row, 10 more and no further pages: rows 20 to 29 are inserted, which moves
     * the loading row to 30, and row 30 is then removed.
     */
    public void addInfoItemList(List<InfoItem> related_items, boolean hasMoreItems) {
        // Must be read before hasMoreItems is overwritten, since it records whether the loading
        // row was shown.
        boolean hadLoadingRow = this.hasMoreItems && isVertical;
        this.hasMoreItems = hasMoreItems;
        if (related_items == null) return;
        int insertStart = relatedItems.size();
        List<InfoItem> joinItems = new ArrayList<>(relatedItems);
        joinItems.addAll(related_items);
        this.relatedItems = joinItems;
        notifyItemRangeInserted(insertStart, related_items.size());
        // the loading row goes once no more items can be loaded
        if (hadLoadingRow && !hasMoreItems) notifyItemRemoved(relatedItems.size());
    }

    /**
     * Only stored here; it is used later when the popup player is started from the detail header.
     */
    public void setVideoUrl(String url) {
        this.url = url;
    }

    /**
     * One holder class serves every layout; findViewById gives null for ids absent from the
     * inflated layout, so only the fields of the current row kind are usable.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout sectionEnd;
        ProgressBar loading;
        TextView txtEnd;

        RelativeLayout root;
        ImageView cover, select, itemIcAction, itemIcAction2, channelCoverBanner, channelCoverAvatar;
        TextView title, details, duration, uploader, channelTitle, channelSubscriberCount, itemTitleView, itemStreamCountView, itemChannelDescriptionView;

        TextView detailName;
        RelativeLayout detailSecName;
        ImageView detailUploaderCover, detailDownUpImg;
        TextView detailUploaderName;
        LinearLayout detailUploader;
        TextView detailLikeCount, detailDislikeCount, detailDescription, detailViewCount;
        FrameLayout detailSecDownload, detailSecRepeat, detailSecMusicMode, detailSecShare, detailSecPip;
        RepeatButton detailBtnRepeat;
        Switch detailSwMusicMode;


        ViewHolder(View v) {
            super(v);

            sectionEnd = v.findViewById(R.id.section_end);
            loading = v.findViewById(R.id.loading);
            txtEnd = v.findViewById(R.id.txt_end);

            root = v.findViewById(R.id.itemRoot);
            cover = v.findViewById(R.id.itemThumbnailView);
            title = v.findViewById(R.id.itemVideoTitleView);
            // Stream titles are fixed at two lines when the layout has a title view.
            if (title != null) title.setLines(2);
            uploader = v.findViewById(R.id.itemUploaderView);
            duration = v.findViewById(R.id.itemDurationView);
            details = v.findViewById(R.id.itemAdditionalDetails);
            select = v.findViewById(R.id.itemSelect);

            channelCoverBanner = v.findViewById(R.id.channel_banner_image);
            channelCoverAvatar = v.findViewById(R.id.channel_avatar_view);
            channelTitle = v.findViewById(R.id.channel_title_view);
            channelSubscriberCount = v.findViewById(R.id.channel_subscriber_view);

            itemIcAction = v.findViewById(R.id.ic_action);
            itemIcAction2 = v.findViewById(R.id.ic_action_2);
            itemTitleView = v.findViewById(R.id.itemTitleView);
            itemChannelDescriptionView = v.findViewById(R.id.itemChannelDescriptionView);
            itemStreamCountView = v.findViewById(R.id.itemStreamCountView);

            detailName = v.findViewById(R.id.txt_name);
            detailSecName = v.findViewById(R.id.section_name);
            detailUploaderCover = v.findViewById(R.id.detail_uploader_thumbnail_view);
            detailDownUpImg = v.findViewById(R.id.img_down_up);
            detailUploaderName = v.findViewById(R.id.detail_uploader_text_view);
            detailUploader = v.findViewById(R.id.detail_uploader_root_layout);
            detailLikeCount = v.findViewById(R.id.detail_thumbs_up_count_view);
            detailDislikeCount = v.findViewById(R.id.detail_thumbs_down_count_view);
            detailDescription = v.findViewById(R.id.txt_description);
            detailViewCount = v.findViewById(R.id.detail_view_count_view);
            detailSecDownload = v.findViewById(R.id.section_download);
            detailSecRepeat = v.findViewById(R.id.section_repeat);
            detailBtnRepeat = v.findViewById(R.id.btn_repeat);
            detailSecMusicMode = v.findViewById(R.id.section_music_mode);
            detailSwMusicMode = v.findViewById(R.id.sw_music_mode);
            detailSecShare = v.findViewById(R.id.section_share);
            detailSecPip = v.findViewById(R.id.section_pip);
        }
    }
}
