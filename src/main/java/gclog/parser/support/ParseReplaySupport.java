/*
 * Keeps one process-wide buffer of data lines that could not be parsed yet, grouped by data
 * marker, and replays them through the active GCLogParser once the matching header is known. A
 * parse must be bracketed by init and close, and only one parser can be active between them; close
 * reports leftovers and empties the buffer. Access to the parser's line number, line text and
 * reparse goes through a GCLogParserAccessor singleton that is set once from outside.
 */
package gclog.parser.support;

import gclog.parser.api.GCLogParser;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public final class ParseReplaySupport {

    private final static GCLogParserAccessor parserAccessor = GCLogParserAccessor.getInstance();
    /**
     * All state is static and unsynchronized, so it is shared by every parser in the process.
     */
    private static final Map<String, List<LineAndString>> map = new HashMap<String, List<LineAndString>>();
    private static GCLogParser current_parser = null;
    
    private static class LineAndString {
        private final int lineNumber;
        private final String string;
        private LineAndString(ParserState state) {
            this.lineNumber = parserAccessor.getLineNumber(state);
            this.string = parserAccessor.getLine(state);            
            
        }
    }
    /**
     * Appends in arrival order, so replay follows the original log order for each marker.
     */
    static void push_unparsed(ParserState state, String data_marker) {
        List<LineAndString> list = map.get(data_marker);
        if (list == null) {
            list = new LinkedList<LineAndString>();
            map.put(data_marker, list);
        }
        list.add(new LineAndString(state));
    }

    static void replay_unparsed(String data_marker) throws ParserException {
        // The marker's list is removed before replay starts, so lines pushed again during replay
        // go into a fresh list.
        List<LineAndString> list = map.remove(data_marker);
        if (list != null)
            for (LineAndString l : list) {
                parserAccessor.reparse(current_parser, l.lineNumber, l.string);
            }
    }

    /**
     * A second init without close fails with InternalError.
     */
    public static void init(GCLogParser parser) {
        if (current_parser != null)
            throw new InternalError("ParseReplaySupport: active parser is already set");
        current_parser = parser;
    }
    
    /**
     * Each marker still holding lines produces one warning with its line count before everything
     * is discarded.
     */
    public static void close() {
        if (current_parser == null)
            throw new InternalError("ParseReplaySupport: no active parser");
        for (Map.Entry<String, List<LineAndString>> entry : map.entrySet()) {
            java.util.logging.Logger.getLogger(ParseReplaySupport.class.getName()).log(Level.WARNING,
                    "Unable to parse {0} {1} data lines - no header found", 
                    new Object[] {entry.getValue().size(), entry.getKey()});
        }
        map.clear();
        current_parser = null;
    }
    
    public static abstract class GCLogParserAccessor {

        private static volatile ParseReplaySupport.GCLogParserAccessor INSTANCE;
    
        /**
         * Class.forName initializes GCLogParser; if INSTANCE is still null afterwards, access
         * fails with IllegalStateException.
         */
        private static ParseReplaySupport.GCLogParserAccessor getInstance() {
            if (INSTANCE == null) {
                try {
                    Class.forName(GCLogParser.class.getName());
                } catch (ClassNotFoundException ex) {
                }
                if (INSTANCE == null)
                    throw new IllegalStateException("Accessor not set");
            }
            return INSTANCE;
        }
        
        /**
         * Accepts exactly one non-null instance; a null argument or a second call throws.
         */
        public static void setInstance(ParseReplaySupport.GCLogParserAccessor instance) {
            if (instance == null)
                throw new IllegalArgumentException();
            if (INSTANCE != null)
                throw new IllegalStateException("Accessor already set");
            
            INSTANCE = instance;
        }
    
        public abstract int getLineNumber(ParserState state);
        public abstract String getLine(ParserState state);
        public abstract void reparse(GCLogParser parser, int lineNumber, String line) throws ParserException;
    }

}
