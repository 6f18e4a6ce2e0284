/*
 * Signals invalid command line arguments and carries only a message.
 */
package gclog.util;

/**
 * Invalid command line arguments.
 */
public class ArgumentException extends Exception {

    private static final long serialVersionUID = 1L;

    public ArgumentException(String message) {
        super(message);
    }
}
