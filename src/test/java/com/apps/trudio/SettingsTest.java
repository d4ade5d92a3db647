/*
 * Drives MainActivity and its SettingsFragment under Robolectric. The tests check that settings
 * switches change NovelConfig, saved preferences and the intents the activity sends. They also
 * check that an exported backup imports into a fresh database and that a language change restarts
 * through SplashActivity. Helpers open settings through the navigation drawer header, click
 * preferences by key and answer the system document picker by returning a result for the
 * activity-for-result intent. idle() runs main-looper work after each click; the current activity
 * is kept in main, which openSettings and pick read.
 */
package com.apps.trudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.model.ContentRequest;
import app.model.NovelItem;
import app.novel.ui.SettingsFragment;
import app.util.NovelConfig;
import app.util.NovelDatabaseHelper;

/** The settings screen's switches, backup export/import and the language menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Created again for every test, as a field of a JUnit test class.
     */
    @Rule public TrudioRule app = new TrudioRule();

    /**
     * Set by each test; openSettings and pick read it, so they must be called after launch.
     */
    private MainActivity main;

    @Test
    public void offlineSwitchStopsTheConfigCallAndNetworkCallsSaySo() throws Exception {
        main = app.launch();
        // Keeps the client reference so its items can still be checked after the switch.
        ContentRequest account = NovelConfig.apiClient;
        TrudioRule.openDrawer(main);
        // Opening the drawer starts the account fetch; the wait proves items load while online.
        TrudioRule.waitFor(() -> account.getItems() != null, 5000);

        // The network switch sets networkState to -1.
        click(openSettings(), "trudio_network_mode");
        assertEquals(-1, NovelConfig.networkState);
        // Clearing the items means a fetch after the switch would show up as non-null again.
        account.setItems(null);
        assertEquals(main.getString(R.string.menu_offline_mode_enable),
                TrudioRule.openDrawer(main).getMenu().findItem(R.id.nav_login_logout).getTitle());
        // Gives any pending background fetch time to finish before checking that none ran.
        Thread.sleep(300);
        idle();
        assertNull(account.getItems());

        // With offline mode on, this action shows a dialog asking the user to connect.
        main.findViewById(R.id.imageView_watch_ad).performClick();
        idle();
        TextView said = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.ket_noi_internet_de_tai_them), said.getText().toString());
    }

    @Test
    public void voiceListSetsTheVoice() throws Exception {
        main = app.launch();
        // The preference opens its list dialog as a fragment under the androidx preference dialog
        // tag.
        click(openSettings(), "trudio_voice");
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView list = ((AlertDialog) picker.getDialog()).getListView();
        // One row for each voice gender label.
        assertEquals(NovelConfig.voiceGenderLabelsVi.length, list.getCount());
        // getChildAt(2) needs at least three rows already laid out in the list.
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle();
        assertEquals(2, NovelConfig.voiceIndex);
    }

    @Test
    public void theVoiceAndServerChosenInThePlayerAreStillChosenAfterARestart() throws Exception {
        main = app.launch();
        // Voice and server are chosen from the player's own list dialogs, not from the settings
        // screen.
        main.findViewById(R.id.btn_voice).performClick();
        pickRow(2);
        main.findViewById(R.id.btn_server).performClick();
        pickRow(1);

        main.finish();
        // Clears the NovelConfig static state, so the next launch must read the choices back from
        // storage.
        TrudioRule.resetConfig(); // a new process
        main = app.launch();
        assertEquals(2, NovelConfig.voiceIndex);
        assertEquals(1, NovelConfig.serverIndex);
        assertEquals("x1.3", ((TextView) main.findViewById(R.id.btn_speed_badge)).getText().toString());
    }

    @Test
    public void storeListenedAudioSwitchSaves() throws Exception {
        main = app.launch();
        click(openSettings(), "trudio_store_listen_audio");
        assertTrue(NovelConfig.storeListenAudio);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("trudio_store_listen_audio", false));
    }

    @Test
    public void loudnessSwitchShowsTheButtonAndTellsThePlayer() throws Exception {
        main = app.launch();
        View button = main.findViewById(R.id.btn_loudness_container);
        assertEquals(View.GONE, button.getVisibility());
        // Clears earlier service starts, so the next started service must be the toggle sent by
        // the switch.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        click(openSettings(), "loudness_enhancer_enabled");
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(new NovelDatabaseHelper(main).getLoudnessEnhancerEnabled());
        // Enabling tells the player through a service intent whose is_enabled extra is true.
        Intent told = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.apps.trudio.action.ACTION_TOGGLE_LOUDNESS_ENHANCER", told.getAction());
        assertTrue(told.getBooleanExtra("is_enabled", false));
    }

    @Test
    public void bypassAudioFocusLetsPlaybackStartWhileFocusIsHeldElsewhere() throws Exception {
        main = app.launch();
        // The next audio focus request fails, so a play press must not start the service.
        shadowOf((AudioManager) main.getSystemService(Context.AUDIO_SERVICE))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        main.findViewById(R.id.bottombar_play).performClick();
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // The bypass switch is stored in the trudio_settings preferences, and then play starts the
        // service even though focus was refused.
        click(openSettings(), "bypass_audio_focus");
        assertTrue(main.getSharedPreferences("trudio_settings", Context.MODE_PRIVATE).getBoolean("bypass_audio_focus", false));
        main.findViewById(R.id.bottombar_play).performClick();
        idle();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.apps.trudio.action.ACTION_FIRST", play.getAction());
    }

    @Test
    public void exportThenImportOnAFreshDatabaseBringsTheFavouritesBack() throws Exception {
        main = app.launch();
        NovelDatabaseHelper store = new NovelDatabaseHelper(main);
        // With keyword 5, loading by id gives the novel whose favourite state is later checked as
        // "5".
        store.keyword = "5";
        NovelItem novel = store.loadNovels("by_id").get(0);
        store.insertNovelIntoTable(novel, "fav_novel");
        ByteArrayOutputStream backup = new ByteArrayOutputStream();

        // Export writes through the document the picker returns, so the bytes land in backup.
        Intent saved = pick(openSettings(), "export_data", Intent.ACTION_CREATE_DOCUMENT, document("backup", null, backup));
        assertEquals("Export successful", finalToast());
        assertTrue(backup.size() > 0);

        main.finish();
        while (shadowOf(main).getNextStartedActivity() != null) continue; // the picker, already answered
        // Deleting mp3.db gives the relaunched app an empty database, so favourite 5 can only come
        // back through the import.
        main.deleteDatabase("mp3.db");
        main = app.launch();
        assertFalse(new NovelDatabaseHelper(main).isInFavorite("5"));
        SettingsFragment settings = openSettings();
        Intent opened = pick(settings, "import_data", Intent.ACTION_OPEN_DOCUMENT, document("backup", backup.toByteArray(), null));
        assertEquals(opened.getType(), saved.getType()); // the picker lists the file the export wrote
        assertEquals("Import successful", finalToast());
        assertTrue(new NovelDatabaseHelper(main).isInFavorite("5"));
        // The progress row is hidden again once the import ends.
        assertFalse(settings.findPreference("import_progress").isVisible());
    }

    @Test
    public void aFileThatIsNotABackupIsRefusedWithItsMessage() throws Exception {
        main = app.launch();
        byte[] notes = "shopping list: rice, tea".getBytes(StandardCharsets.UTF_8);
        // Content that is not a backup must end in a failure toast with a message after the
        // prefix.
        pick(openSettings(), "import_data", Intent.ACTION_OPEN_DOCUMENT, document("notes.txt", notes, null));
        String shown = finalToast();
        assertTrue(shown, shown.startsWith("Import failed: ") && shown.length() > "Import failed: ".length());
    }

    @Test
    public void changingTheLanguageReopensTheAppWithThatLanguagesDatabaseAndServer() throws Exception {
        main = app.launch();
        // The settings menu item opens the language list, and row 1 is expected to save en.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        idle();
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        languages.performItemClick(languages.getChildAt(1), 1, 1);
        idle();
        assertEquals("en", main.getSharedPreferences("Trudio", 0).getString("language_text", ""));

        // A language change restarts the app from SplashActivity.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // The splash screen alone, with the stand-in setting off, to see the server it picks.
        String standIn = System.clearProperty("trudio.server");
        // With the trudio.server property cleared, the splash screen picks the server for the
        // language; the property is set back and the URLs refreshed afterwards.
        Activity splash = org.robolectric.Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        assertEquals("https://audio-en.example/api-app/", NovelConfig.baseUrl);
        System.setProperty("trudio.server", standIn);
        NovelConfig.refreshUrls();

        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity english = org.robolectric.Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The database name follows the chosen language.
        assertEquals("mp3-en.db", new NovelDatabaseHelper(english).getDatabaseName());
        // The main fragment must list an English title; texts collects every TextView text in the
        // view tree.
        TrudioRule.waitFor(() -> texts(english.findViewById(R.id.fragment)).contains("The Silent Lighthouse"), 5000);
    }

    // ---- the way a user goes

    private SettingsFragment openSettings() {
        // Settings open from a button in the drawer header, and the fragment is looked up with the
        // action_settings string as its tag.
        TrudioRule.openDrawer(main).getHeaderView(0).findViewById(R.id.image_btn_settings).performClick();
        idle();
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.action_settings));
    }

    /** Picks a row of the open list dialog. */
    private static void pickRow(int index) {
        // Idles first so that a dialog opened by the previous click is the latest one; the row is
        // clicked with a null view and an id equal to the index.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        idle();
    }

    private static void click(SettingsFragment settings, String key) {
        // Clicks the preference, then idle runs whatever the click posted.
        settings.findPreference(key).performClick();
        idle();
    }

    /** A tap on a backup row, then the file the user picks in the system's document picker. */
    private Intent pick(SettingsFragment settings, String key, String action, Uri file) {
        // Resetting first means finalToast cannot return a toast from an earlier step.
        ShadowToast.reset();
        click(settings, key);
        // The click must start a picker for result; it is answered with RESULT_OK and the chosen
        // Uri as data.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(file));
        idle();
        // Returns the picker intent so callers can compare its type.
        return asked.intent;
    }

    /** A document the system picker hands over: reading it gives content, writing lands in written. */
    private static Uri document(String name, byte[] content, ByteArrayOutputStream written) {
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + name);
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Each read opens a fresh stream from the supplier; reading and writing are registered
        // only for non-null arguments.
        if (content != null) resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        if (written != null) resolver.registerOutputStream(uri, written);
        return uri;
    }

    /** The message the backup work ends with (toasts are reset by pick). */
    private static String finalToast() throws InterruptedException {
        // Skips the "Exporting..." progress toast and waits up to 5 seconds for the final message.
        TrudioRule.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !"Exporting...".equals(ShadowToast.getTextOfLatestToast()), 5000);
        return ShadowToast.getTextOfLatestToast();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Walks the tree depth-first and keeps views in visiting order.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static void idle() {
        // Runs every task that is due on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
