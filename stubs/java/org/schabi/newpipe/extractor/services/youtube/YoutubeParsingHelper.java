// Stand-in for the NewPipe extractor's YoutubeParsingHelper: maps YouTube addresses onto the YouTube server's
// JSON endpoints (base address: system property youtube.url), fetches them through NewPipe's downloader with
// gl/hl from the content country and language, and reads items and pages from the answers.
package org.schabi.newpipe.extractor.services.youtube;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ParsingException;
import org.schabi.newpipe.extractor.localization.DateWrapper;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;

public final class YoutubeParsingHelper {
    private static final Pattern URL_PATTERN =
            Pattern.compile("^(?:[a-zA-Z][a-zA-Z0-9+.-]*://)?([^/?#]+)([^?#]*)(?:\\?([^#]*))?");

    private YoutubeParsingHelper() {
    }

    public static String getBaseUrl() {
        String base = System.getProperty("youtube.url", "https://www.youtube.com");
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    // watch?v=ID, youtu.be/ID, channel/ID, playlist?list=ID and the trending kiosk, on any YouTube host
    public static String getRequestUrl(String url) throws ParsingException {
        String base = getBaseUrl();
        if (url.trim().equalsIgnoreCase("Trending")) {
            return withLocale(base + "/feed/trending");
        }
        Matcher m = URL_PATTERN.matcher(url.trim());
        if (m.find()) {
            String host = m.group(1).toLowerCase(Locale.ROOT);
            String path = m.group(2);
            String query = m.group(3);
            String[] segments = path.split("/");
            if (host.endsWith("youtu.be") && segments.length > 1) {
                return withLocale(base + "/watch?v=" + segments[1]);
            }
            if (path.equals("/watch") && getParam(query, "v") != null) {
                return withLocale(base + "/watch?v=" + getParam(query, "v"));
            }
            if (path.startsWith("/channel/") && segments.length > 2) {
                return withLocale(base + "/channel/" + segments[2]);
            }
            if (path.equals("/playlist") && getParam(query, "list") != null) {
                return withLocale(base + "/playlist?list=" + getParam(query, "list"));
            }
            if (path.equals("/feed/trending")) {
                return withLocale(base + "/feed/trending");
            }
        }
        throw new ParsingException("Unsupported url: " + url);
    }

    public static String getSearchUrl(String query, List<String> contentFilters) {
        String filter = contentFilters == null || contentFilters.isEmpty() ? "" : contentFilters.get(0);
        return withLocale(getBaseUrl() + "/results?search_query=" + encode(query) + "&filter=" + encode(filter));
    }

    public static String getSuggestUrl(String query) {
        return withLocale(getBaseUrl() + "/suggest?q=" + encode(query));
    }

    public static JSONObject getJson(String url) throws IOException, ExtractionException {
        Response response = NewPipe.getDownloader().get(url);
        int code = response.responseCode();
        if (code == 404) {
            throw new ContentNotAvailableException(getError(response, "Content not available"));
        }
        if (code < 200 || code >= 300) {
            throw new ExtractionException(getError(response, "HTTP " + code + " " + response.responseMessage())
                    + ": " + url);
        }
        try {
            return new JSONObject(response.responseBody());
        } catch (JSONException | NullPointerException e) {
            throw new ParsingException("Could not parse answer of " + url, e);
        }
    }

    // The page token "nextPage" of a paged answer, requested again with page=token
    public static Page getNextPage(JSONObject json, String requestUrl) {
        if (json.isNull("nextPage")) return null;
        String token = String.valueOf(json.opt("nextPage"));
        if (token.isEmpty()) return null;
        return new Page(requestUrl.replaceAll("&page=[^&]*", "") + "&page=" + encode(token), token);
    }

    // A further page of a channel's or a playlist's videos
    public static InfoItemsPage<StreamInfoItem> getMoreStreamItems(Page page)
            throws IOException, ExtractionException {
        JSONObject json = getJson(page.getUrl());
        return new InfoItemsPage<>(getStreamItems(json.optJSONArray("items")), getNextPage(json, page.getUrl()));
    }

    public static List<InfoItem> getItems(JSONArray array) {
        List<InfoItem> items = new ArrayList<>();
        if (array == null) return items;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            InfoItem item = o == null ? null : getItem(o);
            if (item != null) {
                item.setThumbnailUrl(getString(o, "thumbnailUrl"));
                items.add(item);
            }
        }
        return items;
    }

    public static List<StreamInfoItem> getStreamItems(JSONArray array) {
        List<StreamInfoItem> items = new ArrayList<>();
        for (InfoItem item : getItems(array)) {
            if (item instanceof StreamInfoItem) items.add((StreamInfoItem) item);
        }
        return items;
    }

    private static InfoItem getItem(JSONObject o) {
        int serviceId = ServiceList.YouTube.getServiceId();
        String url = getString(o, "url");
        String name = getString(o, "name");
        switch (o.optString("type", "stream")) {
            case "stream":
                StreamInfoItem stream = new StreamInfoItem(serviceId, url, name, getStreamType(o));
                stream.setUploaderName(getString(o, "uploaderName"));
                stream.setDuration(o.optLong("duration", -1));
                stream.setViewCount(o.optLong("viewCount", -1));
                stream.setUploadDate(getDate(getString(o, "uploadDate")));
                stream.setTextualUploadDate(getString(o, "textualUploadDate"));
                return stream;
            case "playlist":
                PlaylistInfoItem playlist = new PlaylistInfoItem(serviceId, url, name);
                playlist.setUploaderName(getString(o, "uploaderName"));
                playlist.setStreamCount(o.optLong("streamCount", -1));
                return playlist;
            case "channel":
                ChannelInfoItem channel = new ChannelInfoItem(serviceId, url, name);
                channel.setDescription(getString(o, "description"));
                channel.setSubscriberCount(o.optLong("subscriberCount", -1));
                return channel;
            default:
                return null;
        }
    }

    public static StreamType getStreamType(JSONObject o) {
        try {
            return StreamType.valueOf(o.optString("streamType", "VIDEO_STREAM"));
        } catch (IllegalArgumentException e) {
            return StreamType.VIDEO_STREAM;
        }
    }

    // null for a missing or JSON null value
    public static String getString(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    // "yyyy-MM-dd"
    private static DateWrapper getDate(String date) {
        if (date == null || date.isEmpty()) return null;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date));
            return new DateWrapper(calendar);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String withLocale(String url) {
        return url + (url.contains("?") ? "&" : "?")
                + "gl=" + encode(NewPipe.getPreferredContentCountry().getCountryCode())
                + "&hl=" + encode(NewPipe.getPreferredLocalization().getLanguageCode());
    }

    private static String getParam(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name) && eq < pair.length() - 1) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }

    private static String getError(Response response, String fallback) {
        try {
            return new JSONObject(response.responseBody()).getString("error");
        } catch (JSONException | NullPointerException e) {
            return fallback;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
