/*
 * Builds every row in code as a plain TextView, with no layout file: bold, padded titles for
 * groups and centred, padded chips with margins for options. Binding a chip reads its FilterOption
 * from the FilterGroup by child index, paints it through showState and installs a click handler
 * that flips the option's selectedIndex between 0 and 1. The FilterOption objects are the shared
 * state: the handler changes them in place and then rebinds every row, so each chip repaints from
 * its option's new value.
 */
package app.filter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.trudio.R;
import expandable.ExpandableRecyclerViewAdapter;
import expandable.ExpandableGroup;
import expandable.ChildViewHolder;
import expandable.GroupViewHolder;

import java.util.ArrayList;

import app.model.FilterOption;

/**
 * Lists the filter groups as full-width headers (view type 2) and, under each expanded group, its
 * options as chips; tapping a header opens or closes the group, tapping a chip toggles the option.
 */
public class FilterAdapter extends ExpandableRecyclerViewAdapter<FilterAdapter.GroupHolder, FilterAdapter.OptionHolder> {

    /**
     * The list goes unchecked to the expandable base adapter, but onBindChildViewHolder casts each
     * group to FilterGroup, so it must hold FilterGroup items.
     */
    public FilterAdapter(ArrayList groups) {
        super(groups);
    }

    @Override
    public GroupHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        TextView title = new TextView(parent.getContext());
        title.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Sizes are given in dp and turned into pixels, e.g. 12 dp at density 2.0 is 24 px of
        // padding.
        int pad = dp(parent, 12);
        title.setPadding(pad, pad, pad, pad);
        title.setTypeface(null, Typeface.BOLD);
        return new GroupHolder(title);
    }

    @Override
    public OptionHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        TextView chip = new TextView(parent.getContext());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = dp(parent, 4);
        params.setMargins(margin, margin, margin, margin);
        chip.setLayoutParams(params);
        int pad = dp(parent, 8);
        chip.setPadding(pad, pad, pad, pad);
        chip.setGravity(Gravity.CENTER);
        return new OptionHolder(chip);
    }

    @Override
    public void onBindGroupViewHolder(GroupHolder holder, int flatPosition, ExpandableGroup<?> group) {
        holder.title.setText(group.getTitle());
    }

    @Override
    public void onBindChildViewHolder(OptionHolder holder, int flatPosition, ExpandableGroup<?> group, int childIndex) {
        FilterGroup filterGroup = (FilterGroup) group;
        FilterOption option = filterGroup.getOptions().get(childIndex);
        holder.chip.setText(option.getLabel());
        showState(holder.chip, option);
        // The listener captures this bind's option and group, and each rebind replaces it, so a
        // recycled chip always acts on the option it now shows.
        holder.chip.setOnClickListener(view -> {
            if (option.getSelectedIndex() == 0) {
                // A single-choice group drops its other choice first.
                if (!filterGroup.multiSelect) {
                    // Example: with A chosen and B tapped in a single-choice group, this loop sets
                    // A to 0 and the next step sets B to 1, leaving exactly one choice.
                    for (FilterOption other : filterGroup.getOptions())
                        other.setSelectedIndex(0);
                }
                option.setSelectedIndex(1);
            } else {
                option.setSelectedIndex(0);
            }
            // Every row is rebound rather than only this one, because a single-choice tap also
            // changes other chips in the group.
            notifyDataSetChanged();
        });
    }

    /**
     * The same colours as the novel list's filter chips: a chosen excluded category has black text,
     * any other chosen option white text.
     */
    private static void showState(TextView chip, FilterOption option) {
        // Only selectedIndex 1 counts as chosen; any other value gets the unchosen background and
        // green text.
        if (option.getSelectedIndex() == 1) {
            chip.setBackground(ContextCompat.getDrawable(chip.getContext(), R.drawable.rounded_corner_selected));
            chip.setTextColor(Color.parseColor(option.getType().equals("novel_not_category") ? "#000000" : "#FFFFFF"));
        } else {
            chip.setBackground(ContextCompat.getDrawable(chip.getContext(), R.drawable.rounded_corner));
            chip.setTextColor(Color.parseColor("#6b9876"));
        }
    }

    private static int dp(ViewGroup parent, int value) {
        // Rounds to the nearest pixel: 4 dp at density 1.5 gives 6 px.
        return Math.round(value * parent.getResources().getDisplayMetrics().density);
    }

    public static class GroupHolder extends GroupViewHolder {
        final TextView title;

        public GroupHolder(TextView view) {
            super(view);
            title = view;
        }
    }

    public static class OptionHolder extends ChildViewHolder {
        final TextView chip;

        public OptionHolder(TextView view) {
            super(view);
            chip = view;
        }
    }
}
