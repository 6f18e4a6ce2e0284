package gclog.parser.api;

/**
 * Receives the lines that fail to parse.
 */
public interface ParserExceptionHandler {

    /**
     * @return true to go on parsing, false to end the pass
     */
    public boolean handleException(ParserException ex);
}
