/*
 * Shows a paged list of novels for one mode taken from the fragment arguments: "recent_novel",
 * "fav_novel", or by default "downloaded". The list is a grid of one or three columns, and the
 * choice is kept in shared preferences. onCreate fixes the mode and onCreateView builds the list
 * and applies the saved layout. onViewCreated then passes the mode to DownloadViewModel, feeds
 * each PagingData it emits into the adapter, and lets the adapter's load states toggle the empty
 * view. Tapping a row hides this screen's tagged fragment and adds a NovelTabFragment on the back
 * stack; onResume picks the action-bar title from the same mode.
 */
package com.apps.trudio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapters.NovelAdapter;
import app.download.DownloadViewModel;
import app.model.NovelItem;
import app.novel.ui.NovelTabFragment;
import app.util.NovelConfig;
import app.util.RecyclerItemClickListener;

import androidx.paging.CombinedLoadStates;
import androidx.paging.PagingData;

import kotlin.Unit;

public class FragmentFav extends Fragment {

  private NovelAdapter novelAdapter;
  private RecyclerView recyclerView;
  private DownloadViewModel viewModel;
  private GridLayoutManager gridLayoutManager;
  /**
   * Assigned only in onCreate, which runs before onCreateView and onViewCreated, so every view
   * callback sees a value.
   */
  private String novelMode;
  private android.widget.TextView emptyView;
  private FloatingActionButton switchViewButton;
  private android.content.SharedPreferences prefs;
  private boolean compactView = false; // true: three columns, false: one column

  private void onSwitchViewClicked(View v) {
    toggleCompactView();
  }

  private void onNovelClicked(View v, int pos) {
    NovelItem item = novelAdapter.getNovel(pos);

    // A null item from getNovel ends the click before the shared flag or any transaction is
    // touched.
    if (item == null) return;

    NovelConfig.isNestedScreen = Boolean.TRUE;

    FragmentManager fragmentManager = getParentFragmentManager();
    Fragment newFragment = new NovelTabFragment();
    FragmentTransaction transaction = fragmentManager.beginTransaction();

    // The bundle is attached before the mode check, yet the putBoolean in the else branch still
    // reaches the new fragment, because setArguments keeps this same Bundle object.
    Bundle bundle = new Bundle();
    bundle.putParcelable("currentNovel", item);
    newFragment.setArguments(bundle); // Set arguments
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

    // The mode decides which string tag goes into hide(). Every mode other than the two named ones,
    // including the default "downloaded", also puts the isDownloadMode flag into the bundle.
    if (novelMode.equals("recent_novel")) {
      transaction.hide(getParentFragmentManager().findFragmentByTag(getResources().getString(R.string.recently_played)));
    } else if (novelMode.equals("fav_novel")) {
      transaction.hide(getParentFragmentManager().findFragmentByTag(getResources().getString(R.string.novel_fav)));
    } else {
      bundle.putBoolean("isDownloadMode", true);
      transaction.hide(getParentFragmentManager().findFragmentByTag(getResources().getString(R.string.downloadNovel)));
    }

    // add rather than replace keeps the hidden list fragment alive underneath. Popping this
    // back-stack entry removes the chapter screen and shows the list again.
    transaction.add(R.id.fragment, newFragment, getResources().getString(R.string.chapter_by_novel));
    transaction.addToBackStack(getResources().getString(R.string.chapter_by_novel));
    transaction.commit();
  }

  private void bindNovels(PagingData data) {
    // The Lifecycle overload of submitData ties collection to the view lifecycle; each new
    // PagingData replaces the one being shown.
    novelAdapter.submitData(getViewLifecycleOwner().getLifecycle(), data);
  }

