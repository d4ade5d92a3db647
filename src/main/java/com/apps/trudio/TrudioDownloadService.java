package com.apps.trudio;

import android.app.Notification;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.util.Util;

import app.util.NovelDatabaseHelper;

import java.util.List;

/**
 * Runs the chapter downloads MainActivity queues (downloadChapters, deleteChapters) on the
 * application's download manager, whose data source reaches the WebSocket audio server, and shows
 * their progress in a notification on the Trudio_download_channel channel. A request's data is
 * "<download_song SQL>____<chapter id>____<title>" (MainActivity.downloadChapters); the SQL is
 * run when the download completes, so the chapter is listed as downloaded only once it is saved.
 */
public class TrudioDownloadService extends DownloadService {

    private static final int FOREGROUND_NOTIFICATION_ID = 1;

    private final DownloadManager.Listener completionListener = new DownloadManager.Listener() {
        @Override
        public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
            // Only a completed download runs the SQL. A failed or removed one leaves the chapter
            // unlisted.
            if (download.state == Download.STATE_COMPLETED) {
                // The SQL is everything before the first "____", so it must not contain that
                // separator itself. For example, "INSERT ...____12____Title" runs "INSERT ...".
                String sql = Util.fromUtf8Bytes(download.request.data).split("____")[0];
                new NovelDatabaseHelper(TrudioDownloadService.this).runSql(sql);
            }
        }
    };

    public TrudioDownloadService() {
        // This uses notification id 1 and the library's default update interval. The 0 means the
        // channel has no description.
        super(FOREGROUND_NOTIFICATION_ID, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                "Trudio_download_channel", R.string.exo_download_notification_channel_name, 0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager belongs to the application and outlives this service. The listener is added
        // here and removed in onDestroy, so a destroyed service is never called back.
        getDownloadManager().addListener(completionListener);
    }

    @Override
    public void onDestroy() {
        // The listener is removed before super.onDestroy, while the manager is still reachable.
        getDownloadManager().removeListener(completionListener);
        super.onDestroy();
    }

    @Override
    protected DownloadManager getDownloadManager() {
        return ((TruyenAudioCV) getApplication()).getDownloadManager();
    }

    /**
     * No scheduler: downloads waiting for the network resume when the service next runs.
     */
    @Override
    protected Scheduler getScheduler() {
        return null;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        return ((TruyenAudioCV) getApplication()).getNotificationHelper().buildProgressNotification(this,
                R.mipmap.app_icon, null, null, downloads, notMetRequirements);
    }
}
