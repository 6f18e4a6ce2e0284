package gclog.parser.api;

/**
 * Interface for retrieving all LOG lines (non-record data) notified immediately
 * when read from stream.
 *
 */
public interface GCLogStreamHandler {

    /**
     * Callback method for a LOG line read from given input stream.
     *
     * @param lineNumber number of the line from beginning of the stream
     * @param line content of the line
     * @return {@code true} if this handler is to be notified of further lines;
     * {@code false} if it is to be removed
     * @throws Exception if processing of the line fails
     */
    public boolean processLine(int lineNumber, String line) throws Exception;
}
