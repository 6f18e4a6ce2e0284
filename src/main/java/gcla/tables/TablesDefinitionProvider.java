/*
 * Builds the list of tables for a log from the TablesDescription annotation on this class, so
 * tables are added, removed or reordered by editing that annotation. getTableDefinitions reads the
 * annotation at runtime, which works because TablesDescription has runtime retention, and pairs
 * each description with the given log.
 */
package gcla.tables;

import gcla.model.GCLog;

import gclog.model.record.GCRecord;
import gclog.model.record.HeapManagementPStatsRecord;
import gclog.model.record.HeapManagementVStatsMultiSpaceRecord;
import gclog.model.record.HeapManagementVStatsRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables of a log, in the order its annotation lists them.
 */
@TablesDescription({
    // An entry without a filter lists every record of its source class; "isNew" and "isOld" name
    // the boolean GCRecord methods that pick the rows.
    @TableDescription(title = "GC Records", source = GCRecord.class),
    @TableDescription(title = "New GC Records", source = GCRecord.class, filter = "isNew"),
    @TableDescription(title = "Old GC Records", source = GCRecord.class, filter = "isOld"),
    @TableDescription(title = "PMEM Mapping Stats", source = HeapManagementPStatsRecord.class),
    @TableDescription(title = "VMEM Stats", source = HeapManagementVStatsRecord.class),
    @TableDescription(title = "VMEM Stats per Space", source = HeapManagementVStatsMultiSpaceRecord.class)
})
public final class TablesDefinitionProvider {

    // Never instantiated; the class only carries the annotation and the static factory.
    private TablesDefinitionProvider() {
    }

    public static List<TableDefinition> getTableDefinitions(GCLog gcLog) {
        List<TableDefinition> tables = new ArrayList<>();
        // The annotation must stay on this class: without it getAnnotation returns null and this
        // line throws. The result keeps the annotation's order.
        for (TableDescription description : TablesDefinitionProvider.class.getAnnotation(TablesDescription.class).value())
            tables.add(new TableDefinitionImpl(gcLog, description));
        return tables;
    }
}
