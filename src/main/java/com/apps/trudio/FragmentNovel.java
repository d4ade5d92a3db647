/*
 * Shows a paged, searchable list of novels with a debounced search box, removable chips for the
 * keyword, filter options and tags, and a toggle between a one-column list and a three-column
 * grid. The query, tags and filter list are kept in fields here, restored from saved state or
 * arguments in onCreateView, and pushed into SearchViewModel once onViewCreated has created it.
 * The view model's PagingData goes to NovelAdapter, whose load states drive the empty, loading,
 * error and tag-warning views. Tapping a novel or opening the filter screen hides this fragment
 * and adds another on the back stack, passing the current state in a Bundle.
 */
package com.apps.trudio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapters.NovelAdapter;
import app.download.SearchViewModel;
import app.filter.FilterGroup;
import app.model.FilterOption;
import app.model.NovelItem;
import app.novel.ui.FilterFragment;
import app.novel.ui.NovelTabFragment;
import app.util.NovelConfig;
import app.util.NovelDatabaseHelper;
import app.util.RecyclerItemClickListener;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.paging.LoadState;
import androidx.paging.CombinedLoadStates;
import androidx.paging.PagingData;

public class FragmentNovel extends Fragment {

    /**
     * Created with the fragment, so it posts to the Looper of the constructing thread; it is used
     * only to delay searches, and searchRunnable keeps the pending one so the next keystroke can
     * cancel it.
     */
    private final Handler handler = new Handler();
    private Runnable searchRunnable;
    /**
     * An option counts as active when its selectedIndex is 1; that flag decides which chips are
     * drawn and what buildFilterQuery emits.
     */
    private ArrayList<FilterGroup> filters = new ArrayList<>();
    private String searchQuery = "";
    private String searchTags = "";
    /**
     * Only read here: it is passed to NovelTabFragment, and openAdvanceFilter does nothing while
     * it is true.
     */
    private Boolean downloadMode = false;

    private NovelAdapter adapter;
    private TextView emptyView;
    private TextView tagWarningView; // View cho cảnh báo tag
    private RecyclerView categoryList;
    private NovelDatabaseHelper downloader;
    private FloatingActionButton switchViewButton;
    private SharedPreferences prefs;
    private boolean compactView = false;
    private GridLayoutManager layoutManager;
    /**
     * Holds novel titles, not ids, of novels already handed to saveNovels, so each title is saved
     * at most once per fragment instance.
     */
    private Set addedNovelIds = new HashSet<>();
    private SearchViewModel viewModel;

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem mSearch = menu.findItem(R.id.menu_search);
        MenuItem mFilter = menu.findItem(R.id.menu_filter);
        if (mSearch != null) mSearch.setVisible(false);
        if (mFilter != null) mFilter.setVisible(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_novel, container, false);
        prefs = getActivity().getSharedPreferences("trudio_settings", Context.MODE_PRIVATE);
        compactView = prefs.getBoolean("is_compact_view", false);
        downloader = new NovelDatabaseHelper(getActivity());
        emptyView = rootView.findViewById(R.id.empty_view);
        switchViewButton = rootView.findViewById(R.id.fab_switch_view);
        tagWarningView = rootView.findViewById(R.id.tv_warning_tags); // Khởi tạo tagWarningView

