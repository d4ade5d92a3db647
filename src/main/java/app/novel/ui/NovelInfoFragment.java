/*
 * Shows one novel's details. The novel comes from the "currentNovel" argument; cached extra
 * details from NovelDatabaseHelper are merged in and bound at once. When nothing is cached and the
 * network is up, NovelViewModel fetches the details; its LiveData later rebinds them through
 * setNovel and reports failure through showConnectionError. A heart button adds or removes the
 * novel in the favorites table, keyed by title. bindNovel depends on the TextViews found in
 * onCreateView, so it can only run after that lookup.
 */
package app.novel.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.apps.trudio.MainActivity;
import com.apps.trudio.R;
import com.squareup.picasso.Picasso;

import app.download.NovelViewModel;
import app.model.NovelItem;
import app.util.ApiHelper;
import app.util.NovelConfig;
import app.util.NovelDatabaseHelper;

import java.util.ArrayList;

public class NovelInfoFragment extends Fragment {

    /**
     * Begins as the argument copy, is replaced by the copy merged from the store, and is replaced
     * again whenever the view model posts a novel.
     */
    NovelItem novel;
    Boolean isDownloadMode = false;

    TextView nameView;
    TextView authorView;
    TextView statusView;
    TextView latestChapterView;
    TextView updatedAtView;
    TextView rateView;
    TextView pointView;
    TextView viewsView;
    TextView translateView;
    TextView summaryView;
    TextView tagsView;
    ImageView favButton;

    private NovelViewModel viewModel;

