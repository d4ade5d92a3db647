package app.util;

import android.database.Cursor;

import com.google.android.exoplayer2.ExoPlayer;

import java.util.ArrayList;

import app.model.BookDetail;
import app.model.ContentRequest;
import app.model.NovelItem;

/**
 * Process-wide settings and state: server URLs, language, voice, speeds, server choice, player and
 * cursor handles, the account and navigation flags. Each value is held once.
 */
public class NovelConfig {

    // Request-signing header names; their values are filled by nothing and stay empty.
    public static final String KEY_ACCESS_KEY = "access-key";
    public static final String KEY_APP_VERSION = "app-version";
    public static final String KEY_SIGNED_DATA = "signed-data";
    public static final String KEY_SIGNATURE = "signature";
    public static String accessKey = "";
    public static String appVersion = "";
    public static String signedData = "";
    public static String signature = "";

    // Endpoints. baseUrl ends in "api-app/"; refreshUrls() builds the others from it.
    public static String baseUrl = "https://audio-vn.example/api-app/";
    public static String urlUserInfo = "";
    public static String urlAppDetail = "";
    public static String urlCategories = "";
    public static String urlSearch = "";
    public static String urlAdditionalData = "";
    public static String urlChapterByNovel = "";
    public static String urlChapterPage = "";
    public static String urlLogin = "";
    public static String urlRegistration = "";
    public static String urlForgot = "";
    public static String rewardUrl = "";
    public static String urlIapProgress = "";
    public static String captchaUrl = "";
    public static String urlIapNoAdsYearly = "";
    public static String urlIapDownload1000 = "";
    public static String urlIapRequest3More = "";
    public static String urlIapOptionalVoices = "";

    // Language: "vn", "en" or "zh".
    public static String language = "vn";
    /**
     * Same order as the codes "vn", "en", "zh".
     */
    public static String[] languageNames = {"Tiếng Việt", "English", "中文"};
    public static boolean languageDialogClosed = true;

    // Network: below 0 is forced offline, otherwise 0/1 tracks availability.
    public static int networkState = 1;

    // Account.
    public static ContentRequest apiClient = new ContentRequest();
    // True until an account or config token is loaded: MainActivity's onResume then runs
    // loginIfNeeded (user info for a stored login, otherwise the ads).
    public static boolean needsLogin = true;
    public static boolean loginRequired = false;
    public static String installerPackage = "";
    /**
     * Starts null, where the other strings here start empty.
     */
    public static String appPackageName = null;

    // Voices and speeds.
    public static int voiceIndex = 0;
    public static String[] voiceGenderLabelsVi = {"Mặc định", "Giọng 1", "Giọng 2", "Giọng 3", "Giọng 4", "Giọng 5", "Giọng 6"};
    public static String[] voiceGenderLabelsZh = {"默认", "声音 1", "声音 2", "声音 3", "声音 4", "声音 5", "声音 6"};
    public static String[] voiceLabelsEnAll = {"Default", "Voice 1", "Voice 2", "Voice 3", "Voice 4", "Voice 5",
            "Voice 6", "Voice 7", "Voice 8", "Voice 9"};
    /**
     * The Vietnamese and Chinese lists have 7 entries and the English 10, so voiceIndex 7 to 9
     * exists only in English.
     */
    public static String[] voiceNames = voiceGenderLabelsVi;
    public static String[] voiceNamesEn = voiceLabelsEnAll;
    public static String[] voiceNamesZh = voiceGenderLabelsZh;
    // ChapterListFragment.onMenuConfirm: 2 downloads for offline listening (credits), 3 caches for
    // streaming (max 20), 4 deletes the downloaded audio.
    public static String[] menuItems = {"Chọn chương", "Chọn đến cuối", "Tải offline", "Tải online",
            "Xóa bản đã tải", "Làm mới"};
    public static String[] menuItemsEn = {"Select chapters", "Select to the end", "Download offline",
            "Download online", "Delete downloads", "Refresh"};
    public static String[] menuItemsZh = {"选择章节", "选择到最后", "离线下载", "在线下载", "删除下载", "刷新"};
    public static boolean isTtsMode = true;
    public static float ttsSpeed = 1.0f;
    public static float audioSpeed = 1.29f;

