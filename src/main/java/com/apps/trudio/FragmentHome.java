/*
 * Builds the home screen as one vertical list of sections read from the local novel database, each
 * a title row followed by a row of novels. A refresh turns on the swipe spinner, loads the
 * sections on a new thread, and posts the result back to the main thread. There it replaces the
 * contents of the list the adapter reads. Tapping a novel goes through the activity's
 * interstitial-ad callback before a NovelTabFragment is added over the hidden home fragment. The
 * options menu either opens a language picker, which rebuilds the database for the chosen language
 * and relaunches the splash activity, or replaces this screen with the novel search list.
 */
package com.apps.trudio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.HomeSectionAdapter;
import app.model.ItemList;
import app.model.NovelItem;
import app.model.TextValue;
import app.novel.ui.NovelTabFragment;
import app.util.NovelConfig;
import app.util.NovelDatabaseHelper;

import java.io.IOException;
import java.util.ArrayList;

public class FragmentHome extends Fragment {
    private RecyclerView recyclerView;
    private HomeSectionAdapter homeAdapter;
    /**
     * The same list object is handed to HomeSectionAdapter, so it is changed in place and never
     * reassigned; only showSections, on the main thread, alters it.
     */
    private ArrayList sections = new ArrayList();
    private NovelDatabaseHelper dataStore;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Bound to the main looper, so runnables posted from the loader thread run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Displays the sections in the provided list and stops the refreshing animation.
     */
    private void showSections(ArrayList sectionList) {
        // Clear and addAll keep the adapter's reference valid; notifyDataSetChanged is needed
        // because the whole list may differ.
        sections.clear();
        sections.addAll(sectionList);
        homeAdapter.notifyDataSetChanged();
        // The spinner stops even when no section was found and the list ends up empty.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Loads the different home sections and posts them to the main thread.
     */
    private void loadSections(Context context) {
        // Runs on the thread started by refreshSections, with the context it took while attached,
        // since the fragment may be gone by now. Sections are built in a local list so the
        // shared list is only touched on the main thread. Null or empty results are skipped, so an
        // empty store yields no sections. Order is fixed: recent, favourites, popular, recent
        // updates.
        ArrayList tempSections = new ArrayList();
        
        ArrayList recentlyPlayed = dataStore.loadNovels("recent_novel");
        if (recentlyPlayed != null && !recentlyPlayed.isEmpty()) {
            // Each non-empty group adds two rows, a TextValue header and then an ItemList. With
            // only favourites stored, the result is [favourites header, favourites list].
            tempSections.add(new TextValue(context.getString(R.string.recently_played)));
            tempSections.add(new ItemList(recentlyPlayed));
        }
        
        ArrayList favourites = dataStore.loadNovels("fav_novel");
        if (favourites != null && !favourites.isEmpty()) {
            tempSections.add(new TextValue(context.getString(R.string.novel_fav)));
            tempSections.add(new ItemList(favourites));
        }
        
        ArrayList popular = dataStore.loadNovels("home_popular");
        if (popular != null && !popular.isEmpty()) {
            tempSections.add(new TextValue(context.getString(R.string.recently_add)));
            tempSections.add(new ItemList(popular));
        }
        
        ArrayList recentUpdates = dataStore.loadNovels("recent_update_novel");
        if (recentUpdates != null && !recentUpdates.isEmpty()) {
            tempSections.add(new TextValue(context.getString(R.string.novel_recent_add)));
            tempSections.add(new ItemList(recentUpdates));
        }
        
        handler.post(() -> showSections(tempSections));
    }

    /**
     * Called when the user selects a language from the dialog.
     */
    private void onLanguageChosen(DialogInterface dialog, int which) {
        // which is the tapped index in languageNames: 1 gives "en", 2 gives "zh", and 0 or any
        // other index gives "vn".
        switch (which) {
          case 1:
            NovelConfig.language = "en";
            break;
          case 2:
            NovelConfig.language = "zh";
            break;
          default:
            NovelConfig.language = "vn";
            break;
        }

        // An IOException from prepareDatabase is only printed, and runMigrations still runs
        // afterwards.
        NovelDatabaseHelper store = new NovelDatabaseHelper(getActivity());
        // The language text is set before prepareDatabase and runMigrations run on this fresh
        // helper.
        store.setLanguageText(NovelConfig.language);
        try {
          store.prepareDatabase();
        } catch (IOException e) {
          e.printStackTrace();
        }
        store.runMigrations();
        NovelConfig.languageDialogClosed = true;
        // A MAIN/LAUNCHER intent for SplashActivity starts the app's entry flow again with the new
        // language.
        Intent mainIntent = new Intent(getActivity(), SplashActivity.class);
        mainIntent.setAction("android.intent.action.MAIN");
        mainIntent.addCategory("android.intent.category.LAUNCHER");
        getActivity().startActivity(mainIntent);
      }

    /**
     * Reloads section data in the background.
     */
    private void refreshSections() {
        // Used both for the first load in onCreateView and for swipe-to-refresh.
        refreshLayout.setRefreshing(true);
        Context context = requireContext().getApplicationContext();
        // Each refresh starts its own thread. Overlapping refreshes each post a full replacement,
        // so the last one posted decides what is shown.
        new Thread(() -> loadSections(context))
    .start();
    }

    /**
     * Shows a dialog to select a language and reloads the app when one is chosen.
     */
    private void showLanguageDialog() {
        // Cleared while the dialog is open; the Cancel button or a language choice sets it back to
        // true.
        NovelConfig.languageDialogClosed = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(requireActivity().getResources().getString(R.string.choose_language));
        // The dialog gets a copy of languageNames; the tapped index goes to onLanguageChosen.
        builder.setItems(NovelConfig.languageNames.clone(), (dialog, which) -> onLanguageChosen(dialog, which));
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            NovelConfig.languageDialogClosed = true;
            dialog.cancel();
        });
        builder.show();
    }

    /**
     * Opens the chapter fragment for the given novel.
     */
    private void showChapterFragment(NovelItem novel) {
        FragmentManager fragmentManager = getParentFragmentManager();
        Fragment chapterFragment = new NovelTabFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putParcelable("currentNovel", novel);
        chapterFragment.setArguments(bundle);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The home fragment is found by its tag and hidden, not removed. Popping the back-stack
        // entry shows it again under the same tag.
        transaction.hide(getParentFragmentManager().findFragmentByTag(getResources().getString(R.string.home)));
        transaction.add(R.id.fragment, chapterFragment, getResources().getString(R.string.chapter_by_novel));
        transaction.addToBackStack(getResources().getString(R.string.chapter_by_novel));
        transaction.commit();
    }

    /**
     * Invoked when a novel is selected; the chapters open through the activity's callback.
     */
    private void onNovelClicked(NovelItem novel) {
        // Skips the click once the fragment is detached; otherwise the activity is cast to
        // MainActivity for the ad.
        if (getActivity() == null) {
            return;
        }
        ((MainActivity) getActivity()).showInterstitialAd(getActivity(), new MainActivity.AdProceedCallback() {
            @Override
            public void proceed() {
                // The chapter screen opens only when the activity calls proceed on this callback.
                showChapterFragment(novel);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.base, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home_single_recycler, container, false);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        dataStore = new NovelDatabaseHelper(getActivity());
        refreshLayout = root.findViewById(R.id.swipe_refresh_layout);
        recyclerView = root.findViewById(R.id.recyclerView_home);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        homeAdapter = new HomeSectionAdapter(getActivity(), sections, novel -> onNovelClicked(novel));
        recyclerView.setAdapter(homeAdapter);
        // Loads the sections each time the view is created; later reloads come from the swipe
        // listener.
        refreshSections();
        refreshLayout.setOnRefreshListener(() -> refreshSections());
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            showLanguageDialog();
            return true;
        } else if (id != R.id.action_search) {
            return super.onOptionsItemSelected(item);
        } else {
            FragmentNovel searchFragment = new FragmentNovel();
            ((MainActivity) requireActivity()).replaceFragment(searchFragment, getResources().getString(R.string.novels), getParentFragmentManager());
            return true;
        }
    }
}
