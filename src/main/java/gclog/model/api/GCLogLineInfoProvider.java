package gclog.model.api;

import gclog.parser.api.GCLogLineParserProvider;
import gclog.parser.api.GCLogParser;
import gclog.parser.spi.GCLogLineParser;
import gclog.util.Utilities;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Describes the fields of a parsed log line. Parsers return an implementation from
 * {@link GCLogLineParser#getLineDescriptionProvider()}.
 */
public abstract class GCLogLineInfoProvider {

    /**
     * @param data the line's data, the text after its prefix
     * @param fieldIndex index of the data word, 0 for the first word after the prefix
     * @return description of the field, or null when the word is not a known field
     */
    protected abstract GCLogFieldDescription getFieldDescriptionImpl(String data, int fieldIndex);

    /**
     * Words are numbered as {@link GCLogParser.RawLine#first_data_field_idx} numbers them: each
     * time stamp before the '[' is one word, the prefix is the next, and the first data word
     * follows. Returns null when no parser of the line's prefix describes the word.
     */
    public static GCLogFieldDescription getFieldDescription(String logLine, int wordIndex) {
        GCLogParser.RawLine line = GCLogParser.parseString(logLine);
        if (line == null)
            return null;
        Set<GCLogLineParser> parsers = GCLogLineParserProvider.getParser(line.prefix);
        if (parsers == null)
            return null;
        for (GCLogLineParser parser : parsers) {
            GCLogLineInfoProvider provider = parser.getLineDescriptionProvider();
            if (provider != null) {
                GCLogFieldDescription description = provider.getFieldDescriptionImpl(line.data, wordIndex - line.first_data_field_idx);
                if (description != null)
                    return description;
            }
        }
        return null;
    }

    /**
     * HTML tooltip for the word under charIndex of a log line as the info panel shows it. Words
     * after ": [" are split and numbered as the info panel marks them. A word that ends with '*'
     * keeps the '*' in the tooltip. Returns null when the character is not inside a described
     * field.
     */
    public static String getFieldDescriptionStringAtChar(String plainLine, int charIndex) {
        String line = plainLine.trim();
        charIndex -= plainLine.indexOf(line);
        int wordIndex = 1;
        int p1 = line.indexOf(": ");
        if (p1 >= 0 && p1 + 2 < line.length() && line.charAt(p1 + 2) != '[') {
            p1 = line.indexOf(": ", p1 + 2);
            wordIndex = 2;
        }
        if (p1 < 0 || p1 + 2 >= line.length() || line.charAt(p1 + 2) != '[' || charIndex < p1 + 3)
            return null;
        if (charIndex >= line.length() || Character.isWhitespace(line.charAt(charIndex)))
            return null;
        // The words up to the character, counted as the parsers count them; the last is the one
        // under the character.
        wordIndex += Utilities.countWords(line.substring(p1 + 3, charIndex + 1)) - 1;
        int end = charIndex + 1;
        while (end < line.length() && !Character.isWhitespace(line.charAt(end)) && line.charAt(end) != ':')
            end++;
        GCLogFieldDescription fd = getFieldDescription(line, wordIndex);
        if (fd == null || fd.getFieldHeaderMarker() == null)
            return null;
        StringBuilder sb = new StringBuilder("<html><b>").append(fd.getFieldHeaderMarker()).append("</b>");
        if (line.charAt(end - 1) == '*')
            sb.append('*');
        if (fd.getShortDescription() != null)
            sb.append("<br>").append(fd.getShortDescription());
        if (fd.getFieldUnits() != GCLogUnits.UNSPECIFIED)
            sb.append(" (").append(fd.getFieldUnits()).append(')');
        if (fd.getLongDescription() != null)
            sb.append("<br><i>").append(fd.getLongDescription()).append("</i>");
        return sb.toString();
    }

    /**
     * Description of one field of a log line.
     */
    public interface GCLogFieldDescription {

        String getFieldName();

        /**
         * The field's column id, after its group when it has one, e.g. "Heap / peak".
         */
        String getFieldHeaderMarker();

        String getShortDescription();

        String getLongDescription();

        GCLogUnits getFieldUnits();

        Field getField();
    }
}
