/*
 * Shows paged NovelItem values in one of two layouts chosen for the whole list. The full card
 * shows tags, stats and a chapter count; the compact card shows title, cover and rank. The paging
 * library supplies the items and uses NovelDiffCallback to decide which rows changed. Rows are
 * numbered from 1 by adapter position, and covers load through Picasso with the app icon as both
 * placeholder and fallback.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.trudio.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import androidx.paging.PagingDataAdapter;
import app.model.NovelItem;

public class NovelAdapter extends PagingDataAdapter {



    private int viewType = 1; // 1 = full card layout, anything else = compact layout
    public NovelAdapter(androidx.recyclerview.widget.DiffUtil.ItemCallback diffCallback) {
        super(diffCallback);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports the same type, so all rows share one layout.
        return viewType;
    }

    // Method to switch between layouts dynamically
    public void setViewType(int viewType) {
        // Nothing is notified here, so rows already on screen keep their old holder type until the
        // adapter is refreshed or attached again.
        this.viewType = viewType;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        NovelItem item = (NovelItem)getItem(position);
        // Paged items can be null placeholders that have not loaded yet; such a row is left as it
        // was.
        if (item == null) return;

        // Decide which binding to use based on the view type
        if (holder.getItemViewType() == 1) {
            // Full card layout
            NovelCardViewHolder vh = (NovelCardViewHolder) holder;
            vh.title.setText(item.getAuthor()!=null?item.getAuthor():"");
            vh.author.setText(item.getUrl()!=null?(item.getUrl()):"");

            //Tags
            ArrayList<String> tags = item.getTags();
            if (tags != null) {
                ArrayList<String> processedTags = new ArrayList<>();
                // Tags are trimmed, null or blank ones are dropped, and each is prefixed with "#":
                // [" a ", "", "b"] gives "#a #b".
                for (String tag : tags) {
                    if (tag != null && !tag.trim().isEmpty()) {
                        processedTags.add("#" + tag.trim());
                    }
                }
                vh.tags.setText(String.join(" ", processedTags));
            } else {
                vh.tags.setText("");
            }



            vh.rating.setText(item.getTranslator()!=null?item.getTranslator():"");
            vh.ratingCount.setText(item.getGenres()!=null?item.getGenres():"");
            vh.views.setText(item.getPublisher()!=null?item.getPublisher():"");
            // A null subtitle counts as "0". A subtitle of "12" becomes "12 " followed by the
            // localized chapters string.
            String chapters = item.getSubtitle()!=null?(item.getSubtitle()):"0";
            chapters+=" "+holder.itemView.getContext().getString(R.string.chapters);
            vh.chapters.setText(chapters);
            // Numbering is one-based, so position 0 shows "1".
            vh.index.setText(String.valueOf(position + 1));

            if (item.getThumbPath() != null && !item.getThumbPath().isEmpty()) {
                Picasso.get().load(item.getThumbPath()).fit().centerCrop().placeholder(R.mipmap.app_icon).into(vh.cover);
            } else {
                // Setting the icon directly keeps a recycled card from showing a previous novel's
                // cover.
                vh.cover.setImageResource(R.mipmap.app_icon);
            }
        } else {
            // Compact layout
            CompactViewHolder vh = (CompactViewHolder) holder;
            vh.title.setText(
                    item.getAuthor() != null ? item.getAuthor() : ""
            );
            vh.index.setText(String.valueOf(position + 1));

            // Load the cover image
            if (item.getThumbPath() != null && !item.getThumbPath().isEmpty()) {
                Picasso.get().load(item.getThumbPath()).fit().centerCrop().placeholder(R.mipmap.app_icon).into(vh.cover);
            } else {
                vh.cover.setImageResource(R.mipmap.app_icon);
            }
        }
    }


    public static class NovelCardViewHolder extends RecyclerView.ViewHolder {

        TextView title,
                author,
                tags,
                rating,
                ratingCount,
                views,
                chapters,
                index;
        ImageView cover;
        public NovelCardViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.textView_novel_title);
            author = view.findViewById(R.id.textView_novel_author);
            tags = view.findViewById(R.id.textView_novel_tags);
            rating = view.findViewById(R.id.textView_novel_rating);
            ratingCount = view.findViewById(R.id.textView_novel_rating_count);
            views = view.findViewById(R.id.textView_novel_views);
            chapters = view.findViewById(R.id.textView_novel_chapters);
            cover = view.findViewById(R.id.imageView_novel_cover);
            index = view.findViewById(R.id.textView_novel_index);
        }
    }


    public static class CompactViewHolder extends RecyclerView.ViewHolder {
        TextView title, index;
        ImageView cover;

        public CompactViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.textView_novel_title_compact);
            cover = view.findViewById(R.id.imageView_novel_cover_compact);
            index = view.findViewById(R.id.textView_novel_index);
        }
    }
    // Creates the card or compact view holder depending on the view type
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_novel_card, parent, false);
            return new NovelCardViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_novel_card_compact, parent, false);
            return new CompactViewHolder(view);
        }
    }


    public NovelItem getNovel(int position) {
        // Can return null for a placeholder. Like onBindViewHolder, it goes through getItem, which
        // paging counts as an access that may load nearby pages.
        return (NovelItem) getItem(position);
    }

    public static class NovelDiffCallback extends androidx.recyclerview.widget.DiffUtil.ItemCallback {
        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return sameContent((NovelItem) oldItem, (NovelItem) newItem);
        }
        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            return sameId((NovelItem) oldItem, (NovelItem) newItem);
        }
        // Custom logic to compare id
        public boolean sameId(NovelItem oldItem, NovelItem newItem) {
            // The title serves as the row's identity, so both items need a non-null title, and two
            // items with the same title are treated as the same row.
            return oldItem.getTitle().equals(newItem.getTitle());
        }
        // Custom logic to compare content
        public boolean sameContent(NovelItem oldItem, NovelItem newItem) {
            // Each field below is compared null-safely: two nulls match, and a single null never
            // matches. When all eight fields are equal, paging skips rebinding the row; a change
            // in any one of them rebinds it.
            if (oldItem == null || newItem == null) return false;

            boolean sameAuthor = (oldItem.getAuthor() != null) ? oldItem.getAuthor().equals(newItem.getAuthor()) : newItem.getAuthor() == null;
            boolean sameThumb = (oldItem.getThumbPath() != null) ? oldItem.getThumbPath().equals(newItem.getThumbPath()) : newItem.getThumbPath() == null;
            boolean sameUrl = (oldItem.getUrl() != null) ? oldItem.getUrl().equals(newItem.getUrl()) : newItem.getUrl() == null;
            boolean sametags = (oldItem.getTags() != null) ? oldItem.getTags().equals(newItem.getTags()) : newItem.getTags() == null;
            boolean sameTranslator = (oldItem.getTranslator() != null) ? oldItem.getTranslator().equals(newItem.getTranslator()) : newItem.getTranslator() == null;
            boolean sameGenres = (oldItem.getGenres() != null) ? oldItem.getGenres().equals(newItem.getGenres()) : newItem.getGenres() == null;
            boolean samePublisher = (oldItem.getPublisher() != null) ? oldItem.getPublisher().equals(newItem.getPublisher()) : newItem.getPublisher() == null;
            boolean sameTotalChapters = (oldItem.getSubtitle() != null) ? oldItem.getSubtitle().equals(newItem.getSubtitle()) : newItem.getSubtitle() == null;


            return sameAuthor && sameThumb && sameUrl&&sametags&&sameTranslator&&sameGenres&&samePublisher&&sameTotalChapters;
        }
    }

}