    private NovelDatabaseHelper store;
    /**
     * Static accessor that the favorite click listener uses to reach the store.
     */
    static NovelDatabaseHelper getStore(NovelInfoFragment fragment) {
        return fragment.store;
    }
    /**
     * The view model posts true when fetching the details failed; only then is the toast shown.
     */
    private void showConnectionError(Boolean loadFailed) {
        if (loadFailed) {
            Toast.makeText(requireContext(), getResources().getString(R.string.server_no_conn), Toast.LENGTH_SHORT).show();
        }
    }
    private void setNovel(NovelItem novel) {
        // Null posts are ignored, so the novel already on screen stays bound.
        if (null == novel) return;
        this.novel = novel;
        bindNovel();
    }
    private void clearState() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_novel_info, container, false);
        // Expects arguments holding both "isDownloadMode" and "currentNovel", as NovelTabFragment
        // supplies them.
        isDownloadMode = getArguments().getBoolean("isDownloadMode");
        novel = getArguments().getParcelable("currentNovel");

        store = new NovelDatabaseHelper(requireContext());
        ((MainActivity)requireContext()).getSupportActionBar().setTitle(this.novel.getAuthor());

        // For a cover path containing "/18/", the title becomes "REMOVED" and the bare layout is
        // returned. No views are looked up and no view model is observed, so bindNovel is never
        // reached for such novels.
        if (novel.getCoverPath().contains("/18/")) {
            ((MainActivity)requireContext()).getSupportActionBar().setTitle("REMOVED");
            return rootView;
        }

        ImageView coverImg = (ImageView) rootView.findViewById(R.id.novelInfo_coverImg);
        // Loads the thumbnail path, not the cover path, scaled to fit the view, with the app icon
        // as placeholder. A failed load is only logged.
        Picasso.get()
                .load(novel.getThumbPath())
                .fit()
                .placeholder(R.mipmap.app_icon)
                .into(coverImg, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("Picasso", "Error loading image: " + novel.getThumbPath(), e);
                    }
                });

        nameView = (TextView) rootView.findViewById(R.id.novelInfo_novelName);
        authorView = (TextView) rootView.findViewById(R.id.novelInfo_authorName);
        statusView = (TextView) rootView.findViewById(R.id.novelInfo_novelStatus);
        latestChapterView = (TextView) rootView.findViewById(R.id.novelInfo_novelLastestChapterName);
        updatedAtView = (TextView) rootView.findViewById(R.id.novelInfo_novelUpdatedAt);
        rateView = (TextView) rootView.findViewById(R.id.novelInfo_numberRate);
        pointView = (TextView) rootView.findViewById(R.id.novelInfo_novelPoint);
        viewsView = (TextView) rootView.findViewById(R.id.novelInfo_novelViews);
        translateView = (TextView) rootView.findViewById(R.id.novelInfo_novelIsTranslate);
        summaryView = (TextView) rootView.findViewById(R.id.novelInfo_novelSummary);
        tagsView = (TextView) rootView.findViewById(R.id.novelInfo_novelTags);
        favButton = (ImageView) rootView.findViewById(R.id.novelInfo_btnFav);


        // Scoping the view model to this fragment keeps it across view re-creation. The view
        // lifecycle owner removes both observers when the view goes.
        viewModel = new ViewModelProvider(this).get(NovelViewModel.class);
        viewModel.getNovel().observe(getViewLifecycleOwner(), this::setNovel);
        viewModel.getLoadFailed().observe(getViewLifecycleOwner(), this::showConnectionError);

        // ic_heart_outline_white1 marks a favorite and ic_heart_outline_white a non-favorite, both
        // here and in the click handler.
        if (store.isInFavorite(novel.getTitle())) {
            favButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_heart_outline_white1, null));
        }
        else {
            favButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_heart_outline_white, null));
        }
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap asks the store again instead of keeping a flag, so the icon follows
                // what the database holds.
                if (getStore(NovelInfoFragment.this).isInFavorite(novel.getTitle())) {
                    getStore(NovelInfoFragment.this).removeFavorite(novel.getTitle());
                    favButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_heart_outline_white, null));
                }
                else {
                    // Favorites are stored as whole novel rows in the "fav_novel" table.
                    getStore(NovelInfoFragment.this).insertNovelIntoTable(novel, "fav_novel");
                    favButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_heart_outline_white1, null));
                }
            }
        });
        // An empty string means no extra details are cached for this title; only then is a fetch
        // considered.
        String additionalCratedAt = store.getAdditionalCreatedAt(this.novel.getTitle());

        Log.d("WebSocket", "Additional Info Cached at "+additionalCratedAt);
        // When offline with nothing cached, no fetch starts and the summary falls back to the
        // connect-to-load prompt.
        if (additionalCratedAt.isEmpty() && ApiHelper.isNetworkAvailable(requireContext()))
            viewModel.loadNovel(this.novel, store, NovelConfig.urlAdditionalData + this.novel.getTitle());
        // Reads the cache at once, right after any fetch is started. Fetched data arrives later
        // through setNovel.
        novel = store.loadAdditionalData(novel);
        bindNovel();

        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearState();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearState();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Copies model values into the views with the getters written here, for example the name view
     * from getAuthor and the author view from getUrl. A change to which value a view shows happens
     * in this mapping.
     */
    public void bindNovel() {
        nameView.setText(novel.getAuthor());
        authorView.setText(novel.getUrl());
        // A chapter end (novel_status) of 2 counts as finished; any other value shows as still being
        // written.
        statusView.setText(getString(novel.getChapterEnd() == 2 ? R.string.truyen_chu_da_hoan_thanh : R.string.truyen_chu_dang_viet));
        updatedAtView.setText(novel.getSourceName());
        // Concatenating with "" turns each value into its text form before setText.
        rateView.setText(""+novel.getGenres());
        pointView.setText(""+novel.getTranslator());
        viewsView.setText(""+novel.getPublisher());
        // A progress of 0 shows the convert label; any other value shows the translated label.
        translateView.setText(getString(novel.getProgress() == 0 ? R.string.truyen_convert : R.string.truyen_dich));
        String note = novel.getNote();
        // A null or empty note shows a prompt to go online and load more, instead of a blank
        // summary.
        if (note == null || note.isEmpty()) {
            summaryView.setText(getResources().getString(R.string.ket_noi_internet_de_tai_them));
        } else {
            summaryView.setText(novel.getNote());
        }

        // Joins the tags as "#tag", separated by single spaces. The delimiter starts empty, so
        // ["a","b"] gives "#a #b" with no leading space, and an empty list gives "".
        ArrayList<String> tags = novel.getTags();
        StringBuilder tagText = new StringBuilder();
        String delim = "";
        for (String tag : tags) {
            tagText.append(delim).append("#").append(tag);
            delim = " ";
        }
        tagsView.setText(tagText.toString());
        // An empty chapter name leaves the view's current text unchanged.
        if (!novel.getCurrentChapter().isEmpty()) latestChapterView.setText(novel.getCurrentChapter());
    }
}
