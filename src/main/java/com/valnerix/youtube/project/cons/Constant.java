/*
 * Shared constants: keys for update data, preferences, intents, bundles and notifications, along
 * with action, result and request codes and storage paths. The storage paths are built once, when
 * the class loads, from the external storage directory. Several public fields are not final, so
 * other code could reassign them. String keys match by their exact text, so changing a value stops
 * it matching data already stored or sent under the old text.
 */
package com.valnerix.youtube.project.cons;

import android.os.Environment;

import java.io.File;

public class Constant {
    public static final int YoutubeServiceId = 0;
    public static final String BASE_URL = "https://videoapp.example/";

    /**
     * The value, not the Java name, is what matches the data: TAG_SCRIPT_VERSION is
     * "scriptVersion" while TAG_LAST_APP_ID is "last_app_id", so keep each value's exact spelling.
     */
    public static final String
            TAG_IS_ENABLE_NOTIFICATION = "is_enable_notification",
            TAG_NOTIFICATION_MESSAGE = "notification_message",
            TAG_LAST_APP_VERSION_CODE = "last_app_version_code",
            TAG_LAST_APP_URL = "last_app_url",
            TAG_LAST_APP_ID = "last_app_id",
            TAG_SCRIPT_VERSION = "scriptVersion",
            TAG_LAST_APP_IS_APK = "last_app_is_apk",
            TAG_LAST_APP_NEWS = "last_app_news",
            TAG_HISTORY_SCRIPT = "historyScript",
            TAG_WL_SCRIPT = "wlScript",
            TAG_PLAYLIST_ITEM_SCRIPT = "playlistItemScript",
            TAG_PLAYLISTS_SCRIPT = "playlistsScript",
            TAG_USER_SCRIPT = "userScript",
        TAG_UPDATE_URL = "update_url",
        TAG_UPDATE_SKIP_VISIBILITY = "update_skip_visibility",
        TAG_CHAMELEON = "chameleon";

    public static final String mHistoryUrl = "https://m.youtube.com/feed/history";

    public static final String mLLUrl = "https://m.youtube.com/playlist?list=LL";
    public static final String mWLUrl = "https://m.youtube.com/playlist?list=WL";
    public static final String mLibraryUrl = "https://m.youtube.com/feed/library";
    public static final String trendingUrl = "https://www.youtube.com/feed/trending";
    /**
     * A prefix: appending a playlist id such as "PLabc" gives a link ending in list=PLabc.
     */
    public static final String playlistPath = "https://www.youtube.com/playlist?list=";
    /**
     * The request codes in this class, 11, 22, 33, 44 and 55, are distinct, so the code alone
     * tells which request a returned result belongs to.
     */
    public static final int REQUEST_CODE_DOCUMENT_TREE = 44;


    /**
     * Genre section numbers run from 0 to 7 with no gaps.
     */
    public static final int sec_jenre_music = 0,
            sec_jenre_movie = 1,
            sec_jenre_game = 2,
            sec_jenre_technology = 3,
            sec_jenre_sport = 4,
            sec_jenre_news = 5,
            sec_jenre_fashion = 6,
            sec_jenre_kitchen = 7;

    public static final int type_audio = 1,
            type_video = 2;

    /**
     * Despite the mime_ prefix, these hold file extensions with the leading dot, so a file name is
     * formed by plain concatenation: "clip" + mime_type_m4a gives "clip.m4a".
     */
    public static final String mime_type_mp3 = ".mp3",
            mime_type_mp4 = ".mp4",
            mime_type_m4a = ".m4a",
            mime_type_webm = ".webm";



    public static final String type_cache = ".letvid";


    /**
     * App.setResourceLocaleDef builds its Locale from these, with language en and country GB.
     */
    public static final String default_country_value = "GB",
            default_language_value = "en";

    /**
     * Each action string equals its constant name, so no two of them collide.
     */
    public static final String download_service_action_start_download = "download_service_action_start_download",
            download_service_action_start_merging = "download_service_action_start_merging",
            download_service_action_start_converting = "download_service_action_start_converting",
            download_service_action_continue = "download_service_action_continue",
            download_service_action_resume = "download_service_action_resume",
            download_service_action_resume_audio_stream = "download_service_action_resume_audio_stream",
            download_service_action_start_clipboard = "download_service_action_start_clipboard";

