/*
 * Stand-in for the app's backend: the novels, chapters and categories it serves, read from
 * data.json, with the search, filters and paging the app's novel list asks for.
 */
package trudio.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Catalog {

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class Category {
        final String cid;
        final String name;

        Category(String cid, String name) {
            this.cid = cid;
            this.name = name;
        }
    }

    static final class Chapter {
        final String id;
        final int volume;
        final String title;
        final String text;
        final String createdAt;
        final String updatedAt;

        Chapter(JsonObject o) {
            this.id = o.get("id").getAsString();
            this.volume = o.get("volume").getAsInt();
            this.title = o.get("title").getAsString();
            this.text = o.get("text").getAsString();
            this.createdAt = o.get("created_at").getAsString();
            this.updatedAt = o.get("updated_at").getAsString();
        }
    }

    static final class Novel {
        final String id;
        final String name;
        final String slug;
        final String author;
        final String summary;
        final String createdAt;
        final int status;
        final int isConvert;
        final List<String> categoryIds = new ArrayList<>();
        final List<String> tags = new ArrayList<>();
        final List<Integer> ratings = new ArrayList<>();
        final List<Chapter> chapters = new ArrayList<>();
        long viewsDaily;
        long viewsWeekly;
        long viewsMonthly;
        long viewsTotal;

        Novel(JsonObject o) {
            id = o.get("id").getAsString();
            name = o.get("name").getAsString();
            slug = o.get("slug").getAsString();
            author = o.get("author").getAsString();
            summary = o.get("summary").getAsString();
            createdAt = o.get("created_at").getAsString();
            status = o.get("status").getAsInt();
            isConvert = o.get("is_convert").getAsInt();
            for (JsonElement e : o.getAsJsonArray("categories")) {
                categoryIds.add(e.getAsString());
            }
            for (JsonElement e : o.getAsJsonArray("tags")) {
                tags.add(e.getAsString());
            }
            for (JsonElement e : o.getAsJsonArray("ratings")) {
                ratings.add(e.getAsInt());
            }
            JsonObject views = o.getAsJsonObject("views");
            viewsDaily = views.get("daily").getAsLong();
            viewsWeekly = views.get("weekly").getAsLong();
            viewsMonthly = views.get("monthly").getAsLong();
            viewsTotal = views.get("total").getAsLong();
            for (JsonElement e : o.getAsJsonArray("chapters")) {
                chapters.add(new Chapter(e.getAsJsonObject()));
            }
            chapters.sort(Comparator.comparingInt(c -> c.volume));
        }

        /** The newest chapter update, or the novel's creation when it has no chapters. */
        String updatedAt() {
            String latest = createdAt;
            for (Chapter c : chapters) {
                if (c.updatedAt.compareTo(latest) > 0) {
                    latest = c.updatedAt;
                }
            }
            return latest;
        }

        Chapter latestChapter() {
            return chapters.isEmpty() ? null : chapters.get(chapters.size() - 1);
        }

        String scoreAverage() {
            if (ratings.isEmpty()) {
                return "0";
            }
            double sum = 0;
            for (int r : ratings) {
                sum += r;
            }
            return String.format(Locale.ROOT, "%.1f", sum / ratings.size());
        }
    }

    final JsonObject settings;
    final JsonArray products;
    private final Map<String, Category> categories = new LinkedHashMap<>();
    private final Map<String, Novel> novels = new LinkedHashMap<>();
    private final Map<String, Chapter> chapters = new LinkedHashMap<>();

    Catalog(JsonObject data) {
        settings = data.getAsJsonObject("settings");
        products = data.getAsJsonArray("products");
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject o = e.getAsJsonObject();
            Category c = new Category(o.get("cid").getAsString(), o.get("name").getAsString());
            categories.put(c.cid, c);
        }
        for (JsonElement e : data.getAsJsonArray("novels")) {
            Novel n = new Novel(e.getAsJsonObject());
            novels.put(n.id, n);
            for (Chapter c : n.chapters) {
                chapters.put(c.id, c);
            }
        }
    }

    /**
     * Reads data.json from stubs/server/trudio/server under the project root (the working folder
     * under Maven), else from the classpath.
     */
    static Catalog load() throws IOException {
        Path file = Paths.get(System.getProperty("user.dir"), "stubs", "server", "trudio", "server", "data.json");
        if (Files.isRegularFile(file)) {
            return load(file);
        }
        InputStream in = Catalog.class.getResourceAsStream("/trudio/server/data.json");
        if (in == null) {
            throw new IOException("data.json not found at " + file + " nor on the classpath");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Catalog(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    static Catalog load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Catalog(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    int setting(String name) {
        return settings.get(name).getAsInt();
    }

    synchronized Novel novel(String id) {
        return novels.get(id);
    }

    synchronized Novel novelBySlug(String slug) {
        for (Novel n : novels.values()) {
            if (n.slug.equals(slug)) {
                return n;
            }
        }
        return null;
    }

    synchronized Chapter chapter(String id) {
        return chapters.get(id);
    }

    /** The categories. */
    synchronized JsonArray categoriesJson() {
        JsonArray list = new JsonArray();
        for (Category c : categories.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("cid", c.cid);
            o.addProperty("category_name", c.name);
            list.add(o);
        }
        return list;
    }

    /** One novel as parseNovels reads it. */
    synchronized JsonObject novelJson(Novel n, String root) {
        JsonObject o = new JsonObject();
        o.addProperty("novel_id", n.id);
        o.addProperty("novel_name", n.name);
        o.addProperty("novel_slug", n.slug);
        o.addProperty("novel_image_big", root + "/images/novels/" + n.slug + ".png");
        o.addProperty("novel_image_small", root + "/images/novels/" + n.slug + "_small.png");
        o.addProperty("novel_artist", n.author);
        o.addProperty("novel_page_views", n.viewsTotal);
        // Each category id followed by a comma ("33,36,"), as the app's novel_by_cat_id query matches it.
        StringBuilder ids = new StringBuilder();
        for (String cid : n.categoryIds) {
            ids.append(cid).append(',');
        }
        o.addProperty("novel_categories", ids.toString());
        o.addProperty("novel_status", n.status);
        o.addProperty("novel_created_at", n.createdAt);
        o.addProperty("novel_updated_at", n.updatedAt());
        Chapter latest = n.latestChapter();
        o.addProperty("novel_latest_chapter_volume", latest == null ? 0 : latest.volume);
        o.addProperty("novel_rate", String.valueOf(n.ratings.size()));
        o.addProperty("novel_score_avg", n.scoreAverage());
        o.addProperty("novel_total_views", String.valueOf(n.viewsTotal));
        o.addProperty("novel_total_chapters", String.valueOf(n.chapters.size()));
        JsonArray tags = new JsonArray();
        for (String t : n.tags) {
            tags.add(t);
        }
        o.add("novel_tags", tags);
        return o;
    }

    /** A novel's detail as parseNovelDetail reads it; each look counts as one view. */
    synchronized JsonObject detailJson(Novel n) {
        n.viewsDaily++;
        n.viewsWeekly++;
        n.viewsMonthly++;
        n.viewsTotal++;
        JsonObject o = new JsonObject();
        o.addProperty("novel_id", n.id);
        o.addProperty("novel_summary", n.summary);
        o.addProperty("novel_pageviews_daily", n.viewsDaily);
        o.addProperty("novel_pageviews_weekly", n.viewsWeekly);
        o.addProperty("novel_pageviews_monthly", n.viewsMonthly);
        Chapter latest = n.latestChapter();
        o.addProperty("novel_latest_chapter_name", latest == null ? "" : latest.title);
        o.addProperty("novel_latest_chapter_volume", latest == null ? 0 : latest.volume);
        JsonArray tags = new JsonArray();
        for (String t : n.tags) {
            tags.add(t);
        }
        o.add("novel_tags", tags);
        o.addProperty("novel_rate", String.valueOf(n.ratings.size()));
        o.addProperty("novel_score_avg", n.scoreAverage());
        o.addProperty("novel_total_views", String.valueOf(n.viewsTotal));
        o.addProperty("novel_is_convert", n.isConvert);
        return o;
    }

    /**
     * Search: keyword in the novel's name or author, every tag of the comma-separated tags, and the
     * filter keys FragmentNovel sends (sort_updated_at, sort_views, chapter_number, novel_status,
     * novel_category, novel_not_category, each "v1,v2"). Returns one page of pageSize novels.
     */
    synchronized List<Novel> search(String keyword, String tags, Map<String, String> filters, int page, int pageSize) {
        String key = fold(keyword == null ? "" : keyword.trim());
        List<String> wantedTags = new ArrayList<>();
        if (tags != null) {
            for (String t : tags.split(",")) {
                if (!t.trim().isEmpty()) {
                    wantedTags.add(fold(t.trim()));
                }
            }
        }
        List<String> statuses = values(filters.get("novel_status"));
        List<String> buckets = values(filters.get("chapter_number"));
        List<String> included = values(filters.get("novel_category"));
        List<String> excluded = values(filters.get("novel_not_category"));

        List<Novel> found = new ArrayList<>();
        for (Novel n : novels.values()) {
            if (!key.isEmpty() && !fold(n.name).contains(key) && !fold(n.author).contains(key)) {
                continue;
            }
            List<String> novelTags = new ArrayList<>();
            for (String t : n.tags) {
                novelTags.add(fold(t));
            }
            if (!novelTags.containsAll(wantedTags)) {
                continue;
            }
            // The filter's 0 "Chưa Xong" is novel_status 1, its 1 "Hoàn Thành" is novel_status 2
            // (the status the app's "complete_10_random" list picks), its 2 "Tất Cả" is any.
            if (!statuses.isEmpty() && !statuses.contains("2") && !statuses.contains(String.valueOf(n.status - 1))) {
                continue;
            }
            if (!buckets.isEmpty() && !inBuckets(n.chapters.size(), buckets)) {
                continue;
            }
            if (!n.categoryIds.containsAll(included)) {
                continue;
            }
            if (!Collections.disjoint(n.categoryIds, excluded)) {
                continue;
            }
            found.add(n);
        }

        // Newest update first unless a sort is chosen: sort_updated_at 1 newest added, 2 newest
        // chapter; sort_views 1 fewest views first, 2 most views first (it wins over the date).
        Comparator<Novel> order = Comparator.comparing(Novel::updatedAt).reversed();
        String byDate = first(values(filters.get("sort_updated_at")));
        if ("1".equals(byDate)) {
            order = Comparator.comparing((Novel n) -> n.createdAt).reversed();
        }
        String byViews = first(values(filters.get("sort_views")));
        if ("1".equals(byViews)) {
            order = Comparator.comparingLong((Novel n) -> n.viewsTotal).thenComparing(order);
        } else if ("2".equals(byViews)) {
            order = Comparator.comparingLong((Novel n) -> n.viewsTotal).reversed().thenComparing(order);
        }
        found.sort(order);

        int from = (Math.max(page, 1) - 1) * pageSize;
        if (from >= found.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(found.subList(from, Math.min(from + pageSize, found.size())));
    }

    /** A novel's chapters updated after since, oldest volume first. */
    synchronized List<Chapter> chaptersSince(Novel n, String since) {
        LocalDateTime after = parseDate(since);
        List<Chapter> list = new ArrayList<>();
        for (Chapter c : n.chapters) {
            if (after == null || parseDate(c.updatedAt).isAfter(after)) {
                list.add(c);
            }
        }
        return list;
    }

    static LocalDateTime parseDate(String s) {
        if (s == null) {
            return null;
        }
        try {
            return LocalDateTime.parse(s.trim(), DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static String now() {
        return LocalDateTime.now().format(DATE);
    }

    /** Buckets of FilterOption "chapter_number": 1 is under 300, 10 over 3000, i between (i-1)*300 and i*300. */
    private static boolean inBuckets(int count, List<String> buckets) {
        for (String b : buckets) {
            int i;
            try {
                i = Integer.parseInt(b);
            } catch (NumberFormatException e) {
                continue;
            }
            if (i == 1 && count < 300) {
                return true;
            }
            if (i == 10 && count > 3000) {
                return true;
            }
            if (i > 1 && i < 10 && count >= (i - 1) * 300 && count < i * 300) {
                return true;
            }
        }
        return false;
    }

    private static List<String> values(String raw) {
        List<String> list = new ArrayList<>();
        if (raw != null) {
            for (String v : raw.split(",")) {
                if (!v.trim().isEmpty()) {
                    list.add(v.trim());
                }
            }
        }
        return list;
    }

    private static String first(List<String> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /** Lower case without Vietnamese marks, so "son tinh" finds "Sơn Tinh". */
    static String fold(String s) {
        String plain = Normalizer.normalize(s.replace('đ', 'd').replace('Đ', 'D'), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return plain.toLowerCase(Locale.ROOT);
    }
}
