/*
 * Manages a prebuilt SQLite database of novels and audio chapters, plus a set of user settings
 * kept in SharedPreferences. initLanguage fills NovelConfig.language, and chooseDatabaseFile turns
 * that language into the database file name. prepareDatabase copies the bundled asset into place
 * when that file is missing, and runMigrations then applies numbered schema steps, tracked by a
 * row in the options table. Most other methods build SQL text with quote or sqlEscapeString and
 * run it through execute or rawQuery, which log errors instead of throwing them. The public fields
 * downloadMode, page and keyword are shared state that steer loadNovels, loadChapters and
 * queryChapters.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.model.BookDetail;
import app.model.NovelItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * onCreate and onUpgrade are left empty because the schema arrives with the copied asset file.
 * Later changes come from runMigrations, which tracks its own version in the options table rather
 * than the version passed to the superclass.
 */
public class NovelDatabaseHelper extends SQLiteOpenHelper {

    private final Context context;
    private final String databaseDir;
    /**
     * Most getters and setters reassign this to the named private preferences file before using
     * it. The loudness and int-setting methods use the default preferences through a local
     * variable instead.
     */
    SharedPreferences prefs;
    /**
     * Search text or novel id read by several loadNovels cases; callers set it before calling.
     */
    public String keyword = "";
    /**
     * When true, chapter methods read and write download_song instead of recent, and the
     * cache_novel listing reads download_novel.
     */
    public Boolean downloadMode = false;
    /**
     * Zero-based page index that loadNovels turns into a LIMIT offset; negative values only matter
     * for cache_novel.
     */
    public Integer page = 0;
    public Integer initialPage = 0;
    /**
     * Static, so every instance sees the name last chosen by chooseDatabaseFile.
     */
    private static String dbFileName = "mp3.db";
    String lastValue = "";
    /**
     * Highest migration step; runMigrations does nothing once the stored version reaches this
     * value.
     */
    private static final Integer dbVersion = 5;

    public NovelDatabaseHelper(Context context) {
        // The file name is computed by a static method because nothing can use the instance before
        // super() runs.
        super(context, chooseDatabaseFile(), null, 1);
        chooseDatabaseFile();
        this.context = context;
        // Both branches end in a slash because the file names are appended directly to this
        // directory.
        if (NovelConfig.appPackageName != null) {
            databaseDir = "/data/data/" + NovelConfig.appPackageName + "/databases/";
        } else {
            databaseDir = context.getDatabasePath(dbFileName).getParent() + "/";
        }

    }

    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * The path is relative to the database directory; initLanguage uses this to see whether the
     * default database file is already installed.
     */
    public boolean fileExists(String path) {

        final File file = new File(databaseDir + path);

        return file.exists();
    }

    /**
     * Streams the asset whose name matches the current dbFileName into the database directory,
     * overwriting any file with that name.
     */
    private void copyDatabaseFromAssets() throws IOException {
        InputStream databaseInput = context.getAssets().open(dbFileName);
        String databaseOutputPath = databaseDir + dbFileName;
        OutputStream databaseOutput = new FileOutputStream(databaseOutputPath);

        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at the end of the stream, which ends the loop; a full chunk is 1024
        // bytes.
        while ((length = databaseInput.read(buffer)) > 0) {
            databaseOutput.write(buffer, 0, length);
        }

        databaseOutput.flush();
        databaseOutput.close();
        databaseInput.close();
    }

    private boolean databaseFileExists() {
        File dbFile = new File(databaseDir + dbFileName);
        Log.i("WebSocket", "" + dbFile.getAbsolutePath());
        return dbFile.exists();
    }


    /**
     * Returns 0 when the options row is absent or the query fails (rawQuery gives null), so a
     * database with no migration row runs every step.
     */
    public Integer getMigrationVersion() {

        Integer version = 0;
        Cursor cursor = rawQuery("SELECT value FROM options WHERE key = 'migration' LIMIT 1");

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            // The value is written as text such as '3'; SQLite converts it when it is read as an
            // int.
            version = cursor.getInt(0);

        }
        if (cursor != null) {
            cursor.close();
        }

        Log.i("migration", version + "");


