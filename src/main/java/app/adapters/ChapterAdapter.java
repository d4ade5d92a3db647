/*
 * Binds chapter rows from a database cursor into a list, turning each row into a chapter through
 * CursorMapper with the current novel name and downloaded-only flag. Each row gets a bold title
 * when it is marked or when its author field is non-empty. Its icon shows whether the chapter is
 * playing, downloading or idle. Callers keep this state current through swapCursor,
 * setPlayingPosition, setDownloadingItems and markPlayed, and each of these redraws the affected
 * rows.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.trudio.R;

import java.util.ArrayList;

import app.model.BookDetail;
import app.util.CursorMapper;
import app.util.NovelDatabaseHelper;

public class ChapterAdapter extends RecyclerView.Adapter
{
    private final Context context;
    private Cursor cursor;
    /**
     * Adapter position of the playing row; -1 matches no row, so no row shows the equalizer.
     */
    private int selectedPosition = -1;
    private String novelName="";
    private ArrayList<BookDetail> downloadingItems;
    private boolean downloadedOnly=false;
    /**
     * Positions are stored boxed as Integer, so contains(position) in bindChapter matches by
     * value.
     */
    private ArrayList markedPositions=new ArrayList<>();
    private NovelDatabaseHelper chapterHelper;

    public ChapterAdapter(Context context, Cursor cursor) {

        this.context = context;
        this.cursor = cursor;
        chapterHelper=new NovelDatabaseHelper(context);
        downloadingItems=new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        // With no cursor yet, the list is empty until swapCursor supplies one.
        if (cursor == null) {
            return 0;
        }
        return cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    public void markPlayed(int position)
    {
        // Duplicates are not checked, and a mark lasts until the next swapCursor.
        markedPositions.add(position);
        notifyItemChanged(position);
    }
    public void bindChapter(ChapterViewHolder holder, int position)
    {
        BookDetail chaptermodel=CursorMapper.toChapter(cursor,position,novelName,downloadedOnly);
        // A null mapping returns early, so a recycled row keeps whatever it showed before.
        if(chaptermodel==null)
        {
            return;
        }
        holder.title.setText(chaptermodel.getUrl());
        if(markedPositions.contains(position) || (chaptermodel.getAuthor() != null && !chaptermodel.getAuthor().isEmpty()))
        {
            // Bold keeps the current font family. The NORMAL branch passes null to fall back to
            // the default typeface, which also clears bold left over from a recycled row.
            holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD);
        }
        else
        {
            holder.title.setTypeface(null, Typeface.NORMAL);
        }
        if(selectedPosition==position)
        {
            holder.equalizerView.setVisibility(View.VISIBLE);
            holder.modeIcon.setImageResource(R.drawable.success);
        }
        else {
            holder.equalizerView.setVisibility(View.GONE);

            // A row counts as downloading when any downloading item has an equal title, e.g.
            // downloading titles ["A", "B"] make a row titled "B" show the download icon.
            boolean downloading = downloadingItems.stream().anyMatch(item -> item.getTitle().equals(chaptermodel.getTitle()));
            if (downloading)
            {
                holder.modeIcon.setImageResource(R.mipmap.download_hover);
            }
            else
            {
                holder.modeIcon.setImageResource(R.drawable.ic_play);
            }
        }
    }

    @Override
    public ChapterAdapter.ChapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View librarylayout = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_chapterlist, viewGroup, false);
        return new ChapterViewHolder(librarylayout);

    }

    public void setNovelName(String novelName)
    {
        this.novelName=novelName;
    }
    public void setDownloadingItems(ArrayList<BookDetail> items)
    {
        this.downloadingItems=items;
        notifyDataSetChanged();
    }
    public Cursor swapCursor(Cursor cursor,boolean downloadedOnly) {
        // Marks are positions in the previous rows, so they are dropped, even when the same cursor
        // is passed back.
        markedPositions=new ArrayList<>();
        this.downloadedOnly=downloadedOnly;
        if (this.cursor == cursor) {
            // The same rows are bound again with the flag. Returning null for the same cursor
            // tells the caller there is no old cursor to close.
            this.notifyDataSetChanged();
            return null;
        }
        // The replaced cursor is returned as is and not closed here, so closing it is left to the
        // caller.
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        // A null cursor empties the list, so it is notified too.
        this.notifyDataSetChanged();
        return oldCursor;
    }
    public void setPlayingPosition(Integer setPosition){
        // A full refresh is needed because the previously playing row is not remembered and must
        // also lose its equalizer.
        selectedPosition = setPosition;
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindChapter((ChapterViewHolder)holder,position);
    }


    public class ChapterViewHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        TextView equalizerView;
        ImageView modeIcon;
        public ChapterViewHolder(View view)
        {
            super(view);
            title=view.findViewById(R.id.textView_songname);
            equalizerView=view.findViewById(R.id.equalizer_view);
            modeIcon=view.findViewById(R.id.imageView_mode);
        }
    }
}