    /**
     * tag_stream_url and tag_stream_duration have the same text, "url" and "duration", as url and
     * duration below, so in one Bundle or Intent they address the same entry.
     */
    public static final String
            tag_is_success_download = "is_success_download",
            tag_download_item = "download_item",
            tag_stream_title = "title",
            tag_stream_url = "url",
            tag_stream_duration = "duration",
            tag_current_download_progress = "current_download_progress",
            tag_audio_is_loading = "audio_is_loading",
            tag_audio_is_paused = "audio_is_paused",
            tag_buffer_ms = "buffer_ms",
            tag_playing_ms = "playing_ms";


    public static final int REQUEST_CODE_INSTALL = 11;
    public static final int REQUEST_CODE_OVERLAY_WINDOW = 33;
    public static final String HUAWEI_STORE_PACKAGE = "com.huawei.appmarket";
    public static final String SAMSUNG_STORE_PACKAGE = "com.sec.android.app.samsungapps";
    public static final String XIAOMI_STORE_PACKAGE = "com.xiaomi.market";
    public static final int REQUEST_CODE_START_DOWNLOAD_SERVICE = 55;

    public static final int REQUEST_CODE_DOWNLOAD_APK = 22;
    /**
     * The two notification ids differ; Android replaces a posted notification when a new one
     * reuses its id, so a shared id would make the player and cache-progress notifications
     * overwrite each other.
     */
    public static final int NOTIFICATION_CACHE_PROGRESS_ID = 651684682;
    public static final int NOTIFICATION_PLAYER_ID = 651684681;
    /**
     * Channel ids identify channels to the system; the names beside them are the text users see in
     * notification settings.
     */
    public static final String NOTIFICATION_CHANNEL_CACHE_PROGRESS_ID = "channel_cache_progress";
    public static final String NOTIFICATION_CHANNEL_PLAYER_ID = "channel_player_letvid";
    public static final CharSequence NOTIFICATION_CHANNEL_PLAYER_NAME = "Player LetVid";
    public static final CharSequence NOTIFICATION_CHANNEL_CACHE_PROGRESS_NAME = "Cache Progress";

    /**
     * Not final, unlike most codes here; the hex literals are 1, 2 and 3.
     */
    public static int result_code_receiver_download = 0x001,
            result_code_receiver_cancel = 0x002,
            result_code_receiver_finish = 0X003;

    public static final String audio_service_action_resume = "resume_action",
            audio_service_action_pause = "pause_action",
            audio_service_action_start = "start_action",
            audio_service_action_cancel = "cancel_action",
            audio_service_action_dismiss = "dismiss_action";

    public static final String service_action_stop = "action_stop",
            service_action_play = "action_play",
            service_action_pause = "action_pause",
            service_action_audio = "action_audio";

    public static final String intent_action_download = "download",
            intent_action_refresh = "refresh",
            intent_action_ffmpeg = "ffmpeg",
            intent_action_play = "intent_action_play",
            intent_action_stop = "intent_action_stop",
            intent_action_next = "intent_action_next",
            intent_action_prev = "intent_action_prev";

    public static final String intent_tag_uid = "uid",
            intent_tag_title = "intent_tag_title",
            intent_tag_mime = "intent_tag_mime",
            intent_tag_url = "intent_tag_url";

    public static final String url = "url",
            item = "item",
            name = "name",
            sourceUrl = "source_url",
            thumbnail = "thumbnail",
            duration = "duration",
            uploaderName = "uploader_name",
            uploaderUrl = "uploader_url",
            uploaderCover = "uploader_cover",
            headerType = "header_type",
            description = "description",
            likeCount = "like_count",
            dislikeCount = "dislike_count",
            countView = "count_view",
            channelName = "channel_name",
            channelSubscriberCount = "channel_subscriber_count",
            channelAvatarUrl = "channel_avatar_url",
            channelBannerUrl = "channel_banner_url";

    /**
     * -1 marks a state that is neither checked nor unchecked.
     */
    public static final int BTN_STATE_UNCHECKED = 0;
    public static final int BTN_STATE_CHECKED = 1;
    public static final int BTN_STATE_UNKNOWN = -1;

