package gclog.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Text helpers shared by the parsers and the command line.
 */
public final class Utilities {

    /**
     * The layout java.util.Date.toString() prints, e.g. "Fri Aug 28 10:00:00 PDT 2020".
     */
    private static final String DATE_TO_STRING_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";

    private Utilities() {
    }

    /**
     * Returns null for an empty sequence. Any other text that is not a decimal int throws
     * NumberFormatException.
     */
    public static Integer parseInt(CharSequence cs) {
        if (cs == null || cs.length() == 0)
            return null;
        return Integer.valueOf(cs.toString());
    }

    /**
     * Upper-cases the first letter of every word, e.g. "absolute time" gives "Absolute Time".
     */
    public static String toCamelCase(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        boolean wordStart = true;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            sb.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    public static CharSequence trim(CharSequence cs) {
        return cs.toString().trim();
    }

    /**
     * Splits text into words. Whitespace separates words and every ':' starts a new word, so "a:b"
     * gives "a" and ":b", and a lone ":" is a word of its own.
     */
    public static WordsList splitWords(CharSequence cs) {
        WordsList words = new WordsList(cs.toString());
        scanWords(cs, words);
        return words;
    }

    /**
     * Counts words as {@link #splitWords} splits them.
     */
    public static int countWords(CharSequence cs) {
        return scanWords(cs, null);
    }

    private static int scanWords(CharSequence cs, WordsList words) {
        int count = 0;
        int start = -1;
        for (int i = 0; i <= cs.length(); i++) {
            char c = i < cs.length() ? cs.charAt(i) : ' ';
            boolean space = Character.isWhitespace(c);
            // A word ends at whitespace, and before a ':' that does not start it.
            if (start >= 0 && (space || (c == ':' && i > start))) {
                if (words != null)
                    words.add(start, i);
                count++;
                start = -1;
            }
            if (start < 0 && !space)
                start = i;
        }
        return count;
    }

    /**
     * Finds the time zone in which startMs prints as startTimeText, the text
     * java.util.Date.toString() gave for that instant. The default zone is preferred when it fits,
     * then the first fitting region id. Returns null when no zone fits.
     */
    public static TimeZone guessTimeZone(long startMs, String startTimeText) {
        if (startTimeText == null)
            return null;
        String text = startTimeText.trim();
        Date date = new Date(startMs);
        SimpleDateFormat format = new SimpleDateFormat(DATE_TO_STRING_FORMAT, Locale.US);
        TimeZone dflt = TimeZone.getDefault();
        format.setTimeZone(dflt);
        if (text.equals(format.format(date)))
            return dflt;
        TimeZone fitting = null;
        for (String id : TimeZone.getAvailableIDs()) {
            TimeZone zone = TimeZone.getTimeZone(id);
            format.setTimeZone(zone);
            if (text.equals(format.format(date))) {
                // Region ids such as "America/Los_Angeles" are known everywhere; ids such as
                // "PST8PDT" or "SystemV/PST8PDT" are not.
                if (id.contains("/") && !id.startsWith("SystemV/"))
                    return zone;
                if (fitting == null)
                    fitting = zone;
            }
        }
        return fitting;
    }

    /**
     * Words of a text, in order. Each word is a String.
     */
    public static final class WordsList {
        private final String text;
        private final List<String> words = new ArrayList<>();

        private WordsList(String text) {
            this.text = text;
        }

        private void add(int start, int end) {
            words.add(text.substring(start, end));
        }

        public int size() {
            return words.size();
        }

        public CharSequence get(int idx) {
            return words.get(idx);
        }
    }
}
