/*
 * Builds an advanced-filter screen and hands the chosen filter to a novel list fragment. The
 * screen is a three-column grid of collapsible groups of filter options, plus keyword and tag text
 * fields. On creation it either restores the groups passed in its arguments or fetches categories
 * over HTTP on a background task. That task adds four fixed option groups, then one include and
 * one exclude group built from the categories. Once groups exist, setupAdapter binds them, sets up
 * the grid and expands each group holding a selected option. The apply button sends the groups and
 * text under the same keys this fragment reads back from its arguments.
 */
package app.novel.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.filter.FilterAdapter;
import app.filter.FilterGroup;
import app.model.FilterOption;
import app.model.TitledPair;
import app.util.ApiHelper;
import app.util.NovelConfig;

import expandable.ExpandableListPosition;

import com.apps.trudio.FragmentNovel;
import com.apps.trudio.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterFragment extends androidx.fragment.app.Fragment {

    /**
     * One TitledPair per category in the server response, in response order.
     */
    ArrayList categories = new ArrayList();
    /**
     * Category options keyed novel_category; they become the include group.
     */
    ArrayList includedItems = new ArrayList();
    /**
     * Category options keyed novel_not_category, built from the same categories as the include
     * group.
     */
    ArrayList excludedItems = new ArrayList();
    /**
     * Groups shown by the adapter and sent on apply. They are replaced wholesale when the
     * arguments carry currentFilter. Otherwise the task appends them: the four fixed groups first,
     * then include, then exclude.
     */
    ArrayList<FilterGroup> filterGroups = new ArrayList<>();

    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    /**
     * Stays null until setupAdapter runs, which is why the clear button and the span lookup check
     * it.
     */
    FilterAdapter adapter;

    com.google.android.material.textfield.TextInputEditText tagsInput, keywordsInput;

    /**
     * Filled only from the arguments; apply reads the keyword field itself rather than this field.
     */
    String searchQuery = "";
    String searchTags = "";

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        View root = layoutInflater.inflate(R.layout.fragment_filter_advance, viewGroup, false);

        tagsInput = root.findViewById(R.id.editText_tags);
        keywordsInput = root.findViewById(R.id.editText_keywords);
        recyclerView = root.findViewById(R.id.recyclerView_cat_filter);
        Button clearButton = root.findViewById(R.id.btn_clean_filter);
        // Options holding any selected index other than 1 keep it. The adapter check covers a
        // click made before the categories have loaded.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < filterGroups.size(); i++) { // Reset every option in state 1 back to 0
                    for (int j = 0; j < filterGroups.get(i).getItems().size(); j++) {
                        FilterOption opt = filterGroups.get(i).getItems().get(j);
                        if (opt.getSelectedIndex() == 1)
                            opt.setSelectedIndex(0);
                    }
                }
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });

        Button applyButton = root.findViewById(R.id.btn_apply_filter);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentNovel novelFragment = new FragmentNovel();
                FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                // Sends the live group list, so each option's selected index travels with it to
                // the novel list.
                bundle.putParcelableArrayList("currentFilter", filterGroups);
                bundle.putString("search_query", keywordsInput.getText().toString());
                // searchTags is refreshed from the field at click time before it goes into the
                // bundle.
                searchTags = tagsInput.getText().toString();
                bundle.putString("search_tags", searchTags);
                novelFragment.setArguments(bundle);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // The transaction hides the fragment tagged with the advance filter string, replaces
                // the container with the novel list under the novels tag and commits.
                fragmentTransaction.hide(getParentFragmentManager().findFragmentByTag(getResources().getString(R.string.advance_filter))).replace(R.id.fragment, novelFragment, getResources().getString(R.string.novels)).commit();
            }
        });

        // The network load runs both with no arguments and with arguments that lack currentFilter.
        // A text field is filled only when its key is present, so a bundle without search_query
        // leaves the keyword field empty.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("currentFilter")) {
                filterGroups = bundle.getParcelableArrayList("currentFilter");
                // Needs recyclerView, so it must stay after the findViewById calls above.
                setupAdapter();
            } else
                new LoadFilterTask().execute(NovelConfig.urlCategories);

            if (bundle.containsKey("search_query")) {
                searchQuery = bundle.getString("search_query", "");
                keywordsInput.setText(searchQuery);
            }
            if (bundle.containsKey("search_tags")) {
                searchTags = bundle.getString("search_tags", "");
                tagsInput.setText(searchTags);
            }

        } else {
            new LoadFilterTask().execute(NovelConfig.urlCategories);
        }

        return root;
    }

    /**
     * Order matters: the adapter must exist before the span lookup reads it, and before
     * expandSelectedGroups calls toggleGroup on it.
     */
    public void setupAdapter() {
        adapter = new FilterAdapter(filterGroups);
        recyclerView.setAdapter(adapter);

        // Setting Layout manager
        setupLayoutManager();

        // Expanding the required items
        expandSelectedGroups();
    }

    public void setupLayoutManager() {
        // Three columns: a group header spans the full row and each option takes one cell. A group
        // with five options therefore fills a header row, then a row of three options and a row of
        // two.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Before an adapter exists, every position is given the full row.
                if (adapter == null)
                    return 3;
                // View type 2 takes the full row, all others one cell
                return (adapter.getItemViewType(position) != ExpandableListPosition.GROUP) ? 1 : 3;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
    }

    /**
     * For each group, the first option with selected index 1 triggers one toggleGroup call. The
     * break keeps a group with several selected options to that single call. Groups without a
     * selected option are left as they are.
     */
    public void expandSelectedGroups() {
        for (int i = 0; i < filterGroups.size(); i++) {
            for (int j = 0; j < filterGroups.get(i).getItems().size(); j++) {
                if (filterGroups.get(i).getItems().get(j).getSelectedIndex() == 1) {
                    adapter.toggleGroup(filterGroups.get(i));
                    break;
                }
            }
        }
    }

    /**
     * Reports success as "1" and any failure as "0". The groups are built on the worker thread and
     * bound to the view only in onPostExecute.
     */
    private class LoadFilterTask extends AsyncTask<String, Long, String> {

        @Override
        protected void onPreExecute() {
            if (!isAdded())
                return;
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String[] urls) {
            String data;
            try {
                // Making a request to url and getting response
                data = ApiHelper.httpGet(urls[0], 20000);
                JSONObject jsonObject = new JSONObject(data);
                // A response without this array throws JSONException, and the task returns "0".
                JSONArray jsonArray = jsonObject.getJSONArray("TRUYENAUDIOCV_MP3");
                // These four groups go in before the category array is read, so they come first.
                // If parsing fails later, they stay in filterGroups while only the failure toast
                // is shown.
                addUpdatedAtGroup();
                addViewsGroup();
                addChapterNumberGroup();
                addNovelStatusGroup();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject arrayObj = jsonArray.getJSONObject(i);
                    // An entry missing cid or category_name aborts the whole load with "0", not
                    // just that entry.
                    String cat_id = arrayObj.getString("cid"), cat_name = arrayObj.getString("category_name");

                    TitledPair pair = new TitledPair(cat_id, cat_name);
                    categories.add(pair);

                    // Each category yields two options with the same name and id. For example, cid
                    // "5" named X gives novel_category/X/5 for the include group and
                    // novel_not_category/X/5 for the exclude group.
                    FilterOption inc = new FilterOption("novel_category", cat_name, cat_id);
                    includedItems.add(inc);

                    FilterOption exc = new FilterOption("novel_not_category", cat_name, cat_id);
                    excludedItems.add(exc);
                }
                FilterGroup groupIncluded = new FilterGroup(getString(R.string.loc_theo_danh_muc), includedItems);
                filterGroups.add(groupIncluded);

                FilterGroup groupExcluded = new FilterGroup(getString(R.string.loc_ko_theo_danh_muc), excludedItems);
                filterGroups.add(groupExcluded);

                return "1";
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only after one of the catches above has fired.
            return "0";
        }

        @Override
        protected void onPostExecute(String result) {
            // The task can finish after the fragment is detached; this guard then skips
            // getResources and setupAdapter.
            if (!isAdded())
                return;
            if (result.equals("1"))
                setupAdapter();
            else
                Toast.makeText(getActivity(), getResources().getString(R.string.server_no_conn), Toast.LENGTH_SHORT).show();
            super.onPostExecute(result);
        }

        /**
         * Unlike the other three fixed groups, this one keeps FilterGroup's default multiSelect.
         */
        public void addChapterNumberGroup() {
            ArrayList groupChapterNumberItems = FilterOption.optionsFor("chapter_number");
            FilterGroup groupChapterNumber = new FilterGroup(getString(R.string.loc_theo_so_chuong), groupChapterNumberItems);
            filterGroups.add(groupChapterNumber);
        }

        public void addNovelStatusGroup() {
            ArrayList groupStatusItems = FilterOption.optionsFor("novel_status");
            FilterGroup groupStatusNovel = new FilterGroup(getString(R.string.loc_theo_trang_thai), groupStatusItems);
            groupStatusNovel.multiSelect = false;
            filterGroups.add(groupStatusNovel);
        }

        public void addUpdatedAtGroup() {
            ArrayList groupSortUpdatedAtItems = FilterOption.optionsFor("sort_updated_at");
            FilterGroup groupSortUpdatedAt = new FilterGroup(getString(R.string.xep_theo_thoi_gian_cap_nhat), groupSortUpdatedAtItems);
            groupSortUpdatedAt.multiSelect = false;
            filterGroups.add(groupSortUpdatedAt);
        }

        public void addViewsGroup() {
            ArrayList groupSortViewsItems = FilterOption.optionsFor("sort_views");
            FilterGroup groupSortViews = new FilterGroup(getString(R.string.xep_theo_luot_xem), groupSortViewsItems);
            groupSortViews.multiSelect = false;
            filterGroups.add(groupSortViews);
        }
    }
}
