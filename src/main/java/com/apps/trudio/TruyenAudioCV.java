/*
 * Sets up app-wide services when the process starts and hands out download and caching objects on
 * demand. onCreate builds a Picasso singleton that loads images through an OkHttp client with a
 * disk cache, then opens and migrates the novel database. The download cache, download manager,
 * notification helper and media cache are each created on first use and reused after that. The two
 * download objects share one storage directory and one database provider, and the download manager
 * fetches through the factory from createSourceFactory, which reads from the download cache.
 */
package com.apps.trudio;

import android.app.ActivityManager;
import android.util.Log;

import app.novel.ui.GlobalFlags;
import app.util.NovelDatabaseHelper;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.DefaultDatabaseProvider;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;

import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;

import androidx.multidex.MultiDexApplication;

import okhttp3.OkHttpClient;

import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;

public class TruyenAudioCV extends MultiDexApplication {
    protected String userAgent;
    NovelDatabaseHelper database;

    private Cache downloadCache;
    private DownloadManager downloadManager;
    private DownloadNotificationHelper notificationHelper;
    /**
     * Cached spans are read from files, and anything missing is fetched upstream. Because the
     * write sink factory is null, fetched data is not written back to the cache. After a cache
     * read error, later reads bypass the cache.
     */
    protected static CacheDataSource.Factory newDownloadBuilder(DataSource.Factory sourceFactory, Cache cache) {
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(sourceFactory)
                .setCacheReadDataSourceFactory(new FileDataSource.Factory())
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .setEventListener(null);
    }
    private File storageDir;
    private DatabaseProvider databaseProvider;
    private SimpleCache mediaCache;

    private DatabaseProvider getDatabaseProvider() {
        if (databaseProvider == null) {
            databaseProvider = new StandaloneDatabaseProvider(this);
        }
        return databaseProvider;
    }
    /**
     * Prefers the app-specific external directory and falls back to internal storage when
     * getExternalFilesDir returns null. The result is kept, so every cache uses the same root.
     */
    private File getStorageDir() {
        if (storageDir == null) {
            storageDir = getExternalFilesDir(null);
            if (storageDir == null) {
                storageDir = getFilesDir();
            }
        }
        return storageDir;
    }
    /**
     * Synchronized so that concurrent first callers create only one manager.
     */
    private synchronized void initDownloadManager() {
        if (downloadManager == null) {
            new DefaultDownloadIndex(getDatabaseProvider());
            downloadManager = new DownloadManager(
                    this,
                    getDatabaseProvider(),
                    getDownloadCache(),
                    createSourceFactory(),
                    Executors.newFixedThreadPool(3));
            // Three parallel downloads, matching the three threads in the pool above.
            downloadManager.setMaxParallelDownloads(3);
        }
    }

    public DataSource.Factory createSourceFactory() {
        DataSource.Factory upstreamFactory = new AudioDataSource.AudioDataSourceFactory();
        return TruyenAudioCV.newDownloadBuilder(upstreamFactory, getDownloadCache());
    }
    /**
     * Synchronized because SimpleCache locks its folder, and a second instance on the same
     * directory would fail. With NoOpCacheEvictor, downloaded media is never evicted
     * automatically.
     */
    protected synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getStorageDir(), "downloads");
            Log.i("WebSocket",downloadContentDirectory.getPath());
            downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider());
        }
        return downloadCache;
    }
    public DownloadManager getDownloadManager() {
        initDownloadManager();
        return downloadManager;
    }

    public DownloadNotificationHelper getNotificationHelper() {
        if (notificationHelper == null) {
            notificationHelper = new DownloadNotificationHelper(this,"Trudio_download_channel");
        }
        return notificationHelper;
    }
    /**
     * Least recently used entries are evicted once the cache passes 50L * 1024 * 1024 = 52,428,800
     * bytes. This relies on database being assigned in onCreate.
     */
    protected synchronized SimpleCache getMediaCache() {
        if (mediaCache == null) {
            File cacheDirectory = new File(getStorageDir(), "TrudioMedia");
            mediaCache =
                    new SimpleCache(
                            cacheDirectory,
                            new LeastRecentlyUsedCacheEvictor(50L * 1024 * 1024),
                            new DefaultDatabaseProvider(this.database));
        }
        return mediaCache;
    }
    @Override
    public void onCreate() {

        super.onCreate();

        GlobalFlags.enabled = true;

        // userAgent is stored on the instance but is not read anywhere else in this class.
        userAgent = Util.getUserAgent(this,  "androidx.multidex  -1");
        File cacheDir = new File(getCacheDir(), "picasso-cache");
        okhttp3.Cache cache = new okhttp3.Cache(cacheDir, 50L * 1024 * 1024); // 50MB

        OkHttpClient client = new OkHttpClient.Builder()
                .cache(cache)
                .build();

        int memoryClass = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getMemoryClass();
        // memoryClass is in megabytes, so 256 gives 256 * 1024 * 1024 / 4 = 67,108,864 bytes, a
        // quarter of the heap for Picasso's memory cache.
        int memoryCache = (memoryClass * 1024 * 1024 / 4);

        Picasso.Builder builder = new Picasso.Builder(this);
        builder.downloader(new OkHttp3Downloader(client));
        builder.memoryCache(new LruCache(memoryCache));
        Picasso picasso = builder.build();
        // Picasso accepts a singleton only once, before its first use, so this must run early in
        // onCreate.
        Picasso.setSingletonInstance(picasso);

        database = new NovelDatabaseHelper(this.getApplicationContext());
        // If preparing the database fails, the error is only printed and migrations still run.
        try {
            database.prepareDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        database.runMigrations();
    }
}
