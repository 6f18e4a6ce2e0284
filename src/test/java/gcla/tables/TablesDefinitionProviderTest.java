/*
 * Checks the table definitions built for the sample log. The first table lists the GC records with
 * a time column, a type column and one column per field, with typed values, tooltips and a lookup
 * of the row closest to a time. The second table lists the New GC records. column finds a column
 * index by name and fails the test when there is none.
 */
package gcla.tables;

import gcla.model.GCLog;
import gcla.model.GCLogTest;

import gclog.model.api.Timestamp;
import gclog.model.record.GCRecord;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

public class TablesDefinitionProviderTest {

    @Test
    public void gcTableListsRecordsWithTheirColumns() throws Exception {
        GCLog gcLog = GCLogTest.loadSample();
        List<TableDefinition> tables = TablesDefinitionProvider.getTableDefinitions(gcLog);
        TableDefinition gc = tables.get(0);
        assertEquals("GC Records", gc.getName());
        assertEquals(2, gc.getRowCount());
        assertEquals("Time", gc.getColumnName(0));
        assertEquals("type", gc.getColumnName(1));
        int peak = column(gc, "peak");
        int old = column(gc, "old");
        assertEquals(Double.class, gc.getColumnType(peak));
        assertTrue(gc.getColumnTooltip(peak).contains("(MB)"));
        // Row 1 is the second GC record, at 2.5 seconds.
        assertEquals(2.5, ((Timestamp) gc.getValueAt(1, 0)).getAs(TimeUnit.SECONDS), 0.0);
        assertEquals("Old", gc.getValueAt(1, 1));
        assertEquals(2048.0, gc.getValueAt(1, peak));
        // The record in row 1 has no old value, so its cell is null, while row 0 holds 600.
        assertNull("a column without a value", gc.getValueAt(1, old));
        assertEquals(600.0, gc.getValueAt(0, old));
        assertTrue(gc.getInfo(1) instanceof GCRecord);
        // Row 0 is at 1 s and row 1 at 2.5 s, so 2 s is 1 s from row 0 and 0.5 s from row 1; the
        // closest is row 1.
        assertEquals(1, gc.getClosestRow(Timestamp.of(2, TimeUnit.SECONDS)));

        assertEquals("New GC Records", tables.get(1).getName());
        assertEquals(1, tables.get(1).getRowCount());
        for (TableDefinition table : tables) {
            assertTrue(table.getName(), table.hasData());
        }
    }

    private static int column(TableDefinition table, String name) {
        for (int i = 0; i < table.getColumnCount(); i++) {
            if (name.equals(table.getColumnName(i))) {
                return i;
            }
        }
        // The missing column's name is the failure message.
        throw new AssertionError(name);
    }
}
