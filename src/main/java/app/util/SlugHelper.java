package app.util;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Turns a (Vietnamese) title into the ascii slug stored as novel_slug, e.g. "Đấu Phá Thương
 * Khung" gives "dau-pha-thuong-khung".
 */
public class SlugHelper {
    public static String toSlug(String text) {
        if (text == null) {
            return "";
        }
        // 'đ' has no NFD decomposition, so it is mapped by hand before marks are stripped.
        String slug = text.toLowerCase(Locale.ROOT).replace('đ', 'd');
        slug = Normalizer.normalize(slug, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        slug = slug.replaceAll("[^a-z0-9]+", "-");
        return slug.replaceAll("^-+|-+$", "");
    }
}