        // Saved state wins over arguments, so a recreated fragment keeps the user's latest query
        // instead of the one it was opened with; both bundles use the keys that
        // onSaveInstanceState and openAdvanceFilter write.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("search_query", "");
            searchTags = savedInstanceState.getString("search_tags", "");
            filters = savedInstanceState.getParcelableArrayList("currentFilter");
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                // Each key is checked on its own, so a missing key leaves the field at its default
                // of an empty string or empty list.
                if (bundle.containsKey("currentFilter")) {
                    filters = bundle.getParcelableArrayList("currentFilter");
                }
                if (bundle.containsKey("search_query")) {
                    searchQuery = bundle.getString("search_query", "");
                }
                if (bundle.containsKey("search_tags")) {
                    searchTags = bundle.getString("search_tags", "");
                }
            }
        }

        EditText editTextSearch = rootView.findViewById(R.id.editText_search);
        // The text is set before the watcher is added, so restoring it does not schedule a search.
        editTextSearch.setText(searchQuery);
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Debounce: every edit cancels the pending search and schedules a new one 500 ms
                // later, so typing "abc" quickly runs a single search for "abc" half a second
                // after the last key.
                if (searchRunnable != null) {
                    handler.removeCallbacks(searchRunnable);
                }
                // The Editable belongs to the EditText and toString runs only when the delay ends,
                // so the search uses the text as it is at that moment.
                searchRunnable = () -> search(editable.toString());
                handler.postDelayed(searchRunnable, 500);
            }
        });

        editTextSearch.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard search action and the button search at once; search() cancels any
            // pending debounced run, so the same query is not sent twice.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String keywords = editTextSearch.getText().toString();
                search(keywords);
                return true;
            }
            return false;
        });

        ImageButton buttonSearch = rootView.findViewById(R.id.button_search);
        buttonSearch.setOnClickListener(v -> {
            String keywords = editTextSearch.getText().toString();
            search(keywords);
        });

        ImageButton buttonFilter = rootView.findViewById(R.id.button_filter);
        buttonFilter.setOnClickListener(v -> openAdvanceFilter());

        refreshFilterChips(rootView);

        categoryList = rootView.findViewById(R.id.recyclerView_cat);
        // Starts with one column; updateLayoutMode below sets the real span count from
        // compactView.
        layoutManager = new GridLayoutManager(getActivity(), 1);
        categoryList.setLayoutManager(layoutManager);
        categoryList.setHasFixedSize(true);
        adapter = new NovelAdapter(new NovelAdapter.NovelDiffCallback());
        categoryList.setAdapter(adapter);

        // Must run after layoutManager, adapter and switchViewButton are assigned, since it
        // touches all three.
        updateLayoutMode();
        switchViewButton.setOnClickListener(v -> toggleCompactView());

        // getNovel can return null for the position, in which case the tap is ignored; otherwise
        // the loaded novels are marked before leaving the list.
        RecyclerItemClickListener onItemTouchListener = new RecyclerItemClickListener(getActivity(), (view, position) -> {
            NovelItem novelItem = adapter.getNovel(position);
            if (novelItem != null) {
                markDisplayedNovels();

                NovelConfig.navigationPending = true;

                FragmentManager fragmentManager = getParentFragmentManager();
                Fragment fragment = new NovelTabFragment();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Bundle args = new Bundle();
                args.putBoolean("isDownloadMode", downloadMode);
                args.putParcelable("currentNovel", novelItem);
                fragment.setArguments(args);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Hiding the list by its tag and adding the detail in R.id.fragment on the back
                // stack means Back removes the detail and shows this list again with its state
                // intact.
                transaction.hide(getParentFragmentManager().findFragmentByTag(getResources().getString(R.string.novels)));
                transaction.add(R.id.fragment, fragment, getResources().getString(R.string.chapter_by_novel));
                transaction.addToBackStack(getResources().getString(R.string.chapter_by_novel));
                transaction.commit();
            }
        });
        categoryList.addOnItemTouchListener(onItemTouchListener);

        // Without this the options menu callbacks above and below are not called for this
        // fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The filter item is hidden in onCreateOptionsMenu but still handled; the download item
        // only shows a toast.
        if (item.getItemId() == R.id.menu_filter) {
            openAdvanceFilter();
            return true;
        } else if (item.getItemId() == R.id.menu_download) {
            Toast.makeText(getContext(), "Download mode is currently disabled in this version.", Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the chips from the current fields every time the fragment comes back, for example
     * after the filter screen is popped.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.novels));
        }
        View rootView = getView();
        refreshFilterChips(rootView);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same keys that onCreateView reads back.
        outState.putString("search_query", searchQuery);
        outState.putString("search_tags", searchTags);
        outState.putParcelableArrayList("currentFilter", filters);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to this fragment, so it outlives a configuration change; only non-empty values
        // are pushed, leaving the view model's own values otherwise.
        viewModel = new ViewModelProvider(this).get(SearchViewModel.class);
        if (!searchQuery.isEmpty()) {
            viewModel.setQuery(searchQuery);
        }
        if (!searchTags.isEmpty()) {
            viewModel.setTags(searchTags);
        }
        if (filters.size() > 0) {
            viewModel.setFilterQuery(buildFilterQuery());
        }

        // Observed with the view's lifecycle so results stop arriving once the view is destroyed;
        // the adapter is new each onCreateView, so one load-state listener is attached per
        // adapter.
        viewModel.getSearchResults().observe(getViewLifecycleOwner(), pagingData -> submitPagingData((PagingData<NovelItem>) pagingData));
        adapter.addLoadStateListener(loadStates -> updateLoadState((CombinedLoadStates) loadStates));
    }

    private void submitPagingData(PagingData<NovelItem> pagingData) {
        // The Paging library ties this submission to the view lifecycle, and a later submitData
        // replaces the previous PagingData.
        adapter.submitData(getViewLifecycleOwner().getLifecycle(), pagingData);
    }

    private Unit updateLoadState(CombinedLoadStates loadStates) {
        // Empty means the refresh finished without error and no rows arrived; the Loading and
        // Error branches below run after this and override the visibility, so their order matters.
        boolean isEmpty = loadStates.getRefresh() instanceof LoadState.NotLoading && adapter.getItemCount() == 0;
        categoryList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        if (isEmpty) {
            emptyView.setText(R.string.khong_co_du_lieu);
        }

        LoadState state = loadStates.getRefresh();
        // The tag warning appears only while a refresh is loading and the searchTags field is not
        // blank; onTagClicked does not change that field, so the warning follows the tags the
        // fragment was opened with.
        if (state instanceof LoadState.Loading) {
            // Ẩn/hiện tagWarningView dựa trên lựa chọn tag
            if (searchTags != null && !searchTags.trim().isEmpty()) {
                tagWarningView.setText("Tìm theo Tag sẽ mất nhiều thời gian để tìm kiểm hơn so với tìm kiếm theo danh mục.\nSearching by tags will take more time than searching by category.");
                tagWarningView.setVisibility(View.VISIBLE);
            } else {
                tagWarningView.setVisibility(View.GONE);
            }
            emptyView.setText(getResources().getString(R.string.downloading));
            emptyView.setVisibility(View.VISIBLE);
            categoryList.setVisibility(View.GONE);
        } else {
            tagWarningView.setVisibility(View.GONE); // Ẩn khi không còn loading
        }

        // Each Error refresh state reported shows the error text and a toast.
        if (state instanceof LoadState.Error) {
            categoryList.setVisibility(View.GONE);
            emptyView.setText(getResources().getString(R.string.error));
            emptyView.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(), getResources().getString(R.string.server_no_conn), Toast.LENGTH_SHORT).show();
        }

        // Novels are marked only once the refresh has settled with rows, so partial loads are not
        // recorded.
        if (state instanceof LoadState.NotLoading && adapter.getItemCount() > 0) {
            markDisplayedNovels();
        }

        // Returns null because the listener requires a Unit return value and nothing uses
        // it.
        return null;
    }

    /**
     * Cancels the pending debounced run, stores the query, sends it to the view model if it exists
     * yet, and rebuilds the chips so the keyword chip appears, or disappears for a blank query.
     */
    private void search(String query) {
        if (searchRunnable != null) {
            handler.removeCallbacks(searchRunnable);
        }
        searchQuery = query;
        if (viewModel != null) {
            viewModel.setQuery(query);
        }
        View rootView = getView();
        if (rootView != null) {
            refreshFilterChips(rootView);
        }
    }

    /**
     * The choice is saved under "is_compact_view" before relayout, and every loaded row is rebound
     * so it picks up the view type set in updateLayoutMode.
     */
    private void toggleCompactView() {
        compactView = !compactView;
        prefs.edit().putBoolean("is_compact_view", compactView).apply();
        updateLayoutMode();
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    /**
     * Compact mode uses three columns with adapter view type 2; the normal mode uses one column
     * with view type 1.
     */
    private void updateLayoutMode() {
        if (compactView) {
            layoutManager.setSpanCount(3);
            adapter.setViewType(2);
            switchViewButton.setImageResource(R.drawable.ic_switch_view);
        } else {
            layoutManager.setSpanCount(1);
            adapter.setViewType(1);
            switchViewButton.setImageResource(R.drawable.ic_view_module);
        }
    }

    /**
     * Finds the option by reference identity with the chip's tag, flips its selectedIndex between
     * 0 and 1, restyles the chip and sends a rebuilt query; a deselected chip stays on screen
     * until refreshFilterChips runs, since that method only draws selected options.
     */
    private final View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                FilterOption filterObject = (FilterOption) view.getTag();
                for (int i = 0; i < filters.size(); i++) {
                    for (int j = 0; j < filters.get(i).getOptions().size(); j++) {
                        FilterOption filterOption = filters.get(i).getOptions().get(j);
                        if (filterObject == filterOption) {
                            if (filterOption.getSelectedIndex() == 0) {
                                filterOption.setSelectedIndex(1);
                                textView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corner_selected));
                                // Options of type "novel_not_category" get black text on the
                                // selected background, all others white.
                                if (filterObject.getType().equals("novel_not_category")) {
                                    textView.setTextColor(Color.parseColor("#000000"));
                                } else {
                                    textView.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            } else {
                                filterOption.setSelectedIndex(0);
                                textView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corner));
                                textView.setTextColor(Color.parseColor("#6b9876"));
                            }
                        }
                    }
                }
                viewModel.setFilterQuery(buildFilterQuery());
            }
        }
    };

    /**
     * Clears the wrapper and adds chips in order: keyword, one per selected filter option, then
     * tags; all share one LayoutParams whose margins and padding are in pixels while text size is
     * in dp.
     */
    public void refreshFilterChips(View rootView) {
        if (rootView == null) return;

        LinearLayout wrapper = rootView.findViewById(R.id.available_filter_wrapper);
        wrapper.removeAllViews();
        ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(5, 5, 10, 5);

        // A blank query gets no chip; tapping the chip clears the search.
        if (searchQuery != null && !searchQuery.trim().isEmpty()) {
            TextView textView = new TextView(getActivity());
            textView.setText("Keyword: " + searchQuery);
            textView.setTag("search_query");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            int paddingLeftAndRight = 15;
            int paddingTopAndBottom = 5;
            textView.setPadding(paddingLeftAndRight, paddingTopAndBottom, paddingLeftAndRight, paddingTopAndBottom);
            textView.setLayoutParams(lp);
            int filter_text = Color.parseColor("#FFFFFF");
            textView.setTextColor(filter_text);
            textView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corner_selected));
            textView.setOnClickListener(view -> clearSearch(view));
            wrapper.addView(textView);
        }

        for (int i = 0; i < filters.size(); i++) {
            for (int j = 0; j < filters.get(i).getOptions().size(); j++) {
                FilterOption filterOption = filters.get(i).getOptions().get(j);
                if (filterOption.getSelectedIndex() == 1) {
                    TextView textView = new TextView(getActivity());
                    textView.setTag(filterOption);
                    textView.setText(filterOption.getLabel());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    int paddingLeftAndRight = 15;
                    int paddingTopAndBottom = 5;
                    textView.setPadding(paddingLeftAndRight, paddingTopAndBottom, paddingLeftAndRight, paddingTopAndBottom);
                    textView.setLayoutParams(lp);
                    // Excluded-category options are drawn struck through with black text.
                    if (filterOption.getType().equals("novel_not_category")) {
                        textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        int filter_text = Color.parseColor("#000000");
                        textView.setTextColor(filter_text);
                    } else {
                        int filter_text = Color.parseColor("#FFFFFF");
                        textView.setTextColor(filter_text);
                    }
                    textView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corner_selected));
                    textView.setOnClickListener(filterClickListener);
                    wrapper.addView(textView);
                }
            }
        }

        // The tags chip starts selected; tapping it toggles the tag search off and on rather than
        // removing the chip.
        if (searchTags != null && !searchTags.trim().isEmpty()) {
            TextView textView = new TextView(getActivity());
            textView.setText("Tags: " + searchTags);
            textView.setTag(searchTags);
            textView.setSelected(true);
            styleFilterChip(textView);
            textView.setOnClickListener(this::onTagClicked);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            int paddingLeftAndRight = 15;
            int paddingTopAndBottom = 5;
            textView.setPadding(paddingLeftAndRight, paddingTopAndBottom, paddingLeftAndRight, paddingTopAndBottom);
            textView.setLayoutParams(lp);
            wrapper.addView(textView);
        }
    }

    /**
     * Sends the chip's tag string to the view model when selected and an empty string when not;
     * the searchTags field is left unchanged, so saved state and the filter screen still carry the
     * original tags.
     */
    private void onTagClicked(View view) {
        view.setSelected(!view.isSelected());
        if (view.isSelected()) {
            String tagQuery = (String) view.getTag();
            viewModel.setTags(tagQuery);
        } else {
            viewModel.setTags("");
        }
        styleFilterChip((TextView) view);
    }

    /**
     * Selected chips lose the strike-through and get the selected background with white text;
     * unselected ones are struck through on the plain background with the same text color that
     * deselected filter chips use.
     */
    private void styleFilterChip(TextView textView) {
        if (textView.isSelected()) {
            textView.setPaintFlags(textView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            textView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corner_selected));
            int filter_text = Color.parseColor("#FFFFFF");
            textView.setTextColor(filter_text);
        } else {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            textView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corner));
            int filter_text = Color.parseColor("#6b9876");
            textView.setTextColor(filter_text);
        }
    }

    /**
     * Resets the query in the field, the view model and the search box; setText("") also fires the
     * TextWatcher, so a debounced search with the same empty query runs 500 ms later.
     */
    private void clearSearch(View view) {
        searchQuery = "";
        if (viewModel != null) {
            viewModel.setQuery(searchQuery);
        }
        if (getView() != null) {
            EditText editTextSearch = getView().findViewById(R.id.editText_search);
            if (editTextSearch != null) {
                editTextSearch.setText("");
            }
        }
        refreshFilterChips(getView());
    }

    /**
     * Options are visited group by group; the first selected option of a type appends
     * "&type=value" and later ones of that type append ",value", so two "genre" options 3 and 5
     * followed by "status" 1 give "&genre=3,5&status=1"; with nothing selected the result is
     * empty.
     */
    public String buildFilterQuery() {
        StringBuilder params = new StringBuilder("");
        for (int i = 0; i < filters.size(); i++) {
            for (int j = 0; j < filters.get(i).getOptions().size(); j++) {
                FilterOption filterOption = filters.get(i).getOptions().get(j);
                if (filterOption.getSelectedIndex() == 1) {
                    if (!params.toString().contains(filterOption.getType())) {
                        params.append("&");
                        params.append(filterOption.getType());
                        params.append("=");
                        params.append(filterOption.getValue());
                    } else {
                        params.append(",");
                        params.append(filterOption.getValue());
                    }
                }
            }
        }
        return params.toString();
    }

    /**
     * Passes the filter list only when it is non-empty, plus query and tags under the keys this
     * fragment reads, then hides the list and adds the filter screen on the back stack.
     */
    public void openAdvanceFilter() {
        if (downloadMode) return;

        NovelConfig.navigationPending = true;

        FragmentManager fragmentManager = getParentFragmentManager();
        Fragment advanceFragment = new FilterFragment();
        Bundle args = new Bundle();
        if (!filters.isEmpty()) {
            args.putParcelableArrayList("currentFilter", filters);
        }
        args.putString("search_query", searchQuery);
        args.putString("search_tags", searchTags);
        advanceFragment.setArguments(args);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.hide(getParentFragmentManager().findFragmentByTag(getResources().getString(R.string.novels)));
        transaction.add(R.id.fragment, advanceFragment, getResources().getString(R.string.advance_filter));
        transaction.addToBackStack(getResources().getString(R.string.advance_filter));
        transaction.commit();
    }

    /**
     * Takes the items loaded so far, skipping null entries; every novel not yet finished is set
     * finished in memory, and those whose title is not yet in addedNovelIds are saved in one
     * batch, so a novel already finished is never saved here.
     */
    public void markDisplayedNovels() {
        List<NovelItem> currentNovels = adapter.snapshot().getItems();
        if (currentNovels == null || currentNovels.isEmpty()) {
            return;
        }

        ArrayList<NovelItem> novelsToSave = new ArrayList<>();
        for (NovelItem novel : currentNovels) {
            if (novel != null && !novel.isFinished()) {
                novel.setFinished(true);
                if (!addedNovelIds.contains(novel.getTitle())) {
                    addedNovelIds.add(novel.getTitle());
                    novelsToSave.add(novel);
                }
            }
        }

        if (!novelsToSave.isEmpty()) {
            viewModel.saveNovels(novelsToSave);
        }
    }
}
