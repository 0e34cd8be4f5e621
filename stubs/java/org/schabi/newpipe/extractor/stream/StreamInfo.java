// Stand-in for the NewPipe extractor's StreamInfo: a video's details, streams and related videos.
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Info;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ParsingException;
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper;

public class StreamInfo extends Info {
    private final StreamType streamType;
    private final String thumbnailUrl;
    private final String uploaderName;
    private final String uploaderUrl;
    private final String uploaderAvatarUrl;
    private final long duration;
    private final long viewCount;
    private final long likeCount;
    private final long dislikeCount;
    private final Description description;
    private final List<AudioStream> audioStreams = new ArrayList<>();
    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private final List<InfoItem> relatedStreams;

    private StreamInfo(JSONObject json) throws ParsingException {
        super(YoutubeParsingHelper.getString(json, "url"), YoutubeParsingHelper.getString(json, "name"));
        streamType = YoutubeParsingHelper.getStreamType(json);
        thumbnailUrl = YoutubeParsingHelper.getString(json, "thumbnailUrl");
        uploaderName = YoutubeParsingHelper.getString(json, "uploaderName");
        uploaderUrl = YoutubeParsingHelper.getString(json, "uploaderUrl");
        uploaderAvatarUrl = YoutubeParsingHelper.getString(json, "uploaderAvatarUrl");
        duration = json.optLong("duration", -1);
        viewCount = json.optLong("viewCount", -1);
        likeCount = json.optLong("likeCount", -1);
        dislikeCount = json.optLong("dislikeCount", -1);
        String text = YoutubeParsingHelper.getString(json, "description");
        description = new Description(text == null ? "" : text);
        relatedStreams = YoutubeParsingHelper.getItems(json.optJSONArray("relatedItems"));
        try {
            JSONArray audios = json.optJSONArray("audioStreams");
            for (int i = 0; audios != null && i < audios.length(); i++) {
                JSONObject a = audios.getJSONObject(i);
                audioStreams.add(new AudioStream(a.getString("url"), MediaFormat.valueOf(a.getString("format")),
                        a.optInt("averageBitrate", -1)));
            }
            addVideoStreams(videoStreams, json.optJSONArray("videoStreams"), false);
            addVideoStreams(videoOnlyStreams, json.optJSONArray("videoOnlyStreams"), true);
        } catch (Exception e) {
            throw new ParsingException("Could not get streams of " + getUrl(), e);
        }
    }

    private static void addVideoStreams(List<VideoStream> list, JSONArray array, boolean videoOnly)
            throws Exception {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject v = array.getJSONObject(i);
            list.add(new VideoStream(v.getString("url"), MediaFormat.valueOf(v.getString("format")),
                    v.getString("resolution"), videoOnly));
        }
    }

    /**
     * The service is unused here; NewPipe's getInfo takes its extractor from it.
     */
    public static StreamInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        return new StreamInfo(YoutubeParsingHelper.getJson(YoutubeParsingHelper.getRequestUrl(url)));
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public String getUploaderUrl() {
        return uploaderUrl;
    }

    public String getUploaderAvatarUrl() {
        return uploaderAvatarUrl;
    }

    public long getDuration() {
        return duration;
    }

    public long getViewCount() {
        return viewCount;
    }

    public long getLikeCount() {
        return likeCount;
    }

    public long getDislikeCount() {
        return dislikeCount;
    }

    public Description getDescription() {
        return description;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }

    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<InfoItem> getRelatedStreams() {
        return relatedStreams;
    }
}