    /**
     * Together with the group below, the action codes take 0 through 7 with each value used once:
     * 0 to 3 pause and resume, 4 to 7 merging and converting.
     */
    public static final int action_cancel_merging = 4,
            action_start_merging = 5,
            action_cancel_converting = 6,
            action_start_converting = 7;

    public static final int action_pause = 0,
            action_resume = 1,
            action_pause_audio_stream = 2,
            action_resume_audio_stream = 3;

    /**
     * Receiver codes run from 5630 (RECEIVER_WAIT, below) to 5635, with no value repeated.
     */
    public static final int RECEIVER_UPDATE_PROGRESS = 5631;
    public static final int RECEIVER_DOWNLOAD_ERROR = 5632;
    public static final int RECEIVER_DOWNLOAD_CANCEL = 5633;
    public static final int RECEIVER_DOWNLOAD_PAUSE = 5634;
    public static final int RECEIVER_DOWNLOAD_RESUME = 5635;

    /**
     * Typed long, so multiplying an int by it gives a long and avoids int overflow for large byte
     * counts.
     */
    public static final long DEF_TOTAL_PROGRESS = 100L;
    public static final int RECEIVER_WAIT = 5630;
    public static final String slash = "/";
    public static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:68.0) Gecko/20100101 Firefox/68.0";
    public static final String tag_command = "command";


    //Storage Paths
    public static String def_location_download = Environment.getExternalStorageDirectory().getPath();

    private static String folder_videos = "Videos";
    private static String folder_audios = "Audios";
    private static String folder_apks = ".apks";
    /**
     * Each part is joined with File.separator: if the external path were /storage/emulated/0, the
     * videos path would be /storage/emulated/0/letvid/Videos.
     */
    public static String def_location_videos = def_location_download + File.separator + "letvid" + File.separator + folder_videos;
    public static String def_location_audios = def_location_download + File.separator + "letvid" + File.separator + folder_audios;
    public static String def_location_apks = def_location_download + File.separator + "letvid" + File.separator + folder_apks;
    /**
     * The hidden audio and cache folders sit inside the videos folder, not the audios one, and are
     * joined with a literal slash; their leading dot hides them from ordinary listings on
     * Unix-like systems.
     */
    public static String def_location_hidden_audios = def_location_videos + "/.audios";
    public static String def_location_hidden_cache = def_location_videos + "/.cache";
    /**
     * Begins with a slash, so it is appended to a base directory without adding a separator.
     */
    public static String path_db = "/.db_letvid";

    public static String notif_id = "notif_id",
            notif_is_merged = "notif_is_merged",
            notif_progress = "notif_progress",
            notif_speed = "notif_speed",
            notif_progress_audio_stream = "notif_progress_audio_stream",
            notif_current_byte_string = "notif_current_byte_string",
            notif_total_byte_string = "notif_total_byte_string",
            notif_total_byte = "notif_total_byte",
            notif_title = "notif_title";

    /**
     * App reads pref_content_country_key with "1" as its no-country marker, and reads pref_cookies
     * for the downloader cookie.
     */
    public static String pref_popup_saved_x = "popup_saved_x",
            pref_popup_saved_y = "popup_saved_y",
            pref_popup_saved_width = "popup_saved_width",
            pref_tree_path = "pref_tree_path",
            pref_download_thread_count = "pref_download_thread_count",
            pref_clipboard_is_enable = "pref_clipboard_is_enable",
            pref_repeat_state = "pref_repeat_state",
            pref_shuffle_state = "pref_shuffle_state",
            pref_auto_cache_is_enable = "pref_auto_cache_is_enable",
            pref_location_download_videos = "pref_location_download_videos",
            pref_location_download_audios = "pref_location_download_audios",
            pref_content_language_key = "pref_content_language_key",
            pref_content_country_key = "pref_content_country_key",
            pref_session_token = "pref_session_token",
            pref_redirect_token = "pref_redirect_token",
            pref_logged = "pref_logged",
            pref_account = "pref_account",
            pref_cookies = "pref_cookies",
            pref_music_mode = "pref_music_mode",
            pref_last_cached_count = "pref_last_cached_count",
            pref_total_caching_count = "pref_total_caching_count";
}
