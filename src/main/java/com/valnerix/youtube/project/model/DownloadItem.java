package com.valnerix.youtube.project.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.schabi.newpipe.extractor.stream.StreamInfo;

/**
 * Passed between components as a Parcelable. streamInfo travels through Java serialization.
 */
public class DownloadItem implements Parcelable {

    private int uid;
    private String url;
    private String audioStream;
    private String mime;
    private int type;
    private String sourceUrl;
    private String title;
    private long duration;
    private String thumbnail;
    private String location;
    private String status;
    private int downloadId;
    private long date;
    private boolean merged;
    private StreamInfo streamInfo;

    public DownloadItem() {
    }

    public DownloadItem(int uid) {
        this.uid = uid;
    }

    /**
     * Shallow copy: the copy shares the same StreamInfo instance.
     */
    public DownloadItem(DownloadItem item) {
        this.uid = item.uid;
        this.url = item.url;
        this.audioStream = item.audioStream;
        this.mime = item.mime;
        this.type = item.type;
        this.sourceUrl = item.sourceUrl;
        this.title = item.title;
        this.duration = item.duration;
        this.thumbnail = item.thumbnail;
        this.location = item.location;
        this.status = item.status;
        this.downloadId = item.downloadId;
        this.date = item.date;
        this.merged = item.merged;
        this.streamInfo = item.streamInfo;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. A new field needs a
     * matching read and write in the same position.
     */
    protected DownloadItem(Parcel in) {
        uid = in.readInt();
        url = in.readString();
        audioStream = in.readString();
        mime = in.readString();
        type = in.readInt();
        sourceUrl = in.readString();
        title = in.readString();
        duration = in.readLong();
        thumbnail = in.readString();
        location = in.readString();
        status = in.readString();
        downloadId = in.readInt();
        date = in.readLong();
        // The boolean is written as an int, 1 for true and 0 for false.
        merged = in.readInt() == 1;
        // Requires StreamInfo and everything it holds to be Serializable. A null value is read
        // back as null.
        streamInfo = (StreamInfo) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeString(url);
        dest.writeString(audioStream);
        dest.writeString(mime);
        dest.writeInt(type);
        dest.writeString(sourceUrl);
        dest.writeString(title);
        dest.writeLong(duration);
        dest.writeString(thumbnail);
        dest.writeString(location);
        dest.writeString(status);
        dest.writeInt(downloadId);
        dest.writeLong(date);
        dest.writeInt(merged ? 1 : 0);
        dest.writeSerializable(streamInfo);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried.
        return 0;
    }

    public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {
        @Override
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        @Override
        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAudioStream() {
        // Returns the text "null", never null, when unset. Callers compare against "null".
        return String.valueOf(audioStream);
    }

    public void setAudioStream(String audioStream) {
        this.audioStream = audioStream;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isMerged() {
        return merged;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    public StreamInfo getStreamInfo() {
        return streamInfo;
    }

    public void setStreamInfo(StreamInfo streamInfo) {
        this.streamInfo = streamInfo;
    }
}