  /**
   * The empty view shows only when getRefresh() is a LoadState.NotLoading and the adapter holds no rows. In every
   * other state the list stays visible. Always returns null.
   */
  private Unit updateEmptyState(CombinedLoadStates loadStates) {
    // Example: a finished refresh with 0 rows hides the list and shows the message. A refresh
    // still loading, or a finished one with 5 rows, keeps the list shown.
    boolean isEndOfList =
        loadStates.getRefresh() instanceof androidx.paging.LoadState.NotLoading
            && novelAdapter.getItemCount() == 0;
    recyclerView.setVisibility(isEndOfList ? View.GONE : View.VISIBLE);
    emptyView.setVisibility(isEndOfList ? View.VISIBLE : View.GONE);
    if (isEndOfList) {
      emptyView.setText(R.string.khong_co_du_lieu);
    }
    return null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_list_novel, container, false);
    // Same file and key that toggleCompactView writes, so the layout choice carries over to new
    // instances of this screen.
    prefs = getActivity().getSharedPreferences("trudio_settings", android.content.Context.MODE_PRIVATE);
    compactView = prefs.getBoolean("is_compact_view", false);
    // This screen reuses the shared list layout but hides its filter and search controls.
    root.findViewById(R.id.button_filter).setVisibility(View.GONE);
    root.findViewById(R.id.available_filter_wrapper).setVisibility(View.GONE);
    root.findViewById(R.id.editText_search).setVisibility(View.GONE);
    root.findViewById(R.id.button_search).setVisibility(View.GONE);

    emptyView = root.findViewById(R.id.empty_view);
    recyclerView = root.findViewById(R.id.recyclerView_cat);
    switchViewButton = root.findViewById(R.id.fab_switch_view);
    // Starts with span count 1; applyViewMode then sets the real count, so it must run after the
    // adapter and the button exist.
    gridLayoutManager = new GridLayoutManager(getActivity(), 1);
    recyclerView.setLayoutManager(gridLayoutManager);
    recyclerView.setHasFixedSize(true);
    novelAdapter = new NovelAdapter(new NovelAdapter.NovelDiffCallback());
    recyclerView.setAdapter(novelAdapter);

    applyViewMode();

    switchViewButton.setOnClickListener(v -> onSwitchViewClicked(v));
    recyclerView.addOnItemTouchListener(
        new RecyclerItemClickListener(
            getActivity(), (v, pos) -> onNovelClicked(v, pos)));

    return root;
  }

  @Override
  public void onResume() {
    super.onResume();

    // now update the title
    if (getActivity() instanceof MainActivity) {
      // novelMode must be non-null here, as equals is called on it. It is assigned in onCreate.
      String title =
          novelMode.equals("recent_novel")
              ? getResources().getString(R.string.recently_played)
              : novelMode.equals("fav_novel")
                  ? getResources().getString(R.string.novel_fav)
                  : getResources().getString(R.string.downloadNovel);

      ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
    }
  }

  private void toggleCompactView() {
    compactView = !compactView;
    // apply() writes to disk in the background; the in-memory compactView is what applyViewMode
    // reads right after.
    prefs.edit().putBoolean("is_compact_view", compactView).apply();
    applyViewMode();
  }

  private void applyViewMode() {
    if (compactView) {
      // Compact mode
      gridLayoutManager.setSpanCount(3); // 3 items per row
      novelAdapter.setViewType(2);
      switchViewButton.setImageResource(R.drawable.ic_switch_view);
    } else {
      // Single column mode
      gridLayoutManager.setSpanCount(1); // 1 item per row
      novelAdapter.setViewType(1);
      switchViewButton.setImageResource(R.drawable.ic_view_module);
    }
    // Span count and view type change in place, so every existing row is marked changed to rebind
    // with the new type; with 0 items the range is empty.
    novelAdapter.notifyItemRangeChanged(0, novelAdapter.getItemCount());
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    viewModel = new ViewModelProvider(this).get(DownloadViewModel.class);
    // Depends on novelMode set in onCreate. Each emitted value is handed to bindNovels.
    viewModel.setMode(novelMode);
    viewModel.getModeLive().observe(getViewLifecycleOwner(), given -> bindNovels((PagingData) given));
    // The listener is added on each view creation and fires on every refresh, append or prepend
    // state change.
    novelAdapter.addLoadStateListener(given -> updateEmptyState((CombinedLoadStates) given));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // A bundle without a "mode" key falls back to "downloaded", the same as having no arguments.
      novelMode = getArguments().getString("mode", "downloaded");
    } else {
      novelMode = "downloaded";
    }
  }
}
