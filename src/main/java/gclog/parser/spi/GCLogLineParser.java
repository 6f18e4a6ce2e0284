package gclog.parser.spi;

import gclog.model.api.GCLogLineInfoProvider;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;

import java.util.Collection;

/**
 * Data parsing interface. Used by {@link gclog.parser.api.GCLogParser} when
 * parsing a GC log file
 * 
 */
public interface GCLogLineParser {

    /**
     * Returns all line prefixes supported by this parser.
     * @return line prefixes
     */
    public Collection<String> getPrefixes();

    /**
     * This method is called when a line in the GC log file starting with one of 
     * specified prefixes is encountered.<br>
     * The parser object should parse a GC-log line and submit parsed data using parserState
     * @param parserState parser state
     * @param prefix line prefix
     * @param line log line content
     * @return true when a line is successfully parsed, false otherwise
     * @throws ParserException when parsing error occurs
     */
    public boolean parseLine(ParserState parserState, String prefix, String line) throws ParserException;

    /**
     * Returns provider for meta information about the parsed log line
     * @return line description provider or null, if not supported by the parser
     */
    public GCLogLineInfoProvider getLineDescriptionProvider();

    /**
     * Resets the internal state of the parser when the GC log parser is re-used
     * after previous parse
     */
    public void reset();
}
