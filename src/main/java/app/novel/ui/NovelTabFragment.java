/*
 * Hosts a two-tab pager for one novel: an info page (NovelInfoFragment) and a chapter list page
 * (ChapterListFragment), which both receive the same bundle with "currentNovel" and
 * "isDownloadMode". The novel and mode come from saved state when there is any, otherwise from the
 * arguments, and onSaveInstanceState writes them back. The adapter is made in onAttach, filled and
 * attached in setupPager, and then setupTabIndicators gives the tabs that the pager produced their
 * custom views. A loading dialog is made lazily and dropped by dismissLoading when the view or the
 * fragment is destroyed.
 */
package app.novel.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.apps.trudio.ChapterListFragment;
import com.apps.trudio.MainActivity;
import com.apps.trudio.R;
import com.google.android.material.tabs.TabLayout;

import app.adapters.TabPagerAdapter;
import app.model.NovelItem;
import app.util.LoadingDialog;

public class NovelTabFragment extends Fragment {
    // --------var---------
    NovelItem novel;
    Boolean isDownloadMode = false;
    /**
     * Null until onCreateView makes it. dismissLoading sets it back to null, so a later view
     * creates a new dialog.
     */
    LoadingDialog loadingDialog;
    private TabPagerAdapter adapter;
    // Views
    private TabLayout tabLayout;
    private ViewPager viewPager;



    /**
     * Runs from onDestroyView and from onDestroy, while the fragment is still attached. It
     * dismisses only a showing dialog and only while the activity reports itself in the
     * foreground, and drops the reference either way.
     */
    private void dismissLoading() {
        MainActivity main = (MainActivity) requireContext();
        if (null != loadingDialog && loadingDialog.isShowing() && main.getForegroundState()) loadingDialog.dismiss();

        loadingDialog = null;
    }
    /**
     * Has to run after setupPager: getTabAt(0) and getTabAt(1) are non-null only once the two-page
     * adapter is on the pager that tabLayout follows.
     */
    private void setupTabIndicators() {
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        View tabOne = getLayoutInflater().inflate(R.layout.layout_tab_indicator, null);
        // Only the first indicator gets match-parent layout params.
        tabOne.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        View icon = tabOne.findViewById(R.id.icon);
        icon.setBackgroundResource(R.mipmap.home);
        TextView tabTitle = tabOne.findViewById(R.id.textView_tabTitle);
        tabTitle.setText(getString(R.string.info));
        tabLayout.getTabAt(0).setCustomView(tabOne);

        View tabTwo = getLayoutInflater().inflate(R.layout.layout_tab_indicator, null);
        icon = tabTwo.findViewById(R.id.icon);
        icon.setBackgroundResource(R.mipmap.server);
        tabTitle = tabTwo.findViewById(R.id.textView_tabTitle);
        tabTitle.setText(getString(R.string.chapters));
        tabLayout.getTabAt(1).setCustomView(tabTwo);
    }
    private void setupPager() {
        // When the fragment is not attached, no pages are built and no adapter is set.
        if (!isAdded()) return;
        Fragment infoFragment = new NovelInfoFragment();
        Fragment chapterFragment = new ChapterListFragment();
        // Both pages share this one Bundle instance.
        Bundle bundle = new Bundle();
        bundle.putParcelable("currentNovel", novel);
        bundle.putBoolean("isDownloadMode", isDownloadMode);
        infoFragment.setArguments(bundle);
        chapterFragment.setArguments(bundle);
        // The adapter, made in onAttach, outlives the view: a view made again while the fragment
        // stays attached reuses its two pages.
        if (adapter.getCount() == 0) {
            adapter.addFragment(infoFragment, getString(R.string.info));
            adapter.addFragment(chapterFragment, getString(R.string.chapters));
        }
        viewPager.setAdapter(adapter);
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The child fragment manager ties the pages to this fragment. With
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches resumed; the other
        // stops at started.
        adapter = new TabPagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state wins over arguments, so a re-created fragment keeps the novel it last saved.
        if (savedInstanceState != null) {
            this.isDownloadMode = savedInstanceState.getBoolean("isDownloadMode");
            this.novel = savedInstanceState.getParcelable("currentNovel");
        } else {
            this.isDownloadMode = getArguments().getBoolean("isDownloadMode");
            this.novel = getArguments().getParcelable("currentNovel");
        }
        View rootView = inflater.inflate(R.layout.fragment_novel_tab, container, false);
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(requireContext());
            loadingDialog.setMessage(getResources().getString(R.string.loading));
            loadingDialog.setProgress(0);
        }

        ((MainActivity)requireContext()).getSupportActionBar().setTitle(this.novel.getAuthor());
        viewPager = rootView.findViewById(R.id.viewpager);
        tabLayout = rootView.findViewById(R.id.tabs);
        // Linked before the adapter is set: the TabLayout rebuilds its tabs when setupPager
        // attaches the adapter, which gives setupTabIndicators its two tabs.
        tabLayout.setupWithViewPager(viewPager);

        setupPager();
        setupTabIndicators();
        setHasOptionsMenu(true);
        return rootView;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissLoading();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissLoading();
    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isDownloadMode", isDownloadMode);
        outState.putParcelable("currentNovel", novel);
    }
}
