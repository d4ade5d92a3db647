package app.util;

import java.text.Normalizer;

/**
 * Cleans chapter text before it is split into TTS chunks: Unicode NFC form, no-break and other
 * odd spaces as plain spaces, runs of spaces and tabs collapsed (line breaks are kept).
 */
public class TextNormalizer {
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFC);
        normalized = normalized.replaceAll("[\\u00A0\\u2007\\u202F\\u200B\\uFEFF]", " ");
        // Only spaces and tabs collapse; a single tab stays a tab, and line breaks and edge spaces
        // are kept.
        return normalized.replaceAll("[ \\t]{2,}", " ");
    }
}