    // Servers: index 3 is the offline TTS server, index 2 the live server.
    public static int serverIndex = 0;
    public static final int ttsServer = 3;
    public static final int liveServer = 2;
    /**
     * Four labels for indices 0 to 3, so liveServer and ttsServer both fall inside.
     */
    public static String[] serverLabels = {"#1", "#2", "#3", "#4"};
    public static String directAudioUrl = "";
    public static boolean shortAudio = false;
    public static boolean shortAudioNotified = false;
    public static boolean storeListenAudio = false;

    // Players.
    public static ExoPlayer chapterPlayer;
    public static ExoPlayer musicPlayer;
    public static boolean playerReady = false;
    public static boolean playbackStarted = false;
    public static int playbackState = 0;
    public static final int chunkPlaybackState = 3;
    public static boolean sleepStopsMusic = false;
    public static int backgroundMusicIndex = 0;
    // Index 1 opens the file picker.
    public static String[] backgroundMusicLabels = {"Tắt", "Chọn file nhạc"};

    // Chapters and novels.
    public static Cursor chapterCursor;
    public static int chapterIndex = 0;
    public static int playPosition = 0;
    public static boolean playingOffline = false;
    public static String playSource = "";
    public static boolean isOfflineNovel = false;
    public static ArrayList<BookDetail> offlineChapters = new ArrayList<>();
    public static ArrayList<BookDetail> downloadedTexts = new ArrayList<>();
    public static NovelItem selectedNovel;
    public static boolean isFavorite = false;
    /**
     * Boxed Boolean: unboxing throws if it is ever set to null.
     */
    public static Boolean restoreLastChapter = Boolean.TRUE;

    // Navigation.
    public static Boolean mainActivityActive = Boolean.FALSE;
    public static Boolean clearBackStack = Boolean.FALSE;
    public static Boolean isNestedScreen = Boolean.FALSE;
    public static boolean navigationPending = false;
    public static boolean openedFromList = false;
    public static boolean openedFromLink = false;
    public static String linkNovelId = "";

    /**
     * Rebuilds every url* field from baseUrl. When the system property "trudio.server" is set, its
     * scheme, host and port first replace those of baseUrl (the path is kept).
     */
    public static void refreshUrls() {
        // Read on every call; unset or empty leaves baseUrl as it is.
        String server = System.getProperty("trudio.server", "");
        if (server != null && !server.isEmpty()) {
            int hostStart = baseUrl.indexOf("://");
            // The first "/" after "://" starts the path, "/api-app/" here; without "://" the
            // search starts at 0.
            int pathStart = baseUrl.indexOf('/', hostStart < 0 ? 0 : hostStart + 3);
            // With no path at all, "/" is used.
            String path = pathStart < 0 ? "/" : baseUrl.substring(pathStart);
            // A trailing "/" is dropped from the server so the path's "/" isn't doubled. Since
            // baseUrl is overwritten and the path kept, a second call gives the same result.
            baseUrl = (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + path;
        }
        urlUserInfo = baseUrl + "user/info";
        urlAppDetail = baseUrl + "app/detail";
        urlCategories = baseUrl + "categories";
        urlSearch = baseUrl + "novel/search";
        urlAdditionalData = baseUrl + "novel/detail/";
        urlChapterByNovel = baseUrl + "chapter/list/";
        urlChapterPage = baseUrl + "chapter/page/";
        urlLogin = baseUrl + "user/login";
        urlRegistration = baseUrl + "user/register";
        urlForgot = baseUrl + "user/forgot";
        rewardUrl = baseUrl + "user/watch-ads";
        urlIapProgress = baseUrl + "iap/progress";
        captchaUrl = baseUrl + "captcha";
        urlIapNoAdsYearly = baseUrl + "images/iap/no_ads_yearly.png";
        urlIapDownload1000 = baseUrl + "images/iap/download_1000.png";
        urlIapRequest3More = baseUrl + "images/iap/request_3_more.png";
        urlIapOptionalVoices = baseUrl + "images/iap/optional_voices.png";
    }

    static {
        // Runs once at class load, so the url* fields are filled before any other code reads them.
        refreshUrls();
    }
}
