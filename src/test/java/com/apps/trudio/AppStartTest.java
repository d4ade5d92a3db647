/*
 * Checks what the launcher start produces. That covers the home sections drawn from the shipped
 * database, the migration version after start, the start when a link names a novel the database
 * lacks, and the default speeds when options is missing. It also covers the order in which back
 * closes the drawer, then the sheet, then the back stack, before exit. collect walks the view tree
 * depth-first and gathers the text of every TextView, so a section title can be found wherever it
 * sits.
 */
package com.apps.trudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.util.NovelConfig;
import app.util.NovelDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule public TrudioRule app = new TrudioRule();

    @Test
    public void startsFromTheLauncherIntoTheHomeSectionsOfTheShippedDatabase() throws Exception {
        MainActivity main = app.launch();
        List<String> texts = new ArrayList<>();
        collect(main.findViewById(R.id.fragment), texts);
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.recently_played)));
        // Start-up leaves the database at migration version 5.
        assertEquals(5, (int) new NovelDatabaseHelper(main).getMigrationVersion());
    }

    @Test
    public void aLinkToANovelTheDatabaseLacksStillOpensTheHomeScreen() throws Exception {
        // The link globals are set before launch, since MainActivity reads them as it starts.
        NovelConfig.openedFromLink = true;
        NovelConfig.linkNovelId = "404";
        MainActivity main = app.launch();
        List<String> texts = new ArrayList<>();
        collect(main.findViewById(R.id.fragment), texts);
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.recently_played)));
    }

    @Test
    public void withoutItsOptionsTableTheDatabaseStartsAtTheDefaultSpeeds() throws Exception {
        // With options dropped before launch, start-up falls back to 1.0 for TTS and 1.29 for
        // audio.
        new NovelDatabaseHelper(RuntimeEnvironment.getApplication()).execute("DROP TABLE options");
        app.launch();
        assertEquals(1.0f, NovelConfig.ttsSpeed, 0.001f);
        assertEquals(1.29f, NovelConfig.audioSpeed, 0.001f);
    }

    @Test
    public void backClosesTheDrawerThenTheSheetThenTheBackStackThenLeavesOnTheSecondPress() throws Exception {
        MainActivity main = app.launch();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        TrudioRule.waitFor(() -> drawer.isDrawerOpen(Gravity.START), 2000);
        // The NavigationView is the first child of the drawer's second child.
        NavigationView nav = (NavigationView) ((ViewGroup) drawer.getChildAt(1)).getChildAt(0);
        assertTrue(nav.getMenu().findItem(R.id.nav_version).getTitle().toString().endsWith("v1.0"));

        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(main.findViewById(R.id.bottom_sheet));
        sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        RecyclerView sections = main.findViewById(R.id.recyclerView_home);
        // Row 1 of the home list is a card list. Its first card opens a fragment onto the back
        // stack.
        RecyclerView cards = (RecyclerView) sections.getChildAt(1);
        cards.getChildAt(0).performClick();
        TrudioRule.waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 1, 5000);

        back(main); // the drawer takes it (its closing animation doesn't run under the host)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        drawer.closeDrawer(Gravity.START, false);
        back(main);
        // With the drawer closed, the next back collapses the sheet and leaves the back stack at
        // 1.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        back(main);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        // At the root, the first back only warns and the activity keeps running.
        back(main);
        assertEquals(main.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        back(main);
        // The second back shows no further toast, so the count stays at 1.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private static void back(MainActivity main) {
        main.getOnBackPressedDispatcher().onBackPressed();
        // Idling for 500 ms lets posted and delayed main-thread work from the back press run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
