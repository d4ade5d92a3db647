/*
 * Builds a vertical home screen from a mixed list of sections. Each TextValue becomes a title row,
 * and every other element is treated as an ItemList and shown as a horizontal row of novel cards.
 * The click listener is passed unchanged to each inner HomeNovelAdapter, so taps on any card reach
 * the same handler.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.trudio.R;

import java.util.List;

import app.model.ItemList;
import app.model.TextValue;

public class HomeSectionAdapter extends RecyclerView.Adapter
{
    private final Context context;
    private final List sections;
    private final HomeNovelAdapter.OnNovelClickListener listener;
    public HomeSectionAdapter(Context context, List sections, HomeNovelAdapter.OnNovelClickListener listener) {

        this.context = context;
        this.sections = sections;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }
    @Override
    public int getItemViewType(int position)
    {
        // Type 0 is a title row. Every non-TextValue element gets type 1 and must be an ItemList,
        // or the cast in onBindViewHolder fails.
        if(sections.get(position) instanceof TextValue)
        {
            return 0;
        }
        else
        {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder.getItemViewType()==0)
        {
            TitleViewHolder titleHolder=(TitleViewHolder)holder;
            TextValue title=(TextValue)sections.get(position);
            titleHolder.titleView.setText(title.getValue());
        }
        else
        {
            ListViewHolder listHolder=(ListViewHolder)holder;
            ItemList model=(ItemList) sections.get(position);
            // Set horizontal LinearLayoutManager for RecyclerView

            listHolder.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // A new layout manager and a new inner adapter are made on every bind, so a recycled
            // row always shows the current section's items and its scroll position is not kept.
            HomeNovelAdapter itemAdapter = new HomeNovelAdapter(context, model.getItems(), listener);
            // Set adapter for RecyclerView
            listHolder.recyclerView.setAdapter(itemAdapter);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) { // Title type
            View view = inflater.inflate(R.layout.layout_home_title, parent, false);
            return new TitleViewHolder(view);
        } else { // List type
            View view = inflater.inflate(R.layout.layout_recyclerview, parent, false);
            return new ListViewHolder(view);
        }
    }

    static class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TitleViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.textView_home_title);
        }
    }

    static class ListViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recyclerView;
        ListViewHolder(View view) {
            super(view);
            // The inflated layout's root view must itself be a RecyclerView for this cast to hold.
            recyclerView = (RecyclerView) view;
        }
    }
}
