/*
 * Shows a list of NovelItem values as compact cards, each titled with its getAuthor text and
 * showing its cover loaded by Picasso, with the app icon as placeholder. A tap on a card passes
 * that card's item to the OnNovelClickListener given at construction; with a null listener, taps
 * do nothing.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.trudio.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import app.model.NovelItem;

public class HomeNovelAdapter extends RecyclerView.Adapter{
    private List<NovelItem> novels;
    private Context context;
    private OnNovelClickListener listener;
    public interface OnNovelClickListener {
        void onNovelClick(NovelItem novel);
    }
    public HomeNovelAdapter(Context context, List novels,OnNovelClickListener listener) {

        this.context = context;
        this.novels = novels;
        this.listener = listener;
    }
    private void onItemClick(HomeViewHolder holder,View view) {
        if (listener != null) {
            // The position is read at tap time, so a card that has moved since binding still
            // reports its current item.
            listener.onNovelClick(novels.get(holder.getAdapterPosition()));
        }
    }
    @Override
    public int getItemCount() {
        return novels.size();
    }
    @Override
    public HomeNovelAdapter.HomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View librarylayout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_novel_card_home_compact, parent, false);
        return new HomeViewHolder(librarylayout);
    }
    public void bindNovel(HomeViewHolder holder, int position)
    {

        holder.title.setText(novels.get(position).getAuthor());
        Picasso.get().load(novels.get(position).getCoverPath()).placeholder(R.mipmap.app_icon).into(holder.cover);
        // Each bind replaces the card's click listener, so a recycled card never keeps its old
        // handler.
        holder.itemView.setOnClickListener(view -> onItemClick(holder,view));

    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindNovel((HomeViewHolder)holder,position);
    }
    public class HomeViewHolder extends RecyclerView.ViewHolder
    {
        public TextView title;
        public ImageView cover;
        public HomeViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.textView_novel_title_compact);
            cover = view.findViewById(R.id.imageView_novel_cover_compact);
        }
    }
}
