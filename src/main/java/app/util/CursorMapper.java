package app.util;

import android.database.Cursor;

import app.model.BookDetail;

/**
 * Reads one chapter row of NovelDatabaseHelper.queryChapters (table recent, or download_song when
 * offline) into the BookDetail shape of loadChapters: title = chapter id, joinedNames = audio
 * link(s), url = chapter name, genre = novel id, status = novel name, lastChapter = volume,
 * rating = voice digits, source/language = created_at/updated_at; description also holds the
 * chapter id.
 */
public class CursorMapper {

    /**
     * Returns null when the cursor is null or has no row at that position. An empty novelName
     * falls back to the row's novel_name.
     */
    public static BookDetail toChapter(Cursor cursor, int position, String novelName, boolean offline) {
        // moveToPosition is false outside the rows, so any bad position returns null.
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return null;
        }
        String id = getString(cursor, "id");
        String name = novelName != null && !novelName.isEmpty() ? novelName : getString(cursor, "novel_name");
        BookDetail chapter = new BookDetail(id, getString(cursor, "url"), getString(cursor, "name"), "",
                getString(cursor, "novel_id"), name, getString(cursor, "volume"), getString(cursor, "created_at"),
                getString(cursor, "updated_at"));
        chapter.setDescription(id);
        int voiceColumn = cursor.getColumnIndex("voice");
        // A missing or NULL voice column gives rating 0.
        chapter.setRating(voiceColumn < 0 || cursor.isNull(voiceColumn) ? 0 : cursor.getInt(voiceColumn));
        // Visible is true only for offline rows.
        chapter.setVisible(offline);
        return chapter;
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Returns null for a column the query lacks, since getColumnIndex gives -1, instead of
        // throwing.
        return index < 0 ? null : cursor.getString(index);
    }
}
