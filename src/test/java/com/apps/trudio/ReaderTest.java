/*
 * Drives MainActivity under Robolectric to check the chapter reader's look, fullscreen mode,
 * dictionary replacement rules and saved TTS voice mappings from end to end. Each test launches
 * the activity through TrudioRule, clicks real views and reads results back from dialogs,
 * adapters, the settings store or toasts. Intents that the activity sends to PlayerService do not
 * run by themselves in the test. serve() drains them into one ServiceController, kept in the
 * service field and reused across calls, and stopService destroys it after each test. The nested
 * TtsEngine shadow replaces TextToSpeech so that one engine reports the registered voices and
 * initialisation succeeds on a later main-looper turn.
 */
package com.apps.trudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.util.NovelConfig;
import app.util.NovelDatabaseHelper;

/**
 * The reader in the player sheet, its dictionary rules and the TTS voice settings,
 * each from its button in MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTest.TtsEngine.class)
public class ReaderTest {

    /**
     * The rule supplies launch(), waitFor and the other shared helpers; as a field of a JUnit test
     * class it is created again for every test.
     */
    @Rule
    public TrudioRule app = new TrudioRule();

    /**
     * Created by serve() on the first PlayerService intent and then reused, so later intents reach
     * the same service instance.
     */
    private ServiceController<PlayerService> service;
    /**
     * Start ids given to startCommand; serve pre-increments it, so the first command gets 1.
     */
    private int startId;

    @After
    public void stopService() throws Exception {
        // Stays null when a test never sent anything to PlayerService, leaving nothing to destroy.
        if (service != null) service.destroy();
    }

    @Test
    public void readerShowsParagraphsWithSavedLook() throws Exception {
        // The settings are written before launch so that the reader is built with them.
        NovelDatabaseHelper store = new NovelDatabaseHelper(RuntimeEnvironment.getApplication());
        store.saveIntSetting("reader_bg_color", Color.DKGRAY);
        store.saveIntSetting("reader_text_color", Color.YELLOW);
        store.saveIntSetting("reader_text_size", 22);
        MainActivity activity = app.launch();
        Bundle info = new Bundle();
        info.putString("chapterName", "Chapter 1");
        info.putString("chapterContent", "First paragraph.\n\nSecond paragraph.");
        info.putInt("currentTrack", 1);
        info.putInt("totalTracks", 3);
        // Delivers the chapter bundle through the activity's result receiver with code 1013,
        // without starting any service.
        activity.playerResultReceiver.send(1013, info);
        RecyclerView reader = activity.findViewById(R.id.recyclerView_chapter_content);
        // Two paragraphs give three adapter items, because position 0 is not a paragraph
        // (readerText also starts at 1); the wait covers the adapter being filled after send
        // returns.
        TrudioRule.waitFor(() -> reader.getAdapter().getItemCount() == 3, 2000);
        // Nothing lays out the RecyclerView in the test, so an explicit measure and layout is
        // needed before findViewHolderForAdapterPosition can find holders.
        layout(reader);
        assertEquals(Color.DKGRAY, ((ColorDrawable) reader.getBackground()).getColor());
        TextView second = paragraph(reader, 2);
        assertEquals("Second paragraph.", second.getText().toString());
        assertEquals(Color.YELLOW, second.getCurrentTextColor());
        // getTextSize returns pixels; dividing by scaledDensity turns it back into the saved sp
        // value 22, within 0.01.
        assertEquals(22f, second.getTextSize() / second.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }

    @Test
    public void fullscreenEntersAndLeaves() throws Exception {
        MainActivity activity = app.launch();
        View controls = activity.findViewById(R.id.player_controls_container);
        // Entering fullscreen hides both the action bar and the player controls.
        activity.findViewById(R.id.button_fullscreen).performClick();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, controls.getVisibility());
        activity.findViewById(R.id.button_fullscreen_actions).performClick();
        // pick(1) takes an entry of the fullscreen actions menu and pick(3) an entry of the list
        // opened next; the test expects this path to save yellow as the text colour.
        pick(1);
        pick(3);
        assertEquals(Color.YELLOW, new NovelDatabaseHelper(activity).getIntSetting("reader_text_color", 0));
        // Back leaves fullscreen instead of closing the activity, so the bar and controls come
        // back.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, controls.getVisibility());
        // The same button toggles: the first click hides the controls and the second shows them
        // again.
        activity.findViewById(R.id.button_fullscreen).performClick();
        assertEquals(View.GONE, controls.getVisibility());
        activity.findViewById(R.id.button_fullscreen).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void dictionaryRuleChangesTheChapterText() throws Exception {
        // Saves NovelConfig.ttsServer as the chosen server before launch, so the chapters
        // restarted by apply use that choice.
        new NovelDatabaseHelper(RuntimeEnvironment.getApplication()).saveIntegerSetting("choose_server", NovelConfig.ttsServer);
        MainActivity activity = app.launch();
        // Chapter index 0 is the chapter whose text the rules are checked against.
        NovelConfig.chapterIndex = 0;
        Dialog dictionary = openDictionary(activity);
        ((EditText) dictionary.findViewById(R.id.edittext_search_term)).setText("Thạch");
        ((EditText) dictionary.findViewById(R.id.edittext_replace_term)).setText("Hùng");
        dictionary.findViewById(R.id.btn_add_rule).performClick();
        // apply waits until the reader shows the replacement; after that the original word must be
        // gone from every paragraph.
        apply(activity, dictionary, "Hùng");
        assertFalse(readerText(activity).contains("Thạch"));

        dictionary = openDictionary(activity);
        ListView rules = dictionary.findViewById(R.id.listview_dictionary_rules);
        // Tapping the first rule loads it into the edit fields; saving with the same search term
        // replaces that rule, so the count stays at 1.
        rules.performItemClick(rules.getAdapter().getView(0, null, rules), 0, rules.getAdapter().getItemId(0));
        ((EditText) dictionary.findViewById(R.id.edittext_replace_term)).setText("Minh");
        dictionary.findViewById(R.id.btn_add_rule).performClick();
        assertEquals(1, rules.getAdapter().getCount());
        apply(activity, dictionary, "Minh");

        dictionary = openDictionary(activity);
        rules = dictionary.findViewById(R.id.listview_dictionary_rules);
        // The row's own delete button removes the rule at once, with no confirmation step.
        rules.getAdapter().getView(0, null, rules).findViewById(R.id.btn_delete_rule).performClick();
        assertEquals(0, rules.getAdapter().getCount());
        // With no rules left, re-applying brings the original word back.
        apply(activity, dictionary, "Thạch");
        assertFalse(readerText(activity).contains("Minh"));
    }

    @Test
    public void dictionaryPasteAddsValidLinesAndRefusesEmptySearch() throws Exception {
        MainActivity activity = app.launch();
        Dialog dictionary = openDictionary(activity);
        ListView rules = dictionary.findViewById(R.id.listview_dictionary_rules);
        // Add with an empty search field is refused with a toast and leaves the list empty.
        dictionary.findViewById(R.id.btn_add_rule).performClick();
        assertEquals("Search term cannot be empty.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rules.getAdapter().getCount());

        ((EditText) dictionary.findViewById(R.id.edittext_search_term))
                .setText("$Thạch=Hùng\n$=nothing\nno dollar sign\n$cha=mẹ=ruột\n$lò");
        // Multi-line input is read as pasted rules; of these five lines the test expects only two
        // to count, so a line needs a leading $, an = and a non-empty term before it.
        dictionary.findViewById(R.id.btn_add_rule).performClick();
        // Pasted rules are added after the click returns, hence the wait of up to 3 seconds.
        TrudioRule.waitFor(() -> rules.getAdapter().getCount() == 2, 3000);
        assertEquals("Added 2 rules.", ShadowToast.getTextOfLatestToast());
        // Position 0 holds the newest rule, and its replacement keeps everything after the first
        // =, so the second = stays in the text.
        View newest = rules.getAdapter().getView(0, null, rules);
        assertEquals("-> mẹ=ruột", ((TextView) newest.findViewById(R.id.textview_rule_replace)).getText().toString());
    }

    @Test
    public void savedTtsMappingIsListedAndReachesTtsPlayer() throws Exception {
        // Registers the voice with ShadowTextToSpeech so that TtsEngine lists it and its language.
        ShadowTextToSpeech.addVoice(TtsEngine.VOICE);
        new NovelDatabaseHelper(RuntimeEnvironment.getApplication()).saveIntegerSetting("choose_server", NovelConfig.ttsServer);
        MainActivity activity = app.launch();
        NovelConfig.chapterIndex = 0;
        Dialog settings = openTtsSettings(activity);
        // Saving with the dialog's default choices maps the first voice key to the engine and the
        // voice.
        settings.findViewById(R.id.btn_save_voice_mapping).performClick();
        ListView mappings = settings.findViewById(R.id.listview_saved_mappings);
        assertEquals(1, mappings.getAdapter().getCount());
        // A row's text is the key, an arrow, a line break, then the engine package and the voice
        // name joined by |.
        assertEquals("vn_voice_0 -> \n" + TtsEngine.ENGINE + "|" + TtsEngine.VOICE.getName(),
                mappings.getAdapter().getItem(0).toString());
        settings.dismiss();

        // Play sends an intent to PlayerService; serve runs it, and the service's TextToSpeech
        // should take the mapped voice once init succeeds.
        activity.findViewById(R.id.btn_play).performClick();
        serve();
        // Init reports success through a posted message, so the voice is set later; the wait
        // allows up to 10 seconds.
        TrudioRule.waitFor(() -> shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentVoice() != null, 10000);
        assertEquals(TtsEngine.VOICE, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentVoice());
    }

    @Test
    public void deletingAndResettingRemoveTtsMappings() throws Exception {
        ShadowTextToSpeech.addVoice(TtsEngine.VOICE);
        MainActivity activity = app.launch();
        Dialog settings = openTtsSettings(activity);
        ListView mappings = settings.findViewById(R.id.listview_saved_mappings);
        settings.findViewById(R.id.btn_save_voice_mapping).performClick();
        // Deleting a mapping asks first; the message is the resource string followed by the key
        // and a closing quote.
        mappings.getAdapter().getView(0, null, mappings).findViewById(R.id.btn_delete_mapping_item).performClick();
        TextView question = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.are_you_sure_you_want_to_delete_the_mapping_for) + "vn_voice_0'?",
                question.getText().toString());
        confirm();
        assertEquals(0, mappings.getAdapter().getCount());
        settings.findViewById(R.id.btn_save_voice_mapping).performClick();
        // Reset also asks for confirmation and must clear every mapping, leaving the tts_settings
        // preferences empty.
        settings.findViewById(R.id.btn_reset_tts_settings).performClick();
        confirm();
        assertEquals(0, mappings.getAdapter().getCount());
        assertTrue(activity.getSharedPreferences("tts_settings", 0).getAll().isEmpty());
    }

    /**
     * The TTS engine installed on the device: one engine with the voices ShadowTextToSpeech holds,
     * which binds (onInit SUCCESS) right after it is made.
     */
    @Implements(TextToSpeech.class)
    public static class TtsEngine extends ShadowTextToSpeech {
        /**
         * The package name returned by getEngines and getDefaultEngine, which also appears in the
         * saved mapping text.
         */
        static final String ENGINE = "com.example.tts";
        /**
         * A vi-VN voice with normal quality and latency, no network requirement and no features.
         */
        static final Voice VOICE = new Voice("vi-vn-test", new Locale("vi", "VN"), Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, Collections.emptySet());

        /**
         * Returns SUCCESS at once but calls the listener from a posted message, so the app's
         * onInit runs only when the main looper runs.
         */
        @Implementation
        protected int initTts() {
            new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
            return TextToSpeech.SUCCESS;
        }

        @Implementation
        protected List<TextToSpeech.EngineInfo> getEngines() {
            TextToSpeech.EngineInfo engine = new TextToSpeech.EngineInfo();
            engine.name = ENGINE;
            engine.label = "Example TTS";
            return Collections.singletonList(engine);
        }

        @Implementation
        protected String getDefaultEngine() {
            return ENGINE;
        }

        /**
         * Languages come from the voices that were added, so adding VOICE makes vi-VN available;
         * with no voices the set is empty.
         */
        @Implementation
        protected Set<Locale> getAvailableLanguages() {
            Set<Locale> languages = new HashSet<>();
            for (Voice voice : getVoices()) languages.add(voice.getLocale());
            return languages;
        }
    }

    /**
     * Assumes that the dialog opened by the dictionary button is the latest one shown.
     */
    private static Dialog openDictionary(MainActivity activity) {
        activity.findViewById(R.id.imageView_btn_dictionary).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The TTS settings dialog and its content may appear after the click, so this waits up to 3
     * seconds until the latest dialog holds the mappings list.
     */
    private static Dialog openTtsSettings(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.imageView_btn_tts_config).performClick();
        TrudioRule.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.listview_saved_mappings) != null, 3000);
        return ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of the list dialog just shown (the fullscreen settings menu and its choices). */
    private static void pick(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The item id passed is the position; idle then runs the handling posted to the main
        // looper.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the positive button of the dialog just shown; the dialog runs its listener from a message. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the dictionary's apply button and waits for the restarted chapter to show the word. */
    private void apply(MainActivity activity, Dialog dictionary, String word) throws InterruptedException {
        // Applying restarts the chapter by sending intents to PlayerService, which serve then
        // runs.
        dictionary.findViewById(R.id.btn_apply_changes).performClick();
        serve();
        TrudioRule.waitFor(() -> readerText(activity).contains(word), 10000);
    }

    /** Hands the intents the app sent to PlayerService to one running service, as the system does. */
    private void serve() {
        Intent intent;
        // Takes every started-service intent in order; intents for other components are skipped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!PlayerService.class.getName().equals(intent.getComponent().getClassName())) continue;
            // Built and created once, with the first matching intent.
            if (service == null) service = Robolectric.buildService(PlayerService.class, intent).create();
            // Each intent is delivered through onStartCommand with the next start id.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * getAdapter returns a wildcard type, so the assignment needs an unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private static String readerText(MainActivity activity) {
        RecyclerView reader = activity.findViewById(R.id.recyclerView_chapter_content);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = reader.getAdapter();
        StringBuilder text = new StringBuilder();
        // Starts at 1 to skip the non-paragraph item; each item is bound into a fresh view-type-1
        // holder instead of read from laid-out children, so off-screen paragraphs count too, each
        // ending with a newline.
        for (int i = 1; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(reader, 1);
            adapter.bindViewHolder(holder, i);
            text.append(((TextView) holder.itemView.findViewById(R.id.paragraph_text)).getText()).append('\n');
        }
        return text.toString();
    }

    private static void layout(View view) {
        // An exact 480 by 1600 pixel size, so the RecyclerView lays out its child views.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    private static TextView paragraph(RecyclerView reader, int position) {
        // Works only after layout(); a position with no holder gives null here and the call
        // throws.
        return reader.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.paragraph_text);
    }
}
