// Stand-in for YouTube's web services (search, suggestions, trending, channels, playlists, watch pages
// and the media servers), the app's update API and the IP-country service: a small HTTP server on
// 127.0.0.1 whose answers are computed from the data folder (system property youtube.data, default
// stubs/data): youtube/catalogue.json, youtube/media/, update/main.json (its {server} replaced by
// this server's address; the files it links served under /update/) and ip/countries.json.
package youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class YouTubeServer {

    private static final String YOUTUBE = "https://www.youtube.com";
    /**
     * Pages hold 5 items here, far fewer than a YouTube results page.
     */
    private static final int PAGE_SIZE = 5;
    private static final long EXPIRE_SECONDS = 6 * 3600;

    private final HttpServer server;
    private final File dataDir;
    private final File mediaDir;
    private final Map<String, Map<String, Object>> channels = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> videos = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> playlists = new LinkedHashMap<>();
    private final AtomicInteger reCaptchas = new AtomicInteger();

    private YouTubeServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        mediaDir = new File(dataDir, "youtube/media");
        Map<String, Object> catalogue = readJson(new File(dataDir, "youtube/catalogue.json"));
        putById(channels, catalogue.get("channels"));
        putById(videos, catalogue.get("videos"));
        putById(playlists, catalogue.get("playlists"));

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static YouTubeServer start(int port) {
        try {
            return new YouTubeServer(port, new File(System.getProperty("youtube.data", "stubs/data")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** YouTube's rate limit: the next n watch requests are answered 429 until a reCaptcha is solved. */
    public void askForReCaptcha(int n) {
        reCaptchas.set(n);
    }

    public static void main(String[] args) {
        YouTubeServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.getBaseUrl());
    }

    // ---- requests

    private static class NotFound extends Exception {
        private static final long serialVersionUID = 1L;

        NotFound(String message) {
            super(message);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/media/")) {
                media(ex, path, q);
            } else if (path.startsWith("/vi/")) {
                // Every /vi/ address, avatars and banners included, gets the same thumb.jpg;
                // YouTube serves each video's and channel's own image.
                sendFile(ex, new File(mediaDir, "thumb.jpg"), "image/jpeg");
            } else if (path.equals("/api/main.json")) {
                File file = new File(dataDir, "update/main.json");
                if (!file.isFile()) throw new NotFound("no update file");
                // the file names this server's address as {server}
                byte[] bytes = Files.readString(file.toPath()).replace("{server}", getBaseUrl())
                        .getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            } else if (path.startsWith("/update/") && !path.contains("..")) {
                File file = new File(dataDir, path.substring(1));
                if (!file.isFile()) throw new NotFound("no file " + path);
                sendFile(ex, file, "application/vnd.android.package-archive");
            } else if (path.equals("/watch") && reCaptchas.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                sendJson(ex, 429, error("reCaptcha"));
            } else {
                sendJson(ex, 200, answer(ex, path, q));
            }
        } catch (NotFound e) {
            sendJson(ex, 404, error(e.getMessage()));
        } catch (Exception e) {
            sendJson(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private Object answer(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        switch (path) {
            case "/results":
                return search(q.getOrDefault("search_query", ""), q.getOrDefault("filter", ""), page(q));
            case "/suggest":
                return suggest(q.getOrDefault("q", ""));
            case "/feed/trending":
                return trending();
            case "/playlist":
                return playlist(q.getOrDefault("list", ""), page(q));
            case "/watch":
                return watch(q.getOrDefault("v", ""));
            case "/ip/json":
                return ipCountry(ex.getRemoteAddress().getAddress().getHostAddress());
            default:
                if (path.startsWith("/channel/")) return channel(path.substring("/channel/".length()), page(q));
                throw new NotFound("unknown address " + path);
        }
    }

    /**
     * Results are the items whose text contains every query word, listed as channels, then
     * playlists, then videos, with no ranking; YouTube orders results by relevance.
     */
    private Map<String, Object> search(String query, String filter, int page) {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Object> items = new ArrayList<>();
        if (filter.isEmpty() || filter.equals("channels")) {
            for (Map<String, Object> c : channels.values())
                if (matches(words, str(c, "name"), str(c, "description"))) items.add(channelItem(c));
        }
        if (filter.isEmpty() || filter.equals("playlists")) {
            for (Map<String, Object> p : playlists.values())
                if (matches(words, str(p, "name"), str(p, "description"), uploaderName(p))) items.add(playlistItem(p));
        }
        if (filter.isEmpty() || filter.equals("videos")) {
            for (Map<String, Object> v : videos.values())
                if (matches(words, str(v, "title"), str(v, "description"), uploaderName(v))) items.add(streamItem(v));
        }
        return paged(new LinkedHashMap<>(), items, page);
    }

    /**
     * Suggestions here are lowercased catalogue names, at most 8, not the popular queries YouTube
     * suggests.
     */
    private Map<String, Object> suggest(String prefix) {
        String p = prefix.toLowerCase(Locale.ROOT).trim();
        List<String> names = new ArrayList<>();
        for (Map<String, Object> v : videos.values()) names.add(str(v, "title").toLowerCase(Locale.ROOT));
        for (Map<String, Object> pl : playlists.values()) names.add(str(pl, "name").toLowerCase(Locale.ROOT));
        for (Map<String, Object> c : channels.values()) names.add(str(c, "name").toLowerCase(Locale.ROOT));
        Set<String> found = new LinkedHashSet<>();
        for (String name : names) if (name.startsWith(p)) found.add(name);
        for (String name : names) if (name.contains(" " + p)) found.add(name);
        for (String name : names) if (name.contains(p)) found.add(name);
        List<String> suggestions = new ArrayList<>(found);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("suggestions", suggestions.subList(0, Math.min(8, suggestions.size())));
        return answer;
    }

    /**
     * Trending here is every video, ordered by view count, in one page; YouTube's list is neither
     * complete nor ordered by views alone.
     */
    private Map<String, Object> trending() {
        List<Map<String, Object>> sorted = new ArrayList<>(videos.values());
        sorted.sort(Comparator.comparingLong((Map<String, Object> v) -> num(v, "viewCount")).reversed());
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> v : sorted) items.add(streamItem(v));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("name", "Trending");
        answer.put("items", items);
        answer.put("nextPage", null);
        return answer;
    }

    private Map<String, Object> channel(String id, int page) throws NotFound {
        Map<String, Object> c = find(channels, id, "channel");
        List<Map<String, Object>> own = new ArrayList<>();
        for (Map<String, Object> v : videos.values()) if (id.equals(v.get("channel"))) own.add(v);
        own.sort(Comparator.comparing((Map<String, Object> v) -> str(v, "uploadDate")).reversed());
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> v : own) items.add(streamItem(v));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("url", YOUTUBE + "/channel/" + id);
        answer.put("name", c.get("name"));
        answer.put("avatarUrl", getBaseUrl() + "/vi/" + id + "/avatar.jpg");
        answer.put("bannerUrl", getBaseUrl() + "/vi/" + id + "/banner.jpg");
        answer.put("subscriberCount", c.get("subscriberCount"));
        return paged(answer, items, page);
    }

    private Map<String, Object> playlist(String id, int page) throws NotFound {
        Map<String, Object> p = find(playlists, id, "playlist");
        List<Object> items = new ArrayList<>();
        for (Object videoId : (List<?>) p.get("videos")) items.add(streamItem(videos.get(videoId)));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("url", YOUTUBE + "/playlist?list=" + id);
        answer.put("name", p.get("name"));
        return paged(answer, items, page);
    }

    private Map<String, Object> watch(String id) throws NotFound {
        Map<String, Object> v = find(videos, id, "video");
        String channelId = str(v, "channel");
        List<Object> related = new ArrayList<>();
        for (Object relatedId : (List<?>) v.get("related")) related.add(streamItem(videos.get(relatedId)));

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("url", YOUTUBE + "/watch?v=" + id);
        answer.put("name", v.get("title"));
        answer.put("thumbnailUrl", thumbnail(id));
        answer.put("uploaderName", uploaderName(v));
        answer.put("uploaderUrl", YOUTUBE + "/channel/" + channelId);
        answer.put("uploaderAvatarUrl", getBaseUrl() + "/vi/" + channelId + "/avatar.jpg");
        answer.put("viewCount", v.get("viewCount"));
        answer.put("likeCount", v.get("likeCount"));
        answer.put("dislikeCount", v.get("dislikeCount"));
        answer.put("description", v.get("description"));
        answer.put("duration", v.get("duration"));
        // Every video is a plain VIDEO_STREAM here, so live videos never occur.
        answer.put("streamType", "VIDEO_STREAM");
        answer.put("relatedItems", related);
        // All videos share the same media files, formats, resolutions and a bitrate of 128;
        // YouTube offers each video its own set.
        answer.put("audioStreams", List.of(
                audioStream(id, "audio.m4a", "M4A"),
                audioStream(id, "audio.webm", "WEBMA")));
        answer.put("videoStreams", List.of(
                videoStream(id, "video.mp4", "MPEG_4", "360p")));
        answer.put("videoOnlyStreams", List.of(
                videoStream(id, "video_only.mp4", "MPEG_4", "720p"),
                videoStream(id, "video_only.webm", "WEBM", "720p")));
        return answer;
    }

    private Map<String, Object> ipCountry(String ip) throws IOException, NotFound {
        File file = new File(dataDir, "ip/countries.json");
        if (!file.isFile()) throw new NotFound("no country table");
        Map<?, ?> prefixes = (Map<?, ?>) readJson(file).get("prefixes");
        String best = null;
        for (Object prefix : prefixes.keySet()) {
            String p = (String) prefix;
            if (ip.startsWith(p) && (best == null || p.length() > best.length())) best = p;
        }
        if (best == null) throw new NotFound("no country for " + ip);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("countryCode", prefixes.get(best));
        return answer;
    }

    private void media(HttpExchange ex, String path, Map<String, String> q) throws IOException, NotFound {
        String[] parts = path.substring("/media/".length()).split("/");
        if (parts.length != 2 || !videos.containsKey(parts[0])) throw new NotFound("unknown media " + path);
        File file = new File(mediaDir, parts[1]);
        if (parts[1].startsWith(".") || !file.isFile()) throw new NotFound("unknown media " + path);
        long expire;
        try {
            expire = Long.parseLong(q.get("expire"));
        } catch (NumberFormatException e) {
            expire = 0;
        }
        if (expire < System.currentTimeMillis() / 1000) {
            sendJson(ex, 403, error("expired"));
            return;
        }
        String name = parts[1];
        String type = name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".m4a") ? "audio/mp4"
                : name.endsWith(".webm") ? (name.startsWith("audio") ? "audio/webm" : "video/webm")
                : "application/octet-stream";
        sendFile(ex, file, type);
    }

    // ---- items

    private Map<String, Object> streamItem(Map<String, Object> v) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", "stream");
        item.put("url", YOUTUBE + "/watch?v=" + v.get("id"));
        item.put("name", v.get("title"));
        item.put("thumbnailUrl", thumbnail(str(v, "id")));
        item.put("uploaderName", uploaderName(v));
        item.put("duration", v.get("duration"));
        item.put("viewCount", v.get("viewCount"));
        item.put("uploadDate", v.get("uploadDate"));
        item.put("textualUploadDate", textualDate(str(v, "uploadDate")));
        return item;
    }

    private Map<String, Object> playlistItem(Map<String, Object> p) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", "playlist");
        item.put("url", YOUTUBE + "/playlist?list=" + p.get("id"));
        item.put("name", p.get("name"));
        item.put("thumbnailUrl", playlistThumbnail(p));
        item.put("uploaderName", uploaderName(p));
        item.put("streamCount", ((List<?>) p.get("videos")).size());
        return item;
    }

    private Map<String, Object> channelItem(Map<String, Object> c) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", "channel");
        item.put("url", YOUTUBE + "/channel/" + c.get("id"));
        item.put("name", c.get("name"));
        item.put("thumbnailUrl", getBaseUrl() + "/vi/" + c.get("id") + "/avatar.jpg");
        item.put("description", c.get("description"));
        item.put("subscriberCount", c.get("subscriberCount"));
        return item;
    }

    private Map<String, Object> audioStream(String id, String file, String format) {
        Map<String, Object> stream = new LinkedHashMap<>();
        stream.put("url", mediaUrl(id, file));
        stream.put("format", format);
        stream.put("averageBitrate", 128);
        return stream;
    }

    private Map<String, Object> videoStream(String id, String file, String format, String resolution) {
        Map<String, Object> stream = new LinkedHashMap<>();
        stream.put("url", mediaUrl(id, file));
        stream.put("format", format);
        stream.put("resolution", resolution);
        return stream;
    }

    private String mediaUrl(String id, String file) {
        return getBaseUrl() + "/media/" + id + "/" + file + "?expire=" + (System.currentTimeMillis() / 1000 + EXPIRE_SECONDS);
    }

    private String thumbnail(String videoId) {
        return getBaseUrl() + "/vi/" + videoId + "/hqdefault.jpg";
    }

    private String playlistThumbnail(Map<String, Object> p) {
        return thumbnail((String) ((List<?>) p.get("videos")).get(0));
    }

    private String uploaderName(Map<String, Object> m) {
        return str(channels.get(str(m, "channel")), "name");
    }

    private static String textualDate(String date) {
        Period age = Period.between(LocalDate.parse(date), LocalDate.now());
        if (age.getYears() > 0) return ago(age.getYears(), "year");
        if (age.getMonths() > 0) return ago(age.getMonths(), "month");
        if (age.getDays() >= 7) return ago(age.getDays() / 7, "week");
        if (age.getDays() > 0) return ago(age.getDays(), "day");
        return "today";
    }

    private static String ago(int n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s") + " ago";
    }

    private static boolean matches(String[] words, String... texts) {
        String all = String.join(" ", texts).toLowerCase(Locale.ROOT);
        for (String word : words) if (!all.contains(word)) return false;
        return true;
    }

    private static Map<String, Object> paged(Map<String, Object> answer, List<Object> items, int page) {
        int from = Math.min((page - 1) * PAGE_SIZE, items.size());
        int to = Math.min(from + PAGE_SIZE, items.size());
        answer.put("items", items.subList(from, to));
        answer.put("nextPage", to < items.size() ? String.valueOf(page + 1) : null);
        return answer;
    }

    private static int page(Map<String, String> q) {
        try {
            return Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static Map<String, Object> find(Map<String, Map<String, Object>> all, String id, String kind) throws NotFound {
        Map<String, Object> found = all.get(id);
        if (found == null) throw new NotFound("unknown " + kind + " " + id);
        return found;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error", message);
        return answer;
    }

    private static String str(Map<String, Object> m, String key) {
        return (String) m.get(key);
    }

    private static long num(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).longValue();
    }

    @SuppressWarnings("unchecked")
    private static void putById(Map<String, Map<String, Object>> into, Object list) {
        for (Object o : (List<?>) list) {
            Map<String, Object> m = (Map<String, Object>) o;
            into.put(str(m, "id"), m);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    // ---- responses

    private static void sendJson(HttpExchange ex, int code, Object body) throws IOException {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, body);
        byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // sends a file or the part of it named by "Range: bytes=N-" / "bytes=N-M" / "bytes=-N"
    private static void sendFile(HttpExchange ex, File file, String type) throws IOException {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring("bytes=".length()).split(",")[0].split("-", 2);
            String first = r[0].trim();
            String last = r.length > 1 ? r[1].trim() : "";
            if (first.isEmpty()) {
                start = Math.max(0, length - Long.parseLong(last));
            } else {
                start = Long.parseLong(first);
                if (!last.isEmpty()) end = Math.min(Long.parseLong(last), length - 1);
            }
            if (start >= length || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) break;
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    // ---- JSON

    private static void writeJson(StringBuilder sb, Object value) {
        if (value instanceof String) {
            sb.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (value instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object o : (Collection<?>) value) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, o);
            }
            sb.append(']');
        } else {
            sb.append(value);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readJson(File file) throws IOException {
        return (Map<String, Object>) new JsonReader(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).value();
    }

    private static class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object value() {
            skipSpace();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skipSpace();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    i++; // ':'
                    map.put(key, value());
                    skipSpace();
                } while (s.charAt(i++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skipSpace();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (s.charAt(i++) == ',');
                return list;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) {
                i += 4;
                return true;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return false;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.contains(".") || number.contains("e") || number.contains("E")) return Double.parseDouble(number);
            return Long.parseLong(number);
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++; // opening quote
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: sb.append(e);
                }
            }
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
