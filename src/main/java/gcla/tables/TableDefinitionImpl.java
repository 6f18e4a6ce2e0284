/*
 * Presents one filtered set of a GC log's records as table rows. Column 0 is each record's log
 * timestamp, and the remaining columns are the values the description provider extracts from the
 * record. Rows are computed on demand and kept per row index in a cache that the log registers as
 * destroyable.
 */
package gcla.tables;

import gcla.model.GCLAInfoDescriptionProvider;
import gcla.model.GCLog;
import gcla.util.Cache;

import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogRecord;
import gclog.util.GCLARecordList;

public final class TableDefinitionImpl implements TableDefinition {
    private final String name;
    private final GCLARecordList<GCLogRecord> data;
    private final GCLAInfoDescriptionProvider provider;
    private final Cache<Integer,Object[]> cache;
    private final int id;
    
    //--------------------------------------------------------------------------

    TableDefinitionImpl(GCLog gcLog, TableDescription description) {
        name = description.title();
        // Derived from the title alone, so two tables with the same title get the same ID.
        id   = name.hashCode();
        data = gcLog.getData(description.source(), null, description.filter());
        provider = new GCLAInfoDescriptionProvider( data );
        cache = gcLog.registerDestroyable( Cache.create("TableDefinition: "+name));
    }
    
    //--------------------------------------------------------------------------

    @Override public String getName() {
        return name;
    }

    //--------------------------------------------------------------------------

    @Override public Object getValueAt(int rowIndex, int columnIndex) {
        if ( columnIndex == 0 ) {
            return data.get(rowIndex).getLogTimestamp();
        }
        // The cache holds a whole row, so the first non-zero column read for a row computes all
        // its values and later columns reuse them; getValueAt(5, 3) returns values[2] of row 5.
        Object[] row = cache.get(rowIndex);
        if ( row != null ) {
            return row[columnIndex-1];
        }        
        GCLogRecord record = data.get(rowIndex);
        Object[] values = provider.getValues(record);
        cache.put(rowIndex, values);
        return values[columnIndex-1];
    }

    //--------------------------------------------------------------------------

    @Override public GCLogRecord getInfo(int rowIndex) {
        return data.get(rowIndex);
    }

    //--------------------------------------------------------------------------

    @Override public int getColumnCount() {
        // The +1 accounts for column 0, so provider field i appears as column i + 1.
        return provider.getFieldsCount() + 1;
    }

    //--------------------------------------------------------------------------

    @Override public String getColumnName(int columnIndex) {
        // The index goes to the provider unshifted, unlike getValueAt, which subtracts one.
        return provider.getName(columnIndex);
    }

    //--------------------------------------------------------------------------
    
    @Override public String getColumnTooltip(int column) {
        return provider.getTooltip(column);
    }
    
    //--------------------------------------------------------------------------

    @Override public Class<?> getColumnType(int column) {
        // The first record serves as the sample for the type, so this needs at least one row.
        GCLogRecord record = data.get(0);
        return provider.getFieldType(record, column);
    }

    //--------------------------------------------------------------------------

    @Override public int getRowCount() {
        return data.size();
    }

    //--------------------------------------------------------------------------

    @Override public int getClosestRow(Timestamp timestamp) {
        // Linear scan for the first record at or after the timestamp, or the row count if there is
        // none: with timestamps 1, 3, 5, asking for 4 gives 2 and 6 gives 3.
        int idx = 0;
        for ( GCLogRecord r : data ) {
            if ( r.getLogTimestamp().compareTo( timestamp ) >= 0 ) {
                break;
            }
            idx++;
        }
        return idx;
    }
    
    //--------------------------------------------------------------------------

    @Override public int getID() {
        return id;
    }    

    //--------------------------------------------------------------------------

    @Override public boolean hasData() {
        return !data.isEmpty();
    }

    //--------------------------------------------------------------------------    
}
