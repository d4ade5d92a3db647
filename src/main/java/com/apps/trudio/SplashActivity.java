package com.apps.trudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

import app.util.NovelConfig;
import app.util.NovelDatabaseHelper;

/**
 * Launcher entry. Sets the language with its server URLs, loads the saved speeds, voice, server
 * and storage switch and hands over to MainActivity. Opened with the extra "need_update" (a server
 * reply asked for a newer app) it only tells the user so.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The update dialog returns before any setting is loaded. finish runs on any dismiss, by
        // OK or by back, so this activity never stays open behind the dialog.
        if ("true".equals(getIntent().getStringExtra("need_update"))) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.need_update)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                    .setOnDismissListener(dialog -> finish())
                    .show();
            return;
        }

        new NovelDatabaseHelper(this).initLanguage();

        // A helper made after initLanguage opens the database of the language just set.
        NovelDatabaseHelper store = new NovelDatabaseHelper(this);
        // The application copied only the database of the language it started with; this one is
        // copied (and migrated) before it is read, or an empty file would take its place.
        try {
            store.prepareDatabase();
        } catch (IOException e) {
            // A failed copy is only logged. Start-up still runs the migrations and reads the
            // settings from whatever file is there.
            e.printStackTrace();
        }
        store.runMigrations();
        // getSpeed(true) reads the speed saved for TTS mode, getSpeed(false) the audio one, the
        // same keys saveSpeedOption writes for isTtsMode true and false.
        NovelConfig.ttsSpeed = store.getSpeed(true);
        NovelConfig.audioSpeed = store.getSpeed(false);
        // The voice and server chosen in the player, and the "store listened audio" switch.
        NovelConfig.voiceIndex = store.getStoredInt("choose_voice");
        NovelConfig.serverIndex = store.getStoredInt("choose_server");
        // TTS mode is not stored separately. It holds only when the saved server index equals
        // ttsServer.
        NovelConfig.isTtsMode = NovelConfig.serverIndex == NovelConfig.ttsServer;
        NovelConfig.storeListenAudio = store.getBooleanSetting("trudio_store_listen_audio");

        // FragmentHome starts this again after a language change: the new MainActivity replaces
        // the task, so the old screens in the former language go.
        Intent main = new Intent(this, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(main);
        finish();
    }
}
