/*
 * Drives the main activity through the navigation drawer, the search field, the filter screen,
 * novel cards and the detail tabs, then checks what the lists, detail views, toasts and local
 * database hold. Each test launches the app through the rule and then moves with tap, openNovel or
 * openHomeCard. It reads results back with waitForNovels, novelNames, texts and text. Nearly every
 * step ends in settle, so posted work and debounced searches have run before the next look. find
 * is the one depth-first walk of the view tree that the navigation and reading helpers share.
 */
package com.apps.trudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import app.adapters.NovelAdapter;
import app.model.NovelItem;
import app.novel.ui.FilterFragment;
import app.novel.ui.NovelInfoFragment;
import app.util.NovelConfig;
import app.util.NovelDatabaseHelper;

/** Search and filters, the three novel lists, novel detail and chapter lists. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Gives each test a fresh app and the server its screens fetch from; the offline test calls
     * server.close on it to cut the connection.
     */
    @Rule public TrudioRule app = new TrudioRule();

    /**
     * Set from app.launch at the start of each test; every helper reads views and fragments
     * through it, so none may run before that.
     */
    private MainActivity main;

    @Test
    public void searchListsTheServersMatchesPageByPage() throws Exception {
        main = app.launch();
        tap(R.id.nav_novel);
        // 21 novels on the server, 20 a page: the second page is fetched as the list is shown.
        waitForNovels(21);
        // Looked up again instead of kept, because visible settles first and returns the fragment
        // shown at this moment.
        EditText keyword = visible(FragmentNovel.class).getView().findViewById(R.id.editText_search);
        keyword.setText("son tinh");
        settle(); // the screen's debounce, then the view model's
        settle();
        // The list is read only once the adapter holds exactly one item, so the checks see the
        // search result and not the earlier 21 novels.
        waitForNovels(1);
        assertEquals(Arrays.asList("Sơn Tinh Thủy Tinh"), novelNames());
        // The list screen echoes the search as a shown label, "Keyword: " followed by the typed
        // text.
        assertTrue(texts(visible(FragmentNovel.class).getView()).contains("Keyword: son tinh"));
    }

    @Test
    public void aFilterNarrowsTheMatches() throws Exception {
        main = app.launch();
        tap(R.id.nav_novel);
        waitForNovels(21);
        visible(FragmentNovel.class).getView().findViewById(R.id.button_filter).performClick();
        settle();
        View filter = visible(FilterFragment.class).getView();
        // tapRow reads the adapter's item count, so the filter list must have an adapter before
        // any row is chosen.
        TrudioRule.waitFor(() -> ((RecyclerView) filter.findViewById(R.id.recyclerView_cat_filter)).getAdapter() != null, 10000);
        settle();
        // Each choose taps a group row by its title string, then the option row under it.
        choose(filter, main.getString(R.string.loc_theo_trang_thai), "Hoàn Thành");
        choose(filter, main.getString(R.string.loc_theo_danh_muc), "Trinh Thám");
        filter.findViewById(R.id.btn_apply_filter).performClick();
        settle();
        // Of the 21 novels only two match both chosen filters; the expected order is the adapter's
        // order.
        waitForNovels(2);
        assertEquals(Arrays.asList("Thám Tử Nhí Và Con Mèo Đen", "Bí Ẩn Ngôi Đền Cổ"), novelNames());
        // The chosen status and category stay on the list screen as shown labels.
        assertTrue(texts(visible(FragmentNovel.class).getView()).containsAll(Arrays.asList("Hoàn Thành", "Trinh Thám")));
    }

    @Test
    public void eachListModeListsItsTable() throws Exception {
        main = app.launch();
        NovelDatabaseHelper store = new NovelDatabaseHelper(main);
        // Reads the rows of the cache_novel_full table; the lines below use the first three, so it
        // must hold at least three.
        List<NovelItem> shipped = store.loadNovels("cache_novel_full");
        // Seeds each list mode a different way: the first novel straight into fav_novel, the
        // second through the activity's download call, the third through a play-position update.
        store.insertNovelIntoTable(shipped.get(0), "fav_novel");
        main.downloadNovel(shipped.get(1));
        store.updateCurrentPlayPos(shipped.get(2), false, 0);
        // The recent table may hold more than the seeded novel, so the expected list is read back
        // from it and not written by hand.
        List<String> recent = new ArrayList<>();
        for (NovelItem novel : store.loadNovels("recent_novel")) recent.add(novel.getAuthor());
        assertTrue(recent.contains(shipped.get(2).getAuthor()));

        tap(R.id.nav_fav);
        waitForNovels(1);
        assertEquals(Arrays.asList(shipped.get(0).getAuthor()), novelNames());
        tap(R.id.nav_down);
        waitForNovels(1);
        assertEquals(Arrays.asList(shipped.get(1).getAuthor()), novelNames());
        tap(R.id.nav_recent);
        // Waits for as many rows as the table holds, then compares order as well as content.
        waitForNovels(recent.size());
        assertEquals(recent, novelNames());
    }

    @Test
    public void theInfoTabShowsFetchedDetailAndTheFavouriteToggleAddsAndRemoves() throws Exception {
        main = app.launch();
        tap(R.id.nav_novel);
        waitForNovels(21);
        openNovel("Sơn Tinh Thủy Tinh");
        View info = visible(NovelInfoFragment.class).getView();
        TextView summary = info.findViewById(R.id.novelInfo_novelSummary);
        // The summary is filled only when the detail fetch answers, so the test waits on its
        // opening words before reading the other fields.
        TrudioRule.waitFor(() -> summary.getText().toString().startsWith("Chuyện hai vị thần"), 10000);
        assertEquals("Chương 3: Núi và nước", text(info, R.id.novelInfo_novelLastestChapterName));
        assertEquals(main.getString(R.string.truyen_chu_da_hoan_thanh), text(info, R.id.novelInfo_novelStatus));
        assertEquals("#thần thoại #hùng vương", text(info, R.id.novelInfo_novelTags));

        // The favourite button toggles: the first click stores id "1", the id these checks use for
        // the opened novel, and the second click removes it.
        NovelDatabaseHelper store = new NovelDatabaseHelper(main);
        info.findViewById(R.id.novelInfo_btnFav).performClick();
        assertTrue(store.isInFavorite("1"));
        info.findViewById(R.id.novelInfo_btnFav).performClick();
        assertFalse(store.isInFavorite("1"));
    }

    @Test
    public void theChapterListFetchesNewChaptersAndTheOfflineChipSwitchesTheList() throws Exception {
        main = app.launch();
        // One chapter of the novel saved for offline listening, as the download service writes it.
        new NovelDatabaseHelper(main).runSql("INSERT INTO download_song (id, volume, name, url, novel_id, novel_name, voice)"
                + " VALUES ('4002', '2', 'Chương 2: Lão ăn mày', 'file___4002.mp3', '4', 'Kiếm Khách Sông Hồng', 1)");
        tap(R.id.nav_novel);
        waitForNovels(21);
        openNovel("Kiếm Khách Sông Hồng");
        ((TabLayout) find(main.findViewById(R.id.fragment), v -> v instanceof TabLayout)).getTabAt(1).select();
        View list = visible(ChapterListFragment.class).getView();
        // adapter is a static field of ChapterListFragment; four items means the server's chapters
        // have arrived.
        TrudioRule.waitFor(() -> ChapterListFragment.adapter.getItemCount() == 4, 10000);
        settle();
        // The offline count of 1 is the download_song row inserted above.
        assertTrue(texts(list).containsAll(Arrays.asList("Online: 4", "Offline: 1", "Chương 1: Thanh kiếm gãy")));

        // The Offline chip swaps the list to the one saved chapter; the Online chip brings back
        // all four.
        tapText(list, "Offline: 1");
        assertEquals(1, ChapterListFragment.adapter.getItemCount());
        assertTrue(texts(list).contains("Chương 2: Lão ăn mày"));
        assertFalse(texts(list).contains("Chương 1: Thanh kiếm gãy"));
        tapText(list, "Online: 4");
        assertEquals(4, ChapterListFragment.adapter.getItemCount());
    }

    @Test
    public void withoutNetworkTheScreensShowTheirMessages() throws Exception {
        main = app.launch();
        // With the server closed before the list loads, the fetch fails: the empty view shows the
        // error string and a toast shows server_no_conn.
        app.server.close();
        tap(R.id.nav_novel);
        View novels = visible(FragmentNovel.class).getView();
        TrudioRule.waitFor(() -> main.getString(R.string.error).equals(text(novels, R.id.empty_view)), 10000);
        assertEquals(main.getString(R.string.server_no_conn), ShadowToast.getTextOfLatestToast());

        // With networkState at -1, the detail screen puts the ket_noi_internet_de_tai_them text in
        // the summary field instead of fetched text.
        NovelConfig.networkState = -1;
        tap(R.id.nav_home);
        openHomeCard();
        View info = visible(NovelInfoFragment.class).getView();
        assertEquals(main.getString(R.string.ket_noi_internet_de_tai_them), text(info, R.id.novelInfo_novelSummary));
    }

    @Test
    public void aHomeCardOpensTheDetailTabsThroughTheInterstitialCheck() throws Exception {
        main = app.launch();
        String name = openHomeCard();
        // After the card tap the tab fragment is visible and the action bar title is the card's
        // name.
        assertTrue(visible(app.novel.ui.NovelTabFragment.class).isVisible());
        assertEquals(name, main.getSupportActionBar().getTitle().toString());
    }

    // ---- how the user gets there

    private void tap(int drawerItem) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opens the drawer without animation and settles so its menu is in place, then fires the
        // item as a tap would; the settle after it lets the fragment change finish.
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        ((NavigationView) find(drawer, v -> v instanceof NavigationView)).getMenu().performIdentifierAction(drawerItem, 0);
        settle();
    }

    /**
     * indexOf gives -1 for a name not in the list, and the holder lookup then fails. Scrolling
     * first makes sure the row is bound, since findViewHolderForAdapterPosition finds only bound
     * rows.
     */
    private void openNovel(String name) throws Exception {
        RecyclerView list = visible(FragmentNovel.class).getView().findViewById(R.id.recyclerView_cat);
        int position = novelNames().indexOf(name);
        list.scrollToPosition(position);
        settle();
        // The tap goes through the list's dispatchTouchEvent, the path a finger takes, and not
        // through the row's click listener.
        touch(list, list.findViewHolderForAdapterPosition(position).itemView);
        settle();
    }

    /** Taps the first novel card of the home sections and returns its name. */
    private String openHomeCard() {
        // Takes the first title view of the home sections in depth-first order.
        View card = find(visible(FragmentHome.class).getView(), v -> v.getId() == R.id.textView_novel_title_compact);
        String name = ((TextView) card).getText().toString();
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        // card is now the nearest view, the title or an ancestor, that has a click listener; the
        // loop above would fail past the root if none had one.
        card.performClick();
        settle();
        return name;
    }

    private void choose(View filter, String group, String option) {
        tapRow(filter.findViewById(R.id.recyclerView_cat_filter), group);
        tapRow(filter.findViewById(R.id.recyclerView_cat_filter), option);
    }

    /** Scrolls the list row by row until the text shows, then taps it. */
    private void tapRow(RecyclerView list, String text) {
        // Scrolling one position at a time binds rows past the first screen. find then searches
        // every attached row, so a text already shown is found at the first step.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            settle();
            View row = find(list, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
            if (row != null) {
                row.performClick();
                settle();
                return;
            }
        }
        // Reached only when no position showed the text.
        throw new AssertionError("no row " + text);
    }

    private void tapText(View root, String text) {
        find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)).performClick();
        settle();
    }

    private static void touch(RecyclerView list, View child) {
        // getLeft and getTop are relative to the list, so x and y are the child's centre in the
        // list's own coordinates.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 10 ms after the down at the same point, a short tap rather than a long
        // press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    // ---- what the screens show

    private void waitForNovels(int count) throws InterruptedException {
        // Only a shown list with the recyclerView_cat id counts, so a hidden one with the same id
        // is passed over. The count must match exactly, so a page still loading keeps it waiting.
        TrudioRule.waitFor(() -> {
            RecyclerView list = find(main.findViewById(R.id.fragment), v -> v.getId() == R.id.recyclerView_cat && v.isShown());
            return list != null && list.getAdapter().getItemCount() == count;
        }, 10000);
        settle();
    }

    private List<String> novelNames() {
        RecyclerView list = find(main.findViewById(R.id.fragment), v -> v.getId() == R.id.recyclerView_cat && v.isShown());
        List<String> names = new ArrayList<>();
        // Reads the adapter's snapshot, its loaded items whether bound or not, so rows off screen
        // count too, and collects each item's getAuthor value.
        for (Object novel : ((NovelAdapter) list.getAdapter()).snapshot().getItems()) names.add(((NovelItem) novel).getAuthor());
        return names;
    }

    /**
     * Settles first, then searches the top-level fragments and one level of their children; it
     * throws if no visible fragment of the type is found.
     */
    private <T extends Fragment> T visible(Class<T> type) {
        settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return type.cast(f);
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(child) && f.isVisible()) return type.cast(child);
            }
        }
        throw new AssertionError("no visible " + type.getSimpleName());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // find is used here only to walk the tree: the predicate records the text of each shown
        // TextView and returns false, so every view is visited.
        find(root, v -> {
            if (v instanceof TextView && v.isShown()) texts.add(((TextView) v).getText().toString());
            return false;
        });
        return texts;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Predicate<View> test) {
        if (root == null) return null;
        if (test.test(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return (T) found;
            }
        }
        return null;
    }

    /** Lets the main looper run its due work and the debounce delays (500 ms) pass. */
    private static void settle() {
        // idleFor moves the looper's clock 600 ms and runs everything due by then, which covers a
        // 500 ms debounce started during the previous step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
