/*
 * Shows one novel's chapters in a RecyclerView and switches between two lists: an online cursor
 * and an offline cursor, both returned by NovelDatabaseHelper.queryChapters. Which one is returned
 * depends on the helper's downloadMode flag. refreshList reopens both cursors and restores each
 * list's saved row from the most recent open-novel record; refreshAdapter then gives the active
 * cursor to the shared adapter and rebuilds the Online/Offline filter chips. A FetchViewModel
 * fetch reports string statuses back, and status "2" reloads both lists. Tapping a row either
 * starts PlayerService playback or, in select mode entered from the menu dialog, toggles that
 * chapter in selectedChapters, which later menu actions hand to MainActivity. Play position and
 * mode are shared with the player through NovelConfig.playPosition and NovelConfig.playingOffline.
 */
package com.apps.trudio;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.download.FetchViewModel;
import app.download.MainViewModel;

import app.util.ApiHelper;
import app.util.CursorMapper;
import app.util.NovelConfig;
import app.util.NovelDatabaseHelper;
import app.util.RecyclerItemClickListener;

import java.util.ArrayList;

import app.adapters.ChapterAdapter;

import app.model.BookDetail;
import app.model.FilterOption;
import app.model.NovelItem;

/**
 * Expects the arguments "isDownloadMode" and "currentNovel"; onCreateView reads both, and the
 * novel must be present because its author is read right away.
 */
public class ChapterListFragment extends Fragment  {

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    /**
     * Static, so it holds the adapter made by the most recent onCreateView of any instance; each
     * new view replaces it.
     */
    public static ChapterAdapter adapter;
    SearchView searchView;
    /**
     * Both cursors come from dataStore.queryChapters(novel) and differ only in the helper's
     * downloadMode at query time; refreshList closes each one before replacing it.
     */
    Cursor onlineCursor;
    Cursor offlineCursor;
    NovelItem novel;

    TextView emptyText;
    private MainViewModel novelViewModel;
    private NovelDatabaseHelper dataStore;
    //voicefilter
    LinearLayout voiceFilterWrapper;

    //scroll
    FloatingActionButton scrollFab;
    /**
     * Decides which cursor, which saved position and which filter chip every list operation uses.
     */
    Boolean isOfflineMode = false; // Default to Online presentation
    Boolean isSelectMode = false;
    Boolean useLowMemory = false;

    /**
     * Saved or playing row for each list, kept apart so switching the filter brings back that
     * list's own position.
     */
    Integer onlinePosition = 0;
    Integer offlinePosition = 0;
    /**
     * Checked item of the menu dialog; it survives between openings and is reset to 0 by the
     * download choices.
     */
    Integer menuChoice = 0;
    /**
     * Kept equal to selectedChapters.size() and shown as a suffix on the menu's third entry.
     */
    Integer selectedCount = 0;
    /**
     * Row last toggled in select mode; menu choice 1 selects from this row to the end.
     */
    Integer lastClickedPosition = 0;

    /**
     * Filled once by updateFilterButtons with Online at index 0 and Offline at index 1, then only
     * updated in place.
     */
    ArrayList<FilterOption> filterItems = new ArrayList<>();

    private final ArrayList<BookDetail> selectedChapters = new ArrayList<>();

    private FetchViewModel downloadViewModel;


