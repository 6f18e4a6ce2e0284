package gcla.tables;

import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogRecord;

/**
 * A table of log records: one row per record, column 0 for the record time.
 */
public interface TableDefinition {

    public String getName();

    public Object getValueAt(int rowIndex, int columnIndex);

    /**
     * The record of a row.
     */
    public GCLogRecord getInfo(int rowIndex);

    public int getColumnCount();

    public String getColumnName(int columnIndex);

    public String getColumnTooltip(int column);

    public Class<?> getColumnType(int column);

    public int getRowCount();

    /**
     * The first row at or after the time; the row count when there is none.
     */
    public int getClosestRow(Timestamp timestamp);

    public int getID();

    public boolean hasData();
}
