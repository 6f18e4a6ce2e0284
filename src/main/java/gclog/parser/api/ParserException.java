package gclog.parser.api;

/**
 * A GC log line that cannot be parsed.
 */
public class ParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }

    /**
     * The message names the state's current line number and text, e.g. "Line 12: For input
     * string: "x" [12.000: [GCD x ]]".
     */
    public ParserException(ParserState state, Throwable cause) {
        super("Line " + state.getCurrentLineNumber() + ": " + cause.getMessage() + " [" + state.getCurrentLine() + "]", cause);
    }
}