    /**
     * Submitting a query walks the active cursor from its first row and scrolls to the first
     * chapter whose "name" column contains the query, ignoring case. For example, "ch 5" over rows
     * "Ch 4" and "Ch 5" scrolls to position 1. Nothing happens while the search view is iconified
     * or the adapter is null, and the submit is always reported as handled.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            if ((!searchView.isIconified()) && adapter!=null) {
                // Search logic
                String lowercaseQuery = query.toLowerCase();
                // Uses the same cursor the adapter shows, so a row's cursor position equals its
                // list position.
                Cursor activeCursor = isOfflineMode ? offlineCursor : onlineCursor;

                if (activeCursor != null && activeCursor.moveToFirst()) {
                    do {
                        String title = activeCursor.getString(activeCursor.getColumnIndexOrThrow("name"));
                        if (title.toLowerCase().contains(lowercaseQuery)) {
                            recyclerView.scrollToPosition(activeCursor.getPosition());
                            return true; // Exit the search after finding the first match
                        }
                    } while (activeCursor.moveToNext());
                }
            }
            return true;
        }


        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves typing to the SearchView itself; the list only reacts on
            // submit.
            return false;
        }
    };

    public ChapterListFragment() {
        // Required empty public constructor
    }

    /**
     * Runs because onCreateView calls setHasOptionsMenu(true); searchView is only assigned here,
     * and queryListener reads it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.menu_3dot).setVisible(true);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Get the SearchView and attach the query listener
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_song_by_cat, container, false);

        isOfflineMode = getArguments().getBoolean("isDownloadMode");
        novel = getArguments().getParcelable("currentNovel");
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(novel.getAuthor());
        emptyText = view.findViewById(R.id.textView_empty_artist);
        voiceFilterWrapper = view.findViewById(R.id.available_filter_voice_wrapper);

        // For a cover path containing "/18/" the view is returned with only a message. dataStore,
        // both view models, the adapter and the list are then never set up. onResume's null check
        // on novelViewModel skips its work in that case.
        if(novel.getCoverPath().contains("/18/")) {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.removed_copyright); // Set the title
            emptyText.setText(R.string.removed_copyright);
            return view;
        }

        dataStore = new NovelDatabaseHelper(getActivity());

        // Taken from the activity, so the current novel and play state it holds are the same
        // objects other screens see.
        novelViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        // The fetch view model is scoped to this fragment, while MainViewModel comes from requireActivity() so
        // the player state is shared with the activity.
        downloadViewModel = new ViewModelProvider(this).get(FetchViewModel.class);

        // Observed with the view lifecycle owner, so status updates stop reaching onLoadStatus
        // once the view is destroyed.
        downloadViewModel.getStatus().observe(getViewLifecycleOwner(), loadStatus -> {

            onLoadStatus(loadStatus);
        });

        recyclerView = view.findViewById(R.id.recyclerView_songbycat);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        scrollFab = view.findViewById(R.id.fab_scroll);
        scrollFab.hide(); // Initially hidden

        scrollFab.setOnClickListener(v -> {onScrollFabClick(v);});
        // Every scroll shows the FAB. Its icon points up when the first visible row is past 0 and
        // down at the top, which matches the jump that onScrollFabClick makes.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    if (layoutManager.findFirstVisibleItemPosition() > 0) {
                        // User has scrolled past the first item, show button to go to top.
                        scrollFab.show();
                        scrollFab.setImageResource(R.drawable.ic_arrow_upward_white_24dp); // Set "up" icon
                    } else {
                        // User is at the top.
                        scrollFab.show();
                        scrollFab.setImageResource(R.drawable.ic_arrow_downward_white_24dp); // Set "down" icon
                    }
                }
            }
        });


        // Starts with no cursor; refreshList swaps in the real one a few lines below.
        adapter = new ChapterAdapter(getActivity(), null);
        adapter.setNovelName(novel.getAuthor());
        recyclerView.setAdapter(adapter);

        // Local data shows first; loadCoverImages then starts a network fetch whose status "2"
        // reloads both lists.
        refreshList();
        loadCoverImages();

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), (view1, position) -> {
            onItemClick(view1, position);
        }));

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cursors are not closed here
        if (onlineCursor != null && !onlineCursor.isClosed()) {
        }
        if (offlineCursor != null && !offlineCursor.isClosed()) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_3dot){
                showMenuDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * When the player is on this novel and in this mode, reloads the lists and moves the highlight
     * to NovelConfig.playPosition. For example, with onlinePosition 3 and the player at 7,
     * onlinePosition becomes 7 and row 7 is highlighted.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (novelViewModel != null &&  novelViewModel.getCurrentNovel()!=null
                && novelViewModel.getCurrentNovel().getValue()!=null
               && novelViewModel.getCurrentNovel().getValue().getTitle().equals(novel.getTitle())
                && NovelConfig.playingOffline ==isOfflineMode)
        {
            refreshList();
            int savedPosition =NovelConfig.playPosition;
            // Update the current position if it changed
            if (savedPosition != (isOfflineMode ? offlinePosition : onlinePosition) && adapter !=null) {
                if(isOfflineMode)
                    offlinePosition =savedPosition;
                 else
                    onlinePosition =savedPosition;

                adapter.setPlayingPosition(savedPosition);

            }
        }
    }

    /**
     * The helper's keyword and downloadMode fields are set before its calls, and these calls read
     * them. downloadMode true and then false gives the offline and the online cursor in turn. Both
     * saved positions come from the first recent record: getChapterEnd for offline and
     * getUpdatedAt for online.
     */
    public void refreshList()
    {
        ArrayList<NovelItem> recents;
        Integer newPos=0;

        int dbPosition = 0;
        dataStore.keyword= novel.getTitle();
        recents = dataStore.loadNovels("recent_open_novel");
        dataStore.downloadMode=true;
        if(offlineCursor!=null)
        {
            offlineCursor.close();
        }
        offlineCursor = dataStore.queryChapters(novel);
        if (!recents.isEmpty() ) {
            // Retrieve the last played position from the database
            newPos = recents.get(0).getChapterEnd();
            // A saved position is kept only if it is inside the list. For example, 12 against 10
            // rows keeps the previous offlinePosition, while 4 is taken.
            if (newPos < offlineCursor.getCount())
                offlinePosition = newPos;

        }
        // Leaves the helper in online mode after the refresh.
        dataStore.downloadMode=false;
        if(onlineCursor!=null) {
            onlineCursor.close();
        }
        onlineCursor = dataStore.queryChapters(novel);
        if (!recents.isEmpty()) {
            // Retrieve the last played position from the database
            newPos = recents.get(0).getUpdatedAt();
            if (newPos < onlineCursor.getCount())
                onlinePosition = newPos;
        }
        // Refresh the adapter and scroll to the saved position
        refreshAdapter();
        dbPosition = (isOfflineMode ? offlinePosition : onlinePosition); // Already fetched from database
        // Position 0 is skipped because a freshly set cursor already shows the top.
        if (dbPosition > 0) {
            recyclerView.scrollToPosition(dbPosition);
        }

    }
    /**
     * Starts the FetchViewModel download of this novel's chapter list; results arrive through the
     * status observer set in onCreateView. Without a network connection no fetch starts, so no
     * status arrives either.
     */
    public void loadCoverImages()
    {
        if (!ApiHelper.isNetworkAvailable(getActivity())) {
            return;
        }
        // maxMemory is in bytes; two divisions by 1024 give MiB, e.g. 268435456 bytes becomes 256,
        // which picks the full chapter list URL, while 128 or less picks the paged one.
        long maxMemory = Runtime.getRuntime().maxMemory();
        String chapterListUrl ="";

        maxMemory /=1024;
        maxMemory /=1024;
        if(maxMemory>128)
        {
            useLowMemory=false;
            chapterListUrl = NovelConfig.urlChapterByNovel+novel.getTitle()+"/";
        }
        else
        {     //low memory
            useLowMemory=true;
            chapterListUrl = NovelConfig.urlChapterPage+novel.getTitle()+"/";
        }
        // useLowMemory goes to startFetch together with the URL it chose.
        downloadViewModel.startFetch(novel,dataStore,useLowMemory,chapterListUrl);

    }
    /**
     * Status "2" reloads both cursors, "1" is passed over silently, and any other value shows the
     * no-connection toast. Nothing runs once the fragment is no longer added, since getActivity() would not
     * give a usable context then.
     */
    private void onLoadStatus(String loadStatus) {
        if(isAdded()) {
            if (loadStatus.equals("2")) {
                refreshList();
            } else if (!loadStatus.equals("1")) {
                Toast.makeText(getActivity(), getResources().getString(com.apps.trudio.R.string.server_no_conn), Toast.LENGTH_SHORT).show();
            }
            // The empty message follows the adapter's row count after any reload or error.
            if (adapter != null) {
                int itemCount = adapter.getItemCount();
                emptyText.setVisibility(itemCount == 0 ? View.VISIBLE : View.GONE);

            }
        }
    }
    /**
     * When the player is on this novel and in this mode, marks every row from the fragment's
     * stored position through NovelConfig.playPosition as played, then moves the highlight there.
     * For example, stored 4 and player at 6 marks 4, 5 and 6. A player position below the stored
     * one marks nothing but still moves the highlight.
     */
    public void markPlayedUpTo() {
        int currentPosition;
        int i;
        if (novelViewModel != null && novelViewModel.getCurrentNovel()!=null
                && novelViewModel.getCurrentNovel().getValue()!=null
                && novelViewModel.getCurrentNovel().getValue().getTitle().equals(novel.getTitle())
                && NovelConfig.playingOffline ==isOfflineMode)
        {
                int dbPosition =NovelConfig.playPosition;
                if(isOfflineMode)
                {
                    currentPosition=offlinePosition;
                }
                else
                {
                    currentPosition=onlinePosition;
                }
                // All previous songs should be marked as played
                for (i = currentPosition; i <= dbPosition; i++) {
                    adapter.markPlayed(i);
                }

                if(dbPosition != currentPosition && adapter!=null )
                {

                    if(isOfflineMode)
                    {
                        offlinePosition =dbPosition;
                    }
                    else
                    {
                        onlinePosition =dbPosition;
                    }

                    adapter.setPlayingPosition(dbPosition);
                }

        }
    }
    //region private method
    /**
     * Scrolls the RecyclerView based on the FAB's current state.
     */
    private void onScrollFabClick(View view) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) return;

        // Away from the top it jumps to row 0; at the top it jumps to the last row, count minus
        // one.
        if (layoutManager.findFirstVisibleItemPosition() > 0) {
            recyclerView.scrollToPosition(0);
        } else {
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }

    }
    private void onItemClick(View view1, int position) {
        onItemClicked(position);
    }
    /**
     * Takes the menu labels for the current language and clones them, so the count suffixes never
     * end up in NovelConfig's shared arrays. Index 2 gets the selection count, such as " (3)", and
     * index 3 gets " (Max 20)", so each array needs at least four entries. The checked item is
     * stored by onMenuChoice and only acted on when the positive button runs onMenuConfirm.
     */
    public void showMenuDialog() {

        androidx.appcompat.app.AlertDialog.Builder builder = new  androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle("Menu");
        String[] menuName;
        switch (NovelConfig.language) {
            case "en":
                menuName = NovelConfig.menuItemsEn.clone();
                break;
            case "zh":
                menuName = NovelConfig.menuItemsZh.clone();
                break;
            default:
                menuName = NovelConfig.menuItems.clone();
                break;

        }

        menuName[2] = menuName[2] + " (" + selectedCount + ")";
        menuName[3] = menuName[3] + " (Max 20)";



        builder.setSingleChoiceItems(menuName, menuChoice, (dialog, choice) -> {
            onMenuChoice(dialog, choice);
        });

        builder.setPositiveButton(R.string.trien_khai, (dialog, which) -> {
            onMenuConfirm(dialog, which);
        });

        builder.setNegativeButton("Huỷ", (dialog, id) -> {
            dialog.cancel();
        });
        builder.show();
    }
    /**
     * Asks for a voice before a download. A pick is saved at once by onVoiceChosen, and OK runs
     * downloadSelected with isStream passed through: false from menu choice 2, true from choice 3.
     */
    public void showDownloadDialog(boolean isStream) {

        androidx.appcompat.app.AlertDialog.Builder builder = new  androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.chon_giong_doc); // Set the title
        String[] menuName;
        switch (NovelConfig.language) {
            case "en":
                menuName = NovelConfig.voiceNamesEn.clone();
                break;
            case "zh":
                menuName = NovelConfig.voiceNamesZh.clone();
                break;
            default:
                menuName = NovelConfig.voiceNames.clone();
                break;

        }
        builder.setSingleChoiceItems(menuName, NovelConfig.voiceIndex, (dialog, which) -> {
            onVoiceChosen(dialog, which);
        });

        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            onDownloadConfirmed(isStream, dialog, which);
        });

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {

            dialog.cancel();
        });

        builder.show();
    }
    /**
     * Gives the active cursor to the adapter and writes the mode to NovelConfig.playingOffline;
     * onResume and markPlayedUpTo compare that value with isOfflineMode. The highlighted row
     * becomes the saved position of that mode.
     */
    public void refreshAdapter() {
        Cursor currentCursor =  isOfflineMode ? offlineCursor : onlineCursor;
        this.adapter.swapCursor(currentCursor,isOfflineMode);
        NovelConfig.playingOffline=isOfflineMode;
        Integer scrollPosition = 0;
        scrollPosition = (isOfflineMode ? offlinePosition : onlinePosition);

        adapter.setPlayingPosition(scrollPosition);

        updateFilterButtons();
    }
    /**
     * Rebuilds both chips on each call, labelled like "Online: 42" from the two cursors' row
     * counts, which are 0 while a cursor is null. The active mode's chip gets selectedIndex 1 and
     * the filled style. In offline mode that is index 1.
     */
    public void updateFilterButtons() {
        int onlineCount = 0;
        int offlineCount = 0;

        if(onlineCursor!=null) {
            onlineCount = onlineCursor.getCount();
        }
        if(offlineCursor!=null) {
            offlineCount = offlineCursor.getCount();
        }

        if (filterItems.isEmpty() ) {
            filterItems.add(new FilterOption("voice", "Online", String.valueOf(onlineCount)));
            filterItems.add(new FilterOption("voice", "Offline", String.valueOf(offlineCount)));

        } else {
            filterItems.get(0).setValue(String.valueOf(onlineCount));
            filterItems.get(1).setValue(String.valueOf(offlineCount));
        }
        filterItems.get(0).setSelectedIndex(isOfflineMode ? 0 : 1);
        filterItems.get(1).setSelectedIndex(isOfflineMode ? 1 : 0);


        // Clears the old chips so repeated refreshes don't stack new ones beside them.
        voiceFilterWrapper.removeAllViews();
        // Common LayoutParams and styles
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(10, 10, 10, 10); // left, top, right, bottom

        // Create a TextView for each choice dynamically and add it to the wrapper
        for (FilterOption choice : filterItems) {
            TextView option = new TextView(getActivity());
            // The tag carries the FilterOption that filterClickListener reads back.
            option.setTag(choice);
            option.setText(choice.getLabel()+": "+choice.getValue()); // Set label as text
            option.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16); // Set text size
            option.setLayoutParams(params);
            if(choice.getSelectedIndex()==1) {
                option.setTextColor(Color.parseColor("#FFFFFF"));
                option.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corner_selected));
            }
            else {
                option.setTextColor(Color.parseColor("#6b9876"));
                option.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corner));
            }
            option.setOnClickListener(filterClickListener); // Set click listener

            voiceFilterWrapper.addView(option); // Add to wrapper
        }

    }


    /**
     * Any filter tap leaves select mode, empties the selection and the adapter's marked rows, and
     * reloads both lists. The mode comes from the label, so any label other than "Offline" means
     * online.
     */
    View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof TextView) {
                TextView clickedTextView = (TextView) v;
                FilterOption choice = (FilterOption)clickedTextView.getTag();
                isOfflineMode = choice.getLabel().equals("Offline");
                isSelectMode =false;
                selectedChapters.clear();
                selectedCount = 0;
                adapter.setDownloadingItems(new ArrayList<>());
                refreshList();
            }
        }
    };


    //endregion

    //region for menu dialog
    private void onMenuChoice(DialogInterface dialog, int which) {
        menuChoice = which;
    }
    /**
     * Acts on the stored menuChoice. 0 enters select mode; 1 also selects every row from
     * lastClickedPosition onward; 2 and 3 leave select mode and open the voice dialog with
     * isStream false or true; 4 hands the selection to addSelectedToPlaylist; 5 removes the recent
     * entry and fetches again.
     */
    private void onMenuConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        switch (menuChoice) {
            case 0:
                isSelectMode = true;
                break;
            case 1:
                menuChoice = 1;
                isSelectMode = true;
                selectFrom(lastClickedPosition);
                break;
            case 2:
                menuChoice = 0;
                isSelectMode = false;
                // With nothing selected, a snackbar explains and the switch ends; select mode is
                // already off and menuChoice is already back to 0.
                if(selectedCount<1)
                {
                    showSnackbar(getResources().getString(com.apps.trudio.R.string.choose_chapter_to_download));
                    break;
                }
                // Both download paths need a stored login cookie. The offline path (case 2) also
                // needs apiClient.getCount() to be zero or more.
                if(!dataStore.getHasCookieStored())
                {
                    showSnackbar(getResources().getString(com.apps.trudio.R.string.login_first));

                }
                else if(NovelConfig.apiClient.getCount() >= 0)
                {
                    showDownloadDialog(false);
                }
                else
                {
                    showSnackbar(getResources().getString(com.apps.trudio.R.string.not_enought_download_offline));
                }
                break;
            case 3:
                menuChoice = 0;
                isSelectMode = false;
                if(selectedCount<1)
                {
                    showSnackbar(getResources().getString(com.apps.trudio.R.string.choose_chapter_to_download));
                    break;
                }
                if(!dataStore.getHasCookieStored())
                {
                    showSnackbar(getResources().getString(com.apps.trudio.R.string.login_first));

                }
                else
                {
                    showDownloadDialog(true);
                }

                break;
            case 4:
                addSelectedToPlaylist();
                break;
            case 5:
                // The refetch ends in a status "2" that reloads both lists through onLoadStatus.
                dataStore.deleteRecent(novel.getTitle());
                loadCoverImages();
                break;
            default:

                break;
        }
    }
    /**
     * Sends the selection, together with chapters loaded while downloadMode is true, to
     * MainActivity.deleteChapters, then clears the selection and reloads both lists. Does nothing
     * when the fragment is detached or nothing is selected.
     */
    private void addSelectedToPlaylist() {
        if(!isAdded())
        {
            return;
        }
        if(selectedChapters.isEmpty())
        {
            return;
        }
        ArrayList savedChapters;
        dataStore.downloadMode = true;
        savedChapters = dataStore.loadChapters( novel);

        ((MainActivity)getActivity()).deleteChapters(selectedChapters,savedChapters);

        selectedChapters.clear();
        selectedCount=0;
        adapter.setDownloadingItems(selectedChapters);

        refreshList();

    }
    /**
     * Replaces the selection with every chapter from position to the cursor's last row, each
     * marked with setFavorite(true). For example, position 8 on 10 rows selects rows 8 and 9. Rows
     * that CursorMapper maps to null are skipped, so selectedCount can be below that span. A
     * position outside the cursor leaves the selection unchanged.
     */
    private void selectFrom(int position ) {
        Cursor cursor = isOfflineMode ? offlineCursor : onlineCursor;
        if (cursor == null || !cursor.moveToPosition(position))
            return;

        selectedChapters.clear();
        do {
            BookDetail chapter = CursorMapper.toChapter(
                    cursor,
                    cursor.getPosition(),
                    novel.getAuthor(),
                    isOfflineMode
            );

            if (chapter != null) {
                chapter.setFavorite(true);
                selectedChapters.add(chapter);
            }

        } while (cursor.moveToNext());

        selectedCount = selectedChapters.size();
        adapter.setDownloadingItems(selectedChapters);
    }
    /**
     * Hands the selection, the loaded chapters, the novel and isStream to
     * MainActivity.downloadChapters, then calls downloadNovel for the novel. The selection is then
     * cleared, but the lists are not reloaded.
     */
    private void downloadSelected(boolean isStream) {
        if(!isAdded())
        {
            return;
        }
        if(selectedChapters.isEmpty())
        {
            return;
        }

        ArrayList savedChapters;
        dataStore.downloadMode = true;
        savedChapters = dataStore.loadChapters( novel);
        ((MainActivity)getActivity()).downloadChapters(selectedChapters,savedChapters,novel,isStream);
        ((MainActivity)getActivity()).downloadNovel(novel);
        selectedChapters.clear();
        selectedCount=0;
        adapter.setDownloadingItems(selectedChapters);
    }

    /**
     * Applies and saves the voice under "choose_voice" as soon as it is picked, even if the dialog
     * is cancelled afterwards.
     */
    private void onVoiceChosen(DialogInterface dialog, int which) {
        NovelConfig.voiceIndex = which;
        dataStore.saveIntegerSetting("choose_voice",which);
    }
    private void onDownloadConfirmed(boolean isStream, DialogInterface dialog, int which) {
            downloadSelected(isStream);
    }
    //endregion

    //region for click item
    private void onItemClicked(int position) {
        if (position < 0)
            return;

        // Case 1: Normal playback mode
        if (!isSelectMode) {
            // Stop current playback if needed
            if (novelViewModel != null) {
                Boolean isPlaying = novelViewModel.getIsPlaying().getValue();
                if (Boolean.TRUE.equals(isPlaying) && NovelConfig.chapterPlayer != null) {
                    NovelConfig.chapterPlayer.stop();
                }
            }

            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.showInterstitialAd(getActivity(), new MainActivity.AdProceedCallback(){

                        @Override
                        public void proceed()
                        {
                            startPlayback(position);

                        }
                });


                return;
            }

            // Proceed directly if there is no activity
            startPlayback(position);
            return;
        }

        // Case 2: Selection mode for downloads
        Cursor cursor = isOfflineMode ? offlineCursor : onlineCursor;
        BookDetail clickedChapter = CursorMapper.toChapter(
                cursor,
                position,
                novel.getAuthor(),
                isOfflineMode
        );
        if (clickedChapter == null)
            return;
        lastClickedPosition = position;
        // Toggle logic
        boolean itemExists = false;
        for (int i = 0; i < selectedChapters.size(); i++) {
            BookDetail selectedChapter = selectedChapters.get(i);

            if (selectedChapter.getTitle().equals(clickedChapter.getTitle())) {
                itemExists = true;
                selectedChapters.remove(i);
                clickedChapter.setFavorite(false);
                break;
            }
        }

        if (!itemExists) {
            clickedChapter.setFavorite(true);
            selectedChapters.add(clickedChapter);
        }

        selectedCount = selectedChapters.size();
        adapter.setDownloadingItems(selectedChapters);
    }

    /**
     * The position is written to NovelConfig and the database before the cursor is checked, so a
     * position outside the cursor is still saved even though no service start follows. The active
     * cursor is stored in NovelConfig.chapterCursor. The service intent carries
     * NovelConfig.playingOffline, which refreshAdapter set to this fragment's mode.
     */
    private void startPlayback(int position) {

        NovelConfig.playSource = "novel";
        NovelConfig.playPosition =position;
        novelViewModel.updateCurrentPlayNovel(novel);
        dataStore.updateCurrentPlayPos(novel,isOfflineMode,position);

        Cursor cacheCursor = isOfflineMode ? offlineCursor : onlineCursor;
        if (cacheCursor == null || !cacheCursor.moveToPosition(position))
            return;
        NovelConfig.chapterCursor = cacheCursor;

        BookDetail playingChapter = CursorMapper.toChapter(
                isOfflineMode ? offlineCursor : onlineCursor,
                position,
                novel.getAuthor(),
                isOfflineMode
        );

        if (isOfflineMode) {
            offlinePosition=position;
        }
        else
        {
            onlinePosition=position;
        }
        if(adapter!=null)
            adapter.setPlayingPosition(position);

        Intent intent = new Intent(getActivity(), PlayerService.class);
        intent.setAction("com.apps.trudio.action.ACTION_FIRST");
        if(novel!=null) {
            intent.putExtra("com.apps.trudio.extra.NOVEL_ID", novel.getTitle());

            intent.putExtra("com.apps.trudio.extra.START_POSITION", NovelConfig.playPosition);
            intent.putExtra("com.apps.trudio.extra.IS_OFFLINE", NovelConfig.playingOffline);
            intent.putExtra("com.apps.trudio.extra.USE_PLAYPOS_PLAYSERVICE_IF_NEED",false);
            intent.putExtra("com.apps.trudio.listener", ((MainActivity)getActivity()).playerResultReceiver);
            getActivity().startService(intent);
            ((MainActivity)getActivity()).trackMenuSelect("play_mp3",novel.getCover() + " at " + position);
            ((MainActivity)getActivity()).updateTrackInfo(playingChapter.getUrl(),playingChapter.getStatus(),position + 1,cacheCursor.getCount(),playingChapter.getThumbnail(),novel.getCoverPath(),"cat");
            ((MainActivity)getActivity()).loadFavoriteState();
        }
        else
            Toast.makeText(getActivity(), "No novel selected to play.", Toast.LENGTH_SHORT).show();
    }
    /**
     * Anchors to the activity's content view, so it needs the fragment to be attached to an
     * activity.
     */
    public void showSnackbar(String message) {
        View rootView = getActivity().findViewById(android.R.id.content);
        Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
    }
    //endregion

}
