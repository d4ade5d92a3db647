/*
 * Drives chapter downloads end to end. It logs in over HTTP, opens a novel's chapter list, and
 * works the activity's 3-dot menu and its single-choice dialogs. Then it runs
 * TrudioDownloadService and PlayerService by hand from the intents the app started. runDownloads
 * and serve share run, which feeds intents to one ServiceController per service and advances the
 * main looper until a condition holds; the controllers stay in fields, so later steps reach the
 * same instance. Checks read the download_song table, the download index, toasts and the chip
 * labels, and stopDownloads tears the download service down after each test that ran it.
 */
package com.apps.trudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.util.NovelConfig;
import app.util.NovelDatabaseHelper;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Chapters downloaded from the chapter list's 3-dot menu through TrudioDownloadService
 * (the WebSocket audio server of the stand-in), listed as downloaded, played offline, skipped when
 * already saved with the voice, deleted, and refused without login or credits.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Path of the stored link for chapter 3003 with voice 2. With the server's url in front, it is
     * also the download's id in the index and the media item's uri when the chapter plays offline.
     */
    private static final String LINK = "/api-app/download_reduce/tam-cam/3003?voice=2&id=3003&novel_slug=tam-cam&lang=vn&type=download";

    /**
     * Gives each test a fresh app and the server it talks to; app.server.url() prefixes every
     * expected link.
     */
    @Rule public TrudioRule app = new TrudioRule();

    private MainActivity main;
    /**
     * Null until run first starts the service; stopDownloads checks it to know whether there is
     * anything to tear down.
     */
    private ServiceController<TrudioDownloadService> downloads;
    /**
     * Kept across serve calls so each later intent reaches the same PlayerService.
     */
    private ServiceController<PlayerService> player;

    @Test
    public void selectedChaptersDownloadWithTheChosenVoiceAndPlayOffline() throws Exception {
        downloadLastChapter();
        // The stored url carries voice=2, the third row picked in the voice dialog.
        assertEquals(app.server.url() + LINK, text("select url from download_song where id = '3003'"));
        // Login leaves the account's count at 10 (logIn waits for that), and one download spends
        // one, so 9 remain.
        assertEquals(9, (int) NovelConfig.apiClient.getCount());
        click(chip("Offline"));
        assertEquals("Offline: 1", chip("Offline").getText().toString());
        // With the server closed, the tap on the offline row can only play the saved download,
        // which the uri check below confirms.
        app.server.close();
        tapRow(0);
        // Waits for playback to be more than 500 ms in, so the player has read real audio and not
        // just started.
        serve(() -> NovelConfig.chapterPlayer != null && NovelConfig.chapterPlayer.isPlaying()
                && NovelConfig.chapterPlayer.getCurrentPosition() > 500);
        assertEquals(app.server.url() + LINK, NovelConfig.chapterPlayer.getCurrentMediaItem().localConfiguration.uri.toString());

        // Opens the downloads screen through the drawer without animation.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) find(drawer, NavigationView.class)).getMenu().performIdentifierAction(R.id.nav_down, 0);
        TrudioRule.waitFor(() -> {
            // The downloads list fragment is found by the downloadNovel string used as its tag,
            // and is laid out before find so its rows exist.
            Fragment list = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.downloadNovel));
            return list != null && list.getView() != null && find(layout(list.getView()), "Tấm Cám") != null;
        }, 5000);
    }

    @Test
    public void aSecondDownloadWithTheSameVoiceIsSkipped() throws Exception {
        downloadLastChapter();
        // Asks again for the same chapter with the same voice row 2.
        select(2);
        menu(2);
        choose(2);
        assertEquals("Đã tải Chương 3: Hội làng", ShadowToast.getTextOfLatestToast());
        // The earlier runDownloads drained the started intents, so this counts only what the
        // second request started: none.
        assertEquals(0, downloadsAdded());
        // The stored voice is still 2, so the row was not written again.
        assertEquals("2", text("select voice from download_song where id = '3003'"));
    }

    @Test
    public void deleteRemovesThemFromTheDownloadedList() throws Exception {
        downloadLastChapter();
        click(chip("Offline"));
        // Selects the one offline row, then menu entry 4 deletes the selection.
        select(0);
        menu(4);
        assertEquals(main.getString(R.string.finish_delete), ShadowToast.getTextOfLatestToast());
        // The delete reaches the download service as intents, so it runs until the index no longer
        // knows the download id.
        runDownloads(() -> !downloaded(app.server.url() + LINK));
        assertEquals("Offline: 0", chip("Offline").getText().toString());
        // The table row is gone too, and the chip count dropped from 1 to 0.
        assertEquals("0", text("select count(*) from download_song"));
    }

    @Test
    public void withoutLoginOrCreditsTheDownloadIsRefused() throws Exception {
        main = app.launch();
        openChapters();
        // Without a stored cookie, the download entry shows the login_first text somewhere in the
        // window instead of the voice dialog.
        select(2);
        menu(2);
        assertTrue(texts(main.getWindow().getDecorView()).contains(main.getString(R.string.login_first)));

        new NovelDatabaseHelper(main).setHasCookieStored(true);
        NovelConfig.apiClient.setCount(-1); // the account's downloads are spent
        // With a cookie but a count of -1, the same entry shows the not-enough-downloads text.
        menu(2);
        assertTrue(texts(main.getWindow().getDecorView()).contains(main.getString(R.string.not_enought_download_offline)));
        // Neither refusal started a download intent.
        assertEquals(0, downloadsAdded());
    }

    @After
    public void stopDownloads() {
        // Only tests that ran the download service have anything to tear down.
        if (downloads == null) return;
        downloads.destroy();
        ((TruyenAudioCV) RuntimeEnvironment.getApplication()).getDownloadManager().release();
        // DownloadService keeps one manager per service class in a static map; each test has its own app.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(DownloadService.class, "downloadManagerHelpers")).clear();
    }

    // ---- the user's steps

    /** Logs in, selects the novel's last chapter and downloads it with voice 2 (the dialog's third row). */
    private void downloadLastChapter() throws Exception {
        // Order matters: logIn launches the app with the cookie stored, select(2) marks the third
        // row, menu(2) picks the download entry, and choose(2) picks voice row 2.
        logIn();
        openChapters();
        select(2);
        menu(2);
        choose(2);
        // The row's voice column reads "2" only once the download has gone through the service, so
        // the service runs until it does.
        runDownloads(() -> "2".equals(text("select voice from download_song where id = '3003'")));
    }

    /** Registers on the server stand-in and keeps its session cookie the way FragmentLogin does. */
    private void logIn() throws Exception {
        OkHttpClient http = new OkHttpClient();
        // Registers an account first so the login below succeeds; both posts go straight to the
        // server, not through the app.
        post(http, "user/register", new FormBody.Builder().add("username", "reader").add("email", "reader@example.com")
                .add("password", "secret1").add("password_confirmation", "secret1").build());
        Response login = post(http, "user/login", new FormBody.Builder().add("email", "reader").add("password", "secret1")
                .add("remember", "1").build());
        NovelDatabaseHelper store = new NovelDatabaseHelper(RuntimeEnvironment.getApplication());
        // Keeps only the name=value part of the Set-Cookie header, ending it with ";"; storing it
        // before launch lets the app start logged in.
        store.saveCookie(login.header("Set-Cookie").split(";")[0] + ";");
        store.setHasCookieStored(true);
        main = app.launch();
        // apiClient's count reaches 10 and its items and title fill in once the app's requests
        // answer; waiting for all three keeps later checks from racing them.
        TrudioRule.waitFor(() -> NovelConfig.apiClient.getCount() == 10 && !NovelConfig.apiClient.getItems().isEmpty()
                && !NovelConfig.apiClient.getTitle().isEmpty(), 5000);
    }

    private Response post(OkHttpClient http, String path, FormBody form) throws Exception {
        // The response is closed at once; callers read only its headers, which stay available
        // after close.
        Response r = http.newCall(new Request.Builder().url(app.server.url() + "/api-app/" + path).post(form).build()).execute();
        r.close();
        return r;
    }

    /** Taps the novel's home card, then the Chapters tab, and waits for the server's chapters. */
    private void openChapters() throws Exception {
        View home = main.findViewById(R.id.fragment);
        // The home list's views exist only after a layout pass, so each poll lays out the fragment
        // before looking for the card.
        TrudioRule.waitFor(() -> find(layout(home), "Tấm Cám") != null, 5000);
        click(find(home, "Tấm Cám"));
        TrudioRule.waitFor(() -> main.findViewById(R.id.tabs) != null, 3000);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // "Online: 3" on the chip means the novel's three chapters have arrived.
        TrudioRule.waitFor(() -> chapters() != null && chapters().getView() != null
                && texts(chapters().getView()).contains("Online: 3"), 5000);
    }

    private ChapterListFragment chapters() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // getChildFragmentManager is read only for added fragments; others give an empty list.
            // Returns the first ChapterListFragment found, or null.
            for (Fragment c : f.isAdded() ? f.getChildFragmentManager().getFragments() : new ArrayList<Fragment>()) {
                if (c instanceof ChapterListFragment) return (ChapterListFragment) c;
            }
        }
        return null;
    }

    /** The 3-dot menu's select mode, then a tap on the row. */
    private void select(int row) {
        // Menu entry 0 switches the list to select mode, where a row tap marks the row.
        menu(0);
        tapRow(row);
    }

    /** The 3-dot menu, then the row at index and its confirm button. */
    private void menu(int index) {
        // Fails the test if the activity does not handle the 3-dot item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_3dot));
        choose(index);
    }

    /** Picks a row of the open single-choice dialog and confirms it. */
    private static void choose(int index) {
        // Idles first so the dialog is showing, clicks the row with position and id both equal to
        // index, then confirms; the last idle runs what the confirm posted.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapRow(int position) {
        // Laid out first so the row at the position is bound before TrudioRule.tapRow taps it.
        RecyclerView list = (RecyclerView) layout(chapters().getView().findViewById(R.id.recyclerView_songbycat));
        TrudioRule.tapRow(list, position);
    }

    // ---- the host's part: services the system would run

    /** Runs the download service with the intents the app sent it until the condition holds. */
    private void runDownloads(BooleanSupplier done) throws Exception {
        // The host's network is up; DownloadManager waits for a validated one.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives the active network both capabilities each time, before the service runs.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        downloads = run(TrudioDownloadService.class, downloads, done, 30000);
    }

    private void serve(BooleanSupplier done) throws Exception {
        player = run(PlayerService.class, player, done, 20000);
    }

    /** Hands each intent the app sent the service to one running instance and lets the clock run. */
    private static <T extends android.app.Service> ServiceController<T> run(Class<T> type, ServiceController<T> service,
            BooleanSupplier done, long ms) throws Exception {
        // A one-element array lets the lambda replace the controller it captured; the method
        // returns whichever controller was in use at the end, built on the first matching intent
        // if none was passed in.
        @SuppressWarnings("unchecked") ServiceController<T>[] running = new ServiceController[] {service};
        TrudioRule.waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // Intents for other services are taken off the queue and dropped.
                if (!intent.getComponent().getClassName().equals(type.getName())) continue;
                // create runs once per service; each intent then goes through startCommand on that
                // instance with flags 0 and start id 1.
                if (running[0] == null) running[0] = Robolectric.buildService(type, intent).create();
                running[0].withIntent(intent).startCommand(0, 1);
            }
            // AudioDataSource asks for the audio parts 200 ms after the server lists them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return done.getAsBoolean();
        }, ms);
        return running[0];
    }

    /** How many downloads the app has asked the download service to add since the last look. */
    private static int downloadsAdded() {
        // Takes every queued intent off the queue and counts only the add-download actions, so a
        // second call sees only newer ones.
        int n = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (DownloadService.ACTION_ADD_DOWNLOAD.equals(intent.getAction())) n++;
        }
        return n;
    }

    private static boolean downloaded(String id) {
        try {
            // The id is the full download url; an IOException from the index fails the test.
            return ((TruyenAudioCV) RuntimeEnvironment.getApplication()).getDownloadManager().getDownloadIndex().getDownload(id) != null;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    // ---- rows and views

    private String text(String sql) {
        // Returns the first column of the first row, or null when the query has no rows;
        // try-with-resources closes the cursor.
        try (Cursor c = new NovelDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static View find(View view, Object what) {
        // what is either a Class, matched with isInstance, or a text, matched against a TextView's
        // exact text; depth-first, and the first match wins.
        if (what instanceof Class ? ((Class<?>) what).isInstance(view)
                : view instanceof TextView && ((TextView) view).getText().toString().equals(what)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The chapter list's Online or Offline chip. */
    private TextView chip(String label) {
        ViewGroup chips = chapters().getView().findViewById(R.id.available_filter_voice_wrapper);
        for (int i = 0; i < chips.getChildCount(); i++) {
            TextView chip = (TextView) chips.getChildAt(i);
            // The label plus ":" must start the text, so "Offline" finds "Offline: 1" but no other
            // chip; every child of the wrapper is cast to TextView.
            if (chip.getText().toString().startsWith(label + ":")) return chip;
        }
        return null;
    }

    private static View layout(View view) {
        // An exact 480 by 1600 measure and layout, so lists bind their rows without a real window.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
        return view;
    }

    /** Clicks the view or the nearest clickable parent, as a tap would. */
    private static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // The idle runs whatever the click posted to the main looper.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Collects the text of every TextView in the tree, shown or hidden alike, in depth-first
        // order.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
