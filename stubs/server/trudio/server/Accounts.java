/*
 * Stand-in for the app's backend: accounts that register, log in with a session cookie, reset a
 * forgotten password, and the counters that listening, downloads, watch-ads rewards and in-app
 * purchases change; also the anonymous listeners known by their websocket_token2.
 */
package trudio.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Accounts {

    static final String SESSION_COOKIE = "trudio_session";

    /** A refusal whose message is shown to the user. */
    static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;

        Refusal(String message) {
            super(message);
        }
    }

    static final class Account {
        int id;
        String username;
        String email;
        String salt;
        String passwordHash;
        String status = "active";
        int downloads;
        int requests;
        int chapters;
        int point;
        String memberUntil = "";
        String from = "app";
        String createdAt;
        String updatedAt;
        String websocketToken;
        String resetToken = "";

        boolean isMember() {
            LocalDateTime until = Catalog.parseDate(memberUntil);
            return until != null && until.isAfter(LocalDateTime.now());
        }
    }

    /** An anonymous listener, known only by the token2 the config handed out. */
    static final class Guest {
        final String token;
        int chapters;

        Guest(String token, int chapters) {
            this.token = token;
            this.chapters = chapters;
        }
    }

    private final Catalog catalog;
    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Guest> guests = new HashMap<>();
    /** Purchases reported without a session, kept by purchase token until a login claims them. */
    private final Map<String, String> pendingPurchases = new HashMap<>();
    private final Set<String> appliedPurchases = new HashSet<>();

    Accounts(Catalog catalog) {
        this.catalog = catalog;
    }

    synchronized Account register(String username, String email, String password, String confirmation) throws Refusal {
        username = username == null ? "" : username.trim();
        email = email == null ? "" : email.trim();
        if (username.isEmpty() || email.isEmpty() || password == null || password.isEmpty()) {
            throw new Refusal("Điền thông tin còn thiếu");
        }
        if (!username.matches("[A-Za-z0-9_.]{3,32}")) {
            throw new Refusal("Tên đăng nhập chỉ gồm chữ, số, dấu chấm, gạch dưới (3 đến 32 ký tự)");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refusal("Email không hợp lệ");
        }
        if (password.length() < 6) {
            throw new Refusal("Mật khẩu phải có ít nhất 6 ký tự");
        }
        if (confirmation != null && !password.equals(confirmation)) {
            throw new Refusal("Mật khẩu nhập lại không khớp");
        }
        for (Account a : accounts) {
            if (a.username.equalsIgnoreCase(username)) {
                throw new Refusal("Tên đăng nhập đã được sử dụng");
            }
            if (a.email.equalsIgnoreCase(email)) {
                throw new Refusal("Email đã được sử dụng");
            }
        }
        JsonObject start = catalog.settings.getAsJsonObject("new_account");
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.username = username;
        a.email = email;
        a.salt = token(8);
        a.passwordHash = hash(a.salt, password);
        a.downloads = start.get("number_download_remain").getAsInt();
        a.requests = start.get("number_request_remain").getAsInt();
        a.chapters = start.get("chapter_convert_remain").getAsInt();
        a.point = start.get("point").getAsInt();
        a.createdAt = Catalog.now();
        a.updatedAt = a.createdAt;
        a.websocketToken = token(16);
        accounts.add(a);
        return a;
    }

    /** Logs in by username or email; a purchase token reported earlier is applied to the account. */
    synchronized Account login(String login, String password, String purchaseToken) throws Refusal {
        Account found = find(login);
        if (found == null || password == null || !found.passwordHash.equals(hash(found.salt, password))) {
            throw new Refusal("Sai tên đăng nhập hoặc mật khẩu");
        }
        if (purchaseToken != null && pendingPurchases.containsKey(purchaseToken)) {
            applyProduct(found, pendingPurchases.remove(purchaseToken));
            appliedPurchases.add(purchaseToken);
        }
        return found;
    }

    synchronized String newSession(Account a) {
        String value = token(24);
        sessions.put(value, a);
        return value;
    }

    /** The account of a Cookie header such as "trudio_session=ab12;", or null. */
    synchronized Account bySessionCookie(String cookieHeader) {
        if (cookieHeader == null) {
            return null;
        }
        for (String part : cookieHeader.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(SESSION_COOKIE)) {
                Account a = sessions.get(part.substring(eq + 1).trim());
                if (a != null) {
                    return a;
                }
            }
        }
        return null;
    }

    synchronized Account byWebsocketToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (Account a : accounts) {
            if (a.websocketToken.equals(token)) {
                return a;
            }
        }
        return null;
    }

    /** Starts a password reset for a known email; returns the reset code that the mail would carry. */
    synchronized String forgot(String email) throws Refusal {
        for (Account a : accounts) {
            if (a.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
                a.resetToken = token(6);
                a.updatedAt = Catalog.now();
                return a.resetToken;
            }
        }
        throw new Refusal("Email chưa được đăng ký");
    }

    synchronized Guest newGuest() {
        Guest g = new Guest(token(16), catalog.setting("anonymous_chapters"));
        guests.put(g.token, g);
        return g;
    }

    synchronized Guest guest(String token) {
        return token == null ? null : guests.get(token);
    }

    /** Adds a watch-ads reward to chapters the listener may convert; returns the new count. */
    synchronized int reward(Account a, Guest g, int amount) {
        int given = Math.max(1, Math.min(amount, catalog.setting("max_reward_amount")));
        if (a != null) {
            a.chapters += given;
            a.point += given;
            a.updatedAt = Catalog.now();
            return a.chapters;
        }
        g.chapters += given;
        return g.chapters;
    }

    /**
     * Takes one chapter of listening (and for a download one download) from the listener. Members
     * listen without limit but still spend downloads.
     */
    synchronized void charge(Account a, Guest g, boolean download) throws Refusal {
        if (a != null) {
            if (download && a.downloads <= 0) {
                throw new Refusal("Bạn đã hết lượt tải");
            }
            if (!a.isMember() && a.chapters <= 0) {
                throw new Refusal("authen_fail_watch_ads");
            }
            if (download) {
                a.downloads--;
            }
            if (!a.isMember()) {
                a.chapters--;
            }
            a.updatedAt = Catalog.now();
            return;
        }
        if (g == null || g.chapters <= 0) {
            throw new Refusal("authen_fail_watch_ads");
        }
        g.chapters--;
    }

    synchronized boolean canListen(Account a, Guest g) {
        if (a != null) {
            return a.isMember() || a.chapters > 0;
        }
        return g != null && g.chapters > 0;
    }

    /**
     * Records an in-app purchase. With an account it is applied at once; without one it waits for
     * the login that sends the same purchase token.
     */
    synchronized String purchase(Account a, String productId, String purchaseToken) throws Refusal {
        if (productId == null || product(productId) == null) {
            throw new Refusal("Sản phẩm không tồn tại");
        }
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            throw new Refusal("Thiếu mã giao dịch");
        }
        if (appliedPurchases.contains(purchaseToken)) {
            throw new Refusal("Giao dịch đã được xử lý");
        }
        if (a == null) {
            pendingPurchases.put(purchaseToken, productId);
            return "Đã ghi nhận giao dịch, đăng nhập để nhận quyền lợi";
        }
        applyProduct(a, productId);
        appliedPurchases.add(purchaseToken);
        return "Thanh toán thành công";
    }

    private JsonObject product(String productId) {
        for (JsonElement e : catalog.products) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("id").getAsString().equals(productId)) {
                return p;
            }
        }
        return null;
    }

    private void applyProduct(Account a, String productId) {
        JsonObject p = product(productId);
        if (p.has("member_days")) {
            LocalDateTime from = a.isMember() ? Catalog.parseDate(a.memberUntil) : LocalDateTime.now();
            a.memberUntil = from.plusDays(p.get("member_days").getAsLong()).format(Catalog.DATE);
        } else {
            int amount = p.get("amount").getAsInt();
            switch (p.get("field").getAsString()) {
                case "number_download_remain":
                    a.downloads += amount;
                    break;
                case "number_request_remain":
                    a.requests += amount;
                    break;
                default:
                    a.chapters += amount;
                    break;
            }
        }
        a.updatedAt = Catalog.now();
    }

    /** The userInfo object RemoteApi.fetchUserInfo reads. */
    synchronized JsonObject userInfo(Account a, String root, List<String> endpoints) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("username", a.username);
        o.addProperty("email", a.email);
        o.addProperty("status", a.status);
        o.addProperty("avatar", root + "/images/avatars/" + a.id + ".png");
        o.addProperty("is_member", a.isMember() ? 1 : 0);
        o.addProperty("number_download_remain", a.downloads);
        o.addProperty("number_request_remain", a.requests);
        o.addProperty("chapter_convert_remain", a.chapters);
        o.addProperty("member_until", a.memberUntil);
        o.addProperty("point", String.valueOf(a.point));
        o.addProperty("from", a.from);
        o.addProperty("created_at", a.createdAt);
        o.addProperty("updated_at", a.updatedAt);
        o.addProperty("websocket_token", a.websocketToken);
        o.addProperty("websocket_minute_listen",
                catalog.setting(a.isMember() ? "member_minute_listen" : "websocket_minute_listen"));
        JsonArray list = new JsonArray();
        for (String e : endpoints) {
            list.add(e);
        }
        o.add("websocket_endpoint", list);
        return o;
    }

    private Account find(String login) {
        if (login == null) {
            return null;
        }
        for (Account a : accounts) {
            if (a.username.equalsIgnoreCase(login.trim()) || a.email.equalsIgnoreCase(login.trim())) {
                return a;
            }
        }
        return null;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format(Locale.ROOT, "%02x", x));
        }
        return s.toString();
    }

    private static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (byte x : d) {
                s.append(String.format(Locale.ROOT, "%02x", x));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
