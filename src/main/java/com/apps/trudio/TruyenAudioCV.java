package com.apps.trudio;

import android.app.ActivityManager;
import android.util.Log;

import app.novel.ui.GlobalFlags;
import app.util.NovelDatabaseHelper;

import b6.a0_2;

import c6.q_2;
import c6.r_2;
import c6.t_2;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import d6.c1_2;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;

import m1.b_2;

import md.c0_2;

import z4.n_2;

public class TruyenAudioCV extends b_2 {
    protected String multidexTag;
    NovelDatabaseHelper mediaManager;

    private c6.a_2 downloadCache;
    private n_2 downloadManager;
    private a6.c_2 notificationHelper;
    protected static c6.c_2.c_3 newDownloadBuilder(b6.n_2.a_2 sourceFactory, c6.a_2 cache) {
        return new c6.c_2.c_3()
                .j(cache)
                .o(sourceFactory)
                .k(new a0_2.b_2())
                .l(null)
                .n(2)
                .m(null);
    }
    private File storageDir;
    private a4.b_2 downloadTracker;
    private t_2 mediaCache;

    private a4.b_2 getDownloadTracker() {
        if (downloadTracker == null) {
            downloadTracker = new a4.d_2(this);
        }
        return downloadTracker;
    }
    /**
     * Falls back to internal storage when external storage is unavailable, and caches the choice
     * so both download and media caches share one root.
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
     * Synchronized so concurrent callers create only one manager; it runs downloads on a fixed
     * pool of three threads.
     */
    private synchronized void initDownloadManager() {
        if (downloadManager == null) {
            new z4.a_2(getDownloadTracker());
            downloadManager = new n_2(
                    this,
                    getDownloadTracker(),
                    getDownloadCache(),
                    createSourceFactory(),
                    Executors.newFixedThreadPool(3));
            downloadManager.x(3);
        }
    }

    public b6.n_2.a_2 createSourceFactory() {
        b6.n_2.a_2 upstreamFactory = new TrudioDataSource.TrudioDataSourceFactory();
        b6.n_2.a_2 sourceFactory =
                TruyenAudioCV.newDownloadBuilder(upstreamFactory, getDownloadCache());
        return sourceFactory;
    }
    /**
     * Synchronized so the download cache directory is opened by only one cache instance.
     */
    protected synchronized c6.a_2 getDownloadCache() {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getStorageDir(), "downloads");
            Log.i("WebSocket",downloadContentDirectory.getPath());
            downloadCache = new t_2(downloadContentDirectory, new r_2(), getDownloadTracker());
        }
        return downloadCache;
    }
    public n_2 getDownloadManager() {
        initDownloadManager();
        return downloadManager;
    }

    public a6.c_2 getNotificationHelper() {
        if (notificationHelper == null) {
            notificationHelper = new a6.c_2(this,"Trudio_download_channel");
        }
        return notificationHelper;
    }
    /**
     * Media cache evicts past 50 MB (50 * 1024 * 1024 = 52,428,800 bytes) and lives beside, not
     * inside, the downloads directory.
     */
    protected synchronized t_2 getMediaCache() {
        if (mediaCache == null) {
            File cacheDirectory = new File(getStorageDir(), "TrudioMedia");
            mediaCache =
                    new t_2(
                            cacheDirectory,
                            new q_2(50L * 1024 * 1024),
                            new a4.c_2(this.mediaManager));
        }
        return mediaCache;
    }
    @Override
    public void onCreate() {

        super.onCreate();

        // Set first so the flag is on before any later initialization step reads it.
        GlobalFlags.enabled = true;

        multidexTag = c1_2.o0(this,  "androidx.multidex  -1");
        File cacheDir = new File(getCacheDir(), "picasso-cache");
        md.c_2 cache = new md.c_2(cacheDir, 50L * 1024 * 1024); // 50MB

        c0_2 client = new c0_2.a_2()
                .b(cache)
                .a();

        int memoryClass = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getMemoryClass();
        // A quarter of the per-app heap limit, converted from megabytes to bytes; a 256 MB memory
        // class gives 64 MB for the image cache.
        int memoryCache = (memoryClass * 1024 * 1024 / 4);

        Picasso.Builder builder = new Picasso.Builder(this);
        builder.downloader(new OkHttp3Downloader(client));
        builder.memoryCache(new LruCache(memoryCache));
        Picasso picasso = builder.build();
        // Installs this instance as the process-wide Picasso singleton, which can be set only
        // once, so this must run before any code calls Picasso.with/get.
        Picasso.setSingletonInstance(picasso);

        mediaManager = new NovelDatabaseHelper(this.getApplicationContext());
        try {
            // A failure to prepare the database is only logged; migrations still run afterward on
            // whatever state the database is in.
            mediaManager.prepareDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaManager.runMigrations();
    }
}
