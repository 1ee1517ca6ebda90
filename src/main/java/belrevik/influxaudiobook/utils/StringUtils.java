package belrevik.influxaudiobook.utils;

import java.text.Normalizer;
import java.util.Locale;

public class StringUtils {

    /**
     * True when the text has something other than blanks.
     */
    public static boolean hasValue(String text) {
        return text != null && text.trim().length() > 0;
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Whether filter appears in text, ignoring case and accents. An empty filter matches all.
     */
    public static boolean existInString(String text, String filter) {
        if (text == null) {
            return false;
        }
        return plain(text).contains(plain(filter == null ? "" : filter.trim()));
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
