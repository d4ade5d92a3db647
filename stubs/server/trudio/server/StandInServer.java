/*
 * Stand-in for the app's backend, run on this machine for the tests and the start command: the
 * HTTP API under /api-app/ that NovelConfig.refreshUrls builds (app detail, user info, login,
 * register, forgot, watch-ads, categories, novel search and detail, chapter lists, IAP progress)
 * and the WebSocket audio server (/ws) that the websocket_endpoint list points at. Replies
 * take the formats the app's parsers read and are computed from data.json and the request. The
 * request-signing headers are neither checked nor needed.
 *
 * Use: String url = new StandInServer().start(); System.setProperty("trudio.server", url); ...
 * close().
 */
package trudio.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class StandInServer implements Closeable {

    /** The reply envelope every parser of the app opens. */
    static final String ENVELOPE = "TRUYENAUDIOCV_MP3";

    private final Catalog catalog;
    private final Accounts accounts;
    private final AudioService audio;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final ExecutorService jobs = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-audio");
        t.setDaemon(true);
        return t;
    });
    private final MockWebServer web = new MockWebServer();
    private String root = "";

    /** Serves the data of stubs/server/trudio/server/data.json. */
    public StandInServer() throws IOException {
        this(Catalog.load());
    }

    /** Serves the data of the given data file. */
    public StandInServer(java.nio.file.Path dataFile) throws IOException {
        this(Catalog.load(dataFile));
    }

    private StandInServer(Catalog catalog) {
        this.catalog = catalog;
        this.accounts = new Accounts(catalog);
        this.audio = new AudioService(catalog, accounts, jobs, gson);
    }

    /** Starts on a free loopback port and returns the base URL, e.g. "http://127.0.0.1:40123". */
    public String start() throws IOException {
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return route(request);
                } catch (RuntimeException e) {
                    return envelope(500, status(false, "Lỗi máy chủ: " + e));
                }
            }
        });
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        root = "http://127.0.0.1:" + web.getPort();
        return root;
    }

    /** The base URL start() returned. */
    public String url() {
        return root;
    }

    /** The WebSocket endpoint listed in websocket_endpoint. */
    public String websocketEndpoint() {
        return "ws://127.0.0.1:" + web.getPort() + "/ws";
    }

    @Override
    public void close() throws IOException {
        jobs.shutdownNow();
        web.shutdown();
    }

    private MockResponse route(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> path = new ArrayList<>(url.pathSegments());
        while (!path.isEmpty() && path.get(path.size() - 1).isEmpty()) {
            path.remove(path.size() - 1);
        }
        String method = request.getMethod();
        if (path.isEmpty()) {
            return notFound();
        }
        switch (path.get(0)) {
            case "ws":
                if (path.size() == 1 && "websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                    return new MockResponse().withWebSocketUpgrade(audio.listener(url, root));
                }
                return notFound();
            case "images":
                return image(path.subList(1, path.size()));
            case "api-app":
                break;
            default:
                return notFound();
        }
        String section = path.size() > 1 ? path.get(1) : "";
        boolean flat = section.equals("audio") || section.equals("categories");
        String route = flat || path.size() < 3 ? section : section + "/" + path.get(2);
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        switch (route) {
            case "app/detail":
                return get ? appDetail(request) : notAllowed();
            case "user/info":
                return get ? userInfo(request) : notAllowed();
            case "user/login":
                return post ? login(request) : notAllowed();
            case "user/register":
                return post ? register(request) : notAllowed();
            case "user/forgot":
                return post ? forgot(request) : notAllowed();
            case "user/watch-ads":
                return post ? watchAds(request) : notAllowed();
            case "categories":
                return get && path.size() == 2 ? envelope(200, catalog.categoriesJson()) : notFound();
            case "novel/search":
                return get ? search(url) : notAllowed();
            case "novel/detail":
                return get && path.size() == 4 ? novelDetail(path.get(3)) : notFound();
            case "chapter/list":
                return get && path.size() == 5 ? chapters(path.get(3), path.get(4), 0) : notFound();
            case "chapter/page":
                return get && path.size() == 6 ? chapters(path.get(3), path.get(4), parseInt(path.get(5), 1)) : notFound();
            case "iap/progress":
                return post ? iapProgress(request) : notAllowed();
            case "audio":
                return get && path.size() == 4 ? json(200, audio.part(path.get(2), path.get(3))) : notFound();
            default:
                return notFound();
        }
    }

    // ---- configuration and accounts

    /** ConfigLoader.fetchConfig: [ {websocket_endpoint[], websocket_minute_listen, websocket_token2, websocket_token?} ]. */
    private MockResponse appDetail(RecordedRequest request) {
        Accounts.Account account = accounts.bySessionCookie(request.getHeader("Cookie"));
        JsonObject config = new JsonObject();
        JsonArray endpoints = new JsonArray();
        endpoints.add(websocketEndpoint());
        config.add("websocket_endpoint", endpoints);
        config.addProperty("websocket_minute_listen", catalog.setting(
                account != null && account.isMember() ? "member_minute_listen" : "websocket_minute_listen"));
        if (account != null) {
            config.addProperty("websocket_token", account.websocketToken);
        }
        config.addProperty("websocket_token2", accounts.newGuest().token);
        JsonArray list = new JsonArray();
        list.add(config);
        return envelope(200, list);
    }

    /** RemoteApi.fetchUserInfo: {userInfo:{...}}; 401 (need_logout) without a valid session cookie. */
    private MockResponse userInfo(RecordedRequest request) {
        Accounts.Account account = accounts.bySessionCookie(request.getHeader("Cookie"));
        if (account == null) {
            return envelope(401, status(false, "Phiên đăng nhập đã hết hạn"));
        }
        JsonObject data = new JsonObject();
        data.add("userInfo", accounts.userInfo(account, root, Collections.singletonList(websocketEndpoint())));
        return envelope(200, data);
    }

    /**
     * FragmentLogin: {status, message}, and on success a Set-Cookie the app keeps as "name=value;".
     * Not HttpOnly: the host JVM's HttpURLConnection hides HttpOnly Set-Cookie headers from
     * getHeaderFields once a CookieHandler is installed (Android's does not), and the app reads them there.
     */
    private MockResponse login(RecordedRequest request) {
        Map<String, String> form = form(request);
        try {
            Accounts.Account account = accounts.login(form.get("email"), form.get("password"), form.get("token_iap"));
            String cookie = Accounts.SESSION_COOKIE + "=" + accounts.newSession(account) + "; Path=/"
                    + ("1".equals(form.get("remember")) ? "; Max-Age=2592000" : "");
            return envelope(200, status(true, "Đăng nhập thành công, chào " + account.username))
                    .addHeader("Set-Cookie", cookie);
        } catch (Accounts.Refusal r) {
            return envelope(200, status(false, r.getMessage()));
        }
    }

    private MockResponse register(RecordedRequest request) {
        Map<String, String> form = form(request);
        try {
            Accounts.Account account = accounts.register(form.get("username"), form.get("email"),
                    form.get("password"), form.get("password_confirmation"));
            return envelope(200, status(true, "Đăng ký thành công tài khoản " + account.username));
        } catch (Accounts.Refusal r) {
            return envelope(200, status(false, r.getMessage()));
        }
    }

    private MockResponse forgot(RecordedRequest request) {
        Map<String, String> form = form(request);
        try {
            accounts.forgot(form.get("email"));
            return envelope(200, status(true, "Đã gửi hướng dẫn đặt lại mật khẩu tới " + form.get("email").trim()));
        } catch (Accounts.Refusal r) {
            return envelope(200, status(false, r.getMessage()));
        }
    }

    /**
     * RemoteApi.updateWatchAds (form: rewardType, rewardAmount, websocketToken with the session
     * cookie, or websocketToken2): {status, message}; the reward adds chapters to listen to.
     */
    private MockResponse watchAds(RecordedRequest request) {
        Map<String, String> form = form(request);
        int amount = parseInt(form.get("rewardAmount"), 1);
        String token = form.get("websocketToken");
        String token2 = form.get("websocketToken2");
        if (token != null && !token.isEmpty()) {
            Accounts.Account account = accounts.byWebsocketToken(token);
            Accounts.Account session = accounts.bySessionCookie(request.getHeader("Cookie"));
            if (account == null || (session != null && session != account)) {
                return envelope(200, status(false, "Phiên đăng nhập không hợp lệ"));
            }
            int left = accounts.reward(account, null, amount);
            return envelope(200, status(true, "Cảm ơn bạn đã xem quảng cáo, bạn còn " + left + " chương nghe"));
        }
        Accounts.Guest guest = accounts.guest(token2);
        if (guest == null) {
            return envelope(200, status(false, "Không xác định được người xem quảng cáo"));
        }
        int left = accounts.reward(null, guest, amount);
        return envelope(200, status(true, "Cảm ơn bạn đã xem quảng cáo, bạn còn " + left + " chương nghe"));
    }

    /** In-app purchase progress (form: productId, purchaseToken; Cookie header): {status, message}. */
    private MockResponse iapProgress(RecordedRequest request) {
        Map<String, String> form = form(request);
        Accounts.Account account = accounts.bySessionCookie(request.getHeader("Cookie"));
        String product = first(form, "productId", "product_id", "sku");
        String token = first(form, "purchaseToken", "purchase_token", "token_iap", "token");
        try {
            return envelope(200, status(true, accounts.purchase(account, product, token)));
        } catch (Accounts.Refusal r) {
            return envelope(200, status(false, r.getMessage()));
        }
    }

    // ---- novels and chapters

    /** SearchRepository: ?page=N&keyword=Q&tags=T plus FragmentNovel's filter keys; 20 a page. */
    private MockResponse search(HttpUrl url) {
        Map<String, String> filters = new LinkedHashMap<>();
        for (String name : url.queryParameterNames()) {
            if (!name.equals("page") && !name.equals("keyword") && !name.equals("tags")) {
                filters.put(name, String.join(",", url.queryParameterValues(name)));
            }
        }
        List<Catalog.Novel> found = catalog.search(url.queryParameter("keyword"), url.queryParameter("tags"),
                filters, parseInt(url.queryParameter("page"), 1), catalog.setting("page_size"));
        JsonArray list = new JsonArray();
        for (Catalog.Novel n : found) {
            list.add(catalog.novelJson(n, root));
        }
        return envelope(200, list);
    }

    /** NovelViewModel / parseNovelDetail: a one-element array. */
    private MockResponse novelDetail(String id) {
        Catalog.Novel novel = catalog.novel(id);
        if (novel == null) {
            return envelope(404, status(false, "Không tìm thấy truyện " + id));
        }
        JsonArray list = new JsonArray();
        list.add(catalog.detailJson(novel));
        return envelope(200, list);
    }

    /** parseMp3List: chapters updated after since; page 0 means all, else chapter_page_size a page. */
    private MockResponse chapters(String novelId, String since, int page) {
        JsonArray list = new JsonArray();
        Catalog.Novel novel = catalog.novel(novelId);
        if (novel != null) {
            List<Catalog.Chapter> found = catalog.chaptersSince(novel, since);
            if (page > 0) {
                int size = catalog.setting("chapter_page_size");
                int from = (page - 1) * size;
                found = from >= found.size() ? new ArrayList<>()
                        : found.subList(from, Math.min(from + size, found.size()));
            }
            for (Catalog.Chapter c : found) {
                JsonObject o = new JsonObject();
                o.addProperty("id", c.id);
                o.addProperty("novel_id", novel.id);
                o.addProperty("mp3_title", c.title);
                o.addProperty("mp3_url", root + "/cdn/" + novel.slug + "/" + c.id);
                o.addProperty("mp3_volume", String.valueOf(c.volume));
                o.addProperty("mp3_voice", audio.voicesMade(c));
                o.addProperty("mp3_created_at", c.createdAt);
                o.addProperty("mp3_updated_at", c.updatedAt);
                list.add(o);
            }
        }
        return envelope(200, list);
    }

    /** Covers (/images/novels/slug.png, slug_small.png) and IAP promos. */
    private MockResponse image(List<String> path) {
        if (path.isEmpty() || !path.get(path.size() - 1).endsWith(".png")) {
            return notFound();
        }
        String name = path.get(path.size() - 1);
        String base = name.substring(0, name.length() - 4);
        String folder = path.size() > 1 ? path.get(path.size() - 2) : "";
        int w;
        int h;
        switch (folder) {
            case "novels":
                boolean small = base.endsWith("_small");
                String slug = small ? base.substring(0, base.length() - 6) : base;
                if (catalog.novelBySlug(slug) == null) {
                    return notFound();
                }
                w = small ? 100 : 300;
                h = small ? 150 : 450;
                break;
            case "iap":
                if (!base.matches("no_ads_yearly|download_1000|request_3_more|optional_voices")) {
                    return notFound();
                }
                w = 480;
                h = 240;
                break;
            default:
                return notFound();
        }
        return new MockResponse().setResponseCode(200).addHeader("Content-Type", "image/png")
                .setBody(new Buffer().write(Images.png(base, w, h)));
    }

    // ---- helpers

    private static JsonObject status(boolean ok, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", ok);
        o.addProperty("message", message);
        return o;
    }

    private MockResponse envelope(int code, JsonElement content) {
        JsonObject o = new JsonObject();
        o.add(ENVELOPE, content);
        return json(code, o);
    }

    private MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(gson.toJson(body));
    }

    private MockResponse notFound() {
        return envelope(404, status(false, "Không tìm thấy"));
    }

    private MockResponse notAllowed() {
        return envelope(405, status(false, "Phương thức không được hỗ trợ"));
    }

    /** The url-encoded form body that sendPostForm / sendPostWithCookies write. */
    private static Map<String, String> form(RecordedRequest request) {
        Map<String, String> form = new HashMap<>();
        String body = request.getBody().readUtf8();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                form.put(key, value);
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // a malformed pair is left out
            }
        }
        return form;
    }

    private static String first(Map<String, String> form, String... keys) {
        for (String k : keys) {
            if (form.get(k) != null && !form.get(k).isEmpty()) {
                return form.get(k);
            }
        }
        return null;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
