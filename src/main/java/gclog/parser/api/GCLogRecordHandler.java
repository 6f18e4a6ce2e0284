package gclog.parser.api;

import gclog.model.spi.GCLogRecord;

/**
 * Receives every record the parser submits.
 */
public interface GCLogRecordHandler {

    public void processRecord(ParserState state, GCLogRecord record);
}