        return version;

    }

    /**
     * Reads from the named preferences file with a default of 0. This pairs with
     * saveIntegerSetting; saveIntSetting writes to the default preferences, which getIntSetting
     * reads.
     */
    public Integer getStoredInt(String key) {
        prefs = context.getSharedPreferences("Trudio", 0);
        return prefs.getInt(key, 0);
    }

    public String getPurchaseToken() {
        prefs = context.getSharedPreferences("Trudio", 0);
        return prefs.getString("purchase_token", "");
    }

    public Boolean getCancelPopupTts() {
        prefs = context.getSharedPreferences("Trudio", 0);

        return prefs.getBoolean("cancel_popup_tts", false);
    }

    /**
     * Kept in the default preferences, not the named file, and read back the same way by
     * setLoudnessEnhancerEnabled's counterpart here.
     */
    public boolean getLoudnessEnhancerEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("loudness_enhancer_enabled", false);
    }

    public Boolean getHasCookieStored() {
        prefs = context.getSharedPreferences("Trudio", 0);

        return prefs.getBoolean("has_cookie_stored", false);
    }

    public boolean getUserIsMember() {
        prefs = context.getSharedPreferences("Trudio", 0);

        return prefs.getBoolean("user_is_member", false);
    }

    /**
     * Returns an empty string when no cookie was saved or after setHasCookieStored(false).
     */
    public String getCookie() {
        prefs = context.getSharedPreferences("Trudio", 0);
        String cookie = prefs.getString("cookie_text", "");
        Log.i("WebSocket", "Get Cookie");
        return cookie;
    }

    public void setPurchaseToken(String purchaseToken) {
        prefs = context.getSharedPreferences("Trudio", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("purchase_token", purchaseToken);
        edit.apply();
    }

    public void setCancelPopupTts(Boolean status) {
        prefs = context.getSharedPreferences("Trudio", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("cancel_popup_tts", status);
        edit.apply();
    }

    /**
     * Clearing the flag also blanks the cookie text in the same edit, so both changes are applied
     * together.
     */
    public void setHasCookieStored(Boolean cookie_stored) {
        prefs = context.getSharedPreferences("Trudio", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("has_cookie_stored", cookie_stored);
        if (!cookie_stored) {
            edit.putString("cookie_text", "");
        }
        edit.apply();
    }

    public void setUserIsMember(boolean isMember) {
        prefs = context.getSharedPreferences("Trudio", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("user_is_member", isMember);
        edit.apply();
    }

    public void setLoudnessEnhancerEnabled(boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("loudness_enhancer_enabled", enabled);
        edit.apply();
    }


    public void setLanguageText(String languageText) {
        prefs = context.getSharedPreferences("Trudio", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("language_text", languageText);
        edit.apply();
    }

    /**
     * The cookie text is stored separately from the has_cookie_stored flag; callers set that flag
     * through setHasCookieStored.
     */
    public void saveCookie(String cookie) {
        prefs = context.getSharedPreferences("Trudio", 0);
        SharedPreferences.Editor edit = prefs.edit();
        Log.i("WebSocket", "Save Cookie");
        edit.putString("cookie_text", cookie);
        edit.apply();
    }

    /**
     * Writes to the default preferences; getIntSetting reads these values.
     */
    public void saveIntSetting(String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    /**
     * New entries always start enabled. Returns the new row id, or -1 when SQLiteDatabase.insert
     * fails.
     */
    public long insertDictionaryEntry(String novelId, String searchTerm, String replaceTerm, int searchMode, boolean caseInsensitive) {
        android.database.sqlite.SQLiteDatabase db = getWritableDatabase();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("novel_id", novelId);
        values.put("search_term", searchTerm);
        values.put("replace_term", replaceTerm);
        values.put("search_mode", searchMode);
        values.put("is_enabled", 1);
        values.put("case_insensitive", caseInsensitive ? 1 : 0);
        return db.insert("tbl_dictionary", null, values);
    }

    /**
     * is_enabled is not part of the values, so an entry's enabled state survives an edit.
     */
    public void updateDictionaryEntry(long id, String novelId, String searchTerm, String replaceTerm, int searchMode, boolean caseInsensitive) {
        android.database.sqlite.SQLiteDatabase db = getWritableDatabase();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("novel_id", novelId);
        values.put("search_term", searchTerm);
        values.put("replace_term", replaceTerm);
        values.put("search_mode", searchMode);
        values.put("case_insensitive", caseInsensitive ? 1 : 0);
        db.update("tbl_dictionary", values, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Runs through execute, so a failure is logged rather than reported to the caller.
     */
    public void deleteDictionaryEntry(long id) {
        execute("DELETE FROM tbl_dictionary WHERE id = " + id);
    }

    /**
     * id is aliased to _id, the column that CursorAdapter requires. Rows whose novel_id is '0' are
     * returned for every novel alongside that novel's own rows, newest first. The caller must
     * close the cursor.
     */
    public Cursor queryDictionary(String novelId) {
        android.database.sqlite.SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery("SELECT id as _id, novel_id, search_term, replace_term, search_mode, is_enabled, case_insensitive FROM tbl_dictionary WHERE novel_id = ? OR novel_id = '0' ORDER BY id DESC",
                new String[]{novelId});
    }

    public void migrateV1() {

        // Existing recent rows are cleared before the voice column is added to both recent and
        // download_song.
        execute("DELETE FROM recent");
        execute("ALTER TABLE recent ADD COLUMN voice integer DEFAULT 0;");
        execute("ALTER TABLE download_song ADD COLUMN voice integer DEFAULT 0;");
        // Each migration ends by recording its own number in options; getMigrationVersion reads it
        // on the next run.
        execute("INSERT OR REPLACE INTO options  (key, value) VALUES ('migration', '1')");

    }

    public void migrateV2() {

        execute("CREATE INDEX updated_at_sort_index ON novel(updated_at);");
        execute("CREATE INDEX created_at_sort_index ON novel(created_at);");
        execute("CREATE INDEX novel_status_sort_index ON novel(novel_status);");
        execute("CREATE INDEX pageviews_index ON novel(pageviews);");
        execute("CREATE INDEX novel_categories_index ON novel(novel_categories);");
        // For each novel_slug, keeps only the row with the smallest novel_id. This must run before
        // the unique slug index, because CREATE UNIQUE INDEX fails while duplicates exist.
        execute("DELETE FROM novel WHERE novel_id NOT IN (SELECT min(novel_id) FROM novel GROUP BY novel_slug);");
        execute("CREATE UNIQUE INDEX novel_slug_index ON novel(novel_slug);");
        execute("INSERT OR REPLACE INTO options  (key, value) VALUES ('migration', '2')");

    }

    public void migrateV4() {

        // One row per novel_id holds extra detail fields, written by insertNovelAdditional and
        // read by loadAdditionalData.
        execute("CREATE TABLE \"main\".\"novel_additional\" (\n" +
                "  \"novel_id\" text NOT NULL,\n" +
                "  \"novel_name\" TEXT,\n" +
                "  \"novel_summary\" TEXT,\n" +
                "  \"novel_pageviews_daily\" integer,\n" +
                "  \"novel_pageviews_weekly\" integer,\n" +
                "  \"novel_pageviews_monthly\" integer,\n" +
                "  \"novel_latest_chapter_name\" TEXT,\n" +
                "  \"novel_latest_chapter_volume\" integer,\n" +
                "  \"novel_tags\" TEXT,\n" +
                "  \"novel_rate\" text,\n" +
                "  \"novel_score_avg\" TEXT,\n" +
                "  \"novel_total_views\" TEXT,\n" +
                "  \"novel_is_convert\" integer,\n" +
                "  \"created_at\" text,\n" +
                "  PRIMARY KEY (\"novel_id\")\n" +
                ");");
        // The created_at column in this index is what getAdditionalCreatedAt filters on when
        // checking the three-day window.
        execute("CREATE UNIQUE INDEX \"main\".\"search_created_at\"\n" +
                "ON \"novel_additional\" (\n" +
                "  \"created_at\",\n" +
                "  \"novel_id\"\n" +
                ");");
        execute("INSERT OR REPLACE INTO options  (key, value) VALUES ('migration', '4')");

    }

    public void migrateV5() {

        // IF NOT EXISTS makes running this step again harmless.
        execute("CREATE TABLE IF NOT EXISTS tbl_dictionary (id INTEGER PRIMARY KEY AUTOINCREMENT, novel_id TEXT, search_term TEXT, replace_term TEXT, search_mode INTEGER, is_enabled INTEGER DEFAULT 1, case_insensitive INTEGER DEFAULT 0);");
        execute("CREATE INDEX IF NOT EXISTS dictionary_novel_id_index ON tbl_dictionary(novel_id);");
        execute("INSERT OR REPLACE INTO options  (key, value) VALUES ('migration', '5')");

    }

    public void migrateV3() {

        // CREATE TABLE AS with WHERE 0 copies download_novel's column list but no rows. SQLite
        // does not carry over keys or constraints in this form.
        execute("CREATE TABLE fav_novel AS SELECT * FROM download_novel WHERE 0;");
        execute("INSERT OR REPLACE INTO options  (key, value) VALUES ('migration', '3')");

    }

    public void runMigrations() {

        // The version is read once, so each guard below compares against the starting value. Steps
        // always run in ascending order, whatever order the methods are declared in; for example,
        // a stored 3 runs migrateV4 and then migrateV5.
        Integer currentVersion = getMigrationVersion();
        Log.d("Currentversiondatabase", currentVersion.toString());
        if (currentVersion < dbVersion) {

            if (currentVersion < 1) {
                migrateV1();
            }
            if (currentVersion < 2) {
                migrateV2();
            }
            if (currentVersion < 3) {
                migrateV3();
            }
            if (currentVersion < 4) {
                migrateV4();
            }
            if (currentVersion < 5) {
                migrateV5();
            }

        }

    }


    /**
     * The table comes from the parameter, not the downloadMode field, and the row is matched on
     * the chapter id column.
     */
    public void updateNovelName(String id, String novelName, boolean downloadMode) {

        ContentValues newValues = new ContentValues();
        newValues.put("novel_name", novelName);


        String where = "id = ?";
        String[] whereArgs = new String[]{id};

        String tbl = "recent";

        if (downloadMode) {
            tbl = "download_song";
        }

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.update(tbl, newValues, where, whereArgs);
        } catch (Exception ex) {
            Log.e("Error", ex.toString());
        }

    }


    /**
     * Every write in this class goes through here. Exceptions are logged and swallowed, so callers
     * cannot tell that a statement failed.
     */
    public void execute(String sql) {

        Log.i("query_run", sql);

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL(sql);
        } catch (Exception ex) {
            Log.e("Error", ex.toString());
        }
    }

    /**
     * Returns null when opening the database or running the query throws. Callers check for null
     * and close the cursor themselves.
     */
    public Cursor rawQuery(String sql) {

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            return db.rawQuery(sql, null);
        } catch (Exception ex) {
            Log.e("Err", ex.toString());
            return null;
        }
    }

    /**
     * String.valueOf turns null into the text "null", so a null value is stored as 'null' rather
     * than SQL NULL. For example, it's becomes 'it''s'.
     */
    private static String quote(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * A language saved in preferences wins. Without one, an installed default database file means
     * vn, which is saved. Otherwise the device language is used when it is en or vn, falling back
     * to vn; that branch does not save, so it is worked out again on each call until
     * setLanguageText runs.
     */
    public String initLanguage() {

        prefs = context.getSharedPreferences("Trudio", 0);
        NovelConfig.language = prefs.getString("language_text", "");

        if (NovelConfig.language.isEmpty()) {

            if (fileExists("mp3.db")) {

                NovelConfig.language = "vn";
                NovelConfig.baseUrl = "https://audio-vn.example/api-app/";
                setLanguageText(NovelConfig.language);

            } else {

                String locale = Locale.getDefault().getLanguage();

                switch (locale) {
                    case "vn":
                    case "en":
                        NovelConfig.language = Locale.getDefault().getLanguage();
                        break;
                    default:
                        NovelConfig.language = "vn";
                        break;
                }
            }
        }

        // en and zh each get their own base address; every other value, including vn, uses the
        // default one.
        switch (NovelConfig.language) {

            case "en":

                NovelConfig.baseUrl = "https://audio-en.example/api-app/";
                break;


            case "zh":

                NovelConfig.baseUrl = "https://audio-zh.example/api-app/";
                break;

            default:
                NovelConfig.baseUrl = "https://audio-vn.example/api-app/";
                break;


        }

        // Runs after baseUrl is set, so the derived addresses in NovelConfig follow the chosen
        // language.
        NovelConfig.refreshUrls();

        NovelConfig.installerPackage = InstallerHelper.getInstallerPackage(context);

        return NovelConfig.language;
    }

    /**
     * Fields map to columns by position, not by name: title to novel_id, author to novel_name,
     * note to summary, totalChapters/likes/comments to daily/weekly/monthly pageviews,
     * currentChapter to latest_chapter_name, views to latest_chapter_volume, joined tags to
     * novel_tags, genres to novel_rate, translator to score_avg, publisher to total_views,
     * progress to is_convert. loadAdditionalData reverses this mapping.
     */
    public void insertNovelAdditional(NovelItem novel) {

        String novel_name = new DatabaseUtils().sqlEscapeString(novel.getAuthor());

        String novel_summary = new DatabaseUtils().sqlEscapeString(novel.getNote());
        String novel_latest_chapter_name = new DatabaseUtils().sqlEscapeString(novel.getCurrentChapter());

        String novel_tags = new DatabaseUtils().sqlEscapeString(String.join(",", novel.getTags()));

        // Numeric getters are inserted unquoted. CURRENT_TIMESTAMP stamps each write, and the
        // replace on the novel_id key refreshes that stamp.
        String values = "(" + quote(novel.getTitle()) + ", " + novel_name + "," + novel_summary + ", " + novel.getTotalChapters() + ", " + novel.getLikes() + ", " + novel.getComments() + ", " + novel_latest_chapter_name + ", " + novel.getViews() + ", " + novel_tags + ", " + quote(novel.getGenres()) + ", " + quote(novel.getTranslator()) + ", " + quote(novel.getPublisher()) + ", " + novel.getProgress() + ", " + "CURRENT_TIMESTAMP" + ")";
        execute("INSERT OR REPLACE INTO novel_additional (novel_id,novel_name,novel_summary,novel_pageviews_daily,novel_pageviews_weekly,novel_pageviews_monthly,novel_latest_chapter_name,novel_latest_chapter_volume,novel_tags,novel_rate,novel_score_avg,novel_total_views,novel_is_convert,created_at) values " + values);

    }

    /**
     * Returns the cached row's timestamp only when it is under three days old, otherwise an empty
     * string. Both CURRENT_TIMESTAMP and datetime('now', ...) produce UTC text in the same
     * 'YYYY-MM-DD HH:MM:SS' form, so the >= comparison works on strings.
     */
    public String getAdditionalCreatedAt(String novel_id) {
        String createdAt = "";

        Cursor cursor = rawQuery("SELECT created_at FROM novel_additional WHERE novel_id = " + quote(novel_id) + " AND created_at >= datetime('now', '-3 days') ORDER BY created_at DESC LIMIT 1");

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                createdAt = cursor.getString(0);
            }
            cursor.close();

        }

        return createdAt;
    }

    /**
     * Returns the newest updated_at among the novel's chapter rows, or an empty string when there
     * are none or the query fails.
     */
    public String getRecentUpdatedAt(String novel_id) {
        String updatedAt = "";

        Cursor cursor = rawQuery("SELECT updated_at FROM recent WHERE novel_id = " + quote(novel_id) + " ORDER BY updated_at DESC LIMIT 1");

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                updatedAt = cursor.getString(0);
            }
            cursor.close();

        }

        return updatedAt;
    }


    /**
     * Writes all novels in one multi-row INSERT OR REPLACE. An empty list leaves a statement
     * ending in values, which fails inside execute and is only logged.
     */
    public void insertNovels(ArrayList<NovelItem> novels) {

        StringBuilder query = new StringBuilder();

        query.append("INSERT OR REPLACE INTO novel (novel_id,novel_name,novel_slug,image_big,image_small,artist,pageviews,novel_categories,novel_status,created_at,updated_at) values ");


        boolean first = true;
        for (NovelItem novel : novels) {

            if (!first) {
                query.append(",");
            }

            String novel_name = new DatabaseUtils().sqlEscapeString(novel.getAuthor());
            String artist = new DatabaseUtils().sqlEscapeString(novel.getUrl());

            Log.i("ImportExportDatabase", "novel / " + novel.getTitle() + " " + novel_name + " " + novel.getCover() + " " + novel.getCoverPath() + " " + novel.getThumbPath() + "  " + novel.getChapterStart() + " " + novel.getChapterEnd());

            // Position mapping: title to novel_id, cover to novel_slug, coverPath/thumbPath to
            // image_big/image_small, url to artist, chapterStart (unquoted) to pageviews,
            // description to categories, chapterEnd to status, sourceId/sourceName to
            // created_at/updated_at.
            String values = "(" + quote(novel.getTitle()) + ", " + novel_name + ", " + quote(novel.getCover()) + ", " + quote(novel.getCoverPath()) + ", " + quote(novel.getThumbPath()) + ", " + artist + ", " + novel.getChapterStart() + ", " + quote(novel.getDescription()) + ", " + quote(novel.getChapterEnd()) + ", " + quote(novel.getSourceId()) + ", " + quote(novel.getSourceName()) + ")";

            query.append(values);

            first = false;

        }

        execute(query.toString());
    }

    /**
     * Batches rows into statements of at most 500. For example, 1200 chapters produce statements
     * of 500, 500 and 200 rows, and an empty list executes nothing.
     */
    public void insertRecentChapters(ArrayList<BookDetail> chapters) {

        StringBuilder query = new StringBuilder();
        Integer totalCurrentBefore = 0;
        query.append("INSERT OR REPLACE INTO recent (id,url,name,created_at,updated_at,novel_id,volume,voice) values ");

        boolean first = true;
        for (BookDetail chapter : chapters) {

            if (!first) {
                query.append(",");
            }

            String name = new DatabaseUtils().sqlEscapeString(chapter.getUrl());

            // Position mapping: title to id, joinedNames to url, url to name, source/language to
            // created_at/updated_at, genre to novel_id, lastChapter to volume, rating (unquoted)
            // to voice.
            String values = "(" + quote(chapter.getTitle()) + ", " + quote(chapter.getJoinedNames()) + ", " + name + ", " + quote(chapter.getSource()) + ", " + quote(chapter.getLanguage()) + ", " + quote(chapter.getGenre()) + ", " + quote(chapter.getLastChapter()) + ", " + chapter.getRating() + ")";
            query.append(values);

            first = false;

            totalCurrentBefore++;

            // Flush every 500 rows and after the last row
            if (totalCurrentBefore % 500 == 0 || totalCurrentBefore == chapters.size()) {
                execute(query.toString());

                // Resetting first stops the next batch from starting with a comma after the
                // freshly written prefix.
                first = true;

                query = new StringBuilder();
                query.append("INSERT OR REPLACE INTO recent (id,url,name,created_at,updated_at,novel_id,volume,voice) values ");

            }

        }

    }


    public void deleteRecent(String id) {

        // Removes every chapter row of the novel from recent; the recent_novel entry is left as it
        // is.
        execute("delete from recent where novel_id = " + quote(id));
    }

    public void removeFavorite(final String id) {

        execute("delete from fav_novel where novel_id = " + quote(id));

    }

    public void deleteDownload(String id) {

        // Matches one chapter by its id column, unlike deleteRecent, which matches every chapter
        // of a novel.
        execute("delete from download_song where id = " + quote(id));
    }

    /**
     * The key picks the query, and an unknown key keeps the default of every novel by pageviews.
     * Each row must supply all twelve columns read below, including current_playpos; a row whose
     * table lacks one is skipped with a log.
     */
    public ArrayList<NovelItem> loadNovels(String where) {

        ArrayList<NovelItem> novels = new ArrayList<NovelItem>();

        String select_query = "select * from novel ORDER BY pageviews DESC";
        switch (where) {

            case "cache_novel":

                if (!downloadMode) {
                    select_query = "select * from novel";
                } else {
                    select_query = "select * from download_novel";
                }

                select_query += " ORDER BY pageviews DESC ";

                // Negative page gives the first 21 rows and 0 gives the first 40. A positive page
                // gives LIMIT page*40, 40; for example, page 2 becomes LIMIT 80, 40, which is rows
                // 81 to 120.
                if (page < 0) {
                    select_query = select_query + " LIMIT 21";
                } else if (page == 0) {
                    select_query = select_query + " LIMIT 40";
                } else {
                    select_query = select_query + " LIMIT " + page * 40 + ", 40";
                }

                break;


            case "offline_recent_open_novel":
                select_query = "select * from download_novel WHERE novel_id = " + quote(keyword) + " LIMIT 1";
                break;
            case "recent_open_novel":
                select_query = "select * from recent_novel WHERE novel_id = " + quote(keyword) + " LIMIT 1";
                break;
            case "last_open_novel":
                select_query = "select * from recent_novel ORDER BY updated_at DESC LIMIT 1";
                break;

            case "recent_novel":
                select_query = "select * from recent_novel ORDER BY updated_at DESC";

                if (page <= 0) {
                    select_query = select_query + " LIMIT " + 40;
                } else {
                    select_query = "select * from recent_novel ORDER BY updated_at DESC LIMIT " + page * 40 + ", 40";
                }

                break;

            case "fav_novel":
                select_query = "select * from fav_novel ORDER BY created_at DESC";

                if (page <= 0) {
                    select_query = select_query + " LIMIT " + 40;
                } else {
                    select_query = "select * from fav_novel ORDER BY created_at DESC LIMIT " + page * 40 + ", 40";
                }

                break;

            case "download_novel":
                select_query = "select * from download_novel";
                break;

            case "search_by_slug":

                // Slugs shorter than 8 characters get 15 results, longer ones 40. The slug form of
                // the keyword matches novel_slug, while the raw keyword matches artist.
                if (SlugHelper.toSlug(keyword).length() < 8) {
                    select_query = "SELECT * FROM novel WHERE novel_slug LIKE " + quote("%" + SlugHelper.toSlug(keyword) + "%") + " OR artist LIKE " + quote("%" + String.valueOf(keyword) + "%") + " ORDER BY pageviews DESC LIMIT 15";
                } else {
                    select_query = "SELECT * FROM novel WHERE novel_slug LIKE " + quote("%" + SlugHelper.toSlug(keyword) + "%") + " OR artist LIKE " + quote("%" + String.valueOf(keyword) + "%") + " ORDER BY pageviews DESC LIMIT 40";
                }
                break;

            case "by_id":
                select_query = "SELECT * FROM novel WHERE novel_id = " + quote(keyword);
                break;

            case "cache_novel_full":
                select_query = "select * from novel ";
                break;

            case "novel_by_artist":
                // Pages of 21 rows; for example, page 3 becomes LIMIT 63, 21.
                select_query = "SELECT * FROM novel WHERE artist = " + quote(keyword);

                if (page <= 0) {
                    select_query = select_query + " LIMIT 21";
                } else {
                    select_query = select_query + " LIMIT " + page * 21 + ", 21";
                }

                break;

            case "novel_by_cat_id":
                // The trailing comma in the pattern matches the keyword where it is followed by a
                // comma in the list; for example, keyword 12 matches the list 5,12,.
                select_query = "SELECT * FROM novel WHERE novel_categories LIKE " + quote("%" + keyword + ",%");

                if (page <= 0) {
                    select_query = select_query + " LIMIT 21";
                } else {
                    select_query = select_query + " LIMIT " + page * 21 + ", 21";
                }

                break;

            case "recent_update_novel":
                select_query = "select * from novel ORDER BY updated_at DESC LIMIT 10";
                break;

            case "complete_10_random":
                // Ten random novels whose novel_status is 2.
                select_query = "SELECT * FROM novel WHERE novel_id IN (SELECT novel_id FROM novel WHERE novel_status = 2 ORDER BY RANDOM() LIMIT 10)\n";
                break;

            case "top_10_huyen_ao_random":
                // Picks 10 random rows from the 100 most viewed novels whose category list
                // contains the id written into the pattern; the next case works the same way with
                // another id.
                select_query = "SELECT * FROM novel WHERE novel_id IN (SELECT novel_id FROM novel WHERE novel_categories LIKE '%" + 36 + ",%' ORDER BY pageviews DESC LIMIT 100) ORDER BY RANDOM() LIMIT 10\n";
                break;

            case "top_10_tien_hiep_random":
                select_query = "SELECT * FROM novel WHERE novel_id IN (SELECT novel_id FROM novel WHERE novel_categories LIKE '%" + 33 + ",%' ORDER BY pageviews DESC LIMIT 100) ORDER BY RANDOM() LIMIT 10\n";
                break;

            case "home_popular":
                select_query = "SELECT * FROM novel WHERE novel_id IN (SELECT novel_id FROM novel ORDER BY pageviews DESC LIMIT 100) ORDER BY RANDOM() LIMIT 20";
                break;

            case "recent_add_10_random":
                select_query = "SELECT * FROM novel WHERE novel_id IN (SELECT novel_id FROM novel ORDER BY created_at DESC LIMIT 100) ORDER BY RANDOM() LIMIT 10\n";
                break;

        }

        Log.i("loadmorexxx", select_query);

        Cursor cursor = rawQuery(select_query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                // moveToNext runs after the try, so a row that throws is skipped instead of
                // stalling the loop.
                for (int i = 0; i < cursor.getCount(); i++) {

                    try {
                        String novel_id = cursor.getString(cursor.getColumnIndexOrThrow("novel_id"));
                        String novel_name = cursor.getString(cursor.getColumnIndexOrThrow("novel_name"));
                        String novel_slug = cursor.getString(cursor.getColumnIndexOrThrow("novel_slug"));
                        String image_big = cursor.getString(cursor.getColumnIndexOrThrow("image_big"));
                        String image_small = cursor.getString(cursor.getColumnIndexOrThrow("image_small"));
                        String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
                        Integer pageviews = cursor.getInt(cursor.getColumnIndexOrThrow("pageviews"));
                        String novel_categories = cursor.getString(cursor.getColumnIndexOrThrow("novel_categories"));
                        Integer novel_status = cursor.getInt(cursor.getColumnIndexOrThrow("novel_status"));
                        int current_playpos = cursor.getInt(cursor.getColumnIndexOrThrow("current_playpos"));
                        String created_at = cursor.getString(cursor.getColumnIndexOrThrow("created_at"));
                        String updated_at = cursor.getString(cursor.getColumnIndexOrThrow("updated_at"));

                        NovelItem novel = new NovelItem(novel_id, novel_name, novel_slug, image_big, image_small, artist, pageviews, novel_status, novel_categories, current_playpos, created_at, updated_at);

                        // Every row loaded here is flagged finished before it is returned.
                        novel.setFinished(true);

                        novels.add(novel);

                    } catch (IllegalArgumentException ex) {

                        Log.d("WebSocket", ex.toString());
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();

        }
        return novels;
    }

    /**
     * Writes to the named preferences file, which getStoredInt reads.
     */
    public void saveIntegerSetting(String key, Integer value) {

        prefs = context.getSharedPreferences("Trudio", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    /**
     * The table follows downloadMode. volume is cast to INTEGER so that, for example, 10 sorts
     * after 9 rather than after 1.
     */
    public ArrayList loadChapters(NovelItem item) {

        ArrayList<BookDetail> chapters = new ArrayList<BookDetail>();

        String tbl = "recent";

        if (downloadMode) {
            tbl = "download_song";
        }
        Cursor cursor = rawQuery("select * from " + tbl + " WHERE novel_id = " + quote(item.getTitle()) + " ORDER BY CAST(volume AS INTEGER)");

        if (cursor != null) {
            if (cursor.getCount() > 0) {

                String lastVolume = "";
                boolean hasDuplicates = false;

                cursor.moveToFirst();

                for (int i = 0; i < cursor.getCount(); i++) {

                    try {
                        String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                        String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        // Source and the second source field come from the novel item, not from
                        // the row.
                        String source = item.getTitle();
                        String src2 = item.getAuthor();
                        String last_chapter = cursor.getString(cursor.getColumnIndexOrThrow("volume"));

                        Integer rating = cursor.getInt(cursor.getColumnIndexOrThrow("voice"));

                        String created_at = cursor.getString(cursor.getColumnIndexOrThrow("created_at"));
                        String updated_at = cursor.getString(cursor.getColumnIndexOrThrow("updated_at"));
                        String genre = cursor.getString(cursor.getColumnIndexOrThrow("novel_name"));
                        BookDetail chapter = new BookDetail(id, url, name, "", source, src2, last_chapter, created_at, updated_at);
                        chapter.setDescription(id);
                        // In download mode a stored voice of 0 becomes a per-language default: en
                        // gives 1 and every other language gives 3. Outside download mode the
                        // stored value is kept as is.
                        if (downloadMode && rating == 0) {
                            switch (NovelConfig.language) {
                                case "vi":
                                    chapter.setRating(3);
                                    break;
                                case "en":
                                    chapter.setRating(1);
                                    break;
                                default:
                                    chapter.setRating(3);
                                    break;
                            }
                        } else {
                            chapter.setRating(rating);
                        }

                        if (downloadMode) {
                            chapter.setVisible(true);
                        } else {
                            chapter.setVisible(false);
                        }

                        // A non-empty novel_name column on the chapter row overrides the author
                        // field.
                        if (genre != null && !genre.isEmpty()) {
                            chapter.setAuthor(genre);
                        }

                        // Rows with the same volume replace the previous entry; duplicates are purged below
                        if (!lastVolume.isEmpty() && lastVolume.equals(last_chapter)) {
                            chapters.set(chapters.size() - 1, chapter);
                            hasDuplicates = true;
                        } else {
                            chapters.add(chapter);
                            lastVolume = last_chapter;
                        }
                    } catch (IllegalArgumentException ex) {

                        Log.d("WebSocket", ex.toString());
                    }
                    cursor.moveToNext();

                }

                if (hasDuplicates) {
                    // Keeps only the highest id for each volume of this novel. For example, volume
                    // 1 with ids 5 and 9 loses row 5.
                    execute("DELETE FROM " + tbl + " WHERE novel_id = " + quote(item.getTitle()) + " AND id NOT IN(select MAX(id) from " + tbl + " WHERE novel_id = " + quote(item.getTitle()) + " GROUP BY volume ORDER BY CAST(volume AS INTEGER));");
                }

            }
            cursor.close();

        }
        return chapters;
    }

    /**
     * With offline set, position goes to novel_status and created_at is refreshed. Otherwise position
     * goes to current_playpos and updated_at is refreshed.
     */
    public void updateRecentStatus(NovelItem item, boolean offline, Integer position) {

        // An UPDATE that matches no row writes nothing, so a novel not in recent_novel stays
        // absent. updateCurrentPlayPos inserts in that case.
        if (offline) {
            execute("UPDATE recent_novel SET created_at = current_timestamp, novel_status = " + position + " WHERE novel_id = " + quote(item.getTitle()));
        } else {

            execute("UPDATE recent_novel SET updated_at = current_timestamp, current_playpos = " + position + " WHERE novel_id = " + quote(item.getTitle()));

        }

    }

    public void updateCurrentPlayPos(NovelItem item, boolean offline, Integer position) {

        Log.i("WebSocket", "Update current play pos");

        // The cover value becomes novel_slug on insert, so nothing is written when it is null.
        if (item == null || item.getCover() == null) {
            return;
        }


        // An existing entry gets the same timestamp and position update as updateRecentStatus; a
        // missing one is inserted below.
        if (isInRecent(item.getTitle())) {
            if (offline) {
                execute("UPDATE recent_novel SET created_at = current_timestamp, novel_status = " + position + " WHERE novel_id = " + quote(item.getTitle()));
            } else {

                execute("UPDATE recent_novel SET updated_at = current_timestamp, current_playpos = " + position + " WHERE novel_id = " + quote(item.getTitle()));

            }

        } else {
            String novel_name = new DatabaseUtils().sqlEscapeString(item.getAuthor());
            String artist = new DatabaseUtils().sqlEscapeString(item.getUrl());

            // When a novel is first added, position is written to both novel_status and
            // current_playpos.
            String values = "(" + quote(item.getTitle()) + ", " + novel_name + ", " + quote(item.getCover()) + ", " + quote(item.getCoverPath()) + ", " + quote(item.getThumbPath()) + ", " + artist + ", " + item.getChapterStart() + ", " + position + ", " + position + ")";
            // The INSERT names no created_at or updated_at, so those columns take whatever the
            // table defines for them.
            execute("INSERT OR REPLACE INTO recent_novel (novel_id,novel_name,novel_slug,image_big,image_small,artist,pageviews, novel_status, current_playpos) values " + values);

        }
    }

    /**
     * Fills the item from novel_additional using the reverse of insertNovelAdditional's mapping.
     * The item is changed in place and returned, and it is left unchanged when the title is empty
     * or no row exists.
     */
    public NovelItem loadAdditionalData(NovelItem item) {

        if (!item.getTitle().isEmpty()) {
            Cursor cursor = rawQuery("select * from novel_additional WHERE novel_id = " + quote(item.getTitle()) + " LIMIT 1");
            if (cursor != null) {
                if (cursor.getCount() > 0) {

                    cursor.moveToFirst();

                    try {
                        item.setNote(cursor.getString(cursor.getColumnIndexOrThrow("novel_summary")));
                        item.setCurrentChapter(cursor.getString(cursor.getColumnIndexOrThrow("novel_latest_chapter_name")));
                        item.setGenres(cursor.getString(cursor.getColumnIndexOrThrow("novel_rate")));
                        item.setTranslator(cursor.getString(cursor.getColumnIndexOrThrow("novel_score_avg")));
                        item.setPublisher(cursor.getString(cursor.getColumnIndexOrThrow("novel_total_views")));
                        item.setProgress(cursor.getInt(cursor.getColumnIndexOrThrow("novel_is_convert")));
                        item.setViews(cursor.getInt(cursor.getColumnIndexOrThrow("novel_latest_chapter_volume")));
                        item.setTotalChapters(cursor.getInt(cursor.getColumnIndexOrThrow("novel_pageviews_daily")));
                        item.setLikes(cursor.getInt(cursor.getColumnIndexOrThrow("novel_pageviews_weekly")));
                        item.setComments(cursor.getInt(cursor.getColumnIndexOrThrow("novel_pageviews_monthly")));
                        String imploded_tags = cursor.getString(cursor.getColumnIndexOrThrow("novel_tags"));

                        // An empty tag string leaves the item's existing tags untouched; otherwise
                        // the text is split on commas.
                        if (!imploded_tags.isEmpty()) {

                            String[] tags_string_arr = imploded_tags.split(",");

                            ArrayList<String> tags = new ArrayList<String>(Arrays.asList(tags_string_arr));

                            item.setTags(tags);

                        }

                    } catch (IllegalArgumentException ex) {

                        Log.d("WebSocket", ex.toString());
                    }


                }
                cursor.close();

            }
        }

        return item;
    }

    /**
     * Cursor counterpart of loadChapters that keeps only the highest id per volume without
     * deleting anything. It may return null, and the caller closes the cursor.
     */
    public Cursor queryChapters(NovelItem item) {

        String tbl = "recent";

        if (downloadMode) {
            tbl = "download_song";
        }
        Cursor cursor = rawQuery("SELECT * FROM " + tbl + " WHERE id IN (SELECT MAX(id) FROM " + tbl + " WHERE novel_id = " + quote(item.getTitle()) + " GROUP BY volume) ORDER BY CAST(volume AS INTEGER)");

        return cursor;
    }

    /**
     * Only builds the SQL; the caller runs it. A voice id of 0 falls back to the rating's last
     * digit; for example, rating 23 gives 3.
     */
    public String buildDownloadSongStatement(BookDetail chapter, String file_name, Integer book_voice_id, Boolean isMissing) {

        if (book_voice_id == 0) {
            book_voice_id = chapter.getRating() % 10;
        }

        if (!isMissing) {

            String url = new DatabaseUtils().sqlEscapeString(chapter.getUrl());

            // Position mapping: title to id, lastChapter to volume, url to name, file_name to url,
            // genre to novel_id, status to novel_name.
            String values = "(" + quote(chapter.getTitle()) + ", " + quote(chapter.getLastChapter()) + ", " + url + ", " + quote(file_name) + ", " + quote(chapter.getGenre()) + ", " + quote(chapter.getStatus()) + ", " + book_voice_id + ")";
            return "INSERT OR REPLACE INTO download_song (id,volume,name,url,novel_id,novel_name,voice) values " + values;

        }

        // For a missing chapter, the file name is prepended to the stored url and the voice digit
        // to the stored voice, both by string concatenation. For example, url a.mp3 and file b.mp3
        // give b.mp3___a.mp3, and voice 1 with new id 3 gives 31.
        return "UPDATE download_song SET url = " + quote(file_name + "___") + " || url, voice = " + book_voice_id + " || voice WHERE id = " + quote(chapter.getTitle());

    }

    /**
     * A failed query counts as not present.
     */
    public Boolean isInRecent(String novel_id) {

        Cursor cursor = rawQuery("select novel_id from recent_novel where novel_id = " + quote(novel_id) + " limit 1");

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }

        } else {
            return false;
        }

    }


    /**
     * Each mode has its own options key and default: 1.0 for TTS mode and 1.29 otherwise. A stored
     * value replaces the default.
     */
    public float getSpeed(boolean isTtsMode) {

        String type = "1_0_mp3";

        float savedspeed = 1;

        if (!isTtsMode) {
            type = "1_29_mp3";

            savedspeed = 1.29f;


        }

        Cursor cursor = rawQuery("SELECT value FROM options WHERE key = 'speed_" + type + "' LIMIT 1");

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                savedspeed = cursor.getFloat(0);

            }
            cursor.close();
        }


        return savedspeed;

    }

    /**
     * Saves the speed of whichever mode NovelConfig is in, under the same key getSpeed reads. The
     * float is written as Java prints it, for example 1.5.
     */
    public void saveSpeedOption() {

        String type = "1_0_mp3";

        float saved_speed = NovelConfig.ttsSpeed;

        if (!NovelConfig.isTtsMode) {

            type = "1_29_mp3";
            saved_speed = NovelConfig.audioSpeed;

        }

        execute("INSERT OR REPLACE INTO options  (key, value) VALUES ('speed_" + type + "', '" + saved_speed + "')");

    }

    /**
     * Any matching row counts; a failed query returns false.
     */
    public Boolean isInFavorite(String novel_id) {
        Cursor cursor = rawQuery("select * from fav_novel where novel_id = " + quote(novel_id));

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }

            cursor.close();

        }


        return false;

    }

    /**
     * zh and en each get their own file, and every other language uses the default file. The
     * static name is updated as a side effect, and databaseDir-based checks use it.
     */
    private static String chooseDatabaseFile() {
        String locale = NovelConfig.language;

        switch (locale) {
            case "zh":
                dbFileName = "mp3-zh.db";
                break;
            case "en":
                dbFileName = "mp3-en.db";
                break;
            default:
                dbFileName = "mp3.db";
                break;
        }
        return dbFileName;
    }

    public void prepareDatabase() throws IOException {
        chooseDatabaseFile();
        // Opening the database first creates the database directory and an empty file. The helper
        // is then closed so it no longer holds that file when the asset is copied over it.
        if (!databaseFileExists()) {
            this.getReadableDatabase();
            this.close();
            copyDatabaseFromAssets();
        }
    }

    /**
     * Reads from the default preferences with a default of false.
     */
    public boolean getBooleanSetting(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, false);
    }

    /**
     * Reads from the default preferences; saveIntSetting writes these values.
     */
    public int getIntSetting(String key, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(key, defaultValue);
    }

    /**
     * Builds one statement per novel without running it. A null or empty list, or a table other
     * than recent_novel, novel or fav_novel, gives an empty list.
     */
    public ArrayList<String> buildInsertStatements(ArrayList<NovelItem> novels, String tbl) {
        ArrayList<String> queries = new ArrayList<>();

        if (novels == null || novels.isEmpty()) {
            return queries;
        }

        String queryBase = null;
        if (tbl.equals("recent_novel") || tbl.equals("novel")) {
            queryBase = "INSERT OR REPLACE INTO " + tbl + " (novel_id,novel_name,novel_slug,image_big,image_small,artist,pageviews,novel_status,current_playpos,created_at,updated_at) values ";
        } else if (tbl.equals("fav_novel")) {
            queryBase = "INSERT OR REPLACE INTO " + tbl + " (novel_id,novel_name,novel_slug,image_big,image_small,artist,pageviews,created_at,updated_at) values ";
        } else {
            return queries;
        }

        for (NovelItem novel : novels) {
            String novel_name = new DatabaseUtils().sqlEscapeString(novel.getAuthor());
            String artist = new DatabaseUtils().sqlEscapeString(novel.getUrl());
            StringBuilder query = new StringBuilder();
            query.append(queryBase);

            if (tbl.equals("recent_novel") || tbl.equals("novel")) {
                // chapterEnd fills both novel_status and current_playpos, and sourceId/sourceName
                // fill created_at/updated_at.
                String values = "(" + quote(novel.getTitle()) + ", " + novel_name + ", " + quote(novel.getCover()) + ", "
                        + quote(novel.getCoverPath()) + ", " + quote(novel.getThumbPath()) + ", " + artist
                        + ", " + novel.getChapterStart() + ", " + quote(novel.getChapterEnd()) + ", "
                        + quote(novel.getChapterEnd()) + ", " + quote(novel.getSourceId()) + ", " + quote(novel.getSourceName()) + ")";
                query.append(values);
            } else if (tbl.equals("fav_novel")) {
                // fav_novel rows have no status or play position, so those two values are left
                // out.
                String values = "(" + quote(novel.getTitle()) + ", " + novel_name + ", " + quote(novel.getCover()) + ", "
                        + quote(novel.getCoverPath()) + ", " + quote(novel.getThumbPath()) + ", " + artist
                        + ", " + novel.getChapterStart() + ", " + quote(novel.getSourceId()) + ", " + quote(novel.getSourceName()) + ")";
                query.append(values);
            }

            queries.add(query.toString());
        }

        return queries;
    }

    /**
     * Runs immediately. created_at is set to the current time and updated_at takes the source
     * name; the table name is inserted as given, so it must have these nine columns.
     */
    public void insertNovelIntoTable(NovelItem novel, String tbl) {
        String queryBase = "INSERT OR REPLACE INTO " + tbl + " (novel_id,novel_name,novel_slug,image_big,image_small,artist,pageviews,created_at,updated_at) values ";
        String novel_name = new DatabaseUtils().sqlEscapeString(novel.getAuthor());
        String artist = new DatabaseUtils().sqlEscapeString(novel.getUrl());
        String values = "(" + quote(novel.getTitle()) + ", " + novel_name + ", " + quote(novel.getCover()) + ", "
                + quote(novel.getCoverPath()) + ", " + quote(novel.getThumbPath()) + ", " + artist
                + ", " + novel.getChapterStart() + ", CURRENT_TIMESTAMP, "  + quote(novel.getSourceName()) + ")";
        execute(queryBase + values);
    }

    /**
     * Passes straight through to execute, so errors are logged, not thrown.
     */
    public void runSql(String query) {
        execute(query);
    }
}
