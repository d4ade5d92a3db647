/*
 * Applies a novel's stored search-and-replace rules to a text, reading them through
 * NovelDatabaseHelper.queryDictionary. Rules run one after another in cursor order, each on the
 * previous rule's output, so an earlier replacement can create or remove text that a later rule
 * matches. Mode 0 replaces substrings. Modes 1 to 3 replace a whole line when it contains, starts
 * with or ends with the search term. The method closes the cursor before it returns.
 */
package app.util;

import android.database.Cursor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SearchReplacer {

    public static String applyRules(NovelDatabaseHelper dbHelper, String novelName, String content) {
        // A null or empty name or content returns content unchanged, without querying the
        // database.
        if (novelName == null || novelName.isEmpty() || content == null || content.isEmpty())
            return content;

        Cursor cursor = dbHelper.queryDictionary(novelName);
        // A null cursor and an empty cursor both leave the input unchanged. A non-null empty
        // cursor is closed first.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return content;
        }

        String tempContent = content;
        // Positioning at -1 makes the first moveToNext land on row 0, even if the cursor was
        // already moved.
        cursor.moveToPosition(-1); // Ensure we can iterate through all rules
        while (cursor.moveToNext()) {
            String search = cursor.getString(cursor.getColumnIndexOrThrow("search_term"));
            String replace = cursor.getString(cursor.getColumnIndexOrThrow("replace_term"));
            int searchMode = cursor.getInt(cursor.getColumnIndexOrThrow("search_mode"));
            // Only a stored value of exactly 1 turns on case-insensitive matching. Any other
            // integer means case-sensitive.
            boolean caseInsensitive = cursor.getInt(cursor.getColumnIndexOrThrow("case_insensitive")) == 1;

            // A searchMode outside 0 to 3 matches no case, so that rule changes nothing.
            switch (searchMode) {
                case 0: // replace every occurrence of the search term
                    if (caseInsensitive) {
                        // Pattern.quote makes the term literal, and quoteReplacement stops $ and \
                        // in the replacement from being read as group references. For example,
                        // search "a.b" matches only the text a.b, not axb.
                        Pattern containsPattern = Pattern.compile("(?i)" + Pattern.quote(search));
                        tempContent = containsPattern.matcher(tempContent).replaceAll(Matcher.quoteReplacement(replace));
                    } else {
                        tempContent = tempContent.replace(search, replace);
                    }
                    break;
                case 1: // replace whole lines that contain the search term
                    StringBuilder containsLineBuilder = new StringBuilder();
                    // Limit -1 keeps trailing empty strings, so "a\n" splits into ["a", ""], and
                    // rejoining with \n between the pieces restores the final newline. Only \n
                    // splits, so a \r stays on its line here.
                    String[] containsLines = tempContent.split("\\n", -1);
                    for (int i = 0; i < containsLines.length; i++) {
                        String currentLine = containsLines[i];
                        String lineToCompare = currentLine;
                        String searchToCompare = search;
                        if (caseInsensitive) {
                            lineToCompare = lineToCompare.toLowerCase();
                            searchToCompare = search.toLowerCase();
                        }

                        if (lineToCompare.contains(searchToCompare)) {
                            // A matching line is replaced whole by the replacement text. For
                            // example, search "ad" turns the line "read ads" into just the
                            // replacement.
                            containsLineBuilder.append(replace);
                        } else {
                            containsLineBuilder.append(currentLine);
                        }
                        // Separators are added only between pieces, so n pieces get n-1 newlines,
                        // mirroring the split.
                        if (i < containsLines.length - 1) {
                            containsLineBuilder.append("\n");
                        }
                    }
                    tempContent = containsLineBuilder.toString();
                    break;
                case 2: // replace whole lines that start with the search term
                    StringBuilder startsWithLineBuilder = new StringBuilder();
                    String[] startsWithLines = tempContent.split("\\n", -1);
                    for (int i = 0; i < startsWithLines.length; i++) {
                        String currentLine = startsWithLines[i];
                        // Trimming ignores indentation, trailing spaces and a trailing \r when
                        // matching. A line that does not match is kept untrimmed.
                        String lineToCompareTrimmed = currentLine.trim();
                        String searchToCompare = search;

                        if (caseInsensitive) {
                            lineToCompareTrimmed = lineToCompareTrimmed.toLowerCase();
                            searchToCompare = search.toLowerCase();
                        }
                        if (lineToCompareTrimmed.startsWith(searchToCompare)) {
                            // An empty search term matches every line, because startsWith("") is
                            // always true.
                            startsWithLineBuilder.append(replace);
                        } else {
                            startsWithLineBuilder.append(currentLine);
                        }
                        if (i < startsWithLines.length - 1) {
                            startsWithLineBuilder.append("\n");
                        }
                    }
                    tempContent = startsWithLineBuilder.toString();
                    break;
                case 3: // replace whole lines that end with the search term
                    StringBuilder endsWithLineBuilder = new StringBuilder();
                    String[] endsWithLines = tempContent.split("\\n", -1);
                    for (int i = 0; i < endsWithLines.length; i++) {
                        String currentLine = endsWithLines[i];
                        String lineToCompareTrimmed = currentLine.trim();
                        String searchToCompare = search;

                        if (caseInsensitive) {
                            lineToCompareTrimmed = lineToCompareTrimmed.toLowerCase();
                            searchToCompare = search.toLowerCase();
                        }
                        // For example, search "end." with the line "  The end.  " trims to "The
                        // end." and matches, so the whole line, spaces included, becomes the
                        // replacement.
                        if (lineToCompareTrimmed.endsWith(searchToCompare)) {
                            endsWithLineBuilder.append(replace);
                        } else {
                            endsWithLineBuilder.append(currentLine);
                        }
                        if (i < endsWithLines.length - 1) {
                            endsWithLineBuilder.append("\n");
                        }
                    }
                    tempContent = endsWithLineBuilder.toString();
                    break;
            }
        }
        cursor.close();
        return tempContent;
    }
}
